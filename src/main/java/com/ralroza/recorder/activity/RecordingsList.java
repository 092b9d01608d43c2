/*
 * Lists the device's audio recordings and lets the user play, share, sort, search, rename, trim,
 * set as ringtone and delete them. Every refresh goes through reloadRecordings, which cancels any
 * running RecordingsLoader task, hides the list and starts a new task whose result comes back in
 * onRecordingsLoaded. The media store observer, swipe-to-refresh, a permission grant, a sort
 * change and closing the search all lead there. A long press, or a click routed to
 * onRecordingClick, starts an action mode in which taps toggle adapter selection and the menu acts
 * on the selected set. Deletes and renames branch on AudioUtils.isScopedStorage(): with scoped
 * storage they go through system confirmation intents whose results return to onActivityResult by
 * request code, and without it files are changed directly through FileOperations.
 */
package com.ralroza.recorder.activity;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import util.AudioUtils;
import util.Prefs;
import helper.RecordingsLoader;

import storage.FileOperations;

import com.ralroza.recorder.R;
import com.ralroza.recorder.model.Recording;
import com.ralroza.recorder.widget.RecordingsAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import permission.PermissionListener;
import permission.PermissionManager;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import common.ConnectivityUtils;

import dialog.DialogBuilder;
import dialog.InputDialogBuilder;
import dialog.ViewDialogBuilder;

import listener.ItemClickListener;
import listener.LoadListener;
import listener.ScrollVisibilityListener;
import listener.SelectionListener;

/**
 * Implements the listener interfaces itself, so the adapter, RecordingsLoader, PermissionManager
 * and startSupportActionMode all report back to this one instance.
 */
public class RecordingsList extends BaseActivity implements ItemClickListener, androidx.appcompat.view.ActionMode.Callback, LoadListener, SelectionListener, PermissionListener {
    /**
     * Forwards the scroll listener's show and hide calls to the FAB. It is detached in
     * onCreateActionMode and reattached in onDestroyActionMode, so scrolling cannot bring the FAB
     * back while items are being selected.
     */
    public final ScrollVisibilityListener scrollListener = new ScrollVisibilityListener() {
        @Override
        public void show() {
            fab.show();
        }

        @Override
        public void hide() {
            fab.hide();
        }
    };
    /**
     * Items still waiting for a scoped-storage delete, handled one at a time from index 0. Each
     * single or batch delete clears it and refills it before it is processed.
     */
    public final List<Recording> deleteQueue = new ArrayList<>();
    /**
     * Bound to the main looper, so reloadRecordings touches views on the UI thread. Any change in
     * the observed audio collection reloads the whole list; the observer is registered in onCreate
     * and unregistered in onDestroy.
     */
    public final ContentObserver mediaObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            reloadRecordings();
        }
    };
    public SwipeRefreshLayout swipeRefresh;
    public TextView emptyText;
    public RecyclerView recyclerView;
    public FloatingActionButton fab;
    /**
     * The running RecordingsLoader, or null when nothing is loading. It is cleared both in
     * onRecordingsLoaded and in cancelLoading.
     */
    public AsyncTask loadTask;
    /**
     * Non-null only while selection mode is on. Click handlers check it to choose between opening
     * or showing a popup and toggling selection.
     */
    public ActionMode actionMode;
    public RecordingsAdapter adapter;
    /**
     * Both menu items stay null until onCreateOptionsMenu runs, which is why updateEmptyState,
     * reloadRecordings and isSearchExpanded check them first.
     */
    public MenuItem searchItem;
    public MenuItem sortItem;
    /**
     * A copy of the recording carrying the new display name, held while the system rename
     * confirmation for request code 15 is open. It is null when no rename is waiting.
     */
    public Recording pendingRename;

    /**
     * Rename-dialog validator. It is false for null or "", but a name of only spaces passes
     * because TextUtils.isEmpty does not trim.
     */
    public static boolean isNotEmpty(String text) {
        return !TextUtils.isEmpty(text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordings_list);
        // onCreateActionMode switches the status bar to a grey constant and onDestroyActionMode
        // restores primaryColor.
        setStatusBarColor(primaryColor);
        setTitle(R.string.recordings_list);

        // Find views
        swipeRefresh = findViewById(R.id.swipe_refresh);
        emptyText = findViewById(R.id.empty_text);
        recyclerView = findViewById(R.id.recordings_list);
        fab = findViewById(R.id.fab);

        // Setup views
        swipeRefresh.setColorSchemeColors(
                ConnectivityUtils.getColorPrimary(this),
                ConnectivityUtils.getColorSecondary(this)
        );
        // A pull-to-refresh runs the same full reload as a media store change.
        swipeRefresh.setOnRefreshListener(this::reloadRecordings);
        adapter = new RecordingsAdapter(this);
        adapter.setItemClickListener(this);
        adapter.setSelectionListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // Lets scroll events show or hide the FAB through scrollListener.
        recyclerView.addOnScrollListener(scrollListener);
        fab.setOnClickListener(this::onFabClicked);
        // The FAB icon is white on a dark secondary color and otherwise uses a fixed color
        // constant.
        fab.setColorFilter(ConnectivityUtils.isDarkColor(secondaryColor) ? Color.WHITE : 0xFF306E50);

        // Request permissions
        PermissionManager.with(this)
                .listener(this)
                .permissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                        Manifest.permission.READ_MEDIA_AUDIO :
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                .request();

        // Observe media store changes
        getContentResolver().registerContentObserver(
                AudioUtils.isScopedStorage() ?
                        MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL) : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                true, mediaObserver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gallery, menu);
        sortItem = menu.findItem(R.id.action_sort);
        // Sort is offered only when the list has items and the search view is closed. Expanding
        // the search hides it again.
        sortItem.setVisible(adapter != null && !adapter.isEmpty() && !isSearchExpanded());
        searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Without an unlimited max width, the expanded search view would not stretch across the
        // toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setQueryHint(getString(R.string.search_hint));
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                sortItem.setVisible(false);
                // The text listener exists only while the search is expanded and is removed on
                // collapse, so later text changes cannot refilter the adapter.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Every keystroke refilters on the trimmed text and jumps back to the top.
                        // Submit returns false and is left to SearchView's default handling.
                        adapter.filter(newText.trim());
                        recyclerView.smoothScrollToPosition(0);
                        return true;
                    }
                });
                adapter.filter(null);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing clears the filter and also reloads from the media store, not just
                // restoring the unfiltered list.
                sortItem.setVisible(!adapter.isEmpty());
                searchView.setOnQueryTextListener(null);
                adapter.clearFilter();
                reloadRecordings();
                return true;
            }
        });
        searchItem.setVisible(adapter != null && !adapter.isEmpty());
        return true;
    }

    @Override
    public void onDestroy() {
        // Teardown releases the adapter, stops observing, then cancels any load, so no loader
        // result arrives on a destroyed activity.
        adapter.release();
        getContentResolver().unregisterContentObserver(mediaObserver);
        cancelLoading();
        super.onDestroy();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_action_mode, menu);
        // While selecting, the FAB stays hidden because the scroll listener that would show it is
        // removed.
        recyclerView.removeOnScrollListener(scrollListener);
        fab.hide();
        setStatusBarColor(0xFF757575);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the framework that the action menu did not change.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Leaving selection mode resets adapter selection, restores the FAB's scroll behaviour and
        // clears actionMode so clicks open the player again. updateEmptyState then shows the FAB
        // if the list still has items.
        adapter.setSelectionMode(false);
        recyclerView.addOnScrollListener(scrollListener);
        actionMode = null;
        updateEmptyState();
        setStatusBarColor(primaryColor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sort) {
            showSortDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The delete, play and share branches do nothing on an empty selection. The method returns
        // true for every item, including unknown ones.
        switch (item.getItemId()) {
            case R.id.action_delete:
                if (!adapter.getSelectedRecordings().isEmpty()) {
                    // Only picks the delete path. The action mode is ended later by the delete
                    // callbacks, once something has actually been removed or approved.
                    deleteRecordings(adapter.getSelectedRecordings());
                }
                break;
            case R.id.action_play:
                if (!adapter.getSelectedRecordings().isEmpty()) {
                    // The selection is read only after the permission callback fires, and
                    // playSelectedRecordings ends the mode once the player starts.
                    requestPermissionCallback(false, granted -> playSelectedRecordings(mode, granted));
                }
                break;
            case R.id.action_share:
                if (!adapter.getSelectedRecordings().isEmpty()) {
                    AudioUtils.shareRecordings(this, adapter.getSelectedRecordings());
                    // Sharing needs no confirmation, so the mode ends right away.
                    mode.finish();
                }
                break;
            case R.id.select_all:
                adapter.selectAll();
                updateSelectionTitle();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onRefresh() {
        reloadRecordings();
    }

    @Override
    public void onRecordingsLoaded(List<Recording> recordings) {
        // loadTask is cleared first so a later cancelLoading does not touch a finished task.
        // Because setRecordings replaces the data, an open search has its current query reapplied
        // to the new list.
        loadTask = null;
        swipeRefresh.setRefreshing(false);
        adapter.setRecordings(recordings);
        updateEmptyState();
        recyclerView.scrollToPosition(0);
        if (isSearchExpanded()) {
            adapter.filter(((SearchView) searchItem.getActionView()).getQuery().toString().trim());
        }
    }

    @Override
    public void onRecordingSelected(View view, Recording recording) {
        // Outside selection mode, a tap opens the player after the permission callback. Inside it,
        // the tap toggles the item.
        if (actionMode == null) {
            requestPermissionCallback(false, granted -> openRecordingFromClick(recording, granted));
        } else {
            toggleSelection(recording);
        }
    }

    @Override
    public boolean onRecordingLongClick(View view, Recording recording) {
        if (actionMode == null) {
            // startSupportActionMode calls onCreateActionMode at once. The pressed item is then
            // toggled so it becomes the first selection, and returning true consumes the long
            // press.
            actionMode = startSupportActionMode(this);
        }
        toggleSelection(recording);
        return true;
    }

    @Override
    public void onRecordingClick(View view, Recording recording) {
        if (actionMode == null) {
            actionMode = startSupportActionMode(this);
        }
        toggleSelection(recording);
    }

    @Override
    public void onRecordingMenuClick(View view, final Recording recording) {
        // The popup appears only outside selection mode. Inside it, the menu button toggles the
        // item like a normal tap.
        if (actionMode == null) {
            PopupMenu popup = new PopupMenu(this, view);
            popup.inflate(R.menu.recording_popup_menu);
            popup.setForceShowIcon(true);
            // Recordings whose getDuration() is 3000 or less get no trim entry.
            if (recording.getDuration() <= 3000) {
                popup.getMenu().removeItem(R.id.action_trim);
            }
            popup.setOnMenuItemClickListener(item -> onPopupItemSelected(recording, item));
            popup.show();
        } else {
            toggleSelection(recording);
        }
    }

    @Override
    public void onPermissionGranted(ArrayList<String> permissions) {
        // This grant is what triggers the first load of the list.
        reloadRecordings();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request codes come from deleteNextRecording (13), requestBatchDelete (14) and
        // processPendingRename (15).
        switch (requestCode) {
            // single-item delete request
            case 13:
                // On approval the queue head is still in place, so deleteNextRecording examines
                // the same item again. Once requestDelete returns null for it, it is removed from
                // the adapter and the queue moves on.
                if (resultCode == RESULT_OK) {
                    if (!deleteQueue.isEmpty()) {
                        deleteNextRecording();
                    } else {
                        if (actionMode != null) {
                            actionMode.finish();
                            addPermissionCallback(null);
                        }
                        updateEmptyState();
                    }
                } else {
                    // A refusal drops the head from the queue without touching the adapter and
                    // goes on with the rest, so one refusal does not stop the other deletes.
                    if (!deleteQueue.isEmpty()) {
                        deleteQueue.remove(0);
                        deleteNextRecording();
                    }
                }
                break;
            // batch delete request
            case 14:
                // An approved batch only ends the action mode here. The adapter is not changed
                // directly; the list updates through the media observer's reload.
                if (resultCode == RESULT_OK) {
                    if (actionMode != null) {
                        actionMode.finish();
                        addPermissionCallback(null);
                    }
                }
                break;
            // rename request
            case 15:
                // An approved rename calls processPendingRename again with the same pendingRename.
                // A refusal drops it.
                if (resultCode == RESULT_OK) {
                    processPendingRename();
                } else {
                    pendingRename = null;
                }
                break;
        }
    }

    /**
     * False before the options menu exists.
     */
    public final boolean isSearchExpanded() {
        return searchItem != null && searchItem.isActionViewExpanded();
    }

    /**
     * cancel(true) lets the task be interrupted. The field is nulled whether or not the task was
     * already cancelled.
     */
    public final void cancelLoading() {
        if (loadTask != null) {
            if (!loadTask.isCancelled()) {
                loadTask.cancel(true);
            }
            loadTask = null;
        }
    }

    /**
     * The title is just the selection count, for example "3" when three recordings are selected.
     */
    public final void updateSelectionTitle() {
        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(adapter.getSelectedRecordings().size()));
        }
    }

    public final void toggleSelection(Recording recording) {
        adapter.toggleSelection(recording);
        updateSelectionTitle();
    }

    /**
     * Does nothing on an empty list. Otherwise, after the permission callback, the whole adapter
     * list is sent to the player with the shuffle extra.
     */
    public final void onFabClicked(View view) {
        if (!adapter.isEmpty()) {
            requestPermissionCallback(false, this::playShuffled);
        }
    }

    public final void playShuffled(boolean permissionGranted) {
        Intent i = new Intent(this, RecordingsPlayer.class);
        i.putExtra("extra_shuffle", true);
        i.putParcelableArrayListExtra("extra_recordings", adapter.getRecordings());
        startActivity(i);
    }

    /**
     * One item goes to the single-delete confirmation. With several items, the system batch
     * request is used when supported, where the system does the asking; otherwise the app shows
     * its own confirmation, which leads to onBatchDeleteConfirmed.
     */
    public final void deleteRecordings(final List<Recording> items) {
        if (items.size() == 1) {
            confirmDeleteRecording(items.get(0));
        } else {
            if (AudioUtils.isBatchDeleteSupported()) {
                requestBatchDelete(items);
            } else {
                new DialogBuilder(this)
                        .setIcon(R.drawable.ic_dialog_info)
                        .setTitle(R.string.confirm)
                        .setMessage(R.string.msg_confirm_delete)
                        .setPositiveButton(R.string.ok, (dialog, which) -> onBatchDeleteConfirmed(items, dialog, which))
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        }
    }

    /**
     * Syncs every view with the adapter. When it is empty, the empty text is shown only if the
     * search is closed, so an empty filter result shows a blank screen. When it has items, sort
     * stays hidden while the search is expanded.
     */
    public void updateEmptyState() {
        if (adapter.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(isSearchExpanded() ? View.GONE : View.VISIBLE);
            fab.hide();
            if (sortItem != null) {
                sortItem.setVisible(false);
            }
            if (searchItem != null) {
                searchItem.setVisible(false);
            }
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            fab.show();
            if (sortItem != null) {
                sortItem.setVisible(!isSearchExpanded());
            }
            if (searchItem != null) {
                searchItem.setVisible(true);
            }
        }
    }

    /**
     * Sends only the selected recordings, then ends selection mode after the player starts.
     */
    public final void playSelectedRecordings(ActionMode mode, boolean permissionGranted) {
        Intent i = new Intent(this, RecordingsPlayer.class);
        i.putParcelableArrayListExtra("extra_recordings", adapter.getSelectedRecordings());
        startActivity(i);
        mode.finish();
    }

    /**
     * Returns true for each handled popup item and false for any other, leaving that one to
     * default handling.
     */
    public final boolean onPopupItemSelected(Recording recording, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_play:
                requestPermissionCallback(false, granted -> playRecording(recording, granted));
                return true;
            case R.id.action_set_as_ringtone:
                // Ringtone setting asks for WRITE_SETTINGS. What happens after the answer is up to
                // RecordingsList$RingtoneCallback, which receives this activity and the recording.
                PermissionManager.with(this)
                        .permissions(Manifest.permission.WRITE_SETTINGS)
                        .listener(new RecordingsList$RingtoneCallback(this, recording))
                        .request();
                return true;
            case R.id.action_rename:
                showRenameDialog(recording);
                return true;
            case R.id.action_trim:
                // showCutDialog calls onTrimSaved with the saved recording once the trim finishes.
                showCutDialog(recording, this::onTrimSaved);
                return true;
            case R.id.action_share:
                AudioUtils.share(this, recording);
                return true;
            case R.id.action_delete:
                confirmDeleteRecording(recording);
                return true;
            case R.id.action_details:
                // Fields are separated by blank lines, and the extension is upper-cased, so "m4a"
                // shows as "M4A". The path and last-modified lines are left out entirely when
                // getPath() is null or empty. The date uses DateFormat's default locale format.
                String message = getString(R.string.id3_title) + ": " + recording.getBaseName() + "\n\n" +
                        getString(R.string.format) + ": " + recording.getExtension().toUpperCase() + "\n\n" +
                        getString(R.string.duration) + ": " + AudioUtils.formatDuration(recording.getDuration()) + "\n\n" +
                        getString(R.string.size) + ": " + Formatter.formatFileSize(this, recording.getSize()) + "\n\n" +
                        (TextUtils.isEmpty(recording.getPath()) ? "" : (getString(R.string.path) + ": " + recording.getPath() + "\n\n" +
                                getString(R.string.last_modified) + ": " + DateFormat.getInstance().format(recording.getLastModified())));
                new DialogBuilder(this)
                        .setIcon(R.drawable.ic_dialog_info)
                        .setTitle(R.string.details)
                        .setMessageText(message)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                return true;
            default:
                return false;
        }
    }

    /**
     * The saved recording is not used. This runs the same addPermissionCallback(null) call that
     * follows each ended action mode in this class.
     */
    public final void onTrimSaved(Recording ignored) {
        addPermissionCallback(null);
    }

    /**
     * The permission flag is not consulted; the player opens once the callback runs.
     */
    public final void playRecording(Recording recording, boolean permissionGranted) {
        openPlayer(recording);
    }

    public final void openRecordingFromClick(Recording recording, boolean permissionGranted) {
        openPlayer(recording);
    }

    /**
     * Any previous load is cancelled so only the newest result reaches onRecordingsLoaded.
     * Everything is hidden behind the refresh spinner until onRecordingsLoaded calls
     * updateEmptyState. The loader gets this activity both as context and as listener.
     */
    public final void reloadRecordings() {
        cancelLoading();
        swipeRefresh.setRefreshing(true);
        recyclerView.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        fab.hide();
        if (sortItem != null) {
            sortItem.setVisible(false);
        }
        if (searchItem != null) {
            searchItem.setVisible(false);
        }
        loadTask = new RecordingsLoader(this, this).execute();
    }

    /**
     * Passes the chosen recording together with the adapter's full list of recordings.
     */
    public final void openPlayer(Recording recording) {
        Intent i = new Intent(this, RecordingsPlayer.class);
        i.putExtra("extra_recording", recording);
        i.putParcelableArrayListExtra("extra_recordings", adapter.getRecordings());
        startActivity(i);
    }

    /**
     * Sort field codes are 0 date, 1 name, 2 duration and 3 type. Each field has its own order
     * pref, where 0 means ascending and 1 descending. With nothing stored, all keys default to 0,
     * giving date ascending.
     */
    public final void showSortDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_sort_order, null, false);

        // Find views
        RadioButton dateRadioButton = view.findViewById(R.id.sort_by_date);
        RadioButton nameRadioButton = view.findViewById(R.id.sort_by_name);
        RadioButton durationRadioButton = view.findViewById(R.id.sort_by_duration);
        RadioButton typeRadioButton = view.findViewById(R.id.sort_by_type);

        ImageButton dateOrder = view.findViewById(R.id.date_order);
        ImageButton nameOrder = view.findViewById(R.id.name_order);
        ImageButton durationOrder = view.findViewById(R.id.duration_order);
        ImageButton typeOrder = view.findViewById(R.id.type_order);

        // Get preferences
        int sortBy = Prefs.getInt(Prefs.PrefKey.sortBy, 0);
        int sortDateOrder = Prefs.getInt(Prefs.PrefKey.sortDateOrder, 0);
        int sortNameOrder = Prefs.getInt(Prefs.PrefKey.sortNameOrder, 0);
        int sortDurationOrder = Prefs.getInt(Prefs.PrefKey.sortDurationOrder, 0);
        int sortTypeOrder = Prefs.getInt(Prefs.PrefKey.sortTypeOrder, 0);

        // Setup views
        dateRadioButton.setChecked(sortBy == 0);
        dateOrder.setSelected(sortDateOrder == 0);
        dateOrder.setContentDescription(getString(dateOrder.isSelected() ? R.string.ascending : R.string.descending));

        nameRadioButton.setChecked(sortBy == 1);
        nameOrder.setSelected(sortNameOrder == 0);
        nameOrder.setContentDescription(getString(nameOrder.isSelected() ? R.string.ascending : R.string.descending));

        durationRadioButton.setChecked(sortBy == 2);
        durationOrder.setSelected(sortDurationOrder == 0);
        durationOrder.setContentDescription(getString(durationOrder.isSelected() ? R.string.ascending : R.string.descending));

        typeRadioButton.setChecked(sortBy == 3);
        typeOrder.setSelected(sortTypeOrder == 0);
        typeOrder.setContentDescription(getString(typeOrder.isSelected() ? R.string.ascending : R.string.descending));

        // Listeners
        View.OnClickListener listener = this::toggleSortOrder;
        dateOrder.setOnClickListener(listener);
        nameOrder.setOnClickListener(listener);
        durationOrder.setOnClickListener(listener);
        typeOrder.setOnClickListener(listener);
        // Each click checks its own button and unchecks the other three by hand, so exactly one
        // sort field stays checked.
        dateRadioButton.setOnClickListener(view1 -> {
            dateRadioButton.setChecked(true);
            nameRadioButton.setChecked(false);
            durationRadioButton.setChecked(false);
            typeRadioButton.setChecked(false);
        });
        nameRadioButton.setOnClickListener(view1 -> {
            dateRadioButton.setChecked(false);
            nameRadioButton.setChecked(true);
            durationRadioButton.setChecked(false);
            typeRadioButton.setChecked(false);
        });
        durationRadioButton.setOnClickListener(view1 -> {
            dateRadioButton.setChecked(false);
            nameRadioButton.setChecked(false);
            durationRadioButton.setChecked(true);
            typeRadioButton.setChecked(false);
        });
        typeRadioButton.setOnClickListener(view1 -> {
            dateRadioButton.setChecked(false);
            nameRadioButton.setChecked(false);
            durationRadioButton.setChecked(false);
            typeRadioButton.setChecked(true);
        });

        // Show dialog
        new ViewDialogBuilder(this)
                .setTitle(R.string.sort_order)
                .setIcon(R.drawable.ic_dialog_sort)
                .setView(view)
                .setPositiveButton(R.string.ok, (dialog, which) -> applySortSettings(dateRadioButton, dateOrder, nameRadioButton, nameOrder, durationRadioButton, durationOrder, typeOrder, dialog, which))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Only flips the dialog's view state, for example selected (ascending) to unselected with the
     * "descending" description. Nothing is saved until OK is pressed.
     */
    public final void toggleSortOrder(View view) {
        view.setSelected(!view.isSelected());
        view.setContentDescription(getString(view.isSelected() ? R.string.ascending : R.string.descending));
    }

    /**
     * Checks date, name and duration in that order and otherwise picks type. Only the chosen
     * field's order pref is written, so toggles on other fields are discarded. For example, name
     * checked with an unselected name button stores sortBy 1 and sortNameOrder 1, then reloads the
     * list.
     */
    public final void applySortSettings(RadioButton dateRadioButton, ImageButton dateOrder, RadioButton nameRadioButton, ImageButton nameOrder, RadioButton durationRadioButton, ImageButton durationOrder, ImageButton typeOrder, DialogInterface dialog, int which) {
        String orderKey;
        int sortBy;
        int orderValue;

        if (dateRadioButton.isChecked()) {
            sortBy = 0;
            orderKey = Prefs.PrefKey.sortDateOrder;
            orderValue = dateOrder.isSelected() ? 0 : 1;
        } else if (nameRadioButton.isChecked()) {
            sortBy = 1;
            orderKey = Prefs.PrefKey.sortNameOrder;
            orderValue = nameOrder.isSelected() ? 0 : 1;
        } else if (durationRadioButton.isChecked()) {
            sortBy = 2;
            orderKey = Prefs.PrefKey.sortDurationOrder;
            orderValue = durationOrder.isSelected() ? 0 : 1;
        } else {
            sortBy = 3;
            orderKey = Prefs.PrefKey.sortTypeOrder;
            orderValue = typeOrder.isSelected() ? 0 : 1;
        }

        Prefs.putInt(Prefs.PrefKey.sortBy, sortBy);
        Prefs.putInt(orderKey, orderValue);
        reloadRecordings();
    }

    /**
     * Prefilled with the base name. The emptiness validator is added before the clash check, and
     * renameRecording runs only when both pass.
     */
    public final void showRenameDialog(final Recording recording) {
        new InputDialogBuilder(this)
                .setTitle(R.string.rename)
                .setIcon(R.drawable.ic_dialog_edit)
                .setOnInputListener(R.string.ok, name -> renameRecording(recording, name))
                .setInputText(recording.getBaseName())
                .addValidator(R.string.ex_msg_text_input_dialog_empty, RecordingsList::isNotEmpty)
                .addValidator(R.string.file_already_exists, name -> isNameAvailable(recording, name))
                .show();
    }

    /**
     * A name equal to the current display name or base name, ignoring case, counts as available;
     * renameRecording then does nothing for it. Otherwise the extension is appended when missing,
     * so with extension "m4a" both "Talk" and "Talk.m4a" are checked as "Talk.m4a". Scoped storage
     * asks the media store, and plain storage scans the parent folder.
     */
    public final boolean isNameAvailable(Recording recording, String name) {
        if (!recording.getDisplayName().equalsIgnoreCase(name) && !recording.getBaseName().equalsIgnoreCase(name)) {
            String extension = "." + recording.getExtension();
            if (AudioUtils.isScopedStorage()) {
                Uri collection = AudioUtils.isScopedStorage() ?
                        MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL) :
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                String displayName = name.endsWith(extension) ? name : name + extension;
                // NOCASE compares ASCII letters without case, which matches the
                // equalsIgnoreCase check used for plain files below. Any row returned means the
                // name is taken.
                Cursor cursor = getContentResolver().query(collection,
                        null,
                        MediaStore.Audio.Media.DISPLAY_NAME + " = ? COLLATE NOCASE",
                        new String[]{displayName},
                        null);
                // A null cursor is treated as no clash, so the name counts as available.
                if (cursor != null) {
                    try {
                        if (cursor.moveToNext()) {
                            return false;
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } else {
                // Only siblings in the same folder are compared. A missing parent or a folder that
                // cannot be listed (listFiles returning null) counts as available.
                File folder = new File(recording.getPath()).getParentFile();
                if (folder != null) {
                    File[] files = folder.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            // The same suffix rule as the scoped branch, applied to each file
                            // name, ignoring case.
                            if (name.endsWith(extension)) {
                                if (file.getName().equalsIgnoreCase(name)) {
                                    return false;
                                }
                            } else {
                                if (file.getName().equalsIgnoreCase(name + extension)) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    public final void renameRecording(Recording recording, String newName) {
        // Same no-op guard as isNameAvailable, so renaming to the current name, in any case,
        // changes nothing.
        if (!recording.getDisplayName().equalsIgnoreCase(newName) && !recording.getBaseName().equalsIgnoreCase(newName)) {
            if (AudioUtils.isScopedStorage()) {
                String extension = "." + recording.getExtension();
                String displayName = newName.endsWith(extension) ? newName : newName + extension;
                // The copy, not the shown item, gets the new name. It is kept in pendingRename
                // because the system may need to confirm before processPendingRename can finish.
                pendingRename = new Recording(recording);
                pendingRename.setDisplayName(displayName);
                processPendingRename();
            } else {
                String extension = "." + recording.getExtension();
                final File from = recording.getFile();
                // The target stays in the same folder, with the extension appended when the typed
                // name lacks it.
                final File to = new File(
                        from.getParent(),
                        newName.endsWith(extension) ? newName : newName + extension
                );
                // Paths that differ only in letter case are skipped, so no move is attempted for
                // them.
                if (!from.getPath().equalsIgnoreCase(to.getPath())) {
                    // The move runs as a callback through FileOperations.runWithWriteAccess, not
                    // directly.
                    FileOperations.runWithWriteAccess(this, from,
                            () -> moveRecordingFile(from, to, recording)
                    );
                }
            }
        }
    }

    public final void moveRecordingFile(File from, File to, Recording recording) {
        // Nothing below runs unless the move succeeds. Failure to delete the old media store row
        // is printed and ignored, so the new file is still recorded and scanned.
        if (FileOperations.moveFile(this, from, to)) {
            // remove old file from mediastore
            try {
                getContentResolver().delete(recording.getUri(), null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // register new file to mediastore
            recording.setPath(to.getPath());
            recording.setDisplayName(to.getName());
            // The recording takes the new path and name before the scan, and the scan callback
            // then stores its media id.
            MediaScannerConnection.scanFile(this, new String[]{to.getPath()}, null, (path, uri) -> registerInMediaStore(recording, path, uri));
        }
    }

    public final void registerInMediaStore(Recording recording, String path, Uri uri) {
        // When the scanner returns a URI, its last path segment becomes the media id, for example
        // a URI ending in "/42" gives 42.
        if (uri != null) {
            recording.setMediaId(Long.parseLong(uri.getLastPathSegment()));
            return;
        }

        // Without a scanner URI, a row is inserted by hand with path, title, size, MIME type,
        // default artist and album, and duration read from the file. Any failure, including a null
        // insert result, is printed and leaves the media id unchanged.
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, path);
            values.put(MediaStore.Audio.Media.TITLE, recording.getBaseName());
            values.put(MediaStore.Audio.Media.SIZE, new File(path).length());
            values.put(MediaStore.Audio.Media.MIME_TYPE, recording.getMimeType());
            values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.default_artist_name));
            values.put(MediaStore.Audio.Media.ALBUM, getString(R.string.default_album));
            values.put(MediaStore.Audio.Media.DURATION, AudioUtils.getDurationFromPath(this, path));
            recording.setMediaId(Long.parseLong(getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values).getLastPathSegment()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void confirmDeleteRecording(final Recording recording) {
        new DialogBuilder(this)
                .setIcon(R.drawable.ic_dialog_info)
                .setTitle(R.string.confirm)
                .setMessage(R.string.msg_confirm_delete)
                .setPositiveButton(R.string.ok, (dialog, which) -> onDeleteConfirmed(recording, dialog, which))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Scoped storage deletes go through the queue as a single item. Otherwise file access is
     * requested for the path and the file is deleted directly.
     */
    public final void onDeleteConfirmed(Recording recording, DialogInterface dialog, int which) {
        if (AudioUtils.isScopedStorage()) {
            deleteQueue.clear();
            deleteQueue.add(recording);
            deleteNextRecording();
        } else {
            FileOperations.requestAccess(this, recording.getPath(), () -> deleteSingleRecording(recording));
        }
    }

    /**
     * Reached only when batch delete is not supported. Without scoped storage, access is requested
     * only for the first item's path before every item is deleted.
     */
    public final void onBatchDeleteConfirmed(List<Recording> items, DialogInterface dialog, int which) {
        if (AudioUtils.isScopedStorage()) {
            deleteQueue.clear();
            deleteQueue.addAll(items);
            deleteNextRecording();
        } else {
            FileOperations.requestAccess(this, items.get(0).getPath(), () -> finishBatchDelete(items));
        }
    }

    /**
     * The adapter changes and the mode ends only when the delete succeeds. The empty state is
     * refreshed either way.
     */
    public final void deleteSingleRecording(Recording recording) {
        if (recording.delete(this)) {
            adapter.removeRecording(recording);
            if (actionMode != null) {
                actionMode.finish();
                addPermissionCallback(null);
            }
        }
        updateEmptyState();
    }

    /**
     * Deletion queue for scoped storage. deleteQueue.get(0) is always the item being worked
     * on, and items are only taken off the front. A non-null IntentSender means the system must
     * ask the user first, and the answer comes back to onActivityResult with request code 13. A
     * null sender is treated as an immediate delete: the item leaves the adapter and the queue,
     * and the next one is handled.
     */
    public final void deleteNextRecording() {
        // An empty queue only ends the action mode, without refreshing the empty state.
        if (deleteQueue.isEmpty()) {
            if (actionMode != null) {
                actionMode.finish();
                addPermissionCallback(null);
            }
        } else {
            Recording recording = deleteQueue.get(0);
            IntentSender sender = recording.requestDelete(this);
            if (sender != null) {
                try {
                    // A send failure drops that item and goes on to the next, leaving it in the
                    // adapter.
                    startIntentSenderForResult(sender, 13, null, 0, 0, 0, null);
                } catch (IntentSender.SendIntentException e) {
                    deleteQueue.remove(0);
                    deleteNextRecording();
                }
            } else {
                // Each item that needs no confirmation recurses once, so a queue of n such items
                // nests up to n calls.
                adapter.removeRecording(deleteQueue.get(0));
                deleteQueue.remove(0);
                if (deleteQueue.isEmpty()) {
                    if (actionMode != null) {
                        actionMode.finish();
                        addPermissionCallback(null);
                    }
                    updateEmptyState();
                } else {
                    deleteNextRecording();
                }
            }
        }
    }

    /**
     * All selected URIs go into one system confirmation, and its answer returns as request code
     * 14. If the intent cannot be sent, the items are queued and handled one by one through
     * deleteNextRecording.
     */
    public final void requestBatchDelete(List<Recording> recordings) {
        try {
            List<Uri> uris = new ArrayList<>();
            for (Recording recording : recordings) {
                uris.add(recording.getUri());
            }
            PendingIntent pi = MediaStore.createDeleteRequest(getContentResolver(), uris);
            startIntentSenderForResult(pi.getIntentSender(), 14, null, 0, 0, 0, null);
        } catch (IntentSender.SendIntentException e) {
            deleteQueue.clear();
            deleteQueue.addAll(recordings);
            deleteNextRecording();
        }
    }

    /**
     * Each delete is independent, so items that fail stay in the adapter. The action mode ends
     * only after all items have been tried.
     */
    public final void finishBatchDelete(List<Recording> items) {
        for (Recording recording : items) {
            if (recording.delete(this)) {
                adapter.removeRecording(recording);
            }
        }
        updateEmptyState();
        if (actionMode != null) {
            actionMode.finish();
            addPermissionCallback(null);
        }
    }

    /**
     * The null guard covers a result that arrives when no rename is waiting. A non-null sender
     * means the system must confirm, and on approval onActivityResult calls this again with the
     * same pending rename. A null sender or a send failure clears pendingRename.
     */
    public final void processPendingRename() {
        if (pendingRename == null) return;
        IntentSender sender = pendingRename.rename(this);
        if (sender != null) {
            try {
                startIntentSenderForResult(sender, 15, null, 0, 0, 0, null);
            } catch (IntentSender.SendIntentException e) {
                pendingRename = null;
            }
        } else {
            pendingRename = null;
        }
    }
}
