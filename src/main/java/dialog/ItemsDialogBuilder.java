package dialog;

import android.content.Context;

/**
 * A dialog that lists items; a tap reports the item and closes the dialog.
 */
public class ItemsDialogBuilder extends DialogBuilder<ItemsDialogBuilder> {

    /** Told which item was tapped. */
    public interface OnItemSelectedListener {
        void onItemSelected(int which, String item);
    }

    public ItemsDialogBuilder(Context context) {
        super(context);
    }

    public ItemsDialogBuilder setItems(String[] items, OnItemSelectedListener listener) {
        builder.setItems(items, (dialog, which) -> listener.onItemSelected(which, items[which]));
        return this;
    }
}
