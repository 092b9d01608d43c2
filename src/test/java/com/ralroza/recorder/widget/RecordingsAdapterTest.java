/*
 * Binds RecordingsAdapter and RecordingsPlayerAdapter to real RecyclerViews and reads back what a
 * user would see, to check filtering, headers, removal, rows rebound while a background duration
 * read is still running, and taps made before a pending layout. rows() forces a measure and
 * layout, so each read binds the adapters' current data; the sort order is stored in Prefs before
 * an adapter is built.
 */
package com.ralroza.recorder.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralroza.recorder.R;
import com.ralroza.recorder.model.Recording;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import listener.SelectionListener;
import util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class RecordingsAdapterTest {
    private static final long MAY_2020 = 1588334400000L;
    private static final long JUNE_2021 = 1622548800000L;
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    /**
     * Alpha's 3000 is the value shown as "00:03" in the duration checks.
     */
    private final Recording alpha = new Recording(1, "Alpha.mp3", "/rec/Alpha.mp3", 3000, 10, MAY_2020);
    private final Recording bravo = new Recording(2, "Bravo.mp3", "/rec/Bravo.mp3", 1000, 10, MAY_2020);
    private final Recording beta = new Recording(3, "Beta.wav", "/rec/Beta.wav", 2000, 10, JUNE_2021);

    /** The list as the user sees it: each row's header text, or "-" and the recording's name. */
    private static List<String> rows(RecyclerView list) {
        // An exact 2000 by 2000 measure and layout makes the RecyclerView bind and attach its
        // rows, which it would not do unmeasured.
        int size = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 2000, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Header rows are bare TextViews; recording rows are layouts holding item_name, marked
            // with "-".
            rows.add(row instanceof TextView ? ((TextView) row).getText().toString()
                    : "-" + ((TextView) row.findViewById(R.id.item_name)).getText());
        }
        return rows;
    }

    private RecyclerView listOf(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // Without an animator, removed rows leave the children at the next layout instead of
        // lingering while an animation plays.
        list.setItemAnimator(null);
        list.setAdapter(adapter);
        return list;
    }

    private RecordingsAdapter adapterSortedBy(int sortBy) {
        // Stored before the adapter is built, so the new adapter sorts by it; sort 1 groups
        // recordings under first-letter headers.
        Prefs.putInt(Prefs.PrefKey.sortBy, sortBy);
        RecordingsAdapter adapter = new RecordingsAdapter(context);
        adapter.setRecordings(Arrays.asList(alpha, bravo, beta));
        return adapter;
    }

    @Test
    public void filterNarrowsTheListAndRemovingAHeadersLastRecordingRemovesTheHeader() {
        RecordingsAdapter adapter = adapterSortedBy(1);
        RecyclerView list = listOf(adapter);
        // "BR" matches Bravo regardless of case but not Beta, so only the B header and Bravo
        // remain.
        adapter.filter("BR");
        assertEquals(Arrays.asList("B", "-Bravo"), rows(list));
        adapter.filter("zz");
        assertTrue(adapter.isEmpty());
        adapter.clearFilter();
        // Clearing the filter restores the full list in its original order.
        assertEquals(Arrays.asList(alpha, bravo, beta), adapter.getRecordings());

        adapter.removeRecording(bravo);
        // Bravo removed, B still heads Beta; removing Alpha then removes the A header with its
        // last recording.
        assertEquals(Arrays.asList("A", "-Alpha", "B", "-Beta"), rows(list));
        adapter.removeRecording(alpha);
        assertEquals(Arrays.asList("B", "-Beta"), rows(list));
        adapter.clearFilter();
        // Removals made while filtered stay removed after the filter is cleared.
        assertEquals(Arrays.asList(beta), adapter.getRecordings());
    }

    private static void awaitPost() throws InterruptedException {
        // Waits up to 2 s of real time for another thread to post to the main looper, then runs
        // what it posted; if nothing arrives the loop simply ends.
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
            Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String duration(RecyclerView list) {
        return ((TextView) list.getChildAt(0).findViewById(R.id.item_duration)).getText().toString();
    }

    @Test
    public void aRowBoundToAnotherRecordingKeepsItsDuration() throws InterruptedException {
        // Delta's 0 duration sends its row into a background duration read.
        Recording delta = new Recording(4, "Delta.mp3", "/rec/Delta.mp3", 0, 10, MAY_2020);
        RecordingsAdapter adapter = adapterSortedBy(2);
        adapter.setRecordings(Arrays.asList(alpha, delta));
        RecyclerView list = listOf(adapter);
        adapter.filter("delta");
        rows(list);
        // Delta's duration is still being read when its row shows Alpha
        adapter.filter("alpha");
        rows(list);
        awaitPost();
        // When Delta's result arrives, the row keeps Alpha's duration instead of taking Delta's.
        assertEquals("00:03 | mp3", duration(list));

        RecordingsPlayerAdapter player = new RecordingsPlayerAdapter(context, Arrays.asList(delta), 0);
        RecyclerView playerList = listOf(player);
        rows(playerList);
        // The player adapter must do the same when its list is replaced under a bound row.
        player.setRecordings(Arrays.asList(alpha));
        rows(playerList);
        awaitPost();
        assertEquals("00:03 | mp3", duration(playerList));
    }

    /** A tap that comes before the layout of a changed list is dropped; after it, it reaches the listener. */
    @Test
    public void aTapWhileALayoutIsPendingIsDropped() {
        List<Recording> tapped = new ArrayList<>();
        SelectionListener listener = new SelectionListener() {
            public boolean onRecordingLongClick(View view, Recording recording) { return tapped.add(recording); }
            public void onRecordingSelected(View view, Recording recording) { tapped.add(recording); }
            public void onRecordingClick(View view, Recording recording) { tapped.add(recording); }
            public void onRecordingMenuClick(View view, Recording recording) { tapped.add(recording); }
        };
        RecordingsAdapter adapter = adapterSortedBy(2);
        adapter.setItemClickListener(listener);
        adapter.setSelectionListener(listener);
        RecordingsPlayerAdapter player = new RecordingsPlayerAdapter(context, Arrays.asList(alpha, bravo), 0);
        player.setClickListener(listener);
        player.setMenuListener(listener);
        // Each pass changes both adapters, so whichever list is laid out sees its own data change
        // before the layout.
        for (RecyclerView list : Arrays.asList(listOf(adapter), listOf(player))) {
            rows(list);
            adapter.filter("bravo");
            player.setRecordings(Arrays.asList(bravo));
            // Before the layout, the row still shows old data, so the long click is refused and
            // the click reaches no listener.
            assertFalse(list.getChildAt(0).performLongClick());
            list.getChildAt(0).performClick();
            assertTrue(tapped.isEmpty());
            rows(list);
            // After the layout the row shows Bravo, and the tap reaches the listener with it.
            list.getChildAt(0).performClick();
            assertEquals(Arrays.asList(bravo), tapped);
            // Cleared so the second list's pass starts from an empty list of taps.
            tapped.clear();
        }
    }
}
