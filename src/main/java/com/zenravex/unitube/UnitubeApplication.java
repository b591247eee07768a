/*
 * Gives the Application object to Utils, TinyDownloadManager and LibraryUpdateManager at startup,
 * then watches activity lifecycles to find the moment the app goes from no visible activity to
 * one. The started-activity count and the comingToFront flag are shared by the callbacks:
 * onActivityStarted raises the flag on the step from 0 to 1, and onActivityResumed clears it and
 * sends the event, so each return to the front gives one FORE_GROUND with the resumed activity.
 */
package com.zenravex.unitube;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zenravex.unitube.observable.ObservableManager;
import com.zenravex.unitube.tools.EventName;
import com.zenravex.unitube.tools.LibraryUpdateManager;
import com.zenravex.unitube.tools.TinyDownloadManager;
import com.zenravex.unitube.tools.Utils;

/**
 * Hands the application to the tools that need it, and sends FORE_GROUND with the activity in
 * front whenever the app comes to the foreground.
 */
public class UnitubeApplication extends Application {

    /**
     * Activities between onStart and onStop; 0 means none of the app is visible. Moving between
     * activities starts the new one before the old one stops, so the count stays above 0 and no
     * event fires.
     */
    private int startedActivities = 0;
    private boolean comingToFront = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.setApplication(this);
        TinyDownloadManager.getInstance().setApplication(this);
        LibraryUpdateManager.getInstance().setApplicaiton(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // The post-increment compares the old value: a count of 0 becomes 1 and sets the
                // flag, while a second activity sees 1 and leaves it.
                if (startedActivities++ == 0) {
                    comingToFront = true;
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Clearing before notifying keeps it to one event, even if more resumes follow the
                // same start.
                if (comingToFront) {
                    comingToFront = false;
                    ObservableManager.getInstance().notify(EventName.FORE_GROUND, activity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Reaching 0 here lets the next start raise the flag again.
                startedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
