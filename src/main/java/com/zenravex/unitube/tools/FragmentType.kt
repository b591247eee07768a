package com.zenravex.unitube.tools

/**
 * 首页：输入链接页面
 * 网站：网站页面
 * 下载：资源下载页面
 * 文件：已下载目录
 */
enum class FragmentType {
    /**
     * Enum order gives each type its ordinal; reordering changes those values.
     */
    HOME, //输入链接页面
    WEB,    //网站页面
    DOWNLOAD,   // 资源下载页面
    FILES   // 已下载目录
}
