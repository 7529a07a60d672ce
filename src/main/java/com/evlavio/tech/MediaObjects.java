/*
 * Holds the images, videos and text gathered for one post, as two string lists and a string, set
 * by the constructor and replaceable through setters. The getters return the stored list objects
 * themselves, so changes made through them show up here.
 */
package com.evlavio.tech;

import java.util.ArrayList;

public class MediaObjects {
    private ArrayList<String> imagelist, videolist;
    private String text;
    public MediaObjects(ArrayList<String> imagelist, ArrayList<String> videolist, String text){
        this.imagelist = imagelist;
        this.videolist = videolist;
        this.text = text;
    }

    public ArrayList<String> getImagelist() {
        return imagelist;
    }

    public String getText() {
        return text;
    }

    public ArrayList<String> getVideolist() {
        return videolist;
    }

    public void setImagelist(ArrayList<String> imagelist) {
        this.imagelist = imagelist;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setVideolist(ArrayList<String> videolist) {
        this.videolist = videolist;
    }
}
