/*
 * Queues and launches media downloads through a youtube-dl based runner, and caps how many run at
 * once. startDownload builds a JSON request from the user's settings or from an item's saved
 * request file. It writes that request to disk and announces the item through ObservableManager,
 * then either parks it until the library update finishes, hands it to the bound service binder, or
 * adds it to a FIFO wait list. startByPython runs a saved request on a new thread, adds the
 * request details to each JSON progress message from the runner and republishes it as a
 * DOWNLOAD_DATA event, and stores the process handles on the item. Stopping an item clears those
 * handles, and every clear pulls waiting items into the freed slots.
 */
package com.zenravex.unitube.tools;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenravex.unitube.R;
import com.zenravex.unitube.data.DownloadItem;
import com.zenravex.unitube.observable.ObservableManager;
import com.yausername.youtubedl_android.StreamGobbler;
import com.yausername.youtubedl_android.StreamProcessExtractor;
import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLRequest;
import com.yausername.youtubedl_android.YoutubeDLResponse;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TinyDownloadManager {
    private static TinyDownloadManager instance;
    /**
     * Holds every subscription made by startByPython so onDestory can dispose them together; under
     * RxJava, anything added after that is disposed at once.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Items that found every slot busy, started oldest first by startWaitingDownload;
     * startAllDownload and stopAllDownload replace it with a new empty list.
     */
    private List<DownloadItem> downloadWaitLists;
    /**
     * Items that arrived before the library was current; the check timer restarts each non-deleted
     * one once it is, and nothing in this class removes entries.
     */
    private List<DownloadItem> initWaitLists = new ArrayList<>();
    /**
     * Must be set through setApplication before any start or stop, because status strings,
     * resources and toasts are read from it.
     */
    private Application application;
    /**
     * Created on the first checkLibraryHandle call; non-null means a poll has already been
     * scheduled.
     */
    private Timer checkTimer = null;
    /**
     * Polls the library update state every second, starting one second after the first call; while
     * the update runs it reports progress through the first non-deleted waiting item, and once
     * done it stops polling and restarts each non-deleted waiting item.
     */
    private void checkLibraryHandle(){
        if(checkTimer == null) {
            checkTimer = new Timer();
            checkTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(LibraryUpdateManager.getInstance().isUpdateLastVersion()){
                        // Cancelling stops further polls; the restarts then pass the library check
                        // in startDownload because the update now reports as finished.
                        checkTimer.cancel();
                        for(int i=0;i<initWaitLists.size();i++){
                            DownloadItem downloadItem = initWaitLists.get(i);
                            if(!downloadItem.isDelete()) {
                                // restart=true keeps a playlist URL from being expanded again as a
                                // new playlist.
                                startDownload(downloadItem.getUrl(), downloadItem, true);
                            }
                        }
                        Utils.printMessage("checkLibraryHandle");
                        return;
                    }
                    for(int i=0;i<initWaitLists.size();i++){
                        DownloadItem downloadItem = initWaitLists.get(i);
                        if(!downloadItem.isDelete()) {
                            int downloadProgress = LibraryUpdateManager.getInstance().getDownloadProgress();
                            JSONObject object = new JSONObject();
                            try {
                                // At 40% progress, for example, the item's status reads
                                // "Initialize...40%".
                                object.put("filestatus", "Initialize..." + downloadProgress + "%");
                                object.put("progress", downloadProgress);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            ObservableManager.getInstance().notify(EventName.DOWNLOAD_DATA, "initLib", object, downloadItem);
                            // Only the first non-deleted item gets the initLib event on each tick.
                            break;
                        }
                    }
                }
            }, 1000, 1000);
        }
    }
    /**
     * Creates the shared instance on first call, with no locking; instances made through the
     * public constructor keep their own separate lists.
     */
    public static TinyDownloadManager getInstance() {
        if (instance == null) {
            instance = new TinyDownloadManager();
        }
        return instance;
    }

    public TinyDownloadManager() {
        downloadWaitLists = new ArrayList<>();
    }

    /**
     * Removes and returns the head of the wait list, or null when it is empty.
     */
    private DownloadItem popWaitTask() {
        if(downloadWaitLists.size() == 0){
            return null;
        }
        return downloadWaitLists.remove(0);
    }

    /**
     * Disposes the item's subscription, interrupts its reader threads, kills the runner process,
     * clears the handles and marks the item as not downloading.
     */
    public void clearDownloadProcess(DownloadItem item) {
        if (item.disposable != null) {
            item.disposable.dispose();
        }
        // The startByPython callback sets all three process handles together, so a non-null
        // process is taken to mean both threads are set.
        if (item.process != null) {
            item.inThread.interrupt();
            item.errThread.interrupt();
            item.process.destroy();
        }
        item.disposable = null;
        item.process = null;
        item.inThread = null;
        item.errThread = null;
        item.setDownload(false);
        // Freeing this slot lets waiting items start; since stopDownload goes through here,
        // stopping one item can start another.
        startWaitingDownload();
    }


    /**
     * Counts the items in Utils.downloadList whose download flag is set; startByPython sets the
     * flag and clearDownloadProcess clears it.
     */
    public int getCurrentDownloadNumber() {
        int num = 0;
        for (int i = 0; i < Utils.downloadList.size(); i++) {
            if (Utils.downloadList.get(i).isDownload()) {
                num++;
            }
        }
        return num;
    }

    /**
     * True once the running count reaches the "limit" setting, which is stored as a string with
     * default "5"; for example, 5 running with limit 5 gives 5 - 5 = 0, which is at the cap, and a
     * non-numeric setting makes Integer.valueOf throw NumberFormatException.
     */
    public boolean isDownloadMax() {
        int currentDownloadNumber = getCurrentDownloadNumber();//正在下载的数量
        SharedPreferences sharedPreferences = Utils.getSettingSharedPreferences();
        int canDownloadNumber = Integer.valueOf(sharedPreferences.getString("limit", "5"));//允许同时下载的数量
        if(currentDownloadNumber - canDownloadNumber >= 0){
            return true;
        }
        return false;
    }
    /**
     * Saves all data, then stops every item (which also empties the wait list), then disposes the
     * subscriptions still held in the composite.
     */
    public void onDestory() {
        Utils.saveAllData();
        stopAllDownload();
        compositeDisposable.dispose();
    }

    public void setApplication(Application application) {
        this.application = application;
    }


    /**
     * Restarts every item in the download list that is not running as a restart, so none of them
     * is treated as a new playlist. Items beyond the limit go back into the fresh wait list.
     */
    public void startAllDownload() {
        // The fresh list drops anything queued earlier, so the restarts below queue each item at
        // most once.
        downloadWaitLists = new ArrayList<>();
        for (int i = 0; i < Utils.downloadList.size(); i++) {
            DownloadItem item = Utils.downloadList.get(i);
            // An item with a live subscription is already running and is left alone.
            if (item.disposable == null) {
                startDownload(item.getUrl(), item,true);
            }
        }
    }

    /**
     * json carries the request details (url, media_type, json_file_path, playlist, fromList) that
     * are merged into every progress message for this item.
     */
    public void startByPython(DownloadItem item,String json_file_path, String json) {
        item.setDownload(true);

        // The request carries no URL; the runner's only command is the path of the saved JSON
        // request file.
        YoutubeDLRequest request = new YoutubeDLRequest("");
        List<String> commands = new ArrayList<>();
        commands.add(json_file_path);
        request.addCommands(commands);

        Observable<YoutubeDLResponse> downloadObservable =
                Observable.fromCallable(
                        () -> YoutubeDL.getInstance().executeForTiny(request, null, (Float aFloat, Long aLong, String s) -> {
                                // Each callback string s is parsed as JSON with a "type" name and
                                // a "msg" object; a string that fails to parse is logged as
                                // "Error:" plus s and is not published.
                                Utils.printMessage(s);
                                try {
                                    JSONObject jsonObject = new JSONObject(json);
                                    JSONObject responseObject = new JSONObject(s);
                                    String type = responseObject.getString("type");
                                    JSONObject msg = responseObject.getJSONObject("msg");
                                    Boolean playlistBoolean = jsonObject.optBoolean("playlist");
                                    Boolean fromListBoolean = jsonObject.optBoolean("fromList");
                                    String getUrl = jsonObject.optString("url");

                                    // Copies the request details into msg so listeners can match
                                    // the event to its item and file; a null title falls back to
                                    // the URL.
                                    msg.put("url",getUrl);
                                    msg.put("media_type",jsonObject.optString("media_type"));
                                    msg.put("json_file_path",jsonObject.optString("json_file_path"));
                                    msg.put("playlist",playlistBoolean);
                                    if(msg.isNull("title")){
                                        msg.put("title",getUrl);
                                    }
                                    // A playlist is identified by the MD5 of its URL, the same id
                                    // startDownload put in its start event.
                                    if (playlistBoolean) {
                                        String str = DigestManager.getInstance().getStringMD5(getUrl);
                                        Utils.printMessage("列表ID：", str);
                                        msg.put("playlistid", str);
                                    }
                                    // An item started from a list carries medl_pname, playlistid
                                    // and playlistTitle in its URL query; these replace the MD5 id
                                    // and set the title to the URL-decoded list title.
                                    if(fromListBoolean){
                                        UrlUtil.UrlEntity listParams = UrlUtil.getInstance().getListParams(getUrl);
                                        if(listParams.params!=null){
                                            String medl_pname = listParams.params.get("medl_pname");
                                            String medl_pid = listParams.params.get("playlistid");
                                            String medl_pTitle = URLDecoder.decode(listParams.params.get("playlistTitle"),"utf-8");
                                            msg.put("playlistname",medl_pname);
                                            msg.put("playlistid",medl_pid);
                                            if (medl_pTitle != null) {
                                                msg.put("title", medl_pTitle);
                                            }
                                        }
                                    }

                                    // type is passed through unchanged as the event name, so
                                    // listeners see the runner's own message kinds.
                                    ObservableManager.getInstance().notify(EventName.DOWNLOAD_DATA, type, msg,item);
                                } catch (JSONException | UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                    Utils.printMessage("Error:"+s);
                                }
                                return Unit.INSTANCE;
                            }, (Process process, StreamProcessExtractor inThread, StreamGobbler errThread) -> {
                                // Stored so clearDownloadProcess can interrupt the stream threads
                                // and destroy the process.
                                item.process = process;
                                item.inThread = inThread;
                                item.errThread = errThread;
                                return Unit.INSTANCE;
                            }));

        // The success result is ignored because all progress arrives through the callback; an
        // error only shows a toast and logs the message.
        Disposable disposable =
                downloadObservable
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                response -> {

                                }, throwable -> {
                                    String msg = throwable.getMessage();
                                    Utils.showToast(application.getString(R.string.opps_error));
                                    Utils.printMessage(msg);
                                }
                        );
        // Kept on the item so clearDownloadProcess can dispose it, and in the composite so
        // onDestory can.
        item.disposable = disposable;
        compositeDisposable.add(disposable);
    }

    /**
     * downloadItem is null for a new download; restart marks a resumed or list-entry item whose
     * URL must not be expanded as a playlist.
     */
    public void startDownload(String url, DownloadItem downloadItem,boolean restart) {
        Log.d("=================",url);
        // Once Utils.getDownloadLimitNumber() reaches 3, an unregistered user gets the
        // DOWNLOAD_LIMIT event instead of a download, and nothing is saved or queued.
        if(Utils.getDownloadLimitNumber()>=3 && !Utils.isRegister()){
            Utils.printMessage("弹出升级框...");
            ObservableManager.getInstance().notify(EventName.DOWNLOAD_LIMIT,"");
            return;
        }
        // Returns silently while the assets are still loading; the item is not queued, so the
        // caller must start it again later.
        if(!Utils.isLoadAsset){
            Utils.printMessage("Library is initializing, please waiting.");
            return;
        }
        if (Configuration.getInstance().isHttpAvailable(url) == false) {
            return;
        }
        // The rewritten URL is the one used in the request file, the events and the limit record.
        if(url.indexOf("bilibili.com")!=-1){
            url = Utils.changeWwwToSecondLevelDomain(url);
        }

        JSONObject requestJsonObject = new JSONObject();
        SharedPreferences sharedPreferences = Utils.getSettingSharedPreferences();

        String defaultStr = application.getResources().getStringArray(R.array.bit_audio)[0];

        String type = sharedPreferences.getString("type", MediaFormat.MP4);//格式类型
        // The format setting picks video or audio, and its lowercase name is also the key of its
        // quality setting, which defaults to "Best".
        String mediaType = MediaFormat.isVideo(type.toLowerCase()) ? "video" : "audio";//下载类型：视频或音频
        String videoQuality = sharedPreferences.getString(type.toLowerCase(), "Best");//码率
        String audioQuality = sharedPreferences.getString(type.toLowerCase(), "Best");//码率
        // Both qualities come from the same key; a stored value equal to the first entry of
        // R.array.bit_audio is sent as "Best".
        if (videoQuality.equals(defaultStr)) {
            videoQuality = "Best";
        }
        if (audioQuality.equals(defaultStr)) {
            audioQuality = "Best";
        }
        String isSaveID3 = sharedPreferences.getBoolean("save_id3", false)?"true":"false";
        String save_path = Utils.getOneTempDownloadDir();
        // An existing item reuses the settings in its own request file, so a resume keeps its
        // format and folder; if parsing fails partway, the fields read before the error stay and
        // the rest keep the current settings.
        if (downloadItem != null) {
            String jsonString = Utils.readDownloadJsonByPath(downloadItem.getJsonFilePath());
            try {
                JSONObject object = new JSONObject(jsonString);
                JSONObject downloader = object.getJSONObject("downloader");
                audioQuality = downloader.getString("audio_quality");
                mediaType = downloader.getString("media_type");
                videoQuality = downloader.getString("video_quality");
                isSaveID3 = downloader.getString("save_id3");
                save_path = downloader.getString("save_path");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            updateItemStatus(downloadItem, application.getString(R.string.loading));
        }
        // Only a fresh request can expand a playlist: a playlist URL started new gives true, and
        // the same URL with restart gives false.
        Boolean playlistBoolean = Configuration.getInstance().isPlayListByUrl(url) && !restart;//不是来自列表则是播放列表

        try {
            requestJsonObject.put("ffmpeg_location", YoutubeDL.getInstance().getFFmpegPath());
            requestJsonObject.put("log_path", Utils.getLogFilesDir());
            JSONObject downloader = new JSONObject();
            downloader.put("audio_quality", audioQuality);
            downloader.put("playlist", playlistBoolean?"true":"false");
            downloader.put("media_type", mediaType);
            downloader.put("curl_path", YoutubeDL.getInstance().getCurlPath());
            downloader.put("quickjs_path", YoutubeDL.getInstance().getQuickJsPath());
            downloader.put("save_path", save_path);
            downloader.put("url", url);
            downloader.put("video_quality", videoQuality);
            downloader.put("device", "android");
            downloader.put("subtitle", "en");
            downloader.put("save_id3", isSaveID3);

            // Extra metadata is added only when DownloadAppend returns some for this URL.
            String metaData = DownloadAppend.getInstance().getMetaDataByUrl(url);
            if(metaData!=null){
                downloader.put("metadata", metaData);
                Utils.printMessage("Download metadata",metaData);
            }

            requestJsonObject.put("downloader", downloader);
            // The converter names the downloader output as its input and save path, and takes the
            // preset file for the lowercase format.
            JSONObject converterObject = new JSONObject();
            converterObject.put("input", "downloader");
            converterObject.put("preset", LibraryUpdateManager.getInstance().getFormatFilePathByType(type.toLowerCase()));
            converterObject.put("save_path", "downloader");
            requestJsonObject.put("converter", converterObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //保存Json到文件中，并返回路径
        File jsonFile = Utils.saveDownloadJsonToLocal(requestJsonObject.toString());

        Utils.printMessage("保存的文件：" + jsonFile.getAbsolutePath());
        Utils.printMessage("保存的内容：" + Utils.readDownloadJsonByPath(jsonFile.getAbsolutePath()));

        //初始化下载内容
        JSONObject defaultObject = new JSONObject();
        try {
            defaultObject.put("title", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reusing the passed item keeps its state and its place in the download list; a new item
        // starts with the URL as its title.
        DownloadItem item = null;
        if (downloadItem != null) {
            item = downloadItem;
        } else {
            item = new DownloadItem(defaultObject);
        }

        String playlistid = "";
        try {
            JSONObject downloadObject = new JSONObject();
            downloadObject.put("url", url);
            downloadObject.put("media_type", mediaType);
            downloadObject.put("json_file_path", jsonFile.getAbsolutePath());
            downloadObject.put("playlist", playlistBoolean);
            if (playlistBoolean) {
                playlistid = DigestManager.getInstance().getStringMD5(url);
                downloadObject.put("playlistid", playlistid);
            }
            // A restarted list entry takes its list name, id and decoded title from its URL query,
            // and that id is also used for the limit record below.
            if(restart){
                UrlUtil.UrlEntity listParams = UrlUtil.getInstance().getListParams(url);
                if(listParams.params!=null){
                    String medl_pname = listParams.params.get("medl_pname");
                    playlistid = listParams.params.get("playlistid");
                    String medl_pTitle = URLDecoder.decode(listParams.params.get("playlistTitle"),"utf-8");
                    downloadObject.put("playlistname",medl_pname);
                    downloadObject.put("playlistid",playlistid);
                    downloadObject.put("title",medl_pTitle);
                }
            }
            // A playlist request itself is not added to the download list; only single items are.
            if(!playlistBoolean) {
                Utils.addToDownlist(item);
            }

            // The start event is sent before the library and slot checks, so even an item that
            // ends up deferred or queued is announced.
            ObservableManager.getInstance().notify(EventName.DOWNLOAD_DATA, "start", downloadObject, item);
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // While the library is not current, the item is parked in initWaitLists at most once and
        // the check timer restarts it later.
        if(LibraryUpdateManager.getInstance().isUpdateLastVersion() == false){
            checkLibraryHandle();
            if(initWaitLists.indexOf(item)==-1) {
                initWaitLists.add(item);
            }
            return;
        }
        //判断同时下载数量
        if (isDownloadMax() == false) {
            //判断是否可以下载，且后台服务已绑定
            if(Tools.isCanDownload()==false || Utils.getBinder() == null){
                // Without download permission or a bound service, the item is paused at once,
                // which also runs clearDownloadProcess and may start other waiting items.
                stopDownload(item);
                return;
            }
            //放在后台下载
            JSONObject getObject = new JSONObject();
            // This detail string, with fromList set to restart, is what the service receives along
            // with the request file path.
            try {
                getObject.put("url", url);
                getObject.put("media_type", mediaType);
                getObject.put("json_file_path", jsonFile.getAbsolutePath());
                getObject.put("playlist", playlistBoolean);
                getObject.put("fromList",restart);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (Utils.getBinder() != null) {
                Utils.getBinder().download(item, jsonFile.getAbsolutePath(), getObject.toString());
            }
            //写入限制条数记录
            String readDownloadLimitJson = Utils.readDownloadLimitJson();
            // Each download handed to the service is recorded in the limit file, as "playlist:"
            // plus the id when a playlist id is known, or else as the URL.
            try {
                JSONArray limitArray = new JSONArray(readDownloadLimitJson);
                if(playlistid.isEmpty()==false){
                    url = "playlist:"+playlistid;
                }
                // Oldest entries are trimmed to 1000 before the new one is appended, so the file
                // holds at most 1001; for example, 1005 entries lose 5 and then the append makes
                // 1001.
                if(limitArray.length()>1000){
                    int offsets = limitArray.length() - 1000;
                    for(int i=0;i<offsets;i++){
                        limitArray.remove(0);
                    }
                }
                limitArray.put(url);
                Utils.saveDownloadLimitToLocal(limitArray.toString());
            } catch (JSONException e) {
                // A limit file that fails to parse throws RuntimeException here, after the
                // download has already been handed to the service.
                throw new RuntimeException(e);
            }
        }else{
            //等待队列
            if(downloadWaitLists.indexOf(item)==-1) {
                // The index check keeps an item from being queued twice.
                downloadWaitLists.add(item);
            }
        }
    }
    /**
     * Starts waiting items into free slots, oldest first; for example, limit 5 with 3 running and
     * 4 waiting starts 2 and leaves 2 queued.
     */
    public void startWaitingDownload(){
        int currentDownloadNumber = getCurrentDownloadNumber();
        if(downloadWaitLists.size() > 0){
            SharedPreferences sharedPreferences = Utils.getSettingSharedPreferences();
            int canDownloadNumber = Integer.valueOf(sharedPreferences.getString("limit", "5"));
            int number = canDownloadNumber - currentDownloadNumber;
            if(number>0){
                int size = downloadWaitLists.size();
                for(int i=0;i<size;i++){
                    // The loop runs at most as many times as the starting queue size and stops
                    // early once the free slots are used.
                    if(number==0){
                        break;
                    }
                    DownloadItem item = popWaitTask();
                    // popWaitTask already removed this entry; this call also drops any other
                    // occurrence of the same item.
                    downloadWaitLists.remove(item);
                    // An item that is no longer in Utils.downloadList is dropped without using a
                    // slot.
                    if(Utils.downloadList.indexOf(item)!=-1) {
                        number--;
                        startDownload(item.getUrl(), item, true);
                    }
                }
            }
        }
    }

    /**
     * Empties the wait list first, so the startWaitingDownload run inside each stopDownload has
     * nothing to start.
     */
    public void stopAllDownload() {
        downloadWaitLists = new ArrayList<>();
        for (int i = 0; i < Utils.downloadList.size(); i++) {
            DownloadItem item = Utils.downloadList.get(i);
            stopDownload(item);
        }
    }

    public void stopDownload(DownloadItem item) {
        clearDownloadProcess(item);
        // The status becomes the percent followed by the pause text; for example, 42 gives "42% "
        // plus R.string.pause.
        updateItemStatus(item, item.getPercent() + "% " + application.getString(R.string.pause));
        // Saves the list, then pushes the paused item to the bound service if there is one.
        Utils.saveDownListToLocal();
        if (Utils.getBinder() != null) {
            Utils.getBinder().updateProgress(item);
        }
    }

    /**
     * Sets the status text and publishes the item as an update-status event on DOWNLOAD_FRAGMENT.
     */
    public void updateItemStatus(DownloadItem item, String status) {
        item.setFileStatus(status);
        ObservableManager.getInstance().notify(EventName.DOWNLOAD_FRAGMENT, "update-status", item);
    }
}
