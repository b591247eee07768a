/*
 * Shows the installed version name with two buttons: OK closes the dialog, and update starts a
 * manual check. The check's loading dialog and its result appear through Tools' static activity,
 * so they outlive this dialog, which closes at once.
 */
package com.zenravex.unitube.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenravex.unitube.R;
import com.zenravex.unitube.tools.Tools;

public  class AboutDialog extends Dialog {

    private TextView checkUpdate;

    private TextView okButton;

    private TextView versionText;

    public AboutDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_dialog);

        checkUpdate = (TextView) findViewById(R.id.update_button);
        okButton = (TextView)findViewById(R.id.ok_button);
        versionText = (TextView) findViewById(R.id.version);


        versionText.setText("version:"+ Tools.getVersionName(getContext()));

        checkUpdate.setOnClickListener(checkUpdateTap);
        okButton.setOnClickListener(okButtonTap);
    }

    private View.OnClickListener checkUpdateTap = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // false keeps the loader from closing on outside taps; the callbacks of checkUpdate
            // hide it.
            Tools.showLoading(false);

            // true makes checkUpdate toast when the app is already up to date.
            Tools.checkUpdate(v.getContext(),true);

            dismiss();

        }
    };

    private View.OnClickListener okButtonTap = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            dismiss();

        }
    };

}
