/*
 * Sensors service whose record discards every event, including null, without reporting it.
 */
package com.calnelor.general.core.collect.impl;

import com.calnelor.general.core.collect.CollectEvent;
import com.calnelor.general.core.collect.SensorsService;

/**
 * 不做上报的空实现
 */
public class NoSensorsServiceImpl implements SensorsService {

    @Override
    public void record(CollectEvent event) {

    }
}
