/*
 * Signs in before each test and works the app through its own views and menus: tile taps and the
 * select items, downloads compared byte for byte with what the service serves, the long-press
 * dialog, a user row, and refresh. The helpers reach a tile by its adapter position through the
 * grid's visible children and read its checkbox as the tile's second child. They also wait out the
 * progress HUD that each long action shows, so steps run in the order a user would take them.
 */
package info.fenmelio.instasave.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import info.fenmelio.instasave.AppDriver;
import info.fenmelio.instasave.R;
import info.fenmelio.instasave.example.PhotoDetailsActivity;
import info.fenmelio.instasave.example.ProgressHUD;
import info.fenmelio.instasave.example.UserDetailActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The grid and list actions, through MainActivity and the fragments against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionsTest
{
    AppDriver app;

    @Before
    public void signIn() throws Exception
    {
        app = new AppDriver().signIn();
        // Six tiles, so positions 0 to 5 used below are loaded.
        AppDriver.waitUntil(() -> app.count() >= 6);
    }

    @After
    public void closeApp()
    {
        AppDriver.close();
    }

    View tile(int position)
    {
        AppDriver.idle();
        // Child index is position minus the first visible one: with 10 first visible, position 13
        // is child 3; a tile off screen gives null.
        return app.list().getChildAt(position - app.list().getFirstVisiblePosition());
    }

    CheckBox box(int position)
    {
        return (CheckBox) ((ViewGroup) tile(position)).getChildAt(1);
    }

    boolean selected(int position)
    {
        // A checked but hidden box counts as unselected, matching how the deselect check reads
        // visibility.
        return box(position).isChecked() && box(position).getVisibility() == View.VISIBLE;
    }

    static File saved(String name)
    {
        return new File(Environment.getExternalStorageDirectory(), "Photo_saver/" + name);
    }

    static byte[] served(String url) throws Exception
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream())
        {
            in.transferTo(body);
        }
        return body.toByteArray();
    }

    /** Whether the view's middle is drawn in the colour, as closely as a 16-bit bitmap keeps it. */
    static boolean shows(ImageView view, int rgb)
    {
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        int pixel = drawn.getPixel(view.getWidth() / 2, view.getHeight() / 2);
        // Shifts 0, 8 and 16 compare the blue, green and red bytes, ignoring alpha; each may
        // differ by up to 8.
        for (int shift = 0; shift < 24; shift += 8)
        {
            if (Math.abs((pixel >> shift & 0xFF) - (rgb >> shift & 0xFF)) > 8)
            {
                return false;
            }
        }
        return true;
    }

    /** Runs a menu item and waits for the progress HUD that it shows to go. */
    void menuAndWait(int item, String message)
    {
        shadowOf(app.activity).clickMenuItem(item);
        Dialog hud = ShadowDialog.getLatestDialog();
        // The expected message is passed in exactly as each item shows it.
        assertTrue(hud instanceof ProgressHUD && hud.isShowing());
        assertEquals(message, ((TextView) hud.findViewById(R.id.message)).getText().toString());
        // Ends when the HUD is dismissed, which marks the end of the background work.
        AppDriver.waitUntil(() -> !hud.isShowing());
    }

    Dialog longPress(int position)
    {
        tile(position).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void tapsAndMenuSelectAndDeselect()
    {
        tile(1).performClick();
        assertTrue(selected(1));
        // Only the tapped tile shows its box.
        assertFalse(box(0).getVisibility() == View.VISIBLE);
        tile(1).performClick();
        assertFalse(selected(1));

        // Loads the feed to 14 rows so tile 13 exists; selecting all must check tiles loaded from
        // later pages too.
        app.scrollUntil(14);
        shadowOf(app.activity).clickMenuItem(R.id.action_selectall);
        AppDriver.idle();
        assertTrue(selected(13));
        // Scrolling back rebinds recycled tiles, so this checks the selection survives rebinding.
        app.list().setSelection(0);
        AppDriver.idle();
        assertTrue(selected(0));
        shadowOf(app.activity).clickMenuItem(R.id.action_deselectall);
        AppDriver.idle();
        assertFalse(box(0).getVisibility() == View.VISIBLE);
    }

    @Test
    public void downloadSavesTheSelectedPhotos() throws Exception
    {
        // Feed positions 0 and 2 hold photos 21 and 19, so those two are saved and 20, between
        // them, is not.
        tile(0).performClick();
        tile(2).performClick();
        menuAndWait(R.id.action_dimge, "Downloading...");
        assertArrayEquals(served("https://api.instagram.com/images/21_std.png"), Files.readAllBytes(saved("21_std.png").toPath()));
        assertArrayEquals(served("https://api.instagram.com/images/19_std.png"), Files.readAllBytes(saved("19_std.png").toPath()));
        assertFalse(saved("20_std.png").exists());
    }

    /** A photo that fails to download is left out and the next one is still saved. */
    @Test
    public void aFailedDownloadLeavesTheOthers() throws Exception
    {
        PopularFragment popular = (PopularFragment) app.pick(3);
        AppDriver.waitUntil(() -> app.count() > 0);
        // Points the first popular photo at an image the service does not serve, so its download
        // fails; the second, photo 8, must still save.
        popular.arlst.get(0).setOriginalurl("https://api.instagram.com/images/99_std.png");
        tile(0).performClick();
        tile(1).performClick();
        menuAndWait(R.id.action_download, "Downoading..");
        assertFalse(saved("99_std.png").exists());
        assertArrayEquals(served("https://api.instagram.com/images/8_std.png"), Files.readAllBytes(saved("8_std.png").toPath()));
    }

    @Test
    public void savePictureSavesThatPhoto() throws Exception
    {
        // Feed position 4 is photo 17.
        longPress(4).findViewById(R.id.btn_savep).performClick();
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud instanceof ProgressHUD);
        AppDriver.waitUntil(() -> !hud.isShowing());
        assertArrayEquals(served("https://api.instagram.com/images/17_std.png"), Files.readAllBytes(saved("17_std.png").toPath()));
    }

    @Test
    public void zoomShowsTheStandardImage()
    {
        longPress(1).findViewById(R.id.btn_zoom).performClick();
        Intent zoom = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(PhotoDetailsActivity.class.getName(), zoom.getComponent().getClassName());
        assertEquals("https://api.instagram.com/images/20_std.png", zoom.getStringExtra("image"));
        // Starts the zoom screen with the same intent to check the image is really drawn; the wait
        // covers Glide's asynchronous load.
        Activity details = Robolectric.buildActivity(PhotoDetailsActivity.class, zoom).setup().get();
        ImageView photo = (ImageView) details.findViewById(R.id.photo);
        AppDriver.waitUntil(() -> shows(photo, 0xF06292));
    }

    @Test
    public void aUserRowOpensThatUser()
    {
        app.pick(4);
        AppDriver.waitUntil(() -> app.count() >= 3);
        // Row 2 of the list at position 4, the third account; its intent carries the id and the
        // fields UserDetailActivity reads.
        app.list().performItemClick(tile(2), 2, 2);
        Intent user = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("4", user.getStringExtra("id"));
        Activity detail = Robolectric.buildActivity(UserDetailActivity.class, user).setup().get();
        assertEquals("cara.mendes", ((TextView) detail.findViewById(R.id.user_name)).getText().toString());
        ImageView picture = (ImageView) detail.findViewById(R.id.user_picture);
        AppDriver.waitUntil(() -> shows(picture, 0xFB8C00));
    }

    @Test
    public void refreshReloadsFromPageOne()
    {
        app.scrollUntil(14);
        // Selects the last tile so the test can see refresh drop the selection.
        tile(13).performClick();
        FeedFragment feed = (FeedFragment) app.screen();
        Object before = app.list().getAdapter();
        shadowOf(app.activity).clickMenuItem(R.id.action_refresh);
        // Refresh sets a new adapter, so the wait is for a different instance that has rows.
        AppDriver.waitUntil(() -> app.list().getAdapter() != before && app.count() > 0);
        // The first thumbnail is page one's photo 21 again, not a later page's.
        assertEquals("https://api.instagram.com/images/21_low.png", feed.arlst.get(0).getThumburl());
        app.scrollUntil(14);
        assertEquals(14, app.count());
        assertFalse(selected(13));
    }

    /** Refresh empties each screen's list, and the list is told, so no old row is laid out or clicked meanwhile. */
    @Test
    public void refreshEmptiesTheListShown()
    {
        for (int screen = 0; screen < 6; screen++)
        {
            app.pick(screen);
            AppDriver.waitUntil(() -> app.count() >= 3);
            shadowOf(app.activity).clickMenuItem(R.id.action_refresh);
            // Read right after the click, before any load can return, so the list must already be
            // emptied and told.
            assertEquals(0, app.list().getCount());
            AppDriver.waitUntil(() -> app.count() >= 3);
        }
    }
}
