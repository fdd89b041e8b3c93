/*
 * Renders MainActivity once for a person to inspect. It launches through MainActivityTest's
 * launch() helper, prints the text or state of five main widgets to standard output, then draws
 * the window's decor view into a bitmap and saves it as a PNG. Native graphics mode is what lets
 * the draw call produce real pixels.
 */
package com.garnevel.staystill;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, not a test: Robolectric stands in for the phone. Opens MainActivity from the launcher's
 * intent, prints what the screen shows and writes target/main-screen.png. Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = MainActivityTest.launch();

        System.out.println("Lock time:   " + ((Button) activity.findViewById(R.id.lock_time_btn)).getText());
        System.out.println("Unlock time: " + ((Button) activity.findViewById(R.id.unlock_time_btn)).getText());
        System.out.println("Orientation: " + ((Spinner) activity.findViewById(R.id.orientation_spinner)).getSelectedItem());
        System.out.println("Schedule:    " + (((ToggleButton) activity.findViewById(R.id.toggleKeepOrientation)).isChecked() ? "on" : "off"));
        System.out.println("Lock button: " + ((Button) activity.findViewById(R.id.lock_unlock_btn)).getText());

        View root = activity.getWindow().getDecorView();
        // The size comes from the decor view after setup() has laid it out. A zero width or height
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // try-with-resources closes the stream even if compress throws. The target directory must
        // already exist or FileOutputStream throws, and the quality value 100 has no effect on
        // lossless PNG.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/main-screen.png");
    }
}
