/*
 * Callbacks through which IAP reports store syncs and purchase outcomes, and locks the screen
 * around a purchase flow.
 */
package com.belvalix.iap;

import java.util.List;

public interface IAPIDelegate {
    void syncPurchasedProducts(List<String> list);

    void onProductInfoSyncFinished();

    void onProductPurchaseSuccess(String productId);

    void onProductPurchaseFail(String productId, int responseCode, String message);

    void lockScreen();

    void unlockScreen();
}
