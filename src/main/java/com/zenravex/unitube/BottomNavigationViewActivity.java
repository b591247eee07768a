/*
 * Runs the app's main screen. A pager with pages 0 to 3 is driven by a bottom navigation bar and
 * by a side drawer that starts locked. The activity links those pages to the download service and
 * to app-wide events. Most traffic goes through ObservableManager: addEvent registers observers
 * for events such as SEND_TO_ACTIVITY and FORE_GROUND, and the activity notifies fragments through
 * INDEX_FRAGMENT and PAGE_CHANGE. Calls must come in order: onCreate starts and binds
 * DownloadService, and once it connects the binder is handed to Utils and the network callback
 * that resumes or stops downloads is registered.
 */
package com.zenravex.unitube;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.example.umeng.UmengSDK;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.hjq.language.MultiLanguages;
import com.zenravex.unitube.activitys.PlaylistActivity;
import com.zenravex.unitube.activitys.SettingsActivity;
import com.zenravex.unitube.adapter.FragmentAdapter;
import com.zenravex.unitube.data.DataModel;
import com.zenravex.unitube.data.DownloadItem;
import com.zenravex.unitube.data.PlaylistItem;
import com.zenravex.unitube.fragments.DownloadFragment;
import com.zenravex.unitube.fragments.FilesFragment;
import com.zenravex.unitube.fragments.IconsFrame;
import com.zenravex.unitube.fragments.IndexFragment;
import com.zenravex.unitube.fragments.MenuType;
import com.zenravex.unitube.fragments.NewIconsFragment;
import com.zenravex.unitube.interfaces.DialogTapInterface;
import com.zenravex.unitube.interfaces.Function;
import com.zenravex.unitube.interfaces.PermissionListener;
import com.zenravex.unitube.observable.ObservableManager;
import com.zenravex.unitube.service.DownloadService;
import com.zenravex.unitube.tools.Constans;
import com.zenravex.unitube.tools.Configuration;
import com.zenravex.unitube.tools.DataModelManager;
import com.zenravex.unitube.tools.EventName;
import com.zenravex.unitube.tools.FragmentType;
import com.zenravex.unitube.tools.GoogleAnalyticsManager;
import com.zenravex.unitube.tools.TinyDownloadManager;
import com.zenravex.unitube.tools.Tools;
import com.zenravex.unitube.tools.UrlConfig;
import com.zenravex.unitube.tools.Utils;
import com.zenravex.unitube.tools.WebMenuType;
import com.zenravex.unitube.view.EnterKeyDialog;
import com.zenravex.unitube.view.UpdateInfoDialog;
import com.zenravex.unitube.view.UpgradeGuideDialog;
import com.zenravex.unitube.view.WebViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import np.NPFog;

import org.json.JSONObject;

/**
 * The activity is the listener for its pages' fragments. Fragment taps arrive in the interaction
 * and menu-tap methods, and everything else arrives as ObservableManager events registered in
 * addEvent.
 */
public class BottomNavigationViewActivity extends AppCompatActivity implements IndexFragment.OnFragmentInteractionListener, DownloadFragment.OnListFragmentInteractionListener, FilesFragment.OnListFragmentInteractionListener, NewIconsFragment.OnListFragmentInteractionListener, IconsFrame.OnFragmentInteractionListener {
    private static final int OPEN_WEB = NPFog.d(58528219);
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private WebViewPager pager;
    private BottomNavigationView bottomNavigationView;
    /**
     * Set only in onServiceConnected, so it stays null until the download service has bound.
     */
    private DownloadService.DownloadBinder mBinder;
    /**
     * Stored by requestRunTimePermission and read by onRequestPermissionsResult for request code
     * 100, so a result is expected only after a call to that method.
     */
    private PermissionListener listener;
    /**
     * Set only by bindNetworkServices, which runs after the service connects; onDestroy checks it
     * for null before unregistering.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Bottom bar ids map to pages in order: nav_home 0, navigation_home 1, navigation_dashboard 2,
     * navigation_files 3. An id outside these changes no page but still hides the action mode.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.nav_home) {
                changeFragmentByIndex(0, false);
            } else if (itemId == R.id.navigation_home) {
                changeFragmentByIndex(1, false);
            } else if (itemId == R.id.navigation_dashboard) {
                changeFragmentByIndex(2, false);
            } else if (itemId == R.id.navigation_files) {
                changeFragmentByIndex(3, false);
                // Opening the files page clears the finished-download badge, and eventHandle keeps
                // it hidden while page 3 is showing.
                showFinishBadge(false);
            }
            Utils.hideActionMode();
            // Returning false leaves the tapped item unchecked here; the pager's onPageSelected
            // checks the item for the new page, so the bar follows the pager from one place.
            return false;
        }
    };

    /**
     * A DownloadItem is handed to an external viewer through a FileProvider content URI whose
     * authority is the package name plus ".fileprovider", and the read grant lets that viewer open
     * it.
     */
    @Override
    public void OnFilesFragmentInteractionListener(Object file) {
        if (file instanceof DownloadItem) {
            DownloadItem item = (DownloadItem) file;
            String fpath = item.getFilepath();
            File fileObj = new File(fpath);
            try {
                Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), this.getPackageName() + ".fileprovider", fileObj);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(fileUri, "video/*");
                startActivity(intent);

            } catch (Exception e) {
                Utils.showToast(getString(R.string.file_open_err));
            }

            // The item is marked as seen and the list saved even when opening failed, so any tap
            // clears its red dot.
            item.setIsnew(false);
            ObservableManager.getInstance().notify(EventName.FILES_FRAGMENT, "reddot", item);
            Utils.saveFileListToLocal();
        } else {
            // Any model that is not a DownloadItem is assumed to be a PlaylistItem, and the cast
            // throws for anything else. Request code PLAYLIST_FOR_FILE is handled in
            // onActivityResult.
            PlaylistItem item = (PlaylistItem) file;
            Intent i = new Intent(this, PlaylistActivity.class);
            // The playlist screen gets the playlist id and status "finish", where the download
            // page sends "download" for the same screen.
            i.putExtra("playlistid", item.getId());
            i.putExtra("status", "finish");
            startActivityForResult(i, Constans.PLAYLIST_FOR_FILE);
        }
    }

    /**
     * Observers registered here are kept by ObservableManager until onDestroy; eventHandle and
     * foreGround are field initialisers, so they already exist when onCreate calls this.
     */
    private void addEvent() {

        ObservableManager.getInstance().registerObserver(EventName.SEND_TO_ACTIVITY, eventHandle);
        ObservableManager.getInstance().registerObserver(EventName.FORE_GROUND, foreGround);

        ObservableManager.getInstance().registerObserver(EventName.NAV_MENU_TAP, new Function() {
            @Override
            public Object function(Object[] data) {
                // The drawer is locked closed in onCreate, which blocks only swipe gestures;
                // openDrawer and closeDrawer still work, so this event is how the drawer is
                // opened.
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }

                // Refreshing on every toggle keeps the upgrade and register items in step with a
                // registration or unregistration made since the last toggle.
                checkUpgradeMenu();
                return null;
            }
        });

        ObservableManager.getInstance().registerObserver(EventName.WEB_ICON_TAP, new Function() {
            @Override
            public Object function(Object[] data) {
                BottomNavigationViewActivity.this.changeFragmentByIndex(1, false);
                return null;
            }
        });

        ObservableManager.getInstance().registerObserver(EventName.SHARE_URL_FROM_OTHER, new Function() {
            @Override
            public Object function(Object[] data) {
                String url = (String) data[0];
                Utils.printMessage("接收到URL为：", url);
                // The shared URL is passed on to the index fragment under the same "share-url"
                // action that UnzipTask uses.
                ObservableManager.getInstance().notify(EventName.INDEX_FRAGMENT, new Object[]{"share-url", url});
                return null;
            }
        });

        ObservableManager.getInstance().registerObserver(EventName.DOWNLOAD_LIMIT, new Function() {
            @Override
            public Object function(Object[] data) {
                showRegisterDialog();
                return null;
            }
        });
    }

    /**
     * The network callback and the auto-download check both need the binder, so they wait for this
     * callback instead of running in onCreate.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            mBinder = (DownloadService.DownloadBinder) iBinder;
            bindNetworkServices();
            Utils.setBinder(mBinder);
            Utils.checkAutoDownload();

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the copy held by Utils is cleared; mBinder and the registered network callback
            // stay as they were.
            Utils.setBinder(null);
        }
    };

    /**
     * The request is built from an empty NetworkRequest.Builder, so callbacks fire for any
     * default-capability network. The callbacks run on a binder thread, so download control is
     * posted to the UI thread. The callback is kept so that onDestroy can unregister it.
     */
    private void bindNetworkServices() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        NetworkRequest request = builder.build();
        connectivityManager.requestNetwork(request, networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                NetworkInfo netInfo = connectivityManager.getNetworkInfo(network);
                if (netInfo != null) {
                    Utils.printMessage("onAvailable：" + netInfo.getTypeName() + "|" + netInfo.getState());

                    // The first onAvailable after registering only sets _isNetWorkInit, so
                    // downloads resume only when a network becomes available later, and only if
                    // Tools.isCanDownload allows it at that moment.
                    if (Tools.isCanDownload() && _isNetWorkInit) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TinyDownloadManager.getInstance().startAllDownload();
                            }
                        });
                    }

                    _isNetWorkInit = true;
                }
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo != null) {
                    Utils.printMessage("onLost：" + networkInfo.getTypeName() + "|" + networkInfo.getState());

                    // Losing Wi-Fi stops every download only when Tools.isCanDownload now returns
                    // false; losing any other network type while its info is still readable stops
                    // nothing.
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && !Tools.isCanDownload()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TinyDownloadManager.getInstance().stopAllDownload();
                            }
                        });
                    }

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TinyDownloadManager.getInstance().stopAllDownload();
                        }
                    });
                }
            }
        });
    }

    /**
     * Despite its name, this task initialises the downloader and FFmpeg off the main thread. It
     * then forwards a shared URL on the UI thread, so the index fragment receives the URL only
     * after the tools are ready. packageNames[0] may be null when the activity was not launched
     * by a share.
     */
    private class UnzipTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... packageNames) {

            Utils.initDLAndFFmpeg();
            // The first argument, the share URL or null, passes through unchanged to
            // onPostExecute.
            return packageNames[0];

        }

        @Override
        protected void onPostExecute(String shareUrl) {
            // The web page may have taken the link already from ShareActivity.shareUrl.
            if (shareUrl != null && ShareActivity.shareUrl != null) {
                ObservableManager.getInstance().notify(EventName.INDEX_FRAGMENT, new Object[]{"share-url", shareUrl});
            }
        }
    }

    /**
     * False until the first onAvailable call; read and written from the network callback.
     */
    private Boolean _isNetWorkInit = false;

    /**
     * Every page switch goes through here so that listeners hear about it. PAUSE_WEB is true for
     * any page except 1, the web page, so index 3 sends true and index 1 sends false; PAGE_CHANGE
     * carries the new index.
     */
    private void changeFragmentByIndex(int index, boolean isSmooth) {
        pager.setCurrentItem(index, isSmooth);

        ObservableManager.getInstance().notify(EventName.PAUSE_WEB, index != 1);
        ObservableManager.getInstance().notify(EventName.PAGE_CHANGE, index);
    }


    /**
     * Runs one second after onCreate. It passes false, while the drawer's check_update item passes
     * true after showing a loading view.
     */
    private void checkUpdate() {

        Boolean needUpdate = false;
        Tools.checkUpdate(this, false);

    }

    private boolean keyboardVisible = false;
    /**
     * Measured in pixels, compared against the gap between the root view's height and the visible
     * window frame.
     */
    private int SOFT_KEY_BOARD_MIN_HEIGHT = 250;

    /**
     * A global layout listener runs on each layout pass and turns the height gap into separate
     * show and hide events.
     */
    private void initKeyboard() {
        final View activityRootview = getWindow().getDecorView().findViewById(android.R.id.content);
        activityRootview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                Rect r = new Rect();

                activityRootview.getWindowVisibleDisplayFrame(r);

                // Example: a root of 1920 with a visible frame from 0 to 1200 gives 720, which is
                // above 250, so the keyboard counts as shown; a gap of 60 stays below the limit
                // and counts as hidden.
                int heightDiff = activityRootview.getRootView().getHeight() - (r.bottom - r.top);

                int currentIndex = pager.getCurrentItem();

                if (heightDiff > SOFT_KEY_BOARD_MIN_HEIGHT) { // if more than SOFT_KEY_BOARD_MIN_HEIGHT, its probably a keyboard...
                    // keyboardVisible makes this fire on edges, so the page on screen hears
                    // keyboardShow once per change rather than on every layout pass.
                    if (!keyboardVisible) {
                        keyboardVisible = true;
                        Utils.printMessage("键盘弹起");

                        // Page indexes are compared with FragmentType ordinals, so the order of
                        // that enum has to match the adapter's page order. Only the page on screen
                        // at the change is told.
                        if (currentIndex == FragmentType.WEB.ordinal()) {
                            getWebFragment().keyboardShow(true);
                        }

                        if (currentIndex == FragmentType.HOME.ordinal()) {
                            getIconFragment().keyboardShow(true);
                        }

                    }

                } else {
                    if (keyboardVisible) {
                        keyboardVisible = false;
                        Utils.printMessage("键盘落下");

                        if (currentIndex == FragmentType.WEB.ordinal()) {
                            getWebFragment().keyboardShow(false);
                        }

                        if (currentIndex == FragmentType.HOME.ordinal()) {
                            getIconFragment().keyboardShow(false);
                        }
                    }

                }
            }
        });
    }

    /**
     * Drawer items use a different index mapping from the bottom bar. Here navigation_home goes to
     * page 0 and dashboard to page 1, so the same menu id can land on a different page depending
     * on where it was tapped; files goes to the files page 3 as from the bottom bar.
     */
    private NavigationView.OnNavigationItemSelectedListener navigationItemSelectedListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            int itemId = item.getItemId();

            // nav_home also notifies HOME_MENU_TAP after switching to page 0.
            if (itemId == R.id.nav_home) {
                changeFragmentByIndex(0, false);
                ObservableManager.getInstance().notify(EventName.HOME_MENU_TAP);
            } else if (itemId == R.id.navigation_home) {
                changeFragmentByIndex(0, false);
            } else if (itemId == R.id.navigation_dashboard) {
                changeFragmentByIndex(1, false);
            } else if (itemId == R.id.navigation_files) {
                changeFragmentByIndex(3, false);
            } else if (itemId == R.id.setting) {
                // Settings returns before the drawer is closed, so the drawer stays open behind
                // SettingsActivity.
                showSettingLayer();
                return true;
            } else if (itemId == R.id.check_update) {
                Tools.showLoading(false);
                Tools.checkUpdate(BottomNavigationViewActivity.this, true);
            } else if (itemId == R.id.guide) {
                // Guide opens the web page, index 1, and sends the guide URL to the index
                // fragment, the same path as the HELP menu in onIconsFragmentMenuTap.
                changeFragmentByIndex(1, false);
                String guideUrl = UrlConfig.INSTANCE.getGuideUrl();
                ObservableManager.getInstance().notify(EventName.INDEX_FRAGMENT, new Object[]{"guide-url", guideUrl});
            } else if (itemId == R.id.upgrade) {
                showRegisterDialog();
            } else if (itemId == R.id.register) {
                showEnterKeyDialog();
            }

            // Each item other than settings closes the drawer and returns false, so none of them
            // is shown as checked.
            drawerLayout.closeDrawer(Gravity.START);
            return false;
        }
    };

    /**
     * Each of these lookups scans the fragments attached to the support manager and returns the
     * first one of the wanted type, or null when that page has not been created yet.
     */
    private DownloadFragment getDownloadingFragment() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment != null && fragment instanceof DownloadFragment) {
                return (DownloadFragment) fragment;
            }
        }

        return null;
    }

    private IndexFragment getWebFragment() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment != null && fragment instanceof IndexFragment) {
                return (IndexFragment) fragment;
            }
        }

        return null;
    }


    private FilesFragment getFileFragment() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment != null && fragment instanceof FilesFragment) {
                return (FilesFragment) fragment;
            }
        }

        return null;
    }

    private NewIconsFragment getIconFragment() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment != null && fragment instanceof NewIconsFragment) {
                return (NewIconsFragment) fragment;
            }
        }

        return null;
    }
    /**
     * Holds the last clipboard text seen by foreGround. It is updated before any other check, so
     * the same text is never offered twice in a row, even when it was rejected the first time.
     */
    private String lastPasteContent = "";
    /**
     * Called on FORE_GROUND with the activity that came to the front in foreData[0]. After a
     * one-second delay it reads the clipboard and, if the text is a new downloadable URL, shows a
     * dialog whose button sends "copy-url" with that URL to the index fragment.
     */
    private Function foreGround = new Function() {
        @Override
        public Object function(Object[] foreData) {

            // new Handler() binds to the looper of the calling thread, so FORE_GROUND has to be
            // notified from a thread that has one, normally the UI thread.
            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                public void run() {
                    // The return that a share causes offers nothing, whatever the clipboard holds.
                    if (Utils.isActiveByShare) {
                        Utils.isActiveByShare = false;
                        return;
                    }
                    Utils.getClipboardContent(BottomNavigationViewActivity.this, new Function() {
                        @Override
                        public Object function(Object[] data) {
                            if (BottomNavigationViewActivity.this == null) {
                                return null;
                            }

                            String urlString = (String) data[0];

                            Utils.printMessage("Clipboard's data:" + urlString);

                            if (lastPasteContent.equals(urlString)) {
                                return null;
                            } else {
                                lastPasteContent = urlString;
                            }

                            Activity currentActivity = (Activity) foreData[0];

                            // getClass() here is the innermost anonymous class, whose name begins
                            // with this activity's class name, so the check passes when the
                            // activity in front is this one and no dialog opens over other
                            // activities.
                            if (getClass().getName().indexOf(currentActivity.getClass().getName()) == -1) {
                                return null;
                            }

                            Pattern p = Patterns.WEB_URL;

                            // Both tests must pass: WEB_URL also accepts a host with no scheme,
                            // but isValidUrl needs a recognised scheme prefix, so a bare host is
                            // rejected.
                            boolean UrlFomat = p.matcher(urlString).matches();
                            Boolean isValid = URLUtil.isValidUrl(urlString);

                            //正则表达式
                            if (UrlFomat && isValid) {
                                //判断本地是否已存在
                                DownloadItem item = Utils.findDownloadItemByUrl(urlString);

                                // A URL already in the download list or among the finished files
                                // is not offered again.
                                if (item != null || Utils.findFileItemByUrl(urlString) != null) {
                                    return null;
                                }

                                if (!Configuration.getInstance().isHttpAvailable(urlString)) {
                                    return null;
                                }

                                final UpdateInfoDialog dialog = new UpdateInfoDialog(BottomNavigationViewActivity.this);
                                Window window = dialog.getWindow();
                                // The no-animation style is applied to the window before show, so
                                // the dialog appears without a window animation.
                                window.setWindowAnimations(R.style.NoAnimationDialog);
                                dialog.show();
                                dialog.setTitle(getString(R.string.downloading));
                                dialog.setContent(urlString);
                                dialog.setVersion(getString(R.string.download_from_clip));
                                dialog.setOkButtonText(getString(R.string.title_download).toUpperCase());
                                dialog.setUpdateTapListner(new UpdateInfoDialog.UpdateTapListener() {
                                    @Override
                                    public void onTap() {
                                        dialog.dismiss();
                                        ObservableManager.getInstance().notify(EventName.INDEX_FRAGMENT, "copy-url", urlString);
                                    }
                                });


                            }

                            return null;
                        }
                    });


                }
            }, 1000);

            return null;
        }
    };

    /**
     * Handles SEND_TO_ACTIVITY events. data[0] is the action name, and what the later items mean
     * depends on it; unknown actions are ignored, and an empty string is returned in every case.
     */
    private Function eventHandle = new Function() {
        @Override
        public Object function(Object[] data) {

            String actionName = (String) data[0];

            switch (actionName) {

                case "finish-red-dot":
                    Boolean isShow = (Boolean) data[1];

                    // While the files page, index 3, is showing, the badge stays hidden even when
                    // asked to show.
                    if (pager.getCurrentItem() == 3) {
                        isShow = false;
                    }
                    showFinishBadge(isShow);
                    break;

                case "downend":
                case "downstart":
                case "update-status":
                case "delete":

                    // The badge shows the size of the adapter's download list. It is recounted on
                    // each of these events rather than kept by increments.
                    int count = DataModelManager.getInstance().getDownlistForAdapter().size();
                    showDownloadBadge(count);
                    break;

                case "page":
                    String url = (String) data[1];
                    Object[] params = new Object[]{url};
                    // The pager moves to the web page before OPEN_WEB_PAGE is sent, so the
                    // PAUSE_WEB false from changeFragmentByIndex comes first.
                    changeFragmentByIndex(1, false);
                    ObservableManager.getInstance().notify(EventName.OPEN_WEB_PAGE, params);
                    break;

            }

            return "";
        }
    };

    /**
     * getOrCreateBadge makes the badge on first use. A count of 0 hides it, and any positive count
     * shows that number.
     */
    private void showDownloadBadge(int count) {
        BottomNavigationView bottomNavigationView = (BottomNavigationView) findViewById(R.id.nav_view);
        BadgeDrawable badgeDrawable = bottomNavigationView.getOrCreateBadge(R.id.navigation_dashboard);
        badgeDrawable.setVisible(count > 0);
        badgeDrawable.setNumber(count);

    }

    /**
     * Only the visibility changes; the files badge carries no number.
     */
    private void showFinishBadge(Boolean isShow) {
        BottomNavigationView bottomNavigationView = (BottomNavigationView) findViewById(R.id.nav_view);
        BadgeDrawable badgeDrawable = bottomNavigationView.getOrCreateBadge(R.id.navigation_files);
        badgeDrawable.setVisible(isShow);

    }

    private void showBottomView(boolean isShow) {
        if (isShow) {
            bottomNavigationView.setVisibility(View.VISIBLE);
        } else {
            bottomNavigationView.setVisibility(View.GONE);
        }

    }

    private void showSettingLayer() {
        Intent intent = new Intent(BottomNavigationViewActivity.this, SettingsActivity.class);
        startActivityForResult(intent, 10002);
    }

    private UpgradeGuideDialog upgradeGuideDialog = null;

    /**
     * upgradeGuideDialog prevents stacked dialogs: it is set once the dialog is shown and cleared
     * in the dialog's onStop callback, so a call while one is up does nothing.
     */
    private void showRegisterDialog() {
        if (upgradeGuideDialog != null) {
            return;
        }

        // The dialog is built inside runOnUiThread so that observer callbacks can call this method
        // from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UpgradeGuideDialog dialog = new UpgradeGuideDialog(BottomNavigationViewActivity.this);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                upgradeGuideDialog = dialog;

                dialog.setClickListener(new UpgradeGuideDialog.UpgradeTapListener() {
                    @Override
                    public void enterTap() {
                        showEnterKeyDialog();
                    }

                    @Override
                    public void okTap() {
                        gotoPriceWebPage();
                    }

                    @Override
                    public void onStop() {
                        upgradeGuideDialog = null;
                    }
                });
            }
        });
    }


    /**
     * Opens the price page in a browser through ACTION_VIEW. Request code 10003 makes
     * onActivityResult show the key dialog when the user comes back.
     */
    private void gotoPriceWebPage() {

        Uri uri = Uri.parse("https://www.vendor.example/pricing/unitube-video-downloader/");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivityForResult(intent, 10003);

    }

    /**
     * The same dialog both registers and unregisters, and its OK button acts on the current
     * registration state.
     */
    private void showEnterKeyDialog() {
        final EnterKeyDialog dialog = new EnterKeyDialog(this);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show(new DialogTapInterface() {
            @Override
            public void cancelTap() {

            }

            @Override
            public void okTap(final String key) {

                // An empty key does nothing, even when already registered.
                if (key.isEmpty()) {
                    return;
                }

                // When already registered, any non-empty entry unregisters, opens a fresh dialog
                // for a new key and refreshes the icon page.
                if (Utils.isRegister()) {
                    Utils.unRegister();
                    showEnterKeyDialog();
                    getIconFragment().checkShowByRegister();
                    return;
                }

                Tools.registerApp(BottomNavigationViewActivity.this, key, new Function() {
                    @Override
                    public Object function(Object[] data) {
                        final JSONObject responseData = (JSONObject) data[1];

                        // optString returns an empty string when error_message is absent, so a
                        // response without that field counts as success.
                        String errMsg = responseData.optString("error_message");

                        if (errMsg.isEmpty()) {
                            // The key is stored only after the server accepted it; both toasts are
                            // posted with runOnUiThread because this callback is not assumed to
                            // run on the UI thread.
                            Utils.register(key);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(BottomNavigationViewActivity.this, getString(R.string.registerDone), Toast.LENGTH_SHORT).show();
                                }
                            });
                            getIconFragment().checkShowByRegister();


                        } else {
                            final String finalErrMsg = errMsg;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(BottomNavigationViewActivity.this, finalErrMsg, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        return null;
                    }
                });

            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped by MultiLanguages.attach so that resources load in the
        // language the app has selected.
        super.attachBaseContext(MultiLanguages.attach(newBase));
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case 10003:
                // Coming back from the price page opens the key dialog, so a key bought there can
                // be entered.
                showEnterKeyDialog();

                break;
            // Closing a playlist or settings screen is broadcast as "close-activity" with its
            // request code; the settings screen shares PLAYLIST_FOR_DOWNLOAD's code, 10002.
            // eventHandle has no case for it, so only other observers react.
            case Constans.PLAYLIST_FOR_FILE:
                Utils.printMessage("关闭Activity-file");
                ObservableManager.getInstance().notify(EventName.SEND_TO_ACTIVITY, "close-activity", requestCode);
                break;

            case Constans.PLAYLIST_FOR_DOWNLOAD:
                Utils.printMessage("关闭Activity-download");
                ObservableManager.getInstance().notify(EventName.SEND_TO_ACTIVITY, "close-activity", requestCode);
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tools.activity is set before any other setup, so tools code called during onCreate can
        // reach this activity.
        Tools.activity = this;

        GoogleAnalyticsManager.getInstance().init(this);

        setContentView(R.layout.activity_bottom_navigation_view);
        navigationView = findViewById(R.id.navigationview);
        drawerLayout = findViewById(R.id.drawer_layout);

        String channal = "unitube";

        // Locked closed, the drawer cannot be swiped open; it opens only through the NAV_MENU_TAP
        // observer.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED); // 手动开启侧滑菜单
        navigationView.setNavigationItemSelectedListener(navigationItemSelectedListener);
        //获取headerLayout
        View headerLayout = navigationView.getHeaderView(0);

        MenuItem guideItem = navigationView.getMenu().findItem(R.id.guide);
        // The guide item is hidden only when the channel string contains "google".
        if (channal.indexOf("google") != -1) {
            guideItem.setVisible(false);
        }


        TextView versionTextView = (TextView) this.findViewById(R.id.textView);
        versionTextView.setText("Version: " + Tools.getVersionName(this));

        bottomNavigationView = findViewById(R.id.nav_view);
        bottomNavigationView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        bottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        pager = (WebViewPager) findViewById(R.id.viewpage);
        pager.setAdapter(new FragmentAdapter(getSupportFragmentManager()));
        // Pages within four of the current one stay created, which covers indexes 0 to 3, so the
        // fragment lookups, keyboard handling and back handling can reach every page.
        pager.setOffscreenPageLimit(4);

        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // While scrolling, the item for position i, the left-hand page of the scroll, is
                // unchecked, and onPageSelected then checks the final one. getItem(i) expects the
                // bar to have an item for every page index.
                MenuItem item = bottomNavigationView.getMenu().getItem(i);
                if (item.isChecked()) {
                    item.setChecked(false);
                }
            }

            @Override
            public void onPageSelected(int i) {
                bottomNavigationView.getMenu().getItem(i).setChecked(true);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        };
        pager.addOnPageChangeListener(pageChangeListener);

        try {
            // Starting the service before binding keeps it running after onDestroy unbinds, so
            // downloads can outlive the activity.
            Intent intent = new Intent(BottomNavigationViewActivity.this, DownloadService.class);
            startService(intent);
            bindService(intent, connection, BIND_AUTO_CREATE);
        } catch (Exception e) {
        }

        // Observers are registered before the saved download list is read, and the download badge
        // starts from that list's size.
        addEvent();
        Utils.readDownListFromLocal();
        showDownloadBadge(Utils.downloadList.size());
        Utils.printMessage("创建Activity。。。。");
        //安卓分享异步处理
        Intent shareIntent = getIntent();
        String shareUrl = shareIntent.getStringExtra("shareurl");
        // The share URL comes from the "shareurl" extra and is null when the activity was not
        // opened by a share.
        new UnzipTask().execute(new String[]{shareUrl});

        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                checkUpdate();
            }
        }, 1000);

        // Old log files are pruned only when write permission is already granted; no permission is
        // requested here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Utils.deleleLogFilesByLimit();
        }

        // The drawer menu is set for the current registration state before its first opening.
        checkUpgradeMenu();
        initKeyboard();
    }

    /**
     * The upgrade item shows only while unregistered, and the register item's title switches
     * between register and unregister.
     */
    private void checkUpgradeMenu() {
        MenuItem upgradeItem = navigationView.getMenu().findItem(R.id.upgrade);
        MenuItem registerItem = navigationView.getMenu().findItem(R.id.register);
        upgradeItem.setVisible(!Utils.isRegister());
        registerItem.setTitle(getString((Utils.isRegister()) ? R.string.unregister : R.string.register));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding does not stop the service, because onCreate also started it.
        unbindService(connection);
        // networkCallback is set only after the service connected, so it can still be null here.
        if (networkCallback != null) {
            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        }
        ObservableManager.getInstance().clear();
        TinyDownloadManager.getInstance().onDestory();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * MENU goes through the NAV_MENU_TAP event rather than toggling the drawer here, so every
     * sender shares one drawer toggle and the upgrade menu refresh. HELP follows the same path as
     * the drawer's guide item.
     */
    @Override
    public void onIconsFragmentMenuTap(MenuType mType) {
        switch (mType) {

            case MENU:
                ObservableManager.getInstance().notify(EventName.NAV_MENU_TAP);
                break;

            case BUY:
                gotoPriceWebPage();
                break;

            case REGISTER:
                showEnterKeyDialog();
                break;
            case SETTING:
                showSettingLayer();
                break;
            case HELP:
                changeFragmentByIndex(1, false);
                String guideUrl = UrlConfig.INSTANCE.getGuideUrl();
                ObservableManager.getInstance().notify(EventName.INDEX_FRAGMENT, new Object[]{"guide-url", guideUrl});
                break;
        }

    }

    /**
     * Handles taps in the download list. A DownloadItem toggles between running and stopped; any
     * other model is cast to PlaylistItem and opens its playlist with status "download" and
     * request code PLAYLIST_FOR_DOWNLOAD.
     */
    @Override
    public void onItemFragmentInteraction(DataModel model) {
        if (model instanceof DownloadItem) {

            DownloadItem item = (DownloadItem) model;
            String fpath = item.getFilepath();
            File file = new File(fpath);

            // An item with a non-empty path that does not contain "temp" counts as finished, and
            // taps on it do nothing; an empty path or a temp path means it is still in progress.
            if (!fpath.equals("") && !fpath.contains("temp")) {
                return;
            }

            // A non-null disposable marks a running download, so the tap stops it. Otherwise the
            // download starts, unless Tools.isCanDownload says downloading is not allowed now.
            if (item.disposable != null) {
                TinyDownloadManager.getInstance().stopDownload(item);
            } else {
                if (!Tools.isCanDownload()) {
                    Utils.showToast(getString(R.string.onlywifitip));
                    return;
                }

                Snackbar.make(pager, getString(R.string.startdownload), Snackbar.LENGTH_SHORT).show();
                TinyDownloadManager.getInstance().startDownload(item.getUrl(), item, true);

            }
        } else {
            PlaylistItem pItem = (PlaylistItem) model;
            Intent i = new Intent(this, PlaylistActivity.class);
            i.putExtra("playlistid", pItem.getId());
            i.putExtra("status", "download");
            startActivityForResult(i, Constans.PLAYLIST_FOR_DOWNLOAD);
        }

    }

    /**
     * For the back key, the fragment of the page on screen gets backPressed first. Every back
     * branch returns false without calling super.onKeyDown, so the activity's own back handling
     * does not start from here; other keys go to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        IndexFragment fragment = getWebFragment();

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Utils.printMessage("Message:" + pager.getCurrentItem());

            if (pager.getCurrentItem() == FragmentType.WEB.ordinal() && getWebFragment().backPressed()) {
                return false;
            }

            if (pager.getCurrentItem() == FragmentType.HOME.ordinal() && getIconFragment().backPressed()) {
                return false;
            }

            if (pager.getCurrentItem() == FragmentType.FILES.ordinal() && getFileFragment().backPressed()) {
                return false;
            }

            if (pager.getCurrentItem() == FragmentType.DOWNLOAD.ordinal()) {
                // The download page's backPressed result is not used; the method returns false as
                // in the other branches.
                getDownloadingFragment().backPressed();
            }

            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    public void onMenuTap(WebMenuType menuType) {

        // Only HOME is handled: it returns to page 0 and makes the bottom bar visible again.
        if (menuType == WebMenuType.HOME) {
            changeFragmentByIndex(0, false);
            showBottomView(true);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Analytics session calls are paired between onPause and onResume.
        UmengSDK.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            // Code 100 is the one requestRunTimePermission uses; results for other codes are
            // ignored.
            case 100:

                // An empty result, as when the request is interrupted, calls no listener method.
                if (grantResults.length > 0) {
                    List<String> deniedList = new ArrayList<>();
                    List<String> grantedList = new ArrayList<>();

                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            deniedList.add(permissions[i]);
                        } else {
                            grantedList.add(permissions[i]);
                        }
                    }

                    // When everything is granted, onGranted() runs. Otherwise onDenied gets the
                    // denied names and onGranted gets the granted ones, a list that may be empty;
                    // for two permissions with the first granted and the second denied, that is
                    // onDenied([second]) then onGranted([first]).
                    if (deniedList.isEmpty()) {
                        listener.onGranted();
                    } else {
                        listener.onDenied(deniedList);
                        listener.onGranted(grantedList);
                    }
                }

                break;

            default:
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UmengSDK.onResume(this);
    }

    /**
     * Only permissions not yet granted are requested, under code 100. If none is missing,
     * listener.onGranted() runs at once, before this method returns; checkSelfPermission is the
     * Activity method from API level 23.
     */
    public void requestRunTimePermission(String[] permissions, PermissionListener listener) {
        this.listener = listener;

        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }

        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 100);
        } else {
            this.listener.onGranted();
        }
    }

}
