/*
 * Chooses a drawable icon for a file name from its extension. The extension is looked up in
 * Android's MimeTypeMap, and the resulting type is tested against a fixed order of checks. When no
 * type check matches, small extension sets for PDFs, archives and documents are tried, and the
 * text icon is the fallback when nothing matches.
 */
package com.soldetra.syncapp.data;

import android.support.annotation.NonNull;
import android.webkit.MimeTypeMap;

import com.soldetra.syncapp.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class FileMetadata {

    private FileMetadata() {
    }

    private static final Set<String> pdfTypes = new HashSet<>();
    private static final Set<String> documentTypes = new HashSet<>();
    private static final Set<String> zipTypes = new HashSet<>();

    static {
        Collections.addAll(pdfTypes, "pdf");
        Collections.addAll(documentTypes, "doc", "txt");
        Collections.addAll(zipTypes, "zip", "rar");
    }

    public static int getMimetypeImageResourceId(@NonNull String filename) {
        // Used when no check matches, including names that split into nothing.
        int resourceId = R.drawable.icon_f_txt;

        // The last dot-separated piece is the extension. A name without a dot yields the whole
        // name, e.g. "README" gives "readme", which has no type and keeps the default. A name made
        // only of dots splits into an empty array.
        String[] filenameArray = filename.split("\\.");
        if (filenameArray.length != 0) {
            String ext = filenameArray[filenameArray.length - 1].toLowerCase(Locale.US);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

            if (mimeType == null) {
                mimeType = "";
            }

            // Order matters: MIME prefixes and words are checked before the extension sets. For
            // example, "notes.txt" maps to text/plain and lands on the document icon, not the
            // default text one.
            if (mimeType.startsWith("image/")) {
                resourceId = R.drawable.icon_f_img;
            } else if (mimeType.startsWith("audio/")) {
                resourceId = R.drawable.icon_f_audio;
            } else if (mimeType.startsWith("video/")) {
                resourceId = R.drawable.icon_f_video;
            } else if (mimeType.contains("excel")) {
                resourceId = R.drawable.icon_f_spread;
            } else if (mimeType.contains("powerpoint")) {
                resourceId = R.drawable.icon_f_pres;
            } else if (pdfTypes.contains(ext)) {
                resourceId = R.drawable.icon_f_pdf;
            } else if (zipTypes.contains(ext)) {
                resourceId = R.drawable.icon_f_zip;
            } else if (documentTypes.contains(ext) || mimeType.startsWith("text/")) {
                resourceId = R.drawable.icon_f_doc;
            }
        }

        return resourceId;
    }

}
