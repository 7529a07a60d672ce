/*
 * Helpers used by the screens: regex lookups that return capture group 1, with "" or an empty list
 * when there is nothing, a JSON lookup on HTML-escaped text, clipboard access, file-type checks,
 * file copy, and intents for viewing, sharing and launching apps. The file-type checks all go
 * through fileExtension, while isVideoUrl uses UrlUtils.getExtension so that the query part is
 * dropped first. Local files are given to other apps as FileProvider content URIs with a read
 * grant. The only shared state is lastNameTime, which is read and written only inside the
 * synchronized newFileName.
 */
package app.media;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens: regex scraping, clipboard, file types, files, intents and
 * the start-up notification.
 */
public class AndroidUtils {

    /**
     * Extensions are stored lower-case and without the dot, matching what fileExtension returns,
     * so "CLIP.MP4" still counts as video.
     */
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList(
            "mp4", "3gp", "webm", "mkv", "mov", "avi", "flv", "m4v", "wmv");
    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList(
            "mp3", "m4a", "aac", "wav", "ogg", "opus", "amr", "flac");
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList(
            "jpg", "jpeg", "png", "gif", "webp", "bmp");

    /**
     * There is a single channel id and a single notification id, so a later showNotification
     * replaces the earlier notification instead of adding another.
     */
    private static final String CHANNEL_ID = "downloader";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Last millisecond value handed out by newFileName; it never goes backwards.
     */
    private static long lastNameTime;

    /** Group 1 of the first match of regex in text, "" when there is none. */
    public static String findFirstMatch(String text, String regex) {
        if (text == null) {
            return "";
        }
        // The pattern is compiled on every call, and the regex must contain at least one capture
        // group, or group(1) throws IndexOutOfBoundsException.
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // group(1) is null when that group took no part in the match, for example an optional
        // group, and that case also returns "".
        if (matcher.find() && matcher.group(1) != null) {
            return matcher.group(1);
        }
        return "";
    }

    /** Group 1 of every match of regex in text, in order. */
    public static ArrayList<String> findAllMatches(String text, String regex) {
        ArrayList<String> list = new ArrayList<>();
        if (text == null) {
            return list;
        }
        Matcher matcher = Pattern.compile(regex).matcher(text);
        while (matcher.find()) {
            // Unlike findFirstMatch, a group that took no part in a match adds a null entry here
            // instead of being skipped.
            list.add(matcher.group(1));
        }
        return list;
    }

    public static String unescapeHtml(String text) {
        return StringEscapeUtils.unescapeHtml4(text);
    }

    /**
     * data is the HTML-escaped JSON of a data-config attribute. Returns the string value of key,
     * "" when the input, the JSON or the key is missing.
     */
    public static String getJsonValue(String data, String key) {
        if (data == null || data.isEmpty()) {
            return "";
        }
        try {
            JSONObject json = new JSONObject(unescapeHtml(data));
            // isNull is checked first because optString turns an explicit JSON null into the text
            // "null"; this way a null value and a missing key both give "", and a number comes
            // back as its text.
            return json.isNull(key) ? "" : json.optString(key, "");
        } catch (Exception e) {
            return "";
        }
    }

    public static float pxToDp(int px, Context context) {
        // Divides by the display density, e.g. 300 px at density 2.0 gives 150.0 dp.
        return px / context.getResources().getDisplayMetrics().density;
    }

    /** The text of the primary clip, "" when the clipboard holds none. */
    public static String getClipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return "";
        }
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return "";
        }
        // Only the first item is read; coerceToText also turns a URI or intent item into text.
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? "" : text.toString();
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the current primary clip; "text" is only the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * A base name made from the current time, e.g. 20240131_142501_123. Two calls in the same
     * millisecond get different names because the time is moved on by one.
     */
    public static synchronized String newFileName() {
        long now = System.currentTimeMillis();
        // If the clock has not moved past the last name (the same millisecond, or a clock set
        // back), the last time plus one is used, e.g. two calls at 1000 ms give names for 1000 and
        // 1001, so names can run ahead of the real clock.
        if (now <= lastNameTime) {
            now = lastNameTime + 1;
        }
        lastNameTime = now;
        // A new formatter is built on each call; it uses the device time zone and US digits.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(now));
    }

    public static boolean isVideoFile(String path) {
        // A path with no dot gives "", which is in no list, so the answer is false.
        return VIDEO_EXTENSIONS.contains(fileExtension(path));
    }

    public static boolean isAudioFile(String path) {
        return AUDIO_EXTENSIONS.contains(fileExtension(path));
    }

    public static boolean isImageFile(String path) {
        return IMAGE_EXTENSIONS.contains(fileExtension(path));
    }

    public static boolean isPdfFile(String path) {
        return fileExtension(path).equals("pdf");
    }

    /** True when the path of the address (query ignored) ends in a video file extension. */
    public static boolean isVideoUrl(String url) {
        String extension = UrlUtils.getExtension(url);
        // getExtension returns ".ext" with its dot and original case, so the dot is cut and the
        // text lower-cased before the lookup; "" is tested first because substring(1) on "" would
        // throw.
        return !extension.isEmpty() && VIDEO_EXTENSIONS.contains(extension.substring(1).toLowerCase(Locale.US));
    }

    /** "downloaded / total" for the queue row, e.g. "1.2 MB / 4.8 MB". */
    public static String formatProgress(int percent, int totalBytes) {
        // totalBytes is cast to long before the multiplication so it cannot overflow int, e.g.
        // 5,033,164 bytes at 25 % gives 1,258,291 bytes, shown as "1.2 MB / 4.8 MB".
        long downloaded = (long) totalBytes * percent / 100;
        return readableSize(downloaded) + " / " + readableSize(totalBytes);
    }

    /** Copies source into folder under its own name; with move the source is deleted afterwards. */
    public static void copyFile(File source, File folder, boolean move) throws IOException {
        // A file of the same name already in folder is truncated and overwritten.
        File target = new File(folder, source.getName());
        InputStream in = new FileInputStream(source);
        try {
            // The output is opened only after the input opened, so a missing source creates no
            // empty target; each finally closes its stream even when the copy throws.
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        if (move) {
            // The source is deleted only after both streams closed without an exception; the
            // result of delete is not checked, so a failed delete leaves the source in place.
            source.delete();
        }
    }

    public static void notifyMediaScanner(File file, Context context) {
        if (context == null) {
            return;
        }
        // With no mime types and no callback, the scanner works out the type itself and nothing is
        // told when it finishes.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /** Opens a local file (through the FileProvider) or an http(s) address with a viewer app. */
    public static void openFile(String pathOrUrl, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        boolean remote = pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://");
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                fileExtension(remote ? UrlUtils.getFileName(pathOrUrl) : pathOrUrl));
        if (mime == null) {
            mime = "*/*";
        }
        if (remote) {
            intent.setDataAndType(Uri.parse(pathOrUrl), mime);
        } else {
            // A local path is turned into a content URI, and the read-grant flag lets the viewer
            // open it.
            intent.setDataAndType(providerUri(new File(pathOrUrl), activity), mime);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // If no app can handle the intent, startActivity throws ActivityNotFoundException to the
        // caller.
        activity.startActivity(intent);
    }

    public static void shareFile(String path, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension(path));
        intent.setType(mime == null ? "*/*" : mime);
        intent.putExtra(Intent.EXTRA_STREAM, providerUri(new File(path), activity));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser keeps the stream URI and its read grant.
        activity.startActivity(Intent.createChooser(intent, "Share via"));
    }

    public static void shareText(String text, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, "Share via");
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, so the flag is added only then.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /** Opens the app when it is installed, otherwise its store page. */
    public static void launchOrInstallApp(String packageName, Context context) {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null) {
            // All three intents carry NEW_TASK because context may be the application context.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
            return;
        }
        try {
            Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(market);
        } catch (ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(web);
        }
    }

    /** Posts a notification whose tap opens target. */
    public static void showNotification(String title, String text, int icon, Context context, Class<?> target) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on; creating the same id again only updates
        // it, and the title passed here also becomes the channel's name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title,
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per target;
        // FLAG_IMMUTABLE is added from Android M, where it first exists.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // A tap starts target with a fresh intent that carries no extras, and setAutoCancel
        // removes the notification after the tap.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, target), flags);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private static Uri providerUri(File file, Context context) {
        // The authority must be the package name plus ".provider", as registered for the
        // FileProvider; getUriForFile throws IllegalArgumentException for a file outside the
        // provider's configured paths.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    /** Lower-case extension of the last path segment, without the dot; "" when there is none. */
    private static String fileExtension(String path) {
        // lastIndexOf gives -1 when there is no slash, so adding 1 keeps the whole string, e.g.
        // "/sdcard/a.b/video" gives "" while "clip.tar.MP4" gives "mp4".
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static String readableSize(long bytes) {
        // Values under 1024 print as whole bytes, e.g. "512 B"; larger values are divided by 1024
        // until they fall below 1024 or reach TB, then printed with one decimal, e.g. 1,572,864
        // bytes becomes 1536.0 KB and then "1.5 MB".
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }
}
