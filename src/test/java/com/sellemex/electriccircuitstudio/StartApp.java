/*
 * Starts the app's launcher activity under Robolectric on a fixed 360x640dp xhdpi screen and saves
 * a picture of what it draws. The launch intent comes from the package manager and the activity
 * class is loaded from its component name. The activity is driven through setup and the main
 * looper is drained. Only then is the decor view drawn into a bitmap that is written out as PNG.
 */
package com.sellemex.electriccircuitstudio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The app's start under Robolectric, for RunApp: opens the launcher activity that the manifest
 * names and writes target/screenshots/app.png. Not named *Test, so Surefire leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // If the manifest declares no launcher activity, getLaunchIntentForPackage returns null
        // and the next statement throws NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs work posted to the main looper during setup, so that layout is finished before the
        // decor view's size is read.
        shadowOf(getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // The size is in pixels: 360dp at xhdpi gives a decor width of 720. createBitmap throws
        // IllegalArgumentException if either size is 0, which happens if the view was never laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/app.png");
        // The path is relative to the working directory, and the result of mkdirs is not checked.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
