package com.Ixvoro.Ringtones.fragments.Wallpaper.adapter;

/**
 * One saved file of the wallpaper downloads list, as DownloadAdapter reads it.
 */
public class arrayAdapter {

    private final String filePath;

    public arrayAdapter(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
