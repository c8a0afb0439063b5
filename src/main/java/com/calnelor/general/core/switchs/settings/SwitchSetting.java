/*
 * Per-switch settings: a global enable flag plus tenant IDs enabled individually.
 */
package com.calnelor.general.core.switchs.settings;

import java.util.Set;

import lombok.Data;

@Data
public class SwitchSetting {
    private Boolean enable;
    private Set<Long> enableTenantIds;
}
