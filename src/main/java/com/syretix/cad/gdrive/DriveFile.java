/*
 * Models one entry (folder or file) of a remote Drive tree, backed by a DriveCache store and
 * linked through parent entries up to a root that supplies the Drive service, the store and the
 * root itself. Child lists come from the store on demand; refresh replaces them with a live Drive
 * listing, saves it to the store and clears cached lists from the root down, while refreshAsync
 * reloads the whole store in a background thread at most once an hour. resolvePath walks paths
 * segment by segment, upload creates or updates remote content and mirrors it into the file cache
 * keyed by MD5, and getLocalPath downloads content into that cache. search walks store pages first
 * and then a live Drive query, skipping ids already reported, and rebuilds every path by which
 * each hit reaches the root.
 */
package com.syretix.cad.gdrive;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import com.syretix.cad.GnaCADApplication;
import com.syretix.cad.gx.OperationCanceledException;
import com.syretix.cad.gx.ValueReference;
import com.syretix.cad.ui.ProgressNotifier;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Revision;
import com.sheng.gna.cad.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Entry of the Drive tree; instances are created per path, so a file reachable through two parents
 * is represented by two DriveFile objects with the same id.
 */
class DriveFile implements CloudEntry {

    /**
     * Link towards the root: getService, getRoot and getStore delegate through it, and getPath
     * stops at the first entry whose parent is null.
     */
    private DriveFile parent;
    private String id;
    private String name;
    private String mimeType;
    private String md5;
    /**
     * Cached child list; null means it has not been loaded since the last invalidation, and
     * getChildren then reads it from the store.
     */
    private DriveFile[] children;
    /**
     * Value of nowSeconds at the end of the last refresh; it starts at 0 and is set only by
     * refresh, which resolvePath and refreshIfStale compare against a 30 second window.
     */
    private int lastUpdate;

    /**
     * Total seconds spent inside refresh calls, shared by every entry; nowSeconds subtracts it so
     * staleness windows count only time outside those calls.
     */
    private static int apiSeconds = 0;

    /**
     * lastUpdate starts at 0, so the entry counts as never refreshed.
     */
    public DriveFile(DriveFile parent, String id, String name, String mimeType, String md5) {
        this.parent = parent;
        this.id = id;
        this.name = name;
        this.mimeType = mimeType;
        this.md5 = md5;
        this.lastUpdate = 0;
    }

    /**
     * Converts Drive API metadata into a FileRecord. The parent list is reversed and any parent
     * equal to rootId becomes the marker "root", which collectParents maps to the root entry; a
     * null parent list becomes an empty one. Example: parents [A, R] with rootId R give ["root",
     * A].
     */
    private FileRecord toRecord(com.google.api.services.drive.model.File file, String rootId) {
        List<String> parents = file.getParents();
        FileRecord result = new FileRecord();
        result.id = file.getId();
        result.name = file.getName();
        result.mimeType = file.getMimeType();
        result.md5 = file.getMd5Checksum();
        if (parents != null) {
            result.parents = new ArrayList<String>(parents.size());
            // Walking from the end reverses the order of the Drive parent list.
            for (int i = parents.size() - 1; i >= 0; i--)
                if (TextUtils.equals(rootId, parents.get(i)))
                    result.parents.add("root");
                else
                    result.parents.add(parents.get(i));
        }
        else
            result.parents = new ArrayList<String>();
        return result;
    }

    /**
     * Builds one DriveFile for each path by which the record reaches the root, each wired to a
     * freshly built parent chain. Example: file F with parents ["root", X], where X is a folder
     * whose parents are ["root"], yields F under the root and F under a new X under the root.
     * Parents that cannot be resolved, and the "inbox" marker, drop only their own paths.
     */
    private ArrayList<DriveFile> collectParents(FileRecord file, HashMap<String, FileRecord> parentMap, DriveCache store, Drive service, DriveFile root, String rootId) {
        ArrayList<DriveFile> result = new ArrayList<DriveFile>(1);
        List<String> parents = file.parents;
        for (int i = parents.size() - 1; i >= 0; i--) {
            ArrayList<DriveFile> parentFiles;
            // The marker written by toRecord stands for the root entry passed in.
            if ("root".equals(parents.get(i))) {
                parentFiles = new ArrayList<DriveFile>(1);
                parentFiles.add(root);
            }
            else if ("inbox".equals(parents.get(i)))
                continue;
            else {
                // Lookup order is the map, then the store, then a Drive request; whatever is found
                // is memoized in parentMap so later files sharing this parent need no further
                // lookups.
                FileRecord parent = parentMap.get(parents.get(i));
                if (parent == null) {
                    if ((parent = store.findRecord(parents.get(i))) == null)
                        try {
                            // The field mask matches exactly what toRecord reads.
                            com.google.api.services.drive.model.File parentFile = service.files().get(parents.get(i)).setFields("id,md5Checksum,mimeType,name,parents").execute();
                            if (!parentFile.isEmpty())
                                parent = toRecord(parentFile, rootId);
                        }
                        catch (Exception ex) {
                            // A failed Drive lookup leaves parent null, so this path is skipped
                            // rather than ending the whole walk.
                            ex.printStackTrace();
                        }
                    if (parent == null)
                        continue;
                    parentMap.put(parents.get(i), parent);
                }
                // The parent's own chains are built recursively and each yields one copy of the
                // file placed beneath it.
                parentFiles = collectParents(parent, parentMap, store, service, root, rootId);
            }
            for (int j = parentFiles.size() - 1; j >= 0; j--)
                result.add(new DriveFile(parentFiles.get(j), file.id, file.name, file.mimeType, file.md5));
        }
        return result;
    }

    /**
     * Runs in two passes over one page of records. The first registers every folder of the page in
     * parentMap, so the second can resolve parents within the page whatever their order. The
     * second builds all chains for each record and hands the visitor only those whose parent lies
     * at or below this entry. Returns false as soon as the visitor does, so callers stop paging.
     */
    private boolean visitFiles(EntryVisitor visitor, DriveFile root, DriveCache store, Drive service, ArrayList<FileRecord> files, HashMap<String, FileRecord> parentMap, String rootId) {
        for (int i = files.size() - 1; i >= 0; i--) {
            FileRecord fileRec = files.get(i);
            // A folder already in the map is kept rather than replaced by the copy on this page.
            if ("application/vnd.google-apps.folder".equals(fileRec.mimeType) && parentMap.get(fileRec.id) == null)
                parentMap.put(fileRec.id, fileRec);
        }
        for (int i = files.size() - 1; i >= 0; i--) {
            FileRecord fileRec = files.get(i);
            ArrayList<DriveFile> descendants = collectParents(fileRec, parentMap, store, service, root, rootId);
            for (DriveFile file : descendants)
                if (isAncestor(getId(), parentMap, ((DriveFile)file.getParent()).getId()))
                    if (!visitor.visit(file))
                        return false;
        }
        return true;
    }

    /**
     * True when parentId equals fileId or leads to it by following parents through parentMap; an
     * id absent from the map ends that branch with false. Example: with map {B: parents [A]},
     * isAncestor(A, map, B) checks B, finds its parent A, and matches on the recursive call.
     */
    private boolean isAncestor(String fileId, HashMap<String, FileRecord> parentMap, String parentId) {
        if (fileId.equals(parentId))
            return true;
        FileRecord parent = parentMap.get(parentId);
        if (parent == null)
            return false;
        List<String> parents = parent.parents;
        for (int i = parents.size() - 1; i >= 0; i--)
            if (isAncestor(fileId, parentMap, parents.get(i)))
                return true;
        return false;
    }

    /**
     * Short human-readable size using Android's Formatter and the application context.
     */
    private static String formatSize(long size) {
        return Formatter.formatShortFileSize(GnaCADApplication.getInstance(), size);
    }

    /**
     * Runs a Drive files.list with the given query and field mask, following nextPageToken, and
     * wraps each result as a child of this entry. Returns null when no service is available, or
     * after an authorization failure when requestAuthorization does not report success; otherwise
     * requestAuthorization's result would trigger a fresh retry from the first page.
     */
    private ArrayList<DriveFile> queryChildren(String q, String fields) throws IOException {
        Drive service = getService();
        if (service != null) {
            try {
                ArrayList<DriveFile> children = new ArrayList<DriveFile>();
                Drive.Files.List listRequest = service.files().list().setQ(q).setFields(fields);
                // The first request has no page token; the loop continues while Drive returns a
                // non-null, non-empty token.
                do {
                    try {
                        FileList files = listRequest.execute();
                        for (com.google.api.services.drive.model.File file: files.getFiles())
                            children.add(new DriveFile(this, file.getId(), file.getName(), file.getMimeType(), file.getMd5Checksum()));
                        listRequest.setPageToken(files.getNextPageToken());
                    }
                    catch (UserRecoverableAuthIOException ex) {
                        listRequest.setPageToken(null);
                        if (requestAuthorization(ex))
                            return queryChildren(q, fields);
                        else
                            return null;
                    }
                }
                while (listRequest.getPageToken() != null && listRequest.getPageToken().length() > 0);
                return children;
            }
            catch (UserRecoverableAuthIOException ex) {
                if (requestAuthorization(ex))
                    return queryChildren(q, fields);
                else
                    return null;
            }
        }
        else
            return null;
    }

    /**
     * Launches the recovery intent carried by the exception on the UI thread of the current
     * activity, with request code 0. Nothing is shown when there is no current activity, and any
     * failure is swallowed. Every path returns false, so callers treat authorization as not
     * granted for the current call.
     */
    private static boolean requestAuthorization(final UserRecoverableAuthIOException ex) {
        try {
            final Activity activity = GnaCADApplication.getInstance().getCurrentActivity();
            if (activity != null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = ex.getIntent();
                        // Avoid showing the same authorization screen again within 10 seconds
                        if (nowSeconds() - lastIntentTime > 10 || !intent.filterEquals(lastIntent)) {
                            // Recorded before the activity starts, so another failure posted right
                            // after is suppressed by the 10 second check.
                            lastIntent = intent;
                            lastIntentTime = nowSeconds();
                            activity.startActivityForResult(intent, 0);
                        }
                    }
                });
        }
        catch (Exception ex2) {
            // authorization request is best effort
        }
        return false;
    }

    /**
     * Splits a second count into hours, minutes and seconds and formats with the resource for the
     * largest non-zero unit. Example: 3725 gives minutes 62 and seconds 5, then hours 1 and
     * minutes 2, so time_hours is used with (1, 2, 5); 59 uses time_seconds.
     */
    private static String formatDuration(int durationSec) {
        int minutes = durationSec / 60;
        durationSec -= minutes * 60;
        int hours = minutes / 60;
        minutes -= hours * 60;
        if (hours > 0)
            return String.format(GnaCADApplication.getInstance().getString(R.string.time_hours), hours, minutes, durationSec);
        if (minutes > 0)
            return String.format(GnaCADApplication.getInstance().getString(R.string.time_minutes), minutes, durationSec);
        return String.format(GnaCADApplication.getInstance().getString(R.string.time_seconds), durationSec);
    }

    // Seconds since a fixed reference, not counting time spent waiting for Drive listings
    public static int nowSeconds() {
        // Subtracting apiSeconds makes the clock stand still across refresh calls; see refresh for
        // a worked example.
        return (int)((System.currentTimeMillis() - 61349342400000L) / 1000L) - apiSeconds;
    }

    /**
     * Clears cached child lists depth first so the next getChildren reloads them from the store;
     * each node is locked in turn as the recursion reaches it.
     */
    private synchronized void invalidateChildren() {
        if (children != null) {
            for (int i = children.length - 1; i >= 0; i--)
                children[i].invalidateChildren();
            children = null;
        }
    }

    /**
     * Uploads localPath to the entry named by path relative to this folder. Returns null if this
     * is not a folder. An existing remote file with the same MD5 is returned unchanged; otherwise
     * its content is updated, or a new file is created when none exists. The content is then
     * copied into the file cache under the new checksum. Returns the new entry, or null on
     * failure.
     */
    public CloudEntry upload(String localPath, String path) {
        if (!isFolder())
            return null;
        // Refreshing first lets resolvePath see a recent listing, so an existing remote file is
        // updated rather than duplicated.
        refreshIfStale();
        // createFolders is false, so a missing entry yields null and selects the create branch
        // below.
        DriveFile file = (DriveFile)resolvePath(path, false);
        String mimeType = FileTypes.getMimeType(path);
        final File localFile = new File(localPath);
        FileContent content = new FileContent(mimeType, localFile);
        // Read once and used as the total for MEDIA_COMPLETE and for the percentage.
        final long fileSize = localFile.length();
        GnaCADApplication application = GnaCADApplication.getInstance();
        final ProgressNotifier notifier = application.getProgressNotifier();
        // Reports speed, remaining time and progress, at most once per second
        MediaHttpUploaderProgressListener progressListener = new MediaHttpUploaderProgressListener() {
            private long startMs = System.currentTimeMillis();
            private long lastMs = startMs;
            private boolean notified = false;

            @Override
            public void progressChanged(MediaHttpUploader uploader) throws IOException {
                long uploaded;
                switch (uploader.getUploadState()) {
                    case INITIATION_COMPLETE:
                        // Restarting the clock at initiation keeps session setup time out of the
                        // speed and remaining-time estimates.
                        startMs = System.currentTimeMillis();
                        return;
                    case MEDIA_IN_PROGRESS:
                        uploaded = uploader.getNumBytesUploaded();
                        break;
                    case MEDIA_COMPLETE:
                        uploaded = fileSize;
                        break;
                    default:
                        return;
                }
                // A zero byte count would divide by zero in the remaining-time estimate, so
                // nothing is reported until bytes have been sent.
                if (uploaded > 0L) {
                    long now = System.currentTimeMillis();
                    long sinceLast = now - lastMs;
                    // The first report may come after 100 ms; later ones at most once per second.
                    if (sinceLast > 1000L || !notified && sinceLast > 100L) {
                        notified = true;
                        long elapsed = now - startMs;
                        String progressText = String.format("%s/s, %s\n%s of %s", formatSize(1000L * uploaded / elapsed),
                                formatDuration((int) (elapsed * (fileSize - uploaded) / (1000L * uploaded))), formatSize(uploaded), formatSize(fileSize));
                        try {
                            notifier.update((int) (uploaded * 100L / fileSize), progressText, null);
                        }
                        catch (OperationCanceledException ex) {
                            ex.printStackTrace();
                            // Cancellation from the notifier becomes an IOException, which
                            // propagates out of the upload request and ends it.
                            throw new IOException();
                        }
                        lastMs = now;
                    }
                }
            }
        };
        if (file != null) {
            // Skip the upload when the remote copy already has the same content
            try {
                // Hashes the local file with MD5 to compare with the remote checksum; any failure
                // here, including a null remote checksum, falls through to a normal upload.
                InputStream stream = new FileInputStream(localFile);
                try {
                    byte[] buffer = new byte[16384];
                    MessageDigest digest = MessageDigest.getInstance("MD5");
                    int read;
                    while ((read = stream.read(buffer)) != -1)
                        digest.update(buffer, 0, read);
                    StringBuilder hex = new StringBuilder();
                    for (byte b : digest.digest())
                        hex.append(Integer.toString((b & 0xff) + 256, 16).substring(1));
                    if (hex.toString().compareToIgnoreCase(file.getMd5()) == 0)
                        return file;
                }
                finally {
                    stream.close();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            // Empty metadata makes the update change only the content, keeping the name and
            // parents.
            com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File();
            try {
                Drive.Files.Update updateRequest = getService().files().update(file.getId(), metadata, content);
                updateRequest.setFields("id,md5Checksum,mimeType,name");
                // Disabling direct upload selects the resumable protocol, and the minimum chunk
                // size makes the progress listener fire after every small chunk.
                updateRequest.getMediaHttpUploader().setDirectUploadEnabled(false).setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE).setProgressListener(progressListener);
                notifier.start(application.getString(R.string.uploading), 100L, 1, path);
                try {
                    com.google.api.services.drive.model.File updated = updateRequest.execute();
                    file = new DriveFile(this, updated.getId(), updated.getName(), updated.getMimeType(), updated.getMd5Checksum());
                    // The matching cached child is replaced in place, so its new checksum is saved
                    // with the list. The list is asked for again, as another thread may have
                    // cleared it during the upload.
                    DriveFile[] children = (DriveFile[]) getChildren();
                    for (int i = 0; i < children.length; i++)
                        if (TextUtils.equals(children[i].getId(), file.getId())) {
                            children[i] = file;
                            break;
                        }
                    getStore().saveChildren(this, children);
                }
                catch (UserRecoverableAuthIOException ex) {
                    ex.printStackTrace();
                    // Nothing was uploaded after an authorization failure, so the old entry is not
                    // returned and the local content is not cached under its checksum.
                    requestAuthorization(ex);
                    return null;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
                finally {
                    // Runs on success and failure, so the progress display is always closed.
                    notifier.finish();
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
        }
        else {
            // New files are created directly under this folder, with the given path as name and
            // the MIME type derived from it.
            com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File();
            metadata.setName(path);
            metadata.setMimeType(mimeType);
            metadata.setParents(Collections.singletonList(getId()));
            try {
                Drive.Files.Create createRequest = getService().files().create(metadata, content);
                createRequest.setFields("id,md5Checksum,mimeType,name");
                createRequest.getMediaHttpUploader().setDirectUploadEnabled(false).setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE).setProgressListener(progressListener);
                notifier.start(application.getString(R.string.uploading), 100L, 1, path);
                try {
                    com.google.api.services.drive.model.File created = createRequest.execute();
                    // The created entry is appended to the current list and saved, then the cached
                    // lists of the root and of this folder are cleared so they reload from the
                    // store.
                    DriveFile[] children = (DriveFile[]) getChildren();
                    ArrayList<DriveFile> updatedChildren = new ArrayList<DriveFile>(children.length + 1);
                    Collections.addAll(updatedChildren, children);
                    file = new DriveFile(this, created.getId(), created.getName(), created.getMimeType(), created.getMd5Checksum());
                    updatedChildren.add(file);
                    children = updatedChildren.toArray(new DriveFile[updatedChildren.size()]);
                    getStore().saveChildren(this, children);
                    ((DriveFile) getRoot()).invalidateChildren();
                    invalidateChildren();
                }
                catch (UserRecoverableAuthIOException ex) {
                    ex.printStackTrace();
                    // file stays null here, so the method returns null after this block.
                    requestAuthorization(ex);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
                finally {
                    notifier.finish();
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
        }
        if (file == null)
            return null;
        // Store the uploaded content in the local cache under its checksum
        File cached = GnaCADApplication.getInstance().getFileCache().fetch(file.getMd5(), new FileCache.TargetWriter() {
            @Override
            public boolean write(String targetPath) {
                try {
                    InputStream srcStream = new FileInputStream(localFile);
                    try {
                        OutputStream dstStream = new FileOutputStream(targetPath);
                        try {
                            byte[] buffer = new byte[16384];
                            int count;
                            // Copies until read reports end of stream; a zero-length read would
                            // also end the loop.
                            while ((count = srcStream.read(buffer)) > 0)
                                dstStream.write(buffer, 0, count);
                        }
                        finally {
                            dstStream.close();
                        }
                    }
                    finally {
                        srcStream.close();
                    }
                    return true;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
            }
        });
        if (cached != null)
            GnaCADApplication.getInstance().getFileCache().release(cached);
        return file;
    }

    @Override
    public CloudEntry resolvePath(String path, boolean createFolders) {
        // Ends the recursion: a null rest of path resolves to this entry.
        if (path == null)
            return this;
        String nextPath = null;
        int slashIndex = path.indexOf('/');
        if (slashIndex != -1) {
            nextPath = path.substring(slashIndex + 1);
            path = path.substring(0, slashIndex);
        }
        switch (path) {
            case ".":
            case "":
                return resolvePath(nextPath, createFolders);
            case "..":
                return getParent().resolvePath(nextPath, createFolders);
            default:
                CloudEntry[] children = getChildren();
                // With no list from the store the path cannot be resolved.
                if (children == null)
                    return null;
                CloudEntry file = null;
                for (CloudEntry dirEntry: children)
                    if (dirEntry.getName().equals(path) && (nextPath == null || dirEntry.isFolder())) {
                        file = dirEntry;
                        break;
                    }
                try {
                    // A miss triggers one live refresh only if the last refresh was over 30
                    // seconds ago, so repeated misses do not query Drive each time.
                    if (file == null && nowSeconds() - getLastUpdate() > 30) {
                        refresh();
                        children = getChildren();
                        if (children != null)
                            for (CloudEntry dirEntry: children)
                                if (dirEntry.getName().equals(path) && (nextPath == null || dirEntry.isFolder())) {
                                    file = dirEntry;
                                    break;
                                }
                    }
                }
                catch (Exception ex) {
                    // Any failure during refresh resolves to null.
                    return null;
                }
                if (file == null) {
                    // With createFolders, every missing segment becomes a new folder, including
                    // the last.
                    if (createFolders && isFolder()) {
                        com.google.api.services.drive.model.File dirEntry = new com.google.api.services.drive.model.File();
                        dirEntry.setName(path);
                        dirEntry.setMimeType("application/vnd.google-apps.folder");
                        dirEntry.setParents(Collections.singletonList(getId()));
                        try {
                            com.google.api.services.drive.model.File createdFile = getService().files().create(dirEntry).setFields("id,md5Checksum,mimeType,name").execute();
                            // The new folder is appended to the cached list and saved, so later
                            // lookups find it without a refresh.
                            ArrayList<DriveFile> updatedChildren = new ArrayList<DriveFile>(children.length + 1);
                            Collections.addAll(updatedChildren, (DriveFile[]) children);
                            file = new DriveFile(this, createdFile.getId(), createdFile.getName(), createdFile.getMimeType(), createdFile.getMd5Checksum());
                            updatedChildren.add((DriveFile) file);
                            this.children = updatedChildren.toArray(new DriveFile[updatedChildren.size()]);
                            getStore().saveChildren(this, this.children);
                        }
                        catch (UserRecoverableAuthIOException ex) {
                            ex.printStackTrace();
                            requestAuthorization(ex);
                            return null;
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            return null;
                        }
                    }
                    else
                        return null;
                }
                if (nextPath != null)
                    return file.resolvePath(nextPath, createFolders);
                else
                    return file;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getLocalPath(String fileName, int flags) {
        try {
            if (!isFolder())
                return null;
            refreshIfStale();
            String noExt, ext;
            int dotIndex = fileName.lastIndexOf('.');
            if (dotIndex >= 0) {
                noExt = fileName.substring(0, dotIndex);
                ext = fileName.substring(dotIndex);
            }
            else {
                noExt = fileName;
                ext = null;
            }
            // File.createTempFile requires a prefix of at least three characters.
            if (noExt.length() < 3)
                noExt += "tmp";
            if ((flags & 1) != 0) {
                final DriveFile file = (DriveFile)resolvePath(fileName, false);
                if (file != null && !file.isFolder()) {
                    // The cache is keyed by the entry's MD5; the writer runs to fill an entry with
                    // a download.
                    File fetchedFile = GnaCADApplication.getInstance().getFileCache().fetch(file.md5, new FileCache.TargetWriter() {
                        @Override
                        public boolean write(String targetPath) {
                            Drive service = getService();
                            if (service == null)
                                return false;
                            GnaCADApplication application = GnaCADApplication.getInstance();
                            ProgressNotifier notifier = application.getProgressNotifier();
                            notifier.start(application.getString(R.string.downloading), 100L, 4, file.getName());
                            try {
                                long length = 0L;
                                String downloadUrl = null;
                                try {
                                    // Queries the head revision so the download uses its current
                                    // checksum and size; a changed checksum is written back to the
                                    // entry and the store.
                                    Revision fileProps = service.revisions().get(file.id, "head").setFields("id,md5Checksum,size").execute();
                                    if (!file.md5.equals(fileProps.getMd5Checksum())) {
                                        file.md5 = fileProps.getMd5Checksum();
                                        getStore().updateRecord(file);
                                    }
                                    // Builds the media URL for that revision without executing it,
                                    // so the download can be streamed and reported below.
                                    downloadUrl = service.revisions().get(file.id, fileProps.getId()).setAlt("media").buildHttpRequestUrl().build();
                                    length = fileProps.getSize();
                                }
                                catch (UserRecoverableAuthIOException ex) {
                                    ex.printStackTrace();
                                    requestAuthorization(ex);
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                // Without a URL the writer fails, and the cache is told nothing
                                // was written.
                                if (downloadUrl == null || downloadUrl.length() <= 0)
                                    return false;
                                OutputStream rawStream = null;
                                try {
                                    try {
                                        rawStream = new FileOutputStream(targetPath);
                                        HttpResponse fileData = service.getRequestFactory().buildGetRequest(new GenericUrl(downloadUrl)).execute();
                                        if (fileData.isSuccessStatusCode()) {
                                            InputStream filePart = fileData.getContent();
                                            try {
                                                byte[] buffer = new byte[16384];
                                                int read;
                                                long startMs = System.currentTimeMillis();
                                                long totalRead = 0, ms1 = startMs;
                                                boolean notified = false;
                                                String formatString = GnaCADApplication.getInstance().getString(R.string.format_gdrive_download);
                                                while ((read = filePart.read(buffer, 0, buffer.length)) != -1) {
                                                    rawStream.write(buffer, 0, read);
                                                    totalRead += read;
                                                    long ms2 = System.currentTimeMillis();
                                                    // Same throttle as upload: first report after 100
                                                    // ms, then at most once per second.
                                                    if (ms2 - ms1 > 1000 || !notified && ms2 - ms1 > 100) {
                                                        notified = true;
                                                        ms1 = ms2;
                                                        String speed = String.format(Locale.getDefault(), formatString, formatSize(1000 * totalRead / (ms1 - startMs)),
                                                                formatDuration((int) ((ms1 - startMs) * (length - totalRead) / (1000 * totalRead))), formatSize(totalRead), formatSize(length));
                                                        // The percentage uses the revision size read above.
                                                        notifier.update((int) (100 * totalRead / length), speed, null);
                                                    }
                                                }
                                            }
                                            finally {
                                                filePart.close();
                                            }
                                            // Closed before returning true so the file is complete
                                            // when the cache uses it.
                                            try {
                                                rawStream.close();
                                            }
                                            catch (IOException ex) {
                                                ex.printStackTrace();
                                            }
                                            return true;
                                        }
                                    }
                                    catch (UserRecoverableAuthIOException ex) {
                                        ex.printStackTrace();
                                        requestAuthorization(ex);
                                    }
                                    catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    catch (Throwable ex) {
                                        if (rawStream != null) {
                                            try {
                                                rawStream.close();
                                            }
                                            catch (IOException ex2) {
                                                ex2.printStackTrace();
                                            }
                                        }
                                        throw ex;
                                    }
                                    if (rawStream != null)
                                        rawStream.close();
                                }
                                catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                                // A failed or unsuccessful download removes the partial file.
                                if (!new File(targetPath).delete())
                                    Log.d("Gdrive", String.format("Failed to delete temporary file %s", targetPath));
                                return false;
                            }
                            finally {
                                notifier.finish();
                            }
                        }
                    });
                    if (fetchedFile != null) {
                        // With bit 2 the caller gets its own copy and the cache entry is released
                        // at once; without it the cached file is returned and stays held until
                        // removeTemp is called with bit 1.
                        if ((flags & 2) != 0) {
                            try {
                                File tempFile = File.createTempFile(noExt, ext, GnaCADApplication.getInstance().getTempDirectory());
                                InputStream srcStream = new FileInputStream(fetchedFile);
                                try {
                                    OutputStream dstStream = new FileOutputStream(tempFile);
                                    try {
                                        byte[] buffer = new byte[16384];
                                        int count;
                                        while ((count = srcStream.read(buffer)) > 0)
                                            dstStream.write(buffer, 0, count);
                                    }
                                    finally {
                                        dstStream.close();
                                    }
                                }
                                finally {
                                    srcStream.close();
                                }
                                GnaCADApplication.getInstance().getFileCache().release(fetchedFile);
                                return tempFile.getAbsolutePath();
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                GnaCADApplication.getInstance().getFileCache().release(fetchedFile);
                                return null;
                            }
                        }
                        else
                            return fetchedFile.getAbsolutePath();
                    }
                }
                return null;
            }
            else {
                try {
                    // No flag 1: returns the path of a new empty temp file for the caller to fill.
                    File tempFile = File.createTempFile(noExt, ext, GnaCADApplication.getInstance().getTempDirectory());
                    return tempFile.getAbsolutePath();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    return null;
                }
            }
        }
        catch (Throwable ex) {
            // Rethrows checked throwables without declaring them on the method.
            throw sneakyThrow(ex);
        }
    }

    /**
     * Reads matching records from the store 100 at a time and passes each page to visitFiles until
     * a short page or a false from the visitor. parentMap is shared across pages, so folders from
     * earlier pages serve later ones. Example: 250 records give pages of 100, 100 and 50; exactly
     * 200 also needs a third, empty page.
     */
    public void visitTree(String query, boolean asDocument, EntryVisitor visitor) {
        DriveFile root = getRoot();
        DriveCache store = root.getStore();
        Drive service = root.getService();
        int offset = 0;
        ArrayList<FileRecord> page = new ArrayList<FileRecord>();
        HashMap<String, FileRecord> parentMap = new HashMap<String, FileRecord>();
        String rootId = store.rootId(service);
        do {
            page.clear();
            store.listPage(query, page, offset, 100, asDocument);
            if (!visitFiles(visitor, root, store, service, page, parentMap, rootId))
                return;
            offset += 100;
        }
        while (page.size() >= 100);
    }

    @Override
    public void search(String query, boolean asDocument, final EntryVisitor visitor) {
        DriveFile root = getRoot();
        final DriveCache store = root.getStore();
        final Drive service = root.getService();
        final HashMap<String, FileRecord> parentMap = new HashMap<String, FileRecord>();
        final HashSet<String> ids = new HashSet<String>();
        // A holder object is used because the anonymous visitor can only capture effectively final
        // variables.
        final ValueReference<Boolean> shouldStop = new ValueReference<Boolean>(false);
        visitTree(query, asDocument, new EntryVisitor() {
            @Override
            public boolean visit(CloudEntry file) {
                // The id is recorded before the visitor runs, so even the entry that stops the
                // walk is excluded from the live phase.
                ids.add(((DriveFile)file).getId());
                shouldStop.value |= !visitor.visit(file);
                return !shouldStop.value;
            }
        });
        if (!shouldStop.value) {
            final String rootId = store.rootId(service);
            // Escapes backslashes, then single quotes, for Drive's query string syntax: O'Brien
            // becomes O\'Brien.
            String escapedQuery = query.replace("\\", "\\\\").replace("'", "\\'");
            String searchStr;
            if (asDocument)
                searchStr = String.format("name contains '%s' and trashed = false and (mimeType contains 'dwg' or mimeType contains 'dxf' or mimeType = 'application/vnd.google-apps.folder')", escapedQuery);
            else
                searchStr = String.format("name contains '%s' and trashed = false and (mimeType contains 'dwg' or mimeType contains 'dxf')", escapedQuery);
            try {
                final ArrayList<FileRecord> page = new ArrayList<FileRecord>();
                Drive.Files.List listRequest = service.files().list().setQ(searchStr).setFields("files(id,md5Checksum,mimeType,name,parents),nextPageToken");
                do {
                    final FileList listOfFiles = listRequest.execute();
                    for (com.google.api.services.drive.model.File file : listOfFiles.getFiles())
                        if (!ids.contains(file.getId()))
                            page.add(toRecord(file, rootId));
                    // Each live page is turned into paths and reported; a false result ends the
                    // search.
                    if (page.size() > 0)
                        if (!visitFiles(visitor, root, store, service, page, parentMap, rootId))
                            return;
                        else
                            page.clear();
                    listRequest.setPageToken(listOfFiles.getNextPageToken());
                }
                while (listRequest.getPageToken() != null && listRequest.getPageToken().length() > 0);
            }
            catch (UserRecoverableAuthIOException ex) {
                ex.printStackTrace();
                requestAuthorization(ex);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public boolean removeTemp(String localPath, String originalPath, int flags) {
        boolean result = false;
        if (localPath != null) {
            try {
                if ((flags & 2) != 0) {
                    boolean uploaded = upload(localPath, originalPath) != null;
                    File target = new File(localPath);
                    if (!target.delete())
                        Log.w("GnaCAD", "Can't remove temporary file");
                    result = uploaded;
                }
                else if ((flags & 1) != 0)
                    GnaCADApplication.getInstance().getFileCache().release(new File(localPath));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public CloudEntry getParent() {
        return parent;
    }

    @Override
    public synchronized CloudEntry[] getChildren() {
        refreshAsync();
        if (children == null) {
            children = getStore().listChildren(this);
            return children;
        }
        else
            return children;
    }

    @Override
    public String getPath() {
        StringBuilder path = new StringBuilder();
        CloudEntry nextParent = this;
        while (nextParent.getParent() != null) {
            if (path.length() > 0)
                path.insert(0, "/");
            path.insert(0, nextParent.getName());
            nextParent = nextParent.getParent();
        }
        path.insert(0, "gdrive://");
        return path.toString();
    }

    @Override
    public void refresh() throws IOException {
        int queryStart = nowSeconds();
        try {
            ArrayList<DriveFile> nextChildren = queryChildren("'" + getId() + "' in parents and trashed = false", "files(id,md5Checksum,mimeType,name),nextPageToken");
            if (nextChildren != null) {
                DriveFile[] newChildren = nextChildren.toArray(new DriveFile[nextChildren.size()]);
                DriveCache store = getStore();
                DriveFile root = getRoot();
                store.saveChildren(this, newChildren);
                // Clearing from the root before assigning keeps the new list from being cleared
                // again when this entry lies in the root's tree.
                root.invalidateChildren();
                children = newChildren;
            }
        }
        finally {
            // Example: queryStart 1000 and a 4 second query make nowSeconds 1004, apiSeconds grows
            // by 4, nowSeconds reads 1000 again, and lastUpdate becomes 1000.
            apiSeconds += nowSeconds() - queryStart;
            lastUpdate = nowSeconds();
        }
        refreshAsync();
    }

    @Override
    public boolean isFolder() {
        // Folders are recognised only by Drive's folder MIME type.
        return "application/vnd.google-apps.folder".equals(getMimeType());
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    public String getId() {
        return id;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getMd5() {
        return md5;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    // Reloads the whole cache in the background at most once an hour
    protected void refreshAsync() {
        // The setting holds epoch seconds as text. Example: fullUpdate "1000" and now 4601 give
        // 3601 seconds, over the limit, so a reload starts.
        final DriveFile root = getRoot();
        final DriveCache store = root.getStore();
        final String fullUpdate = store.getSetting("fullUpdate");
        final long now = System.currentTimeMillis() / 1000L;
        if (fullUpdate == null || now - Long.parseLong(fullUpdate) > 3600L) {
            // Stamped before the thread starts so other calls within the hour do not start a
            // second load.
            store.putSetting("fullUpdate", Long.toString(now));
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        store.load(root.getService());
                        store.putSetting("fullUpdate", Long.toString(System.currentTimeMillis() / 1000L));
                        root.invalidateChildren();
                    }
                    catch (Exception ex) {
                        // On failure the previous stamp is restored, so the next call retries
                        // instead of waiting an hour.
                        store.putSetting("fullUpdate", fullUpdate);
                        ex.printStackTrace();
                    }
                }
            });
            // Minimum priority keeps the full reload from competing with UI work.
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    /**
     * Refreshes when the last refresh is over 30 seconds old; errors are printed and the cached
     * list stays in use.
     */
    public void refreshIfStale() {
        try {
            if (nowSeconds() - getLastUpdate() > 30)
                refresh();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Listing getListing() {
        return getStore().listingOf(this);
    }

    protected Drive getService() {
        // Delegates up the parent chain, so this needs a non-null parent or an override.
        return parent.getService();
    }

    protected DriveRoot getRoot() {
        return parent.getRoot();
    }

    protected DriveCache getStore() {
        return parent.getStore();
    }

    // Rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Last recovery intent launched and when, read and written by requestAuthorization on the UI
     * thread to suppress repeats within 10 seconds.
     */
    private static Intent lastIntent = null;
    private static int lastIntentTime = 0;

}
