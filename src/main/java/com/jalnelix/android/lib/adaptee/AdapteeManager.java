/*
 * Holds the adaptees Thor reads through ThorManager. Login, Locate and Monitor start null and are
 * set by the app after construction. The JSON converter is fixed at construction from the
 * configuration's json value. getChannel always gives null.
 */
package com.jalnelix.android.lib.adaptee;

import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Type;

/**
 * Holds the adaptees the app hands to the Thor library.
 */
public class AdapteeManager {
    private Login login;
    private Locate locate;
    private Monitor monitor;
    private final JSONConverter jsonConverter;

    /**
     * json 1 selects the fastjson converter; any other value leaves none.
     */
    public AdapteeManager(int json) {
        // Example: json 1 gives a FastJsonConverter; 0 or 2 leaves getJsonConverter() returning
        // null for the life of this object.
        jsonConverter = json == 1 ? new FastJsonConverter() : null;
    }

    public Login getLogin() {
        return login;
    }

    public void setLogin(Login login) {
        this.login = login;
    }

    public Locate getLocate() {
        return locate;
    }

    public void setLocate(Locate locate) {
        this.locate = locate;
    }

    public Monitor getMonitor() {
        return monitor;
    }

    public void setMonitor(Monitor monitor) {
        this.monitor = monitor;
    }

    /**
     * The app sets no Channel adaptee, so the context's channel and build stay empty.
     */
    public Channel getChannel() {
        return null;
    }

    public JSONConverter getJsonConverter() {
        return jsonConverter;
    }

    /**
     * Parses with fastjson and turns every parse failure into null instead of an exception.
     */
    private static class FastJsonConverter implements JSONConverter {
        @Override
        public Pair<?, ?> getString(String json, String key1, String key2) {
            try {
                JSONObject object = JSON.parseObject(json);
                // Guards a null parse result so the Pair is never built from a null object.
                if (object == null) return null;
                // Values come back as parsed, so a nested object stays a JSONObject and a missing
                // key gives null in that slot.
                return new Pair<>(object.get(key1), object.get(key2));
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public Object parseToObject(Type type, String json) {
            // A String type short-circuits, so the raw text is returned even when it is not valid
            // JSON.
            if (type == String.class) return json;
            try {
                return JSON.parseObject(json, type);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
