/*
 * Enumerates deployment environments, each loading its own properties file once when the enum
 * initialises. For example, PROD reads general-common-prod.properties, and getProperty looks keys
 * up in that file.
 */
package com.calnelor.general.core.constants;

import com.calnelor.general.utils.EnumValue;
import com.calnelor.general.utils.PropsUtil;

import java.util.Properties;

public enum  RunEnv implements EnumValue {
    DEV("dev"),
    FAT("fat"),
    UAT("uat"),
    SIT("sit"),
    DEMO("demo"),
    PROD("prod"),
    ;

    private final String value;
    private final Properties properties;

    RunEnv(String value) {
        this.value = value;
        this.properties =  PropsUtil.get(String.format("general-common-%s.properties", value), true);
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    @Override
    public String getValue() {
        return value;
    }
}
