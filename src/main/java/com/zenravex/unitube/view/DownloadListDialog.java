/*
 * Shows a bottom sheet that lists YouTube list items, each with a check state, and starts
 * downloads for the checked ones. The caller must let onCreate run, for example through show,
 * before calling setListViewAdater, because onCreate finds the views. The adapter passed in must
 * be a YoutubeListAdapter, since every listener casts the list's adapter to that type. The
 * select-all box, the numbering box and the order spinner each write one value into every item and
 * then refresh the adapter, and the start button label is recounted from the items' check flags.
 * Tapping start creates a playlist entry when none exists for an item's playlist id, copies any
 * stored metadata to the extended download URL, starts each download and then dismisses the
 * dialog.
 */
package com.zenravex.unitube.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zenravex.unitube.R;
import com.zenravex.unitube.adapter.YoutubeListAdapter;
import com.zenravex.unitube.data.PlaylistItem;
import com.zenravex.unitube.data.YoutubeListItem;
import com.zenravex.unitube.interfaces.Function;
import com.zenravex.unitube.tools.DownloadAppend;
import com.zenravex.unitube.tools.TinyDownloadManager;
import com.zenravex.unitube.tools.UrlUtil;
import com.zenravex.unitube.tools.Utils;

public class DownloadListDialog extends BottomSheetDialog {
    private ListView listView;
    /**
     * Hidden while numbering is off; its selected position is copied into every item as the
     * numbering order.
     */
    private Spinner number_ordre_spinner;
    private CheckBox checkBox,numbericalBox;
    private TextView okView;
    /**
     * URL supplied by the caller; it is stored as the URL of any playlist entry created when
     * downloads start.
     */
    private String httpUrl;


    public DownloadListDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * Width is a resource fraction of the screen width: the minor fraction in portrait (width less
     * than height), the major one otherwise. For example, a 1080 px portrait screen with a
     * fraction of 0.9 gives 972 px. Height wraps the content, and every other attribute is copied
     * from the dialog's window, so that window must already exist.
     */
    public static WindowManager.LayoutParams createLayoutParams(Dialog dialog) {
        Context context = dialog.getContext();
        float widthScale;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (dm.widthPixels < dm.heightPixels) {
            widthScale = context.getResources().getFraction(R.fraction.dialog_min_width_minor, 1, 1);
        } else {
            widthScale = context.getResources().getFraction(R.fraction.dialog_min_width_major, 1, 1);
        }
        int width = (int) (context.getResources().getDisplayMetrics().widthPixels * widthScale);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        return lp;
    }

    /**
     * Builds the start label from the start string plus "(checked of total)". For example, 3
     * checked items out of 10 give "(3 of 10)". It runs after any change to the check flags so the
     * count stays current.
     */
    private void updateOkButtonContent(){
        YoutubeListAdapter adapter = (YoutubeListAdapter)listView.getAdapter();
        int totalCount = adapter.getCount();
        int selectedCount = 0;
        for(int i = 0; i < adapter.getCount(); i++){
            YoutubeListItem item = adapter.getItem(i);
            if(item.isCheck())
                selectedCount++;
        }
        String text = getContext().getString(R.string.start_download) + String.format("(%d of %d)",selectedCount,totalCount);
        okView.setText(text);
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_list_dialog);

        // Make the bottom sheet container transparent so the layout's own background shows
        setOnShowListener(dialog -> {
            FrameLayout bottomSheet = (FrameLayout) findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                Drawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
                bottomSheet.setBackground(transparentDrawable);
            }
        });

        // Stretches the dialog window to fill the screen in both directions.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        listView = (ListView)findViewById(R.id.download_dialog_list);
        checkBox = (CheckBox)findViewById(R.id.downliad_select_all);
        okView = (TextView)findViewById(R.id.ok_button);
        numbericalBox = (CheckBox) findViewById(R.id.number_order);
        number_ordre_spinner = (Spinner) findViewById(R.id.order_spinner);
        // The spinner labels come from a string array resource, but only the selected position is
        // stored in the items.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.numberical_order,
                R.layout.numberical_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        number_ordre_spinner.setAdapter(adapter);

        // The box state is written into every item, after which the list is redrawn and the start
        // label recounted.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                YoutubeListAdapter adapter = (YoutubeListAdapter)listView.getAdapter();
                for(int i = 0; i < adapter.getCount(); i++){
                    YoutubeListItem item = adapter.getItem(i);
                    item.setCheck(checkBox.isChecked());
                }
                adapter.notifyDataSetChanged();
                updateOkButtonContent();
            }
        });

        // GONE hides the spinner without leaving space for it, and the numbering flag is pushed to
        // every item.
        numbericalBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                number_ordre_spinner.setVisibility(b ? View.VISIBLE : View.GONE);
                YoutubeListAdapter adapter = (YoutubeListAdapter)listView.getAdapter();
                for(int i = 0; i < adapter.getCount(); i++){
                    YoutubeListItem item = adapter.getItem(i);
                    item.setNumberical(b);
                }
                adapter.notifyDataSetChanged();
            }
        });

        // Each selection stores the spinner position as the numbering order on all items and
        // redraws the list.
        number_ordre_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Utils.printMessage("choice" + pos);
                YoutubeListAdapter adapter = (YoutubeListAdapter)listView.getAdapter();
                for (int i = 0; i < adapter.getCount(); i++){
                    YoutubeListItem item = adapter.getItem(i);
                    item.setNumbericalOrder(pos);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YoutubeListAdapter adapter = (YoutubeListAdapter)listView.getAdapter();
                for(int i = 0; i < adapter.getCount(); i++){
                    YoutubeListItem item = adapter.getItem(i);
                    if(item.isCheck()){
                        String itemUrl = item.getUrl();
                        // The item URL is parsed only to read its medl_pname query parameter,
                        // which is used as the playlist title.
                        UrlUtil.UrlEntity entity = UrlUtil.getInstance().parse(itemUrl);
                        String playlistId = item.getPlaylistId();
                        String playlistTitle = entity.params.get("medl_pname");
                        // A playlist entry is created and saved only when none exists for this id,
                        // so several checked items from one playlist share a single entry. Its
                        // files are placed under a playlist folder named after the title.
                        PlaylistItem playlistItem = Utils.getPlaylistById(playlistId);
                        if(playlistItem == null){
                            playlistItem = new PlaylistItem();
                            playlistItem.setId(playlistId);
                            playlistItem.setUrl(httpUrl);
                            playlistItem.setTitle(playlistTitle);
                            playlistItem.setFilePath(Utils.getDownloadLocation("playlist/" + playlistTitle).getAbsolutePath());
                            Utils.addToPlaylist(playlistItem);
                            Utils.savePlaylistToLocal();
                        }

                        // This local httpUrl shadows the field. It is the item URL with the
                        // playlist id and the encoded item title appended, and it serves as the
                        // download URL.
                        String httpUrl = itemUrl + "&playlistid=" + playlistId + "&playlistTitle=" + Utils.encoding(item.getTitle());

                        // Metadata stored under the plain item URL is stored again under the
                        // extended URL before the download starts under that URL.
                        String metaData =  DownloadAppend.getInstance().getMetaDataByUrl(itemUrl);
                        if (metaData != null)
                            DownloadAppend.getInstance().setMetaData(httpUrl, metaData);
                        TinyDownloadManager.getInstance().startDownload(httpUrl,null, true);
                    }
                }
                // Closes after the loop, whether or not any item was checked.
                dismiss();
            }
        });

        // Lets scrolls inside the list reach the bottom sheet as nested scrolling.
        listView.setNestedScrollingEnabled(true);

        getBehavior().addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

                Utils.printMessage("onStateChanged:" + newState);

                YoutubeListAdapter adapter = (YoutubeListAdapter)listView.getAdapter();
                adapter.getCount();
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });



    }

    public void setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
    }

    /**
     * Must be called after onCreate. The adapter must hold YoutubeListItem entries because they
     * are cast below. With 8 or more items, the list is capped at 26/50 of the screen height (a
     * 2000 px screen gives 1040 px), and the peek height is set to the full screen height.
     */
    public void setListViewAdater(ListAdapter adapter){
        listView.setAdapter(adapter);
        listView.invalidate();
        int count = adapter.getCount();
        if(count >= 8){
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            params.height = dm.heightPixels*26/50;
            getBehavior().setPeekHeight(dm.heightPixels);
        }
        // The select-all label is a format string filled in with the item count.
        String title = String.format(getContext().getResources().getString(R.string.select_all).toString(), count);
        checkBox.setText(title);

        // Select all starts checked unless some item is marked current.
        Boolean isChecked = true;
        for (int i = 0; i < adapter.getCount(); i++){
            YoutubeListItem item = (YoutubeListItem)adapter.getItem(i);
            if(item.isCurrent()){
                isChecked = false;
                break;
            }
        }
        // A checked-change listener fires only when the state actually changes, so if the box
        // already has this state, the items keep their own flags.
        checkBox.setChecked(isChecked);
        // Numbering is switched on at every setup; if the box was off, its listener shows the
        // spinner and flags every item.
        numbericalBox.setChecked(true);
        ((YoutubeListAdapter)listView.getAdapter()).setCheckCallback(new Function() {
            @Override
            public Object function(Object[] objects) {
                // Whenever the adapter invokes this callback, the start label is recounted.
                updateOkButtonContent();
                return null;
            }
        });

        // Sets the label for the initial state, because the select-all listener may not have run.
        updateOkButtonContent();
    }
}
