/*
 * Base class for the app's RecyclerView row holders. Subclasses bind an item either fully or with
 * change payloads, and expose the bound DataModel. The owning adapter and an untyped callback
 * listener are stored here through setters for subclasses to use; they stay null until the caller
 * sets them.
 */
package com.zenravex.unitube.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenravex.unitube.data.DataModel;

import java.util.List;

public abstract class TypeAbstarctViewHolder extends RecyclerView.ViewHolder {



    protected RecyclerView.Adapter mAdapter;
    /**
     * Kept as Object so that each subclass can cast it to the callback interface it needs.
     */
    protected Object mListener;

    public abstract void bindHolder(Object item);
    public abstract void bindHolder(Object item, List<Object> payloads);
    public abstract DataModel getData();





    public TypeAbstarctViewHolder(final View itemView) {
        super(itemView);

    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        this.mAdapter = adapter;
    }


    public Object getCallbackListener() {
        return mListener;
    }
    public void setCallbackListener(Object listener) {
        mListener = listener;
    }
}
