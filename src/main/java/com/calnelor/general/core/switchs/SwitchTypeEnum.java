/*
 * Names the feature switches; each value is the key used to look up that switch's SwitchSetting in
 * the switcher map.
 */
package com.calnelor.general.core.switchs;

import com.calnelor.general.utils.EnumValue;

public enum  SwitchTypeEnum implements EnumValue<String> {

    ALL_ELECTRIC("all-electric"),
    ALL_ELECTRIC_VERIFY("all-electric-verify"),
    ALL_ELECTRIC_CHECK("all-electric-check"),
    ;
    private final String value;

    private SwitchTypeEnum(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
