/*
 * Tests the ringtone maker end to end: a content provider registered under the picker URI answers
 * the app's audio picker with generated MP3 bytes, the maker activity is started on the intent the
 * app sends next, and touches on the range selector choose part of the file before it is saved and
 * checked on disk, in the maker list storage and in the viewer. The helpers chain in order:
 * openMaker sets app, pick needs it, startMaker takes pick's intent, and drag and saveAs act on
 * the started maker.
 */
package com.Ixvoro.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.Ixvoro.Ringtones.activities.MainActivity;
import com.Ixvoro.Ringtones.activities.RingtoneMakerActivity;
import com.Ixvoro.Ringtones.fragments.CreateRingtone.ui.CreateRIngtoneFragment;
import com.Ixvoro.Ringtones.fragments.CreateRingtone.ui.HomeFragment;
import com.Ixvoro.Ringtones.fragments.Ringtone.RingtoneViewScreen;
import com.Ixvoro.Ringtones.fragments.Ringtone.entity.Ringtone;
import com.Ixvoro.Ringtones.manager.Constant;
import com.Ixvoro.Ringtones.manager.DownloadStorage;
import com.Ixvoro.Ringtones.rangselector.widgets.CustomRangeSelector;
import com.Ixvoro.Ringtones.ringtonemaker.SoundFile;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The ringtone maker: pick an audio file, cut it, save it and find it in the maker list.
 */
@Config(shadows = RingtoneTestSupport.AnsweringScanner.class)
public class MakerTest extends RingtoneTestSupport {

    /**
     * Bytes per generated frame, the unpadded size of a 128 kbps frame at 44100 Hz; because every
     * frame has this size, a frame's offset in the file is its index times FRAME.
     */
    private static final int FRAME = 417;
    /**
     * Milliseconds per frame: 1152 samples at 44100 Hz is about 26.12 ms, used as the tolerance
     * unit for durations.
     */
    private static final double FRAME_MS = 1152 * 1000.0 / 44100;
    /** 383 frames of 1152 samples at 44100 Hz: 10.004 s. */
    private static final byte[] TEN_SECONDS = mp3(383);
    /**
     * Its authority is what PickedAudio is registered under, and the same URI is handed back as
     * the picker's result.
     */
    private static final Uri PICKED = Uri.parse("content://picker/audio/1");

    /** The system's document provider answering the audio picker with data. */
    public static class PickedAudio extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; pick sets it before
         * registering the provider.
         */
        static byte[] data;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The bytes are written to a cache file on each open and served through a real
            // read-only descriptor, since openFile must return a file descriptor.
            File file = new File(getContext().getCacheDir(), "document");
            try {
                Files.write(file.toPath(), data);
            } catch (IOException e) {
                // openFile may only throw FileNotFoundException, so a write failure is wrapped in
                // one.
                throw new FileNotFoundException(e.toString());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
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
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** MPEG-1 Layer III frames, 128 kbps at 44100 Hz; each payload starts with its frame index. */
    private static byte[] mp3(int frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < frames; i++) {
            // A fresh zeroed array per frame: after the three header bytes, byte 3 stays 0 and
            // everything from byte 5 on is zero.
            byte[] frame = new byte[FRAME];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            // The index is cast to a byte, so it wraps past 255: frame 300 stores 44. The
            // saved-file check compares whole byte ranges, so repeated values do no harm.
            frame[4] = (byte) i;
            out.write(frame, 0, FRAME);
        }
        return out.toByteArray();
    }

    @Before
    public void forgetLastPick() {
        // The picked URI is a static field of the fragment, so it would carry over from one test
        // to the next unless cleared.
        CreateRIngtoneFragment.uri = null;
    }

    private void openMaker() {
        app = startApp();
        // Opens the maker section of MainActivity, whose pick button pick taps next.
        click(app.findViewById(R.id.button_maker));
    }

    /** Taps the pick button and answers the audio picker with audio; returns what the app starts next. */
    private Intent pick(byte[] audio) {
        PickedAudio.data = audio;
        // Registering under the picker URI's authority makes the app's content resolver reach
        // PickedAudio when it opens PICKED.
        Robolectric.setupContentProvider(PickedAudio.class, PICKED.getAuthority());
        click(app.findViewById(R.id.button_pick_audio));
        // The first started activity must be the picker; getNextStartedActivity removes it, so the
        // next call yields what the app starts after the result.
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("audio/*", picker.getType());
        // Answers the picker as if the user chose PICKED; the app then starts the maker on a copy
        // of the file, which the first test checks through the path extra.
        shadowOf(app).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(PICKED));
        return shadowOf(app).getNextStartedActivity();
    }

    /** Starts the maker with intent and waits until its loading dialog has closed. */
    private static RingtoneMakerActivity startMaker(Intent intent) {
        RingtoneMakerActivity maker = Robolectric.buildActivity(RingtoneMakerActivity.class, intent).setup().get();
        // The latest dialog right after setup is taken as the maker's loading dialog, so tests go
        // on only once loading has finished.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitUntil(() -> !loading.isShowing());
        return maker;
    }

    /** Opens the maker on the picked 10 s file and selects 2 s to 5 s. */
    private RingtoneMakerActivity makerOnTwoToFiveSeconds() {
        openMaker();
        RingtoneMakerActivity maker = startMaker(pick(TEN_SECONDS));
        // On the 10 s file each selector value is 0.1 s, so value 20 is 2 s and value 50 is 5 s.
        drag(maker, 0, 20);
        drag(maker, 100, 50);
        return maker;
    }

    /** Presses the range selector at value from and lifts it at value to. */
    private static void drag(RingtoneMakerActivity maker, long from, long to) {
        CustomRangeSelector bar = maker.findViewById(R.id.rangeSeekbar);
        // The track is taken to start 10 dp in from each edge, and step is the pixel width of one
        // of 100 values; a 300 px bar at density 1 gives left 10 and step 2.8, so value 20 lands
        // at x = 66.
        float left = 10 * bar.getResources().getDisplayMetrics().density;
        float step = (bar.getWidth() - 2 * left) / 100f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int action : actions) {
            // Only ACTION_DOWN uses from; the move and the lift both go to to, so each drag is
            // press, jump, release.
            float x = left + step * (action == MotionEvent.ACTION_DOWN ? from : to);
            // Events go to the bar's vertical middle with zero timestamps, and each is recycled
            // right after dispatch.
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private static MenuItem done(RingtoneMakerActivity maker) {
        // Done's visibility follows the selection: the tests expect it shown for a partial
        // selection and hidden for an empty or whole-file one.
        return ((Toolbar) maker.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_done);
    }

    /** Taps Done, types name into the dialog that asks for it and confirms. */
    private static void saveAs(RingtoneMakerActivity maker, String name) {
        ((Toolbar) maker.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0);
        // performIdentifierAction runs Done's handler as a tap would; idling lets the name dialog
        // appear before it is fetched as the latest dialog.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first EditText in the dialog's views gets the name, typed as given, so an empty name
        // reaches the app's validation.
        editText(dialog.getWindow().getDecorView()).setText(name);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // The loop condition also guards against non-groups, so a leaf that is not an EditText
        // falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.text_view_item_ringtone_title)).getText().toString();
    }

    private File makerFolder() {
        // Built from the app's external files directory, so app must be set first; made ringtones
        // are looked for here as name.mp3.
        return new File(app.getExternalFilesDir(""), Constant.appFolderName + File.separator + Constant.makerFolderName);
    }

    private List<Ringtone> makerList() {
        List<Ringtone> list = new DownloadStorage(app).loadMakerRingtone();
        // A null from storage becomes an empty list so tests can call isEmpty and get without a
        // null check.
        return list == null ? Collections.emptyList() : list;
    }

    @Test
    public void makerSectionListsMadeRingtonesAndPickingStartsTheMakerOnAFile() throws Exception {
        app = startApp();
        // The file and its stored entry are in place before the section opens, so the list must
        // show them on its first load.
        File old = new File(makerFolder(), "Old.mp3");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), TEN_SECONDS);
        Ringtone entry = new Ringtone();
        entry.setRingtone(old.getPath());
        entry.setRingtone_name("Old");
        entry.setLocal(old.getPath());
        new DownloadStorage(app).storeMakerRingtone(Collections.singletonList(entry));

        click(app.findViewById(R.id.button_maker));
        Fragment section = app.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // The section hosts the maker package's HomeFragment in its child container, not the
        // ringtone tabs' class of the same name.
        assertTrue(section.getChildFragmentManager().findFragmentById(R.id.maker_list_container) instanceof HomeFragment);
        assertEquals("Old", title(row(app.findViewById(R.id.recycle_view_download_fragment), 0)));

        Intent started = pick(TEN_SECONDS);
        assertEquals(PICKED, CreateRIngtoneFragment.uri);
        assertEquals(RingtoneMakerActivity.class.getName(), started.getComponent().getClassName());
        // The maker gets a file path rather than the content URI, and that file holds exactly the
        // picked bytes.
        assertArrayEquals(TEN_SECONDS, Files.readAllBytes(new File(started.getStringExtra("path")).toPath()));
    }

    @Test
    public void makerShowsTheFileAndPlaysOnlyTheSelection() {
        openMaker();
        RingtoneMakerActivity maker = startMaker(pick(TEN_SECONDS));
        // The 10.004 s length is shown in whole seconds as 00:10.
        assertEquals("00:10", text(maker, R.id.center_tv));
        assertTrue(maker.findViewById(R.id.wave).isShown());
        assertTrue(maker.findViewById(R.id.rangeSeekbar).isShown());

        drag(maker, 0, 20);
        assertEquals("00:02", text(maker, R.id.start_tv));
        assertTrue(done(maker).isVisible());
        // Moving the start back to 0 selects the whole file again, and Done hides.
        drag(maker, 20, 0);
        assertFalse(done(maker).isVisible());
        drag(maker, 100, 50);
        assertEquals("00:05", text(maker, R.id.end_tv));
        assertTrue(done(maker).isVisible());
        // the start thumb pushed onto the end thumb: an empty selection
        drag(maker, 0, 70);
        assertEquals("00:05", text(maker, R.id.start_tv));
        assertFalse(done(maker).isVisible());
        // pressed just left of the joined thumbs, the start thumb moves
        drag(maker, 49, 20);
        assertEquals("00:02", text(maker, R.id.start_tv));
        assertTrue(done(maker).isVisible());

        // 2 s to 5 s: playing starts at 2 s and stops 3 s later
        click(maker.findViewById(R.id.play_btn));
        View stop = maker.findViewById(R.id.stop_btn);
        waitUntil(stop::isShown);
        // Playback begins at the selection start, within 100 ms.
        assertEquals(2000, player(maker).getCurrentPosition(), 100);
        // 2.8 s after the start is still short of the 3 s selection; 300 ms more, 3.1 s in, passes
        // its end, so the player stops and the play button returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2800));
        assertTrue(stop.isShown());
        assertTrue(player(maker).isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(stop.isShown());
        assertTrue(maker.findViewById(R.id.play_btn).isShown());
        assertFalse(player(maker).isPlaying());
    }

    @Test
    public void aFileSoundFileCannotReadShowsNoVisualizer() {
        openMaker();
        // Plain text bytes, which hold no MP3 frames.
        RingtoneMakerActivity maker = startMaker(pick("not an mp3 at all\n".getBytes()));
        // idle lets the read failure reach the UI before the checks.
        idle();
        assertFalse(maker.findViewById(R.id.visualizer_layout).isShown());
        assertFalse(maker.findViewById(R.id.play_btn).isShown());
    }

    @Test
    public void doneSavesOnlyTheSelectedFramesUnderTheGivenName() throws Exception {
        RingtoneMakerActivity maker = makerOnTwoToFiveSeconds();

        // An empty name is refused with a toast: nothing is written or listed and the maker stays
        // open for another try.
        saveAs(maker, "");
        assertEquals(app.getString(R.string.file_name_valid), ShadowToast.getTextOfLatestToast());
        String[] saved = makerFolder().list();
        // File.list returns null when the folder does not exist, so both null and empty count as
        // nothing saved.
        assertTrue(saved == null || saved.length == 0);
        assertTrue(makerList().isEmpty());
        assertFalse(maker.isFinishing());

        saveAs(maker, "Cut");
        // Saving finishes the maker, so isFinishing marks the save as complete.
        waitUntil(maker::isFinishing);
        File cut = new File(makerFolder(), "Cut.mp3");
        // frames from 2 s (frame 77) up to the end pulled back by 0.04 s (frame 190)
        assertArrayEquals(Arrays.copyOfRange(TEN_SECONDS, 77 * FRAME, 190 * FRAME), Files.readAllBytes(cut.toPath()));
        // 113 frames of 26.12 ms make 2951.8 ms, 48.2 ms short of 3000 and inside the two-frame
        // tolerance of 52.2 ms; the file is read back with the app's own SoundFile.
        assertEquals(3000, SoundFile.create(cut.getPath(), null).getDuration(), 2 * FRAME_MS);
        assertEquals("Cut", makerList().get(0).getRingtone_name());
        assertEquals(cut.getPath(), makerList().get(0).getLocal());
        // The result intent hands the saved path, under AUDIO_FILE, back to whoever started the
        // maker.
        assertEquals(Activity.RESULT_OK, shadowOf(maker).getResultCode());
        assertEquals(cut.getPath(), shadowOf(maker).getResultIntent().getStringExtra("AUDIO_FILE"));
    }

    @Test
    public void aMadeRingtoneIsListedAtOnceAndCanBeSetAsRingtoneAndDeleted() throws Exception {
        RingtoneMakerActivity maker = makerOnTwoToFiveSeconds();
        saveAs(maker, "Cut");
        waitUntil(maker::isFinishing);
        File cut = new File(makerFolder(), "Cut.mp3");

        RecyclerView list = app.findViewById(R.id.recycle_view_download_fragment);
        // The maker list in MainActivity shows the new ringtone without the test reloading it.
        assertEquals("Cut", title(row(list, 0)));
        RingtoneViewScreen viewer = open(app, list, 0);
        // maker mode: no cover art
        assertFalse(viewer.getView().findViewById(R.id.card_cover_art).isShown());

        // Installed before the tap; the system RINGTONE setting then names a URI whose file and
        // row are looked up in this store to check bytes and title.
        FakeMediaStore store = FakeMediaStore.install();
        grant(true);
        tap(viewer, R.id.setringtone);
        Uri ringtone = Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        assertArrayEquals(Files.readAllBytes(cut.toPath()), Files.readAllBytes(store.file(ringtone).toPath()));
        assertEquals("Cut", store.row(ringtone).getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(app.getString(R.string.standard_ringrone_updated), ShadowToast.getTextOfLatestToast());

        // In maker mode the download menu entry deletes the made ringtone: file and list entry go,
        // the viewer closes and the empty view shows.
        menu(viewer, R.id.menu_download);
        assertFalse(cut.exists());
        assertTrue(makerList().isEmpty());
        assertNull(app.getSupportFragmentManager().findFragmentByTag("RingtoneViewScreen"));
        assertTrue(app.findViewById(R.id.image_view_empty).isShown());
    }

    @Test
    public void closingTheMakerAndLeavingItsSectionReleaseTheirPlayers() {
        openMaker();
        // Threads are captured before anything is closed, so a thread still alive later means its
        // player was never released.
        Thread listing = player(tabFragment(HomeFragment.class)).getPlaybackLooper().getThread();
        ActivityController<RingtoneMakerActivity> maker = Robolectric.buildActivity(RingtoneMakerActivity.class, pick(TEN_SECONDS)).setup();
        Thread cutting = player(maker.get()).getPlaybackLooper().getThread();
        // Destroying the maker should release its player, and switching to the ringtones section
        // should release the maker list's player.
        maker.pause().stop().destroy();
        click(app.findViewById(R.id.button_ringtones));
        // a released player's playback thread ends
        waitUntil(() -> !cutting.isAlive() && !listing.isAlive());
    }

    @Test
    public void theMakerSectionOutlivesTheScreenBeingTurned() {
        // The controller is kept so the same activity can be recreated, as on rotation.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        click(main.get().findViewById(R.id.button_maker));
        // the rebuilt section replaces the list restored before its view existed
        app = main.recreate().get();
        // idle lets the rebuilt section finish attaching before the empty view is checked.
        idle();
        assertTrue(app.findViewById(R.id.image_view_empty).isShown());
    }
}
