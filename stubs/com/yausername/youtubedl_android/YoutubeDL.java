// Stand-in for YoutubeDL of the modified youtubedl-android library, the engine that runs the
// downloader script on a job file. This one does the job itself: it fetches a media URL over HTTP
// into the job's save_path, or lists the media links of a playlist page, and reports each event
// as one {"type", "msg"} JSON line, as the script does.
package com.yausername.youtubedl_android;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;
import okio.Okio;

public class YoutubeDL {

    private static final YoutubeDL instance = new YoutubeDL();
    private static final Pattern MEDIA_EXT = Pattern.compile("mp4|mkv|avi|wmv|mov|flv|3gp|webm|mp3|m4a|aac|wav|ogg|flac|opus|mka");

    private final OkHttpClient client = new OkHttpClient();
    private File baseDir;

    public static YoutubeDL getInstance() {
        return instance;
    }

    /**
     * Creates the engine's folders under the app's files dir. It runs at every start, and folders
     * that already exist are kept.
     */
    public void init(Application application) throws YoutubeDLException {
        baseDir = new File(application.getFilesDir(), "youtubedl-android");
        for (String path : new String[]{getPythonBinPath(), getFFmpegPath(), getCurlPath(), getQuickJsPath()}) {
            File dir = new File(path);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new YoutubeDLException("Cannot create " + path);
            }
        }
    }

    public String getLibraryUnzipPath() {
        return new File(baseDir, "packages").getAbsolutePath();
    }

    public String getPythonBinPath() {
        return getLibraryUnzipPath() + "/python/bin";
    }

    public String getFFmpegPath() {
        return getLibraryUnzipPath() + "/ffmpeg";
    }

    public String getCurlPath() {
        return getLibraryUnzipPath() + "/curl";
    }

    public String getQuickJsPath() {
        return getLibraryUnzipPath() + "/quickjs";
    }

    /**
     * Runs the job whose file is the request's first command, on the calling thread. A single URL
     * sends sniff, param, downloading (at most every 200 ms, and once at the end) and finished; a
     * playlist job sends one playlist line. A failure sends finished with ret_code "1" and the
     * exception. An interrupt (the caller's disposable was disposed) stops the transfer between
     * chunks, keeps the partial file and sends nothing more. It returns rather than throws then,
     * since an error after disposal would reach RxJava's global handler. The transfer has no
     * process or stream threads, so processCallback is not called and the item's process fields
     * stay null; clearDownloadProcess then only disposes.
     */
    public YoutubeDLResponse executeForTiny(YoutubeDLRequest request, String processId,
                                            Function3<Float, Long, String, Unit> callback,
                                            Function3<Process, StreamProcessExtractor, StreamGobbler, Unit> processCallback) throws JSONException {
        // processId is not used here. youtubedl-android keeps the started process under this id so
        // destroyProcessById can end it, but here only an interrupt stops a job.
        try {
            JSONObject downloader;
            try (BufferedSource job = Okio.buffer(Okio.source(new File(request.getCommands().get(0))))) {
                downloader = new JSONObject(job.readUtf8()).getJSONObject("downloader");
            }
            if (downloader.optBoolean("playlist")) {
                listPlaylist(downloader, callback);
            } else {
                download(downloader, callback);
            }
        } catch (Exception e) {
            boolean stopped = Thread.interrupted()
                    || e instanceof InterruptedIOException && !(e instanceof SocketTimeoutException);
            if (!stopped) {
                send(callback, "finished", new JSONObject().put("ret_code", "1").put("exception", e.toString()));
            }
        }
        return new YoutubeDLResponse();
    }

    /**
     * The title and extension come from the Content-Disposition file name, or else the last path
     * segment. An extension that is not a media one is taken from a video or audio Content-Type,
     * or else from the job's media_type (mp4 or mp3). The file is saved as <title>.<ext>.
     */
    private void download(JSONObject downloader, Function3<Float, Long, String, Unit> callback) throws Exception {
        boolean video = !"audio".equals(downloader.optString("media_type"));
        Request request = new Request.Builder().url(downloader.getString("url")).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + response.message() + " for " + request.url());
            }
            ResponseBody body = response.body();
            HttpUrl url = response.request().url();
            String name = url.pathSegments().get(url.pathSize() - 1);
            Matcher matcher = Pattern.compile("filename=\"?([^\";]+)").matcher(response.header("Content-Disposition", ""));
            if (matcher.find()) {
                name = matcher.group(1).trim();
            }
            String title = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
            if (title.isEmpty()) {
                title = url.host();
            }
            String ext = extOf(name);
            MediaType type = body.contentType();
            if (!MEDIA_EXT.matcher(ext).matches()) {
                if (type != null && (type.type().equals("video") || type.type().equals("audio"))) {
                    String subtype = type.subtype().replace("x-", "");
                    ext = subtype.equals("mpeg") ? "mp3" : subtype.equals("quicktime") ? "mov"
                            : subtype.equals("matroska") ? "mkv" : subtype.equals("3gpp") ? "3gp" : subtype;
                } else {
                    ext = video ? "mp4" : "mp3";
                }
            }
            long total = body.contentLength();
            JSONObject info = new JSONObject().put("ret_code", "0").put("title", title).put("ext", ext)
                    .put("media_type", video ? "video" : "audio").put("duration", "0")
                    .put("filesize", String.valueOf(Math.max(total, 0))).put("thumbnail", "");
            send(callback, "sniff", info);
            send(callback, "param", info);

            File dir = new File(downloader.getString("save_path"));
            dir.mkdirs();
            File file = new File(dir, title.replaceAll("[\\\\/:*?\"<>|]", "_") + "." + ext);
            long begin = System.currentTimeMillis();
            long reported = 0;
            long done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (Thread.interrupted()) {
                        throw new InterruptedIOException("stopped");
                    }
                    if (System.currentTimeMillis() - reported >= 200) {
                        reported = System.currentTimeMillis();
                        sendProgress(callback, done, total, begin);
                    }
                }
            }
            sendProgress(callback, done, Math.max(total, done), begin);
            send(callback, "finished", new JSONObject().put("ret_code", "0").put("filetype", ext)
                    .put("filepath", file.getAbsolutePath()).put("filesize", String.valueOf(done))
                    .put("quality", downloader.optString("audio_quality"))
                    .put("resolution", downloader.optString("video_quality")));
        }
    }

    /**
     * Progress is a fraction (0 while the length is unknown), speed the average since the start.
     */
    private void sendProgress(Function3<Float, Long, String, Unit> callback, long done, long total, long begin) throws JSONException {
        long rate = done * 1000 / Math.max(1, System.currentTimeMillis() - begin);
        send(callback, "downloading", new JSONObject()
                .put("progress", String.valueOf(total > 0 ? (float) done / total : 0f))
                .put("speed", rate / 1024 + "KB/s")
                .put("filesize", String.valueOf(total > 0 ? total : done))
                .put("eta", String.valueOf(total > 0 && rate > 0 ? (total - done) / rate : 0)));
    }

    /**
     * Lists each distinct href or src in the page whose path ends in a media extension, resolved
     * against the page URL. Each url carries medl_pname (the page title, or else the host),
     * medl_pindex (from 1) and medl_ptotal for DownloadListDialog and YoutubeListItem.
     */
    private void listPlaylist(JSONObject downloader, Function3<Float, Long, String, Unit> callback) throws Exception {
        Request request = new Request.Builder().url(downloader.getString("url")).build();
        String html;
        HttpUrl page;
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + response.message() + " for " + request.url());
            }
            html = response.body().string();
            page = response.request().url();
        }
        Matcher matcher = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
        String name = matcher.find() ? matcher.group(1).trim() : "";
        if (name.isEmpty()) {
            name = page.host();
        }
        Set<HttpUrl> links = new LinkedHashSet<>();
        matcher = Pattern.compile("(?i)(?:href|src)\\s*=\\s*[\"']([^\"'#]+)").matcher(html);
        while (matcher.find()) {
            HttpUrl link = page.resolve(matcher.group(1).trim());
            if (link != null && MEDIA_EXT.matcher(extOf(link.encodedPath())).matches()) {
                links.add(link);
            }
        }
        JSONArray videos = new JSONArray();
        for (HttpUrl link : links) {
            List<String> segments = link.pathSegments();
            String file = segments.get(segments.size() - 1);
            // The app reads these back with its own parser, which splits on ?, & and = and
            // decodes nothing, so the title goes in as it is but for those three.
            String url = link.newBuilder().addQueryParameter("medl_pindex", String.valueOf(videos.length() + 1))
                    .addQueryParameter("medl_ptotal", String.valueOf(links.size())).build()
                    + "&medl_pname=" + name.replaceAll("[?&=]", " ");
            videos.put(new JSONObject().put("url", url).put("title", file.substring(0, file.lastIndexOf('.'))));
        }
        send(callback, "playlist", new JSONObject().put("videos", videos));
    }

    private static String extOf(String name) {
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    private static void send(Function3<Float, Long, String, Unit> callback, String type, JSONObject msg) throws JSONException {
        callback.invoke((float) msg.optDouble("progress", 0), msg.optLong("eta"),
                new JSONObject().put("type", type).put("msg", msg).toString());
    }
}
