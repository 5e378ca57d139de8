package com.jalnelix.android.lib.adaptee;

import android.util.Pair;

import java.lang.reflect.Type;

/**
 * JSON parsing used to read Thor replies.
 */
public interface JSONConverter {
    /**
     * The values of the two keys of a JSON object, as parsed (a nested object stays an object,
     * a string a string); null when the text is no JSON object.
     */
    Pair<?, ?> getString(String json, String key1, String key2);

    /**
     * The text parsed into the type; a String type gets the text itself;
     * null when it cannot be parsed.
     */
    Object parseToObject(Type type, String json);
}
