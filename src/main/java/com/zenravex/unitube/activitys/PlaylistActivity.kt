/*
 * Shows one playlist, picked by the "playlistid" extra, in one of two modes chosen by the "status"
 * extra. In FINISH mode its finished entries are split across VIDEO and MUSIC tabs. In DOWNLOAD
 * mode its download items form one list that a Timer polls for progress. Sorting, searching, tab
 * switches and shrinking polls each install a new VideoRecyclerViewAdapter, and most handlers cast
 * recyclerView.adapter back to that type. The top bar drives search, sort and a DELETE selection
 * status, while the adapter callback reports taps and selection changes that refresh the
 * "selected" title and select-all checkbox. Two ObservableManager observers live from onCreate to
 * onDestroy.
 */
package com.zenravex.unitube.activitys

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.lxj.xpopup.XPopup
import com.zenravex.unitube.R
import com.zenravex.unitube.data.DataModel
import com.zenravex.unitube.data.DownloadItem
import com.zenravex.unitube.data.PlaylistItem
import com.zenravex.unitube.fragments.FilesFragment
import com.zenravex.unitube.fragments.VideoRecyclerViewAdapter
import com.zenravex.unitube.interfaces.Function
import com.zenravex.unitube.interfaces.VideoViewAdapterCallback
import com.zenravex.unitube.layout.FileTopBarLayout
import com.zenravex.unitube.observable.ObservableManager
import com.zenravex.unitube.tools.Constans
import com.zenravex.unitube.tools.DataModelManager
import com.zenravex.unitube.tools.EventName
import com.zenravex.unitube.tools.TinyDownloadManager
import com.zenravex.unitube.tools.Tools
import com.zenravex.unitube.tools.Utils

import java.io.File
import java.util.Timer
import java.util.TimerTask

class PlaylistActivity : AppCompatActivity() {
    private lateinit var fileTopBarLayout: FileTopBarLayout
    private lateinit var selectCheckBox: CheckBox
    private lateinit var selectAllLayout: LinearLayout
    lateinit var recyclerView: RecyclerView
    /**
     * Mode string compared against FINISH and DOWNLOAD; set once in onCreate from the "status"
     * extra.
     */
    private var type = ""
    lateinit var playlistItem: PlaylistItem
    private var sortType = Constans.SORT_PRAMS.TITLE
    /**
     * Sort direction passed to the Utils sort helpers, 0 or 1, derived from the parity of the
     * sortArray counter for the last chosen option.
     */
    var sortValue = 0
    /**
     * One tap counter per sort menu option, in the same order as the popup entries, so each option
     * keeps its own direction toggle.
     */
    var sortArray = intArrayOf(0, 0, 0, 0, 0)
    /**
     * Number of download items seen by the last poll; a smaller count on a later poll triggers a
     * list rebuild.
     */
    var downloadNumber = 0
    /**
     * Created in onCreate and cancelled in both finish and onDestroy; a second Timer.cancel has no
     * effect.
     */
    var time: Timer? = null
    private lateinit var tabLayout: TabLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlist)
        val intent = intent
        val playlistid = intent.getStringExtra("playlistid")
        val type = intent.getStringExtra("status")
        // The Timer must exist before initAcitivtyView, because DOWNLOAD mode may schedule the
        // polling task on it right away.
        time = Timer()
        playlistItem = Utils.getPlaylistById(playlistid)

        selectCheckBox = findViewById(R.id.select_checkbox)
        // The header checkbox selects or clears every row in the current adapter; its checked
        // state is later reset by showSelectText.
        selectCheckBox.setOnClickListener {
            val checkBox = selectCheckBox
            val selectState = checkBox.isChecked
            val videoRecyclerViewAdapter = recyclerView.adapter!! as VideoRecyclerViewAdapter
            videoRecyclerViewAdapter.selectAllItemView(selectState)
        }
        selectAllLayout = findViewById(R.id.select_all_layout)
        fileTopBarLayout = findViewById(R.id.file_top_bar_layout)
        fileTopBarLayout.changeBackIcon(R.drawable.baseline_arrow_back_24)

        fileTopBarLayout.changeTilte(playlistItem.title)

        recyclerView = findViewById(R.id.files_list)
        setTitle(playlistItem.title)
        // The "status" extra is required, because the non-null assertion throws when it is absent;
        // the field is set before initAcitivtyView reads it.
        this.type = type!!
        initAcitivtyView()
        addEvent()
    }

    override fun onDestroy() {
        super.onDestroy()
        removeEvent()
        time!!.cancel()
    }

    private fun addEvent() {
        ObservableManager.getInstance().registerObserver(EventName.SEND_TO_ACTIVITY, activityFunction)
        ObservableManager.getInstance()
            .registerObserver(EventName.DOWNLOAD_FRAGMENT, downloadFragmentFunction)
        // Top bar buttons map to actions here. DELETE only shows row checkboxes, and
        // DELETE_IN_STATUS removes the checked files and refreshes the count.
        fileTopBarLayout.setListener(object : FileTopBarLayout.FileTopBarLayoutListener {
            override fun buttonTap(buttonData: FileTopBarLayout.ButtonData) {
                when (buttonData.type) {

                    FileTopBarLayout.ButtonType.HOME -> finish()

                    FileTopBarLayout.ButtonType.SORT -> showSortPopMenu(buttonData.button as View)

                    FileTopBarLayout.ButtonType.DELETE -> {
                        val videoRecyclerViewAdapter =
                            recyclerView.adapter!! as VideoRecyclerViewAdapter

                        videoRecyclerViewAdapter.showSelectView(true)
                    }

                    FileTopBarLayout.ButtonType.DELETE_IN_STATUS -> {
                        val videoRecyclerViewAdapter =
                            recyclerView.adapter!! as VideoRecyclerViewAdapter
                        videoRecyclerViewAdapter.deleteFileBySelect(false)
                        showSelectText()
                    }

                    FileTopBarLayout.ButtonType.BACK_IN_STATUS -> {
                        val videoRecyclerViewAdapter =
                            recyclerView.adapter!! as VideoRecyclerViewAdapter
                        videoRecyclerViewAdapter.showSelectView(false)
                        // Leaving selection clears any search by rebuilding the list from the
                        // current sort.
                        searchFunction("")
                    }

                    else -> {}
                }
            }

            override fun statusChange(status: FileTopBarLayout.TopBarStatus) {
                showSelectText()
                // Row checkboxes stay only while the bar is in DELETE status.
                if (status != FileTopBarLayout.TopBarStatus.DELETE) {
                    val videoRecyclerViewAdapter =
                        recyclerView.adapter!! as VideoRecyclerViewAdapter
                    videoRecyclerViewAdapter.showSelectView(false)
                }
                tabLayout.visibility = if (status != FileTopBarLayout.TopBarStatus.DELETE) View.VISIBLE else View.GONE
                // DOWNLOAD mode has no tabs, so this overrides the visibility set just above.
                if (type == DOWNLOAD) {
                    tabLayout.visibility = View.GONE
                }

                selectAllLayout.visibility = if (status != FileTopBarLayout.TopBarStatus.DELETE) View.GONE else View.VISIBLE
            }
        })

        fileTopBarLayout
            .editTextInStatusBar
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    // Every edit reruns the search, so deleting the last character restores the
                    // sorted list.
                    searchFunction(s.toString())
                }

            })
    }

    private fun removeEvent() {
        ObservableManager.getInstance().removeObserver(activityFunction)
        ObservableManager.getInstance().removeObserver(downloadFragmentFunction)
    }

    private fun initAcitivtyView() {
        tabLayout = findViewById(R.id.tab)
        // Tabs are added before the listener is attached, so auto-selecting the first tab does not
        // call tabSelect; the else branch calls it explicitly.
        val tabTitlesVal = arrayOf(VIDEO, MUSIC)
        for (i in tabTitlesVal.indices) {
            val tabTitle = tabTitlesVal[i]
            tabLayout.addTab(tabLayout.newTab())
            val tab = tabLayout.getTabAt(i)
            tab!!.text = tabTitle
        }

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                tabSelect()
                hideActionMode()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // Tabs are shown only in FINISH mode.
        tabLayout.visibility = if (type != PlaylistActivity.FINISH) View.GONE else View.VISIBLE
        if (type == PlaylistActivity.DOWNLOAD) {
            initDownloadView()
        } else {
            // Builds the VIDEO tab first and sets the tab counts.
            tabSelect()
            val list = playlistItem.list

            val akList_Video = Utils.getSortListByType(list, VIDEO, sortType, sortValue)
            val akList_Music = Utils.getSortListByType(list, MUSIC, sortType, sortValue)

            // For example, 0 videos and 4 songs selects the second tab, whose listener rebuilds
            // the list with MUSIC entries and closes any action mode.
            if (akList_Video.size == 0 && akList_Music.size > 0) {
                val tab = tabLayout.getTabAt(1)
                tab!!.select()
            }
        }
    }

    fun hideActionMode() {
        // Closes the contextual action mode shared through Utils.actionMode and clears the shared
        // reference so tap handling resumes.
        if (Utils.actionMode != null) {
            val actionMode = Utils.actionMode
            actionMode!!.finish()
            Utils.actionMode = null
        }
    }

    private fun tabSelect() {
        // Does nothing in DOWNLOAD mode, where tab changes should not rebuild the list.
        if (type == FINISH) {
            initFinishView()
            changeTabText()
        }
    }

    fun changeTabText() {
        val tabTitlesVal = arrayOf(VIDEO, MUSIC)
        val list = playlistItem.list
        // Titles get counts from the same sort helper used for the lists. For example, 3 videos
        // and 0 songs gives "VIDEO(3)" and "MUSIC(0)".
        for (i in 0..1) {
            val tabTitle = tabTitlesVal[i]
            val akList = Utils.getSortListByType(list, tabTitle, sortType, sortValue)
            val tab = tabLayout.getTabAt(i)
            tab!!.text = tabTitle + String.format("(%d)", akList.size)
        }
    }

    private fun initDownloadView() {
        val dataModelManager = DataModelManager.getInstance()
        // Reads the live download items for this playlist rather than playlistItem.list, which
        // feeds FINISH mode.
        val list = dataModelManager.getDownloadItemByListId(playlistItem.id)
        tabLayout.visibility = View.GONE
        recyclerView.layoutManager = LinearLayoutManager(this)

        var akList = Utils.getSortListByType(list, ALL, sortType, sortValue)
        recyclerView.adapter = VideoRecyclerViewAdapter(akList, videoViewAdapterCallback)
        downloadNumber = akList.size
        // With no downloads, no polling task is scheduled.
        if (downloadNumber > 0) {
            // Poll the playlist's download items to refresh progress and drop finished ones
            time!!.schedule(object : TimerTask() {
                // Runs on the Timer thread, first after 100 ms and then every 500 ms. The list is
                // read there, and the adapter work is posted to the main thread.
                override fun run() {
                    val dataModelManager1 = DataModelManager.getInstance()
                    val akList1 = dataModelManager1.getDownloadItemByListId(playlistItem.id)
                    recyclerView.post {
                        val videoRecyclerViewAdapter =
                            recyclerView.adapter as VideoRecyclerViewAdapter?
                        if (akList1.size < downloadNumber) {
                            // The rebuilt list keeps the active search, or else the chosen sort.
                            val text = fileTopBarLayout.editTextInStatusBar.text.toString()
                            val akList2 = if (fileTopBarLayout.currentStatus == FileTopBarLayout.TopBarStatus.SEARCH && text != "")
                                Utils.getSearchByName(akList1, text) else Utils.getSortListByType(akList1, ALL, sortType, sortValue)
                            recyclerView.adapter =
                                VideoRecyclerViewAdapter(akList2, videoViewAdapterCallback)
                            downloadNumber = akList1.size
                            // Polling stops once no download item is left for this playlist.
                            if (downloadNumber == 0) {
                                time!!.cancel()
                            }
                        }
                        // The adapter is read before a possible rebuild, so these notifications go
                        // to the previous adapter when a rebuild just happened. Each item is looked
                        // up in that adapter, which may be sorted or filtered. Payload 101 marks a
                        // progress-only change.
                        for (i in akList1.indices) {
                            val position = videoRecyclerViewAdapter!!.getItemPosition(akList1[i] as DownloadItem)
                            if ((akList1[i] as DownloadItem).isDownload && position >= 0) {
                                videoRecyclerViewAdapter.notifyItemChanged(position, 101)
                            }
                        }
                    }
                }
            }, 100, 500)
        }
    }

    private fun initFinishView() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        val list = playlistItem.list
        // The selected tab text carries a count suffix, such as "MUSIC(2)", so it is matched with
        // contains rather than equality.
        val index = tabLayout.selectedTabPosition
        val tab = tabLayout.getTabAt(index)
        val tabTitle = tab!!.text.toString()
        // Falls back to the VIDEO list unless the selected tab is the MUSIC one.
        var akList = Utils.getSortListByType(list, VIDEO, sortType, sortValue)
        if (tabTitle.contains(MUSIC)) {
            akList = Utils.getSortListByType(list, MUSIC, sortType, sortValue)
        }
        recyclerView.adapter = VideoRecyclerViewAdapter(akList, videoViewAdapterCallback)
    }

    private fun showSelectText() {
        // Titles the bar with the selection count. It checks the header box when every row is
        // selected, which also happens for an empty list because 0 >= 0.
        val videoRecyclerViewAdapter = recyclerView.adapter!! as VideoRecyclerViewAdapter
        val selectText =
            getString(R.string.selected, "${videoRecyclerViewAdapter.selectCount}")
        fileTopBarLayout.changeTitleInStatusBar(selectText)
        selectCheckBox.isChecked = videoRecyclerViewAdapter.selectCount >= videoRecyclerViewAdapter.itemCount
    }

    private fun showSortPopMenu(view: View) {
        // Ids, labels and sort constants are parallel arrays, so index i must mean the same option
        // in all three.
        val strings_id = intArrayOf(
            R.id.data_add,
            R.id.duration,
            R.id.menu_title,
            R.id.menu_type,
            R.id.menu_size
        )
        val strings = arrayOf(
            getString(R.string.data_add),
            getString(R.string.duration),
            getString(R.string.menu_title),
            getString(R.string.menu_type),
            getString(R.string.menu_size)
        )

        XPopup.Builder(this).hasShadowBg(false).atView(view).asAttachList(strings, null, { i: Int, s: String ->
            val id = strings_id[i]
            val sortArrays = arrayOf(
                FilesFragment.SORT_DATA_ADD,
                FilesFragment.SORT_DURATION,
                FilesFragment.SORT_TITLE,
                FilesFragment.SORT_TYPE,
                FilesFragment.SORT_SIZE
            )
            // Counts taps on option i. For example, the first tap on the title option makes its
            // counter 1, which is odd, so the direction is 1; a second tap makes it 2, so the
            // direction is 0.
            this.sortArray[i]++
            val sortValue = this.sortArray[i]
            this.sortType = sortArrays[i]
            // The qualified name is needed because the local sortValue shadows the field.
            this@PlaylistActivity.sortValue = if (sortValue % 2 != 0) 1 else 0
            // Rebuilds the visible list with the new sort for the current mode.
            this.sortListByType()
        }, 0, 0, 3).show()
    }

    private fun sortListByType() {
        // DOWNLOAD mode reloads from DataModelManager; FINISH mode rebuilds the current tab.
        if (type == DOWNLOAD) {
            initDownloadView()
        } else {
            initFinishView()
        }
    }

    private val actionModeCallback: ActionMode.Callback = object : ActionMode.Callback {
        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            // Inflates the long-tap menu and recolors its items with colorMenu.
            actionMode.menuInflater.inflate(R.menu.longtap_menu, menu)
            Utils.changeMenuItemColor(menu, R.color.colorMenu)
            return true
        }

        override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            // Returning false reports that the menu was not changed on prepare.
            return false
        }

        override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {

            val videoRecyclerViewAdapter = recyclerView.adapter as VideoRecyclerViewAdapter?
            when (menuItem.itemId) {
                R.id.delete -> {
                    // After deleting the checked entries, the action mode is closed and the tab
                    // counts are recomputed.
                    videoRecyclerViewAdapter!!.deleteFileBySelect(false)
                    hideActionMode()
                    changeTabText()
                    return true
                }

                R.id.checkall -> {
                    // Toggles based on the adapter's previous selectAll flag and swaps the icon to
                    // match. The menu is recolored because the new icon drawable is not tinted.
                    val selectState = videoRecyclerViewAdapter!!.selectAll
                    videoRecyclerViewAdapter.selectAllItemView(!selectState)
                    val newIcon =
                        if (selectState) R.drawable.ic_check_box_outline_blank_black_24dp
                        else R.drawable.ic_check_box_black_24dp
                    menuItem.setIcon(getDrawable(newIcon))
                    Utils.changeMenuItemColor(actionMode.menu, R.color.colorMenu)
                    return true
                }
            }
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // The selection clear is posted so it runs after the checkboxes are hidden in this
            // pass.
            Utils.actionMode = null
            val videoRecyclerViewAdapter = recyclerView.adapter!! as VideoRecyclerViewAdapter
            videoRecyclerViewAdapter.showSelectView(false)
            recyclerView.post { videoRecyclerViewAdapter.selectAllItemView(false) }
        }
    }

    private fun searchFunction(text: String) {
        // A non-empty query searches the whole download list for this playlist and ignores the
        // current sort.
        if (type == DOWNLOAD) {
            if (text != "") {
                val dataModelManager = DataModelManager.getInstance()
                val list = dataModelManager.getDownloadItemByListId(playlistItem.id)
                val akList = Utils.getSearchByName(list, text)
                recyclerView.adapter =
                    VideoRecyclerViewAdapter(akList, videoViewAdapterCallback)
            } else {
                sortListByType()
            }
        } else {
            // In FINISH mode a query searches both VIDEO and MUSIC entries, so the tabs are hidden
            // until the query is cleared.
            if (text != "") {
                val list = playlistItem.list
                val akList = Utils.getSearchByName(list, text)
                tabLayout.visibility = View.GONE
                recyclerView.adapter = VideoRecyclerViewAdapter(akList, videoViewAdapterCallback)
            } else {
                tabLayout.visibility = View.VISIBLE
                sortListByType()
            }
        }
    }

    /**
     * Receives row events from every VideoRecyclerViewAdapter this screen creates.
     */
    val videoViewAdapterCallback: VideoViewAdapterCallback =
        object : VideoViewAdapterCallback {
            override fun onListLongItemTap(item: DataModel, holder: RecyclerView.ViewHolder) {
                val akRecyclerViewAdapter = recyclerView.adapter!! as VideoRecyclerViewAdapter

                // A long tap shows the checkboxes, calls Utils.vibrator with 100 and moves the top
                // bar into DELETE status.
                akRecyclerViewAdapter.showSelectView(true)
                Utils.vibrator(100)
                fileTopBarLayout.currentStatus = FileTopBarLayout.TopBarStatus.DELETE
            }

            override fun onListItemTap(model: DataModel, holder: RecyclerView.ViewHolder) {
                // While a contextual action mode is open or entries are selected for delete, taps
                // are ignored so they do not open files or start downloads.
                if (Utils.actionMode != null || fileTopBarLayout.currentStatus == FileTopBarLayout.TopBarStatus.DELETE) {
                    return
                }

                val downloadItem = model as DownloadItem
                val filepath: String
                val file: File
                if (type == DOWNLOAD) {
                    filepath = downloadItem.filepath
                    file = File(filepath)
                    // An empty path or a path in the temp folder is treated as unfinished. A tap
                    // stops the download if it is running, meaning it has a disposable, and
                    // otherwise starts it. Starting is allowed only when Tools.isCanDownload
                    // passes.
                    if (!downloadItem.isComplete) {
                        if (downloadItem.disposable != null) {
                            TinyDownloadManager.getInstance().stopDownload(downloadItem)
                        } else {
                            if (!Tools.isCanDownload()) {
                                Utils.showToast(getString(R.string.onlywifitip))
                                return
                            }
                            Snackbar.make(
                                recyclerView,
                                getString(R.string.startdownload),
                                Snackbar.LENGTH_SHORT
                            ).show()
                            TinyDownloadManager.getInstance()
                                .startDownload(downloadItem.url, downloadItem, true)
                        }
                    }
                    // A completed item in DOWNLOAD mode falls through to this return, so tapping
                    // it does nothing.
                    return
                } else {
                    filepath = downloadItem.filepath
                    file = File(filepath)
                }

                try {
                    // The authority is packageName plus ".fileprovider". getUriForFile throws when
                    // the file lies outside the provider's configured paths, and that case lands
                    // in the catch below.
                    val uri = FileProvider.getUriForFile(
                        applicationContext,
                        packageName + ".fileprovider",
                        file
                    )
                    val openFile = Intent(Intent.ACTION_VIEW)
                    openFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    openFile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    openFile.setDataAndType(uri, "video/*")
                    startActivity(openFile)
                } catch (e: Exception) {
                    Utils.showToast(getString(R.string.file_open_err))
                }

                // The new flag is cleared even when opening failed.
                downloadItem.isnew = false
            }

            override fun deleteFileByMenu(item: DataModel) {
                showSelectText()
            }

            override fun checkBoxChangeSelected(select: Boolean) {
                showSelectText()
            }
        }

    var downloadFragmentFunction: Function<*, *> = object : Function<Any, Any?> {
        // Expects data[0] to be an event name. For "update-status", data[1] must be a
        // DownloadItem.
        override fun function(vararg data: Any?): Any? {
            val type = data[0] as String
            if (type == "update-status") {
                val downloadItem = data[1] as DownloadItem
                val videoRecyclerViewAdapter = recyclerView.adapter!! as VideoRecyclerViewAdapter
                // The row position is looked up on the calling thread. Only the notification is
                // posted to the main thread, with payload 100, distinct from the polling payload
                // 101.
                val pos = videoRecyclerViewAdapter.getItemPosition(downloadItem)
                recyclerView.post {
                    if (pos >= 0) {
                        videoRecyclerViewAdapter.notifyItemChanged(pos, 100)
                    }
                }
            }
            return null
        }
    }

    var activityFunction: Function<*, *> = object : Function<Any, Any?> {
        override fun function(vararg data: Any?): Any? {
            // "page" closes the screen, and "delete" refreshes the VIDEO and MUSIC counts in the
            // tab titles.
            when (data[0] as String) {
                "page" -> finish()
                "delete" -> changeTabText()
            }
            return null
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // When the top bar consumes the back key, super is skipped, so the default back
            // handling that would close the screen is never started.
            KeyEvent.KEYCODE_BACK -> if (fileTopBarLayout.backPressed()) return false
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun finish() {
        super.finish()
        // The polling timer is stopped here, and again in onDestroy for a screen destroyed without
        // finishing. Observers are removed separately in onDestroy.
        time!!.cancel()
    }

    companion object {
        /**
         * Compared with the "status" extra to pick the mode.
         */
        var FINISH = "finish"
        var DOWNLOAD = "download"
        const val ALL = "ALL"
        /**
         * VIDEO and MUSIC serve both as tab titles and as type filters for
         * Utils.getSortListByType; ALL is the DOWNLOAD mode filter.
         */
        const val VIDEO = "VIDEO"
        const val MUSIC = "MUSIC"
    }
}
