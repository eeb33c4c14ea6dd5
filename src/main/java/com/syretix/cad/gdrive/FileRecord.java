package com.syretix.cad.gdrive;

import java.util.List;

/**
 * A Drive file as the local store keeps it.
 */
public class FileRecord {
    public String id;
    public String name;
    public String mimeType;
    public String md5;
    public List<String> parents;
}
