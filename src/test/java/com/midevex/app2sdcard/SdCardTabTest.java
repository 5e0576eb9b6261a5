/*
 * Exercises the SD card tab's backup and uninstall buttons on its single row, Space Game, the only
 * sample app on external storage. setUp finds the SdCardFragment to scope lookups to its view and
 * waits for the row. backup is the file a backup is expected to write, named after the app's
 * label, in the app's folder on external storage.
 */
package com.midevex.app2sdcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.midevex.app2sdcard.activites.MainActivity;
import com.midevex.app2sdcard.fragment.SdCardFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SdCardTabTest {

    private MainActivity main;
    private View tab;
    private File backup;

    @Before
    public void setUp() throws Exception {
        Phone.catalog(true);
        Phone.installApps();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Found by type because the Apps tab uses the same recyclerView id, so a lookup from the
        // activity would reach its list instead.
        for (Object fragment : main.getSupportFragmentManager().getFragments())
            if (fragment instanceof SdCardFragment)
                tab = ((SdCardFragment) fragment).getView();
        RecyclerView list = tab.findViewById(R.id.recyclerView);
        assertTrue(Phone.idleUntil(() -> list.getChildCount() == 1));
        assertTrue(Phone.texts(tab).contains("Space Game"));
        backup = new File(Environment.getExternalStorageDirectory(), "App to SD Card/Space Game.apk");
    }

    @Test
    public void backUpCopiesApkWithStoragePermission() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tab.findViewById(R.id.backUpIv).performClick();
        // Copying runs off the main thread, so the test waits for bytes to appear.
        assertTrue(Phone.idleUntil(() -> backup.length() > 0));
        assertEquals("apk of com.example.game", new String(Files.readAllBytes(backup.toPath())));

        // An apk that can't be read is not reported as saved.
        new File(main.getPackageManager().getApplicationInfo("com.example.game", 0).sourceDir).delete();
        // The backup from the first click still exists, so success or failure is judged by the
        // toast, not by the file.
        tab.findViewById(R.id.backUpIv).performClick();
        assertTrue(Phone.idleUntil(() -> "Unable to save .apk file".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void backUpAsksForPermissionOnceThenOpensSettings() throws Exception {
        // Reading alone doesn't let the backup write.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The first click asks for write permission rather than writing anything.
        tab.findViewById(R.id.backUpIv).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // A second click gets no further prompt; it sends the user to this app's own App info
        // screen instead.
        tab.findViewById(R.id.backUpIv).performClick();
        assertEquals("Please enable Storage Permission", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.midevex.app2sdcard", settings.getDataString());
        // No backup was written without write permission.
        assertFalse(backup.exists());
    }

    @Test
    public void uninstallStartsSystemUninstallAndReloads() throws Exception {
        RecyclerView list = tab.findViewById(R.id.recyclerView);
        tab.findViewById(R.id.unInstallIv).performClick();
        // Uninstall is started for a result so the tab can reload when that screen returns.
        Intent uninstall = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.example.game", uninstall.getDataString());
        // The row disappears while the uninstall screen is open.
        assertTrue(Phone.idleUntil(() -> list.getChildCount() == 0));

        // Cancelled, the app is listed again.
        shadowOf(main).receiveResult(uninstall, Activity.RESULT_CANCELED, null);
        assertTrue(Phone.idleUntil(() -> list.getChildCount() == 1));

        tab.findViewById(R.id.unInstallIv).performClick();
        uninstall = shadowOf(main).getNextStartedActivityForResult().intent;

        // Removing the package before the OK result means the reload finds nothing, so the
        // empty-state text shows.
        shadowOf(main.getPackageManager()).removePackage("com.example.game");
        shadowOf(main).receiveResult(uninstall, Activity.RESULT_OK, null);
        assertTrue(Phone.idleUntil(() -> tab.findViewById(R.id.noAppsTv).isShown()));
    }
}
