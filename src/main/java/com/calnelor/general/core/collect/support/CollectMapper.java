/*
 * Declares a MapStruct mapper that copies a CollectContext onto an existing BusinessCollectEvent,
 * with null source properties skipped by the IGNORE strategy; INSTANCE loads the generated
 * implementation.
 */
package com.calnelor.general.core.collect.support;

import com.calnelor.general.core.collect.BusinessCollectEvent;

import org.mapstruct.Mapper;
import org.mapstruct.MappingTarget;
import org.mapstruct.NullValuePropertyMappingStrategy;
import org.mapstruct.factory.Mappers;

/**
 * 监控上下文映射
 */
@Mapper(nullValuePropertyMappingStrategy = NullValuePropertyMappingStrategy.IGNORE)
public interface CollectMapper {

    public static final CollectMapper INSTANCE = Mappers.getMapper(CollectMapper.class);

    void map(CollectContext context, @MappingTarget BusinessCollectEvent collectEvent);

}
