/*
 * Holds fixed web addresses. The upgrade address can be replaced by the unitube.upgradeUrl system
 * property, which is read again on every access.
 */
package com.zenravex.unitube.tools

object UrlConfig {

    val guideUrl = "https://www.product.example/guide/how-to-download-videos-on-android/"

    // 更新检查地址
    val upgradeUrl: String get() = System.getProperty("unitube.upgradeUrl", "https://dl.product.example/upgrade.json")
}
