/*
 * Collects a site title and URL. On OK it rejects empty fields, creates a WebIconInfo with a
 * random colour and adds it to one of two shared lists in Utils chosen by type. It then saves
 * those lists, hides the keyboard, notifies the index fragment with {"addWeb", url} and closes.
 * The views are found in onCreate, which Dialog runs during the first show(). So setTitleAndSite
 * works only after showDialog has run, and showDialog attaches its listeners after show() for the
 * same reason.
 */
package com.zenravex.unitube.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenravex.unitube.R;
import com.zenravex.unitube.data.WebIconInfo;
import com.zenravex.unitube.observable.ObservableManager;
import com.zenravex.unitube.tools.EventName;
import com.zenravex.unitube.tools.Utils;

public class AddSiteDialog extends Dialog {

    private EditText titleInput;
    private EditText siteInput;
    private TextView okView;
    private TextView cancelView;

    /**
     * WebIconInfo.TYPE_OTHER sends the new entry to Utils.iconListList; every other value sends it
     * to Utils.hotListList.
     */
    private int type;

    public AddSiteDialog(Context context,int type) {
        super(context);
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Colour 0 is fully transparent and replaces the default dialog window background.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setContentView(R.layout.favorite_site_dialog);

        titleInput = (EditText) findViewById(R.id.add_site_title);
        siteInput = (EditText) findViewById(R.id.add_site_site);
        okView = (TextView) findViewById(R.id.ok_button);
        cancelView = (TextView) findViewById(R.id.cancel_button);



    }

    public void setTitleAndSite(String title,String url){

        titleInput.setText(title);

        siteInput.setText(url);

    }

    public void showDialog(){

        show();

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean isAdd = true;

                // Both fields are checked so that both errors can show at once. Only an exactly
                // empty string is rejected; spaces pass.
                if (titleInput.getText().toString().equals("")) {
                    titleInput.setError(getContext().getString(R.string.noempty));
                    isAdd = false;
                }
                if (siteInput.getText().toString().equals("")) {
                    siteInput.setError(getContext().getString(R.string.noempty));
                    isAdd = false;
                }

                if (isAdd) {

                    WebIconInfo info = new WebIconInfo(siteInput.getText().toString(),titleInput.getText().toString(),"",Utils.getRandColor());

                    info.setType(type);

                    if(type == WebIconInfo.TYPE_OTHER){

                        Utils.iconListList.add(info);

                    }else{

                        Utils.hotListList.add(info);
                    }

                    // Saving comes after the add, so the stored lists already contain the new
                    // entry.
                    Utils.saveIconToLocal();

                   Object[] object=new Object[2];
                   object[0]="addWeb";
                   object[1]=siteInput.getText().toString();

                    Utils.hideKeyboard(siteInput);

                    // The payload is {"addWeb", url}, with the URL read again from the field as
                    // typed.
                    ObservableManager.getInstance().notify(EventName.INDEX_FRAGMENT,object);

                    dismiss();
                }
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();

            }
        });

    }
}
