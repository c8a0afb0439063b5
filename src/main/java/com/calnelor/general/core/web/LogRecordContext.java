/*
 * Keeps a per-thread stack of variable maps for title expressions, one map per nested frame.
 * createVariableStack pushes a fresh map, putVariable writes into the top map, getVariables pops
 * and returns it, and removeIfEmpty drops the thread-local once no frames remain, so callers run
 * them in that order.
 */
package com.calnelor.general.core.web;

import com.alibaba.ttl.TransmittableThreadLocal;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Title: 上下文传递
 */
public class LogRecordContext {
    private static final Logger log = LoggerFactory.getLogger(LogRecordContext.class);

    private static final ThreadLocal<Stack<Map<String, Object>>> VARIABLE_MAP = new TransmittableThreadLocal<Stack<Map<String, Object>>>();

    /**
     * 为当前线程创建处理title表达式变量的堆栈
     */
    static void createVariableStack() {
        Stack<Map<String, Object>> stack = VARIABLE_MAP.get();
        if (null == stack || stack.isEmpty()) {
            stack = new Stack<>();
            VARIABLE_MAP.set(stack);
        }
        stack.add(new HashMap<>());
    }

    /**
     * 获取title表达式的变量
     * @return title表达式的变量值
     */
    static Map<String, Object> getVariables() {
        if(null == VARIABLE_MAP.get() || VARIABLE_MAP.get().isEmpty()){
            log.warn("title not exist expression");
            return new HashMap<>();
        }
        // Popping removes the frame, so a second call for the same frame gets the next outer map,
        // or an empty one.
        return VARIABLE_MAP.get().pop();
    }

    /**
     * 线程变量堆栈为空时清除
     */
    static void removeIfEmpty() {
        if(null == VARIABLE_MAP.get() || VARIABLE_MAP.get().isEmpty()){
            VARIABLE_MAP.remove();
        }
    }

    /**
     * 存放变量值
     */
    public static void putVariable(String key,Object value) {
        Stack<Map<String, Object>> stack = VARIABLE_MAP.get();
        // Without an earlier createVariableStack on this thread, the value is dropped with only a
        // warning.
        if(null == stack) {
            log.warn("stack {} is null",key);
            return;
        }
        stack.peek().put(key,value);
    }
}
