/*
 * Shows the download queue in a RecyclerView and keeps each row in step with progress messages
 * from the download engine. onCreateView inflates the layout, stores it in currentView and calls
 * initView, which wires the top bar, the select-all checkbox, the spinners and several
 * ObservableManager observers. The fragment is itself the DOWNLOAD_DATA observer: function() takes
 * a step name, a JSON message and a DownloadItem, and posts each row update through the main
 * Handler. Items inside a playlist have no row of their own, so updates for them refresh the
 * playlist's row. A successful "finished" copies the file to its final folder, saves the lists and
 * removes the row.
 */
package com.zenravex.unitube.fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.umeng.UmengSDK
import com.zenravex.unitube.R
import com.zenravex.unitube.data.DataModel
import com.zenravex.unitube.data.DownloadItem
import com.zenravex.unitube.interfaces.Function
import com.zenravex.unitube.interfaces.VideoViewAdapterCallback
import com.zenravex.unitube.layout.FileTopBarLayout
import com.zenravex.unitube.observable.ObservableManager
import com.zenravex.unitube.tools.Constans
import com.zenravex.unitube.tools.DataModelManager
import com.zenravex.unitube.tools.DeleteFileTask
import com.zenravex.unitube.tools.EventName
import com.zenravex.unitube.tools.FileManager
import com.zenravex.unitube.tools.GoogleAnalyticsManager
import com.zenravex.unitube.tools.TinyDownloadManager
import com.zenravex.unitube.tools.Utils

import java.io.File

import org.json.JSONException
import org.json.JSONObject

/**
 * A fragment representing a list of Items.
 *
 * Activities containing this fragment MUST implement the
 * [DownloadFragment.OnListFragmentInteractionListener] interface.
 */
class DownloadFragment : Fragment(), Function<Any, Any?> {
    /**
     * Read from the ARG_COLUMN_COUNT argument in onCreate; stays 1 when the fragment has no
     * arguments.
     */
    private var mColumnCount = 1
    /**
     * Assigned in onAttach from the host context, which must implement the interface;
     * onListItemTap forwards row taps to it.
     */
    private lateinit var mListener: OnListFragmentInteractionListener
    private lateinit var downloadButtonLayout: LinearLayout
    private lateinit var selectAllButtonLayout: LinearLayout
    private lateinit var downloadEmptyStatus: LinearLayout
    /**
     * Created in initView and also passed to Utils.setDownloadHandler; function() posts its row
     * updates through it so they run on the looper of the thread that ran onCreateView.
     */
    private lateinit var handler: Handler
    /**
     * Root of the inflated layout; every findViewById in this class goes through it, so nothing
     * that touches views may run before onCreateView assigns it.
     */
    private lateinit var currentView:View
    private lateinit var typeSpinner: Spinner
    private lateinit var sortSpinner: Spinner
    lateinit var fileTopBarLayout: FileTopBarLayout
    /**
     * True while downloads run. The initial value is set without running the setter, so the icon
     * and label keep their layout defaults until the first toggle; the setter reads currentView
     * and throws if used before onCreateView.
     */
    var downloadStatus = true
    set(value) {
        field = value
        val statusIcon = currentView.findViewById<ImageView>(R.id.icon_download_status)
        val statusText = currentView.findViewById<TextView>(R.id.text_download_status)
        // The icon and label show the opposite action: while running (true) they offer pause and
        // "stop all", while stopped they offer "start all".
        statusIcon.setImageResource(if (value) R.drawable.sharp_pause_circle_24 else R.drawable.sharp_arrow_circle_downloading_24)
        statusText.text =  getString(if (value) R.string.stop_all_download else R.string.start_all_download)
        if (value) TinyDownloadManager.getInstance().startAllDownload() else TinyDownloadManager.getInstance().stopAllDownload()
    }
    lateinit var recyclerView: RecyclerView
    lateinit var adapter:VideoRecyclerViewAdapter
    /**
     * Whether rows show their selection checkboxes; only showSelectView writes it, and the "start"
     * step copies it onto new items so they appear in the same mode.
     */
    var selectView = false
        private set
    private fun initHandler(){

    }
    /**
     * Runs once from onCreateView and needs currentView already set; it binds the views, builds
     * the adapter over the shared list, registers observers and ends by stopping all downloads and
     * letting Utils decide which to resume.
     */
    private fun initView(){
        downloadButtonLayout = currentView.findViewById<LinearLayout>(R.id.button_layout)
        selectAllButtonLayout = currentView.findViewById<LinearLayout>(R.id.select_all_layout)
        downloadEmptyStatus = currentView.findViewById<LinearLayout>(R.id.download_status)
        fileTopBarLayout = currentView.findViewById<FileTopBarLayout>(R.id.file_top_bar_layout)
        fileTopBarLayout.changeTilte(getString(R.string.title_download))
        fileTopBarLayout.showInDownloadPage()
        fileTopBarLayout.setListener(object :FileTopBarLayout.FileTopBarLayoutListener{
            // DELETE enters select mode, BACK_IN_STATUS leaves it, DELETE_IN_STATUS deletes the
            // selected rows' files through the adapter, and HOME broadcasts NAV_MENU_TAP; any
            // other button is ignored.
            override fun buttonTap(buttonData: FileTopBarLayout.ButtonData) {
                when (buttonData.type){
                    FileTopBarLayout.ButtonType.DELETE -> {
                        showSelectView(true)
                    }
                    FileTopBarLayout.ButtonType.BACK_IN_STATUS -> {
                        showSelectView(false)
                    }
                    FileTopBarLayout.ButtonType.DELETE_IN_STATUS -> {
                        val adapter = recyclerView.adapter as VideoRecyclerViewAdapter
                        adapter.deleteFileBySelect(true)
                    }
                    FileTopBarLayout.ButtonType.HOME -> {
                        ObservableManager.getInstance().notify(EventName.NAV_MENU_TAP)
                    }
                    else -> {
                    }
                }
            }

            // Every status change refreshes the "selected" counter, and any status other than
            // DELETE also hides the checkboxes, so leaving delete mode by any route also clears
            // select mode.
            override fun statusChange(status: FileTopBarLayout.TopBarStatus) {
                showSelectText()
                if (status != FileTopBarLayout.TopBarStatus.DELETE){
                    showSelectView(false)
                }
            }

        })
        // Assigning the property runs its setter, which swaps icon and label and starts or stops
        // all downloads.
        downloadButtonLayout.setOnClickListener {
            downloadStatus = !downloadStatus
        }
        recyclerView = currentView.findViewById<RecyclerView>(R.id.list)
        val context = currentView.context

        recyclerView.layoutManager = LinearLayoutManager(context)
        // The adapter wraps the list held by DataModelManager, so rows added or removed through
        // the adapter and entries in that list are compared against each other in the observers
        // below.
        val downlist = DataModelManager.getInstance().downlistForAdapter
        recyclerView.adapter = VideoRecyclerViewAdapter(downlist,videoViewAdapterCallback)

        adapter = recyclerView.adapter as VideoRecyclerViewAdapter
        // Registers the adapter with Utils under the key "downlist" so code outside this fragment
        // can reach it.
        Utils.setVideoRecyclerViewAdapter(adapter,"downlist")
        // A no-argument Handler binds to the looper of the current thread, here the one running
        // onCreateView; the message switch has no cases, so this class uses the handler only
        // through post.
        handler = object : Handler(){
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when(msg.what){

                }
            }
        }
        Utils.setDownloadHandler(handler)

        val selectCheckBox = currentView.findViewById<CheckBox>(R.id.select_checkbox)
        // Checking or clearing select-all marks or unmarks every row in the adapter, then the
        // counter text is recomputed from the adapter's selected count.
        selectCheckBox.setOnCheckedChangeListener { button, isChecked ->
            adapter.selectAllItemView(isChecked)
            showSelectText()
        }


        typeSpinner = currentView.findViewById<Spinner>(R.id.type_spinner)
        sortSpinner = currentView.findViewById<Spinner>(R.id.sort_spinner)

        // Both spinners take their entries from string-array resources; getContext()!! throws if
        // the fragment is detached, which cannot happen during onCreateView.
        ArrayAdapter.createFromResource(
            getContext()!!,
            R.array.type_for_sort,
            android.R.layout.simple_spinner_item
        ).also { adapter ->
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            // Apply the adapter to the spinner
            typeSpinner.adapter = adapter
        }

        ArrayAdapter.createFromResource(
            getContext()!!,
            R.array.sore_for_sort,
            android.R.layout.simple_spinner_item
        ).also { adapter ->
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            // Apply the adapter to the spinner
            sortSpinner.adapter = adapter
        }
        // One listener serves both spinners; on any selection it reads both current values and
        // logs them joined by "|", for example "A|B".
        sortSpinner.onItemSelectedListener = spinnerItemSelect
        typeSpinner.onItemSelectedListener = spinnerItemSelect

        // Makes function() below the receiver of DOWNLOAD_DATA events from the download engine.
        ObservableManager.getInstance().registerObserver(EventName.DOWNLOAD_DATA, this)
        ObservableManager.getInstance().registerObserver(EventName.PAGE_CHANGE, object : Function<Any, Any> {
            override fun function(vararg data: Any?): Any? {
                // The first argument must be an Int or the cast throws; only index 2 triggers a
                // recount of the download button and the empty-state view.
                val index = data[0] as Int
                if (index == 2){
                    checkDownloadButtonShow()
                }
                return null
            }

        })
        ObservableManager.getInstance().registerObserver(EventName.DOWNLOAD_FRAGMENT,object :Function<Any,Any>{
            override fun function(vararg data: Any?): Any? {
                val type = data[0] as String
                if (type == "update-status"){
                    val downloadItem = data[1] as DownloadItem
                    // The row position is taken on the caller's thread before posting, so the
                    // posted block uses the position from when the event arrived.
                    val position = adapter.getItemPosition(downloadItem as DataModel)
                    recyclerView.post {
                        // Items that belong to a playlist have no row of their own. Only their
                        // playlist row is refreshed, and that row is added first if it is missing,
                        // unless the item was deleted.
                        if (!downloadItem.isInPlayList()){
                            if (position >= 0){
                                adapter.notifyItemChanged(position,100)
                            }
                        }
                        println("Item->"+downloadItem.title + downloadItem.isInPlayList)
                        if (downloadItem.isInPlayList && !downloadItem.isDelete){
                            val playlistItem = DataModelManager.getInstance().getDownloadListById(downloadItem.playlistId)
                            // addItem returns the position at which the playlist row was inserted,
                            // so the following notify targets the new row.
                            var playlistPosition = adapter.getItemPosition(playlistItem as DataModel)
                            if (playlistPosition == -1){
                                playlistPosition = adapter.addItem(playlistItem as DataModel)
                            }
                            recyclerView.post {
                                adapter.notifyItemChanged(playlistPosition,100)
                            }
                        }
                    }
                }
                return null
            }

        })
        ObservableManager.getInstance().registerObserver(EventName.INIT_COMPLETE,object :Function<Any,Any>{
            override fun function(vararg data: Any?): Any? {
                // When the app reports that start-up is complete, Utils re-checks which downloads
                // should start automatically.
                Utils.checkAutoDownload()
                return null
            }

        })
        ObservableManager.getInstance().registerObserver(EventName.SEND_TO_ACTIVITY, object : Function<Any, Any> {
            override fun function(vararg data: Any?): Any? {
                val type = data[0] as String
                if (type == "delete"){
                    val downList = DataModelManager.getInstance().downlistForAdapter
                    var i = 0
                    // Rows are checked against the current downlistForAdapter, and type 3 rows no
                    // longer in that list are dropped. Removing at index i shifts the next row
                    // into i, so i only advances past a row that stays.
                    while (i < adapter.itemCount){
                        val downloadItem = adapter.getItemByPosition(i)
                        if (downList.indexOf(downloadItem) == -1){
                            // Only rows of type 3 are dropped; rows of other types stay even when
                            // absent from the list. Example: rows [A(3, gone), B(3, gone), C] with
                            // i=0 remove A, then B moves to 0 and is removed, then C at 0 stays
                            // and i becomes 1, ending the loop.
                            if (downloadItem.type == 3){
                                adapter.removeItem(downloadItem)
                                continue
                            }
                        }
                        i++
                    }
                }else if (type == "close-activity"){
                    val message = data[1] as Int
                    // Message PLAYLIST_FOR_DOWNLOAD makes every visible row rebind, runs the same
                    // pruning as the "delete" branch, and then re-sends "delete" on the same event.
                    // That means this observer runs the pruning a second time.
                    if (message == Constans.PLAYLIST_FOR_DOWNLOAD){
                        // Payload 100 asks the adapter for a partial rebind of every row rather
                        // than a full one.
                        adapter.notifyItemRangeChanged(0,adapter.itemCount,100)

                        val downList = DataModelManager.getInstance().downlistForAdapter
                        var i = 0
                        while (i < adapter.itemCount){
                            val downloadItem = adapter.getItemByPosition(i)
                            if (downList.indexOf(downloadItem) == -1){
                                if (downloadItem.type == 3){
                                    adapter.removeItem(downloadItem)
                                    continue
                                }
                            }
                            i++
                        }

                        // The re-sent "delete" also reaches every other observer registered for
                        // SEND_TO_ACTIVITY, not only this fragment.
                        ObservableManager.getInstance().notify(EventName.SEND_TO_ACTIVITY,"delete")
                    }
                }
                return null
            }

        })
        // Downloads are halted at view creation and Utils then restarts those that qualify for
        // automatic download, while downloadStatus keeps its initial true.
        TinyDownloadManager.getInstance().stopAllDownload()
        Utils.checkAutoDownload()
    }
    /**
     * Formats the adapter's selected count into the R.string.selected template and shows it in
     * text_selected.
     */
    private fun showSelectText(){
        val textView = currentView.findViewById<TextView>(R.id.text_selected)
        textView.text = getString(R.string.selected,adapter.getSelectCount().toString())
    }
    /**
     * Stores the flag and passes it to the adapter, which shows or hides the row checkboxes; the
     * top bar status is not changed here.
     */
    fun showSelectView(show:Boolean){
        selectView = show
        val adapter = recyclerView.adapter as VideoRecyclerViewAdapter
        adapter.showSelectView(selectView)
    }
    private val spinnerItemSelect = object : AdapterView.OnItemSelectedListener{
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Reads the current values of both spinners, not the one that fired, so the log always
            // shows the full type and sort pair.
            val position1 = typeSpinner.selectedItem.toString()
            val position2 = sortSpinner.selectedItem.toString()
            Utils.printMessage("$position1|$position2")
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {

        }

    }
    private val videoViewAdapterCallback:VideoViewAdapterCallback = object :VideoViewAdapterCallback{
        override fun onListItemTap(item: DataModel,holder: RecyclerView.ViewHolder) {
            // In delete status a tap is ignored so selecting rows never opens an item.
            if (fileTopBarLayout.currentStatus == FileTopBarLayout.TopBarStatus.DELETE){
                return
            }
            // 点击事件
            mListener.onItemFragmentInteraction(item)
        }
        override fun onListLongItemTap(item: DataModel,holder: RecyclerView.ViewHolder) {
            // A long press switches the top bar to delete status, calls Utils.vibrator with 100
            // and shows the checkboxes, which enters select mode in one step.
            fileTopBarLayout.currentStatus = FileTopBarLayout.TopBarStatus.DELETE
            Utils.vibrator(100)
            showSelectView(true)
        }

        override fun checkBoxChangeSelected(selected: Boolean) {
            showSelectText()
        }

        // After a row deletes its file from its menu, the download button and the empty state are
        // recomputed from the new row count.
        override fun deleteFileByMenu(dataModel: DataModel) {
            checkDownloadButtonShow()
        }

    }
    /**
     * Returns true when the top bar consumed the back press, so the caller should not handle it
     * further; false otherwise.
     */
    fun backPressed():Boolean{
        if (fileTopBarLayout.backPressed()){
            return true
        }
        return false
    }
    /**
     * Replaces slashes and backslashes with underscores so the title cannot add path parts, e.g.
     * "a/b\c" becomes "a_b_c"; a null title yields "null".
     */
    private fun fileNameOf(title: String?): String {
        return title.toString().replace('/', '_').replace('\\', '_')
    }
    /**
     * The two views are complementary: with 3 rows the button is visible and the empty state gone;
     * with 0 rows the button turns invisible, still taking space, and the empty state shows.
     */
    fun checkDownloadButtonShow(){
        downloadButtonLayout.visibility = if (adapter.getCount() > 0) View.VISIBLE else View.INVISIBLE
        downloadEmptyStatus.visibility = if (adapter.getCount() > 0) View.GONE else View.VISIBLE
    }
    /**
     * Receives DOWNLOAD_DATA as (step name, JSON message, DownloadItem); a different shape throws
     * ClassCastException before the try. Fields read before a post are caught by the outer catch,
     * but posted blocks run later outside it, so those that read JSON have their own try. It
     * always returns an empty string.
     */
    override fun function(vararg data: Any?): Any {

        val function = data[0] as String
        val msgObject = data[1] as JSONObject
        val downloadItem = data[2] as DownloadItem
        try {
            when(function){
                "sniff" ->{
                    // A ret_code of "0" is treated as success here, as in "param" and "finished";
                    // any other code skips the update entirely.
                    if (msgObject.getString("ret_code") == "0"){
                        handler.post {
                            downloadItem.fromJson(msgObject as JSONObject)
                            val position = adapter.getItemPosition(downloadItem as DataModel)
                            if (position >= 0 && !downloadItem.isInPlayList){
                                // The row's model is replaced and rebound with payload 101;
                                // playlist members have no row, so only the saved list changes for
                                // them.
                                adapter.setItemByPostion(position,downloadItem as DataModel)
                                adapter.notifyItemChanged(position,101)
                            }
                            Utils.saveDownListToLocal()
                        }
                    }

                }
                "playlist" ->{

                }
                "sleep" ->{

                }
                "start" ->{
                    // 更新列表
                    val isPlaylist = msgObject.getBoolean("playlist")
                    // isPlaylist is read before posting, so a missing "playlist" key throws to the
                    // outer catch and nothing is posted.
                    handler.post {
                        downloadItem.showCheckBox = selectView
                        val position = adapter.getItemPosition(downloadItem as DataModel)
                        // The item is filled from JSON and added only when it has no row yet and
                        // the message is not for a playlist; the analytics log, "downstart"
                        // broadcast and save below run for every start.
                        if (position == -1 && !isPlaylist){
                            downloadItem.fromJson(msgObject as JSONObject)
                            // 将下载项添加到downList里
                            if (downloadItem.isInPlayList){
                                val playlistItem = DataModelManager.getInstance().getDownloadListById(downloadItem.playlistId)
                                var position = adapter.getItemPosition(playlistItem as DataModel)

                                if (position== -1){
                                    position = adapter.addItem(playlistItem as DataModel)
                                }
                                recyclerView.post {
                                    adapter.notifyItemChanged(position,100)
                                }
                            }else{
                                // A standalone item gets its own row appended; a playlist member
                                // instead ensures its playlist row exists and refreshes it.
                                adapter.addItem(downloadItem as DataModel)
                            }
                            Utils.printMessage("创建下载项：",msgObject.toString())
                        }
                        GoogleAnalyticsManager.getInstance().logDownStart(downloadItem.getUrl())
                        ObservableManager.getInstance().notify(EventName.SEND_TO_ACTIVITY, "downstart")
                        Utils.saveDownListToLocal()

                    }
                }
                "param" ->{
                    // For a playlist message only the list is saved; otherwise the item is
                    // refilled from JSON and its own row fully rebound, with no payload.
                    val playlist = msgObject.getBoolean("playlist")
                    if (msgObject.getString("ret_code") == "0"){
                        handler.post {
                            if (!playlist){
                                downloadItem.fromJson(msgObject)
                                val position = adapter.getItemPosition(downloadItem)
                                if (!downloadItem.isInPlayList){
                                    if (position >= 0){
                                        adapter.notifyItemChanged(position)
                                    }
                                }
                            }
                            Utils.saveDownListToLocal()

                        }
                    }
                }
                "downloading" ->{
                    handler.post {
                        try {
                            // "eta" is read but not used, though a missing key still throws and
                            // skips the whole update. Example: progress "0.256" and speed
                            // "1.2MB/s" give status "25.6% 1.2MB/s" and percent 25, since toInt
                            // truncates 25.6.
                            val progress = msgObject.getString("progress")
                            val speed = msgObject.getString("speed")
                            val fileSize = msgObject.getString("filesize")
                            msgObject.getString("eta")
                            val percent = progress.toFloat()

                            val status = java.lang.String.format("%.1f", percent * 100).toString() + "% "+speed
                            downloadItem.setFileStatus(status)
                            downloadItem.setSize(fileSize)
                            downloadItem.setPercent((percent*100).toInt())
                            downloadItem.setSpeedString(speed)
                            val position = adapter.getItemPosition(downloadItem as DataModel)
                            if (position >=0){
                                // A playlist member never updates a row of its own here; its
                                // playlist row is rebound with payload 103 instead, looked up on a
                                // later post.
                                if (!downloadItem.isInPlayList){
                                    adapter.setItemByPostion(position,downloadItem as DataModel)
                                    adapter.notifyItemChanged(position,100)
                                }
                            }
                            if (downloadItem.isInPlayList){
                                recyclerView.post {
                                    val item = DataModelManager.getInstance().getDownloadListById(downloadItem.playlistId)
                                    val index = adapter.getItemPosition(item as DataModel)
                                    adapter.notifyItemChanged(index,103)
                                }
                            }
                            if (Utils.getBinder() != null){
                                val currentTime = System.currentTimeMillis()
                                // Progress is pushed to the binder at most once per 1000 ms per
                                // item; with updateProgressTime 5000, a message at 5600 is skipped
                                // and one at 6000 is sent and resets the time.
                                if (currentTime - downloadItem.updateProgressTime >= 1000){
                                    downloadItem.updateProgressTime = System.currentTimeMillis()
                                    Utils.getBinder().updateProgress(downloadItem)
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                } "converting" ->{
                    handler.post {
                        try {
                            val progress = msgObject.getString("progress")

                            // Example: progress "0.5" gives "Converting 50.0%", and the speed
                            // string becomes "0.5convert".
                            val status = "Converting "+ java.lang.String.format("%.1f", progress.toFloat() * 100).toString() +"%"
                            downloadItem.setFileStatus(status)
                            downloadItem.setSpeedString(progress+"convert")
                            val position = adapter.getItemPosition(downloadItem as DataModel)
                            if (position >=0){
                                if (!downloadItem.isInPlayList){
                                    adapter.setItemByPostion(position,downloadItem as DataModel)
                                    adapter.notifyItemChanged(position,100)
                                }
                            }
                            if (downloadItem.isInPlayList){
                                recyclerView.post {
                                    val item = DataModelManager.getInstance().getDownloadListById(downloadItem.playlistId)
                                    val index = adapter.getItemPosition(item as DataModel)
                                    adapter.notifyItemChanged(index,103)
                                }
                            }
                            if (Utils.getBinder() != null){
                                val currentTime = System.currentTimeMillis()
                                if (currentTime - downloadItem.updateProgressTime >= 1000){
                                    downloadItem.updateProgressTime = System.currentTimeMillis()
                                    Utils.getBinder().updateProgress(downloadItem)
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }
                "converted" ->{
                    handler.post {

                    }
                }"finished" ->{
                    // Handles the end of a download: set the status, move the file on success or
                    // report the error on failure, then update or remove rows, notify observers
                    // and stop the binder's download.
                    handler.post {
                        try {
                            val ret_code = msgObject.getString("ret_code")
                            val isSuccess = ret_code.equals("0")
                            GoogleAnalyticsManager.getInstance().logDownEnd(downloadItem.getUrl(),isSuccess)
                            downloadItem.setFileStatus(getString(if (isSuccess) R.string.complete else R.string.fail))
                            downloadItem.setSpeedString("0KB/s")
                            downloadItem.setDownload(false)
                            if (isSuccess){
                                val ext = msgObject.getString("filetype")
                                val filepath = msgObject.getString("filepath")
                                val filesize = msgObject.getString("filesize")
                                val music_quality = msgObject.getString("quality")
                                val video_resolution = msgObject.getString("resolution")

                                downloadItem.setExt(ext)
                                downloadItem.setSize(filesize)
                                downloadItem.setIsnew(true)

                                // On success the "complete" text is immediately replaced by the
                                // quality for music or the resolution for video, which is what the
                                // row then shows.
                                if (downloadItem.isMusic()){
                                    downloadItem.setFileStatus(music_quality)
                                }else{
                                    downloadItem.setFileStatus(video_resolution)
                                }

                                // 处理目标地址，避免与已有文件重名

                                val sourceFile = File(filepath)
                                var extName = FileManager.getInstance().getFileNameExtension(sourceFile)
                                var outputFileName = fileNameOf(downloadItem.getTitle())+"."+extName


                                // Target is the "video" or "music" download folder, then "/", the
                                // cleaned title, "." and the extension of the downloaded file.
                                var targetFilePath = Utils.getDownloadLocation(if (downloadItem.isVideo()) "video" else "music").absolutePath + "/"+ outputFileName
                                // 测试是否文件名有效
                                val file = File(targetFilePath)
                                // This probe tests whether the title makes a usable file name by
                                // creating the file and deleting it again; an existing file of that
                                // name is kept. If that fails it tries the encoded title, and after
                                // that a name built from the time and a random number from 0 to 9999.
                                try {
                                    if (file.createNewFile()) file.delete()
                                }catch (e:Exception){
                                    outputFileName=Utils.encoding(fileNameOf(downloadItem.getTitle()))+"."+extName
                                    targetFilePath = Utils.getDownloadLocation(if (downloadItem.isVideo()) "video" else "music").absolutePath + "/"+ outputFileName
                                    val file2 = File(targetFilePath)
                                    try {
                                        if (file2.createNewFile()) file2.delete()
                                    }catch (e:Exception){
                                        outputFileName = "Unitube_"+System.currentTimeMillis()+"_"+(Math.random() * 10000).toInt()+"."+extName
                                        targetFilePath = Utils.getDownloadLocation(if (downloadItem.isVideo()) "video" else "music").absolutePath + "/"+outputFileName
                                    }

                                }

                                // A playlist member goes into its playlist's folder and list when
                                // Utils finds the playlist; an item without a playlist id is added
                                // to the general file list.
                                if (downloadItem.playlistId != ""){
                                    // 获取到播放列表
                                    val playlist = Utils.getPlaylistById(downloadItem.playlistId)
                                    if (playlist != null){
                                        targetFilePath = playlist.getFilePath()+"/"+outputFileName
                                        playlist.addDownItem(downloadItem)

                                    }
                                }else{
                                    Utils.addToFileList(downloadItem)
                                }
                                // The path returned by checkFilePathAvailable is the one copied to
                                // and stored on the item.
                                targetFilePath = Utils.checkFilePathAvailable(targetFilePath)
                                Utils.copyFile(filepath,targetFilePath)
                                downloadItem.setFilepath(targetFilePath)
                                Utils.savePlaylistToLocal()
                                Utils.saveFileListToLocal()
                                // 删除原始路径的文件
                                DeleteFileTask().execute(*arrayOf(sourceFile))
                                ObservableManager.getInstance().notify(EventName.SEND_TO_ACTIVITY, "download-finish", downloadItem)
                                ObservableManager.getInstance().notify(EventName.FILES_FRAGMENT, "download-finish", downloadItem)
                                Utils.printMessage("下载完毕：",downloadItem.toJson())

                            }else{
                                // 下载失败了,需要跟新列表
                                val exception = msgObject.getString("exception")
                                Utils.showToast(getString(R.string.opps_error))
                                UmengSDK.download(downloadItem.title,downloadItem.url,exception);
                            }
                            // The position is looked up again here because the success branch
                            // above does not touch the adapter.
                            val position = adapter.getItemPosition(downloadItem as DataModel)
                            if (position >= 0){
                                adapter.setItemByPostion(position,downloadItem as DataModel)
                            }
                            TinyDownloadManager.getInstance().clearDownloadProcess(downloadItem)
                            if (isSuccess){
                                Utils.removeFromDownloadList(downloadItem)
                                Utils.saveDownListToLocal()
                                if (downloadItem.isInPlayList){
                                    val downList = DataModelManager.getInstance().getDownloadItemByListId(downloadItem.playlistId)
                                    val playlistItem = DataModelManager.getInstance().getDownloadListById(downloadItem.playlistId)
                                    // The playlist row goes away once no items of that playlist
                                    // remain in the download list; otherwise it is rebound with
                                    // payload 101 to show the smaller count.
                                    if (downList.size <= 0){
                                        adapter.removeItem(playlistItem as DataModel)
                                    }else{
                                        val position = adapter.getItemPosition(playlistItem as DataModel)
                                        adapter.notifyItemChanged(position, 101)
                                    }
                                }else{
                                    adapter.removeItem(downloadItem as DataModel)
                                }

                            }else{
                                // A failed item keeps its row, rebound with payload 100 to show
                                // the "fail" status.
                                adapter.notifyItemChanged(position,100)
                            }

                            ObservableManager.getInstance().notify(EventName.SEND_TO_ACTIVITY, "downend", downloadItem)
                            if (Utils.getBinder() != null){
                                Utils.getBinder().stopDownload(downloadItem)
                            }
                            // When no download is left running, the top bar returns to normal
                            // status and select mode ends, since those rows may be gone.
                            if (TinyDownloadManager.getInstance().getCurrentDownloadNumber() <= 0){
                                // 重置状态
                                fileTopBarLayout.currentStatus = FileTopBarLayout.TopBarStatus.NORMAL
                                showSelectView(false)
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        // Outside the inner try, so the button and empty state are recomputed even
                        // if a JSON field was missing.
                        checkDownloadButtonShow()
                    }
                }

                "initLib" ->{
                    // Both fields are read before posting, so a missing key throws to the outer
                    // catch and nothing is posted; the integer progress is used directly as the
                    // percent.
                    val filestatus = msgObject.getString("filestatus")
                    val progress = msgObject.getInt("progress")
                    handler.post {
                        downloadItem.setFileStatus(filestatus)
                        downloadItem.setPercent(progress)
                        val position = adapter.getItemPosition(downloadItem as DataModel)
                        if (position >= 0){
                            if (!downloadItem.isInPlayList){
                                adapter.setItemByPostion(position,downloadItem as DataModel)
                                adapter.notifyItemChanged(position,100)
                            }
                        }
                    }

                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * The host context must implement OnListFragmentInteractionListener; any other host makes
     * attaching throw a RuntimeException naming the context.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnListFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener")
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getInt returns 0 when the bundle lacks the key, so a bundle without it sets the count to
        // 0 rather than 1.
        if (arguments != null) {
            mColumnCount = arguments?.getInt(ARG_COLUMN_COUNT)!!
        }
    }

    /**
     * currentView must be assigned before initView, which reads it for every view it binds.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_item_list, container, false)
        currentView = view
        initView()
        return view
    }
    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Implemented by the host activity to open an item when a row is tapped outside delete mode.
     */
    interface OnListFragmentInteractionListener {
        fun onItemFragmentInteraction(item: DataModel)
    }

    companion object {

        private const val ARG_COLUMN_COUNT = "column-count"

        /**
         * Stores the column count in the arguments bundle so onCreate can read it back, including
         * after the fragment is recreated.
         */
        @JvmStatic
        fun newInstance(columnCount: Int): DownloadFragment {
            val fragment = DownloadFragment()
            val args = Bundle()
            args.putInt(ARG_COLUMN_COUNT, columnCount)
            fragment.arguments = args
            return fragment
        }
    }
}
