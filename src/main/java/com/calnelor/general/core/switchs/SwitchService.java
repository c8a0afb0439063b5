/*
 * Contract for checking whether a feature switch is on for a tenant.
 */
package com.calnelor.general.core.switchs;

public interface SwitchService {
    boolean open(SwitchTypeEnum switchType, Long tenantId);

    boolean closed(SwitchTypeEnum switchType, Long tenantId);
}
