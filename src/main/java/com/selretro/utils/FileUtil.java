/*
 * Reads and writes whole text files in a named charset. I/O errors become a logged null or false
 * return rather than an exception, and both paths close their stream through one helper that
 * swallows close failures.
 */
package com.selretro.utils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class FileUtil {

    /**
     * The file's text, its lines joined with "\n" when withLineBreaks is set; null when it can't be
     * read.
     */
    public static String readFile(File file, String charsetName, boolean withLineBreaks) {
        StringBuilder content = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charsetName));
            String line;
            // readLine drops line endings, so without withLineBreaks the lines "a" and "b" read as
            // "ab"; with it every line, the last included, gets "\n", giving "a\nb\n".
            while ((line = reader.readLine()) != null) {
                content.append(line);
                if (withLineBreaks) {
                    content.append('\n');
                }
            }
            // An empty file gives "", not null.
            return content.toString();
        } catch (IOException e) {
            LogUtil.e(FileUtil.class.getSimpleName(), "read failed: " + file + " " + e);
            return null;
        } finally {
            close(reader);
        }
    }

    /** Writes content, making the parent folders; false when it can't be written. */
    public static boolean writeFile(File file, String content, String charsetName, boolean append) {
        Writer writer = null;
        try {
            File parent = file.getParentFile();
            // If the folders can't be made, opening the stream below fails and the method returns
            // false.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // With append false, an existing file is truncated.
            writer = new OutputStreamWriter(new FileOutputStream(file, append), charsetName);
            writer.write(content);
            return true;
        } catch (IOException e) {
            LogUtil.e(FileUtil.class.getSimpleName(), "write failed: " + file + " " + e);
            return false;
        } finally {
            close(writer);
        }
    }

    /**
     * Null is allowed because the reader or writer stays null when opening it failed.
     */
    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
