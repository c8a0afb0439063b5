package com.calnelor.general.core.switchs;

import com.calnelor.general.core.configuration.properties.GeneralProperties;
import com.calnelor.general.core.switchs.settings.SwitchSetting;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
public class DefaultSwitchServiceImpl implements SwitchService {

    @Autowired
    private GeneralProperties generalProperties;

    @Override
    public boolean open(final SwitchTypeEnum switchType, final Long tenantId){
        // Keyed by the switch's string value; a switch missing from the config fails here.
        SwitchSetting setting = generalProperties.getSwitcher().get(switchType.getValue());
        // A globally enabled switch is open for every tenant, including a null tenant; an unset
        // flag counts as not enabled.
        if(Boolean.TRUE.equals(setting.getEnable())){
            return true;
        }
        // Otherwise only tenants listed explicitly are open; a null tenant is always closed.
        return null != tenantId && setting.getEnableTenantIds().contains(tenantId);
    }

    @Override
    public boolean closed(final SwitchTypeEnum switchType, final Long tenantId) {
        return !open(switchType, tenantId);
    }
}
