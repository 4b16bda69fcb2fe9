/*
 * Part of the plain stand-ins for the maker's native engines (see ShadowDbyEngineImpl and
 * ShadowDbyPlaybackEngineImpl): reaches the engines' Java bridge objects and their (mostly private,
 * some static) methods by reflection, as the native engines do through JNI.
 */
package com.lanberio.stubs;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Jni {
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();

    /** The value of an instance field of owner, or null. */
    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            return null;
        }
    }

    /** Calls the method of that name on target; null when target is null or the call fails. */
    static Object call(Object target, String name, Object... args) {
        if (target == null) {
            return null;
        }
        try {
            String key = target.getClass().getName() + "#" + name;
            Method m = METHODS.get(key);
            if (m == null) {
                for (Method c : target.getClass().getDeclaredMethods()) {
                    if (c.getName().equals(name)) {
                        m = c;
                        break;
                    }
                }
                if (m == null) {
                    return null;
                }
                m.setAccessible(true);
                METHODS.put(key, m);
            }
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            e.getCause().printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
