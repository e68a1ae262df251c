package ji.net.multipart;

import java.util.Hashtable;

/**
 * The content types a multipart part or a fetched file may carry, with the file extension each is
 * stored under. Keys are lower-case content types; values are extensions without their dot.
 */
public class EditContext {
    public static final Hashtable fileExtensions = new Hashtable();

    static {
        String[] table = {
            "image/tiff", "tif", "image/png", "png", "image/jpeg", "jpg", "image/gif", "gif",
            "image/bmp", "bmp", "image/jp2", "jp2", "application/pdf", "pdf", "text/plain", "txt",
            "text/html", "html", "message/rfc822", "eml", "application/vnd.ms-outlook", "msg",
            "application/msword", "doc", "application/vnd.ms-powerpoint", "ppt", "application/vnd.ms-excel", "xls",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx",
            "application/octet-stream", "binary"};
        for (int i = 0; i < table.length; i += 2) {
            fileExtensions.put(table[i], table[i + 1]);
        }
    }
}
