package com.syretix.cad.gdrive;

import java.io.IOException;

/**
 * A file or folder of a cloud store, as the file browser sees it.
 */
public interface CloudEntry {
    String getName();

    String getPath();

    CloudEntry getParent();

    CloudEntry[] getChildren();

    boolean isFolder();

    boolean isLocal();

    boolean isRemote();

    void refresh() throws IOException;

    CloudEntry resolvePath(String path, boolean createFolders);

    /**
     * Flag 1 fetches the current content, flag 2 also makes a private copy; without flag 1 a new
     * temp path is returned, to be handed back to removeTemp.
     */
    String getLocalPath(String fileName, int flags);

    /**
     * Flag 2 uploads the temp file to originalPath, flag 1 releases the cached copy.
     */
    boolean removeTemp(String localPath, String originalPath, int flags);

    void search(String query, boolean asDocument, EntryVisitor visitor);
}
