package com.calnelor.general.core.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Static access to the application context for classes that Spring does not create.
 */
public class SpringCtxUtil implements ApplicationContextAware {

  /**
   * Static and set by Spring. getBean called before that throws NullPointerException.
   */
  private static ApplicationContext applicationContext;

  @Override
  public void setApplicationContext(ApplicationContext context) throws BeansException {
    applicationContext = context;
  }

  public static <T> T getBean(Class<T> type) {
    return applicationContext.getBean(type);
  }

  /**
   * Fills the @Resource and @Autowired fields of an object built outside the context; does
   * nothing before the context is set.
   */
  public static void autowireBean(Object bean) {
    // Fields of objects created before the context is set stay unfilled.
    if (null != applicationContext) {
      applicationContext.getAutowireCapableBeanFactory().autowireBean(bean);
    }
  }
}
