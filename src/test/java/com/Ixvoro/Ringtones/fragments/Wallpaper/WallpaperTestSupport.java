package com.Ixvoro.Ringtones.fragments.Wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.Ixvoro.Ringtones.AppHarness;
import com.Ixvoro.Ringtones.R;
import com.Ixvoro.Ringtones.activities.MainActivity;
import com.Ixvoro.Ringtones.fragments.Wallpaper.adapter.TrendingImagesPaginationAdapter;
import com.Ixvoro.Ringtones.fragments.Wallpaper.entity.ImagesResult;
import com.Ixvoro.Ringtones.fragments.Wallpaper.ui.HomeFragment;
import com.Ixvoro.Ringtones.manager.Constant;
import com.Ixvoro.Ringtones.manager.FavoritesStorage;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The wallpaper section opened from MainActivity, the device parts Robolectric lacks (the
 * wallpaper service, the MediaStore) and the checks both wallpaper viewers share.
 */
@Config(shadows = WallpaperTestSupport.WallpaperServiceStandIn.class)
public abstract class WallpaperTestSupport extends AppHarness {

    /**
     * Both are null until openWallpapers runs; categoriesTab relies on that.
     */
    protected ActivityController<MainActivity> main;
    protected MainActivity activity;

    @Before
    public void deviceStandIns() {
        // screens is static, so without this it would carry bitmaps from one test into the next.
        WallpaperServiceStandIn.screens.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /** Starts the app and taps Wallpapers in the bottom bar; returns the Latest grid once loaded. */
    protected RecyclerView openWallpapers() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        activity.findViewById(R.id.button_wallpapers).performClick();
        idle();
        RecyclerView grid = fragment(HomeFragment.class).getView().findViewById(R.id.recycle_view_home_fragment);
        // More than two items means wallpapers arrived beyond the two header rows.
        waitUntil(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter().getItemCount() > 2);
        return grid;
    }

    /** Taps tab n of the section's tab bar and returns that tab's fragment. */
    protected <T extends Fragment> T tab(int n, Class<T> type) {
        ((ViewGroup) activity.findViewById(R.id.ntb_horizontal)).getChildAt(n).performClick();
        idle();
        return fragment(type);
    }

    protected <T extends Fragment> T fragment(Class<T> type) {
        // The section fragment sits in main_container and its tabs are its child fragments; the
        // first of the asked type is returned, otherwise an AssertionError is thrown.
        Fragment section = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        for (Fragment f : section.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    protected static List<ImagesResult> entries(RecyclerView latestGrid) {
        // Only the Latest grid uses TrendingImagesPaginationAdapter; this cast fails on other
        // grids.
        return ((TrendingImagesPaginationAdapter) latestGrid.getAdapter()).getImagesResults();
    }

    /** Taps the wallpaper at a Latest grid position; returns the viewer dialog's view. */
    protected View openViewer(RecyclerView latestGrid, int position) {
        row(latestGrid, position).findViewById(R.id.wallpaperimage).performClick();
        idle();
        // The viewer is found by its tag in HomeFragment's child manager; null means the tap
        // opened nothing.
        Fragment viewer = fragment(HomeFragment.class).getChildFragmentManager().findFragmentByTag("wallpaperViewScreen");
        assertNotNull(viewer);
        return viewer.getView();
    }

    protected static String title(View viewer) {
        return ((TextView) viewer.findViewById(R.id.imagenametv)).getText().toString();
    }

    /** Taps an item of the popup menu last opened in the activity's windows. */
    protected static void choose(Activity host, int itemId) {
        idle();
        // The newest view added to the window manager is taken as the popup; findList searches it
        // for the menu list.
        ShadowWindowManagerImpl windows = Shadow.extract(host.getWindowManager());
        List<View> views = windows.getViews();
        ListView menu = findList(views.get(views.size() - 1));
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Matches the menu item's id, so the item's place in the menu does not matter.
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    private static ListView findList(View view) {
        // Searches depth first, children before the view itself, and returns the first ListView
        // found or null if there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return view instanceof ListView ? (ListView) view : null;
    }

    protected static File downloadsDir() {
        // Saved wallpapers live under the app's external files directory, in the app folder and
        // then the wallpaper folder.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(""),
                Constant.appFolderName + File.separator + Constant.wallpaperFolderName);
    }

    protected static int savedFiles() {
        String[] names = downloadsDir().list();
        // list() returns null when the folder has not been created yet, which counts as zero
        // files.
        return names == null ? 0 : names.length;
    }

    protected static boolean isJpeg(InputStream in) throws IOException {
        try (InputStream stream = in) {
            // A JPEG starts with the bytes 0xFF 0xD8; the second byte is read only if the first
            // matches, and the given stream is closed either way.
            return stream.read() == 0xFF && stream.read() == 0xD8;
        }
    }

    /** The wallpaper's download count as the server reports it. */
    protected static int downloads(int id) {
        try (InputStream in = new URL(Constant.BASE_URL + "api/wallpaper/list").openStream()) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // For id 8 this matches {"id":8,...,"download":9 and captures 9; the comma after the
            // id keeps 8 from matching 80, and [^}]* keeps the search inside one object.
            Matcher m = Pattern.compile("\\{\"id\":" + id + ",[^}]*\"download\":(\\d+)").matcher(json);
            assertTrue(m.find());
            return Integer.parseInt(m.group(1));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Next activity the host started, waiting for the viewer's background download. */
    protected static Intent nextStarted(Activity host) {
        Intent[] started = new Intent[1];
        // The array carries the intent out of the lambda; polling stops at the first queued
        // intent, which getNextStartedActivity removes from the queue.
        waitUntil(() -> (started[0] = shadowOf(host).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Lock screen, home screen, then both, from the viewer's "set as" button; each puts a bitmap
     * on its screens only and counts a download of the wallpaper at the server.
     */
    protected static void setsTheScreens(View viewer, int id) {
        Map<Integer, Bitmap> screens = WallpaperServiceStandIn.screens;
        // Lock, home and both are three "set as" actions, so the count must grow by exactly 3.
        int count = downloads(id);
        setAs(viewer, R.id.layoutlock);
        waitUntil(() -> screens.containsKey(WallpaperManager.FLAG_LOCK));
        assertFalse(screens.containsKey(WallpaperManager.FLAG_SYSTEM));
        assertEquals("Wallpaper applied", ShadowToast.getTextOfLatestToast());
        Bitmap lock = screens.get(WallpaperManager.FLAG_LOCK);
        setAs(viewer, R.id.layoutwallpaper);
        waitUntil(() -> screens.containsKey(WallpaperManager.FLAG_SYSTEM));
        // Setting the home screen alone left the lock screen's bitmap untouched.
        assertSame(lock, screens.get(WallpaperManager.FLAG_LOCK));
        Bitmap home = screens.get(WallpaperManager.FLAG_SYSTEM);
        setAs(viewer, R.id.layoutboth);
        // "Both" must replace the bitmaps on both screens.
        waitUntil(() -> screens.get(WallpaperManager.FLAG_LOCK) != lock && screens.get(WallpaperManager.FLAG_SYSTEM) != home);
        waitUntil(() -> downloads(id) == count + 3);
    }

    private static void setAs(View viewer, int screen) {
        viewer.findViewById(R.id.setaswallpaper).performClick();
        // The "set as" button shows the three screen choices, which must be visible before one is
        // tapped.
        assertEquals(View.VISIBLE, viewer.findViewById(screen).getVisibility());
        viewer.findViewById(screen).performClick();
    }

    /**
     * Download saves a JPEG in the downloads folder; share and "set as" offer the image through
     * choosers; download and "set as" count at the server, share does not.
     */
    protected static void downloadsSharesAndSetsAs(View viewer, Activity host, int id) throws IOException {
        int count = downloads(id);
        int files = savedFiles();
        viewer.findViewById(R.id.downloadwallpaper).performClick();
        waitUntil(() -> savedFiles() == files + 1);
        // Every file in the folder, older ones included, must be a JPEG.
        for (File file : downloadsDir().listFiles()) {
            assertTrue(isJpeg(new FileInputStream(file)));
        }

        viewer.findViewById(R.id.menuiv).performClick();
        choose(host, R.id.menu_share);
        Intent share = nextStarted(host).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        // The shared image is read back through the content resolver, which MediaStoreStandIn
        // serves from memory.
        assertTrue(isJpeg(host.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM))));

        viewer.findViewById(R.id.menuiv).performClick();
        choose(host, R.id.menu_setas);
        Intent chooser = nextStarted(host);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertTrue(isJpeg(host.getContentResolver().openInputStream(setAs.getData())));
        // Download and "set as" count, share does not: count + 2.
        waitUntil(() -> downloads(id) == count + 2);
    }

    /** Adding to favourites twice stores the wallpaper once and says so the second time. */
    protected static void addsToFavouritesOnce(View viewer, Activity host, int id) {
        // The first add and the second add expect these two toasts in this order.
        for (String toast : new String[]{"Added to favorites", "Already in your collection"}) {
            viewer.findViewById(R.id.menuiv).performClick();
            choose(host, R.id.menu_add_fav);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        int stored = 0;
        for (ImagesResult favourite : new FavoritesStorage(host).loadFavoriteWallpaper()) {
            // Counts entries with the wallpaper's id; exactly one must be stored.
            stored += favourite.getId() == id ? 1 : 0;
        }
        assertEquals(1, stored);
    }

    /**
     * A premium wallpaper's download asks for the reward ad first; "watch" with no ad to show
     * still ends with the file saved and the download counted.
     */
    protected static void premiumDownloadAsksForTheAdFirst(View viewer, int id) {
        int count = downloads(id);
        int files = savedFiles();
        viewer.findViewById(R.id.downloadwallpaper).performClick();
        idle();
        Dialog reward = ShadowDialog.getLatestDialog();
        assertTrue(reward.isShowing());
        // While the reward dialog is up, nothing has been saved yet.
        assertEquals(files, savedFiles());
        reward.findViewById(R.id.text_view_watch_ads).performClick();
        waitUntil(() -> savedFiles() == files + 1);
        assertFalse(reward.isShowing());
        // The premium download counts once at the server, like any download.
        waitUntil(() -> downloads(id) == count + 1);
    }

    /**
     * The device's wallpaper service: keeps the bitmap set for each screen. (Robolectric's own
     * shadow of WallpaperManager cannot load at sdk 35: it names a class of sdk 36.)
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperServiceStandIn {

        /**
         * Keyed by FLAG_SYSTEM or FLAG_LOCK; static so the test reads what the app set.
         */
        static final Map<Integer, Bitmap> screens = new HashMap<>();

        @Implementation
        protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
            // which is a bitmask: FLAG_SYSTEM | FLAG_LOCK stores the same bitmap under both keys,
            // and one flag alone leaves the other screen's entry as it was.
            for (int screen : new int[]{WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK}) {
                if ((which & screen) != 0) {
                    screens.put(screen, fullImage);
                }
            }
            // Returns a nonzero id.
            return 1;
        }
    }

    /** The device's MediaStore: each inserted image is kept in memory to be written and read back. */
    public static class MediaStoreStandIn extends ContentProvider {

        /**
         * Counter behind the row ids; the first insert gets id 1.
         */
        private int next;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Each insert gets a new id; writes to its URI fill an in-memory buffer, and every
            // read opens a fresh stream over the bytes written so far, so an image written by the
            // app reads back whole.
            Uri item = ContentUris.withAppendedId(uri, ++next);
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
            resolver.registerOutputStream(item, image);
            resolver.registerInputStreamSupplier(item, () -> new ByteArrayInputStream(image.toByteArray()));
            return item;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Reports one row updated for any URI without changing anything.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Deletes nothing.
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Answers no queries.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // Reports a JPEG type for any URI.
            return "image/jpeg";
        }
    }
}
