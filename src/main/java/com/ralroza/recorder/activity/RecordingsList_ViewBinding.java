/*
 * Binds the recordings list screen: the progress bar, empty-state text and recycler view as
 * fields, and the floating action button, whose click calls shuffleRecordingsList on the activity.
 * The base fields are bound first through the super call.
 */
package com.ralroza.recorder.activity;

import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralroza.recorder.R;

public class RecordingsList_ViewBinding extends BaseActivity_ViewBinding {
    private RecordingsList target;

    private View fabView;

    @UiThread
    public RecordingsList_ViewBinding(RecordingsList target, View source) {
        super(target, source);
        this.target = target;

        View view;
        target.mProgressBar = Utils.b(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
        target.mEmptyText = Utils.b(source, R.id.empty_text, "field 'mEmptyText'", TextView.class);
        target.mRecyclerView = Utils.b(source, R.id.recordings_list, "field 'mRecyclerView'", RecyclerView.class);
        // The button is looked up once as a plain View, so the same reference serves both the
        // typed field below and the click listener.
        view = Utils.findRequiredView(source, R.id.fab, "field 'mShuffleButton' and method 'shuffleRecordingsList'");
        target.mShuffleButton = Utils.c(view, R.id.fab, "field 'mShuffleButton'", FloatingActionButton.class);
        fabView = view;
        // The debouncing listener passes each accepted click to doClick, which forwards it to the
        // activity with no arguments.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.shuffleRecordingsList();
            }
        });
    }
}
