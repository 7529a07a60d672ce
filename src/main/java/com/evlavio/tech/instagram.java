/*
 * Talks to the story endpoints over HttpURLConnection and parses the answers with org.json. login
 * posts the credentials and takes the session from the Set-Cookie headers. getUserList and
 * getUserData go through get, which sends sessionID and userID as a Cookie header, so login or
 * setUserID and setSessionID must run first. Each parse fills a new local list and copies it into
 * the shared list only after the whole answer has parsed, so a failure partway through leaves the
 * old contents in place.
 */
package com.evlavio.tech;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the story feature. Everything is static: the signed-in session, the accounts of the
 * reels tray (userList) and the story items of one account (userResults). The network methods
 * block, so they are called from the callers' AsyncTasks.
 */
public class instagram {

    /**
     * Sent as the User-Agent on the login POST and on every GET.
     */
    static final String USER_AGENT = "Instagram 10.26.0 Android (23/6.0.1; 640dpi; 1440x2560; samsung; SM-G930F; herolte; samsungexynos8890; en_US)";

    // Session of the signed-in account. login() fills all of them; userlist and getaway set the
    // two ids from the preferences.
    static String userID = "";
    static String sessionID = "";
    /**
     * Every cookie pair from the login answer, joined by "; ", for example "csrftoken=a;
     * sessionid=b".
     */
    static String cookies = "";
    /**
     * Value of the csrftoken cookie from login, or "" if the answer set none.
     */
    static String csrf = "";
    /**
     * Taken from logged_in_user, or the typed name when that object or field is missing.
     */
    static String username = "";

    // The adapters keep these list objects, so they are refilled in place, never replaced.
    public static ArrayList<usermap> userList = new ArrayList<>();
    /**
     * Holds one account's items at a time; each successful getUserData replaces the whole
     * contents.
     */
    public static ArrayList<usermapdata> userResults = new ArrayList<>();

    public static void setUserID(String id) {
        userID = id;
    }

    public static void setSessionID(String id) {
        sessionID = id;
    }

    /**
     * Reads the reels tray at url into userList. False on any failure, and userList then keeps
     * what it had.
     */
    public static boolean getUserList(String url) {
        // Any exception turns into false: a non-200 status thrown by get, a body that is not JSON,
        // or a tray entry without user or pk.
        try {
            JSONObject response = new JSONObject(get(url));
            // optString gives "" for a missing status, so an answer without one also fails.
            if (!"ok".equals(response.optString("status"))) {
                return false;
            }
            JSONArray tray = response.getJSONArray("tray");
            ArrayList<usermap> list = new ArrayList<>();
            // Accounts keep the order they have in the tray.
            for (int i = 0; i < tray.length(); i++) {
                JSONObject user = tray.getJSONObject(i).getJSONObject("user");
                list.add(new usermap(user.getString("pk"), user.optString("username"),
                        user.optString("full_name"), user.optString("profile_pic_url"),
                        user.optBoolean("is_verified")));
            }
            // Runs only after every entry parsed, so a failure never leaves a half-filled list.
            userList.clear();
            userList.addAll(list);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the story items of the account id into userResults. An account without a story gives
     * true and an empty list.
     */
    public static boolean getUserData(String id) {
        try {
            // The id becomes part of the path: id 123 asks for .../feed/user/123/reel_media/.
            JSONObject response = new JSONObject(get("https://i.instagram.com/api/v1/feed/user/" + id + "/reel_media/"));
            if (!"ok".equals(response.optString("status"))) {
                return false;
            }
            String name = "";
            // The username is read once from the top-level user object and copied into every item;
            // it stays "" when the answer has no user object.
            if (response.optJSONObject("user") != null) {
                name = response.getJSONObject("user").optString("username");
            }
            ArrayList<usermapdata> list = new ArrayList<>();
            // A missing items array counts as an account with no story: the list is empty and the
            // result is true.
            JSONArray items = response.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // Uses the first candidate. An item without image_versions2 or candidates
                    // throws, so the whole call returns false and the items already parsed are
                    // dropped.
                    String picture = item.getJSONObject("image_versions2").getJSONArray("candidates")
                            .getJSONObject(0).optString("url");
                    // media_type 2 is a video; its first version is the one downloaded.
                    boolean isVideo = item.optInt("media_type") == 2;
                    String video = "";
                    if (isVideo) {
                        video = item.getJSONArray("video_versions").getJSONObject(0).optString("url");
                    }
                    list.add(new usermapdata(name, picture, video, isVideo));
                }
            }
            // The list is cleared and refilled in place, so adapters holding it see the new items.
            userResults.clear();
            userResults.addAll(list);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Signs in. Returns null on success, with userID, sessionID, cookies, csrf and username set
     * from the answer; otherwise returns the message to show.
     */
    public static String login(String user, String password) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("https://i.instagram.com/api/v1/accounts/login/").openConnection();
            connection.setRequestMethod("POST");
            // Both waits are in milliseconds, so 15 seconds each.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // URL-encoded so that '&' or '=' in a password cannot split the form: "a&b" is sent as
            // "a%26b".
            wr.writeBytes("username=" + URLEncoder.encode(user, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8"));
            wr.flush();
            wr.close();

            int status = connection.getResponseCode();
            // For status 400 and above, getInputStream throws, and the server's JSON message is on
            // the error stream, so that stream is read instead.
            String body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            JSONObject response;
            try {
                response = new JSONObject(body);
            } catch (Exception e) {
                return "Login failed (HTTP " + status + "). please try again!";
            }
            if (status != HttpURLConnection.HTTP_OK || !"ok".equals(response.optString("status"))) {
                // Shows the server's own message when it gives one, and a generic text otherwise.
                return response.optString("message", "Login failed. please try again!");
            }

            String newSession = "";
            String newUser = "";
            String newCsrf = "";
            StringBuilder jar = new StringBuilder();
            // The status line appears under a null key, and header names ignore case, so both
            // cases are dealt with before the match.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) {
                    continue;
                }
                for (String cookie : header.getValue()) {
                    // "name=value; Path=/; ..." keeps only name=value.
                    String pair = cookie.split(";")[0].trim();
                    int eq = pair.indexOf('=');
                    // eq is -1 when there is no '=' and 0 when the name is empty; both pairs are
                    // skipped.
                    if (eq < 1) {
                        continue;
                    }
                    String name = pair.substring(0, eq);
                    String value = pair.substring(eq + 1);
                    if (name.equals("sessionid")) {
                        newSession = value;
                    } else if (name.equals("ds_user_id")) {
                        newUser = value;
                    } else if (name.equals("csrftoken")) {
                        newCsrf = value;
                    }
                    // Pairs are joined with "; ", the usual Cookie header format.
                    if (jar.length() > 0) {
                        jar.append("; ");
                    }
                    jar.append(pair);
                }
            }
            // A 200 "ok" answer without a sessionid cookie still fails, and none of the static
            // fields change.
            if (newSession.isEmpty()) {
                return "Login failed. please try again!";
            }
            JSONObject logged = response.optJSONObject("logged_in_user");
            // Falls back to the pk of logged_in_user when no ds_user_id cookie came.
            if (newUser.isEmpty() && logged != null) {
                newUser = logged.optString("pk");
            }
            // The session fields are assigned only here, after every check, so a failed login
            // keeps the previous session.
            sessionID = newSession;
            userID = newUser;
            csrf = newCsrf;
            cookies = jar.toString();
            username = logged != null ? logged.optString("username", user) : user;
            return null;
        } catch (IOException e) {
            return "Network error. please check your connection and try again!";
        } finally {
            // connection is null only when opening it threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // GET with the session cookie; anything but 200 throws.
    private static String get(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Built from the static fields when the call is made, so it always sends the current
            // session.
            connection.setRequestProperty("Cookie", "sessionid=" + sessionID + "; ds_user_id=" + userID);
            int status = connection.getResponseCode();
            // Throws before any body is read, so callers see a non-200 status as an exception and
            // never as a JSON answer.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            return read(connection.getInputStream());
        } finally {
            // Disconnects on success and on a throw alike.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream() can return null when there is no error body, and that becomes "" here.
        if (in == null) {
            return "";
        }
        StringBuilder buffer = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            // Lines are joined again with "\n", which does not change how the JSON parses.
            buffer.append(line).append("\n");
        }
        reader.close();
        return buffer.toString();
    }

    /** One account of the reels tray. */
    public static class usermap {
        /**
         * The id comes from the required "pk" field; the other strings are "" when the tray entry
         * lacks them.
         */
        private String id, username, fullname, profile_pic;
        private boolean verify;

        /**
         * Package-private, so only code in this package can create one.
         */
        usermap(String id, String username, String fullname, String profile_pic, boolean verify) {
            this.id = id;
            this.username = username;
            this.fullname = fullname;
            this.profile_pic = profile_pic;
            this.verify = verify;
        }

        public String getId() {
            return id;
        }

        public String getUsername() {
            return username;
        }

        public String getFullname() {
            return fullname;
        }

        public String getProfile_pic() {
            return profile_pic;
        }

        public boolean getVerify() {
            return verify;
        }
    }

    /** One story item: its picture, and for a video also the video address. */
    public static class usermapdata {
        private String username, picture, video;
        /**
         * isVideo is true for media_type 2, and video stays "" for pictures.
         */
        private boolean isVideo;

        usermapdata(String username, String picture, String video, boolean isVideo) {
            this.username = username;
            this.picture = picture;
            this.video = video;
            this.isVideo = isVideo;
        }

        public String getUsername() {
            return username;
        }

        public String getPicture() {
            return picture;
        }

        public String getVideo() {
            return video;
        }

        public boolean getIsVideo() {
            return isVideo;
        }
    }
}
