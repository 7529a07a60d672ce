package app.media;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Static helpers for addresses: finding one in text, its file name and extension, playlists. */
public class UrlUtils {

    private static final Pattern URL_PATTERN = Pattern.compile("https?://[^\\s\"']+");

    private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
    private static final String MOBILE_USER_AGENT = "Mozilla/5.0 (Linux; Android 10; Mobile) "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";

    /** The first http(s) address in the text, "" when there is none. */
    public static String extractUrl(String text) {
        if (text == null) {
            return "";
        }
        Matcher matcher = URL_PATTERN.matcher(text);
        return matcher.find() ? matcher.group().trim() : "";
    }

    /** Last path segment of the address, query and fragment dropped, extension kept. */
    public static String getFileName(String url) {
        String path = url;
        int cut = indexOfAny(path, '?', '#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash < 0 ? "" : path.substring(slash);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** ".ext" of the last path segment, "" when it has none. */
    public static String getExtension(String url) {
        String name = getFileName(url);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    /** A desktop browser's User-Agent for "desktop" (any case), a mobile one otherwise. */
    public static String getUserAgent(String kind) {
        return "desktop".equalsIgnoreCase(kind) ? DESKTOP_USER_AGENT : MOBILE_USER_AGENT;
    }

    /** The URI lines of an HLS playlist, trimmed, in order. */
    public static ArrayList<String> parsePlaylist(String m3u8) {
        ArrayList<String> links = new ArrayList<>();
        for (String line : m3u8.split("\\r?\\n|\\r")) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                links.add(line);
            }
        }
        return links;
    }

    private static int indexOfAny(String text, char first, char second) {
        int a = text.indexOf(first);
        int b = text.indexOf(second);
        if (a < 0) {
            return b;
        }
        return b < 0 ? a : Math.min(a, b);
    }
}
