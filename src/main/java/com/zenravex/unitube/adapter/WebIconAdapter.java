/*
 * Binds WebIconInfo entries to grid cells, inflating web_icon_item only when no cell is recycled.
 * getView chooses the image from a bitmap held by the entry, then from an asset path rounded
 * through Utils, and otherwise draws the entry's colour. deleteItems walks a copy of the list,
 * removes every entry marked for deletion from this list and from the two lists in Utils, saves,
 * sends INDEX_FRAGMENT with "delete-icon" and the url for each one, and redraws the grid once at
 * the end.
 */
package com.zenravex.unitube.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenravex.unitube.R;
import com.zenravex.unitube.data.WebIconInfo;
import com.zenravex.unitube.observable.ObservableManager;
import com.zenravex.unitube.tools.EventName;
import com.zenravex.unitube.tools.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Site cells of the icon grids. With showCheckbox the cells carry a checkbox that mirrors
 * isShowDelete (the home page's select mode); the view-more and "Add" tiles never show it.
 */
public class WebIconAdapter extends BaseAdapter {

    private Context context;
    private List<WebIconInfo> items;
    /**
     * Read by getView on each bind, so a change shows only once the grid redraws.
     */
    private boolean showCheckbox = false;

    public WebIconAdapter(Context context, List<WebIconInfo> items, int type) {
        this.context = context;
        this.items = items;
    }

    public boolean getShowCheckbox() {
        return showCheckbox;
    }

    public void setShowCheckbox(boolean showCheckbox) {
        this.showCheckbox = showCheckbox;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Removes every selected site from both saved lists (the grid of all sites mixes them), saves
     * them, and tells the web page which urls went.
     */
    public void deleteItems() {
        // Iterates a copy because deleteItem removes from items; removing from the list being
        // walked in a for-each would throw ConcurrentModificationException.
        for (WebIconInfo info : new ArrayList<>(items)) {
            if (info.isShowDelete()) {
                deleteItem(info);
            }
        }
        notifyDataSetChanged();
    }

    private void deleteItem(WebIconInfo info) {
        info.setShowDelete(false);
        items.remove(info);
        Utils.hotListList.remove(info);
        Utils.iconListList.remove(info);
        // Saving runs once per removed entry, so deleting three sites writes the lists three
        // times.
        Utils.saveIconToLocal();
        ObservableManager.getInstance().notify(EventName.INDEX_FRAGMENT, "delete-icon", info.getUrl());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.web_icon_item, parent, false);
        }
        final WebIconInfo info = items.get(position);
        ImageView iconView = convertView.findViewById(R.id.web_icon);
        TextView nameView = convertView.findViewById(R.id.web_icon_name);
        CheckBox checkBox = convertView.findViewById(R.id.web_icon_check);

        nameView.setText(info.getName());
        // An asset that fails to open ends on the colour, like an entry with neither bitmap nor
        // icon path.
        if (info.bitmap != null) {
            iconView.setImageBitmap(info.bitmap);
        } else if (!info.getIcon().isEmpty()) {
            try (InputStream in = context.getAssets().open(info.getIcon())) {
                iconView.setImageBitmap(Utils.getRoundedCornerBitmap(BitmapFactory.decodeStream(in)));
            } catch (IOException e) {
                iconView.setImageDrawable(new ColorDrawable(info.getColor()));
            }
        } else {
            iconView.setImageDrawable(new ColorDrawable(info.getColor()));
        }

        // View-more tiles and entries with an empty url are not sites; with showCheckbox true, a
        // site with a url shows the box while such a tile hides it.
        boolean isSite = info.getType() != WebIconInfo.TYPE_VIEW_MORE && !info.getUrl().isEmpty();
        checkBox.setVisibility(showCheckbox && isSite ? View.VISIBLE : View.GONE);
        // The state is set even when the box is hidden, so a recycled cell never keeps the
        // previous entry's check.
        checkBox.setChecked(info.isShowDelete());
        return convertView;
    }
}
