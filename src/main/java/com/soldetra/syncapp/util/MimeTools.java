package com.soldetra.syncapp.util;

import android.support.annotation.Nullable;
import android.webkit.MimeTypeMap;

import java.util.Locale;

public final class MimeTools {
    private MimeTools() {
    }

    /**
     * The mime type for the lower-cased text after the last dot of the file name, or null when
     * the name has no extension or the extension is unknown.
     */
    @Nullable
    public static String mimeTypeFromFilePath(@Nullable String path) {
        if (path == null) return null;
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0) return null;
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
    }
}
