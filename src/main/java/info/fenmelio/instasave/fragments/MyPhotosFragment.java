/*
 * Shows the signed-in user's recent media as a paged grid of thumbnails, lets the user pick items,
 * and saves the full-size images to a Photo_saver folder on external storage. A user id and an
 * access token read from shared preferences build the first page URL. getfeedtask fetches each
 * page, appends its items to arlst, and either installs a new ImageAdapter or refreshes the
 * existing one, while the grid's scroll listener asks for the next page from the stored next URL.
 * thumbnailsselection is a flag array kept index-aligned with arlst, and grid cells, the select
 * menu actions and downloadphotostask all read or write it. Single items are saved or opened
 * full-size from a long-press dialog.
 */
package info.fenmelio.instasave.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;

import info.fenmelio.instasave.Model.thumbnail;
import info.fenmelio.instasave.R;
import info.fenmelio.instasave.example.PhotoDetailsActivity;
import info.fenmelio.instasave.example.ProgressHUD;
import info.fenmelio.instasave.service.GetJSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPhotosFragment extends Fragment {
    /**
     * Items loaded so far, in page order. The adapter is given this same list, so appending here
     * and notifying the adapter shows the new cells.
     */
    ArrayList<thumbnail> arlst = new ArrayList<>();
    private String[] arrPath;
    private ImageAdapter imageAdapter;
    /**
     * Selection flag per item, indexed like arlst. It is replaced only when a page finishes
     * loading, so between a refresh's clear and its load it can be longer than arlst.
     */
    private boolean[] thumbnailsselection = new boolean[0];
    private int count;
    GridView imagegrid;
    /**
     * List size when the current request started. 0 means a first page, which gets a new adapter
     * and a fresh selection; any other value means the page is appended.
     */
    int currentpos = 0;
    SharedPreferences pref;
    String id;
    /**
     * URL of the next page to fetch; an empty string means there is no further page, which stops
     * paging.
     */
    String weburl = "";
    /**
     * Set when the scroll listener starts a page and cleared when a page is applied, so repeated
     * scroll callbacks at the end of the grid start only one request.
     */
    private boolean flag_loading = false;
    String accesstoken = "";
    /**
     * The request whose page is shown next. A fresh load replaces it and the view's end clears it;
     * a replaced request's page is dropped, so two loads never fill the grid together.
     */
    getfeedtask loadtask;
    /**
     * The HUD of the download that runs now. It is closed with the view; the download goes on.
     */
    ProgressHUD downloadhud;

    public static MyPhotosFragment newInstance() {
        MyPhotosFragment f = new MyPhotosFragment();
        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onOptionsItemSelected receives the menu items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_myphotos, container, false);
        // The menu is inflated into the hosting activity's toolbar, so the activity's layout must
        // contain R.id.toolbar.
        Toolbar tb = (Toolbar) getActivity().findViewById(R.id.toolbar);
        tb.inflateMenu(R.menu.menunew);
        // The user id and, further down, the token come from this preferences file. With an empty
        // token no request is made and the grid stays empty.
        pref = getActivity().getSharedPreferences("Logisshred", Context.MODE_PRIVATE);
        id = pref.getString("ids", "");

        imagegrid = (GridView) view.findViewById(R.id.PhoneImageGrid);
        imagegrid.setLongClickable(true);


        imagegrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // load the next page once the end of the grid is reached
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    if (flag_loading == false) {
                        flag_loading = true;
                        pagelistingproduct();
                    }
                }
            }
        });


        accesstoken = pref.getString("token", "");
        if (accesstoken.length() > 0) {
            // First page of the user's recent media; later pages come from the next URL in each
            // response.
            weburl = "https://api.instagram.com/v1/users/" + id + "/media/recent?access_token=" + accesstoken;
            // A currentpos of 0 makes the finished load replace the adapter and the selection
            // array instead of appending.
            currentpos = 0;
            arlst.clear();
            new getfeedtask().execute();
        }

        return view;
    }


    /**
     * Starts the next page only when a next URL exists, and recording the current size marks the
     * result as an append. With no next URL nothing runs and flag_loading stays set, so further
     * scrolling requests nothing.
     */
    private void pagelistingproduct() {
        if (weburl.length() != 0) {
            currentpos = arlst.size();
            new getfeedtask().execute();
        }
    }


    /**
     * Reloads from the first page every time the fragment becomes visible. The refresh menu item
     * reuses this path. A pager may call this before the view exists; onCreateView then does the
     * load.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getView() != null) {
            accesstoken = pref.getString("token", "");
            if (accesstoken.length() > 0) {
                weburl = "https://api.instagram.com/v1/users/" + id + "/media/recent?access_token=" + accesstoken;
                currentpos = 0;
                arlst.clear();
                // The adapter still holds arlst, so notifying it after the clear empties the grid
                // until the new page arrives.
                if (imageAdapter != null) {
                    imageAdapter.notifychange();
                }
                new getfeedtask().execute();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A page still loading is dropped with its HUD, which must not outlive the activity,
        // and a download's HUD is closed.
        if (loadtask != null) {
            loadtask.mProgressHUD.dismiss();
        }
        loadtask = null;
        if (downloadhud != null) {
            downloadhud.dismiss();
        }
    }

    @Override

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.action_dimge:
                // Saves every item whose selection flag is set.
                new downloadphotostask().execute();
                return super.onOptionsItemSelected(item);
            case R.id.action_selectall:
                // imageAdapter is null until the first page has loaded.
                if (imageAdapter != null) {
                    imageAdapter.selectAll();
                }
                return true;
            case R.id.action_deselectall:
                if (imageAdapter != null) {
                    imageAdapter.unselectAll();
                }
                return true;
            case R.id.action_refresh:
                setUserVisibleHint(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Fetches the page at weburl off the main thread and applies it on the main thread. weburl is
     * read when the background work runs, so it must already name the wanted page before execute.
     */
    public class getfeedtask extends AsyncTask<String, String, String> {
        ProgressHUD mProgressHUD;
        JSONObject response = null;

        @Override
        protected void onPreExecute() {
            // Closes the HUD of the request being replaced, so only one loading HUD is on screen.
            if (loadtask != null) {
                loadtask.mProgressHUD.dismiss();
            }
            loadtask = this;
            mProgressHUD = ProgressHUD.show(getActivity(), "Processing...", false, false);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            publishProgress("Processing...");
            // Only the response is kept here; parsing and every change to shared state happen in
            // onPostExecute on the main thread.
            response = new GetJSONObject().getJSONfromURL(weburl);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mProgressHUD.dismiss();
            // A request replaced by a later load, or one that finishes after the view has ended,
            // leaves the grid untouched.
            if (loadtask != this) {
                return;
            }
            if (response != null) {
                try {
                    // A missing pagination object throws here before weburl is set, so weburl
                    // keeps its old value. Any parse error lands in the outer catch and ends the
                    // item loop, keeping the items already added.
                    JSONObject pagination = response.getJSONObject("pagination");
                    try {
                        if (pagination != null) {
                            // A response without next_url throws from getString, and the catch
                            // below then empties weburl, which ends paging.
                            weburl = pagination.getString("next_url");
                        } else {
                            weburl = "";
                        }
                    } catch (Exception e) {
                        weburl = "";
                    }

                    JSONArray jsonData = response.getJSONArray("data");
                    int length = jsonData.length();
                    if (length > 0) {
                        for (int i = 0; i < length; i++) {
                            // Each item gives two URLs: the low-resolution one is shown in the
                            // grid, and the standard-resolution one is used for saving and
                            // zooming.
                            JSONObject jsonPhotosmall = jsonData.getJSONObject(i)
                                    .getJSONObject("images")
                                    .getJSONObject("low_resolution");
                            JSONObject jsonPhotolarge = jsonData.getJSONObject(i)
                                    .getJSONObject("images")
                                    .getJSONObject("standard_resolution");

                            thumbnail thumb = new thumbnail();
                            thumb.setThumburl(jsonPhotosmall.getString("url"));
                            thumb.setOriginalurl(jsonPhotolarge.getString("url"));
                            arlst.add(thumb);

                        }
                    }

                } catch (Exception e) {
                }

            }

            // On a first page the selection array is rebuilt at the list's size with every flag
            // false, and a new adapter bound to arlst is set on the grid.
            if (currentpos == 0) {
                thumbnailsselection = new boolean[arlst.size()];
                imageAdapter = new ImageAdapter(getActivity(), arlst);
                imagegrid.setAdapter(imageAdapter);
            } else {
                // On later pages the array grows to the new size and keeps earlier choices. With
                // 20 old items and 20 new ones, flags 0 to 19 are copied and 20 to 39 start false.
                boolean[] thumbnailbool = thumbnailsselection;
                thumbnailsselection = new boolean[arlst.size()];

                for (int i = 0; i < thumbnailbool.length; i++) {
                    thumbnailsselection[i] = thumbnailbool[i];
                }
                imageAdapter.notifychange();
            }
            // Cleared only after the page is applied, so the scroll listener can then ask for the
            // next one.
            flag_loading = false;


        }
    }


    /**
     * cell is the long-pressed item view. Its tag holds the grid position set in getView, and that
     * position indexes arlst.
     */
    public void showDialog(final View cell) {

        final Dialog dialog = new Dialog(getActivity(), R.style.My_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // inflate the layout
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.layout_dialog, null);
        dialog.setContentView(view);
        dialog.setCancelable(true);

        Button btnSavepicture = (Button) dialog.findViewById(R.id.btn_savep);
        Button btnZoomin = (Button) dialog.findViewById(R.id.btn_zoom);

        btnSavepicture.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v) {
                // The tag is the Integer set in getView; toString and parseInt turn it back into
                // the arlst index.
                int i = Integer.parseInt(cell.getTag().toString());
                // Saves the full-size image of the pressed item.
                new downloadsinglephotostask().execute(arlst.get(i).getOriginalurl());
                dialog.dismiss();
            }
        });

        btnZoomin.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v) {
                int i = Integer.parseInt(cell.getTag().toString());
                Intent intent = new Intent(getActivity(), PhotoDetailsActivity.class);
                // The detail screen receives the full-size URL under the key image.
                intent.putExtra("image", arlst.get(i).getOriginalurl());
                startActivity(intent);
                dialog.dismiss();
            }
        });
        // now that the dialog is set up, it's time to show it
        dialog.show();
    }

    /**
     * Downloads the full-size image of every selected item, one after another, on the background
     * thread.
     */
    public class downloadphotostask extends AsyncTask<String, String, String> {
        ProgressHUD mProgressHUD;


        @Override
        protected void onPreExecute() {
            mProgressHUD = ProgressHUD.show(getActivity(), "Downloading...", false, false);
            // Recorded so onDestroyView can close this HUD; a later download overwrites the
            // reference.
            downloadhud = mProgressHUD;
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {

            publishProgress("Downloading...");

            // Walks the selection array rather than arlst, so only indexes that have a flag are
            // read.
            for (int j = 0; j < thumbnailsselection.length; j++) {
                if (thumbnailsselection[j]) {
                    String photourl = arlst.get(j).getOriginalurl();

                    File filedir = new File(Environment.getExternalStorageDirectory().getPath() + "/Photo_saver/");
                    if (!filedir.exists()) {
                        filedir.mkdir();
                    }

                    int count;
                    InputStream input = null;
                    OutputStream output = null;
                    try {
                        String photoname = "";
                        // The file is named after the last segment of the URL, so .../p/abc_n.jpg
                        // becomes abc_n.jpg, and an existing file with that name is overwritten.
                        String[] retArray = photourl.split("/");
                        int sizeno = retArray.length;
                        photoname = retArray[sizeno - 1];

                        URL url = new URL(photourl);
                        URLConnection connection = url.openConnection();
                        connection.connect();
                        // this will be useful so that you can show a tipical 0-100% progress bar
                        int lengthOfFile = connection.getContentLength();

                        // download the file
                        input = new BufferedInputStream(url.openStream(), 10240);
                        output = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/Photo_saver/" + photoname);

                        byte data[] = new byte[1024];

                        long total = 0;

                        while ((count = input.read(data)) != -1) {
                            // The percent is bytes so far times 100 over the reported length;
                            // 51200 of 102400 bytes gives 50.
                            total += count;
                            // publishing the progress....
                            // After this onProgressUpdate will be called
                            publishProgress("" + (int) ((total * 100) / lengthOfFile));

                            // writing data to file
                            output.write(data, 0, count);
                        }
                        // flushing output
                        output.flush();
                        // closing streams
                        output.close();
                        input.close();


                    } catch (Exception e) {
                        // A failure is logged and the loop moves on to the next selected item, so
                        // one bad photo does not stop the rest.
                        Log.e("Error: ", e.getMessage());
                        // Closes the streams that were opened before the failure.
                        try {
                            if (input != null) {
                                input.close();
                            }
                            if (output != null) {
                                output.close();
                            }
                        } catch (Exception ee) {
                        }
                    }

                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Closes the HUD once every selected item has been tried.
            mProgressHUD.dismiss();
        }
    }

    /**
     * Saves the single URL passed to execute into the same folder, using the same naming rule as
     * the batch download.
     */
    public class downloadsinglephotostask extends AsyncTask<String, String, String> {
        ProgressHUD mProgressHUD;


        @Override
        protected void onPreExecute() {
            mProgressHUD = ProgressHUD.show(getActivity(), "Downoading..", true, true);
            downloadhud = mProgressHUD;
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Only the first argument is used.
            String photourl = strings[0];

            File filedir = new File(Environment.getExternalStorageDirectory().getPath() + "/Photo_saver/");
            if (!filedir.exists()) {
                filedir.mkdir();
            }

            int count;
            InputStream input = null;
            OutputStream output = null;
            try {
                String photoname = "";
                String[] retArray = photourl.split("/");
                int sizeno = retArray.length;
                photoname = retArray[sizeno - 1];

                URL url = new URL(photourl);
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a tipical 0-100% progress bar
                int lengthOfFile = connection.getContentLength();

                // download the file
                input = new BufferedInputStream(url.openStream(), 10240);
                output = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/Photo_saver/" + photoname);

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (int) ((total * 100) / lengthOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }
                // flushing output
                output.flush();
                // closing streams
                output.close();
                input.close();


            } catch (Exception e) {
                // On failure the error is logged and the task still ends normally, so its HUD is
                // closed.
                Log.e("Error: ", e.getMessage());
                // Closes the streams that were opened before the failure.
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (Exception ee) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mProgressHUD.dismiss();
        }
    }

    /**
     * Builds one grid cell per item from arlst and the fragment's selection array; it keeps no
     * selection state of its own.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context context;
        ArrayList<thumbnail> webarlst = new ArrayList<thumbnail>();

        public ImageAdapter(Context localContext, ArrayList<thumbnail> wallst) {
            context = localContext;
            // The list is held by reference, so items the fragment appends appear after
            // notifychange.
            webarlst = wallst;

        }

        public View getView(final int position, final View convertView, ViewGroup parent) {

            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new cell is inflated on every call, so each cell's listeners capture their own
            // position and checkbox.
            View gridView = inflater.inflate(R.layout.griditems, null);
            final RelativeLayout mainrel = (RelativeLayout) gridView.findViewById(R.id.mainrel);
            // The position tag lets the click handlers and showDialog find the item's index.
            mainrel.setTag(Integer.valueOf(position));
            final CheckBox checkbox = (CheckBox) gridView.findViewById(R.id.itemCheckBox);
            // The checkbox id is set to the position so its own click handler can recover the
            // index.
            checkbox.setId(position);
            // Unselected cells hide the checkbox, so a visible checked box marks a selected item.
            if (thumbnailsselection[position]) {
                checkbox.setVisibility(View.VISIBLE);
                checkbox.setChecked(thumbnailsselection[position]);

            } else {
                checkbox.setVisibility(View.GONE);
            }

            mainrel.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    // v is mainrel, whose tag carries the position the dialog uses.
                    showDialog(v);
                    return false;

                }

            });


            ImageView imageView = (ImageView) gridView
                    .findViewById(R.id.thumbImage);

            // Thumbnails load through Glide from the low-resolution URL, and an error drawable is
            // shown when loading fails.
            Glide.with(getActivity()).load(arlst.get(position).getThumburl()).error(R.drawable.ic_error).into(imageView);



            mainrel.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int i = Integer.parseInt(v.getTag().toString());

                    // Tapping the cell toggles the item, keeping the checkbox state and the
                    // selection flag in step.
                    if (checkbox.isChecked()) {
                        checkbox.setChecked(false);
                        checkbox.setVisibility(View.GONE);
                        thumbnailsselection[i] = false;
                    } else {
                        checkbox.setChecked(true);
                        checkbox.setVisibility(View.VISIBLE);
                        thumbnailsselection[i] = true;
                    }


                }
            });
            checkbox.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    int id = cb.getId();

                    // Decides from the flag rather than the box, since the checkbox has already
                    // toggled itself by the time this runs; the flag's inverse is then set on
                    // both.
                    if (thumbnailsselection[id]) {
                        cb.setChecked(false);
                        cb.setVisibility(View.GONE);
                        thumbnailsselection[id] = false;

                    } else {
                        cb.setVisibility(View.VISIBLE);
                        cb.setChecked(true);
                        thumbnailsselection[id] = true;
                    }


                }
            });


            return gridView;
        }

        @Override
        public int getCount() {
            return webarlst.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }


        public void selectAll() {

            // Redrawing rebuilds every visible cell, and each rebuilt cell reads the new flags.
            for (int i = 0; i < thumbnailsselection.length; i++) {
                thumbnailsselection[i] = true;
            }
            notifyDataSetChanged();

        }

        public void unselectAll() {

            for (int i = 0; i < thumbnailsselection.length; i++) {
                thumbnailsselection[i] = false;
            }
            notifyDataSetChanged();

        }


        /**
         * Lets the fragment redraw the grid after it changes arlst or the selection array.
         */
        public void notifychange() {
            notifyDataSetChanged();
        }
    }
}
