/*
 * Shows one downloaded or downloading item as a list row and keeps that row current. bindHolder
 * with no payloads fills every view from the DownloadItem. When the first payload is an Integer,
 * it changes only the views that code affects. Taps, long-presses and checkbox changes are passed
 * to the inherited mListener as a VideoViewAdapterCallback. The menu button opens a popup, and
 * each choice goes to menuTapCallback. All of these read mItem, so they depend on bindHolder
 * having run for this row first.
 */
package com.zenravex.unitube.adapter.holder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnSelectListener;
import com.zenravex.unitube.R;
import com.zenravex.unitube.data.DataModel;
import com.zenravex.unitube.data.DownloadItem;
import com.zenravex.unitube.fragments.VideoRecyclerViewAdapter;
import com.zenravex.unitube.interfaces.VideoViewAdapterCallback;
import com.zenravex.unitube.observable.ObservableManager;
import com.zenravex.unitube.tools.Constans;
import com.zenravex.unitube.tools.DownloadImageTask;
import com.zenravex.unitube.tools.EventName;
import com.zenravex.unitube.tools.LoadBitmapTask;
import com.zenravex.unitube.tools.TinyDownloadManager;
import com.zenravex.unitube.tools.Utils;

import java.io.File;
import java.util.List;

import np.NPFog;

/**
 * Provide views to RecyclerView with download items form.
 *
 */

public class DownloadItemHolder extends TypeAbstarctViewHolder {
    /**
     * Root row view, kept so the menu actions can reach a Context for popups, preferences and
     * sharing.
     */
    public final View mView;
    public final TextView mTitleView;
    public final TextView mFileSizeView;
    public final TextView mFileStatusView;
    public final TextView mDuration;

    public final ImageView videoImage;
    public final ImageView typeImage;
    public final ImageView badge;

    public final ProgressBar progressBar;
    public final RelativeLayout menu;
    public final CheckBox checkBox;


    /**
     * Payload flags that other classes can pass when notifying this row; bindHolder reads only the
     * first payload and matches it against fixed integer cases.
     */
    public static final int NOTIFY_FILE_STATUS      = NPFog.d(58537644);
    public static final int NOTIFY_ALL_STATUS       = NPFog.d(58537645);
    public static final int NOTIFY_RED_DOT          = NPFog.d(58537646);
    public static final int NOTIFY_CHECKBOX_SHOW    = NPFog.d(58537647);
    public static final int NOTIFY_CHECKBOX_HIDE    = NPFog.d(58537632);
    public static final int NOTIFY_CHECKBOX_SELECT   = NPFog.d(58537633);
    public static final int NOTIFY_CHECKBOX_UNSELECT = NPFog.d(58537634);

    /**
     * Replaced on every bind because holders are recycled; the listeners read it at event time, so
     * they always act on the item bound last.
     */
    public DownloadItem mItem;

    /**
     * Built once per holder and attached to the menu area in the constructor.
     */
    private View.OnClickListener menuTap = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showNewPopupMenu(view);
        }
    };

    public DownloadItemHolder(View view) {
        super(view);
        this.mView = view;
        this.checkBox = view.findViewById(R.id.selected);
        this.mDuration = (TextView) view.findViewById(R.id.video_duration);
        this.mFileStatusView = (TextView) view.findViewById(R.id.filestatus);
        this.mTitleView = (TextView) view.findViewById(R.id.videotitle);
        this.mFileSizeView = (TextView) view.findViewById(R.id.filesize);
        this.videoImage = (ImageView) view.findViewById(R.id.video_image);
        this.typeImage = (ImageView) view.findViewById(R.id.type_image);
        this.badge = (ImageView) view.findViewById(R.id.item_badge);
        this.progressBar = (ProgressBar) view.findViewById(R.id.item_progress);
        this.menu = (RelativeLayout) view.findViewById(R.id.video_item_menu);
        menu.setOnClickListener(menuTap);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                // CompoundButton calls this only when the checked state really changes, so
                // setChecked calls in bindHolder or setChecked also write the item and notify the
                // callback whenever they flip the box.
                mItem.setCheck(b);
                ((VideoViewAdapterCallback) mListener).checkBoxChangeSelected(b);
            }
        });
        view.setOnClickListener(clickListener);
        view.setOnLongClickListener(longClickListener);
    }



    /**
     * Forwards the bound item together with this holder, so the callback can act on the row
     * without looking up its position.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((VideoViewAdapterCallback) mListener).onListItemTap(mItem, DownloadItemHolder.this);
        }
    };

    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            ((VideoViewAdapterCallback) mListener).onListLongItemTap(mItem, DownloadItemHolder.this);
            // Returning true consumes the long-press, so no tap follows on release.
            return true;
        }
    };

    /**
     * Left empty; all binding goes through the payload overload below.
     */
    @Override
    public void bindHolder(Object item) {

    }

    @Override
    public void bindHolder(Object item, List<Object> datas) {
        // The item must be a DownloadItem; any other type fails this cast before any view changes.
        mItem = (DownloadItem) item;
        // An empty payload list means a full bind, as on first display or after recycling.
        if (datas.isEmpty())
        {
            mTitleView.setText(mItem.getTitle());
            mFileSizeView.setText(mItem.getFileSizeText());

            String status = mItem.getFileStatus();

            // The extension is added only when it is longer than one character, so ext "mp4" with
            // status S shows "mp4 S".
            if (mItem.getExt().length()>1) {
                status = mItem.getExt()+" "+status;
            }

            mFileStatusView.setText(status);

            String duration = Utils.formatSeconds(mItem.getDuration());
            mDuration.setText(duration);

            // A duration that formats to "00:00" counts as unknown; INVISIBLE rather than GONE
            // keeps the row's layout from shifting.
            mDuration.setVisibility(duration.equals("00:00")?View.INVISIBLE:View.VISIBLE);

            // The full bind picks the icon by the filetype string, while payload 101 uses
            // isVideo() instead.
            if (mItem.getFiletype().equals("video")) {
                typeImage.setImageResource(R.drawable.outline_videocam_24);
            } else {
                typeImage.setImageResource(R.drawable.outline_music_note_24);
            }

            // Holders are recycled, so the bar takes this item's progress; it shows only for a
            // download below 100, as the progress payloads do.
            progressBar.setProgress(mItem.getPercent());
            // Membership in Utils.downloadList decides whether a bar can show at all; an item
            // absent from it never shows progress here, whatever its percent.
            progressBar.setVisibility(Utils.downloadList.indexOf(mItem)!=-1 && mItem.getPercent()<100?View.VISIBLE:View.GONE);

            // Set the image
            videoImage.setImageResource(R.drawable.picmodel);
            // The placeholder has already been set, so a recycled row never shows the previous
            // item's picture while the load runs. Plain execute() runs the local loads one at a
            // time on AsyncTask's serial executor, while remote downloads run in parallel on the
            // thread pool.
            if (!mItem.getLocal_thumbnail().isEmpty()) {
                new LoadBitmapTask(videoImage).execute(mItem.getLocal_thumbnail());
            } else {
                new DownloadImageTask(videoImage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,mItem.getThumbnail());
            }
            // Both checkbox values come back from the item, so recycled rows keep their selection
            // mode and selection state.
            checkBox.setVisibility(mItem.isShowCheckBox()?View.VISIBLE:View.GONE);
            checkBox.setChecked(mItem.isCheck());

        } else {
            // Only the first payload is read, and only if it is an Integer; any other payload
            // leaves the views as they are.
            if (datas.size()>0) {
                if (datas.get(0) instanceof Integer) {
                    switch ((Integer) datas.get(0)) {
                        // Progress refresh: status, size and bar only. Unlike the full bind, it
                        // does not check downloadList, so the bar shows whenever percent is below
                        // 100.
                        case 100:
                            mFileStatusView.setText(mItem.getFileStatus());
                            mFileSizeView.setText(mItem.getFileSizeText());
                            progressBar.setProgress(mItem.getPercent());
                            progressBar.setVisibility(mItem.getPercent()<100?View.VISIBLE:View.GONE);
                            break;
                        // Refreshes everything except the checkbox. It does not reset the
                        // placeholder before starting a new thumbnail load.
                        case 101:
                            mTitleView.setText(mItem.getTitle());
                            mFileSizeView.setText(mItem.getFileSizeText());
                            mFileStatusView.setText(mItem.getFileStatus());
                            progressBar.setProgress(mItem.getPercent());
                            progressBar.setVisibility(mItem.getPercent()<100?View.VISIBLE:View.GONE);
                            String duration = Utils.formatSeconds(mItem.getDuration());
                            mDuration.setText(duration);
                            mDuration.setVisibility(duration.equals("00:00")?View.INVISIBLE:View.VISIBLE);
                            if (mItem.isVideo()) {
                                typeImage.setImageResource(R.drawable.outline_videocam_24);
                            } else {
                                typeImage.setImageResource(R.drawable.outline_music_note_24);
                            }
                            if (!mItem.getLocal_thumbnail().isEmpty()) {
                                new LoadBitmapTask(videoImage).execute(mItem.getLocal_thumbnail());
                            } else {
                                new DownloadImageTask(videoImage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,mItem.getThumbnail());
                            }
                            break;
                        // Only toggles visibility; the checked state and the item are left alone.
                        case 103:
                            showCheckedBox(true);
                            break;
                        case 104:
                            showCheckedBox(false);
                            break;
                        // Sets both the view and the item; the checkbox listener also fires if the
                        // state changed and reports the change to the callback.
                        case 105:
                            checkBox.setChecked(true);
                            mItem.setCheck(true);
                            break;
                        case 106:
                            checkBox.setChecked(false);
                            mItem.setCheck(false);
                            break;
                    }
                }
            }
        }

        // Runs after both the full and the partial path, so the colour always matches the current
        // status. The "Fail" match is case-sensitive.
        if (mItem.getFileStatus().indexOf("Fail")!=-1)
        {
            mFileStatusView.setTextColor(mFileStatusView.getResources().getColor(R.color.colorRed));
        } else {
            mFileStatusView.setTextColor(mFileStatusView.getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * Exposes the bound item to generic adapter code as a DataModel.
     */
    @Override
    public DataModel getData() {
        return mItem;
    }

    @Override
    public String toString() {
        return super.toString() + " '" + mTitleView.getText() + "'";
    }

    /**
     * Goes through the checkbox, so the change listener updates mItem and the callback too.
     */
    public void setChecked(boolean checked){
        checkBox.setChecked(checked);
    }

    public void showCheckedBox(Boolean isShow){
        checkBox.setVisibility(isShow?View.VISIBLE:View.GONE);
    }

    /**
     * position is the index in the list that showNewPopupMenu showed. Case 3 can only come from
     * the four-entry menu, since the three-entry menu has no index 3.
     */
    private void menuTapCallback(int position,boolean isHaveFile) {
        switch (position)
        {
            case 0:
                // The row is cleaned up locally first, then the callback deletes the file for the
                // same item.
                deleteItemFromList();
                ((VideoViewAdapterCallback) mListener).deleteFileByMenu(mItem);
                break;
            case 1:
            {
                // commit() writes synchronously, so "last_url" is stored before the activity is
                // told to open the page.
                SharedPreferences.Editor editor = mView.getContext().getSharedPreferences(
                        Constans.SAVA_DATA_KEY, Context.MODE_PRIVATE).edit();
                editor.putString("last_url",mItem.getUrl());
                editor.commit();

                ObservableManager.getInstance().notify(EventName.SEND_TO_ACTIVITY,"page",mItem.getUrl());
                break;
            }
            case 2:
            {
                Utils.copyToClipboard(mItem.getUrl());
                Utils.showToast(Utils.getApplication().getString(R.string.link_copied_to_clipboard));
                break;
            }
            case 3:
            {
                String shareType = mItem.isVideo()?"video/*":"audio/*";
                Utils.ShareFile(mView.getContext(),mItem.getFilepath(),shareType);
            }
        }
    }

    private void deleteItemFromList()
    {
        // The download is cleared before the row is removed, so no progress update can arrive for
        // a row that is gone.
        TinyDownloadManager.getInstance().clearDownloadProcess(mItem);
        ((VideoRecyclerViewAdapter) mAdapter).removeItem(mItem);

        String filepath = mItem.getFilepath();

        // Folders are deleted only for items still in downloadList. Cutting at the last '/' turns
        // "/a/b/c.mp4" into "/a/b", and a path with no '/' is used as it is. Only an existing
        // directory is emptied.
        if (Utils.downloadList.indexOf(mItem)!=-1) {
            if (!filepath.equals("")) {
                int last_index = filepath.lastIndexOf("/");
                if (last_index!=-1) filepath = filepath.substring(0,last_index);
                File file = new File(filepath);
                if (file.exists()) {
                    if (file.isDirectory()) {
                        Utils.deleteAllFiles(file);
                    }
                }
            }
        }

        // Stored records for the item and its URL are dropped last, after the row and any files.
        Utils.deleteByItem(mItem);
        Utils.deleteLimitUrl(mItem.getUrl());
    }

    private void showNewPopupMenu(View view) {
        // Items still in downloadList get three entries led by delete_title. Other items get a
        // fourth entry for sharing, and its index 3 maps to the share case in menuTapCallback.
        if (Utils.downloadList.indexOf(mItem)!=-1) {
            String[] actions = {Utils.getApplication().getString(R.string.delete_title),
                    Utils.getApplication().getString(R.string.web_page),
                    Utils.getApplication().getString(R.string.copy_url)};

            new XPopup.Builder(mView.getContext()).hasShadowBg(false)
                    .atView(view)
                    .asAttachList(actions, null,
                            new OnSelectListener() {
                                @Override
                                public void onSelect(int position, String text) {
                                    menuTapCallback(position,true);
                                }
                            },
                            0, 0,3
                    )
                    .show();
        } else {
            String[] actions = {Utils.getApplication().getString(R.string.delete),
                    Utils.getApplication().getString(R.string.web_page),
                    Utils.getApplication().getString(R.string.copy_url),
                    Utils.getApplication().getString(R.string.menu_share)};

            new XPopup.Builder(mView.getContext()).hasShadowBg(false)
                    .atView(view)
                    .asAttachList(actions, null,
                            new OnSelectListener() {
                                @Override
                                public void onSelect(int position, String text) {
                                    menuTapCallback(position,false);
                                }
                            },
                            0, 0,3
                    )
                    .show();
        }
    }

}
