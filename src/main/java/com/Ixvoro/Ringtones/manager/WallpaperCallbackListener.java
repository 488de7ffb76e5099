/*
 * A single callback that hands the implementer an item's position.
 */
package com.Ixvoro.Ringtones.manager;

public interface WallpaperCallbackListener {

    void onWallpaperClick(int position);
}
