package com.zenravex.unitube;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenravex.unitube.observable.ObservableManager;
import com.zenravex.unitube.tools.EventName;
import com.zenravex.unitube.tools.Tools;
import com.zenravex.unitube.tools.Utils;

/**
 * Receives text shared from another app and hands it to the main activity, which downloads the
 * links in it. A running main activity gets it through SHARE_URL_FROM_OTHER. A new one gets the
 * "shareurl" extra, or, when the libraries are already loaded, reads shareUrl itself as its web
 * page is created.
 */
public class ShareActivity extends Activity {

    public static String shareUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            // Stored even when a running activity takes the text through the event, so shareUrl
            // always holds the latest share.
            shareUrl = text;
            Utils.isActiveByShare = true;
            Intent intent = new Intent(this, BottomNavigationViewActivity.class);
            // A main activity that is referenced but already destroyed counts as absent.
            if (Tools.activity != null && !Tools.activity.isDestroyed()) {
                ObservableManager.getInstance().notify(EventName.SHARE_URL_FROM_OTHER, text);
            } else if (!Utils.isLoadAsset) {
                // Skipped once the libraries are loaded, since the new activity then reads
                // shareUrl.
                intent.putExtra("shareurl", text);
            }
            startActivity(intent);
        }
        // Runs with or without text, so this activity never stays on screen.
        finish();
    }
}
