/*
 * Shows a plain dialog with the loading layout; the constructor replaces its window animations
 * with the NoAnimationDialog style before the dialog is ever shown.
 */
package com.zenravex.unitube.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.zenravex.unitube.R;

public class LoadingDialog extends Dialog {
    public LoadingDialog(@NonNull Context context) {
        super(context);
        getWindow().setWindowAnimations(R.style.NoAnimationDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_dialog);
    }

}
