/*
 * Shows a scrolling list of the accounts that follow the stored user id, fetched page by page as
 * JSON. onCreateView, setUserVisibleHint and the refresh menu item each build the first-page URL
 * from the token and id in shared preferences, reset currentpos and arlst, and start a
 * getfollowedbytask. Reaching the bottom of the list calls pagelistingproduct, which starts
 * another task on the stored next-page URL. A finished task that is still the one in loadtask
 * reads the next URL from pagination, appends the users to arlst, and either builds the adapter or
 * notifies it. Tapping a row opens UserDetailActivity for that user.
 */
package info.fenmelio.instasave.fragments;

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

public class FollowingFragment extends Fragment {
    ListView list;
    FuserAdpter adapter;

    SharedPreferences pref;

    /**
     * Size of arlst when the running load began. 0 means a fresh first page, so onPostExecute
     * builds a new adapter; any other value means a later page was appended, and the existing
     * adapter is only notified.
     */
    int currentpos =0;
    ArrayList<Fusers> arlst = new ArrayList<Fusers>();
    /**
     * URL of the next page to fetch. An empty string means there is no next page, or no login, and
     * pagelistingproduct then starts nothing.
     */
    String weburl = "";
    String accesstoken = "";
    /**
     * Set by the scroll listener before a page load and cleared in onPostExecute, so reaching the
     * bottom many times while a page is in flight starts just one load.
     */
    private boolean flag_loading = false;
    /**
     * The request whose page is shown next. A fresh load replaces it and the view's end clears it;
     * a replaced request's page is dropped, so two loads never fill the list together.
     */
    getfollowedbytask loadtask;

    public static FollowingFragment newInstance() {
        FollowingFragment f = new FollowingFragment();


        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ff, container, false);

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menunew);
        list = (ListView) view.findViewById(R.id.lvRelationShip);
        // Kept in a field because setUserVisibleHint reads it again; that method runs only when
        // getView() is non-null, which means this assignment has already happened.
        pref      = getActivity().getSharedPreferences("Logisshred", getActivity().MODE_PRIVATE);
        accesstoken = pref.getString("token","");
        String id = pref.getString("ids","");
        // Without both a token and an id no URL is built, weburl stays empty and nothing loads,
        // not even later pages.
        if(accesstoken.length()>0 && id.length()>0 ){
            weburl="https://api.instagram.com/v1/users/"+id+"/followed-by?access_token="+accesstoken;

            currentpos =0;
            arlst.clear();

            new getfollowedbytask().execute();


        }




        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // load the next page once the end of the list is reached
                if(firstVisibleItem+visibleItemCount==totalItemCount && totalItemCount!=0)
                {

                    if(flag_loading == false)
                    {
                        flag_loading = true;
                        pagelistingproduct();

                    }
                }
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position indexes arlst directly, because the adapter is built on that same list.
                Intent i = new Intent(getActivity(), UserDetailActivity.class);
                i.putExtra("ff","a");
                i.putExtra("username",arlst.get(position).getUsername());
                i.putExtra("profileimg",arlst.get(position).getProfile_picture());
                i.putExtra("id", arlst.get(position).getUserid());
                startActivity(i);
            }
        });

        return view;
    }



    private void pagelistingproduct()
    {

        // Once the last page has emptied weburl, nothing starts and flag_loading stays true, so
        // scrolling loads nothing more until a fresh load finishes.
        if(weburl.length() != 0)
        {

            // Example: after a first page of 20 users currentpos becomes 20, so the finished task
            // appends rows and notifies the adapter instead of replacing it.
            currentpos =arlst.size();


            new getfollowedbytask().execute();

        }



    }



    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        {
            // This list handles none of these actions in onOptionsItemSelected, so they are
            // hidden.
            menu.findItem(R.id.action_selectall).setVisible(false);
            menu.findItem(R.id.action_deselectall).setVisible(false);
            menu.findItem(R.id.action_dimge).setVisible(false);

        }



        super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A pager may call this before the view exists; onCreateView then does the load.
        if (isVisibleToUser && getView() != null) {



            accesstoken = pref.getString("token","");
            String id = pref.getString("ids","");
            if(accesstoken.length()>0 && id.length()>0 ){
                weburl="https://api.instagram.com/v1/users/"+id+"/followed-by?access_token="+accesstoken;

                currentpos =0;
                arlst.clear();
                // adapter is null until the first page has loaded; notifying it empties the shown
                // list at once while the new first page loads.
                if(adapter!=null){
                    adapter.notifyadapter();
                }

                new getfollowedbytask().execute();


            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A page still loading is dropped with its HUD, which must not outlive the activity.
        if(loadtask!=null){
            loadtask.mProgressHUD.dismiss();
        }
        loadtask = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();



        switch (id)
        {
            case R.id.action_refresh: {
                // Refresh reuses the visible-page reload: it rereads the stored token and id and
                // starts again from the first page.
                setUserVisibleHint(true);
                break;
            }
            default:{
                return super.onOptionsItemSelected(item);
            }

        }

        return true;
    }

    public class getfollowedbytask extends AsyncTask<String, String, String> {
        JSONObject response = null;
        ProgressHUD mProgressHUD;

        @Override
        protected void onPreExecute() {

            // The earlier task keeps running, but once loadtask points elsewhere its onPostExecute
            // drops its page, so its HUD is closed now.
            if(loadtask!=null){
                loadtask.mProgressHUD.dismiss();
            }
            loadtask = this;
            mProgressHUD = ProgressHUD.show(getActivity(), "Processing...", false, false);
            super.onPreExecute();

        }


        protected String doInBackground(String... strings) {
            publishProgress("Processing...");

            GetJSONObject json = new GetJSONObject();
            // Runs off the main thread; the parsed result is kept in response for onPostExecute, and the
            // returned string is unused.
            response = json.getJSONfromURL(weburl);


            return null;
        }

        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Closed before the staleness check, so a replaced task still removes its own HUD.
            mProgressHUD.dismiss();
            if(loadtask!=this){
                return;
            }
            if(response!=null)
            {
                try
                {
                    JSONObject pagination = response.getJSONObject("pagination");

                    try {

                        if(pagination!=null)
                        {
                            // A page with no next_url makes getString throw, and the catch below
                            // then empties weburl, which stops paging.
                            weburl = pagination.getString("next_url");
                        }
                        else
                        {
                            weburl = "";
                        }

                    } catch (Exception e) {
                        weburl = "";
                    }

                    // Each entry needs id, profile_picture and username. A missing key throws, the
                    // outer catch ends parsing, and users already added from this page stay in
                    // arlst.
                    JSONArray jsonData = response.getJSONArray("data");
                    for(int i =0; i < jsonData.length(); i++)
                    {
                        JSONObject jsonUser =jsonData.getJSONObject(i);

                        String userid = jsonUser.getString("id");
                        String profile_picture = jsonUser.getString("profile_picture");
                        String username = jsonUser.getString("username");
                        Fusers user = new Fusers();
                        user.setUserid(userid);
                        user.setProfile_picture(profile_picture);
                        user.setUsername(username);
                        arlst.add(user);
                    }



                }catch (Exception e){

                }



            }
            // Only the task still held in loadtask gets here, so paging is reopened by the current
            // load and never by a dropped one.
            flag_loading = false;




            // currentpos is 0 for a first page, including one that added no users; such an empty
            // list never pages, because the scroll listener needs totalItemCount above 0.
            if(currentpos == 0){
                adapter =new FuserAdpter(getActivity(),arlst);
                list.setAdapter(adapter);
            }
            else{
                adapter.notifyadapter();

            }
        }
    }
}
