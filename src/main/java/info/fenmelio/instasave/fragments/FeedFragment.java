/*
 * Shows the signed-in user's Instagram feed as a grid of thumbnails and saves chosen photos to
 * external storage. A load builds the first-page URL from the token in the "Logisshred"
 * preferences and runs getfeedtask. That task fetches JSON off the main thread, appends one
 * thumbnail per item to arlst and keeps the server's next_url in weburl; scrolling to the grid's
 * end fetches that next page. thumbnailsselection holds one flag per arlst position: cell taps and
 * the select menu items set it, and downloadphotostask reads it. A long press opens a dialog that
 * saves one photo or opens it full size.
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

public class FeedFragment extends Fragment
{
    /**
     * Items of every loaded page in grid order. The adapter holds this same list object, so
     * appending here and then notifying the adapter shows the new cells.
     */
    ArrayList<thumbnail> arlst = new ArrayList<>();
    GridView imagegrid;
    /**
     * Size of arlst when the running load began. 0 marks a first page, which gets a new adapter
     * and selection; any other value marks an appended page.
     */
    int currentpos = 0;
    /**
     * URL of the next page to fetch. It becomes empty once a response has no readable next_url,
     * and that ends paging.
     */
    String weburl = "";
    /**
     * Set when the scroll listener asks for a page and cleared when a load's results are applied,
     * so one scroll position can't start several loads.
     */
    private boolean flag_loading = false;
    String accesstoken = "";
    /**
     * Selected flags, indexed by position in arlst. The array is resized only when a load's
     * results are applied.
     */
    private boolean[] thumbnailsselection = new boolean[0];
    private int count;
    private String[] arrPath;
    private ImageAdapter imageAdapter;
    /**
     * The request whose page is shown next. A fresh load replaces it and the view's end clears it;
     * a replaced request's page is dropped, so two loads never fill the grid together.
     */
    getfeedtask loadtask;
    /**
     * The HUD of the download that runs now. It is closed with the view; the download goes on.
     */
    ProgressHUD downloadhud;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment receive onOptionsItemSelected for the toolbar menu.
        setHasOptionsMenu(true);
    }

    public static FeedFragment newInstance()
    {
        FeedFragment f = new FeedFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState)
    {
        View  view = inflater.inflate(R.layout.fragment_feed, container, false);

        // The toolbar belongs to the host activity; the fragment adds its menu items to it.
        Toolbar mToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        mToolbar.inflateMenu(R.menu.menunew);

        imagegrid = (GridView) view.findViewById(R.id.PhoneImageGrid);
        imagegrid.setLongClickable(true);

        imagegrid.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount)
            {
                // load the next page once the end of the grid is reached
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0)
                {
                // Example: with 12 cells and 6 visible from index 6, 6+6 equals 12, so the end is
                // reached; the flag stops repeated onScroll calls at that spot from starting more
                // loads.
                if (flag_loading == false)
                {
                flag_loading = true;
                pagelistingproduct();
                }
                }
            }
        });

        // An empty token means nobody is signed in, and then nothing is loaded.
        accesstoken = getActivity().getSharedPreferences("Logisshred",Context.MODE_PRIVATE).getString("token","");

        if(accesstoken.length() > 0)
        {
        weburl = "https://api.instagram.com/v1/users/self/feed?access_token="+accesstoken;
        // currentpos 0 with an emptied arlst makes the finished load install a fresh adapter and a
        // fresh selection.
        currentpos = 0;
        arlst.clear();
        new getfeedtask().execute();
        }


        return  view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Every time the fragment becomes visible it reloads from the first page and starts a new
     * selection. The refresh menu item also goes through here. A pager may call this before the
     * view exists; onCreateView then does the load.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser && getView() != null)
        {

            accesstoken = getActivity().getSharedPreferences("Logisshred",Context.MODE_PRIVATE).getString("token","");
            if(accesstoken.length() > 0)
            {
            weburl = "https://api.instagram.com/v1/users/self/feed?access_token="+accesstoken;
            currentpos = 0;
            arlst.clear();
            // Empties the grid at once, before the first page arrives.
            if (imageAdapter != null)
            {
                imageAdapter.notifychange();
            }
            new getfeedtask().execute();
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // A page still loading is dropped with its HUD, which must not outlive the activity,
        // and a download's HUD is closed.
        if (loadtask != null)
        {
            loadtask.mProgressHUD.dismiss();
        }
        loadtask = null;
        if (downloadhud != null)
        {
            downloadhud.dismiss();
        }
    }

    /**
     * Starts the next page, appended after the current items. When weburl is empty no task starts
     * and flag_loading stays set, so further scrolling requests nothing until another load
     * finishes.
     */
    private void pagelistingproduct()
    {
        if(weburl.length() != 0)
        {
        currentpos = arlst.size();
        new getfeedtask().execute();
        }
    }

    /**
     * Fetches the page at weburl and applies it to the grid. The String type parameters carry
     * nothing: the URL is read from the field and the result is kept in response.
     */
    public class getfeedtask extends AsyncTask<String,String,String>
    {
        ProgressHUD mProgressHUD;
        JSONObject response = null;

        @Override
        protected void onPreExecute()
        {
            // Closes the HUD of the load this one replaces; that load's page will then be ignored.
            if (loadtask != null)
            {
                loadtask.mProgressHUD.dismiss();
            }
            loadtask = this;
            mProgressHUD = ProgressHUD.show(getActivity(), "Processing...", false, false);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            publishProgress("Processing...");

                // A null result adds no items, but the grid update below still runs.
                response = new GetJSONObject().getJSONfromURL(weburl);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mProgressHUD.dismiss();
            // A task that a newer load replaced, or that onDestroyView cut off, stops here after
            // closing its own HUD.
            if (loadtask != this)
            {
                return;
            }

            if (response != null) {
                try {
                    // getJSONObject throws when "pagination" is absent, which jumps to the outer
                    // catch before any items are read.
                    JSONObject pagination = response.getJSONObject("pagination");
                    try {

                        if (pagination != null) {
                            // A missing next_url throws and lands in the catch below, leaving
                            // weburl empty so this counts as the last page.
                            weburl = pagination.getString("next_url");
                        } else {
                            weburl = "";
                        }

                    } catch (Exception ee) {
                        weburl = "";
                    }

                    JSONArray jsonData = response.getJSONArray("data");
                    int length = jsonData.length();
                    if (length > 0) {

                        for (int i = 0; i < length; i++) {

                            // Each item needs images.low_resolution and
                            // images.standard_resolution. A missing key throws and ends the loop;
                            // the items of this page added before it are kept.
                            JSONObject jsonPhotosmall = jsonData.getJSONObject(i)
                                    .getJSONObject("images")
                                    .getJSONObject("low_resolution");

                            JSONObject jsonPhotolarge = jsonData.getJSONObject(i)
                                    .getJSONObject("images")
                                    .getJSONObject("standard_resolution");


                            thumbnail thumb = new thumbnail();
                            // The small URL fills the grid cell; the standard one is what
                            // downloads and the full view use.
                            thumb.setThumburl(jsonPhotosmall.getString("url"));
                            thumb.setOriginalurl(jsonPhotolarge.getString("url"));
                            arlst.add(thumb);

                        }

                    }
                } catch (Exception ee) {

                }

            }

            // Example: a refresh that returns 18 items gives an 18-flag array and a new adapter. A
            // later page adding 18 more to those 18 takes the else branch.
            if(currentpos == 0)
            {
                thumbnailsselection = new boolean[arlst.size()];
                imageAdapter = new ImageAdapter(getActivity(),arlst);
                imagegrid.setAdapter(imageAdapter);
            }
            else
            {
                // keep the existing selection while growing it for the new page
                boolean[] thumbnailbool = thumbnailsselection;
                // Example: 18 old flags are copied into a 36-flag array, and the 18 new items
                // start unselected.
                thumbnailsselection = new boolean[arlst.size()];

                for (int i = 0; i < thumbnailbool.length; i++)
                {
                    thumbnailsselection[i] = thumbnailbool[i];
                }


                imageAdapter.notifychange();

            }

           // Cleared only after the grid update, so the next end-of-scroll check sees the new item
           // count.
           flag_loading = false;
        }
    }


    /**
     * Builds grid cells over the shared list and keeps each cell's checkbox in step with
     * thumbnailsselection. getItem and getItemId return fixed values, so cells find their item
     * through position alone.
     */
    public class ImageAdapter extends BaseAdapter
    {
        private Context context;
        ArrayList<thumbnail> webarlst;

        public  ImageAdapter(Context local, ArrayList<thumbnail> lst)
        {
            context = local;
            webarlst = lst;
        }

        @Override
        public int getCount()
        {
            // Reads the shared list, so items a load appends count as soon as notifychange runs.
            return webarlst.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new cell is inflated on every call and convertView is not reused, so no earlier
            // cell state carries over.
            View gridView = inflater.inflate(R.layout.griditems, null);


            RelativeLayout mainrel = (RelativeLayout)gridView.findViewById(R.id.mainrel);
            // The position is stored in the tag so the click listener and the dialog can read it
            // back.
            mainrel.setTag(position);

            final CheckBox checkbox = (CheckBox) gridView.findViewById(R.id.itemCheckBox);
            // The checkbox id is also the position, which the checkbox's own click listener reads
            // back.
            checkbox.setId(position);

            // Unselected cells hide their checkbox entirely, so a shown checkbox marks a selected
            // cell.
            if (thumbnailsselection[position])
            {
                checkbox.setVisibility(View.VISIBLE);
                checkbox.setChecked(thumbnailsselection[position]);
            }
            else
            {
                checkbox.setVisibility(View.GONE);
            }

            mainrel.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v) {
                    showDialog(v);
                    // Returning false leaves the long press reported as not consumed.
                    return false;
                }
            });

            ImageView imageView = (ImageView)gridView.findViewById(R.id.thumbImage);

            // Glide fetches the low-resolution URL into the cell and shows ic_error if that fails.
            Glide.with(getActivity())
                    .load(arlst.get(position).getThumburl())
                    .error(R.drawable.ic_error)
                    .into(imageView);

            mainrel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {

                    int pos = Integer.parseInt(view.getTag().toString());

                    // Tapping the cell flips the selection; the checkbox state, not the array,
                    // decides which way it flips.
                    if(checkbox.isChecked() == true)
                    {
                     checkbox.setChecked(false);
                     checkbox.setVisibility(View.GONE);
                     thumbnailsselection[pos] = false;
                    }
                    else
                    {
                     checkbox.setChecked(true);
                      checkbox.setVisibility(View.VISIBLE);
                      thumbnailsselection[pos] = true;
                      }
                }
            });

            checkbox.setOnClickListener(new View.OnClickListener()
            {
              @Override
              public void onClick(View view) {

                  int id = checkbox.getId();
                  // Here the array decides the direction, unlike the cell tap above.
                  if (thumbnailsselection[id])
                    {
                        checkbox.setChecked(false);
                        checkbox.setVisibility(View.GONE);
                        thumbnailsselection[id] = false;
                    } else
                    {
                      checkbox.setVisibility(View.VISIBLE);
                      checkbox.setChecked(true);
                      thumbnailsselection[id] = true;
                    }
                }
            });

            return gridView;
        }

        public void selectAll()
        {
            for (int i = 0; i<thumbnailsselection.length; i++)
            {
                thumbnailsselection[i] = true;
            }
            // Rebuilding the cells makes every checkbox show the new flags.
            notifyDataSetChanged();
        }

        public void unselectAll()
        {
            for (int i = 0; i<thumbnailsselection.length; i++)
            {
                thumbnailsselection[i] = false;
            }
            notifyDataSetChanged();
        }

        /**
         * Called after the fragment changes arlst, so the grid picks up added or removed items.
         */
        public void notifychange()
        {
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_refresh:
                setUserVisibleHint(true);
                return true;



            // The null check covers taps made before the first page has arrived.
            case R.id.action_selectall:
                if (imageAdapter != null)
                {
                    imageAdapter.selectAll();
                }
                return  true;

            case  R.id.action_deselectall:
                if (imageAdapter != null)
                {
                    imageAdapter.unselectAll();
                }
                return  true;

            case  R.id.action_dimge:
                // Downloads every flagged item in the background, then passes the item on to the
                // default handler.
                new downloadphotostask().execute();
                return super.onOptionsItemSelected(item);

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Saves the original image of each selected item into Photo_saver on external storage, one
     * item after another on the background thread. A failed item is logged and the loop moves on
     * to the next one.
     */
    public class downloadphotostask extends AsyncTask<String,String,String>
    {
        ProgressHUD mProgressHUD;

        @Override
        protected void onPreExecute()
        {
            mProgressHUD = ProgressHUD.show(getActivity(), "Downloading...", false, false);
            // Kept so that onDestroyView can close this HUD if the view ends first.
            downloadhud = mProgressHUD;
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings)
        {
            publishProgress("Downloading...");

            for (int i = 0; i<(thumbnailsselection.length); i++)
            {
                if (thumbnailsselection[i])
                {
                    String photourl = arlst.get(i).getOriginalurl();
                    String filedirectory = Environment.getExternalStorageDirectory().getPath()+"/Photo_saver/";
                    File filedir = new File(filedirectory);
                    if(! filedir.exists())
                    {
                     // mkdir makes only this last directory level, so the storage root has to
                     // exist already.
                     filedir.mkdir();
                    }
                    InputStream input = null;
                    OutputStream output = null;
                    try
                    {
                        String photoname = "";
                        String[] retArray = photourl.split("/");
                        int sizeno = retArray.length;
                        // The file is named after the URL's last path segment: ".../a/b/pic.jpg"
                        // splits into parts ending in "pic.jpg". A file with the same name is
                        // overwritten.
                        photoname = retArray[sizeno-1];

                        URL url = new URL(photourl);
                        URLConnection connection = url.openConnection();
                        connection.connect();
                        // The connection is used only for the declared length; the bytes come from
                        // a second stream opened by openStream.
                        int lengthOfFile = connection.getContentLength();

                        input = new BufferedInputStream(url.openStream(), 10240);
                        output = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/Photo_saver/" +photoname);

                        byte data[] = new byte[1024];

                        long total = 0;
                        int count;
                        while ((count = input.read(data)) != -1)
                        {
                            total += count;
                            // Example: 51200 of 102400 bytes gives 51200*100/102400 = 50. total is
                            // a long, so the multiplication does not overflow int for large files.
                            int percent = (int) (total * 100 / lengthOfFile);
                            publishProgress("" +percent);
                            output.write(data, 0, count);
                        }

                        output.flush();
                        output.close();
                        input.close();

                    } catch (Exception e) {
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

            return  null;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            // Closes the HUD after every selected item has been tried, whether or not it was
            // saved.
            mProgressHUD.dismiss();
        }
    }


    /**
     * cell is the grid cell that was long-pressed. Its tag holds the item's position in arlst.
     */
    public void showDialog(View cell  )
    {
        // The dialog uses the My_Dialog style without a title bar, and the back key cancels it.
        final Dialog dialog = new Dialog(getActivity(),R.style.My_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view =inflater.inflate(R.layout.layout_dialog, null);
        dialog.setContentView(view);
        dialog.setCancelable(true);

        Button btnSavepicture = (Button)dialog.findViewById(R.id.btn_savep);
        Button btnZoomin   = (Button)dialog.findViewById(R.id.btn_zoom);

        btnSavepicture.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The position is read from the cell's tag at the moment of the tap.
                int i = Integer.parseInt(cell.getTag().toString());
                // Only the standard-resolution URL is saved, by its own task.
                new downloadsinglephotostask().execute(arlst.get(i).getOriginalurl());
                dialog.dismiss();
            }
        });

        btnZoomin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {

                int i = Integer.parseInt(cell.getTag().toString());
                Intent intent = new Intent(getActivity(),PhotoDetailsActivity.class);
                // PhotoDetailsActivity receives the standard-resolution URL under the "image" key.
                intent.putExtra("image",arlst.get(i).getOriginalurl());
                startActivity(intent);
                Toast.makeText(getActivity(),"Zoom",Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Saves one image into Photo_saver the same way downloadphotostask saves each item; the URL
     * comes as the first execute argument.
     */
    public class downloadsinglephotostask extends AsyncTask<String,String,String>
    {
        ProgressHUD mProgressHUD;

        @Override
        protected void onPreExecute()
        {
            mProgressHUD = ProgressHUD.show(getActivity(), "Downoading..", true, true);
            // Replaces any earlier download's HUD in downloadhud, so onDestroyView closes only the
            // latest one.
            downloadhud = mProgressHUD;
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings)
        {
            String photourl =  strings[0];
            String filedirectory = Environment.getExternalStorageDirectory().getPath()+"/Photo_saver/";
            File filedir = new File(filedirectory);
            if(! filedir.exists())
            {
                filedir.mkdir();
            }
            InputStream input = null;
            OutputStream output = null;
            try
            {
              String photoname = "";
                String[] retArray = photourl.split("/");
                int sizeno = retArray.length;
                photoname = retArray[sizeno-1];

                URL url = new URL(photourl);
                URLConnection connection = url.openConnection();
                connection.connect();

                int lengthOfFile = connection.getContentLength();

                input = new BufferedInputStream(url.openStream(), 10240);
                output = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/Photo_saver/" +photoname);

                byte data[] = new byte[1024];

                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    int percent = (int) (total * 100 / lengthOfFile);
                    publishProgress("" +percent);
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

            } catch (Exception e) {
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
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            // Runs both after a success and after a logged failure.
            mProgressHUD.dismiss();
        }
    }

}
