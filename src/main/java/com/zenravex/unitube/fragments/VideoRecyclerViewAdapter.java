/*
 * Feeds a RecyclerView from a caller-owned list of DataModel items, picking a download, playlist
 * or playlist-download holder from each item's type. All binding goes through the payload
 * overload. Select mode is driven by integer payload codes that the holders interpret. Changes to
 * the list go through this class so that RecyclerView gets the matching notifications, and every
 * holder gets the callback and a reference back to this adapter.
 */
package com.zenravex.unitube.fragments;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenravex.unitube.R;
import com.zenravex.unitube.adapter.holder.DownloadItemHolder;
import com.zenravex.unitube.adapter.holder.PlaylistItemDownloadHolder;
import com.zenravex.unitube.adapter.holder.PlaylistItemHolder;
import com.zenravex.unitube.adapter.holder.TypeAbstarctViewHolder;
import com.zenravex.unitube.data.DataModel;
import com.zenravex.unitube.interfaces.VideoViewAdapterCallback;
import com.zenravex.unitube.tools.Utils;

import java.util.List;

public class VideoRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the caller's list and changes it in place, so the caller sees every addition and
     * removal.
     */
    private final List mValues;
    private final VideoViewAdapterCallback mListener;
    /**
     * Set by showSelectView; deleteFileBySelect deletes only while it is true.
     */
    private boolean inSelectView = false;
    /**
     * Only stored and returned by getSelectAll; the per-item check state lives in each DataModel.
     */
    private boolean selectAll = false;

    public VideoRecyclerViewAdapter(List items, VideoViewAdapterCallback listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The model's type is used directly as the view type, and onCreateViewHolder accepts only
        // 1, 2 and 3.
        DataModel model = (DataModel)mValues.get(position);
        return model.getType();

    }

    public void deleteFileBySelect(Boolean alsoDeleteLimitUrl) {
        // Walks backwards so a removal never shifts an index still to be visited. With 3 items and
        // items 0 and 2 checked, index 2 goes first, then index 0.
        for (int index = mValues.size() - 1; index >= 0; index--) {
            DataModel item = (DataModel)mValues.get(index);
            // removeItem updates the list and the view. Utils.deleteByItem then handles the item's
            // own data, and its limit URL is removed only on request.
            if (this.inSelectView && item.isCheck()) {

                removeItem(item);
                Utils.deleteByItem(item);
                if (alsoDeleteLimitUrl) {
                    Utils.deleteLimitUrl(item.getUrl());
                }
            }
        }
    }


    /**
     * Left empty because RecyclerView calls the payload overload below. That overload's super call
     * ends up here, so it binds nothing twice.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
        // Each holder is expected to extend TypeAbstarctViewHolder and to read the 103 to 106
        // codes from payloads; an empty payload list means a full bind.
        TypeAbstarctViewHolder h = (TypeAbstarctViewHolder)holder;
        DataModel item = this.getItemByPosition(position);
        h.bindHolder(item, payloads);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TypeAbstarctViewHolder viewHolder = null;
        // view types: 1 download item, 2 playlist item, 3 playlist download item
        switch (viewType) {
            case 1:
                viewHolder = new DownloadItemHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_item, parent, false));
                break;
            case 2:
                viewHolder = new PlaylistItemHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.playlist_item, parent, false));
                break;
            case 3:
                viewHolder = new PlaylistItemDownloadHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.playlist_item_download, parent, false));
                break;
            default:
                Log.e("VideoRecycleViewAdapter", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>viewType is 0!");
        }
        // Each holder gets the shared callback and this adapter so that it can act on items and
        // the selection.
        if (viewHolder != null) {
            viewHolder.setCallbackListener(mListener);
            viewHolder.setAdapter(this);
        }
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public DataModel getItemByPosition(int position) {
        return (DataModel)mValues.get(position);
    }


    public int getCount() {
        return mValues.size();
    }

    /**
     * Removes the item at the given position.
     *
     * @param position - Position of the item to remove.
     */
    public DataModel deleteItemByPosition(int position) {
        // Removes by index and notifies that same index. The position must be in range, or
        // List.remove throws.
        DataModel item = (DataModel)mValues.remove(position);
        notifyItemRemoved(position);
        return item;
    }



    public int addItem(DataModel item) {
        mValues.add(item);
        // The new item sits at the end. For example, with 5 items before adding, the count becomes
        // 6 and position 5 is returned.
        int position = getItemCount() -1;
        notifyItemInserted(position);
        return position;
    }

    public int removeItem(DataModel item) {
        // The position is looked up by id before removal, because the item is gone from the list
        // afterwards.
        int position = getItemPosition(item);
        mValues.remove(item);
        notifyItemRemoved(position);
        return position;
    }

    public int getItemPosition(DataModel item) {
        for (int i = 0; i < mValues.size(); i++) {
            DataModel temp = (DataModel)mValues.get(i);
            // Items match by id, not by identity, and the first match wins; -1 means no item has
            // that id.
            if (temp.getId().equals(item.getId())) {
                return i;
            }
        }
        return -1;
    }

    public void setItemByPostion(int index, DataModel item) {
        // Sends no change notification, so the row shows the new item only after the caller
        // notifies.
        mValues.set(index, item);
    }

    public boolean getSelectView() {
        return this.inSelectView;
    }

    public void showSelectView(boolean show) {
        // The flag is stored on every model as well, so holders bound later also show or hide
        // their checkboxes.
        this.inSelectView = show;
        // payload for the holders: 103 show checkboxes, 104 hide them
        int showCode = show ? 103 : 104;
        for (int position = 0; position < getItemCount(); position++) {
            DataModel item = getItemByPosition(position);
            item.setShowCheckBox(show);
        }
        notifyItemRangeChanged(0, mValues.size(), showCode);
    }


    public void selectAllItemView(boolean ifSelect) {
        // Also sets every item's check state, which getSelectCount and deleteFileBySelect read
        // later.
        this.selectAll = ifSelect;
        // payload for the holders: 105 select all, 106 unselect all
        int updateCode = ifSelect ? 105 : 106;
        notifyItemRangeChanged(0, mValues.size(), updateCode);

        for (int position = 0; position < getItemCount(); position++) {
            DataModel item = getItemByPosition(position);
            item.setCheck(ifSelect);
        }
    }

    public boolean getSelectAll() {
        return this.selectAll;
    }

    public int getSelectCount() {
        int count = 0;
        // Counts checked items whether or not select mode is showing.
        for (int position = 0; position < getItemCount(); position++) {
            DataModel item = getItemByPosition(position);
            if (item.isCheck()) {
                count += 1;
            }
        }
        return count;
    }
}
