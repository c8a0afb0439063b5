/*
 * Supplies one shared ThreadPoolExecutor, configured from ConfigConstants, to callers of
 * executor(). init runs after construction and stores a memoized supplier in a static field. The
 * pool is built on the first executor() call, and the same pool is returned afterwards, so init
 * must have run before executor() is used. Submitted tasks carry the submitter's MDC through
 * MdcTaskDecorator and run on threads named with the "grt-" prefix.
 */
package com.calnelor.general.core.thread;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.calnelor.general.core.constants.ConfigConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.PostConstruct;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class DefaultThreadPoolImpl implements ThreadPool {

  private static final String THREAD_PREFIX = "grt-";

  private static Supplier<ThreadPoolTaskExecutor> taskExecutorSupplier = null;

  /**
   * Maps the configured rejection policy code to a handler; a code outside 0 to 3 yields null.
   */
  private static final Map<Integer, RejectedExecutionHandler> REJECT_RELATION = new HashMap<>();
  static {
    REJECT_RELATION.put(0, new ThreadPoolExecutor.CallerRunsPolicy());
    REJECT_RELATION.put(1, new AbortPolicyWithReport(THREAD_PREFIX));
    REJECT_RELATION.put(2, new ThreadPoolExecutor.DiscardPolicy());
    REJECT_RELATION.put(3, new ThreadPoolExecutor.DiscardOldestPolicy());
  }

  @PostConstruct
  void init() {
    taskExecutorSupplier = Suppliers.memoize(() -> {
      final ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
      executor.setCorePoolSize(ConfigConstants.getThreadCorePoolSize());
      executor.setMaxPoolSize(ConfigConstants.getThreadMaxPoolSize());
      executor.setKeepAliveSeconds(ConfigConstants.getThreadKeepAliveSecond());
      executor.setRejectedExecutionHandler(REJECT_RELATION.get(ConfigConstants.getRejectedPolicy()));
      // A size of zero or less leaves the executor's default queue capacity in place.
      if (ConfigConstants.getThreadBlockQueueSize() > 0) {
        executor.setQueueCapacity(ConfigConstants.getThreadBlockQueueSize());
      }
      executor.setTaskDecorator(new MdcTaskDecorator());
      executor.setThreadFactory(new NamedThreadFactory(THREAD_PREFIX,false));
      executor.initialize();
      return executor;
    });
  }

  @Override
  public Executor executor() {
    return taskExecutorSupplier.get().getThreadPoolExecutor();
  }
}
