/*
 * Names threads as prefix plus a counter that starts at 1 and applies the daemon flag to each. For
 * example, prefix "job-" gives job-1 and then job-2. getAndIncrement keeps numbers unique across
 * concurrent calls.
 */
package com.calnelor.general.core.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread prefix + number.
 */
public class NamedThreadFactory implements ThreadFactory {

  private final AtomicInteger number = new AtomicInteger(1);

  private final String prefix;

  private final boolean daemon;

  public NamedThreadFactory(String prefix, boolean daemon) {
    this.prefix = prefix;
    this.daemon = daemon;
  }

  @Override
  public Thread newThread(Runnable runnable) {
    Thread thread = new Thread(runnable, prefix + number.getAndIncrement());
    thread.setDaemon(daemon);
    return thread;
  }
}
