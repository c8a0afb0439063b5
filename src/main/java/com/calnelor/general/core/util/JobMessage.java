package com.calnelor.general.core.util;

import lombok.Data;

/**
 * A message for an ElasticJob: messages with the same key are sent once per batch, the newest
 * winning, unless forced.
 */
@Data
public class JobMessage {

  /**
   * CollectWarnEvent computes its key in getKey and ignores this field.
   */
  private String key;

  private boolean force;

  private boolean hasNew;

  private SignEnum sign;
}
