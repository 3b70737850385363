package info.fenmelio.instasave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.GridView;

import info.fenmelio.instasave.fragments.FeedFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
    @Test
    public void signInStoresTheUserAndShowsTheFeed() throws Exception
    {
        AppDriver app = new AppDriver();
        assertTrue(app.screen() instanceof FeedFragment);
        app.signIn();

        SharedPreferences pref = app.activity.getSharedPreferences("Logisshred", 0);
        assertEquals(32, pref.getString("token", "").length());
        assertEquals("1", pref.getString("ids", ""));
        assertEquals("fen.melio", new JSONObject(pref.getString("profile", "")).getString("username"));
        AppDriver.waitUntil(() -> app.count() > 0);
        assertTrue(app.screen() instanceof FeedFragment);
        assertTrue(app.list() instanceof GridView);
    }
}
