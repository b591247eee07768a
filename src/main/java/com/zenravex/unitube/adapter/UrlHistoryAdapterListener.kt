/*
 * Callbacks the history adapters raise for row taps, long presses, deletes and edits.
 */
package com.zenravex.unitube.adapter

import android.view.View

interface UrlHistoryAdapterListener {
    fun textUrlTap(url: String)
    fun textUrlLongTap(url: String, position: Int, view: View)
    fun deleteUrl(url: String, position: Int, view: View)
    fun editUrlTap(url: String)
}
