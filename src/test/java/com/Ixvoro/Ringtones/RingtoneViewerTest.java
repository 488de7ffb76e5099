/*
 * Robolectric tests of RingtoneViewScreen's actions on the default stub server catalogue:
 * favourites, share, download, setting default sounds, setting a contact's ringtone, the
 * write-settings refusal, and a premium ringtone's reward dialog. Most tests open the viewer on
 * Bloop through openBloop, which grants permissions before the app starts; tests needing a refusal
 * withdraw a grant afterwards. Tests that set sounds install FakeMediaStore, and the contact tests
 * also FakeContacts, before starting the app. Results are read back from those providers, from
 * RingtoneManager's defaults, from files under the app's external folder, and from the server's
 * download count.
 */
package com.Ixvoro.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Ixvoro.Ringtones.fragments.Ringtone.RingtoneViewScreen;
import com.Ixvoro.Ringtones.fragments.Ringtone.ui.DownloadFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

/**
 * The ringtone viewer's actions, opened from the Latest tab on data in the stub server.
 */
@Config(shadows = RingtoneTestSupport.AnsweringScanner.class)
public class RingtoneViewerTest extends RingtoneTestSupport {

    /** Opens the viewer on Bloop (id 19), the second newest. */
    private RingtoneViewScreen openBloop() {
        grant(true);
        RecyclerView list = startOnLatest();
        // Position 3: two header rows come first, then Dawn at 2 and Bloop at 3.
        return open(app, list, 3);
    }

    /**
     * The system default for a RingtoneManager type, null in these tests until the app sets one.
     */
    private static Uri defaultOf(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), type);
    }

    @Test
    public void addingToFavouritesTwiceSaysAlreadyAdded() {
        RingtoneViewScreen viewer = openBloop();

        menu(viewer, R.id.menu_add_fav);
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        // The second add of the same ringtone is recognised as a duplicate.
        menu(viewer, R.id.menu_add_fav);
        assertEquals("Already in your collection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOpensAChooserCarryingTheRingtonesUrl() {
        RingtoneViewScreen viewer = openBloop();

        menu(viewer, R.id.menu_share);
        // Share starts a chooser that wraps the send intent, whose text is the file's URL under
        // /ringtones/ on the server.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(url("19_bloop.mp3"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadWritesTheFileListsItInDownloadsAndCountsOnTheServer() throws Exception {
        RingtoneViewScreen viewer = openBloop();
        // Read before the action, because the server count is checked as a difference.
        int count = serverCount(19);

        menu(viewer, R.id.menu_download);
        waitUntil(() -> "Added to downloads".equals(ShadowToast.getTextOfLatestToast()));
        // The saved file holds exactly the server's bytes, and the server counted one download.
        assertArrayEquals(serverFile("19_bloop.mp3"), Files.readAllBytes(ringtoneFile("Bloop").toPath()));
        assertEquals(count + 1, serverCount(19));

        // The playback thread is captured before dismiss. Waiting for it to end shows the viewer's
        // player stopped with the viewer, before the tab switch.
        Thread playback = player(viewer).getPlaybackLooper().getThread();
        viewer.dismiss();
        waitUntil(() -> !playback.isAlive());
        tab(3);
        RecyclerView downloads = in(DownloadFragment.class, R.id.recycle_view_download_fragment);
        assertEquals(java.util.List.of("Bloop"), names(downloads));
    }

    @Test
    public void settingAsRingtoneNotificationAndAlarmPointsEachDefaultAtAMediaStoreRowForTheFile() throws Exception {
        FakeMediaStore store = FakeMediaStore.install();
        RingtoneViewScreen viewer = openBloop();
        int count = serverCount(19);

        tap(viewer, R.id.setringtone);
        // Only the first tap is waited on; notification and alarm are checked straight after their
        // taps.
        waitUntil(() -> defaultOf(RingtoneManager.TYPE_RINGTONE) != null);
        tap(viewer, R.id.setnotification);
        tap(viewer, R.id.setalarm);

        byte[] bytes = serverFile("19_bloop.mp3");
        assertArrayEquals(bytes, Files.readAllBytes(ringtoneFile("Bloop").toPath()));
        // Each of the three defaults points at a store row named Bloop that is no longer pending
        // (IS_PENDING 0), whose file holds the downloaded bytes.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            Uri row = defaultOf(type);
            assertEquals("Bloop", store.row(row).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            assertEquals(0, (int) store.row(row).getAsInteger(MediaStore.MediaColumns.IS_PENDING));
            assertArrayEquals(bytes, Files.readAllBytes(store.file(row).toPath()));
        }
        // Each of the three actions adds one to the server count.
        assertEquals(count + 3, serverCount(19));
    }

    @Test
    public void settingForAContactSetsThePickedContactsCustomRingtone() {
        FakeMediaStore store = FakeMediaStore.install();
        FakeContacts contacts = FakeContacts.install();
        pickAnn(openBloop());

        // Ann's CUSTOM_RINGTONE holds a MediaStore uri, which is looked up in the fake store.
        Uri row = Uri.parse(contacts.ann.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
        assertEquals("Bloop", store.row(row).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Ringtone assigned to Ann", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingForAContactWithoutTheContactsGrantShowsTheRefusalAndLeavesTheContact() {
        FakeMediaStore.install();
        FakeContacts contacts = FakeContacts.install();
        RingtoneViewScreen viewer = openBloop();
        // The contacts grant is withdrawn after start, so FakeContacts.update throws
        // SecurityException. Its message becomes the toast, and Ann's ringtone stays unset.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_CONTACTS);

        pickAnn(viewer);
        assertNull(contacts.ann.get(ContactsContract.Contacts.CUSTOM_RINGTONE));
        assertEquals("Permission Denial: writing contacts requires WRITE_CONTACTS", ShadowToast.getTextOfLatestToast());
    }

    /** Taps Contact and picks Ann (id 7) in the contact picker. */
    private void pickAnn(RingtoneViewScreen viewer) {
        tap(viewer, R.id.setcontact);
        // The pick activity may start only after the viewer's work is done, hence the wait. The
        // result's uri ends in 7, the only id that FakeContacts answers.
        waitUntil(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
        Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(app).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        idle();
    }

    @Test
    public void withoutTheWriteSettingsGrantTheAllowAccessDialogShowsAndNothingIsSet() throws Exception {
        FakeMediaStore store = FakeMediaStore.install();
        RingtoneViewScreen viewer = openBloop();
        // grant(false) puts the write-settings app op back to its default after the app has
        // started.
        grant(false);
        int count = serverCount(19);

        tap(viewer, R.id.setringtone);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Allow access", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Idling after the dialog lets queued work run, so the checks below prove nothing was set,
        // stored, downloaded or counted.
        idle();
        assertNull(defaultOf(RingtoneManager.TYPE_RINGTONE));
        assertEquals(0, store.rows.size());
        assertFalse(ringtoneFile("Bloop").exists());
        assertEquals(count, serverCount(19));
    }

    @Test
    public void aPremiumRingtoneShowsTheRewardDialogAndWatchingWithNoAdEndsWithTheActionDone() {
        FakeMediaStore store = FakeMediaStore.install();
        grant(true);
        RecyclerView list = startOnLatest();
        RingtoneViewScreen viewer = open(app, list, 14);
        assertEquals("Beep", title(viewer));

        // For this premium row, the alarm tap opens the reward dialog and sets nothing yet.
        tap(viewer, R.id.setalarm);
        Dialog reward = ShadowDialog.getLatestDialog();
        assertNull(defaultOf(RingtoneManager.TYPE_ALARM));

        // Watching with no ad loaded still completes the action: an alarm default named Beep
        // appears and the dialog closes.
        click(reward.findViewById(R.id.text_view_watch_ads));
        waitUntil(() -> defaultOf(RingtoneManager.TYPE_ALARM) != null);
        assertEquals("Beep", store.row(defaultOf(RingtoneManager.TYPE_ALARM)).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertFalse(reward.isShowing());
    }
}
