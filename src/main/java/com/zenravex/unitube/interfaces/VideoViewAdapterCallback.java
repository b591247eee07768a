/*
 * Callback for video list events: row taps and long taps with the view holder, checkbox selection
 * changes, and file deletes from the menu.
 */
package com.zenravex.unitube.interfaces;

import androidx.recyclerview.widget.RecyclerView;

import com.zenravex.unitube.data.DataModel;

public interface VideoViewAdapterCallback {
    void onListItemTap(DataModel d, RecyclerView.ViewHolder holder);
    void onListLongItemTap(DataModel d, RecyclerView.ViewHolder holder);
    void checkBoxChangeSelected(boolean isSelected);
    void deleteFileByMenu(DataModel d);
}
