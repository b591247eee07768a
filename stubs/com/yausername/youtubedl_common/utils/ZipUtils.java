// Stands in for ZipUtils of youtubedl-android's common module, plus the delete() the code calls.
// Callers have no handlers, so an IOException comes out wrapped in an UncheckedIOException.
package com.yausername.youtubedl_common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {
    public static final ZipUtils INSTANCE = new ZipUtils();

    public void unzip(File sourceFile, File targetDirectory) {
        try (InputStream in = new FileInputStream(sourceFile)) {
            unzip(in, targetDirectory);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Extracts every entry below targetDirectory and closes the stream. An entry whose path would
     * leave targetDirectory (through "..") fails the whole unzip.
     */
    public void unzip(InputStream inputStream, File targetDirectory) {
        try (ZipInputStream zis = new ZipInputStream(inputStream)) {
            String root = targetDirectory.getCanonicalPath() + File.separator;
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File file = new File(targetDirectory, entry.getName());
                if (!file.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Entry outside target dir: " + entry.getName());
                }
                File dir = entry.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                if (entry.isDirectory()) {
                    continue;
                }
                try (OutputStream out = new FileOutputStream(file)) {
                    int n;
                    while ((n = zis.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Deletes file, or a directory with everything in it. A missing file is left alone. */
    public void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
