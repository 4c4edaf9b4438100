package com.belvalix;

import com.belvalix.iap.IAP;
import com.belvalix.iap.IAPUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the app: mvn -q test -Dtest=AppMain -Dids=a,b -Dsurefire.failIfNoSpecifiedTests=false */
@RunWith(RobolectricTestRunner.class)
public class AppMain {
    @Test
    public void run() throws InterruptedException {
        String idsProperty = System.getProperty("ids");
        if (idsProperty == null) {
            throw new IllegalArgumentException("pass the product ids as -Dids=a,b");
        }
        List<String> ids = Arrays.asList(idsProperty.split(","));
        ShadowLog.stream = System.out;
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).create().start().resume();
        // The game's native side: sync the products, then buy the first one.
        IAP iap = IAPUtils.getInstance().getIap();
        iap.syncProductInfo(ids);
        iap.purchase(ids.get(0));
        drainGlThread();
        app.destroy();
    }

    /** Waits until the GL thread has run everything posted to it so far. */
    public static void drainGlThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Cocos2dxHelper.runOnGLThread(done::countDown);
        done.await();
    }
}
