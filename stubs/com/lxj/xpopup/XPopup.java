// Stands in for the XPopup library (com.lxj.xpopup). Only the attached list is used; it is shown
// with the platform PopupMenu, which closes itself after a tap.
package com.lxj.xpopup;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.lxj.xpopup.interfaces.OnSelectListener;

public class XPopup {

    public static class Builder {
        private final Context context;
        private View anchor;
        private String[] items;
        private OnSelectListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        /** PopupMenu never dims what is behind it; callers only pass false. */
        public Builder hasShadowBg(boolean hasShadowBg) {
            return this;
        }

        public Builder atView(View view) {
            this.anchor = view;
            return this;
        }

        /**
         * Icons, layouts and gravity are not used: callers pass null, 0, 0 and left (3), which is
         * how PopupMenu lays out its items anyway. Returns this builder; show() opens the list.
         */
        public Builder asAttachList(String[] data, int[] iconIds, OnSelectListener listener,
                                    int bindLayoutId, int bindItemLayoutId, int contentGravity) {
            this.items = data;
            this.listener = listener;
            return this;
        }

        public void show() {
            PopupMenu popup = new PopupMenu(context, anchor);
            for (int i = 0; i < items.length; i++) {
                popup.getMenu().add(Menu.NONE, i, i, items[i]);
            }
            popup.setOnMenuItemClickListener(item -> {
                listener.onSelect(item.getItemId(), items[item.getItemId()]);
                return true;
            });
            popup.show();
        }
    }
}
