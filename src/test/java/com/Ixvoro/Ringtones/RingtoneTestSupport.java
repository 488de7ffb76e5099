package com.Ixvoro.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.Ixvoro.Ringtones.activities.MainActivity;
import com.Ixvoro.Ringtones.fragments.Ringtone.RingtoneViewScreen;
import com.Ixvoro.Ringtones.manager.Constant;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/**
 * Shared steps of the Ringtones section tests, and the device parts Robolectric lacks: a media
 * scanner that answers, and a MediaStore and a contacts provider.
 */
public abstract class RingtoneTestSupport extends AppHarness {

    protected MainActivity app;

    /** Starts the app and waits for the Latest tab's first page. */
    protected RecyclerView startOnLatest() {
        app = startApp();
        RecyclerView list = app.findViewById(R.id.recycle_view_home_fragment);
        waitUntil(() -> list.getAdapter().getItemCount() > 2);
        return list;
    }

    /** Taps tab index of the section's tab bar. */
    protected void tab(int index) {
        click(((ViewGroup) app.findViewById(R.id.ntb_horizontal)).getChildAt(index));
    }

    protected <T extends Fragment> T tabFragment(Class<T> type) {
        Fragment main = app.getSupportFragmentManager().findFragmentById(R.id.main_container);
        for (Fragment fragment : main.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The view id in the page of a tab (the tabs' layouts share ids). */
    protected <T extends View> T in(Class<? extends Fragment> tab, int id) {
        return tabFragment(tab).getView().findViewById(id);
    }

    /** Scrolls the list from its top down as far as it goes. */
    protected static void scrollToEnd(RecyclerView list) {
        row(list, 0);
        list.scrollBy(0, 1000000);
    }

    /**
     * Pull to refresh. The layout calls its listener when its spinner animation ends on a drawn
     * frame, which Robolectric does not draw, so the listener is called as that frame would.
     */
    protected static void pull(SwipeRefreshLayout layout) {
        layout.setRefreshing(true);
        SwipeRefreshLayout.OnRefreshListener listener = field(layout, "mListener");
        listener.onRefresh();
    }

    protected static List<String> names(RecyclerView list, int from, int to) {
        List<String> names = new ArrayList<>();
        for (int i = from; i < to; i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.text_view_item_ringtone_title)).getText().toString());
        }
        return names;
    }

    protected static List<String> names(RecyclerView list) {
        return names(list, 0, list.getAdapter().getItemCount());
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    /** Taps row position and returns the viewer it opens. */
    protected static RingtoneViewScreen open(FragmentActivity activity, RecyclerView list, int position) {
        click(row(list, position));
        return (RingtoneViewScreen) activity.getSupportFragmentManager().findFragmentByTag("RingtoneViewScreen");
    }

    protected static String title(RingtoneViewScreen viewer) {
        return ((TextView) viewer.getView().findViewById(R.id.tv_panel_song_name)).getText().toString();
    }

    protected static void tap(Fragment fragment, int id) {
        click(fragment.getView().findViewById(id));
    }

    /** Opens the viewer's menu and picks item, as a tap on that line of the popup does. */
    protected static void menu(RingtoneViewScreen viewer, int item) {
        tap(viewer, R.id.iv_pn_menu_btn);
        PopupMenu popup = field(viewer, "popup");
        popup.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** The player a fragment or activity shares with its rows. */
    protected static SimpleExoPlayer player(Object owner) {
        return field(owner, "player");
    }

    protected static String playing(Object owner) {
        return player(owner).getCurrentMediaItem().playbackProperties.uri.toString();
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The storage and contacts permissions, and the user's "modify system settings" switch for the
     * app (the write-settings app op).
     */
    protected static void grant(boolean writeSettings) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_CONTACTS);
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), context.getPackageName(), writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
    }

    protected String url(String file) {
        return "http://127.0.0.1:" + server.getPort() + "/ringtones/" + file;
    }

    /** The server's download count of ringtone id. */
    protected int serverCount(int id) throws IOException {
        try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/api/ringtone/list").openStream()) {
            Matcher m = Pattern.compile("\\{\"id\":" + id + ",[^}]*\"Download\":\"(\\d+)\"")
                    .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            m.find();
            return Integer.parseInt(m.group(1));
        }
    }

    /** Where the viewer puts a ringtone: <external dir>/<appFolderName>/<ringtoneFolderName>/<name>.mp3. */
    protected static File ringtoneFile(String name) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(""), "RingtonesWallpapers/Ringtones/" + name + ".mp3");
    }

    protected static byte[] serverFile(String file) throws IOException {
        return Files.readAllBytes(new File("stubs/server/data/ringtones/" + file).toPath());
    }

    /** Points the app at a server of its own on these catalogue lines, with 01_bell.mp3 and rcat_classic.jpg. */
    protected void serve(List<String> lines) throws IOException {
        File dir = Files.createTempDirectory("ringtone-data").toFile();
        for (String file : List.of("ringtones/01_bell.mp3", "images/rcat_classic.jpg")) {
            new File(dir, file).getParentFile().mkdir();
            Files.copy(new File("stubs/server/data", file).toPath(), new File(dir, file).toPath());
        }
        Files.write(new File(dir, "catalogue.tsv").toPath(), lines);
        server.stop();
        server = new StubServer(dir).start(0);
        Constant.setBaseUrl("http://127.0.0.1:" + server.getPort() + "/");
    }

    /**
     * The system's media scanner: it answers later, not within the call, and files in the app's
     * own folder are not indexed, so no uri.
     */
    @Implements(MediaScannerConnection.class)
    public static class AnsweringScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            new Handler(Looper.getMainLooper()).post(() -> {
                for (String path : paths) {
                    callback.onScanCompleted(path, null);
                }
            });
        }
    }

    /** MediaStore's audio table: rows of values, each with a file for its bytes. */
    public static class FakeMediaStore extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        /** Also under "0@media": RingtoneManager adds the user id, which the system strips. */
        static FakeMediaStore install() {
            FakeMediaStore store = Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
            ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, store);
            return store;
        }

        ContentValues row(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        File file(Uri uri) {
            return new File(getContext().getCacheDir(), "media" + ContentUris.parseId(uri));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            row(uri).putAll(values);
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    /** The contacts provider holding one contact, id 7, "Ann". */
    public static class FakeContacts extends ContentProvider {
        final ContentValues ann = new ContentValues();

        static FakeContacts install() {
            return Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        }

        @Override
        public boolean onCreate() {
            ann.put(ContactsContract.Contacts._ID, "7");
            ann.put(ContactsContract.Contacts.DISPLAY_NAME, "Ann");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : projection) {
                row.add(ann.get(column));
            }
            return uri.getLastPathSegment().equals("7") ? cursor : null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Permission Denial: writing contacts requires WRITE_CONTACTS");
            }
            if (!uri.getLastPathSegment().equals("7")) {
                return 0;
            }
            ann.putAll(values);
            return 1;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }
}
