/*
 * Gson model of one ringtone category as the server sends it, read only through getters. The
 * ringtone categories call in apiRest returns a list of these, and RingtoneAdapter gives them to
 * its category row.
 */
package com.Ixvoro.Ringtones.fragments.Ringtone.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Category {
    @Expose
    @SerializedName("category_id")
    private String category_id;

    @Expose
    @SerializedName("category_name")
    private String category_name;

    @Expose
    @SerializedName("cat_image")
    private String cat_image;

    /**
     * The value is kept as a string; CategoryAdapter parses it as a whole number.
     */
    @Expose
    @SerializedName("download")
    private String download;

    public String getCategory_id() {
        return category_id;
    }

    public String getCategory_name() {
        return category_name;
    }

    public String getCat_image() {
        return cat_image;
    }

    public String getDownload() {
        return download;
    }
}
