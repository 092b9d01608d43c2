/*
 * Binds PlayerService as a screen would, loads two WAV recordings, starts the first and records
 * each listener callback as a string, so the tests can check both the current track and the order
 * of events. idle(0) runs only the tasks already due; idle with a delay moves the looper clock so
 * tracks reach their end. The setup leaves the first track playing with the event list empty,
 * which every test builds on.
 */
package com.ralroza.recorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.ralroza.recorder.activity.RecordingsListTest;
import com.ralroza.recorder.model.Recording;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.HostStandIns;
import listener.PlayerListener;
import util.AudioUtils;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private PlayerService service;
    private Recording first;
    private Recording second;

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Binds the service as the player screen does and starts the first of two tracks. */
    @Before
    public void playTheFirstOfTwoTracks() throws Exception {
        HostStandIns.install(app);
        String folder = AudioUtils.getRelativePath(app);
        // The 2000 and 3000 set the two tracks' lengths apart; the waits below of 2500 and 3500 ms
        // are each just over one of them.
        first = RecordingsListTest.addRecording(folder, "first.wav", 2000, 1600000000000L);
        second = RecordingsListTest.addRecording(folder, "second.wav", 3000, 1600000000000L);
        // onBind returns the binder, and its getService() is the same instance the listener and
        // tracks are given.
        service = ((PlayerService.PlayerBinder) Robolectric.buildService(PlayerService.class).create().get()
                .onBind(new Intent(app, PlayerService.class))).getService();
        service.setListener(new PlayerListener() {
            public void onPlaybackStarted(boolean newTrack) { events.add(newTrack ? "new track" : "resumed"); }
            public void onPlaybackStopped() { events.add("stopped"); }
            public void onPlaybackCompleted() { events.add("completed"); }
            public void onShuffleChanged() { events.add("shuffle"); }
            public void onProgressUpdate() { events.add("progress"); }
            public void updateRepeatIcon() { events.add("repeat"); }
        });
        service.addRecordings(Arrays.asList(first, second));
        service.setCurrentIndex(0);
        service.prepareCurrent();
        idle(0);
        // Starting the first track reports a new track and then a progress update.
        assertEquals(Arrays.asList("new track", "progress"), events);
        assertTrue(service.isPlaying());
        events.clear();
    }

    @Test
    public void nextAndPreviousWrapAndRemovalKeepsTheRightTrack() {
        // Previous from the first track wraps to the last, and next from the last wraps back to
        // the first.
        service.playPrevious();
        idle(0);
        assertEquals(second, service.getCurrentRecording());
        service.playNext();
        idle(0);
        assertEquals(first, service.getCurrentRecording());

        events.clear();
        // Removing the current track moves on to the next one, started as a new track.
        service.removeRecording(first);
        idle(0);
        assertEquals(second, service.getCurrentRecording());
        assertEquals("new track", events.get(0));
    }

    @Test
    public void removingTheLastTrackOrAddingInShuffleKeepsATrackCurrent() {
        // The current track, last in the list, is removed: the first one goes on
        service.playNext();
        idle(0);
        // The current track is last, so its removal wraps to the first track, which keeps playing.
        service.removeRecording(second);
        idle(0);
        assertEquals(first, service.getCurrentRecording());
        assertTrue(service.isPlaying());
        // Recordings added in shuffle mode leave the current one current
        service.setShuffle(true);
        for (int i = 0; i < 10; i++) {
            // Ids 100 to 109 keep the added recordings distinct from the two in setup.
            service.addRecordings(Arrays.asList(new Recording(100 + i, i + ".wav", "/" + i + ".wav", 0, 0, 0)));
            assertEquals(first, service.getCurrentRecording());
        }
    }

    @Test
    public void speedChosenWhilePausedWaitsForPlay() {
        service.pausePlayback();
        // The speed set while paused must neither start playback nor be lost; startPlayback
        // applies it.
        service.setSpeed(1.5f);
        idle(0);
        assertFalse(service.isPlaying());
        service.startPlayback();
        assertTrue(service.isPlaying());
        assertEquals(1.5f, service.mediaPlayer.getPlaybackParams().getSpeed(), 0);
    }

    @Test
    public void repeatOneAndTheEndOfTheListReachTheirHandlers() {
        // Repeat one: the first track ends and starts again.
        service.setRepeatMode(2);
        // setRepeatMode reports the repeat icon change at once, before any looper time passes.
        assertEquals("repeat", events.get(events.size() - 1));
        events.clear();
        // 2500 ms is past the first track's end; repeat one restarts it, reported as resumed
        // rather than as a new track.
        idle(2500);
        assertEquals(first, service.getCurrentRecording());
        assertTrue(events.contains("resumed"));
        assertTrue(service.isPlaying());

        // No repeat: the first track goes on to the second, which ends the list.
        service.setRepeatMode(0);
        events.clear();
        // With no repeat the end of the first track starts the second as a new track.
        idle(2500);
        assertEquals(second, service.getCurrentRecording());
        assertTrue(events.contains("new track"));
        events.clear();
        // Past the second track's end, the last in the list, playback stops and reports completion
        // without wrapping to a new track.
        idle(3500);
        assertFalse(service.isPlaying());
        assertEquals("completed", events.get(events.size() - 1));
        assertFalse(events.contains("new track"));
    }

    @Test
    public void anErrorInRepeatOneStopsPlayback() {
        service.setRepeatMode(2);
        events.clear();
        // Even in repeat one, an error ends in a single stopped event and no restart.
        shadowOf(service.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle(1000);
        assertFalse(service.isPlaying());
        assertEquals(Arrays.asList("stopped"), events);
    }
}
