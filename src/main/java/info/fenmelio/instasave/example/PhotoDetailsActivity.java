package info.fenmelio.instasave.example;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import info.fenmelio.instasave.R;

/**
 * The zoom screen: shows the standard-resolution image whose url is in the extra "image".
 */
public class PhotoDetailsActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_details);
        Glide.with(this)
                .load(getIntent().getStringExtra("image"))
                .error(R.drawable.ic_error)
                .into((ImageView) findViewById(R.id.photo));
    }
}
