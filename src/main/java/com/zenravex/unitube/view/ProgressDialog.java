/*
 * Downloads a file into the app's cache directory, named after the last path segment of its URL,
 * showing percentage progress, and on success hands it to the package installer. The callbacks
 * post their view work to a main-thread handler, since views may only be touched there, whatever
 * thread DownloadUtil reports on. The bar and text are bound in onCreate, so show() has to come
 * before startDownload, or the first progress callback finds no views.
 */
package com.zenravex.unitube.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.zenravex.unitube.R;
import com.zenravex.unitube.tools.DownloadUtil;
import com.zenravex.unitube.tools.Utils;

import java.io.File;

/**
 * Fetches the new version's package from the update server with a progress bar, then hands it to
 * the installer. A failure shows the error and closes the dialog.
 */
public class ProgressDialog extends Dialog {
    private ProgressBar progressBar;
    private TextView progressText;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ProgressDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_dialog);
        // Taps outside leave the dialog open; it closes on success or failure.
        setCanceledOnTouchOutside(false);
        progressBar = (ProgressBar) findViewById(R.id.download_progress);
        progressText = (TextView) findViewById(R.id.progress_text);
    }

    public void startDownload(String url) {
        // A URL ending in /files/new.apk is saved as new.apk in the cache directory.
        String name = Uri.parse(url).getLastPathSegment();
        DownloadUtil.getInstance().download(url, getContext().getCacheDir().getAbsolutePath(), name, new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(File file) {
                handler.post(() -> {
                    dismiss();
                    // The authority is the package name plus ".fileprovider"; getUriForFile throws
                    // unless the manifest declares that provider with a path covering the cache
                    // directory.
                    Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    // The read grant lets the installer open the content URI; NEW_TASK lets a
                    // context that is not an activity start it.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                });
            }

            @Override
            public void onDownloading(int progress, long current, long total) {
                handler.post(() -> {
                    // The value is shown as given, so 42 sets the bar to 42 and the text to "42%".
                    progressBar.setProgress(progress);
                    progressText.setText(progress + "%");
                });
            }

            @Override
            public void onDownloadFailed(Exception e) {
                handler.post(() -> {
                    Utils.showToast(e.toString());
                    dismiss();
                });
            }
        });
    }
}
