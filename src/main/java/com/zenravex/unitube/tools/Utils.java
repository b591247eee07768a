/*
 * Static helpers and shared state for the app: in-memory lists of download items, finished files,
 * bookmarked site icons and playlists, plus the application, service binder, handler and list
 * adapters that other screens read. The read*FromLocal methods rebuild those lists from JSON kept
 * in shared preferences, and saveAllData with the other save* methods write them back, skipping
 * items marked deleted. deleteByItem ties these together: it drops an item from the lists, stops
 * its download, removes files, notifies observers and persists. setApplication must run before
 * almost anything else here, because most methods dereference the stored application. Other
 * helpers cover file naming, clipboard, keyboard, sorting, searching, formatting, language
 * switching and process restart.
 */
package com.zenravex.unitube.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.hjq.language.MultiLanguages;
import com.zenravex.unitube.R;
import com.zenravex.unitube.data.DataModel;
import com.zenravex.unitube.data.DownloadItem;
import com.zenravex.unitube.data.PlaylistItem;
import com.zenravex.unitube.data.WebIconInfo;
import com.zenravex.unitube.fragments.VideoRecyclerViewAdapter;
import com.zenravex.unitube.interfaces.Function;
import com.zenravex.unitube.observable.ObservableManager;
import com.zenravex.unitube.service.DownloadService;
import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {


    /**
     * Shared download queue. The read methods assign a fresh list to this and the sibling fields,
     * so any reference held from before a read no longer tracks the field.
     */
    public static List<DownloadItem> downloadList = new ArrayList<>();
    /**
     * Finished or recorded files; filled by readFileListFromLocal and saved under the "files"
     * preference key.
     */
    public static List<DownloadItem> fileListList = new ArrayList<>();
    /**
     * Bookmarked site icons saved under "icon_web"; readIconFromLocal tags each entry with
     * WebIconInfo.TYPE_OTHER.
     */
    public static List<WebIconInfo> iconListList = new ArrayList<>();
    /**
     * Popular site icons saved under "icon_hot_web"; readIconFromLocal tags each entry with
     * WebIconInfo.TYPE_HOT.
     */
    public static List<WebIconInfo> hotListList = new ArrayList<>();
    public static List<PlaylistItem> playlistItemList = new ArrayList<>();
    /**
     * Current contextual action mode, if any; hideActionMode finishes it and resets it to null so
     * a later call does nothing.
     */
    public static ActionMode actionMode = null;

    /**
     * Set once through setApplication; every preference, file-directory, toast and system-service
     * helper below goes through it and fails with a null dereference if it was never set.
     */
    private static Application application;
    /**
     * Download service binder; stays null until setBinder, which is why deleteByItem and
     * checkAutoDownload test it first.
     */
    private static DownloadService.DownloadBinder binder;
    /**
     * Set to true by initDLAndFFmpeg once library setup has run; checkAutoDownload will not start
     * downloads before then.
     */
    public static boolean isLoadAsset = false;
    public static boolean isActiveByShare = false;
    private static Handler downloadHandler;
    private static VideoRecyclerViewAdapter fileRecycleViewAdapter, videoRecyclerViewAdapter;
    /**
     * Latches after the first successful auto-start so checkAutoDownload starts all downloads at
     * most once per process.
     */
    public static boolean isAutoDownloadStart = false;

    /**
     * Wraps the file in a content URI whose authority is the package name plus ".fileprovider",
     * which has to match the provider declared for the app; a path outside the provider's
     * configured roots throws, and that exception is swallowed after its stack trace is printed,
     * so nothing is shared.
     */
    public static void ShareFile(Context context, String path, String filetype) {
        Intent share = new Intent();

        share.setAction(Intent.ACTION_SEND);
        File file = new File(path);
        try {
            Uri fileUri = FileProvider.getUriForFile(getApplication().getApplicationContext(), getApplication().getPackageName() + ".fileprovider", file);
            // NEW_TASK lets the chooser start even when the passed context is not an activity.
            share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            share.putExtra(Intent.EXTRA_STREAM, fileUri);
            share.setType(filetype);
            context.startActivity(Intent.createChooser(share, getApplication().getResources().getString(R.string.share)));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加downloadItem到列表中，先查找是否已经存在，如果存在则返回false，否则添加到列表；
     *
     * @param downloadItem
     * @return
     */
    public static boolean addToDownlist(DownloadItem downloadItem) {
        // Linear search on id: an item whose id is already queued is rejected and false is
        // returned, so reloading or re-adding never duplicates an entry.
        for (int i = 0; i < downloadList.size(); i++) {
            DownloadItem item = downloadList.get(i);
            if (item.getId().equals(downloadItem.getId())) {
                return false;
            }
        }
        return downloadList.add(downloadItem);
    }

    /**
     * Appends with no duplicate check and returns false whatever the outcome, so callers cannot
     * use the return value to tell whether the item was added.
     */
    public static boolean addToFileList(DownloadItem downloadItem) {
        fileListList.add(downloadItem);
        return false;
    }

    public static boolean addToPlaylist(PlaylistItem playlistItem) {
        return playlistItemList.add(playlistItem);
    }

    /**
     * Reads the "language" setting; an empty value leaves the locale untouched and skips the
     * restart. A recognised label maps to its locale, and any other non-empty label clears the
     * override so the app follows the system language.
     */
    public static void changeLanguage(Boolean restartActivity) {
        SharedPreferences settingSharedPreferences = Utils.getSettingSharedPreferences();
        String language = settingSharedPreferences.getString("language", "");
        if (!language.equals("")) {
            switch (language) {
                case "English":
                    MultiLanguages.setAppLanguage(application, Locale.ENGLISH);
                    break;
                case "Español":
                    MultiLanguages.setAppLanguage(application, new Locale("es"));
                    break;
                case "Fran\u00e7ais":
                    MultiLanguages.setAppLanguage(application, new Locale("fr"));
                    break;
                case "Italiano":
                    MultiLanguages.setAppLanguage(application, new Locale("it"));
                    break;
                case "Portugu\u00eas":
                    MultiLanguages.setAppLanguage(application, new Locale("pt"));
                    break;
                case "Deutsch":
                    MultiLanguages.setAppLanguage(application, new Locale("de"));
                    break;
                case "\u65e5本語":
                    MultiLanguages.setAppLanguage(application, new Locale("ja"));
                    break;
                case "\u7b80体中文":
                    MultiLanguages.setAppLanguage(application, Locale.SIMPLIFIED_CHINESE);
                    break;
                case "\u7e41體中文":
                    MultiLanguages.setAppLanguage(application, Locale.TRADITIONAL_CHINESE);
                    break;
                default:
                    MultiLanguages.clearAppLanguage(application);
                    break;
            }
            // The restart happens only when a language was stored, so a new locale takes effect in
            // freshly created activities.
            if (restartActivity) {
                try {
                    Utils.restartByActivityManager(application);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The color argument is a color resource id and is resolved through the application resources.
     * mutate() gives each icon its own drawable state, so the tint does not leak onto other users
     * of the same drawable.
     */
    public static void changeMenuItemColor(Menu menu, int color) {
        for (int groupId = 0; groupId < menu.size(); groupId++) {
            Drawable drawable = menu.getItem(groupId).getIcon();
            if (drawable != null) {
                drawable.mutate();
                drawable.setColorFilter(getApplication().getResources().getColor(color), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * 实现将给出url的主机名的第一段替换为www
     *
     * @return
     */
    public static String changeWwwToSecondLevelDomain(String url) {
        URL url1;
        try {
            url1 = new URL(url);
            String host = url1.getHost();
            // The host string is used as the regex for replaceFirst, so the first place in the URL
            // that matches it is rewritten, normally the host itself.
            return url.replaceFirst(host, host.replaceFirst("^[^.]+\\.", "www."));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Starts every download only when all of these hold: the "autodownload" setting (true by
     * default), Tools.isCanDownload, no earlier auto-start, a bound service and finished library
     * setup. Call it again once the binder or the setup arrives.
     */
    public static void checkAutoDownload() {
        SharedPreferences settingSharedPreferences = getSettingSharedPreferences();
        Boolean isAutoDonwload = settingSharedPreferences.getBoolean("autodownload", true);
        Boolean canDownload = Tools.isCanDownload();
        if (isAutoDonwload && canDownload && !isAutoDownloadStart && getBinder() != null && isLoadAsset) {
            TinyDownloadManager.getInstance().startAllDownload();
            isAutoDownloadStart = true;
        }
    }

    /**
     * 检查文件是否可用，如果可用则直接返回文件的路径名，并且文件名有可能添加了(n)
     *
     * @param path
     * @return 当目标文件不存在时返回文件路径，否则返回带(n)的文件路径
     */
    public static String checkFilePathAvailable(String path) {
        // Passes the bare file name taken after the last '/' so every numbered candidate is built
        // from the original name, not from an earlier numbered one.
        return checkPathPrivate(path, path.substring(path.lastIndexOf("/") + 1), 1);
    }

    /**
     * Recursive probe. If "/d/video.mp4" exists it tries "/d/video(1).mp4", then "/d/video(2).mp4"
     * built from the original name, and so on until a path is free. A name without a dot gets the
     * suffix at the end, as in "readme(1)".
     */
    private static String checkPathPrivate(String path, String fileName, int index) {
        File file = new File(path);
        if (file.exists()) {
            int lastIndex1 = path.lastIndexOf("/");
            // The last dot marks the extension, so "a.b.mp4" becomes "a.b(1).mp4".
            int lastIndex2 = fileName.lastIndexOf(".") < 0 ? fileName.length() : fileName.lastIndexOf(".");
            String substring = fileName.substring(0, lastIndex2) + "(" + index + ")" + fileName.substring(lastIndex2);
            return checkPathPrivate(path.substring(0, lastIndex1 + 1) + substring, fileName, index + 1);
        } else {
            return path;
        }
    }

    /**
     * 将文件复制到特定文件夹
     *
     * @param oldPathSrc
     * @param fileName
     */
    public static boolean copyFile(String oldPathSrc, String fileName) {

        // Returns false only when the source is missing, is not a regular file, is unreadable, or
        // setup throws. A true result means CopyFileTask was given both files and says nothing
        // about how the copy itself ended.
        try {
            File oldFile = new File(oldPathSrc);
            if (!oldFile.exists()) {
                Log.e("--Method--", "copyFile:  oldFile not exist.");
                return false;
            } else if (!oldFile.isFile()) {
                Log.e("--Method--", "copyFile:  oldFile not file.");
                return false;
            } else if (!oldFile.canRead()) {
                Log.e("--Method--", "copyFile:  oldFile cannot read.");
                return false;
            }
            // The second parameter is used as the full destination path, not as a bare name.
            File newFile = new File(fileName);
            CopyFileTask copyFileTask = new CopyFileTask();
            copyFileTask.execute(oldFile, newFile);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 复制链接到剪切板
     *
     * @param text
     */
    public static void copyToClipboard(String text) {
        // Stores the text as a plain-text clip labelled "copy" and confirms with a fixed English
        // toast, so showToast also needs the application to be set.
        ClipboardManager cmb = (ClipboardManager) getApplication().getSystemService(getApplication().CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("copy", text);
        cmb.setPrimaryClip(clipData);
        showToast("Text copied to clipboard");
    }

    /**
     * Keeps only the newest 100 log files. With 130 files the excess is 30, so the 30 oldest after
     * sorting are queued for DeleteFileTask. The return value is always false.
     */
    public static Boolean deleleLogFilesByLimit() {
        String filesDir = getLogFilesDir();
        File parentFile = new File(filesDir);
        Utils.printMessage("unitube:clear logs");
        if (parentFile.exists()) {
            File[] files = parentFile.listFiles();
            // 按修改时间从旧到新，先删最旧的
            Arrays.sort(files, new Comparator<File>() {
                // Ascending by last-modified time, so the oldest files come first and are the ones
                // taken for deletion.
                @Override
                public int compare(File f1, File f0) {
                    return Long.compare(f1.lastModified(), f0.lastModified());
                }
            });
            // Negative excess is clamped to zero, and the collecting loop below breaks at once
            // when there is nothing over the limit.
            int limit = files.length - 100;
            int start = limit > 0 ? limit : 0;
            List<File> list = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (start <= 0) {
                    break;
                }
                // Only files that still exist count toward the excess; one already gone does not
                // use up a deletion slot.
                if (file.exists()) {
                    list.add(file);
                    start--;
                }
            }
            for (int i = 0; i < list.size(); i++) {
                File file = list.get(i);
                if (file.exists() && file.isFile()) {
                    DeleteFileTask deleteFileTask = new DeleteFileTask();
                    deleteFileTask.execute(file);
                }
            }
        }
        return false;
    }

    /**
     * 删除文件夹中所有文件
     *
     * @param parent
     */
    public static void deleteAllFiles(File parent) {
        // Removes the contents depth-first, deleting children before their directory because a
        // non-empty directory cannot be deleted. The parent directory itself is kept, and a null
        // listing means it has nothing to visit.
        File[] files = parent.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteAllFiles(file);
                    try {
                        file.delete();
                    } catch (Exception e) {
                    }
                } else {
                    if (file.exists()) {
                        deleteAllFiles(file);
                        try {
                            file.delete();
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }
    }


    /**
     * 通过dataModel移除对象
     */
    public static void deleteByItem(DataModel dataModel) {
        // The delete flag is set first, so even if the item stays in a list the save methods leave
        // it out.
        dataModel.setDelete(true);
        // Type 1 is a single download item: drop it from both lists, stop it in the bound service
        // (when present) and in TinyDownloadManager, then delete its file.
        if (dataModel.getType() == 1) {
            DownloadItem item = (DownloadItem) dataModel;
            Utils.removeFromDownloadList(item);
            Utils.removeFromFileList(item);
            if (Utils.getBinder() != null) {
                getBinder().stopDownload(item);
            }
            TinyDownloadManager.getInstance().stopDownload(item);
            String filepath = item.getFilepath();
            File file = new File(filepath);
            if (file.exists()) {
                DeleteFileTask deleteFileTask = new DeleteFileTask();
                deleteFileTask.execute(file);
            }

            // An item with a non-empty playlist id is also taken out of its playlist, after which
            // any playlist left with no entries and no download items is removed.
            if (item.getPlaylistId().length() > 0) {
                PlaylistItem playlistById = getPlaylistById(item.getPlaylistId());
                if (playlistById != null) {
                    playlistById.deleteFileByItem(item);
                }

                DataModelManager instance = DataModelManager.getInstance();

                for (int i = 0; i < Utils.playlistItemList.size(); i++) {
                    PlaylistItem list = Utils.playlistItemList.get(i);
                    List<DownloadItem> downloadItems = instance.getDownloadItemByListId(list.getId());
                    if (list.getList().size() == 0 && downloadItems.size() == 0) {
                        Utils.removeFromPlaylist(list);
                        // Steps the index back after a removal so the element that shifted into
                        // this slot is still checked.
                        i--;
                        String filePath = list.getFilePath();
                        if (filePath != null) {
                            File pfile = new File(filePath);
                            if (pfile.exists()) {
                                DeleteFileTask deleteFileTask1 = new DeleteFileTask();
                                deleteFileTask1.execute(pfile);
                            }
                        }
                    }
                }
            }
        } else if (dataModel.getType() == 3) {
            DataModelManager.getInstance().deleteDownloadByItem((PlaylistItem) dataModel);
        } else {
            DataModelManager.getInstance().deleteListByItem((PlaylistItem) dataModel);
        }

        // Observers are told about the deletion before everything is written back with
        // saveAllData.
        ObservableManager.getInstance().notify(EventName.SEND_TO_ACTIVITY, "delete", dataModel);
        saveAllData();
    }

    /**
     * 删除限制的url，内部逻辑是先读取，如果还有则删除掉
     *
     * @param url
     */
    public static void deleteLimitUrl(String url) {
        String readDownloadLimitJson = Utils.readDownloadLimitJson();
        if (readDownloadLimitJson == null) {
            return;
        }
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(readDownloadLimitJson);
            for (int i = jsonArray.length() - 1; i >= 0; i--) {
                // The cast assumes every stored element is a string, which
                // saveDownloadLimitToLocal's callers supply.
                if (url.equals((String) jsonArray.get(i))) {
                    jsonArray.remove(i);
                }
            }
            Utils.saveDownloadLimitToLocal(jsonArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 过滤字符串中的转义符等
     *
     * @param title
     * @return
     */
    public static String encoding(String title) {
        StringBuilder sb = new StringBuilder();
        if (title == null) {
            return "";
        }
        if (title != null) {
            title = title.trim();
            for (int i = 0; i < title.length(); i++) {
                Character c = title.charAt(i);
                switch (c) {
                    case '"':
                    case '-':
                    case '/':
                    case '\\':
                    case '*':
                    case '%':
                    case '\'':
                    case '+':
                    case '<':
                    case '>':
                    case '=':
                    case '|':
                        sb.append("_");
                        break;
                    case ':':
                        sb.append("：");
                        break;
                    case '?':
                        sb.append("？");
                        break;
                    default:
                        sb.append(c);
                        break;
                }
            }
        }
        return sb.toString();
    }

    /**
     * 查询下载项通过url匹配，如果存在则返回，否则返回null。
     *
     * @param url
     * @return
     */
    public static DownloadItem findDownloadItemByUrl(String url) {
        // Returns the first queued item whose URL equals the argument exactly, or null;
        // findFileItemByUrl does the same over the finished files.
        DownloadItem downloadItem;
        for (int i = 0; i < downloadList.size(); i++) {
            downloadItem = downloadList.get(i);
            if (downloadItem.getUrl().equals(url)) {
                return downloadItem;
            }
        }
        return null;
    }

    public static DownloadItem findFileItemByUrl(String url) {
        DownloadItem fileItem;
        for (int i = 0; i < fileListList.size(); i++) {
            fileItem = fileListList.get(i);
            if (fileItem.getUrl().equals(url)) {
                return fileItem;
            }
        }
        return null;
    }

    /**
     * Turns a seconds string into hh:mm:ss with fractions dropped. "3725.9" gives 1 hour, 125.9/60
     * = 2 minutes and 5 seconds, so "01:02:05". Unparseable, zero or negative input gives the
     * shorter "00:00".
     */
    public static String formatSeconds(String seconds) {
        Float seconds_cal = 0.0f;
        String second = "00:00";
        try {
            seconds_cal = Float.parseFloat(seconds);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (seconds_cal <= 0) {
            return second;
        }

        int hour = (int) Math.floor(seconds_cal / 3600);
        int minute = (int) (seconds_cal % 3600 / 60);
        int seconds2 = (int) (seconds_cal % 60);


        second = String.format("%02d:%02d:%02d", hour, minute, seconds2);

        return second;
    }

    public static Application getApplication() {
        return application;
    }

    public static DownloadService.DownloadBinder getBinder() {
        return binder;
    }

    /**
     * Reads the clipboard on the UI thread and passes its first item's text to the callback. An
     * empty clipboard skips the callback entirely, while an item with no text gives "".
     */
    public static void getClipboardContent(Activity activity, Function function) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //获取剪贴板管理器：
                ClipboardManager cm;
                ClipData clipdata;
                CharSequence charSequence;
                String content = "";
                cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // 剪贴板不为空时
                if ((clipdata = cm.getPrimaryClip()) != null && clipdata.getItemCount() > 0) {
                    charSequence = clipdata.getItemAt(0).getText();
                    // 剪贴板的内容转化为string
                    if (charSequence != null)
                        content = charSequence.toString();
                    else
                        content = "";
                    function.function(content);
                }
            }
        });
    }

    /**
     * 提取文本中的第一个url
     *
     * @param text
     * @return
     */
    public static String getCompleteUrl(String text) {
        // Returns the first http, https or ftp URL with a domain or dotted IPv4 host and an
        // optional port and path.
        Pattern pattern = Pattern.compile("((http|ftp|https)://)(([a-zA-Z0-9\\._-]+\\.[a-zA-Z]{2,6})|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,4})*(/[a-zA-Z0-9\\&%_\\./-~-]*)?", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        // find's result is ignored: when nothing matched, group() throws IllegalStateException,
        // which the catch turns into an empty string.
        matcher.find();
        try {
            return matcher.group();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 提取文本中所有的url
     *
     * @param text
     * @return
     */
    public static List<String> getCompleteUrls(String text) {
        Pattern pattern = Pattern.compile("(https?|ftp|file)://[-A-Za-z0-9+&@#/%?=~_|!:,.;]+[-A-Za-z0-9+&@#/%=~_|]");
        Matcher matcher = pattern.matcher(text);

        List<String> matches = new ArrayList<>();
        while (matcher.find()) {
            matches.add(matcher.group());
        }
        return matches;
    }

    /**
     * 获取剪贴板内容
     *
     * @return
     */
    public static String getCopyFromClipboard() {
        // Synchronous counterpart of getClipboardContent: it uses the application context and
        // returns "" when there is no clip, no item or no text.
        ClipboardManager systemService = (ClipboardManager) getApplication().getSystemService(getApplication().CLIPBOARD_SERVICE);
        ClipData primaryClip = systemService.getPrimaryClip();
        if (primaryClip == null || primaryClip.getItemCount() == 0) return "";
        ClipData.Item primaryClipItem = primaryClip.getItemAt(0);
        CharSequence clipboard = primaryClipItem.getText();
        return clipboard == null ? "" : clipboard.toString();
    }

    public static Handler getDownloadHandler() {
        return downloadHandler;
    }

    /**
     * Counts distinct URLs in the stored limit list, so duplicates add nothing. A missing file
     * reads as "[]" and gives 0, and malformed JSON keeps whatever was counted before the error.
     */
    public static int getDownloadLimitNumber() {
        int number = 0;
        String readDownloadLimitJson = Utils.readDownloadLimitJson();
        Set<String> set = new HashSet<>();
        String url;
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(readDownloadLimitJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                url = jsonArray.getString(i);
                if (!set.contains(url)) {
                    set.add(url);
                    number++;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return number;
    }

    /**
     * Builds "<storage>/Unitube" or "<storage>/Unitube/<path>", taking the root from the "storage"
     * setting with a fixed default, and creates the directories when missing. An empty path means
     * the base folder.
     */
    public static File getDownloadLocation(String path) {
        SharedPreferences sp = Utils.getSettingSharedPreferences();
        String defaultLocation = sp.getString("storage", "/storage/emulated/0");

        String dirPath = "Unitube";
        if (!path.equals("")) {
            dirPath += "/" + path;
        }
        File dir = new File(defaultLocation, dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static String getLogFilesDir() {
        // Log folder under external storage; created when absent, and the path is returned even if
        // creation failed.
        File logFile = new File(Environment.getExternalStorageDirectory().toString(), "/Unitube/logs");
        if (!logFile.exists()) {
            logFile.mkdirs();
        }
        return logFile.getAbsolutePath();
    }

    /**
     * Makes a new folder filesDir/unitube-download/temp/<current millis>. The first level uses
     * mkdir and the rest mkdirs, so the intermediate "temp" folder is created too; two calls in
     * the same millisecond get the same folder.
     */
    public static String getOneTempDownloadDir() {
        File tempDow = new File(application.getFilesDir(), "unitube-download");
        if (!tempDow.exists()) {
            tempDow.mkdir();
        }
        File temp = new File(tempDow, "temp");
        File realTemp = new File(temp, System.currentTimeMillis() + "");
        if (!realTemp.exists()) {
            realTemp.mkdirs();
        }
        return realTemp.getAbsolutePath();
    }

    /**
     * Linear lookup by exact id; null when no playlist matches.
     */
    public static PlaylistItem getPlaylistById(String id) {
        for (int i = 0; i < playlistItemList.size(); i++) {
            PlaylistItem item = playlistItemList.get(i);
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * 获取一个随机颜色
     *
     * @return
     */
    public static int getRandColor() {
        // Each channel is 0 to 255 in hex, padded to two digits (10 becomes "A", then "0A") so the
        // string is always "#RRGGBB", which parseColor reads as a fully opaque color.
        Random random = new Random();
        String r, g, b;
        r = Integer.toHexString(random.nextInt(256)).toUpperCase();
        g = Integer.toHexString(random.nextInt(256)).toUpperCase();
        b = Integer.toHexString(random.nextInt(256)).toUpperCase();

        r = r.length() == 1 ? "0" + r : r;
        g = g.length() == 1 ? "0" + g : g;
        b = b.length() == 1 ? "0" + b : b;

        return Color.parseColor("#" + r + g + b);
    }


    /**
     * Radius is half the shorter side, so a square bitmap comes out as a circle and a 200x100 one
     * as a pill with radius 50. The shader paints the source pixels inside the rounded rect, and
     * the area outside it stays transparent in the ARGB_8888 output.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int radius = Math.min(w, h) / 2;

        // 创建一个BitmapShader，使用原始位图进行填充
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);

        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        RectF rectF = new RectF(0, 0, w, h);

        // 在画布上绘制圆角位图
        canvas.drawRoundRect(rectF, radius, radius, paint);

        return output;
    }

    /**
     * Case-insensitive substring match on each item's title. Pattern.quote makes regex symbols in
     * the query literal, an empty query matches every item, and every element must be a DataModel
     * for the cast.
     */
    public static List<DataModel> getSearchByName(List dataList, String query) {
        List<DataModel> resultList = new ArrayList<>();
        Pattern pattern = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE);
        for (int i = 0; i < dataList.size(); i++) {
            DataModel item = (DataModel) dataList.get(i);
            Matcher matcher = pattern.matcher(item.getTitle());
            boolean find = matcher.find();
            if (find) {
                resultList.add(item);
            }
        }
        return resultList;
    }

    /**
     * 获取设置数据库
     *
     * @return
     */
    public static SharedPreferences getSettingSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getApplication());
    }

    public static SharedPreferences getSharedPreferences(String name) {
        return application.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Filters a new list by kind ("VIDEO", "MUSIC"/"AUDIO", "ALL"; any other kind gives an empty
     * list) and then sorts it by basis. A sort value of 0 gives ascending order and any other
     * value descending. An unknown basis keeps the input order.
     */
    public static List<DownloadItem> getSortListByType(List<DownloadItem> dataList, String kind, String basis, int sort) {
        List<DownloadItem> itemList = new ArrayList<>();
        switch (kind) {
            case "VIDEO":
                for (int i = 0; i < dataList.size(); i++) {
                    DownloadItem item = dataList.get(i);
                    if (item.isVideo()) {
                        itemList.add(item);
                    }
                }
                break;

            case "MUSIC":
            case "AUDIO":
                for (int i = 0; i < dataList.size(); i++) {
                    DownloadItem item = dataList.get(i);
                    if (item.isMusic()) {
                        itemList.add(item);
                    }
                }
                break;

            case "ALL":
                for (int i = 0; i < dataList.size(); i++) {
                    itemList.add(dataList.get(i));
                }
                break;
        }
        switch (basis) {
            case "Title":
                Collections.sort(itemList, new Comparator<DownloadItem>() {
                    @Override
                    public int compare(DownloadItem t1, DownloadItem t0) {
                        // Collator compares titles by the current locale's rules rather than by
                        // raw character codes.
                        Collator cmp = Collator.getInstance();
                        int i = cmp.compare(t1.getTitle(), t0.getTitle());
                        return sort == 0 ? i : -i;
                    }
                });
                break;
            case "Size":
                Collections.sort(itemList, new Comparator<DownloadItem>() {
                    @Override
                    public int compare(DownloadItem t1, DownloadItem t0) {
                        // Sizes are parsed and floored before comparing, so 10.7 and 10.2 count as
                        // equal; the sign of the difference decides the order.
                        Double size1 = Math.floor(Double.valueOf(t1.getSize()));
                        Double size0 = Math.floor(Double.valueOf(t0.getSize()));
                        Double i = size1 - size0;
                        Long ilong = i.longValue();
                        return Long.signum(sort == 0 ? ilong : -ilong);
                    }
                });
                break;

            case "Duration":
                Collections.sort(itemList, new Comparator<DownloadItem>() {
                    @Override
                    public int compare(DownloadItem t1, DownloadItem t0) {
                        Utils.printMessage(t1.getDuration() + "|" + t0.getDuration());
                        // Durations are parsed and floored and the difference is used directly as
                        // the result, with descending order negating it.
                        Double size1 = Math.floor(Double.valueOf(t1.getDuration()));
                        Double size0 = Math.floor(Double.valueOf(t0.getDuration()));
                        Double i = size1 - size0;
                        Utils.printMessage(size1 + "|" + size0 + "|" + i.longValue());
                        Long ilong = i.longValue();
                        return Long.valueOf(sort == 0 ? ilong : -ilong).intValue();

                    }
                });
                break;
            case "Date Added":
                Collections.sort(itemList, new Comparator<DownloadItem>() {
                    @Override
                    public int compare(DownloadItem t1, DownloadItem t0) {
                        // Ids are parsed as longs and stand for the time an item was added, so
                        // they must be numeric for this basis.
                        int i = Long.valueOf(t1.getId()).compareTo(Long.valueOf(t0.getId()));
                        return sort == 0 ? i : -i;
                    }
                });
                break;
            case "Type":
                Collections.sort(itemList, new Comparator<DownloadItem>() {
                    @Override
                    public int compare(DownloadItem t1, DownloadItem t0) {
                        int i;
                        if (t1.getFiletype().equals(t0.getFiletype())) {
                            i = 0;
                        } else {
                            i = t1.getFiletype().compareTo(t0.getFiletype());
                        }
                        return sort == 0 ? i : -i;
                    }
                });
                break;
        }
        return itemList;
    }

    /**
     * Reads a string from the preference file that also holds the saved lists, with "" when the
     * key is absent; saveUserSettings writes the same file.
     */
    public static String getUsetSettings(String key) {
        SharedPreferences sharedPreferences = application.getSharedPreferences(Constans.SAVA_DATA_KEY, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, "");
    }

    /**
     * Adapters are registered by setVideoRecyclerViewAdapter under "downlist" or "files"; any
     * other key falls back to the download-list adapter.
     */
    public static VideoRecyclerViewAdapter getVideoRecyclerViewAdapter(String position) {
        switch (position) {
            case "downlist":
                return videoRecyclerViewAdapter;
            case "files":
                return fileRecycleViewAdapter;
            default:
                return videoRecyclerViewAdapter;
        }
    }

    public static void hideActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * 隐藏软件盘
     *
     * @param editText
     */
    public static void hideKeyboard(EditText editText) {

        // Hiding uses the edit text's window token, so the view must be attached to a window.
        InputMethodManager inputManager = (InputMethodManager) application.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(editText.getWindowToken(),
                0);

    }

    /**
     * 初始化lib
     */
    public static void initDLAndFFmpeg() {
        // The old and new version names are only logged. Initialisation errors are printed but not
        // rethrown, so the local version is still recorded, isLoadAsset becomes true and
        // INIT_COMPLETE is still sent after a failed init.
        String oldVersion = Tools.getLocalVersionName(application);
        String version = Tools.getVersionName(application.getBaseContext());
        Utils.printMessage("unitube-> old version:" + oldVersion + "|new version:" + version);
        try {
            YoutubeDL.getInstance().init(application);
        } catch (YoutubeDLException e) {
            e.printStackTrace();
        }
        Tools.setLocalVersion(application);
        isLoadAsset = true;
        ObservableManager.getInstance().notify(EventName.INIT_COMPLETE);
    }

    /**
     * 判断字符是否为普通字符（非表情字符）
     *
     * @param c
     * @return
     */
    private static boolean isEmojiCharacter(char c) {
        // Returns true for characters that are kept: tab, line feed, carriage return, NUL, the
        // ranges 0x20 to 0xD7FF and 0xE000 to 0xFFFD. Surrogate halves fall outside these ranges,
        // so characters outside the basic plane, most emoji among them, are rejected.
        return (c == 0x0) || (c == 0x9) || (c == 0xA) || (c == 0xD)
                || ((c >= 0x20) && (c <= 0xD7FF))
                || ((c >= 0xE000) && (c <= 0xFFFD))
                || (c >= 0x10000 && c <= 0x10FFFF);
    }

    /**
     * Reads the "register" flag from the REGISTER preference file; false when it was never set.
     */
    public static boolean isRegister() {
        SharedPreferences sharedPreferences = application.getSharedPreferences(Constans.REGISTER, 0);
        Boolean aBoolean = sharedPreferences.getBoolean("register", false);

        if (aBoolean) {
            return true;
        }
        return false;
    }


    /**
     * 按宽度截取字符串，中文占两个字符长度
     *
     * @param str
     * @param len
     * @param extension 是否需要结尾加...等扩展字符
     * @return
     */
    public static String limitString(String str, int len, Boolean extension) {
        String subStr = str;
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            String name = str.substring(i, i + 1);
            if (name.matches("[\u4E00-\u9FA5]")) {
                count += 2;
            } else {
                count += 1;
            }
            if (count > len) {
                subStr = str.substring(0, i);
                if (extension) {
                    subStr += "...";
                }
                break;
            }
        }
        return subStr;
    }

    /**
     * Joins the arguments with a trailing space after each one and writes them to standard output.
     */
    public static void printMessage(String... msgs) {
        String message = "";
        for (int i = 0; i < msgs.length; i++) {
            message += msgs[i] + " ";
        }
        System.out.println(message);
    }

    /**
     * 从本地读取activity中的downloadList。
     */
    public static void readDownListFromLocal() {
        // Rebuilds the queue from the "downlist" preference. Each saved item whose status does not
        // already contain the localized pause text is set to paused, and going through
        // addToDownlist drops repeated ids.
        SharedPreferences sharedPreferences = application.getSharedPreferences(Constans.SAVA_DATA_KEY, Context.MODE_PRIVATE);
        String downlist = sharedPreferences.getString("downlist", "[]");
        downloadList = new ArrayList<>();
        JSONArray jsonArray;
        JSONObject jsonObject;
        // A JSON error stops the loop, but items parsed before it stay in the new list.
        try {
            jsonArray = new JSONArray(downlist);
            for (int i = 0; i < jsonArray.length(); i++) {
                String string = jsonArray.getString(i);
                printMessage(string);
                jsonObject = new JSONObject(string);
                DownloadItem downloadItem = new DownloadItem(jsonObject);
                if (downloadItem.getFileStatus().indexOf(application.getString(R.string.pause)) == -1) {
                    downloadItem.setFileStatus(application.getString(R.string.pause));
                }
                Utils.addToDownlist(downloadItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * read download json from storge
     */
    public static String readDownloadJsonByPath(String path) {

        // Reads the whole file into memory and returns it as text, or null when it cannot be
        // opened or read.
        try {
            File file = new File(path);
            FileInputStream fileInputStream = new FileInputStream(file);
            int length = -1;
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            while ((length = fileInputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, length);
            }
            fileInputStream.close();
            return baos.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String readDownloadLimitJson() {
        try {
            // Same file that saveDownloadLimitToLocal writes. A missing file ends up in the
            // IOException path, which returns "[]", so callers always get parseable JSON text.
            File file = new File(application.getFilesDir(), "unitube-download/" + "packages/downlimit.json");
            FileInputStream fileInputStream = new FileInputStream(file);
            int length = -1;
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            while ((length = fileInputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, length);
            }
            return baos.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "[]";

    }

    public static void readFileListFromLocal() {
        // Rebuilds the finished-file list from the "files" preference with no duplicate check. A
        // completed item whose file is no longer on disk gets the status "DELETE".
        SharedPreferences sharedPreferences = application.getSharedPreferences(Constans.SAVA_DATA_KEY, Context.MODE_PRIVATE);
        String filelist = sharedPreferences.getString("files", "[]");
        fileListList = new ArrayList<>();
        JSONArray jsonArray;
        JSONObject jsonObject;
        try {
            jsonArray = new JSONArray(filelist);
            for (int i = 0; i < jsonArray.length(); i++) {
                String string = jsonArray.getString(i);
                printMessage(string);
                jsonObject = new JSONObject(string);
                DownloadItem downloadItem = new DownloadItem(jsonObject);
                String fileStatus = downloadItem.getFileStatus();
                File file = new File(downloadItem.getFilepath());
                if (downloadItem.isComplete() && file.exists() == false) {
                    fileStatus = "DELETE";
                }
                downloadItem.setFileStatus(fileStatus);
                Utils.fileListList.add(downloadItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * 读取文件String
     *
     * @return
     */
    public static String readFileString(File file) {
        // Reads the file in 1 KB chunks and decodes each chunk on its own; any error gives ""
        // after the stack trace is printed.
        String result = "";
        try {
            FileInputStream fis = new FileInputStream(file);
            byte[] b = new byte[1024];
            //存储有效数据，不然多读到回车反而打印一圈空格
            int n = -1;
            StringBuilder su = new StringBuilder("");
            while ((n = fis.read(b)) > 0) {
                String ms = new String(b, 0, n);
                su.append(ms);
            }
            Log.d("msg", "readSaveFile: \n" + su.toString());
            result = su.toString();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 从本地读取收藏网站图标
     */
    public static void readIconFromLocal() {
        // Restores both icon lists and sets each entry's type from the list it came from. A JSON
        // error in the first array stops before the popular list is read, leaving it empty.
        SharedPreferences sharedPreferences = application.getSharedPreferences(Constans.SAVA_DATA_KEY, Context.MODE_PRIVATE);
        String icon_web = sharedPreferences.getString("icon_web", "[]");
        String icon_hot_web = sharedPreferences.getString("icon_hot_web", "[]");
        iconListList = new ArrayList<>();
        hotListList = new ArrayList<>();
        JSONArray jsonArray;
        JSONObject jsonObject;
        try {
            jsonArray = new JSONArray(icon_web);
            for (int i = 0; i < jsonArray.length(); i++) {
                String string = jsonArray.getString(i);
                jsonObject = new JSONObject(string);
                WebIconInfo webIconInfo = new WebIconInfo(jsonObject);
                webIconInfo.setType(WebIconInfo.TYPE_OTHER);
                iconListList.add(webIconInfo);
            }
            jsonArray = new JSONArray(icon_hot_web);
            for (int i = 0; i < jsonArray.length(); i++) {
                String string = jsonArray.getString(i);
                jsonObject = new JSONObject(string);
                WebIconInfo webIconInfo = new WebIconInfo(jsonObject);
                webIconInfo.setType(WebIconInfo.TYPE_HOT);
                hotListList.add(webIconInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds playlists from the "playlist" preference, parsing each entry through
     * PlaylistItem.fromJson.
     */
    public static void readPlaylistFromLocal() {
        SharedPreferences sharedPreferences = application.getSharedPreferences(Constans.SAVA_DATA_KEY, Context.MODE_PRIVATE);
        String playlist = sharedPreferences.getString("playlist", "[]");
        playlistItemList = new ArrayList<>();
        JSONArray jsonArray;
        JSONObject jsonObject;
        try {
            jsonArray = new JSONArray(playlist);
            for (int i = 0; i < jsonArray.length(); i++) {
                String string = jsonArray.getString(i);
                jsonObject = new JSONObject(string);
                PlaylistItem playlistItem = new PlaylistItem();
                playlistItem.fromJson(jsonObject);
                playlistItemList.add(playlistItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Stores the flag and key asynchronously with apply; isRegister reads the flag back.
     */
    public static void register(String key) {
        SharedPreferences sharedPreferences = application.getSharedPreferences(Constans.REGISTER, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("register", true);
        edit.putString("key", key);
        edit.apply();
    }

    /**
     * 删除表情
     *
     * @param content
     * @return
     */
    public static String removeEmoji(String content) {
        // Null stays null. Every character rejected by isEmojiCharacter is dropped, including both
        // halves of a surrogate pair and control characters other than tab, LF and CR.
        if (content == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        int len = content.length();
        char c;
        for (int i = 0; i < len; i++) {
            c = content.charAt(i);
            if (isEmojiCharacter(c)) {
                builder.append(c);
            }
        }
        return builder.toString();

    }

    /**
     * List removal relies on DownloadItem equality; the result is true only when an element was
     * found and removed.
     */
    public static boolean removeFromDownloadList(DownloadItem downloadItem) {
        return downloadList.remove(downloadItem);
    }

    public static boolean removeFromFileList(DownloadItem downloadItem) {
        return fileListList.remove(downloadItem);
    }

    public static boolean removeFromPlaylist(PlaylistItem playlistItem) {
        return playlistItemList.remove(playlistItem);
    }

    /**
     * 重启当前App的方式：通过ActivityManager。
     *
     * @param context 重启容器
     * @throws ClassNotFoundException 传入的context不符合
     */
    public static void restartByActivityManager(Context context) throws ClassNotFoundException {
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        Intent launchIntentForPackage = packageManager.getLaunchIntentForPackage(packageName);
        ComponentName componentName = launchIntentForPackage.getComponent();
        String classname = componentName.getClassName();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        // Takes the first entry of the running-task list, so the list must not be empty.
        activityManager.moveTaskToFront(tasks.get(0).id, ActivityManager.MOVE_TASK_WITH_HOME);
        activityManager.restartPackage(packageName);
        Intent intent = new Intent(context, Class.forName(classname));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        Process.killProcess(Process.myPid());
    }

    /**
     * Relaunches the launcher activity with CLEAR_TOP, which clears activities above it in the
     * task; the process keeps running.
     */
    public static void restartByClearTop(Context context) {
        // 获取 Intent
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * 重启应用的方式：杀死当前进程，连带Application也一起销毁。
     *
     * @param context 重启容器
     * @param cls     目的activity
     */
    public static void restartByKillProcess(Context context, Class<?> cls) {
        // Starts the target activity and then kills the current process, so the activity starts
        // fresh in a new process along with a new Application.
        Intent i = new Intent(context, cls);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        Process.killProcess(Process.myPid());
    }

    /**
     * 重启当前App的方式：通过系统API。
     */
    public static void restartBySystemApi(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
        am.restartPackage(context.getPackageName());
    }

    /**
     * Writes the queue, the finished files and the playlists in that order; each write uses
     * commit, so this blocks until all three are saved. Icons are saved separately by
     * saveIconToLocal.
     */
    public static void saveAllData() {
        saveDownListToLocal();
        saveFileListToLocal();
        savePlaylistToLocal();
    }

    /**
     * Items flagged by deleteByItem are left out even if they are still in the list. commit writes
     * synchronously, so the data is on disk when this returns.
     */
    public static void saveDownListToLocal() {
        JSONArray jsonArray = new JSONArray();
        DownloadItem downloadItem;

        for (int i = 0; i < downloadList.size(); i++) {
            downloadItem = downloadList.get(i);
            if (downloadItem.isDelete()) {
                continue;
            }
            jsonArray.put(downloadItem.toJson());
        }
        SharedPreferences sharedPreferences = application.getSharedPreferences(Constans.SAVA_DATA_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("downlist", jsonArray.toString());
        edit.commit();
        return;
    }

    /**
     * 存json到本地
     *
     * @param json
     * @return
     */
    public static File saveDownloadJsonToLocal(String json) {
        // Each call writes a new file named with the current millisecond in
        // filesDir/unitube-download/packages. The File is returned even when the write failed.
        File tempDow = new File(application.getFilesDir(), "unitube-download");
        if (!tempDow.exists()) {
            tempDow.mkdir();
        }
        File packages = new File(tempDow, "packages");
        if (!packages.exists()) {
            packages.mkdir();
        }
        File jsonfile = new File(packages, "tinybug" + System.currentTimeMillis() + ".json");
        try {
            FileWriter fw = new FileWriter(jsonfile);
            fw.flush();
            fw.write(json);
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return jsonfile;
    }

    /**
     * Overwrites the single downlimit.json file that readDownloadLimitJson reads back.
     */
    public static File saveDownloadLimitToLocal(String json) {
        File tempDow = new File(application.getFilesDir(), "unitube-download");
        if (!tempDow.exists()) {
            tempDow.mkdir();
        }
        File packages = new File(tempDow, "packages");
        if (!packages.exists()) {
            packages.mkdir();
        }
        File jsonfile = new File(packages, "downlimit.json");
        try {
            FileWriter fw = new FileWriter(jsonfile);
            fw.flush();
            fw.write(json);
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return jsonfile;
    }


    /**
     * Same scheme as saveDownListToLocal, for the finished-file list under the "files" key.
     */
    public static void saveFileListToLocal() {
        JSONArray jsonArray = new JSONArray();
        DownloadItem downloadItem;

        for (int i = 0; i < fileListList.size(); i++) {
            downloadItem = fileListList.get(i);
            if (downloadItem.isDelete()) {
                continue;
            }
            jsonArray.put(downloadItem.toJson());
        }
        SharedPreferences sharedPreferences = application.getSharedPreferences(Constans.SAVA_DATA_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("files", jsonArray.toString());
        edit.commit();
        return;
    }

    /**
     * 保存收藏图标列表到本地
     */
    public static void saveIconToLocal() {
        // Both icon lists are written in one commit, so the two keys change together.
        JSONArray jsonArray = new JSONArray();
        WebIconInfo webIconInfo;
        for (int i = 0; i < iconListList.size(); i++) {
            webIconInfo = iconListList.get(i);
            jsonArray.put(webIconInfo.toJson());
        }
        JSONArray jsonArrayHot = new JSONArray();
        for (int i = 0; i < hotListList.size(); i++) {
            webIconInfo = hotListList.get(i);
            jsonArrayHot.put(webIconInfo.toJson());
        }

        SharedPreferences sharedPreferences = application.getSharedPreferences(Constans.SAVA_DATA_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("icon_web", jsonArray.toString());
        edit.putString("icon_hot_web", jsonArrayHot.toString());
        edit.commit();
        return;

    }

    /**
     * Unlike the item lists, playlists are written without any deleted-flag filter.
     */
    public static void savePlaylistToLocal() {
        JSONArray jsonArray = new JSONArray();
        PlaylistItem playlistItem;

        for (int i = 0; i < playlistItemList.size(); i++) {
            playlistItem = playlistItemList.get(i);
            jsonArray.put(playlistItem.toJson());
        }
        SharedPreferences sharedPreferences = application.getSharedPreferences(Constans.SAVA_DATA_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("playlist", jsonArray.toString());
        edit.commit();

        return;
    }

    public static void saveUserSettings(String key, String value) {
        SharedPreferences sharedPreferences = application.getSharedPreferences(Constans.SAVA_DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(key, value);
        edit.commit();
    }

    public static void setApplication(Application app) {
        application = app;
    }

    public static void setBinder(DownloadService.DownloadBinder downloadBinder) {
        binder = downloadBinder;
    }

    public static void setDownloadHandler(Handler handler) {
        downloadHandler = handler;
    }

    /**
     * Registers an adapter under "downlist" or "files"; any other key is ignored.
     */
    public static void setVideoRecyclerViewAdapter(VideoRecyclerViewAdapter adapter, String position) {
        switch (position) {
            case "downlist":
                videoRecyclerViewAdapter = adapter;
                break;
            case "files":
                fileRecycleViewAdapter = adapter;
                break;
        }
    }

    /**
     * The view is made focusable and takes focus first because the input method only shows for a
     * focused view; a null view does nothing.
     */
    public static void showSoftKeyboard(View focus) {
        if (focus != null) {
            focus.setFocusable(true);
            focus.setFocusableInTouchMode(true);
            focus.requestFocus();
            InputMethodManager imm = (InputMethodManager) focus.getContext()
                    .getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(focus, 0);
        }
    }

    /**
     * Uses the application context, so the toast does not depend on any activity still being
     * alive.
     */
    public static void showToast(String msg) {
        Toast.makeText(application, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Zero-pads the position to the digit count of the size: size 120 gives "%03d." and position 7
     * gives "007.", while a one-digit size gives plain "7.".
     */
    public static String toNumerical(int position, int size) {
        int post = String.valueOf(size).length();
        String format = "%0" + post + "d.";
        if (post == 1) {
            format = "%1d.";
        }
        return String.format(format, position);
    }

    /**
     * Clears only the flag and leaves the stored key in place.
     */
    public static void unRegister() {
        SharedPreferences sharedPreferences = application.getSharedPreferences(Constans.REGISTER, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("register", false);
        edit.apply();
    }

    /**
     * 使设备震动
     *
     * @param millisconds
     */
    public static void vibrator(long millisconds) {
        // Uses the one-shot duration form of vibrate.
        Vibrator vibrator = (Vibrator) application.getSystemService(application.VIBRATOR_SERVICE);
        vibrator.vibrate(millisconds);
    }

}
