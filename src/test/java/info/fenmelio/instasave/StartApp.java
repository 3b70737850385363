package info.fenmelio.instasave;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import info.fenmelio.instasave.example.PhotoDetailsActivity;
import info.fenmelio.instasave.example.UserDetailActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: runs the app under Robolectric against the stand-in service, signs
 * in, opens every screen, and saves what each shows in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    static int shot = 0;

    @Test
    public void run() throws Exception
    {
        File[] old = new File("target/screens").listFiles();
        for (int i = 0; old != null && i < old.length; i++)
        {
            old[i].delete();
        }
        AppDriver app = new AppDriver();
        app.signIn();
        String[] screens = app.activity.getResources().getStringArray(R.array.screens);
        ((DrawerLayout) app.activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        pause();
        save(app.activity.getWindow().getDecorView(), "drawer");
        for (int i = 0; i < screens.length; i++)
        {
            app.pick(i);
            AppDriver.waitUntil(() -> app.count() > 0);
            pause();
            save(app.activity.getWindow().getDecorView(), screens[i]);
            int shown;
            do
            {
                shown = app.count();
                app.list().setSelection(shown - 1);
                pause();
            }
            while (app.count() > shown);
            System.out.println(screens[i] + ": " + shown + " shown, scrolled to the end");
            save(app.activity.getWindow().getDecorView(), screens[i] + " end");
        }
        app.pick(0);
        AppDriver.waitUntil(() -> app.count() > 0);
        pause();
        app.list().getChildAt(0).performClick();
        app.list().getChildAt(2).performClick();
        pause();
        save(app.activity.getWindow().getDecorView(), "selected");
        shadowOf(app.activity).clickMenuItem(R.id.action_dimge);
        Dialog hud = ShadowDialog.getLatestDialog();
        AppDriver.waitUntil(() -> !hud.isShowing());
        File saved = new File(Environment.getExternalStorageDirectory(), "Photo_saver");
        for (String name : saved.list())
        {
            System.out.println("downloaded Photo_saver/" + name + ", " + new File(saved, name).length() + " bytes");
        }
        shadowOf(app.activity).clickMenuItem(R.id.action_refresh);
        AppDriver.waitUntil(() -> app.count() > 0);
        pause();
        save(app.activity.getWindow().getDecorView(), "refreshed");
        app.list().getChildAt(1).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        pause();
        save(dialog.getWindow().getDecorView(), "long press");
        dialog.findViewById(R.id.btn_zoom).performClick();
        show(PhotoDetailsActivity.class, shadowOf(app.activity).getNextStartedActivity(), "zoom");
        app.pick(4);
        AppDriver.waitUntil(() -> app.count() > 0);
        app.list().performItemClick(null, 0, 0);
        show(UserDetailActivity.class, shadowOf(app.activity).getNextStartedActivity(), "user detail");
    }

    static void show(Class<? extends Activity> screen, Intent intent, String name) throws Exception
    {
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        pause();
        save(activity.getWindow().getDecorView(), name);
    }

    static void pause() throws Exception
    {
        for (int i = 0; i < 40; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
    }

    static void save(View view, String name) throws Exception
    {
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d %s.png", ++shot, name))))
        {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
