/*
 * Registers the shared beans: the Spring context helper, two property holders, MapCopier, the
 * Compiler extension and a switch service. When sensors are not enabled, it also supplies a
 * SensorsService built by the compiler's createEmptyImpl. That bean stands in for the proxied one
 * that SensorsConfiguration defines when sensors are enabled.
 */
package com.calnelor.general.core.configuration;

import static com.calnelor.general.core.constants.ConfigConstants.ENABLE_KEY;
import static com.calnelor.general.core.constants.ConfigConstants.SENSOR_PREFIX_KEY;

import com.calnelor.general.core.collect.SensorsService;
import com.calnelor.general.core.common.compiler.Compiler;
import com.calnelor.general.core.common.copier.MapCopier;
import com.calnelor.general.core.configuration.properties.GeneralProperties;
import com.calnelor.general.core.configuration.properties.RecordProperties;
import com.calnelor.general.core.configuration.properties.SensorsProperties;
import com.calnelor.general.core.extention.ExtensionLoader;
import com.calnelor.general.core.switchs.DefaultSwitchServiceImpl;
import com.calnelor.general.core.switchs.SwitchService;
import com.calnelor.general.core.util.SpringCtxUtil;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;

@EnableConfigurationProperties(GeneralProperties.class)
public class GeneralConfiguration {

  /**
   * The bean is named explicitly so that the DependsOn annotations below can refer to it; both
   * property beans are created only after this one.
   */
  @Bean(name = "springCtxUtil")
  public SpringCtxUtil springCtxUtil() {
    return new SpringCtxUtil();
  }

  @DependsOn("springCtxUtil")
  @Bean
  public SensorsProperties sensorsProperties() {
    return new SensorsProperties();
  }

  @DependsOn("springCtxUtil")
  @Bean
  public RecordProperties recordProperties() {
    return new RecordProperties();
  }

  @Bean
  public MapCopier mapCopier() {
    return new MapCopier();
  }

  @Bean
  public Compiler compiler() {
    // Takes the default Compiler extension from ExtensionLoader; the SPI annotation on the
    // Compiler interface names javassist.
    return ExtensionLoader.getExtensionLoader(Compiler.class).getDefaultExtension();
  }

  @Bean
  public SwitchService switchService() {
    return new DefaultSwitchServiceImpl();
  }

  /**
   * Applies when the sensors enable flag is "false" or absent and no other SensorsService bean
   * exists.
   */
  @Bean
  @ConditionalOnProperty(prefix = SENSOR_PREFIX_KEY, name = ENABLE_KEY, havingValue = "false",
      matchIfMissing = true)
  @ConditionalOnMissingBean(SensorsService.class)
  public SensorsService sensorsService() {
    return compiler().createEmptyImpl(SensorsService.class);
  }
}
