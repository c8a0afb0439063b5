/*
 * Before an intercepted method runs, removes null-valued entries from the property map of each
 * CollectEvent argument, but only when the sensors configuration enables ignoring null values,
 * with false passed as the fallback for an unset setting. The parent aspect's before hook runs
 * first, and the method then returns true whatever the arguments were.
 */
package com.calnelor.general.core.collect;

import com.calnelor.general.core.configuration.properties.SensorsProperties;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.general.utils.aop.aspects.TimeIntervalAspect;

import java.lang.reflect.Method;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollectAspect extends TimeIntervalAspect {

    private static final Logger log = LoggerFactory.getLogger(CollectAspect.class);

    private static final long serialVersionUID = 1L;
    private final SensorsProperties sensorsProperties;

    @Override
    public boolean before(Object target, Method method, Object[] args) {
        super.before(target, method, args);
        if (ArrayUtils.isNotEmpty(args)) {
            for (Object arg : args) {
                if (arg instanceof CollectEvent) {
                    //配置后忽略空值
                    if (GeneralUtil.defaultIfNull(sensorsProperties.getIgnoreNullValues(), false)) {
                        CollectEvent event = ((CollectEvent)arg);
                        // The event is changed in place, so the intercepted method receives the
                        // pruned map; this needs a non-null, mutable map.
                        event.getPropertyMap().entrySet().removeIf(entry -> entry.getValue() == null);
                    }
                }
            }
        }
        return true;
    }


    public CollectAspect(SensorsProperties sensorsProperties) {
        this.sensorsProperties = sensorsProperties;
    }
}
