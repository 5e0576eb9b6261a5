/*
 * Shared test helpers for the device side. They route the app's HTTP through a local catalog
 * server via proxy properties, cut the network, and install apps into Robolectric's package
 * manager with mounted external storage. They also pump the main looper while background work
 * finishes, and find or tap views by their text. catalog and installApps belong in each test's
 * setUp, before the activity starts, because the app reads the proxy, the network state and the
 * package list as it loads.
 */
package com.midevex.app2sdcard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import catalog.CatalogServer;

/**
 * The phone's part, for the start and the tests: the catalog stand-in behind the proxy, the
 * network, the installed apps and external storage, the main looper, and reading and tapping views.
 */
public class Phone {

    /**
     * Created on the first catalog(boolean) call and reused afterwards, so every test shares one
     * server and its folder.
     */
    private static CatalogServer catalog;

    /** Points http://catalog.example/ at the stand-in, or at a closed port when unreachable. */
    public static void catalog(boolean reachable) throws IOException {
        if (catalog == null)
            catalog = new CatalogServer(new File("stubs/catalog/www"));
        int port = catalog.getPort();
        if (!reachable) {
            // Binding port 0 gets a free port, and closing it at once leaves nothing listening
            // there. Connections are then refused and the catalog counts as unreachable.
            try (ServerSocket closed = new ServerSocket(0)) {
                port = closed.getLocalPort();
            }
        }
        // Standard JVM proxy properties, so the app's HTTP requests go to localhost at this port
        // whatever host they name.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Points http://catalog.example/ at a stand-in that serves the given folder. */
    public static void catalog(File folder) throws IOException {
        System.setProperty("http.proxyHost", "localhost");
        // Starts a new server on every call and doesn't keep it, unlike catalog(boolean).
        System.setProperty("http.proxyPort", String.valueOf(new CatalogServer(folder).getPort()));
    }

    public static void offline() {
        Context context = RuntimeEnvironment.getApplication();
        // A null active network makes ConnectionDetector report false.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Mounts external storage and installs user apps (two movable, one internal only, one on the SD card) and a system app. */
    public static void installApps() throws IOException {
        // Mounted storage lets the backup folder be created and lets sending pass its SD card
        // check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        install("com.example.notes", "Notes", PackageInfo.INSTALL_LOCATION_AUTO, 0);
        install("com.example.camera", "Camera Plus", PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL, 0);
        install("com.example.bank", "Bank", PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY, 0);
        install("com.example.game", "Space Game", PackageInfo.INSTALL_LOCATION_AUTO, ApplicationInfo.FLAG_EXTERNAL_STORAGE);
        install("com.example.system", "System Tool", PackageInfo.INSTALL_LOCATION_AUTO, ApplicationInfo.FLAG_SYSTEM);
    }

    public static void install(String packageName, String label, int installLocation, int flags) throws IOException {
        File apk = File.createTempFile(packageName, ".apk");
        apk.deleteOnExit();
        // This text is what SdCardTabTest expects a backup to contain, for example "apk of
        // com.example.game".
        Files.write(apk.toPath(), ("apk of " + packageName).getBytes());

        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.installLocation = installLocation;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // getApplicationLabel returns this label, which is the name the lists show.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        // Points the apk path at the temp file so a backup has real bytes to copy.
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Runs the main looper while background work posts to it, until done or 10 s have passed. */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Each pass runs posted work, then sleeps 20 ms so background threads can post their
        // results.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checks once more at the end, so a condition met right at the deadline still passes.
        return done.getAsBoolean();
    }

    /** The texts that a view and those inside it show. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Hidden views and empty texts are skipped, so text on a page that isn't shown doesn't
        // count. Buttons and checkboxes are TextViews, so their texts are included.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** Taps the shown view whose text is the given one. */
    public static void tap(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // This matches any text that contains the query, ignoring case, so the loop below keeps
        // only exact, shown matches.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found)
            if (((TextView) view).getText().toString().equals(text) && view.isShown()) {
                view.performClick();
                return;
            }
        // Fails with the missing text named, rather than with a later null error.
        throw new AssertionError("no view shows " + text);
    }
}
