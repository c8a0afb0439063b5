/*
 * Turns on Apollo configuration for the application, purchaser-common-config and
 * xplat-common-config namespaces and registers an ApolloConfigListener bean.
 */
package com.calnelor.general.core.configuration;

import com.ctrip.framework.apollo.spring.annotation.EnableApolloConfig;
import com.calnelor.general.core.switchs.ApolloConfigListener;

import org.springframework.context.annotation.Bean;

@EnableApolloConfig({"application", "purchaser-common-config", "xplat-common-config"})
public class ApolloConfiguration {

  @Bean
  public ApolloConfigListener apolloConfigListener() {
    return new ApolloConfigListener();
  }
}
