/*
 * Acts as the root DriveFile and as the holder of what the rest of the tree reaches through
 * getService, getRoot and getStore. That is a Drive client for the first Google account on the
 * device, or null when there is none, plus one DriveCache. get keeps a single instance tied to the
 * application context and builds a new one when a different application context arrives.
 */
package com.syretix.cad.gdrive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.util.Collections;

/**
 * The top of the Drive tree ("root"): holds the Drive service of the device's Google account and
 * the local store. The setting gdrive_root_url, when set, points the service at another server.
 */
public class DriveRoot extends DriveFile {

    /**
     * Read and replaced only inside the synchronized get.
     */
    private static DriveRoot instance;

    private final Context context;
    private final Drive service;
    private final DriveCache store;

    /**
     * One root a process, made again when the application is another one.
     */
    public static synchronized DriveRoot get(Context context) {
        // Keyed by the application context rather than the caller's, so no activity is held and
        // all activities of one process share the root.
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application)
            instance = new DriveRoot(application);
        return instance;
    }

    public DriveRoot(Context context) {
        // No parent, and the id "root", which is also the parent the store writes for the root's
        // children; no checksum, as a folder has no content.
        super(null, "root", "Google Drive", "application/vnd.google-apps.folder", null);
        this.context = context;
        store = new DriveCache(context);
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        // Only the first account is used; with none, service stays null and the store's load
        // throws "No Drive account".
        if (accounts.length > 0) {
            // Requests the full Drive scope for the chosen account.
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE));
            credential.setSelectedAccount(accounts[0]);
            Drive.Builder builder = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                    .setApplicationName(context.getPackageName());
            // Read only while the root is built, so a change to the setting takes effect only with
            // a new root.
            String rootUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("gdrive_root_url", null);
            if (rootUrl != null)
                builder.setRootUrl(rootUrl);
            service = builder.build();
        }
        else
            service = null;
    }

    @Override
    protected Drive getService() {
        return service;
    }

    @Override
    protected DriveRoot getRoot() {
        return this;
    }

    @Override
    protected DriveCache getStore() {
        return store;
    }
}
