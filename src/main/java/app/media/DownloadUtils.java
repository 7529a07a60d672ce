package app.media;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import java.io.File;

/** Hands downloads to the system DownloadManager. */
public class DownloadUtils {

    /**
     * Queues url for download to destPath and returns the DownloadManager id. The notification is
     * shown (and kept after completion) only when notify is set.
     */
    public static long enqueueDownload(Context context, String url, String destPath, boolean notify) {
        File destination = new File(destPath);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(destination.getName());
        request.setDestinationUri(Uri.fromFile(destination));
        request.setNotificationVisibility(notify
                ? DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                : DownloadManager.Request.VISIBILITY_HIDDEN);
        request.allowScanningByMediaScanner();
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        return manager.enqueue(request);
    }
}
