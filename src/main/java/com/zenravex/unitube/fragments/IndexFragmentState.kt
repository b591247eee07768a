/*
 * Holds two states, NORMAL and HISTORY, as a plain enum with no behavior attached.
 */
package com.zenravex.unitube.fragments

enum class IndexFragmentState {
    NORMAL,
    HISTORY
}
