/*
 * Signs in to Instagram from a username and password form. The click handler rejects empty fields,
 * hides the keyboard, shows a progress dialog the user cannot cancel and starts LoginTask. The
 * task calls instagram.login off the main thread. Back on the main thread it dismisses the dialog,
 * then either saves the session fields that instagram now holds and opens userlist, or shows the
 * returned message. The static fields of instagram are the state shared between the login call and
 * the saving step, so they are read only after login returned null.
 */
package com.evlavio.tech;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Instagram sign-in of the story feature. On success the session is stored in
 * MainActivity.sharedPref and userlist opens.
 */
public class LoginPage extends AppCompatActivity {

    EditText username;
    EditText password;
    Button btnlogin;
    /**
     * Built once as not cancellable, so only onPostExecute closes it.
     */
    ProgressDialog prgDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginpage);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.login_title));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.insta)));
        }

        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        btnlogin = (Button) findViewById(R.id.btnlogin);

        prgDialog = new ProgressDialog(this);
        prgDialog.setCancelable(false);

        btnlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username is trimmed but the password is taken exactly as typed, so spaces in
                // it count.
                String user = username.getText().toString().trim();
                String pass = password.getText().toString();
                if (user.isEmpty() || pass.isEmpty()) {
                    Toast.makeText(LoginPage.this, "Please enter your username and password!", Toast.LENGTH_LONG).show();
                    return;
                }

                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                prgDialog.setMessage("Logging in...");
                prgDialog.show();
                // A new task is built on each click because an AsyncTask can be executed only
                // once; the modal dialog keeps the button from being pressed again until the task
                // ends.
                new LoginTask().execute(user, pass);
            }
        });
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

    /** Runs instagram.login; the result is null on success, else the message to show. */
    class LoginTask extends AsyncTask<String, String, String> {

        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background step, so the password can be saved with the session.
         */
        private String passwd = "";

        @Override
        protected String doInBackground(String... params) {
            passwd = params[1];
            // The order of params follows execute: user first, then password.
            return instagram.login(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String error) {
            super.onPostExecute(error);
            if (prgDialog != null && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }
            if (error == null) {
                // instagram.login already holds the new ids; they are kept for the next start.
                MainActivity.sharedPref.edit().putString("user_id", instagram.userID)
                        .putString("sessionID", instagram.sessionID)
                        .putString("cookies", instagram.cookies).putString("csrf", instagram.csrf)
                        .putString("uname", instagram.username).putString("passwd", passwd).apply();
                // Finishing after the start means back from userlist does not return to the login
                // form.
                startActivity(new Intent(LoginPage.this, userlist.class));
                finish();
            } else {
                // The fields stay filled so the user can correct them and try again.
                Toast.makeText(LoginPage.this, error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
