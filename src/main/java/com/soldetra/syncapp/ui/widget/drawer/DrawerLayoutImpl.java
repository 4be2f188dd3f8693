/*
 * Single callback passing untyped insets and a status-bar-background flag.
 */
package com.soldetra.syncapp.ui.widget.drawer;

interface DrawerLayoutImpl {
    public void setChildInsets(Object insets, boolean drawStatusBarBackground);
}
