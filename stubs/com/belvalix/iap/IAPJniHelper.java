// Stands in for the game's native library: each native method logs what it receives.
package com.belvalix.iap;

import android.util.Log;

public class IAPJniHelper {
    private static final String TAG = "IAPJniHelper";

    public static void nativeSyncPurchasedProducts(String productIdsJson) {
        Log.i(TAG, "nativeSyncPurchasedProducts " + productIdsJson);
    }

    public static void nativeOnProductPurchaseSuccess(String productName) {
        Log.i(TAG, "nativeOnProductPurchaseSuccess " + productName);
    }

    public static void nativeOnProductPurchaseFail(String productName, int reasonCode, String reasonDesc) {
        Log.i(TAG, "nativeOnProductPurchaseFail " + productName + " " + reasonCode + " " + reasonDesc);
    }

    public static void nativeOnProductInfoSyncFinished() {
        Log.i(TAG, "nativeOnProductInfoSyncFinished");
    }
}
