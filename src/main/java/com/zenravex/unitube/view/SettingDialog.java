/*
 * Fills a format spinner and a quality spinner from the media_formats and bit_audio string arrays,
 * and two checkboxes from the saved preferences, when the dialog is created. OK writes all four
 * back in one edit, while Cancel writes nothing. Either button calls the optional TapListener
 * before closing; showWithCallback sets it and shows the dialog in one step.
 */
package com.zenravex.unitube.view;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenravex.unitube.R;
import com.zenravex.unitube.tools.MediaFormat;
import com.zenravex.unitube.tools.Utils;

import java.util.Arrays;
import java.util.List;

/**
 * Download options, kept in the default preferences that TinyDownloadManager.startDownload reads:
 * "type" (the format), the quality under the format's own key, "save_id3", and "default", which
 * makes the web page download without asking again.
 */
public class SettingDialog extends Dialog {
    /**
     * Null when the dialog is opened with plain show(), as the settings screen does; the buttons
     * then only close it.
     */
    private TapListener listener;

    public interface TapListener {
        void cancelCallback();

        void okCallback();
    }

    public SettingDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_dialog);
        Spinner formatSpinner = (Spinner) findViewById(R.id.format_spinner);
        Spinner qualitySpinner = (Spinner) findViewById(R.id.quality_spinner);
        CheckBox id3Box = (CheckBox) findViewById(R.id.save_id3_checkbox);
        CheckBox defaultBox = (CheckBox) findViewById(R.id.default_checkbox);

        List<String> formats = Arrays.asList(getContext().getResources().getStringArray(R.array.media_formats));
        List<String> qualities = Arrays.asList(getContext().getResources().getStringArray(R.array.bit_audio));
        formatSpinner.setAdapter(createAdapter(formats));
        qualitySpinner.setAdapter(createAdapter(qualities));

        SharedPreferences preferences = Utils.getSettingSharedPreferences();
        // Lower-cased before it is looked up in the format list and used as the quality key.
        String type = preferences.getString("type", MediaFormat.MP4).toLowerCase();
        // indexOf gives -1 for a value not in the list; Math.max turns that into 0, the first
        // entry, instead of an invalid selection.
        formatSpinner.setSelection(Math.max(0, formats.indexOf(type)));
        // The quality is read under the format's key, so a saved type "mp3" looks up the key
        // "mp3", and a missing or unknown value falls back to the first quality.
        qualitySpinner.setSelection(Math.max(0, qualities.indexOf(preferences.getString(type, qualities.get(0)))));
        id3Box.setChecked(preferences.getBoolean("save_id3", false));
        defaultBox.setChecked(preferences.getBoolean("default", false));

        ((TextView) findViewById(R.id.cancel_button)).setOnClickListener(v -> {
            if (listener != null) {
                listener.cancelCallback();
            }
            dismiss();
        });
        ((TextView) findViewById(R.id.ok_button)).setOnClickListener(v -> {
            String format = (String) formatSpinner.getSelectedItem();
            // The format goes in as selected and its quality under that same string, which keeps a
            // separate quality per format; apply commits in memory at once and writes to disk in
            // the background.
            preferences.edit()
                    .putString("type", format)
                    .putString(format, (String) qualitySpinner.getSelectedItem())
                    .putBoolean("save_id3", id3Box.isChecked())
                    .putBoolean("default", defaultBox.isChecked())
                    .apply();
            if (listener != null) {
                listener.okCallback();
            }
            dismiss();
        });
    }

    /**
     * The closed spinner and its open list use the platform's simple spinner layouts.
     */
    private ArrayAdapter<String> createAdapter(List<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    public void showWithCallback(TapListener l) {
        listener = l;
        show();
    }
}
