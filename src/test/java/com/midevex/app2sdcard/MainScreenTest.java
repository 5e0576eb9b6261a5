/*
 * Covers MainActivity as a whole: the tab strip and banner, the backup folder on external storage,
 * switching to the SD card page, the exit dialog with catalog apps, and what happens to loading
 * dialogs when the activity closes. setUp serves the catalog and installs the sample apps. start()
 * waits for the Apps tab's two rows, so the catalog fetch and the list load have both run before a
 * test looks at the screen.
 */
package com.midevex.app2sdcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.midevex.app2sdcard.activites.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() throws Exception {
        Phone.catalog(true);
        Phone.installApps();
    }

    /** Starts the main screen and waits for the Apps tab's rows, which the app loads after tools2.xml. */
    private MainActivity start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView apps = main.findViewById(R.id.recyclerView);
        assertTrue(Phone.idleUntil(() -> apps.getChildCount() == 2));
        return main;
    }

    @Test
    public void showsTabsFolderAndBanner() throws Exception {
        MainActivity main = start();
        View decor = main.getWindow().getDecorView();
        assertTrue(Phone.texts(decor).containsAll(List.of("Apps", "SD Card", "More Apps")));
        // The folder exists right after startup, before any backup has been made.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "App to SD Card").isDirectory());

        // Taps the tab in the strip, whose click listener calls setCurrentItem on the pager.
        Phone.tap(decor, "SD Card");
        ViewPager pager = main.findViewById(R.id.viewPager);
        // The pager scrolls to the page frame by frame, as the phone draws it.
        assertTrue(Phone.idleUntil(() -> {
            // Each pass advances the clock by one frame and lets the pager move its scroller, so
            // the smooth scroll actually completes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
            // The select-all row is hidden once the SD card page is current.
            return pager.getCurrentItem() == 1 && main.findViewById(R.id.allCheckLayout).getVisibility() == View.GONE;
        }));

        main.findViewById(R.id.moreapp_text).performClick();
        Intent market = shadowOf(main).getNextStartedActivity();
        // More Apps opens a store search for the publisher's apps.
        assertEquals("market://search?q=pub:Sample+Publisher", market.getDataString());
    }

    @Test
    public void exitDialogShowsCatalogAppsWhenOnline() throws Exception {
        MainActivity main = start();
        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View content = dialog.findViewById(R.id.exitlinear);
        // These four names come from the catalog that setUp serves.
        assertTrue(Phone.texts(content).containsAll(List.of("Flashlight", "QR Scanner", "Battery Saver", "File Manager")));

        // The fourth image opens the fourth catalog app's store page.
        dialog.findViewById(R.id.fourthImage).performClick();
        assertEquals("market://details?id=com.example.filemanager", shadowOf(main).getNextStartedActivity().getDataString());

        Phone.tap(content, "Cancel");
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        Phone.tap(ShadowDialog.getLatestDialog().findViewById(R.id.exitlinear), "Exit");
        assertTrue(main.isFinishing());
    }

    @Test
    public void closingWhileListsLoadClosesTheirDialogs() throws Exception {
        List<Runnable> held = new ArrayList<>();
        // Held tasks never run, so both lists stay in their loading state and their progress
        // dialogs stay open.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // One loading dialog per tab.
        assertEquals(2, dialogs.size());

        controller.pause().stop().destroy();
        for (Dialog dialog : dialogs)
            assertFalse(dialog.isShowing());
        // Running the held tasks after destroy delivers their results to a destroyed activity; the
        // test passes only if that throws nothing.
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backClosesAppWhenOffline() throws Exception {
        // With no active network, back finishes at once instead of showing the exit dialog.
        Phone.offline();
        MainActivity main = start();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // Whichever dialog was shown last, it has no exit layout.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.exitlinear));
    }
}
