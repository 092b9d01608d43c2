/*
 * Fills a RecordingsPlayerAdapter.RecordViewHolder's seven view fields from an inflated player row
 * and clears them all in unbind. The holder's constructor calls ButterKnife.bind, which leads
 * here. Every lookup must succeed, because the adapter dereferences each field without a null
 * check.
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

public class RecordingsPlayerAdapter$RecordViewHolder_ViewBinding
  implements Unbinder
{
  private RecordingsPlayerAdapter.RecordViewHolder target;

  @UiThread
  public RecordingsPlayerAdapter$RecordViewHolder_ViewBinding(RecordingsPlayerAdapter.RecordViewHolder target, View view)
  {
    this.target = target;
    // item is kept as a plain View without a class check; the other lookups also check the view's
    // class.
    target.item = Utils.findRequiredView(view, R.id.item, "field 'item'");
    target.iconContainer = Utils.findRequiredViewAsType(view, R.id.item_icon_container, "field 'iconContainer'", FrameLayout.class);
    target.avatar = Utils.findRequiredViewAsType(view, R.id.item_avatar_front, "field 'avatar'", TextView.class);
    // The equalizer uses item_avatar_back, the view the RecordingsAdapter row binds as its check
    // image.
    target.equalizer = Utils.findRequiredViewAsType(view, R.id.item_avatar_back, "field 'equalizer'", ImageView.class);
    target.moreIcon = Utils.findRequiredViewAsType(view, R.id.item_more_icon, "field 'moreIcon'", ImageView.class);
    target.name = Utils.findRequiredViewAsType(view, R.id.item_name, "field 'name'", TextView.class);
    target.duration = Utils.findRequiredViewAsType(view, R.id.item_duration, "field 'duration'", TextView.class);
  }

  @Override
  public void unbind()
  {
    RecordingsPlayerAdapter.RecordViewHolder target = this.target;
    // Repeat calls find the target already null and return.
    if (target == null) {
      return;
    }
    this.target = null;
    target.item = null;
    target.iconContainer = null;
    target.avatar = null;
    target.equalizer = null;
    target.moreIcon = null;
    target.name = null;
    target.duration = null;
  }
}
