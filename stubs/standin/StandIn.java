/*
 * Stand-in for the public web sites that the downloaders and the story feature read (Twitter with its
 * syndication API, the savedeo.com helper, Instagram pages and its private story API, Pinterest, Tumblr,
 * Vimeo's player, the Vine host, Dailymotion's embed player, Keek's media host, Facebook's mobile site) and
 * for the media hosts their pages name. Those sites cannot be reached here; a JVM hosts file points their
 * host names at 127.0.0.1 and a keytool certificate naming them is trusted (see pom.xml, standin.*).
 * HTTPS on 127.0.0.1:443 and HTTP on 127.0.0.1:80, one instance per JVM (StandIn.ensureStarted()).
 * Every page is computed from its address; the kind of a post is a word anywhere in its path.
 * Every answer carries Cache-Control: no-store. Any address not listed here answers 404. An address whose
 * path holds the word "slow" is answered after 2 s, one with "stall" only after 8 s, as over a stalled network.
 *
 * Twitter
 *   twitter.com/<user>/status/<id>          tweet page; kind from a word in <user> or <id>:
 *     (no word, e.g. /someone/status/2001) photo tweet: og:image and pbs.twimg.com/media/<id>.jpg:large
 *     "gif"    (/gif/status/3001)          pbs.twimg.com/tweet_video_thumb/<id>.jpg (app makes tweet_video/<id>.mp4)
 *     "video"  (/video/status/3002)        og:type video, og:video:url = twitter.com/i/videos/<user>/<id>
 *   twitter.com/i/videos/<user>/<id>        player page, data-config from the words:
 *     "mp4" video_url .mp4 | "hls" video_url .m3u8 (master) | "vmap" vmap_url | none: no url at all;
 *     with "rel" too the address is under a /rel/ folder
 *   cdn.syndication.twimg.com/tweet-result?id=<id>   id starting with 1: text + mp4 and m3u8 variants;
 *     starting with 2: text + photos, no video; any other id: 404. So to reach a page branch, give the
 *     tweet an id starting with 3-9 (or 2) and put the kind word in <user>: twitter.com/videohls/status/3003
 *   savedeo.com/download?url=<tweet address>  mp4 links when the tweet address holds "saved", else none
 *   video.twimg.com/.../<id>.vmap            VMAP naming the master playlist on a line of its own
 * Instagram
 *   www.instagram.com/p/<code>/             post page (og:image, caption, owner user_<code>); "video" in
 *                                           <code> adds og:video
 *   i.instagram.com/api/v1/accounts/login/  POST username, password (accounts.txt): 200 + cookies or 400
 *   i.instagram.com/api/v1/feed/reels_tray/ and /api/v1/feed/user/<pk>/reel_media/  need the session
 *                                           cookies (else 401); unknown pk: 404
 * Pinterest   www.pinterest.com/pin/<id>/  photo pin; "gif" in <id>: GIF pin
 *   pin.it/<code>                          301 to www.pinterest.com/pin/<code>/
 * Tumblr      demo.tumblr.com/post/<id>[/<slug>]  kind word in <id> or <slug>:
 *     (none) photo | "ogvideo" og:video | "stream" twitter:player:stream | "videopost" og:type video with a
 *     media.tumblr.com og:image (with "elsewhere" an i.vimeocdn.com one) and a www.tumblr.com/video/ link
 *     ("nolink": none) | "videolink" such a link only |
 *     "instagram", "vimeo", "dailymotion", "vine" embedded player (og:type article; add "asvideo" for
 *     og:type video without og:image). "vine" needs -Dstandin.vinehost=<the Vine host>, else 404.
 *   www.tumblr.com/video/<blog>/<id>/<size>/   video page with a video_file source
 * Vimeo       player.vimeo.com/video/<id>  og tags + player config; "noconfig" in <id>: mp4 links only
 * Dailymotion www.dailymotion.com/embed/video/<id>  og tags + "qualities"; "noconfig": mp4 links only
 * Vine        any host not named here: /v/<id>[/...] gives thumbnailUrl, videoUrl, description
 * Keek        keekugc.cachefly.net/keek/video/<id>.mp4, /keek/thumbnail/<id>
 * Facebook    m.facebook.com/  feed markup (inline video, photos, GIF) and links to video pages;
 *   m.facebook.com/<any>/videos/<id>/  "direct": <video> with an mp4 src | "hls": <video> with a master
 *     m3u8 | "hlsmedia": <video> with a media m3u8 | none: <video src="blob:..."> and mp4s in the page data
 * Media hosts (pbs.twimg.com, video.twimg.com, scontent.cdninstagram.com, i.pinimg.com, 66.media.tumblr.com,
 *   vt.tumblr.com, i.vimeocdn.com, vod-progressive.akamaized.net, s1.dmcdn.net, keekugc.cachefly.net,
 *   video.xx.fbcdn.net, scontent.xx.fbcdn.net, external.xx.fbcdn.net, and /r/ on the Vine host):
 *   .jpg/.jpeg/.png/.gif a generated image of that format, .mp4 and .ts small bytes, .m3u8 a playlist with
 *   absolute addresses: <base>.m3u8 a master naming <base>-360.m3u8 and <base>-720.m3u8, <base>-<n>.m3u8 a
 *   media playlist naming <base>-<n>-0.ts and <base>-<n>-1.ts. Under a /rel/ folder a playlist names them by
 *   file name alone, relative to its own folder; a .ts under a /gone/ folder is not found.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIn implements HttpHandler {

    static final List<String> MEDIA_HOSTS = Arrays.asList("pbs.twimg.com", "video.twimg.com",
            "scontent.cdninstagram.com", "i.pinimg.com", "66.media.tumblr.com", "vt.tumblr.com", "i.vimeocdn.com",
            "vod-progressive.akamaized.net", "s1.dmcdn.net", "keekugc.cachefly.net", "video.xx.fbcdn.net",
            "scontent.xx.fbcdn.net", "external.xx.fbcdn.net");

    private final List<String[]> accounts = new ArrayList<>(); // pk, username, password, full name, verified, story
    private final Map<String, String> sessions = new ConcurrentHashMap<>(); // sessionid -> pk
    private final SecureRandom random = new SecureRandom();

    /**
     * Starts the server once per JVM (a System property is the flag: every Robolectric sandbox has its own
     * statics). Keystore from -Dstandin.keystore (password changeit), accounts from -Dstandin.accounts
     * (default stubs/standin/accounts.txt, relative to the working directory).
     */
    public static synchronized void ensureStarted() {
        if (System.getProperty("standin.started") != null) {
            return;
        }
        try {
            System.setProperty("java.awt.headless", "true");
            ImageIO.setUseCache(false);
            StandIn s = new StandIn(System.getProperty("standin.accounts", "stubs/standin/accounts.txt"));
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(tls(System.getProperty("standin.keystore"), "changeit")) {
                @Override
                public void configure(HttpsParameters p) {
                    p.setSSLParameters(getSSLContext().getDefaultSSLParameters());
                }
            });
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            for (HttpServer server : new HttpServer[]{https, http}) {
                server.createContext("/", s);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "standin");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
            }
            System.setProperty("standin.started", "true");
        } catch (Exception e) {
            throw new RuntimeException("stand-in server did not start", e);
        }
    }

    public static void main(String[] args) throws Exception {
        ensureStarted();
        System.err.println("[standin] listening on 127.0.0.1:443 and 127.0.0.1:80");
        Thread.currentThread().join();
    }

    StandIn(String accountsFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(accountsFile), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                accounts.add(line.split("\\|", -1));
            }
        }
    }

    // Robolectric registers Conscrypt first: then the server uses it too; otherwise SunJSSE, warmed up with
    // Conscrypt out of the way (its EC parameters break SunJSSE's class initialisation for the whole JVM).
    static SSLContext tls(String keystore, String pass) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pass.toCharArray());
        SSLContext ctx;
        if (Security.getProvider("Conscrypt") != null) {
            ctx = SSLContext.getInstance("TLS", "Conscrypt");
        } else {
            ctx = SSLContext.getInstance("TLS", "SunJSSE");
            Provider[] all = Security.getProviders();
            int pos = -1;
            for (int i = 0; i < all.length; i++) {
                if (all[i].getName().equals("Conscrypt")) {
                    pos = i + 1;
                }
            }
            if (pos > 0) {
                Security.removeProvider("Conscrypt");
            }
            try {
                SSLContext warm = SSLContext.getInstance("TLS", "SunJSSE");
                warm.init(null, null, null);
                warm.createSSLEngine().getSession();
            } finally {
                if (pos > 0) {
                    Security.insertProviderAt(all[pos - 1], pos);
                }
            }
        }
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            String scheme = ex instanceof HttpsExchange ? "https" : "http";
            String path = ex.getRequestURI().getRawPath();
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            if (path.toLowerCase().contains("slow") || path.toLowerCase().contains("stall")) {
                Thread.sleep(path.toLowerCase().contains("slow") ? 2000 : 8000);
            }
            if (!answer(ex, scheme, host, path, query(ex.getRequestURI().getRawQuery()))) {
                send(ex, 404, "text/plain; charset=utf-8", "no stand-in page for " + scheme + "://" + host + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", "stand-in error: " + e);
        } finally {
            ex.close();
        }
    }

    // Sends the answer for the address and returns true, or returns false for an unknown address.
    private boolean answer(HttpExchange ex, String scheme, String host, String path, Map<String, String> q) throws IOException {
        String word = path.toLowerCase();
        Matcher m;
        switch (host) {
            case "twitter.com":
                if ((m = Pattern.compile("^/([^/]+)/status(?:es)?/([^/]+)").matcher(path)).find()) {
                    return html(ex, tweet(m.group(1), m.group(2)));
                }
                if ((m = Pattern.compile("^/i/videos/([^/]+)/([^/]+)$").matcher(path)).find()) {
                    return html(ex, player(m.group(2), word));
                }
                return false;
            case "cdn.syndication.twimg.com":
                String id = q.get("id");
                if (!path.equals("/tweet-result") || id == null || !(id.startsWith("1") || id.startsWith("2"))) {
                    return false;
                }
                return json(ex, 200, tweetResult(id));
            case "savedeo.com":
                String tweet = q.get("url");
                if (!path.equals("/download") || tweet == null
                        || !(m = Pattern.compile("/status(?:es)?/([^/?&#]+)").matcher(tweet)).find()) {
                    return false;
                }
                return html(ex, savedeo(m.group(1), tweet.toLowerCase().contains("saved")));
            case "www.instagram.com":
                if ((m = Pattern.compile("^/p/([^/]+)").matcher(path)).find()) {
                    return html(ex, instagramPost(m.group(1)));
                }
                return false;
            case "i.instagram.com":
                return instagramApi(ex, path);
            case "www.pinterest.com":
                if ((m = Pattern.compile("^/pin/([^/]+)").matcher(path)).find()) {
                    return html(ex, pin(m.group(1)));
                }
                return false;
            case "pin.it":
                if ((m = Pattern.compile("^/([^/]+)/?$").matcher(path)).find()) {
                    ex.getResponseHeaders().set("Location", "https://www.pinterest.com/pin/" + m.group(1) + "/");
                    send(ex, 301, "text/plain; charset=utf-8", "moved");
                    return true;
                }
                return false;
            case "demo.tumblr.com":
                if ((m = Pattern.compile("^/post/([^/]+)").matcher(path)).find()) {
                    return html(ex, tumblrPost(m.group(1), word));
                }
                return false;
            case "www.tumblr.com":
                if ((m = Pattern.compile("^/video/[^/]+/([^/]+)").matcher(path)).find()) {
                    return html(ex, tumblrVideo(m.group(1)));
                }
                return false;
            case "player.vimeo.com":
                if ((m = Pattern.compile("^/video/([^/]+)$").matcher(path)).find()) {
                    return html(ex, vimeo(m.group(1)));
                }
                return false;
            case "www.dailymotion.com":
                if ((m = Pattern.compile("^/embed/video/([^/]+)$").matcher(path)).find()) {
                    return html(ex, dailymotion(m.group(1)));
                }
                return false;
            case "m.facebook.com":
                if (path.equals("/")) {
                    return html(ex, facebookHome());
                }
                if ((m = Pattern.compile("/videos/([^/]+)").matcher(path)).find()) {
                    return html(ex, facebookVideo(m.group(1), word));
                }
                return false;
            default:
                if (MEDIA_HOSTS.contains(host)) {
                    return media(ex, scheme, host, path);
                }
                // the Vine host (not named here): any path under /v/<id>, its media under /r/
                if ((m = Pattern.compile("^/v/([^/?]+)").matcher(path)).find()) {
                    return html(ex, vine(host, m.group(1)));
                }
                return path.startsWith("/r/") && media(ex, scheme, host, path);
        }
    }

    // ---- Twitter ----

    private String tweet(String user, String id) {
        String kind = (user + "/" + id).toLowerCase();
        StringBuilder h = head("Tweet " + id);
        h.append(meta("og:description", "Tweet " + id + " text"));
        if (kind.contains("video")) {
            h.append(meta("og:type", "video"));
            h.append(meta("og:image", "https://pbs.twimg.com/ext_tw_video_thumb/" + id + "/pu/img/" + id + ".jpg"));
            h.append(meta("og:video:url", "https://twitter.com/i/videos/" + user + "/" + id));
            h.append("</head><body><p>Tweet ").append(id).append(" with a video</p>");
        } else if (kind.contains("gif")) {
            h.append(meta("og:type", "article"));
            h.append(meta("og:image", "https://pbs.twimg.com/profile_images/" + id + "/avatar.jpg"));
            h.append("</head><body><div class=\"PlayableMedia\"><img src=\"https://pbs.twimg.com/tweet_video_thumb/")
                    .append(id).append(".jpg\"></div>");
        } else {
            h.append(meta("og:type", "article"));
            h.append(meta("og:image", "https://pbs.twimg.com/media/" + id + ".jpg:large"));
            h.append("</head><body><div class=\"AdaptiveMedia\"><img src=\"https://pbs.twimg.com/media/")
                    .append(id).append(".jpg\"></div>");
        }
        return h.append("</body></html>\n").toString();
    }

    private String player(String id, String kind) {
        String base = "https://video.twimg.com/ext_tw_video/" + id + "/pu/" + (kind.contains("rel") ? "rel/" : "");
        String config = "{\"tweet_id\":\"" + id + "\"}";
        if (kind.contains("vmap")) {
            config = "{\"vmap_url\":\"" + base + "vmap/" + id + ".vmap\"}";
        } else if (kind.contains("hls")) {
            config = "{\"video_url\":\"" + base + "pl/" + id + ".m3u8\"}";
        } else if (kind.contains("mp4")) {
            config = "{\"video_url\":\"" + base + "vid/1280x720/" + id + ".mp4\"}";
        }
        return "<!DOCTYPE html><html><head><title>Twitter player</title></head><body>\n<div id=\"playerContainer\" data-config=\""
                + config.replace("\"", "&quot;") + "\"></div>\n</body></html>\n";
    }

    private String tweetResult(String id) {
        String text = "\"text\":\"Tweet " + id + " text\",\"id_str\":\"" + id + "\"";
        if (id.startsWith("2")) {
            return "{" + text + ",\"photos\":[{\"url\":\"https://pbs.twimg.com/media/" + id + ".jpg\"},"
                    + "{\"url\":\"https://pbs.twimg.com/media/" + id + "-2.jpg\"}]}";
        }
        String base = "https://video.twimg.com/ext_tw_video/" + id + "/pu/";
        return "{" + text + ",\"photos\":[],\"video\":{\"poster\":\"https://pbs.twimg.com/ext_tw_video_thumb/" + id
                + "/pu/img/" + id + ".jpg\",\"variants\":[{\"type\":\"video/mp4\",\"src\":\"" + base + "vid/1280x720/"
                + id + ".mp4\"},{\"type\":\"application/x-mpegURL\",\"src\":\"" + base + "pl/" + id + ".m3u8\"}]}}";
    }

    private String savedeo(String id, boolean found) {
        StringBuilder h = head("Savedeo - download");
        h.append("</head><body><h1>Tweet ").append(id).append("</h1>\n");
        if (found) {
            String base = "https://video.twimg.com/ext_tw_video/" + id + "/pu/vid/";
            h.append("<ul><li><a href=\"").append(base).append("1280x720/").append(id).append(".mp4\">720p</a></li>\n")
                    .append("<li><a href=\"").append(base).append("640x360/").append(id).append(".mp4\">360p</a></li></ul>\n");
        } else {
            h.append("<p>No video was found at this address.</p>\n");
        }
        return h.append("</body></html>\n").toString();
    }

    // ---- Instagram ----

    private String instagramPost(String code) {
        String user = "user_" + code;
        String media = "https://scontent.cdninstagram.com/p/" + code;
        boolean video = code.toLowerCase().contains("video");
        StringBuilder h = head("Instagram post " + code);
        h.append(meta("og:type", video ? "video" : "instapp:photo"));
        h.append(meta("og:image", media + ".jpg"));
        if (video) {
            h.append(meta("og:video", media + ".mp4"));
        }
        // The counts "12 Likes, 3 Comments" and, below, the owner id "77" are the same for every
        // post here, whereas a real Instagram post page shows that post's own counts and its
        // owner's id.
        h.append(meta("og:description", "12 Likes, 3 Comments - " + user + " (@" + user + ") on Instagram: post " + code));
        h.append("</head><body>\n<script type=\"text/javascript\">window._sharedData = {\"entry_data\": {\"PostPage\": "
                + "[{\"media\": {\"code\": \"" + code + "\", \"is_video\": " + video + ", \"caption\": \"Caption of post "
                + code + "\", \"edge_media_to_caption\": {\"edges\": [{\"node\": {\"text\": \"Caption of post " + code
                + "\"}}]}, \"owner\": {\"id\": \"77\", \"profile_pic_url\": \"https://scontent.cdninstagram.com/profile/"
                + user + ".jpg\", \"username\": \"" + user + "\"}}}]}};</script>\n</body></html>\n");
        return h.toString();
    }

    private boolean instagramApi(HttpExchange ex, String path) throws IOException {
        if (path.equals("/api/v1/accounts/login/") && ex.getRequestMethod().equals("POST")) {
            Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String[] a = account(form.get("username"), 1);
            if (a == null) {
                return json(ex, 400, "{\"status\":\"fail\",\"message\":\"The username you entered doesn't belong to an account.\"}");
            }
            if (!a[2].equals(form.get("password"))) {
                return json(ex, 400, "{\"status\":\"fail\",\"message\":\"The password you entered is incorrect. Please try again.\"}");
            }
            String sid = token();
            sessions.put(sid, a[0]);
            ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + sid + "; Path=/; HttpOnly");
            ex.getResponseHeaders().add("Set-Cookie", "ds_user_id=" + a[0] + "; Path=/");
            ex.getResponseHeaders().add("Set-Cookie", "csrftoken=" + token() + "; Path=/");
            return json(ex, 200, "{\"status\":\"ok\",\"logged_in_user\":{\"pk\":" + a[0] + ",\"username\":\"" + a[1]
                    + "\",\"full_name\":\"" + a[3] + "\"}}");
        }
        Matcher reel = Pattern.compile("^/api/v1/feed/user/([^/]+)/reel_media/$").matcher(path);
        boolean tray = path.equals("/api/v1/feed/reels_tray/");
        if (!tray && !reel.find()) {
            return false;
        }
        Map<String, String> cookies = new HashMap<>();
        for (String pair : String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).split(";")) {
            String[] kv = pair.trim().split("=", 2);
            cookies.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        String me = sessions.get(String.valueOf(cookies.get("sessionid")));
        if (me == null || !me.equals(cookies.get("ds_user_id"))) {
            return json(ex, 401, "{\"status\":\"fail\",\"message\":\"login_required\"}");
        }
        StringBuilder j = new StringBuilder("{\"status\":\"ok\",");
        if (tray) {
            j.append("\"tray\":[");
            for (String[] a : accounts) {
                if (!a[0].equals(me)) {
                    j.append(j.charAt(j.length() - 1) == '[' ? "" : ",").append("{\"id\":").append(a[0])
                            .append(",\"user\":{\"pk\":").append(a[0]).append(",\"username\":\"").append(a[1])
                            .append("\",\"full_name\":\"").append(a[3]).append("\",\"profile_pic_url\":\"")
                            .append("https://scontent.cdninstagram.com/profile/").append(a[1]).append(".jpg\",\"is_verified\":")
                            .append(Boolean.parseBoolean(a[4])).append("}}");
                }
            }
            return json(ex, 200, j.append("]}").toString());
        }
        String[] a = account(reel.group(1), 0);
        if (a == null) {
            return false;
        }
        j.append("\"user\":{\"pk\":").append(a[0]).append(",\"username\":\"").append(a[1]).append("\"},\"items\":[");
        String[] story = a[5].trim().isEmpty() ? new String[0] : a[5].split(",");
        for (int i = 0; i < story.length; i++) {
            String media = "https://scontent.cdninstagram.com/stories/" + a[1] + "/" + (i + 1);
            boolean video = story[i].trim().equals("v");
            j.append(i == 0 ? "" : ",").append("{\"media_type\":").append(video ? 2 : 1)
                    .append(",\"image_versions2\":{\"candidates\":[{\"url\":\"").append(media).append(".jpg\"}]}");
            if (video) {
                j.append(",\"video_versions\":[{\"url\":\"").append(media).append(".mp4\"}]");
            }
            j.append("}");
        }
        return json(ex, 200, j.append("]}").toString());
    }

    private String[] account(String value, int field) {
        for (String[] a : accounts) {
            if (a[field].equals(value)) {
                return a;
            }
        }
        return null;
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    // ---- Pinterest, Tumblr, Vimeo, Dailymotion, Vine ----

    private String pin(String id) {
        String img = "https://i.pinimg.com/originals/" + id;
        StringBuilder h = head("Pin " + id);
        h.append(meta("og:type", "pinterestapp:pin"));
        h.append("<meta name=\"og:description\" content=\"Pin ").append(id).append(" description\">\n");
        h.append("<meta name=\"twitter:image:src\" content=\"").append(img).append(".jpg\">\n</head><body>\n");
        if (id.toLowerCase().contains("gif")) {
            h.append("<img class=\"gif\" src=\"").append(img).append(".gif\">\n");
            h.append("<script>var pin = {\"id\":\"").append(id).append("\",\"image\":\"").append(img).append(".gif\"};</script>\n");
        } else {
            h.append("<img src=\"").append(img).append(".jpg\">\n");
        }
        return h.append("</body></html>\n").toString();
    }

    private String tumblrPost(String id, String kind) {
        String img = "https://66.media.tumblr.com/" + id + "/tumblr_" + id;
        String link = "https://www.tumblr.com/video/demo/" + id + "/500/";
        StringBuilder h = head("demo - post " + id);
        h.append(meta("og:description", "Tumblr post " + id));
        String embed = null;
        if (kind.contains("instagram")) {
            embed = "<iframe src=\"https://www.instagram.com/p/T" + id + "video/embed/\"></iframe>";
        } else if (kind.contains("vimeo")) {
            embed = "<iframe src=\"https://player.vimeo.com/video/" + id + "\"></iframe>";
        } else if (kind.contains("dailymotion")) {
            embed = "<iframe src=\"https://www.dailymotion.com/embed/video/" + id + "\"></iframe>";
        } else if (kind.contains("vine")) {
            String vineHost = System.getProperty("standin.vinehost");
            if (vineHost == null) {
                return null;
            }
            embed = "<iframe src=\"https://" + vineHost + "/v/" + id + "\"></iframe>";
        }
        if (embed != null) {
            boolean asVideo = kind.contains("asvideo");
            h.append(meta("og:type", asVideo ? "tumblr-feed:video" : "article"));
            if (!asVideo) {
                h.append(meta("og:image", img + "_frame1.jpg"));
            }
            h.append("</head><body>\n").append(embed).append("\n");
        } else if (kind.contains("videopost") || kind.contains("videolink")) {
            boolean post = kind.contains("videopost");
            h.append(meta("og:type", post ? "tumblr-feed:video" : "article"));
            if (post) {
                h.append(meta("og:image", kind.contains("elsewhere") ? "https://i.vimeocdn.com/video/" + id + ".jpg" : img + "_frame1.jpg"));
            }
            h.append("</head><body>\n");
            if (!kind.contains("nolink")) {
                h.append("<iframe src=\"").append(link).append("\"></iframe>\n");
            }
        } else if (kind.contains("ogvideo") || kind.contains("stream")) {
            h.append(meta("og:type", "article"));
            h.append(kind.contains("ogvideo") ? meta("og:video", "https://vt.tumblr.com/tumblr_" + id + ".mp4")
                    : "<meta property=\"twitter:player:stream\" content=\"https://vt.tumblr.com/tumblr_" + id + "_480.mp4\">\n");
            h.append("<meta name=\"twitter:image:src\" content=\"").append(img).append("_frame1.jpg\">\n</head><body>\n");
        } else {
            h.append(meta("og:type", "tumblr-feed:photo"));
            h.append(meta("og:image", img + "_1280.jpg"));
            h.append("</head><body>\n<img src=\"http://66.media.tumblr.com/").append(id).append("/tumblr_").append(id)
                    .append("_500.jpg\">\n");
        }
        return h.append("</body></html>\n").toString();
    }

    private String tumblrVideo(String id) {
        return head("Tumblr video " + id) + "</head><body>\n<video controls><source src=\"https://demo.tumblr.com/video_file/t:demo/"
                + id + "/tumblr_" + id + "/480\" type=\"video/mp4\"></video>\n</body></html>\n";
    }

    private String vimeo(String id) {
        String mp4 = "https://vod-progressive.akamaized.net/" + id + "/";
        StringBuilder h = head("Vimeo video " + id);
        h.append(meta("og:image", "https://i.vimeocdn.com/video/" + id + "_640.jpg"));
        h.append(meta("og:description", "Vimeo video " + id + " description"));
        h.append("</head><body>\n");
        if (id.toLowerCase().contains("noconfig")) {
            h.append("<video><source src=\"").append(mp4).append("540p.mp4\" type=\"video/mp4\"></video>\n");
        } else {
            h.append("<script>(function(e,a){var t={\"video\":{\"id\":\"").append(id).append("\"},\"request\":{\"files\":")
                    .append("{\"progressive\":[{\"quality\":\"360p\",\"url\":\"").append(mp4).append("360p.mp4\"},")
                    .append("{\"quality\":\"720p\",\"url\":\"").append(mp4).append("720p.mp4\"}]}}};if(!t.request){return}")
                    .append("e.config=t})(this,document);</script>\n");
        }
        return h.append("</body></html>\n").toString();
    }

    private String dailymotion(String id) {
        String mp4 = "https://s1.dmcdn.net/video/" + id + "/";
        StringBuilder h = head("Dailymotion video " + id);
        h.append(meta("og:image", "https://s1.dmcdn.net/thumb/" + id + ".jpg"));
        h.append(meta("og:description", "Dailymotion video " + id + " description"));
        h.append("</head><body>\n");
        if (id.toLowerCase().contains("noconfig")) {
            h.append("<video src=\"").append(mp4).append("480.mp4\"></video>\n");
        } else {
            h.append("<script>var config = {\"metadata\":{\"id\":\"").append(id).append("\",\"qualities\":{\"auto\":[{")
                    .append("\"type\":\"application/x-mpegURL\",\"url\":\"").append(mp4).append("manifest.m3u8\"}],")
                    .append("\"380\":[{\"type\":\"video/mp4\",\"url\":\"").append(mp4).append("380.mp4\"}],")
                    .append("\"720\":[{\"type\":\"video/mp4\",\"url\":\"").append(mp4).append("720.mp4\"}]}}};</script>\n");
        }
        return h.append("</body></html>\n").toString();
    }

    // the host is the one the request named; its media are served under /r/
    private String vine(String host, String id) {
        String media = "https:\\/\\/" + host + "\\/r\\/" + id;
        return head("Vine " + id) + "</head><body>\n<script type=\"application/ld+json\">{\"@type\":\"VideoObject\","
                + "\"thumbnailUrl\":\"" + media + ".jpg\",\"videoUrl\":\"" + media + ".mp4\",\"description\":\"Vine post "
                + id + "\"}</script>\n</body></html>\n";
    }

    // ---- Facebook ----

    private String facebookHome() {
        String v = "https://video.xx.fbcdn.net/v/", p = "https://scontent.xx.fbcdn.net/";
        StringBuilder h = head("Facebook");
        h.append("</head><body>\n<section>\n<div data-sigil=\"inlineVideo\" data-store='{\"videoID\":\"1\",\"src\":\"")
                .append(v).append("feed-1.mp4\"}'><img src=\"").append(p).append("feed-1.jpg\"></div>\n</section>\n")
                .append("<section>\n<div class=\"_i81\"><img src=\"").append(p).append("feed-2.jpg\"></div>\n</section>\n")
                .append("<section>\n<a href=\"#\"><i data-sigil=\"photo-image\" data-store='{\"imgsrc\":\"").append(p)
                .append("feed-3.jpg\"}'></i></a>\n</section>\n")
                .append("<section>\n<div><div class=\"_5s61\"><div class=\"_4o54\"><i style=\"background-image: url('")
                .append("https://external.xx.fbcdn.net/safe_image.php?url=https%3A%2F%2Fscontent.xx.fbcdn.net%2Ffeed-4.gif&amp;w=300")
                .append("')\"></i></div></div><a href=\"#\">GIF</a></div>\n</section>\n")
                .append("<video src=\"").append(v).append("feed-5.mp4\"></video>\n");
        for (String kind : new String[]{"direct", "hls", "hlsmedia", "page"}) {
            h.append("<a href=\"https://m.facebook.com/demo/videos/").append(kind).append("1/\">").append(kind).append(" video</a>\n");
        }
        return h.append("</body></html>\n").toString();
    }

    private String facebookVideo(String id, String kind) {
        String v = "https://video.xx.fbcdn.net/";
        StringBuilder h = head("Facebook video " + id).append("</head><body>\n");
        if (kind.contains("hlsmedia")) {
            h.append("<video src=\"").append(v).append("hls/").append(id).append("-720.m3u8\"></video>\n");
        } else if (kind.contains("hls")) {
            h.append("<video src=\"").append(v).append("hls/").append(id).append(".m3u8\"></video>\n");
        } else if (kind.contains("direct")) {
            h.append("<video src=\"").append(v).append("v/").append(id).append(".mp4\"></video>\n");
        } else {
            h.append("<video src=\"blob:https://m.facebook.com/").append(id).append("\"></video>\n")
                    .append("<script>var videoData = {\"sd_src\":\"").append(v).append("v/").append(id)
                    .append("_sd.mp4\",\"hd_src\":\"").append(v).append("v/").append(id).append("_hd.mp4\"};</script>\n");
        }
        return h.append("</body></html>\n").toString();
    }

    // ---- media ----

    private boolean media(HttpExchange ex, String scheme, String host, String path) throws IOException {
        // The size suffix is cut off and never read, so ":large", ":small" or no suffix all give
        // the same 64x48 picture from image(), whereas pbs.twimg.com returns the photo at the size
        // named.
        path = path.replaceFirst("(\\.(jpg|png)):[a-z]+$", "$1"); // pbs.twimg.com's ":large" sizes
        String ext = path.substring(path.lastIndexOf('/') + 1).replaceFirst("^[^.]*", "").toLowerCase();
        if (path.startsWith("/keek/thumbnail/")) {
            ext = ".jpg";
        }
        switch (ext.isEmpty() ? "" : ext.substring(ext.lastIndexOf('.'))) {
            case ".jpg":
            case ".jpeg":
                return bytes(ex, "image/jpeg", image(path, "jpg"));
            case ".png":
                return bytes(ex, "image/png", image(path, "png"));
            case ".gif":
                return bytes(ex, "image/gif", image(path, "gif"));
            case ".mp4":
                return bytes(ex, "video/mp4", mp4(path));
            case ".ts":
                return !path.contains("/gone/") && bytes(ex, "video/mp2t", ts(path));
            case ".vmap":
                String m3u8 = scheme + "://" + host + path.replace("/vmap/", "/pl/").replaceFirst("\\.vmap$", ".m3u8");
                return bytes(ex, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">\n"
                        + "<vmap:AdBreak breakType=\"linear\" timeOffset=\"start\"><vmap:Extensions><MediaFile>\n"
                        + m3u8 + "\n</MediaFile></vmap:Extensions></vmap:AdBreak>\n</vmap:VMAP>\n").getBytes(StandardCharsets.UTF_8));
            case ".m3u8":
                String base = scheme + "://" + host + path.substring(0, path.length() - 5);
                if (path.contains("/rel/")) {
                    base = base.substring(base.lastIndexOf('/') + 1);
                }
                StringBuilder pl = new StringBuilder("#EXTM3U\n");
                if (base.matches(".*-\\d+$")) {
                    pl.append("#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:3\n#EXT-X-MEDIA-SEQUENCE:0\n");
                    for (int i = 0; i < 2; i++) {
                        pl.append("#EXTINF:3.000,\n").append(base).append("-").append(i).append(".ts\n");
                    }
                    pl.append("#EXT-X-ENDLIST\n");
                } else {
                    pl.append("#EXT-X-STREAM-INF:BANDWIDTH=320000,RESOLUTION=640x360\n").append(base).append("-360.m3u8\n");
                    pl.append("#EXT-X-STREAM-INF:BANDWIDTH=832000,RESOLUTION=1280x720\n").append(base).append("-720.m3u8\n");
                }
                return bytes(ex, "application/x-mpegURL", pl.toString().getBytes(StandardCharsets.UTF_8));
            default:
                return false;
        }
    }

    // a 64x48 picture whose colours come from the address
    static byte[] image(String path, String format) throws IOException {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        int c = path.hashCode();
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                boolean inner = x >= 16 && x < 48 && y >= 12 && y < 36;
                img.setRGB(x, y, (inner ? ~c : c) & 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    // an ISO media "ftyp" box and a "free" box holding the address
    static byte[] mp4(String path) {
        byte[] text = path.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(32 + text.length);
        // Only a 24-byte ftyp box (4 size + 4 type + 4 brand + 4 version + 8 compatible brands)
        // and the free box are written. With no moov or mdat box there is no track and no sample,
        // so unlike a file from the real video hosts it parses as MP4 but cannot be played.
        b.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200)
                .put("isomiso2".getBytes(StandardCharsets.US_ASCII));
        b.putInt(8 + text.length).put("free".getBytes(StandardCharsets.US_ASCII)).put(text);
        return b.array();
    }

    // two 188-byte transport stream null packets, the first one carrying the address
    static byte[] ts(String path) {
        byte[] b = new byte[376];
        Arrays.fill(b, (byte) 0xff);
        byte[] text = path.getBytes(StandardCharsets.UTF_8);
        for (int p = 0; p < 2; p++) {
            b[p * 188] = 0x47;
            // Byte 1 set to 0x1f with byte 2 left at 0xff gives PID 0x1FFF, the MPEG-TS
            // null-packet PID. The segment therefore carries no PAT, no PMT and no audio or video
            // stream, unlike a real HLS segment, and a demuxer finds nothing to decode.
            b[p * 188 + 1] = 0x1f;
            b[p * 188 + 3] = (byte) (0x10 | p);
        }
        System.arraycopy(text, 0, b, 4, Math.min(text.length, 184));
        return b;
    }

    // ---- helpers ----

    private static StringBuilder head(String title) {
        return new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(title).append("</title>\n");
    }

    private static String meta(String property, String content) {
        return "<meta property=\"" + property + "\" content=\"" + content + "\">\n";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    private static boolean html(HttpExchange ex, String page) throws IOException {
        return page != null && bytes(ex, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body);
        return true;
    }

    private static boolean bytes(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        return true;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }
}
