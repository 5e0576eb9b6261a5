/*
 * Covers the splash screen's choice of next screen and the promotions grid. Online, the splash
 * fetches the catalog XML into AppUtils.promotions and opens Interstial_Ad_Activity when the list
 * holds entries. Offline, unreachable or with no usable entries, it opens MainActivity, except
 * that promotions left from an earlier start still lead to the promotions screen. The grid shows
 * one tile per promotion, a tap opens that app's store page, and Skip moves on to the main screen.
 */
package com.midevex.app2sdcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.midevex.app2sdcard.activites.Interstial_Ad_Activity;
import com.midevex.app2sdcard.activites.MainActivity;
import com.midevex.app2sdcard.activites.SplashActivity;
import com.midevex.app2sdcard.utils.AppPromotion;
import com.midevex.app2sdcard.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashAndPromotionsTest {

    @Before
    public void setUp() throws Exception {
        // promotions is static and outlives each activity, so entries left by one test would
        // change where the next splash goes.
        AppUtils.promotions.clear();
        Phone.catalog(true);
    }

    /** Starts the splash and returns the activity that it opens. */
    private Intent splash() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits for the fetch and the hand-off; the splash finishes itself as it opens the next
        // screen.
        assertTrue(Phone.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void onlineLoadsCatalogAndOpensPromotions() throws Exception {
        assertEquals(Interstial_Ad_Activity.class.getName(), splash().getComponent().getClassName());
        // The served catalog has three entries, kept in file order.
        assertEquals(3, AppUtils.promotions.size());
        AppPromotion second = AppUtils.promotions.get(1);
        assertEquals("Step Counter", second.getAppName());
        assertEquals("market://details?id=com.example.stepcounter", second.getAppUrl());
        assertEquals("http://catalog.example/icons/green.png", second.getImgUrl());
    }

    @Test
    public void offlineOpensMainAfterTwoSeconds() throws Exception {
        Phone.offline();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Offline there is no fetch, only a two-second delay: nothing has started at 1.9 s, and
        // the main screen starts at 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreachableCatalogToastsAndFallsBack() throws Exception {
        Phone.catalog(false);
        assertEquals(MainActivity.class.getName(), splash().getComponent().getClassName());
        // The failed request shows this toast text.
        assertEquals("error_network_timeout", ShadowToast.getTextOfLatestToast());

        // Promotions already held from an earlier start are shown instead.
        AppUtils.promotions.add(new AppPromotion());
        assertEquals(Interstial_Ad_Activity.class.getName(), splash().getComponent().getClassName());
    }

    @Test
    public void catalogWithoutUsableAppsOpensMain() throws Exception {
        File www = Files.createTempDirectory("catalog").toFile();
        Path xml = new File(www, "latestapps.xml").toPath();
        Phone.catalog(www);

        // An empty list, an entry with only a name, and a missing file each leave nothing usable.
        Files.write(xml, "<apps></apps>".getBytes());
        assertEquals(MainActivity.class.getName(), splash().getComponent().getClassName());

        Files.write(xml, "<apps><app><name>Photo Notes</name></app></apps>".getBytes());
        assertEquals(MainActivity.class.getName(), splash().getComponent().getClassName());

        Files.delete(xml);
        assertEquals(MainActivity.class.getName(), splash().getComponent().getClassName());
    }

    @Test
    public void promotionsGridOpensAppsAndSkips() throws Exception {
        // Starts the promotions screen with the same intent the splash sent.
        Activity ad = Robolectric.buildActivity(Interstial_Ad_Activity.class, splash()).setup().get();
        RecyclerView grid = ad.findViewById(R.id.apps_recyclerview);
        assertTrue(Phone.idleUntil(() -> grid.getChildCount() == 3));
        assertTrue(Phone.texts(grid).containsAll(List.of("Photo Notes", "Step Counter", "Unit Converter")));

        View tile = grid.getChildAt(2);
        assertEquals("Unit Converter", ((TextView) tile.findViewById(R.id.tv_cache_name)).getText().toString());
        // The centre of the third tile in the grid's coordinates, where the down and up events
        // below land.
        float x = tile.getLeft() + tile.getWidth() / 2f, y = tile.getTop() + tile.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart reach the grid's touch handling the way a finger tap would.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent view = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=com.example.unitconverter", view.getDataString());

        // Skip opens the main screen and closes the promotions screen.
        Phone.tap(ad.getWindow().getDecorView(), "Skip");
        assertEquals(MainActivity.class.getName(), shadowOf(ad).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ad.isFinishing());
    }
}
