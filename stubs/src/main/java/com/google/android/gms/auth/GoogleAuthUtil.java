// Stands in for Google Play services' sign-in, com.google.android.gms.auth.GoogleAuthUtil: an account
// that has consented (grantConsent, until revokeConsent) gets a token, kept until cleared; any
// other account gets a UserRecoverableAuthException whose intent would show the consent screen.
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class GoogleAuthUtil {
    public static final String CONSENT_ACTION = "com.google.android.gms.auth.CONSENT";

    private static final Set<String> consented = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private static final AtomicInteger issued = new AtomicInteger();

    private GoogleAuthUtil() {
    }

    public static void grantConsent(String accountName) {
        consented.add(accountName);
    }

    public static void revokeConsent(String accountName) {
        consented.remove(accountName);
        tokens.remove(accountName);
    }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (!consented.contains(accountName))
            throw new UserRecoverableAuthException("NeedPermission",
                    new Intent(CONSENT_ACTION).putExtra("authAccount", accountName).putExtra("scope", scope));
        return tokens.computeIfAbsent(accountName, name -> "token-" + issued.incrementAndGet());
    }

    public static void clearToken(Context context, String token) {
        tokens.values().remove(token);
    }
}
