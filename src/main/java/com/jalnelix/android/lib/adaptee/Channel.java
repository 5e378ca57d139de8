/*
 * Lets the app supply its channel and build name, each read for a given Context.
 */
package com.jalnelix.android.lib.adaptee;

import android.content.Context;

/**
 * The app's distribution channel and build name.
 */
public interface Channel {
    String channel(Context context);

    String build(Context context);
}
