package com.zenvotor.reproductorm3u;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on this machine (not a test; the README's start command runs it): with the
 * stand-in servers of stubs/ running, MainActivity from the launcher intent, its screen saved as target/main-screen.png, its status line printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {
    @Test public void start() throws Exception {
        stubs.StubServer.start();
        MainActivity a = Ui.launch();
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        File png = new File("target/main-screen.png");
        try (FileOutputStream os = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Pantalla: " + png.getAbsolutePath());
        System.out.println("Estado: " + Ui.status(a).getText());
    }
}
