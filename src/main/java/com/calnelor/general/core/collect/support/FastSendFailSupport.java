/*
 * Retries failed collect events in two stages on one scheduled thread. Pending task ids are kept
 * as a JSON set under one storage key, and each event sits under its own per-task key. Each run
 * copies stored events into a bounded in-memory queue, then drains the queue and records each
 * event again through the sensors service, rewriting the pending set through refreshCache as ids
 * are cleared. When the context closes, the queue is drained once more before the scheduler stops.
 * init must run first, because it creates the queue and the scheduler.
 */
package com.calnelor.general.core.collect.support;

import static com.calnelor.general.core.constants.ConfigConstants.COLLECT_FAILED_EXACT;
import static com.calnelor.general.core.constants.ConfigConstants.COLLECT_FAILED_KEY;

import com.google.common.collect.Lists;
import com.calnelor.general.core.collect.CollectEvent;
import com.calnelor.general.core.collect.DataStorage;
import com.calnelor.general.core.collect.SensorsService;
import com.calnelor.general.core.configuration.properties.SensorsProperties;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.general.utils.json.JsonUtil;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.assertj.core.util.Sets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;

public class FastSendFailSupport implements ApplicationListener<ContextClosedEvent> {
    private static final Logger log = LoggerFactory.getLogger(FastSendFailSupport.class);
    @Resource
    private DataStorage dataStorage;
    @Resource
    private SensorsService sensorsService;
    @Resource
    private SensorsProperties sensorsProperties;
    /**
     * 缓冲送数据队列
     */
    private LinkedBlockingQueue<CollectEvent> buffer;

    private ScheduledExecutorService flushScheduled;

    @PostConstruct
    void init() {
        // The capacity is the configured size clamped to the range 100 to 1000, so 50 gives 100
        // and 5000 gives 1000; once that many events are waiting, offer in copyCacheToBuffer
        // starts refusing them.
        buffer = new LinkedBlockingQueue<>(Math.min(Math.max(100, sensorsProperties.getFailedMaxCacheSize()), 1000));

        // With a single worker thread, the copy and flush of one run never overlap with the next
        // run.
        flushScheduled = new ScheduledThreadPoolExecutor(1, r -> new Thread(r, "collectFlush"));
        flushScheduled.scheduleAtFixedRate(() -> {
            copyCacheToBuffer();
            flush();
        }, 5, Math.max(sensorsProperties.getFailedFlushMinutes(), 5), TimeUnit.MINUTES);
        log.info("神策业务监控埋点[初始化flushScheduled]");
    }

    /**
     * 更新待重试数据缓存
     */
    public void refreshCache(Set collectFailedTasks) {
        // Only an empty or null set reaches the delete loop, so it never runs, and a null set
        // fails at size() below; an empty set removes the stored pending list. A non-empty set
        // overwrites the whole pending list with the configured time to live in days.
        if (CollectionUtils.isEmpty(collectFailedTasks)) {
            for (Object task : collectFailedTasks) {
                dataStorage.del(GeneralUtil.asString(task));
            }
            dataStorage.del(COLLECT_FAILED_KEY);
        } else {
            dataStorage.set(COLLECT_FAILED_KEY, JsonUtil.toJsonString(collectFailedTasks), sensorsProperties.getFailedBufferOverflowCacheDays(), TimeUnit.DAYS);
        }
        log.info("神策业务监控埋点[数据缓存中任务数:{} {}]", collectFailedTasks.size(), collectFailedTasks);
    }

    /**
     * 从缓存复制可以补送任务数据到缓冲区
     */
    private void copyCacheToBuffer() {
        // A missing key reads as an empty set, which ends the run early.
        Set collectFailedTasks = Optional.ofNullable(dataStorage.getByJson(COLLECT_FAILED_KEY, Set.class)).orElse(Sets.newHashSet());
        if (CollectionUtils.isEmpty(collectFailedTasks)) {
            return;
        }
        Set<String> removedTask = Sets.newHashSet();
        for (Object task : collectFailedTasks) {
            String taskId = GeneralUtil.asString(task);
            String key = COLLECT_FAILED_EXACT + taskId;
            // Ids with no stored event stay in the pending set. When the buffer is full, offer
            // returns false and the event stays in storage for a later run.
            Optional.ofNullable(dataStorage.getByJson(key, CollectEvent.class)).ifPresent(event -> {
                if (buffer.offer(event)) {
                    dataStorage.del(key);
                    removedTask.add(taskId);
                    log.info("神策业务监控埋点[拷贝缓存任务:{}到缓冲区成功]", taskId);
                }
            });
        }
        // The set is rewritten only when something moved. If every id was copied, the set is now
        // empty and refreshCache deletes the key.
        if (CollectionUtils.isNotEmpty(removedTask)) {
            collectFailedTasks.removeAll(removedTask);

            refreshCache(collectFailedTasks);
        }
    }

    private void flush() {
        // The buffer is null only when init has not run, for example when the context closes
        // before it.
        if (null == buffer) {
            log.warn("神策业务监控埋点[失败缓冲区无效!!]");
            return;
        }

        List<CollectEvent> results = Lists.newArrayList();
        // drainTo moves the queued events into a local list, so events offered during this loop
        // wait for the next run.
        buffer.drainTo(results);
        if (CollectionUtils.isEmpty(results)) {
            log.info("神策业务监控埋点[失败数据空]");
            return;
        }
        for (CollectEvent event : results) {
            String taskId = MapUtils.getString(event.getPropertyMap(), "taskId");
            sensorsService.record(event);
            // The pending set is read again after each record, so each sent id is dropped from
            // storage one event at a time.
            Set collectFailedTasks = Optional.ofNullable(dataStorage.getByJson(COLLECT_FAILED_KEY, Set.class)).orElse(Sets.newHashSet());
            if (CollectionUtils.isNotEmpty(collectFailedTasks)) {
                collectFailedTasks.removeIf(id -> taskId.equals(GeneralUtil.asString(id)));
                refreshCache(collectFailedTasks);
            }
            log.info("神策业务监控埋点[用户:{}成功重推任务:{}]", event.getDistinctId(), taskId);
        }
    }

    @Override
    public void onApplicationEvent(ContextClosedEvent closedEvent) {
        //系统关闭，补送缓冲区数据
        flush();
        // shutdown comes after the final flush, so no further periodic runs start.
        flushScheduled.shutdown();
    }

    /**
     * Returns the live queue itself, which callers share with the scheduled flush.
     */
    public LinkedBlockingQueue<CollectEvent> getBuffer() {
        return buffer;
    }
}
