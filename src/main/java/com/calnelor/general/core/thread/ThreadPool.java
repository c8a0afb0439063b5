/*
 * Declares an SPI extension point whose single method supplies the Executor that tasks are
 * submitted to.
 */
package com.calnelor.general.core.thread;

import com.calnelor.general.core.extention.SPI;

import java.util.concurrent.Executor;

@SPI(value = "sensors-thread")
public interface ThreadPool {

  /**
   * get executor
   * @return Executor
   */
  Executor executor();

}
