/*
 * Bridges Apollo configuration changes into Spring. It fires when keys change in the application,
 * purchaser-common-config or xplat-common-config namespaces. If at least one changed key starts
 * with the xforce.gen-tool prefix, it republishes the changed keys as an EnvironmentChangeEvent so
 * Spring Cloud rebinds the affected configuration properties.
 */
package com.calnelor.general.core.switchs;

import static com.calnelor.general.core.constants.ConfigConstants.CONF_PREFIX;

import com.ctrip.framework.apollo.model.ConfigChangeEvent;
import com.ctrip.framework.apollo.spring.annotation.ApolloConfigChangeListener;
import com.calnelor.general.core.configuration.properties.GeneralProperties;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.ApplicationContext;

@Slf4j
public class ApolloConfigListener {

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private GeneralProperties generalProperties;

    @ApolloConfigChangeListener({"application", "purchaser-common-config","xplat-common-config"})
    private void onChange (ConfigChangeEvent event) {
        log.info("apollo_namespace={} refresh keys:{}", event.getNamespace(), event.changedKeys());

        boolean changed = event.changedKeys().stream().anyMatch(k -> k.startsWith(CONF_PREFIX));
        if (changed) {
            // The full changed-key set is published, including keys outside the prefix, once any
            // single key matches.
            applicationContext.publishEvent(new EnvironmentChangeEvent(event.changedKeys()));
        }
    }

}
