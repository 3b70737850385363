/*
 * Shows a grid of the photos the stored token's account has liked, loaded page by page, lets the
 * user select photos, and saves them to external storage. onCreateView, setUserVisibleHint and the
 * refresh item build the first-page URL, reset state and start getlikedtask; reaching the bottom
 * of the grid pages on through pagelistingproduct and the stored next URL. Each parsed item keeps
 * a low-resolution thumbnail URL for the grid and a standard-resolution URL for saving and
 * zooming. thumbnailsselection is a flag array parallel to arlst: the adapter toggles it on tap,
 * selectAll and unselectAll set it, the fragment resizes it after each page, and
 * downloadphotostask saves each flagged photo. A long press opens a dialog to save that one photo
 * or open it in PhotoDetailsActivity.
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

public class LikeFragment extends Fragment {
    GridView imagegrid;
    private String[] arrPath;
    /**
     * One selection flag per entry of arlst, at the same index. getView, the click handlers and
     * downloadphotostask all read it by that index, so onPostExecute rebuilds it to arlst.size()
     * whenever a page is added.
     */
    private boolean[] thumbnailsselection = new boolean[0];
    private int count;
    private ImageAdapter imageAdapter;
    ArrayList<thumbnail> arlst = new ArrayList<thumbnail>();
    /**
     * 0 while a first page loads; otherwise the size of arlst before the page being fetched, which
     * tells onPostExecute to grow the selection array instead of building a new adapter.
     */
    int currentpos = 0;

    String weburl = "";
    private boolean flag_loading = false;
    String accesstoken = "";
    /**
     * The request whose page is shown next. A fresh load replaces it and the view's end clears it;
     * a replaced request's page is dropped, so two loads never fill the grid together.
     */
    getlikedtask loadtask;
    /**
     * The HUD of the download that runs now. It is closed with the view; the download goes on.
     */
    ProgressHUD downloadhud;

    public static LikeFragment newInstance() {
        LikeFragment f = new LikeFragment();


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
        View view = inflater.inflate(R.layout.fragment_like, container, false);
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // The menu is cleared first so that creating this view again does not add the same items
        // twice.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.menunew);
        imagegrid = (GridView) view.findViewById(R.id.PhoneImageGrid);
        imagegrid.setLongClickable(true);
        imagegrid.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // load the next page once the end of the grid is reached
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



        SharedPreferences pref = getActivity().getSharedPreferences("Logisshred", getActivity().MODE_PRIVATE);
        accesstoken = pref.getString("token","");
        // The liked-media path uses only the token, so no stored id is needed here.
        if(accesstoken.length()>0 ){
            weburl="https://api.instagram.com/v1/users/self/media/liked?access_token="+accesstoken;

            currentpos =0;
            arlst.clear();

            new getlikedtask().execute();


        }





        return view;
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A pager may call this before the view exists; onCreateView then does the load.
        if (isVisibleToUser && getView() != null) {




            SharedPreferences pref = getActivity().getSharedPreferences("Logisshred", getActivity().MODE_PRIVATE);
            accesstoken = pref.getString("token","");
            if(accesstoken.length()>0 ){
                weburl="https://api.instagram.com/v1/users/self/media/liked?access_token="+accesstoken;

                currentpos =0;
                arlst.clear();
                // The old selection goes with the items it indexed.
                thumbnailsselection = new boolean[0];
                // The adapter's count follows the now empty arlst, so the grid empties at once and
                // never reads the empty selection array.
                if(imageAdapter!=null){
                    imageAdapter.notifychange();
                }

                new getlikedtask().execute();


            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A page still loading is dropped with its HUD, which must not outlive the activity,
        // and a download's HUD is closed.
        if(loadtask!=null){
            loadtask.mProgressHUD.dismiss();
        }
        loadtask = null;
        // Only the HUD is closed; the download task itself keeps writing files.
        if(downloadhud!=null){
            downloadhud.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();



        switch (id)
        {
            case R.id.action_refresh: {
                setUserVisibleHint(true);
                break;
            }
            case R.id.action_selectall:{
                // imageAdapter is null until the first page has loaded.
                if(imageAdapter!=null){
                    imageAdapter.selectAll();
                }
                break;
            }
            case R.id.action_deselectall:{
                if(imageAdapter!=null){
                    imageAdapter.unselectAll();
                }
                break;
            }
            case R.id.action_dimge: {
                // Saves each tile whose flag in thumbnailsselection is set, with every file named
                // by the last part of its URL.
                new downloadphotostask().execute();
                // falls through to the default handling
            }
            default:{
                return super.onOptionsItemSelected(item);
            }

        }

        return true;
    }
    private void pagelistingproduct()
    {

        if(weburl.length() != 0)
        {
            // Example: with 12 photos shown, currentpos becomes 12, and onPostExecute keeps the
            // flags of those 12 while adding false ones for the new page.
            currentpos = arlst.size();


            new getlikedtask().execute();

        }



    }

    public class getlikedtask extends AsyncTask<String, String, String> {
        JSONObject response = null;
        ProgressHUD mProgressHUD;

        @Override
        protected void onPreExecute() {

            if(loadtask!=null){
                loadtask.mProgressHUD.dismiss();
            }
            loadtask = this;
            mProgressHUD = ProgressHUD.show(getActivity(), "Processing...", true, true);
            super.onPreExecute();

        }


        protected String doInBackground(String... strings) {
            publishProgress("Processing...");

            GetJSONObject json = new GetJSONObject();
            response = json.getJSONfromURL(weburl);


            return null;
        }

        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mProgressHUD.dismiss();
            // A task replaced by a refresh, or cut off by onDestroyView, stops here without
            // touching arlst, the grid or flag_loading.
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
                            // A page without next_url makes getString throw, the catch empties
                            // weburl, and pagelistingproduct then starts nothing more.
                            weburl = pagination.getString("next_url");
                        }
                        else
                        {
                            weburl = "";
                        }

                    } catch (Exception e) {
                        weburl = "";
                    }

                    JSONArray jsonData = response.getJSONArray("data");

                    int itemcount = jsonData.length();

                    if(itemcount>0)
                    {
                        for(int i=0;i< itemcount;++i)
                        {


                            // Each entry needs images.low_resolution.url and
                            // images.standard_resolution.url. A missing key throws, the outer
                            // catch ends parsing, and photos added earlier from this page stay.
                            JSONObject jsonPhotosmall = jsonData.getJSONObject(i).getJSONObject("images").getJSONObject("low_resolution");
                            JSONObject jsonPhotolarge =jsonData.getJSONObject(i).getJSONObject("images").getJSONObject("standard_resolution");


                            thumbnail thumb = new thumbnail();
                            thumb.setThumburl(jsonPhotosmall.getString("url"));
                            thumb.setOriginalurl(jsonPhotolarge.getString("url"));
                            arlst.add(thumb);

                        }

                    }
                }catch (Exception e){

                }



            }


            // The selection array is sized after parsing, so it matches arlst before the adapter
            // first calls getView.
            if(currentpos == 0){
                thumbnailsselection = new boolean[arlst.size()];
                imageAdapter  =  new  ImageAdapter(getActivity(), arlst);
                imagegrid.setAdapter(imageAdapter);
            }
            else{
                // grow the selection array, keeping the existing selections
                boolean[] thumbnailbool = thumbnailsselection;
                // Example: 12 old flags with index 3 set, then 12 more photos: the new array has
                // 24 entries, index 3 is still true, and 12 to 23 start false.
                thumbnailsselection = new boolean[arlst.size()];
                for(int i=0;i< thumbnailbool.length;++i)
                {
                    thumbnailsselection[i] = thumbnailbool[i];

                }
                imageAdapter.notifychange();

            }
            // Reopens paging for the scroll listener, but only for the task still held in
            // loadtask.
            flag_loading = false;
        }

    }


    public class ImageAdapter extends BaseAdapter {
        /**
         * Built from the fragment's own arlst in onPostExecute, so getCount follows every page
         * appended to that list.
         */
        ArrayList<thumbnail> webarlst;
        private Context context;


        public ImageAdapter(Context c, ArrayList<thumbnail> urlarlst) {
            this.context = c;
            this.webarlst = urlarlst;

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

        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(context.LAYOUT_INFLATER_SERVICE);
            // A new tile is inflated on every call and convertView is not reused, so each tile
            // gets its own position tag, checkbox id and listeners.
            View gridView = inflater.inflate(R.layout.griditems, null);
            RelativeLayout mainrel = (RelativeLayout) gridView.findViewById(R.id.mainrel);
            // The tag carries the position so that the click listener and showDialog can find the
            // matching arlst and selection entry.
            mainrel.setTag(Integer.valueOf(position));

            final CheckBox checkbox = (CheckBox) gridView.findViewById(R.id.itemCheckBox);
            // The checkbox id is set to the position; its click listener reads the index back from
            // getId().
            checkbox.setId(position);

            // A checkbox is shown only on selected tiles; unselected tiles hide it completely, so
            // selectAll reveals every checkbox.
            if(thumbnailsselection[position] == true ){
                checkbox.setVisibility(View.VISIBLE);

                checkbox.setChecked(thumbnailsselection[position]);
            }
            else{
                checkbox.setVisibility(View.GONE);

            }





            mainrel.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {


                    showDialog(v);
                    return false;
                }
            });


            ImageView imageView = (ImageView) gridView.findViewById(R.id.thumbImage);
            // Glide loads the low-resolution URL into the tile and shows ic_error if the load
            // fails.
            Glide.with(getActivity()).load(arlst.get(position).getThumburl())
                    .error(R.drawable.ic_error)
                    .into(imageView);





            mainrel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // Tapping a tile flips both the checkbox and its flag, using the checkbox's
                    // current state to decide which way.
                    final int  pos = Integer.parseInt(view.getTag().toString());

                    if (checkbox.isChecked() == true) {
                        checkbox.setChecked(false);
                        checkbox.setVisibility(View.GONE);
                        thumbnailsselection[pos] = false;
                    } else {
                        checkbox.setChecked(true);
                        checkbox.setVisibility(View.VISIBLE);
                        thumbnailsselection[pos] = true;
                    }




                }

            });
            checkbox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {


                    CheckBox cb = (CheckBox) v;
                    int id = cb.getId();
                    // The flag, not cb, decides the new state, and cb is then set to match, which
                    // keeps the two in step.
                    if (thumbnailsselection[id] == true) {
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
        public void selectAll()
        {
            // Sets every flag, and notifyDataSetChanged redraws the tiles so their checkboxes
            // appear checked.
            for(int i=0;i<thumbnailsselection.length;++i)
            {
                thumbnailsselection[i]=true;
            }
            notifyDataSetChanged();
        }
        public void unselectAll()
        {
            for(int i=0;i<thumbnailsselection.length;++i)
            {
                thumbnailsselection[i]=false;
            }
            notifyDataSetChanged();
        }
        public void notifychange() {
            notifyDataSetChanged();
        }
    }

    /**
     * cell is the long-pressed tile; its tag gives the index into arlst.
     */
    public  void showDialog(final View cell){
        // Both buttons read the index from cell's tag when clicked and use the standard-resolution
        // URL of that arlst entry.
        final Dialog dialog = new Dialog(getActivity(), R.style.My_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View promptView = inflater.inflate(R.layout.layout_dialog, null);
        dialog.setContentView(promptView);
        dialog.setCancelable(true);

        Button btnSavepicture = (Button) dialog.findViewById(R.id.btn_savep);


        Button btnZoomin = (Button) dialog.findViewById(R.id.btn_zoom);



        btnSavepicture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                int pos = Integer.parseInt(cell.getTag().toString());

                // The dialog closes as soon as the download starts; the download's own HUD then
                // shows while it runs.
                new downloadsinglephotostask().execute(arlst.get(pos).getOriginalurl());

                dialog.dismiss();
            }
        });
        btnZoomin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {



                int pos = Integer.parseInt(cell.getTag().toString());

                Intent intent = new Intent(getActivity(),PhotoDetailsActivity.class);

                // PhotoDetailsActivity gets the standard-resolution URL under the "image" extra.
                intent.putExtra("image", arlst.get(pos).getOriginalurl());

                startActivity(intent);
                Toast.makeText(getActivity(), "Zoom", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });



        dialog.show();
    }

    public class downloadsinglephotostask extends AsyncTask<String, String, String> {
        ProgressHUD mProgressHUD;

        @Override
        protected void onPreExecute() {

            // Stored in downloadhud so onDestroyView can close it while the download continues.
            mProgressHUD = ProgressHUD.show(getActivity(), "Downoading..", true, true);
            downloadhud = mProgressHUD;
            super.onPreExecute();

        }


        protected String doInBackground(String... params) {
            String photourl = params[0];
            // mkdir creates only this last folder level, under the external storage root.
            String filedirectory = Environment.getExternalStorageDirectory().getPath()+"/Photo_saver/";
            File filedir = new File(filedirectory);
            if (!filedir.exists()) {
                filedir.mkdir();
            }

            InputStream input = null;
            OutputStream output = null;
            try {


                // The file name is the text after the last '/': for example ".../p/photo.jpg"
                // gives "photo.jpg", so two URLs ending alike write to the same file.
                String[] retArray = photourl.split("/");
                int sizeno=retArray.length;
                String photoname=retArray[sizeno-1];

                URL url = new URL(photourl);
                URLConnection connection = url.openConnection();
                connection.connect();
                // The length is taken from this connection, while the bytes are read over a second
                // stream opened by url.openStream().
                int lengthOfFile = connection.getContentLength();

                // download the file
                input = new BufferedInputStream(url.openStream(), 10240);
                // FileOutputStream replaces any file of the same name already in the folder.
                output = new FileOutputStream(Environment.getExternalStorageDirectory().getPath()+"/Photo_saver/" + photoname);

                byte data[] = new byte[1024];

                long total = 0;

                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress(""+(int)((total*100)/lengthOfFile));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                // A failure is logged and the task still ends normally, so onPostExecute closes
                // the HUD in either case.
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

        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Closes the HUD whether or not the file was saved.
            mProgressHUD.dismiss();


        }
    }

    public class downloadphotostask extends AsyncTask<String, String, String> {
        ProgressHUD mProgressHUD;

        @Override
        protected void onPreExecute() {

            // Kept in downloadhud so that onDestroyView can close it while the loop below runs on.
            mProgressHUD = ProgressHUD.show(getActivity(), "Downloading...", false, false);
            downloadhud = mProgressHUD;
            super.onPreExecute();

        }


        protected String doInBackground(String... params) {
            publishProgress("Downloading...");

            // Walks every index of the selection array and saves only the flagged photos, one
            // after another on this background thread.
            for(int i=0;i< thumbnailsselection.length;++i)
            {
                if(thumbnailsselection[i] == true)
                {
                    // The flag index is also the arlst index, since the two arrays are kept the
                    // same length after each page.
                    String photourl = arlst.get(i).getOriginalurl();
                    String filedirectory = Environment.getExternalStorageDirectory().getPath()+"/Photo_saver/";
                    File filedir = new File(filedirectory);
                    if (!filedir.exists()) {
                        filedir.mkdir();
                    }

                    InputStream input = null;
                    OutputStream output = null;
                    try {


                        String[] retArray = photourl.split("/");
                        int sizeno=retArray.length;
                        String photoname=retArray[sizeno-1];

                        URL url = new URL(photourl);
                        URLConnection connection = url.openConnection();
                        connection.connect();
                        int lengthOfFile = connection.getContentLength();

                        // download the file
                        input = new BufferedInputStream(url.openStream(), 10240);
                        output = new FileOutputStream(Environment.getExternalStorageDirectory().getPath()+"/Photo_saver/" + photoname);

                        byte data[] = new byte[1024];

                        long total = 0;

                        int count;
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            // publishing the progress....
                            publishProgress(""+(int)((total*100)/lengthOfFile));
                            output.write(data, 0, count);
                        }

                        output.flush();
                        output.close();
                        input.close();
                    } catch (Exception e) {
                        // A failed photo is logged and its streams closed, and the loop then goes
                        // on to the next selected one.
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

        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Closes the HUD after the loop has finished with every selected photo.
            mProgressHUD.dismiss();


        }
    }
}
