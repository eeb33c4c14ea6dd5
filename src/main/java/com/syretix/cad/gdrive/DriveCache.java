/*
 * Keeps an SQLite copy of the Drive tree in three tables. files holds each file's id, name, mime
 * type and checksum. parents links an id to every folder that holds it, and settings keeps name
 * and value pairs such as the root's id. load replaces everything from a full paged listing,
 * saveChildren rewrites one folder's links, and findRecord, listPage and listChildren read the
 * data back. A parent equal to the root's id is stored as "root", the id DriveRoot uses, so the
 * root's children can be found without asking Drive.
 */
package com.syretix.cad.gdrive;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The local store of Drive: file records with their parents, and settings. The root folder's
 * children have the parent "root".
 */
public class DriveCache extends SQLiteOpenHelper {

    /**
     * The mime type Drive gives folders; listChildren sorts folders first by it, and listPage
     * admits it when asDocument is set.
     */
    private static final String FOLDER = "application/vnd.google-apps.folder";

    public DriveCache(Context context) {
        super(context, "gdrive.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // parents has one row per file and parent, since a Drive file can sit in more than one
        // folder.
        db.execSQL("CREATE TABLE files (id TEXT PRIMARY KEY, name TEXT, mime_type TEXT, md5 TEXT)");
        db.execSQL("CREATE TABLE parents (id TEXT, parent TEXT, PRIMARY KEY (id, parent))");
        db.execSQL("CREATE TABLE settings (name TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Everything here can be read again from Drive
        db.execSQL("DROP TABLE IF EXISTS files");
        db.execSQL("DROP TABLE IF EXISTS parents");
        db.execSQL("DROP TABLE IF EXISTS settings");
        onCreate(db);
    }

    public FileRecord findRecord(String id) {
        // Null when no row has this id.
        Cursor c = getReadableDatabase().rawQuery("SELECT id, name, mime_type, md5 FROM files WHERE id = ?", new String[] {id});
        try {
            return c.moveToFirst() ? toRecord(c) : null;
        }
        finally {
            c.close();
        }
    }

    /**
     * The id that Drive gives the root folder, asked once and then kept; null while unknown.
     */
    public String rootId(Drive service) {
        String id = getSetting("rootId");
        // Asks Drive only when nothing is stored and a service exists. A failed request leaves id
        // null and stores nothing, so the next call asks again.
        if (id == null && service != null) {
            try {
                id = service.files().get("root").setFields("id").execute().getId();
                putSetting("rootId", id);
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return id;
    }

    /**
     * Adds to page the records whose name contains query: drawings, and with asDocument folders too.
     */
    public void listPage(String query, ArrayList<FileRecord> page, int offset, int limit, boolean asDocument) {
        // Backslash is escaped before the wildcards, so the query matches literally. For example,
        // a_b% becomes %a\_b\%% and matches only names containing a_b%.
        String like = "%" + query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        // The middle ? is bound as the text "1" or "0", which SQLite reads as true or false, so
        // folders pass only with asDocument. Ordering by rowid keeps pages stable while the table
        // is unchanged, so offset 20 with limit 20 continues where offset 0 with limit 20 ended.
        Cursor c = getReadableDatabase().rawQuery("SELECT id, name, mime_type, md5 FROM files WHERE name LIKE ? ESCAPE '\\'"
                + " AND (mime_type LIKE '%dwg%' OR mime_type LIKE '%dxf%' OR (? AND mime_type = ?)) ORDER BY rowid LIMIT ? OFFSET ?",
                new String[] {like, asDocument ? "1" : "0", FOLDER, Integer.toString(limit), Integer.toString(offset)});
        try {
            while (c.moveToNext())
                page.add(toRecord(c));
        }
        finally {
            c.close();
        }
    }

    public void saveChildren(DriveFile parent, DriveFile[] children) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction, so readers never see this folder half rewritten.
        db.beginTransaction();
        try {
            // The folder's old links are removed first, so a child no longer in children drops out
            // of it; its files row stays for any other parent.
            db.execSQL("DELETE FROM parents WHERE parent = ?", new Object[] {parent.getId()});
            for (DriveFile child : children) {
                db.execSQL("INSERT OR REPLACE INTO files (id, name, mime_type, md5) VALUES (?, ?, ?, ?)",
                        new Object[] {child.getId(), child.getName(), child.getMimeType(), child.getMd5()});
                // OR IGNORE keeps a child listed twice from failing on the (id, parent) key.
                db.execSQL("INSERT OR IGNORE INTO parents (id, parent) VALUES (?, ?)", new Object[] {child.getId(), parent.getId()});
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * The children kept for parent, folders first, then by name.
     */
    public DriveFile[] listChildren(DriveFile parent) {
        // The comparison mime_type = ? yields 1 for folders, so DESC puts them first. Names then
        // sort without regard to case, e.g. Alpha, beta, Gamma.
        Cursor c = getReadableDatabase().rawQuery("SELECT f.id, f.name, f.mime_type, f.md5 FROM files f JOIN parents p ON p.id = f.id"
                + " WHERE p.parent = ? ORDER BY f.mime_type = ? DESC, f.name COLLATE NOCASE", new String[] {parent.getId(), FOLDER});
        try {
            // getCount sizes the array to the rows, so every slot gets filled.
            DriveFile[] children = new DriveFile[c.getCount()];
            for (int i = 0; c.moveToNext(); i++)
                children[i] = new DriveFile(parent, c.getString(0), c.getString(1), c.getString(2), c.getString(3));
            return children;
        }
        finally {
            c.close();
        }
    }

    public void updateRecord(DriveFile file) {
        // Only rewrites a row already stored; a file with no row is not added, as the UPDATE
        // matches nothing.
        getWritableDatabase().execSQL("UPDATE files SET name = ?, mime_type = ?, md5 = ? WHERE id = ?",
                new Object[] {file.getName(), file.getMimeType(), file.getMd5(), file.getId()});
    }

    public String getSetting(String name) {
        Cursor c = getReadableDatabase().rawQuery("SELECT value FROM settings WHERE name = ?", new String[] {name});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        }
        finally {
            c.close();
        }
    }

    /**
     * A null value removes the setting.
     */
    public void putSetting(String name, String value) {
        // Deleting rather than storing null makes getSetting return null again for this name.
        if (value == null)
            getWritableDatabase().execSQL("DELETE FROM settings WHERE name = ?", new Object[] {name});
        else
            getWritableDatabase().execSQL("INSERT OR REPLACE INTO settings (name, value) VALUES (?, ?)", new Object[] {name, value});
    }

    /**
     * Replaces the records with every file on Drive that is not in the trash.
     */
    public void load(Drive service) throws IOException {
        // A null service means the device had no Google account; that is reported as an
        // IOException, like a network failure.
        if (service == null)
            throw new IOException("No Drive account");
        String rootId = rootId(service);
        ArrayList<File> files = new ArrayList<File>();
        // Fields are cut to what the tables keep, and pages of up to 1000 files reduce the number
        // of requests.
        Drive.Files.List request = service.files().list().setQ("trashed = false").setPageSize(1000)
                .setFields("files(id,md5Checksum,mimeType,name,parents),nextPageToken");
        do {
            FileList page = request.execute();
            files.addAll(page.getFiles());
            // The loop ends on a missing or empty next token; with full pages, 2500 files take
            // three requests.
            request.setPageToken(page.getNextPageToken());
        }
        while (request.getPageToken() != null && request.getPageToken().length() > 0);
        // Drive is read in full before the database is touched, so a failing page throws and
        // leaves the old records as they were.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM files");
            db.execSQL("DELETE FROM parents");
            for (File file : files) {
                db.execSQL("INSERT OR REPLACE INTO files (id, name, mime_type, md5) VALUES (?, ?, ?, ?)",
                        new Object[] {file.getId(), file.getName(), file.getMimeType(), file.getMd5Checksum()});
                // A file without parents gets no links, so no folder lists it; a parent equal to
                // the root's id is written as "root".
                if (file.getParents() != null)
                    for (String parent : file.getParents())
                        db.execSQL("INSERT OR IGNORE INTO parents (id, parent) VALUES (?, ?)",
                                new Object[] {file.getId(), parent.equals(rootId) ? "root" : parent});
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    public Listing listingOf(DriveFile folder) {
        return new Listing(listChildren(folder));
    }

    private FileRecord toRecord(Cursor c) {
        FileRecord record = new FileRecord();
        record.id = c.getString(0);
        record.name = c.getString(1);
        record.mimeType = c.getString(2);
        record.md5 = c.getString(3);
        List<String> parents = new ArrayList<String>();
        // One further query per record collects its parents in the order they were stored.
        Cursor p = getReadableDatabase().rawQuery("SELECT parent FROM parents WHERE id = ? ORDER BY rowid", new String[] {record.id});
        try {
            while (p.moveToNext())
                parents.add(p.getString(0));
        }
        finally {
            p.close();
        }
        record.parents = parents;
        return record;
    }
}
