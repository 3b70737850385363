/*
 * Lists the accounts the signed-in user follows, fetched page by page from the Instagram follows
 * endpoint. A load needs both the token and the "ids" value from the "Logisshred" preferences.
 * getfollowedbytask fetches JSON off the main thread, appends one Fusers per item to arlst and
 * keeps next_url in weburl; scrolling to the list's end fetches that next page. Tapping a row
 * opens UserDetailActivity for that account. Refresh reloads from the first page, and the
 * grid-only menu items are hidden.
 */
package info.fenmelio.instasave.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import info.fenmelio.instasave.Model.Fusers;
import info.fenmelio.instasave.R;
import info.fenmelio.instasave.example.FuserAdpter;
import info.fenmelio.instasave.example.ProgressHUD;
import info.fenmelio.instasave.example.UserDetailActivity;
import info.fenmelio.instasave.service.GetJSONObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowerFragment extends Fragment
{
    /**
     * Created afresh over arlst itself for each first page; later pages only notify it.
     */
    FuserAdpter adapter;
    ListView list;

    /**
     * 0 marks a first-page load, which sets a new adapter. Any other value is the item count
     * before the page was added.
     */
    int currentpos = 0;
    ArrayList<Fusers> arlst = new ArrayList<>();
    /**
     * Next page to fetch. It is empty when the server gave no next_url, which stops paging.
     */
    String weburl = "";
    String accesstoken = "";
    /**
     * Set when the scroll listener starts a page and cleared when a load's result arrives, so
     * reaching the end once starts only one load.
     */
    private boolean flag_loading = false;
    /**
     * Set in onCreateView and read again on each reload.
     */
    SharedPreferences pref;
    /**
     * The request whose page is shown next. A fresh load replaces it and the view's end clears it;
     * a replaced request's page is dropped, so two loads never fill the list together.
     */
    getfollowedbytask loadtask;

    public static FollowerFragment newInstance()
    {
        FollowerFragment f = new FollowerFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState)
    {
        View mview = inflater.inflate(R.layout.fragment_ff, container, false);
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // Adds the shared menu to the activity's toolbar; onPrepareOptionsMenu hides the items
        // this list has no use for.
        toolbar.inflateMenu(R.menu.menunew);

        list = (ListView)mview.findViewById(R.id.lvRelationShip);

        pref = getActivity().getSharedPreferences("Logisshred",Context.MODE_PRIVATE);
        accesstoken = pref.getString("token","");
        String id = pref.getString("ids","");
        // Without a token or a user id nothing loads, and the list stays empty.
        if(accesstoken.length() > 0 && id.length() > 0)
        {
          weburl = "https://api.instagram.com/v1/users/"+id+"/follows?access_token="+accesstoken;
          currentpos = 0;
          arlst.clear();
          new getfollowedbytask().execute();
        }



        list.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount)
            {
                // load the next page once the end of the list is reached
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0)
                {
                    // Example: 20 rows with 8 visible from row 12 gives 12+8 = 20, which is the
                    // end; later onScroll calls at that spot find the flag set.
                    if (flag_loading == false)
                    {
                        flag_loading = true;
                        pagelistingproduct();
                    }
                }
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void  onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                // Passes the chosen account's name, picture URL and id, with "ff" set to "b".
                Intent i=new Intent(getActivity(),UserDetailActivity.class);
                i.putExtra("ff", "b");
                i.putExtra("username",arlst.get(position).getUsername());
                i.putExtra("profileimg",arlst.get(position).getProfile_picture());
                i.putExtra("id",arlst.get(position).getUserid());
                startActivity(i);
            }
        });
        return  mview;
    }

    /**
     * When weburl is empty no task starts and flag_loading stays set, so further scrolling asks
     * for nothing.
     */
    private void pagelistingproduct()
    {
        if(weburl.length() != 0)
        {
            currentpos = arlst.size();
            new getfollowedbytask().execute();
        }
    }


    /**
     * Fetches the page at weburl and appends it to the list; the type parameters carry nothing.
     */
    public class getfollowedbytask extends AsyncTask<String,String,String>
    {
        ProgressHUD mProgressHUD;
        JSONObject response = null;

        @Override
        protected void onPreExecute()
        {
            // A newer load closes the older one's HUD and takes its place, and the older one's
            // page is then ignored.
            if (loadtask != null)
            {
                loadtask.mProgressHUD.dismiss();
            }
            loadtask = this;
            mProgressHUD = ProgressHUD.show(getActivity(), "Processing...", false, false);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings)
        {
            publishProgress("Processing...");
            response =new GetJSONObject().getJSONfromURL(weburl);
            return null;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            mProgressHUD.dismiss();
            // Stops here when replaced, or when onDestroyView cleared loadtask, leaving the list
            // untouched.
            if (loadtask != this)
            {
                return;
            }

            if (response != null)
            {
                try
                {
                    // A response with no pagination object throws here and reaches the outer catch
                    // before any user is read.
                    JSONObject pagination = response.getJSONObject("pagination");
                    try
                    {
                        if (pagination != null)
                        {
                            // A missing next_url throws into the catch below, which ends paging.
                            weburl = pagination.getString("next_url");
                        }
                        else
                        {
                            weburl = "";
                        }

                    }catch (Exception ee)
                    {
                        weburl = "";
                    }


                    JSONArray jsonData = response.getJSONArray("data");
                    for(int i=0 ; i<jsonData.length();i++)
                    {
                        // Every item needs id, profile_picture and username. A missing one throws
                        // and ends the loop; the users of this page added before it are kept.
                        JSONObject jsonUser     = jsonData.getJSONObject(i);
                        String userid    =   jsonUser.getString("id");
                        String profile_picture  =   jsonUser.getString("profile_picture");
                        String username = jsonUser.getString("username");
                        Fusers user = new Fusers();
                        user.setUserid(userid);
                        user.setProfile_picture(profile_picture);
                        user.setUsername(username);

                        arlst.add(user);
                    }

                }catch (Exception ee)
                {

                }
            }

            // Cleared even when the response was null and weburl is unchanged, so the next scroll
            // to the end fetches the same URL again.
            flag_loading = false;
            if(currentpos == 0)
            {
                adapter = new FuserAdpter(getActivity(),arlst);
                list.setAdapter(adapter);
            }
            else
            {
                adapter.notifyadapter();
            }
        }
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // These act on the feed grid's selection, so this list hides them.
        menu.findItem(R.id.action_selectall).setVisible(false);
        menu.findItem(R.id.action_deselectall).setVisible(false);
        menu.findItem(R.id.action_dimge).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A pager may call this before the view exists; onCreateView then does the load.
        if(isVisibleToUser && getView() != null)
        {
            // pref is set only once onCreateView has run, which the getView check above ensures.
            accesstoken = pref.getString("token","");
            String id = pref.getString("ids","");
            if(accesstoken.length() > 0 && id.length() > 0)
            {
                weburl = "https://api.instagram.com/v1/users/"+id+"/follows?access_token="+accesstoken;
                currentpos = 0;
                arlst.clear();
                // The null check covers a reload that happens before any page has arrived.
                if (adapter != null)
                {
                    adapter.notifyadapter();
                }
                new getfollowedbytask().execute();
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // A page still loading is dropped with its HUD, which must not outlive the activity.
        if (loadtask != null)
        {
            loadtask.mProgressHUD.dismiss();
        }
        loadtask = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_refresh:
                // Refresh reuses the visibility path to reload from the first page.
                setUserVisibleHint(true);
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
