package com.calnelor.general.core.thread;

import io.vavr.control.Try;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.core.task.TaskDecorator;

/**
 * 装饰MDC 在线程池中传递
 */
public class MdcTaskDecorator implements TaskDecorator {

  private static final Logger log = LoggerFactory.getLogger(MdcTaskDecorator.class);

  @Override
  public Runnable decorate(Runnable runnable) {
    // Right now: Web thread context !
    // (Grab the current thread MDC data)

    Map<String, String> contextMap = MDC.getCopyOfContextMap();
    // Task failures are logged and swallowed, so the submitter never sees the exception.
    return () -> Try.runRunnable(()  -> {
      // Right now: @Async thread context!
      // (Restore the Web thread context's MDC data)
      MDC.setContextMap(MapUtils.emptyIfNull(contextMap));
      // MDC is cleared after every run so a pooled thread never carries one task's context into
      // the next.
      runnable.run();
    }).onFailure(e -> log.error("decorate error",e))
        .andFinally(MDC::clear);
  }
}
