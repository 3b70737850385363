/*
 * Binds Fusers rows to a list: each row shows the user's name, and Glide loads the picture into
 * it, drawing ic_error when the load fails. The adapter keeps the caller's list itself, and
 * getCount reads its size on each call, so rows appended to that list show once notifyadapter is
 * called.
 */
package info.fenmelio.instasave.example;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import info.fenmelio.instasave.Model.Fusers;
import info.fenmelio.instasave.R;

import java.util.ArrayList;

/**
 * User rows (picture and name) of the following and followers lists. It keeps the list it is
 * given, so rows appended to it show after notifyadapter.
 */
public class FuserAdpter extends BaseAdapter
{
    private Context context;
    ArrayList<Fusers> users;

    public FuserAdpter(Context context, ArrayList<Fusers> users)
    {
        this.context = context;
        this.users = users;
    }

    @Override
    public int getCount()
    {
        return users.size();
    }

    @Override
    public Object getItem(int position)
    {
        return users.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are just positions, so they change when rows shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        if (row == null)
        {
            // Inflated only when no recycled row is given; attachToRoot is false because the list
            // adds the row itself.
            row = LayoutInflater.from(context).inflate(R.layout.user_row, parent, false);
        }
        ((TextView) row.findViewById(R.id.user_name)).setText(users.get(position).getUsername());
        Glide.with(context)
                .load(users.get(position).getProfile_picture())
                .error(R.drawable.ic_error)
                .into((ImageView) row.findViewById(R.id.user_picture));
        return row;
    }

    public void notifyadapter()
    {
        notifyDataSetChanged();
    }
}
