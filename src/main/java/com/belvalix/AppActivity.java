/*
 * Hands this activity to the shared IAPUtils instance on create and forwards its resume and
 * destroy callbacks.
 */
package com.belvalix;

import android.app.Activity;
import android.os.Bundle;

import com.belvalix.iap.IAPUtils;

public class AppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IAPUtils.getInstance().init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IAPUtils.getInstance().onResume();
    }

    @Override
    protected void onDestroy() {
        // Called before super.onDestroy(), unlike the other two callbacks.
        IAPUtils.getInstance().onDestroy();
        super.onDestroy();
    }
}
