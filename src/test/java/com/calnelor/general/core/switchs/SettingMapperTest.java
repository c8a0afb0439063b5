package com.calnelor.general.core.switchs;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.general.core.switchs.settings.SwitchSetting;

import java.util.Set;

import org.junit.jupiter.api.Test;

class SettingMapperTest {

    @Test
    void nullValuesAreKeptOrCopiedByTheTwoRules() {
        SwitchSetting source = new SwitchSetting();
        source.setEnableTenantIds(Set.of(1L));
        SwitchSetting target = new SwitchSetting();
        target.setEnable(true);

        SettingMapper.INSTANCE.mapIgnoreNullValue(source, target);
        assertThat(target.getEnable()).isTrue();
        assertThat(target.getEnableTenantIds()).containsExactly(1L);

        source.setEnableTenantIds(null);
        SettingMapper.INSTANCE.map(source, target);
        assertThat(target.getEnable()).isNull();
        assertThat(target.getEnableTenantIds()).isNull();
    }
}
