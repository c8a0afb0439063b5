/*
 * Holds request-recording settings under RECORD_PREFIX_KEY; each getter asks a new ConfigPriority
 * to select the value by key, passing the bound field and a default, and stores the result back in
 * the field before returning it.
 */
package com.calnelor.general.core.configuration.properties;

import static com.calnelor.general.core.constants.ConfigConstants.RECORD_PREFIX_KEY;

import com.calnelor.general.core.web.parse.ExpressionSelector;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = RECORD_PREFIX_KEY)
public final class RecordProperties extends BasePriority {

  /**
   * 日志记录级别.
   */
  private String level;

  /**
   * 日志记录字段表达式模式.
   */
  private String expression;

  /**
   * 日志记录包含匹配规则.
   */
  private String patterns;

  /**
   * 日志记录排除匹配规则.
   */
  private String excludePatterns;

  /**
   * 日志记录级别.
   */
  public String getLevel() {
    level = getConfigPriority(RECORD_PREFIX_KEY).select(level, "level", "debug");
    return level;
  }

  /**
   * 日志记录字段表达式.
   */
  public String getExpression() {
    // The default passed here is the value of the SPEL entry of ExpressionSelector.
    expression = getConfigPriority(RECORD_PREFIX_KEY).select(expression, "expression", ExpressionSelector.SPEL.getValue());
    return expression;
  }

  /**
   * 日志记录包含匹配规则.
   */
  public String getPatterns() {
    patterns = getConfigPriority(RECORD_PREFIX_KEY).select(patterns, "patterns", "/api/**");
    return patterns;
  }

  /**
   * 日志记录排除匹配规则.
   */
  public String getExcludePatterns() {
    // This is the only record setting passed null as its default, unlike the other three.
    excludePatterns = getConfigPriority(RECORD_PREFIX_KEY).select(excludePatterns, "excludePatterns", null);
    return excludePatterns;
  }
}
