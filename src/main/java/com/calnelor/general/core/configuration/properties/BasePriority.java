/*
 * Builds a ConfigPriority from a property prefix and the environment from
 * ConfigConstants.getEnv(), for subclasses to resolve values.
 */
package com.calnelor.general.core.configuration.properties;

import com.calnelor.general.core.constants.ConfigConstants;
import com.calnelor.general.core.constants.ConfigPriority;

class BasePriority {

  /**
   * 获取配置优先级.
   */
  ConfigPriority getConfigPriority(String prefix) {
    return new ConfigPriority(prefix, ConfigConstants.getEnv());
  }
}
