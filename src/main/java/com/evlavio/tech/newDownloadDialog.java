/*
 * Shows a dialog that offers downloads for the image, video and playlist links passed in its
 * arguments, and a block of text to copy. Duplicates are removed first, and then at most four
 * image rows, three video rows and three playlist rows are shown. Image and video rows pass their
 * link to downloader, which builds a target path under mBaseFolderPath and queues it through
 * DownloadUtils, keeping the returned id in MainActivity.downloadid. Playlist rows start an async
 * task that reads the playlist, fetches each segment and appends it to one .mp4 file. Every
 * download or view action runs through a PermissionRequester for write storage, whose result comes
 * back through onRequestPermissionsResult.
 */
package com.evlavio.tech;

import app.media.PermissionRequester;
import app.media.AndroidUtils;
import app.media.DownloadUtils;
import app.media.UrlUtils;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The fragment keeps every row's widgets as fields, so the listeners set up in onCreateView and
 * the nested task can reach them after the view is built.
 */
public class newDownloadDialog extends DialogFragment
{
    /**
     * These hold the user-editable file names of the image and video rows, read by downloader when
     * a row is downloaded.
     */
    private EditText editimage1, editimage2, editimage3, editimage4, editvideo1, editvideo2, editvideo3;
    ImageButton image1, image2, image3, image4, video1, video2, video3;
    Button view1, view2, view3, view4, watch1, watch2, watch3, m3u81, m3u82, m3u83, openm3u81, openm3u82, openm3u83,
            sharem3u81, sharem3u82, sharem3u83, deletem3u81, deletem3u82, deletem3u83,
            m3u8stop1, m3u8stop2, m3u8stop3, copytext, cancel;
    ImageView vimage1, vimage2, vimage3, vimage4;
    private LinearLayout linearimage1, linearimage2, linearimage3, linearimage4,
            linearvideo1, linearvideo2, linearvideo3;
    LinearLayout linearm3u81, linearm3u82, linearm3u83,
            btnleanerm3u81, btnleanerm3u82, btnleanerm3u83,
            finalleanerm3u81, finalleanerm3u82, finalleanerm3u83,
            progressleanerm3u81, progressleanerm3u82, progressleanerm3u83;
    ProgressBar progressbar1, progressbar2, progressbar3;
    TextView txtprogress1, txtprogress2, txtprogress3;
    private TextView textview;
    /**
     * One playlist task per playlist row. Each is null until its row is started and is set back to
     * null by that row's stop button.
     */
    async asyncm3u81 = null, asyncm3u82 = null, asyncm3u83 = null;
    /**
     * Each is the output path of a playlist row, set when that row starts and then read by the
     * stop, open, share and delete buttons of the same row.
     */
    String pathm3u81, pathm3u82, pathm3u83;
    /**
     * These start empty and are replaced in onCreateView by the lists from the arguments; row
     * index i always maps to list index i after duplicates are removed.
     */
    private ArrayList<String> images = new ArrayList<>();
    private ArrayList<String> videos = new ArrayList<>();
    private ArrayList<String> m3u8 = new ArrayList<>();
    String texttocopy;
    /**
     * Counts the image and video rows not yet downloaded. When it reaches zero, downloader closes
     * the dialog.
     */
    int rowsLeft;
    /**
     * Holds only the most recent requester, because each click replaces it;
     * onRequestPermissionsResult runs whichever requester is stored here when the answer arrives.
     */
    PermissionRequester mPermission;
    /**
     * This request code is passed to every PermissionRequester and is the only one that
     * onRequestPermissionsResult handles.
     */
    final int REQUEST_WRITE_STORAGE = 123;

    /**
     * It is set when any playlist link exists, and it stops downloader from closing the dialog
     * itself, because playlist rows are not counted in rowsLeft.
     */
    boolean isM3u8There = false;

    /**
     * Queues one file download for a row, hides that row, and closes the dialog once the last
     * image or video row is done, unless playlist rows exist.
     */
    void downloader(String url, EditText editText, LinearLayout rowLayout)
    {
        // The soft keyboard may still be open from editing the name field, so it is hidden before
        // the toast shows.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        try
        {
            String outputFile = "";
            try
            {
                // A typed name is used as the file's base name, and UrlUtils.getExtension supplies
                // the suffix. For example, the name "clip" with a returned ".mp4" gives
                // <base>/clip.mp4. An empty field falls back to a generated name.
                if (!editText.getText().toString().isEmpty())
                    outputFile = mBaseFolderPath() + File.separator + editText.getText().toString() + UrlUtils.getExtension(url);
                else
                    outputFile = mBaseFolderPath() + File.separator + AndroidUtils.newFileName() + UrlUtils.getExtension(url);

                // Whether the download shows a notification comes from a preference, and it
                // defaults to true when the preference was never set.
                boolean notifyEnabled = MainActivity.sharedPref.getBoolean(getResources().getString(R.string.pref_notificationdownloader), true);
                // The id returned for the queued download is added to a list shared across the app
                // through MainActivity.
                MainActivity.downloadid.add(DownloadUtils.enqueueDownload(getActivity(), url, outputFile, notifyEnabled));
                // A toast is shown only while the fragment is visible, because the task or
                // callback may run after the dialog is gone.
                if(isVisible())
                    Toast.makeText(getActivity(), "Download started ...", Toast.LENGTH_LONG).show();
                // Hiding the row stops the same link from being queued twice by another tap.
                rowLayout.setVisibility(View.GONE);
                // Example: with 2 images and 1 video, rowsLeft starts at 3, and the third
                // successful download brings it to 0 and dismisses the dialog.
                if(!isM3u8There)
                {
                    rowsLeft--;
                    if(rowsLeft == 0)
                        getDialog().dismiss();
                }
            }
            catch (Exception e)
            {
                // fall back to a generated file name
                outputFile = mBaseFolderPath() + File.separator + AndroidUtils.newFileName() + UrlUtils.getExtension(url);

                boolean notifyEnabled = MainActivity.sharedPref.getBoolean(getResources().getString(R.string.pref_notificationdownloader), true);
                MainActivity.downloadid.add(DownloadUtils.enqueueDownload(getActivity(), url, outputFile, notifyEnabled));
                if(isVisible())
                    Toast.makeText(getActivity(), "Download started ...", Toast.LENGTH_LONG).show();
                rowLayout.setVisibility(View.GONE);
                if(!isM3u8There)
                {
                    rowsLeft--;
                    if(rowsLeft == 0)
                        getDialog().dismiss();
                }
            }
        }
        catch (Exception e)
        {
            if(isVisible())
                Toast.makeText(getActivity(), "Failed. Please try again or try Other link.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the folder that downloads are saved in. A saved folder preference wins; otherwise
     * the default folder under external storage is used and stored, so later calls take the first
     * branch.
     */
    String mBaseFolderPath() {
        String mBaseFolderPath = "";
        // "DEFAULT" serves as the marker for a preference that was never set, because it is also
        // the fallback value passed to getString.
        if (!MainActivity.sharedPref.getString(getResources().getString(R.string.pref_dir), "DEFAULT").equals("DEFAULT"))
        {
            mBaseFolderPath = MainActivity.sharedPref.getString(getResources().getString(R.string.pref_dir), "DEFAULT");
            // mkdir creates only the last folder level, so a saved path whose parent folders are
            // missing is not created here.
            if (!new File(mBaseFolderPath).exists())
                new File(mBaseFolderPath).mkdir();
        }
        else
        {
            // The default folder is external storage joined with the folder name from resources.
            mBaseFolderPath = Environment.getExternalStorageDirectory() + File.separator + getResources().getString(R.string.foldername);
            if (!new File(mBaseFolderPath).exists())
                new File(mBaseFolderPath).mkdir();

            // The default path is written back with apply, so later calls read it as a saved
            // preference.
            SharedPreferences.Editor editor = MainActivity.sharedPref.edit();
            editor.putString(getResources().getString(R.string.pref_dir),mBaseFolderPath );
            editor.apply();
        }
        return mBaseFolderPath;
    }

    /**
     * Builds the dialog without a title bar and keeps it open when the user taps outside it.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle onSavedInstanceState) {
        Dialog dialog = super.onCreateDialog(onSavedInstanceState);
        try {
            // The no-title feature has to be requested before content is set on the window, and
            // any exception while doing so is ignored.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception ex) {
            ex.getMessage();
        }
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Inflates the layout, binds every widget, loads and removes duplicates from the argument
     * lists, shows the rows that have links and wires all buttons. It returns the inflated view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.newdownloaddialog, container, false);

        editimage1 = view.findViewById(R.id.editimage1);
        editimage2 = view.findViewById(R.id.editimage2);
        editimage3 = view.findViewById(R.id.editimage3);
        editimage4 = view.findViewById(R.id.editimage4);
        image1 = view.findViewById(R.id.image1);
        image2 = view.findViewById(R.id.image2);
        image3 = view.findViewById(R.id.image3);
        image4 = view.findViewById(R.id.image4);
        vimage1 = view.findViewById(R.id.vimage1);
        vimage2 = view.findViewById(R.id.vimage2);
        vimage3 = view.findViewById(R.id.vimage3);
        vimage4 = view.findViewById(R.id.vimage4);
        view1 = view.findViewById(R.id.view1);
        view2 = view.findViewById(R.id.view2);
        view3 = view.findViewById(R.id.view3);
        view4 = view.findViewById(R.id.view4);
        linearimage1 = view.findViewById(R.id.linearimage1);
        linearimage2 = view.findViewById(R.id.linearimage2);
        linearimage3 = view.findViewById(R.id.linearimage3);
        linearimage4 = view.findViewById(R.id.linearimage4);
        editvideo1 = view.findViewById(R.id.editvideo1);
        editvideo2 = view.findViewById(R.id.editvideo2);
        editvideo3 = view.findViewById(R.id.editvideo3);
        video1 = view.findViewById(R.id.video1);
        video2 = view.findViewById(R.id.video2);
        video3 = view.findViewById(R.id.video3);
        watch1 = view.findViewById(R.id.watch1);
        watch2 = view.findViewById(R.id.watch2);
        watch3 = view.findViewById(R.id.watch3);
        linearvideo1 = view.findViewById(R.id.linearvideo1);
        linearvideo2 = view.findViewById(R.id.linearvideo2);
        linearvideo3 = view.findViewById(R.id.linearvideo3);
        m3u81 = view.findViewById(R.id.m3u81);
        m3u82 = view.findViewById(R.id.m3u82);
        m3u83 = view.findViewById(R.id.m3u83);
        linearm3u81 = view.findViewById(R.id.linearm3u81);
        linearm3u82 = view.findViewById(R.id.linearm3u82);
        linearm3u83 = view.findViewById(R.id.linearm3u83);
        btnleanerm3u81 = view.findViewById(R.id.btnleanerm3u81);
        btnleanerm3u82 = view.findViewById(R.id.btnleanerm3u82);
        btnleanerm3u83 = view.findViewById(R.id.btnleanerm3u83);
        progressleanerm3u81 = view.findViewById(R.id.progressleanerm3u81);
        progressleanerm3u82 = view.findViewById(R.id.progressleanerm3u82);
        progressleanerm3u83 = view.findViewById(R.id.progressleanerm3u83);
        finalleanerm3u81 = view.findViewById(R.id.finalleanerm3u81);
        finalleanerm3u82 = view.findViewById(R.id.finalleanerm3u82);
        finalleanerm3u83 = view.findViewById(R.id.finalleanerm3u83);
        openm3u81 = view.findViewById(R.id.openm3u81);
        openm3u82 = view.findViewById(R.id.openm3u82);
        openm3u83 = view.findViewById(R.id.openm3u83);
        sharem3u81 = view.findViewById(R.id.sharem3u81);
        sharem3u82 = view.findViewById(R.id.sharem3u82);
        sharem3u83 = view.findViewById(R.id.sharem3u83);
        deletem3u81 = view.findViewById(R.id.deletem3u81);
        deletem3u82 = view.findViewById(R.id.deletem3u82);
        deletem3u83 = view.findViewById(R.id.deletem3u83);
        progressbar1 = view.findViewById(R.id.progressbar1);
        progressbar2 = view.findViewById(R.id.progressbar2);
        progressbar3 = view.findViewById(R.id.progressbar3);
        txtprogress1 = view.findViewById(R.id.txtprogress1);
        txtprogress2 = view.findViewById(R.id.txtprogress2);
        txtprogress3 = view.findViewById(R.id.txtprogress3);
        m3u8stop1 = view.findViewById(R.id.m3u8stop1);
        m3u8stop2 = view.findViewById(R.id.m3u8stop2);
        m3u8stop3 = view.findViewById(R.id.m3u8stop3);
        textview = view.findViewById(R.id.copytext);
        copytext = view.findViewById(R.id.btncopytext);
        cancel = view.findViewById(R.id.cancel);


        // The arguments must carry all four keys. getStringArrayList and getString return null for
        // a missing key, and the later size and isEmpty calls would then throw.
        images = getArguments().getStringArrayList("imagelist");
        videos = getArguments().getStringArrayList("videolist");
        m3u8 = getArguments().getStringArrayList("m3u8list");
        texttocopy = getArguments().getString("desc");

        if(m3u8.size() > 0)
            isM3u8There = true;

        // remove duplicate links
        Set<String> hashSetimages = new HashSet<>();
        hashSetimages.addAll(images);
        images.clear();
        images.addAll(hashSetimages);

        Set<String> hashSetvideo = new HashSet<>();
        hashSetvideo.addAll(videos);
        videos.clear();
        videos.addAll(hashSetvideo);

        Set<String> hashSetm3u8 = new HashSet<>();
        hashSetm3u8.addAll(m3u8);
        m3u8.clear();
        m3u8.addAll(hashSetm3u8);

        // Only the rows that can be shown are counted. Example: 6 images and 2 videos give
        // min(6,4) + min(2,3) = 6.
        rowsLeft = Math.min(images.size(), 4) + Math.min(videos.size(), 3); // the rows the dialog has

        // Only indices 0 to 3 have rows. Links beyond the fourth are skipped but stay in the list.
        for(int i=0; i < images.size(); i++)
        {
            if (i == 0)
            {
                linearimage1.setVisibility(View.VISIBLE);
                try
                {
                    // The GIF icon is chosen when ".gif" appears anywhere in the lowercased link,
                    // including in a query string.
                    if(images.get(i).toLowerCase().contains(".gif"))
                    {
                        vimage1.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.icon_gif));
                    }
                }
                catch (Exception e)
                {
                    e.getStackTrace();
                }
                // The default name is a generated name followed by the row index. Row 3, for
                // example, appends "2".
                editimage1.setText(AndroidUtils.newFileName() + String.valueOf(i));
            }
            else if (i == 1)
            {
                linearimage2.setVisibility(View.VISIBLE);
                try
                {
                    if(images.get(i).toLowerCase().contains(".gif"))
                    {
                        vimage2.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.icon_gif));
                    }
                }
                catch (Exception e)
                {
                    e.getStackTrace();
                }
                editimage2.setText(AndroidUtils.newFileName() + String.valueOf(i));
            }
            else if (i == 2)
            {
                linearimage3.setVisibility(View.VISIBLE);
                try
                {
                    if(images.get(i).toLowerCase().contains(".gif"))
                    {
                        vimage3.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.icon_gif));
                    }
                }
                catch (Exception e)
                {
                    e.getStackTrace();
                }
                editimage3.setText(AndroidUtils.newFileName() + String.valueOf(i));
            }
            else if (i == 3)
            {
                linearimage4.setVisibility(View.VISIBLE);
                try
                {
                    if(images.get(i).toLowerCase().contains(".gif"))
                    {
                        vimage4.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.icon_gif));
                    }
                }
                catch (Exception e)
                {
                    e.getStackTrace();
                }
                editimage4.setText(AndroidUtils.newFileName() + String.valueOf(i));
            }
        }

        // Only three video rows exist, so indices past 2 are ignored.
        for(int i=0; i < videos.size(); i++)
        {
            if (i == 0)
            {
                linearvideo1.setVisibility(View.VISIBLE);
                editvideo1.setText(AndroidUtils.newFileName() + String.valueOf(i));
            }
            else if (i == 1)
            {
                linearvideo2.setVisibility(View.VISIBLE);
                editvideo2.setText(AndroidUtils.newFileName() + String.valueOf(i));
            }
            else if (i == 2)
            {
                linearvideo3.setVisibility(View.VISIBLE);
                editvideo3.setText(AndroidUtils.newFileName() + String.valueOf(i));
            }

        }

        // Playlist rows are only made visible here. They have no name field, and they do not count
        // toward rowsLeft.
        for(int i=0; i < m3u8.size(); i++)
        {
            if (i == 0)
                linearm3u81.setVisibility(View.VISIBLE);
            else if (i == 1)
                linearm3u82.setVisibility(View.VISIBLE);
            else if (i == 2)
                linearm3u83.setVisibility(View.VISIBLE);
        }

        // The text block and its copy button show only for non-empty text. A null description
        // would throw here.
        if(!texttocopy.isEmpty())
        {
            textview.setVisibility(View.VISIBLE);
            copytext.setVisibility(View.VISIBLE);
            textview.setText(texttocopy);
        }

        // Each image button wraps its download in a Runnable. The PermissionRequester runs it once
        // write storage is granted, either at once or through onRequestPermissionsResult.
        image1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                Runnable mCode = new Runnable() {
                    @Override
                    public void run() {downloader(images.get(0), editimage1, linearimage1); }};
                mPermission = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mCode, REQUEST_WRITE_STORAGE);
                mPermission.request(getActivity());
            }
        });

        // Same as the first image row, for list index 1.
        image2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                Runnable mCode = new Runnable() {
                    @Override
                    public void run() {downloader(images.get(1), editimage2, linearimage2); }};
                mPermission = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mCode, REQUEST_WRITE_STORAGE);
                mPermission.request(getActivity());
            }
        });

        // Same pattern, for list index 2.
        image3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                Runnable mCode = new Runnable() {
                    @Override
                    public void run() {downloader(images.get(2), editimage3, linearimage3); }};
                mPermission = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mCode, REQUEST_WRITE_STORAGE);
                mPermission.request(getActivity());
            }
        });

        // Same pattern, for list index 3 and the fourth row.
        image4.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                Runnable mCode = new Runnable() {
                    @Override
                    public void run() {downloader(images.get(3), editimage4, linearimage4); }};
                mPermission = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mCode, REQUEST_WRITE_STORAGE);
                mPermission.request(getActivity());
            }
        });

        // The view buttons open the image screen with the link under the "src" extra. This too
        // goes through the storage permission request, and any exception from starting the screen
        // is ignored.
        view1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                Runnable mCode = new Runnable() {
                    @Override
                    public void run()
                    {
                        try
                        {
                            Intent intent= new Intent(getActivity(), imageview.class);
                            intent.putExtra("src", images.get(0));
                            getActivity().startActivity(intent);
                        }
                        catch (Exception e) {e.getStackTrace();}
                    }};
                mPermission = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mCode, REQUEST_WRITE_STORAGE);
                mPermission.request(getActivity());
            }
        });

        // Same as the first view button, for image index 1.
        view2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                Runnable mCode = new Runnable() {
                    @Override
                    public void run()
                    {
                        try
                        {
                            Intent intent = new Intent(getActivity(), imageview.class);
                            intent.putExtra("src", images.get(1));
                            getActivity().startActivity(intent);
                        }
                        catch (Exception e)
                        {
                            e.getStackTrace();}
                    }};
                mPermission = new PermissionRequester(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, mCode, REQUEST_WRITE_STORAGE);
                mPermission.request(getActivity());
            }
        });

        // Same pattern, for image index 2.
        view3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                Runnable mCode = new Runnable() {
                    @Override
                    public void run()
                    {
                        try
                        {
                            Intent intent = new Intent(getActivity(), imageview.class);
                            intent.putExtra("src", images.get(2));
                            getActivity().startActivity(intent);
                        }
                        catch (Exception e)
                        {
                            e.getStackTrace();}
                    }};
                mPermission = new PermissionRequester(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, mCode, REQUEST_WRITE_STORAGE);
                mPermission.request(getActivity());
            }
        });

        // Same pattern, for image index 3.
        view4.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                Runnable mCode = new Runnable() {
                    @Override
                    public void run()
                    {
                        try
                        {
                            Intent intent = new Intent(getActivity(), imageview.class);
                            intent.putExtra("src", images.get(3));
                            getActivity().startActivity(intent);
                        }
                        catch (Exception e)
                        {
                            e.getStackTrace();}
                    }};
                mPermission = new PermissionRequester(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, mCode, REQUEST_WRITE_STORAGE);
                mPermission.request(getActivity());
            }
        });

        // The video buttons pass their link to downloader with the row's name field and layout, as
        // the image buttons do.
        video1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                Runnable mCode = new Runnable() {
                    @Override
                    public void run() {downloader(videos.get(0), editvideo1, linearvideo1); }};
                mPermission = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mCode, REQUEST_WRITE_STORAGE);
                mPermission.request(getActivity());
            }
        });

        // Same as the first video row, for list index 1.
        video2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                Runnable mCode = new Runnable() {
                    @Override
                    public void run() {downloader(videos.get(1), editvideo2, linearvideo2); }};
                mPermission = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mCode, REQUEST_WRITE_STORAGE);
                mPermission.request(getActivity());
            }
        });

        // Same pattern, for list index 2.
        video3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                Runnable mCode = new Runnable() {
                    @Override
                    public void run() {downloader(videos.get(2), editvideo3, linearvideo3); }};
                mPermission = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mCode, REQUEST_WRITE_STORAGE);
                mPermission.request(getActivity());
            }
        });

        // The watch buttons open the player screen with the video link under the "vid" extra,
        // after the storage permission is granted.
        watch1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                Runnable mCode = new Runnable() {
                    @Override
                    public void run()
                    {
                        Intent intent = new Intent(getActivity(), videoPlayer.class);
                        intent.putExtra("vid",videos.get(0));
                        getActivity().startActivity(intent);
                    }};
                mPermission = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mCode, REQUEST_WRITE_STORAGE);
                mPermission.request(getActivity());
            }
        });

        // Same as the first watch button, for video index 1.
        watch2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                Runnable mCode = new Runnable() {
                    @Override
                    public void run()
                    {
                        Intent intent = new Intent(getActivity(), videoPlayer.class);
                        intent.putExtra("vid",videos.get(1));
                        getActivity().startActivity(intent);
                    }};
                mPermission = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mCode, REQUEST_WRITE_STORAGE);
                mPermission.request(getActivity());
            }
        });

        // Same pattern, for video index 2.
        watch3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                Runnable mCode = new Runnable() {
                    @Override
                    public void run()
                    {
                        Intent intent = new Intent(getActivity(), videoPlayer.class);
                        intent.putExtra("vid",videos.get(2));
                        getActivity().startActivity(intent);
                    }};
                mPermission = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mCode, REQUEST_WRITE_STORAGE);
                mPermission.request(getActivity());
            }
        });

        // Starting a playlist row swaps its button row for the progress row and picks a fresh .mp4
        // path. It then runs the task with the link and the "get" method; the task reads only the
        // first two parameters.
        m3u81.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                Runnable mCode = new Runnable() {
                    @Override
                    public void run()
                    {
                        btnleanerm3u81.setVisibility(View.GONE);
                        progressleanerm3u81.setVisibility(View.VISIBLE);
                        // The path is generated anew on each start, so the stop, open, share and
                        // delete buttons of this row act on the file from the latest start.
                        pathm3u81 = mBaseFolderPath() + File.separator + AndroidUtils.newFileName() + ".mp4";
                        progressbar1.setMax(100);
                        progressbar1.setProgress(0);
                        // The task is given this row's own layouts, path and progress widgets, so
                        // the three playlist rows never share UI state.
                        asyncm3u81 = new async(progressleanerm3u81, finalleanerm3u81, pathm3u81, progressbar1, txtprogress1);
                        asyncm3u81.execute(m3u8.get(0), "get", "");
                    }};
                mPermission = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mCode, REQUEST_WRITE_STORAGE);
                mPermission.request(getActivity());
            }
        });


        // Same as the first playlist row, using index 1 and the second row's widgets.
        m3u82.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                Runnable mCode = new Runnable() {
                    @Override
                    public void run()
                    {
                        btnleanerm3u82.setVisibility(View.GONE);
                        progressleanerm3u82.setVisibility(View.VISIBLE);
                        pathm3u82 = mBaseFolderPath() + File.separator + AndroidUtils.newFileName() + ".mp4";
                        progressbar2.setMax(100);
                        progressbar2.setProgress(0);
                        asyncm3u82 = new async(progressleanerm3u82, finalleanerm3u82, pathm3u82, progressbar2, txtprogress2);
                        asyncm3u82.execute(m3u8.get(1), "get", "");
                    }};
                mPermission = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mCode, REQUEST_WRITE_STORAGE);
                mPermission.request(getActivity());
            }
        });

        // Same pattern, using index 2 and the third row's widgets.
        m3u83.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                Runnable mCode = new Runnable() {
                    @Override
                    public void run()
                    {
                        btnleanerm3u83.setVisibility(View.GONE);
                        progressleanerm3u83.setVisibility(View.VISIBLE);
                        pathm3u83 = mBaseFolderPath() + File.separator + AndroidUtils.newFileName() + ".mp4";
                        progressbar3.setMax(100);
                        progressbar3.setProgress(0);
                        asyncm3u83 = new async(progressleanerm3u83, finalleanerm3u83, pathm3u83, progressbar3, txtprogress3);
                        asyncm3u83.execute(m3u8.get(2), "get", "");
                    }};
                mPermission = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mCode, REQUEST_WRITE_STORAGE);
                mPermission.request(getActivity());
            }
        });

        // Stop cancels the row's task with interruption, forgets it, hides the whole row and
        // deletes the partial file. It does nothing if the row was never started.
        m3u8stop1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                if(asyncm3u81 != null)
                {
                    asyncm3u81.cancel(true);
                    asyncm3u81 = null;
                    linearm3u81.setVisibility(View.GONE);
                    // The task checks isCancelled before each append, which keeps a segment that
                    // was in flight from recreating the file deleted here.
                    File filed = new File(pathm3u81);
                    if (filed.exists())
                    {
                        filed.delete();
                    }
                }
            }
        });

        // Same as the first stop button, for the second playlist row.
        m3u8stop2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                if(asyncm3u82 != null)
                {
                    asyncm3u82.cancel(true);
                    asyncm3u82 = null;
                    linearm3u82.setVisibility(View.GONE);
                    File filed = new File(pathm3u82);
                    if (filed.exists())
                    {
                        filed.delete();
                    }
                }
            }
        });

        // Same pattern, for the third playlist row.
        m3u8stop3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                if(asyncm3u83 != null)
                {
                    asyncm3u83.cancel(true);
                    asyncm3u83 = null;
                    linearm3u83.setVisibility(View.GONE);
                    File filed = new File(pathm3u83);
                    if (filed.exists())
                    {
                        filed.delete();
                    }
                }
            }
        });

        // The open buttons sit in the final layout, which onPostExecute shows only after a
        // finished download, so the path is set by then.
        openm3u81.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                AndroidUtils.openFile(pathm3u81, getActivity());
            }
        });

        // Same as the first open button, for the second row's file.
        openm3u82.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                AndroidUtils.openFile(pathm3u82, getActivity());
            }
        });

        // Same pattern, for the third row's file.
        openm3u83.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                AndroidUtils.openFile(pathm3u83, getActivity());
            }
        });

        // Share passes the finished file of the row to AndroidUtils.shareFile. It sits in the same
        // final layout as open.
        sharem3u81.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                AndroidUtils.shareFile(pathm3u81, getActivity());
            }
        });

        // Same as the first share button, for the second row's file.
        sharem3u82.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                AndroidUtils.shareFile(pathm3u82, getActivity());
            }
        });

        // Same pattern, for the third row's file.
        sharem3u83.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                AndroidUtils.shareFile(pathm3u83, getActivity());
            }
        });

        // Delete removes the finished file and hides the row. The row is hidden even when delete
        // returns false, and the toast shows only on success while the dialog is visible.
        deletem3u81.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                File filed = new File(pathm3u81);
                if (filed.exists())
                {
                    boolean deleted = filed.delete();
                    linearm3u81.setVisibility(View.GONE);
                    if(isVisible())
                        if (deleted)
                            Toast.makeText(getContext(), "File has been deleted!",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same as the first delete button, for the second row's file.
        deletem3u82.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                File filed = new File(pathm3u82);
                if (filed.exists())
                {
                    boolean deleted = filed.delete();
                    linearm3u82.setVisibility(View.GONE);
                    if(isVisible())
                        if (deleted)
                            Toast.makeText(getContext(), "File has been deleted!",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same pattern, for the third row's file.
        deletem3u83.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                File filed = new File(pathm3u83);
                if (filed.exists())
                {
                    boolean deleted = filed.delete();
                    linearm3u83.setVisibility(View.GONE);
                    if(isVisible())
                        if (deleted)
                            Toast.makeText(getContext(), "File has been deleted!",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The copied text is taken from the text view, which holds the description set above.
        copytext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                AndroidUtils.copyToClipboard(getActivity(), textview.getText().toString());
                if(isVisible())
                    Toast.makeText(getActivity(), "Text Copied!", Toast.LENGTH_LONG).show();
            }
        });

        // Cancel stops any running playlist tasks and closes the dialog. Unlike the stop buttons,
        // it leaves partly written files in place.
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                if(asyncm3u81 != null)
                    asyncm3u81.cancel(true);
                if(asyncm3u82 != null)
                    asyncm3u82.cancel(true);
                if(asyncm3u83 != null)
                    asyncm3u83.cancel(true);

                getDialog().dismiss();
            }
        });

        return view;
    }

    /**
     * Downloads one playlist in the background. It fetches the playlist text, follows at most one
     * redirect, then fetches each listed segment and appends it to pathtosave, while reporting a
     * percentage to the row's widgets.
     */
    private class async extends AsyncTask<String, String, String>
    {
        /**
         * These are the widgets and target path of the one playlist row this task serves, passed
         * in by that row's click handler.
         */
        LinearLayout progressLayout, finalLayout;
        String pathtosave;
        ProgressBar progress;
        TextView textProgress;

        async(LinearLayout progressLayout, LinearLayout finalLayout, String pathtosave, ProgressBar progress, TextView textProgress)
        {
            this.progressLayout = progressLayout;
            this.finalLayout = finalLayout;
            this.pathtosave = pathtosave;
            this.progress = progress;
            this.textProgress = textProgress;
        }

        /**
         * params[0] is the playlist link and params[1] the HTTP method. It returns "done" once the
         * segment loop ends without an IO error, and "" on any failure to read the playlist or a
         * segment, or when no links are found.
         */
        @Override
        protected String doInBackground(String... params)
        {
            // StrictMode's thread checks are lifted for this worker thread before the network and
            // file calls.
            StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(tp);
            StringBuilder result = new StringBuilder("");
            URL playlist = null;
            try
            {
                URL url = new URL(params[0]);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                // The method is uppercased, so the "get" passed in becomes "GET".
                con.setRequestMethod(params[1].toUpperCase());
                // Reads and connects each time out after 15000 ms, which raises an IOException and
                // ends the task with "".
                con.setReadTimeout(15000);
                con.setConnectTimeout(15000);
                con.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.109 Safari/537.36");
                con.setUseCaches(false);
                // Reading the response code sends the request, so the status can be checked for a
                // redirect before the body is read.
                int responseCode = con.getResponseCode();
                // Only the 302, 301 and 303 status codes count as redirects.
                boolean redirect = responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER;
                if (redirect)
                {
                    // follow the redirect once
                    String redirectUrl = con.getHeaderField("Location");
                    // Only one hop is followed. A second redirect's response would be read as if
                    // it were the playlist.
                    url = new URL(redirectUrl);
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("get".toUpperCase());
                    con.setReadTimeout(15000);
                    con.setConnectTimeout(15000);
                    con.setRequestProperty("User-Agent",
                            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.109 Safari/537.36");
                    con.setUseCaches(false);
                }
                // The final address, after any redirect, becomes the base that relative segment
                // paths are resolved against.
                playlist = url;
                    BufferedReader in = null;
                    try
                    {
                        in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        String line = null;
                        // Each line is read and joined with "\n", so the parser receives the
                        // playlist one entry per line.
                        while ((line = in.readLine()) != null)
                            result.append(line + "\n");
                        in.close();
                    }
                    catch (Exception ex)
                    {
                        // Any failure while reading the body returns "", and onPostExecute then
                        // shows the failure toast while the progress row stays visible.
                        return "";}

                    finally
                    {
                        con.disconnect();
                    }

            }
            catch (IOException e) {return "";}

            // The parsed entries are treated as the segment links, in the order they are fetched
            // and appended.
            ArrayList<String> links = UrlUtils.parsePlaylist(result.toString());
            if (links.size() > 0)
            {
                try
                {
                    for (int x = 0; x < links.size(); x++)
                    {
                        // A cancel from the stop or cancel buttons is checked before each segment,
                        // so no new segment starts after it.
                        if (isCancelled()) break;
                        try {
                            // Progress is published before each segment is fetched. Example: for
                            // segment x = 2 of 8, it gives (3/8) * 100 = 37.5, cast to 37.
                            publishProgress("" + (int) (((double) (x + 1) / (double) (links.size())) * 100));
                            // relative segment paths are resolved against the playlist's own address
                            if(!links.get(x).startsWith("http"))
                            {
                                try
                                {
                                    // Example: for a playlist at .../a/list.m3u8, the entry
                                    // seg1.ts resolves to .../a/seg1.ts.
                                    links.set(x, new URL(playlist, links.get(x)).toString());
                                }
                                catch (MalformedURLException e)
                                {
                                    // If resolving fails, the raw entry is kept. The new URL call
                                    // below then throws MalformedURLException, an IOException, and
                                    // the task returns "".
                                    e.printStackTrace();
                                }
                            }
                            URL url = new URL(links.get(x));
                            InputStream input = new BufferedInputStream(url.openStream());
                            // Each segment is first read fully into memory, so only a complete
                            // segment, or one cut short by a cancel, reaches the check before the
                            // file write.
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            byte data[] = new byte[1024];

                            int count;
                            try {
                                while ((count = input.read(data)) != -1)
                                {
                                    // Checking for a cancel inside the read loop stops a large
                                    // segment partway, instead of reading it to the end.
                                    if (isCancelled()) break;
                                    output.write(data, 0, count);
                                }
                            } finally {
                                input.close();
                            }

                            output.close();
                            byte outputdata[] = output.toByteArray();
                            if (isCancelled()) break; // Stop has deleted the file: a cut-off segment must not create it again
                            // append each segment to the output file
                            FileOutputStream fos = new FileOutputStream(new File(Uri.parse(pathtosave).getPath()), true);
                            try {
                                fos.write(outputdata);
                            } finally {
                                fos.close();
                            }

                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            return ""; // a lost segment leaves the file incomplete: the download failed
                        }
                    }

                }
                catch (Exception e)
                {
                    e.getStackTrace();
                }
                // A cancelled task also reaches this return. AsyncTask then calls onCancelled
                // instead of onPostExecute, so the success UI does not appear.
                return "done";
            }
            else
                return "";
        }

        /**
         * Runs on the UI thread. On "done" it swaps the progress row for the open, share and
         * delete row and asks AndroidUtils to notify the media scanner of the new file.
         */
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            if (result.equals("done"))
            {
                progressLayout.setVisibility(View.GONE);
                finalLayout.setVisibility(View.VISIBLE);
                AndroidUtils.notifyMediaScanner(new File(pathtosave), getActivity());
                if(isVisible())
                    Toast.makeText(getActivity(), "Downloaded Successful.", Toast.LENGTH_LONG).show();
            }
            else
            {
                if(isVisible())
                    Toast.makeText(getActivity(), "failed download.", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Runs on the UI thread with the string published by doInBackground, and sets both the bar
         * (max 100) and the percentage text.
         */
        @Override
        protected void onProgressUpdate(String... values)
        {
            super.onProgressUpdate(values);
            progress.setProgress(Integer.valueOf(values[0]));
            String percentage = values[0];
            textProgress.setText("Downloading ... " + percentage + "%");
        }
    }

    /**
     * Handles only request code 123. After a 500 ms delay, it calls onGranted or onDenied on the
     * requester stored last in mPermission, which runs or drops its Runnable.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {

                // An empty result array, which the platform returns when the request is
                // interrupted, is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPermission.onGranted(getActivity());

                        }

                    }, 500L);

                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPermission.onDenied(getActivity());
                        }
                    }, 500L);

                }
                return;
            }
        }
    }

    /**
     * Stretches the dialog window to full width once it is shown. Any exception while doing so is
     * ignored.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null)
        {
            try {
                // The window is not yet sized in onCreateDialog, so the layout is set here, after
                // super.onStart has shown the dialog.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } catch (Exception ex) {
                ex.getMessage();
            }
        }
    }
}
