/*
 * Tests the ringtone lists that MainActivity and CategoryActivity load from the stub server, whose
 * fixed data sets the names and counts asserted. On the Latest list, positions 0 and 1 hold the
 * categories row and the filter row, so ringtone names start at position 2; the first load yields
 * 17 adapter items and the next page adds five, making 22. Loads answer asynchronously, so each
 * step that triggers one waits on the adapter count or a view's visibility before asserting.
 */
package com.Ixvoro.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.Ixvoro.Ringtones.activities.CategoryActivity;
import com.Ixvoro.Ringtones.api.apiClient;
import com.Ixvoro.Ringtones.fragments.Ringtone.RingtoneViewScreen;
import com.Ixvoro.Ringtones.fragments.Ringtone.ui.CategoriesFragment;
import com.Ixvoro.Ringtones.fragments.Ringtone.ui.DownloadFragment;
import com.Ixvoro.Ringtones.fragments.Ringtone.ui.FavoriteFragment;
import com.Ixvoro.Ringtones.fragments.Ringtone.ui.HomeFragment;
import com.Ixvoro.Ringtones.manager.DownloadStorage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/**
 * The Latest, Categories, Favourites and Downloads tabs and CategoryActivity, from MainActivity
 * against the stub server.
 */
public class RingtoneListsTest extends RingtoneTestSupport {

    @Test
    public void latestTabShowsTheCategoriesRowTheFilterRowAndTheNewestRingtones() {
        RecyclerView list = startOnLatest();

        RecyclerView categories = (RecyclerView) row(list, 0);
        // The categories row is itself a RecyclerView, so texts reads its names and row indexes
        // into it.
        assertEquals(List.of("Electronic", "Classic"), texts(categories));
        click(row(categories, 1));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), intent.getComponent().getClassName());
        // The tapped category's name reaches CategoryActivity as the title extra.
        assertEquals("Classic", intent.getStringExtra("title"));
        View filter = row(list, 1);
        assertTrue(filter.findViewById(R.id.text_view_filter_latest).isSelected());
        assertEquals(List.of("Dawn", "Bloop", "Rise", "Hum", "Tick"), names(list, 2, 7));
        // 17 items: the two header rows plus the first page of ringtones.
        assertEquals(17, list.getAdapter().getItemCount());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageAndStopsAtTheLast() {
        RecyclerView list = startOnLatest();
        // Fetched once before scrolling so the later check reads the same footer view.
        View loadMore = in(HomeFragment.class, R.id.relative_layout_load_more);

        scrollToEnd(list);
        // Reaching the end requests page two, which appends five ringtones at positions 17 to 21.
        waitUntil(() -> list.getAdapter().getItemCount() == 22);
        assertEquals(List.of("Buzz", "Pulse", "Harp", "Chime", "Bell"), names(list, 17, 22));

        scrollToEnd(list);
        // After the last page, another scroll to the end shows no loading footer and, once idled,
        // adds nothing.
        assertEquals(View.GONE, loadMore.getVisibility());
        idle();
        assertEquals(22, list.getAdapter().getItemCount());
    }

    @Test
    public void pullToRefreshReloadsFromTheFirstPage() {
        RecyclerView list = startOnLatest();
        scrollToEnd(list);
        waitUntil(() -> list.getAdapter().getItemCount() == 22);
        // Scrolled back to the top, where a pull refreshes rather than scrolling the list.
        list.scrollToPosition(0);
        idle();

        pull(in(HomeFragment.class, R.id.swipe_refreshl_home_fragment));
        // Refresh drops the second page: the count falls back to 17 with Dawn first again.
        waitUntil(() -> list.getAdapter().getItemCount() == 17);
        assertEquals(List.of("Dawn"), names(list, 2, 3));
        assertFalse(((SwipeRefreshLayout) in(HomeFragment.class, R.id.swipe_refreshl_home_fragment)).isRefreshing());

        scrollToEnd(list);
        // Paging reaches page two again after the refresh, showing the page count starts over.
        waitUntil(() -> list.getAdapter().getItemCount() == 22);
    }

    @Test
    public void withTheServerDownTheErrorViewShowsAndTryAgainReloadsOnceItIsBack() {
        // The port is kept because the base URL set in startServer names it; restarting on the
        // same port lets the retried request reach the server.
        int port = server.getPort();
        server.stop();
        app = startApp();
        View error = in(HomeFragment.class, R.id.linear_layout_page_error);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);

        server.start(port);
        in(HomeFragment.class, R.id.button_try_again).performClick();
        RecyclerView list = in(HomeFragment.class, R.id.recycle_view_home_fragment);
        // Try again reloads the first page: the list returns with 17 items and the error view
        // hides.
        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 17);
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void anEmptyAnswerShowsTheEmptyView() throws Exception {
        // The empty answer is set before the app starts, so the very first load comes back with no
        // ringtones.
        serve(List.of());
        app = startApp();
        View empty = in(HomeFragment.class, R.id.image_view_empty);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, in(HomeFragment.class, R.id.recycle_view_home_fragment).getVisibility());
    }

    @Test
    public void changingTheFilterReloadsFromPageOneInTheFiltersOrder() {
        RecyclerView list = startOnLatest();
        scrollToEnd(list);
        waitUntil(() -> list.getAdapter().getItemCount() == 22);
        list.scrollToPosition(0);
        idle();

        // Picking the popular filter discards both loaded pages and loads page one again in that
        // filter's order.
        row(list, 1).findViewById(R.id.text_view_filter_popular).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 17);
        assertEquals(List.of("Siren", "Pulse", "Rise", "Morning", "Tick"), names(list, 2, 7));
        assertTrue(row(list, 1).findViewById(R.id.text_view_filter_popular).isSelected());

        scrollToEnd(list);
        waitUntil(() -> list.getAdapter().getItemCount() == 22);
        // Page two in this order ends with Echo, Hum and Sweep at positions 19 to 21.
        assertEquals(List.of("Echo", "Hum", "Sweep"), names(list, 19, 22));
    }

    @Test
    public void aRowPlaysItsPreviewAndStops() {
        RecyclerView list = startOnLatest();
        HomeFragment home = tabFragment(HomeFragment.class);

        // The play button starts the preview from the ringtone's URL on the stub server.
        row(list, 2).findViewById(R.id.image_view_item_ringtone_play).performClick();
        assertEquals(url("20_dawn.mp3"), playing(home));
        waitUntil(() -> row(list, 2).findViewById(R.id.image_view_item_ringtone_stop).getVisibility() == View.VISIBLE);
        assertTrue(player(home).getPlayWhenReady());

        click(row(list, 2).findViewById(R.id.image_view_item_ringtone_stop));
        // Stopping returns the player to idle, not just paused, and the row swaps back to its play
        // button.
        assertEquals(com.google.android.exoplayer2.Player.STATE_IDLE, player(home).getPlaybackState());
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.image_view_item_ringtone_play).getVisibility());

        // Leaving the section releases the tabs' players, which ends their playback threads.
        List<Thread> threads = List.of(player(home).getPlaybackLooper().getThread(),
                player(tabFragment(FavoriteFragment.class)).getPlaybackLooper().getThread(),
                player(tabFragment(DownloadFragment.class)).getPlaybackLooper().getThread());
        click(app.findViewById(R.id.button_wallpapers));
        waitUntil(() -> threads.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void tappingARowOpensTheViewerOnItAndNextAndPreviousMoveThroughTheList() {
        RecyclerView list = startOnLatest();

        // Position 3 is the second ringtone, Bloop; the viewer moves through the same list, so two
        // steps back from Rise reach Dawn at position 2.
        RingtoneViewScreen viewer = open(app, list, 3);
        assertEquals("Bloop", title(viewer));
        tap(viewer, R.id.iv_pn_next_btn);
        assertEquals("Rise", title(viewer));
        tap(viewer, R.id.iv_pn_prev_btn);
        tap(viewer, R.id.iv_pn_prev_btn);
        assertEquals("Dawn", title(viewer));
    }

    @Test
    public void categoriesTabOpensACategoryListingOnlyItsRingtonesWhichPlayAndOpenTheViewer() {
        startOnLatest();
        // Back to Latest and to Categories again before the first answer is in: two loads run.
        for (int index : new int[]{1, 0, 1}) {
            ((ViewGroup) app.findViewById(R.id.ntb_horizontal)).getChildAt(index).performClick();
        }
        RecyclerView categories = in(CategoriesFragment.class, R.id.recycle_view_categories_fragment);
        // With two loads in flight, a non-empty adapter alone could be seen before the second load
        // ends; waiting for OkHttp's dispatcher to have no running calls makes the count of 2 show
        // the loads did not stack their results.
        okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) apiClient.getClient().callFactory()).dispatcher();
        waitUntil(() -> calls.runningCallsCount() == 0 && categories.getAdapter().getItemCount() > 0);
        assertEquals(2, categories.getAdapter().getItemCount());
        // This tab lists Classic before Electronic, so position 1 below is Electronic.
        assertEquals("Classic", texts(row(categories, 0)).get(0));

        row(categories, 1).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Robolectric only records the started intent, so the category activity is built from it
        // by hand.
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        assertEquals("Electronic", category.getSupportActionBar().getTitle());
        RecyclerView list = category.findViewById(R.id.recycle_view_category);
        waitUntil(() -> list.getAdapter().getItemCount() > 0);
        // Only Electronic's ringtones, in the order the server returns them.
        assertEquals(List.of("Bloop", "Rise", "Tick", "Zap", "Glide", "Sweep", "Siren", "Beep", "Buzz", "Pulse"),
                names(list));

        row(list, 0).findViewById(R.id.image_view_item_ringtone_play).performClick();
        assertEquals(url("19_bloop.mp3"), playing(category));
        // The category list opens the viewer like the Latest list does; position 1 is Rise.
        assertEquals("Rise", title(open(category, list, 1)));
    }

    @Test
    public void favouritesTabShowsANewFavouriteAndOpensTheViewerOnTheTappedOne() {
        RecyclerView latest = startOnLatest();
        // The Favourites tab is opened first, so its list already exists and must update live as
        // favourites are added.
        tab(2);
        RecyclerView favourites = in(FavoriteFragment.class, R.id.recycle_view_download_fragment);
        assertEquals(View.VISIBLE, in(FavoriteFragment.class, R.id.image_view_empty).getVisibility());

        // Each favourite is added from a viewer opened on Latest, and the tab keeps them in the
        // order added.
        menu(open(app, latest, 2), R.id.menu_add_fav);
        assertEquals(List.of("Dawn"), names(favourites));
        menu(open(app, latest, 3), R.id.menu_add_fav);
        assertEquals(List.of("Dawn", "Bloop"), names(favourites));

        assertEquals("Dawn", title(open(app, favourites, 0)));
    }

    @Test
    public void downloadsTabDropsARingtoneWhoseFileWasDeletedAndOpensTheViewerOnTheTappedOne() {
        grant(true);
        RecyclerView latest = startOnLatest();
        RingtoneViewScreen viewer = open(app, latest, 2);
        // Downloads Dawn, Bloop and Rise in turn; each wait sees i stored entries before the
        // viewer moves on, so one download finishes before the next starts.
        for (int i = 1; i <= 3; i++) {
            menu(viewer, R.id.menu_download);
            // A final copy of i, since the lambda cannot capture the changing loop variable.
            int stored = i;
            waitUntil(() -> new DownloadStorage(app).loadRingtone() != null && new DownloadStorage(app).loadRingtone().size() == stored);
            tap(viewer, R.id.iv_pn_next_btn);
        }
        // Deleting Bloop's file outside the app leaves its stored entry in place; the tab opened
        // afterwards lists only Dawn and Rise.
        assertTrue(ringtoneFile("Bloop").delete());

        tab(3);
        RecyclerView downloads = in(DownloadFragment.class, R.id.recycle_view_download_fragment);
        assertEquals(List.of("Dawn", "Rise"), names(downloads));
        assertEquals("Dawn", title(open(app, downloads, 0)));
    }
}
