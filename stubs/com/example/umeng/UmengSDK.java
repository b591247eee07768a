// Stands in for the Umeng analytics wrapper module. Page tracking does nothing; failure reports go
// to the log; the device info is read from the device.
package com.example.umeng;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public class UmengSDK {
    private static final String TAG = "UmengSDK";

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void download(String title, String url, String exception) {
        Log.e(TAG, "download failed: " + title + " | " + url + " | " + exception);
    }

    /**
     * Returns {device id, device name}. Both are never null: the id goes into a form body.
     */
    public static String[] getTestDeviceInfo(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return new String[]{id != null ? id : "", Build.MANUFACTURER + " " + Build.MODEL};
    }
}
