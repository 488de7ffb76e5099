/*
 * One category that Gson parses from server JSON, mapping id, category_name, image and download by
 * their serialized names. It has getters only, so its values come solely from parsing.
 */
package com.Ixvoro.Ringtones.fragments.Wallpaper.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CategoryResult {
    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("category_name")
    private String category_name;

    /**
     * A file name on the server; the adapters prepend Constant.image_url.
     */
    @Expose
    @SerializedName("image")
    private String image;

    /**
     * Held as a string here, unlike the numeric download field of ImagesResult.
     */
    @Expose
    @SerializedName("download")
    private String download;

    public int getId() {
        return id;
    }

    public String getCategory_name() {
        return category_name;
    }

    public String getImage() {
        return image;
    }

    public String getDownload() {
        return download;
    }
}
