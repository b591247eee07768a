package com.zenravex.unitube.tools

/**
 * 是否需要输入链接页面
 */
enum class WebMenuType {
    /**
     * Only value; WEB-style pages have no entry here.
     */
    HOME // 需要输入链接页面
}
