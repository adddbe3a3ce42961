/*
 * The app's start here (README): starts the school-server stand-in on 127.0.0.1 with its sample data,
 * points the app's server setting at it and opens the launcher activity under Robolectric, which
 * stands in for the phone. Activities that the app starts are opened in turn, as the phone would.
 * It then prints the texts of the screen in front and writes a PNG of it to target/start-screen.png.
 * Not part of the test run: `mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`.
 */
package com.dravator.softportals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dravator.softportals.stubs.server.SchoolServer;
import com.dravator.softportals.ui.StudentListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        SchoolServer server = SchoolServer.start(0, Paths.get("stubs/school-server/data/sample.json"));
        try {
            AppHost host = new AppHost(server);
            Activity screen = host.launch(StudentListActivity.class);
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            for (String text : AppHost.texts(screen)) {
                System.out.println("  " + text);
            }
            View root = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/start-screen.png");
        } finally {
            server.stop();
        }
    }
}
