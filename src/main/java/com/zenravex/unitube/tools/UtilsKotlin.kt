/*
 * Keeps URL history as one comma-joined string under the recent_searches_urls setting. Each change
 * reads the string through getHistoryUrls, edits a copy of the list and writes the whole string
 * back.
 */
package com.zenravex.unitube.tools

object UtilsKotlin {

    /**
     * 添加url
     */
    fun addUrlToHistory(url: String) {
        val historyUrls = getHistoryUrls()
        var urls: MutableList<String> = historyUrls.toMutableList()
        var isexit = false
        historyUrls.forEach {
            if (it == url) {
                isexit = true
            }
        }
        if (isexit == false) {
            // New URLs go to the front, so the list runs newest first. A repeated URL leaves the
            // order unchanged.
            urls.add(0, url)
        }
        // For example, 50 stored URLs plus a new one make 51 entries, and subList keeps the first
        // 50, dropping the oldest.
        val restUrls = if (urls.size >= 50) {
            urls.subList(0, 50)
        } else {
            urls
        }
        Utils.saveUserSettings("recent_searches_urls", restUrls.joinToString(","))
    }

    /**
     * 删除全部
     */
    fun deleteAllHistoryUrl() {
        Utils.saveUserSettings("recent_searches_urls", emptyList<String>().joinToString(","))
    }

    /**
     * 删除单条记录
     */
    fun deleteHistoryUrl(url: String) {
        val urls = getHistoryUrls().toMutableList()
        // remove drops only the first matching entry and does nothing if the URL is absent.
        urls.remove(url)
        Utils.saveUserSettings("recent_searches_urls", urls.joinToString(","))
    }

    /**
     * 获取链接历史
     */
    fun getHistoryUrls(): List<String> {
        var urlString = Utils.getUsetSettings("recent_searches_urls")
        // Checked first because splitting empty text would give a list holding one blank entry.
        if (urlString.isEmpty()) {
            return emptyList()
        }
        return urlString.split(",")
    }

}
