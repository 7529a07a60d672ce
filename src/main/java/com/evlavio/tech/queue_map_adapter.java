/*
 * Holds one queue entry's url and title, plus either a numeric id or an original url, depending on
 * which constructor built it. The field the chosen constructor skips keeps its default of 0 or
 * null, and no setter changes any field afterwards.
 */
package com.evlavio.tech;

public class queue_map_adapter {
    private int id;
    private String url,original_url;
    private String title;
    public queue_map_adapter(int id, String url, String title) {
        this.id = id;
        this.url = url;
        this.title = title;
    }

    public queue_map_adapter(String url, String title,String original_url) {
        this.url = url;
        this.title = title;
        this.original_url=original_url;
    }

    public int getId() {
        return id;
    }

    public String getOriginal_url() {
        return original_url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
