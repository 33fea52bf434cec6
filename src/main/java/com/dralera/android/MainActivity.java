/*
 * The app's launcher screen: it adds MainFragment on first creation, starts CsService from
 * onResume once drawing over other apps is allowed, and handles upgrade purchases through the Play
 * in-app billing service. A purchase request stores its sku in requestedSku and binds the billing
 * service if needed. requestPurchase then runs either at once or from onServiceConnected. The
 * purchase screen's result is shown as a toast and, on success, broadcast to the service. The
 * binding is released in onDestroy.
 */
package com.dralera.android;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.dralera.android.config.MainFragment;
import com.dralera.android.config.PermissionReqActivity;
import com.dralera.android.service.CsService;

/**
 * The launcher activity. Hosts MainFragment and the screens it opens, starts the gesture service
 * (or asks for the overlay permission first) and passes upgrade requests to the billing service.
 */
public class MainActivity extends AppCompatActivity implements MainFragment.NoticeDialogListener {
    /**
     * Request code that picks out the purchase screen's result in onActivityResult.
     */
    private static final int REQUEST_PURCHASE = 1001;

    private IInAppBillingService billingService;
    /**
     * True from a successful bindService until onDestroy unbinds; it keeps a second upgrade
     * request from binding again while the first connection is still pending.
     */
    private boolean billingBound;
    /**
     * Lives with this activity instance, so a recreated activity may offer the permission screen
     * again.
     */
    private boolean permissionRequested;
    /**
     * The sku waiting for the billing service to connect.
     */
    private String requestedSku;

    private final ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            // Completes a request that was made before the connection came up.
            if (requestedSku != null) {
                requestPurchase();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // After recreation the fragment manager restores MainFragment itself, so adding it again
        // would stack a second copy; the sku extra is likewise acted on only once.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new MainFragment()).commit();
            // Sent by TrialExpiredActivity
            String sku = getIntent().getStringExtra("sku");
            if (sku != null) {
                onUpgradeRequested(sku);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service draws over other apps, so it is started only once that is allowed. The
        // permission screen is offered once per visit; coming back with the permission granted
        // starts the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            if (!permissionRequested) {
                permissionRequested = true;
                Intent intent = new Intent(this, PermissionReqActivity.class);
                intent.putExtra("permission_type", 2);
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(this, CsService.class);
            intent.putExtra("gesture_svc_req_type", 0);
            startService(intent);
        }
    }

    @Override
    public void onUpgradeRequested(String sku) {
        requestedSku = sku;
        // Three cases: connected, so buy now; bound but not yet connected, so the sku waits for
        // onServiceConnected; not bound, so bind first. A second request while binding replaces
        // the waiting sku.
        if (billingService != null) {
            requestPurchase();
        } else if (!billingBound) {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            billingBound = bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
            // When binding fails the waiting sku is dropped and entry 3 of billing_responses is
            // shown.
            if (!billingBound) {
                requestedSku = null;
                showBillingAnswer(3);
            }
        }
    }

    /**
     * Asks the billing service for the requested sku; starts the purchase screen it returns, or
     * shows its answer.
     */
    private void requestPurchase() {
        // The sku is cleared before the call, so a later reconnect of the service does not start
        // the same purchase again.
        final String sku = requestedSku;
        requestedSku = null;
        int response;
        try {
            Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), sku, "inapp", null);
            response = buyIntentBundle.getInt("RESPONSE_CODE");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // A non-zero code, or a missing buy intent with code 0, falls through to the toast for
            // that code.
            if (response == 0 && pendingIntent != null) {
                startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_PURCHASE, new Intent(), 0, 0, 0);
                return;
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            // A remote failure or a failure to send the purchase screen is shown as entry 6.
            response = 6;
        }
        showBillingAnswer(response);
    }

    private void showBillingAnswer(int response) {
        String[] answers = getResources().getStringArray(R.array.billing_responses);
        // Codes outside the array fall back to entry 6; for example -1, or a code equal to
        // answers.length, both show entry 6.
        Toast.makeText(this, answers[response >= 0 && response < answers.length ? response : 6],
                Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PURCHASE) {
            // With no result data entry 1 is shown; data without RESPONSE_CODE shows entry 6.
            showBillingAnswer(data != null ? data.getIntExtra("RESPONSE_CODE", 6) : 1);
            if (resultCode == RESULT_OK) {
                // The service checks and verifies the purchases again and stores the result
                Intent svcIntent = new Intent("com.dralera.android.SVC_CMD");
                svcIntent.setPackage(getPackageName());
                svcIntent.putExtra("gesture_svc_req_type", 8);
                sendBroadcast(svcIntent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinding only when a bind succeeded keeps unbindService from being called for a
        // connection that was never registered, which throws IllegalArgumentException.
        if (billingBound) {
            unbindService(billingConnection);
            billingBound = false;
        }
        super.onDestroy();
    }
}
