/*
 * Stand-in for the maker's absent framework class com.tmed.util.Util: file system helpers.
 */
package com.tmed.util;

import java.io.File;
import java.util.ArrayList;

public class Util {

    /** Adds every file under dir (recursively, folders themselves left out) to out. */
    public void convertDirToList(File dir, ArrayList out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                convertDirToList(f, out);
            } else {
                out.add(f);
            }
        }
    }
}
