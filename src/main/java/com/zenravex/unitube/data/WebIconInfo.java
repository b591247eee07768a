/*
 * Describes one website shortcut: URL, name, icon string and color, plus a display type, a
 * delete-mode flag and an in-memory bitmap. Only the first four fields are read from and written
 * to JSON.
 */
package com.zenravex.unitube.data;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class WebIconInfo {
    private String name;
    private String icon = "";
    private String url;
    private int color = 0;
    private int type = 0;
    public Bitmap bitmap;
    private boolean showDelete=false;


    /**
     * These are plain static ints for setType, and the default type 0 equals TYPE_HOT.
     */
    public static int TYPE_HOT=0,TYPE_OTHER=1,TYPE_VIEW_MORE=2;


    public WebIconInfo(String url,String name,String icon,int color) {

        this.url = url;
        this.name=name;
        this.icon=icon;
        this.color=color;



    }
    public WebIconInfo(JSONObject jo) {

        if (jo != null) {
            try {
                // Every key is required: the first one missing throws, and the fields after it are
                // left unset, with url or name possibly null.
                url = jo.getString("url");
                name = jo.getString("name");
                // The icon is read with get and String.valueOf, so numbers and strings are both
                // accepted, and a value of "0" is turned into an empty icon.
                icon = String.valueOf(jo.get("icon"));
                color = jo.getInt("color");
                if(icon.equals("0")){
                    icon="";
                }




            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }

    public boolean isShowDelete() {
        return showDelete;
    }

    public void setShowDelete(boolean showDelete) {
        this.showDelete = showDelete;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * type, showDelete and bitmap are not saved.
     */
    public String toJson() {

        JSONObject j = new JSONObject();
        try {

            j.put("url", url);
            j.put("name", name);
            j.put("icon", icon);
            j.put("color", color);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return j.toString();
    }
}
