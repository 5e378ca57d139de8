/*
 * Builds each request's common-context map from a commit flag and three page strings.
 */
package com.jalnelix.android.lib.protocol.thor;

import java.util.Map;

/**
 * The common context sent with every Thor request.
 */
public interface ThorContext {
    Map<String, Object> create(boolean hasUserCommit, String pageName, String pageExtra, String extra);
}
