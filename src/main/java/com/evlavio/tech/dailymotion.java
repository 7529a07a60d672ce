/*
 * Turns a Dailymotion link into downloadable media. Each trigger (keyboard action, paste, the show
 * button or a "sharedurl" extra) shows prgDialog and calls asynReadyToRun, which reads the link
 * from textField, rewrites it to the embed page of its video id and starts async. onPostExecute
 * scrapes og:image, og:description and the mp4 addresses into the list fields, and
 * showDownloadDialog filters them and opens newDownloadDialog, or shows a toast when nothing is
 * left. The fields videolist, imagelist, m3u8list, desc and html are shared by these steps, and
 * active and dialogPending hold back the dialog while the activity is stopped.
 */
package com.evlavio.tech;

import app.media.AndroidUtils;
import app.media.UrlUtils;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes a Dailymotion link (dailymotion.com/video/ID_slug or dai.ly/ID), loads the embed page of
 * the video, pulls out the og:image, the og:description and the mp4 URLs, and shows them in
 * newDownloadDialog.
 */
public class dailymotion extends AppCompatActivity {

    TextView example;
    Button paste;
    Button btnshow;
    /**
     * html holds the last fetched embed page and desc its og:description.
     */
    String html = "";
    String desc = "";
    String url = "";
    ProgressDialog prgDialog;
    EditText textField;
    /**
     * Both lists are replaced by new objects in showDownloadDialog and onPostExecute, so an old
     * reference does not see later contents.
     */
    ArrayList<String> videolist = new ArrayList<>();
    ArrayList<String> imagelist = new ArrayList<>();
    /**
     * m3u8list is only cleared and filtered in this class, never filled, so the dialog always
     * receives it empty.
     */
    ArrayList<String> m3u8list = new ArrayList<>();
    /**
     * elapsedRealtime of the last paste or show click that was accepted.
     */
    private long mLastClickTime = 0;
    /**
     * active is true between onStart and onStop; dialogPending marks a scraped result that waits
     * for onResume.
     */
    boolean active = false;
    boolean dialogPending = false;

    /** The video id of a link: its last path segment, cut at "_", "?" or "#". */
    static String videoId(String link) {
        // The query and fragment are cut first so a "/" or "_" inside them does not count;
        // trailing slashes go next so a link ending in "/" still yields its id.
        String id = link;
        if (id.contains("?")) {
            id = id.substring(0, id.indexOf('?'));
        }
        if (id.contains("#")) {
            id = id.substring(0, id.indexOf('#'));
        }
        while (id.endsWith("/")) {
            id = id.substring(0, id.length() - 1);
        }
        id = id.substring(id.lastIndexOf('/') + 1);
        if (id.contains("_")) {
            id = id.substring(0, id.indexOf('_'));
        }
        return id;
    }

    /**
     * Resets the per-request state, then either starts async on the embed page or ends at once by
     * dismissing the dialog and showing a toast.
     */
    void asynReadyToRun() {

        // Cleared before each request so results from an earlier link do not carry over.
        videolist.clear();
        imagelist.clear();
        m3u8list.clear();
        desc = "";

        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // The link is read again from textField here, so the url each caller set is overwritten;
        // the match runs up to whitespace or a quote.
        url = AndroidUtils.findFirstMatch(textField.getText().toString(), "(http(s)?:\\/\\/[^\\s\"']+)");

        // A last segment that starts with "_" gives an empty id and goes to the toast branch.
        if (!url.isEmpty() && !videoId(url).isEmpty()) {

            url = "https://www.dailymotion.com/embed/video/" + videoId(url);

            // A fresh task is used each time, since an AsyncTask can be executed only once.
            async initAsync = new async();
            initAsync.execute(url);
        } else {
            // Every caller shows prgDialog before calling this method, so this exit dismisses it.
            if (prgDialog != null && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }
            Toast.makeText(getApplicationContext(), "Please Check Url. if correct!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called from onPostExecute, or from onResume when a result was held back.
     */
    void showDownloadDialog() {

        // Arrays.asList(null, "") removes every null and empty entry, e.g. the "" that
        // findFirstMatch adds when the page has no og:image.
        imagelist.removeAll(Arrays.asList(null, ""));
        videolist.removeAll(Arrays.asList(null, ""));
        m3u8list.removeAll(Arrays.asList(null, ""));

        // Only entries starting with http (any case) are kept. Image URLs come from a meta
        // attribute, so they are HTML-unescaped.
        ArrayList<String> imagetemplist = new ArrayList<>();
        for (int x = 0; x < imagelist.size(); x++) {
            if (imagelist.get(x).toLowerCase().startsWith("http")) {
                imagetemplist.add(AndroidUtils.unescapeHtml(imagelist.get(x)));
            }
        }
        imagelist = imagetemplist;

        // Video links are kept as found, without unescaping.
        ArrayList<String> videotemplist = new ArrayList<>();
        for (int x = 0; x < videolist.size(); x++) {
            if (videolist.get(x).toLowerCase().startsWith("http")) {
                videotemplist.add(videolist.get(x));
            }
        }
        videolist = videotemplist;

        // The progress dialog is closed before both branches, so no outcome leaves it showing.
        if (prgDialog != null && prgDialog.isShowing()) {
            prgDialog.dismiss();
        }

        // A single non-empty list is enough to open the dialog.
        if (videolist.size() > 0 || imagelist.size() > 0 || m3u8list.size() > 0) {

            FragmentManager fm = getSupportFragmentManager();

            newDownloadDialog dialog = new newDownloadDialog();

            Bundle bundle = new Bundle();
            bundle.putStringArrayList("imagelist", imagelist);
            bundle.putStringArrayList("videolist", videolist);
            bundle.putStringArrayList("m3u8list", m3u8list);
            // The description passed on is capped at 200 characters.
            if (desc.length() > 200) {
                desc = desc.substring(0, 200);
            }
            bundle.putString("desc", desc);
            dialog.setArguments(bundle);

            // show can throw IllegalStateException once the state is saved; the retry commits an
            // empty transaction that allows state loss and tries show once more, and a second
            // failure ends in a toast.
            try {
                dialog.show(fm, "fragment_info");
            } catch (Exception diaException) {
                try {
                    fm.beginTransaction().commitAllowingStateLoss();
                    dialog.show(fm, "fragment_info");
                } catch (Exception diaExceptionCrash) {
                    Toast.makeText(dailymotion.this, "something going wrong. please try again!", Toast.LENGTH_LONG).show();
                }
            }

        } else {
            Toast.makeText(getApplicationContext(), "There is No result to show. please try Other Link!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dailymotion);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.mn_dailymotion));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.daily)));
        }

        example = (TextView) findViewById(R.id.example);

        // FROM_HTML_MODE_LEGACY exists from Android N on; older versions use the one-argument
        // fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            example.setText(Html.fromHtml("<b><font>Example:</font></b> https://www.dailymotion.com/video/xxxxx", Html.FROM_HTML_MODE_LEGACY));
        } else {
            example.setText(Html.fromHtml("<b><font>Example:</font></b> https://www.dailymotion.com/video/xxxxx"));
        }

        textField = (EditText) findViewById(R.id.webobo);
        paste = (Button) findViewById(R.id.btndl);
        btnshow = (Button) findViewById(R.id.btnshow);

        prgDialog = new ProgressDialog(this);
        prgDialog.setCancelable(false);

        textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Runs for any editor action, with no debounce; an empty field does nothing, and
                // returning false lets the keyboard go on with its usual handling.
                if (!v.getText().toString().isEmpty()) {
                    url = v.getText().toString();
                    url = UrlUtils.extractUrl(url);
                    prgDialog.setMessage("Loading...");
                    prgDialog.show();
                    asynReadyToRun();
                }
                return false;
            }
        });

        paste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 2000 ms debounce shared with the Show button through mLastClickTime.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // Only the first http(s) address in the clipboard goes into the field; if there is
                // none the field is emptied and asynReadyToRun ends with the check-url toast.
                textField.setText(UrlUtils.extractUrl(AndroidUtils.getClipboardText(dailymotion.this)));

                url = textField.getText().toString();

                prgDialog.setMessage("Loading...");
                prgDialog.show();
                asynReadyToRun();
            }
        });

        btnshow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                url = textField.getText().toString();
                url = UrlUtils.extractUrl(url);
                prgDialog.setMessage("Loading...");
                prgDialog.show();
                asynReadyToRun();
            }
        });

        // The extra is removed after use so onResume does not send a second request.
        if (this.getIntent().hasExtra("sharedurl")) {
            textField.setText(UrlUtils.extractUrl(this.getIntent().getStringExtra("sharedurl")));
            url = textField.getText().toString();
            prgDialog.setMessage("Loading...");
            prgDialog.show();
            asynReadyToRun();
            this.getIntent().removeExtra("sharedurl");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dailymotion_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.go:
                // The application context is enough here because launchOrInstallApp adds
                // FLAG_ACTIVITY_NEW_TASK to each intent it starts.
                AndroidUtils.launchOrInstallApp("com.dailymotion.dailymotion", getApplicationContext());
                return true;
            case android.R.id.home:
                // The keyboard is hidden before finish so it is not left open after the screen
                // closes.
                View view = this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any exception here is swallowed so that onResume still reaches the pending-dialog check.
        try {
            if (this.getIntent().hasExtra("sharedurl")) {
                textField.setText(UrlUtils.extractUrl(this.getIntent().getStringExtra("sharedurl")));
                url = textField.getText().toString();
                prgDialog.setMessage("Loading...");
                prgDialog.show();
                asynReadyToRun();
                this.getIntent().removeExtra("sharedurl");
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        // Shows a result that arrived while the activity was stopped.
        if (active & dialogPending) {
            dialogPending = false;
            showDownloadDialog();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onPostExecute reads active to decide between showing the dialog now and holding it back.
        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
    }

    /** Reads the embed page; "" on any failure, so no result is found. */
    class async extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... param) {

            StringBuilder buffer = new StringBuilder();
            try {
                // Redirects are followed as far as HttpURLConnection allows, which means within
                // the same protocol.
                HttpURLConnection connection = (HttpURLConnection) new URL(param[0]).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(true);
                try {
                    // An error status makes getInputStream throw an IOException, which ends in "",
                    // so no result is found.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line).append("\n");
                    }
                    reader.close();
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                // MalformedURLException is an IOException, so a bad address also gives "".
                return "";
            }
            return buffer.toString();
        }

        /**
         * Runs on the main thread, so it may change the list fields and open the dialog.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            html = result;

            // Adds "" when there is no og:image; showDownloadDialog removes it.
            imagelist.add(AndroidUtils.findFirstMatch(html, "property=\"og:image\" content=\"([^\"]+)\""));

            // The description stays HTML-escaped, unlike the image URLs, which showDownloadDialog
            // unescapes.
            desc = AndroidUtils.findFirstMatch(html, "property=\"og:description\" content=\"([^\"]+)\"");

            // The lazy capture stops at the first "}]}" and consumes it, so the closing text is
            // put back before it parses as a JSON object.
            String qualitiesJson = AndroidUtils.findFirstMatch(html, "\"qualities\":((.+?))\\}\\]\\}");
            if (!qualitiesJson.isEmpty()) {
                // Example: from "qualities":{"auto":[{"type":"x","url":"u"}]} the group is
                // {"auto":[{"type":"x","url":"u" and adding "}]}" gives a full JSON object again.
                qualitiesJson = qualitiesJson + "}]}";
            }

            // Each key of "qualities" maps to an array of entries with a "url"; only .mp4 links
            // are kept. A missing or malformed capture leaves videolist empty.
            try {
                // An empty capture makes the JSONObject constructor throw, which ends in the catch
                // with videolist left unchanged.
                JSONObject qualities = new JSONObject(qualitiesJson);
                for (int i = 0; i < qualities.length(); i++) {
                    String key = qualities.names().get(i).toString();
                    for (int x = 0; x < qualities.getJSONArray(key).length(); x++) {
                        // An entry without "url" makes getString throw, which skips all remaining
                        // entries while links already added stay; contains(".mp4") matches
                        // anywhere in the link, the query included.
                        String link = qualities.getJSONArray(key).getJSONObject(x).getString("url");
                        if (link.contains(".mp4")) {
                            videolist.add(link);
                        }
                    }
                }
            } catch (JSONException err) {
                err.getStackTrace();
            }

            if (videolist.size() == 0) {
                // Fallback: any http text up to whitespace or a quote that contains .mp4, together
                // with what follows it; the result replaces the list instead of adding to it.
                videolist = AndroidUtils.findAllMatches(html, "(http[^\\s\"]+\\.mp4([^\\s\"]+)?)");
                // Addresses inside page scripts carry escaped slashes.
                for (int i = 0; i < videolist.size(); i++) {
                    videolist.set(i, videolist.get(i).replace("\\", ""));
                }
            }

            // If the activity is stopped when the result arrives, onResume shows it.
            if (active) {
                showDownloadDialog();
            } else {
                dialogPending = true;
            }
        }
    }
}
