/*
 * Renders the launched activity into a 480 by 800 bitmap and prints the visible text of its view
 * tree, as a check to read by eye rather than an assertion. start drives the activity and draws
 * it; print walks the views depth first in child order.
 */
package com.minerix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches MinerixActivity under Robolectric as the host would, with the stand-in
 * server, prints what the screen shows and saves it as target/minerix-start.png.
 * Run with: mvn test -Dtest=StartMinerix
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMinerix extends MinerixTestBase {

    @Test
    public void start() throws Exception {
        MinerixActivity activity = launch();
        // A wall-clock wait comes before idle so that results posted from other threads in that
        // half second are run before the screen is read.
        Thread.sleep(500);
        idle();
        View root = activity.getWindow().getDecorView();
        print(root);
        // The decor view is measured and laid out by hand at exactly the bitmap's size, so draw
        // has bounds that match the 480 by 800 canvas.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; the target folder has to exist or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/minerix-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/minerix-start.png");
    }

    private static void print(View view) {
        // Returning here also skips every child of a hidden or gone view, since recursion happens
        // below.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An EditText with no text prints its hint in square brackets (a null hint prints
            // "[null]"); any other TextView prints its own text, and empty text prints nothing.
            String shown = text.getText().length() > 0 || !(view instanceof EditText)
                    ? text.getText().toString() : "[" + text.getHint() + "]";
            if (!shown.isEmpty()) {
                System.out.println(shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
