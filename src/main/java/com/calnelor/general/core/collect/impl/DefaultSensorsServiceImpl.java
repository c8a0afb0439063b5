/*
 * Sends a CollectEvent to the Sensors Analytics SDK as an EventRecord. The async property decides
 * whether the send runs on the shared thread pool or on the caller's thread.
 */
package com.calnelor.general.core.collect.impl;

import com.sensorsdata.analytics.javasdk.ISensorsAnalytics;
import com.sensorsdata.analytics.javasdk.bean.EventRecord;
import com.calnelor.general.core.collect.CollectEvent;
import com.calnelor.general.core.collect.SensorsService;
import com.calnelor.general.core.configuration.properties.SensorsProperties;
import com.calnelor.general.core.thread.ThreadPool;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DefaultSensorsServiceImpl implements SensorsService {

    @Resource
    private SensorsProperties sensorsProperties;

    @Resource
    private ISensorsAnalytics sensorsAnalytics;

    @Resource
    private ThreadPool threadPool;

    @Override
    public void record(final CollectEvent event) {

        if (sensorsProperties.getAsync()) {
            // In async mode record returns at once. Any tracking error then surfaces only in the
            // log on the pool thread.
            threadPool.executor().execute(() -> recordCommand(event));
        } else {
            recordCommand(event);
        }
    }

    private void recordCommand(final CollectEvent event) {
        // Every exception from building or tracking is logged and swallowed, so callers of record
        // never see a send failure.
        try {
            sensorsAnalytics.track(
                    EventRecord.builder()
                            // 自定义事件名称
                            .setEventName(event.getEventName())
                            // 自定义用户的唯一匿名ID
                            .setDistinctId(event.getDistinctId())
                            // 自定义用户的登录状态
                            .isLoginId(event.getIsLoginId())
                            // 自定义事件属性
                            .addProperties(event.getPropertyMap())
                            // 构造数据
                            .build());
        } catch (Exception e) {
            // The exception is the last argument, so SLF4J also prints its stack trace.
            log.error("sensorsService record error event:{} {}", event.toString(), e.getMessage(),
                    e);
        }
    }
}
