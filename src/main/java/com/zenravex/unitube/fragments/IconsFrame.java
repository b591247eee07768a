/*
 * Shows the start page: a bar for typing a URL or search and two grids of site icons, a hot grid
 * and a grid for other sites, both built from the shared lists Utils.hotListList and
 * Utils.iconListList. updateOtherSite merges the configured default sites into those lists, saves
 * them on first run, and installs fresh adapters that each end with an "Add" cell. Taps on icons
 * or in the URL bar are sent through ObservableManager as WEB_ICON_TAP events carrying the URL to
 * open. A long press puts a grid into delete mode by flagging every entry; a tap on empty space or
 * on a flagged icon clears both grids. An "addWeb" command on the INDEX_FRAGMENT channel rebuilds
 * both grids.
 */
package com.zenravex.unitube.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenravex.unitube.R;
import com.zenravex.unitube.adapter.WebIconAdapter;
import com.zenravex.unitube.data.WebIconInfo;
import com.zenravex.unitube.interfaces.Function;
import com.zenravex.unitube.observable.ObservableManager;
import com.zenravex.unitube.tools.Configuration;
import com.zenravex.unitube.tools.Constans;
import com.zenravex.unitube.tools.EventName;
import com.zenravex.unitube.tools.Utils;
import com.zenravex.unitube.view.AddSiteDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link IconsFrame#newInstance} factory method to
 * create an instance of this fragment.
 */
public class IconsFrame extends Fragment {
    private static final String ARG_POSITION = "position";

    private int position;
    /**
     * gridview that show the hot site's icon
     */
    private GridView hotSiteView;
    /**
     * gridview that show the other (user) site's icon
     */
    private GridView otherSiteView;
    private EditText urlInput;
    private ImageButton navButton;
    private LinearLayout iconsLayout;

    /**
     * Set in onAttach and cleared in onDetach, so onButtonPressed does nothing while the fragment
     * is detached.
     */
    private OnFragmentInteractionListener mListener;

    public IconsFrame() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param position position stored in the fragment arguments.
     * @return A new instance of fragment IconsFrame.
     */
    public static IconsFrame newInstance(int position) {
        IconsFrame fragment = new IconsFrame();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is made with the public constructor rather than
        // newInstance; position then stays 0.
        if (getArguments() != null) {
            position = getArguments().getInt(ARG_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_icons_frame, container, false);
        initView(view);
        return view;
    }




    private void addEvent() {
        // The observer runs on every notification of INDEX_FRAGMENT. It expects args[0] to be a
        // String command, and only "addWeb" has an effect.
        ObservableManager.getInstance().registerObserver(EventName.INDEX_FRAGMENT, new Function() {
            @Override
            public Object function(Object[] args) {
                String command = (String)args[0];
                switch (command) {
                    case "addWeb":
                        updateOtherSite();
                        break;
                }
                return null;
            }
        });
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails at once, not at the first
        // interaction.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    /**
     * Binds every view and installs all listeners. updateOtherSite must run before
     * cancelIconDelete can be called, because cancelIconDelete casts both grid adapters to
     * WebIconAdapter and calls them.
     */
    private void initView(View v) {
        iconsLayout = (LinearLayout) v.findViewById(R.id.iconsLayout);
        iconsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelIconDelete();
            }
        });
        navButton = (ImageButton)v.findViewById(R.id.menu_nav);
        navButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ObservableManager.getInstance().notify(EventName.NAV_MENU_TAP);
            }
        });

        hotSiteView = (GridView) v.findViewById(R.id.iconview);

        otherSiteView = (GridView) v.findViewById(R.id.otherSiteView);

        // Sets both grid adapters, which the touch listeners below rely on when they call
        // cancelIconDelete.
        updateOtherSite();
        hotSiteView.setOnItemClickListener(webIconClickListener);
        hotSiteView.setOnItemLongClickListener(hotIconLongTapListener);

        otherSiteView.setOnItemClickListener(webIconClickListener);
        otherSiteView.setOnItemLongClickListener(webIconLongTapListener);

        hotSiteView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                int position = hotSiteView.pointToPosition((int) x, (int) y);// 根据坐标值得到该view在GridView中的位置
                //如果选中的是没有图标的地方而非图标
                if (position == GridView.INVALID_POSITION){
                    if(motionEvent.getAction()==MotionEvent.ACTION_UP)
                    {
                        cancelIconDelete();
                    }
                }

                // Returning false leaves the event to the GridView, so item clicks and long
                // presses still fire. Only a finger lifted over blank grid space ends delete mode.
                return false;
            }
        });

        otherSiteView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                int position = otherSiteView.pointToPosition((int) x, (int) y);// 根据坐标值得到该view在GridView中的位置
                //如果选中的是没有图标的地方而非图标
                if (position == GridView.INVALID_POSITION){
                    if(motionEvent.getAction()==MotionEvent.ACTION_UP)
                    {
                        cancelIconDelete();
                    }
                }
                return false;
            }
        });

        urlInput = (EditText)v.findViewById(R.id.input_url);
        urlInput.setHint(Configuration.getInstance().getDefaultIndexHttp());
        urlInput.clearFocus();
        // Text that matches the web URL pattern or passes URLUtil is opened as is. Anything else
        // becomes a YouTube search; for example "cats" turns into the results URL ending in
        // "search_query=cats".
        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                System.out.println("完成事件:" + view.getText().toString());
                String text = urlInput.getText().toString();
                String url;
                if(Patterns.WEB_URL.matcher(text).matches() || URLUtil.isValidUrl(text)) {
                    url = text;
                } else {
                    url = "https://www.youtube.com/results?search_query=" + text;
                }

                if (url.indexOf("http") == -1) {
                    url = "http://" + url;
                }
                // Clears and unfocuses the bar and hides the keyboard before the URL is sent, so
                // the bar is empty when the browser view takes over.
                urlInput.clearFocus();
                urlInput.setText("");
                Utils.hideKeyboard(urlInput);
                ObservableManager.getInstance().notify(EventName.WEB_ICON_TAP, url);
                return false;
            }
        });






        addEvent();
    }

    /**
     * Shared by both grids. Each cell's WebIconInfo decides the action: open the add dialog, leave
     * delete mode, or open the site.
     */
    private AdapterView.OnItemClickListener webIconClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            WebIconInfo info = (WebIconInfo)adapterView.getAdapter().getItem(i);
            //i is the index
            if (info.getUrl().equals("") && info.getName().equals("Add")){
                new AddSiteDialog(getContext(), info.getType()).showDialog();
            } else {
                // While delete mode is showing, a tap on any icon ends delete mode instead of
                // opening the site.
                if (info.isShowDelete()) {
                    cancelIconDelete();
                } else {
                    String url = info.getUrl();
                    String newUrl = url;
                    if (!url.contains("http")) {
                        newUrl = "http://" + url;
                    }
                    ObservableManager.getInstance().notify(EventName.WEB_ICON_TAP, newUrl);
                }
            }
        }
    };

    /**
     * Long press in the other-sites grid. Every entry of Utils.iconListList is flagged, not just
     * the pressed one, so the whole grid enters delete mode with a short vibration.
     */
    private AdapterView.OnItemLongClickListener webIconLongTapListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
            WebIconAdapter thisAdapter = (WebIconAdapter)adapterView.getAdapter();
            WebIconInfo info = (WebIconInfo)thisAdapter.getItem(i);
            // If indexOf finds no match, nothing changes. Returning true still consumes the long
            // press, so no item click follows it.
            int index = Utils.iconListList.indexOf(info);
            if (index != -1) {
                for (int index2 = 0; index2 < Utils.iconListList.size(); index2++) {
                    Utils.iconListList.get(index2).setShowDelete(true);
                }
                Utils.vibrator(100);
                thisAdapter.notifyDataSetChanged();
            }
            return true;
        }
    };

    /**
     * Same as webIconLongTapListener but for the hot grid and Utils.hotListList; the other grid's
     * flags are left as they are.
     */
    private AdapterView.OnItemLongClickListener hotIconLongTapListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
            WebIconAdapter thisAdapter = (WebIconAdapter)adapterView.getAdapter();
            WebIconInfo info = (WebIconInfo)thisAdapter.getItem(i);
            int index = Utils.hotListList.indexOf(info);
            if (index != -1) {
                for (int index2 = 0; index2 < Utils.hotListList.size(); index2++) {
                    Utils.hotListList.get(index2).setShowDelete(true);
                }
                Utils.vibrator(100);
                thisAdapter.notifyDataSetChanged();
            }
            return true;
        }
    };


    /**
     * Clears the delete flag in both shared lists and redraws both grids. This works because each
     * adapter shows the same WebIconInfo objects that the shared lists hold.
     */
    private void cancelIconDelete() {
        for (int index = 0; index < Utils.iconListList.size(); index++) {
            Utils.iconListList.get(index).setShowDelete(false);
        }
        WebIconAdapter thisAdapter = (WebIconAdapter)otherSiteView.getAdapter();
        thisAdapter.notifyDataSetChanged();

        for (int index = 0; index < Utils.hotListList.size(); index++) {
            Utils.hotListList.get(index).setShowDelete(false);
        }
        WebIconAdapter thisAdapter2 = (WebIconAdapter)hotSiteView.getAdapter();
        thisAdapter2.notifyDataSetChanged();
    }



    /**
     * Despite its name, this rebuilds both grids. It loads the stored icons, applies the
     * configured defaults, copies the shared lists, appends the "Add" cells and installs new
     * adapters. Calling it again replaces the adapters, so any delete mode shown on screen ends.
     */
    private void updateOtherSite() {
        List<WebIconInfo> otherSite = new ArrayList<WebIconInfo>();
        List<WebIconInfo> hotSite = new ArrayList<WebIconInfo>();

        Utils.readIconFromLocal();
        SharedPreferences sharesp = Utils.getSharedPreferences(Constans.SETTING_KEY);
        // The "defaultSites" flag tells the first run apart from later runs. It is written once
        // the defaults have been appended to the shared lists and saved.
        Boolean hasDefaultSiteFlag = sharesp.getBoolean("defaultSites", false);

        List<WebIconInfo> defaultSite = new ArrayList<WebIconInfo>();
        List<WebIconInfo> defaultSite_ = Configuration.getInstance().getOtherHotIcons();
        List<WebIconInfo> defaultHot_ = Configuration.getInstance().getHotIcons();

        for (int index = 0; index < defaultSite_.size(); index++) {
            defaultSite.add(defaultSite_.get(index));
        }


        sharesp.edit().putBoolean("xxxsave-add", true).commit();

        // On the first run, the default other sites and default hot sites are appended to the
        // shared lists and persisted. Later runs never add defaults back, so entries the user
        // removed stay removed.
        if (!hasDefaultSiteFlag) {
            for (int ii = 0; ii < defaultSite.size(); ii++) {
                Utils.iconListList.add(defaultSite.get(ii));
            }
            for (int ii = 0; ii < defaultHot_.size(); ii++) {
                Utils.hotListList.add(defaultHot_.get(ii));
            }
            sharesp.edit().putBoolean("defaultSites", true).commit();
            Utils.saveIconToLocal();
        } else {
            // On later runs only the icon images are refreshed. Each default other-site entry
            // copies its icon onto every local entry, in either list, whose URL or name equals its
            // own. The default hot list is not used in this pass.
            for (int ii = 0; ii < defaultSite.size(); ii++) {
                WebIconInfo defaultInfo = defaultSite.get(ii);
                for (int info_ = 0; info_ < Utils.iconListList.size(); info_++) {
                    WebIconInfo localInfo = Utils.iconListList.get(info_);
                    if (defaultInfo.getUrl().equals(localInfo.getUrl())) {
                        localInfo.setIcon(defaultInfo.getIcon());
                    }
                    if (defaultInfo.getName().equals(localInfo.getName())) {
                        localInfo.setIcon(defaultInfo.getIcon());
                    }
                }

                for (int info_2 = 0; info_2 < Utils.hotListList.size(); info_2++) {
                    WebIconInfo localInfo = Utils.hotListList.get(info_2);
                    if (defaultInfo.getUrl().equals(localInfo.getUrl())) {
                        localInfo.setIcon(defaultInfo.getIcon());
                    }
                    if (defaultInfo.getName().equals(localInfo.getName())) {
                        localInfo.setIcon(defaultInfo.getIcon());
                    }
                }
            }
        }


        // Copies are used so the "Add" cells below reach only the adapters, never the shared lists
        // that get saved.
        for (int index = 0; index < Utils.iconListList.size(); index++) {
            otherSite.add(Utils.iconListList.get(index));
        }

        for (int index = 0; index < Utils.hotListList.size(); index++) {
            hotSite.add(Utils.hotListList.get(index));
        }

        // The hot grid offers an "Add" cell only while it has fewer than four sites. For example,
        // 3 sites give 4 cells, and 4 sites give 4 cells with no "Add". The other grid always gets
        // one.
        if (hotSite.size() < 4) {
            WebIconInfo info0 = new WebIconInfo("", "Add", "", R.color.colorAccent);
            info0.setType(WebIconInfo.TYPE_HOT);
            hotSite.add(info0);
        }
        WebIconInfo info1 = new WebIconInfo("", "Add", "", R.color.colorAccent);
        info1.setType(WebIconInfo.TYPE_OTHER);
        otherSite.add(info1);

        // Each adapter is given its grid's type, matching the type of the "Add" cell it contains.
        otherSiteView.setAdapter(new WebIconAdapter(this.getContext(), otherSite, WebIconInfo.TYPE_OTHER));
        hotSiteView.setAdapter(new WebIconAdapter(this.getContext(), hotSite, WebIconInfo.TYPE_HOT));


    }
}
