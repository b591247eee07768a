/*
 * Keeps a shared static list of list rows. Each row wraps a DownloadItem and holds its own status
 * text and percent. Title, size, type and video flag are read from the wrapped DownloadItem on
 * every call. Status and percent stay in the row and change only through its setters.
 */
package com.zenravex.unitube.fragments.dummy;

import com.zenravex.unitube.data.DownloadItem;

import java.util.ArrayList;
import java.util.List;

public class DummyContent {

    /**
     * An array of sample (dummy) items.
     */
    public static final List<DummyItem> ITEMS = new ArrayList<DummyItem>();

    /**
     * A dummy item representing a piece of content.
     */
    public static class DummyItem {
        /**
         * The id is taken from the clock when the item is built, so two items made in the same
         * millisecond share an id.
         */
        private String id = System.currentTimeMillis()+"";
        private String filestatus;
        private DownloadItem downloadItem;
        private int percent;

        public DummyItem(String  filestatus, DownloadItem downloadItem) {
            this.filestatus =  filestatus;
            this.downloadItem = downloadItem;
        }

        public DownloadItem getDownloadItem(){
            return downloadItem;
        }
        /**
         * Like the other read-through getters, this throws a NullPointerException when the item
         * was built with a null downloadItem.
         */
        public String getFilesize(){
            return downloadItem.getFileSizeText();
        }

        public String getFilestatus() {
            return filestatus;
        }
        public String getId() { return id; }

        public Boolean getIsVideo() {
            return downloadItem.isVideo();
        }
        public String getItemtype(){
            return downloadItem.getFiletype();
        }

        public int getPercent() {
            return percent;
        }

        public String getTitle() { return downloadItem.getTitle(); }

        public void setFilestatus(String filestatus) {
            this.filestatus = filestatus;
        }

        public void setPercent(int percent) {
            this.percent = percent;
        }

        @Override
        public String toString() {
            return getTitle();
        }


    }
}
