/*
 * Broadcast receiver that exposes three network-state constants, whose values come from NPFog.d
 * when the class loads. It also has a helper that returns the current local time as a
 * yyyyMMddHHmmss number.
 */
package com.zenravex.unitube.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;

import np.NPFog;

public class NetworkService extends BroadcastReceiver {
    public static final int DISCONNECT = NPFog.d(58537672);
    public static final int MOBILE = NPFog.d(58537674);
    public static final int WIFI = NPFog.d(58537673);
    @Override
    public void onReceive(Context context, Intent intent) {

    }

    public long getTime(){
       // The HH field is a 24-hour clock, so 1 pm gives 13, for example 20240101130000.
       return Long.valueOf(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
    }
}
