/*
 * Signs in through AppDriver, waits for the first photos and gives image loads about a second of
 * looper and wall time. It then draws the whole window into a bitmap and writes it as a PNG;
 * NATIVE graphics mode is what makes the drawing produce real pixels.
 */
package info.fenmelio.instasave;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts MainActivity under Robolectric as on a first run, plays the
 * browser for the sign-in, and saves what the Feed shows as target/screens/feed.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void run() throws Exception
    {
        AppDriver app = new AppDriver().signIn();
        AppDriver.waitUntil(() -> app.count() > 0);
        // 40 rounds of 25 ms each, about one second, advancing the looper's clock and letting
        // background image loads land.
        for (int i = 0; i < 40; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        System.out.println("Feed: " + app.count() + " photos shown");
        View screen = app.activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // mkdirs makes the folder on the first run.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/feed.png"))
        {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
