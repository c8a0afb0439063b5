package com.calnelor.general.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the maker's utility library (not served by any registry): properties files and
 * resources from the classpath.
 */
public final class PropsUtil {

    private PropsUtil() {
    }

    public static Properties get(String name) {
        return get(name, false);
    }

    /**
     * Loads the classpath file as UTF-8; a missing file gives empty properties when ignoreIfMissing,
     * else an exception.
     */
    public static Properties get(String name, boolean ignoreIfMissing) {
        Properties properties = new Properties();
        InputStream in = getResourceAsStream(name);
        if (null == in) {
            if (ignoreIfMissing) {
                return properties;
            }
            throw new IllegalArgumentException("properties not found on classpath: " + name);
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    public static InputStream getResourceAsStream(String name) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (null == loader) {
            loader = PropsUtil.class.getClassLoader();
        }
        return loader.getResourceAsStream(name);
    }
}
