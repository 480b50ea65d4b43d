package com.melrevik.dontalk2.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * 구글 플레이 인앱 결제 도우미.
 *
 * 이 빌드에는 구글 플레이 결제 서비스가 없다. 그래서
 * - startSetup 은 항상 BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE 결과로 끝나고,
 * - queryInventoryAsync 는 실패 결과와 빈 Inventory 를,
 * - launchPurchaseFlow / consumeAsync 는 실패 결과를 돌려준다.
 * 어떤 키나 설정으로도 구매가 성공하지 않는다.
 */
public class IabHelper {
    // Billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    static final String BILLING_UNAVAILABLE_MESSAGE = "Billing service unavailable on device.";

    final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * @param ctx Your application or Activity context.
     * @param base64PublicKey Your application's public key. 결제 서비스가 없으므로 쓰이지 않는다.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** Callback for setup process. */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /** Callback that notifies when a purchase is finished. */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** Listener that notifies when an inventory query operation completes. */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /** Callback that notifies when a consumption operation finishes. */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Callback that notifies when a multi-item consumption operation finishes. */
    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    static IabResult unavailable() {
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, BILLING_UNAVAILABLE_MESSAGE);
    }

    /**
     * Starts the setup process. The billing service is not present, so the listener is
     * told at once that billing is unavailable.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (listener != null) {
            listener.onIabSetupFinished(unavailable());
        }
    }

    /**
     * Initiates the UI flow for an in-app purchase. Nothing can be bought here: the
     * listener always receives a failure result and no Purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        if (listener != null) {
            listener.onIabPurchaseFinished(unavailable(), null);
        }
    }

    /**
     * Handles an activity result of a purchase flow. No purchase flow ever starts an
     * activity, so no result belongs to this helper.
     *
     * @return false always; the caller handles the result itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Queries the inventory asynchronously. The listener receives, on the main thread,
     * a failure result and an empty Inventory.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        if (listener == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(unavailable(), new Inventory());
            }
        });
    }

    /** Consumes a purchase asynchronously. The listener receives a failure result. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        if (listener == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, unavailable());
            }
        });
    }

    /** Consumes purchases asynchronously. Each purchase gets a failure result. */
    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        if (listener == null) {
            return;
        }
        final List<IabResult> results = new ArrayList<IabResult>();
        if (purchases != null) {
            for (int i = 0; i < purchases.size(); i++) {
                results.add(unavailable());
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeMultiFinished(purchases, results);
            }
        });
    }
}
