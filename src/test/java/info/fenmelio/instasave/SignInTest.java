/*
 * Checks the sign-in path on a first run and with a token already stored. The feed shows before
 * any sign-in, and the redirect stores the token, ids and profile. With no token nothing loads and
 * nothing crashes, and a refused token leaves each screen empty.
 */
package info.fenmelio.instasave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.GridView;

import info.fenmelio.instasave.fragments.FeedFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
    @After
    public void closeApp()
    {
        // Tears the app down after each test, so no background load spills into the next.
        AppDriver.close();
    }

    @Test
    public void signInStoresTheUserAndShowsTheFeed() throws Exception
    {
        AppDriver app = new AppDriver();
        // signin shows the feed even with no token, so a screen exists before the sign-in.
        assertTrue(app.screen() instanceof FeedFragment);
        app.signIn();

        SharedPreferences pref = app.activity.getSharedPreferences("Logisshred", 0);
        assertEquals(32, pref.getString("token", "").length());
        assertEquals("1", pref.getString("ids", ""));
        assertEquals("fen.melio", new JSONObject(pref.getString("profile", "")).getString("username"));
        // The feed's first page arrives in the background after the redirect, so the test waits
        // for it.
        AppDriver.waitUntil(() -> app.count() > 0);
        assertTrue(app.screen() instanceof FeedFragment);
        assertTrue(app.list() instanceof GridView);
    }

    @Test
    public void withNoTokenNothingIsFetchedAndTheSignInPageIsAsked() throws Exception
    {
        AppDriver app = new AppDriver();
        Intent page = shadowOf(app.activity).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://api.instagram.com/oauth/authorize/?client_id=fenmelio-instasave"
                + "&redirect_uri=instasave%3A%2F%2Fauth&response_type=token", page.getDataString());
        // Gives any background load time to finish before checking that no adapter was ever set.
        Thread.sleep(300);
        AppDriver.idle();
        assertNull(app.list().getAdapter());
    }

    /** Before the sign-in, the grids' select, deselect and download items do nothing and crash nothing. */
    @Test
    public void withNoTokenTheGridMenusDoNothing()
    {
        AppDriver app = new AppDriver();
        for (int screen = 0; screen < 4; screen++)
        {
            app.pick(screen);
            for (int item : new int[] {R.id.action_selectall, R.id.action_deselectall, R.id.action_dimge, R.id.action_download})
            {
                shadowOf(app.activity).clickMenuItem(item);
                Dialog hud = ShadowDialog.getLatestDialog();
                // hud is null when an item showed no dialog; then the wait ends at once.
                AppDriver.waitUntil(() -> hud == null || !hud.isShowing());
            }
            assertNull(app.list().getAdapter());
        }
    }

    /** A token that the service refuses leaves every screen empty, and nothing crashes. */
    @Test
    public void aRefusedTokenLeavesTheScreensEmpty()
    {
        // Stored before the activity starts, so signin finds a token and asks for no sign-in page.
        RuntimeEnvironment.getApplication().getSharedPreferences("Logisshred", 0).edit()
                .putString("token", "refused").putString("ids", "1").commit();
        AppDriver app = new AppDriver();
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        for (int screen = 0; screen < 6; screen++)
        {
            app.pick(screen);
            // Each screen still sets an adapter after the refused load, just with no rows.
            AppDriver.waitUntil(() -> app.list().getAdapter() != null);
            assertEquals(0, app.count());
        }
    }
}
