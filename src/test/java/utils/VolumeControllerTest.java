/*
 * Checks that VolumeController ties a SeekBar to the music stream. register sets the bar's range
 * and position from the stream, and a drag on the bar then sets the stream volume. After
 * unregister, a touch on the bar leaves the volume alone.
 */
package utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VolumeControllerTest {

    @Test
    public void theUsersBarMovesTheMusicVolume() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Volume 2 is set before register, so the progress check shows that register reads the
        // current volume.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        SeekBar seekBar = new SeekBar(context);
        // Zero padding makes the track span the full 300 px, so x 300 is the bar's end and x 0 its
        // start.
        seekBar.setPadding(0, 0, 0, 0);
        seekBar.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        seekBar.layout(0, 0, 300, 40);
        VolumeController controller = new VolumeController(seekBar);

        controller.register();
        assertEquals(max, seekBar.getMax());
        assertEquals(2, seekBar.getProgress());

        // The user drags the thumb to the end of the bar.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 20, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 300, 20, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 300, 20, 0));
        // The thumb at the end means progress max, which the controller passes on to the stream.
        assertEquals(max, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Once unregistered, the bar no longer sets the volume.
        controller.unregister();
        // A tap at x 0 would mean volume 0 if the controller were still listening.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_DOWN, 0, 20, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 0, 20, 0));
        assertEquals(max, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
