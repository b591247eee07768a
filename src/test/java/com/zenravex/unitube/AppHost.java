package com.zenravex.unitube;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenravex.unitube.fragments.IndexFragment;
import com.zenravex.unitube.observable.ObservableManager;
import com.zenravex.unitube.service.DownloadService;
import com.zenravex.unitube.tools.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as its host does: the manifest's Application, the real DownloadService bound to
 * the launcher activity, storage pointed at a folder of the test. Robolectric keeps the app's
 * static fields between tests, so each test class resets them after each test.
 */
final class AppHost {

    static File storage;
    static DownloadService service;

    /**
     * Launches the launcher activity with a plain intent to itself.
     */
    static BottomNavigationViewActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), BottomNavigationViewActivity.class));
    }

    static BottomNavigationViewActivity launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // The update check a second after start goes to this machine, where nothing answers it,
        // unless a test serves an update description.
        if (System.getProperty("unitube.upgradeUrl") == null) {
            // Set only when no test set it before launching, so a test serving its own update
            // description keeps its URL; reset clears it.
            System.setProperty("unitube.upgradeUrl", "http://127.0.0.1:9/upgrade.json");
        }
        storage = new File(app.getFilesDir(), "storage");
        // commit, not apply: the path is written before the Application and activity read the
        // "storage" preference.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("storage", storage.getPath()).commit();
        // Granted before the activity is built, so its startup finds both storage permissions
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The service is created and its binder registered first, so the activity's bindService
        // connects to this instance, which tests reach through AppHost.service.
        service = Robolectric.setupService(DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(intent));
        BottomNavigationViewActivity activity = Robolectric.buildActivity(BottomNavigationViewActivity.class, intent).setup().get();
        // Returns only once Utils.isLoadAsset is true, so no test acts before the assets are
        // loaded.
        waitFor(() -> Utils.isLoadAsset);
        return activity;
    }

    /** The page of this type in the activity's pager. */
    static <T extends Fragment> T page(BottomNavigationViewActivity activity, Class<T> type) {
        // With two pages of one type, the first in the fragment manager's list wins.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no page " + type);
    }

    /** Types the URL into the browser page's address bar and taps its download button. */
    static void downloadFromBrowser(BottomNavigationViewActivity activity, String url) {
        View web = page(activity, IndexFragment.class).requireView();
        web.<EditText>findViewById(R.id.web_url).setText(url);
        web.findViewById(R.id.button_download).performClick();
        // Runs what the click posted on the main looper, such as adding the job and opening its
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A list's row, once the layout passes that run as the main looper's clock moves are done. */
    static View row(RecyclerView list, int position) {
        // Moving the clock 100 ms lets posted layout passes and animations run. The result is null
        // when the row is not laid out, so callers poll it with waitFor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** A finger held on the view past the long-press timeout, then lifted. */
    static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The clock moves 200 ms past the long-press timeout, so the long-press callback fires
        // before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        // The same down time ties the UP to the DOWN as one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Network info of this type; Robolectric's has no type name, which Tools.isCanDownload reads. */
    static NetworkInfo network(int type, String name) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is written straight into the field, since the shadow's factory takes no
        // name.
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    /** Runs the main looper until the condition holds, while the engine and tasks work on their threads. */
    static void waitFor(BooleanSupplier condition) {
        // Wall-clock deadline of 15 s; past it the test fails with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Each round runs the main-thread work that background threads posted, then checks the
            // condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // Real sleep, not looper time: the engine's threads run on the real clock and need
                // it to move.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Empties the app's static state: lists, flags and the lazily made singletons. The next test's
     * Application sets up what it needs again.
     */
    static void reset() throws Exception {
        // Cleared so the next launch falls back to the local URL unless its test sets one.
        System.clearProperty("unitube.upgradeUrl");
        // ObservableManager is not in the list below; it is emptied through its own clear, so no
        // observer of an old activity gets the next test's events.
        ObservableManager.getInstance().clear();
        for (String name : new String[]{"com.zenravex.unitube.tools.Utils", "com.zenravex.unitube.tools.Tools",
                "com.zenravex.unitube.tools.TinyDownloadManager", "com.zenravex.unitube.tools.DataModelManager",
                "com.zenravex.unitube.tools.Configuration", "com.zenravex.unitube.tools.DownloadAppend",
                "com.zenravex.unitube.ShareActivity"}) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Only static, non-final fields are touched; primitives other than boolean keep
                // their values.
                if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.getType().isPrimitive() && field.getType() != boolean.class) {
                    continue;
                }
                field.setAccessible(true);
                // Booleans go to false and List fields to a new empty ArrayList; anything else
                // goes to null, so lazily made singletons are built again on first use.
                field.set(null, field.getType() == boolean.class ? false : List.class.isAssignableFrom(field.getType()) ? new ArrayList<>() : null);
            }
        }
    }
}
