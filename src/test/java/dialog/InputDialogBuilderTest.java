package dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.ralroza.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputDialogBuilderTest {

    @Test
    public void refusesEmptyAndTakenNamesAcceptsAFreeOne() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<String> names = new ArrayList<>();
        AlertDialog dialog = new InputDialogBuilder(activity)
                .setTitle(R.string.rename)
                .setOnInputListener(R.string.ok, names::add)
                .setInputText("")
                .addValidator(R.string.ex_msg_text_input_dialog_empty, text -> !text.isEmpty())
                .addValidator(R.string.file_already_exists, text -> !text.equals("Taken"))
                .show();
        EditText input = dialog.findViewById(android.R.id.edit);
        TextInputLayout layout = (TextInputLayout) input.getParent().getParent();
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        ok.performClick();
        assertEquals(activity.getString(R.string.ex_msg_text_input_dialog_empty), String.valueOf(layout.getError()));
        input.setText("Taken");
        ok.performClick();
        assertEquals(activity.getString(R.string.file_already_exists), String.valueOf(layout.getError()));
        assertTrue(dialog.isShowing());
        assertTrue(names.isEmpty());

        input.setText("Free");
        ok.performClick();
        assertEquals(Collections.singletonList("Free"), names);
        assertFalse(dialog.isShowing());
    }
}
