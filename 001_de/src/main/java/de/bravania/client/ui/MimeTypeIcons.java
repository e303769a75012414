package de.bravania.client.ui;

import java.util.Locale;

/**
 * Resolves icons for MIME types. Icons are looked up under
 * {@code /icons/16x16/mimetypes/<type>.png} with subtype/type fallbacks and a
 * generic {@code unknown.png} as last resort.
 */
public final class MimeTypeIcons {

    private static final String DIRECTORY = "/icons/16x16/mimetypes/";
    private static final String UNKNOWN = DIRECTORY + "unknown.png";

    private MimeTypeIcons() {
    }

    /**
     * Returns the classpath resource path of the most specific available icon
     * for the given MIME type: {@code <type>-<subtype>.png}, falling back to
     * {@code <type>-x-generic.png} and finally {@code unknown.png}.
     */
    public static String resourcePath(String mimeType) {
        if (mimeType == null) {
            return UNKNOWN;
        }
        // Drop any parameters such as "; charset=...".
        int semicolon = mimeType.indexOf(';');
        // For example, "Text/Plain; charset=utf-8" becomes "text/plain".
        String normalized = (semicolon < 0 ? mimeType : mimeType.substring(0, semicolon))
                .strip().toLowerCase(Locale.ROOT);

        // The slash becomes a dash, so "image/png" is looked up as "image-png.png".
        String exact = DIRECTORY + normalized.replace('/', '-') + ".png";
        if (MimeTypeIcons.class.getResource(exact) != null) {
            return exact;
        }

        // Named fallbacks for subtypes that have no icon of their own.
        String fallback = switch (normalized) {
            // These names are used only when no exact icon exists. Their icons are still checked
            // below before use.
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> "x-office-spreadsheet";
            case "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> "x-office-presentation";
            case "application/gzip" -> "application-x-gzip";
            case "application/vnd.rar" -> "application-x-rar";
            default -> {
                int slash = normalized.indexOf('/');
                // A value with no slash, or one that starts with a slash, falls back to "unknown".
                // For example, "image/webp" falls back to "image-x-generic".
                yield slash > 0 ? normalized.substring(0, slash) + "-x-generic" : "unknown";
            }
        };
        String fallbackPath = DIRECTORY + fallback + ".png";
        // The presence of UNKNOWN itself is not checked.
        return MimeTypeIcons.class.getResource(fallbackPath) != null ? fallbackPath : UNKNOWN;
    }

    /**
     * Maps a file extension (without dot, case-insensitive) to its MIME type,
     * or {@code null} if the extension is unknown.
     */
    public static String mimeTypeForExtension(String extension) {
        // A null extension throws NullPointerException. A leading dot is not removed, so ".pdf"
        // returns null.
        String ext = extension.toLowerCase(Locale.ROOT);
        // The Office Open XML spreadsheet and presentation types, gzip and rar returned here have
        // named icon fallbacks in resourcePath.
        return switch (ext) {
            case "pdf" -> "application/pdf";
            case "xml" -> "application/xml";
            case "zip" -> "application/zip";
            case "rar" -> "application/vnd.rar";
            case "7z" -> "application/x-7z-compressed";
            case "gz" -> "application/gzip";
            case "tar" -> "application/x-tar";
            case "doc" -> "application/msword";
            case "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "xls" -> "application/vnd.ms-excel";
            case "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "ppt" -> "application/vnd.ms-powerpoint";
            case "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            case "odt" -> "application/vnd.oasis.opendocument.text";
            case "ods" -> "application/vnd.oasis.opendocument.spreadsheet";
            case "odp" -> "application/vnd.oasis.opendocument.presentation";
            case "txt" -> "text/plain";
            case "csv" -> "text/csv";
            case "log" -> "text/x-log";
            case "html", "htm" -> "text/html";
            case "css" -> "text/css";
            case "js" -> "application/javascript";
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "gif" -> "image/gif";
            case "bmp" -> "image/bmp";
            case "svg" -> "image/svg+xml";
            case "tiff", "tif" -> "image/tiff";
            case "webp" -> "image/webp";
            case "mp3" -> "audio/mpeg";
            case "wav" -> "audio/wav";
            case "mp4" -> "video/mp4";
            default -> null;
        };
    }
}
