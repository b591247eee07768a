/*
 * Builds the download screen's data from Utils.downloadList. Items with no playlist id are shown
 * as they are, and items that share a playlist id are represented by a single PlaylistItem. Those
 * PlaylistItems live in downloadPlaylist. getDownloadListById creates them on demand as type-3
 * copies of entries in Utils.playlistItemList, and each creation notifies the activity with
 * "update-status".
 */
package com.zenravex.unitube.tools;

import com.zenravex.unitube.data.DataModel;
import com.zenravex.unitube.data.DownloadItem;
import com.zenravex.unitube.data.PlaylistItem;
import com.zenravex.unitube.observable.ObservableManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DataModelManager {
    private static DataModelManager instance;
    /**
     * Download-side playlist copies, searched by id.
     */
    private List downloadPlaylist = new ArrayList();

    public static DataModelManager getInstance() {
        if (instance == null) {
            instance = new DataModelManager();
        }
        return instance;
    }

    /**
     * Children are collected by playlist id before the playlist is dropped from downloadPlaylist.
     * Each child is then deleted through Utils.deleteByItem, last first.
     */
    public void deleteDownloadByItem(PlaylistItem playlistItem) {
        List childrens = getDownloadItemByListId(playlistItem.getId());
        downloadPlaylist.remove(playlistItem);
        for (int index = childrens.size() - 1; index >= 0; index--) {
            Utils.deleteByItem((DownloadItem) childrens.get(index));
        }
    }

    public void deleteListByItem(PlaylistItem playlistItem) {
        playlistItem.deleteAllItem();
        Utils.removeFromPlaylist(playlistItem);
    }

    /**
     * For example, downloadList [A(""), B("p1"), C("p1")] with p1 present in downloadPlaylist
     * gives [A, P1]; the indexOf check keeps P1 from being added twice. Items whose playlist is
     * not yet in downloadPlaylist are left out, because this method never creates entries.
     */
    public List<DataModel> getDownlistForAdapter() {
        List list = new ArrayList();
        for (int i = 0; i < Utils.downloadList.size(); i++) {
            DownloadItem item = Utils.downloadList.get(i);
            if (item.getPlaylistId().equals("")) {
                list.add(item);
            } else {
                for (int p = 0; p < downloadPlaylist.size(); p++) {
                    PlaylistItem listItem = (PlaylistItem) downloadPlaylist.get(p);
                    if (listItem == null) {
                        continue;
                    }
                    if (listItem.getId().equals(item.getPlaylistId()) && list.indexOf(listItem) == -1) {
                        list.add(listItem);
                    }
                }
            }
        }
        return list;
    }

    public List<DownloadItem> getDownloadItemByListId(String listId) {
        List downloadItems = new ArrayList();
        for (int i = 0; i < Utils.downloadList.size(); i++) {
            DownloadItem item = Utils.downloadList.get(i);
            if (item.getPlaylistId().equals(listId)) {
                downloadItems.add(item);
            }
        }
        return downloadItems;
    }

    /**
     * Never returns null: an unknown id makes createOneDownloadListById add and return a new
     * entry.
     */
    public PlaylistItem getDownloadListById(String listId) {
        for (int p = 0; p < downloadPlaylist.size(); p++) {
            PlaylistItem listItem = (PlaylistItem) downloadPlaylist.get(p);
            if (listItem == null) {
                continue;
            }
            if (listItem.getId().equals(listId)) {
                return listItem;
            }
        }
        return createOneDownloadListById(listId);
    }

    public List<DataModel> getDownloadMusicByListId(String listId) {
        List children = new ArrayList();
        List downloadItems = getDownloadItemByListId(listId);
        for (int i = 0; i < downloadItems.size(); i++) {
            DownloadItem item = (DownloadItem) downloadItems.get(i);
            // Only filetype "audio" counts as music. getDownloadVideoByListId takes every other
            // type, so the two methods split a playlist's items between them.
            if (item.getFiletype().equals("audio")) {
                children.add(item);
            }
        }
        return children;
    }

    public List<DataModel> getDownloadVideoByListId(String listId) {
        List<DataModel> videos = new ArrayList();
        List downloadItems = getDownloadItemByListId(listId);
        for (int i = 0; i < downloadItems.size(); i++) {
            DownloadItem item = (DownloadItem) downloadItems.get(i);
            if (!item.getFiletype().equals("audio")) {
                videos.add(item);
            }
        }
        return videos;
    }

    /**
     * The copy is a separate object built by a JSON round trip and marked with type 3. If no entry
     * has the id, a default PlaylistItem is still added, notified and returned.
     */
    private PlaylistItem createOneDownloadListById(String listId) {
        PlaylistItem playListItem = new PlaylistItem();
        for (int p = 0; p < Utils.playlistItemList.size(); p++) {
            PlaylistItem listItem = Utils.playlistItemList.get(p);
            if (listItem == null) {
                continue;
            }
            if (listItem.getId().equals(listId)) {
                try {
                    playListItem.fromJson(new JSONObject(listItem.toJson()));
                    playListItem.setType(3);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        downloadPlaylist.add(playListItem);
        ObservableManager.getInstance().notify(EventName.SEND_TO_ACTIVITY, "update-status");
        return playListItem;
    }

}
