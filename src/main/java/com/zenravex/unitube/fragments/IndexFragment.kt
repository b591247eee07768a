/*
 * Runs an in-app web browser whose address bar doubles as a search box, and whose download button
 * passes the current address to a download manager. onCreateView calls initView once to wire
 * everything: the InputUrlLayout toolbar, the history panel, the NewWebView and its clients, a
 * JavaScript bridge and the observers from addEvent. It then reopens the last saved URL. Each
 * navigation comes back through doUpdateVisitedHistory, which keeps currentUrl, the address text,
 * the saved last_url, the bookmark icon and the injected per-site script in step. The currentSate
 * property switches between NORMAL browsing and HISTORY address editing, and other screens drive
 * the fragment through ObservableManager events.
 */
package com.zenravex.unitube.fragments

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.zenravex.unitube.R
import com.zenravex.unitube.ShareActivity
import com.zenravex.unitube.adapter.YoutubeListAdapter
import com.zenravex.unitube.data.HtmlSource
import com.zenravex.unitube.data.WebIconInfo
import com.zenravex.unitube.data.YoutubeListItem
import com.zenravex.unitube.interfaces.Function
import com.zenravex.unitube.interfaces.PermissionListener
import com.zenravex.unitube.layout.InputUrlLayout
import com.zenravex.unitube.layout.UrlHistoryLayout
import com.zenravex.unitube.observable.ObservableManager
import com.zenravex.unitube.tools.Configuration
import com.zenravex.unitube.tools.Constans
import com.zenravex.unitube.tools.DownloadAppend
import com.zenravex.unitube.tools.EventName
import com.zenravex.unitube.tools.Tools
import com.zenravex.unitube.tools.TinyDownloadManager
import com.zenravex.unitube.tools.UrlUtil
import com.zenravex.unitube.tools.Utils
import com.zenravex.unitube.tools.UtilsKotlin
import com.zenravex.unitube.tools.WebMenuType
import com.zenravex.unitube.view.AboutDialog
import com.zenravex.unitube.view.AddSiteDialog
import com.zenravex.unitube.view.DownloadListDialog
import com.zenravex.unitube.view.NewWebView
import com.zenravex.unitube.view.SettingDialog

import io.reactivex.disposables.CompositeDisposable

import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern

import org.json.JSONException
import org.json.JSONObject

/**
 * The host Context must implement OnFragmentInteractionListener; onAttach throws otherwise.
 */
class IndexFragment : Fragment() {


    /**
     * The lateinit views are assigned in initView, so touching them before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var inputUrlLayout: InputUrlLayout
    /**
     * Set in onCreateView before initView runs, because initView looks up the two custom layouts
     * through it with !!.
     */
    private var currentView:View? = null

    private lateinit var urlInput: EditText
    private lateinit var homeButton:View
    private lateinit var downloadButton:View
    private lateinit var webProgressBar:ProgressBar
    private lateinit var inputStateLayout:LinearLayout
    private lateinit var linearLayout: LinearLayout
    private lateinit var urlHistoryLayout:UrlHistoryLayout


    private lateinit var webView: NewWebView

    private var mListener: OnFragmentInteractionListener? = null
    /**
     * Non-null while a shake is running; shakeDownloadButton returns early in that case, so rapid
     * navigations do not stack animations.
     */
    private var shakeAnimator:ObjectAnimator? = null
    /**
     * Set true on every scroll change and cleared by the scrollTimer task; setScrollWeb can also
     * write it.
     */
    private var isScrollWeb=false
    /**
     * Holds the last URL reported by doUpdateVisitedHistory, which may differ from the address
     * text after redirects; it is empty until the first history update. Reload and bookmark
     * matching use it.
     */
    private var currentUrl=""
    /**
     * Filled by onReceivedTitle and used to prefill the AddSiteDialog title.
     */
    private var currentTitle=""

    private val compositeDisposable = CompositeDisposable()

    private var position: Int = 0

    /**
     * Replaced with a new Timer on each scroll event; onDestroy cancels it only if initView ever
     * assigned it.
     */
    private lateinit var scrollTimer : Timer

    /**
     * Its url is updated on every navigation, while its html and findUrl are updated by the
     * bridge's showSource.
     */
    private val htmlSource = HtmlSource()

    /**
     * Reads the address field at tap time rather than currentUrl, so a user edit in the field is
     * what gets downloaded.
     */
    var downloadTap = View.OnClickListener {

        val data = urlInput.text.toString()
        startDownload(data)

    }

    /**
     * Registers the fragment's observers; it runs at the end of initView. Each handler casts its
     * positional data array, so a notifier sending other types or fewer items throws.
     */
    private fun addEvent() {
        ObservableManager.getInstance().registerObserver(EventName.OPEN_WEB_PAGE, object : Function<Any?, Any?> {

            override fun function(vararg data: Any?): Any? {
                var url = data[0] as String
                openUrl(url)
                return null
            }

        })

        // data[0] names the result kind and data[1] carries the payload. Only "playlist" is
        // handled: it opens the list dialog and hides the loading indicator that startDownload
        // showed for playlists.
        ObservableManager.getInstance().registerObserver(EventName.DOWNLOAD_DATA, object : Function<Any?, Any?> {

            override fun function(vararg data: Any?): Any? {
                var type=data[0]as String
                var data=data[1]as JSONObject

                if(type=="playlist"){
                    showYoutubeListDialog(data)
                    Tools.hideLoading()

                }
                return null
            }

        })

        // Registered but does nothing.
        ObservableManager.getInstance().registerObserver(EventName.HOME_MENU_TAP, object : Function<Any?, Any?> {

            override fun function(vararg data: Any?): Any? {
                return null
            }

        })

        // History taps in initUrlHistory also post this event, so they reach openUrl through here.
        ObservableManager.getInstance().registerObserver(EventName.WEB_ICON_TAP, object : Function<Any?, Any?> {

            override fun function(vararg data: Any?): Any? {

                var item= data[0] as String

                openUrl(item)
                return null
            }

        })

        ObservableManager.getInstance().registerObserver(EventName.PAUSE_WEB, object : Function<Any?, Any?> {

            override fun function(vararg data: Any?): Any? {
                // true pauses the WebView, false resumes it.
                var isHide = data[0] as Boolean
                pauseWeb(isHide)
                return null
            }

        })

        // data[0] is a sub-event name and data[1], when present, is its string payload.
        ObservableManager.getInstance().registerObserver(EventName.INDEX_FRAGMENT, object : Function<Any?, Any?> {
            override fun function(vararg data: Any?): Any? {
                var eventName=data[0]as String
                when(eventName){
                    "share-url","copy-url" ->{
                        //share url

                        var sharedUrl=data[1]as String

                        try{
                            // Pulls candidate URLs out of shared text. Each candidate that passes
                            // all three checks gets its own startDownload call, so text containing
                            // two supported links starts two requests.
                            var urls=Utils.getCompleteUrls(sharedUrl)
                            Utils.printMessage("Guess URL:",urls.toString())

                            for(url in urls){
                                if(Patterns.WEB_URL.matcher(url).matches()&& URLUtil.isValidUrl(url)&&Configuration.getInstance().isHttpAvailable(url)){

                                    startDownload(url)
                                }
                            }

                        }catch (e:Exception){
                            e.printStackTrace()
                        }

                        // Cleared even if parsing threw, so a later checkShare does not resubmit
                        // the same shared text.
                        ShareActivity.shareUrl=null
                    }

                    "guide-url" ->{
                        var shareCode=data[1]as String
                        openUrl(shareCode)
                    }
                    "addWeb" ->{
                        try {
                            // The filled icon is shown only when the newly added URL equals
                            // currentUrl; any other URL sets the outline icon. The catch covers a
                            // notify sent without a payload.
                            var url=data[1]as String
                            var isInHotList=url==currentUrl
                            inputUrlLayout.buttonBookMark.setBackgroundResource(if(isInHotList) R.drawable.ic_bookmark_black_24dp else R.drawable.ic_bookmark_border_black_24dp)
                        }catch (e:ArrayIndexOutOfBoundsException){
                            e.printStackTrace()
                        }
                    }

                    "delete-icon" -> {
                        var url=data[1]as String
                        // Deleting a different site leaves the icon untouched.
                        var isInHotList=url==currentUrl
                        if(isInHotList) inputUrlLayout.buttonBookMark.setBackgroundResource(R.drawable.ic_bookmark_border_black_24dp)
                    }

                    else -> {

                    }
                }

                return null
            }
        })
    }

    /**
     * Sends a pending share through the same INDEX_FRAGMENT path as a live share. It only acts
     * once Utils.isLoadAsset is true, and it runs after initView so the observer already exists.
     */
    private fun checkShare() {
        if(Utils.isLoadAsset&& ShareActivity.shareUrl!=null){
            ObservableManager.getInstance().notify(EventName.INDEX_FRAGMENT,"share-url", ShareActivity.shareUrl as String)

        }
    }
    /**
     * Runs a one-shot translationX animation, 100 ms unless a time is given.
     */
    fun animateTranslateX(view: View, startValue: Float, endValue: Float,time:Long=100) {
        var animator = ObjectAnimator.ofFloat(view,"translationX",startValue,endValue)
        animator.duration=time
        animator.start()
    }

    private var _currentState = IndexFragmentState.NORMAL

    /**
     * The backing field is written first, so the getter calls below see the new state. NORMAL
     * drops focus and hides the keyboard, while HISTORY rereads the clipboard and recent URLs. The
     * input panel shows only in HISTORY, the download button only in NORMAL, and homeButton is
     * always hidden. There is no equality check, so setting the same value reruns every side
     * effect.
     */
    public var currentSate:IndexFragmentState set(value){
        _currentState=value
        inputUrlLayout.inputStatus = if(currentSate==IndexFragmentState.HISTORY) InputUrlLayout.UrlInputStatus.HISTORY else InputUrlLayout.UrlInputStatus.NORMAL

        if (currentSate==IndexFragmentState.NORMAL){

            urlInput.clearFocus()
            Utils.hideKeyboard(urlInput)
        }else{
            urlHistoryLayout.checkClipboard()
            urlHistoryLayout.updateRecentUrls()
        }

        inputStateLayout.visibility= if(currentSate==IndexFragmentState.HISTORY) View.VISIBLE else View.GONE
        homeButton.visibility= View.INVISIBLE
        downloadButton.visibility= if(currentSate==IndexFragmentState.NORMAL) View.VISIBLE else View.GONE


    }
        get() {
            return _currentState
        }
    /**
     * Returns true when it consumed the press. It first leaves HISTORY, then goes back in web
     * history, and otherwise returns false for the host. Example: in HISTORY with a page to go
     * back to, the first press only closes the panel and the second goes back.
     */
    fun backPressed():Boolean{
        if (currentSate==IndexFragmentState.HISTORY) {

            currentSate = IndexFragmentState.NORMAL

            return true
        }

        if(webView.canGoBack()){
            webView.goBack()
            return true
        }

        return false



    }
    /**
     * The order matters. urlInput comes from inputUrlLayout, and showLastUrl calls openUrl, which
     * touches urlInput and downloadButton, so both must be assigned before the final three calls.
     */
    private fun initView(view:View) {
        linearLayout=view.findViewById(R.id.state_web_layout)
        inputStateLayout=view.findViewById(R.id.state_input_layout)
        inputUrlLayout = currentView!!.findViewById(R.id.input_url_layout)

        urlHistoryLayout = currentView!!.findViewById(R.id.url_history_layout)

        inputUrlLayout.setOnListener(object :InputUrlLayout.InputUrlLayoutListener{
            override fun buttonTap(type: InputUrlLayout.ButtonType, button: ImageButton) {
                when(type){

                    InputUrlLayout.ButtonType.BACK -> {
                        // The result is ignored, so when nothing can be consumed the button does
                        // nothing.
                        backPressed()
                    }
                    InputUrlLayout.ButtonType.HOME -> {
                        mListener!!.onMenuTap(WebMenuType.HOME)
                    }
                    InputUrlLayout.ButtonType.MENU -> {
                        ObservableManager.getInstance().notify(EventName.NAV_MENU_TAP)
                    }
                    InputUrlLayout.ButtonType.REFREASH -> {
                        // The button doubles as stop while a page loads, because onProgressChanged
                        // sets the close icon below 100% and the refresh icon at 100%. Matching
                        // the close icon's constantState stops loading and restores the refresh
                        // icon; otherwise currentUrl is reloaded.
                        var bg = button.background

                        if(resources.getDrawable(R.drawable.ic_close_black_24dp).constantState==bg.constantState){
                            webView.stopLoading()

                            button.setBackgroundResource(R.drawable.ic_refresh_black_24dp)
                            return
                        }

                        webView.loadUrl(currentUrl)
                    }
                    InputUrlLayout.ButtonType.BOOKMARK -> {
                        // A filled icon means the page is already saved, so no dialog opens.
                        var bg = button.background
                        //如果是收藏过的网页就不再收藏
                        if( resources.getDrawable(R.drawable.ic_bookmark_black_24dp).constantState==bg.constantState )return

                        var currentSite =AddSiteDialog(context!!,WebIconInfo.TYPE_OTHER)
                        currentSite.showDialog()
                        currentSite.setTitleAndSite(currentTitle,urlInput.text.toString())
                    }

                    InputUrlLayout.ButtonType.SETTING -> {

                        SettingDialog(context!!).show()
                    }

                    InputUrlLayout.ButtonType.INFO -> {
                        AboutDialog(context!!).show()
                    }

                    InputUrlLayout.ButtonType.PASTE ->{
                        // Copies the address text to the clipboard, then switches to HISTORY,
                        // which makes the history panel reread the clipboard.
                        Utils.copyToClipboard(inputUrlLayout.inputEditText!!.text.toString())

                        currentSate = IndexFragmentState.HISTORY
                        Utils.showToast(    getString(R.string.link_copied_to_clipboard))
                    }
                    else -> {
                    }
                }
            }

        })

        urlInput = inputUrlLayout.inputEditText!!

        urlInput.hint=Configuration.getInstance().defaultIndexHttp

        urlInput.setOnEditorActionListener(TextView.OnEditorActionListener{ tv, actionId, data ->
            println("完成事件:"+tv.text)

            var url=urlInput.text.toString()

            //搜索youtube
            if(!Patterns.WEB_URL.matcher(url).matches()&& !URLUtil.isValidUrl(url)){
                url = "https://www.youtube.com/results?search_query=${Uri.encode(url)}";
            }



            if (url.indexOf("http")==-1){
                url = "http://$url"
            }

            // The URL is recorded before loading; switching to NORMAL afterwards hides the
            // keyboard.
            UtilsKotlin.addUrlToHistory(url)
            openUrl(url)
            currentSate = IndexFragmentState.NORMAL
            false
        })

        urlInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Filters the history list on every change, including the setText calls made by
            // openUrl and doUpdateVisitedHistory.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                var text = urlInput.text.toString()
                urlHistoryLayout.updateRecentUrls(text)
            }
        })
        homeButton=view.findViewById(R.id.button_home1)
        homeButton.setOnClickListener {
            mListener!!.onMenuTap(WebMenuType.HOME)
        }
        downloadButton=view.findViewById(R.id.button_download)

        downloadButton.setOnClickListener(downloadTap)

        webProgressBar =view.findViewById(R.id.web_progress)
        webView = view.findViewById(R.id.index_webview)
        // JavaScript is needed both for the bridge below and for the javascript: injection in
        // doUpdateVisitedHistory.
        webView.settings.javaScriptEnabled = true
        //注入JS对象（参数1：JS对象，参数2：对象别名）
        webView.addJavascriptInterface(InJavaScriptLocalObj(), "java_obj")
        webView.settings.setSupportZoom(true);          //支持缩放
        webView.settings.builtInZoomControls = true;    //启用内置缩放装置
        webView.settings.displayZoomControls = false;   //禁用放大缩小按钮
        //开启本地存储
        webView.settings.domStorageEnabled = true
        webView.requestFocus();
        webView.settings.useWideViewPort = true;
        webView.settings.loadWithOverviewMode = true;
        webView.settings.defaultTextEncodingName="utf-8"
        webView.webViewClient = object :WebViewClient(){

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
            }

            // Defers to the default, so the WebView loads every link itself.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                println("overLoadUrl:"+view?.url)

                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                println("onPageFinished:"+view?.url)
            }

            // This is the single sync point after each navigation. The url!! assumes a non-null
            // URL. It shakes the download button, saves last_url, recomputes the bookmark icon,
            // updates htmlSource and injects any site script.
            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {


                super.doUpdateVisitedHistory(view, url, isReload)


                currentUrl=url!!
                urlInput.setText(currentUrl)
                println("doUpdateVisitedHistory:"+url)

                //秀一下下载按钮
                shakeDownloadButton(downloadButton)
                var share= Utils.getSharedPreferences(Constans.SAVA_DATA_KEY)
                var edit=share.edit()
                edit.putString("last_url",url)
                // commit writes synchronously, so the value is on disk before the next launch's
                // showLastUrl.
                edit.commit()

                //更新书签图标
                var isBookMark=false
                for(index in 0 until Utils.iconListList.count()){
                    if(Utils.iconListList[index].url==currentUrl){
                        isBookMark=true
                        break
                    }
                }
                for( data in Utils.hotListList){
                    if(data.url==currentUrl){
                        isBookMark=true
                        break
                    }
                }
                inputUrlLayout.buttonBookMark.setBackgroundResource(if(isBookMark) R.drawable.ic_bookmark_black_24dp else R.drawable.ic_bookmark_border_black_24dp)
                htmlSource.url=currentUrl
                // When Configuration has script text for this URL, it is run in the current page
                // as a javascript: URL, where the java_obj bridge is available to it.
                var data=Configuration.getInstance().getHttpConfigByUrl(currentUrl)
                if(data!=null){
                    Utils.printMessage("READ json:",data)
                    webView.loadUrl("javascript:"+data)
                }

            }

        }
        // Hides the progress bar at 100% and swaps the refresh button between close and refresh;
        // the REFREASH handler reads that icon to decide between stop and reload.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)

                println("网页加载进度:"+newProgress)
                webProgressBar?.progress =newProgress
                webProgressBar?.visibility= if(newProgress==100) View.INVISIBLE else View.VISIBLE

                if(newProgress<100){
                    inputUrlLayout.buttonRefreash.setBackgroundResource(R.drawable.ic_close_black_24dp)
                }else{
                    inputUrlLayout.buttonRefreash.setBackgroundResource(R.drawable.ic_refresh_black_24dp)
                }

            }

            override fun onReceivedTitle(view: WebView, title: String?) {
                super.onReceivedTitle(view, title)
                // Assumes a non-null title.
                currentTitle=title!!
            }

        }

        // Only ACTION_DOWN acts: touching the page drops address focus and hides the keyboard.
        webView.setOnTouchEventListener(NewWebView.onTouchEventListener { event ->
            when (event.action) {
                MotionEvent.ACTION_MOVE -> {
                    /**
                     * 当页面在做拖动的时候
                     */
                    println("网页滑动")
                }

                MotionEvent.ACTION_UP->{
                    /**
                     * 当页面在拖动之后松手的时候
                     */
                    println("网页弹起")
                }

                MotionEvent.ACTION_DOWN -> {
                    urlInput.clearFocus()
                    Utils.hideKeyboard(urlInput)
                }
                else -> {
                }
            }
        })
        //check scroll
        scrollTimer= Timer()
        // A cancelled Timer cannot be rescheduled, so each scroll cancels the old timer and builds
        // a new one. The task first runs 100 ms after the latest scroll and clears the flag, then
        // repeats every 1000 ms. Example: scrolls at 0 ms and 50 ms clear the flag at 150 ms.
        // Timer tasks run on the timer's own thread, not the UI thread.
        webView.setOnScrollChangeListenerNew(object : NewWebView.OnScrollListener {
            override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {


                isScrollWeb=true
                scrollTimer.cancel()
                scrollTimer= Timer()
                scrollTimer.schedule(object :TimerTask(){
                    override fun run() {

                        isScrollWeb=false
                    }

                },100,1000)

            }

            override fun onPageEnd(l: Int, t: Int, oldl: Int, oldt: Int) {

                Utils.printMessage("滚动到网页底部")
            }

            override fun onPageTop(l: Int, t: Int, oldl: Int, oldt: Int) {

            }

        })


        initUrlHistory()
        //显示上一次的url或者初始地址
        showLastUrl()


        addEvent()

    }

    /**
     * Reads last_url from the Constans.SAVA_DATA_KEY preferences with MODE_PRIVATE; a missing or
     * empty value falls back to defaultIndexHttp.
     */
    private fun showLastUrl() {
        var share= requireContext().getSharedPreferences(Constans.SAVA_DATA_KEY, Context.MODE_PRIVATE)
        var lastUrl=share.getString("last_url","")
        openUrl(if(lastUrl=="")Configuration.getInstance().defaultIndexHttp else lastUrl)
    }


    /**
     * Expects "videos", "playlistid" and "url"; a missing key throws JSONException, which is
     * logged, and no dialog appears. The v parameter of the page URL marks the current video.
     * Example: with page v=abc, an item whose URL has v=abc at position 3 gets index 3 and current
     * true. If the page has no v, videoId stays "" and no item with a v parameter is marked
     * current.
     */
    private fun showYoutubeListDialog(data: JSONObject) {

        try {

            val playListVideoList = data.getJSONArray("videos")

            val playListID = data.getString("playlistid")

            val url = data.getString("url")

            val urlInfo = UrlUtil.getInstance().parse(url)

            var videoId = ""



            if(urlInfo.params!=null){
                videoId = urlInfo.params.get("v") ?: ""
            }

            var dataList = mutableListOf<YoutubeListItem>()

            for (i in 0 until playListVideoList.length() ){
                val item = playListVideoList.getJSONObject(i)
                val youtubeUrl  = item.getString("url")

                val urlInfo = UrlUtil.getInstance().parse(youtubeUrl)

                var isCurrentVideo  = false


                if(urlInfo.params!=null && urlInfo.params.get("v") !=null ){
                    isCurrentVideo = urlInfo.params.get("v") == videoId
                }

                // Mutates each JSON item in place before wrapping it; the index is 1-based.
                item.put("index",i+1)
                item.put("playlistid",playListID)
                item.put("current",isCurrentVideo)

                dataList.add((YoutubeListItem(item)))
            }

            val dialogAdater = YoutubeListAdapter(requireContext(),R.layout.youtube_list_item, dataList)

             // Posts to the UI thread so the dialog works whichever thread delivered the event; if
             // the fragment has no activity, nothing is shown.
             activity?.runOnUiThread {
                 DownloadListDialog(requireActivity()).apply {

                     this.setHttpUrl(url)
                     show()
                     setListViewAdater(dialogAdater)
                     setCancelable(false)
                     setCanceledOnTouchOutside(true)
                 }
             }

        }catch (e:JSONException){
            e.printStackTrace()
        }
    }

    /**
     * With the "default" setting on, the download starts at once. Otherwise SettingDialog asks
     * first, and only OK starts it while cancel does nothing. Playlists also get a loading
     * indicator, which the DOWNLOAD_DATA "playlist" handler hides.
     */
    private fun startDownload(data: String){

        val isPlaylist = Configuration.getInstance().isPlayListByUrl(data)


        val share= Utils.getSettingSharedPreferences()

        if (share.getBoolean("default",false)){
            Snackbar.make(webView, getString(R.string.startdownload), Snackbar.LENGTH_SHORT).show()
            startDownloadByJSON(data)
            if(isPlaylist)Tools.showLoading(false)
        }else{
          SettingDialog(requireContext()).showWithCallback(object :SettingDialog.TapListener{

              override fun cancelCallback() {


              }

              override fun okCallback() {

                  Snackbar.make(webView, getString(R.string.startdownload), Snackbar.LENGTH_SHORT).show()
                  startDownloadByJSON(data)
                  if(isPlaylist)Tools.showLoading(false)
              }
          })
        }






    }

    /**
     * Only the no-argument onGranted starts the download; a denial shows a toast.
     */
    private fun startDownloadByJSON(data:String) {
        Tools.requestSToragePermissions(object:PermissionListener{
            override fun onDenied(deniedPermission: MutableList<String>) {
                Utils.showToast("grant storage permission and retry")
            }

            override fun onGranted() {
                // 申请 http 数据并预下载


                TinyDownloadManager.getInstance().startDownload(data,null,false)
            }

            override fun onGranted(grantedPermission: MutableList<String>) {
            }

        })
    }


    /**
     * Tapping an entry opens it through the WEB_ICON_TAP observer and returns to NORMAL. Choosing
     * edit copies it into the field with the cursor at the end and stays in HISTORY.
     */
    fun initUrlHistory() {
        urlHistoryLayout.setOnUrlHistoryLayoutListener(object : UrlHistoryLayout.UrlHistoryLayoutListener {
            override fun textUrlTap(url: String) {
                ObservableManager.getInstance().notify(EventName.WEB_ICON_TAP,url)
                currentSate = IndexFragmentState.NORMAL
            }

            override fun texturlEdit(url: String) {

                urlInput.setText(url)
                urlInput.setSelection(url.length)
            }

        })

    }

    /**
     * Only a shown keyboard with the address field focused switches to HISTORY; hiding the
     * keyboard changes nothing.
     */
    fun keyboardShow(bool: Boolean) {
        if(bool){
            if (urlInput.isFocused) {
                currentSate = IndexFragmentState.HISTORY
            }
        }
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    fun onButtonPressed(uri: Uri) {
        mListener?.onFragmentInteraction(uri)
    }

    /**
     * After detach, the mListener!! calls in the toolbar and home button handlers throw.
     */
    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    fun pauseWeb(isHide:Boolean){
        if(isHide){
            webView.onPause()
        }else{
            webView.onResume()
        }
    }
    /**
     * Resumes the WebView first so a paused view still loads. A null url throws at url!!. The
     * download button shows only for URLs Configuration supports; currentUrl is set later by
     * doUpdateVisitedHistory.
     */
    private fun openUrl(url:String?){

        pauseWeb(false)

        webView.loadUrl(url!!)
        urlInput.setText(url)


        downloadButton.visibility=if(Configuration.getInstance().isHttpAvailable(url)) View.VISIBLE else View.INVISIBLE
    }

   internal fun setScrollWeb(isScroll:Boolean){
        isScrollWeb=isScroll
    }


    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
        fun onMenuTap(type: WebMenuType)
    }

    /**
     * WebView calls these methods on a background thread, which is why downloadTap hops to the UI
     * thread.
     */
    inner class InJavaScriptLocalObj{

        @JavascriptInterface
        fun downloadTap(html:String){
            Utils.printMessage(html)

            try{
                var data = JSONObject(html)
                var url = data.getString("page_url")
                //获取网页的SEO数据
                var metadata = data.optString("metadata")

                if(metadata!=null)DownloadAppend.getInstance().setMetaData(url,metadata)

                activity?.runOnUiThread { startDownload(url) }
            }catch (e:JSONException){
                e.printStackTrace()
            }

        }

        @JavascriptInterface
        fun showSource(html:String){

            println("====>html="+html)

            htmlSource.html=html



            var str = Pattern.compile("<link rel=\"canonical\" href=\"(.*\\d+/)\"")
            var matcher =str.matcher(htmlSource.getHtml())

            if(matcher.find()){
                Utils.printMessage("找到了，输出")

                Utils.printMessage(matcher.groupCount().toString(),matcher.group(1))

                htmlSource.findUrl=matcher.group(1)

            }else{
                htmlSource.findUrl=""
            }
        }



        @JavascriptInterface
        fun showDescription(str:String) {
            println("====>html="+str)
        }
    }

    /**
     * Keyframes decay from ±30 px back to 0, so the button ends at rest. The end listener clears
     * shakeAnimator so the next navigation can shake it again.
     */
    fun shakeDownloadButton(view: View,time:Long=1000) {

      if(shakeAnimator!=null)return

        shakeAnimator =ObjectAnimator.ofFloat(view,"translationX",
        0f,
        -30f,
        30f,
        -20f,
        15f,
        -10f,
        5f,
        0f)
        shakeAnimator?.let{
            it.duration=time
            it.start()
            it.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    shakeAnimator?.cancel()
                    shakeAnimator=null
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })
        }



        println("shakeDownloadButton")
    }

    companion object {
        private const val ARG_POSITION = "position"

        val SOFT_KEY_BOARD_MIN_HEIGHT = 200

        @JvmStatic
        fun newInstance(position: Int): IndexFragment {
            val fragment = IndexFragment()
            val args = Bundle()
            args.putInt(ARG_POSITION, position)
            fragment.setArguments(args)
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            position = requireArguments().getInt(ARG_POSITION)
        }
    }

    /**
     * The isInitialized check is needed because scrollTimer is assigned only in initView;
     * cancelling stops a pending flag reset.
     */
    override fun onDestroy() {
        compositeDisposable.dispose()
        if (::scrollTimer.isInitialized) scrollTimer.cancel()
        super.onDestroy()
    }

    /**
     * currentView is set before initView, which reads it, and checkShare runs after initView so
     * its observer is registered. A new view reruns initView and so registers the observers again.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_index, container, false)
        currentView=view
        initView(view)
        checkShare()
        return view
    }


}
