/*
 * Feeds broadcasts straight to AppUpdateReceiver.onReceive and checks what a package replacement
 * does: it moves the stored volume level to its current key, doubling it only while the old update
 * flag is set, and posts the upgrade notice, while other broadcasts change nothing. The same
 * shared preferences carry over between the broadcasts of the single test, so the order of the
 * steps matters.
 */
package com.ralroza.recorder.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ralroza.recorder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File oldRecording = new File(Prefs.PrefPath.DEFAULT_FOLDER, "Memo.mp3");

    @After
    public void tearDown() {
        // Removes the file the test created, so it does not outlive the test.
        oldRecording.delete();
    }

    private AppUpdateReceiver receive(String action) {
        // A new receiver per call, so each broadcast starts without state left by the one before.
        AppUpdateReceiver receiver = new AppUpdateReceiver();
        receiver.onReceive(app, new Intent(action));
        return receiver;
    }

    @Test
    public void migratesOnceAndPostsTheUpgradeNotice() throws Exception {
        // The old key and its update flag, as they would be set before the update.
        Prefs.putInt("increase_volume", 3);
        Prefs.putBoolean("increase_volume_updated", true);
        oldRecording.getParentFile().mkdirs();
        // mkdirs comes first because createNewFile fails when the folder is missing; the assert
        // also proves the file did not exist already.
        assertTrue(oldRecording.createNewFile());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Other broadcasts change nothing
        assertNull(receive(Intent.ACTION_BOOT_COMPLETED).billingClient);
        assertEquals(0, Prefs.getInt(Prefs.PrefKey.INCREASE_VOLUME, 0));
        assertNull(shadowOf(manager).getNotification(11));

        // With no store the billing flag stays unset
        receive(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertFalse(Prefs.getBoolean("billing_2_updated", false));
        // The level doubled, under the current key
        assertEquals(6, Prefs.getInt(Prefs.PrefKey.INCREASE_VOLUME, 0));
        // The old key is removed, so reading it with a default of -1 gives -1.
        assertEquals(-1, Prefs.getInt("increase_volume", -1));
        assertFalse(Prefs.getBoolean("increase_volume_updated", false));
        // Notification id 11 carries the upgrade-required title.
        Notification notice = shadowOf(manager).getNotification(11);
        assertEquals(app.getString(R.string.application_upgrade_required),
                notice.extras.getString(Notification.EXTRA_TITLE));

        // Once only: a later replacement leaves the level alone
        Prefs.putInt("increase_volume", 4);
        receive(Intent.ACTION_MY_PACKAGE_REPLACED);
        // The level stays 6; the 4 just stored under the old key is not moved.
        assertEquals(6, Prefs.getInt(Prefs.PrefKey.INCREASE_VOLUME, 0));

        // Without increase_volume_updated the level moves as it is
        Prefs.remove("increase_volume_f_updated");
        receive(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals(4, Prefs.getInt(Prefs.PrefKey.INCREASE_VOLUME, 0));
    }
}
