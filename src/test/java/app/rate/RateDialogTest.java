/*
 * Robolectric tests of RateDialog. Each button test shows the dialog on a fresh activity, clicks
 * one button, and checks that both the dialog and the activity close. It then reads the next
 * started intent and asks whether a new RateDialog would show again. Good leads to the store and
 * Not good leads to FeedbackActivity, and both stop later prompts. Remind later starts nothing and
 * leaves prompting on. A last test removes the active network and expects no dialog.
 */
package app.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.ralroza.feedback.FeedbackActivity;
import com.ralroza.recorder.R;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** Shows the dialog, clicks one button and checks that it closes the dialog and the screen. */
    private Intent click(int buttonId) {
        RateDialog rateDialog = new RateDialog(activity).setIconColorResource(R.color.rate_icon_tint);
        assertTrue(rateDialog.showIfNeeded());
        assertTrue(rateDialog.dialog.isShowing());
        rateDialog.dialog.findViewById(buttonId).performClick();
        // Runs the work that the click posted to the main looper, so that the state is checked
        // after it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rateDialog.dialog.isShowing());
        assertTrue(activity.isFinishing());
        // Returns null when the button started no activity, which the remind-later test relies on.
        return shadowOf(activity).getNextStartedActivity();
    }

    private boolean showsAgain() {
        return new RateDialog(activity).showIfNeeded();
    }

    @Test
    public void goodOpensTheStoreAndStopsAsking() {
        Intent intent = click(R.id.rd_btn_good);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.ralroza.recorder", intent.getDataString());
        assertEquals("com.android.vending", intent.getPackage());
        // A second dialog on the same activity must decline to show, which proves the answer was
        // kept.
        assertFalse(showsAgain());
    }

    @Test
    public void notGoodOpensFeedbackAndStopsAsking() {
        Intent intent = click(R.id.rd_btn_not_good);
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(showsAgain());
    }

    @Test
    public void laterChangesNothing() {
        assertNull(click(R.id.rd_btn_remind_later));
        assertTrue(showsAgain());
    }

    /** Without a network the dialog does not show. */
    @Test
    public void noNetworkNoDialog() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info makes the device look offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        RateDialog rateDialog = new RateDialog(activity);
        assertFalse(rateDialog.showIfNeeded());
        // The dialog object exists even when it is not shown, so isShowing can still be checked.
        assertFalse(rateDialog.dialog.isShowing());
    }
}
