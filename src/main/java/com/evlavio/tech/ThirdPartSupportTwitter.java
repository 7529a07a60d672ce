package com.evlavio.tech;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Address of the third-party download page that tweetapi reads when the tweet page has no mp4. */
public class ThirdPartSupportTwitter {

    /** The download page for tweetUrl; builds the address only, no network. */
    public static String savedeo(String tweetUrl) {
        try {
            return "https://savedeo.com/download?url=" + URLEncoder.encode(tweetUrl == null ? "" : tweetUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "https://savedeo.com/download?url=";
        }
    }
}
