package com.zenravex.unitube.data;

import com.zenravex.unitube.interfaces.DataModelInterface;

import org.json.JSONObject;

/**
 * Base of the rows shown by VideoRecyclerViewAdapter. viewType picks the row layout: 1 is a
 * DownloadItem, 2 a finished PlaylistItem, 3 a playlist being downloaded. Identity equals is kept
 * on purpose, since the download service keys its map by item.
 */
public abstract class DataModel implements DataModelInterface {

    /**
     * Stays 0 until a subclass or setType sets it; PlaylistItem starts at 2.
     */
    protected int viewType = 0;
    /**
     * Default to empty strings; the setters accept null.
     */
    protected String id = "";
    protected String url = "";
    protected String title = "";

    /**
     * UI state only; PlaylistItem.toJson does not write these.
     */
    private boolean check = false;
    private boolean showCheckBox = false;
    private boolean delete = false;

    public DataModel() {
    }

    @Override
    public void setType(int type) {
        this.viewType = type;
    }

    @Override
    public int getType() {
        return viewType;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public boolean isShowCheckBox() {
        return showCheckBox;
    }

    /**
     * Same as isShowCheckBox; Kotlin callers use the showCheckBox property, which needs this name.
     */
    public boolean getShowCheckBox() {
        return showCheckBox;
    }

    public void setShowCheckBox(boolean showCheckBox) {
        this.showCheckBox = showCheckBox;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    @Override
    public abstract String toJson();

    @Override
    public abstract void fromJson(JSONObject object);
}
