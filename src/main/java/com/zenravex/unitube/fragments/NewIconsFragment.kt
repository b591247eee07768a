/*
 * Shows a start screen of web shortcut icons: a short hot row that ends in a "view more" cell, a
 * full grid, and a URL input area with history. updateSiteIcons merges the configured default
 * icons into the shared lists Utils.iconListList and Utils.hotListList, then rebuilds webIconSites
 * from them. It decodes the icon bitmaps on the UI thread and installs fresh adapters on both
 * grids. Icon taps, Enter in the input field and history taps all end up as an
 * EventName.WEB_ICON_TAP notification through ObservableManager, carrying the URL. The setters of
 * currentStatus and deleteStatus drive every visibility change. Both setters read views that
 * initView looks up, so neither may be assigned before onCreateView has run.
 */
package com.zenravex.unitube.fragments

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.zenravex.unitube.R
import com.zenravex.unitube.adapter.WebIconAdapter
import com.zenravex.unitube.data.WebIconInfo
import com.zenravex.unitube.interfaces.Function
import com.zenravex.unitube.layout.InputUrlLayout
import com.zenravex.unitube.layout.UrlHistoryLayout
import com.zenravex.unitube.observable.ObservableManager
import com.zenravex.unitube.tools.Configuration
import com.zenravex.unitube.tools.Constans
import com.zenravex.unitube.tools.EventName
import com.zenravex.unitube.tools.Tools
import com.zenravex.unitube.tools.Utils
import com.zenravex.unitube.tools.UtilsKotlin

/**
 * Bundle keys that newInstance writes and onCreate reads back into param1 and param2.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * The host activity must implement OnListFragmentInteractionListener, or onAttach throws.
 */
class NewIconsFragment : Fragment() {
    
    // Layout And the button in it
    private lateinit var normalLayout: ConstraintLayout
    private lateinit var inputLayout: ConstraintLayout
    private lateinit var pasteLayout: LinearLayout
    private lateinit var deleteBarLayout: LinearLayout
    private lateinit var deleteCheckBox: CheckBox
    private lateinit var deleteButtonInBar: ImageButton
    private lateinit var deleteStatusButton: ImageButton
    private lateinit var inputUrlLayout: InputUrlLayout
    private lateinit var iconAllLayout: ConstraintLayout
    private lateinit var urlHistoryLayout: UrlHistoryLayout
    private lateinit var buyLayout: LinearLayout
    private lateinit var hotSiteGrid: GridView
    private lateinit var allSiteGrid: GridView
    private lateinit var editText: EditText
    
    /**
     * Holds the hot-list entries first, then the regular icon list. allSiteGrid shows this list,
     * the hot grid shows a copy of its first seven entries, and the select-all and selected-count
     * code walk it.
     */
    val webIconSites: MutableList<WebIconInfo> = ArrayList()
    
    
    // Fragment`s listener
    private var mListener: OnListFragmentInteractionListener? = null
    
    // The current view`s status
    var currentStatus = IconFragmentState.NORMAL
        set(value) {
            // The setter does all of the switching and runs again even when the value is
            // unchanged. For example, assigning TOP a second time re-checks the clipboard and
            // reloads the recent URLs.
            field = value
            val title = currentView.findViewById<TextView>(R.id.title)
            when (field) {
                IconFragmentState.NORMAL -> {
                    normalLayout.visibility = View.VISIBLE
                    inputLayout.visibility = View.GONE
                    Utils.hideKeyboard(editText);
                }
                // Hides the normal area and shows the input area with history instead of the icon
                // grid. It raises the keyboard and refreshes the history from the clipboard and
                // the recent URLs.
                IconFragmentState.TOP -> {
                    normalLayout.visibility = View.GONE
                    inputLayout.visibility = View.VISIBLE
                    urlHistoryLayout.visibility = View.VISIBLE
                    iconAllLayout.visibility = View.GONE
                    Utils.showSoftKeyboard(editText);
                    urlHistoryLayout.checkClipboard()
                    urlHistoryLayout.updateRecentUrls()
                }
                // Only toggles the panels on the input side; normalLayout and the keyboard keep
                // whatever state they already had.
                IconFragmentState.ICONALL -> {
                    urlHistoryLayout.visibility = View.GONE
                    inputLayout.visibility = View.VISIBLE
                    iconAllLayout.visibility = View.VISIBLE
                }
                else -> {}
            }
        }
    
    
    // 底部网址click tap
    private val webIconClickListener = AdapterView.OnItemClickListener { 
        // Shared by both grids. In delete mode a tap toggles the item's mark; the "view more" cell
        // switches to ICONALL; any other cell publishes its URL.
        parent,view,position,id ->
        val item = parent.adapter.getItem(position)
        item as WebIconInfo
        val parentAdapter = parent.adapter as WebIconAdapter
        // 被选中
        if (deleteStatus) {
            // While in delete mode, a tap marks or unmarks the item instead of opening it, and the
            // selected count is refreshed.
            item.isShowDelete = !item.isShowDelete
            changeCheckTextShow()
            // 更新界面
            parentAdapter.notifyDataSetChanged()
            return@OnItemClickListener
        }
        if (item.type == WebIconInfo.TYPE_VIEW_MORE) {
            // 切换底部显示状态
            currentStatus = IconFragmentState.ICONALL
            return@OnItemClickListener
        }
        var url = item.url
        if (!url.contains("http"))
            url = "http://" + url
        ObservableManager.getInstance().notify(EventName.WEB_ICON_TAP, url)
    }
    
    // 底部网址长按 tap
    private val webIconLongTapListener = AdapterView.OnItemLongClickListener {
        // Attached only to allSiteGrid. Each long press flips delete mode on or off, and returning
        // true consumes the press.
        parent,view,position,id ->
        Utils.vibrator(100)
        deleteStatus = !deleteStatus
        true
    }
    
    /**
     * Requires allSiteGrid to already hold the WebIconAdapter that updateSiteIcons installs;
     * otherwise the cast fails. Turning the mode on swaps the URL input for the delete bar and
     * shows checkboxes on every cell.
     */
    var deleteStatus: Boolean = false
    set(value) {
        field = value
        val parentAdapter = allSiteGrid.adapter as WebIconAdapter
        parentAdapter.showCheckbox = value
        // 更新界面
        parentAdapter.notifyDataSetChanged()
        // 改变显示的内容
        changeCheckTextShow()
        // The delete bar and select-all box appear only in delete mode, while the URL input and
        // the delete-mode button hide; turning the mode off reverses all four.
        deleteBarLayout.visibility = if (value) View.VISIBLE else View.GONE
        deleteCheckBox.visibility = if (value) View.VISIBLE else View.INVISIBLE
        inputUrlLayout.visibility = if (value) View.INVISIBLE else View.VISIBLE
        deleteStatusButton.visibility = if (value) View.INVISIBLE else View.VISIBLE
    }
    
    private fun initIcons() {
        deleteCheckBox = currentView.findViewById(R.id.select_all_box)
        // Select-all writes the checkbox state into every entry of webIconSites, then redraws the
        // grid and the selected count.
        deleteCheckBox.setOnCheckedChangeListener { _, b ->
            for (webIconInfo: WebIconInfo in webIconSites) {
                webIconInfo.isShowDelete = b
            }
            var parentAdapter = allSiteGrid.adapter as WebIconAdapter
            // 更新界面
            parentAdapter.notifyDataSetChanged()
            // 改变显示的内容
            changeCheckTextShow()
        }
        deleteButtonInBar = currentView.findViewById(R.id.icon_delete_in_bar)
        deleteStatusButton = currentView.findViewById(R.id.icon_delete_in_normal)
        // Lets the adapter remove the marked items, refreshes the count, then rebuilds both grids
        // from the shared Utils lists.
        deleteButtonInBar.setOnClickListener {
            // 删除
            val parentAdapter = allSiteGrid.adapter as WebIconAdapter
            parentAdapter.deleteItems()
            changeCheckTextShow()
            updateSiteIcons()
        }
        deleteStatusButton.setOnClickListener {
            deleteStatus = true
        }
        
        // 跳转的grid
        hotSiteGrid = currentView.findViewById(R.id.iconsview)
        // 全部的grid
        allSiteGrid = currentView.findViewById(R.id.all_icon_views)
        
        // Both grids open sites on click, but only the full grid enters delete mode on long press.
        hotSiteGrid.onItemClickListener = webIconClickListener
        allSiteGrid.onItemClickListener = webIconClickListener
        allSiteGrid.onItemLongClickListener = webIconLongTapListener
        
        
        // 从本地读取图标获取到地址
        Utils.readIconFromLocal()
        // Runs after readIconFromLocal, because the merge reads and extends Utils.iconListList and
        // Utils.hotListList.
        updateSiteIcons()
    }
    
    /**
     * Order matters here. The views are looked up first. initEditText assigns editText, which the
     * currentStatus setter uses. initListener assigns buyLayout, which checkShowByRegister reads,
     * so the registration check comes last.
     */
    private fun initView() {
        normalLayout = currentView.findViewById<ConstraintLayout>(R.id.state_normal_layout)
        inputLayout = currentView.findViewById<ConstraintLayout>(R.id.state_input_layout)
        pasteLayout = currentView.findViewById<LinearLayout>(R.id.paste_layout)
        deleteBarLayout = currentView.findViewById<LinearLayout>(R.id.delete_bar)
        inputUrlLayout = currentView.findViewById<InputUrlLayout>(R.id.input_url_layout)
        urlHistoryLayout = currentView.findViewById<UrlHistoryLayout>(R.id.url_history_layout)
        iconAllLayout = currentView.findViewById(R.id.icon_all_layout)
        
        inputUrlLayout.inputStatus = InputUrlLayout.UrlInputStatus.HISTORY
        // BACK unwinds the same way as the system back key. PASTE copies the current field text to
        // the clipboard and reopens the TOP state with a toast.
        inputUrlLayout.setOnListener( object: InputUrlLayout.InputUrlLayoutListener {
            override fun buttonTap(type: InputUrlLayout.ButtonType, button: ImageButton) {
                when (type) {
                    InputUrlLayout.ButtonType.BACK -> {
                        backPressed()
                    }
                    InputUrlLayout.ButtonType.PASTE -> {
                        Utils.copyToClipboard(editText.text.toString())
                        currentStatus = IconFragmentState.TOP
                        Utils.showToast(getString(R.string.link_copied_to_clipboard))
                    }
                    else -> {}
                }
            }
        })
        
        // 返回按钮
        currentView.findViewById<ImageButton>(R.id.button_back_in_status_bar).setOnClickListener {
            // The status-bar back button only leaves delete mode; it does not change
            // currentStatus.
            deleteStatus = false
        }

        initIcons()

        initEditText()
        initUrlHistory()
        initListener()
        
        checkShowByRegister()
    }
    
    /*
    更新底部的图标, 就从本地文件读取, 然后添加到显示列表中
     */
    private fun updateSiteIcons() {
        // Rebuilds the list from scratch on each call, so entries added or deleted since the last
        // call show up.
        webIconSites.clear()
        
        val newIconList = ArrayList<WebIconInfo>()
        // 添加默认图标
        val defaultSites: List<WebIconInfo> = Configuration.getInstance().otherHotIcons
        val hotSites: List<WebIconInfo> = Configuration.getInstance().hotIcons
        for (i in defaultSites.indices) {
            newIconList.add(defaultSites[i])
        }
        // 拿到配置, 是否添加默认地址
        val setting = Utils.getSharedPreferences(Constans.SETTING_KEY)
        // Stays false until the first run has copied the defaults. After that, later runs only
        // refresh the icon paths of stored entries.
        val addAll = setting.getBoolean("defaultSites", false)
        
        // xxxsave 版本: 补充默认图标并替换第 4 个热门图标
        if ("unitube" == "xxxsave" && addAll && !setting.getBoolean("xxxsave-add", false)) {
            for (i in 0..6) {
                val strangeWebIconInfo = defaultSites[i]
                Utils.iconListList.add(i, strangeWebIconInfo)
            }
            Utils.hotListList.removeAt(3)
            Utils.hotListList.add(hotSites[3])
            // 保存到本地
            Utils.saveIconToLocal();
        }
        setting.edit().putBoolean("xxxsave-add", true).commit()
        
        // 如果没有配置为添加的话, 那么直接使用默认的
        if (!addAll) {
            // First run: appends every default to the shared lists, sets the flag and saves, so
            // the defaults are added exactly once.
            for (i in newIconList.indices) {
                Utils.iconListList.add(newIconList[i])
            }
            for (hotWebIcon in hotSites) {
                Utils.hotListList.add(hotWebIcon)
            }
            // 添加完之后保存到本地
            setting.edit().putBoolean("defaultSites", true).commit()
            Utils.saveIconToLocal()
        } else {// 只有配置了是添加默认地址的时候才处理
            // A stored entry gets the default's icon if either its url or its name matches. For
            // example, a renamed entry that keeps the same URL still picks up the new icon.
            for (i in newIconList.indices) {
                val newWebIconInfo = newIconList[i]
                for (webIconInfo in Utils.iconListList) {
                    if (newWebIconInfo.url == webIconInfo.url) {
                        webIconInfo.setIcon(newWebIconInfo.icon)
                    }
                    if (newWebIconInfo.name == webIconInfo.name) {
                        webIconInfo.setIcon(newWebIconInfo.icon)
                    }
                }

                for (webIconInfo in Utils.hotListList) {
                    if (newWebIconInfo.url == webIconInfo.url) {
                        webIconInfo.setIcon(newWebIconInfo.icon)
                    }
                    if (newWebIconInfo.name == webIconInfo.name) {
                        webIconInfo.setIcon(newWebIconInfo.icon)
                    }
                }
            }
        }
        
        // 添加底部的显示图标
        for (webIconInfo in Utils.hotListList) {
            // Hot entries go first, so the seven-cell hot row is filled from hotListList before
            // any regular icon.
            webIconSites.add(webIconInfo)
        }
        for ( webIconInfo in Utils.iconListList) {
            webIconSites.add(webIconInfo)
        }
        
        println("strange.")

        // If the fragment has no activity, the block is skipped, leaving webIconSites rebuilt but
        // the grids untouched.
        activity?.runOnUiThread {
            for (webIconInfo in webIconSites) {
                val icon = webIconInfo.icon
                // Entries with an empty icon path keep whatever bitmap they already had.
                if (icon.isNotEmpty()) {
                    val loadIcon = Tools.activity.assets.open(webIconInfo.icon)
                    webIconInfo.bitmap = Utils.getRoundedCornerBitmap(
                        BitmapFactory.decodeStream(loadIcon)
                    )
                }
            }
            // ArrayList(subList) makes a separate copy, so adding the "view more" cell leaves
            // webIconSites alone. With 10 sites the row has the first 7 plus "view more" (8
            // cells); with 3 sites it has 3 plus "view more".
            var hotWebIconSites: ArrayList<WebIconInfo?> = ArrayList(
                webIconSites.subList(
                    0,
                    if (webIconSites.size <= 7) webIconSites.size else 7
                )
            ) // 如果长度小于8 返回实际长度
            // With no sites at all, the hot grid stays empty and gets no "view more" cell.
            if (webIconSites.size != 0) {
                // 添加查看更多
                val moreIcon = WebIconInfo("", getString(R.string.view_more), "webicon/view_more.png", 0)
                moreIcon.type = WebIconInfo.TYPE_VIEW_MORE
                val open = Tools.activity.assets.open(moreIcon.icon)
                // 解码图片
                moreIcon.bitmap = Utils.getRoundedCornerBitmap(
                    BitmapFactory.decodeStream(
                        open
                    )
                )
                hotWebIconSites.add(moreIcon)
            }

            // Each rebuild installs new adapters, so the showCheckbox flag set by deleteStatus has
            // to be applied again on the new full-grid adapter.
            hotSiteGrid.adapter = WebIconAdapter(context, hotWebIconSites, WebIconInfo.TYPE_HOT)
            allSiteGrid.adapter =
                WebIconAdapter(context, webIconSites, WebIconInfo.TYPE_HOT)
        }
    }
    
    fun backPressed(): Boolean {
        // 如果处于选择状态
        if (deleteStatus) {
            // Back unwinds one layer at a time: it first leaves delete mode, then returns to
            // NORMAL, and finally returns false so the host can handle the key itself.
            deleteStatus = false
            return true
        }
        if (currentStatus != IconFragmentState.NORMAL) {
            // 返回主界面
            currentStatus = IconFragmentState.NORMAL
            return true
        }
        return false
    }
    
    /*
    重新设置选中显示的内容
     */
    fun changeCheckTextShow() {
        // Counts the marked entries across webIconSites, both hot and regular, and formats the
        // count into R.string.selected.
        val list = webIconSites.filter { it.isShowDelete }
        deleteCheckBox.text = getString(R.string.selected, list.size.toString())
    }
    
    fun checkShowByRegister() {
        println("检测是否已注册...")
        var isRegister = Utils.isRegister()
        // INVISIBLE rather than GONE, so the buy area keeps its space once the user is registered.
        buyLayout.visibility = if (isRegister) View.INVISIBLE else View.VISIBLE
    }
    
    fun initEditText() {
        // Tapping the R.id.edit_text view only switches to TOP; the typing happens in the input
        // field of inputUrlLayout.
        currentView.findViewById<EditText>(R.id.edit_text).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                currentStatus = IconFragmentState.TOP
            }
        })
        val editText1 = inputUrlLayout.inputEditText
        // Throws here if inputUrlLayout has no input field, because of the !! assertion.
        editText = editText1!!
        // 监听回车
        editText.setOnEditorActionListener( object: TextView.OnEditorActionListener {
            // Fires on each editor action, not only on Enter, and then returns the screen to
            // NORMAL.
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                println("完成事件:" + editText.text)
                var url = editText.text.toString()
                if (!Patterns.WEB_URL.matcher(url).matches() && !URLUtil.isValidUrl(url)) {
                    // 不是标准的url地址, 则认为是搜索
                    url = "https://www.youtube.com/results?search_query=" + Uri.encode(url)
                }
                if (url.indexOf("http") == -1) {
                    url = "http://" + url
                }
                // 添加地址到记录中
                UtilsKotlin.addUrlToHistory(url)
                ObservableManager.getInstance().notify(EventName.WEB_ICON_TAP, url)
                currentStatus = IconFragmentState.NORMAL
                // 返回false, 继续调用默认的回车事件
                return false
            }
        })
        // 输入内容变化时更新历史记录
        editText.addTextChangedListener( object: TextWatcher {
            override fun afterTextChanged(editable: Editable) {
            }
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            }
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                // Each keystroke filters the recent-URL list against the full current text.
                val url = editText.text.toString()
                urlHistoryLayout.updateRecentUrls(url)
            }
        })
        
    }
    
    fun initListener() {
        // 注册检索 这里添加事件
        ObservableManager.getInstance().registerObserver(EventName.INDEX_FRAGMENT, object: Function<Any,Any>{
            override fun function(vararg data: Any): Any? {
                // The first argument must be a String, or the cast throws. Only "addWeb" has an
                // effect: it leaves delete mode and rebuilds the icons.
                val message = data[0] as String
                when (message) {
                    "addWeb" -> {
                        deleteStatus = false
                        updateSiteIcons()
                    } else -> {}
                }
                return null
            }
        })
        
        val menuIcon = currentView.findViewById<ImageView>(R.id.icon_menu)
        buyLayout = currentView.findViewById<LinearLayout>(R.id.buy_layout)
        val settingIcon = currentView.findViewById<ImageView>(R.id.icon_setting)
        val helpIcon = currentView.findViewById<ImageView>(R.id.icon_help)
        val buyButton = currentView.findViewById<ImageView>(R.id.buy_icon)
        val registerButton = currentView.findViewById<TextView>(R.id.register_icon)
        
        // Each top icon forwards its own MenuType to the host; the tap is dropped while mListener
        // is null.
        menuIcon.setOnClickListener {
            mListener?.onIconsFragmentMenuTap(MenuType.MENU)
        }
        buyButton.setOnClickListener {
            mListener?.onIconsFragmentMenuTap(MenuType.BUY)
        }
        registerButton.setOnClickListener {
            mListener?.onIconsFragmentMenuTap(MenuType.REGISTER)
        }
        settingIcon.setOnClickListener {
            mListener?.onIconsFragmentMenuTap(MenuType.SETTING)
        }
        helpIcon.setOnClickListener {
            mListener?.onIconsFragmentMenuTap(MenuType.HELP)
        }
    }
    
    fun initUrlHistory() {
        urlHistoryLayout.setOnUrlHistoryLayoutListener( object: UrlHistoryLayout.UrlHistoryLayoutListener {
            // A history tap publishes the stored URL as it is, with no http prefix and no new
            // history entry, then returns to NORMAL.
            override fun textUrlTap(url: String) {
                ObservableManager.getInstance().notify(EventName.WEB_ICON_TAP, url)
                currentStatus = IconFragmentState.NORMAL
            }

            override fun texturlEdit(url: String) {
                editText.setText(url)
                // Puts the cursor at the end, so the user keeps typing after the copied URL.
                editText.setSelection(url.length)
            }
        })
    }
    
    // 键盘显示时回调
    fun keyboardShow(show: Boolean) {
    }
    
    
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only an activity implementing the interface is accepted; any other context makes
        // onAttach throw a RuntimeException.
        if (context is OnListFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener")
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the two strings that newInstance stored; without arguments, both stay null.
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }
    
    private var param1: String? = null
    private var param2: String? = null 
    
    /**
     * Set in onCreateView; every init method and both state setters look up views through it.
     */
    private lateinit var currentView: View
    
    /**
     * Inflation must come before initView, because every lookup and listener depends on
     * currentView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        currentView = inflater.inflate(R.layout.fragment_new_icons, container, false)
        
        // 初始化所有的view
        initView()
        
        return currentView
    }
    
    /**
     * The host receives each top-icon tap as a MenuType and decides what to open.
     */
    interface OnListFragmentInteractionListener {
        fun onIconsFragmentMenuTap(type: MenuType)
    }
    
    companion object {
        /**
         * Stores both strings in the arguments Bundle, so they are still available when the
         * fragment is re-created through its empty constructor.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            NewIconsFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
