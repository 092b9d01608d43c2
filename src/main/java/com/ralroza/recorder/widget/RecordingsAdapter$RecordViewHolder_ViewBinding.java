/*
 * Fills a RecordingsAdapter.RecordViewHolder's seven view fields from an inflated recording row,
 * one lookup per id, and clears them all in unbind. The holder's constructor calls
 * ButterKnife.bind, which leads to this constructor. Each lookup must succeed before the holder
 * can be used, since the adapter's bind code dereferences every field without a null check.
 */
package com.ralroza.recorder.widget;

import androidx.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralroza.recorder.R;

public class RecordingsAdapter$RecordViewHolder_ViewBinding
  implements Unbinder
{
  private RecordingsAdapter.RecordViewHolder target;

  @UiThread
  public RecordingsAdapter$RecordViewHolder_ViewBinding(RecordingsAdapter.RecordViewHolder target, View view)
  {
    this.target = target;
    // item is kept as a plain View, so it is not type-checked; every other lookup also checks the
    // view's class.
    target.item = Utils.findRequiredView(view, R.id.item, "field 'item'");
    target.iconContainer = Utils.findRequiredViewAsType(view, R.id.item_icon_container, "field 'iconContainer'", FrameLayout.class);
    target.avatar = Utils.findRequiredViewAsType(view, R.id.item_avatar_front, "field 'avatar'", TextView.class);
    // The check mark lives in the item_avatar_back view, the second face of the avatar circle.
    target.avatarChecked = Utils.findRequiredViewAsType(view, R.id.item_avatar_back, "field 'avatarChecked'", ImageView.class);
    target.moreIcon = Utils.findRequiredViewAsType(view, R.id.item_more_icon, "field 'moreIcon'", ImageView.class);
    target.name = Utils.findRequiredViewAsType(view, R.id.item_name, "field 'name'", TextView.class);
    target.duration = Utils.findRequiredViewAsType(view, R.id.item_duration, "field 'duration'", TextView.class);
  }

  @Override
  public void unbind()
  {
    RecordingsAdapter.RecordViewHolder target = this.target;
    // Repeat calls find the target already null and do nothing, so unbind can safely run more than
    // once.
    if (target == null) {
      return;
    }
    this.target = null;
    target.item = null;
    target.iconContainer = null;
    target.avatar = null;
    target.avatarChecked = null;
    target.moreIcon = null;
    target.name = null;
    target.duration = null;
  }
}
