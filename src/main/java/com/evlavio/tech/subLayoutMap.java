package com.evlavio.tech;

import android.graphics.drawable.Drawable;

/**
 * One card of the home list: the id subLayoutClass switches on, its icon, title and card colour.
 */
class subLayoutMap {

    private int id;
    private Drawable icon;
    private String title;
    private int color;

    subLayoutMap(int id, Drawable icon, String title, int color) {
        this.id = id;
        this.icon = icon;
        this.title = title;
        this.color = color;
    }

    public int getId() {
        return this.id;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public String getTitle() {
        return this.title;
    }

    public int getColor() {
        return this.color;
    }
}
