/*
 * Picks each screen after sign-in and checks the exact rows it ends with. The three paged grids
 * are scrolled until every page is in and their next-page url is "", and the popular grid shows
 * one fixed set. The two user lists scroll to their ends, and the toolbar shows the selection and
 * download items only over a grid. The last test drives fragments the way a pager does, to check
 * each shown screen loads its data once.
 */
package info.fenmelio.instasave.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.GridView;
import android.widget.ListView;

import info.fenmelio.instasave.AppDriver;
import info.fenmelio.instasave.Model.Fusers;
import info.fenmelio.instasave.Model.thumbnail;
import info.fenmelio.instasave.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Each screen picked in the drawer shows the stand-in's data for the signed-in account, all pages. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    /**
     * Each list is compared whole, so a missing, repeated or misordered row fails.
     */
    static final List<String> FEED = Arrays.asList("21", "20", "19", "18", "17", "16", "15", "14", "13", "12", "11", "10", "9", "8");
    static final List<String> MY_PHOTOS = Arrays.asList("7", "6", "5", "4", "3", "2", "1");
    static final List<String> LIKED = Arrays.asList("20", "18", "16", "14", "12", "10", "8");
    /**
     * Popular is not in id order; it is compared in the order served.
     */
    static final List<String> POPULAR = Arrays.asList("14", "8", "1", "20", "3", "23", "22", "18", "16");
    static final List<String> FOLLOWING = Arrays.asList("ada.rowe", "bo.lindqvist", "cara.mendes", "dev.patel", "eli.moreau",
            "fay.okafor", "gus.tanaka");
    /**
     * Differs from FOLLOWING only in its last name, so a screen loading the other list fails.
     */
    static final List<String> FOLLOWERS = Arrays.asList("ada.rowe", "bo.lindqvist", "cara.mendes", "dev.patel", "eli.moreau",
            "fay.okafor", "hana.berg");

    AppDriver app;

    @Before
    public void signIn() throws Exception
    {
        app = new AppDriver().signIn();
    }

    @After
    public void closeApp()
    {
        AppDriver.close();
    }

    /** The media ids of a grid's photos, from their thumbnail urls. */
    static List<String> ids(ArrayList<thumbnail> photos)
    {
        List<String> ids = new ArrayList<>();
        for (thumbnail t : photos)
        {
            // For a thumb url ending /images/21_low.png the regex leaves "21".
            ids.add(t.getThumburl().replaceAll(".*/images/(\\d+)_low\\.png$", "$1"));
            // The standard url must name the same id, so thumb and original stay paired.
            assertTrue(t.getOriginalurl().endsWith("/images/" + ids.get(ids.size() - 1) + "_std.png"));
        }
        return ids;
    }

    static List<String> names(ArrayList<Fusers> users)
    {
        List<String> names = new ArrayList<>();
        for (Fusers u : users)
        {
            names.add(u.getUsername());
        }
        return names;
    }

    void assertMenu(boolean grid)
    {
        // The options menu is read from the toolbar, since setSupportActionBar hosts it there.
        Menu menu = ((Toolbar) app.activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_refresh).isVisible());
        for (int id : new int[] {R.id.action_selectall, R.id.action_deselectall, R.id.action_dimge})
        {
            // grid true: all three must be visible; false: all hidden.
            assertEquals(grid, menu.findItem(id).isVisible());
        }
    }

    /** Page one first, then every later page as the grid is scrolled to its end, and no more. */
    void pagesToTheEnd(int screen, List<String> all)
    {
        Fragment f = app.pick(screen);
        assertTrue(app.list() instanceof GridView);
        AppDriver.waitUntil(() -> app.count() > 0);
        assertMenu(true);
        app.scrollUntil(all.size());
        // The three fragments share no type with arlst and weburl, hence the chained casts.
        ArrayList<thumbnail> photos = f instanceof FeedFragment ? ((FeedFragment) f).arlst
                : f instanceof MyPhotosFragment ? ((MyPhotosFragment) f).arlst : ((LikeFragment) f).arlst;
        String next = f instanceof FeedFragment ? ((FeedFragment) f).weburl
                : f instanceof MyPhotosFragment ? ((MyPhotosFragment) f).weburl : ((LikeFragment) f).weburl;
        assertEquals(all, ids(photos));
        // An empty next url means the last page was read and no more are asked for.
        assertEquals("", next);
    }

    @Test
    public void feedPagesToItsEnd()
    {
        pagesToTheEnd(0, FEED);
    }

    @Test
    public void myPhotosPagesToItsEnd()
    {
        pagesToTheEnd(1, MY_PHOTOS);
    }

    @Test
    public void likedPagesToItsEnd()
    {
        pagesToTheEnd(2, LIKED);
    }

    @Test
    public void popularShowsTheMostLiked()
    {
        PopularFragment popular = (PopularFragment) app.pick(3);
        AppDriver.waitUntil(() -> app.count() > 0);
        assertMenu(true);
        assertEquals(POPULAR, ids(popular.arlst));
    }

    @Test
    public void followingListsWhoTheUserFollows()
    {
        // Position 4 is FollowerFragment, checked against FOLLOWING.
        FollowerFragment following = (FollowerFragment) app.pick(4);
        assertTrue(app.list() instanceof ListView);
        app.scrollUntil(7);
        assertMenu(false);
        assertEquals(FOLLOWING, names(following.arlst));
        assertEquals("", following.weburl);
    }

    @Test
    public void followersListsWhoFollowsTheUser()
    {
        FollowingFragment followers = (FollowingFragment) app.pick(5);
        app.scrollUntil(7);
        assertMenu(false);
        assertEquals(FOLLOWERS, names(followers.arlst));
        assertEquals("", followers.weburl);
    }

    /**
     * Shows the screen as a pager does: made visible before its view exists, then again once it
     * does, while its first load runs. Waits for the last load and scrolls to the list's end.
     */
    <T extends Fragment> T pagerShows(T screen, int all)
    {
        // The first hint arrives before the fragment has a view, as a pager sends it.
        screen.setUserVisibleHint(true);
        // commitNow makes the view exist before the second hint.
        app.activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, screen).commitNow();
        // A second hint while the first load may still run; the checks below fail if it loads
        // again and duplicates rows.
        screen.setUserVisibleHint(true);
        Dialog hud = ShadowDialog.getLatestDialog();
        // Waits on the HUD that the load shows.
        AppDriver.waitUntil(() -> !hud.isShowing());
        app.scrollUntil(all);
        return screen;
    }

    @Test
    public void inAPagersOrderEachScreenLoadsOnce()
    {
        // Each call replaces the previous fragment, so only the one under test loads.
        assertEquals(FEED, ids(pagerShows(FeedFragment.newInstance(), FEED.size()).arlst));
        assertEquals(MY_PHOTOS, ids(pagerShows(MyPhotosFragment.newInstance(), MY_PHOTOS.size()).arlst));
        assertEquals(LIKED, ids(pagerShows(LikeFragment.newInstance(), LIKED.size()).arlst));
        assertEquals(POPULAR, ids(pagerShows(PopularFragment.newInstance(), POPULAR.size()).arlst));
        assertEquals(FOLLOWING, names(pagerShows(FollowerFragment.newInstance(), FOLLOWING.size()).arlst));
        assertEquals(FOLLOWERS, names(pagerShows(FollowingFragment.newInstance(), FOLLOWERS.size()).arlst));
    }
}
