/*
 * Shows URL strings as RecyclerView rows, each labelled with the copied-link text, and reports
 * taps to a UrlHistoryAdapterListener. The list starts empty. setData swaps it in and redraws
 * every row, and onBindViewHolder hands each string to a HistoryViewHolder. The holder sends a row
 * tap to textUrlTap and an edit-icon tap to editUrlTap, and those are the only two callbacks used
 * here.
 */
package com.zenravex.unitube.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenravex.unitube.R
import com.zenravex.unitube.tools.Utils

class CopyUrlHistoryAdapter(private val listener: UrlHistoryAdapterListener) : RecyclerView.Adapter<CopyUrlHistoryAdapter.HistoryViewHolder>() {

    private var historyList: List<String> = listOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.copy_url_history,
            parent,
            false
        )
        return HistoryViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        val isEndItem = position >= itemCount - 1
        val url = historyList[position]
        holder.bind(url, isEndItem)
    }

    override fun getItemCount(): Int {
        return historyList.size
    }

    /**
     * Keeps the caller's list itself, not a copy, and notifyDataSetChanged rebinds all rows, so
     * later changes to that list show only after another setData call.
     */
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

        fun bind(url: String, isEndItem: Boolean = false) {
            // For a url of abc, the row reads the copied_link string followed by ": abc".
            textView.text = Utils.getApplication().getString(R.string.copied_link) + ": " + url
            linearLayout.setOnClickListener {
                listener.textUrlTap(url)
            }

            iconEdit.setOnClickListener {
                listener.editUrlTap(url)
            }
        }
    }
}
