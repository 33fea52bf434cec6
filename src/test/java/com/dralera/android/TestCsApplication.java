package com.dralera.android;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.InAppBillingService;
import com.dralera.android.db.OmniLauncherDatabase;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Security;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, done where Robolectric starts the app (it loads this class in place of
 * CsApplication): Android answers PBEWithMD5AndDES through BouncyCastle, so BC goes first, and the
 * Play billing intent resolves and is bound to the billing stand-in.
 */
public class TestCsApplication extends CsApplication implements TestLifecycleApplication {

    @Override
    public void onCreate() {
        Security.removeProvider("BC");
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billing.setPackage("com.android.vending");
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName(this, InAppBillingService.class),
                new InAppBillingService().onBind(billing));
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = InAppBillingService.class.getName();
        shadowOf(getPackageManager()).addResolveInfoForIntent(billing, info);
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /**
     * The database helper is a process-wide singleton; each test has a new app and data folder.
     */
    @Override
    public void afterTest(Method method) {
        try {
            Field instance = OmniLauncherDatabase.class.getDeclaredField("instance");
            instance.setAccessible(true);
            if (instance.get(null) != null) {
                ((OmniLauncherDatabase) instance.get(null)).close();
            }
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
