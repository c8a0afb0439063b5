/*
 * Handles events that the analytics SDK failed to send by parking them for a later retry. A
 * failure may first be filtered by the configured retry keys. Each event that carries a taskId is
 * then offered to the in-memory buffer held by FailSendSupport. If the buffer refuses it, the
 * event is written to the DataStore under a per-task key, and the taskId is added to the
 * failed-task set, which is handed back through refreshCache.
 */
package com.calnelor.general.core.collect.impl;

import static com.calnelor.general.core.constants.ConfigConstants.COLLECT_FAILED_EXACT;
import static com.calnelor.general.core.constants.ConfigConstants.COLLECT_FAILED_KEY;

import com.sensorsdata.analytics.javasdk.bean.FailedData;
import com.calnelor.general.core.collect.CollectEvent;
import com.calnelor.general.core.collect.DataStore;
import com.calnelor.general.core.collect.FastSendFailService;
import com.calnelor.general.core.collect.support.FailSendSupport;
import com.calnelor.general.core.configuration.properties.SensorsProperties;
import com.calnelor.general.utils.json.JsonUtil;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.assertj.core.util.Sets;

@Slf4j
public class DefaultFastSendFailServiceImpl implements FastSendFailService {

    @Resource
    private DataStore dataStore;

    @Resource
    private FailSendSupport failSendSupport;

    @Resource
    private SensorsProperties sensorsProperties;

    @Override
    public int onFailed(FailedData failedData) {
        String retryCheck = sensorsProperties.getFailedRetryCheck();
        log.info("神策业务监控埋点[推送失败:{}][{}]",
                failedData.getFailedMessage(),
                JsonUtil.toJsonString(failedData.getFailedData()));

        // When failed-retry-check is set, only a failure message containing one of its
        // comma-separated keys is retried; any other is dropped and the method returns 0.
        if (StringUtils.isNotBlank(retryCheck)) {
            // Each key is tested as a plain substring of the failure message: with keys
            // "timeout,refused", the message "connect timeout" matches and is retried.
            boolean matched = Stream.of(StringUtils.split(retryCheck, ",")).anyMatch(k ->
                    StringUtils.contains(failedData.getFailedMessage(), k));
            if (!matched) {
                log.info("神策业务监控埋点[不包含重试配置内容:{}]", retryCheck);
                return 0;
            }
        }

        // The SDK's raw failed payload becomes CollectEvent objects here, and the taskId of each
        // is read from its property map.
        List<CollectEvent> events = convert(failedData.getFailedData());

        for (CollectEvent event : events) {
            String taskId = MapUtils.getString(event.getPropertyMap(), "taskId");
            // Events without a taskId are neither buffered nor persisted, so they are lost.
            if (StringUtils.isBlank(taskId)) {
                continue;
            }

            // The buffer is tried first, and the DataStore is touched only when offer refuses the
            // event.
            if (failSendSupport.getBuffer().offer(event)) {
                log.info("神策业务监控埋点[{}][加入重试缓存成功]", taskId);
                continue;
            }

            // The task's key is the exact-key prefix plus the taskId, e.g. COLLECT_FAILED_EXACT +
            // "42".
            String key = COLLECT_FAILED_EXACT + taskId;

            int rows = dataStore.set(key, JsonUtil.toJsonString(event),
                    sensorsProperties.getFailedBufferOverflowCacheDays(), TimeUnit.DAYS);

            // The taskId joins the stored failed-task set only when the write reports at least one
            // row. A missing set starts as an empty one.
            if (rows > 0) {
                Set<String> fastRetryFailed = Optional.ofNullable(dataStore.getByJson(COLLECT_FAILED_KEY,
                        Set.class)).orElse(Sets.newHashSet());
                fastRetryFailed.add(taskId);
                failSendSupport.refreshCache(fastRetryFailed);
            }

            // This line logs on every overflow, including when the write stored zero rows.
            log.info("神策业务监控埋点[{}][加入重试缓存失败][持久化数据行数:{}键:{}]",
                    taskId, rows, key);
        }

        // The result is 1 for any failure that passes the retry filter, whatever happened to each
        // event.
        return 1;
    }
}
