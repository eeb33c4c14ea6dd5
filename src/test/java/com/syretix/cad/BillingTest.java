/*
 * Robolectric tests of billing in MainActivity and BillingHelper: setup result codes, subscription
 * support, response-code parsing, the upgrade offer, the purchase flow, purchase verification and
 * unbinding. Each test registers a billing service with BillingStore, or none, and then starts the
 * activity on a sample drawing. Results are read from the "GnaCAD" log events, from toasts and
 * from dialogs after running the main looper.
 */
package com.syretix.cad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;
import com.sheng.gna.cad.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final String PURCHASE = "{\"productId\":\"pro_upgrade\",\"purchaseState\":0}";
    /**
     * Signature handed to verifyPurchase and to setPurchase together with PURCHASE.
     */
    private static final String SIGNATURE = "c2lnbmF0dXJl";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void unpaid() {
        // setPurchase is static, so without this reset a purchase from one test would leak into
        // the next.
        BillingServiceStandIn.setPurchase(null, null);
    }

    private ActivityController<MainActivity> start() {
        Intent intent = new Intent(app, MainActivity.class)
                .setData(Uri.fromFile(new File("stubs/drawings/sample.gcd")));
        // setup() takes the activity to the resumed state. idle then runs the tasks posted
        // meanwhile, so their results are in place before the asserts.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return c;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean logged(String event) {
        // Exact match: for example, logged("billing_setup_0") looks for the message "event
        // billing_setup_0".
        return ShadowLog.getLogsForTag("GnaCAD").stream().anyMatch(l -> l.msg.equals("event " + event));
    }

    private AlertDialog offer(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.upgrade);
        idle();
        // The latest alert dialog is taken to be the offer opened by the menu click.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    // Buys from the offer and hands the store's result back to the activity.
    private void buy(MainActivity activity) {
        offer(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // Asserts that the purchase activity was started, then replays RESULT_OK with buyResult()
        // under the request code the activity used.
        assertEquals("com.android.vending.billing.PURCHASE", shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, BillingServiceStandIn.buyResult());
    }

    // A store that answers isBillingSupported from the given codes; a negative in-app code throws.
    private static IInAppBillingService.Stub store(int inapp, int subs5, int subs3) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int version, String packageName, String type) throws RemoteException {
                if (inapp < 0) {
                    throw new RemoteException();
                }
                // The "inapp" type gets the in-app code. Other types get subs5 for version 5 and
                // subs3 for any other version.
                return "inapp".equals(type) ? inapp : version == 5 ? subs5 : subs3;
            }

            @Override
            public Bundle getSkuDetails(int version, String packageName, String type, Bundle skus) {
                return null;
            }

            @Override
            public Bundle getBuyIntent(int version, String packageName, String sku, String type, String payload) {
                return null;
            }
        };
    }

    private boolean subscriptions(IInAppBillingService.Stub service) {
        BillingStore.register(app, service);
        BillingHelper helper = new BillingHelper(app);
        // Integer.MIN_VALUE marks a callback that never ran, so asserting 0 checks both that setup
        // called back and that it succeeded.
        int[] result = {Integer.MIN_VALUE};
        helper.setup(r -> result[0] = r);
        idle();
        assertEquals(0, result[0]);
        return helper.areSubscriptionsSupported();
    }

    @Test
    public void setupReportsTheStore() {
        BillingStore.register(app, new BillingServiceStandIn(app));
        start();
        assertTrue(logged("billing_setup_0"));
    }

    @Test
    public void setupWithoutStoreIsUnavailable() {
        MainActivity activity = start().get();
        // With no service registered, setup logs code 3 and the upgrade item shows a toast instead
        // of an offer.
        assertTrue(logged("billing_setup_3"));
        shadowOf(activity).clickMenuItem(R.id.upgrade);
        assertEquals(app.getString(R.string.upgrade_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setupReportsAThrowingService() {
        // A negative in-app code makes isBillingSupported throw, and setup logs -1001.
        BillingStore.register(app, store(-1, 0, 0));
        start();
        assertTrue(logged("billing_setup_-1001"));
    }

    @Test
    public void subscriptionsFromVersion5Then3() {
        // Supported when either version answers 0: 0/3 and 3/0 pass, 3/3 fails.
        assertTrue(subscriptions(store(0, 0, 3)));
        assertTrue(subscriptions(store(0, 3, 0)));
        assertFalse(subscriptions(store(0, 3, 3)));
    }

    @Test
    public void responseCodes() {
        Bundle b = new Bundle();
        // A missing key reads as 0. An int or a long is returned as its value, and a String value
        // reads as 6. Each put replaces the value of the same key.
        assertEquals(0, BillingHelper.getResponseCode(b));
        b.putInt("RESPONSE_CODE", 5);
        assertEquals(5, BillingHelper.getResponseCode(new Intent().putExtras(b)));
        b.putLong("RESPONSE_CODE", 7L);
        assertEquals(7, BillingHelper.getResponseCode(b));
        b.putString("RESPONSE_CODE", "0");
        assertEquals(6, BillingHelper.getResponseCode(b));
    }

    @Test
    public void upgradeOfferShowsThePrice() {
        BillingStore.register(app, new BillingServiceStandIn(app));
        MainActivity activity = start().get();
        AlertDialog dialog = offer(activity);
        // The title and the price come from the details that BillingServiceStandIn returns.
        assertEquals("Pro upgrade", shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.upgrade_offer, "$4.99"), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void buyEndsUnpaid() {
        BillingStore.register(app, new BillingServiceStandIn(app));
        MainActivity activity = start().get();
        // No purchase is set, so the flow ends with the cancelled toast.
        buy(activity);
        assertEquals(app.getString(R.string.purchase_cancelled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void placeholderKeyRefusesPurchases() {
        BillingStore.register(app, new BillingServiceStandIn(app));
        MainActivity activity = start().get();
        BillingHelper helper = new BillingHelper(app);
        // Empty purchase data returns false. Non-empty data throws IllegalArgumentException, so a
        // bought purchase ends as not verified.
        assertFalse(helper.verifyPurchase("", SIGNATURE));
        assertThrows(IllegalArgumentException.class, () -> helper.verifyPurchase(PURCHASE, SIGNATURE));
        BillingServiceStandIn.setPurchase(PURCHASE, SIGNATURE);
        buy(activity);
        assertEquals(app.getString(R.string.purchase_not_verified), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void disposeUnbindsWhenTheActivityEnds() {
        BillingStore.register(app, new BillingServiceStandIn(app));
        start().destroy();
        // Destroying the activity leaves exactly one unbound connection and none bound.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
