package com.calnelor.general.core.configuration.properties.bean;

import lombok.Data;

/**
 * One policy condition: the alarm of an event fires at maxDoing tasks in progress.
 */
@Data
public class Condition {

  private String event;

  /**
   * A null value leaves no threshold for the event.
   */
  private Integer maxDoing;
}
