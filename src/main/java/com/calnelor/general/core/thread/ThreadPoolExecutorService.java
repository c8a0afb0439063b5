/*
 * Contract for getting the shared pool as a plain Executor, a TTL-wrapped Executor, or the
 * underlying ThreadPoolExecutor.
 */
package com.calnelor.general.core.thread;

import com.calnelor.general.core.extention.SPI;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Description: 线程池扩展提供，主要提供ttlExecutor等
 */
@SPI("sensors-thread")
public interface ThreadPoolExecutorService {
  /**
   * 线程池执行器
   */
  Executor executor();
  /**
   * 线程池执行器(带ttl)
   */
  Executor ttlExecutor();

  ThreadPoolExecutor threadPoolExecutor();
}
