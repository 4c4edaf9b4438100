package com.chartboost.heliumsdk.impl

import com.belvalix.iap.IAPJniHelper
import com.belvalix.iap.IAPUtils
import org.json.JSONArray
import org.json.JSONObject

/** Kind 16 passes on purchased product ids, kind 17 a purchase success. */
class IapDataRunnable(@JvmField val data: Any?, @JvmField val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            16 -> IAPUtils.sendSyncPurchasedProducts(data as JSONArray)
            17 -> IAPUtils.sendProductPurchaseSuccess(data as String)
            else -> throw UnmatchedBranchException(kind)
        }
    }
}

/** Kind 1 passes on a purchase failure. */
class IapPurchaseFailRunnable(
    @JvmField val responseCode: Int,
    @JvmField val kind: Int,
    @JvmField val message: String?,
    @JvmField val productId: String?,
) : Runnable {
    override fun run() {
        when (kind) {
            1 -> IAPUtils.sendProductPurchaseFail(responseCode, productId, message)
            else -> throw UnmatchedBranchException(kind)
        }
    }
}

/** Kind 3 tells the native side that product info is synced. */
class IapSyncFinishedRunnable(@JvmField val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            3 -> IAPJniHelper.nativeOnProductInfoSyncFinished()
            else -> throw UnmatchedBranchException(kind)
        }
    }
}

/** Store product details, read from the store's JSON. */
class ProductDetails(@JvmField val json: String) {
    @JvmField val productId: String = JSONObject(json).getString("productId")
}
