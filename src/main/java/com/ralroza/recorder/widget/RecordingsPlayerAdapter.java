/*
 * Keeps its own list of recordings. The row at currentPosition shows an equalizer image in place
 * of the letter avatar, animated while playing is true. Binding fills the name and duration; when
 * a recording carries no duration, it is measured on a new thread and cached by file.
 * setCurrentPosition and setPlaying redraw every row, while removeRecording and updateRecording
 * change one row each. Taps and long presses go to one of the two SelectionListeners, chosen by
 * which view was touched.
 */
package com.ralroza.recorder.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import common.ConnectivityUtils;
import util.AudioUtils;
import com.ralroza.recorder.R;
import com.ralroza.recorder.model.Recording;
import listener.SelectionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Flat list of recordings for the player with no headers; one position is marked as current.
 */
public class RecordingsPlayerAdapter extends RecyclerView.Adapter<RecordingsPlayerAdapter.RecordViewHolder> {
    private final Context context;
    /**
     * The adapter's own list; replacing or changing the caller's list later does not change the
     * rows.
     */
    private ArrayList<Recording> items = new ArrayList<>();
    /**
     * Written from worker threads in bind and read on the main thread.
     */
    private ConcurrentHashMap<File, Integer> durationCache = new ConcurrentHashMap<>();
    private SelectionListener clickListener;
    private SelectionListener menuListener;
    private Handler handler;

    private int[] avatarColors;
    /**
     * Compared with each bound position; a value outside the rows marks no row as current.
     */
    private int currentPosition;
    /**
     * Chooses between the animated and the still equalizer image for the current row.
     */
    private boolean playing;

    public RecordingsPlayerAdapter(Context context, List<Recording> items, int currentPosition) {
        this.context = context;
        // Main-looper handler so the duration text measured on worker threads is set on the UI
        // thread.
        handler = new Handler(this.context.getMainLooper());
        this.items.addAll(items);
        this.currentPosition = currentPosition;
        this.avatarColors = context.getResources().getIntArray(R.array.avatar_colors);
    }

    public void setRecordings(List<Recording> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return new RecordViewHolder(
                LayoutInflater.from(context).inflate(R.layout.item_playing, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final RecordViewHolder holder, int position) {
        final Recording recording = getItem(position);
        final File file = recording.getFile();
        final String name = recording.getDisplayName();
        // Drops the extension, e.g. "talk.m4a" shows as "talk".
        holder.name.setText(name.substring(0, name.lastIndexOf(".")));

        // The tag lets the posted result check that the row still shows this path.
        holder.duration.setTag(recording.getPath());
        // A positive stored duration wins; otherwise the cache is asked, and null there means the
        // file has not been measured yet.
        final Integer durationCached = recording.getDuration() > 0 ? Integer.valueOf(recording.getDuration()) : durationCache.get(file);
        if (durationCached == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final int duration = AudioUtils.getDurationFromPath(context, recording.getPath());
                    durationCache.put(file, duration);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The holder may have been recycled for another item by now; then
                            // its row keeps the duration of the item it shows.
                            if (recording.getPath().equals(holder.duration.getTag()))
                                holder.duration.setText(AudioUtils.formatDuration(duration) + " | " +
                                        name.substring(name.lastIndexOf(".") + 1));
                        }
                    });
                }
            }).start();
        } else {
            // The formatted duration followed by " | " and the extension, e.g. " | m4a" for
            // "talk.m4a".
            holder.duration.setText(AudioUtils.formatDuration(durationCached) + " | " +
                    name.substring(name.lastIndexOf(".") + 1));
        }

        // The current item shows the equalizer instead of the avatar
        if (currentPosition == position) {
            holder.avatar.setVisibility(View.GONE);
            holder.equalizer.setVisibility(View.VISIBLE);
            if (playing) {
                holder.equalizer.setImageResource(R.drawable.music_play_now);
                // The cast relies on music_play_now being an animation drawable; it is started on
                // every bind of the current row while playing.
                AnimationDrawable anim = (AnimationDrawable) holder.equalizer.getDrawable();
                anim.start();
            } else {
                holder.equalizer.setImageResource(R.drawable.music_play_now_disabled);
            }
        } else {
            holder.equalizer.setVisibility(View.GONE);
            holder.avatar.setVisibility(View.VISIBLE);
            holder.avatar.setText(ConnectivityUtils.normalize(String.valueOf(name.charAt(0))));
            // The color index is lastModified modulo the palette size, e.g. 1003 % 8 = 3, so a
            // recording keeps its color.
            holder.avatar.getBackground().setColorFilter(
                    this.avatarColors[(int) (recording.getLastModified() % this.avatarColors.length)],
                    PorterDuff.Mode.SRC_ATOP
            );
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public void setCurrentPosition(int position) {
        currentPosition = position;
        // A full refresh, because both the old and the new current rows must be redrawn.
        notifyDataSetChanged();
    }

    public Recording getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        notifyDataSetChanged();
    }

    /**
     * Drops the recording; the caller sets the current position again.
     */
    public void removeRecording(Recording recording) {
        // Found by equals, first match only.
        int position = items.indexOf(recording);
        if (position == -1) return;
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Puts the recording in the place of the one with its media id or path (a renamed copy).
     */
    public void updateRecording(Recording recording) {
        for (int i = 0; i < items.size(); i++) {
            // Matches on media id or on path, and replaces only the first match.
            if (items.get(i).getMediaId() == recording.getMediaId()
                    || items.get(i).getPath().equals(recording.getPath())) {
                items.set(i, recording);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Told of a tap on a row or on its avatar.
     */
    public void setClickListener(SelectionListener listener) {
        clickListener = listener;
    }

    /**
     * Told of a tap on a row's overflow icon and of a long press.
     */
    public void setMenuListener(SelectionListener listener) {
        menuListener = listener;
    }

    class RecordViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        @BindView(R.id.item) View item;
        @BindView(R.id.item_icon_container) FrameLayout iconContainer;
        @BindView(R.id.item_avatar_front) TextView avatar;
        @BindView(R.id.item_avatar_back) ImageView equalizer;
        @BindView(R.id.item_more_icon) ImageView moreIcon;
        @BindView(R.id.item_name) TextView name;
        @BindView(R.id.item_duration) TextView duration;

        RecordViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            // Tints the equalizer image once with the theme's secondary color.
            equalizer.setColorFilter(ConnectivityUtils.getColorSecondary(context));
            item.setOnClickListener(this);
            item.setOnLongClickListener(this);
            iconContainer.setOnClickListener(this);
            iconContainer.setOnLongClickListener(this);
            moreIcon.setOnClickListener(this);
            moreIcon.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is NO_POSITION (-1) while a layout update is pending; the tap is
            // then dropped.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            // The overflow icon goes to the menu listener, the avatar container to
            // onRecordingClick, and the row itself to onRecordingSelected; each is skipped when
            // its listener is unset.
            switch (v.getId()) {
                case R.id.item_more_icon:
                    if (menuListener != null) menuListener.onRecordingMenuClick(v, getItem(getAdapterPosition()));
                    break;
                case R.id.item_icon_container:
                    if (clickListener != null) clickListener.onRecordingClick(v, getItem(getAdapterPosition()));
                    break;
                default:
                    if (clickListener != null) clickListener.onRecordingSelected(v, getItem(getAdapterPosition()));
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Not consumed when there is no menu listener or no position; otherwise returns the
            // listener's answer.
            return menuListener != null && getAdapterPosition() != RecyclerView.NO_POSITION
                    && menuListener.onRecordingLongClick(v, getItem
                    (getAdapterPosition()));
        }
    }
}
