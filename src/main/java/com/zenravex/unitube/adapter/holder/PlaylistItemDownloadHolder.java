/*
 * Shows a playlist download as one list row, with its title, music, video and total counts,
 * overall progress and status text. bindHolder with no payloads resets the row to zeros and a
 * "downloading" label. When the first payload is an Integer, it either refreshes the counts or
 * sums the progress and speed of every DownloadItem in the list, fetched from DataModelManager by
 * the playlist id. isLoadPicture, shared by both paths, makes sure the thumbnail is loaded at most
 * once per bind. Taps and long-presses go to the inherited mListener, and the menu offers delete,
 * open page and copy link.
 */
package com.zenravex.unitube.adapter.holder;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnSelectListener;
import com.zenravex.unitube.R;
import com.zenravex.unitube.data.DataModel;
import com.zenravex.unitube.data.DownloadItem;
import com.zenravex.unitube.data.PlaylistItem;
import com.zenravex.unitube.fragments.VideoRecyclerViewAdapter;
import com.zenravex.unitube.interfaces.VideoViewAdapterCallback;
import com.zenravex.unitube.observable.ObservableManager;
import com.zenravex.unitube.tools.Constans;
import com.zenravex.unitube.tools.DataModelManager;
import com.zenravex.unitube.tools.EventName;
import com.zenravex.unitube.tools.LoadBitmapTask;
import com.zenravex.unitube.tools.Utils;

import java.util.List;

import np.NPFog;

public class PlaylistItemDownloadHolder extends TypeAbstarctViewHolder {
    /**
     * Root row view, used for the popup anchor context and for SharedPreferences.
     */
    public final View mView;
    public final TextView mTitleView;
    public final TextView mVideoNumber;
    public final TextView mMusicNumber;


    public final TextView mFileStatusView;
    public final TextView mTipView;
    public final TextView mTotalNumber;
    public final TextView mTypeName;

    public final ImageView videoImage;
    public final ImageView badge;

    public final ProgressBar progressBar;
    public final RelativeLayout menu;

    /**
     * Payload flags that other classes can pass when notifying this row; bindHolder reads only the
     * first payload and matches it against fixed integer cases.
     */
    public static final int NOTIFY_DOWNLOAD_STOP        = NPFog.d(58537632);
    public static final int NOTIFY_DOWNLOAD_START       = NPFog.d(58537644);
    public static final int NOTIFY_FILE_LIST            = NPFog.d(58537646);
    public static final int NOTIFY_DOWNLOADING          = NPFog.d(58537647);
    public static final int NOTIFY_DOWNLOAD_END         = NPFog.d(58537645);
    /**
     * Cleared on every full bind and set as soon as a thumbnail load starts, so repeated progress
     * payloads don't start the same load again.
     */
    private boolean isLoadPicture = false;

    /**
     * Replaced on every bind; the listeners and menu read it when the event happens.
     */
    public PlaylistItem mItem;

    private View.OnClickListener menuTap = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showPopupMenu(view);
        }
    };

    public PlaylistItemDownloadHolder(View view) {
        super(view);
        this.mView = view;
        // Get all our views
        this.mTypeName = (TextView) view.findViewById(R.id.typename);
        this.mTitleView = (TextView) view.findViewById(R.id.videotitle);
        this.mTipView = (TextView) view.findViewById(R.id.tipview);
        this.videoImage = (ImageView) view.findViewById(R.id.video_image);
        this.mMusicNumber = (TextView) view.findViewById(R.id.music_number);
        this.mVideoNumber = (TextView) view.findViewById(R.id.video_number);
        this.mTotalNumber = (TextView) view.findViewById(R.id.item_num);

        // Looks up the same typename view as mTypeName, so both fields refer to one TextView and
        // the status text replaces whatever the type name showed.
        this.mFileStatusView = (TextView) view.findViewById(R.id.typename);
        this.badge = (ImageView) view.findViewById(R.id.item_badge);
        this.progressBar = (ProgressBar) view.findViewById(R.id.item_progress);
        this.menu = (RelativeLayout) view.findViewById(R.id.video_item_menu);

        menu.setOnClickListener(menuTap);

        view.setOnClickListener(clickListener);
        view.setOnLongClickListener(longClickListener);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((VideoViewAdapterCallback) mListener).onListItemTap(mItem, PlaylistItemDownloadHolder.this);
        }
    };

    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            ((VideoViewAdapterCallback) mListener).onListLongItemTap(mItem, PlaylistItemDownloadHolder.this);
            // Returning true consumes the long-press, so no tap follows on release.
            return true;
        }
    };

    @Override
    public void bindHolder(Object item) {

    }

    @Override
    public void bindHolder(Object item, List<Object> datas) {
        // The item must be a PlaylistItem; any other type fails here before any view changes.
        mItem = (PlaylistItem) item;
        // A full bind clears everything a recycled row could still show, with zero counts, an
        // empty tip and zero progress, before the payloads fill in real values.
        if (datas.isEmpty())
        {
            // Set the image
            videoImage.setImageResource(R.drawable.picmodel);

            mTitleView.setText(mItem.getTitle());
            mMusicNumber.setText(String.valueOf(0));
            mVideoNumber.setText(String.valueOf(0));
            mTotalNumber.setText(String.valueOf(0));

            mTipView.setText("");

            isLoadPicture = false;

            progressBar.setProgress(0);

            // Only the first child is tried here; if it has no local thumbnail, the placeholder
            // stays until a progress payload finds one.
            if (mItem.getList().size()!=0) {
                DownloadItem downloadItem = mItem.getList().get(0);
                if (!downloadItem.getLocal_thumbnail().isEmpty()) {
                    new LoadBitmapTask(videoImage).execute(downloadItem.getLocal_thumbnail());
                    isLoadPicture = true;
                }
            }

            mFileStatusView.setText(Utils.getApplication().getString(R.string.downloading));

        } else {

            // Only the first payload is read, and only if it is an Integer.
            if (datas.size()>0) {
                if (datas.get(0) instanceof Integer) {
                    int value = (int) datas.get(0);

                    // These counts come from the playlist item itself and are used as they are
                    // only by case 102; the other count cases recompute them.
                    String musics = String.valueOf(mItem.getMusicNumber());
                    String videos = String.valueOf(mItem.getVideoNumber());

                    switch (value) {
                        case 102:
                            mMusicNumber.setText(musics);
                            mVideoNumber.setText(videos);
                            // The total here is the sum of the two counts.
                            mTotalNumber.setText(String.valueOf(mItem.getMusicNumber() + mItem.getVideoNumber()));
                            break;
                        case 100:
                        case 101:
                        case 104:
                            // These codes count the stored downloads for this playlist id; the
                            // total is a separate query, so it need not equal music plus video.
                            List<DataModel> downloadMusicItems = DataModelManager.getInstance().getDownloadMusicByListId(mItem.getId());
                            List<DataModel> downloadVideoItems = DataModelManager.getInstance().getDownloadVideoByListId(mItem.getId());
                            musics = String.valueOf(downloadMusicItems.size());
                            videos = String.valueOf(downloadVideoItems.size());
                            mMusicNumber.setText(musics);
                            mVideoNumber.setText(videos);
                            mTotalNumber.setText(String.valueOf(DataModelManager.getInstance().getDownloadItemByListId(mItem.getId()).size()));
                            break;
                        case 103:
                            // Each item adds its percent to all_percent and 100 to count, so the
                            // overall figure is a mean over all items. Speeds are summed in KB/s.
                            List<DownloadItem> downloadItems = DataModelManager.getInstance().getDownloadItemByListId(mItem.getId());
                            int all_percent = 0;
                            int count = 0;
                            int convert_count = 0;
                            float all_speed = 0;
                            float total_size = 0;
                            for(int i=0;i< downloadItems.size();i++) {
                                DownloadItem downloadItem = downloadItems.get(i);
                                all_percent +=downloadItem.getPercent();
                                count +=100;
                                String speedString = downloadItem.getSpeedString();
                                if (speedString.indexOf("MB")!=-1) {
                                    // An "MB" speed is converted to KB: "2.5MB/s" adds 2.5 * 1024
                                    // = 2560. The text before the unit must parse as a float, or
                                    // Float.valueOf throws.
                                    float speed = Float.valueOf(speedString.substring(0,speedString.lastIndexOf("MB/s")));
                                    all_speed +=speed*1024;
                                }
                                if (speedString.indexOf("KB")!=-1) {
                                    float speed = Float.valueOf(speedString.substring(0,speedString.lastIndexOf("KB/s")));
                                    all_speed +=speed ;
                                }
                                if (speedString.indexOf("convert")!=-1) {
                                    // An item whose speed text contains "convert" contributes its
                                    // leading number times 100, so "0.42convert" adds 42, and it
                                    // is counted as converting.
                                    float percent = Float.valueOf(speedString.substring(0,speedString.indexOf("convert")));
                                    total_size += percent*100;
                                    convert_count++;
                                }
                                // The first local thumbnail found starts the one load; the
                                // remaining items are still summed.
                                if (!isLoadPicture) {
                                    if (!downloadItem.getLocal_thumbnail().isEmpty()) {
                                        new LoadBitmapTask(videoImage).execute(downloadItem.getLocal_thumbnail());
                                        isLoadPicture = true;
                                    }
                                }

                            }
                            // A multiplier of 1.0, so it leaves the results below unchanged.
                            float alpha = 1.0f;

                            // This is float division, so with no converting items it is 0/0, which
                            // is NaN, and the int cast turns that into 0.
                            int converting = (int) (total_size*alpha/convert_count);
                            Utils.printMessage("Converting:",converting+"");
                            // The "Converting" text shows only when every item is converting. An
                            // empty list also matches, because 0 equals 0, so it shows "Converting
                            // 0%".
                            if (convert_count==downloadItems.size()){
                                String progress = "Converting " + converting + "%";
                                mFileStatusView.setText(progress);
                            } else {
                                // For example, items at 50 and 100 give 150 / 200 * 100 = 75. The
                                // result is capped at 100, and at 100 the bar is hidden.
                                int percent = (int) (all_percent*alpha/count*100);
                                if (percent >= 100) percent = 100;
                                progressBar.setProgress(percent);
                                progressBar.setVisibility(percent < 100? View.VISIBLE:View.GONE);

                                // Uses one decimal place and switches to MB/s at 1024 KB/s, so
                                // 2560 shows as "2.5MB/s". String.format follows the default
                                // locale, so the decimal separator may be a comma.
                                String speedUnit = String.format("%.1f", all_speed)+"KB/s";

                                if (all_speed>=1024) {
                                    float speed = all_speed/1024;
                                    speedUnit = String.format("%.1f", speed)+"MB/s";
                                }

                                String progress = percent + "% " + speedUnit;

                                mFileStatusView.setText(progress);
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Three fixed entries; the listener below maps their indices 0, 1 and 2 to delete, open page
     * and copy link.
     */
    private void showPopupMenu(View view) {
        String[] actions = {
                Utils.getApplication().getString(R.string.delete),
                Utils.getApplication().getString(R.string.web_page),
                Utils.getApplication().getString(R.string.copy_url)
        };

        new XPopup.Builder(mView.getContext()).hasShadowBg(false)
                .atView(view)
                .asAttachList(actions, null,
                        new OnSelectListener() {
                            @Override
                            public void onSelect(int position, String text) {
                                if (position==0) {
                                    // The stored downloads go first, then the row is removed, then
                                    // the activity gets a "delete" event carrying the playlist
                                    // item.
                                    DataModelManager.getInstance().deleteDownloadByItem(mItem);
                                    ((VideoRecyclerViewAdapter) mAdapter).removeItem(mItem);
                                    ObservableManager.getInstance().notify(EventName.SEND_TO_ACTIVITY,"delete",mItem);
                                }

                                if (position==1) {
                                    SharedPreferences.Editor editor = mView.getContext().getSharedPreferences(
                                            Constans.SAVA_DATA_KEY, Context.MODE_PRIVATE).edit();
                                    editor.putString("last_url",mItem.getUrl());
                                    // commit() stores "last_url" synchronously, before the
                                    // activity is asked to open the page.
                                    editor.commit();

                                    ObservableManager.getInstance().notify(EventName.SEND_TO_ACTIVITY,"page",mItem.getUrl());
                                }

                                if (position==2) {
                                    Utils.copyToClipboard(mItem.getUrl());
                                    Utils.showToast(Utils.getApplication().getString(R.string.link_copied_to_clipboard));

                                }
                            }
                        },
                        0, 0,3
                ).show();
    }

    /**
     * Exposes the bound playlist to generic adapter code as a DataModel.
     */
    @Override
    public DataModel getData() {
        return mItem;
    }
}
