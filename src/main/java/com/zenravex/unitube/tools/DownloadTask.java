/*
 * Resumes an HTTP download into a local file on a background thread, fetching only the bytes not
 * yet on disk. onPreExecute takes a partial wake lock, which onPostExecute or onCancelled
 * releases. doInBackground compares the remote length with the file's current length, asks for the
 * rest with a Range header, and appends each chunk at the old end of the file. A Timer thread
 * shares the volatile byte counters with the copy loop to work out a per-second rate, which is
 * published with the percentage. Pausing stops the loop and keeps the partial file for a later
 * resume, while cancelling also has DeleteFileTask remove it.
 */
package com.zenravex.unitube.tools;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.zenravex.unitube.data.DownloadItem;
import com.zenravex.unitube.fragments.VideoRecyclerViewAdapter;
import com.zenravex.unitube.fragments.dummy.DummyContent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadTask extends AsyncTask {

    private String TAG = "DownloadTask";

    private Context context;
    private VideoRecyclerViewAdapter adapter;
    private DummyContent.DummyItem dummyItem;
    private int itemPosition = 0;
    /**
     * Set through setPause from outside the worker. It is checked once per chunk read, and when
     * true it also stops onPostExecute from showing a toast.
     */
    private boolean isPause = false;
    private PowerManager.WakeLock mWakeLock;
    private DownloadItem itemInfo;

    /**
     * Bytes written during the last timer period of about one second, computed on the timer
     * thread.
     */
    private volatile int speed;
    /**
     * Value of total at the previous timer tick, so total minus start is the growth since then.
     */
    private volatile int start;
    /**
     * Bytes written in this run only, not counting bytes that were already in the file when the
     * run began.
     */
    private volatile int total;
    private Timer timer ;

    public DownloadTask(Context context, VideoRecyclerViewAdapter adapter,
                        DummyContent.DummyItem dummyItem) {
        this.context = context;
        this.adapter = adapter;
        this.dummyItem = dummyItem;
    }

    /**
     * Makes a separate GET request just to read the declared body length. A failed status or an
     * IOException yields 0, which doInBackground reports as an unavailable remote file.
     */
    private long getContentLength(String downloadUrl) {

        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(downloadUrl)
                .build();
        try {
            Response response = okHttpClient.newCall(request).execute();
            if (request != null && response.isSuccessful()) {
                long contentLength = response.body().contentLength();
                response.close();
                return contentLength;
            }
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;

    }

    @Override
    protected Object doInBackground(Object[] objs) {
        // objs[0] must be a DownloadItem, and its url and filepath drive the whole transfer.
        itemInfo = (DownloadItem) objs[0];
        String downloadUrl = itemInfo.getUrl();
        String fileName = itemInfo.getFilepath();
        File file = new File(fileName);
        long downloadLength = 0;

        // The existing file length is the resume offset; for example, 4,000 bytes on disk leads to
        // the header bytes=4000-.
        if (file.exists()) {
            downloadLength = file.length();

        }
        long contentLength = getContentLength(itemInfo.getUrl());

        // The return value is the result contract: a non-null String is shown as an error by
        // onPostExecute, and null counts as success.
        if (contentLength == 0) {
            Log.e(TAG, "远程服务器文件异常");
            return "remote file unavailable";
        } else if (contentLength == downloadLength) {
            Log.e(TAG, "文件已下载完毕，无须下载");
            return null;
        }

        // A size of "0" is treated as not yet known and is filled with the full remote length, not
        // the remaining part.
        if(dummyItem.getDownloadItem().getSize().equals("0")) {
            dummyItem.getDownloadItem().setSize(String.valueOf(contentLength));
        }

        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .addHeader("RANGE", "bytes=" + downloadLength + "-")
                .url(downloadUrl)
                .build();


        Response response;
        InputStream is = null;
        RandomAccessFile randomAccessFile = null;
        try {

            response = okHttpClient.newCall(request).execute();
            if (response != null) {
                is = response.body().byteStream();
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                randomAccessFile = new RandomAccessFile(file, "rw");
                randomAccessFile.seek(downloadLength);//跳到文件末尾用于追加数据
                byte[] b = new byte[1024];
                int len;

                // Both counters restart so that the speed reflects only this run.
                this.total = 0;
                this.start = 0;
                timer = new Timer();
                // The first tick comes after 50 ms and then one comes every 1000 ms. For example,
                // if total is 300,000 and start is 180,000 at a tick, speed becomes 120,000 bytes
                // per second.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        speed = total - start;
                        start = total;
                    }
                },50,1000);

                while ((len = is.read(b)) != -1) {

                    // The cancel check returns at once, but the finally block still stops the
                    // timer, closes the stream and file, and starts the deletion.
                    if (isCancelled()) {
                        return null;
                    }else if (isPause()) {
                        break;
                    } else {
                        total += len;
                        randomAccessFile.write(b, 0, len);

                        // Bytes from earlier runs count toward the percentage. For example, 4,000
                        // earlier bytes plus 46,000 from this run, out of 100,000, gives 50.
                        int progress = (int) ((total + downloadLength) * 100 / contentLength);
                        long time = System.currentTimeMillis();
                        // The speed sent here is the latest timer value, so it can lag the actual
                        // rate by up to a second.
                        publishProgress(progress,speed);
                    }
                }
                response.body().close();

            }
        } catch (IOException e) {
            e.printStackTrace();
            // The exception text becomes the message in the error toast.
            return e.toString();
        } finally {
            try {

                // The timer is stopped first so that it no longer samples the counters.
                if (timer != null)
                    timer.cancel();
                if (is != null)
                    is.close();
                if (randomAccessFile != null)
                    randomAccessFile.close();
                // The partial file is deleted only on cancel, while errors and pauses leave it in
                // place for a later resume.
                if (isCancelled()){
                    final Runnable runnable = new Runnable() {
                        public void run() {
                            DeleteFileTask deleteFileTask = new DeleteFileTask();
                            deleteFileTask.execute(file);
                        }
                    };
                    new Thread(runnable).start();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }

    DummyContent.DummyItem getDummyItem() {
        return dummyItem;
    }

    /**
     * This stays null until doInBackground has run.
     */
    public DownloadItem getItemInfo() {
        return this.itemInfo;
    }

    public boolean isPause() {
        return isPause;
    }

    /**
     * Releases the wake lock taken in onPreExecute. A paused task ends here silently, without a
     * toast.
     */
    @Override
    protected void onPostExecute(Object obj) {
        super.onPostExecute(obj);
        mWakeLock.release();
        if (!isPause) {
            boolean downloadFlag = obj == null;
            if (obj != null)
                Toast.makeText(context, "Download error: " + (String) obj, Toast.LENGTH_LONG).show();
            else
                Toast.makeText(context, "File downloaded", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute once the task is cancelled, so the wake lock
     * must also be released here.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        mWakeLock.release();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // A partial wake lock keeps the CPU running while the screen is off, for as long as the
        // download lasts.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.acquire();

    }

    @Override
    protected void onProgressUpdate(Object[] progress) {
        super.onProgressUpdate(progress);
        System.out.println("下载中" + progress[0] + "|" + progress[1]);
    }

    /**
     * This takes effect at the next chunk the loop reads, not right away.
     */
    public void setPause(boolean pause) {
        isPause = pause;
        Log.d(TAG, "setPause:" + isPause);
    }



}
