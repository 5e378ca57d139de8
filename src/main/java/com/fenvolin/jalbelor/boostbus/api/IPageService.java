/*
 * Declares a single query for the activity currently in front.
 */
package com.fenvolin.jalbelor.boostbus.api;

import android.app.Activity;

/**
 * The page service: knows which activity is in front.
 */
public interface IPageService {
    Activity getTopActivity();
}
