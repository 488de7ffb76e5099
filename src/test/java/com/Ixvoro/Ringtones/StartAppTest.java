/*
 * Robolectric tests of MainActivity's start against the default stub server: the first Ringtones
 * page, the action bar title, and how the section buttons and the tab bar change that title.
 * NATIVE graphics mode lets the first screen render into a real screenshot.
 */
package com.Ixvoro.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.Ixvoro.Ringtones.activities.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The app's start: MainActivity opens on the Ringtones section with the server's first page. The
 * README's start command runs this test alone; it prints the first screen's texts and saves it as
 * target/screenshots/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends AppHarness {

    @Test
    public void opensOnTheRingtonesWithTheFirstPage() throws Exception {
        MainActivity activity = startApp();
        RecyclerView list = activity.findViewById(R.id.recycle_view_home_fragment);
        // More items than the two header rows means the first page has arrived.
        waitUntil(() -> list.getAdapter().getItemCount() > 2);

        // category row, filter row, then the 15 newest ringtones
        assertEquals(17, list.getAdapter().getItemCount());
        assertEquals("Ringtones", activity.getSupportActionBar().getTitle());
        // Every text in the window, printed so a run shows what the first screen holds.
        List<String> texts = texts(activity.getWindow().getDecorView());
        System.out.println("First screen: " + texts);
        assertTrue(texts.contains("Dawn"));
        screenshot(activity.getWindow().getDecorView(), "start");
    }

    @Test
    public void barSwitchesSectionsAndTheTitleFollowsTheTab() {
        MainActivity activity = startApp();
        // The section buttons swap the whole section; in Wallpapers, tab 2 titles the bar
        // Favorites.
        activity.findViewById(R.id.button_wallpapers).performClick();
        idle();
        assertEquals("Wallpapers", activity.getSupportActionBar().getTitle());
        ViewGroup tabs = activity.findViewById(R.id.ntb_horizontal);
        tabs.getChildAt(2).performClick();
        idle();
        assertEquals("Favorites", activity.getSupportActionBar().getTitle());

        // Maker shows a pick-audio button and no tab bar at all.
        activity.findViewById(R.id.button_maker).performClick();
        idle();
        assertEquals("Maker", activity.getSupportActionBar().getTitle());
        assertNotNull(activity.findViewById(R.id.button_pick_audio));
        assertNull(activity.findViewById(R.id.ntb_horizontal));

        // Back in Ringtones, the tab bar returns, and its tab 1 is Categories.
        activity.findViewById(R.id.button_ringtones).performClick();
        idle();
        ((ViewGroup) activity.findViewById(R.id.ntb_horizontal)).getChildAt(1).performClick();
        idle();
        assertEquals("Categories", activity.getSupportActionBar().getTitle());
    }
}
