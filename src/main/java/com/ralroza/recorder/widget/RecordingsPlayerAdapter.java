package com.ralroza.recorder.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ralroza.util.AppUtils;
import com.ralroza.recorder.R;
import com.ralroza.recorder.listener.ItemClickListener;
import com.ralroza.recorder.listener.ItemLongClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Flat list of recording paths for the player with no headers; one position is marked as current.
 */
public class RecordingsPlayerAdapter extends RecyclerView.Adapter<RecordingsPlayerAdapter.RecordViewHolder> {
    private final Context context;
    private ArrayList<String> items = new ArrayList<>();
    private HashMap<File, Integer> durationCache = new HashMap<>();
    private ItemClickListener clickListener;
    private ItemLongClickListener longClickListener;
    private Handler handler;

    private int[] avatarColors;
    /**
     * Not checked against the item count; a position outside the list just marks no row.
     */
    private int currentPosition;
    private boolean playing;

    public RecordingsPlayerAdapter(Context context, List<String> items, int currentPosition) {
        this.context = context;
        handler = new Handler(this.context.getMainLooper());
        this.items.addAll(items);
        this.currentPosition = currentPosition;
        this.avatarColors = context.getResources().getIntArray(R.array.avatar_colors);
    }

    public void setItems(List<String> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new RecordViewHolder(
                LayoutInflater.from(context).inflate(R.layout.item_playing, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final RecordViewHolder holder, int position) {
        final String path = getItem(position);
        final File file = new File(path);
        final String name = file.getName();
        holder.name.setText(name.substring(0, name.lastIndexOf(".")));

        final Integer durationCached = durationCache.get(file);
        if (durationCached == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final int duration = AppUtils.getDuration(context, path);
                    durationCache.put(file, duration);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Like the main adapter, this posts to the holder captured at bind
                            // time, which may have been recycled since.
                            holder.duration.setText(AppUtils.formatDuration(duration) + " | " +
                                    name.substring(name.lastIndexOf(".") + 1));
                        }
                    });
                }
            }).start();
        } else {
            holder.duration.setText(AppUtils.formatDuration(durationCached) + " | " +
                    name.substring(name.lastIndexOf(".") + 1));
        }

        // The current item shows the equalizer instead of the avatar
        if (currentPosition == position) {
            holder.avatar.setVisibility(View.GONE);
            holder.equalizer.setVisibility(View.VISIBLE);
            // Only one row ever shows the equalizer; it animates while playing and stays still
            // when paused.
            if (playing) {
                holder.equalizer.setImageResource(R.drawable.music_play_now);
                // Assumes music_play_now is an animation drawable, otherwise the cast throws.
                AnimationDrawable anim = (AnimationDrawable) holder.equalizer.getDrawable();
                anim.start();
            } else {
                holder.equalizer.setImageResource(R.drawable.music_play_now_disabled);
            }
        } else {
            holder.equalizer.setVisibility(View.GONE);
            holder.avatar.setVisibility(View.VISIBLE);
            holder.avatar.setText(AppUtils.normalize(String.valueOf(name.charAt(0))));
            holder.avatar.getBackground().setColorFilter(
                    this.avatarColors[(int) (file.lastModified() % this.avatarColors.length)],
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
        // Redraws every row because both the old and new current rows change.
        notifyDataSetChanged();
    }

    public String getItem(int position) {
        // items is assigned at declaration and never set to null, so this method always reads from
        // the list.
        return items != null ? items.get(position) : null;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        notifyDataSetChanged();
    }

    public void setClickListener(ItemClickListener listener) {
        clickListener = listener;
    }

    public void setLongClickListener(ItemLongClickListener listener) {
        longClickListener = listener;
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
            equalizer.setColorFilter(AppUtils.getAccentColor(context));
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
            switch (v.getId()) {
                case R.id.item_more_icon:
                    // No check for NO_POSITION, so a click during a pending layout update calls
                    // get(-1), which throws.
                    clickListener.onMoreClick(v, getItem(getAdapterPosition()));
                    break;
                case R.id.item_icon_container:
                    clickListener.onIconClick(v, getItem(getAdapterPosition()));
                    break;
                default:
                    clickListener.onItemClick(v, getItem(getAdapterPosition()));
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            return longClickListener != null && longClickListener.onItemLongClick(v, getItem
                    (getAdapterPosition()));
        }
    }
}
