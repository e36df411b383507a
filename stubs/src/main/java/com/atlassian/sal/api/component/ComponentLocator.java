// Stand-in for the host's API: finds the host's services; the start fills it.
package com.atlassian.sal.api.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ComponentLocator {
    private static final Map<Class<?>, Object> COMPONENTS = new ConcurrentHashMap<>();

    public static <T> void register(Class<T> type, T component) {
        COMPONENTS.put(type, component);
    }

    public static <T> T getComponent(Class<T> type) {
        return type.cast(COMPONENTS.get(type));
    }
}
