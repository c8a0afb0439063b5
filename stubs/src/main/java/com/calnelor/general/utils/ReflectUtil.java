package com.calnelor.general.utils;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's utility library (not served by any registry).
 */
public final class ReflectUtil {

    private static final Map<String, Optional<Field>> FIELD_CACHE = new ConcurrentHashMap<>();

    private ReflectUtil() {
    }

    /**
     * The field of that name declared in the class or a superclass, or null; looked up once.
     */
    public static Field getAllDeclareFieldByCache(Class<?> type, String name) {
        return FIELD_CACHE.computeIfAbsent(type.getName() + "#" + name, k -> {
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    return Optional.of(c.getDeclaredField(name));
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
            return Optional.empty();
        }).orElse(null);
    }

    public static <T> T newInstance(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot instantiate " + type.getName(), e);
        }
    }
}
