package com.orange.otvp;

import android.graphics.Bitmap;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the app from its launcher with the backend stand-in serving, runs it until
 * start-up is done, and shows what the screen holds and a PNG of it (target/screen.png). Not a test: its name keeps
 * the plain test command from running it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppRunner runner = new AppRunner();
        try {
            runner.start();
            runner.runUntil(() -> !"SPLASH".equals(runner.screen()), 30000);
            runner.runUntil(() -> false, 3000);
            View root = runner.activity.getWindow().getDecorView();
            System.out.println("screen: " + runner.screen());
            System.out.println("--- the screen holds:");
            System.out.print(AppRunner.texts(root));
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("--- picture: target/screen.png");
        } finally {
            runner.stop();
        }
    }
}
