/*
 * Fills the five text fields of the ID3 tag screen (title, artist, album, comment and year) from
 * the layout, after the base binding has set the banner and toolbar. It adds no click listeners
 * and no unbind step of its own.
 */
package com.ralroza.recorder.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.internal.Utils;

import com.ralroza.recorder.R;

public class Id3Tagger_ViewBinding extends BaseActivity_ViewBinding {
    private Id3Tagger target;

    @UiThread
    public Id3Tagger_ViewBinding(Id3Tagger target, View source) {
        // Must run first so the inherited fields are set before these lookups.
        super(target, source);
        this.target = target;

        target.titleEdit = Utils.b(source, R.id.et_id3_title, "field 'titleEdit'", EditText.class);
        target.artistEdit = Utils.b(source, R.id.et_id3_artist, "field 'artistEdit'", EditText.class);
        target.albumEdit = Utils.b(source, R.id.et_id3_album, "field 'albumEdit'", EditText.class);
        target.commentEdit = Utils.b(source, R.id.et_id3_comment, "field 'commentEdit'", EditText.class);
        target.yearEdit = Utils.b(source, R.id.et_id3_year, "field 'yearEdit'", EditText.class);
    }
}
