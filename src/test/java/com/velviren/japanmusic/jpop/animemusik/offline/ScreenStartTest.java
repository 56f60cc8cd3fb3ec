/*
 * Checks, for each screen listed in screens(), that the screen is its own launcher activity in the
 * app's package. Started from that launcher intent, it must show its toolbar title, its track
 * titles in the given order, and the player bar with play button, seek bar and the "No track"
 * label. The track list can fill in late, so titles are collected again from the view tree after
 * each host.run(100) until they match or ten seconds pass.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Issue 2: each screen opens from its own launcher entry with its title, its track list and the player bar. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenStartTest {

    /**
     * Each row holds the screen's class name, its toolbar title and its row titles in display
     * order; "{0}" names each run after the screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audio574418", "Playlist One", Arrays.asList("First Tone", "Second Tone", "Third Tone")},
                // the playlist entry expanded from the stand-in server's M3U list
                {"Audio574422", "Playlist Two", Arrays.asList("Stand-in Song One", "Stand-in Song Two")},
                {"Audio574425", "Playlist Three", Arrays.asList("First Tone", "Second Tone", "Remote Tone", "Live Stream")},
        });
    }

    private final String screen;
    private final String title;
    private final List<String> tracks;

    /**
     * The parameterized runner calls this once per row of screens(), in the row's order.
     */
    public ScreenStartTest(String screen, String title, List<String> tracks) {
        this.screen = screen;
        this.title = title;
        this.tracks = tracks;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void opensFromItsLauncherEntry() throws Exception {
        AndroidHost host = new AndroidHost();
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        Intent launcher = null;
        // Every launcher activity of the package is scanned, and the one named AndroidHost.P
        // followed by the screen name is kept; a later match would replace an earlier one.
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(query, 0)) {
            if (info.activityInfo.name.equals(AndroidHost.P + screen)) {
                launcher = new Intent(query).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        assertNotNull("launcher entry of " + screen, launcher);
        // The class comes from the resolved component, so the activity built is the one the
        // launcher would open, and it receives the launcher intent.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();

        List<String> shown = new ArrayList<>();
        // The loop stops as soon as the titles match; on timeout, the assertEquals below reports
        // the last list collected.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !shown.equals(tracks); ) {
            host.run(100);
            // Cleared on every pass so titles from earlier passes are not counted twice.
            shown.clear();
            collectRowTitles(activity.findViewById(R.id.recycler), shown);
        }
        assertEquals(tracks, shown);
        assertEquals(title, ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        View bar = activity.findViewById(R.id.music_controls);
        assertTrue(bar.isShown());
        assertTrue(activity.findViewById(R.id.play).isShown());
        assertTrue(activity.findViewById(R.id.seekbar).isShown());
        assertEquals("No track", ((TextView) bar.findViewById(R.id.track_title)).getText().toString());
    }

    /**
     * Depth-first walk in child order, so titles come out in on-screen order. A view with id
     * audio_row_title contributes its text and its children are not visited, and other non-group
     * views are skipped.
     */
    private static void collectRowTitles(View view, List<String> titles) {
        if (view.getId() == R.id.audio_row_title) {
            titles.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectRowTitles(((ViewGroup) view).getChildAt(i), titles);
            }
        }
    }
}
