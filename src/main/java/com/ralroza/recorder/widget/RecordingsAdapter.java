/*
 * Feeds a RecyclerView one mixed row list, recordPaths, where a string with a slash is a recording
 * path and one without is a category header label. setRecordings fills the full map, and filter
 * rebuilds the rows from it for a query and the sortBy preference. Binding fills each recording
 * row's name, duration, avatar and selection check; durations not yet known are measured on a new
 * thread and cached. Selection is a list of paths shared by toggleSelection, selectAll,
 * removeRecording and bind. animatePositions flags the rows whose icon plays a grow animation on
 * their next bind. Taps and long presses hand the row's Recording to the two listeners.
 */
package com.ralroza.recorder.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import common.ConnectivityUtils;
import util.AudioUtils;
import com.ralroza.recorder.R;
import com.ralroza.recorder.model.Recording;
import listener.ItemClickListener;
import listener.SelectionListener;
import util.Prefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Row view types are 0 for a recording and 1 for a category header, both decided from the row
 * string alone.
 */
public class RecordingsAdapter extends RecyclerView.Adapter {
    private final Context context;

    /**
     * The rows shown: the paths of the recordings that pass the filter, under their headers.
     */
    private ArrayList<String> recordPaths = new ArrayList<>();
    /**
     * Every recording given to setRecordings, by path, in its order; the filter picks from it.
     */
    private LinkedHashMap<String, Recording> recordings = new LinkedHashMap<>();
    /**
     * Paths of the selected recordings, in the order selected; getSelectedPaths hands out this
     * same list, so changes the caller makes to it change the selection.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();

    private ItemClickListener clickListener;
    private SelectionListener longClickListener;

    /**
     * Keyed by row position, not path, so an entry refers to whatever row sits at that position
     * when it is next bound.
     */
    private SparseBooleanArray animatePositions = new SparseBooleanArray();
    /**
     * Written from worker threads in bind, and read on the main thread.
     */
    private ConcurrentHashMap<File, Integer> durationCache = new ConcurrentHashMap<>();

    /**
     * Tied to the main looper so the duration text posted from worker threads is set on the UI
     * thread.
     */
    private Handler handler;
    /**
     * Avatar background palette; a row picks an entry from its recording's last-modified time.
     */
    private int[] avatarColors;

    public RecordingsAdapter(Context context) {
        this.context = context;
        handler = new Handler(this.context.getMainLooper());
        avatarColors = this.context.getResources().getIntArray(R.array.avatar_colors);
    }

    /**
     * Shows the recordings, in the order given (RecordingsLoader sorts them), with no filter.
     */
    public void setRecordings(List<Recording> recordings) {
        // Keyed by path, so a repeated path keeps the later Recording but stays at its first
        // insertion place in the map's order.
        this.recordings.clear();
        for (Recording recording : recordings) {
            this.recordings.put(recording.getPath(), recording);
        }
        filter(null);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 comes from getItemViewType for a row whose string holds a slash.
        if (viewType == 0) {
            return new RecordViewHolder(LayoutInflater.from(context).inflate(R.layout.item_recording, parent, false));
        } else {
            return new CategoryViewHolder(LayoutInflater.from(context).inflate(R.layout.item_category, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Chooses by the same type test as onCreateViewHolder, so each cast matches the holder
        // created for that row.
        if (isRecord(position)) {
            bindRecordViewHolder((RecordViewHolder) holder, position);
        } else {
            bindCategoryViewHolder((CategoryViewHolder) holder, position);
        }
    }

    private void bindRecordViewHolder(final RecordViewHolder holder, int position) {
        final String path = getPath(position);
        final Recording recording = recordings.get(path);
        final File file = new File(path);
        final String name = recording.getDisplayName();
        // Drops the extension, e.g. "talk.m4a" shows as "talk".
        holder.name.setText(name.substring(0, name.lastIndexOf(".")));
        // The tag lets the posted result check that this view still shows the same path.
        holder.duration.setTag(path);
        // A positive duration stored on the Recording wins; otherwise the cache is asked, and null
        // there means the file has not been measured yet.
        final Integer durationCached = recording.getDuration() > 0 ? Integer.valueOf(recording.getDuration()) : durationCache.get(file);
        if (durationCached == null) {
            // One thread per bind of an unmeasured file; binds that come before the first result
            // each start their own thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final int duration = AudioUtils.getDurationFromPath(context, path);
                    // Cached so later binds of this file take the synchronous branch.
                    durationCache.put(file, duration);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The holder may have been recycled for another item by now; then
                            // its row keeps the duration of the item it shows.
                            if (path.equals(holder.duration.getTag()))
                                setDurationText(holder.duration, duration, name);
                        }
                    });
                }
            }).start();
        } else {
            setDurationText(holder.duration, durationCached, name);
        }

        // A selected row shows the check image in place of the letter avatar.
        if (selectedPaths.contains(path)) {
            holder.avatarChecked.setVisibility(View.VISIBLE);
            holder.avatar.setVisibility(View.GONE);
        } else {
            holder.avatarChecked.setVisibility(View.GONE);
            holder.avatar.setVisibility(View.VISIBLE);
            // The avatar letter is the first character of the display name, passed through
            // ConnectivityUtils.normalize.
            holder.avatar.setText(ConnectivityUtils.normalize(String.valueOf(name.charAt(0))));
            // The same recording always gets the same color; e.g. with 8 colors and a
            // last-modified value of 1003, the index is 1003 % 8 = 3.
            holder.avatar.getBackground().setColorFilter(
                    avatarColors[(int) (recording.getLastModified() % avatarColors.length)],
                    PorterDuff.Mode.SRC_ATOP
            );
        }

        // The animation plays once: the entry is reset so later rebinds, such as when scrolling,
        // do not replay it.
        if (animatePositions.get(position)) {
            holder.iconContainer.startAnimation(
                    AnimationUtils.loadAnimation(context, R.anim.grow_from_middle));
            animatePositions.put(position, false);
        }
    }

    private void setDurationText(TextView textView, int duration, String name) {
        final String durationText = AudioUtils.formatDuration(duration);
        // The sortBy preference is read on every call, so a sort change shows on the next bind.
        int sortType = Prefs.getInt(Prefs.PrefKey.sortBy, 0);
        // When sorted by format the extension is already shown in the category header
        if (sortType == 3) {
            textView.setText(durationText);
        } else {
            // Appends the extension, e.g. "talk.m4a" gives the formatted duration followed by " |
            // m4a".
            textView.setText(durationText + " | " + name.substring(name.lastIndexOf(".") + 1));
        }
    }

    /**
     * For a header row the row string is the label itself.
     */
    private void bindCategoryViewHolder(final CategoryViewHolder holder, int position) {
        final String path = getPath(position);
        holder.category.setText(path);
        int sortType = Prefs.getInt(Prefs.PrefKey.sortBy, 0);
        int textSize;
        // Date headers (sort 0) use 16sp; name and format headers use 22sp. Duration sort builds
        // no headers.
        if (sortType == 0) {
            textSize = 16;
        } else {
            textSize = 22;
        }
        holder.category.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    // Recordings are file paths; category headers are plain labels without a slash
    @Override
    public int getItemViewType(int position) {
        String path = getPath(position);
        return !path.contains("/") ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return recordPaths.size();
    }

    /**
     * True both with no rows and with rows that are all headers.
     */
    public boolean isEmpty() {
        int count = getItemCount();
        if (count == 0) return true;
        for (int i = 0; i < count; i++) {
            if (isRecord(i)) return false;
        }
        return true;
    }

    public String getPath(int position) {
        return recordPaths.get(position);
    }

    /**
     * A new list on each call, built by scanning every row and keeping the recording rows in
     * display order.
     */
    public ArrayList<String> getRecordPaths() {
        ArrayList<String> recordPaths = new ArrayList<>();
        for (int i = 0; i < getItemCount(); i++) {
            if (isRecord(i)) recordPaths.add(getPath(i));
        }
        return recordPaths;
    }

    public String[] getRecordPathsArray() {
        ArrayList<String> recordPaths = getRecordPaths();
        return recordPaths.toArray(new String[recordPaths.size()]);
    }

    /**
     * The recordings shown, with headers skipped, in display order.
     */
    public ArrayList<Recording> getRecordings() {
        return toRecordings(getRecordPaths());
    }

    /**
     * Each path is looked up in the full map; a path missing from the map gives a null entry in
     * the list.
     */
    private ArrayList<Recording> toRecordings(List<String> paths) {
        ArrayList<Recording> list = new ArrayList<>();
        for (String path : paths) {
            list.add(recordings.get(path));
        }
        return list;
    }

    public boolean isCategory(int position) {
        return getItemViewType(position) == 1;
    }

    public boolean isRecord(int position) {
        return getItemViewType(position) == 0;
    }

    /**
     * Also drops the recording from the selection and from the unfiltered list.
     */
    public void removeRecording(Recording recording) {
        // The map and the selection are updated before the row removal and its notification.
        recordings.remove(recording.getPath());
        selectedPaths.remove(recording.getPath());
        removeItem(recording.getPath());
    }

    /**
     * Scans from the last row down and stops at the first match. A recording is dropped together
     * with its header when it is the only one under it. E.g. with rows [A, a1, B, b1], removing b1
     * (the last row, after header B) removes rows 2–3, and removing a1 (between headers A and B)
     * removes rows 0–1. With [A, a1, a2], removing a1 removes row 1 alone.
     */
    public void removeItem(String path) {
        for (int i = getItemCount() - 1; i >= 0; i--) {
            try {
                if (getPath(i).equals(path)) {
                    // Remove the category header as well when it would be left empty
                    if (((i < getItemCount() - 1) && isCategory(i + 1) && isCategory(i - 1))
                            || ((i == getItemCount() - 1) && i > 0 && isCategory(i - 1))
                            ) {
                        recordPaths.remove(i);
                        recordPaths.remove(i - 1);
                        notifyItemRangeRemoved(i - 1, 2);
                    } else {
                        recordPaths.remove(i);
                        notifyItemRemoved(i);
                    }
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void toggleSelection(Recording recording) {
        toggleSelection(recording.getPath());
    }

    /**
     * Paths not among the current rows, such as ones hidden by the filter, are ignored.
     */
    public void toggleSelection(String path) {
        int position = indexOfItem(path);
        if (position == -1) return;
        if (!selectedPaths.contains(path)) {
            selectedPaths.add(path);
        } else {
            selectedPaths.remove(path);
        }
        // Only this row is redrawn, and its icon animates on that bind.
        animatePositions.put(position, true);
        notifyItemChanged(position);
    }

    /**
     * Header labels are rows too, so a label string finds its header's position.
     */
    public int indexOfItem(String path) {
        return recordPaths.indexOf(path);
    }

    public void selectAll() {
        selectAll(true);
    }

    /**
     * Leaving selection mode clears the selection; a selection starts with toggleSelection.
     */
    public void setSelectionMode(boolean selectionMode) {
        if (!selectionMode) selectAll(false);
    }

    /**
     * E.g. a selected row with isSelected false gets true (it will flip), and an already selected
     * row with isSelected true gets false.
     */
    public void selectAll(boolean isSelected) {
        // Animate only the items whose selection state changes
        for (int i = 0; i < getItemCount(); i++) {
            animatePositions.put(i, selectedPaths.contains(getPath(i)) && !isSelected ||
                    !selectedPaths.contains(getPath(i)) && isSelected);
        }
        // Cleared and refilled from the record rows only, so the selection becomes exactly the
        // shown recordings; selected recordings hidden by the filter are dropped.
        selectedPaths.clear();
        if (isSelected) {
            for (int i = 0; i < getItemCount(); i++) {
                if (isRecord(i)) {
                    selectedPaths.add(getPath(i));
                }
            }
        }
        // A full refresh, since any row's check state may have changed.
        notifyDataSetChanged();
    }

    public ArrayList<String> getSelectedPaths() {
        return selectedPaths;
    }

    /**
     * A new list of the selected recordings, in the order they were selected.
     */
    public ArrayList<Recording> getSelectedRecordings() {
        return toRecordings(selectedPaths);
    }

    public void setItemClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setSelectionListener(SelectionListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Drops the duration texts still posted to the main thread.
     */
    public void release() {
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Sort 0 gives day and month, with the year added when it is not the current year; sort 1
     * gives the first letter of the display name, normalized and upper-cased; any other value
     * gives the upper-cased extension. filter calls this only for 0, 1 and 3, so 3 reaches the
     * default case.
     */
    public String getCategoryName(Recording recording, int sortType) {
        switch (sortType) {
            case 0:
                long lastModified = recording.getLastModified();
                final Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(lastModified);
                String format;
                // Compared with the current year at the time of the call.
                if (calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
                    format = "dd MMMM";
                } else {
                    format = "dd MMMM yyyy";
                }
                return ConnectivityUtils.formatDate(format, lastModified);
            case 1:
                final String name = String.valueOf(recording.getDisplayName().charAt(0));
                return ConnectivityUtils.normalize(name).toUpperCase();
            default:
                return recording.getExtension().toUpperCase();
        }
    }

    public void clearFilter() {
        filter(null);
    }

    /**
     * Rebuilds the rows from the recordings whose name holds the query (in any case and with or
     * without accents; a null or empty query keeps all), inserting a header before the first
     * recording of each new category of the current sort.
     */
    public void filter(String query) {
        recordPaths.clear();
        // Names below are normalized and lower-cased the same way, and Locale.ROOT keeps the
        // lower-casing independent of the device language.
        final String text = TextUtils.isEmpty(query) ? "" : ConnectivityUtils.normalize(query).toLowerCase(Locale.ROOT);
        // 0 = date, 1 = name, 2 = duration, 3 = format
        final int sortType = Prefs.getInt(Prefs.PrefKey.sortBy, 0);
        // Walks the recordings in setRecordings order, which must group each category together. If
        // it does not, a later member of an earlier category follows other categories without a
        // new header, because that label is already a row.
        for (Recording recording : recordings.values()) {
            if (ConnectivityUtils.normalize(recording.getDisplayName()).toLowerCase(Locale.ROOT).contains(text)) {
                // Sorting by duration has no category headers
                if (sortType == 0
                        || sortType == 1
                        || sortType == 3) {
                    final String categoryName = getCategoryName(recording, sortType);
                    // The label is added only once, right before the first matching recording in
                    // that category.
                    if (!recordPaths.contains(categoryName)) {
                        recordPaths.add(categoryName);
                    }
                }
                recordPaths.add(recording.getPath());
            }
        }
        // The whole row list changed, so every row is redrawn.
        notifyDataSetChanged();
    }

    /**
     * Routes clicks and long presses from the row, its avatar and its overflow icon through this
     * holder.
     */
    class RecordViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        @BindView(R.id.item) View item;
        @BindView(R.id.item_icon_container) FrameLayout iconContainer;
        @BindView(R.id.item_avatar_front) TextView avatar;
        @BindView(R.id.item_avatar_back) ImageView avatarChecked;
        @BindView(R.id.item_more_icon) ImageView moreIcon;
        @BindView(R.id.item_name) TextView name;
        @BindView(R.id.item_duration) TextView duration;

        RecordViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            // The check image and its circle are set once here; bind only switches which avatar
            // face is visible.
            avatarChecked.setBackgroundResource(R.drawable.circle_bg);
            avatarChecked.setImageResource(R.drawable.ic_check);
            item.setOnClickListener(this);
            item.setOnLongClickListener(this);
            iconContainer.setOnClickListener(this);
            iconContainer.setOnLongClickListener(this);
            moreIcon.setOnClickListener(this);
            moreIcon.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener == null) return;
            // getAdapterPosition is NO_POSITION (-1) while a layout update is pending; the tap is
            // then dropped.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            // The path is read at tap time from the adapter position, so it matches the rows as
            // they are now.
            String path = getPath(getAdapterPosition());
            if (TextUtils.isEmpty(path)) return;
            // The overflow icon opens the menu, the avatar container counts as a recording click,
            // and any other view (the row) counts as a selection.
            switch (v.getId()) {
                case R.id.item_more_icon:
                    clickListener.onRecordingMenuClick(v, recordings.get(path));
                    break;
                case R.id.item_icon_container:
                    clickListener.onRecordingClick(v, recordings.get(path));
                    break;
                default:
                    clickListener.onRecordingSelected(v, recordings.get(path));
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (longClickListener == null || getAdapterPosition() == RecyclerView.NO_POSITION) return false;
            String path = getPath(getAdapterPosition());
            // Returns the listener's answer, or false when there is no path.
            return !TextUtils.isEmpty(path) && longClickListener.onRecordingLongClick(v, recordings.get(path));
        }
    }

    /**
     * Header row; its label and text size are set in bindCategoryViewHolder.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.item_category) TextView category;

        CategoryViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
