package com.evlavio.tech;

import app.media.AndroidUtils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists DownloadManager download ids. Each bound row starts its own thread, which polls that
 * download and copies its progress into the row's views.
 */
public class queueAdapter extends RecyclerView.Adapter<queueAdapter.ViewHolder> {

    private ArrayList<Long> mData;
    Activity activity;
    /**
     * Titles longer than this many characters are shown cut to their first 19 characters.
     */
    private int maxTitleLength = 19;
    public queueAdapter(Activity activity, ArrayList<Long> mData) {
        this.mData = mData;
        this.activity = activity;
    }

    /**
     * Looks up a MIME type from the URL's file extension. The result is null when no extension is
     * found or MimeTypeMap does not know it.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Loops until the download reports success or failure. It then drops, on the UI thread, this
     * download's id (not the bind-time position, which is stale once a row above has left) from mData, which is
     * MainActivity.downloadid itself (queue passes that list), so one removal
     * takes it out of the queue. The row's title carries a mark of the row's last bind, dropped when
     * the row is recycled: once the row is bound again, this thread stops writing and ends, so a row
     * shows only the download bound to it last. Any exception ends the thread silently.
     */
    void downloadOnProgress(final TextView title, final TextView path, final ProgressBar progress, final TextView megabyte, final TextView percentage, final Long downloadid, final Activity activity, final int position) {
        final Object bind = new Object();
        title.setTag(bind);
        final Runnable leave = new Runnable() {
            @Override
            public void run() {
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, mData.size());
                mData.remove(downloadid);
                queueAdapter.this.notifyDataSetChanged();
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (title.getTag() == bind){
                        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadid);
                        Cursor cursor = downloadManager.query(query);
                        cursor.moveToFirst();
                        final int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        final int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        final String c_path = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        final String c_title= cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                        // A failed download leaves the queue the same way a finished one does.
                        if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                            cursor.close();
                            activity.runOnUiThread(leave);
                            break ;
                        }else if(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED){
                            cursor.close();
                            activity.runOnUiThread(leave);
                            break ;
                        }
                        // The multiply is done in long so bytes_downloaded * 100 cannot overflow
                        // int. For example, 512 of 2048 bytes gives 25; a size not known yet gives 0.
                        final int dl_progress = bytes_total > 0 ? (int) ((bytes_downloaded * 100L) / bytes_total) : 0;
// can't modify UI elements outside main thread
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (title.getTag() != bind) {
                                    return;
                                }
                                title.setText(c_title.length()> maxTitleLength ? c_title.substring(0,maxTitleLength):c_title);
                                path.setText(c_path);
                                megabyte.setText(AndroidUtils.formatProgress(dl_progress,bytes_total));
                                percentage.setText(String.valueOf(dl_progress)+"%");
                                progress.setProgress(dl_progress);
                            }
                        });


                        cursor.close();
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }).start();


    }
    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Every bind starts a new polling thread for the bound position. Exceptions while starting it
     * are ignored.
     */
    @Override
    public void onBindViewHolder(queueAdapter.ViewHolder holder, final int position) {
        try {
            downloadOnProgress(holder.title,holder.path,holder.progress,holder.megabyte,holder.percentage,mData.get(position),activity,position);
        }catch (Exception e){
        }
    }

    @Override
    public void onViewRecycled(queueAdapter.ViewHolder holder) {
        holder.title.setTag(null);
    }

    @Override
    public queueAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_queue_adapter, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }
    /**
     * The progress bar's range is set to 0..100 to match the computed percentage.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView percentage,title,path,megabyte;
        LinearLayout remover;
        private ProgressBar progress;
        public ViewHolder(View itemView) {
            super(itemView);
            title= (TextView) itemView.findViewById(R.id.title);
            path= (TextView) itemView.findViewById(R.id.path);
            megabyte= (TextView) itemView.findViewById(R.id.megabyte);
            percentage=(TextView) itemView.findViewById(R.id.percentage);
            progress=(ProgressBar) itemView.findViewById(R.id.progress);
            remover=(LinearLayout) itemView.findViewById(R.id.remover);
            remover.setOnClickListener(this);
            progress.setProgress(0);
            progress.setMax(100);
        }

        /**
         * The remove button cancels the download in DownloadManager. It then removes the id at the
         * row's adapter position from mData, which is MainActivity.downloadid itself.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.remover:
                    try {
                        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                        downloadManager.remove(mData.get(getAdapterPosition()));
                        mData.remove(getAdapterPosition());
                        notifyItemRemoved(getAdapterPosition());
                        notifyItemRangeChanged(getAdapterPosition(), mData.size());
                    }catch (Exception e){
                    }
                    break;
            }
        }
    }
}
