package com.syretix.cad.gdrive;

/**
 * A folder's entries as the local store holds them, folders first.
 */
public class Listing {
    public final CloudEntry[] entries;

    public Listing(CloudEntry[] entries) {
        this.entries = entries;
    }
}
