/*
 * Holds policy settings under POLICY_PREFIX_KEY; the conditions getter resolves the raw JSON
 * string through ConfigPriority and then parses it into Condition objects.
 */
package com.calnelor.general.core.configuration.properties;

import static com.calnelor.general.core.constants.ConfigConstants.POLICY_PREFIX_KEY;

import com.calnelor.general.core.configuration.properties.bean.Condition;
import com.calnelor.general.utils.json.JsonUtil;

import java.util.Collections;
import java.util.List;

import jetbrick.util.StringUtils;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = POLICY_PREFIX_KEY)
public final class PolicyProperties extends BasePriority {

  /**
   * 是否启用.
   */
  private Boolean enable;

  /**
   * 条件配置(JSON数组).
   */
  private String conditions;

  /**
   * 解析条件配置，为空时返回空列表.
   */
  public List<Condition> getConditions() {
    // The resolved string is written back into the raw field, so the next call passes it to select
    // again.
    conditions = getConfigPriority(POLICY_PREFIX_KEY).select(conditions, "conditions", null);
    // A null or blank string gives an immutable empty list and skips parsing.
    if (StringUtils.isBlank(conditions)) {
      return Collections.emptyList();
    }
    return JsonUtil.parseArray(conditions, Condition.class);
  }
}
