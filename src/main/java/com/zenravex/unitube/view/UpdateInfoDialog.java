package com.zenravex.unitube.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenravex.unitube.R;

/**
 * A title, a text and a version line with an OK button that calls the listener and closes, used
 * both for a new app version and for a link found on the clipboard. The setters are called after
 * show(), once the views are bound.
 */
public class UpdateInfoDialog extends Dialog {
    /**
     * Null until onCreate runs, which show() triggers.
     */
    private TextView titleText, contentText, versionText, okButton, cancelButton;

    private UpdateTapListener listener;

    public interface UpdateTapListener {
        void onTap();
    }

    public UpdateInfoDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_info_dialog);
        titleText = (TextView) findViewById(R.id.update_title);
        contentText = (TextView) findViewById(R.id.update_content);
        versionText = (TextView) findViewById(R.id.update_version);
        okButton = (TextView) findViewById(R.id.ok_button);
        cancelButton = (TextView) findViewById(R.id.cancel_button);

        // Cancel closes without calling the listener.
        cancelButton.setOnClickListener(v -> dismiss());
        okButton.setOnClickListener(v -> {
            if (listener != null) {
                // Runs before dismiss.
                listener.onTap();
            }
            dismiss();
        });
    }

    /**
     * Takes a String, so calls with a String land here, not on Dialog's window title.
     */
    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setContent(String content) {
        contentText.setText(content);
    }

    public void setVersion(String version) {
        versionText.setText(version);
    }

    public void setOkButtonText(String text) {
        okButton.setText(text);
    }

    public void setUpdateTapListner(UpdateTapListener l) {
        listener = l;
    }
}
