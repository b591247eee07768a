/*
 * Callback the playlist adapter uses to report a tapped playlist item.
 */
package com.zenravex.unitube.interfaces;

import com.zenravex.unitube.data.PlaylistItem;

public interface PlaylistAdapterCallback {
    void onListItemTap(PlaylistItem s);
}
