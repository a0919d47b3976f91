/*
 * Runs one Robolectric test that stores the local VPTServer's address in the app's preferences
 * before any activity exists. It then resolves the launcher activity from the manifest, builds it,
 * builds the activity it started, and prints that second activity's view tree. The server is
 * stopped only after the screen has been printed.
 */
package com.gi.vpt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vptserver.VPTServer;

/**
 * Starts the app under Robolectric, its host here: mvn -B -q test -Dtest=StartApp. It starts the
 * VPT stand-in on 127.0.0.1 and points "ServerURL" at it, starts the manifest's MAIN/LAUNCHER
 * activity as a launcher would, follows its hand-over and prints the screen that shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, and server.url() reports the port actually
        // bound, so the stored URL matches it.
        File photos = Files.createTempDirectory("vpt-photos").toFile();
        VPTServer server = new VPTServer(0, photos);
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the address is in place before the launcher activity's
        // onCreate can read it.
        app.getSharedPreferences("MyPrefs", Application.MODE_PRIVATE).edit().putString("ServerURL", server.url()).commit();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo launcher = app.getPackageManager().resolveActivity(launch, 0).activityInfo;
        launch.setClassName(launcher.packageName, launcher.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity first = Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), launch).setup().get();
        // This is the activity the launcher started during setup(). Its intent must name an
        // explicit component, because the next line builds that class by name.
        Intent next = shadowOf(first).getNextStartedActivity();
        Activity shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();

        System.out.println("VPT stand-in at " + server.url() + ", photos in " + photos);
        // isFinishing() tells a hand-over, where the launcher finished itself, apart from a
        // launcher that stays under the new screen.
        System.out.println("Started " + launcher.name + (first.isFinishing() ? ", which handed over to " : ", then ") + shown.getClass().getName());
        print(shown.findViewById(android.R.id.content), "");
        server.stop();
    }

    /**
     * Prints one line per text or image view, named by its resource entry name or, with no id
     * (-1), by its class name, and indented two spaces per level. Buttons print their label
     * because they are TextViews. Only visible groups are descended into, so a hidden section is
     * skipped whole, while a hidden TextView inside a visible group is still printed.
     */
    private static void print(View view, String indent) {
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
        if (view instanceof TextView)
            System.out.println(indent + name + ": \"" + ((TextView) view).getText() + "\"" + (view.isEnabled() ? "" : " (disabled)"));
        else if (view instanceof ImageView)
            System.out.println(indent + name + ": image");
        else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
