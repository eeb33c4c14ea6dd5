package com.syretix.cad.gdrive;

/**
 * Receives the entries of a walk or a search; false stops it.
 */
public interface EntryVisitor {
    boolean visit(CloudEntry entry);
}
