/*
 * Shows the downloaded files in a three-tab list (video, music, playlist) and lets the user sort,
 * search and multi-select them for deletion, with "new" badges on each tab. onCreateView binds the
 * views, loads the file and playlist lists through Utils, and registers ObservableManager
 * observers for page changes, download progress and finish, and closed activities. Sorting, tab
 * switches and searches mostly install a fresh VideoRecyclerViewAdapter rather than changing the
 * current one. FileTopBarLayout's DELETE status turns on select view, hides the tabs and shows the
 * select-all row. The last sort choice is kept in shared preferences and reapplied on every tab
 * switch.
 */
package com.zenravex.unitube.fragments

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.lxj.xpopup.XPopup
import com.zenravex.unitube.R
import com.zenravex.unitube.data.DataModel
import com.zenravex.unitube.data.DownloadItem
import com.zenravex.unitube.interfaces.Function
import com.zenravex.unitube.interfaces.VideoViewAdapterCallback
import com.zenravex.unitube.layout.FileTopBarLayout
import com.zenravex.unitube.observable.ObservableManager
import com.zenravex.unitube.tools.Constans
import com.zenravex.unitube.tools.EventName
import com.zenravex.unitube.tools.Utils
import org.json.JSONObject

/**
 * Implements Function so the fragment itself can be registered for EventName.DOWNLOAD_DATA in
 * onCreateView.
 */
class FilesFragment : Fragment(), Function<Any?, Any?> {

    //recyclerView
    private lateinit var recyclerView: RecyclerView
    private lateinit var tabLayout: TabLayout
    private lateinit var selectCheckBox: CheckBox
    private lateinit var fileEmptyStatus: LinearLayout
    private lateinit var selectAllLayout: LinearLayout
    private lateinit var fileTopBarLayout: FileTopBarLayout

    private fun getSelectView(): Boolean {
        return selectView
    }

    private fun setSelectView(selectView: Boolean) {
        this.selectView = selectView
    }

    /**
     * Whether the adapter shows checkboxes; downloaded items that arrive later copy this value
     * into showCheckBox so they match the current mode.
     */
    private var selectView = false

    private var mListener: OnListFragmentInteractionListener? = null
    private var mParam1: String? = null
    private var mParam2: String? = null

    /**
     * One tap counter per sort option, indexed by menu position in showSortPopMenu; only its
     * parity is used, to flip direction on each tap. It lives only in memory, while useLastSort
     * reads the saved choice from preferences.
     */
    private var sortArray = intArrayOf(0, 0, 0, 0, 0)

    fun getSortArray(): IntArray {
        return sortArray
    }

    fun setSortArray(sortArray: IntArray) {
        this.sortArray = sortArray
    }

    /**
     * Delegates to the top bar and returns its answer about whether the back press was consumed.
     */
    fun backPressed(): Boolean {
        return fileTopBarLayout.backPressed()
    }

    /**
     * One callback object shared by every adapter this fragment creates, so it stays valid however
     * often the adapter is replaced.
     */
    private val videoViewAdapterCallback = object : VideoViewAdapterCallback {
        override fun checkBoxChangeSelected(checked: Boolean) {
            showSelectText()
        }

        override fun onListItemTap(item: DataModel, holder: RecyclerView.ViewHolder) {
            // While selecting for deletion, a tap must not open the item, so it never reaches the
            // listener.
            if (fileTopBarLayout.currentStatus == FileTopBarLayout.TopBarStatus.DELETE) {
                return
            }
            // mListener is set in onAttach and cleared in onDetach, so this relies on the fragment
            // being attached when the tap arrives.
            mListener!!.OnFilesFragmentInteractionListener(item)
        }

        override fun onListLongItemTap(item: DataModel, holder: RecyclerView.ViewHolder) {
            // A long press enters delete mode directly and turns on checkboxes without going
            // through the top bar's DELETE button.
            fileTopBarLayout.currentStatus = FileTopBarLayout.TopBarStatus.DELETE
            Utils.vibrator(100)
            setSelectView(true)
            val adapter = recyclerView.adapter as VideoRecyclerViewAdapter
            adapter.showSelectView(selectView)
        }

        // A menu delete may leave the list empty, so only the empty-state view is rechecked.
        override fun deleteFileByMenu(item: DataModel?) {
            checkDownloadButtonShow()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The two params are read from the arguments bundle built by newInstance.
        arguments?.let {
            mParam1 = requireArguments().getString(ARG_PARAM1)
            mParam2 = requireArguments().getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_files, container, false)

        selectCheckBox = view.findViewById(R.id.select_checkbox)
        fileEmptyStatus = view.findViewById(R.id.file_status)

        // Select-all applies the checkbox's new state to every item in the current adapter, which
        // may be a search result.
        selectCheckBox.setOnClickListener {
            val isChecked = selectCheckBox.isChecked
            val adapter = recyclerView.adapter as VideoRecyclerViewAdapter
            adapter.selectAllItemView(isChecked)
        }

        selectAllLayout = view.findViewById(R.id.select_all_layout)
        fileTopBarLayout = view.findViewById(R.id.file_top_bar_layout)
        fileTopBarLayout.setListener(object : FileTopBarLayout.FileTopBarLayoutListener {
            override fun buttonTap(buttonData: FileTopBarLayout.ButtonData) {
                when (buttonData.type) {
                    FileTopBarLayout.ButtonType.HOME -> {
                        ObservableManager.getInstance()
                            .notify(EventName.NAV_MENU_TAP)
                    }

                    FileTopBarLayout.ButtonType.SORT -> {
                        showSortPopMenu(buttonData.button)
                    }

                    // Only switches the adapter to select view; the top bar status is not changed
                    // here.
                    FileTopBarLayout.ButtonType.DELETE -> {
                        setSelectView(true)
                        val adapter = recyclerView.adapter as VideoRecyclerViewAdapter
                        adapter.showSelectView(selectView)
                    }

                    // Leaving the status clears select view, and searchFunction("") restores the
                    // tabs and reapplies the saved sort, dropping any search results.
                    FileTopBarLayout.ButtonType.BACK_IN_STATUS -> {
                        setSelectView(false)
                        val adapter: VideoRecyclerViewAdapter = recyclerView.adapter as VideoRecyclerViewAdapter
                        adapter.showSelectView(selectView)
                        searchFunction("")
                    }

                    // After deleting the checked items the selected count and the empty-state view
                    // are refreshed.
                    FileTopBarLayout.ButtonType.DELETE_IN_STATUS -> {
                        val adapter: VideoRecyclerViewAdapter = recyclerView.adapter as VideoRecyclerViewAdapter
                        adapter.deleteFileBySelect(false)
                        showSelectText()
                        checkDownloadButtonShow()
                    }

                    else -> {}
                }
            }

            override fun statusChange(topBarStatus: FileTopBarLayout.TopBarStatus) {
                showSelectText()
                // Any status other than DELETE turns select view off, so checkboxes never outlive
                // delete mode.
                if (topBarStatus != FileTopBarLayout.TopBarStatus.DELETE) {
                    setSelectView(false)
                    val adapter = recyclerView.adapter as VideoRecyclerViewAdapter
                    adapter.showSelectView(selectView)
                }
                // INVISIBLE keeps the tab row's space in delete mode, while the select-all row is
                // removed entirely with GONE.
                tabLayout.visibility = if (topBarStatus == FileTopBarLayout.TopBarStatus.DELETE) View.INVISIBLE else View.VISIBLE
                selectAllLayout.visibility = if (topBarStatus == FileTopBarLayout.TopBarStatus.DELETE) View.VISIBLE else View.GONE
            }
        })

        // Each edit runs a search, and clearing the field to empty restores the normal tab view.
        val editText = fileTopBarLayout.editTextInStatusBar as TextView
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                searchFunction(s.toString())
            }
        })

        tabLayout = view.findViewById(R.id.tab)
        // Tab order fixes positions 0 = VIDEO, 1 = MUSIC, 2 = PLAYLIST, which checkTabBadgeShow
        // and changeTabText rely on by index.
        val titles = arrayOf(VIDEO, MUSIC, PLAYLIST)

        for (i in titles.indices) {
            val title = titles[i]
            tabLayout.addTab(tabLayout.newTab())

            val tab = tabLayout.getTabAt(i)
            tab!!.text = title
        }
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // useLastSort installs the adapter for the new tab before badges and the empty
                // view are checked against it.
                useLastSort()
                checkTabBadgeShow()
                checkDownloadButtonShow()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })

        recyclerView = view.findViewById(R.id.files_list)

        // Both lists must be loaded before the first adapter is built; that all-files adapter is
        // then replaced by useLastSort with the current tab's list.
        Utils.readFileListFromLocal()
        Utils.readPlaylistFromLocal()

        val context = view.context
        recyclerView.layoutManager = LinearLayoutManager(context)

        recyclerView.adapter = VideoRecyclerViewAdapter(Utils.fileListList, videoViewAdapterCallback)

        useLastSort()

        ObservableManager.getInstance().registerObserver(EventName.DOWNLOAD_DATA, this)
        ObservableManager.getInstance()
            .registerObserver(EventName.PAGE_CHANGE, object : Function<Any?, Any?> {
                override fun function(vararg parms: Any?): Any? {
                    // Only page index 3 refreshes the badges and the empty view here.
                    val index = parms[0] as Int
                    if (index == 3) {
                        checkTabBadgeShow()
                        checkDownloadButtonShow()
                    }
                    return null
                }
            })

        ObservableManager.getInstance()
            .registerObserver(EventName.FILES_FRAGMENT, fragmentFunction)

        ObservableManager.getInstance()
            .registerObserver(EventName.SEND_TO_ACTIVITY, object : Function<Any?, Any?> {
                override fun function(vararg parms: Any?): Any? {
                    val tag: String = parms[0] as String

                    when (tag) {
                        "delete" -> {
                            changeTabText()
                        }
                        "download-finish" -> {
                            val item: DownloadItem = parms[1] as DownloadItem
                            // A newly finished item takes the current select mode, and
                            // checkSelectView reapplies it to the adapter.
                            item.apply { showCheckBox = getSelectView() }
                            checkTabBadgeShow()
                            checkSelectView()
                        }
                        "close-activity" -> {
                            val requestCode: Int = parms[1] as Int
                            // The list is only re-sorted when the closed activity used request
                            // code PLAYLIST_FOR_FILE or PLAYLIST_FOR_DOWNLOAD.
                            if (requestCode == Constans.PLAYLIST_FOR_FILE || requestCode == Constans.PLAYLIST_FOR_DOWNLOAD) {
                                useLastSort()
                            }
                        }
                        "downend" -> {
                            changeTabText()
                        }
                    }
                    return null
                }
            })

        // Initial badge state and empty-state view once all views and observers are set up.
        checkTabBadgeShow()
        checkDownloadButtonShow()
        return view
    }

    private fun searchFunction(value: String) {
        // A non-empty value searches files and playlists and joins them into one list, file
        // matches first; the tabs are hidden because the results span all three types.
        if (value != "") {
            val fileSearchList = Utils.getSearchByName(Utils.fileListList, value)
            val playlistSearchList = Utils.getSearchByName(Utils.playlistItemList, value)
            fileSearchList.addAll(playlistSearchList)
            tabLayout.visibility = View.GONE
            recyclerView.adapter = VideoRecyclerViewAdapter(fileSearchList, videoViewAdapterCallback)
        } else {
            tabLayout.visibility = View.VISIBLE
            useLastSort()
        }
        // Runs in both branches, so a search with no matches shows the empty-state view.
        checkDownloadButtonShow()
    }

    /**
     * Observer for EventName.FILES_FRAGMENT: "reddot" updates one row in place, while
     * "download-finish" rebuilds the list through useLastSort.
     */
    private val fragmentFunction = object : Function<Any?, Any?> {
        override fun function(vararg parms: Any?): Any? {
            val tag = parms[0] as String
            if (tag == "reddot") {
                val item: DownloadItem = parms[1] as DownloadItem
                val adapter = recyclerView.adapter as VideoRecyclerViewAdapter?
                val position: Int = adapter!!.getItemPosition(item)
                // getItemPosition gives a negative value when the item is not in the current list,
                // for example on another tab; then only the badges are refreshed.
                if (position >= 0) {
                    adapter.setItemByPostion(position, item)
                    adapter.notifyItemChanged(position, 102)
                }
                checkTabBadgeShow()
                checkDownloadButtonShow()
            } else if (tag == "download-finish") {
                val item: DownloadItem = parms[1] as DownloadItem
                item.apply { showCheckBox = getSelectView() }
                checkTabBadgeShow()
                useLastSort()
                checkDownloadButtonShow()
                checkSelectView()
            }
            return null
        }

    }

    /**
     * Expects the arguments as a tag String, a JSONObject and a DownloadItem; any other shape
     * fails the casts with ClassCastException.
     */
    override fun function(vararg data: Any?): Any {
        val tag: String = data[0] as String
        val notify: JSONObject = data[1] as JSONObject
        val item: DownloadItem = data[2] as DownloadItem

        if (tag == "finished") {

        }
        return ""
    }

    private fun showSortPopMenu(view: View) {
        val list = listOf(getString(R.string.data_add), getString(R.string.duration),
            getString(R.string.menu_title), getString(R.string.menu_type), getString(R.string.menu_size))
        XPopup.Builder(context).hasShadowBg(false).atView(view)
            .asAttachList(list.toTypedArray(), null, { position, text ->
                val sharedPreferences = Utils.getSharedPreferences(Constans.SETTING_KEY)
                val editor = sharedPreferences.edit()

                val items = intArrayOf(R.id.data_add, R.id.duration,
                    R.id.menu_title, R.id.menu_type, R.id.menu_size)

                val itemName = arrayOf(SORT_DATA_ADD, SORT_DURATION,
                    SORT_TITLE, SORT_TYPE, SORT_SIZE)

                // Parity of the counter picks the direction: a first tap reads 0, index is false
                // and direction 1 is used; the next tap reads 1, index is true and direction 0 is
                // used; the counter is incremented each time.
                var value = sortArray[position]
                val index = (value++ % 2 != 0)
                sortArray[position] = value

                sortListByType(itemName[position], if (index) 0 else 1)

                // The saved name and direction are what useLastSort reapplies on later tab
                // switches and restarts; commit writes synchronously.
                editor.putString(LAST_SORT_NAME, itemName[position])
                editor.putInt(LAST_SORT_VALUE, if (index) 0 else 1)
                editor.commit()
            }, 0, 0, 3)
            .show()
    }

    private fun showSelectText() {
        val adapter = recyclerView.adapter as VideoRecyclerViewAdapter
        fileTopBarLayout.titleInStatusBar.text = getString(R.string.selected, adapter.selectCount.toString())
        // Uses >=, so an empty list (0 >= 0) also shows the select-all box checked.
        selectCheckBox.isChecked = adapter.selectCount >= adapter.itemCount
    }

    /**
     * Guards against a missing adapter, unlike most other adapter reads in this fragment.
     */
    private fun checkSelectView() {
        if (recyclerView.adapter != null) {
            val adapter = recyclerView.adapter as VideoRecyclerViewAdapter
            adapter.showSelectView(selectView)
        }
    }

    private fun checkDownloadButtonShow() {
        // Needs an adapter to be set; a count of 0 shows the empty-state layout.
        val count = recyclerView.adapter?.itemCount!!
        fileEmptyStatus.visibility = if (count > 0) View.GONE else View.VISIBLE
    }

    /**
     * Clearing the "new" flags for the tab being viewed, while this page is on screen, must happen
     * before the badges are computed, so the open tab never shows its own badge. The cleared flags
     * are then saved to local storage at the end.
     */
    private fun checkTabBadgeShow() {
        // Only isnew flags are read from these lists, so the size order used here does not matter.
        val videoSortList = Utils.getSortListByType(Utils.fileListList, VIDEO, SORT_SIZE, 0)
        val musicSortList = Utils.getSortListByType(Utils.fileListList, MUSIC, SORT_SIZE, 0)
        val playlistSortList = Utils.playlistItemList
        var currentList = videoSortList

        val currentPosition = tabLayout.selectedTabPosition
        var _tab = tabLayout.getTabAt(currentPosition)

        // The open tab's badge is hidden first; it is recomputed below from the flags cleared just
        // after.
        _tab!!.getOrCreateBadge().let {
            it.isVisible = false
        }

        // Any position other than 0 picks the music list; at position 2 the check below skips it
        // and the playlist branch runs instead.
        currentList = if (currentPosition == 0) videoSortList else musicSortList

        if (currentPosition <= 1 && userVisibleHint) {
            for (value in currentList) {
                value!!.isnew = false
            }
        }
        if (currentPosition == 2 && userVisibleHint) {
            for (value in playlistSortList) {
                for (item in value.list) {
                    item!!.isnew = false
                }
            }
        }

        var showDownloadBadge = false
        for (value in videoSortList) {
            if (value?.isnew!!) {
                showDownloadBadge = true
                break
            }
        }

        tabLayout.getTabAt(0)!!.getOrCreateBadge().let {
            it.isVisible = showDownloadBadge
        }

        var showBadge = false
        for (value in musicSortList) {
            if (value?.isnew!!) {
                showBadge = true
                break
            }
        }

        tabLayout.getTabAt(1)!!.getOrCreateBadge().let {
            it.isVisible = showBadge
        }

        var showPlaylistBadge = false
        for (value in playlistSortList) {
            for (item in value.list) {
                if (item!!.isnew!!) {
                    showPlaylistBadge = true
                    break
                }
            }
            if (showPlaylistBadge) {
                break
            }
        }
        tabLayout.getTabAt(2)!!.getOrCreateBadge().let {
            it.isVisible = showPlaylistBadge
        }

        // Reused as the overall flag: true if any tab's badge is visible, and sent to the activity
        // as "finish-red-dot".
        showDownloadBadge = false
        for (tabIndex in 0 until tabLayout.tabCount) {
            val tab = tabLayout.getTabAt(tabIndex)
            if (tab!!.getOrCreateBadge().isVisible) {
                showDownloadBadge = true
                break
            }
        }
        // The SEND_TO_ACTIVITY observer registered in onCreateView has no branch for
        // "finish-red-dot", so it does nothing with this tag.
        ObservableManager.getInstance()
            .notify(EventName.SEND_TO_ACTIVITY,
                "finish-red-dot", showDownloadBadge)

        Utils.saveFileListToLocal()
        Utils.savePlaylistToLocal()
    }

    /**
     * Tab titles carry counts such as "MUSIC(3)", so the tab type is found by substring, checking
     * VIDEO, then MUSIC, falling back to PLAYLIST.
     */
    private fun sortListByType(type: String?, value: Int) {
        val currentPosition = tabLayout.selectedTabPosition
        val _tab = tabLayout.getTabAt(currentPosition)
        val title = _tab!!.text.toString()

        var typeTitle = VIDEO
        if (!title.contains(typeTitle)) {
            typeTitle = MUSIC
            if (!title.contains(typeTitle)) {
                typeTitle = PLAYLIST
            }
        }

        // Video and music are filtered and sorted from the file list by type, sort key and
        // direction.
        if (typeTitle == VIDEO || typeTitle == MUSIC) {
            val currentList = Utils.getSortListByType(
                Utils.fileListList, typeTitle, type, value)
            recyclerView.adapter = VideoRecyclerViewAdapter(currentList, videoViewAdapterCallback)
        } else if (typeTitle == PLAYLIST) {
            recyclerView.adapter = VideoRecyclerViewAdapter(Utils.playlistItemList, videoViewAdapterCallback)

            // Posting defers the payload-102 refresh of every row until after the new adapter has
            // been attached.
            recyclerView.post(object : Runnable {
                override fun run() {
                    recyclerView.adapter!!.notifyItemRangeChanged(0, recyclerView.adapter!!.itemCount, 102)
                }
            })
        }
    }

    private fun changeTabText() {
        val titles = arrayOf(VIDEO, MUSIC)
        for (i in titles.indices) {
            val title = titles[i]
            val currentList = Utils.getSortListByType(Utils.fileListList, title, SORT_SIZE, 0)
            val _tab = tabLayout.getTabAt(i)
            // Rewrites tab titles with counts, e.g. 5 video files gives "VIDEO(5)"; sortListByType
            // depends on these titles still containing the base word.
            _tab!!.text = title + String.format("(%d)", currentList?.size)
        }

        val playlistItemList = Utils.playlistItemList
        val currentPosition = tabLayout.selectedTabPosition
        val _tab = tabLayout.getTabAt(currentPosition)
        val title = _tab!!.text.toString()

        // Only when the playlist tab is open are its rows refreshed with payload 102 after the
        // current frame.
        if (title.contains(PLAYLIST)) {
            recyclerView.post(object : Runnable {
                override fun run() {
                    recyclerView.adapter!!.notifyItemRangeChanged(0, recyclerView.adapter!!.itemCount, 102)
                }
            })
        }

        // The playlist tab title counts playlists, not the items inside them.
        tabLayout.getTabAt(2)!!.text = PLAYLIST + String.format("(%d)", playlistItemList.size)
    }

    private fun useLastSort() {
        val sharedPreferences = Utils.getSharedPreferences(Constans.SETTING_KEY)
        // With nothing saved, the list is sorted by SORT_DATA_ADD with direction 1, the same value
        // the first tap in the sort menu produces.
        val sortName = sharedPreferences.getString(LAST_SORT_NAME, SORT_DATA_ADD)
        val value = sharedPreferences.getInt(LAST_SORT_VALUE, 1)
        sortListByType(sortName, value)
        // Tab counts are refreshed after every re-sort so titles stay in step with the lists.
        changeTabText()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement OnListFragmentInteractionListener, or attaching fails
        // with RuntimeException.
        if (context is OnListFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnListFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    interface OnListFragmentInteractionListener {
        fun OnFilesFragmentInteractionListener(item: Any?)
    }

    companion object {
        private val ARG_PARAM1 = "param1"
        private val ARG_PARAM2 = "param2"

        /**
         * These strings are tab titles, type keys passed to Utils, and the substrings matched in
         * sortListByType.
         */
        val VIDEO = "VIDEO"
        val MUSIC = "MUSIC"
        val PLAYLIST = "PLAYLIST"

        /**
         * Sort keys passed to Utils and stored under LAST_SORT_NAME, so changing one alters the
         * meaning of saved preferences.
         */
        val SORT_DATA_ADD = "Date Added"
        val SORT_DURATION = "Duration"
        val SORT_TITLE = "Title"
        val SORT_TYPE = "Type"
        val SORT_SIZE = "Size"

        val LAST_SORT_NAME = "last-sort-name"
        val LAST_SORT_VALUE = "last-sort-value"

        @JvmStatic
        fun newInstance(param1: String?, param2: String?): FilesFragment {
            val fragment = FilesFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }
}
