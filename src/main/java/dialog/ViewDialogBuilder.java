/*
 * Forwards either a layout resource or a ready view to the builder, returning this so calls chain
 * on.
 */
package dialog;

import android.content.Context;
import android.view.View;

import androidx.annotation.LayoutRes;

/**
 * A dialog with a content view below its message.
 */
public class ViewDialogBuilder extends DialogBuilder<ViewDialogBuilder> {

    public ViewDialogBuilder(Context context) {
        super(context);
    }

    public ViewDialogBuilder setView(@LayoutRes int layout) {
        builder.setView(layout);
        return this;
    }

    public ViewDialogBuilder setView(View view) {
        builder.setView(view);
        return this;
    }
}
