package com.ralroza.recorder.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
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

import com.ralroza.util.AppUtils;
import com.ralroza.recorder.R;
import com.ralroza.recorder.listener.ItemClickListener;
import com.ralroza.recorder.listener.ItemLongClickListener;
import com.ralroza.recorder.listener.LoadCallback;
import com.ralroza.recorder.prefs.Settings;
import com.ralroza.recorder.prefs.Settings.Defaults;
import com.ralroza.recorder.prefs.Settings.SettingKey;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Flat list of recordings and category headers; an entry containing "/" is a recording path,
 * anything else is a header label placed before the recordings it groups.
 */
public class RecordingsAdapter extends RecyclerView.Adapter {
    private final Context context;

    /**
     * Filled on a background thread by LoadRecordingsTask and read on the main thread; it only
     * matches the view after onPostExecute calls notifyDataSetChanged.
     */
    private ArrayList<String> recordPaths = new ArrayList<>();
    /**
     * Holds recording paths only; selectAll never adds headers, though toggleSelection accepts any
     * path found in the list.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();

    private ItemClickListener clickListener;
    private ItemLongClickListener longClickListener;

    /**
     * Keyed by adapter position, so an entry applies to whatever item later sits at that position.
     */
    private SparseBooleanArray animatePositions = new SparseBooleanArray();
    /**
     * Written from worker threads in bind and from the load task, and read on the main thread.
     */
    private HashMap<File, Integer> durationCache = new HashMap<>();

    private Handler handler;
    private int[] avatarColors;

    public RecordingsAdapter(Context context, LoadCallback loadCallback) {
        this.context = context;
        handler = new Handler(this.context.getMainLooper());
        avatarColors = this.context.getResources().getIntArray(R.array.avatar_colors);
        // Starts loading at construction, so the list is empty until the first load finishes.
        loadRecordings(loadCallback);
    }

    public void loadRecordings(LoadCallback callback) {
        new LoadRecordingsTask(callback).execute();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 is a recording and type 1 a header, matching getItemViewType.
        if (viewType == 0) {
            return new RecordViewHolder(LayoutInflater.from(context).inflate(R.layout.item_recording, parent, false));
        } else {
            return new CategoryViewHolder(LayoutInflater.from(context).inflate(R.layout.item_category, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (isRecord(position)) {
            bindRecordViewHolder((RecordViewHolder) holder, position);
        } else {
            bindCategoryViewHolder((CategoryViewHolder) holder, position);
        }
    }

    private void bindRecordViewHolder(final RecordViewHolder holder, int position) {
        final String path = getPath(position);
        final File file = new File(path);
        final String name = file.getName();
        // Assumes the file name has a dot; the load filter only accepts .mp3 and .wav files, so
        // loaded names always do.
        holder.name.setText(name.substring(0, name.lastIndexOf(".")));
        final Integer durationCached = durationCache.get(file);
        if (durationCached == null) {
            // Reading a duration can be slow, so it runs off the main thread and the text is
            // posted back through handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final int duration = AppUtils.getDuration(context, path);
                    durationCache.put(file, duration);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The holder may have been recycled for another item by now, so this
                            // can write one file's duration onto another row.
                            setDurationText(holder.duration, duration, name);
                        }
                    });
                }
            }).start();
        } else {
            setDurationText(holder.duration, durationCached, name);
        }

        if (selectedPaths.contains(path)) {
            holder.avatarChecked.setVisibility(View.VISIBLE);
            holder.avatar.setVisibility(View.GONE);
        } else {
            holder.avatarChecked.setVisibility(View.GONE);
            holder.avatar.setVisibility(View.VISIBLE);
            holder.avatar.setText(AppUtils.normalize(String.valueOf(name.charAt(0))));
            // The color comes from lastModified, so a file keeps its color across reloads and sort
            // orders; for example, 5 colors and lastModified 1003 pick index 3.
            holder.avatar.getBackground().setColorFilter(
                    avatarColors[(int) (file.lastModified() % avatarColors.length)],
                    PorterDuff.Mode.SRC_ATOP
            );
        }

        if (animatePositions.get(position)) {
            holder.iconContainer.startAnimation(
                    AnimationUtils.loadAnimation(context, R.anim.grow_from_middle));
            // Cleared after one use so the flip animation plays only on the bind that follows the
            // selection change.
            animatePositions.put(position, false);
        }
    }

    private void setDurationText(TextView textView, int duration, String name) {
        final String durationText = AppUtils.formatDuration(duration);
        // Sort type 3 groups by format, so the extension would repeat the header.
        int sortType = Settings.getInt(SettingKey.SORT_TYPE, 0);
        // When sorted by format the extension is already shown in the category header
        if (sortType == 3) {
            textView.setText(durationText);
        } else {
            textView.setText(durationText + " | " + name.substring(name.lastIndexOf(".") + 1));
        }
    }

    private void bindCategoryViewHolder(final CategoryViewHolder holder, int position) {
        final String path = getPath(position);
        holder.category.setText(path);
        int sortType = Settings.getInt(SettingKey.SORT_TYPE, 0);
        int textSize;
        // Date headers (sort type 0) are long labels and get a smaller size; single letters and
        // extensions get 22sp.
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
        // Any entry with a "/" counts as a recording, so a header label must never contain a
        // slash.
        return !path.contains("/") ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return recordPaths.size();
    }

    /**
     * Also true for an empty list.
     */
    public boolean isOnlyCategories() {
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
     * Builds a new list on each call, with headers skipped, in display order.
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

    public boolean isCategory(int position) {
        return getItemViewType(position) == 1;
    }

    public boolean isRecord(int position) {
        return getItemViewType(position) == 0;
    }

    public void removeItem(String path) {
        // Walks from the end and stops at the first match, so only the last occurrence of the path
        // is removed.
        for (int i = getItemCount() - 1; i >= 0; i--) {
            try {
                if (getPath(i).equals(path)) {
                    // Remove the category header as well when it would be left empty
                    if (((i < getItemCount() - 1) && isCategory(i + 1) && isCategory(i - 1))
                            || ((i == getItemCount() - 1) && i > 0 && isCategory(i - 1))
                            ) {
                        recordPaths.remove(i);
                        // Removes the header; after the first removal the header is still at i -
                        // 1.
                        recordPaths.remove(i - 1);
                        // Both rows are reported in one range so the header and recording animate
                        // out together.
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

    public void toggleSelection(String path) {
        // A path that is not in the list is ignored, so nothing is selected.
        int position = indexOfItem(path);
        if (position == -1) return;
        if (!selectedPaths.contains(path)) {
            selectedPaths.add(path);
        } else {
            selectedPaths.remove(path);
        }
        animatePositions.put(position, true);
        notifyItemChanged(position);
    }

    public int indexOfItem(String path) {
        return recordPaths.indexOf(path);
    }

    public void selectAll(boolean isSelected) {
        // Animate only the items whose selection state changes
        for (int i = 0; i < getItemCount(); i++) {
            // Flags only rows whose state flips: selected ones when clearing, unselected ones when
            // selecting all.
            animatePositions.put(i, selectedPaths.contains(getPath(i)) && !isSelected ||
                    !selectedPaths.contains(getPath(i)) && isSelected);
        }
        selectedPaths.clear();
        if (isSelected) {
            for (int i = 0; i < getItemCount(); i++) {
                if (isRecord(i)) {
                    selectedPaths.add(getPath(i));
                }
            }
        }
        notifyDataSetChanged();
    }

    public ArrayList<String> getSelectedPaths() {
        // Returns the live list, so changes made by the caller show up in the adapter.
        return selectedPaths;
    }

    public void setClickListener(ItemClickListener mClickListener) {
        this.clickListener = mClickListener;
    }

    public void setLongClickListener(ItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Sort type 0 gives a date label with the year only when it differs from the current year, 1
     * gives the normalized first letter in upper case, and any other value gives the upper-case
     * extension.
     */
    public String getCategoryName(File file, int sortType) {
        switch (sortType) {
            case 0:
                long lastModified = file.lastModified();
                final Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(lastModified);
                String format;
                if (calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
                    format = "dd MMMM";
                } else {
                    format = "dd MMMM yyyy";
                }
                return AppUtils.formatDate(format, lastModified);
            case 1:
                final String name = String.valueOf(file.getName().charAt(0));
                return AppUtils.normalize(name).toUpperCase();
            default:
                return file.getPath().substring(file.getPath().lastIndexOf(".") + 1).toUpperCase();
        }
    }

    /**
     * Rebuilds recordPaths from the storage folder: it filters, sorts, then inserts a header
     * before the first file of each new category.
     */
    private class LoadRecordingsTask extends AsyncTask<Void, Void, Void> {
        private LoadCallback callback;

        LoadRecordingsTask(LoadCallback callback) {
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            if (callback != null) callback.onLoadStart();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Cleared on the worker thread while the view may still show the old count until
            // onPostExecute runs.
            recordPaths.clear();
            final File[] files = new File(Settings.getString(SettingKey.STORAGE_PATH, Defaults.STORAGE_PATH))
                    .listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            if (!pathname.isFile()) return false;
                            String path = pathname.getPath();
                            return path.toLowerCase().endsWith(".mp3")
                                    || path.toLowerCase().endsWith(".wav");
                        }
                    });
            // listFiles returns null when the folder is missing or unreadable; the list then stays
            // empty.
            if (files == null) return null;

            // 0 = date, 1 = name, 2 = duration, 3 = format
            final int sortType = Settings.getInt(SettingKey.SORT_TYPE, 0);

            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return compareFiles(o1, o2);
                }

                public int compareFiles(File f1, File f2) {
                    if (sortType == 0) {
                        long last1 = f1.lastModified();
                        long last2 = f2.lastModified();
                        // Order 0 puts the newest first
                        if (Settings.getInt(SettingKey.SORT_DATE_ORDER, 0) == 0) {
                            if (last1 > last2) return -1;
                            if (last1 < last2) return 1;
                            return 0;
                        } else {
                            if (last1 < last2) return -1;
                            if (last1 > last2) return 1;
                            return 0;
                        }
                    } else if (sortType == 1) {
                        final String s1 = AppUtils.normalize(f1.getName());
                        final String s2 = AppUtils.normalize(f2.getName());
                        final int sortOrder = Settings.getInt(SettingKey.SORT_NAME_ORDER, 0);
                        if (sortOrder == 0) {
                            // Order 0 sorts names in descending order.
                            return s2.compareToIgnoreCase(s1);
                        } else {
                            return s1.compareToIgnoreCase(s2);
                        }
                    } else if (sortType == 2) {
                        // Durations are computed on demand and cached, so later binds can reuse
                        // them without another worker thread.
                        Integer d1 = durationCache.get(f1);
                        if (d1 == null) {
                            d1 = AppUtils.getDuration(context, f1.getPath());
                            durationCache.put(f1, d1);
                        }
                        Integer d2 = durationCache.get(f2);
                        if (d2 == null) {
                            d2 = AppUtils.getDuration(context, f2.getPath());
                            durationCache.put(f2, d2);
                        }
                        // Order 0 puts the longest first
                        if (Settings.getInt(SettingKey.SORT_DURATION_ORDER, 0) == 0) {
                            if (d1 > d2) return -1;
                            if (d1 < d2) return 1;
                            return 0;
                        } else {
                            if (d1 < d2) return -1;
                            if (d1 > d2) return 1;
                            return 0;
                        }
                    } else {
                        final String s1 = f1.getPath().substring(f1.getPath().lastIndexOf(".")
                                + 1);
                        final String s2 = f2.getPath().substring(f2.getPath().lastIndexOf(".")
                                + 1);
                        final int sortOrder = Settings.getInt(SettingKey.SORT_FORMAT_ORDER, 0);
                        if (sortOrder == 0) {
                            // Order 0 sorts extensions in descending order.
                            return s2.compareToIgnoreCase(s1);
                        } else {
                            return s1.compareToIgnoreCase(s2);
                        }
                    }
                }
            });
            for (File file : files) {
                // Sorting by duration has no category headers
                if (sortType == 0
                        || sortType == 1
                        || sortType == 3) {
                    final String categoryName = getCategoryName(file, sortType);
                    // Relies on the sort keeping each category together; contains only catches
                    // repeats, and a label that showed up again later in the list would be
                    // dropped.
                    if (!recordPaths.contains(categoryName)) {
                        recordPaths.add(categoryName);
                    }
                }
                recordPaths.add(file.getPath());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // notifyDataSetChanged runs after the callback, so the callback sees the new data
            // before the view does.
            if (callback != null) callback.onLoadEnd();
            notifyDataSetChanged();
        }
    }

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
            // getAdapterPosition is NO_POSITION (-1) while a layout update is pending, and getPath
            // would then throw.
            String path = getPath(getAdapterPosition());
            if (TextUtils.isEmpty(path)) return;
            switch (v.getId()) {
                case R.id.item_more_icon:
                    clickListener.onMoreClick(v, path);
                    break;
                case R.id.item_icon_container:
                    clickListener.onIconClick(v, path);
                    break;
                default:
                    clickListener.onItemClick(v, path);
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (longClickListener == null) return false;
            String path = getPath(getAdapterPosition());
            // Returns false when there is no listener or the path is empty, so the system does not
            // consume the long click.
            return !TextUtils.isEmpty(path) && longClickListener.onItemLongClick(v, path);
        }
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.item_category) TextView category;

        CategoryViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
