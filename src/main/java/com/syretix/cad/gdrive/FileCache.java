package com.syretix.cad.gdrive;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Files kept by checksum in one folder. A fetched file stays in use until it is released; files
 * not in use are removed, least recently used first, while the folder is over its size limit.
 */
public class FileCache {

    private static final long MAX_BYTES = 64L * 1024 * 1024;

    public interface TargetWriter {
        boolean write(String targetPath);
    }

    private final File dir;
    private final HashMap<String, Integer> users = new HashMap<String, Integer>();

    public FileCache(File dir) {
        this.dir = dir;
    }

    /**
     * Returns the file kept under key, or writes it through writer first; null when there is no
     * key (an entry without content) or the write fails.
     */
    public synchronized File fetch(String key, TargetWriter writer) {
        if (key == null)
            return null;
        File file = new File(dir, key);
        if (!file.exists()) {
            dir.mkdirs();
            // Written under another name, so a failed or partial write never looks like a hit
            File part = new File(dir, key + ".part");
            if (!writer.write(part.getPath()) || !part.renameTo(file)) {
                part.delete();
                return null;
            }
        }
        file.setLastModified(System.currentTimeMillis());
        Integer count = users.get(key);
        users.put(key, count == null ? 1 : count + 1);
        return file;
    }

    public synchronized void release(File file) {
        Integer count = users.remove(file.getName());
        if (count != null && count > 1)
            users.put(file.getName(), count - 1);
        trim();
    }

    private void trim() {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        long total = 0;
        for (File file : files)
            total += file.length();
        for (int i = 0; i < files.length && total > MAX_BYTES; i++) {
            long length = files[i].length();
            if (!users.containsKey(files[i].getName()) && files[i].delete())
                total -= length;
        }
    }
}
