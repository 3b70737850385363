/*
 * Signs the user in through an implicit-grant redirect and switches the screens picked in the
 * drawer. signin either takes the access token from a redirect's URI fragment, stores it as
 * "token" in the private "Logisshred" preferences and starts getselftask, or opens the authorize
 * page in a browser when no token is stored. getselftask stores "ids" and "profile" and then shows
 * the feed. showScreen replaces the fragment in the container and titles the bar from screens, so
 * onCreate loads that array before anything can pick a screen.
 */
package info.fenmelio.instasave;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import info.fenmelio.instasave.fragments.FeedFragment;
import info.fenmelio.instasave.fragments.FollowerFragment;
import info.fenmelio.instasave.fragments.FollowingFragment;
import info.fenmelio.instasave.fragments.LikeFragment;
import info.fenmelio.instasave.fragments.MyPhotosFragment;
import info.fenmelio.instasave.fragments.PopularFragment;
import info.fenmelio.instasave.service.GetJSONObject;

import org.json.JSONObject;

/**
 * The start: signs the user in when no token is stored, and shows one screen at a time, picked in
 * the navigation drawer.
 */
public class MainActivity extends AppCompatActivity
{
    DrawerLayout drawer;
    /**
     * Drawer titles; index i is the title for showScreen(i), so the array needs an entry for each
     * position the drawer can send.
     */
    String[] screens;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        screens = getResources().getStringArray(R.array.screens);
        ListView screenlist = (ListView) findViewById(R.id.left_drawer);
        screenlist.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, screens));
        screenlist.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                showScreen(position);
                drawer.closeDrawers();
            }
        });

        // Skipped on recreation, so a rotation neither reopens the sign-in page nor replaces the
        // screen the fragment manager restores.
        if (savedInstanceState == null)
        {
            signin(getIntent());
        }
    }

    /**
     * The sign-in page's redirect reaches the running activity here.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent is not called, so getIntent() still returns the launching intent; the redirect
        // is passed on directly.
        signin(intent);
    }

    /**
     * Started by the sign-in redirect, stores its access token and reads the user before the feed
     * shows. Otherwise shows the feed, and opens the sign-in page when no token is stored.
     */
    private void signin(Intent intent)
    {
        SharedPreferences pref = getSharedPreferences("Logisshred", Context.MODE_PRIVATE);
        Uri redirect = intent.getData();
        // For a redirect whose fragment is access_token=abc the stored token is abc; any other
        // data, or none, falls through to the usual start.
        if (redirect != null && redirect.getFragment() != null && redirect.getFragment().startsWith("access_token="))
        {
            // apply() updates the in-memory preferences at once, so getselftask reads the new
            // token even before it reaches disk.
            pref.edit().putString("token", redirect.getFragment().substring("access_token=".length())).apply();
            new getselftask().execute();
            // No screen is shown here; onPostExecute shows the feed once the user is stored.
            return;
        }
        if (pref.getString("token", "").length() == 0)
        {
            String signinurl = "https://api.instagram.com/oauth/authorize/?client_id=" + getString(R.string.client_id)
                    + "&redirect_uri=" + Uri.encode(getString(R.string.redirect_uri)) + "&response_type=token";
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(signinurl)));
        }
        // The feed is shown in both cases, so a screen sits behind the browser while the user
        // signs in.
        showScreen(0);
    }

    /**
     * Stores the signed-in user's id as "ids" and its JSON as "profile", then shows the feed.
     */
    public class getselftask extends AsyncTask<String, String, String>
    {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible on the UI thread.
         */
        JSONObject response = null;

        @Override
        protected String doInBackground(String... strings)
        {
            String token = getSharedPreferences("Logisshred", Context.MODE_PRIVATE).getString("token", "");
            response = new GetJSONObject().getJSONfromURL("https://api.instagram.com/v1/users/self?access_token=" + token);
            return null;
        }

        @Override
        protected void onPostExecute(String s)
        {
            // A null response or a body without a "data" object stores nothing, yet the feed is
            // still shown.
            JSONObject profile = response == null ? null : response.optJSONObject("data");
            if (profile != null)
            {
                getSharedPreferences("Logisshred", Context.MODE_PRIVATE).edit()
                        .putString("ids", profile.optString("id"))
                        .putString("profile", profile.toString())
                        .apply();
            }
            showScreen(0);
        }
    }

    /**
     * Position 0 and any position without a case get the feed; each call builds a new fragment, so
     * the screen starts fresh.
     */
    void showScreen(int position)
    {
        Fragment screen;
        switch (position)
        {
            case 1:
                screen = MyPhotosFragment.newInstance();
                break;
            case 2:
                screen = LikeFragment.newInstance();
                break;
            case 3:
                screen = PopularFragment.newInstance();
                break;
            case 4:
                screen = FollowerFragment.newInstance();
                break;
            case 5:
                screen = FollowingFragment.newInstance();
                break;
            default:
                screen = FeedFragment.newInstance();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, screen).commit();
        getSupportActionBar().setTitle(screens[position]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menunew, menu);
        return true;
    }
}
