package com.zenravex.unitube.tools;

import java.io.File;

public class FileManager {

    private static FileManager instance;

    public static FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    /**
     * The extension without the dot, e.g. "a.mp4" gives "mp4"; a name with no dot gives "".
     */
    public String getFileNameExtension(File file) {
        String name = file.getName();
        int index = name.lastIndexOf(".");
        // lastIndexOf, so "a.tar.gz" gives "gz", ".mp4" gives "mp4" and "a." gives "".
        return index == -1 ? "" : name.substring(index + 1);
    }
}
