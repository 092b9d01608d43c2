package com.ralroza.recorder.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.internal.Utils;

import com.ralroza.recorder.R;

/**
 * Adds the five ID3 text fields on top of the base toolbar and banner bindings.
 */
public class Id3Tagger_ViewBinding extends BaseActivity_ViewBinding {
    private Id3Tagger target;

    @UiThread
    public Id3Tagger_ViewBinding(Id3Tagger target, View source) {
        // The base fields are bound before the ID3 fields, so the target has its toolbar and
        // banner when these are assigned.
        super(target, source);
        this.target = target;

        target.etId3Title = Utils.b(source, R.id.et_id3_title, "field 'etId3Title'", EditText.class);
        target.etId3Artist = Utils.b(source, R.id.et_id3_artist, "field 'etId3Artist'", EditText.class);
        target.etId3Album = Utils.b(source, R.id.et_id3_album, "field 'etId3Album'", EditText.class);
        target.etId3Comment = Utils.b(source, R.id.et_id3_comment, "field 'etId3Comment'", EditText.class);
        target.etId3Year = Utils.b(source, R.id.et_id3_year, "field 'etId3Year'", EditText.class);
    }
}
