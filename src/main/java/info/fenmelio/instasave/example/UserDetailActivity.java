package info.fenmelio.instasave.example;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import info.fenmelio.instasave.R;

/**
 * Shows the picture and name of the user whose row was tapped, from the extras "profileimg" and
 * "username".
 */
public class UserDetailActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail);
        ((TextView) findViewById(R.id.user_name)).setText(getIntent().getStringExtra("username"));
        Glide.with(this)
                .load(getIntent().getStringExtra("profileimg"))
                .error(R.drawable.ic_error)
                .into((ImageView) findViewById(R.id.user_picture));
    }
}
