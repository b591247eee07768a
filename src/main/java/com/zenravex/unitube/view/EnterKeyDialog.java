/*
 * Shows a dialog for entering a key, prefilled with the value saved under "key" in the REGISTER
 * preferences, or empty when nothing is saved. When Utils.isRegister returns true, the field is
 * disabled and OK shows the unregister text, so OK then returns the saved key unchanged. Each
 * button first notifies the listener, if one was set through setClickListener or
 * show(DialogTapInterface), and then dismisses; OK also passes the current text.
 */
package com.zenravex.unitube.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenravex.unitube.R;
import com.zenravex.unitube.interfaces.DialogTapInterface;
import com.zenravex.unitube.tools.Constans;
import com.zenravex.unitube.tools.Utils;

public class EnterKeyDialog extends Dialog {
    private TextView okButton, cancelButton;
    private EditText editText;

    private DialogTapInterface listener;

    public EnterKeyDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent window background lets the layout's own background show.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.register_dialog);
        okButton = (TextView) findViewById(R.id.ok_button);
        cancelButton = (TextView) findViewById(R.id.cancel_button);
        editText = (EditText) findViewById(R.id.edit_key);
        String key = Utils.getApplication().getSharedPreferences(Constans.REGISTER, Context.MODE_PRIVATE).getString("key", "");
        editText.setText(key);
        if (Utils.isRegister()) {
            editText.setEnabled(false);
            okButton.setText(Utils.getApplication().getString(R.string.unregister));
        }

        cancelButton.setOnClickListener(v -> {
            if (listener != null){
                listener.cancelTap();
            }
            dismiss();
        });

        okButton.setOnClickListener(v->{
            if (listener != null) {
                listener.okTap(editText.getText().toString());
            }
            dismiss();
        });
    }

    public void setClickListener(DialogTapInterface l) {
        listener = l;
    }

    /**
     * Sets the listener and shows the dialog in one call, replacing any listener set earlier.
     */
    public void show(DialogTapInterface l){
        listener = l;
        show();
    }
}
