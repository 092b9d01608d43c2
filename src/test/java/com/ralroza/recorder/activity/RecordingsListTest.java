/*
 * Runs RecordingsList under Robolectric against MediaStore rows written by addRecording, with
 * HostStandIns installed. setUp adds three recordings in the app's folder, plus a text file and a
 * file in another folder that must not be listed, then builds the activity and waits for its load.
 * Helpers read the rows from a laid-out RecyclerView, drive the sort dialog, open a row's popup
 * menu through the last window added, and press action-mode items. The tests cover sort orders
 * with headers, search, rename, single and batch delete, share, opening the player, setting a
 * ringtone after write-settings is granted, and trimming.
 */
package com.ralroza.recorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralroza.recorder.R;
import com.ralroza.recorder.model.Recording;
import com.ralroza.seekbarcompat.CrystalRangeSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.HostStandIns;
import util.AudioUtils;

@RunWith(RobolectricTestRunner.class)
public class RecordingsListTest {
    /**
     * Fixed base for the files' modification times in epoch milliseconds. The offsets lie a few
     * seconds apart, so sorting by date shows a single header.
     */
    private static final long T0 = 1600000000000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept to compare with the player's extras and the shared URIs, and to check files on disk
     * after a delete or rename.
     */
    private Recording alpha, bravo, charlie;
    private RecordingsList list;

    @Before
    public void setUp() throws Exception {
        HostStandIns.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        String folder = AudioUtils.getRelativePath(app);
        // The offsets give one order per sort. Date ascending is alpha (+1000), charlie (+2000),
        // bravo (+3000). Duration ascending is charlie (1000 ms), bravo (2000 ms), alpha (4000
        // ms).
        bravo = addRecording(folder, "bravo.wav", 2000, T0 + 3000);
        alpha = addRecording(folder, "alpha.mp3", 4000, T0 + 1000);
        charlie = addRecording(folder, "charlie.wav", 1000, T0 + 2000);
        // Neither a file of another kind nor one of another folder is the app's recording
        addRecording(folder, "notes.txt", 500, T0);
        addRecording("Music/Other/", "other.wav", 500, T0);
        // Built after the rows exist so its first load sees them.
        list = Robolectric.buildActivity(RecordingsList.class).setup().get();
        loaded();
    }

    /** Adds a pending row, writes its WAV file (8-bit mono at 1 kHz: a byte a millisecond) and publishes the row. */
    public static Recording addRecording(String relativePath, String name, int millis, long lastModified) throws Exception {
        // The row is inserted as pending and the file is written at the path the provider reports
        // in DATA. Clearing IS_PENDING afterwards lets queries see the row.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(Media.RELATIVE_PATH, relativePath);
        values.put(Media.DISPLAY_NAME, name);
        values.put(Media.IS_PENDING, 1);
        Uri uri = resolver.insert(Media.EXTERNAL_CONTENT_URI, values);
        File file;
        try (Cursor cursor = resolver.query(uri, new String[]{Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            file = new File(cursor.getString(0));
        }
        // The 44-byte header is followed by one data byte per millisecond. The header holds a RIFF
        // size of 36 + millis, a 16-byte fmt chunk with PCM format 1, one channel, 1000 Hz, 1000
        // bytes/s, a block of 1, 8 bits, and a data size of millis. For example, 2000 ms makes a
        // 2044-byte file.
        ByteBuffer bytes = ByteBuffer.allocate(44 + millis).order(ByteOrder.LITTLE_ENDIAN);
        bytes.put("RIFF".getBytes()).putInt(36 + millis).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(1000).putInt(1000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(millis);
        Files.write(file.toPath(), bytes.array());
        // Set after writing, since the write itself updates the modification time.
        file.setLastModified(lastModified);
        values.clear();
        values.put(Media.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        // The size 44 + millis matches the file just written, so equals() against the app's rows
        // can hold.
        return new Recording(ContentUris.parseId(uri), name, file.getPath(), millis, 44 + millis, lastModified);
    }

    /** Lets the main looper run and waits for the load it started. */
    private void loaded() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // loadTask is null when no load has started. get blocks until the background load ends,
        // and the second idle delivers what it posted to the main thread.
        if (list.loadTask != null) list.loadTask.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows as shown: a header's text, or "-" and the recording's name. */
    private List<String> rows() {
        RecyclerView view = list.recyclerView;
        // 3000 by 3000 px is enough to lay out every row of these short lists.
        int size = View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY);
        view.measure(size, size);
        view.layout(0, 0, 3000, 3000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            View row = view.getChildAt(i);
            // Header rows are bare TextViews; recording rows carry item_name.
            rows.add(row instanceof TextView ? ((TextView) row).getText().toString()
                    : "-" + ((TextView) row.findViewById(R.id.item_name)).getText());
        }
        return rows;
    }

    private View row(String name) {
        // A missing name gives indexOf -1, and getChildAt then returns null.
        return list.recyclerView.getChildAt(rows().indexOf("-" + name));
    }

    /** Picks the field in the sort dialog, flips its order when asked, and confirms. */
    private List<String> sortBy(int radioId, int orderId, boolean flip) throws Exception {
        shadowOf(list).clickMenuItem(R.id.action_sort);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(radioId).performClick();
        // The order button is pressed only when flip is set; without it, name sorting comes out
        // ascending.
        if (flip) dialog.findViewById(orderId).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loaded();
        return rows();
    }

    /** Opens the row's menu; returns its items' titles, and picks the item titled pick if given. */
    private List<String> menu(String name, int pick) {
        row(name).findViewById(R.id.item_more_icon).performClick();
        // The popup menu opens as a new window, so the last view added to the window manager holds
        // its list.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(list.getWindowManager())).getViews();
        ListView menu = listIn(windows.get(windows.size() - 1));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
            // The item is clicked while the titles are still being read; a pick of 0 only lists
            // them.
            if (pick != 0 && titles.get(i).equals(list.getString(pick))) menu.performItemClick(null, i, 0);
        }
        return titles;
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private void actionModeItem(int id) {
        list.actionMode.getMenu().performIdentifierAction(id, 0);
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void showsTheRecordingsInEachSortOrderWithHeaders() throws Exception {
        // The first load sorts by date ascending under one date header.
        assertEquals(Arrays.asList("13 September 2020", "-alpha", "-charlie", "-bravo"), rows());
        assertEquals(Arrays.asList("A", "-alpha", "B", "-bravo", "C", "-charlie"),
                sortBy(R.id.sort_by_name, R.id.name_order, false));
        assertEquals(Arrays.asList("C", "-charlie", "B", "-bravo", "A", "-alpha"),
                sortBy(R.id.sort_by_name, R.id.name_order, true));
        assertEquals(Arrays.asList("-charlie", "-bravo", "-alpha"),
                sortBy(R.id.sort_by_duration, R.id.duration_order, false));
        // Sorting by type puts a header before each file extension's group.
        assertEquals(Arrays.asList("MP3", "-alpha", "WAV", "-bravo", "-charlie"),
                sortBy(R.id.sort_by_type, R.id.type_order, false));
        assertEquals(Arrays.asList("13 September 2020", "-bravo", "-charlie", "-alpha"),
                sortBy(R.id.sort_by_date, R.id.date_order, true));
    }

    @Test
    public void searchNarrowsTheListAndClosingItRestoresIt() throws Exception {
        // "AR" matches only charlie, so the search ignores case.
        list.searchItem.expandActionView();
        ((SearchView) list.searchItem.getActionView()).setQuery("AR", false);
        assertEquals(Arrays.asList("13 September 2020", "-charlie"), rows());
        list.searchItem.collapseActionView();
        loaded();
        assertEquals(Arrays.asList("13 September 2020", "-alpha", "-charlie", "-bravo"), rows());
    }

    @Test
    public void renameChangesTheNameAndRefusesAnEmptyOrTakenName() throws Exception {
        menu("bravo", R.string.rename);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(android.R.id.edit);
        // "Charlie" is refused although the existing name is charlie, so the taken-name check
        // ignores case; each refusal keeps the dialog open.
        for (String refused : new String[]{"", "Charlie"}) {
            name.setText(refused);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(refused, dialog.isShowing());
        }
        name.setText("delta");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loaded();
        assertEquals(Arrays.asList("13 September 2020", "-alpha", "-charlie", "-delta"), rows());
        // The file itself is renamed on disk and keeps its .wav extension.
        assertFalse(bravo.getFile().exists());
        assertTrue(new File(bravo.getFile().getParent(), "delta.wav").exists());
    }

    @Test
    public void singleAndBatchDeleteRemoveTheEntriesAndFilesAndEndSelection() throws Exception {
        // A long press starts the action mode, whose title is the number selected.
        row("bravo").performLongClick();
        assertEquals("1", list.actionMode.getTitle());
        actionModeItem(R.id.action_delete);
        confirm();
        loaded();
        assertEquals(Arrays.asList("13 September 2020", "-alpha", "-charlie"), rows());
        assertFalse(bravo.getFile().exists());
        // The action mode ends once the delete is done.
        assertNull(list.actionMode);

        // A tap on the icon starts a selection too; the system confirms the batch request.
        row("alpha").findViewById(R.id.item_icon_container).performClick();
        row("charlie").performClick();
        assertEquals("2", list.actionMode.getTitle());
        actionModeItem(R.id.action_delete);
        HostStandIns.confirmRequest(list);
        loaded();
        assertEquals(Arrays.asList(), rows());
        assertFalse(alpha.getFile().exists() || charlie.getFile().exists());
        assertNull(list.actionMode);
        // With no recordings left, the empty text shows.
        assertEquals(View.VISIBLE, list.emptyText.getVisibility());
    }

    @Test
    public void selectAllThenShareBuildsOneChooserWithEveryUri() {
        row("bravo").performLongClick();
        actionModeItem(R.id.select_all);
        assertEquals("3", list.actionMode.getTitle());
        actionModeItem(R.id.action_share);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The URIs follow the displayed order: alpha, charlie, bravo.
        assertEquals(Arrays.asList(alpha.getUri(), charlie.getUri(), bravo.getUri()),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // Only one activity is started, the chooser, not one per recording.
        assertNull(shadowOf(list).getNextStartedActivity());
        assertNull(list.actionMode);
    }

    @Test
    public void aTapOpensThePlayerWithTheRecordingAndTheListAndTheFabShufflesThemAll() {
        row("charlie").performClick();
        Intent player = shadowOf(list).getNextStartedActivity();
        assertEquals(RecordingsPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals(charlie, player.getParcelableExtra("extra_recording"));
        // The player gets the whole list in displayed order, along with the tapped recording.
        assertEquals(Arrays.asList(alpha, charlie, bravo), player.getParcelableArrayListExtra("extra_recordings"));
        assertFalse(player.getBooleanExtra("extra_shuffle", false));

        // The fab passes the same list with shuffle on.
        list.fab.performClick();
        player = shadowOf(list).getNextStartedActivity();
        assertTrue(player.getBooleanExtra("extra_shuffle", false));
        assertEquals(Arrays.asList(alpha, charlie, bravo), player.getParcelableArrayListExtra("extra_recordings"));
    }

    @Test
    public void setAsRingtoneSetsTheDefaultRingtoneOnceWriteSettingsIsGranted() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED denies write-settings, so the menu item opens the settings screen for a
        // result instead of setting the ringtone.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        menu("bravo", R.string.set_as_ringtone);
        ShadowActivity.IntentForResult settings = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning from settings after access has been granted applies the ringtone chosen
        // before.
        shadowOf(list).receiveResult(settings.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(bravo.getUri(), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void trimFromTheRowMenuSavesTheRange() throws Exception {
        // A 6000 ms recording with the newest time; the 2000 ms bravo is too short for trim.
        addRecording(AudioUtils.getRelativePath(app), "long.wav", 6000, T0 + 4000);
        loaded();
        // Trim is offered for recordings longer than 3 s only.
        assertFalse(menu("bravo", 0).contains(list.getString(R.string.trim)));
        menu("long", R.string.trim);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CrystalRangeSeekBar range = dialog.findViewById(R.id.crystal_range_seek_bar);
        // The selected length in ms; being strictly between 0 and 6000 shows that the default
        // range cuts something off.
        int length = range.getSelectedMaxValue().intValue() - range.getSelectedMinValue().intValue();
        assertTrue(length > 0 && length < 6000);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The conversion thread is joined, the main looper idled so what it posted runs, and then
        // the save thread is joined before the list reloads.
        list.convertionThreadTask.join();
        shadowOf(Looper.getMainLooper()).idle();
        list.saveThreadTask.join();
        loaded();

        // Date-ascending order puts the newest row, the trimmed copy, last at index 4.
        Recording trimmed = list.adapter.getRecordings().get(4);
        assertTrue(trimmed.getDisplayName(), trimmed.getDisplayName().startsWith("Trim "));
        assertEquals(length, trimmed.getDuration());
        // At one byte per millisecond after the 44-byte header, the file length follows from the
        // duration.
        assertEquals(44 + length, trimmed.getFile().length());
    }
}
