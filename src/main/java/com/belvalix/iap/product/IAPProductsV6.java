package com.belvalix.iap.product;

import com.chartboost.heliumsdk.impl.xg2;

import java.util.HashMap;
import java.util.Map;

public class IAPProductsV6 extends IAPProducts {
    private final Map<String, xg2> productDetailsMap = new HashMap<>();

    /**
     * A later entry with the same c replaces the earlier one.
     */
    public void addProductDetails(xg2 productDetails) {
        productDetailsMap.put(productDetails.c, productDetails);
    }

    /**
     * Returns null for unknown ids.
     */
    public xg2 getProductDetails(String productId) {
        return productDetailsMap.get(productId);
    }
}
