/*
 * Drives the player screen through Robolectric on a fixed queue of three recordings, checking the
 * screen's views and the PlayerService it binds. Each test opens the screen with an Intent like
 * the list screen sends, reads the bound service from the activity, and then acts on it by clicks,
 * drags, dialogs and popup menus. The main looper is moved only by idle, in 50 ms frames, because
 * the Choreographer is paused in setup. This means the playback position, the cover's turn and the
 * seek bar advance only as far as each test lets the clock run.
 */
package com.ralroza.recorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralroza.recorder.R;
import com.ralroza.recorder.model.Recording;
import com.ralroza.recorder.service.PlayerService;
import com.ralroza.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.HostStandIns;
import util.AudioUtils;
import util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class RecordingsPlayerTest {
    /**
     * The Robolectric application; HostStandIns, the recordings and the Prefs reads all use it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The three recordings made in setup, in order first, second, third, with durations of 3000,
     * 4000 and 8000 ms.
     */
    private ArrayList<Recording> recordings;
    /**
     * Kept so that a test can take the screen through pause, stop and destroy and then open it
     * again.
     */
    private ActivityController<RecordingsPlayer> controller;
    private RecordingsPlayer player;
    /**
     * Set by open from the activity's field, so it is the service instance this screen is bound
     * to.
     */
    private PlayerService service;

    /** Moves the clock in steps of 50 ms, a frame each (the next frame for 0). */
    private static void idle(long millis) {
        // The do-while always idles at least once, so idle(0) is one 50 ms frame, idle(1000) is 20
        // frames and idle(1100) is 22 frames, which is 1100 ms.
        long step = 0;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        } while ((step += 50) < millis);
    }

    @Before
    public void addThreeRecordings() throws Exception {
        HostStandIns.install(app);
        // Unpaused, Robolectric's Choreographer moves the clock a frame at each idle, so the cover's
        // endless turn would run the clock, and playback, to the end of the queue. Paused, frames
        // come only as idleFor moves the clock.
        ShadowChoreographer.setPaused(true);
        // All three recordings are written to the app's own relative folder. The timestamps are
        // one second apart, giving each a distinct time.
        String folder = AudioUtils.getRelativePath(app);
        recordings = new ArrayList<>(Arrays.asList(
                RecordingsListTest.addRecording(folder, "first.wav", 3000, 1600000000000L),
                RecordingsListTest.addRecording(folder, "second.wav", 4000, 1600000001000L),
                RecordingsListTest.addRecording(folder, "third.wav", 8000, 1600000002000L)));
    }

    /** Opens the player as the list screen does when a row is tapped, and lets the track start. */
    private void open(List<Recording> list, Recording tapped) {
        Intent intent = new Intent(app, RecordingsPlayer.class)
                .putExtra("extra_recording", tapped)
                .putParcelableArrayListExtra("extra_recordings", new ArrayList<>(list));
        // setup() takes the activity through create, start and resume. The idle that follows gives
        // the service a second in which to start the tapped track.
        controller = Robolectric.buildActivity(RecordingsPlayer.class, intent).setup();
        player = controller.get();
        idle(1000);
        service = player.playerService;
    }

    private View row(int position) {
        // Throws if the RecyclerView has not laid out a holder for that position, so the callers
        // idle after any change to the queue.
        return player.recordingsList.findViewHolderForAdapterPosition(position).itemView;
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Long-presses a row of the queue and picks an item of the menu that shows. */
    private void chooseFromRowMenu(int position, int itemId) {
        // The long press must be handled (true) for a popup to appear. That popup's content is a
        // ListView whose items are MenuItems.
        assertTrue(row(position).performLongClick());
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Clicks the item whose id matches. An id that is absent clicks nothing, and the test
            // then fails on the dialog it expects.
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == itemId) menu.performItemClick(null, i, 0);
        }
        idle(0);
    }

    /** Drags a seek bar to a position, as a user does. */
    private static void drag(SeekBar seekBar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Calls the listener in the same order as a touch: start, progress with fromUser true,
        // then stop, so code that runs only on stop also runs.
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(progress);
        listener.onProgressChanged(seekBar, progress, true);
        listener.onStopTrackingTouch(seekBar);
        idle(0);
    }

    @Test
    public void openingPlaysTheTappedTrackThePauseButtonAndAFocusLossPauseIt() {
        open(recordings, recordings.get(1));
        assertTrue(service.isPlaying());
        assertEquals(recordings.get(1), service.getCurrentRecording());
        assertEquals("second.wav", player.recordingNameView.getText().toString());
        assertEquals("00:04", player.durationTimeView.getText().toString());
        assertEquals(4000, player.seekBar.getMax());
        // The queue shows every recording; the tapped row shows the equalizer.
        assertEquals(3, player.recordingsAdapter.getItemCount());
        // item_avatar_back is the equalizer layer and is visible only on the playing row (here row
        // 1).
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.item_avatar_back).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.item_avatar_back).getVisibility());

        int position = player.seekBar.getProgress();
        float rotation = player.albumArtLayout.getRotation();
        idle(2000);
        // Uses >= because the bar can run a little past the two seconds that were idled.
        assertTrue(player.seekBar.getProgress() >= position + 2000);
        assertEquals("00:02", player.currentTimeView.getText().toString());
        // The cover turns while the track plays. After the pause it must keep the same angle
        // through a full second of frames.
        assertNotEquals(rotation, player.albumArtLayout.getRotation(), 0);

        player.playPauseView.performClick();
        assertFalse(service.isPlaying());
        assertEquals(player.getString(R.string.play), player.playPauseView.getContentDescription());
        rotation = player.albumArtLayout.getRotation();
        idle(1000);
        assertEquals(rotation, player.albumArtLayout.getRotation(), 0);
        player.playPauseView.performClick();
        assertTrue(service.isPlaying());
        assertEquals(player.getString(R.string.pause), player.playPauseView.getContentDescription());

        // Another app takes the audio focus.
        AudioManager audioManager = (AudioManager) app.getSystemService(AudioManager.class);
        // Calls the listener from the last focus request directly, as the system does when another
        // app takes permanent focus.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle(0);
        assertFalse(service.isPlaying());
        assertEquals(player.getString(R.string.play), player.playPauseView.getContentDescription());
    }

    @Test
    public void nextAndPreviousChangeTheTrackAndTheName() {
        open(recordings, recordings.get(1));
        player.nextButton.performClick();
        idle(1000);
        assertEquals(recordings.get(2), service.getCurrentRecording());
        assertEquals("third.wav", player.recordingNameView.getText().toString());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.item_avatar_back).getVisibility());
        player.prevButton.performClick();
        // Two steps back from third reach first. Playback goes on after each change.
        player.prevButton.performClick();
        idle(1000);
        assertEquals(recordings.get(0), service.getCurrentRecording());
        assertEquals("first.wav", player.recordingNameView.getText().toString());
        assertTrue(service.isPlaying());
    }

    @Test
    public void openedAgainOnAnotherListItPlaysTheTappedTrackAndStepsInThatListOnly() {
        open(recordings, recordings.get(0));
        // Back: the screen goes, and with it the only binding of the service.
        controller.pause().stop().destroy();
        // The new queue is second and third, with third tapped. Next then brings second, the start
        // of this two-item queue, and not first, which was in the earlier list.
        open(recordings.subList(1, 3), recordings.get(2));
        assertTrue(service.isPlaying());
        // Compares the MediaPlayer's data source built from each URI, so the check is on what is
        // really loaded and not just on the name shown.
        assertEquals(DataSource.toDataSource(app, recordings.get(2).getUri()), shadowOf(service.mediaPlayer).getDataSource());
        player.nextButton.performClick();
        idle(1000);
        assertEquals(DataSource.toDataSource(app, recordings.get(1).getUri()), shadowOf(service.mediaPlayer).getDataSource());
    }

    @Test
    public void repeatAndShuffleChangeTheServiceModeAndTheIcons() {
        open(recordings, recordings.get(1));
        // Each click moves the repeat mode from 0 to 1, from 1 to 2 and from 2 back to 0. The
        // button is at alpha 1 while the mode is on and at 0.3 while it is off, and mode 2 uses
        // the repeat-one icon.
        player.repeatButton.performClick();
        assertEquals(1, service.getRepeatMode());
        assertEquals(1f, player.repeatButton.getAlpha(), 0);
        player.repeatButton.performClick();
        assertEquals(2, service.getRepeatMode());
        assertEquals(R.drawable.ic_menu_repeat_one,
                shadowOf(player.repeatButton.getDrawable()).getCreatedFromResId());
        player.repeatButton.performClick();
        assertEquals(0, service.getRepeatMode());
        assertEquals(R.drawable.ic_menu_repeat,
                shadowOf(player.repeatButton.getDrawable()).getCreatedFromResId());
        assertEquals(0.3f, player.repeatButton.getAlpha(), 0);

        // Shuffled, the queue follows the service's order, and the playing track stays current.
        player.shuffleButton.performClick();
        assertTrue(service.isShuffled());
        assertEquals(1f, player.shuffleButton.getAlpha(), 0);
        // Turning shuffle on reorders the queue but keeps the track that is playing.
        assertEquals(recordings.get(1), service.getCurrentRecording());
        List<String> shown = new ArrayList<>();
        List<String> order = new ArrayList<>();
        // Lets the adapter rebind to the shuffled order before the rows are read.
        idle(100);
        for (int i = 0; i < 3; i++) {
            // Rows show the name without its extension, so ".wav" is added back before the
            // comparison with the service's display names.
            shown.add(((TextView) row(i).findViewById(R.id.item_name)).getText() + ".wav");
            order.add(service.getActiveList().get(i).getDisplayName());
        }
        assertEquals(order, shown);
        // The equalizer follows the current index in the shuffled list, not the track's position
        // in the original order.
        assertEquals(View.VISIBLE,
                row(service.getCurrentIndex()).findViewById(R.id.item_avatar_back).getVisibility());
        player.shuffleButton.performClick();
        assertFalse(service.isShuffled());
        assertEquals(0.3f, player.shuffleButton.getAlpha(), 0);
    }

    @Test
    public void theSeekBarAndLongPressesMoveThePosition() {
        open(recordings, recordings.get(2));
        // Paused, the position moves only by the seeks.
        player.playPauseView.performClick();
        drag(player.seekBar, 1000);
        assertEquals(1000, service.getCurrentPosition());
        // A long press on next seeks 5000 ms ahead (1000 to 6000), and a long press on prev seeks
        // 5000 ms back.
        assertTrue(player.nextButton.performLongClick());
        idle(0);
        assertEquals(6000, service.getCurrentPosition());
        assertTrue(player.prevButton.performLongClick());
        idle(0);
        assertEquals(1000, service.getCurrentPosition());
        // A long press only seeks: the track stays.
        assertEquals(recordings.get(2), service.getCurrentRecording());
        player.playPauseView.performClick();
        // Playing again from 1000 ms for 1100 ms reaches 2100 ms, which shows as 00:02.
        idle(1100);
        assertEquals("00:02", player.currentTimeView.getText().toString());
    }

    @Test
    public void speedAndPitchReachTheServiceAndThePlayer() {
        open(recordings, recordings.get(0));
        // The tests fix these mappings: progress 10 on the speed bar is 1.5, and progress 0 on the
        // pitch bar is 0.5. Both must reach the service and the MediaPlayer's PlaybackParams.
        drag(player.findViewById(R.id.speed_seek_bar), 10);
        assertEquals("1.5", ((TextView) player.findViewById(R.id.tv_speed_value)).getText().toString());
        assertEquals(1.5f, service.speed, 0);
        assertEquals(1.5f, service.mediaPlayer.getPlaybackParams().getSpeed(), 0);
        drag(player.findViewById(R.id.pitch_seek_bar), 0);
        assertEquals("0.5", ((TextView) player.findViewById(R.id.tv_pitch_value)).getText().toString());
        assertEquals(0.5f, service.mediaPlayer.getPlaybackParams().getPitch(), 0);
        // The next track keeps them.
        player.nextButton.performClick();
        idle(1000);
        // The new MediaPlayer source for the next track must keep both values, not fall back to
        // the defaults.
        assertEquals(1.5f, service.mediaPlayer.getPlaybackParams().getSpeed(), 0);
        assertEquals(0.5f, service.mediaPlayer.getPlaybackParams().getPitch(), 0);
    }

    @Test
    public void aChosenImageIsStoredAndRemovingItBringsBackTheLetterAvatar() {
        open(recordings, recordings.get(1));
        assertEquals(View.VISIBLE, player.albumArtText.getVisibility());
        // With no image, the cover shows the first letter of the name: "S" for second.wav.
        assertEquals("S", player.albumArtText.getText().toString());

        player.albumArtLayout.performClick();
        // Item 0 of the cover dialog asks for an image with ACTION_GET_CONTENT for a result.
        // receiveResult then hands back the chosen URI, as the picker would.
        latestDialog().getListView().performItemClick(null, 0, 0);
        Intent pick = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(player).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://images/cover.png")));
        assertEquals("content://images/cover.png", Prefs.getString("album_art_uri", null));
        assertEquals(View.VISIBLE, player.albumArtImage.getVisibility());
        assertEquals(View.GONE, player.albumArtText.getVisibility());

        player.albumArtLayout.performClick();
        // Item 1 removes the image, which clears the stored URI and brings the letter back.
        latestDialog().getListView().performItemClick(null, 1, 1);
        assertEquals(null, Prefs.getString("album_art_uri", null));
        assertEquals(View.VISIBLE, player.albumArtText.getVisibility());
        assertEquals(View.GONE, player.albumArtImage.getVisibility());
        int[] colors = player.getResources().getIntArray(R.array.avatar_colors);
        // The letter's background colour comes from avatar_colors indexed by mediaId modulo the
        // array length, tinted with SRC_ATOP.
        assertEquals(new PorterDuffColorFilter(colors[(int) (recordings.get(1).getMediaId() % colors.length)],
                PorterDuff.Mode.SRC_ATOP), player.albumArtText.getBackground().getColorFilter());
    }

    @Test
    public void renameChangesTheShownName() {
        open(recordings, recordings.get(1));
        chooseFromRowMenu(1, R.id.action_rename);
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("interview");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // The new name keeps its .wav extension in the title, while the row shows it without one.
        assertEquals("interview.wav", player.recordingNameView.getText().toString());
        assertEquals("interview", ((TextView) row(1).findViewById(R.id.item_name)).getText().toString());
    }

    @Test
    public void deletingTheLastRecordingClosesThePlayer() {
        // With a two-item queue, deleting the track that is playing moves playback on to the other
        // track and leaves the screen open.
        open(recordings.subList(0, 2), recordings.get(0));
        chooseFromRowMenu(0, R.id.action_delete);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertFalse(recordings.get(0).getFile().exists());
        assertEquals(1, player.recordingsAdapter.getItemCount());
        assertEquals(recordings.get(1), service.getCurrentRecording());
        assertFalse(player.isFinishing());

        chooseFromRowMenu(0, R.id.action_delete);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the only track left removes its file and closes the screen with result code 14.
        idle(0);
        assertFalse(recordings.get(1).getFile().exists());
        assertTrue(player.isFinishing());
        assertEquals(14, shadowOf(player).getResultCode());
    }

    @Test
    public void backCollapsesThePanelBeforeItClosesTheScreen() {
        open(recordings, recordings.get(1));
        // An expanded panel takes the first back press for itself: it collapses and the screen
        // stays open.
        player.slidingPanel.setPanelState(SlidingUpPanelLayout.STATE_EXPANDED);
        player.onBackPressed();
        assertEquals(SlidingUpPanelLayout.STATE_COLLAPSED, player.slidingPanel.getPanelState());
        assertFalse(player.isFinishing());
        // Collapsed, back asks for a rating first; the dialog's answer closes the screen.
        player.onBackPressed();
        AlertDialog rate = latestDialog();
        assertTrue(rate.isShowing());
        assertFalse(player.isFinishing());
        // The remind-later button answers the rating dialog, and the screen then finishes.
        rate.findViewById(R.id.rd_btn_remind_later).performClick();
        assertTrue(player.isFinishing());
    }
}
