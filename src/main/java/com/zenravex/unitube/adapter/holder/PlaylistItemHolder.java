/*
 * Binds one playlist row in a RecyclerView and handles the row's taps. A full bind shows the
 * title, resets the three counters to zero and shows a placeholder image, then loads the first
 * download's local thumbnail if it has one. A partial bind with the Integer payload 102 only
 * refreshes the counters. Taps and long presses go to the callback listener. The menu button opens
 * a popup that can delete the playlist, open its page or copy its URL. All listeners read mItem,
 * so they act on whatever item was bound last.
 */
package com.zenravex.unitube.adapter.holder;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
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

public class PlaylistItemHolder extends TypeAbstarctViewHolder {

    public final ImageView videoImage;
    public final TextView mTitleView;
    public final TextView mTypeName;
    public final TextView mTipView;
    public final ImageView badge;
    public final RelativeLayout menu;
    public final TextView mMusicNumber;
    public final TextView mVideoNumber;
    public final TextView mTotalNumber;



    public PlaylistItem mItem;
    /**
     * Set to true only when the last full bind started a thumbnail load, and reset to false at the
     * start of each full bind.
     */
    private boolean isLoadPicture=false;
    public final View mView;


    public PlaylistItemHolder(final View itemView) {
        super(itemView);

        mView = itemView;


        mTypeName=(TextView)mView.findViewById(R.id.typename);
        mTitleView=(TextView)mView.findViewById(R.id.videotitle);
        mTipView=(TextView)mView.findViewById(R.id.tipview);
        videoImage=(ImageView)mView.findViewById(R.id.video_image);
        mMusicNumber=(TextView)mView.findViewById(R.id.music_number);
        mVideoNumber=(TextView)mView.findViewById(R.id.video_number);
        mTotalNumber=(TextView)mView.findViewById(R.id.item_num);
        badge=(ImageView)mView.findViewById(R.id.item_badge);
        menu=(RelativeLayout)mView.findViewById(R.id.video_item_menu);
        menu.setOnClickListener(menuTap);



        mView.setOnClickListener(clickListener);
        mView.setOnLongClickListener(longClickListener);

    }



    public static final int NOTIFY_DOWNLOAD_START = NPFog.d(58537644);;
    public static final int NOTIFY_DOWNLOAD_END = NPFog.d(58537645);;
    public static final int NOTIFY_FILE_LIST = NPFog.d(58537646);;




    @Override
    public void bindHolder(Object item) {

    }

    public void bindHolder(Object item, List<Object> payloads) {
        mItem = (PlaylistItem) item;


        // An empty payload list means a full rebind. A non-empty list is a partial update that
        // carries change payloads.
        if (payloads.isEmpty()) {
            // The placeholder is set first so that a recycled row does not keep the previous
            // playlist's picture while loading, or when no thumbnail exists.
            videoImage.setImageResource(R.drawable.picmodel);
            mTitleView.setText(mItem.getTitle());


            mMusicNumber.setText(String.valueOf("0"));
            mVideoNumber.setText(String.valueOf("0"));
            mTotalNumber.setText(String.valueOf("0"));
            mTipView.setText("");
            isLoadPicture=false;
            // An empty playlist keeps the placeholder. Otherwise only the first download's local
            // thumbnail is used as the playlist picture.
            if(mItem.getList().size()!=0){
                DownloadItem fitem=mItem.getList().get(0);
                if(!fitem.getLocal_thumbnail().isEmpty()){
                    new LoadBitmapTask(videoImage).execute(fitem.getLocal_thumbnail());
                    isLoadPicture=true;
                }

            }
        } else {

            if (payloads.size() > 0) {

                // Only the first payload is checked, and payloads that are not Integers are
                // ignored.
                if (payloads.get(0) instanceof Integer) {

                    int mode = (Integer) payloads.get(0);
                    String mnumber = String.valueOf(mItem.getMusicNumber());
                    String vnumber = String.valueOf(mItem.getVideoNumber());


                    // Mode 102 refreshes the music, video and total counts from the list; other
                    // integer payloads change nothing shown here.
                    if (mode == 102) {

                        String allnumber = String.valueOf(mItem.getList().size());
                        mTotalNumber.setText(allnumber);
                        mMusicNumber.setText(mnumber);
                        mVideoNumber.setText(vnumber);


                    }
                }
            }
        }
    }


    private void showPopupMenu(View v) {
        // The order of these labels fixes the positions handled in onSelect: 0 is delete, 1 is web
        // page and 2 is copy URL.
        String[] textItems = {Utils.getApplication().getString(R.string.delete), Utils.getApplication().getString(R.string.web_page), Utils.getApplication().getString(R.string.copy_url)};


        // The list is attached to the tapped menu view and drawn without a dimmed background.
        XPopup.Builder builder = new XPopup.Builder(mView.getContext()).hasShadowBg(false)
                .atView(v).asAttachList(textItems, null,
                        new OnSelectListener() {
                            @Override
                            public void onSelect(int position, String text) {

                                //播放列表对应的删除是 删除播放列表的所有下载数据
                                if (position == 0) {
                                    // Deleting a playlist deletes its files and its record, then
                                    // drops the row from the adapter and tells the activity. The
                                    // adapter must be a VideoRecyclerViewAdapter or the cast throws.
                                    Utils.deleteByItem(mItem);
                                    ((VideoRecyclerViewAdapter) mAdapter).removeItem(mItem);
                                    ObservableManager.getInstance().notify(EventName.SEND_TO_ACTIVITY, "delete", mItem);
                                }
                                if (position == 1) {

                                    // The URL is stored under "last_url" with a synchronous commit
                                    // before the activity is notified, so the value is already
                                    // saved when the "page" event is handled.
                                    Context mContext = mView.getContext();
                                    SharedPreferences sharedPref = mContext.getSharedPreferences(Constans.SAVA_DATA_KEY, Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    editor.putString("last_url", mItem.getUrl());
                                    editor.commit();

                                    ObservableManager.getInstance().notify(EventName.SEND_TO_ACTIVITY, "page", mItem.getUrl());
                                }
                                if (position == 2) {
                                    Utils.copyToClipboard(mItem.getUrl());

                                    Utils.showToast(Utils.getApplication().getString(R.string.link_copied_to_clipboard));
                                }
                            }
                        }, 0, 0, 3);
        builder.show();
    }


    /**
     * mListener must be a VideoViewAdapterCallback. If no listener was set, the call throws a
     * NullPointerException.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((VideoViewAdapterCallback) mListener).onListItemTap(mItem, PlaylistItemHolder.this);
        }
    };

    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            ((VideoViewAdapterCallback) mListener).onListLongItemTap(mItem, PlaylistItemHolder.this);
            // Returning true consumes the long press, so no tap follows on release.
            return true;
        }
    };
    private View.OnClickListener menuTap = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPopupMenu(v);
        }
    };

    /**
     * Returns the last bound item, or null before the first bind.
     */
    @Override
    public DataModel getData() {
        return this.mItem;
    }

}
