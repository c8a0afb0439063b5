/*
 * Resends collection events whose earlier send failed, by moving them from the DataStore into a
 * bounded queue and recording them through SensorsService. The store holds a set of task ids under
 * COLLECT_FAILED_KEY and each event under COLLECT_FAILED_EXACT plus its id. One scheduled thread
 * runs copyCacheToBuffer and then flush, and both update the id set through refreshCache. A
 * context-close event runs a final flush before stopping the scheduler.
 */
package com.calnelor.general.core.collect.support;

import static com.calnelor.general.core.constants.ConfigConstants.COLLECT_FAILED_EXACT;
import static com.calnelor.general.core.constants.ConfigConstants.COLLECT_FAILED_KEY;

import com.google.common.collect.Lists;
import com.calnelor.general.core.collect.CollectEvent;
import com.calnelor.general.core.collect.DataStore;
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

/**
 * 定时重推发送失败的神策事件
 */
public class FailSendSupport implements ApplicationListener<ContextClosedEvent> {

    private static final Logger log = LoggerFactory.getLogger(FailSendSupport.class);

    @Resource
    private DataStore dataStore;
    @Resource
    private SensorsService sensorsService;
    @Resource
    private SensorsProperties sensorsProperties;

    /**
     * Created in init and null before it; its bound keeps a large backlog in the store rather than
     * in memory.
     */
    private LinkedBlockingQueue<CollectEvent> buffer;

    private ScheduledExecutorService flushScheduled;

    @PostConstruct
    void init() {
        // The configured size is clamped to the range 100 to 1000, e.g. 50 gives 100, 500 stays
        // 500 and 5000 gives 1000.
        buffer = new LinkedBlockingQueue<>(Math.min(Math.max(100, sensorsProperties.getFailedMaxCacheSize()),1000));
        //至少每5分钟执行一次刷新
        flushScheduled = new ScheduledThreadPoolExecutor(1, r -> new Thread(r, "collectFlush"));
        // The first run comes after 5 minutes, then runs repeat at the configured interval but no
        // less often than every 5 minutes, e.g. a setting of 2 gives 5. Copying comes first so
        // that events pulled from the store go out in the same run.
        flushScheduled.scheduleAtFixedRate(() -> {
            // 拷贝缓存到缓冲区后刷新
            copyCacheToBuffer();
            flush();
        }, 5, Math.max(sensorsProperties.getFailedFlushMinutes(), 5), TimeUnit.MINUTES);
        log.info("神策业务监控埋点[初始化flushScheduled]");
    }

    /**
     * 刷新缓存
     */
    public void refreshCache(Set collectFailedTasks) {
        // A non-empty set is written back; an empty one removes the stored list. A null argument
        // throws at the size call in the log line.
        if (CollectionUtils.isNotEmpty(collectFailedTasks)) {
            dataStore.set(COLLECT_FAILED_KEY,
                    JsonUtil.toJsonString(collectFailedTasks),
                    sensorsProperties.getFailedBufferOverflowCacheDays(), TimeUnit.DAYS);
        } else {
            dataStore.del(COLLECT_FAILED_KEY);
        }
        log.info("神策业务监控埋点[数据缓存中任务数:{} {}]", collectFailedTasks.size(), collectFailedTasks);
    }

    /**
     * 从缓存中拷贝missing数据到buffer
     */
    private void copyCacheToBuffer() {
        // A missing key yields an empty set, so nothing is copied.
        Set collectFailedTasks = Optional.ofNullable(dataStore.getByJson(COLLECT_FAILED_KEY,
                Set.class))
                .orElse(Sets.newHashSet());
        if (CollectionUtils.isEmpty(collectFailedTasks)) {
            return;
        }

        Set<String> removedTask = Sets.newHashSet();
        // Ids are turned into strings because the set is read back from JSON as a raw Set.
        for (Object task : collectFailedTasks) {
            String taskId = GeneralUtil.asString(task);
            String key = COLLECT_FAILED_EXACT + taskId;
            Optional.ofNullable(dataStore.getByJson(
                    key,
                    CollectEvent.class))
                    .ifPresent(event -> {
                        // Store entries are deleted only after the queue accepts the event, so on
                        // a full queue the event and its id stay in the store for a later run.
                        if (buffer.offer(event)) {
                            // 存储过即删除
                            dataStore.del(key);
                            dataStore.del(taskId);
                            removedTask.add(taskId);
                            log.info("神策业务监控埋点[拷贝缓存任务:{}到缓冲区成功]", taskId);
                        }
                    });
        }

        // The id set is written back once after the loop; if every id moved, refreshCache deletes
        // the key.
        if (CollectionUtils.isNotEmpty(removedTask)) {
            collectFailedTasks.removeAll(removedTask);
            refreshCache(collectFailedTasks);
        }
    }

    /**
     * 每隔一段时间,刷新数据到神策
     */
    private void flush() {
        if (null == buffer) {
            log.warn("神策业务监控埋点[失败缓冲区无效!!]");
            return;
        }
        List<CollectEvent> results = Lists.newArrayList();
        // drainTo empties the queue into a local list, so events offered during this loop wait for
        // the next flush.
        buffer.drainTo(results);
        if (CollectionUtils.isEmpty(results)) {
            log.info("神策业务监控埋点[失败数据空]");
            return;
        }

        for (CollectEvent event : results) {
            String taskId = MapUtils.getString(event.getPropertyMap(), "taskId");
            sensorsService.record(event);
            //发送后,清除集合中taskId
            Set collectFailedTasks = Optional.ofNullable(dataStore.getByJson(COLLECT_FAILED_KEY,
                    Set.class))
                    .orElse(Sets.newHashSet());
            // The set is read again for each event, so each recorded event rewrites the stored set
            // without its id.
            if (CollectionUtils.isNotEmpty(collectFailedTasks)) {
                collectFailedTasks.removeIf((id) -> taskId.equals(GeneralUtil.asString(id)));
                refreshCache(collectFailedTasks);
            }

            log.info("神策业务监控埋点[用户:{}成功重推任务:{}]", event.getDistinctId(), taskId);
        }
    }

    /**
     * 容器关闭时刷新一次遗留的数据到神策
     * @param closedEvent the event to respond to
     */
    @Override
    public void onApplicationEvent(ContextClosedEvent closedEvent) {
        // Sends whatever is still buffered once at shutdown, then stops the scheduled runs.
        // Entries still only in the cache stay there for the next start.
        flush();
        // shutdown lets a run in progress finish but starts no new ones.
        flushScheduled.shutdown();
    }

    /**
     * Returns the live queue itself, so callers can offer events into it directly.
     */
    public LinkedBlockingQueue<CollectEvent> getBuffer() {
        return buffer;
    }
}
