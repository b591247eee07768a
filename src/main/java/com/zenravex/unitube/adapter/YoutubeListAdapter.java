/*
 * Binds YoutubeListItem rows into the layout passed to the constructor, reusing recycled rows as
 * ArrayAdapter supplies them. Each bind writes the item's title and check state into the row, then
 * attaches a new listener that stores each toggle back into that item and passes the new state to
 * the optional callback.
 */
package com.zenravex.unitube.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenravex.unitube.R;
import com.zenravex.unitube.data.YoutubeListItem;
import com.zenravex.unitube.interfaces.Function;

import java.util.List;

/**
 * Rows of the playlist dialog: the entry's title (numbered when the dialog asks for it) and a
 * checkbox that picks it for download. Each toggle calls the check callback so the dialog can
 * recount.
 */
public class YoutubeListAdapter extends ArrayAdapter<YoutubeListItem> {

    private int resource;
    /**
     * May stay null; toggles then only update the item.
     */
    private Function checkCallback;

    public YoutubeListAdapter(Context context, int resource, List<YoutubeListItem> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    public void setCheckCallback(Function checkCallback) {
        this.checkCallback = checkCallback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        final YoutubeListItem item = getItem(position);
        TextView titleView = convertView.findViewById(R.id.youtube_title);
        CheckBox checkBox = convertView.findViewById(R.id.youtube_check);
        titleView.setText(item.getTitle());
        // The listener left on a recycled row belongs to the item it showed before; without
        // removing it, setChecked would fire it, change that other item and call the callback for
        // a toggle nobody made.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(item.isCheck());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                item.setCheck(b);
                if (checkCallback != null) {
                    checkCallback.function(b);
                }
            }
        });
        return convertView;
    }
}
