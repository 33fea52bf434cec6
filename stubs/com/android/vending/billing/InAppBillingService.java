package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * Stand-in for the Play Store's billing service, which is not available here. It answers unpaid:
 * billing is supported, no purchase is owned, and every purchase request is refused
 * (RESPONSE_CODE 4, item unavailable). Only a test's own call to addPurchase adds an owned item.
 */
public class InAppBillingService extends Service {
    private static final ArrayList<String> itemIds = new ArrayList<String>();
    private static final ArrayList<String> itemData = new ArrayList<String>();
    private static final ArrayList<String> signatures = new ArrayList<String>();

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type,
                                   String continuationToken) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            synchronized (itemIds) {
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(itemIds));
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(itemData));
                result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(signatures));
            }
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 4);
            return result;
        }
    };

    /**
     * For tests only: makes getPurchases list an owned item with its purchase data and signature.
     */
    public static void addPurchase(String sku, String purchaseData, String signature) {
        synchronized (itemIds) {
            itemIds.add(sku);
            itemData.add(purchaseData);
            signatures.add(signature);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
