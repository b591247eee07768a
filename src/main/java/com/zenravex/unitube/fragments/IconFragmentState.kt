/*
 * Names the three screen modes that the currentStatus setter in NewIconsFragment switches its
 * layouts between.
 */
package com.zenravex.unitube.fragments

enum class IconFragmentState{
    NORMAL,
    TOP,
    ICONALL
}
