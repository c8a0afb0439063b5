/*
 * Binds switch settings under CONF_PREFIX into a map of named SwitchSetting entries, with Lombok
 * supplying the accessors.
 */
package com.calnelor.general.core.configuration.properties;

import static com.calnelor.general.core.constants.ConfigConstants.CONF_PREFIX;

import com.google.common.collect.Maps;
import com.calnelor.general.core.switchs.settings.SwitchSetting;

import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = CONF_PREFIX)
public class GeneralProperties {

  /**
   * 开关配置.
   */
  private Map<String, SwitchSetting> switcher = Maps.newHashMap();
}
