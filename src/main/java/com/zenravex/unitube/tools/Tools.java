/*
 * Talks to the update and license servers, runs the shared loading dialog, and reads version and
 * network state. checkUpdate fetches JSON on an OkHttp worker thread and compares the server's
 * "android.version" with the installed version name. It then moves to the UI thread through the
 * static activity to show UpdateInfoDialog or a toast. Tapping update in that dialog asks for
 * storage permission and then starts a ProgressDialog download. The static activity must be set
 * before checkUpdate, showLoading, hideLoading, isCanDownload or requestSToragePermissions run.
 */
package com.zenravex.unitube.tools;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.example.umeng.UmengSDK;
import com.zenravex.unitube.BottomNavigationViewActivity;
import com.zenravex.unitube.R;
import com.zenravex.unitube.interfaces.Function;
import com.zenravex.unitube.interfaces.PermissionListener;
import com.zenravex.unitube.view.LoadingDialog;
import com.zenravex.unitube.view.ProgressDialog;
import com.zenravex.unitube.view.UpdateInfoDialog;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tools {

  /**
   * UI-thread host for every dialog and toast here; requestSToragePermissions casts it to
   * BottomNavigationViewActivity, so any other Activity type throws ClassCastException there.
   */
  public static Activity activity;

  /**
   * The one loading dialog shown by showLoading; it is only read or replaced inside runnables
   * posted to the UI thread, so it needs no locking.
   */
  private static LoadingDialog dialog;

  /**
   *  检查是否要更新版本
   */
  public static void checkUpdate(final Context context, Boolean isShowTip) {


    OkHttpClient client = new OkHttpClient();

    String url = UrlConfig.INSTANCE.getUpgradeUrl();

    final Request request = new Request.Builder()
            .url(url)
            .get()
            .build();

    Call call = client.newCall(request);
    // OkHttp runs both callbacks on a worker thread, which is why every dialog and toast below
    // goes through activity.runOnUiThread.
    call.enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        Log.e("Failed", e.toString());

        // Both outcomes hide the loading dialog that AboutDialog shows before starting a manual
        // check.
        hideLoading();
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {

          hideLoading();

          String responseStr = response.body().string();

          Utils.printMessage(responseStr);

          try {
            JSONObject jsonObject = new JSONObject(responseStr);

            // getJSONObject throws when a key is absent, so the response must hold
            // "android_scripts", "android" and "python"; any missing key jumps to the catch with
            // no dialog and no toast.
            JSONObject scriptObject = jsonObject.getJSONObject("android_scripts");

            final JSONObject dataObject = jsonObject.getJSONObject("android");

            JSONObject pythonObject = jsonObject.getJSONObject("python");

                final String version = dataObject.getString("version");

                String localVersion = getVersionName(context);


                Utils.printMessage("大小比较：" + compareVersion(version, localVersion));

                // Positive means the server is newer. Remote "1.10.0" against local "1.9.2" gives
                // 1=1, then 10>9, so the dialog opens.
                if (compareVersion(version, localVersion) > 0) {
                  activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                showUpdateInfoDialog(context,dataObject);
              }
            });
          } else {
            //如果是手动检测更新，提示当前已是最新版本
            if(isShowTip){
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  Utils.showToast(context.getResources().getString(R.string.lastest_version));
                }
              });
            }
          }



          }catch (JSONException e) {
            // A malformed response is only printed; the loading dialog is already hidden at this
            // point.
            e.printStackTrace();
          }

        }

      });

  }

  /**
   *  逐段按数字比较版本号（1.10.0 比 1.9.0 新），段中的非数字字符不计，缺少的段按 0
   */
  private static int compareVersion(String version, String localVersion) {
    String[] remote = version.split("\\."), local = localVersion.split("\\.");
    for (int i = 0; i < Math.max(remote.length, local.length); i++) {
      // The leading "0" makes a segment with no digits parse as 0 instead of throwing. "0-rc1"
      // strips to "01" and is read as 1. A segment of more than 18 digits overflows long and
      // throws NumberFormatException.
      long r = i < remote.length ? Long.parseLong("0" + remote[i].replaceAll("\\D", "")) : 0;
      long l = i < local.length ? Long.parseLong("0" + local[i].replaceAll("\\D", "")) : 0;
      // The first differing segment decides, so "2.0" against "2.0.0" reaches the end and returns
      // 0.
      if (r != l) return Long.compare(r, l);
    }
    return 0;
  }

  /**
   * Posts the licence key, a machine id and the platform as a form. resultFunction receives
   * {Boolean, JSONObject} on the OkHttp worker thread: true when any response body parsed as JSON,
   * whatever its HTTP status.
   */
  public static void registerApp(Context context,String licence,Function resultFunction){

    OkHttpClient client = new OkHttpClient();
    
    String[] deviceInfo = UmengSDK.getTestDeviceInfo(context);

    Log.e("Device",deviceInfo[0]+"|"+deviceInfo[1]);

    FormBody requestBody = new FormBody.Builder()
            .add("license_key",licence)
            .add("machine_id",deviceInfo!=null?deviceInfo[0]:"unkown")
            .add("platform","android")
            .build();

    // The system property "unitube.registerUrl" overrides the built-in endpoint.
    String url = System.getProperty("unitube.registerUrl", "https://203.0.113.10/api/license/register");

    final Request request = new Request.Builder()
            .url(url)
            .post(requestBody)
            .build();

    Call call = client.newCall(request);

    call.enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        Log.e("Failed", e.toString());

        hideLoading();

        try{

          // resultFunction gets false only when the exception text parses as a JSON object;
          // otherwise the catch ends the call and resultFunction is never invoked.
          JSONObject resultJSONObject = new JSONObject(e.toString());

          resultFunction.function(new Object[]{false,resultJSONObject});

        }catch (JSONException e1) {
          e1.printStackTrace();
        }
      }


      @Override
      public void onResponse(Call call, Response response) throws IOException {

        hideLoading();

        String responseString = response.body().string();

        Utils.printMessage(responseString);

        try{

          JSONObject responseJSONObject = new JSONObject(responseString);

          // A body that is not a JSON object skips this line, so the caller gets no callback at
          // all.
          resultFunction.function(new Object[]{true,responseJSONObject});

        }catch (JSONException e1) {
          e1.printStackTrace();
        }
      }

    });
  }

  /**
   * Fetches new scripts through Configuration only when the server "version" is newer than the
   * stored "android_script_version" setting; a missing "version" or "url" key ends in the catch.
   */
  private static void downloadScript(JSONObject dataObject) {

    try{


      String version = dataObject.getString("version");

      String downUrl = dataObject.getString("url");

      String localVersion = Utils.getUsetSettings("android_script_version");

      if(compareVersion(version, localVersion) > 0 ) {

        Configuration.getInstance().readJavaScriptFromServer(downUrl,version);

      }

    }catch (JSONException e) {
      e.printStackTrace();
    }

  }


  /**
   *  显示有新版本弹窗
   */
  private static void showUpdateInfoDialog(Context context,JSONObject object) {

    try{

      String version = object.getString("version");

      String downUrl = object.getString("url");

      // All five keys must exist, or the catch runs and no dialog appears.
      JSONArray contents = object.getJSONArray("change");

      String updateDate = object.getString("date");

      String size = object.getString("size");

      Log.d("Tools","update url:"+downUrl);

      // join() would quote each entry, so the lines are joined one by one.
      String updateContent = "";
      // For the entries "Fix A" and "Add B" this builds "Fix A\nAdd B", with no trailing newline.
      for (int i = 0; i < contents.length(); i++) updateContent += (i > 0 ? "\n" : "") + contents.getString(i);

      String updateContentVersion = "Version:"+version+" |Data:"+updateDate+" |Size:"+size;

      UpdateInfoDialog dialog = new UpdateInfoDialog(context);

      dialog.getWindow().setWindowAnimations(R.style.NoAnimationDialog);

      dialog.show();

      dialog.setContent(updateContent);
      dialog.setVersion(updateContentVersion);

      dialog.setUpdateTapListner(new UpdateInfoDialog.UpdateTapListener() {
        @Override
        public void onTap() {

          // The download starts only from the no-argument onGranted; both list callbacks are
          // empty, so a denial closes nothing and shows nothing.
          requestSToragePermissions(new PermissionListener() {
            @Override
            public void onGranted() {

              ProgressDialog dia = new ProgressDialog(context);
              dia.show();
              dia.startDownload(downUrl);

            }

            @Override
            public void onGranted(List<String> grantedPermission) {

            }

            @Override
            public void onDenied(List<String> deniedPermission) {

            }

          });

        }
      });

    }catch (JSONException e) {
      e.printStackTrace();
    }

  }

  public static void requestSToragePermissions(PermissionListener listener){

    ((BottomNavigationViewActivity)activity).requestRunTimePermission(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},listener);

  }

  /**
   * Returns versionCode, or 0 when the package lookup throws.
   */
  public static int getVersion(Context context) {

    try {

      PackageInfo packageInfo = context.getPackageManager().
              getPackageInfo(context.getPackageName(), 0);

      String version = packageInfo.versionName;

      return packageInfo.versionCode;

    } catch (Exception e) {

      e.printStackTrace();

    }

    return 0;
  }


  /**
   * Returns the installed versionName, or "1.0.0" when the lookup throws.
   */
  public static String getVersionName(Context context) {

    try {

      PackageInfo packageInfo = context.getPackageManager().
              getPackageInfo(context.getPackageName(), 0);

      String version = packageInfo.versionName;
      int versionCode = packageInfo.versionCode;

      return version;

    } catch (Exception e) {

      e.printStackTrace();

      return "1.0.0";

    }
  }

  /**
   * Returns the version name last saved by setLocalVersion, or "0" if it never ran; comparing it
   * with getVersionName shows whether the installed version changed since then.
   */
  public static String getLocalVersionName(Application application) {

    SharedPreferences sharedPreferences = application.getSharedPreferences(Constans.SETTING_KEY, Context.MODE_PRIVATE);
      String version = sharedPreferences.getString("versionname","0");

      return version;
  }

  public static void setLocalVersion(Application application) {

    SharedPreferences sharedPreferences = application.getSharedPreferences(Constans.SETTING_KEY, Context.MODE_PRIVATE);

    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString("versionname",getVersionName(application));
    // commit writes synchronously; its boolean result is ignored.
    editor.commit();

  }




  public static void showLoading(final Boolean isCancelable){

    // Clearing first keeps only one loading dialog. Both runnables post to the same UI queue in
    // order, so the old dialog is dismissed before the new one is created.
    hideLoading();

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        dialog = new LoadingDialog(activity);
        // false stops outside taps from closing it; the back key is not changed by this call.
        dialog.setCanceledOnTouchOutside(isCancelable);
        dialog.show();
      }
    });

  }

  public static void hideLoading(){
    // If no dialog is showing, the posted runnable does nothing, so extra calls are harmless.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(dialog!=null){
          dialog.dismiss();
          dialog = null;
        }
      }
    });

  }

  /**
   * True only when an active network is available and, with the "onlywifi" setting on, its type
   * name is "wifi" in any case. For example, onlywifi on a "MOBILE" network gives false, and no
   * active network also gives false.
   */
  public static boolean isCanDownload(){

    ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);

    boolean isWiFiOnly = Utils.getSettingSharedPreferences().getBoolean("onlywifi",false);
    NetworkInfo info = cm.getActiveNetworkInfo();

    boolean isNetworkCanUse = false;

    if( info!=null && info.isAvailable()){
      String networkType = info.getTypeName();
      if(isWiFiOnly && !networkType.equalsIgnoreCase("wifi")){
        isNetworkCanUse = false;
      }else{
        isNetworkCanUse = true;
      }

    }

    return isNetworkCanUse;
  }

}
