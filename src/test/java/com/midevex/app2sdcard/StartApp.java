/*
 * Walks the app screen by screen. Each pass builds the activity that the current intent names,
 * waits until that activity asks for another, and prints its texts. It then takes that request as
 * the next intent.
 */
package com.midevex.app2sdcard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app as the phone would: the catalog stand-in behind the proxy, a few installed apps,
 * then the launcher activity that the manifest declares and each activity of this app that a
 * screen asks for, printing every screen's texts. Not a test: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        Phone.catalog(true);
        Phone.installApps();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        // Stops when no activity was started or when the request names another package, whose
        // activities this loop never builds.
        while (intent != null && intent.getComponent() != null
                && intent.getComponent().getPackageName().equals(context.getPackageName())) {
            // asSubclass throws ClassCastException when the named class is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            final Activity screen = Robolectric.buildActivity(type, intent).setup().get();
            // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below
            // still takes it.
            Phone.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
            System.out.println("== " + type.getSimpleName() + ": " + Phone.texts(screen.getWindow().getDecorView()));
            intent = shadowOf(screen).getNextStartedActivity();
        }
        System.out.println("== no further screen was asked for");
    }
}
