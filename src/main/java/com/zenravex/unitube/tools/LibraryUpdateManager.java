/*
 * Keeps a downloaded Python library for youtubedl-android up to date and unpacks the bundled
 * format files. setApplicaiton must be called first, because it stores the Application used for
 * preferences and folders and it re-extracts the raw formats archive. update parses a version JSON
 * and compares its version with the one saved under "python". If they differ, DownloadUtil fetches
 * the archive, which is then checked against the MD5, unzipped into the library path and given
 * executable bin files before the new version is saved. updateMaps and progressMaps, both keyed by
 * library name, hold the completion flags and byte counts that getDownloadProgress adds up.
 */
package com.zenravex.unitube.tools;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.zenravex.unitube.R;
import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_common.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LibraryUpdateManager {

    private static LibraryUpdateManager instance;
    private Application application;

    public final static String libraryVersionKey = "android_lib";
    public final static String pythonVersionKey = "android_python";
    public final static String ffmpegVersionKey = "android_ffmpeg";
    public final static String pythonScriptyKey = "python";

    /**
     * This holds one flag per library name, which becomes true once the library is found to be
     * current or is installed.
     */
    Map<String,Boolean> updateMaps ;
    // A failed or mismatched download is fetched again at most 3 times per update.
    int retryCount = 0;

    /**
     * Byte counts for one library's download. A total of -1 marks a library that needs no
     * download, so getDownloadProgress skips it.
     */
    public static class  DownloadEntity{
        public long current;
        public long total;
        public DownloadEntity(){
            current = 0L;
            total = 0L;
        }

        public int getProgress(){
            // With current and total both 0, the float division gives NaN, which casts to 0.
            return (int) (1.0f * current / total * 100);
        }
    }



    Map<String,DownloadEntity> progressMaps;
    /**
     * This holds only the "python" entry, and the constructor builds both maps from it.
     */
    List libraryNames = new ArrayList<String>();
    private final static String sharedPrefsName = "unitube";

    public enum UpdateStatus {
        DONE,
        ALREADY_UP_TO_DATE,
    }

    public LibraryUpdateManager(){
        updateMaps = new HashMap<>();
        progressMaps = new HashMap<>();
        libraryNames.add(pythonScriptyKey);

        for(int i=0;i<libraryNames.size();i++){
            updateMaps.put((String) libraryNames.get(i),false);
            progressMaps.put((String) libraryNames.get(i) , new DownloadEntity());
        }
    }

    /**
     * Any exception, such as bad JSON, a missing "version" or no Application set, leaves the list
     * empty, and then update downloads nothing.
     */
    private List checkForUpdate(String jsonString){
        List<JSONObject> libraryObjects = new ArrayList<>();
        try {
            JSONObject objectResult = new JSONObject(jsonString);
            String newPythonVersion =  objectResult.getString("version");
            SharedPreferences pref = application.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
            String oldPythonVersion =  pref.getString(pythonScriptyKey,null);
            DownloadEntity downloadEntity = progressMaps.get(pythonScriptyKey);

            // On the first run no version is stored, so the null never equals the new version and
            // an update is needed.
            Boolean needUpdate = !newPythonVersion.equals(oldPythonVersion);
            if(!needUpdate){
                downloadEntity.total = -1l;
                updateMaps.put(pythonScriptyKey,true);
            }

            // The object is tagged with needUpdate and updateName for startDownload, and it keeps
            // the url and md5 from the server JSON.
            objectResult.put("needUpdate",needUpdate);
            objectResult.put("updateName",pythonScriptyKey);
            libraryObjects.add(objectResult);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return libraryObjects;
    }

    /**
     * Creates the unitube-download/library folders one level at a time under the app's files
     * directory and returns the path.
     */
    private String getDownloadDir(){
        File folder = new File(application.getFilesDir(),"unitube-download");
        if(!folder.exists()){
            folder.mkdir();
        }

        File f = new File(folder,"library");
        if(!f.exists()){
            f.mkdir();
        }
        return f.getAbsolutePath();
    }

    private File getFormatDir(){
        File folder = new File(application.getFilesDir(),"unitube-download");
        if(!folder.exists()){
            folder.mkdir();
        }

        File f = new File(folder,"formats");
        if(!f.exists()){
            f.mkdir();
        }
        return f;
    }


    public static LibraryUpdateManager getInstance() {
        if (instance == null) {
            instance = new LibraryUpdateManager();
        }
        return instance;
    }

    /**
     * The object needs url, md5, updateName and version. If one is missing, the JSONException is
     * logged and nothing is downloaded.
     */
    private void startDownload(final JSONObject object, final String unpath){
        try {

            if(object.getBoolean("needUpdate")) {
               String  url = object.getString("url");
               String  md5 = object.getString("md5");
               String  name = object.getString("updateName");
               String  version = object.getString("version");
                // The extension keeps its dot; for example, a url ending in lib.zip gives the file
                // name python.zip.
                String ext = url.substring(url.lastIndexOf("."));

                Utils.printMessage("开始下载",name);
                // The listener runs on an OkHttp thread, and a retry from inside it starts a whole
                // new download.
                DownloadUtil.getInstance().download(url, getDownloadDir(), name + ext, new DownloadUtil.OnDownloadListener() {
                    @Override
                    public void onDownloadSuccess(File file) throws IOException {

                        Utils.printMessage("下载完成=========>" + name);
                        Utils.printMessage("服务端MD5:", md5);
                        Utils.printMessage("本地MD5:", DigestManager.getInstance().getFileMD5(file));
                        // The retry budget is shared between MD5 mismatches and failed downloads.
                        // When it runs out, the version is not saved and the flag stays false, so
                        // the next update tries again.
                        if (!DigestManager.getInstance().getFileMD5(file).equals(md5)) {
                            //如果MD5不匹配对当前的库进行重新下载
                            if (retryCount++ < 3) {
                                startDownload(object, unpath);
                            }
                        }else {
                            File libFile = new File(unpath);
                            if (libFile.exists() == false) {
                                libFile.mkdirs();
                            }

                            ZipUtils.INSTANCE.unzip(file,libFile);
                            Utils.printMessage("unzip new lib version:"+libFile);
                            String pyPath = "";
                            // Only the python entry maps to a bin path. Any other name leaves
                            // pyPath empty, which skips the permission step.
                            switch (name){
                                case pythonScriptyKey:
                                    pyPath =  YoutubeDL.getInstance().getPythonBinPath();
                                    break;
                            }
                            if(!pyPath.equals("")){
                                File pyFile = new File(pyPath);
                                // Only regular files directly inside the bin folder are made
                                // executable, and subfolders are left alone.
                                File[] files = pyFile.listFiles();
                                if(files != null) {
                                    for (File f : files) {
                                        if (!f.isDirectory()) {
                                            f.setExecutable(true);
                                        }
                                    }
                                }
                                Utils.printMessage("权限给予",name);
                            }
                            // The flag and the saved version change only after a successful unzip,
                            // so an interrupted install is attempted again later.
                            updateMaps.put(name,true);

                            //写到SharePrefes中
                            updateSharedPrefs(name ,version);
                        }
                    }

                    @Override
                    public void onDownloading(int progress, long current, long total) {
                        String.format("下载[%s]=============>%d， %d, %d",name,progress,current,total);
                        // The entity is looked up by updateName, which must be one of the
                        // constructor's library names for this lookup to find an entry.
                        DownloadEntity entity = progressMaps.get(name);
                        entity.current = current;
                        entity.total = total;
                    }

                    @Override
                    public void onDownloadFailed(Exception e) {
                        e.printStackTrace();
                        if (retryCount++ < 3) {
                            startDownload(object,unpath);
                        }
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the formats folder and then extracts R.raw.formats into it. The folder is fetched
     * again through getFormatDir, which recreates it if it is missing.
     */
    private void unzip(){
        ZipUtils.INSTANCE.delete(getFormatDir());
        ZipUtils.INSTANCE.unzip(application.getResources().openRawResource(R.raw.formats),getFormatDir());
    }

    private void updateSharedPrefs(String updateName , String version){
        SharedPreferences pref = application.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = pref.edit();
        prefsEditor.putString(updateName,version);
        // apply writes to disk in the background, but later reads in this process already see the
        // new value.
        prefsEditor.apply();
    }

    /**
     * Adds up the counts of every library whose total is above zero; for example, 3 MB of 12 MB
     * gives 25. It returns 0 when nothing is downloading or everything is up to date.
     */
    public int getDownloadProgress(){
        Iterator<String>iter = progressMaps.keySet().iterator();
        long total = 0,current = 0;
        while (iter.hasNext()){
            String string = iter.next();
            DownloadEntity e = progressMaps.get(string);
            if(e.total > 0){
                total += e.total;
                current += e.current;
            }
        }

        int progress = 0;
        if(total > 0){
            progress = (int) (1.0f * current / total * 100);
        }
        return progress;
    }

    /**
     * Returns the absolute path of typename.json in the formats folder, or null if that file is
     * not there.
     */
    public String getFormatFilePathByType(String typename){
        String path = getFormatDir().getAbsolutePath()+"/" + typename+".json";
        File f = new File(path);
        if(f.exists()){
            return f.getAbsolutePath();
        }
        return null;
    }

    public Boolean isUpdateLastVersion(){
        // This returns true whatever state the updates are in.
        return true;
    }

    /**
     * Must be called before update, and it re-extracts the format files every time it is called.
     */
    public void setApplicaiton(Application app){
        this.application = app;
        unzip();
    }

    public void update(String jsonString) {
        // Resets the retry budget so that each update call gets a fresh three attempts.
        retryCount = 0;
        List<JSONObject>jsonObjects = checkForUpdate(jsonString);
        List<String> unpaths = new ArrayList<>();
        // Entry i of unpaths is the folder for entry i of jsonObjects, so the list needs one path
        // for each library that checkForUpdate returns.
        unpaths.add(YoutubeDL.getInstance().getLibraryUnzipPath());
        for(int i=0;i<jsonObjects.size();i++){
            JSONObject jsonObject = jsonObjects.get(i);
            startDownload(jsonObject,unpaths.get(i));
        }
    }
}
