/*
 * Holds one downloaded or downloading media file and its playlist membership. fromJson and toJson
 * read and write a fixed set of keys, with a default for each missing key. Runtime-only state is
 * never written to JSON: the wait and download flags, speed text, progress time and process and
 * stream handles. The class also works out whether the file is complete, whether it is music or
 * video, and its size as text.
 */
package com.zenravex.unitube.data;

import android.text.TextUtils;

import com.zenravex.unitube.R;
import com.zenravex.unitube.tools.MediaFormat;
import com.zenravex.unitube.tools.Utils;
import com.yausername.youtubedl_android.StreamGobbler;
import com.yausername.youtubedl_android.StreamProcessExtractor;

import io.reactivex.disposables.Disposable;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadItem extends DataModel {

    private String filepath = null;
    private String duration = "0";
    private String size = "0";
    private String fileSizeText = "";
    private String local_thumbnail = "";
    private String thumbnail = "";
    private String fileStatus = "Loading...";
    private String ext = "";
    private int percent = 0;
    private String jsonFilePath = "";
    /**
     * This default is only used before fromJson runs; a JSON object without "media_type" gives
     * "video" instead.
     */
    private String filetype = "MP4";
    private Boolean isnew = false;

    //在播放列表中
    private String playlistId = "";
    //在播放列表中
    private String playlistName = "";

    private boolean isWait = false;
    private boolean isDownload = false;

    /**
     * Public and not serialized, so a parsed item always starts at 0.
     */
    public Long updateProgressTime = 0L;

    public String getSpeedString() {
        return speedString;
    }

    public void setSpeedString(String speedString) {
        this.speedString = speedString;
    }

    private String speedString = "";

    public String getFileStatus() {
        return fileStatus;
    }

    public void setFileStatus(String fileStatus) {
        this.fileStatus = fileStatus;
    }


    public boolean isWait() {
        return isWait;
    }

    public void setWait(boolean wait) {
        isWait = wait;
    }

    public boolean isDownload() {
        return isDownload;
    }

    public void setDownload(boolean download) {
        isDownload = download;
    }


    public String getPlaylistId() {

        return playlistId;
    }

    public void setPlaylistId(String playlistId) {

        this.playlistId = playlistId;
    }
    public String getPlaylistName() {

        return playlistName;
    }

    public void setPlaylistName(String playlistName) {

        this.playlistName = playlistName;
    }

    public Boolean getIsnew() {
        return isnew;
    }

    public void setIsnew(Boolean isnew) {
        this.isnew = isnew;
    }


    public String getSize() {

        // A null or empty size is reported as "0", so getFileSizeText can always parse the value.
        if (size == null || size.equals("")) {
            return "0";
        }
        return size;
    }


    /**
     * These handles for the running download live only in memory.
     */
    public Disposable disposable = null;
    public Process process = null;
    public StreamProcessExtractor inThread=null;
    public StreamGobbler errThread=null;


    public DownloadItem(JSONObject jo) {
        super();
        // Sets the inherited viewType to 1 before parsing.
        this.viewType=1;

        fromJson(jo);

    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setSize(String size) {
        this.size = size;

    }

    public String getFiletype() {
        return filetype;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    public String getLocal_thumbnail() {
        return local_thumbnail;
    }

    public void setLocal_thumbnail(String local_thumbnail) {
        this.local_thumbnail = local_thumbnail;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {


        this.percent = percent;
    }


    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void fromJson(JSONObject jo) {
        // A null object leaves every field at its default. A JSONException stops parsing at the
        // failing key: fields read before it keep their parsed values, and later ones keep their
        // previous values.
        if (jo != null) {
            try {
                filepath = jo.isNull("filepath") ? "" : jo.getString("filepath");
                filetype = jo.isNull("media_type") ? "video" : jo.getString("media_type");
                duration = jo.isNull("duration") ? "0" : jo.getString("duration");
                size = jo.isNull("filesize") ? "0" : jo.getString("filesize");
                thumbnail = jo.isNull("thumbnail") ? "" : jo.getString("thumbnail");
                fileStatus = jo.isNull("fileStatus") ? Utils.getApplication().getString(R.string.loading) : jo.getString("fileStatus");
                local_thumbnail = jo.isNull("local_thumbnail") ? "" : jo.getString("local_thumbnail");
                // "-" marks a missing extension, which the block below then takes from the file
                // path.
                ext = jo.isNull("ext") ? "-" : jo.getString("ext");


                // For example, "/x/song.mp3" gives lastIndexOf 6, substring "mp3" and ext "MP3". A
                // path with no dot gives -1, so the whole path becomes the extension.
                if (ext.equals("-") && !filepath.equals("")) {
                    //截取后缀名

                    int i = filepath.lastIndexOf(".");
                    //获取后缀名
                    String str = filepath.substring(i + 1);

                    Utils.printMessage("后缀名是" + str);
                    ext = str.toUpperCase();
                }

                percent = jo.isNull("percent") ? 0 : jo.getInt("percent");
                url = jo.isNull("url") ? "" : jo.getString("url");
                // The title falls back to url, so url must be parsed before this line.
                title = jo.isNull("title") ? url : jo.getString("title");
                // A missing id is replaced with the current time in milliseconds, so parsing the
                // same id-less JSON twice gives two different ids.
                id = jo.isNull("id") ? "" + System.currentTimeMillis() : jo.getString("id");
                jsonFilePath = jo.isNull("json_file_path") ? "" : jo.getString("json_file_path");
                isnew = jo.isNull("isnew") ? false : jo.getBoolean("isnew");
                playlistId = jo.isNull("playlistid") ? "" : jo.getString("playlistid");
                playlistName = jo.isNull("playlistname") ? "" : jo.getString("playlistname");



            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String toJson() {

        JSONObject j = new JSONObject();
        try {

            // The keys match those read in fromJson, so feeding this output back to fromJson
            // restores every saved field. Note that filetype is stored as "media_type" and size as
            // "filesize".
            j.put("filepath", filepath);
            j.put("media_type", filetype);
            j.put("duration", duration);
            j.put("filesize", size);
            j.put("thumbnail", thumbnail);
            j.put("local_thumbnail", local_thumbnail);
            j.put("url", url);
            j.put("title", title);
            j.put("ext", ext);
            j.put("id", id);
            j.put("percent", percent);
            j.put("json_file_path", jsonFilePath);
            j.put("fileStatus", fileStatus);
            j.put("isnew", isnew);
            j.put("playlistid", playlistId);
            j.put("playlistname", playlistName);




        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If a put fails, the JSON holds only the keys written before the failure.
        return j.toString();
    }


    public String getJsonFilePath() {
        return jsonFilePath;
    }

    public void setJsonFilePath(String jsonFilePath) {
        this.jsonFilePath = jsonFilePath;
    }

    public boolean isComplete() {
        // Complete means a file path is set and it is not in the app's temp download folder, where
        // partial files are kept.
        return !TextUtils.isEmpty(this.filepath)&&!this.filepath.contains("/unitube-download/temp/");
    }


    public boolean isMusic() {
        return MediaFormat.isAudio(ext);
    }

    public boolean isVideo() {
        return MediaFormat.isVideo(ext);
    }

    public boolean isInPlayList(){
        // An empty playlist id means the item is not in a playlist.
        return !playlistId.equals("");
    }


    /**
     * Size is in bytes. For example, "5242880" divided by 1048576 gives 5.0, shown as "5.0MB",
     * while "0" gives an empty string. A size that is not numeric makes Float.valueOf throw a
     * NumberFormatException. The result is also stored in fileSizeText.
     */
    public String getFileSizeText() {
        float di = 1024 * 1024;

        float m = Float.valueOf(getSize()) / di;


        DecimalFormat df = new DecimalFormat("0.0");


        fileSizeText = (m == 0) ? "" : df.format(m) + "MB";

        return fileSizeText;

    }
}
