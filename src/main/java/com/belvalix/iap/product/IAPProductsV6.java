/*
 * Stores product details in a map keyed by productId, so later lookups by id return the stored
 * details.
 */
package com.belvalix.iap.product;

import com.chartboost.heliumsdk.impl.ProductDetails;

import java.util.HashMap;
import java.util.Map;

public class IAPProductsV6 extends IAPProducts {
    private final Map<String, ProductDetails> productDetailsMap = new HashMap<>();

    /**
     * A later entry with the same productId replaces the earlier one.
     */
    public void addProductDetails(ProductDetails productDetails) {
        productDetailsMap.put(productDetails.productId, productDetails);
    }

    /**
     * Returns null for an id that was never added.
     */
    public ProductDetails getProductDetails(String productId) {
        return productDetailsMap.get(productId);
    }
}
