package com.Ixvoro.Ringtones.fragments.Wallpaper;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

/**
 * The viewer dialog opened from the Latest grid: its actions on the wallpaper shown.
 */
public class WallpaperViewerTest extends WallpaperTestSupport {

    @Test
    public void viewerSetsTheWallpaperOnHomeLockAndBothScreens() {
        View viewer = openViewer(openWallpapers(), 2);
        assertEquals("Black", title(viewer));
        setsTheScreens(viewer, 20);
    }

    @Test
    public void viewerDownloadsSharesSetsAsAndAddsToFavourites() throws Exception {
        View viewer = openViewer(openWallpapers(), 3);
        assertEquals("Brown", title(viewer));
        downloadsSharesAndSetsAs(viewer, activity, 19);
        addsToFavouritesOnce(viewer, activity, 19);
    }

    @Test
    public void premiumWallpaperShowsTheRewardDialogAndDownloadsAfterWatch() {
        RecyclerView grid = openWallpapers();
        // Sunset, the 14th newest, is premium
        View viewer = openViewer(grid, 15);
        assertEquals("Sunset", title(viewer));
        premiumDownloadAsksForTheAdFirst(viewer, 7);
    }
}
