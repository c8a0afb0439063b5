/*
 * Base for business tracking filters that emit one event when a step's request starts and another
 * when its response arrives. request stamps the start time and gathers user fields. For multi
 * collects it hands those values to the subclass's storeValuesAndCheck, then builds and records
 * the event. response takes the values cached earlier under a key, computes the elapsed time and
 * restores the requester's user fields from them before recording. Subclasses must implement both
 * package-private abstract methods, so they must live in this package.
 */
package com.calnelor.general.core.collect.support;

import com.google.common.collect.Maps;
import com.calnelor.general.core.collect.BusinessCollectEvent;
import com.calnelor.general.core.collect.CollectEvent;
import com.calnelor.general.core.collect.annotation.Collect;
import com.calnelor.general.utils.IdUtil;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public abstract class AbstractCollectFilter implements UserReader {

    /**
     * The map key under which request stores the start time, which response reads back as a Date
     * to compute the cost.
     */
    private static final String FIELD_TIME = "time";

    /**
     * A new map each call: the current user, else the event's own user fields.
     */
    @Override
    public Map<String, Object> get(final BusinessCollectEvent event) {
        final Map<String, Object> userMap = Maps.newHashMap();

        // 解析用户信息
        Optional.ofNullable(UserInfoHolder.get()).ifPresent(
                u -> {
                    userMap.put(CollectEvent.USER_ID, u.getId());

                    userMap.put(CollectEvent.TENANT_ID, u.getTenantId());

                    userMap.put(CollectEvent.TENANT_CODE, u.getTenantCode());

                    userMap.put(CollectEvent.TENANT_NAME, u.getTenantName());

                    userMap.put(CollectEvent.USER_NAME, u.getUserName());

                    userMap.put(CollectEvent.USER_CODE, u.getUserCode());
                }
        );

        // fix user
        if (MapUtils.isEmpty(userMap)) {
            userMap.put(CollectEvent.USER_ID, event.getUserUniqId());

            userMap.put(CollectEvent.TENANT_ID, event.getTenantId());

            userMap.put(CollectEvent.TENANT_CODE, event.getTenantCode());

            userMap.put(CollectEvent.TENANT_NAME, event.getTenantName());

            userMap.put(CollectEvent.USER_NAME, event.getUserName());

            userMap.put(CollectEvent.USER_CODE, event.getUserCode());
        }

        return userMap;
    }

    void request(final Collect collect, final CollectEvent.Builder eventBuilder,
                 final BusinessCollectEvent event) {
        // 起始时间
        event.setTime(new Date());

        // 解析用户信息
        Map<String, Object> values = get(event);
        // The start time is added to the same map that may be cached, which lets response compute
        // the duration later.
        values.put(FIELD_TIME, event.getTime());

        // 缓存
        if (collect.isMulti()) {
            // Only multi collects pass their user and time values to the subclass for storing.
            storeValuesAndCheck(collect, event, values);
        }

        // 撰写业务埋点
        CollectEvent collectEvent = eventBuilder.addProperties(event).build();

        // A distinct id is filled in only when the builder left it blank. A known user id marks a
        // logged-in user, and otherwise a random UUID marks an anonymous one.
        if (StringUtils.isBlank(collectEvent.getDistinctId())) {
            String userId = MapUtils.getString(values, CollectEvent.USER_ID);

            if (StringUtils.isBlank(userId)) {
                collectEvent.setDistinctId(IdUtil.fastSimpleUUID());
                collectEvent.setIsLoginId(false);
            } else {
                collectEvent.setDistinctId(userId);
                collectEvent.setIsLoginId(true);
            }
        }

        record(collectEvent);
    }

    void response(final String key,
                  final Map<String, Object> cacheValues,
                  final CollectEvent.Builder eventBuilder,
                  final BusinessCollectEvent businessEvent,
                  final Consumer<String> consumer) {

        // A missing cache entry only logs a warning. The consumer is not called and no response
        // event is recorded.
        if (null == cacheValues) {
            log.warn("神策业务监控埋点[{}]缓存[{}]无数据!!", businessEvent.getStepName(), key);
        }

        Optional.ofNullable(cacheValues).ifPresent(
                values -> {
                    // The consumer receives the key before the event is built.
                    consumer.accept(key);

                    // 历史开始时间
                    Date reqTime = (Date) values.get(FIELD_TIME);

                    businessEvent.setValue(-1.0);
                    businessEvent.setTime(reqTime);
                    businessEvent.setRetTime(new Date());
                    // The cost is in milliseconds: a cached start of 1000 and a response time of
                    // 2250 give a cost of 1250.
                    businessEvent.setCost(businessEvent.getRetTime().getTime() - reqTime.getTime());

                    // User and tenant fields are overwritten from the cached request values, so
                    // the response event names the user who made the request.
                    businessEvent.setTenantId(MapUtils.getString(values, CollectEvent.TENANT_ID));
                    businessEvent.setTenantCode(MapUtils.getString(values, CollectEvent.TENANT_CODE));
                    businessEvent.setTenantName(MapUtils.getString(values, CollectEvent.TENANT_NAME));
                    businessEvent.setUserCode(MapUtils.getString(values, CollectEvent.USER_CODE));
                    businessEvent.setUserName(MapUtils.getString(values, CollectEvent.USER_NAME));
                    businessEvent.setUserUniqId(
                            MapUtils.getString(values, CollectEvent.USER_ID));

                    CollectEvent collectEvent = eventBuilder.addProperties(businessEvent).build();

                    if (log.isDebugEnabled()) {
                        log.debug("神策业务监控埋点[{}]任务[{}]耗时[{}ms]获取缓存[{}]",
                                businessEvent.getStepName(),
                                businessEvent.getTaskId(),
                                businessEvent.getCost(),
                                values);
                    }

                    // Unlike request, the distinct id here is always replaced, even if the builder
                    // set one. It becomes the cached user id, or a random UUID marked as not
                    // logged in.
                    if (StringUtils.isBlank(businessEvent.getUserUniqId())) {
                        collectEvent.setDistinctId(IdUtil.fastSimpleUUID());
                        collectEvent.setIsLoginId(false);
                    } else {
                        collectEvent.setDistinctId(businessEvent.getUserUniqId());
                        collectEvent.setIsLoginId(true);
                    }

                    record(collectEvent);
                }
        );
    }

    abstract void storeValuesAndCheck(
            final Collect collect,
            final BusinessCollectEvent businessEvent,
            final Map<String, Object> values);

    abstract void record(final CollectEvent collectEvent);
}
