package com.lanrelin.econet_yomix;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): opens the app by its launcher intent against the operator's
 * replacement, waits for its requests, writes a PNG of the screen reached to target/screen.png
 * and prints which activity and fragment show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Activity shown = host.launch();
        View screen = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Fragment fragment = host.fragment();
        System.out.println("activity: " + shown.getClass().getSimpleName()
                + ", fragment: " + (fragment == null ? "none" : fragment.getClass().getSimpleName())
                + ", screen: target/screen.png");
    }
}
