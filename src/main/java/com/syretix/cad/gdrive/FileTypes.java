package com.syretix.cad.gdrive;

import java.util.Locale;

/**
 * Mime types of the drawing files kept on Drive, by file name extension.
 */
public class FileTypes {

    public static String getMimeType(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".dwg"))
            return "image/vnd.dwg";
        if (lower.endsWith(".dxf"))
            return "image/vnd.dxf";
        return "application/octet-stream";
    }
}
