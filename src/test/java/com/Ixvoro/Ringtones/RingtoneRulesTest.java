/*
 * Robolectric tests of the rules behind the Ringtones section. Each test starts MainActivity
 * against the stub server and drives it through the inherited helpers: tapping list rows to open a
 * RingtoneViewScreen, picking its menu items, switching tabs, and waiting on toasts or list
 * counts. Some tests skip the server and write straight into FavoritesStorage or DownloadStorage,
 * then read the tab lists back. The AnsweringScanner shadow makes every media scan answer on a
 * later main-looper turn, never with a uri.
 */
package com.Ixvoro.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.Ixvoro.Ringtones.fragments.Ringtone.RingtoneViewScreen;
import com.Ixvoro.Ringtones.fragments.Ringtone.entity.Ringtone;
import com.Ixvoro.Ringtones.fragments.Ringtone.ui.DownloadFragment;
import com.Ixvoro.Ringtones.fragments.Ringtone.ui.FavoriteFragment;
import com.Ixvoro.Ringtones.fragments.Ringtone.ui.HomeFragment;
import com.Ixvoro.Ringtones.manager.DownloadStorage;
import com.Ixvoro.Ringtones.manager.FavoritesStorage;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules the Ringtones section's jobs rest on.
 */
@Config(shadows = RingtoneTestSupport.AnsweringScanner.class)
public class RingtoneRulesTest extends RingtoneTestSupport {

    /**
     * Builds a Ringtone with only its id, name and local path set, for tests that put entries into
     * storage without the server.
     */
    private static Ringtone ringtone(int id, String name, String local) {
        Ringtone ringtone = new Ringtone();
        ringtone.setId(id);
        ringtone.setRingtone_name(name);
        ringtone.setLocal(local);
        return ringtone;
    }

    private List<Ringtone> downloads() {
        // A null load is read as an empty list, so size() and isEmpty() checks work before
        // anything is stored.
        List<Ringtone> list = new DownloadStorage(app).loadRingtone();
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * The first page holds 15 ringtones (17 rows with the category and filter rows, as
     * StartAppTest shows). So 30 ringtones fill exactly two pages, and only an empty third answer
     * can tell the list it is at the end.
     */
    @Test
    public void pagingEndsAfterAnEmptyPageWhenTheCatalogueFillsWholePages() throws Exception {
        List<String> lines = new ArrayList<>(List.of("rcat\t1\tClassic\trcat_classic.jpg"));
        for (int id = 1; id <= 30; id++) {
            // Every ringtone points at 01_bell.mp3, the one audio file that serve() copies into
            // its data folder.
            lines.add("ringtone\t" + id + "\t1\tTone " + id + "\t01_bell.mp3\tfalse\t0");
        }
        serve(lines);
        RecyclerView list = startOnLatest();
        View loadMore = in(HomeFragment.class, R.id.relative_layout_load_more);

        // The first scroll to the end loads page two: 2 header rows + 30 ringtones = 32.
        scrollToEnd(list);
        waitUntil(() -> list.getAdapter().getItemCount() == 32);
        // The next scroll asks for page three. The load-more footer shows at once, before the
        // reply, and hides when the empty page comes back.
        scrollToEnd(list);
        assertEquals(View.VISIBLE, loadMore.getVisibility());
        waitUntil(() -> loadMore.getVisibility() == View.GONE);

        // After the empty page, a further scroll neither shows the footer nor adds rows.
        scrollToEnd(list);
        assertEquals(View.GONE, loadMore.getVisibility());
        assertEquals(32, list.getAdapter().getItemCount());
    }

    @Test
    public void aFailedDownloadClosesTheProgressDialog() {
        grant(true);
        RecyclerView list = startOnLatest();
        // Row 2 is Dawn, the first ringtone after the two header rows. The server stops only once
        // the viewer is open, so the failure hits the download request itself.
        RingtoneViewScreen viewer = open(app, list, 2);
        server.stop();

        menu(viewer, R.id.menu_download);
        // The error toast marks the failed request as finished. After it, the dialog held in the
        // viewer's pd field must be closed and no Dawn file left behind.
        waitUntil(() -> app.getString(R.string.error_server).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((ProgressDialog) field(viewer, "pd")).isShowing());
        assertFalse(ringtoneFile("Dawn").exists());
    }

    @Test
    public void storageKeysReachTheirListeners() throws Exception {
        // There is no wait for the first page here, since everything this test checks is written
        // locally.
        app = startApp();
        tab(2);
        // Written while the Favorites tab is already on screen. Hum appearing without reopening
        // the tab means the list follows the storage as it changes.
        new FavoritesStorage(app).storeFavoriteRingtone(List.of(ringtone(17, "Hum", "")));
        RecyclerView favourites = in(FavoriteFragment.class, R.id.recycle_view_download_fragment);
        assertEquals(List.of("Hum"), names(favourites));

        tab(3);
        // The entry's local path names a real file filled with the server's 16_tick.mp3 bytes.
        File file = new File(app.getExternalFilesDir(""), "Tick.mp3");
        Files.write(file.toPath(), serverFile("16_tick.mp3"));
        new DownloadStorage(app).storeRingtone(List.of(ringtone(16, "Tick", file.getPath())));
        // Leaving for tab 0 and returning to tab 3 shows the Downloads list after the write.
        tab(0);
        tab(3);
        RecyclerView downloads = in(DownloadFragment.class, R.id.recycle_view_download_fragment);
        assertEquals(List.of("Tick"), names(downloads));
    }

    @Test
    public void alreadyAddedIsPerRingtoneAndADownloadedEntryIsNotDownloadedAgain() {
        grant(true);
        RecyclerView list = startOnLatest();
        RingtoneViewScreen viewer = open(app, list, 2);

        // Favourite the open ringtone, step to the next one with the next button, and favourite
        // that too. Because it is a different ringtone, the toast says Added rather than Already,
        // and two entries are stored.
        menu(viewer, R.id.menu_add_fav);
        tap(viewer, R.id.iv_pn_next_btn);
        menu(viewer, R.id.menu_add_fav);
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(2, new FavoritesStorage(app).loadFavoriteRingtone().size());

        // Downloading the same ringtone twice gives the Added toast both times, yet the stored
        // list keeps a single entry.
        for (int i = 0; i < 2; i++) {
            // Clearing the toast makes waitUntil wait for this round's toast rather than see the
            // previous one.
            ShadowToast.reset();
            menu(viewer, R.id.menu_download);
            waitUntil(() -> "Added to downloads".equals(ShadowToast.getTextOfLatestToast()));
        }
        assertEquals(1, downloads().size());

        tab(3);
        RecyclerView downloaded = in(DownloadFragment.class, R.id.recycle_view_download_fragment);
        // Download in a viewer opened from the Downloads tab is refused with Already in your
        // collection, and nothing is added.
        menu(open(app, downloaded, 0), R.id.menu_download);
        assertEquals("Already in your collection", ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloads().size());
    }

    @Test
    public void anEmptyLocalPathMeansTheDefaultFileAndAStoredOneIsUsedAsItIs() throws Exception {
        FakeMediaStore store = FakeMediaStore.install();
        grant(true);
        RecyclerView list = startOnLatest();

        menu(open(app, list, 2), R.id.menu_download);
        waitUntil(() -> !downloads().isEmpty());
        // The downloaded entry stores the default file's absolute path under
        // RingtonesWallpapers/Ringtones as its local path.
        assertEquals(ringtoneFile("Dawn").getAbsolutePath(), downloads().get(0).getLocal());

        File mine = new File(app.getExternalFilesDir(""), "mine.mp3");
        Files.write(mine.toPath(), serverFile("16_tick.mp3"));
        // A stored Bloop whose local path is mine.mp3, which holds Tick's bytes. A fresh fetch of
        // Bloop would show in the bytes or as a default Bloop file.
        new DownloadStorage(app).storeRingtone(List.of(ringtone(19, "Bloop", mine.getPath())));
        tab(3);
        RecyclerView downloaded = in(DownloadFragment.class, R.id.recycle_view_download_fragment);
        tap(open(app, downloaded, 0), R.id.setringtone);

        // The store row behind the new default ringtone has Bloop's name but mine.mp3's bytes, and
        // no default Bloop file exists. So the stored path was used as it is.
        android.net.Uri row = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertEquals("Bloop", store.row(row).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertArrayEquals(serverFile("16_tick.mp3"), Files.readAllBytes(store.file(row).toPath()));
        assertFalse(ringtoneFile("Bloop").exists());
    }

    @Test
    public void aPremiumActionWaitsForTheRewardAndOneRewardUnlocksOneAction() throws Exception {
        grant(true);
        RecyclerView list = startOnLatest();
        // Row 14 is Beep, a premium ringtone; its server download count is read under id 8.
        RingtoneViewScreen viewer = open(app, list, 14);
        int count = serverCount(8);

        // Setting the ringtone opens the reward dialog. Back closes it and cancels the action: no
        // default is set and the count is unchanged.
        tap(viewer, R.id.setringtone);
        Dialog reward = ShadowDialog.getLatestDialog();
        reward.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(reward.isShowing());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(count, serverCount(8));

        // Download asks again with a new dialog, and choosing to watch the ad lets the download
        // finish as Beep.
        menu(viewer, R.id.menu_download);
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(reward, second);
        click(second.findViewById(R.id.text_view_watch_ads));
        waitUntil(() -> !downloads().isEmpty());
        assertEquals("Beep", downloads().get(0).getRingtone_name());

        // That reward is spent, so the alarm tap opens yet another dialog. Across the download and
        // this blocked tap, the count rose by exactly one.
        tap(viewer, R.id.setalarm);
        assertNotSame(second, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(count + 1, serverCount(8));
    }
}
