/*
 * Holds a playlist's finished children with their folder path and turns both into JSON and back
 * for storage. The music and video counts are recomputed by walking the list on each call. toJson
 * nests each child's own JSON under "list", and fromJson replaces the list with children rebuilt
 * from those objects, so both sides rely on the same keys.
 */
package com.zenravex.unitube.data;

import com.zenravex.unitube.tools.DeleteFileTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A playlist and the children that finished downloading into its folder. The children still
 * downloading stay in Utils.downloadList and are found by their playlist id.
 */
public class PlaylistItem extends DataModel {

    /**
     * While null, JSONObject.put leaves the key out, and fromJson's isNull check, true for a
     * missing key, restores null rather than an empty string.
     */
    private String filePath = null;
    private List<DownloadItem> list = new ArrayList<>();

    public PlaylistItem() {
        super();
        // 2 draws a new playlist as a finished one; fromJson falls back to the same 2 when "type"
        // is missing.
        this.viewType = 2;
    }

    public List<DownloadItem> getList() {
        return list;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getMusicNumber() {
        int number = 0;
        for (DownloadItem item : list) {
            if (item.isMusic()) {
                number++;
            }
        }
        return number;
    }

    public int getVideoNumber() {
        int number = 0;
        for (DownloadItem item : list) {
            if (item.isVideo()) {
                number++;
            }
        }
        return number;
    }

    public void addDownItem(DownloadItem item) {
        // indexOf compares with equals, so an item already in the list is not added a second time.
        if (list.indexOf(item) == -1) {
            list.add(item);
        }
    }

    /**
     * Removes a child from the list; the caller deletes its file.
     */
    public void deleteFileByItem(DownloadItem item) {
        list.remove(item);
    }

    public void deleteAllItem() {
        // A child whose file is missing on disk is only dropped from the list.
        for (DownloadItem item : list) {
            File file = new File(item.getFilepath());
            if (file.exists()) {
                new DeleteFileTask().execute(file);
            }
        }
        list.clear();
    }

    @Override
    public String toJson() {
        JSONObject j = new JSONObject();
        try {
            j.put("id", id);
            j.put("url", url);
            j.put("title", title);
            j.put("type", viewType);
            j.put("filepath", filePath);
            JSONArray array = new JSONArray();
            for (DownloadItem item : list) {
                array.put(new JSONObject(item.toJson()));
            }
            j.put("list", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return j.toString();
    }

    @Override
    public void fromJson(JSONObject jo) {
        // A null object leaves every field unchanged.
        if (jo == null) {
            return;
        }
        id = jo.optString("id", "");
        url = jo.optString("url", "");
        title = jo.optString("title", "");
        viewType = jo.optInt("type", 2);
        filePath = jo.isNull("filepath") ? null : jo.optString("filepath");
        list = new ArrayList<>();
        JSONArray array = jo.optJSONArray("list");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(new DownloadItem(array.optJSONObject(i)));
            }
        }
    }
}
