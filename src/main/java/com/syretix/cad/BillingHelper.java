/*
 * Connects to the store's in-app billing service, records which purchase types it supports, looks
 * up item details and checks that signed purchase data is genuine. setup binds the service, and
 * the connection callback then probes billing support and reports a code to the listener. The
 * setup state and the service handle live in fields that later calls read. getSkuDetails and
 * getService depend on the connection having arrived and yield null until then. verifyPurchase
 * rebuilds an RSA public key from a table of long parts, checks the purchase JSON and its
 * SHA1withRSA signature, and on success hands the data on through a "qos" call whose outcome is
 * stored in shared preferences. dispose unbinds, after which setup and the subscription query
 * throw.
 */
package com.syretix.cad;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.syretix.cad.gx.ICallback;
import com.syretix.cad.gx.jconv;
import com.syretix.cad.gx.jdroid;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class BillingHelper {
    /**
     * Set only at the end of a successful probe in onServiceConnected and cleared by dispose;
     * setup refuses to run while it is true.
     */
    private boolean mSetupDone = false;
    /**
     * Once true it is never cleared, so a disposed helper cannot be set up again and
     * areSubscriptionsSupported throws; it also makes a late onServiceConnected return without
     * doing anything.
     */
    private boolean mDisposed = false;

    /**
     * True when either the version 5 or the version 3 subscription probe in onServiceConnected
     * answered 0.
     */
    private boolean mSubscriptionsSupported = false;
    /**
     * True only when the version 5 subscription probe answered 0; the failure branches in
     * onServiceConnected clear it again.
     */
    private boolean mSubscriptionUpdateSupported = false;
    /**
     * Null after dispose; setup, getPackageName in the callback and unbindService all read it.
     */
    private Context mContext;
    /**
     * Written from the binder in onServiceConnected and cleared on disconnect or dispose, so every
     * reader must handle null.
     */
    private IInAppBillingService service;
    /**
     * Kept so dispose can unbind the same connection that setup bound; null before setup and after
     * dispose.
     */
    private ServiceConnection mServiceConnection;

    BillingHelper(final Context context) {
        // Holding the application context rather than the passed one keeps the helper from
        // retaining a short-lived context such as an activity for as long as the binding lasts.
        mContext = context.getApplicationContext();
    }

    /**
     * Receives the setup outcome: 0 after a full successful probe, the service's own non-zero
     * answer when in-app billing is unsupported, -1001 when a probe call throws, and 3 when no
     * service resolves or binding throws.
     */
    static interface OnSetupFinishedListener {
        void onSetupFinished(final int result);
    }

    /**
     * Delegates to the Bundle overload using the intent's extras.
     */
    static int getResponseCode(Intent intent) {
        final Bundle bundle = intent.getExtras();
        return getResponseCode(bundle);
    }

    /**
     * Normalizes the "RESPONSE_CODE" entry: a missing entry counts as 0, an Integer is returned as
     * is, a Long is narrowed to int, and any other type gives 6. For example a Long of 7 returns
     * 7, while the String "7" returns 6.
     */
    static int getResponseCode(Bundle bundle) {
        final Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            return 0;
        }
        if (code instanceof Integer) {
            return (int) code;
        }
        if (code instanceof Long) {
            return (int) ((long) code);
        }
        return 6;
    }


    /**
     * Turns each byte into two lowercase hex characters, high nibble first, so the output is
     * exactly twice as long as the input; {0x0A, 0x3C} yields "0a3c" and an empty array yields "".
     */
    private static String bytesToHex(byte[] a) {
        char[] chars = new char[a.length * 2];
        for (int i = 0; i < a.length; i++) {
            // Java bytes are signed, so the mask is needed: byte -1 becomes 255, whose nibbles 15
            // and 15 give "ff", instead of a negative value that would index outside HEX_DIGITS.
            int v = a[i] & 0xFF;
            chars[i * 2] = HEX_DIGITS[v >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[v & 0xF];
        }
        return new String(chars);
    }

    /**
     * Indexed by a nibble value from 0 to 15. As a static final it is set at class initialization,
     * so it is ready before bytesToHex first runs even though it is declared after it.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    // Checks the purchase state and RSA signature; a valid purchase is also reported through the "qos" call.
    private static boolean verifyPurchaseSignature(final Context context, PublicKey key, final String data,
                                                   final String signature) {
        byte[] signatureBytes;
        try {
            // The purchase JSON is parsed before any signature work; a parse error, like a Base64
            // decoding error, lands in the catch below and makes the check fail.
            final JSONObject purchase = new JSONObject(data);
            // Only a purchaseState of exactly 0 passes. A missing field falls back to 3 and so
            // fails too, as does any other value such as 1 or 2.
            if (purchase.optInt("purchaseState", 3) != 0) {
                return false;
            }

            // Flag 0 is Base64.DEFAULT; malformed input throws IllegalArgumentException, which the
            // surrounding catch turns into false.
            signatureBytes = Base64.decode(signature, 0);
        } catch (Exception e) {
            return false;
        }

        try {
            // The signature is checked over the exact UTF-8 bytes of the data string, so a caller
            // that re-serializes the JSON before passing it in would change the bytes and fail the
            // check.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            try {
                sig.update(data.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }
            // Only a verified signature reaches the "qos" call. The method then returns true
            // whatever that call or its callbacks do, including when invoke itself throws.
            if (sig.verify(signatureBytes)) {
                try {
                    // The hex form of the decoded signature, not the Base64 text, is what invoke
                    // receives; the callbacks still report the original Base64 signature.
                    final String s = bytesToHex(signatureBytes);

                    // jdroid.invoke receives the data, the hex signature and two callbacks: the
                    // first inspects its arguments, and the second is the error path. Both write
                    // the "qos" preference, log an event and pass a one-letter result tag with the
                    // data and signature, so the stored flag reflects whichever callback ran last.
                    jdroid.invoke("qos", new Object[]{data, s}, new ICallback() {
                        @Override
                        public Object call(final Object... args) {

                            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                            // Success needs exactly one argument that jconv.getBoolean reads as
                            // true. A null or empty argument list, or more than one argument,
                            // stores false and reports "f".
                            if (args != null && args.length == 1 && jconv.getBoolean(args[0])) {
                                // apply writes the preference asynchronously, so a reader right
                                // after this callback may still see the old value.
                                pref.edit().putBoolean("qos", true).apply();
                                GnaCADApplication.getInstance().logEvent("qos_success");
                                GnaCADApplication.getInstance().reportQosResult("s", data, signature);
                            } else {
                                pref.edit().putBoolean("qos", false).apply();
                                GnaCADApplication.getInstance().logEvent("qos_failed");
                                GnaCADApplication.getInstance().reportQosResult("f", data, signature);
                            }
                            return null;
                        }
                    }, new ICallback() {
                        @Override
                        public Object call(final Object... args) {
                            // The second callback ignores its arguments and always stores false
                            // and reports "e".
                            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                            pref.edit().putBoolean("qos", false).apply();
                            GnaCADApplication.getInstance().logEvent("qos_exception");
                            GnaCADApplication.getInstance().reportQosResult("e", data, signature);
                            return null;
                        }
                    });
                } catch (Exception e) {
                    // Errors raised while starting the "qos" call are only printed and do not
                    // change the true result.
                    e.printStackTrace();
                }
                return true;
            }
            return false;
        } catch (NoSuchAlgorithmException e) {
        } catch (InvalidKeyException e) {
        } catch (SignatureException e) {
        }
        // Reached when the algorithm is unavailable, the key is rejected or verification itself
        // throws; the three empty catches above swallow those exceptions.
        return false;
    }

    /**
     * setup and areSubscriptionsSupported call this guard, while getSkuDetails, getService and
     * isSetupDone do not.
     */
    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException();
        }
    }

    /**
     * Asks the service for one SKU of the given type using API version 3 and wraps the first entry
     * of "DETAILS_LIST" in a SkuDetails. Returns null when no service is bound, when the list is
     * missing or empty, or when any call throws; entries after the first are ignored.
     */
    public SkuDetails getSkuDetails(final String itemType, final String sku, final String packageName) {
        SkuDetails skuDetails = null;
        if (service == null)
            return skuDetails;
        try {
            Bundle querySkus = new Bundle();
            ArrayList<String> list = new ArrayList<>();
            list.add(sku);
            // A single-element list is sent, so at most one detail entry is expected back.
            querySkus.putStringArrayList("ITEM_ID_LIST", list);

            final Bundle detailsBundle = service.getSkuDetails(3, packageName, itemType, querySkus);
            if (detailsBundle.containsKey("DETAILS_LIST")) {
                ArrayList<String> detailsList = detailsBundle.getStringArrayList("DETAILS_LIST");
                if (detailsList != null && detailsList.size() > 0) {
                    skuDetails = new SkuDetails(itemType, detailsList.get(0));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return skuDetails;
    }

    /**
     * Starts binding; the outcome arrives later through the connection callback, not when this
     * returns. Throws IllegalStateException after dispose or once a previous setup has completed.
     * mSetupDone is set only inside the callback, so a second call while the first bind is still
     * pending passes this check.
     */
    void setup(final OnSetupFinishedListener listener) {
        checkNotDisposed();

        if (mSetupDone) throw new IllegalStateException();

        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Only the handle is dropped on disconnect; mSetupDone and the subscription flags
                // keep their values, so isSetupDone can be true while getService returns null.
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored: no field is written and the
                // listener is not called.
                if (mDisposed) return;
                // The callback parameter named service shadows the field, which is why the field
                // is reached through BillingHelper.this.
                BillingHelper.this.service = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                try {
                    // In-app support is probed first, with API version 3. Any non-zero answer goes
                    // straight to the listener, both subscription flags are cleared and setup
                    // stays unfinished.
                    final int response = BillingHelper.this.service.isBillingSupported(3, packageName, "inapp");
                    if (response != 0) {
                        if (listener != null)
                            listener.onSetupFinished(response);
                        mSubscriptionsSupported = false;
                        mSubscriptionUpdateSupported = false;
                        return;
                    }

                    // Subscription support is probed at version 5 first, and success there sets
                    // both flags. Otherwise the version 3 probe decides mSubscriptionsSupported
                    // alone and update support stays false. Example: answers of 3 at version 5 and
                    // 0 at version 3 give subscriptions true and updates false.
                    int response2 = BillingHelper.this.service.isBillingSupported(5, packageName, "subs");
                    mSubscriptionUpdateSupported = response2 == 0;

                    if (mSubscriptionUpdateSupported) {
                        mSubscriptionsSupported = true;
                    } else {
                        int response3 = BillingHelper.this.service.isBillingSupported(3, packageName, "subs");
                        if (response3 != 0) {
                            mSubscriptionsSupported = false;
                            mSubscriptionUpdateSupported = false;
                        } else {
                            mSubscriptionsSupported = true;
                        }
                    }

                    // Setup counts as done only after every probe has returned without throwing;
                    // the listener is told 0 afterwards, outside the try.
                    mSetupDone = true;
                } catch (Exception ex) {
                    // A throwing probe reports -1001 and leaves mSetupDone false; flags already
                    // written by earlier probes keep their values.
                    if (listener != null)
                        listener.onSetupFinished(-1001);
                    ex.printStackTrace();
                    return;
                }
                if (listener != null)
                    listener.onSetupFinished(0);
            }
        };

        // The bind intent is pinned to the store's package, so only that app's service can answer
        // it.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        try {
            // The service is looked up first, so that a device without it gets code 3 at once
            // instead of a bind attempt.
            List<ResolveInfo> intentServices = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
            if (intentServices != null && !intentServices.isEmpty()) {
                // BIND_AUTO_CREATE starts the service if needed; after this call the listener
                // hears back only through onServiceConnected.
                mContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                if (listener != null)
                    listener.onSetupFinished(3);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any exception from the lookup or the bind is reported the same way as a missing
            // service, with code 3.
            if (listener != null)
                listener.onSetupFinished(3);
        }
    }

    /**
     * Reports only whether the last probe completed; it checks neither disposal nor whether the
     * service is still connected.
     */
    boolean isSetupDone() {
        return mSetupDone;
    }

    /**
     * Returns null before the connection arrives, after a disconnect and after dispose.
     */
    public IInAppBillingService getService() {
        return service;
    }

    // Placeholder: the obfuscated parts of the store's RSA public key (74 values) go here.
    private final long[] ENCODED_KEY_PARTS = new long[74];

    // Assembles the X.509-encoded RSA public key from the obfuscated parts.
    private static PublicKey buildPublicKey(long[] parts) {
        // Indexes into parts run up to 73, so the array passed in must hold at least 74 values or
        // an ArrayIndexOutOfBoundsException escapes, since only key factory exceptions are caught
        // below.
        try {
            // The 294-byte buffer goes to the key factory as a complete X.509 SubjectPublicKeyInfo
            // encoding, not a bare modulus. Each assignment selects one byte of a part with a
            // shift of 8, 16 or 24 and a mask of 0xFF, or takes the low byte directly. It then
            // combines that byte with a constant by adding, subtracting from, XOR, XOR then times
            // 3, or XOR then shift left by one.
            byte[] modulusBytes = new byte[294];
            // The cast keeps only the low 8 bits, so sums wrap: if the selected byte were 144,
            // adding 116 gives 260, stored as 4.
            modulusBytes[120] = (byte) ((parts[13] >> 8 & 0xFF) + 116);
            modulusBytes[95] = (byte) ((parts[56] >> 8 & 0xFF) + 215);
            modulusBytes[5] = (byte) ((parts[39] >> 8 & 0xFF) + 244);
            // Subtractions wrap the same way: if the selected byte were 200, 150 minus 200 is -50,
            // which is already a valid signed byte value.
            modulusBytes[193] = (byte) (150L - (parts[23] >> 16 & 0xFF));
            // & binds tighter than ^ in Java, so this is 0xDF XOR the low byte of the part.
            modulusBytes[49] = (byte) (0xDF ^ parts[29] & 0xFF);
            modulusBytes[134] = (byte) ((parts[24] >> 8 & 0xFF) + 210);
            modulusBytes[77] = (byte) (65L - (parts[48] >> 16 & 0xFF));
            modulusBytes[188] = (byte) ((parts[49] >> 8 & 0xFF) + 251);
            modulusBytes[79] = (byte) (0x9F ^ parts[22] & 0xFF);
            modulusBytes[50] = (byte) (201L - (parts[19] >> 16 & 0xFF));
            modulusBytes[18] = (byte) ((parts[42] >> 8 & 0xFF) + 168);
            modulusBytes[55] = (byte) (231L - (parts[20] >> 16 & 0xFF));
            // The multiply runs after the XOR and before the byte cast, so an XOR result of 100
            // gives 300, stored as 44.
            modulusBytes[122] = (byte) ((0x23 ^ parts[28] & 0xFF) * 3);
            modulusBytes[222] = (byte) ((0x7D ^ parts[30] & 0xFF) * 3);
            modulusBytes[284] = (byte) (169L - (parts[69] >> 16 & 0xFF));
            modulusBytes[89] = (byte) (252L - (parts[41] >> 16 & 0xFF));
            modulusBytes[107] = (byte) (129L - (parts[42] >> 16 & 0xFF));
            modulusBytes[261] = (byte) (196L - (parts[4] >> 16 & 0xFF));
            modulusBytes[289] = (byte) (54L - (parts[31] >> 16 & 0xFF));
            // Shifts bind tighter than &, which binds tighter than ^: bits 24 to 31 of the part
            // are isolated first and then XORed with the constant.
            modulusBytes[245] = (byte) (0x73 ^ parts[62] >> 24 & 0xFF);
            modulusBytes[266] = (byte) (197L - (parts[5] >> 16 & 0xFF));
            modulusBytes[212] = (byte) (0xEE ^ parts[69] >> 24 & 0xFF);
            modulusBytes[183] = (byte) (152L - (parts[40] >> 16 & 0xFF));
            modulusBytes[236] = (byte) (119L - (parts[26] >> 16 & 0xFF));
            modulusBytes[32] = (byte) (139L - (parts[71] >> 16 & 0xFF));
            modulusBytes[209] = (byte) (0xA6 ^ parts[21] & 0xFF);
            modulusBytes[2] = (byte) (0x85 ^ parts[1] & 0xFF);
            // The left shift doubles the XOR result before the cast, so 200 becomes 400, stored as
            // 144.
            modulusBytes[272] = (byte) ((0x5D ^ parts[53] >> 24 & 0xFF) << 1);
            modulusBytes[124] = (byte) ((0x3D ^ parts[30] >> 24 & 0xFF) << 1);
            modulusBytes[74] = (byte) (158L - (parts[55] >> 16 & 0xFF));
            modulusBytes[72] = (byte) ((parts[50] >> 8 & 0xFF) + 88);
            modulusBytes[138] = (byte) (0xC ^ parts[53] & 0xFF);
            modulusBytes[137] = (byte) ((0x92 ^ parts[8] & 0xFF) * 3);
            modulusBytes[112] = (byte) (0x30 ^ parts[56] & 0xFF);
            modulusBytes[35] = (byte) (126L - (parts[60] >> 16 & 0xFF));
            modulusBytes[27] = (byte) ((0xDD ^ parts[55] >> 24 & 0xFF) << 1);
            modulusBytes[87] = (byte) ((parts[44] >> 8 & 0xFF) + 168);
            modulusBytes[189] = (byte) ((0xD8 ^ parts[29] >> 24 & 0xFF) << 1);
            modulusBytes[239] = (byte) ((parts[40] >> 8 & 0xFF) + 113);
            modulusBytes[104] = (byte) (0xEF ^ parts[17] >> 24 & 0xFF);
            modulusBytes[106] = (byte) ((0x52 ^ parts[0] >> 24 & 0xFF) << 1);
            modulusBytes[159] = (byte) (0x2B ^ parts[3] & 0xFF);
            modulusBytes[60] = (byte) (120L - (parts[16] >> 16 & 0xFF));
            // The long literal 6L changes nothing here, because parts are already long and int
            // constants elsewhere are widened to long in the same expressions.
            modulusBytes[190] = (byte) ((6L ^ parts[49] >> 24 & 0xFF) << 1);
            modulusBytes[66] = (byte) (0x20 ^ parts[7] & 0xFF);
            modulusBytes[162] = (byte) ((0xBA ^ parts[1] >> 24 & 0xFF) << 1);
            modulusBytes[82] = (byte) (0xCA ^ parts[70] >> 24 & 0xFF);
            modulusBytes[175] = (byte) (0x1E ^ parts[18] & 0xFF);
            modulusBytes[56] = (byte) ((parts[34] >> 8 & 0xFF) + 210);
            modulusBytes[207] = (byte) ((0x78 ^ parts[73] >> 24 & 0xFF) << 1);
            modulusBytes[133] = (byte) (0x4D ^ parts[52] >> 24 & 0xFF);
            modulusBytes[156] = (byte) (80L - (parts[27] >> 16 & 0xFF));
            modulusBytes[215] = (byte) ((0xE0 ^ parts[51] & 0xFF) * 3);
            modulusBytes[8] = (byte) ((0x6A ^ parts[18] >> 24 & 0xFF) << 1);
            modulusBytes[204] = (byte) (63L - (parts[66] >> 16 & 0xFF));
            modulusBytes[132] = (byte) (0x74 ^ parts[32] & 0xFF);
            modulusBytes[233] = (byte) (33L - (parts[22] >> 16 & 0xFF));
            modulusBytes[43] = (byte) (59L - (parts[46] >> 16 & 0xFF));
            modulusBytes[283] = (byte) (0x24 ^ parts[31] >> 24 & 0xFF);
            modulusBytes[117] = (byte) (88L - (parts[13] >> 16 & 0xFF));
            modulusBytes[17] = (byte) (206L - (parts[57] >> 16 & 0xFF));
            modulusBytes[114] = (byte) (0xFE ^ parts[7] >> 24 & 0xFF);
            modulusBytes[13] = (byte) (109L - (parts[7] >> 16 & 0xFF));
            modulusBytes[264] = (byte) (221L - (parts[25] >> 16 & 0xFF));
            modulusBytes[44] = (byte) ((parts[15] >> 8 & 0xFF) + 86);
            modulusBytes[197] = (byte) (0x89 ^ parts[64] & 0xFF);
            modulusBytes[267] = (byte) ((0x52 ^ parts[19] & 0xFF) * 3);
            modulusBytes[246] = (byte) ((0xCA ^ parts[64] >> 24 & 0xFF) << 1);
            modulusBytes[170] = (byte) ((0x51 ^ parts[37] >> 24 & 0xFF) << 1);
            modulusBytes[76] = (byte) (75L - (parts[59] >> 16 & 0xFF));
            modulusBytes[244] = (byte) (0x92 ^ parts[36] & 0xFF);
            modulusBytes[4] = (byte) ((0x22 ^ parts[58] >> 24 & 0xFF) << 1);
            modulusBytes[123] = (byte) ((parts[41] >> 8 & 0xFF) + 18);
            modulusBytes[249] = (byte) (0x62 ^ parts[41] & 0xFF);
            modulusBytes[136] = (byte) (0x3E ^ parts[15] >> 24 & 0xFF);
            modulusBytes[154] = (byte) ((parts[52] >> 8 & 0xFF) + 253);
            modulusBytes[229] = (byte) ((0x26 ^ parts[5] >> 24 & 0xFF) << 1);
            modulusBytes[164] = (byte) ((parts[69] >> 8 & 0xFF) + 56);
            modulusBytes[97] = (byte) ((parts[48] >> 8 & 0xFF) + 125);
            modulusBytes[247] = (byte) (121L - (parts[54] >> 16 & 0xFF));
            modulusBytes[220] = (byte) ((0xD6 ^ parts[43] >> 24 & 0xFF) << 1);
            modulusBytes[238] = (byte) ((0x3B ^ parts[63] >> 24 & 0xFF) << 1);
            modulusBytes[111] = (byte) ((parts[71] >> 8 & 0xFF) + 114);
            modulusBytes[11] = (byte) ((0x84 ^ parts[39] >> 24 & 0xFF) << 1);
            modulusBytes[67] = (byte) (0xE9 ^ parts[34] & 0xFF);
            modulusBytes[53] = (byte) ((0xB3 ^ parts[19] >> 24 & 0xFF) << 1);
            modulusBytes[257] = (byte) (0xAC ^ parts[43] & 0xFF);
            modulusBytes[213] = (byte) ((0xDD ^ parts[45] >> 24 & 0xFF) << 1);
            modulusBytes[252] = (byte) ((parts[45] >> 8 & 0xFF) + 36);
            modulusBytes[63] = (byte) ((0x35 ^ parts[26] & 0xFF) * 3);
            modulusBytes[219] = (byte) ((parts[38] >> 8 & 0xFF) + 72);
            modulusBytes[203] = (byte) ((parts[4] >> 8 & 0xFF) + 205);
            modulusBytes[187] = (byte) (0x18 ^ parts[2] & 0xFF);
            modulusBytes[70] = (byte) ((0x49 ^ parts[60] >> 24 & 0xFF) << 1);
            modulusBytes[110] = (byte) ((0x75 ^ parts[61] >> 24 & 0xFF) << 1);
            modulusBytes[178] = (byte) ((parts[18] >> 8 & 0xFF) + 115);
            modulusBytes[217] = (byte) (187L - (parts[52] >> 16 & 0xFF));
            modulusBytes[227] = (byte) ((parts[2] >> 8 & 0xFF) + 214);
            modulusBytes[172] = (byte) ((parts[37] >> 8 & 0xFF) + 146);
            modulusBytes[84] = (byte) ((parts[61] >> 8 & 0xFF) + 113);
            modulusBytes[33] = (byte) (18L - (parts[70] >> 16 & 0xFF));
            modulusBytes[166] = (byte) ((0x18 ^ parts[47] >> 24 & 0xFF) << 1);
            modulusBytes[28] = (byte) ((parts[14] >> 8 & 0xFF) + 87);
            modulusBytes[58] = (byte) (109L - (parts[56] >> 16 & 0xFF));
            modulusBytes[276] = (byte) ((0x4C ^ parts[50] >> 24 & 0xFF) << 1);
            modulusBytes[286] = (byte) (0x69 ^ parts[31] & 0xFF);
            modulusBytes[275] = (byte) (0x4E ^ parts[65] >> 24 & 0xFF);
            modulusBytes[214] = (byte) (0x10 ^ parts[66] >> 24 & 0xFF);
            modulusBytes[202] = (byte) ((parts[11] >> 8 & 0xFF) + 21);
            modulusBytes[165] = (byte) (0x8A ^ parts[20] >> 24 & 0xFF);
            modulusBytes[270] = (byte) (0x67 ^ parts[49] & 0xFF);
            modulusBytes[80] = (byte) ((0x15 ^ parts[46] & 0xFF) * 3);
            modulusBytes[280] = (byte) ((parts[53] >> 8 & 0xFF) + 43);
            modulusBytes[16] = (byte) ((parts[33] >> 8 & 0xFF) + 139);
            modulusBytes[268] = (byte) (0xF ^ parts[50] & 0xFF);
            modulusBytes[293] = (byte) (0xB1 ^ parts[35] >> 24 & 0xFF);
            modulusBytes[226] = (byte) ((parts[66] >> 8 & 0xFF) + 5);
            modulusBytes[292] = (byte) ((0xAA ^ parts[34] >> 24 & 0xFF) << 1);
            modulusBytes[155] = (byte) (61L - (parts[44] >> 16 & 0xFF));
            modulusBytes[274] = (byte) (23L - (parts[53] >> 16 & 0xFF));
            modulusBytes[265] = (byte) ((parts[7] >> 8 & 0xFF) + 109);
            modulusBytes[171] = (byte) ((7 ^ parts[57] >> 24 & 0xFF) << 1);
            modulusBytes[263] = (byte) ((parts[6] >> 8 & 0xFF) + 190);
            modulusBytes[176] = (byte) (0xF4 ^ parts[36] >> 24 & 0xFF);
            modulusBytes[158] = (byte) (0x8D ^ parts[14] >> 24 & 0xFF);
            modulusBytes[20] = (byte) ((0x24 ^ parts[23] >> 24 & 0xFF) << 1);
            modulusBytes[235] = (byte) ((parts[57] >> 8 & 0xFF) + 203);
            modulusBytes[216] = (byte) (85L - (parts[29] >> 16 & 0xFF));
            modulusBytes[195] = (byte) ((parts[63] >> 8 & 0xFF) + 245);
            modulusBytes[113] = (byte) (207L - (parts[32] >> 16 & 0xFF));
            modulusBytes[73] = (byte) (0xEA ^ parts[54] & 0xFF);
            modulusBytes[201] = (byte) ((parts[17] >> 8 & 0xFF) + 80);
            modulusBytes[254] = (byte) (0xE8 ^ parts[4] & 0xFF);
            modulusBytes[205] = (byte) ((parts[29] >> 8 & 0xFF) + 199);
            // As everywhere in this table, the order of assignments does not matter; each line
            // writes a single position of the buffer.
            modulusBytes[145] = (byte) ((parts[8] >> 8 & 0xFF) + 241);
            modulusBytes[3] = (byte) ((parts[47] >> 8 & 0xFF) + 91);
            modulusBytes[271] = (byte) ((0x97 ^ parts[2] >> 24 & 0xFF) << 1);
            modulusBytes[62] = (byte) (57L - (parts[58] >> 16 & 0xFF));
            modulusBytes[167] = (byte) (66L - (parts[39] >> 16 & 0xFF));
            modulusBytes[99] = (byte) (0x56 ^ parts[25] & 0xFF);
            modulusBytes[260] = (byte) (38L - (parts[50] >> 16 & 0xFF));
            modulusBytes[129] = (byte) (71L - (parts[43] >> 16 & 0xFF));
            modulusBytes[54] = (byte) (0xB3 ^ parts[16] & 0xFF);
            modulusBytes[230] = (byte) ((0x8B ^ parts[72] >> 24 & 0xFF) << 1);
            modulusBytes[142] = (byte) (0x2D ^ parts[15] & 0xFF);
            modulusBytes[91] = (byte) (0x6F ^ parts[65] & 0xFF);
            modulusBytes[131] = (byte) (0x87 ^ parts[35] & 0xFF);
            modulusBytes[157] = (byte) (0x49 ^ parts[44] >> 24 & 0xFF);
            modulusBytes[7] = (byte) (250L - (parts[17] >> 16 & 0xFF));
            modulusBytes[22] = (byte) (0x42 ^ parts[27] >> 24 & 0xFF);
            modulusBytes[186] = (byte) (0x63 ^ parts[51] >> 24 & 0xFF);
            modulusBytes[210] = (byte) (212L - (parts[15] >> 16 & 0xFF));
            modulusBytes[121] = (byte) (164L - (parts[68] >> 16 & 0xFF));
            modulusBytes[253] = (byte) (0x49 ^ parts[45] & 0xFF);
            modulusBytes[48] = (byte) (0x54 ^ parts[60] & 0xFF);
            modulusBytes[93] = (byte) (76L - (parts[28] >> 16 & 0xFF));
            modulusBytes[241] = (byte) (0x51 ^ parts[25] >> 24 & 0xFF);
            modulusBytes[81] = (byte) (0xD4 ^ parts[44] & 0xFF);
            modulusBytes[191] = (byte) (221L - (parts[38] >> 16 & 0xFF));
            modulusBytes[224] = (byte) ((0xB ^ parts[32] >> 24 & 0xFF) << 1);
            modulusBytes[181] = (byte) ((5 ^ parts[24] & 0xFF) * 3);
            modulusBytes[128] = (byte) ((0x88 ^ parts[11] >> 24 & 0xFF) << 1);
            modulusBytes[127] = (byte) (0xBA ^ parts[38] >> 24 & 0xFF);
            modulusBytes[71] = (byte) ((0x11 ^ parts[71] & 0xFF) * 3);
            modulusBytes[30] = (byte) ((parts[54] >> 8 & 0xFF) + 108);
            modulusBytes[169] = (byte) (0xE1 ^ parts[21] >> 24 & 0xFF);
            modulusBytes[143] = (byte) ((0x85 ^ parts[22] >> 24 & 0xFF) << 1);
            modulusBytes[118] = (byte) ((0x54 ^ parts[37] & 0xFF) * 3);
            modulusBytes[163] = (byte) ((parts[68] >> 8 & 0xFF) + 225);
            modulusBytes[139] = (byte) ((0x25 ^ parts[71] >> 24 & 0xFF) << 1);
            modulusBytes[174] = (byte) ((parts[62] >> 8 & 0xFF) + 177);
            modulusBytes[119] = (byte) (231L - (parts[9] >> 16 & 0xFF));
            modulusBytes[1] = (byte) ((parts[0] >> 8 & 0xFF) + 124);
            modulusBytes[92] = (byte) (94L - (parts[61] >> 16 & 0xFF));
            modulusBytes[86] = (byte) ((parts[25] >> 8 & 0xFF) + 147);
            modulusBytes[61] = (byte) (130L - (parts[36] >> 16 & 0xFF));
            modulusBytes[6] = (byte) ((3 ^ parts[42] & 0xFF) * 3);
            modulusBytes[211] = (byte) (0xC ^ parts[5] & 0xFF);
            modulusBytes[144] = (byte) (0xA6 ^ parts[6] & 0xFF);
            modulusBytes[0] = (byte) ((0xA9 ^ parts[4] >> 24 & 0xFF) << 1);
            modulusBytes[234] = (byte) ((parts[70] >> 8 & 0xFF) + 99);
            modulusBytes[47] = (byte) ((parts[60] >> 8 & 0xFF) + 128);
            modulusBytes[255] = (byte) ((parts[27] >> 8 & 0xFF) + 24);
            modulusBytes[221] = (byte) (0x15 ^ parts[56] >> 24 & 0xFF);
            modulusBytes[242] = (byte) ((parts[73] >> 8 & 0xFF) + 191);
            modulusBytes[248] = (byte) (45L - (parts[34] >> 16 & 0xFF));
            modulusBytes[223] = (byte) (219L - (parts[8] >> 16 & 0xFF));
            modulusBytes[148] = (byte) (19L - (parts[37] >> 16 & 0xFF));
            modulusBytes[147] = (byte) ((0x78 ^ parts[58] & 0xFF) * 3);
            modulusBytes[206] = (byte) (65L - (parts[65] >> 16 & 0xFF));
            modulusBytes[19] = (byte) (0xC ^ parts[48] >> 24 & 0xFF);
            modulusBytes[34] = (byte) (0x15 ^ parts[55] & 0xFF);
            modulusBytes[12] = (byte) ((parts[64] >> 8 & 0xFF) + 46);
            modulusBytes[259] = (byte) (120L - (parts[6] >> 16 & 0xFF));
            modulusBytes[115] = (byte) (0xE7 ^ parts[41] >> 24 & 0xFF);
            modulusBytes[75] = (byte) (0xD5 ^ parts[66] & 0xFF);
            modulusBytes[36] = (byte) (0x94 ^ parts[69] & 0xFF);
            modulusBytes[116] = (byte) (21L - (parts[24] >> 16 & 0xFF));
            modulusBytes[173] = (byte) ((0x6A ^ parts[40] >> 24 & 0xFF) << 1);
            modulusBytes[232] = (byte) (0x63 ^ parts[68] & 0xFF);
            modulusBytes[100] = (byte) ((0xC5 ^ parts[52] & 0xFF) * 3);
            modulusBytes[98] = (byte) (0x23 ^ parts[72] & 0xFF);
            modulusBytes[177] = (byte) ((0x79 ^ parts[54] >> 24 & 0xFF) << 1);
            modulusBytes[26] = (byte) ((parts[36] >> 8 & 0xFF) + 20);
            modulusBytes[262] = (byte) (0x37 ^ parts[48] & 0xFF);
            modulusBytes[101] = (byte) ((parts[51] >> 8 & 0xFF) + 163);
            modulusBytes[160] = (byte) (22L - (parts[72] >> 16 & 0xFF));
            modulusBytes[126] = (byte) (0x41 ^ parts[28] >> 24 & 0xFF);
            modulusBytes[102] = (byte) (0x5C ^ parts[63] & 0xFF);
            modulusBytes[278] = (byte) ((parts[19] >> 8 & 0xFF) + 172);
            modulusBytes[21] = (byte) ((parts[58] >> 8 & 0xFF) + 179);
            modulusBytes[141] = (byte) (12L - (parts[73] >> 16 & 0xFF));
            modulusBytes[125] = (byte) ((0x8C ^ parts[9] >> 24 & 0xFF) << 1);
            modulusBytes[287] = (byte) (140L - (parts[11] >> 16 & 0xFF));
            modulusBytes[9] = (byte) ((0x45 ^ parts[16] >> 24 & 0xFF) << 1);
            modulusBytes[45] = (byte) ((parts[12] >> 8 & 0xFF) + 156);
            modulusBytes[14] = (byte) ((parts[28] >> 8 & 0xFF) + 148);
            modulusBytes[40] = (byte) (68L - (parts[1] >> 16 & 0xFF));
            modulusBytes[179] = (byte) ((0x10 ^ parts[13] >> 24 & 0xFF) << 1);
            modulusBytes[83] = (byte) ((parts[31] >> 8 & 0xFF) + 195);
            modulusBytes[243] = (byte) ((0xE9 ^ parts[46] >> 24 & 0xFF) << 1);
            modulusBytes[149] = (byte) ((0x7A ^ parts[40] & 0xFF) * 3);
            modulusBytes[146] = (byte) (0x67 ^ parts[68] >> 24 & 0xFF);
            modulusBytes[200] = (byte) (0xCB ^ parts[39] & 0xFF);
            modulusBytes[96] = (byte) ((parts[72] >> 8 & 0xFF) + 62);
            modulusBytes[52] = (byte) ((0x63 ^ parts[6] >> 24 & 0xFF) << 1);
            modulusBytes[199] = (byte) (218L - (parts[63] >> 16 & 0xFF));
            modulusBytes[140] = (byte) ((0x66 ^ parts[8] >> 24 & 0xFF) << 1);
            modulusBytes[25] = (byte) (0x7F ^ parts[70] & 0xFF);
            modulusBytes[37] = (byte) (0xBC ^ parts[61] & 0xFF);
            modulusBytes[168] = (byte) (0xDB ^ parts[33] & 0xFF);
            modulusBytes[59] = (byte) ((0xAE ^ parts[11] & 0xFF) * 3);
            modulusBytes[231] = (byte) ((0x72 ^ parts[20] & 0xFF) * 3);
            modulusBytes[269] = (byte) (0x11 ^ parts[67] >> 24 & 0xFF);
            modulusBytes[228] = (byte) ((0xD5 ^ parts[47] & 0xFF) * 3);
            modulusBytes[65] = (byte) (254L - (parts[3] >> 16 & 0xFF));
            modulusBytes[85] = (byte) ((0xDD ^ parts[42] >> 24 & 0xFF) << 1);
            modulusBytes[250] = (byte) ((parts[23] >> 8 & 0xFF) + 84);
            modulusBytes[192] = (byte) (0xB3 ^ parts[67] & 0xFF);
            modulusBytes[277] = (byte) (251L - (parts[18] >> 16 & 0xFF));
            modulusBytes[64] = (byte) ((0x70 ^ parts[12] >> 24 & 0xFF) << 1);
            modulusBytes[51] = (byte) (206L - (parts[51] >> 16 & 0xFF));
            modulusBytes[23] = (byte) (99L - (parts[14] >> 16 & 0xFF));
            modulusBytes[68] = (byte) ((parts[5] >> 8 & 0xFF) + 244);
            modulusBytes[42] = (byte) (0xD5 ^ parts[26] >> 24 & 0xFF);
            modulusBytes[38] = (byte) ((parts[22] >> 8 & 0xFF) + 157);
            modulusBytes[151] = (byte) ((0x2D ^ parts[27] & 0xFF) * 3);
            modulusBytes[285] = (byte) ((parts[1] >> 8 & 0xFF) + 226);
            modulusBytes[281] = (byte) ((parts[20] >> 8 & 0xFF) + 200);
            modulusBytes[182] = (byte) (150L - (parts[10] >> 16 & 0xFF));
            modulusBytes[41] = (byte) (0x78 ^ parts[12] & 0xFF);
            modulusBytes[161] = (byte) ((0xEB ^ parts[17] & 0xFF) * 3);
            modulusBytes[184] = (byte) (0x50 ^ parts[13] & 0xFF);
            modulusBytes[109] = (byte) (35L - (parts[30] >> 16 & 0xFF));
            modulusBytes[251] = (byte) ((parts[55] >> 8 & 0xFF) + 103);
            modulusBytes[108] = (byte) ((parts[10] >> 8 & 0xFF) + 229);
            modulusBytes[10] = (byte) (108L - (parts[33] >> 16 & 0xFF));
            modulusBytes[15] = (byte) (0xD5 ^ parts[3] >> 24 & 0xFF);
            modulusBytes[258] = (byte) ((0xD8 ^ parts[24] >> 24 & 0xFF) << 1);
            modulusBytes[282] = (byte) (0x5C ^ parts[10] & 0xFF);
            modulusBytes[90] = (byte) ((0x50 ^ parts[73] & 0xFF) * 3);
            modulusBytes[69] = (byte) (149L - (parts[21] >> 16 & 0xFF));
            modulusBytes[94] = (byte) (0x81 ^ parts[0] & 0xFF);
            modulusBytes[198] = (byte) ((parts[46] >> 8 & 0xFF) + 16);
            modulusBytes[153] = (byte) (0x56 ^ parts[38] & 0xFF);
            modulusBytes[135] = (byte) ((parts[43] >> 8 & 0xFF) + 83);
            modulusBytes[196] = (byte) (108L - (parts[62] >> 16 & 0xFF));
            modulusBytes[46] = (byte) (165L - (parts[49] >> 16 & 0xFF));
            modulusBytes[208] = (byte) ((0xF7 ^ parts[33] >> 24 & 0xFF) << 1);
            modulusBytes[31] = (byte) (63L - (parts[35] >> 16 & 0xFF));
            modulusBytes[291] = (byte) (5L ^ parts[14] & 0xFF);
            modulusBytes[105] = (byte) (217L - (parts[64] >> 16 & 0xFF));
            modulusBytes[225] = (byte) ((0xCD ^ parts[23] & 0xFF) * 3);
            modulusBytes[185] = (byte) ((parts[9] >> 8 & 0xFF) + 91);
            modulusBytes[290] = (byte) (107L - (parts[2] >> 16 & 0xFF));
            modulusBytes[29] = (byte) ((parts[16] >> 8 & 0xFF) + 81);
            modulusBytes[24] = (byte) ((parts[21] >> 8 & 0xFF) + 79);
            modulusBytes[256] = (byte) (76L - (parts[0] >> 16 & 0xFF));
            modulusBytes[150] = (byte) ((parts[3] >> 8 & 0xFF) + 99);
            modulusBytes[57] = (byte) ((0x90 ^ parts[59] >> 24 & 0xFF) << 1);
            modulusBytes[194] = (byte) (223L - (parts[45] >> 16 & 0xFF));
            modulusBytes[218] = (byte) ((parts[59] >> 8 & 0xFF) + 117);
            modulusBytes[39] = (byte) (207L - (parts[12] >> 16 & 0xFF));
            modulusBytes[240] = (byte) (98L - (parts[67] >> 16 & 0xFF));
            modulusBytes[78] = (byte) (148L - (parts[47] >> 16 & 0xFF));
            modulusBytes[288] = (byte) ((parts[26] >> 8 & 0xFF) + 203);
            modulusBytes[130] = (byte) (0x91 ^ parts[62] & 0xFF);
            modulusBytes[237] = (byte) ((parts[35] >> 8 & 0xFF) + 14);
            modulusBytes[180] = (byte) ((parts[32] >> 8 & 0xFF) + 236);
            modulusBytes[152] = (byte) ((parts[30] >> 8 & 0xFF) + 244);
            modulusBytes[103] = (byte) ((parts[65] >> 8 & 0xFF) + 239);
            modulusBytes[273] = (byte) (0xC2 ^ parts[59] & 0xFF);
            modulusBytes[88] = (byte) ((parts[67] >> 8 & 0xFF) + 253);
            // Any position not written keeps its initial zero, so dropping or retargeting an
            // assignment changes the encoding that generatePublic receives.
            modulusBytes[279] = (byte) ((0x64 ^ parts[10] >> 24 & 0xFF) << 1);
            // generatePublic parses the DER bytes and throws InvalidKeySpecException if they do
            // not form a valid RSA public key encoding.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(modulusBytes));
        } catch (NoSuchAlgorithmException e) {
            // A missing RSA key factory becomes an unchecked RuntimeException and a malformed
            // encoding an IllegalArgumentException. verifyPurchase catches neither, so both reach
            // its caller.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException(e);
        }
    }

    boolean verifyPurchase(final String signedData, final String signature) {
        // Null or empty data or signature returns false at once, before the key is built.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }

        // The key is rebuilt from ENCODED_KEY_PARTS on every call rather than cached.
        PublicKey key = buildPublicKey(ENCODED_KEY_PARTS);
        // The helper's context is passed through so the "qos" callbacks can open the default
        // shared preferences.
        return verifyPurchaseSignature(mContext, key, signedData, signature);
    }

    public void dispose() {
        // Cleared first, so isSetupDone reports false even if the unbind below throws.
        mSetupDone = false;
        if (mServiceConnection != null) {
            if (mContext != null) {
                try {
                    // unbindService throws IllegalArgumentException for a connection that was
                    // never bound, for instance when setup found no service; that is printed and
                    // ignored.
                    mContext.unbindService(mServiceConnection);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // The context and connection are nulled only after unbinding, because unbinding needs
        // both; from here on setup and areSubscriptionsSupported throw.
        mDisposed = true;
        mContext = null;
        mServiceConnection = null;
        service = null;
    }

    /**
     * Throws after dispose; before a successful probe it returns false, the flag's initial value.
     */
    boolean areSubscriptionsSupported() {
        checkNotDisposed();
        return mSubscriptionsSupported;
    }
}
