/*
 * Callback for a dialog's confirm tap, which carries a string, and its cancel tap.
 */
package com.zenravex.unitube.interfaces;

public interface DialogTapInterface{
    void okTap(String str);
    void cancelTap();
}
