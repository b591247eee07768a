/*
 * Each button calls its listener method and then closes the dialog: okTap for the upgrade button,
 * enterTap for the key button. Dialog calls onStop whenever the dialog goes away, by a button, the
 * back key or dismiss() from code, so the host's onStop hears of every close, and after a button
 * it comes after okTap or enterTap.
 */
package com.zenravex.unitube.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenravex.unitube.R;

/**
 * Shown when the free downloads are used up: upgrade opens the pricing page, the key button the
 * key dialog. onStop tells the host that the dialog is gone.
 */
public class UpgradeGuideDialog extends Dialog {
    /**
     * Optional; without it the buttons only close the dialog.
     */
    private UpgradeTapListener listener;

    public interface UpgradeTapListener {
        void enterTap();

        void okTap();

        void onStop();
    }

    public UpgradeGuideDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade_guide_dialog);
        TextView okButton = (TextView) findViewById(R.id.ok_button);
        TextView enterButton = (TextView) findViewById(R.id.enter_key_button);

        okButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.okTap();
            }
            dismiss();
        });
        enterButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.enterTap();
            }
            dismiss();
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs after the button's own callback when a button closed the dialog.
        if (listener != null) {
            listener.onStop();
        }
    }

    public void setClickListener(UpgradeTapListener l) {
        listener = l;
    }
}
