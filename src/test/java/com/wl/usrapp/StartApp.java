/*
 * Asks the shared launch helper for the intent the splash fired and builds whichever activity it
 * names. It then reads that one built screen twice: once as a text dump made by walking the view
 * tree, and once as pixels drawn from the window's decor view.
 */
package com.wl.usrapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn -q test -Dtest=StartApp), not a test: Robolectric starts App and the
 * launcher activity from the manifest against the stub servers, follows it to the first screen after
 * the splash, prints that screen's activity and visible text, and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent next = TestSupport.startApp();
        // The screen class comes from the routed intent, not a fixed name, so this opens whatever
        // the splash chose; asSubclass throws ClassCastException if that class is not an Activity.
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        TestSupport.waitFor(() -> true, "the screen");
        System.out.println("Screen: " + screen.getName());
        printText(activity.getWindow().getDecorView());

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and createBitmap throws if either side
        // is zero; NATIVE graphics mode on the class is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    /**
     * Walks depth-first in child order; a TextView prints only when isShown holds (it and every
     * ancestor visible and attached) and its text is non-empty, so text inside hidden groups is
     * skipped even though those groups are still walked.
     */
    private static void printText(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
