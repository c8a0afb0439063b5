/*
 * Keeps a per-thread stack of variable maps for LogRecordInterceptor. Each intercepted call whose
 * title holds an expression pushes a map. Code inside the call puts variables into the top map,
 * and the interceptor pops that map to evaluate the title.
 */
package com.calnelor.general.core.web;

import com.alibaba.ttl.TransmittableThreadLocal;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogRecordHolder {

  private static final Logger log = LoggerFactory.getLogger(LogRecordHolder.class);

  private static final ThreadLocal<Stack<Map<String,Object>>> VARIABLE_MAP = new TransmittableThreadLocal<>();

  static void createVariableStack() {
    Stack<Map<String, Object>> stack = VARIABLE_MAP.get();
    // An empty leftover stack is replaced rather than reused, so nested calls share one stack only
    // while an outer map is still on it.
    if (null == stack || stack.isEmpty()) {
      stack = new Stack<>();
      VARIABLE_MAP.set(stack);
    }
    stack.add(new HashMap<>());
  }

  static Map<String, Object> getVariables() {
    if (null == VARIABLE_MAP.get() || VARIABLE_MAP.get().isEmpty()) {
      log.warn("title not exist expression");
      return new HashMap<>();
    }
    // Pops the innermost map, so a nested call's variables don't reach the caller's title.
    return VARIABLE_MAP.get().pop();
  }

  static void removeIfEmpty() {
    if (null == VARIABLE_MAP.get() || VARIABLE_MAP.get().isEmpty()) {
      VARIABLE_MAP.remove();
    }
  }

  public static void putVariable(String key, Object value) {
    Stack<Map<String, Object>> stack = VARIABLE_MAP.get();
    // Outside an intercepted call there is no stack, and the variable is dropped with a warning.
    if (null == stack) {
      log.warn("stack {} is null",key);
      return;
    }
    stack.peek().put(key, value);
  }

}
