/*
 * Settings screen that edits five ID3 tag values stored in Prefs. onCreate fills each field from
 * its key or from a default, and onDestroy writes all five back.
 */
package com.ralroza.recorder.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.annotation.Nullable;

import util.Prefs;

import com.ralroza.recorder.R;

import common.ConnectivityUtils;

public class Id3Tagger extends BaseActivity {
	public EditText titleEdit;
	public EditText artistEdit;
	public EditText albumEdit;
	public EditText commentEdit;
	public EditText yearEdit;

	public final void putId3Value(String key, String value) {
		// An empty field removes the key, so the default shown in onCreate comes back on the next
		// visit.
		if (!TextUtils.isEmpty(value)) Prefs.putString(key, value);
		else Prefs.remove(key);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_id3_tagger);
		setStatusBarColor(primaryColor);

		titleEdit = findViewById(R.id.et_id3_title);
		artistEdit = findViewById(R.id.et_id3_artist);
		albumEdit = findViewById(R.id.et_id3_album);
		commentEdit = findViewById(R.id.et_id3_comment);
		yearEdit = findViewById(R.id.et_id3_year);
		titleEdit.setText(Prefs.getString("id3_title", null));
		artistEdit.setText(Prefs.getString("id3_artist", Prefs.PrefPath.ARTIST));
		albumEdit.setText(Prefs.getString("id3_album", Prefs.PrefPath.ALBUM));
		commentEdit.setText(Prefs.getString("id3_comment", null));
		// The year defaults to the current year, formatted with the "yyyy" pattern.
		yearEdit.setText(Prefs.getString("id3_year", ConnectivityUtils.formatDate("yyyy")));
	}

	@Override
	public void onDestroy() {
		// Saved in onDestroy rather than on each edit, so values are written when the screen
		// closes.
		putId3Value("id3_title", titleEdit.getText().toString());
		putId3Value("id3_artist", artistEdit.getText().toString());
		putId3Value("id3_album", albumEdit.getText().toString());
		putId3Value("id3_comment", commentEdit.getText().toString());
		putId3Value("id3_year", yearEdit.getText().toString());
		super.onDestroy();
	}
}
