/*
 * Declares a MapStruct mapper that copies one SwitchSetting's enable flag and enabled tenant ids
 * onto another in place, with one variant that skips null source values and one that copies them.
 * INSTANCE resolves the implementation once through Mappers.getMapper for shared use.
 */
package com.calnelor.general.core.switchs;

import com.calnelor.general.core.switchs.settings.SwitchSetting;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.NullValuePropertyMappingStrategy;
import org.mapstruct.factory.Mappers;

@Mapper
public interface SettingMapper {

    SettingMapper INSTANCE = Mappers.getMapper(SettingMapper.class);

    // Copies source onto target, leaving target properties untouched where the source value is null
    @Mappings({
            @Mapping(
                    target = "target.enable", nullValuePropertyMappingStrategy = NullValuePropertyMappingStrategy.IGNORE
            ),
            @Mapping(
                    target = "target.enableTenantIds", nullValuePropertyMappingStrategy = NullValuePropertyMappingStrategy.IGNORE
            )
    })
    void mapIgnoreNullValue(final SwitchSetting source, @MappingTarget final SwitchSetting target);

    /**
     * Unlike mapIgnoreNullValue, null source values are written to the target as well.
     */
    void map(final SwitchSetting source, @MappingTarget final SwitchSetting target);
}
