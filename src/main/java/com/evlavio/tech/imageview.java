/*
 * Loads the image named by the "src" extra into the full-screen ImageView with Glide, and closes
 * when the action bar's up arrow is pressed.
 */
package com.evlavio.tech;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Shows the picture named by the "src" extra, a web address or a local path. Glide animates
 * GIFs on its own.
 */
public class imageview extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageview);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        ImageView imageView = (ImageView) findViewById(R.id.image_full);
        String src = getIntent().getStringExtra("src");
        // With no extra, nothing is loaded and the view stays empty.
        if (src != null) {
            if (src.startsWith("http://") || src.startsWith("https://")) {
                Glide.with(this).load(src).into(imageView);
            } else {
                Glide.with(this).load(new File(src)).into(imageView);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up only finishes, which returns to the screen that started this one.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
