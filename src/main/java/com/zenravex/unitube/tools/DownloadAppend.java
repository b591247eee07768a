/*
 * Keeps metadata strings keyed by URL in a process-wide in-memory map; setting a URL again
 * replaces its value, and an unknown URL gives null.
 */
package com.zenravex.unitube.tools;

import java.util.HashMap;

public class DownloadAppend {
    private HashMap<String, String> metaDataMap = new HashMap<>();

    private static DownloadAppend instance;

    public static DownloadAppend getInstance() {
        if (instance == null) {
            instance = new DownloadAppend();
        }
        return instance;
    }

    public String getMetaDataByUrl(String url) {
        return metaDataMap.get(url);
    }

    public void setMetaData(String url, String meta) {
        metaDataMap.put(url, meta);
    }
}
