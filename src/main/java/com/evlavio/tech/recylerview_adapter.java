/*
 * Binds a list of file entries to card rows in a RecyclerView, showing a thumbnail picked by file
 * type, a shortened title, the last-modified time and the size. Each row's ViewHolder handles
 * input: a tap on the card opens the file, while the menu button or a long press on the card shows
 * one popup menu to play, rename, move, share or delete it. Deleting removes the file on disk,
 * asks the media scanner to rescan its path, then drops the entry from mData and notifies the
 * adapter so later rows shift up. Moving stores the path in a static field of recyclerview and
 * starts a directory picker for a result, so the chosen folder returns to the hosting activity
 * rather than to this adapter.
 */
package com.evlavio.tech;

import app.media.AndroidUtils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.macao.directorypicker.directoryPicker;
import com.macao.directorypicker.directoryPickerConfig;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class recylerview_adapter extends RecyclerView.Adapter<recylerview_adapter.ViewHolder> {

    /**
     * Assigned by reference in the constructor, so this adapter and its caller share one list and
     * every removal here changes the caller's list too.
     */
    private ArrayList<recylerview_map_adapter> mData;
    private Activity activity;
    /**
     * Scratch holder for the byte count of the row being bound; onBindViewHolder overwrites it
     * before each use.
     */
    Long size = Long.getLong("122");
    /**
     * Titles longer than this many characters are cut to this length in onBindViewHolder.
     */
    int maxTitleLength = 20;
    /**
     * Index 0 is the menu button and index 1 the card; onClick and onLongClick compare the clicked
     * view's id against these two entries.
     */
    private int[] clickIds = {R.id.menu, R.id.card_view};
    /**
     * Reassigned by onBindViewHolder and by the delete action each time before it is read.
     */
    private File file;


    /**
     * The activity starts other screens, loads images and shows the rename dialog through its
     * support fragment manager, so it must be a FragmentActivity for rename to work.
     */
    recylerview_adapter(Activity activity, ArrayList<recylerview_map_adapter> data) {
        mData = data;
        this.activity = activity;
    }

    /**
     * Treats the argument as Unix seconds and multiplies it by 1000 because Date takes
     * milliseconds; SimpleDateFormat then renders it as yyyy-MM-dd HH:mm:ss in the default locale
     * and time zone.
     */
    private String getDate(long seconds) {
        Calendar calendar = Calendar.getInstance();
        TimeZone tz = TimeZone.getDefault();
        calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date(seconds * 1000));
    }

    /**
     * Looks up the row's views once and registers itself for taps on the menu button and for taps
     * and long presses on the card, so one instance handles all input for its row.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private ImageView thumbnail, imagePlayer, imagePlayerGif;
        private TextView title, size, lastmodifed;
        private CardView cardView;
        private ImageButton menu;

        ViewHolder(View view) {
            super(view);
            thumbnail = itemView.findViewById(R.id.imageView);
            imagePlayer = itemView.findViewById(R.id.iconplayer);
            imagePlayerGif = itemView.findViewById(R.id.iconplayergif);
            title = itemView.findViewById(R.id.title);
            size = itemView.findViewById(R.id.size);
            lastmodifed = itemView.findViewById(R.id.lastmodifed);
            menu = itemView.findViewById(R.id.menu);
            cardView = itemView.findViewById(R.id.card_view);
            menu.setOnClickListener(this);
            cardView.setOnClickListener(this);
            cardView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A row that is being removed or not yet laid out reports NO_POSITION, and looking
            // that up in mData would fail, so the tap is ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            // Read once and captured by the popup listener, so each menu action works on the entry
            // that was tapped.
            final recylerview_map_adapter vi = mData.get(getAdapterPosition());
            if (clickIds[0] == view.getId()) {
                PopupMenu popup = new PopupMenu(activity, menu);
                popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.menu_play) {
                            // GIFs open in the app's imageview screen with the path in the "src"
                            // extra; every other type goes to AndroidUtils.openFile.
                            if (vi.getFilePath().toLowerCase().endsWith(".gif")) {
                                Intent intent = new Intent(activity, imageview.class);
                                intent.putExtra("src", vi.getFilePath());
                                activity.startActivity(intent);
                            } else {
                                AndroidUtils.openFile(vi.getFilePath(), activity);
                            }
                        } else if (item.getItemId() == R.id.menu_rename) {
                            // The cast requires the activity to be a FragmentActivity; any other
                            // activity throws ClassCastException here.
                            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                            dialog_rename newFragment = dialog_rename.newInstance(vi.getFilePath());
                            newFragment.setCancelable(false);// do not allow cancel click out side
                            newFragment.show(fm, "fragment_alert");
                        } else if (item.getItemId() == R.id.menu_movefile) {
                            // Kept in a static field because the picker's result is delivered to
                            // the activity's onActivityResult, not to this listener.
                            recyclerview.filepath = vi.getFilePath();
                            Intent intent = new Intent(activity, directoryPicker.class);
                            // The picker's config constants become extra keys through
                            // String.valueOf, and the same request code goes both into an extra
                            // and to startActivityForResult.
                            intent.putExtra(String.valueOf(directoryPickerConfig.CREATE_NEW_DIRECTORY_WITH_THIS_NAME), "");
                            intent.putExtra(String.valueOf(directoryPickerConfig.ALLOW_READ_EXTERNAL_STORAGE), true);
                            intent.putExtra(String.valueOf(directoryPickerConfig.ACTIVITY_CODE_REQUEST), recyclerview.ACTIVITY_CODE_REQUEST_PATH);
                            activity.startActivityForResult(intent, recyclerview.ACTIVITY_CODE_REQUEST_PATH);
                        } else if (item.getItemId() == R.id.menu_share) {
                            AndroidUtils.shareFile(vi.getFilePath(), activity);
                        } else if (item.getItemId() == R.id.menu_delete) {
                            // Nothing changes unless the file exists and delete succeeds; when
                            // delete returns false the row stays as it is.
                            file = new File(vi.getFilePath());
                            if (file.exists()) {
                                if (file.delete()) {
                                    try {
                                        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                                ? FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file)
                                                : Uri.fromFile(file);
                                        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                    // Position is read again at removal time; the range change
                                    // rebinds the rows from that index on so they show their
                                    // shifted entries.
                                    int position = getAdapterPosition();
                                    mData.remove(position);
                                    notifyItemRemoved(position);
                                    notifyItemRangeChanged(position, mData.size());
                                }
                            }
                        }
                        // Every item is reported as handled, including ids not matched above.
                        return true;
                    }
                });
                popup.show();//showing popup menu
            } else if (clickIds[1] == view.getId()) {
                // A plain tap on the card skips the menu and opens the file the same way the
                // menu's play item does.
                if (vi.getFilePath().toLowerCase().endsWith(".gif")) {
                    Intent intent = new Intent(activity, imageview.class);
                    intent.putExtra("src", vi.getFilePath());
                    activity.startActivity(intent);
                } else {
                    AndroidUtils.openFile(vi.getFilePath(), activity);
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return false;
            final recylerview_map_adapter vi = mData.get(getAdapterPosition());
            // Only the card has a long-click listener, so this builds the same menu as the menu
            // button but anchors it to the whole card.
            if (clickIds[1] == view.getId()) {
                PopupMenu popup = new PopupMenu(activity, cardView);
                popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.menu_play) {
                            if (vi.getFilePath().toLowerCase().endsWith(".gif")) {
                                Intent intent = new Intent(activity, imageview.class);
                                intent.putExtra("src", vi.getFilePath());
                                activity.startActivity(intent);
                            } else {
                                AndroidUtils.openFile(vi.getFilePath(), activity);
                            }
                        } else if (item.getItemId() == R.id.menu_rename) {
                            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                            dialog_rename newFragment = dialog_rename.newInstance(vi.getFilePath());
                            newFragment.setCancelable(false);// do not allow cancel click out side
                            newFragment.show(fm, "fragment_alert");
                        } else if (item.getItemId() == R.id.menu_movefile) {
                            recyclerview.filepath = vi.getFilePath();
                            Intent intent = new Intent(activity, directoryPicker.class);
                            intent.putExtra(String.valueOf(directoryPickerConfig.CREATE_NEW_DIRECTORY_WITH_THIS_NAME), "");
                            intent.putExtra(String.valueOf(directoryPickerConfig.ALLOW_READ_EXTERNAL_STORAGE), true);
                            intent.putExtra(String.valueOf(directoryPickerConfig.ACTIVITY_CODE_REQUEST), recyclerview.ACTIVITY_CODE_REQUEST_PATH);
                            activity.startActivityForResult(intent, recyclerview.ACTIVITY_CODE_REQUEST_PATH);
                        } else if (item.getItemId() == R.id.menu_share) {
                            AndroidUtils.shareFile(vi.getFilePath(), activity);
                        } else if (item.getItemId() == R.id.menu_delete) {
                            file = new File(vi.getFilePath());
                            if (file.exists()) {
                                if (file.delete()) {
                                    try {
                                        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                                ? FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file)
                                                : Uri.fromFile(file);
                                        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                    int position = getAdapterPosition();
                                    mData.remove(position);
                                    notifyItemRemoved(position);
                                    notifyItemRangeChanged(position, mData.size());
                                }
                            }
                        }
                        return true;
                    }
                });
                popup.show();//showing popup menu
                return true; // the long press is used: no click follows it
            }
            // Returning false reports the long press as not handled.
            return false;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout's size params apply.
        View view = inflater.inflate(R.layout.my_videos_view, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        recylerview_map_adapter vi = mData.get(position);
        // Rebuilt from the entry's path on every bind, since rows are reused for different
        // entries.
        file = new File(vi.getFilePath());
        holder.imagePlayer.setVisibility(View.GONE); // a reused row may have shown a video or a gif
        holder.imagePlayerGif.setVisibility(View.GONE);
        holder.thumbnail.setImageDrawable(null);
        // Directories skip everything below, so their rows get only the reset above.
        if (!file.isDirectory()) {
            // Videos show the play badge and a frame loaded by Glide over a placeholder; audio and
            // PDF get fixed icons; images load through Picasso with a GIF badge for .gif paths;
            // other types keep the cleared thumbnail.
            if (AndroidUtils.isVideoFile(vi.getFilePath())) {
                holder.imagePlayer.setVisibility(View.VISIBLE);
                try {
                    Glide.with(activity).load(file).placeholder(R.drawable.thunbails).into(holder.thumbnail);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            } else if (AndroidUtils.isAudioFile(vi.getFilePath())) {
                holder.thumbnail.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.music));
            } else if (AndroidUtils.isImageFile(vi.getFilePath())) {
                if (vi.getFilePath().toLowerCase().endsWith(".gif")) {
                    holder.imagePlayerGif.setVisibility(View.VISIBLE);
                }
                Picasso.with(activity)
                        .load(file)
                        .into(holder.thumbnail);
            } else if (AndroidUtils.isPdfFile(vi.getFilePath())) {
                holder.thumbnail.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.pdf));
            }
            // Titles of 20 characters or fewer lose their extension, e.g. "holiday.mp4" shows
            // "holiday"; a longer title is cut to its first 20 characters, which may leave part of
            // the extension.
            int dot = vi.getTitle().lastIndexOf(".");
            holder.title.setText(vi.getTitle().length() > this.maxTitleLength ? vi.getTitle().substring(0, this.maxTitleLength) : vi.getTitle().substring(0, dot < 0 ? vi.getTitle().length() : dot));
            try {
                // Only the digit count of this value, 10, is used: a longer timestamp such as
                // 1473451856000 in milliseconds is cut to its first 10 digits and read as seconds
                // before getDate multiplies it back by 1000.
                long stunix = Integer.parseInt("1473451856");
                holder.lastmodifed.setText(getDate(vi.getLastModifed().toString().length() > String.valueOf(stunix).length() ? Integer.parseInt(vi.getLastModifed().toString().substring(0, String.valueOf(stunix).length())) : vi.getLastModifed()));
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                // formatShortFileSize turns the byte count into a short unit string, such as about
                // 1.5 kB for 1536 bytes.
                this.size = file.length();
                holder.size.setText(Formatter.formatShortFileSize(activity, this.size));
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts the shared list directly, so a delete lowers it at once.
        return mData.size();
    }

}
