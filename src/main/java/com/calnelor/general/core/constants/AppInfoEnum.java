/*
 * Maps known service ids to display names and works out which constant describes the running
 * application. appInfo reads the app.id system property, falls back to /META-INF/app.properties,
 * then matches the id against each constant's value. appName and appId build on appInfo, so each
 * call repeats the lookup.
 */
package com.calnelor.general.core.constants;

import com.calnelor.general.core.util.PropertyUtil;
import com.calnelor.general.utils.EnumUtil;
import com.calnelor.general.utils.EnumValue;

import java.util.Optional;
import java.util.Properties;

/**
 * app信息枚举类
 *
 */
public enum AppInfoEnum implements EnumValue<String> {

    VERIFY("进项验真服务", "phoenix-invoice-verify-service"),
    NEW_INVOICE_POOL("新发票池服务", "purchaser-invoice-service"),
    RECOG_SERVICE("进项老识别服务", "phoenix-invoice-recog-service"),
    IMAGE_SERVICE("影像服务", "elephant-image-service"),
    ARCHIVE_SERVICE("档案服务", "elephant-archives-service"),
    AUTH_SERVICE("认证中台服务", "purchaser-auth-service"),
    GENERAL_TOOL("工具包", "general-tool"),
    /**
     * Collect's default: the event takes the application's own app info.
     */
    AUTO("自动", "auto");
    private final String name;
    /**
     * Id matched against app.id; for example "general-tool" resolves to GENERAL_TOOL.
     */
    private final String value;

    AppInfoEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * 获取APP信息
     * 首先获取系统属性app.id
     * 获取不到,加载/META-INF/app.properties获取app.id的值
     */
    public static AppInfoEnum appInfo() {
        String appId = System.getProperty("app.id");
        // The system property wins, and the file is read only when the property is unset.
        if (null == appId) {
            Properties properties = PropertyUtil.loadProperties("/META-INF/app.properties", true);
            appId = properties.getProperty("app.id");
        }
        return Optional.ofNullable(EnumUtil.fromValue(AppInfoEnum.class, appId)).orElse(null);
    }

    public static AppInfoEnum fromValue(String appId) {
        return Optional.ofNullable(EnumUtil.fromValue(AppInfoEnum.class, appId)).orElse(null);
    }

    public static String appName() {
        // Yields null rather than throwing when no constant matches.
        return Optional.ofNullable(appInfo())
                .map(AppInfoEnum::getName)
                .orElse(null);
    }

    /**
     * Returns the matched constant's id, not the raw app.id, so an unknown id gives null.
     */
    public static String appId() {
        return Optional.ofNullable(appInfo())
                .map(AppInfoEnum::getValue)
                .orElse(null);
    }

    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }
}
