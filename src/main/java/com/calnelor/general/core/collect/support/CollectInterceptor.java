/*
 * Around advice that turns each call to a method annotated with Collect into a business monitoring
 * event sent through SensorsService. The advised call runs first; an exception is noted in the
 * thread-bound CollectHolder and rethrown, and recording runs afterwards either way. A REQUEST
 * step stamps a time, optionally caches user and tenant data in DataStorage under a key built from
 * event name and task id, and sends an event. A RESPONSE step with the same event name and task id
 * reads and deletes that cache, computes the elapsed milliseconds and sends a closing event, so
 * the two steps share state only through DataStorage.
 */
package com.calnelor.general.core.collect.support;

import com.google.common.collect.Maps;
import com.calnelor.general.core.collect.BusinessCollectEvent;
import com.calnelor.general.core.collect.CollectEvent;
import com.calnelor.general.core.collect.DataStorage;
import com.calnelor.general.core.collect.SensorsService;
import com.calnelor.general.core.collect.annotation.Collect;
import com.calnelor.general.core.collect.enums.Step;
import com.calnelor.general.core.configuration.properties.SensorsProperties;
import com.calnelor.general.core.web.WebRequestContext;
import com.calnelor.general.core.web.WebResource;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.general.utils.IdUtil;
import com.calnelor.general.core.constants.AppInfoEnum;
import com.calnelor.general.utils.enums.StatusEnum;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Resource;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * 通用埋点切面
 */
@Aspect
public class CollectInterceptor {

    private static final Logger log = LoggerFactory.getLogger(CollectInterceptor.class);
    /**
     * Map key under which doRequest caches the request time, which doResponse reads back as a
     * Date.
     */
    private static final String FIELD_TIME = "time";

    @Resource
    private SensorsProperties sensorsProperties;
    @Resource
    private SensorsService sensorsService;
    @Resource
    private DataStorage dataStorage;

    /**
     * Matches every method that carries the Collect annotation.
     */
    @Pointcut("@annotation(com.calnelor.general.core.collect.annotation.Collect)")
    public void collectCut() {
    }

    @Around("collectCut()")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        final Class<?> targetClass = joinPoint.getTarget().getClass();
        final MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        // The annotation is read from the target class's method of any visibility with the same
        // signature, else from the interface method it implements.
        final Method method = AopUtils.getMostSpecificMethod(methodSignature.getMethod(), targetClass);
        final Collect collect = AnnotationUtils.findAnnotation(method, Collect.class);

        log.info("神策业务监控埋点[{}.{}]开始执行[{}{}]", targetClass.getSimpleName(), method.getName(), collect.eventName(), collect.step());

        try {
            return joinPoint.proceed();
        } catch (Exception e) {
            // statusIfNull keeps a status the method already put in the holder and only fills in
            // FAILED when none was set; errors outside Exception skip this but still reach the
            // finally block.
            CollectHolder.put(CollectHolder.get().addErrors(e.getMessage()).statusIfNull(StatusEnum.FAILED.getValue().toString()));
            throw e;
        } finally {
            // Runs on success and failure alike, after the holder has been updated, so record sees
            // the final state.
            record(collect);
        }
    }

    private void record(Collect collect) {
        // Only an explicit false disables recording; a null enable flag still records. The holder
        // is still cleared, so nothing of this call stays on the thread.
        if (Boolean.FALSE.equals(sensorsProperties.getEnable())) {
            CollectHolder.clearContext();
            return;
        }

        final CollectEvent.Builder eventBuilder = CollectEvent.builder()
                .eventName(collect.eventName())
                .attachUser();

        try {
            // The value 1.0 marks a request; doResponse changes it to -1.0. The step name joins
            // the event name's value with the step's name.
            final BusinessCollectEvent.BusinessCollectEventBuilder businessBuilder = BusinessCollectEvent.builder();
            businessBuilder.appId(AppInfoEnum.appId())
                    .appName(AppInfoEnum.appName())
                    .step(collect.step().getValue())
                    .stepName(collect.eventName().getValue() + collect.step().getName())
                    .value(1.0D);

            // A non-AUTO appInfo on the annotation replaces the default application id and name.
            if (AppInfoEnum.AUTO.isValueNotEquals(collect.appInfo().getValue())) {
                businessBuilder.appId(collect.appInfo().getValue()).appName(collect.appInfo().getName());
            }

            if (MapUtils.isNotEmpty(WebRequestContext.get())) {
                Optional.ofNullable(WebRequestContext.get().get(WebResource.ORIGINAL))
                        .ifPresent(original -> businessBuilder.clientOriginal(GeneralUtil.asString(original)));
            }

            final BusinessCollectEvent businessEvent = businessBuilder.build();

            // Values the advised code or the catch block left in the holder are copied onto the
            // event, and the holder is cleared only in this branch.
            if (CollectHolder.available()) {
                CollectMapper.INSTANCE.map(CollectHolder.get(), businessEvent);
                CollectHolder.clearContext();
            }

            // Without a status nothing is cached or sent.
            if (null == businessEvent.getStatus()) {
                log.warn("神策业务监控埋点[{}]状态为空!!", businessEvent.getTaskId());
                return;
            }

            // For example, event name ORDER and task id 42 give the key ORDER42, which is where
            // the REQUEST and RESPONSE steps meet.
            final String key = collect.eventName().name() + businessEvent.getTaskId();
            // Steps other than REQUEST and RESPONSE build the event but send nothing.
            if (Step.REQUEST.equals(collect.step())) {
                doRequest(key, eventBuilder, businessEvent, collect.persistenceUser());
            }

            if (Step.RESPONSE.equals(collect.step())) {
                doResponse(key, eventBuilder, businessEvent);
            }
        } catch (Exception e) {
            log.error("神策业务监控埋点异常[{}]", e.getMessage(), e);
        }
    }

    private void doRequest(String key, CollectEvent.Builder eventBuilder, BusinessCollectEvent businessEvent, boolean persistenceUser) {
        businessEvent.setTime(new Date());
        // User and tenant fields come from the logged-in user when one exists, otherwise from the
        // event itself.
        final Map<String, Object> values = createMapFromUserHolder(businessEvent);
        values.put(FIELD_TIME, businessEvent.getTime());
        // Without persistenceUser nothing is cached, so the matching RESPONSE finds no data and
        // sends no event.
        if (persistenceUser) {
            final int count = dataStorage.setMap(key, values);
            log.info("神策业务监控埋点[{}]任务[{}]预设缓存影响行数[{}]",
                    businessEvent.getStepName(), businessEvent.getTaskId(), count);

            // Zero affected rows means the cache write failed; the error travels with the event
            // instead of stopping it.
            if (count == 0) {
                businessEvent.addError("缓存:" + key + "预存失败");
            }
        }

        final CollectEvent event = eventBuilder.addProperties(businessEvent).build();

        // A distinct id still missing after building falls back to the user id as a login id, else
        // to a random UUID marked as not a login id.
        if (StringUtils.isBlank(event.getDistinctId())) {
            final String userId = MapUtils.getString(values, CollectEvent.USER_ID);
            if (StringUtils.isBlank(userId)) {
                event.setDistinctId(IdUtil.fastSimpleUUID());
                event.setIsLoginId(false);
            } else {
                event.setDistinctId(userId);
                event.setIsLoginId(true);
            }
        }
        sensorsService.record(event);
    }

    private void doResponse(String key, CollectEvent.Builder eventBuilder, BusinessCollectEvent businessEvent) {

        // A null result, such as when the request step did not cache or the entry was already
        // consumed, produces only a warning and no event.
        final Map<String, Object> cacheData = dataStorage.getMap(key);

        if (null == cacheData) {
            log.warn("神策业务监控埋点[{}]缓存[{}]无数据!!", businessEvent.getStepName(), key);
        }
        Optional.ofNullable(cacheData).ifPresent(values -> {
            // The entry is deleted before use, so a second response with the same key finds
            // nothing.
            dataStorage.del(key);

            // The cached time must be a Date; if the request was at 10:00:00.000 and the response
            // at 10:00:01.250, cost is 1250.
            final Date reqTime = (Date) values.get(FIELD_TIME);
            businessEvent.setValue(-1.0D);
            businessEvent.setTime(reqTime);
            businessEvent.setRetTime(new Date());
            businessEvent.setCost(businessEvent.getRetTime().getTime() - reqTime.getTime());
            // User and tenant fields are overwritten with the values cached at request time.
            businessEvent.setTenantId(MapUtils.getString(values, CollectEvent.TENANT_ID));
            businessEvent.setTenantCode(MapUtils.getString(values, CollectEvent.TENANT_CODE));
            businessEvent.setTenantName(MapUtils.getString(values, CollectEvent.TENANT_NAME));
            businessEvent.setUserCode(MapUtils.getString(values, CollectEvent.USER_CODE));
            businessEvent.setUserName(MapUtils.getString(values, CollectEvent.USER_NAME));
            businessEvent.setUserUniqId(MapUtils.getString(values, CollectEvent.USER_ID));

            final CollectEvent event = eventBuilder.addProperties(businessEvent).build();

            log.info("神策业务监控埋点[{}]任务[{}]耗时[{}ms]获取缓存[{}]",
                    businessEvent.getStepName(), businessEvent.getTaskId(), businessEvent.getCost(), values);

            // The distinct id is always reset from the cached user id, whatever the builder
            // produced.
            if (StringUtils.isBlank(businessEvent.getUserUniqId())) {
                event.setDistinctId(IdUtil.fastSimpleUUID());
                event.setIsLoginId(false);
            } else {
                event.setDistinctId(businessEvent.getUserUniqId());
                event.setIsLoginId(true);
            }
            sensorsService.record(event);
        });
    }

    private Map<String, Object> createMapFromUserHolder(BusinessCollectEvent businessEvent) {
        final Map<String, Object> values = Maps.newHashMap();

        // When a user is present all six keys are put, even with null values, so the map is then
        // non-empty.
        Optional.ofNullable(UserInfoHolder.get()).ifPresent(u -> {
            values.put(CollectEvent.USER_ID, u.getId());
            values.put(CollectEvent.TENANT_ID, u.getTenantId());
            values.put(CollectEvent.TENANT_CODE, u.getTenantCode());
            values.put(CollectEvent.TENANT_NAME, u.getTenantName());
            values.put(CollectEvent.USER_NAME, u.getUserName());
            values.put(CollectEvent.USER_CODE, u.getUserCode());
        });
        // Reached only when there is no current user, since otherwise the six keys are already
        // present.
        if (MapUtils.isEmpty(values)) {
            values.put(CollectEvent.USER_ID, businessEvent.getUserUniqId());
            values.put(CollectEvent.TENANT_ID, businessEvent.getTenantId());
            values.put(CollectEvent.TENANT_CODE, businessEvent.getTenantCode());
            values.put(CollectEvent.TENANT_NAME, businessEvent.getTenantName());
            values.put(CollectEvent.USER_NAME, businessEvent.getUserName());
            values.put(CollectEvent.USER_CODE, businessEvent.getUserCode());
        }
        return values;
    }
}
