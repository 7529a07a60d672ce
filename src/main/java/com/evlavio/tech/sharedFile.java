package com.evlavio.tech;

import app.media.UrlUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives text shared from another app. The first http(s) address in it is kept in url, and
 * MainActivity is brought up; its onCreate or onResume hands the address on and clears it.
 */
public class sharedFile extends Activity {

    static String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (Intent.ACTION_SEND.equals(intent.getAction()) && "text/plain".equals(intent.getType())) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text != null) {
                url = UrlUtils.extractUrl(text);
            }
        }
        // A running MainActivity is moved to the front (onResume sees the address); otherwise a
        // new one is created (onCreate sees it).
        Intent main = new Intent(this, MainActivity.class);
        main.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(main);
        finish();
    }
}
