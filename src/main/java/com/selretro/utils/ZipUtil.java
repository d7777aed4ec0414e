/*
 * Copies each entry of a zip stored in the app's assets into a directory on disk, in archive
 * order. Folders are made from directory entries and from each file's parent path. One buffer
 * serves every entry, and the asset stream and each output file are closed in finally blocks even
 * when a read or write throws.
 */
package com.selretro.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

    /**
     * Unpacks the zip at assetPath into destDir; existing files are kept unless replace is set.
     */
    public static void unZipInDirFromAssets(Context context, String assetPath, String destDir, boolean replace)
            throws IOException {
        ZipInputStream zin = new ZipInputStream(context.getAssets().open(assetPath));
        try {
            byte[] buf = new byte[4096];
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                if (file.exists() && !replace) {
                    continue;
                }
                // Parents are made here as well, since a file entry can come before its directory
                // entry or have none.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int l;
                    // ZipInputStream.read returns -1 at the end of the current entry, so this loop
                    // copies one entry only.
                    while ((l = zin.read(buf)) != -1) {
                        out.write(buf, 0, l);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            zin.close();
        }
    }
}
