/*
 * Robolectric tests that check the wallpaper viewer dialog through helpers and an activity field
 * inherited from WallpaperTestSupport. Each test opens the wallpaper grid and opens the viewer at
 * an adapter position. It asserts the title the viewer shows, then passes the viewer to a helper
 * that checks a group of actions.
 */
package com.Ixvoro.Ringtones.fragments.Wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The viewer dialog opened from the Latest grid: its actions on the wallpaper shown.
 */
public class WallpaperViewerTest extends WallpaperTestSupport {

    @Test
    public void viewerSetsTheWallpaperOnHomeLockAndBothScreens() {
        RecyclerView grid = openWallpapers();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View viewer = openViewer(grid, 2);
        assertEquals("Black", title(viewer));
        // storage refused for good: asked once, not again
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The refusal goes back through the activity's own result handler.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // assertSame compares identity, so any new permission request made while handling the
        // refusal would replace the last request and fail this check, even one for the same
        // permission.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        // Storage is still refused here, so the screen-setting actions are checked without that
        // permission.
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
