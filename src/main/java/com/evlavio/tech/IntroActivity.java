/*
 * Shows the intro layout under an action bar coloured with R.color.insta. The continue button
 * stores "intro" = true in MainActivity.sharedPref, calls getaway.route with this activity and
 * then finishes, so the intro screen leaves the back stack.
 */
package com.evlavio.tech;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

/**
 * Tells the user that story downloading signs in to Instagram and that the app keeps the session.
 * Continue marks the intro as seen and goes on as getaway does.
 */
public class IntroActivity extends AppCompatActivity {

    Button btncontinue;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.intro_title));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.insta)));
        }

        btncontinue = (Button) findViewById(R.id.btncontinue);
        btncontinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply writes to disk in the background, but the in-memory preferences hold true
                // at once, so reads made right after in this process already see it.
                MainActivity.sharedPref.edit().putBoolean("intro", true).apply();
                getaway.route(IntroActivity.this);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without setting the flag, so the intro is not marked as
        // seen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
