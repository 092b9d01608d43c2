package billing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.List;

/**
 * The purchase check of the pro product. The premium state is a flag in the default preferences,
 * keyed by the product id; it is written from each store answer and is true only while the store
 * holds a verified purchase. A store that cannot be reached leaves the flag as it is and is
 * reported as not purchased.
 */
public class PurchaseVerifier implements BillingClientStateListener, PurchasesUpdatedListener {

    /** The pro product, also the key of the cached premium flag. */
    public static final String PRODUCT_ID = "com.ralroza.recorder.pro";

    /**
     * The app's base64 RSA public key that purchase signatures are checked against. The app holds
     * none, so no purchase verifies.
     */
    private static final String BASE64_PUBLIC_KEY = "";

    /** Gets the answer of the store, always on the main thread. */
    public interface Listener {
        void onNotPurchased();

        void onPurchased();
    }

    private final Activity activity;
    private final Listener listener;
    private final BillingClient billingClient;

    /** Connects to the store and queries the in-app purchases; the answer goes to the listener. */
    public PurchaseVerifier(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .setListener(this)
                .build();
        billingClient.startConnection(this);
    }

    public static boolean isPremium(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PRODUCT_ID, false);
    }

    /** Checks the purchase's signature over its original JSON against the app's key. */
    public static boolean verifyPurchase(Purchase purchase) {
        if (TextUtils.isEmpty(BASE64_PUBLIC_KEY)) {
            return false;
        }
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(BASE64_PUBLIC_KEY, Base64.DEFAULT))));
            signature.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build(), this::onPurchasesUpdated);
        } else {
            report(false);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // The answer already given stands; the next screen start connects again.
    }

    /**
     * Takes the purchase query's answer and the purchase flow's updates. A failed answer counts as
     * not purchased and keeps the flag; an answer from the store sets it.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            report(false);
            return;
        }
        boolean purchased = false;
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getProducts().contains(PRODUCT_ID)
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && verifyPurchase(purchase)) {
                    purchased = true;
                    // The store refunds a purchase that is not acknowledged.
                    if (!purchase.isAcknowledged()) {
                        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build(), result -> { });
                    }
                }
            }
        }
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(PRODUCT_ID, purchased)
                .apply();
        report(purchased);
    }

    private void report(boolean purchased) {
        activity.runOnUiThread(() -> {
            if (purchased) {
                listener.onPurchased();
            } else {
                listener.onNotPurchased();
            }
        });
    }

    /** Starts the store's purchase flow for the pro product. */
    public void purchase() {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PRODUCT_ID)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()))
                .build();
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            // Without the product's details from the store there is nothing to buy.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                    || productDetailsList.isEmpty()) {
                return;
            }
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetailsList.get(0))
                                    .build()))
                    .build();
            activity.runOnUiThread(() -> billingClient.launchBillingFlow(activity, flowParams));
        });
    }

    /** Ends the store connection. */
    public void release() {
        billingClient.endConnection();
    }
}
