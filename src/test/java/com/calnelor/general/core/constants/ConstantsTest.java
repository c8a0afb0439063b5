package com.calnelor.general.core.constants;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class ConstantsTest {

    @Test
    void explicitValueThenEnvironmentFileThenDefault() {
        ConfigPriority fat = new ConfigPriority("xforce.gen-tool.sensor", RunEnv.FAT);

        assertThat(fat.select(7, "bulkSize", 1)).isEqualTo(7);
        assertThat(fat.select((Integer) null, "bulkSize", 1)).isEqualTo(50);
        assertThat(fat.select((Integer) null, "timeoutSec", 3)).isEqualTo(3);
        assertThat(fat.select(" ", "serverUrl", "http://default")).isEqualTo("http://default");
        assertThat(new ConfigPriority("xforce.gen-tool.sensor.", null).select((Integer) null, "bulkSize", 1))
                .isEqualTo(1);
    }

    @Test
    void appInfoFromTheAppIdPropertyElseTheAppFile() {
        assertThat(AppInfoEnum.appInfo()).isEqualTo(AppInfoEnum.GENERAL_TOOL);
        System.setProperty("app.id", "purchaser-auth-service");
        try {
            assertThat(AppInfoEnum.appInfo()).isEqualTo(AppInfoEnum.AUTH_SERVICE);
            System.setProperty("app.id", "unknown");
            assertThat(AppInfoEnum.appInfo()).isNull();
        } finally {
            System.clearProperty("app.id");
        }
    }
}
