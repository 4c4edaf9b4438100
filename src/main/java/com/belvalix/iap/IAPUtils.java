/*
 * Bridges in-app purchase events between an IAP instance and native game code. IAP reports through
 * the IAPIDelegate callbacks on this object, which post runnables to the Cocos2d-x GL thread,
 * while the static send methods pass results on to IAPJniHelper native calls. The single instance
 * comes from getInstance, and init must run before getIap, onResume or onDestroy, which otherwise
 * see a null iap.
 */
package com.belvalix.iap;

import android.app.Activity;

import com.chartboost.heliumsdk.impl.IapDataRunnable;
import com.chartboost.heliumsdk.impl.IapPurchaseFailRunnable;
import com.chartboost.heliumsdk.impl.IapSyncFinishedRunnable;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;

public class IAPUtils implements IAPIDelegate {
    private IAP iap;

    private IAPUtils() {
    }

    public static void sendSyncPurchasedProducts(JSONArray data) {
        callSyncPurchasedProducts(data);
    }

    public static void sendProductPurchaseSuccess(String productId) {
        callProductPurchaseSuccess(productId);
    }

    /**
     * The argument order changes here: the product name moves ahead of the response code before
     * the native call.
     */
    public static void sendProductPurchaseFail(int responseCode, String productName, String message) {
        callProductPurchaseFail(productName, responseCode, message);
    }

    /**
     * The JVM initializes the holder class on the first call, so the instance is created lazily
     * and only once.
     */
    public static IAPUtils getInstance() {
        return IAPUtilsHolder.INSTANCE;
    }

    private static void callProductPurchaseFail(String productName, int reasonCode, String reasonDesc) {
        IAPJniHelper.nativeOnProductPurchaseFail(productName, reasonCode, reasonDesc);
    }

    private static void callProductPurchaseSuccess(String productName) {
        IAPJniHelper.nativeOnProductPurchaseSuccess(productName);
    }

    private static void callSyncPurchasedProducts(JSONArray purchasedProductIDs) {
        // Native code receives the array as JSON text, so a list of two ids becomes a string such
        // as ["a","b"].
        IAPJniHelper.nativeSyncPurchasedProducts(purchasedProductIDs.toString());
    }

    public IAP getIap() {
        return iap;
    }

    public void init(Activity activity) {
        iap = new IAP(activity, this);
    }

    public void onDestroy() {
        iap.onDestroy();
    }

    @Override
    public void onProductInfoSyncFinished() {
        Cocos2dxHelper.runOnGLThread(new IapSyncFinishedRunnable(3));
    }

    @Override
    public void onProductPurchaseFail(String productId, int responseCode, String message) {
        Cocos2dxHelper.runOnGLThread(new IapPurchaseFailRunnable(responseCode, 1, message, productId));
    }

    @Override
    public void onProductPurchaseSuccess(String productId) {
        Cocos2dxHelper.runOnGLThread(new IapDataRunnable(productId, 17));
    }

    public void onResume() {
        iap.onResume();
    }

    @Override
    public void syncPurchasedProducts(List<String> list) {
        JSONArray purchasedProductIDs = new JSONArray(list);
        Cocos2dxHelper.runOnGLThread(new IapDataRunnable(purchasedProductIDs, 16));
    }

    @Override
    public void lockScreen() {
    }

    @Override
    public void unlockScreen() {
    }

    public static class IAPUtilsHolder {
        private static final IAPUtils INSTANCE = new IAPUtils();

        private IAPUtilsHolder() {
        }
    }
}
