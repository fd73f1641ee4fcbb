/*
 * Stand-in for the Play Store's in-app billing service, which a device provides and Robolectric lacks. It answers
 * unpaid unless a test's own call gives it a subscription, and signs nothing, so no purchase passes signature checks.
 */
package com.android.vending;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

public class PlayBillingService extends IInAppBillingService.Stub {
    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    private static final int OK = 0;
    private static final int ITEM_NOT_OWNED = 8;

    private final Application mApplication;
    private final ArrayList<String> mSubscriptions = new ArrayList<>();

    private PlayBillingService(Application application) {
        mApplication = application;
    }

    /** Makes a new stand-in the device's Play billing service, for bindService and the PackageManager. */
    public static PlayBillingService register(Application application) throws Exception {
        PlayBillingService service = new PlayBillingService(application);
        ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        Intent bind = new Intent(ACTION_BIND).setPackage(name.getPackageName());
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, name, service);
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(application.getPackageManager()).addIntentFilterForService(name, new IntentFilter(ACTION_BIND));
        return service;
    }

    public void addSubscription(String productId, boolean autoRenewing) {
        mSubscriptions.add(String.format("{\"productId\":\"%s\",\"orderId\":\"GPA.%d\",\"purchaseToken\":\"t%2$d\","
                + "\"purchaseTime\":%d,\"autoRenewing\":%b}", productId, mSubscriptions.size(),
                System.currentTimeMillis(), autoRenewing));
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int api, String pkg, String type) {
        return OK;
    }

    @Override
    public int isBillingSupportedExtraParams(int api, String pkg, String type, Bundle extras) {
        return OK;
    }

    @Override
    public int stub(int api, String pkg, String type) {
        return OK;
    }

    @Override
    public Bundle getSkuDetails(int api, String pkg, String type, Bundle skus) {
        Bundle bundle = response(OK);
        // Gives an empty details list whatever product IDs are asked for, where the real service
        // describes each known product.
        bundle.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return bundle;
    }

    @Override
    public Bundle getPurchases(int api, String pkg, String type, String token) {
        Bundle bundle = response(OK);
        // Returns only the data list; the real service also returns matching item and signature
        // lists, which this stub leaves out.
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", "subs".equals(type) ? mSubscriptions : new ArrayList<String>());
        return bundle;
    }

    @Override
    public Bundle getPurchaseHistory(int api, String pkg, String type, String token, Bundle extras) {
        return getPurchases(api, pkg, type, token);
    }

    @Override
    public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle bundle = response(OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mApplication, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getBuyIntentExtraParams(int api, String pkg, String sku, String type, String payload,
            Bundle extras) {
        return getBuyIntent(api, pkg, sku, type, payload);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int api, String pkg, List<String> oldSkus, String newSku,
            String type, String payload) {
        return response(ITEM_NOT_OWNED);
    }

    @Override
    public int consumePurchase(int api, String pkg, String purchaseToken) {
        // Always answers item-not-owned and consumes nothing, unlike the real service, which
        // consumes a purchase the user owns.
        return ITEM_NOT_OWNED;
    }
}
