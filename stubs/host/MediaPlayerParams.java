// Stand-in for the media player's playback parameters (speed and pitch), which Robolectric's
// ShadowMediaPlayer lacks: there MediaPlayer.getPlaybackParams() is a native call that answers
// null. This shadow keeps the speed and pitch last set, and a speed other than 0 set to a prepared
// player starts it, as a device's player does; the rest of ShadowMediaPlayer stays as it is.
// robolectric.properties names it.
package host;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.EnumSet;

@Implements(MediaPlayer.class)
public class MediaPlayerParams extends ShadowMediaPlayer {
    private float speed = 1f;
    private float pitch = 1f;

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return new PlaybackParams().setSpeed(speed).setPitch(pitch);
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        speed = params.getSpeed();
        pitch = params.getPitch();
        if (speed != 0 && EnumSet.of(State.PREPARED, State.PAUSED, State.PLAYBACK_COMPLETED).contains(getState()))
            start();
    }
}
