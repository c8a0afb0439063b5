/*
 * Lists two sign states, each with a display name and a value. The value picks a notice template
 * resource, which is read into a string on every getNoticeTemplate call.
 */
package com.calnelor.general.core.util;

import com.calnelor.general.utils.EnumValue;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.general.utils.PropsUtil;

/**
 * 标记
 */
public enum SignEnum implements EnumValue<String> {

  DOING("执行中","doing"),
  DEF("默认","def")
  ;

  private final String name;

  private final String value;

  SignEnum(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getNoticeTemplate() {
    // For DOING this reads template/notice_doing.tpl.
    return GeneralUtil.asString(PropsUtil.getResourceAsStream("template/notice_"+value+".tpl"));
  }

  public String getName() {
    return name;
  }

  @Override
  public String getValue() {
    return value;
  }
}
