/*
 * Loads the app's site configuration and per-site JavaScript, and answers questions about URLs
 * against it. The first getInstance call builds the singleton. Its constructor reads the icon and
 * blocked-host asset JSON, makes sure the script archive is unzipped into app storage, and parses
 * that archive's data.json into the site list. getHttpConfigByUrl later matches a URL against that
 * list and returns the common script followed by the site script, caching file contents by name.
 * readJavaScriptFromServer replaces the unzipped scripts and saves their version, which stops the
 * bundled archive from being unzipped again on later starts.
 */
package com.zenravex.unitube.tools;

import android.util.Log;

import com.zenravex.unitube.R;
import com.zenravex.unitube.data.WebIconInfo;
import com.yausername.youtubedl_common.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Configuration {
    /**
     * Site entries from data.json; stays empty if parsing fails, so script lookups then find
     * nothing.
     */
    private JSONArray httpConfigList = new JSONArray();
    /**
     * Script prepended to every site script; replaced by data.json's "common" value when parsing
     * succeeds.
     */
    private String commonFileName = "common.js";
    /**
     * Script file contents keyed by file name. Nothing clears this map, so a file read once keeps
     * being served for the life of the instance.
     */
    private Map<String, String> scriptMaps = new HashMap<>();

    /**
     * Created lazily with no locking, so the first getInstance call should come from a single
     * thread.
     */
    private static Configuration _instance;

    private String defaultIndexHttp = "";
    /**
     * Filled with WebIconInfo entries: this list from "hotIcons" tagged TYPE_HOT, the next from
     * "otherIcons" tagged TYPE_OTHER.
     */
    private List hotIcons = new ArrayList();
    private List otherHotIcons = new ArrayList();

    /**
     * Host fragments from "disableHttps"; isHttpAvailable rejects any URL that contains one of
     * them.
     */
    private List disableHttps = new ArrayList();

    public static Configuration getInstance() {
        if(_instance == null) {
            _instance = new Configuration();
        }
        return _instance;
    }

    /**
     * Icon config is read first and opens its asset through Tools.activity, so that must already
     * be set when the instance is built.
     */
    Configuration() {
        readIconConfig();
        readHttpsConfig();
    }

    private String getScriptSubDir() {
        return "/android_scripts/";
    }

    /**
     * Unzip root; scripts are read from this path joined with getScriptSubDir.
     */
    private String getScriptUnZipPath() {
        return Utils.getApplication().getFilesDir() + "/files/";
    }
    private void readHttpsConfig() {
        File file = new File(getScriptUnZipPath());
        // Once an update's scripts are unzipped here (their version is saved), the bundled ones
        // no longer overwrite them.
        if (Utils.getUsetSettings(Constans.ANDROID_SCRIPT_VERSION).isEmpty()) {
            InputStream inputStream = Utils.getApplication().getResources().openRawResource(R.raw.android_scripts);
            ZipUtils.INSTANCE.unzip(inputStream, file);
        }
        try {
            // data.json must have a string "common" and an array "sites". A missing key throws
            // JSONException, which is only logged and leaves the defaults in place.
            File dataFile = new File(getScriptUnZipPath() + getScriptSubDir(), "data.json");
            String data = Utils.readFileString(dataFile);
            JSONObject sites = new JSONObject(data);
            commonFileName = sites.getString("common");
            httpConfigList = sites.getJSONArray("sites");
            Log.d("Config", "android_script解压成功....");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void readIconConfig() {
        InputStream inputStream = null;
        try {
             // The asset holds the keys disableHttps, otherIcons, hotIcons (entries with url,
             // name, icon and an int color) and defaultHttp.
             inputStream = Tools.activity.getAssets().open("configuration/unitube.json");
        } catch (IOException e) {
            e.printStackTrace();
            try {
                inputStream = Tools.activity.getAssets().open("configuration/unitube.json");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        StringBuffer out = new StringBuffer();

        try (InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            int c;
            while ((c = reader.read()) != -1) {
                out.append((char) c);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Utils.printMessage(out.toString());
        try {
            JSONObject result = new JSONObject(out.toString());
            // All four keys are fetched before any list is filled, so one missing key leaves every
            // list empty and defaultIndexHttp as an empty string.
            JSONArray disableHttpsArray = result.getJSONArray("disableHttps");
            JSONArray otherHotIconsArray = result.getJSONArray("otherIcons");
            JSONArray hotIconsArray = result.getJSONArray("hotIcons");
            defaultIndexHttp = result.getString("defaultHttp");

            for(int index = 0; index < disableHttpsArray.length(); index ++) {
                String disableHttps = disableHttpsArray.getString(index);
                this.disableHttps.add(disableHttps);
            }

            for(int index = 0; index < hotIconsArray.length(); index++) {
                JSONObject iconInfo = hotIconsArray.getJSONObject(index);
                WebIconInfo webIcon = new WebIconInfo(iconInfo.getString("url"),iconInfo.getString("name"),iconInfo.getString("icon"), iconInfo.getInt("color"));
                webIcon.setType(WebIconInfo.TYPE_HOT);
                hotIcons.add(webIcon);
            }

            for(int index = 0; index < otherHotIconsArray.length(); index++) {
                JSONObject iconInfo = otherHotIconsArray.getJSONObject(index);
                WebIconInfo webIcon = new WebIconInfo(iconInfo.getString("url"),iconInfo.getString("name"),iconInfo.getString("icon"), iconInfo.getInt("color"));
                webIcon.setType(WebIconInfo.TYPE_OTHER);
                otherHotIcons.add(webIcon);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getDefaultIndexHttp() {
        return defaultIndexHttp;
    }

    public List<WebIconInfo> getHotIcons() {
        return hotIcons;
    }

    public String getHttpConfigByUrl(String url) {
        String pageScript = null;
        for (int index = 0; index < httpConfigList.length(); index++) {
            try {
                JSONObject pageConfig = (JSONObject) httpConfigList.get(index);
                JSONArray patterns = pageConfig.getJSONArray("patterns");
                boolean isMatch = false;
                for(int pIndex = 0; pIndex < patterns.length(); pIndex ++) {
                    String pattern = patterns.getString(pIndex);
                    if(url.indexOf(pattern) != -1) {
                        isMatch = true;
                        String fileName = pageConfig.getString("name");
                        String commonContent;
                        // Both files go through scriptMaps, so the disk is read only the first
                        // time each name is asked for.
                        if(scriptMaps.containsKey(commonFileName)) {
                            commonContent = scriptMaps.get(commonFileName);
                        } else {
                            commonContent = Utils.readFileString(new File(getScriptUnZipPath() + getScriptSubDir(), commonFileName));
                            scriptMaps.put(commonFileName, commonContent);
                        }

                        pageScript = commonContent;
                        String content;
                        if(scriptMaps.containsKey(fileName)) {
                            content = scriptMaps.get(fileName);
                        } else {
                            content = Utils.readFileString(new File(getScriptUnZipPath() + getScriptSubDir(), fileName));
                            scriptMaps.put(fileName, content);
                        }
                        pageScript = pageScript + content;
                        break;
                    }
                }
                // The inner break only leaves the pattern loop; this flag then stops the site
                // loop.
                if(isMatch == true)
                    break;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pageScript;
    }

    public List<WebIconInfo> getOtherHotIcons() {
        return otherHotIcons;
    }

    /**
     * Builds a new list on each call of [host fragment, path fragment] pairs; isPlayListByUrl
     * needs both fragments of one pair in the URL.
     */
    public List getPlayListUrlList() {
        List list = new ArrayList();
        list.add(new String[]{"youtube","list="});
        list.add(new String[]{"youtube","playlistid="});
        list.add(new String[]{"soundcloud.com","playlists"});
        list.add(new String[]{"soundcloud.com","sets"});
        list.add(new String[]{"bandcamp.com","album"});
        list.add(new String[]{"pornhub.com","model"});
        list.add(new String[]{"pornhub.com","channels"});
        list.add(new String[]{"pornhub.com","playlist"});
        list.add(new String[]{"pornhub.com","pornstar"});

        return list;
    }

    public boolean isHttpAvailable(String http) {
        if(http == null || http.trim().equals("")) {
            return false;
        }
        Boolean available = true;
        for(int i = 0; i < disableHttps.size(); i++) {
            if(http.indexOf((String) disableHttps.get(i)) != -1) {
                available = false;
                break;
            }
        }
        return available;
    }

    public Boolean isPlayListByUrl(String url) {
        Boolean isList = false;
        List playlist = Configuration.getInstance().getPlayListUrlList();
        for(int index=0; index < playlist.size(); index++) {
            String[] item = (String[]) playlist.get(index);
            if(url.indexOf(item[0]) != -1 && url.indexOf(item[1]) != -1) {
                isList = true;
                break;
            }
        }
        return isList;
    }

    /**
     * Uses each site's "url" and "file" keys, not the "patterns" and "name" keys read by
     * getHttpConfigByUrl. Only the first site whose url is contained in the given url is fetched.
     */
    public void loadJavaScriptByUrl(String url, LoadJavaScript javaScript) {
        for (int index = 0; index < httpConfigList.length(); index++) {
            try {
                JSONObject pageConfig = (JSONObject) httpConfigList.get(index);
                String name = pageConfig.getString("url");
                if(url.indexOf(name) !=-1) {
                    // The random query value gives every request a different URL, so a cached copy
                    // is not served.
                    String file = pageConfig.getString("file") + "?v=" + Math.random() * 10000000;
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(file)
                            .get()
                            .build();

                    // The callback runs on an OkHttp worker thread and only when a response
                    // arrives, whatever its status code. A network failure is only logged, and
                    // javaScript is never called.
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e("Failed", e.toString());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String content = response.body().string();
                            javaScript.callback(content);
                        }
                    });
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface LoadJavaScript {
        void callback(String javaScript);
    }

    /**
     * Runs asynchronously: it downloads the zip to filesDir/android_scripts.zip, unzips it over
     * the script folder, then saves newVersion. The site list is not reread here, so a new
     * data.json is parsed only when a new instance is built.
     */
    public void readJavaScriptFromServer(String url, String newVersion) {
        OkHttpClient client = new OkHttpClient();
        Log.d("Config", "download scripts:"+url);
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("Failed", e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                if (response.isSuccessful() && responseBody != null) {
                    String zipFileName = Utils.getApplication().getFilesDir() + "/android_scripts.zip";

                    try (InputStream inputStream = responseBody.byteStream();
                         FileOutputStream outputStream = new FileOutputStream(new File(zipFileName))) {

                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    }
                    File zipFile = new File(zipFileName);
                    File srcDir = new File(getScriptUnZipPath());
                    if(!srcDir.exists()) {
                        srcDir.mkdirs();
                    }
                    ZipUtils.INSTANCE.unzip(zipFile, srcDir);
                    // Saved only after the unzip returns, so an exception while writing or
                    // unzipping leaves the previously saved version in place.
                    Utils.saveUserSettings(Constans.ANDROID_SCRIPT_VERSION, newVersion);
                    Log.d("Config", "unzip download script success.");
                } else {
                    // Unsuccessful or empty responses are only closed; nothing is written or
                    // saved.
                    response.close();
                }
            }
        });

    }
}
