/*
 * Holds one entry of a video list built from JSON. It tracks selection and current-play flags and
 * can prefix the title with a position number. The URL query parameters medl_pindex and
 * medl_ptotal give the entry's position and the list total when numbering is on.
 */
package com.zenravex.unitube.data;

import com.zenravex.unitube.tools.UrlUtil;
import com.zenravex.unitube.tools.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeListItem {


    private String url;
    private String title;
    private String duration;
    private boolean isCheck=false;
    private int index;
    private boolean isCurrent=false;
    private String playlistId;




    private boolean numberical = false;

    /**
     * Any value other than 1 keeps the order given by medl_pindex.
     */
    private int numberical_order=0;

    public YoutubeListItem(JSONObject jo) {
        if (jo != null) {
            try {
                url = jo.getString("url");
                title = jo.getString("title");
                index=jo.getInt("index");
                playlistId=jo.getString("playlistid");
                // The "current" key sets both isCheck and isCurrent, so the current entry starts
                // out checked. Duration is not read from JSON.
                isCheck  = jo.getBoolean("current");
                isCurrent= jo.getBoolean("current");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }





    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public void setCurrent(boolean current) {
        isCurrent = current;
    }

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        // The URL is parsed again on every call.
        UrlUtil.UrlEntity entity = UrlUtil.getInstance().parse(url);
        String text =title;
        // When medl_pindex is present, medl_ptotal must be present too, or Integer.valueOf throws.
        // For example, pindex 3 of ptotal 10 gives toNumerical(3, 10), or toNumerical(8, 10) in
        // reverse order, and that prefix is placed before the stored title.
        if(numberical && entity.params!=null && entity.params.get("medl_pindex")!=null){
            String index = entity.params.get("medl_pindex");
            String total = entity.params.get("medl_ptotal");
            int pos = Integer.valueOf(index);
            int cnt = Integer.valueOf(total);
            String prefix=Utils.toNumerical(pos,cnt);
            // order 1 numbers the list in reverse
            if(numberical_order==1){
                prefix=Utils.toNumerical(cnt-pos+1,cnt);
            }
            text=prefix+text;
        }


        return text;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isNumberical() {
        return numberical;
    }



    public void setNumberical(boolean numberical) {
        this.numberical = numberical;
    }

    public int getNumbericalOrder() {
        return numberical_order;
    }

    public void setNumbericalOrder(int l) {
        this.numberical_order = l;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public boolean isCurrent() {
        return isCurrent;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }




}
