package com.evlavio.tech;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

/**
 * Entry of the story feature. It has no screen of its own: it opens the intro, the sign-in or the
 * account list, and finishes.
 */
public class getaway extends AppCompatActivity {

    /**
     * Intro not seen yet opens IntroActivity, no stored session opens LoginPage, otherwise the
     * stored session is handed to instagram and userlist opens.
     */
    static void route(Activity activity) {
        if (!MainActivity.sharedPref.getBoolean("intro", false)) {
            activity.startActivity(new Intent(activity, IntroActivity.class));
        } else if (MainActivity.sharedPref.getString("sessionID", "").isEmpty()) {
            activity.startActivity(new Intent(activity, LoginPage.class));
        } else {
            instagram.setUserID(MainActivity.sharedPref.getString("user_id", ""));
            instagram.setSessionID(MainActivity.sharedPref.getString("sessionID", ""));
            activity.startActivity(new Intent(activity, userlist.class));
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        route(getaway.this);
        finish();
    }
}
