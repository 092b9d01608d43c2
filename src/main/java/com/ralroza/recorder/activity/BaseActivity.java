/*
 * Base activity that applies the theme, wires an optional toolbar and banner ads, and hosts the
 * trim workflow its subclasses share. showCutDialog previews a chosen range of a Recording with a
 * MediaPlayer that is polled once a second and checks the output name. startCut then runs
 * convertAudio on one worker thread and saveRecording on a second, with the UI thread running
 * startSaving between them. Progress callbacks return the volatile running flag, so cancelling the
 * dialog or destroying the activity stops the workers. Output goes through a MediaStore insert or
 * through a plain file and a media scan, depending on AudioUtils.isScopedStorage.
 */
package com.ralroza.recorder.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;

import util.AudioUtils;
import util.Prefs;

import botX.mod.hook.ActivityHook;

import com.ralroza.recorder.MainApplication;
import com.ralroza.recorder.R;
import com.ralroza.recorder.ads.BannerAds;
import com.ralroza.recorder.model.Recording;
import com.ralroza.recorder.widget.ProgressDialog;
import com.ralroza.seekbarcompat.CrystalRangeSeekBar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import storage.FileOperations;

import java.io.File;

import common.ConnectivityUtils;

import permission.PermissionHelper;

import save.SaveListener;

import codec.Encoder;

import static util.AudioUtils.formatTime;

public abstract class BaseActivity extends AppCompatActivity {
	/**
	 * Read from the current theme by applyTheme on every onCreate, so subclasses can use them
	 * right after super.onCreate returns.
	 */
	public int primaryColor, primaryDarkColor, secondaryColor;
	/**
	 * Created in onCreate, so the permission helpers below only work after super.onCreate has run.
	 */
	public PermissionHelper permissionHelper;
	/**
	 * Replaced on each startCut and set to null by dismissProgressDialog, so every use checks for
	 * null first.
	 */
	public ProgressDialog progressDialog;

	public BannerAds bannerAds;
	/**
	 * Threads for the two cut phases; onDestroy joins both of them.
	 */
	public Thread convertionThreadTask;
	public Thread saveThreadTask;
	/**
	 * Read by the worker threads through the progress callbacks, hence volatile. Cleared by
	 * onCancelDialog and onDestroy; a false return asks the encoder to stop, and each phase checks
	 * it again before handing off.
	 */
	public volatile boolean running;
	/**
	 * Created by convertAudio and used again by saveRecording on the second thread, so prepare has
	 * to complete before encode is called.
	 */
	public Encoder encoder;
	/**
	 * Time of the last conversion progress update that was posted to the UI; startCut resets it so
	 * the throttle counts from the start of the cut.
	 */
	public long lastUpdateTimeMillis;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		// Runs before super.onCreate so that loadTheme does its work before the activity builds
		// any views. The three colors are then read from whatever theme is current.
		applyTheme();
		super.onCreate(savedInstanceState);

		permissionHelper = new PermissionHelper(this);
	}

	@Override
	public void onDestroy() {
		// Cancel thread tasks when Activity destroyed
		running = false;
		// running is cleared first so the encoder callbacks start returning false. The joins then
		// block the main thread until both workers have ended.
		joinThread(convertionThreadTask);
		joinThread(saveThreadTask);
		dismissProgressDialog();
		if (bannerAds != null) bannerAds.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up arrow enabled in setContentView arrives here as android.R.id.home and simply
		// closes the activity.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		if (bannerAds != null) bannerAds.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		ActivityHook.attach(this);

		super.onResume();
		// Applied again on every resume because onProgressStart forces the screen on while a cut
		// is running; the preference defaults to true.
		ConnectivityUtils.setKeepScreenOn(this,
			Prefs.getBoolean(Prefs.PrefKey.KEEP_SCREEN_ON, true));
		if (bannerAds != null) bannerAds.resume();
	}

	public void checkPermissions() {
		// Asks only when permission is missing, so calling this repeatedly does not show a prompt
		// again.
		if (!permissionHelper.isGranted()) {
			permissionHelper.request();
		}
	}

	public void applyTheme() {
		MainApplication.loadTheme(this);
		primaryColor = resolveThemeColor(R.attr.colorPrimary);
		primaryDarkColor = resolveThemeColor(R.attr.colorPrimaryDark);
		secondaryColor = resolveThemeColor(R.attr.colorSecondary);
	}

	public int resolveThemeColor(@AttrRes int resId) {
		TypedValue value = new TypedValue();
		// resolveRefs true follows attribute references down to the final value. data keeps its
		// default of 0 if the attribute is not found.
		getTheme().resolveAttribute(resId, value, true);
		return value.data;
	}

	public void setAdsVisible(boolean visible) {
		if (bannerAds != null) {
			bannerAds.setShowAds(visible);
		}
	}

	public void setStatusBarColor(@ColorInt int color) {
		Window window = getWindow();
		// Window.setStatusBarColor only takes effect while the window draws system bar backgrounds
		// and translucent status is off, so both flags are set first.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setStatusBarColor(color);
	}

	public void addPermissionCallback(PermissionHelper.Callback callback) {
		// Unlike requestPermissionCallback, this always passes true for showRequest.
		permissionHelper.request(true, callback);
	}

	public void requestPermissionCallback(boolean showRequest, PermissionHelper.Callback callback) {
		permissionHelper.request(showRequest, callback);
	}

	public void showToast(int messageId) {
		Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void setContentView(int layoutResID) {
		// Done after inflation so the views can be found. bannerAds becomes null for layouts
		// without R.id.banner_ads, which is why every ad call checks it.
		super.setContentView(layoutResID);
		// Set tool bar if any
		Toolbar toolbar = findViewById(R.id.toolbar);
		// The toolbar is optional; when present it becomes the action bar and gets the Up arrow
		// that onOptionsItemSelected handles.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			//noinspection ConstantConditions
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// Initialize banner ads if any
		bannerAds = findViewById(R.id.banner_ads);
	}

	public void showCutDialog(final Recording origin, final SaveListener listener) {
		// The positive button is given a null listener here and its real click handler is set
		// later on the button itself, so a rejected file name leaves the dialog open.
		final AlertDialog cutDialog = new MaterialAlertDialogBuilder(this)
			.setView(R.layout.dialog_cut)
			.setPositiveButton(R.string.trim, null)
			.setNegativeButton(R.string.cancel, null)
			.show();

		// If the player cannot open the source, the method returns after the toast, leaving the
		// dialog shown with none of its controls wired.
		final MediaPlayer player = MediaPlayer.create(this, origin.getUri());
		// Show an error if player can't initialize source
		if (player == null) {
			showToast(R.string.msg_play_error);
			return;
		}
		// Initialize views
		final CrystalRangeSeekBar rangeSeekBar = cutDialog.findViewById(R.id.crystal_range_seek_bar);
		final View btnPlayStop = cutDialog.findViewById(R.id.btn_play_stop);
		final TextView tvStartingPosition = cutDialog.findViewById(R.id.current_time);
		final TextView tvEndingPosition = cutDialog.findViewById(R.id.duration_time);
		final AppCompatSeekBar seekBar = cutDialog.findViewById(R.id.seek_bar);
		final CheckBox cbKeepOriginalFile = cutDialog.findViewById(R.id.cb_keep_original_file);
		final TextInputLayout txtInputLayout = cutDialog.findViewById(R.id.text_input_layout);
		final EditText etFileName = cutDialog.findViewById(R.id.et_file_name);

		// Restores the last choice, which startCut saves again.
		cbKeepOriginalFile.setChecked(Prefs.getBoolean("cut_keep_original_file", true));
		final String fileExtension = "." + origin.getExtension();
		// Without scoped storage the output is written beside the original, so names are checked
		// in its folder.
		final File folder = new File(origin.getPath()).getParentFile();
		// The default name is a date formatted with the user's postfix pattern. If that comes out
		// empty, the built-in pattern is used instead, and either result gets the "Trim " prefix.
		String defaultFileName = ConnectivityUtils.formatDate(Prefs.getString("file_name_postfix", "HHmmss-MMddyy"));
		if (TextUtils.isEmpty(defaultFileName)) defaultFileName = "Trim " + ConnectivityUtils.formatDate("HHmmss-MMddyy");
		else defaultFileName = "Trim " + defaultFileName;
		etFileName.setText(defaultFileName);
		etFileName.setSelection(defaultFileName.length()); // Move cursor to the end
		// Checks the name on every edit so the error shows up while typing; the text is checked
		// untrimmed here, but trimmed when the user presses Trim.
		etFileName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String fileName = s.toString();
				checkFileName(BaseActivity.this, fileName, fileExtension, folder, txtInputLayout);
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});
		// The value is passed to every formatTime call in this dialog so all labels match: 3 for
		// recordings of an hour or longer, 2 otherwise.
		final int timeFormat = origin.getDuration() >= DateUtils.HOUR_IN_MILLIS ? 3 : 2;
		// Main-looper handler, so the polling runnable runs on the UI thread that owns these
		// views.
		final Handler handler = new Handler(Looper.getMainLooper());
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Positions are in milliseconds, the same units as the range bar values.
				int progress = player.getCurrentPosition();
				// Reset UI and stop playback if the position left the selected range
				if (progress > rangeSeekBar.getSelectedMaxValue().intValue()
					|| progress < rangeSeekBar.getSelectedMinValue().intValue()) {
					// Stops polling and pausing playback once the player moves past the selected
					// range, since otherwise playback would run on beyond the end handle.
					handler.removeCallbacks(this); // Remove refresh tasks
					player.pause();

					btnPlayStop.setSelected(false);
					seekBar.setProgress(0);
					tvStartingPosition.setText(formatTime(rangeSeekBar.getSelectedMinValue().intValue(), timeFormat));

					rangeSeekBar.setVisibility(View.VISIBLE);
					seekBar.setVisibility(View.INVISIBLE);
					return;
				}
				// Update seek bar, trimmed position view and recall thread in next second
				seekBar.setProgress(progress - rangeSeekBar.getSelectedMinValue().intValue());
				tvStartingPosition.setText(formatTime(progress, timeFormat));
				// Re-posts itself, which gives one refresh a second until it is removed or the
				// range check stops it.
				handler.postDelayed(this, 1000);
			}
		};

		// At the end of the media the button, labels and bars are reset, but the polling runnable
		// is not removed here.
		player.setOnCompletionListener(mediaPlayer ->
			onPlaybackCompleted(btnPlayStop, tvStartingPosition,
				rangeSeekBar, timeFormat,
				tvEndingPosition, seekBar, mediaPlayer));

		// The range spans the whole duration and starts on the middle third; for a 90000 ms
		// recording the handles begin at 30000 and 60000.
		rangeSeekBar.setMaxValue(origin.getDuration()).setMinStartValue(origin.getDuration() / 3F).setMaxStartValue(origin.getDuration() * 2 / 3F).setGap(3000).apply();
		rangeSeekBar.setOnRangeSeekBarChangeListener((minValue, maxValue) ->
			updateRangeLabels(tvStartingPosition, timeFormat,
				tvEndingPosition, seekBar, minValue, maxValue));
		// Initialize display
		tvStartingPosition.setText(formatTime(rangeSeekBar.getSelectedMinValue().intValue(), timeFormat));
		tvEndingPosition.setText(formatTime(rangeSeekBar.getSelectedMaxValue().intValue(), timeFormat));
		// The playback bar covers only the selected range, so its progress is an offset from the
		// min handle; 30000 to 60000 gives a max of 30000.
		seekBar.setMax(rangeSeekBar.getSelectedMaxValue().intValue() - rangeSeekBar.getSelectedMinValue().intValue());
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags update the label here; during playback the runnable writes the
				// label itself.
				if (fromUser) {
					tvStartingPosition.setText(formatTime(progress + rangeSeekBar.getSelectedMinValue().intValue(), timeFormat));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Polling pauses during a drag so the runnable does not move the thumb under the
				// user's finger.
				handler.removeCallbacks(runnable);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Converts the offset back to an absolute position: a min of 30000 and progress of
				// 5000 seeks to 35000, then polling starts again.
				player.seekTo(rangeSeekBar.getSelectedMinValue().intValue() + seekBar.getProgress());
				handler.post(runnable);
			}
		});
		// Set play button action
		btnPlayStop.setOnClickListener(view ->
			togglePlayback(player, handler,
				runnable, seekBar,
				rangeSeekBar, btnPlayStop,
				tvStartingPosition, timeFormat, view));
		// Every way the dialog closes releases the player, including a successful Trim.
		cutDialog.setOnDismissListener(dialog ->
			releasePlayer(handler, runnable, player, dialog));
		// Handle trim dialog
		cutDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {
			String fileName = etFileName.getText().toString().trim();
			// The trimmed name is written back so the user sees the exact name that will be
			// checked and saved.
			etFileName.setText(fileName);
			etFileName.setSelection(fileName.length());
			// A failed check has already set the error on the input layout, and the dialog stays
			// open.
			if (!isFileNameAvailable(fileName, fileExtension, folder, txtInputLayout)) return;
			cutDialog.dismiss();
			// The extension is appended only after the check, which adds it on its own when
			// comparing names.
			if (!fileName.endsWith(fileExtension)) fileName += fileExtension;
			final int startPos = rangeSeekBar.getSelectedMinValue().intValue();
			final int endPos = rangeSeekBar.getSelectedMaxValue().intValue();
			// A new Recording with id 0 is placed beside the original; its path stays empty when
			// the original has no path.
			final Recording saveRecording = new Recording(0, fileName,
				TextUtils.isEmpty(origin.getPath()) ? "" : new File(folder, fileName).getPath(), 0, 0, 0);
			// With scoped storage the cut starts at once. Otherwise file access is requested
			// first, and confirmCut reads the checkbox when access is granted.
			if (AudioUtils.isScopedStorage()) {
				startCut(origin, saveRecording, startPos, endPos, cbKeepOriginalFile.isChecked(), listener);
			} else {
				FileOperations.requestAccess(this, saveRecording.getPath(), () ->
					confirmCut(origin, saveRecording, startPos, endPos, cbKeepOriginalFile, listener));
			}
		});
	}

	public final void dismissProgressDialog() {
		// Sets the field to null as well as dismissing, so later null checks see that no dialog is
		// showing.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public final void joinThread(Thread task) {
		// join blocks the calling thread with no timeout; an interrupt is logged and the method
		// returns without waiting further.
		if (task != null && task.isAlive()) {
			try {
				task.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public final boolean isFileNameAvailable(String fileName, String fileExtension, File folder,
	                                         TextInputLayout txtInputLayout) {
		// Check error in file name
		if (TextUtils.isEmpty(fileName)) {
			txtInputLayout.setError(getString(R.string.not_be_empty));
			return false;
		}
		// Check duplicate fileName
		if (AudioUtils.isScopedStorage()) {
			// Matches display names without regard to case, appending the extension when the typed
			// name lacks it, so "trim 1" clashes with an existing "Trim 1.mp3".
			try (Cursor c = getContentResolver().query(AudioUtils.isScopedStorage()
					? MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
					: MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				null, MediaStore.Audio.Media.DISPLAY_NAME + " = ? COLLATE NOCASE",
				new String[]{fileName.endsWith(fileExtension) ? fileName : fileName + fileExtension}, null)) {
				// Any matching row counts as a duplicate.
				if (c != null && c.moveToNext()) {
					txtInputLayout.setError(getString(R.string.file_already_exists));
					return false;
				}
			}
		} else {
			// listFiles returns null for an unreadable or missing folder, and the loop is then
			// skipped, so the name is accepted.
			final File[] list = folder.listFiles();
			if (list != null) {
				for (File item : list) {
					// Both branches compare without regard to case against the name plus its
					// extension, adding the extension only when it is not already there.
					if (fileName.endsWith(fileExtension)) {
						if (item.getName().equalsIgnoreCase(fileName)) {
							txtInputLayout.setError(getString(R.string.file_already_exists));
							return false;
						}
					} else {
						if (item.getName().equalsIgnoreCase(fileName + fileExtension)) {
							txtInputLayout.setError(getString(R.string.file_already_exists));
							return false;
						}
					}
				}
			}
		}
		// Everything OK
		txtInputLayout.setError(null);
		// Reaching here clears any earlier error on the field.
		return true;
	}

	public final void confirmCut(final Recording origin,
	                             final Recording saveRecording, final int startPos, final int endPos
		, CheckBox cbKeepOriginalFile, final SaveListener listener) {
		// Reads the checkbox only now because this runs after the access request completes.
		startCut(origin, saveRecording, startPos, endPos, cbKeepOriginalFile.isChecked(), listener);
	}

	public final void startCut(final Recording origin,
	                           final Recording saveRecording, final int startPos, final int endPos,
	                           final boolean keepOriginalFile, final SaveListener listener) {
		// Remember options when click OK button
		Prefs.putBoolean("cut_keep_original_file", keepOriginalFile);
		// Resets the throttle clock and running before the thread starts, so a cut that follows a
		// cancelled one is not stopped at once.
		lastUpdateTimeMillis = System.currentTimeMillis();
		running = true;
		dismissProgressDialog();
		// Any previous dialog is dismissed first so only one is tracked. Its cancel clears
		// running, and its start and end hooks turn keep-screen-on on and off.
		progressDialog = new ProgressDialog(this, true);
		progressDialog.setOnCancelListener(this::onCancelDialog);
		progressDialog.setOnProgressStart(this::onProgressStart);
		progressDialog.setOnProgressEnd(this::onProgressEnd);
		// During conversion the bar is scaled to the whole recording's duration.
		progressDialog.setMax(origin.getDuration());
		progressDialog.show();
		// Convert audio file
		convertionThreadTask = new Thread(() ->
			convertAudio(origin, endPos, startPos,
				saveRecording, keepOriginalFile, listener));
		// Conversion runs off the UI thread; convertAudio hands back to the UI thread when it is
		// done.
		convertionThreadTask.start();
	}

	public final boolean onConversionProgress(final double progress) {
		// Avoid update if last update less than 100 milliseconds
		long time = System.currentTimeMillis();
		// Posts at most one update per 100 ms; with the clock reset at 0, a callback at 50 ms is
		// dropped and one at 150 ms is posted.
		if (time - lastUpdateTimeMillis > 100L) {
			lastUpdateTimeMillis = time;
			runOnUiThread(() -> setConversionProgress(progress));
		}
		// Returning false tells the encoder the user cancelled.
		return running;
	}

	public final void onCancelDialog(DialogInterface dialogInterface) {
		running = false;
	}

	public final void onProgressStart(DialogInterface dialogInterface) {
		// Keeps the screen awake while the dialog's progress runs; onProgressEnd restores the
		// user's preference.
		ConnectivityUtils.setKeepScreenOn(this, true);
	}

	public final void onProgressEnd(DialogInterface dialogInterface) {
		ConnectivityUtils.setKeepScreenOn(this,
			Prefs.getBoolean(Prefs.PrefKey.KEEP_SCREEN_ON, true));
	}

	public final void setConversionProgress(double progress) {
		if (progressDialog != null) {
			// Scales the fraction reported by the encoder against max: with a max of 90000, a
			// value of 0.25 becomes 22500.
			progressDialog.setProgress((long) (progress * progressDialog.getMax()));
		}
	}

	public final void convertAudio(final Recording origin,
	                               final int endPos, final int startPos,
	                               final Recording saveRecording,
	                               final boolean keepOriginalFile, final SaveListener listener) {
		// Bound to the original recording; saveRecording later encodes only the selected range
		// from it.
		encoder = Encoder.create(this, origin);
		try {
			encoder.prepare(this::onConversionProgress);
			// Moves on only if not cancelled; startSaving runs on the UI thread because it changes
			// the dialog.
			if (running) runOnUiThread(() -> startSaving(endPos, startPos, saveRecording,
				keepOriginalFile, origin, listener));
		} catch (Exception e) {
			// Any failure in prepare ends the cut here with a toast, and no save thread is
			// started.
			if (progressDialog != null) progressDialog.dismiss();
			runOnUiThread(this::showConversionError);
		}
	}

	public final void showConversionError() {
		showToast(R.string.error);
	}

	public final void startSaving(final int endPos, final int startPos, final Recording saveRecording,
	                              final boolean keepOriginalFile,
	                              final Recording origin, final SaveListener listener) {
		// The bar is scaled again to the selected span, for example 60000 - 30000 = 30000, for the
		// save phase.
		progressDialog.setMax(endPos - startPos);
		progressDialog.setProgress(0);
		// Saving runs on its own thread, which onDestroy also joins.
		saveThreadTask = new Thread(() ->
			saveRecording(saveRecording, startPos, endPos, keepOriginalFile, origin, listener));
		saveThreadTask.start();
	}

	public final void saveRecording(final Recording saveRecording,
	                                final int startPos, final int endPos,
	                                final boolean keepOriginalFile,
	                                final Recording origin, final SaveListener listener) {
		// Scoped storage writes through a MediaStore row; the other branch writes a file directly
		// and relies on a later media scan.
		if (AudioUtils.isScopedStorage()) {
			try {
				Context context = getApplicationContext();
				ContentResolver resolver = context.getContentResolver();

				// Audio collection on the primary external storage to insert the output into
				Uri collection;
				// From Android Q the primary external volume is named explicitly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
				} else {
					collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}

				ContentValues values = new ContentValues();
				// RELATIVE_PATH places the file in the app's folder, and IS_PENDING keeps other
				// apps from seeing it until the encode finishes.
				values.put(MediaStore.Audio.Media.DISPLAY_NAME, saveRecording.getDisplayName());
				values.put(MediaStore.Audio.Media.MIME_TYPE, saveRecording.getMimeType());
				values.put(MediaStore.Audio.Media.RELATIVE_PATH, AudioUtils.getRelativePath(this));
				// Mark the file as not ready yet
				values.put(MediaStore.Audio.Media.IS_PENDING, 1);

				// The new row's id is the last path segment of the returned URI; it is stored on
				// saveRecording before getUri is called for the output stream.
				Uri outputUri = resolver.insert(collection, values);
				// Update output media id to open output easier
				saveRecording.setMediaId(Long.parseLong(outputUri.getLastPathSegment()));
				// Step by step saving file
				encoder.encode(getContentResolver().openOutputStream(saveRecording.getUri()),
					startPos, endPos, this::reportSaveProgress);
				// Everything ok, mark the file as ready
				values.clear();
				// Clearing IS_PENDING publishes the finished file.
				values.put(MediaStore.Audio.Media.IS_PENDING, 0);
				resolver.update(outputUri, values, null, null);

				// Refresh metadata of the saved audio
				saveRecording.refreshMetadata(this);
			} catch (Exception e) {
				// On any failure the half-written entry is deleted and an error toast is shown.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				saveRecording.delete(this);
				runOnUiThread(this::showSaveError);
				return;
			}

			// finish is called even after a cancel, so that the dialog closes in both cases.
			if (progressDialog != null) {
				progressDialog.finish();
			}
			// If the user cancelled during the encode, the output is deleted rather than reported
			// as saved.
			if (running) {
				runOnUiThread(() -> onSaveSuccess(keepOriginalFile, origin, listener, saveRecording));
			} else {
				saveRecording.delete(this);
			}
		} else {
			// Without scoped storage the path built in showCutDialog is written to directly.
			File output = new File(saveRecording.getPath());
			try {
				encoder.encode(FileOperations.openOutputStream(this, output),
					startPos, endPos, this::onFileSaveProgress);
			} catch (Exception e) {
				if (progressDialog != null) progressDialog.dismiss();
				// A failed encode leaves no partial file behind.
				output.delete();
				runOnUiThread(this::showFileSaveError);
				return;
			}

			if (progressDialog != null) progressDialog.finish();
			// The same cancel rule as the MediaStore branch: the output is kept only if running is
			// still true.
			if (running) {
				runOnUiThread(() -> scanAndNotify(keepOriginalFile, origin, saveRecording, listener));
			} else {
				output.delete();
			}
		}
	}

	public final void onSaveProgress(final double progress) {
		if (progressDialog != null) {
			progressDialog.setProgress((long) (progress * progressDialog.getMax()));
		}
	}

	/**
	 * Unlike the conversion progress, save progress is not throttled; every callback posts an
	 * update.
	 */
	public final boolean reportSaveProgress(final double progress) {
		runOnUiThread(() -> onSaveProgress(progress));
		return running;
	}

	/**
	 * Same as reportSaveProgress, but for the file branch.
	 */
	public final boolean onFileSaveProgress(final double progress) {
		runOnUiThread(() -> setFileSaveProgress(progress));
		return running;
	}

	public final void showSaveError() {
		showToast(R.string.error);
	}

	/**
	 * Runs on the UI thread for the MediaStore branch; the listener is told only after the
	 * original has been deleted, if that was chosen.
	 */
	public final void onSaveSuccess(boolean keepOriginalFile, Recording origin,
	                                @Nullable SaveListener listener, Recording recording) {
		// Delete origin file
		if (!keepOriginalFile) origin.delete(this);
		// Show successful toast
		showToast(R.string.saved);
		// Notify result
		if (listener != null) listener.onSaved(recording);
	}

	public final void setFileSaveProgress(final double progress) {
		if (progressDialog != null) {
			progressDialog.setProgress((long) (progress * progressDialog.getMax()));
		}
	}

	public final void showFileSaveError() {
		showToast(R.string.error);
	}

	public final void scanAndNotify(boolean keepOriginalFile, Recording origin,
	                                Recording saveRecording, SaveListener listener) {
		// The original is deleted before the scan, so its scan lets the media store drop its
		// entry.
		if (!keepOriginalFile) {
			// Delete origin file
			FileOperations.deleteFile(this, origin.getPath());
		}
		// Scan new saved file for insert to media store; the origin is scanned too, but only the
		// new file's scan reports the result.
		MediaScannerConnection.scanFile(this, new String[]{origin.getPath(),
				saveRecording.getPath()}, null, (path, uri) -> {
				// The scanner calls back once per path; only the new file's callback goes on to
				// the listener.
				if (path.equals(saveRecording.getPath())) onMediaScanned(saveRecording, listener, path, uri);
			});
		// Show success message
		showToast(R.string.saved);
	}

	public final void onMediaScanned(Recording saveRecording, SaveListener listener,
	                                 String path, Uri uri) {
		// The scanned URI's last segment gives the media id, as in the MediaStore branch.
		saveRecording.setMediaId(Long.parseLong(uri.getLastPathSegment()));
		saveRecording.refreshMetadata(this);
		// The listener call is moved to the UI thread with runOnUiThread.
		runOnUiThread(() -> notifyResult(listener, saveRecording));
	}

	public static void notifyResult(SaveListener listener, Recording saveRecording) {
		if (listener != null) {
			listener.onSaved(saveRecording);
		}
	}

	/**
	 * Static bridge that lets the dialog's TextWatcher reach isFileNameAvailable.
	 */
	public static boolean checkFileName(BaseActivity context, String fileName,
	                                    String fileExtension, File folder, TextInputLayout txtInputLayout) {
		return context.isFileNameAvailable(fileName, fileExtension, folder, txtInputLayout);
	}

	public static void releasePlayer(final Handler handler,
	                                 final Runnable runnable,
	                                 final MediaPlayer player,
	                                 final DialogInterface dialog) {
		// Stops polling first, then posts release so it runs after work already queued on the main
		// looper.
		handler.removeCallbacks(runnable);
		handler.post(player::release);
	}

	public static void togglePlayback(MediaPlayer player, Handler handler, Runnable runnable,
	                                  AppCompatSeekBar seekBar, CrystalRangeSeekBar rangeSeekBar,
	                                  View btnPlayStop, TextView tvCurrentTime, int timeFormat, View view) {
		// The button both stops and plays: stopping resets to the range start and shows the range
		// bar again.
		if (player.isPlaying()) {
			handler.removeCallbacks(runnable);
			player.pause();
			seekBar.setProgress(0);

			seekBar.setVisibility(View.INVISIBLE);
			rangeSeekBar.setVisibility(View.VISIBLE);
			btnPlayStop.setSelected(false);
			tvCurrentTime.setText(formatTime(rangeSeekBar.getSelectedMinValue().intValue(), timeFormat));
		} else {
			// Playback always restarts from the min handle, and the playback bar takes the range
			// bar's place while playing.
			player.seekTo(rangeSeekBar.getSelectedMinValue().intValue());
			player.start();

			rangeSeekBar.setVisibility(View.INVISIBLE);
			seekBar.setVisibility(View.VISIBLE);
			btnPlayStop.setSelected(true);
			handler.post(runnable);
		}
	}

	public static void updateRangeLabels(TextView tvStartingPosition, int timeFormat,
	                                     TextView tvEndingPosition, AppCompatSeekBar seekBar,
	                                     Number minValue, Number maxValue) {
		tvStartingPosition.setText(formatTime(minValue.intValue(), timeFormat));
		tvEndingPosition.setText(formatTime(maxValue.intValue(), timeFormat));
		// Keeps the playback bar's max equal to the span between the handles.
		seekBar.setMax(maxValue.intValue() - minValue.intValue());
	}

	/**
	 * Restores the labels and the range bar; the player is left where it stopped.
	 */
	public static void onPlaybackCompleted(View btnPlayStop, TextView tvStartingPosition,
	                                       CrystalRangeSeekBar rangeSeekBar, int timeFormat,
	                                       TextView tvEndingPosition, AppCompatSeekBar seekBar,
	                                       MediaPlayer mediaPlayer) {
		btnPlayStop.setSelected(false);
		tvStartingPosition.setText(formatTime(rangeSeekBar.getSelectedMinValue().intValue(), timeFormat));
		tvEndingPosition.setText(formatTime(rangeSeekBar.getSelectedMaxValue().intValue(), timeFormat));

		rangeSeekBar.setVisibility(View.VISIBLE);
		seekBar.setVisibility(View.INVISIBLE);
	}
}
