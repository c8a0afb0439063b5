/*
 * Resolves a setting from three layers in order: an explicitly supplied value, then the RunEnv's
 * property under prefix plus key, then a default. The prefix is normalised to end in a dot. Each
 * typed select overload applies the same order.
 */
package com.calnelor.general.core.constants;

import com.calnelor.general.utils.GeneralUtil;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class ConfigPriority {

    private final RunEnv env;
    private final String prefix;

    public ConfigPriority(String prefix, RunEnv env) {
        // For example, "xforce.gen-tool.policy" becomes "xforce.gen-tool.policy.", so key "enable"
        // reads "xforce.gen-tool.policy.enable".
        this.prefix = prefix.endsWith(".") ? prefix : (prefix + ".");
        this.env = env;
    }

    public boolean select(Boolean configValue, String key, boolean defValue) {
        return GeneralUtil.defaultIfNull(
                configValue,
                GeneralUtil.defaultIfNull(getEnvProperty(key), defValue));
    }

    public int select(Integer configValue, String key, int defValue) {
        return GeneralUtil.defaultIfNull(
                configValue,
                GeneralUtil.defaultIfNull(getEnvProperty(key), defValue));
    }

    /**
     * Blank counts as missing at both layers, so an empty configValue falls through to the
     * environment and then to defValue.
     */
    public String select(String configValue, String key, String defValue) {
        return StringUtils.defaultIfBlank(
                configValue,
                StringUtils.defaultIfBlank(getEnvProperty(key), defValue));
    }

    private String getEnvProperty(String key) {
        // A null env skips the environment layer entirely.
        return Optional.ofNullable(env).map(e -> e.getProperty(prefix + key)).orElse(null);
    }
}
