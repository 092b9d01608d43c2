/*
 * Runs one-time migrations when the app's own package is replaced, then may post a notification.
 * For billing, onReceive builds a BillingClient and connects; once setup succeeds it queries
 * in-app purchases, and both query results and purchase updates go through processPurchases.
 * processPurchases either acknowledges a purchase and finishes in onAcknowledged, or sets
 * "billing_2_updated" and ends the connection. Those callbacks share the billingClient field, so
 * onReceive assigns it before connecting. A second migration moves the old volume setting, and if
 * recordings exist, a notification opens VoiceRecorder.
 */
package com.ralroza.recorder.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import util.Prefs;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.ralroza.recorder.R;
import com.ralroza.recorder.activity.VoiceRecorder;

import java.io.File;
import java.util.List;

import billing.PurchaseVerifier;

public class AppUpdateReceiver extends BroadcastReceiver {
    public BillingClient billingClient;

    /**
     * Matching is by extension, ignoring case: "Take.MP3" returns true. Directories and missing
     * paths return false.
     */
    public static boolean isAudioFile(File file) {
        if (!file.isFile()) {
            return false;
        }
        String path = file.getPath();
        return path.toLowerCase().endsWith(".mp3")
                || path.toLowerCase().endsWith(".wav");
    }

    /**
     * The cached preference is checked first, so the directory is listed only when it is false.
     * listFiles returns null for a missing or unreadable directory, which is treated as no files.
     */
    public static boolean hasAudioFiles() {
        if (Prefs.getBoolean(Prefs.PrefKey.HAS_RECORDINGS, false))
            return true;

        File[] files = new File(Prefs.PrefPath.RECORDINGS_DIR)
                .listFiles(AppUpdateReceiver::isAudioFile);

        return files != null && files.length > 0;
    }

    /**
     * Below API 33 this returns true without asking the manager. From API 33 the result comes from
     * areNotificationsEnabled.
     */
    public final boolean canPostNotifications(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return notificationManager.areNotificationsEnabled();
    }

    /**
     * Response code 0 means OK. The first purchase of the pro product that verifies and is
     * PURCHASED ends processing. If it is unacknowledged, the connection stays open until
     * onAcknowledged. If no purchase matches, this method neither sets the flag nor ends the
     * connection.
     */
    public final void processPurchases(int responseCode, List<Purchase> purchases) {
        if (responseCode == 0) {
            // With no purchases there is nothing to migrate, so the migration is marked done.
            if (purchases == null || purchases.isEmpty()) {
                Prefs.putBoolean("billing_2_updated", true);
                billingClient.endConnection();
                return;
            }
            for (Purchase p : purchases) {
                if (p.getProducts().contains("com.ralroza.recorder.pro")) {
                    if (PurchaseVerifier.verifyPurchase(p) && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        if (!p.isAcknowledged()) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(p.getPurchaseToken())
                                            .build();
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, this::onAcknowledged);
                            return;
                        }
                        Prefs.putBoolean("billing_2_updated", true);
                        billingClient.endConnection();
                        return;
                    }
                }
            }
        } else {
            // The flag stays unset, so the migration runs again on the next package replacement.
            billingClient.endConnection();
        }
    }

    /**
     * The flag is set only on a successful acknowledgement. The connection is ended in every case.
     */
    public final void onAcknowledged(BillingResult billingResult) {
        if (billingResult.getResponseCode() == 0) {
            Prefs.putBoolean("billing_2_updated", true);
        }
        billingClient.endConnection();
    }

    /**
     * Registered through setListener, so purchase updates get the same handling as the query
     * result.
     */
    public final void onPurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
        processPurchases(billingResult.getResponseCode(), purchases);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast action is ignored.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            return;
        }

        // Prefs must be initialized before any read or write below.
        Prefs.init(context);

        // Billing
        if (!Prefs.getBoolean("billing_2_updated", false)) {
            billingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build())
                    .setListener(this::onPurchasesResult)
                    .build();

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // If setup fails, nothing is queried and the connection is left as it is.
                    if (billingResult.getResponseCode() == 0) {
                        QueryPurchasesParams queryPurchaseParams = QueryPurchasesParams
                                .newBuilder()
                                .setProductType("inapp")
                                .build();
                        billingClient.queryPurchasesAsync(queryPurchaseParams, this::onPurchasesQueried);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }

                public final void onPurchasesQueried(BillingResult billingResult, List<Purchase> purchases) {
                    processPurchases(billingResult.getResponseCode(), purchases);
                }
            });
        }

        // Increase Volume
        if (!Prefs.getBoolean("increase_volume_f_updated", false)) {
            // Example: with an old value of 3 and "increase_volume_updated" true, the new key gets
            // 6. With that flag false, it gets 3. Both old keys are then removed.
            int oldVolume = Prefs.getInt("increase_volume", 0);

            if (oldVolume > 0) {
                boolean increased = Prefs.getBoolean("increase_volume_updated", false);

                if (increased) {
                    Prefs.putInt(Prefs.PrefKey.INCREASE_VOLUME, oldVolume * 2);
                    Prefs.remove("increase_volume_updated");
                } else
                    Prefs.putInt(Prefs.PrefKey.INCREASE_VOLUME, oldVolume);

                Prefs.remove("increase_volume");
            }
            // The flag is set even when there was no old value, so this block runs only once.
            Prefs.putBoolean("increase_volume_f_updated", true);
        }

        // Update required notification
        if (hasAudioFiles()) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 a notification needs an existing channel. The channel is created
                // only if it is missing.
                if (notificationManager.getNotificationChannel("com.ralroza.recorder.channel") == null) {
                    NotificationChannel channel = new NotificationChannel("com.ralroza.recorder.channel", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                    channel.setShowBadge(false);
                    channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                    notificationManager.createNotificationChannel(channel);
                }
            }

            // The channel is created before this check, so it exists even when posting is not
            // allowed.
            if (!canPostNotifications(notificationManager)) {
                return;
            }

            // From API 31 a PendingIntent must declare its mutability, so FLAG_MUTABLE is passed
            // there. Earlier versions get 0.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    11,
                    new Intent(context, VoiceRecorder.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0
            );

            Notification notification = new NotificationCompat.Builder(context, "com.ralroza.recorder.channel")
                    .setContentTitle(context.getString(R.string.application_upgrade_required))
                    .setSmallIcon(R.drawable.ic_notification_recorder)
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setFullScreenIntent(pendingIntent, true)
                    .build();

            // Posting again with id 11 replaces any earlier notification with the same id.
            notificationManager.notify(11, notification);
        }
    }
}
