/*
 * Fills the userData grid with one cell per media item, loading the picture URL as the thumbnail
 * and marking videos with a player icon. A tap on a cell's download button builds a save action
 * for that item and asks for storage write permission. Its PermissionRequester is handed to the
 * hosting userData so that the activity's onRequestPermissionsResult can run it. A tap elsewhere
 * on the cell opens a viewer for the video or the picture, and save folders follow the same
 * preference rules as in userData.
 */
package com.evlavio.tech;

import app.media.AndroidUtils;
import app.media.DownloadUtils;
import app.media.PermissionRequester;
import app.media.UrlUtils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

class userDataa extends RecyclerView.Adapter<userDataa.ViewHolder> {
    /**
     * Replaced on every download tap and also copied into the host activity.
     */
    PermissionRequester mPermission;
    /**
     * The list passed in is used directly, so changes to it appear on the next bind.
     */
    private ArrayList<instagram.usermapdata> mData;
    /**
     * Must be a userData instance, because the download tap casts it to that type.
     */
    private final Activity activity;

    // data is passed into the constructor
    userDataa(Activity activity, ArrayList<instagram.usermapdata> data) {
        this.mData = data;
        this.activity = activity;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Same rules as in userData: uses the stored pref_dir folder if one exists, otherwise builds
     * the default under external storage and stores it, creating the folder if it is missing.
     */
    String mBaseFolderPath() {
        String path;
        if (!MainActivity.sharedPref.getString(activity.getResources().getString(R.string.pref_dir), "DEFAULT")
                .equals("DEFAULT")) {
            path = MainActivity.sharedPref.getString(activity.getResources().getString(R.string.pref_dir),
                    "DEFAULT");
            File pathfile = new File(path);
            if (!pathfile.exists()) {
                pathfile.mkdir();
            }
        } else {
            path = Environment.getExternalStorageDirectory() + File.separator + (activity.getResources()
                    .getString(R.string.foldername));
            File pathfile = new File(path);
            //folder not exit ? create it
            if (!pathfile.exists()) {
                pathfile.mkdir();
            }
            SharedPreferences.Editor editor = MainActivity.sharedPref.edit();
            editor.putString(activity.getResources().getString(R.string.pref_dir), path);
            editor.apply();
        }
        return path;
    }

    // binds the data to the view and textview in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        instagram.usermapdata d = mData.get(position);
        holder.iconplayer.setVisibility(View.GONE); // a reused cell may have shown a video
        // Only picture values starting with http are loaded, and only these can show the video
        // icon; other items leave the thumbnail view as it was.
        if (d.getPicture().startsWith("http")) {
            if (d.getIsVideo()) {
                holder.iconplayer.setVisibility(View.VISIBLE);
            }
            try {
                // Picasso loads the image asynchronously into the thumbnail view.
                Picasso.with(activity).load(d.getPicture()).into(holder.thumbnail);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    // inflates the cell layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The view is not attached to the parent here, because the RecyclerView adds it itself.
        View view = inflater.inflate(R.layout.userdatarec, parent, false);
        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Button download;
        private ImageView thumbnail, iconplayer;
        private FrameLayout framelayout;

        /**
         * The frame and the download button share this holder's onClick, which tells them apart by
         * view id.
         */
        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            iconplayer = (ImageView) itemView.findViewById(R.id.iconplayer);
            download = (Button) itemView.findViewById(R.id.download);
            framelayout = (FrameLayout) itemView.findViewById(R.id.framelayout);
            framelayout.setOnClickListener(this);
            download.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A cell being removed or not yet laid out reports NO_POSITION, which is not a valid
            // index into mData.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            final instagram.usermapdata d = mData.get(getAdapterPosition());
            switch (v.getId()) {
                case R.id.download:
                    final String downloadLink;
                    // Video items download the video URL and pictures download the picture URL.
                    if (d.getIsVideo()) {
                        downloadLink = d.getVideo();
                    } else {
                        downloadLink = d.getPicture();
                    }
                    Runnable onPermissionGranted = new Runnable() {
                        @Override
                        public void run() {
                            // The path is worked out only once permission is granted, as a fresh
                            // newFileName prefix followed by the file name from the URL.
                            String destFileName = mBaseFolderPath() + File.separator + AndroidUtils.newFileName() + UrlUtils.getFileName(
                                    downloadLink);
                            MainActivity.downloadid.add(DownloadUtils.enqueueDownload(activity, downloadLink,
                                    destFileName,
                                    true));
                            Toast.makeText(activity, "Download started ...", Toast.LENGTH_LONG)
                                    .show();
                        }
                    };

                    // Uses the request code shared with userData, because the activity's handler
                    // answers only that code.
                    mPermission = new PermissionRequester(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            onPermissionGranted,
                            userData.CODE_REQUEST_PERMISSION_STORAGE
                    );
                    ((userData) activity).mPermission = mPermission; // the screen hands it the permission answer
                    // The answer arrives in userData.onRequestPermissionsResult, which calls back
                    // into the requester stored just above.
                    mPermission.request(activity);
                    break;
                case R.id.framelayout:
                    // Videos open videoPlayer with the URL under "vid" and pictures open imageview
                    // under "src"; a failure to start either is swallowed.
                    if (d.getIsVideo()) {
                        try {
                            Intent i = new Intent(activity, videoPlayer.class);
                            i.putExtra("vid", d.getVideo());
                            activity.startActivity(i);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    } else {
                        try {
                            Intent i = new Intent(activity, imageview.class);
                            i.putExtra("src", d.getPicture());
                            activity.startActivity(i);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    break;
            }
        }
    }


}
