/*
 * Makes the billing bind intent, with the vending package set, resolve to a service entry. It also
 * tells the shadow application to hand the given binder to any bindService call for that intent.
 * Code that binds to the store in a test then gets the given service.
 */
package com.syretix.cad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

/**
 * Installs a billing service as the Play Store under Robolectric, as the store would be on a device.
 */
public class BillingStore {
    public static void register(Application app, IBinder service) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), service);
    }
}
