/*
 * A per-thread map of request values. It is created on the first put, and clearContext removes it.
 * The store is a TransmittableThreadLocal, so the map can follow the request into tasks run by
 * thread pools wrapped with that library.
 */
package com.calnelor.general.core.web;

import com.alibaba.ttl.TransmittableThreadLocal;

import java.util.HashMap;
import java.util.Map;

/**
 * Values of the current web request, bound to its thread.
 */
public final class WebRequestContext {

  private static final ThreadLocal<Map<String, Object>> CONTEXT = new TransmittableThreadLocal<>();

  private WebRequestContext() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

  /**
   * Returns null until something has been put on this thread.
   */
  public static Map<String, Object> get() {
    return CONTEXT.get();
  }

  public static void put(String key, Object value) {
    Map<String, Object> values = CONTEXT.get();
    if (null == values) {
      values = new HashMap<>();
      CONTEXT.set(values);
    }
    values.put(key, value);
  }

  public static void clearContext() {
    CONTEXT.remove();
  }
}
