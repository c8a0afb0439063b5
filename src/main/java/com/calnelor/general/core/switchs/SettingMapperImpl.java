/*
 * Implements the SettingMapper copies by hand for the two SwitchSetting properties. On a null
 * source both methods return without change; otherwise target must be non-null. A target's
 * existing tenant-id set is refilled in place, while a null one gets a LinkedHashSet copy that
 * keeps the source's order.
 */
package com.calnelor.general.core.switchs;

import com.calnelor.general.core.switchs.settings.SwitchSetting;

import java.util.LinkedHashSet;
import java.util.Set;

public class SettingMapperImpl implements SettingMapper {
    @Override
    public void mapIgnoreNullValue(final SwitchSetting source, final SwitchSetting target) {
        if (source == null) {
            return;
        } else {
            if (source.getEnable() != null) {
                target.setEnable( source.getEnable() );
            }
            // With a null source set the target's ids stay as they were, e.g. target {1, 2}
            // remains {1, 2}.
            if ( target.getEnableTenantIds() != null ) {
                Set<Long> set = source.getEnableTenantIds();
                if ( set != null ) {
                    target.getEnableTenantIds().clear();
                    target.getEnableTenantIds().addAll( set );
                }
            }
            else {
                Set<Long> set = source.getEnableTenantIds();
                if ( set != null ) {
                    target.setEnableTenantIds( new LinkedHashSet<Long>( set ) );
                }
            }
        }
    }

    @Override
    public void map(final SwitchSetting source, final SwitchSetting target) {
        if (source == null) {
            return;
        } else {
            // A null source flag is copied too, clearing the target's flag.
            target.setEnable( source.getEnable() );
            if ( target.getEnableTenantIds() != null ) {
                Set<Long> set = source.getEnableTenantIds();
                if ( set != null ) {
                    target.getEnableTenantIds().clear();
                    target.getEnableTenantIds().addAll( set );
                }
                else {
                    // Here a null source set nulls the target's reference rather than emptying the
                    // set, so target {1, 2} becomes null.
                    target.setEnableTenantIds( null );
                }
            }
            else {
                Set<Long> set = source.getEnableTenantIds();
                if ( set != null ) {
                    target.setEnableTenantIds( new LinkedHashSet<Long>( set ) );
                }
            }
        }
    }
}
