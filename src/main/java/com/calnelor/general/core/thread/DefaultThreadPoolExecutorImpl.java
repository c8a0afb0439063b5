/*
 * Builds one shared ThreadPoolTaskExecutor from ConfigConstants settings, creates it lazily on
 * first use and reuses it afterwards. It exposes that pool in three forms: a plain Executor, a
 * TransmittableThreadLocal-aware wrapper and the raw ThreadPoolExecutor. init must run first, and
 * the container calls it through @PostConstruct, because the static supplier stays null until
 * then.
 */
package com.calnelor.general.core.thread;

import com.alibaba.ttl.threadpool.TtlExecutors;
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

public class DefaultThreadPoolExecutorImpl implements ThreadPoolExecutorService {

  private static final String THREAD_PREFIX = "grt-";

  /**
   * Static, so every instance shares whichever supplier the latest init installed.
   */
  private static Supplier<ThreadPoolTaskExecutor> taskExecutorSupplier = null;

  /**
   * Maps the configured rejected-policy number to a handler: 0 runs the task on the caller's
   * thread, 1 uses AbortPolicyWithReport, 2 drops the new task silently and 3 drops the oldest
   * queued task.
   */
  private static final Map<Integer, RejectedExecutionHandler> REJECT_RELATION = new HashMap<>();
  static {
    REJECT_RELATION.put(0, new ThreadPoolExecutor.CallerRunsPolicy());
    REJECT_RELATION.put(1, new AbortPolicyWithReport(THREAD_PREFIX));
    REJECT_RELATION.put(2, new ThreadPoolExecutor.DiscardPolicy());
    REJECT_RELATION.put(3, new ThreadPoolExecutor.DiscardOldestPolicy());
  }

  @PostConstruct
  void init(){
    //懒加载，单例
    taskExecutorSupplier = Suppliers.memoize(() ->{
      ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
      executor.setCorePoolSize(ConfigConstants.getThreadCorePoolSize());
      executor.setMaxPoolSize(ConfigConstants.getThreadMaxPoolSize());
      executor.setKeepAliveSeconds(ConfigConstants.getThreadKeepAliveSecond());
      executor.setRejectedExecutionHandler(REJECT_RELATION.get(ConfigConstants.getRejectedPolicy()));
      // A configured size of zero or less leaves the executor's own default queue capacity in
      // place.
      if(ConfigConstants.getThreadBlockQueueSize() > 0){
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
    return threadPoolExecutor();
  }

  @Override
  public Executor ttlExecutor() {
    // Wraps the same underlying pool so that TransmittableThreadLocal values captured at submit
    // time are restored in the worker thread.
    return TtlExecutors.getTtlExecutor(threadPoolExecutor());
  }

  @Override
  public ThreadPoolExecutor threadPoolExecutor() {
    // Throws NullPointerException if called before init has set the supplier.
    return taskExecutorSupplier.get().getThreadPoolExecutor();
  }
}
