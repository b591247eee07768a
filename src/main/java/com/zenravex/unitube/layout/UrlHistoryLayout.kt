/*
 * Shows two lists: recent URLs read from user settings through UtilsKotlin, and a single entry
 * taken from the clipboard. init inflates the layout, wires an adapter to each list and fills the
 * history list. Taps in either list go to the listener set by setOnUrlHistoryLayoutListener. Only
 * taps on history rows are also saved to history. Deletes rewrite the setting and then rebuild the
 * list through updateRecentUrls. The paste section is filled only when a caller runs
 * checkClipboard.
 */
package com.zenravex.unitube.layout

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenravex.unitube.R
import com.zenravex.unitube.adapter.CopyUrlHistoryAdapter
import com.zenravex.unitube.adapter.UrlHistoryAdapter
import com.zenravex.unitube.adapter.UrlHistoryAdapterListener
import com.zenravex.unitube.tools.Tools
import com.zenravex.unitube.tools.Utils
import com.zenravex.unitube.tools.UtilsKotlin

/**
 * url 历史和粘贴板的视图
 */
class UrlHistoryLayout : LinearLayout {


    /**
     * Both constructors run init, so the child views and adapters exist whichever path inflates
     * this view.
     */
    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    private lateinit var pasteLayout: LinearLayout // 粘贴板布局
    private lateinit var recentLayout: LinearLayout // 历史布局
    private lateinit var recyclerView: RecyclerView
    private lateinit var pasteRecyclerView: RecyclerView
    /**
     * Stays null until setOnUrlHistoryLayoutListener runs, so earlier taps are only printed,
     * although history taps are still saved.
     */
    private var listener: UrlHistoryLayoutListener? = null

    private fun init(context: Context) {
        val inflater = LayoutInflater.from(context)
        // attachToRoot is true, so the inflated children sit inside this LinearLayout and the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.url_history_layout, this, true)

        recyclerView = findViewById(R.id.url_recyclerView)
        pasteRecyclerView = findViewById(R.id.copy_url_recyclerView)
        recentLayout = findViewById(R.id.recent_layout)
        pasteLayout = findViewById(R.id.paste_layout)
        val deleteButton = this.findViewById<ImageView>(R.id.icon_delete)
        deleteButton.setOnClickListener {
            // Clears the stored history first, so the refresh that follows reads an empty setting
            // and hides the recent section.
            UtilsKotlin.deleteAllHistoryUrl()
            updateRecentUrls()
        }

        val urlHistoryAdapter = UrlHistoryAdapter(object: UrlHistoryAdapterListener {

            override fun textUrlTap(url: String) {
                println("textUrlTap：$url")
                // The URL is saved before the listener is told, so it is recorded even with no
                // listener. A URL already in history keeps its old position.
                UtilsKotlin.addUrlToHistory(url)
                listener?.textUrlTap(url)
            }

            override fun editUrlTap(url: String) {
                println("editUrlTap：$url")
                listener?.texturlEdit(url)
            }

            override fun textUrlLongTap(url: String, position: Int, view: View) {

            }

            override fun deleteUrl(url: String, position: Int, view: View) {
                // The setting is edited and the whole list is rebuilt from it, instead of removing
                // a single adapter row.
                UtilsKotlin.deleteHistoryUrl(url)
                updateRecentUrls()

            }

        })
        val urlCopyHistoryAdapter = CopyUrlHistoryAdapter(object: UrlHistoryAdapterListener {

            override fun textUrlTap(url: String) {
                println("copy textUrlTap：$url")
                listener?.textUrlTap(url)
            }

            override fun editUrlTap(url: String) {
                println("copy editUrlTap：$url")
                listener?.texturlEdit(url)
            }

            override fun textUrlLongTap(url: String, position: Int, view: View) {

            }

            override fun deleteUrl(url: String, position: Int, view: View) {
                // A delete on the clipboard row only prints and removes nothing.
                println("删除$url, $position")
            }

        })

        // Both lists are built with Tools.activity rather than this view's own context.
        recyclerView.layoutManager = LinearLayoutManager(Tools.activity)
        recyclerView.adapter = urlHistoryAdapter

        pasteRecyclerView.layoutManager = LinearLayoutManager(Tools.activity)
        pasteRecyclerView.adapter = urlCopyHistoryAdapter

        // Fills the history list once at creation, with no search filter.
        updateRecentUrls()
    }

    /**
     * 检擦剪切板是否有链接
     */
    fun checkClipboard() {
        Utils.getClipboardContent(Tools.activity) { result ->
            val url = result[0] as String
            // Empty clipboard text leaves the previous row in the adapter, but the next line hides
            // the section.
            if (url.isNotEmpty()) {
                (pasteRecyclerView.adapter as CopyUrlHistoryAdapter).setData(listOf(url))
            }
            pasteLayout.visibility = if (url.isNotEmpty()) View.VISIBLE else View.GONE
            null
        }

    }

    /**
     * 设置监听
     */
    fun setOnUrlHistoryLayoutListener(layoutListener: UrlHistoryLayoutListener) {
        listener = layoutListener
    }

    /**
     * 搜索关键字
     */
    fun updateRecentUrls(search: String = "") {
        val urls = UtilsKotlin.getHistoryUrls()
        val filteredUrls = mutableListOf<String>()
        // Keeps each URL that holds the search text as a case-sensitive substring, in stored
        // order. For example, "abc" keeps "xabcx" but drops "xABCx".
        urls.forEach { url ->
            if (url.indexOf(search) != -1) {
                filteredUrls.add(url)
            }
        }
        (recyclerView.adapter as UrlHistoryAdapter).setData(filteredUrls)

        // Visibility follows the unfiltered list, so a search with no matches still shows an empty
        // section while any history exists.
        recentLayout.visibility = if (urls.size > 0) View.VISIBLE else View.GONE
    }


    interface UrlHistoryLayoutListener {
        fun textUrlTap(url: String)
        fun texturlEdit(url: String)
    }

}
