/*
 * Process-wide wrapper that logs download start and finish events to Firebase Analytics, with the
 * URL as a parameter. init must run before either log method, because the shared analytics
 * instance stays null until then.
 */
package com.zenravex.unitube.tools;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class GoogleAnalyticsManager {


    private Context context;
    /**
     * This is static, so every holder of the singleton logs through the instance set by the most
     * recent init.
     */
    private static FirebaseAnalytics mFirebaseAnalytics ;
    private static GoogleAnalyticsManager instance;

    /**
     * The constructor is package-private, so code outside this package has to use getInstance.
     */
    GoogleAnalyticsManager(){}

    public static GoogleAnalyticsManager getInstance(){
        if(instance == null){
            instance = new GoogleAnalyticsManager();
        }

        return instance;
    }

    public void init(Activity activity){
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    public void logDownStart(String url){
        Bundle params = new Bundle();
        params.putString("url", url);
        mFirebaseAnalytics.logEvent("downloadStart" , params);
        Utils.printMessage("logDownStart");
    }

    /**
     * success is stored as a boolean parameter next to the url on the downloadFinish event.
     */
    public void logDownEnd(String url,Boolean success){
        Bundle params = new Bundle();
        params.putString("url", url);
        params.putBoolean("success" , success);
        mFirebaseAnalytics.logEvent("downloadFinish" , params);
        Utils.printMessage("logDownEnd");
    }

    public void setContext(Context context){
        this.context = context;
    }

}
