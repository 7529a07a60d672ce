package com.evlavio.tech;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a tweet's media from the public syndication JSON. tweetapi falls back to the tweet page
 * when this throws or finds no video.
 */
public class TwitterAPI {

    /** The decimal id after /status/ or /statuses/, or "" when the link has none. */
    public static String getTweetId(String url) {
        if (url == null) {
            return "";
        }
        Matcher m = Pattern.compile("/status(?:es)?/(\\d+)").matcher(url);
        return m.find() ? m.group(1) : "";
    }

    /** One MediaObjects with the photos, the mp4 variants and the text of tweet id. */
    public ArrayList<MediaObjects> twitter(String id) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://cdn.syndication.twimg.com/tweet-result?id=" + id).openConnection();
        StringBuilder buffer = new StringBuilder();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line).append("\n");
            }
            reader.close();
        } finally {
            connection.disconnect();
        }

        JSONObject tweet = new JSONObject(buffer.toString());
        ArrayList<String> images = new ArrayList<>();
        ArrayList<String> videos = new ArrayList<>();

        JSONArray photos = tweet.optJSONArray("photos");
        if (photos != null) {
            for (int i = 0; i < photos.length(); i++) {
                String u = photos.getJSONObject(i).optString("url");
                if (!u.isEmpty()) {
                    images.add(u);
                }
            }
        }

        // Only the mp4 variants are kept; the stream playlists are skipped.
        JSONObject video = tweet.optJSONObject("video");
        if (video != null && video.optJSONArray("variants") != null) {
            JSONArray variants = video.getJSONArray("variants");
            for (int i = 0; i < variants.length(); i++) {
                JSONObject v = variants.getJSONObject(i);
                if (v.optString("type").equals("video/mp4") && !v.optString("src").isEmpty()) {
                    videos.add(v.optString("src"));
                }
            }
        }

        ArrayList<MediaObjects> result = new ArrayList<>();
        result.add(new MediaObjects(images, videos, tweet.optString("text")));
        return result;
    }
}
