/*
 * Says which top icon was tapped when NewIconsFragment reports the tap to its host listener.
 */
package com.zenravex.unitube.fragments

enum class MenuType{
    MENU,
    BUY,
    SETTING,
    HELP,
    REGISTER
}
