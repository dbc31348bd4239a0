package com.talvavo.apps.ui.tablet;

/**
 * The tablet activity enabled with the other tablet panes (EnableDisable); it shows the master and
 * detail panes of MultiPaneActivity.
 */
public class MapMultiPaneActivity extends MultiPaneActivity {
}
