/*
 * Keeps one CollectContext per thread in a TransmittableThreadLocal, which hands it on to threads
 * and pools wrapped by TTL; get creates one lazily.
 */
package com.calnelor.general.core.collect.support;

import com.alibaba.ttl.TransmittableThreadLocal;

/**
 * 神策上下文
 */
public class CollectHolder {

    private static ThreadLocal<CollectContext> context = new TransmittableThreadLocal<>();

    /**
     * Unlike get, this checks without creating a context.
     */
    static boolean available() {
        return context.get() != null;
    }

    public static CollectContext get() {
        CollectContext ctx =  context.get();
        if (null == ctx) {
            ctx = new CollectContext();
            context.set(ctx);
        }
        return ctx;
    }

    public static void put(CollectContext ctx) {
        context.set(ctx);
    }

    public static void clearContext() {
        context.remove();
    }
}
