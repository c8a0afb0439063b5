/*
 * A rejection handler that writes a snapshot of the executor to the warn log and then throws
 * RejectedExecutionException with the same text. The snapshot covers pool sizes, task counts and
 * shutdown state. The submitting caller therefore sees the same report. threadName only labels the
 * message.
 */
package com.calnelor.general.core.thread;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the pool's state, then rejects the task.
 */
public class AbortPolicyWithReport extends ThreadPoolExecutor.AbortPolicy {

  private static final Logger log = LoggerFactory.getLogger(AbortPolicyWithReport.class);

  private final String threadName;

  public AbortPolicyWithReport(String threadName) {
    this.threadName = threadName;
  }

  @Override
  public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
    String msg = String.format("Thread pool is exhausted! Thread name: %s, Pool size: %d (active: %d, core: %d,"
            + " max: %d, largest: %d), Task: %d (completed: %d), Executor status:(isShutdown:%s, isTerminated:%s,"
            + " isTerminating:%s)", threadName, executor.getPoolSize(), executor.getActiveCount(),
        executor.getCorePoolSize(), executor.getMaximumPoolSize(), executor.getLargestPoolSize(),
        executor.getTaskCount(), executor.getCompletedTaskCount(), executor.isShutdown(), executor.isTerminated(),
        executor.isTerminating());
    log.warn(msg);
    throw new RejectedExecutionException(msg);
  }
}
