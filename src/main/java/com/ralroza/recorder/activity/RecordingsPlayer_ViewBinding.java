/*
 * Binds the player screen: layout containers, album art, recording name, seek bar, time labels,
 * and the transport and option buttons, each button wired to a no-argument method on the activity.
 * Most buttons follow one pattern: find the view, store it in a typed field, keep the reference in
 * a field of this binding, then attach a debouncing click listener. Next and previous also get
 * long-click listeners for forward and rewind. Everything runs in the constructor on the UI
 * thread, after the base binding.
 */
package com.ralroza.recorder.activity;

import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralroza.player.PlayPauseButton;
import com.ralroza.recorder.R;
import com.ralroza.recorder.widget.CoverView;
import com.ralroza.seekbarcompat.SeekBarCompat;
import com.ralroza.widget.MarqueeTextView;

public class RecordingsPlayer_ViewBinding extends BaseActivity_ViewBinding {
    private RecordingsPlayer target;

    /**
     * One field per clickable view, each holding the reference captured when its listener was
     * attached.
     */
    private View albumArtView;

    private View playPauseView;

    private View nextView;

    private View prevView;

    private View repeatView;

    private View shuffleView;

    private View listIconView;

    private View volumeView;

    @UiThread
    public RecordingsPlayer_ViewBinding(RecordingsPlayer target, View source) {
        super(target, source);
        this.target = target;

        View view;
        target.mContentView = Utils.b(source, R.id.content, "field 'mContentView'", ConstraintLayout.class);
        // These two containers are stored as plain Views, with no typed lookup step.
        target.mBottomView = Utils.findRequiredView(source, R.id.bottom_view, "field 'mBottomView'");
        target.mAlbumArtContainer = Utils.findRequiredView(source, R.id.album_art_container, "field 'mAlbumArtContainer'");
        // The description covers both the field and the click handler, because this one view
        // serves both.
        view = Utils.findRequiredView(source, R.id.album_art, "field 'mAlbumArt' and method 'onAlbumArtClicked'");
        target.mAlbumArt = Utils.c(view, R.id.album_art, "field 'mAlbumArt'", CoverView.class);
        albumArtView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onAlbumArtClicked();
            }
        });
        // The views from here up to the play/pause button are fields only, with no listeners.
        target.mRecyclerView = Utils.b(source, R.id.recordings_list, "field 'mRecyclerView'", RecyclerView.class);
        target.mRecordingName = Utils.b(source, R.id.recording_name, "field 'mRecordingName'", MarqueeTextView.class);
        target.mSeekBarCompat = Utils.b(source, R.id.seek_bar, "field 'mSeekBarCompat'", SeekBarCompat.class);
        target.mCurrentTime = Utils.b(source, R.id.current_time, "field 'mCurrentTime'", TextView.class);
        target.mDurationTime = Utils.b(source, R.id.duration_time, "field 'mDurationTime'", TextView.class);
        // Chained assignment: the found view goes straight into mBtnPlayPause as a View, into
        // playPauseView, and into view for the listener, skipping the typed step the other buttons
        // use.
        playPauseView = view = target.mBtnPlayPause = Utils.findRequiredView(source, R.id.btn_play_pause, "field 'mBtnPlayPause' and method 'togglePlayPause'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.togglePlayPause();
            }
        });
        // A separate PlayPauseButton with its own id, bound as a field only; this binding attaches
        // no listener to it.
        target.mPlayPauseButton = Utils.b(source, R.id.play_pause_button, "field 'mPlayPauseButton'", PlayPauseButton.class);
        // The same view takes a short click for next and a long press for forward.
        view = Utils.findRequiredView(source, R.id.btn_next, "field 'mBtnNext', method 'next', and method 'forward'");
        target.mBtnNext = Utils.c(view, R.id.btn_next, "field 'mBtnNext'", ImageButton.class);
        nextView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.next();
            }
        });
        // The boolean from forward is returned to Android as the long-click result. True consumes
        // the press, so the click on release is not delivered and next does not also run; false
        // lets the normal click follow.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return target.forward();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_prev, "field 'mBtnPrev', method 'previous', and method 'rewind'");
        target.mBtnPrev = Utils.c(view, R.id.btn_prev, "field 'mBtnPrev'", ImageButton.class);
        prevView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.previous();
            }
        });
        // Same rule as forward: a true result from rewind keeps previous from running when the
        // finger lifts.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return target.rewind();
            }
        });
        // The repeat, shuffle, list and volume icons each bind one typed field and one click
        // handler, with no long press.
        view = Utils.findRequiredView(source, R.id.repeat_icon, "field 'mRepeatIcon' and method 'repeat'");
        target.mRepeatIcon = Utils.c(view, R.id.repeat_icon, "field 'mRepeatIcon'", ImageButton.class);
        repeatView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.repeat();
            }
        });
        view = Utils.findRequiredView(source, R.id.shuffle_icon, "field 'mShuffleIcon' and method 'shuffle'");
        target.mShuffleIcon = Utils.c(view, R.id.shuffle_icon, "field 'mShuffleIcon'", ImageButton.class);
        shuffleView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.shuffle();
            }
        });
        view = Utils.findRequiredView(source, R.id.list_icon, "field 'mListIcon' and method 'togglePlayingList'");
        target.mListIcon = Utils.c(view, R.id.list_icon, "field 'mListIcon'", ImageButton.class);
        listIconView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.togglePlayingList();
            }
        });
        view = Utils.findRequiredView(source, R.id.volume_icon, "field 'mVolumeIcon' and method 'showVolumePopup'");
        target.mVolumeIcon = Utils.c(view, R.id.volume_icon, "field 'mVolumeIcon'", ImageButton.class);
        volumeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.showVolumePopup();
            }
        });
    }
}
