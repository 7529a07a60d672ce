package com.evlavio.tech;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * Three switches over MainActivity.sharedPref: the launch notification, the download
 * notifications and the @username credit of reposts. Each change is written at once.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Shows the stored value (def when none is stored) and stores every change under the key
     * named by the string resource keyId.
     */
    void bindSwitch(int viewId, int keyId, boolean def) {
        final String key = getResources().getString(keyId);
        Switch sw = (Switch) findViewById(viewId);
        sw.setChecked(MainActivity.sharedPref.getBoolean(key, def));
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MainActivity.sharedPref.edit().putBoolean(key, isChecked).apply();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_screen);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.settings_title));
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        // Defaults match what MainActivity writes on first run.
        bindSwitch(R.id.switch_notification, R.string.pref_notification, false);
        bindSwitch(R.id.switch_notificationdownloader, R.string.pref_notificationdownloader, true);
        bindSwitch(R.id.switch_usernamesaved, R.string.pref_usernamesaved, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
