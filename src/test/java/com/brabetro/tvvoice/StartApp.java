/*
 * Walks the app's screens in the order they chain. The launch intent feeds a loop, and each pass
 * builds the activity that the intent names. It renders that activity's decor view into a bitmap,
 * writes it as a PNG and prints every TextView. The loop then follows the activity that this one
 * started, and it ends when a screen starts none. The screen counter in each file name keeps the
 * files apart when an activity class appears twice.
 */
package com.brabetro.tvvoice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app the way the TV launcher does, with Robolectric as the Android host: the
 * manifest's launcher entry, then each activity that the app itself starts. Saves a screenshot
 * of each under target/ and prints the texts that it shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest has no launcher entry. In that
        // case the loop never runs and no file is written.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        for (int screen = 0; intent != null; screen++) {
            // asSubclass throws if the named component is not an Activity, so the run fails there
            // instead of building the wrong type.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            View root = activity.getWindow().getDecorView();
            // setup() has already laid out the view, so its size is real. With the configured
            // 960×540 dp at xhdpi (2 px per dp), the bitmap is 1920×1080 px.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // FileOutputStream does not create directories, so target/ must already exist, as it
            // does after Maven has compiled the tests.
            File file = new File("target", "screen-" + screen + "-" + type.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== " + type.getSimpleName() + " -> " + file);
            print(root);
            // Reading the next started activity also removes it from the queue. Only the first
            // activity a screen starts is followed, and a null result ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    /**
     * Prints depth-first, parents before children. A TextView with empty text shows its hint in
     * brackets, which prints as "[null]" when there is no hint. Newlines become " / " so each view
     * stays on one output line.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println("  " + shown.replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
