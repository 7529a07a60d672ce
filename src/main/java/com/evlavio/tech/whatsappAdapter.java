/*
 * Shows a grid of files, each with a thumbnail chosen by file type and three click targets. Save
 * copies the file into the output folder and asks the host activity to reload its media, view
 * shares the file, and tapping the card opens it, with GIFs going to imageview. mBaseFolderPath
 * resolves the output folder from shared preferences, creating and storing a default one on first
 * use. The host activity must be a whatsappapi, since each successful save calls back into it.
 */
package com.evlavio.tech;

import app.media.AndroidUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

class whatsappAdapter extends RecyclerView.Adapter<whatsappAdapter.ViewHolder> {
    private Activity activity;
    /**
     * Backing array; its length is the item count and positions index it directly.
     */
    private File[] mData;
    /**
     * Overwritten on every bind; click handling reads mData at the holder's position instead.
     */
    private File file;
    Long size = Long.getLong("122");
    /**
     * Replaced with a new dialog on each save click.
     */
    ProgressDialog prgDialog;

    whatsappAdapter(Activity activity, File[] mData) {
        this.mData = mData;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return mData.length;
    }

    /**
     * "DEFAULT" marks an unset preference. Either branch creates the folder if missing, and the
     * first call stores the default path so later calls take the first branch.
     */
    String mBaseFolderPath() {
        String path;
        if (!MainActivity.sharedPref.getString(activity.getResources().getString(R.string.pref_dir), "DEFAULT").equals("DEFAULT")) {
            path = MainActivity.sharedPref.getString(activity.getResources().getString(R.string.pref_dir), "DEFAULT");
            if (!new File(path).exists()) {
                new File(path).mkdir();
            }
        } else {
            path = Environment.getExternalStorageDirectory() + File.separator + activity.getResources().getString(R.string.foldername);
            if (!new File(path).exists()) {
                new File(path).mkdir();
            }
            SharedPreferences.Editor editor = MainActivity.sharedPref.edit();
            editor.putString(activity.getResources().getString(R.string.pref_dir), path);
            editor.apply();
        }
        return path;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Reused rows can carry a previous file's badges and image, so everything is reset before
        // the type checks.
        file = mData[position];
        holder.imagePlayer.setVisibility(View.GONE); // a reused row may have shown another file
        holder.imagePlayerGif.setVisibility(View.GONE);
        holder.thumbnail.setImageDrawable(null);
        // Directories, and files matching none of the four types, keep a blank thumbnail.
        if (!file.isDirectory()) {
            if (AndroidUtils.isVideoFile(file.getAbsolutePath())) {
                holder.imagePlayer.setVisibility(View.VISIBLE);
                try {
                    Glide.with(activity).load(file).placeholder(R.drawable.thunbails).into(holder.thumbnail);
                } catch (Exception ignored) {
                   ignored.getStackTrace();
                }
            } else if (AndroidUtils.isAudioFile(file.getAbsolutePath())) {
                holder.thumbnail.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.music));
            } else if (AndroidUtils.isImageFile(file.getAbsolutePath())) {
                // The GIF badge is set when the path ends in ".gif" in any case, as the click
                // handler below opens it in the gif viewer.
                if (file.getAbsolutePath().toLowerCase().endsWith(".gif")) {
                    holder.imagePlayerGif.setVisibility(View.VISIBLE);
                }
                // Images load through Picasso, while video frames load through Glide with a
                // placeholder.
                Picasso.with(activity).load(file).into(holder.thumbnail);
            } else if (AndroidUtils.isPdfFile(file.getAbsolutePath())) {
                holder.thumbnail.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.pdf));
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.whatsapp_recylcer_children, parent, false);
        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView thumbnail, imagePlayer, imagePlayerGif;
        private Button save;
        private ImageButton view;
        private CardView cardView;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            imagePlayer = itemView.findViewById(R.id.iconplayer);
            imagePlayerGif = itemView.findViewById(R.id.iconplayergif);
            save = itemView.findViewById(R.id.save);
            view = itemView.findViewById(R.id.view);
            cardView = itemView.findViewById(R.id.card_view);
            // One listener serves all three views; onClick tells them apart by view id.
            save.setOnClickListener(this);
            view.setOnClickListener(this);
            cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            File file = mData[getAdapterPosition()];
            if (R.id.save == v.getId()) {
                // The copy, toast and reload run on the UI thread, so the progress dialog is shown
                // and dismissed within this single call.
                File src = new File(file.getAbsolutePath());
                File dest = new File(mBaseFolderPath());
                prgDialog = new ProgressDialog(activity);
                prgDialog.setCancelable(false);
                prgDialog.show();
                try {
                    AndroidUtils.copyFile(src, dest, false);
                    Toast.makeText(activity, "Saved Successful.", Toast.LENGTH_SHORT).show();
                    AndroidUtils.notifyMediaScanner(dest, activity);
                    ((whatsappapi) activity).loadMedia();
                } catch (IOException e) {
                    Toast.makeText(activity, "Sorry we can't save file. try again!", Toast.LENGTH_LONG).show();
                }
                if (prgDialog != null && prgDialog.isShowing()) {
                    prgDialog.dismiss();
                }
            } else if (R.id.view == v.getId()) {
                AndroidUtils.shareFile(file.getAbsolutePath(), activity);
            } else if (R.id.card_view == v.getId()) {
                // Matches ".gif" in any case, the same test that sets the GIF badge when binding.
                if (file.getAbsolutePath().toLowerCase().endsWith(".gif")) {
                    Intent intent = new Intent(activity, imageview.class);
                    intent.putExtra("src", file.getAbsolutePath());
                    activity.startActivity(intent);
                } else {
                    AndroidUtils.openFile(file.getAbsolutePath(), activity);
                }
            }
        }

    }
}
