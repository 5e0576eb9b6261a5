/*
 * Static helpers shared across screens: a promotions list kept for the process's lifetime,
 * dp-to-pixel conversion, and a scan of installed packages split by where they live.
 */
package com.midevex.app2sdcard.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class AppUtils {

    // Filled by SplashActivity from the catalog and shown by Interstial_Ad_Activity.
    public static ArrayList<AppPromotion> promotions = new ArrayList<AppPromotion>();

    public static int convertToPx(int dp, Context context) {
        // Adding 0.5 before truncation rounds to the nearest pixel. For example, 3 dp at density
        // 1.5 gives 4.5 + 0.5 = 5.0, so 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Lists the apps that are not system apps. Mode 1 gives those on internal storage whose install
     * location lets them move to the SD card; mode 2 gives those already on external storage.
     */
    public static ArrayList<AppInfo> getUserInstalledMovableApps(Context context, int mode) {
        ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);

        for (PackageInfo p : packages) {
            ApplicationInfo info = p.applicationInfo;
            // System apps are dropped first, so a system app on external storage appears in
            // neither mode.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                continue;

            boolean onSdCard = (info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
            // Any other install location, such as internal only, keeps the app out of mode 1.
            boolean movable = p.installLocation == PackageInfo.INSTALL_LOCATION_AUTO
                    || p.installLocation == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL;

            // Modes other than 1 and 2 match nothing and give an empty list.
            if ((mode == 1 && !onSdCard && movable) || (mode == 2 && onSdCard))
                apps.add(new AppInfo(pm.getApplicationLabel(info).toString(), info));
        }
        return apps;
    }
}
