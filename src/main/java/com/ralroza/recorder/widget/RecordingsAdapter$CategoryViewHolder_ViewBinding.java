/*
 * Looks up the header's text view in an inflated row and stores it in the holder's category field.
 * unbind clears that field, and a second call returns at once because the target is set to null
 * first.
 */
package com.ralroza.recorder.widget;

import androidx.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralroza.recorder.R;

public class RecordingsAdapter$CategoryViewHolder_ViewBinding
  implements Unbinder
{
  private RecordingsAdapter.CategoryViewHolder target;

  @UiThread
  public RecordingsAdapter$CategoryViewHolder_ViewBinding(RecordingsAdapter.CategoryViewHolder target, View view)
  {
    this.target = target;
    // Fails with an exception naming the field if the row has no item_category view or it is not a
    // TextView.
    target.category = Utils.findRequiredViewAsType(view, R.id.item_category, "field 'category'", TextView.class);
  }

  @Override
  public void unbind()
  {
    RecordingsAdapter.CategoryViewHolder target = this.target;
    if (target == null) {
      return;
    }
    this.target = null;
    target.category = null;
  }
}
