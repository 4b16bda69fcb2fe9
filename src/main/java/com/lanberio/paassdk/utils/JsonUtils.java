package com.lanberio.paassdk.utils;

import com.google.gson.Gson;

/**
 * Gson helpers.
 */
public class JsonUtils {

    private static final Gson gson = new Gson();

    /**
     * Null for null input or JSON that does not fit cls.
     */
    public static <T> T GsonToBean(String json, Class<T> cls) {
        if (json == null || cls == null) {
            return null;
        }
        try {
            return gson.fromJson(json, cls);
        } catch (Exception e) {
            // JsonSyntaxException, JsonIOException and friends
            return null;
        }
    }
}
