/*
 * Launches the game screen under Robolectric's native graphics and draws the whole window into an
 * ARGB bitmap of the same size. It then writes the bitmap as a PNG and prints the file's absolute
 * path. Nothing is asserted: the run passes unless launching, drawing or writing throws.
 */
package com.jallevan.skateboardforfingerssimulator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the game: Robolectric stands in for the device. Run with mvn -q test -Dtest=StartScene;
 * the screen is written to target/scene.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScene {

    @Test
    public void start() throws Exception {
        SceneControllerActivity activity = Robolectric.setupActivity(SceneControllerActivity.class);
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder is missing.
        File file = new File("target/scene.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file.getAbsolutePath());
    }
}
