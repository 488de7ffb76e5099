/*
 * Drives the wallpaper section's Latest tab against the stub server through the inherited helpers.
 * Each test opens the app with openWallpapers, reads the grid's rows and its adapter's entries,
 * acts by clicks, scrolls or raw touch events, and waits for the loads to settle. A next page is
 * requested by scrolling past the end of the grid, so loadSecondPage and scrollBackToTheEnd set up
 * that scroll. One test stops the shared server and restarts it on the same port to reach the
 * error view. Another replaces the server with one built from a temporary catalogue and points
 * Constant's base URL at it.
 */
package com.Ixvoro.Ringtones.fragments.Wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.Ixvoro.Ringtones.R;
import com.Ixvoro.Ringtones.activities.CatWiseWallpaperActivity;
import com.Ixvoro.Ringtones.fragments.Wallpaper.entity.ImagesResult;
import com.Ixvoro.Ringtones.fragments.Wallpaper.ui.HomeFragment;
import com.Ixvoro.Ringtones.manager.Constant;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Latest tab: its rows, paging, reloads and the viewer opened from its grid.
 */
public class WallpaperLatestTabTest extends WallpaperTestSupport {

    /**
     * Gives each test a fresh directory, removed afterwards; only the short-catalogue test writes
     * its server data here.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void latestTabShowsCategoriesFiltersAndAThreeColumnGridThatPagesToTheEnd() {
        RecyclerView grid = openWallpapers();
        // Row 0 is the category strip and row 1 the filter bar, so wallpapers start at adapter
        // position 2, as every position used below assumes.
        assertEquals(Arrays.asList("Abstract", "Nature"), texts(row(grid, 0)));
        assertTrue(row(grid, 1).findViewById(R.id.text_view_filter_latest).isSelected());
        // newest first, 15 a page, then an ad row
        assertEquals(Arrays.asList("Black", "Brown", "Lime", "Orange", "Navy", "Teal", "Pink", "Gold",
                "Purple", "Red", "Stone", "Lake", "Moss", "Sunset", "Leaf"), names(entries(grid)));
        // Two header rows plus 15 wallpapers fill positions 0 to 16, so position 17 is the ad row,
        // of view type 4; names() keeps only type 1, so the ad is absent from the list above.
        assertEquals(4, entries(grid).get(17).getViewType());
        View first = row(grid, 2);
        // Positions 2, 3 and 4 share one row and 5 starts the next, which shows three columns with
        // the third reaching the grid's right edge.
        View third = grid.findViewHolderForAdapterPosition(4).itemView;
        View fourth = grid.findViewHolderForAdapterPosition(5).itemView;
        assertEquals(first.getTop(), third.getTop());
        assertEquals(grid.getWidth(), third.getRight());
        assertEquals(first.getLeft(), fourth.getLeft());
        assertEquals(first.getBottom(), fourth.getTop());
        // Sunset is premium
        assertEquals(View.VISIBLE, row(grid, 15).findViewById(R.id.iv_premium).getVisibility());
        assertEquals(View.INVISIBLE, row(grid, 14).findViewById(R.id.iv_premium).getVisibility());

        // Page two adds five wallpapers, which continue the name list at indexes 15 to 19.
        loadSecondPage(grid);
        assertEquals(Arrays.asList("Sand", "Ocean", "Sky", "Forest", "Green"), names(entries(grid)).subList(15, 20));

        ((RecyclerView) row(grid, 0)).getChildAt(0).findViewById(R.id.card_view_item_category).performClick();
        // The activity is built from the intent the click started, so its title shows which
        // category that intent carried.
        CatWiseWallpaperActivity category = Robolectric.buildActivity(CatWiseWallpaperActivity.class,
                nextStarted(activity)).setup().get();
        assertEquals("Abstract", category.getSupportActionBar().getTitle());
    }

    @Test
    public void pullToRefreshReloadsPageOneAndTryAgainRecoversFromTheErrorView() {
        RecyclerView grid = openWallpapers();
        View home = fragment(HomeFragment.class).getView();
        loadSecondPage(grid);
        // Row 0 is reached before each pull, matching pullToRefresh's drag from the top of the
        // list.
        row(grid, 0);
        pullToRefresh(home.findViewById(R.id.swipe_refreshl_home_fragment));
        // A refresh keeps only page one: 2 headers + 15 wallpapers + 1 ad row = 18 entries.
        waitUntil(() -> grid.getVisibility() == View.VISIBLE && entries(grid).size() == 18);
        loadSecondPage(grid);
        row(grid, 0);

        // The port is kept so the restarted server answers at the address the app's base URL
        // already names.
        int port = server.getPort();
        server.stop();
        pullToRefresh(home.findViewById(R.id.swipe_refreshl_home_fragment));
        View error = home.findViewById(R.id.linear_layout_page_error);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        // While the error view shows, the grid is hidden.
        assertEquals(View.GONE, grid.getVisibility());

        server.start(port);
        home.findViewById(R.id.button_try_again).performClick();
        waitUntil(() -> grid.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, error.getVisibility());
        // Try again reloads page one from the newest wallpaper, giving the same 18 entries as a
        // first load.
        assertEquals("Black", names(entries(grid)).get(0));
        assertEquals(18, entries(grid).size());
    }

    @Test
    public void changingTheFilterReloadsFromPageOne() {
        RecyclerView grid = openWallpapers();
        loadSecondPage(grid);
        // Holds the start and count of the last range-removed notification.
        int[] removed = new int[2];
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int start, int count) {
                removed[0] = start;
                removed[1] = count;
            }
        });
        row(grid, 1).findViewById(R.id.text_view_filter_popular).performClick();
        // the two header rows stay, the 21 rows after them go
        assertArrayEquals(new int[]{2, 21}, removed);
        waitUntil(() -> entries(grid).size() == 18);
        // most downloaded first
        assertEquals(Arrays.asList("Orange", "Purple", "Sunset", "Black", "Sky"), names(entries(grid)).subList(0, 5));
        assertTrue(row(grid, 1).findViewById(R.id.text_view_filter_popular).isSelected());
        // The popular order still puts the ad row after 15 wallpapers, at position 17.
        assertEquals(4, entries(grid).get(17).getViewType());
        loadSecondPage(grid);
        // Index 19 is the fifth wallpaper of the popular order's second page (15 + 4).
        assertEquals("Stone", names(entries(grid)).get(19));
    }

    @Test
    public void tappingAWallpaperOpensTheViewerOnItAndSwipingToTheEndLoadsTheNextPage() {
        RecyclerView grid = openWallpapers();
        // Position 2 is the first wallpaper, Black; close checks that title before closing.
        close(openViewer(grid, 2), "Black");
        // Position 6 is the fifth wallpaper, Navy.
        View viewer = openViewer(grid, 6);
        assertEquals("Navy", title(viewer));
        RecyclerView pages = viewer.findViewById(R.id.viewPager1);
        // The pager's 18 pages match the grid's 18 entries at this point.
        assertEquals(18, pages.getAdapter().getItemCount());
        // Reaching the last page, 17, loads the next page, which grows the pager to 25 and the
        // grid to 23 entries.
        pages.smoothScrollToPosition(17);
        waitUntil(() -> pages.getAdapter().getItemCount() == 25);
        assertEquals(23, entries(grid).size());
        pages.smoothScrollToPosition(24);
        // Page 24 is the last page, showing Green, the last wallpaper of page two.
        waitUntil(() -> title(viewer).equals("Green"));
        close(viewer, "Green");
        // past the ad row after the first 15
        close(openViewer(grid, 18), "Sand");
    }

    @Test
    public void everyLatestGridPositionOpensTheViewerOnThatWallpaper() {
        RecyclerView grid = openWallpapers();
        loadSecondPage(grid);
        // The entries are read again on each pass, since the grid holds 23 entries after two
        // pages.
        for (int position = 0; position < entries(grid).size(); position++) {
            ImagesResult entry = entries(grid).get(position);
            // Header and ad rows are skipped; only type 1 rows are wallpapers.
            if (entry.getViewType() == 1) {
                close(openViewer(grid, position), entry.getImage_name());
            }
        }
    }

    @Test
    public void pagingStopsAfterAShortPageAndAfterAnEmptyPage() throws Exception {
        RecyclerView grid = openWallpapers();
        loadSecondPage(grid);
        scrollBackToTheEnd(grid);
        // Page two held only 5 wallpapers, so a new scroll to the end requests nothing and the bar
        // stays hidden.
        assertEquals(View.GONE, loadMore().getVisibility());

        // 15 wallpapers: the second page comes back empty
        Path data = temp.newFolder().toPath();
        // Every catalogue line names this one copied image, so all fifteen wallpapers point at a
        // real JPEG.
        Path images = Files.createDirectory(data.resolve("images"));
        Files.copy(Paths.get("stubs/server/data/images/w01_green.jpg"), images.resolve("w01_green.jpg"));
        // One category line followed by fifteen wallpaper lines named W1 to W15, all with the same
        // image, so page one is exactly full.
        StringBuilder catalogue = new StringBuilder("wcat\t1\tNature\tw01_green.jpg\n");
        for (int id = 1; id <= 15; id++) {
            catalogue.append("wallpaper\t").append(id).append("\t1\tW").append(id).append("\tw01_green.jpg\tfalse\t0\n");
        }
        Files.write(data.resolve("catalogue.tsv"), catalogue.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        // The new server's port is read back and the base URL pointed at it, so the app loads this
        // catalogue.
        server = new StubServer(data.toFile()).start(0);
        Constant.setBaseUrl("http://127.0.0.1:" + server.getPort() + "/");
        // A new MainActivity loads page one from the new server: all 15 wallpapers.
        RecyclerView full = openWallpapers();
        full.scrollBy(0, 10000);
        // The bar appears as soon as the second page is requested, before the empty reply arrives.
        assertEquals(View.VISIBLE, loadMore().getVisibility());
        waitUntil(() -> loadMore().getVisibility() == View.GONE);
        // The empty page adds nothing: still 2 headers + 15 + 1 ad row = 18.
        assertEquals(18, entries(full).size());
        scrollBackToTheEnd(full);
        // After an empty page, another scroll to the end requests no further page either.
        assertEquals(View.GONE, loadMore().getVisibility());
    }

    /** Scrolls from the top to the end of the first page, which loads the second. */
    private static void loadSecondPage(RecyclerView grid) {
        // The scroll starts from row 0; 10000 pixels goes past the end of page one, and the wait
        // is for 18 + 5 = 23 entries.
        row(grid, 0);
        grid.scrollBy(0, 10000);
        waitUntil(() -> entries(grid).size() == 23);
    }

    /** The loading bar, shown from the moment a next page is requested. */
    private View loadMore() {
        return fragment(HomeFragment.class).getView().findViewById(R.id.relative_layout_load_more);
    }

    /** Scrolls up a little and back down to the end: a new scroll at the end of the list. */
    private static void scrollBackToTheEnd(RecyclerView grid) {
        // Moving up first makes the following long scroll a new one that ends at the bottom.
        grid.scrollBy(0, -300);
        grid.scrollBy(0, 10000);
    }

    private static void close(View viewer, String title) {
        // The title is checked while the viewer is still open.
        assertEquals(title, title(viewer));
        viewer.findViewById(R.id.closeiv).performClick();
        // Lets the close finish before the test's next step.
        idle();
    }

    private static List<String> names(List<ImagesResult> entries) {
        List<String> names = new ArrayList<>();
        for (ImagesResult entry : entries) {
            // Type 1 marks a wallpaper; headers and ad rows are left out.
            if (entry.getViewType() == 1) {
                names.add(entry.getImage_name());
            }
        }
        return names;
    }

    /**
     * Drags down from the top of the list, as a finger pulling to refresh. Robolectric plays the
     * spinner's animation but never calls the view's onAnimationEnd, which a display's frame
     * would and on which the layout starts the refresh; so that call is made here.
     */
    private static void pullToRefresh(ViewGroup layout) {
        // All events share down time t, and their event times grow with y, so the drag unfolds
        // over 500 ms.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // Down at y = 10, then ten moves in 40-pixel steps to y = 400, then up at 400.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 400; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 400, 0));
        idle();
        // Only children whose shadows recorded an animation get the call, so the list inside the
        // layout is left alone.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (!((ShadowView) Shadow.extract(child)).getAnimations().isEmpty()) {
                ReflectionHelpers.callInstanceMethod(child, "onAnimationEnd");
            }
        }
    }
}
