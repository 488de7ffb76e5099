/*
 * Tests the Categories, Favourites and Downloads tabs and the two separate activities against the
 * stub server, on top of WallpaperTestSupport's main activity and helpers. categoriesTab and
 * openCategory reach a category grid and keep its activity controller in categoryScreen, so a test
 * can finish and destroy that screen. viewerActivity taps a grid cell and builds
 * WallpaperViewActivity from the intent the tap started. The wallpaper a viewer shows is read from
 * the static ImagesPaginationAdapter.mCardAdapter1 list at the ViewPager's current page, so those
 * reads depend on whichever adapter last filled that shared list. Favourites and downloads are
 * first created through the Latest viewer and then checked in their tabs.
 */
package com.Ixvoro.Ringtones.fragments.Wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.Ixvoro.Ringtones.R;
import com.Ixvoro.Ringtones.activities.CatWiseWallpaperActivity;
import com.Ixvoro.Ringtones.fragments.Wallpaper.adapter.ImagesPaginationAdapter;
import com.Ixvoro.Ringtones.fragments.Wallpaper.entity.ImagesResult;
import com.Ixvoro.Ringtones.fragments.Wallpaper.ui.CategoriesFragment;
import com.Ixvoro.Ringtones.fragments.Wallpaper.ui.DownloadFragment;
import com.Ixvoro.Ringtones.fragments.Wallpaper.ui.FavoriteFragment;
import com.Ixvoro.Ringtones.fragments.Wallpaper.ui.HomeFragment;
import com.Ixvoro.Ringtones.fragments.Wallpaper.ui.WallpaperViewActivity;
import com.Ixvoro.Ringtones.manager.FavoritesStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Categories, Favourites and Downloads tabs, CatWiseWallpaperActivity and
 * WallpaperViewActivity.
 */
public class WallpaperTabsTest extends WallpaperTestSupport {

    /** The category screen openCategory opened last. */
    private ActivityController<CatWiseWallpaperActivity> categoryScreen;

    @Test
    public void categoriesTabOpensACategoryWithOnlyItsWallpapersAndTheViewerOnTheTappedOne() {
        RecyclerView categories = categoriesTab();
        // Each category row shows its name followed by a count.
        assertEquals(Arrays.asList("Nature", "166"), texts(row(categories, 0)));
        assertEquals(Arrays.asList("Abstract", "227"), texts(row(categories, 1)));
        RecyclerView category = openCategory(categories, 0, "Nature");
        assertEquals(Arrays.asList("Stone", "Lake", "Moss", "Sunset", "Leaf", "Sand", "Ocean", "Sky", "Forest", "Green"),
                names(category));
        // Storage permission is withdrawn before the viewer is built, so its request for that
        // permission can be recorded.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WallpaperViewActivity viewer = viewerActivity(category, 5);
        assertEquals("Sand", shown(viewer).getImage_name());
        // A viewer opened from a category carries type 1; one opened from favourites carries 2, as
        // checked further down.
        assertEquals(1, viewer.getIntent().getIntExtra("type", 0));
        // storage refused for good: asked once, not again
        ShadowActivity.PermissionsRequest asked = shadowOf(viewer).getLastRequestedPermission();
        // Answering the request with a denial leaves the last recorded request the same object, so
        // no second request was made.
        viewer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(viewer).getLastRequestedPermission());
    }

    @Test
    public void categoryViewerSetsDownloadsSharesSetsAsAndAddsToFavourites() throws Exception {
        // Navy is at position 4 of Abstract; 16 is the id whose downloads the server counts for
        // it.
        WallpaperViewActivity viewer = viewerActivity(openCategory(categoriesTab(), 1, "Abstract"), 4);
        assertEquals("Navy", shown(viewer).getImage_name());
        View screen = viewer.findViewById(android.R.id.content);
        // Each helper reads the server's count at its own start, so running the three in a row on
        // one viewer keeps each expectation separate.
        setsTheScreens(screen, 16);
        downloadsSharesAndSetsAs(screen, viewer, 16);
        addsToFavouritesOnce(screen, viewer, 16);
    }

    @Test
    public void premiumWallpaperInTheCategoryViewerShowsTheRewardDialogFirst() {
        // Sunset is at position 3 of Nature; the server counts its downloads under id 7.
        WallpaperViewActivity viewer = viewerActivity(openCategory(categoriesTab(), 0, "Nature"), 3);
        assertEquals("Sunset", shown(viewer).getImage_name());
        premiumDownloadAsksForTheAdFirst(viewer.findViewById(android.R.id.content), 7);
    }

    @Test
    public void favouritesTabShowsTheStoredOnesAndRemovingOneDropsIt() {
        // a category opened and left first: its screen is gone when the favourite is tapped
        openCategory(categoriesTab(), 0, "Nature");
        // Pressing home finishes the category screen; the controller then takes it through pause,
        // stop and destroy, as the framework would.
        shadowOf(categoryScreen.get()).clickMenuItem(android.R.id.home);
        assertTrue(categoryScreen.get().isFinishing());
        categoryScreen.pause().stop().destroy();
        // The Latest tab is reached on the same main activity, so no new category screen is
        // created.
        RecyclerView latest = tab(0, HomeFragment.class).getView().findViewById(R.id.recycle_view_home_fragment);
        // Positions 2 and 3 are Black and Brown, the first two wallpapers.
        for (int position : new int[]{2, 3}) {
            View viewer = openViewer(latest, position);
            viewer.findViewById(R.id.menuiv).performClick();
            // The menu is looked up in the main activity's windows, since the viewer is a dialog
            // within that activity.
            choose(activity, R.id.menu_add_fav);
            viewer.findViewById(R.id.closeiv).performClick();
            idle();
        }
        // Favourites is tab 2 and reuses the downloads fragment's list id.
        RecyclerView favourites = tab(2, FavoriteFragment.class).getView().findViewById(R.id.recycle_view_download_fragment);
        assertEquals(Arrays.asList("Black", "Brown"), names(favourites));

        // Row 1 is Brown, the second favourite.
        row(favourites, 1).findViewById(R.id.wallpaperimage).performClick();
        Intent open = nextStarted(activity);
        assertEquals(2, open.getIntExtra("type", 0));
        // The main activity is paused and stopped while the viewer activity runs, and restarted
        // after it; the final check shows the restart brings the list up to date.
        main.pause().stop();
        ActivityController<WallpaperViewActivity> viewer = Robolectric.buildActivity(WallpaperViewActivity.class, open).setup();
        assertEquals("Brown", shown(viewer.get()).getImage_name());
        viewer.get().findViewById(R.id.menuiv).performClick();
        choose(viewer.get(), R.id.menu_remove_fav);
        // Removing a favourite closes the viewer.
        assertTrue(viewer.get().isFinishing());
        assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
        viewer.pause().stop().destroy();
        main.restart().start().resume();
        idle();
        assertEquals(Arrays.asList("Black"), names(favourites));
    }

    @Test
    public void downloadsTabListsTheSavedImagesAndSharesOpensAndDeletesThem() throws Exception {
        RecyclerView latest = openWallpapers();
        // Downloads Black and Brown, waiting for each file before closing the viewer.
        for (int position : new int[]{2, 3}) {
            View viewer = openViewer(latest, position);
            int files = savedFiles();
            viewer.findViewById(R.id.downloadwallpaper).performClick();
            waitUntil(() -> savedFiles() == files + 1);
            viewer.findViewById(R.id.closeiv).performClick();
            idle();
        }
        RecyclerView downloads = tab(3, DownloadFragment.class).getView().findViewById(R.id.recycle_view_download_fragment);
        // Two saved files give two rows.
        assertEquals(2, downloads.getAdapter().getItemCount());

        row(downloads, 1).findViewById(R.id.wallpaperimage).performClick();
        Intent view = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        File shown = new File(view.getData().getPath());
        // The viewed file lies directly in the downloads folder.
        assertEquals(downloadsDir(), shown.getParentFile());

        row(downloads, 1).findViewById(R.id.wallpaperShare).performClick();
        // Sharing goes through a chooser, whose EXTRA_INTENT holds the send intent.
        Intent share = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(shown), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(isJpeg(new FileInputStream(shown)));

        row(downloads, 1).findViewById(R.id.wallpaperDelete).performClick();
        // Delete first asks for confirmation; the file stays until the positive button is pressed.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertTrue(shown.exists());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(shown.exists());
        assertEquals(1, savedFiles());
        // The file, the folder count and the list all drop to one.
        assertEquals(1, downloads.getAdapter().getItemCount());
    }

    @Test
    public void everyCategoryGridPositionOpensTheViewerOnThatWallpaper() {
        RecyclerView category = openCategory(categoriesTab(), 1, "Abstract");
        for (int position = 0; position < category.getAdapter().getItemCount(); position++) {
            ImagesResult tapped = ((ImagesPaginationAdapter) category.getAdapter()).getItem(position);
            row(category, position).findViewById(R.id.wallpaperimage).performClick();
            // The started viewer carries a position in the shared list; the check is that the
            // entry there has the tapped wallpaper's id.
            int page = nextStarted((Activity) category.getContext()).getIntExtra("position", -1);
            assertEquals(tapped.getId(), ImagesPaginationAdapter.mCardAdapter1.mData.get(page).getId());
        }
    }

    @Test
    public void favouritesAreMatchedByIdAcrossLists() throws Exception {
        // Moss added from the Latest viewer, then downloaded there, so the server's copy differs
        RecyclerView latest = openWallpapers();
        // Position 14 is Moss, the 13th wallpaper.
        View viewer = openViewer(latest, 14);
        assertEquals("Moss", title(viewer));
        viewer.findViewById(R.id.menuiv).performClick();
        choose(activity, R.id.menu_add_fav);
        int files = savedFiles();
        viewer.findViewById(R.id.downloadwallpaper).performClick();
        // Also waits for the server's count for id 8 to reach 9, so the category list loaded next
        // has a different count than the stored favourite.
        waitUntil(() -> savedFiles() == files + 1 && downloads(8) == 9);
        viewer.findViewById(R.id.closeiv).performClick();

        WallpaperViewActivity category = viewerActivity(openCategory(categoriesTab(), 0, "Nature"), 2);
        // The category viewer shows the server's fresh record with 9 downloads, unlike the copy
        // saved to favourites earlier.
        assertEquals(9, shown(category).getDownload());
        category.findViewById(R.id.menuiv).performClick();
        choose(category, R.id.menu_add_fav);
        // The second add is refused even though the two records differ in their download counts,
        // and storage still holds one favourite.
        assertEquals("Already in your collection", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new FavoritesStorage(activity).loadFavoriteWallpaper().size());
    }

    /** The Categories tab's list, the app started first unless it is open. */
    private RecyclerView categoriesTab() {
        // activity is null when this test has not started the app yet.
        if (activity == null) {
            openWallpapers();
        }
        RecyclerView list = tab(1, CategoriesFragment.class).getView().findViewById(R.id.recycle_view_categories_fragment);
        // The stub catalogue holds two categories, so the wait ends once both are listed.
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        return list;
    }

    /** Taps the category at row; checks the activity it opens and returns its grid once loaded. */
    private RecyclerView openCategory(RecyclerView list, int row, String name) {
        assertEquals(name, texts(row(list, row)).get(0));
        row(list, row).findViewById(R.id.card_view_item_category).performClick();
        // The controller is kept so a test can later finish and destroy this screen.
        categoryScreen = Robolectric.buildActivity(CatWiseWallpaperActivity.class, nextStarted(activity)).setup();
        assertEquals(name, categoryScreen.get().getSupportActionBar().getTitle());
        RecyclerView grid = categoryScreen.get().findViewById(R.id.recycle_view_category);
        waitUntil(() -> grid.getAdapter().getItemCount() > 0);
        // Every loaded wallpaper must belong to the tapped category.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            assertEquals(name, ((ImagesPaginationAdapter) grid.getAdapter()).getItem(i).getCategory_name());
        }
        return grid;
    }

    private static WallpaperViewActivity viewerActivity(RecyclerView grid, int position) {
        row(grid, position).findViewById(R.id.wallpaperimage).performClick();
        // The activity is built from the intent that the grid's own activity started.
        return Robolectric.buildActivity(WallpaperViewActivity.class,
                nextStarted((Activity) grid.getContext())).setup().get();
    }

    /** The wallpaper on the viewer's current page. */
    private static ImagesResult shown(WallpaperViewActivity viewer) {
        ViewPager pages = viewer.findViewById(R.id.viewPager1);
        // The list is static and shared, so it reflects whichever adapter filled it last.
        return ImagesPaginationAdapter.mCardAdapter1.mData.get(pages.getCurrentItem());
    }

    private static List<String> names(RecyclerView imagesGrid) {
        List<String> names = new ArrayList<>();
        // Reads the adapter's movieResults list directly, in order.
        for (ImagesResult result : ((ImagesPaginationAdapter) imagesGrid.getAdapter()).movieResults) {
            names.add(result.getImage_name());
        }
        return names;
    }
}
