/*
 * Checks that getUserInstalledMovableApps sorts the apps that Phone.installApps puts on the device
 * into its two modes, comparing them by label.
 */
package com.midevex.app2sdcard;

import static org.junit.Assert.assertEquals;

import com.midevex.app2sdcard.utils.AppInfo;
import com.midevex.app2sdcard.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private static Set<String> labels(int mode) {
        // A sorted set makes the comparison ignore list order; any duplicate labels would merge
        // into one.
        Set<String> labels = new TreeSet<>();
        for (AppInfo app : AppUtils.getUserInstalledMovableApps(RuntimeEnvironment.getApplication(), mode))
            labels.add(app.getAppName());
        return labels;
    }

    /** Movable apps on internal storage are mode 1, apps on the SD card mode 2; internal-only and system apps neither. */
    @Test
    public void modesSplitUserAppsByWhereTheyAreAndCanGo() throws Exception {
        Phone.installApps();
        // Notes is AUTO and Camera Plus is PREFER_EXTERNAL, both on internal storage. Bank is
        // internal only and System Tool is a system app, so neither appears in any set.
        assertEquals(Set.of("Camera Plus", "Notes"), labels(1));
        assertEquals(Set.of("Space Game"), labels(2));
    }
}
