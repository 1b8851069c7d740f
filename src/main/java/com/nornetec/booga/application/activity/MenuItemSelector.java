package com.nornetec.booga.application.activity;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Handles an options menu selection; returns true when the item was handled.
 */
public interface MenuItemSelector {

    boolean handleMenuItemSelection(MenuItem menuItem, Activity activity);
}
