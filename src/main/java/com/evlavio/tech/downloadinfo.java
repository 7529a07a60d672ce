package com.evlavio.tech;

/** One video source found by faceapi: its address, its title and the post it came from. */
public class downloadinfo {
    private String url, title, original_url;

    public downloadinfo(String url, String title, String original_url) {
        this.url = url != null ? url : "";
        this.title = title != null ? title : "";
        this.original_url = original_url != null ? original_url : "";
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getOriginal_url() {
        return original_url;
    }
}
