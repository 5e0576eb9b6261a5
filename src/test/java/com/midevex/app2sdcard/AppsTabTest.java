/*
 * Drives the main screen's Apps tab through Robolectric: listing movable apps, counting ticked
 * rows, select all, and the send button that opens App info for each ticked app. setUp installs
 * the sample apps, starts MainActivity and waits until both movable apps have rows. tab is the
 * list's parent view, so text lookups stay inside this tab. Loading posts its results to the main
 * looper, so checks poll through Phone.idleUntil rather than reading once.
 */
package com.midevex.app2sdcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.midevex.app2sdcard.activites.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppsTabTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private View tab;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        Phone.catalog(true);
        Phone.installApps();
        // setup() runs create, start, resume and the first layout, and leaves the controller for
        // the later pause and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        list = main.findViewById(R.id.recyclerView);
        tab = (View) list.getParent();
        assertTrue(Phone.idleUntil(() -> list.getChildCount() == 2));
    }

    /** A row's checkbox, once the phone has drawn the last change. */
    private CheckBox row(int position) {
        // One 16 ms step lets any pending frame lay the list out again before the row is read, so
        // a click doesn't land on a checkbox that is about to be rebound.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        return list.getChildAt(position).findViewById(R.id.selectCb);
    }

    private boolean shows(String text) throws InterruptedException {
        return Phone.idleUntil(() -> Phone.texts(tab).contains(text));
    }

    @Test
    public void listsMovableAppsAndCountsTicks() throws Exception {
        // The two movable apps from Phone.installApps give a total of 2, and nothing starts
        // ticked.
        assertTrue(Phone.texts(tab).containsAll(List.of("Notes", "Camera Plus", "Total 2", "Selected 0")));

        row(0).performClick();
        assertTrue(shows("Selected 1"));
        row(1).performClick();
        assertTrue(shows("Selected 2"));
        row(0).performClick();
        assertTrue(shows("Selected 1"));

        CheckBox all = main.findViewById(R.id.selectAllCb);
        // Select all ticks every row; tapping it again clears them all.
        all.performClick();
        assertTrue(Phone.idleUntil(() -> row(0).isChecked() && row(1).isChecked()));
        assertTrue(shows("Selected 2"));
        all.performClick();
        assertTrue(Phone.idleUntil(() -> !row(0).isChecked() && !row(1).isChecked()));
        assertTrue(shows("Selected 0"));

        // A tick that comes before the list is laid out again has no row, and counts nothing.
        CheckBox first = row(0), second = row(1);
        first.performClick();
        second.performClick();
        assertTrue(Phone.idleUntil(() -> row(0).isChecked() && !row(1).isChecked()));
        assertTrue(shows("Selected 1"));
    }

    @Test
    public void sendOpensAppInfoOfEachTickedApp() throws Exception {
        View send = tab.findViewById(R.id.sendIv);
        send.performClick();
        // With no ticks, send only shows a toast and starts nothing.
        assertEquals("Please Select Apps", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        row(0).performClick();
        row(1).performClick();
        // Removed storage must block sending even with two ticks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        send.performClick();
        assertEquals("Unable to find Sd card in your device", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        send.performClick();
        Set<String> opened = new HashSet<>();
        Intent info;
        // Drains every started activity. A set is used because the order of the two App info
        // screens isn't checked.
        while ((info = shadowOf(main).getNextStartedActivity()) != null) {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
            opened.add(info.getDataString());
        }
        assertEquals(Set.of("package:com.example.notes", "package:com.example.camera"), opened);

        // Back from the App info screens, the main screen reloads its lists.
        Phone.install("com.example.maps", "Maps", PackageInfo.INSTALL_LOCATION_AUTO, 0);
        // Pausing and resuming is how the return from the App info screens reaches the activity.
        // Maps is AUTO and on internal storage, so it raises the total to 3.
        controller.pause().resume();
        assertTrue(shows("Total 3"));
        // The reload clears the ticks, so nothing is sent again.
        send.performClick();
        assertEquals("Please Select Apps", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
