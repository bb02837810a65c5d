/*
 * Maps a blob MIME type to a file extension for saving, or returns null when saving is not
 * allowed. Image and video types work on any export page. Audio, document and archive types work
 * only on the /messages path. Size must be 1..268435456 bytes, which is 256 MiB.
 */
package com.evtazo.android;

import java.net.URI;
import java.util.Locale;

public final class ExportPolicy {public static final long MAX = 268435456L;
    private ExportPolicy() {}
    public static String extension(String page, String rawType, long size) {
        if (!PremiumRoutes.exportPage(page) || size <= 0 || size > MAX || rawType == null) return null;
        // Parameters and case are dropped, so "Image/PNG; x=1" becomes "image/png".
        String mime = rawType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        switch (mime) {
            case "image/png": return "png";
            case "image/jpeg": return "jpg";
            case "image/gif": return "gif";
            case "image/webp": return "webp";
            case "video/mp4": return "mp4";
            case "video/webm": return "webm";
        }
        // Trailing slashes are stripped, so "/messages//" passes and "/messages/123" does not. A
        // parse failure or a null path falls to the catch and yields null.
        try { if (!new URI(page).getPath().replaceAll("/+$", "").equals("/messages")) return null; }
        catch (Exception e) { return null; }
        switch (mime) {
            case "audio/ogg": return "ogg";
            case "audio/mp4": return "m4a";
            case "audio/webm": return "webm";
            case "audio/mpeg": return "mp3";
            case "text/plain": return "txt";
            case "application/pdf": return "pdf";
            case "text/csv": return "csv";
            // JSON blobs are saved with the wvbackup extension.
            case "application/json": return "wvbackup";
            case "application/msword": return "doc";
            case "application/vnd.openxmlformats-officedocument.wordprocessingml.document": return "docx";
            case "application/vnd.ms-excel": return "xls";
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet": return "xlsx";
            case "application/vnd.ms-powerpoint": return "ppt";
            case "application/vnd.openxmlformats-officedocument.presentationml.presentation": return "pptx";
            case "application/zip": return "zip";
            case "application/x-rar-compressed": case "application/vnd.rar": return "rar";
            case "application/xml": case "text/xml": return "xml";
            case "application/octet-stream": return "bin";
            default: return null;
        }
    }
}
