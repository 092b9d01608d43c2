/*
 * Robolectric tests of the answers PurchaseVerifier gives its listener, and of the paid flag it
 * keeps in default shared preferences under PRODUCT_ID. With no store reachable in the test,
 * connecting ends in a single not-purchased answer. A stored paid flag does not survive a purchase
 * that fails verifyPurchase. Such a purchase, sent to onPurchasesUpdated with an OK result, yields
 * not purchased and clears the flag.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseVerifierTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Each listener call appends here, so the tests compare the exact sequence of answers.
     */
    private final List<String> answers = new ArrayList<>();

    private PurchaseVerifier connect() {
        PurchaseVerifier verifier = new PurchaseVerifier(activity, new PurchaseVerifier.Listener() {
            @Override
            public void onNotPurchased() {
                answers.add("not purchased");
            }

            @Override
            public void onPurchased() {
                answers.add("purchased");
            }
        });
        // Lets the connection attempt and its callbacks finish before the verifier is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return verifier;
    }

    @Test
    public void storeThatCannotBeReachedAnswersNotPurchased() {
        connect().release();
        assertEquals(Collections.singletonList("not purchased"), answers);
        // No paid flag is left after the failed connection.
        assertFalse(PurchaseVerifier.isPremium(activity));
    }

    @Test
    public void onlyAVerifiedPurchaseKeepsThePaidState() throws Exception {
        // The paid state, set by the test alone
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(PurchaseVerifier.PRODUCT_ID, true).commit();
        assertTrue(PurchaseVerifier.isPremium(activity));

        // The store answers with a purchased pro product whose signature the app cannot verify
        Purchase purchase = new Purchase("{\"productId\":\"com.ralroza.recorder.pro\","
                + "\"purchaseState\":0,\"purchaseToken\":\"token\",\"acknowledged\":true}", "c2lnbmVk");
        // The made-up signature does not verify, so this purchase must not count, even though its
        // JSON says purchased and acknowledged.
        assertFalse(PurchaseVerifier.verifyPurchase(purchase));
        PurchaseVerifier verifier = connect();
        // Drops the answer from connecting, so only the reply to the update is checked.
        answers.clear();
        verifier.onPurchasesUpdated(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
        // Runs the posted handling of the update before the answers are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("not purchased"), answers);
        assertFalse(PurchaseVerifier.isPremium(activity));
    }
}
