package com.garlevel.matrood;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric as a launcher does and prints what its home lists:
 * {@code mvn test -Dtest=StartApp}. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Starts the activity of the manifest's MAIN/LAUNCHER intent with that intent. */
    @SuppressWarnings("unchecked")
    static Activity startLauncherActivity() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // Null when the manifest declares no MAIN/LAUNCHER activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", launch);
        // The class comes from the manifest by name, so the cast can't be checked.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views exist before
        // the list is read.
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    @Test
    public void start() throws Exception {
        Activity home = startLauncherActivity();
        ListView list = home.findViewById(R.id.home_list);
        System.out.println("Started " + home.getClass().getName() + " (" + home.getTitle() + "), listing:");
        // Each item prints through its toString().
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
    }
}
