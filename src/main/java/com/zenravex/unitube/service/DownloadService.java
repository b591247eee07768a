/*
 * Bound Android service that starts downloads and shows one notification per download item.
 * Binding creates the notification channel, stores the NotificationManager and returns a
 * DownloadBinder, which callers use to start, update and stop downloads. The binder gives each
 * item a notification id the first time it is downloaded and moves the service to the foreground
 * with that notification. It then re-posts the notification on progress. On stop it cancels the
 * notification and leaves the foreground once no item holds an id.
 */
package com.zenravex.unitube.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zenravex.unitube.BottomNavigationViewActivity;
import com.zenravex.unitube.R;
import com.zenravex.unitube.data.DownloadItem;
import com.zenravex.unitube.fragments.VideoRecyclerViewAdapter;
import com.zenravex.unitube.fragments.dummy.DummyContent;
import com.zenravex.unitube.tools.DownloadTask;
import com.zenravex.unitube.tools.TinyDownloadManager;
import com.zenravex.unitube.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadService extends Service {
    private String TAG = "DownloadService";
    private String CHANNEL_ID = "unitube-channel";

    /*
     *生命周期
     */
    @Override
    public IBinder onBind(Intent intent) {
        // mNotificationManager is assigned only here, so updateProgress and stopDownload need the
        // service to have been bound first.
        createNotificationChannel();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        return binder;
    }

    /*
    *创建通知频道
     */
    private void createNotificationChannel() {
        // 从Android 8开始引入
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.download_notification);
            String description = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // 创建一个频道对象
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // 若要创建多个频道要多次调用createNotificationChannel，不能重复创建，否则会无效
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Counter for notification ids; it starts at 1 and this service instance never reuses an id.
     * startForeground does not accept 0.
     */
    private int id=1;
    private int autoId(){

        return id++;
    }

    private DownloadBinder binder = new DownloadBinder();
    NotificationManager mNotificationManager;

    /**
     * A percent of 0 or more shows the item's status text and a bar out of 100, so 40 fills the
     * bar 40 percent. A negative percent shows only the title. When the download is finished, the
     * text becomes the complete string, the bar is removed and a tap dismisses the notification.
     */
    public Notification getNotiification(DownloadItem d, Boolean isFinished) {
        Intent intent = new Intent(this, BottomNavigationViewActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(contentIntent)
                .setContentTitle(d.getTitle());
        int percent = d.getPercent();
        Utils.printMessage("Notification:"+percent);
        if(percent>=0){
            builder.setContentText(d.getFileStatus());
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(d.getFileStatus()));
            builder.setProgress(100, percent, false);
        }
        if (isFinished) {
            builder.setContentText(getString(R.string.complete));
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.complete)));
            builder.setProgress(0, 0, false);
            builder.setAutoCancel(true);
        }
        return builder.build();
    }

    public class DownloadBinder extends Binder {
        private List<DownloadTask> list = new ArrayList<>();
        /**
         * Maps each item to its notification id from download until stopDownload; an empty map
         * tells stopDownload to leave the foreground.
         */
        private Map<DownloadItem,Integer> hashMap = new HashMap<>();

        public void startDownload(Context context, VideoRecyclerViewAdapter a, DummyContent.DummyItem item) {
            Log.d(TAG, "startDownload");
            // Removes the first task whose file path matches the item's and stops there; with no
            // match the list is unchanged.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getItemInfo().getFilepath().equals(item.getDownloadItem().getFilepath())) {
                    list.remove(i);
                    return;
                }
            }

        }

        /**
         * Pausing works only on a task found in list by file path; otherwise it only logs an
         * error.
         */
        public void pauseDownload(DownloadItem item) {
            DownloadTask task = getTaskByItem(item);
            if(task!=null){
                task.setPause(true);
            }else{
                Log.e(TAG,"pauseDownload task no exist!");
            }
        }

        public void cancelDownload() {

        }



        /**
         * Matches by file path, not by object identity, and returns the first match or null.
         */
        public DownloadTask getTaskByItem(DownloadItem item){
            for (int i = 0; i < list.size(); i++) {
                DownloadTask t = list.get(i);
                if (t.getItemInfo().getFilepath().equals(item.getFilepath())) {
                    return t;
                }
            }
            return null;
        }

        public void download(DownloadItem item, String path, String filename){
            TinyDownloadManager.getInstance().startByPython(item,path,filename);
            // An item downloaded again keeps its first id, so its notification is replaced rather
            // than duplicated; the second new item gets id 2.
            if(hashMap.get(item)==null){
                hashMap.put(item,autoId());
            }
            startForeground(hashMap.get(item), getNotiification(item,false));
        }

        public void updateProgress(DownloadItem item){
            if(hashMap.get(item)!=null) {
                try {
                    // Posting with the same id replaces the earlier notification. Items that never
                    // went through download are skipped, and any exception is only printed.
                    mNotificationManager.notify(hashMap.get(item), getNotiification(item, false));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        public void stopDownload(DownloadItem item) {
            if(hashMap.get(item)!=null){
                // The id is read before the entry is removed, since the map is the only place it
                // is kept.
                int id = hashMap.get(item);
                mNotificationManager.notify(id,getNotiification(item,true));
                mNotificationManager.cancel(id);
                hashMap.remove(item);
                // stopForeground applies to the whole service, so it waits until no other item
                // holds an id in the map.
                if (hashMap.isEmpty()) {
                    stopForeground(true);
                }
            }
        }
    }
}
