/*
 * Runs one store session for an activity and reports each outcome to an IAPIDelegate. The
 * constructor connects the StoreClient with syncPurchasedProducts as its callback, and onResume
 * hands the purchased products to the delegate again. syncProductInfo caches the store's product
 * details in products, then signals the delegate. purchase works only for a product whose details
 * were cached that way. onDestroy ends the store connection.
 */
package com.belvalix.iap;

import android.app.Activity;

import com.belvalix.iap.product.IAPProductsV6;
import com.chartboost.heliumsdk.impl.ProductDetails;

import java.util.List;

import store.StoreClient;

/**
 * Store session: syncs purchased products, product details and purchases to the delegate.
 */
public class IAP {
    /** Response code for a product whose details were never synced. */
    public static final int NO_PRODUCT_DETAILS = -1;

    private final Activity activity;
    private final IAPIDelegate delegate;
    private final StoreClient store = new StoreClient();
    private final IAPProductsV6 products = new IAPProductsV6();

    public IAP(Activity activity, IAPIDelegate delegate) {
        this.activity = activity;
        this.delegate = delegate;
        store.connect(this::syncPurchasedProducts);
    }

    private void syncPurchasedProducts() {
        delegate.syncPurchasedProducts(store.queryPurchases());
    }

    public void onResume() {
        syncPurchasedProducts();
    }

    public void onDestroy() {
        store.endConnection();
    }

    public void syncProductInfo(List<String> productIds) {
        for (String json : store.queryProductDetails(productIds)) {
            products.addProductDetails(new ProductDetails(json));
        }
        delegate.onProductInfoSyncFinished();
    }

    public void purchase(String productId) {
        ProductDetails details = products.getProductDetails(productId);
        // A product whose details were never synced fails at once with NO_PRODUCT_DETAILS, without
        // reaching the store or locking the screen.
        if (details == null) {
            delegate.onProductPurchaseFail(productId, NO_PRODUCT_DETAILS, "No product details synced for " + productId);
            return;
        }
        delegate.lockScreen();
        StoreClient.Result result = store.launchPurchaseFlow(activity, details.json);
        delegate.unlockScreen();
        // Any code other than StoreClient.OK goes to the delegate with the store's message.
        if (result.code == StoreClient.OK) {
            delegate.onProductPurchaseSuccess(productId);
        } else {
            delegate.onProductPurchaseFail(productId, result.code, result.message);
        }
    }
}
