/*
 * Drives FeedbackActivity under Robolectric against a local FeedbackFormServer, whose base URL
 * reaches the app through the feedback.url system property. Each test fills the three fields and
 * presses the send button or the menu item. It then checks what the server received, which dialog
 * or toast appeared and whether the screen finishes. One server is shared by the class, started
 * before the first test and stopped after the last. The failure test stops it and starts a new one
 * on the same port, so later tests still reach the URL already set.
 */
package com.ralroza.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.ralroza.recorder.R;

import formserver.FeedbackFormServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    /**
     * Shared by all tests; aFailedSendShowsAnErrorAndKeepsTheForm replaces it with a new instance
     * on the same port.
     */
    private static FeedbackFormServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The address actually used is read back through getBaseUrl and handed to the app below.
        server = new FeedbackFormServer(0);
        // Set before any activity is built so that every send in this class goes to this server.
        System.setProperty("feedback.url", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static FeedbackActivity open(String feedback, String name, String email) {
        // setup takes the activity through create, start and resume, so its views can be filled
        // straight away.
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_feedback)).setText(feedback);
        ((EditText) activity.findViewById(R.id.et_name)).setText(name);
        ((EditText) activity.findViewById(R.id.et_email)).setText(email);
        // The fab starts the send; validation can still stop it before any request is made.
        activity.findViewById(R.id.fab).performClick();
        return activity;
    }

    /** Waits for the server's answer to reach the screen. */
    private static void awaitAnswer() throws InterruptedException {
        // Polls at most 100 times at 50 ms each, about five seconds, and stops once a dialog or
        // toast exists. The answer arrives asynchronously and only shows once the main looper is
        // idled.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A filled form is posted with the six fields, and the thank-you dialog's OK closes the screen. */
    @Test
    public void sendPostsTheFormAndThanks() throws Exception {
        // The surrounding spaces must be trimmed: the server is expected to receive "Works well".
        FeedbackActivity activity = open(" Works well ", "Ann", "ann@example.org");
        awaitAnswer();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<Map<String, String>> forms = server.getForms();
        assertEquals(1, forms.size());
        // The expected values, in key order: name, email, device, app name, package, then the
        // trimmed feedback.
        assertEquals(Arrays.asList("Ann", "ann@example.org", Build.MANUFACTURER + " " + Build.MODEL,
                "Voice Recorder", "com.ralroza.recorder", "Works well"),
                Arrays.asList(forms.get(0).get("entry.490487531"), forms.get(0).get("entry.2038304398"),
                        forms.get(0).get("entry.1743568336"), forms.get(0).get("entry.1714725428"),
                        forms.get(0).get("entry.517043849"), forms.get(0).get("entry.1734910345")));
        // Exactly six fields are posted, with nothing extra.
        assertEquals(6, forms.get(0).size());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the dialog's click handling so the activity has begun finishing before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** A form the server does not take shows an error, and the screen stays with the text. */
    @Test
    public void aFailedSendShowsAnErrorAndKeepsTheForm() throws Exception {
        // The port is read before stopping so the server can be restarted at the address that
        // feedback.url still names.
        int port = java.net.URI.create(server.getBaseUrl()).getPort();
        // With no server listening, the post fails and the error path runs.
        server.stop();
        try {
            FeedbackActivity activity = open("Works well", "Ann", "ann@example.org");
            awaitAnswer();
            assertNull(ShadowDialog.getLatestDialog());
            assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());
        } finally {
            // In finally, so the server is back even when an assertion fails, for stopServer and
            // the later tests.
            server = new FeedbackFormServer(port);
        }
    }

    /** An empty name stops the send: the error shows on its field for 1.5 s and it takes focus. */
    @Test
    public void emptyNameStopsTheSend() {
        // A name of only spaces counts as empty.
        FeedbackActivity activity = open("Works well", "  ", "ann@example.org");
        TextInputLayout nameLayout = activity.findViewById(R.id.til_name);
        assertEquals(activity.getString(R.string.not_be_empty), nameLayout.getError());
        assertNull(((TextInputLayout) activity.findViewById(R.id.til_feedback)).getError());
        assertTrue(activity.findViewById(R.id.et_name).isFocused());
        assertNull(ShadowDialog.getLatestDialog());
        // Once 1.5 s of posted time has run, the name field's error is expected to be cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(nameLayout.getError());
        assertFalse(activity.isFinishing());
    }

    /** The send item shows only once the app bar has collapsed, and checks the feedback field first. */
    @Test
    public void menuItemSendsOnceCollapsed() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Idling lets the toolbar menu and the app bar's first layout settle before visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        MenuItem item = menu.findItem(R.id.action_send_feedback);
        assertFalse(item.isVisible());
        AppBarLayout appBar = activity.findViewById(R.id.app_bar);
        // No animation, so the collapsed offset applies at once and the idle below delivers it.
        appBar.setExpanded(false, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(item.isVisible());
        // All fields are empty here. Only the feedback field gets the error, which shows that
        // feedback is checked first and the name is left alone.
        menu.performIdentifierAction(R.id.action_send_feedback, 0);
        assertEquals(activity.getString(R.string.not_be_empty),
                ((TextInputLayout) activity.findViewById(R.id.til_feedback)).getError());
        assertNull(((TextInputLayout) activity.findViewById(R.id.til_name)).getError());
        assertNull(ShadowDialog.getLatestDialog());
        appBar.setExpanded(true, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(item.isVisible());
    }
}
