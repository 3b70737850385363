/*
 * Loads a page of popular media from the Instagram API, using the token saved in shared
 * preferences, and shows its thumbnails in a grid. Each cell can be selected, long-pressed for a
 * save or zoom dialog, or saved in bulk through the toolbar. getpopulartask parses the JSON into
 * thumbnail entries in arlst and then sizes thumbnailsselection to match. Both are indexed by grid
 * position, and the adapter, the click handlers and the download tasks all read them by that
 * index. Downloads run in background tasks that stream each original-size image into a Photo_saver
 * folder on external storage.
 */
package info.fenmelio.instasave.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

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

public class PopularFragment extends Fragment {

    GridView imagegrid;
    private ImageAdapter imageAdapter;
    /**
     * Entries shown by the grid, in grid order. The adapter holds this same list object, so
     * clearing or adding here changes what the grid counts.
     */
    ArrayList<thumbnail> arlst = new ArrayList<thumbnail>();
    /**
     * Selection flag for the entry of arlst at the same index. It starts empty and is rebuilt to
     * arlst's size each time a load finishes, so while a load runs its length can differ from
     * arlst's.
     */
    private boolean[] thumbnailsselection = new boolean[0];
    private String[] arrPath;
    private int count;
    /**
     * Zero makes a finished load build a fresh adapter. Any other value makes the load keep
     * earlier selections and only refresh the existing adapter.
     */
    int currentpos = 0;
    /**
     * Request URL built from the token before each load. doInBackground reads it, so it must be
     * set before execute.
     */
    String weburl = "";
    private boolean flag_loading = false;
    /**
     * Empty when no token is saved, in which case no load is started.
     */
    String accesstoken = "";
    public  boolean isonscreenflag = false;
    /**
     * The request whose result is shown next. A fresh load replaces it and the view's end clears
     * it; a replaced request's result is dropped, so two loads never fill the grid together.
     */
    getpopulartask loadtask;
    /**
     * The HUD of the download that runs now. It is closed with the view; the download goes on.
     */
    ProgressHUD downloadhud;
    /**
     * Registers the fragment as having options menu items, which lets the host pass menu
     * selections to onOptionsItemSelected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    public static PopularFragment newInstance() {
        PopularFragment f = new PopularFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_popular, container, false);
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // Clearing first drops items the previous screen put on the shared toolbar, so this
        // fragment's menu is not added on top of them.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.menunew);
        imagegrid = (GridView) view.findViewById(R.id.PhoneImageGrid);
        imagegrid.setLongClickable(true);
        accesstoken = getActivity().getSharedPreferences("Logisshred",getActivity().MODE_PRIVATE).getString("token","");
        // Without a token nothing loads, the grid gets no adapter and imageAdapter stays null,
        // which the menu handlers check for.
        if(accesstoken.length() > 0){
            weburl = "https://api.instagram.com/v1/media/popular?access_token="+accesstoken;
            // Resetting both before the task starts means the result is appended to an empty list,
            // and currentpos 0 makes onPostExecute build a new adapter for it.
            currentpos = 0;
            arlst.clear();
            new getpopulartask().execute();
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle your other action bar items...
        switch (item.getItemId()) {

            // Refresh reuses the visibility path, which rereads the token and restarts the load
            // from position zero.
            case R.id.action_refresh:
                setUserVisibleHint(true);
                return true;
            case R.id.action_selectall:
                // imageAdapter is null until the first result has loaded.
                if (imageAdapter != null) {
                    imageAdapter.selectAll();
                }
                return true;
            case R.id.action_deselectall:
                if (imageAdapter != null) {
                    imageAdapter.unselectAll();
                }
                return true;

            // Both download actions save every selected entry, reading the selection as it stands
            // when the task runs.
            case R.id.action_download:
                new downloadphotostask().execute();
                return true;
            case R.id.action_dimge:
                new downloadphotostask().execute();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }
    /**
     * Reloads the grid each time the fragment becomes visible once its view exists, with the same
     * token check and reset as onCreateView.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A pager may call this before the view exists; onCreateView then does the load.
        if (isVisibleToUser && getView() != null) {
            accesstoken = getActivity().getSharedPreferences("Logisshred",getActivity().MODE_PRIVATE).getString("token","");
            if(accesstoken.length() > 0){
                weburl = "https://api.instagram.com/v1/media/popular?access_token="+accesstoken;
                currentpos = 0;
                arlst.clear();
                // The adapter shares arlst, so after the clear it must be told its count is now
                // zero before the new load starts. It is null if no load has finished yet.
                if (imageAdapter != null) {
                    imageAdapter.notifychange();
                }
                new getpopulartask().execute();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A load still running is dropped with its HUD, which must not outlive the activity,
        // and a download's HUD is closed.
        if (loadtask != null) {
            loadtask.mProgressHUD.dismiss();
        }
        loadtask = null;
        if (downloadhud != null) {
            downloadhud.dismiss();
        }
    }
    /**
     * Grid adapter over arlst. Selection state lives in the fragment's thumbnailsselection, not in
     * the cells, so cells rebuilt by scrolling or notifyDataSetChanged show it again.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context context;
        ArrayList<thumbnail> webarlst;
        /**
         * The list is kept by reference, so later changes to the fragment's arlst show through
         * getCount.
         */
        public ImageAdapter(Context localContext,ArrayList<thumbnail> arlst) {
            context = localContext;
            this.webarlst = arlst;
        }

        public int getCount() {
            return webarlst.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Builds one cell. It tags the cell and the checkbox with the position so the listeners
         * can find the entry, and shows the checkbox only when the entry is selected. It then
         * loads the thumbnail and wires tap, long-press and checkbox clicks to toggle the
         * selection or open the dialog.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Every cell is inflated anew; convertView is not reused
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View gridView = inflater.inflate(R.layout.griditems, null);
            RelativeLayout mainrel = (RelativeLayout) gridView.findViewById(R.id.mainrel);
            mainrel.setTag(position);
            final CheckBox checkbox = (CheckBox) gridView.findViewById(R.id.itemCheckBox);
            // The checkbox's view id is set to the position, which its click listener reads back
            // as the index into thumbnailsselection.
            checkbox.setId(position);
            // An unselected entry hides its checkbox entirely, so a checkbox is visible only while
            // its entry is selected.
            if (thumbnailsselection[position] == true) {
                checkbox.setVisibility(View.VISIBLE);
                checkbox.setChecked(thumbnailsselection[position]);
            } else {
                checkbox.setVisibility(View.GONE);
            }
            mainrel.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning false leaves the long press unconsumed.
                    showDialog(view);
                    return false;
                }
            });
            ImageView imageView = (ImageView) gridView.findViewById(R.id.thumbImage);
            // Glide fetches the low-resolution URL into the cell and shows ic_error if that load
            // fails.
            Glide.with(getActivity())
                    .load(arlst.get(position).getThumburl())
                    .error(R.drawable.ic_error)
                    .into(imageView);
            mainrel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position comes back from the tag as text. For the cell at position 4
                    // this parses "4" and toggles thumbnailsselection[4].
                    int i = Integer.parseInt(view.getTag().toString());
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
            // Toggles the same flag as a cell tap, keyed by the checkbox id rather than the tag,
            // and hides the box once the entry is unselected.
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox cb = (CheckBox) view;
                    int id = cb.getId();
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
        /**
         * Sets every flag and redraws, so every cell rebuilds with its checkbox shown and checked.
         */
        public void selectAll() {
            for (int i = 0; i < thumbnailsselection.length; i++) {
                thumbnailsselection[i] = true;
            }
            this.notifyDataSetChanged();
        }

        public void unselectAll() {
            for (int i = 0; i < thumbnailsselection.length; i++) {
                thumbnailsselection[i] = false;
            }
            this.notifyDataSetChanged();
        }
        /**
         * Lets the fragment refresh the grid after changing arlst or thumbnailsselection outside
         * the adapter.
         */
        public void notifychange(){
            this.notifyDataSetChanged();
        }
    }
    /**
     * Shows a dialog for one cell with two choices: save its original-size image in a background
     * task, or open it in PhotoDetailsActivity. Both buttons look up the entry from the cell's
     * position tag when tapped, and back closes the dialog without action.
     */
    public void showDialog(final View cell) {

        final  Dialog dialog = new Dialog(getActivity(), R.style.My_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = getActivity().getLayoutInflater().inflate(R.layout.layout_dialog, null);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        Button btnSavepicture = (Button) dialog.findViewById(R.id.btn_savep);
        Button btnZoomin = (Button) dialog.findViewById(R.id.btn_zoom);
        btnSavepicture.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // cell is the long-pressed cell, whose tag holds its position.
                int i = Integer.parseInt(cell.getTag().toString());
                new downloadsinglephotostask().execute(arlst.get(i).getOriginalurl());
                dialog.dismiss();
            }
        });
        btnZoomin.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                int i = Integer.parseInt(cell.getTag().toString());
                Intent intent = new Intent(getActivity(), PhotoDetailsActivity.class);
                // The detail screen receives the original-size URL under the "image" extra.
                intent.putExtra("image", arlst.get(i).getOriginalurl());
                startActivity(intent);
                Toast.makeText(getActivity(),"Zoom",Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Saves every selected entry's original-size image to the Photo_saver folder, one after
     * another on a background thread, showing a HUD until all are done.
     */
    public class downloadphotostask extends AsyncTask<String,String,String>
    {
        ProgressHUD mProgressHUD;
        @Override
        protected void onPreExecute()
        {
            mProgressHUD = ProgressHUD.show(getActivity(), "Downoading..", false, false);
            // Recorded so onDestroyView can close this HUD if the view goes away first.
            downloadhud = mProgressHUD;
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... params) {
            publishProgress("Downoading..");
            // Walks the flags and reads arlst at each selected index, which relies on the two
            // staying in step while the task runs.
            for (int i = 0; i < thumbnailsselection.length; i++) {
                if (thumbnailsselection[i] == true) {
                    String photourl =   arlst.get(i).getOriginalurl();
                    String filedirectory = Environment.getExternalStorageDirectory().getPath()+"/Photo_saver/";
                    File filedir = new File(filedirectory);
                    if(!filedir.exists()){
                        // mkdir creates only the last folder level. If it fails, opening the
                        // output file fails, and that entry is logged and skipped.
                        filedir.mkdir();
                    }
                    InputStream input = null;
                    OutputStream output = null;
                    try
                    {
                        String[] retArray = photourl.split("/");
                        int sizeno = retArray.length;
                        String photoname = retArray[sizeno-1];
                        URL url = new URL(photourl);
                        URLConnection connection = url.openConnection();
                        connection.connect();
                        // The reported length drives the percentage below: after 512 of 2048
                        // bytes, 512*100/2048 publishes "25".
                        int lengthOfFile = connection.getContentLength();
                        // The data is read through a second stream opened from the URL. The
                        // connection above only supplies the length.
                        input = new BufferedInputStream(url.openStream(), 10240);
                        output = new FileOutputStream(Environment.getExternalStorageDirectory().getPath()+"/Photo_saver/"+photoname);
                        byte data[] = new byte[1024];
                        long total = 0;
                        int count;
                        while((count=input.read(data)) != -1)
                        {
                            total+=count;
                            publishProgress(""+(int)((total*100)/lengthOfFile));
                            output.write(data,0,count);
                        }
                        output.flush();
                        output.close();
                        input.close();
                    }
                    catch(Exception e)
                    {
                        // A failure on one entry ends only that entry, and the loop goes on with
                        // the next selected index.
                        Log.e("Error: ", e.getMessage());
                        // Closes the streams that were opened before the failure.
                        try
                        {
                            if (input != null)
                            {
                                input.close();
                            }
                            if (output != null)
                            {
                                output.close();
                            }
                        }
                        catch(Exception ee)
                        {
                        }
                    }
                }
            }
            return null;
        }
        /**
         * Runs on the main thread after the last entry, whether or not any failed.
         */
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            mProgressHUD.dismiss();
        }
    }
    /**
     * Saves one image, given its URL as the single parameter, by the same streaming steps as the
     * bulk task.
     */
    public class downloadsinglephotostask extends AsyncTask<String,String,String>
    {
        ProgressHUD mProgressHUD;
        @Override
        protected void onPreExecute()
        {
            mProgressHUD = ProgressHUD.show(getActivity(), "Downoading..", true, true);
            downloadhud = mProgressHUD;
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... params) {
            // The caller passes exactly one URL: the long-pressed entry's original-size URL.
            String photourl = params[0];
            String filedirectory = Environment.getExternalStorageDirectory().getPath()+"/Photo_saver/";
            File filedir = new File(filedirectory);
            if(!filedir.exists()){
                filedir.mkdir();
            }
            InputStream input = null;
            OutputStream output = null;
            try
            {
                String[] retArray = photourl.split("/");
                int sizeno = retArray.length;
                String photoname = retArray[sizeno-1];
                URL url = new URL(photourl);
                URLConnection connection = url.openConnection();
                connection.connect();
                int lengthOfFile = connection.getContentLength();
                input = new BufferedInputStream(url.openStream(), 10240);
                output = new FileOutputStream(Environment.getExternalStorageDirectory().getPath()+"/Photo_saver/"+photoname);
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while((count=input.read(data)) != -1)
                {
                    total+=count;
                    publishProgress(""+(int)((total*100)/lengthOfFile));
                    output.write(data,0,count);
                }
                output.flush();
                output.close();
                input.close();
            }
            catch(Exception e)
            {
                Log.e("Error: ", e.getMessage());
                // Closes the streams that were opened before the failure.
                try
                {
                    if (input != null)
                    {
                        input.close();
                    }
                    if (output != null)
                    {
                        output.close();
                    }
                }
                catch(Exception ee)
                {
                }
            }

            return null;
        }
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            mProgressHUD.dismiss();
        }
    }
    /**
     * Fetches the popular-media JSON in the background. Back on the main thread, it appends the
     * parsed entries to arlst and sizes the selection flags and adapter to match, unless a newer
     * load has taken over.
     */
    public class getpopulartask extends AsyncTask<String,String,String>
    {
        ProgressHUD mProgressHUD;
        /**
         * Written on the background thread and read in onPostExecute. When it is null, no entries
         * are added.
         */
        JSONObject response = null;
        @Override
        protected void onPreExecute()
        {
            // Only one load HUD is shown at a time: the previous one is closed before this task
            // becomes the current load.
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
            GetJSONObject obj = new GetJSONObject();
            response = obj.getJSONfromURL(weburl);
            return null;
        }
        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            mProgressHUD.dismiss();
            // The HUD is closed first either way, so a superseded task still clears its own HUD
            // but leaves the grid to the newer load.
            if (loadtask != this) {
                return;
            }
            if(response!=null){
                try{
                    // Expects an object with a "data" array whose items each hold
                    // images.low_resolution.url and images.standard_resolution.url. The first
                    // becomes the grid thumbnail and the second the saved or zoomed image.
                    JSONArray jsonData = response.getJSONArray("data");
                    int length = jsonData.length();
                    if(length>0)
                    {
                        for(int i=0; i<length; i++)
                        {
                            JSONObject jsonPhotosmall = jsonData.getJSONObject(i).getJSONObject("images").getJSONObject("low_resolution");
                            JSONObject jsonPhotolarge = jsonData.getJSONObject(i).getJSONObject("images").getJSONObject("standard_resolution");
                            thumbnail thumb = new thumbnail();
                            thumb.setThumburl(jsonPhotosmall.getString("url"));
                            thumb.setOriginalurl(jsonPhotolarge.getString("url"));
                            // If any item lacks these keys, the catch ends parsing, and entries
                            // added before it stay in arlst.
                            arlst.add(thumb);
                        }
                    }
                }catch(Exception ex){
                }
            }
            // With currentpos 0 all flags start false and a new adapter is attached, which also
            // covers a first load where imageAdapter is still null.
            if(currentpos == 0){
                thumbnailsselection = new boolean[arlst.size()];
                imageAdapter= new ImageAdapter(getActivity(),arlst);
                imagegrid.setAdapter(imageAdapter);
            }
            else{
                // Keeps the earlier flags at their indices and leaves added entries unselected:
                // with 3 old flags and 5 entries, indices 0 to 2 are copied and 3 and 4 start
                // false.
                boolean[] thumbnailbool = thumbnailsselection;
                thumbnailsselection = new boolean[arlst.size()];
                for(int i=0; i < thumbnailbool.length;i++){
                    thumbnailsselection[i] = thumbnailbool[i];
                }
                imageAdapter.notifychange();

            }
            flag_loading = false;
        }
    }
}
