package info.fenmelio.instasave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Drives MainActivity against the stand-in service as a user would. */
public class AppDriver
{
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    public final MainActivity activity;
    /** The app of the test that runs. */
    static AppDriver started;

    /** Starts the app with nothing stored, as on its first run. */
    public AppDriver()
    {
        activity = controller.setup().get();
        started = this;
        idle();
    }

    /** Closes the test's app, so that no load of it still running reaches the next test. */
    public static void close()
    {
        started.controller.pause().stop().destroy();
    }

    /** Plays the browser: opens the sign-in page that the app asked for and hands its redirect back. */
    public AppDriver signIn() throws Exception
    {
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        HttpURLConnection connection = (HttpURLConnection) new URL(page.getDataString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location"))));
        waitUntil(() -> !activity.getSharedPreferences("Logisshred", 0).getString("ids", "").isEmpty());
        return this;
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the app's tasks run in the background. */
    public static void waitUntil(BooleanSupplier condition)
    {
        for (int i = 0; i < 400; i++)
        {
            idle();
            if (condition.getAsBoolean())
            {
                return;
            }
            try
            {
                Thread.sleep(25);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    public Fragment screen()
    {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Picks a screen in the navigation drawer, as a user taps it. */
    public Fragment pick(int position)
    {
        ListView screens = (ListView) activity.findViewById(R.id.left_drawer);
        screens.performItemClick(null, position, position);
        idle();
        return screen();
    }

    /** The grid or list of the screen shown. */
    public AbsListView list()
    {
        return (AbsListView) screen().getView();
    }

    public int count()
    {
        return list().getAdapter() == null ? 0 : list().getAdapter().getCount();
    }

    /** Scrolls to the end of the list until it holds expected rows. */
    public void scrollUntil(int expected)
    {
        waitUntil(() -> {
            list().setSelection(count() - 1);
            return count() >= expected;
        });
        list().setSelection(count() - 1);
        idle();
    }
}
