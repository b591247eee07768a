/*
 * Downloads a URL into a named file in a given directory using OkHttp's asynchronous calls. It
 * reports progress, success and failure through OnDownloadListener. getInstance shares one lazily
 * built client, and download enqueues the call and returns at once, so the listener methods run on
 * an OkHttp background thread. Each download writes the file from scratch, replacing any file with
 * the same name.
 */
package com.zenravex.unitube.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadUtil {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static DownloadUtil downloadUtil;
    private final OkHttpClient okHttpClient;

    public static DownloadUtil getInstance() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtil();
        }
        return downloadUtil;
    }

    /**
     * Because the constructor is public, callers can also make instances with their own client,
     * apart from the shared one.
     */
    public DownloadUtil() {
        okHttpClient = new OkHttpClient();
    }

    /**
     * @param destFileDir 下载保存路径
     */
    public void download(final String url, final String destFileDir, String outputFileName, final OnDownloadListener listener) {
        final String destFileName = outputFileName;
        final Request request = new Request.Builder().url(url).build();

        // enqueue returns immediately, and the callback below runs later on an OkHttp worker
        // thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                File file = new File(destFileDir);
                // The destination directory and any missing parents are created before the file is
                // opened.
                if (!file.exists()) {
                    file.mkdirs();
                }
                File file1 = new File(file, destFileName);
                try {
                    is = response.body().byteStream();
                    // A non-2xx status is turned into an IOException, which the catch below passes
                    // to onDownloadFailed.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    long total = response.body().contentLength();
                    fos = new FileOutputStream(file1);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // For example, 512,000 bytes received of 2,048,000 gives a progress of 25.
                        int progress = (int) (sum * 1.0f / total * 100);
                        listener.onDownloading(progress, sum, total);
                    }
                    fos.flush();
                    // This call sits inside the try block, so an exception thrown by
                    // onDownloadSuccess is also reported through onDownloadFailed.
                    listener.onDownloadSuccess(file1);
                } catch (Exception e) {
                    listener.onDownloadFailed(e);
                } finally {
                    // Errors while closing are ignored, because success or failure has already
                    // been reported.
                    try {
                        if (is != null)
                            is.close();
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    /**
     * OkHttp's background thread calls every method here, not the main thread.
     */
    public interface OnDownloadListener {
        /**
         * 下载成功
         */
        void onDownloadSuccess(File file) throws IOException;

        /**
         * 下载进度
         */
        void onDownloading(int progress, long current, long total);

        /**
         * 下载失败
         */
        void onDownloadFailed(Exception e);
    }
}
