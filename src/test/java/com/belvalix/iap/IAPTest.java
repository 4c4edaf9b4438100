/*
 * Robolectric tests for the in-app purchase bridge. Each test starts AppActivity, drives the IAP
 * object held by IAPUtils, and reads back what reached the native side as messages logged under
 * the "IAPJniHelper" tag. Those calls are posted to the GL thread, so they are read only after it
 * has been drained. StoreClient.purchaseFlow is a static hook that some tests replace to simulate
 * store outcomes, and it is reset after each test. The last test checks IAPProductsV6 alone, with
 * no activity.
 */
package com.belvalix.iap;

import static com.belvalix.AppMain.drainGlThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvalix.AppActivity;
import com.belvalix.iap.product.IAPProductsV6;
import com.chartboost.heliumsdk.impl.ProductDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import store.StoreClient;

@RunWith(RobolectricTestRunner.class)
public class IAPTest {
    /**
     * The hook is static, so a paid or failing flow set by one test would leak into the tests that
     * run after it unless it is put back to UNPAID here.
     */
    @After
    public void restoreStore() {
        StoreClient.purchaseFlow = StoreClient.UNPAID;
    }

    /** Starts the app and forgets what the start sent to the native side. */
    private static ActivityController<AppActivity> start() throws InterruptedException {
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        // Start-up posts its purchased-products syncs to the GL thread. Draining before the reset
        // makes sure they have been logged, so the reset clears them and they cannot appear in a
        // test's expected calls.
        drainGlThread();
        ShadowLog.reset();
        return app;
    }

    /**
     * Drains first so that every call posted by the code under test has been logged, then returns
     * just the message texts, in logging order.
     */
    private static List<String> nativeCalls() throws InterruptedException {
        drainGlThread();
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IAPJniHelper")) {
            calls.add(item.msg);
        }
        return calls;
    }

    @Test
    public void startAndResumeSyncPurchasedIdsOnGlThread() throws InterruptedException {
        // A GL task that waits on this latch blocks the GL thread, so the check below can see that
        // setup() only queues its native calls.
        CountDownLatch glBusy = new CountDownLatch(1);
        Cocos2dxHelper.runOnGLThread(() -> {
            try {
                glBusy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        Robolectric.buildActivity(AppActivity.class).setup();
        // Nothing reaches the native side until the GL thread runs it.
        assertTrue(ShadowLog.getLogsForTag("IAPJniHelper").isEmpty());
        // Releasing the latch lets the blocked task finish, so the queued native syncs run.
        glBusy.countDown();
        // Once on connecting, once on resume.
        assertEquals(Arrays.asList("nativeSyncPurchasedProducts []", "nativeSyncPurchasedProducts []"), nativeCalls());
    }

    @Test
    public void syncProductInfoTellsNative() throws InterruptedException {
        // start() has already cleared the start-up syncs, so only the sync answer is left to
        // expect.
        start();
        IAPUtils.getInstance().getIap().syncProductInfo(Arrays.asList("gems_100", "gems_500"));
        assertEquals(Arrays.asList("nativeOnProductInfoSyncFinished"), nativeCalls());
    }

    @Test
    public void unpaidPurchaseFailsWithNameCodeMessage() throws InterruptedException {
        start();
        IAP iap = IAPUtils.getInstance().getIap();
        iap.syncProductInfo(Arrays.asList("gems_100"));
        iap.purchase("gems_100");
        assertEquals(Arrays.asList("nativeOnProductInfoSyncFinished",
                "nativeOnProductPurchaseFail gems_100 1 Purchase not paid"), nativeCalls());
    }

    @Test
    public void unknownProductFailsWithoutReachingStore() throws InterruptedException {
        // The hook fails the test if it is reached. The id was never synced, so the purchase has
        // to fail with code -1 before any store call.
        StoreClient.purchaseFlow = (activity, json) -> {
            fail("store reached for " + json);
            return null;
        };
        start();
        IAPUtils.getInstance().getIap().purchase("never_synced");
        assertEquals(Arrays.asList("nativeOnProductPurchaseFail never_synced -1 No product details synced for never_synced"),
                nativeCalls());
    }

    @Test
    public void paidPurchasesSucceedAndShowOnNextResumeAsJson() throws InterruptedException {
        // Every purchase now gets an OK result.
        StoreClient.purchaseFlow = (activity, json) -> new StoreClient.Result(StoreClient.OK, "");
        ActivityController<AppActivity> app = start();
        IAP iap = IAPUtils.getInstance().getIap();
        iap.syncProductInfo(Arrays.asList("a", "b"));
        iap.purchase("a");
        iap.purchase("b");
        // Pausing and resuming sends one more purchased-products sync, which now lists both ids as
        // a JSON array in purchase order.
        app.pause().resume();
        assertEquals(Arrays.asList("nativeOnProductInfoSyncFinished", "nativeOnProductPurchaseSuccess a",
                "nativeOnProductPurchaseSuccess b", "nativeSyncPurchasedProducts [\"a\",\"b\"]"), nativeCalls());
    }

    @Test
    public void productDetailsLaterReplaceEarlierAndUnknownIsNull() {
        IAPProductsV6 products = new IAPProductsV6();
        // The two details share a productId and differ only in n, so assertSame can tell which of
        // them was kept.
        ProductDetails first = new ProductDetails("{\"productId\":\"gems_100\",\"n\":1}");
        ProductDetails later = new ProductDetails("{\"productId\":\"gems_100\",\"n\":2}");
        products.addProductDetails(first);
        products.addProductDetails(later);
        assertSame(later, products.getProductDetails("gems_100"));
        // An id that was never added gives null rather than throwing.
        assertNull(products.getProductDetails("gems_500"));
    }
}
