/*
 * Registers the web logging beans and adds a WebRequestInterceptor to Spring MVC, with include and
 * exclude path patterns read from RecordProperties.
 */
package com.calnelor.general.core.configuration;

import com.calnelor.general.core.configuration.properties.RecordProperties;
import com.calnelor.general.core.web.LogRecordInterceptor;
import com.calnelor.general.core.web.RequestBodyCachingFilter;
import com.calnelor.general.core.web.WebRequestInterceptor;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.web.servlet.config.annotation.InterceptorRegistration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * web 拦截器配置加载
 */
@EnableConfigurationProperties(RecordProperties.class)
public class WebConfiguration implements WebMvcConfigurer {

  private static final Logger log = LoggerFactory.getLogger(WebConfiguration.class);

  @Resource
  private RecordProperties recordProperties;

  @Bean
  public LogRecordInterceptor recordInterceptor() {
    return new LogRecordInterceptor();
  }

  /**
   * Hands the request on with its body read, for the request line of WebRequestInterceptor.
   */
  @Bean
  public RequestBodyCachingFilter requestBodyCachingFilter() {
    return new RequestBodyCachingFilter();
  }

  @Override
  public void addInterceptors(InterceptorRegistry registry) {
    InterceptorRegistration reg = registry.addInterceptor(new WebRequestInterceptor(recordProperties));
    if (StringUtils.isNotBlank(recordProperties.getPatterns())) {
      reg.addPathPatterns(StringUtils.split(recordProperties.getPatterns(), ","));
    }
    // Exclusions use the same comma-separated form and remove paths from those the include
    // patterns match.
    if (StringUtils.isNotBlank(recordProperties.getExcludePatterns())) {
      reg.excludePathPatterns(StringUtils.split(recordProperties.getExcludePatterns(), ","));
    }
  }
}
