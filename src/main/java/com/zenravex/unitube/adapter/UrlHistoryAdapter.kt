/*
 * Lists past URL strings in a RecyclerView and forwards row actions to a
 * UrlHistoryAdapterListener. setData replaces the list and redraws all rows. onBindViewHolder then
 * gives each HistoryViewHolder its string, its index and whether it is last. A row tap goes to
 * textUrlTap and the edit icon to editUrlTap. A long press calls textUrlLongTap and then opens a
 * one-entry popup whose delete entry calls deleteUrl.
 */
package com.zenravex.unitube.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lxj.xpopup.XPopup
import com.zenravex.unitube.R
import com.zenravex.unitube.tools.Utils

class UrlHistoryAdapter(private val listener: UrlHistoryAdapterListener) : RecyclerView.Adapter<UrlHistoryAdapter.HistoryViewHolder>() {

    private var historyList: List<String> = listOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.url_history,
            parent,
            false
        )
        return HistoryViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        // With 3 items, only position 2 passes 2 >= 2, so only the last row counts as the end
        // item; an empty list binds nothing.
        val isEndItem = position >= itemCount - 1
        val url = historyList[position]
        holder.bind(url, isEndItem, position)
    }

    override fun getItemCount(): Int {
        return historyList.size
    }

    fun setData(newHistoryList: List<String>) {
        historyList = newHistoryList
        notifyDataSetChanged()
    }

    class HistoryViewHolder(itemView: View, private val listener: UrlHistoryAdapterListener) : RecyclerView.ViewHolder(itemView) {
        private val textView: TextView = itemView.findViewById(R.id.text_url)
        private val linearLayout = itemView.findViewById<LinearLayout>(R.id.linearLayout)
        val iconHistory = itemView.findViewById<ImageView>(R.id.icon_history)
        val iconEdit = itemView.findViewById<ImageView>(R.id.icon_edit)
        val line = itemView.findViewById<View>(R.id.line)

        /**
         * position is the index at bind time, and it is the value textUrlLongTap and deleteUrl
         * receive.
         */
        fun bind(url: String, isEndItem: Boolean = false, position: Int) {
            textView.text = url
            linearLayout.setOnClickListener {
                listener.textUrlTap(url)}

            // The listener is told first, then the delete menu opens on the history icon;
            // returning true consumes the long press, so no tap follows on release.
            linearLayout.setOnLongClickListener { view ->
                listener.textUrlLongTap(url, position, view)
                showPopupMenu(url, position, iconHistory)
                true
            }

            iconEdit.setOnClickListener {
                listener.editUrlTap(url)
            }

            // Hides the divider under the last row and shows it on every other row; both branches
            // are set because a recycled holder may carry the other state.
            line.visibility = if (isEndItem) View.GONE else View.VISIBLE
        }

        private fun showPopupMenu(url: String, position: Int, view: View) {
            val titleList = listOf(Utils.getApplication().getString(R.string.delete_title))
            // Builds an attach list anchored to the history icon with no shadowed background,
            // where the chosen index selects the action.
            XPopup.Builder(itemView.context)
                .hasShadowBg(false)
                .atView(view)
                .asAttachList(titleList.toTypedArray(), null, { index, text ->
                    when (index) {
                        // Index 0 is the only entry, the delete title, so choosing it passes the
                        // bound url and position to deleteUrl.
                        0 -> {
                            listener.deleteUrl(url, position, view)
                        }
                    }
                }, 0, 0, 3)
                .show()
        }
    }
}
