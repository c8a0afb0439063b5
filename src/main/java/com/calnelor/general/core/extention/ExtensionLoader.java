/*
 * Keeps one loader per @SPI interface. On the first request for the default extension, it reads
 * every matching resource file and maps each extension name to its class. It then builds the named
 * extension once by reflection, autowires it through Spring and caches it. Later calls for that
 * name return the cached instance.
 */
package com.calnelor.general.core.extention;

import com.calnelor.general.core.util.SpringCtxUtil;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Loads the extensions of an @SPI interface from the classpath files
 * META-INF/general/&lt;interface name&gt;, one "name=class" line each; one instance per name.
 */
public final class ExtensionLoader<T> {

    /**
     * Keyed by interface. computeIfAbsent gives concurrent callers one shared loader.
     */
    private static final ConcurrentMap<Class<?>, ExtensionLoader<?>> LOADERS = new ConcurrentHashMap<>();

    private static final LoadingStrategy STRATEGY = new GeneralLoadingStrategy();

    private final Class<T> type;

    /**
     * Holds one instance per extension name. Once a name is built, constructor arguments passed on
     * later calls are ignored.
     */
    private final ConcurrentMap<String, Object> instances = new ConcurrentHashMap<>();

    /**
     * volatile so that the double-checked lazy load in getExtensionClasses publishes the finished
     * map safely.
     */
    private volatile Map<String, Class<?>> classes;

    private ExtensionLoader(Class<T> type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public static <T> ExtensionLoader<T> getExtensionLoader(Class<T> type) {
        // A null type, a class, or an interface without @SPI is rejected.
        if (null == type || !type.isInterface() || !type.isAnnotationPresent(SPI.class)) {
            throw new IllegalArgumentException("Extension type (" + type + ") is not an interface annotated with @SPI");
        }
        return (ExtensionLoader<T>) LOADERS.computeIfAbsent(type, ExtensionLoader::new);
    }

    /**
     * The extension named by the interface's @SPI value, or null when none is registered under it.
     */
    public T getDefaultExtension() {
        // Empty type and argument arrays select the public no-argument constructor.
        return getDefaultExtension(Tuple.of(new Class<?>[0], new Object[0]));
    }

    /**
     * As getDefaultExtension(), built with the given constructor parameter types and arguments.
     */
    @SuppressWarnings("unchecked")
    public T getDefaultExtension(Tuple2<Class[], Object[]> constructorArgs) {
        String name = type.getAnnotation(SPI.class).value();
        Class<?> clazz = getExtensionClasses().get(name);
        if (null == clazz) {
            return null;
        }
        // If createExtension throws, nothing is cached for the name, and the next call tries
        // again.
        return (T) instances.computeIfAbsent(name, n -> createExtension(clazz, constructorArgs));
    }

    private Object createExtension(Class<?> clazz, Tuple2<Class[], Object[]> constructorArgs) {
        try {
            // getConstructor finds only public constructors whose parameter types match exactly.
            Object instance = clazz.getConstructor(constructorArgs._1).newInstance(constructorArgs._2);
            // Injection happens after construction, so injected fields are still unset inside the
            // constructor.
            SpringCtxUtil.autowireBean(instance);
            return instance;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Extension instance (" + clazz.getName() + ") could not be created", e);
        }
    }

    private Map<String, Class<?>> getExtensionClasses() {
        if (null == classes) {
            synchronized (this) {
                // The second check makes a thread that waited for the lock reuse the map the first
                // thread loaded.
                if (null == classes) {
                    classes = loadExtensionClasses();
                }
            }
        }
        return classes;
    }

    private Map<String, Class<?>> loadExtensionClasses() {
        Map<String, Class<?>> found = new HashMap<>();
        ClassLoader classLoader = getClassLoader();
        try {
            // getResources returns the file of that name from every classpath root and jar, so
            // extensions can be registered in several modules.
            Enumeration<URL> urls = classLoader.getResources(STRATEGY.directory() + type.getName());
            while (urls.hasMoreElements()) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Text after '#' is dropped. For example, "def = a.B # note" yields name
                        // "def" and class "a.B". Lines without '=' are ignored.
                        line = StringUtils.substringBefore(line, "#").trim();
                        if (line.contains("=")) {
                            // The first file and line to register a name wins. Class.forName runs
                            // before putIfAbsent, however, so a later duplicate must still load,
                            // and its static initializers run.
                            found.putIfAbsent(StringUtils.substringBefore(line, "=").trim(),
                                    Class.forName(StringUtils.substringAfter(line, "=").trim(), true, classLoader));
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Any failure ends the whole load. classes stays null, so the next request reads all
            // the files again.
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Extension class of " + type.getName() + " not found", e);
        }
        return found;
    }

    private ClassLoader getClassLoader() {
        // The thread's context loader is preferred, and the interface's own loader is the
        // fallback.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        return null == classLoader ? type.getClassLoader() : classLoader;
    }
}
