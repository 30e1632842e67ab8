/*
 * Stand-in for the maker's absent framework class
 * com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil: file helpers, handed on to
 * java.nio.file.Files and InputStream.transferTo.
 */
package com.lanbelor.generalpurpose.utils.filesystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileSystemUtil {

    public static byte[] readFromFile(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    /** Copies the whole stream; neither stream is closed. */
    public static void copyInOut(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
    }

    /** Copies src over dst, creating dst's folder when missing. */
    public static void copyFile(File src, File dst) throws IOException {
        File dir = dst.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
