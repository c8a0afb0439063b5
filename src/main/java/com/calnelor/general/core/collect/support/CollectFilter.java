/*
 * Wraps every method annotated with Collect in an around-advice. After the method runs, it turns
 * the thread's CollectHolder data into a BusinessCollectEvent and dispatches it by the
 * annotation's step. REQUEST goes to the inherited request method. RESPONSE reads the cached map
 * for the task and hands it to response with a cleanup callback. The storeValuesAndCheck override
 * caches per-task values in the DataStore, counts in-progress tasks and queues alarm events on the
 * ElasticJob. The ElasticJob consumer registered at startup turns those events into notices.
 */
package com.calnelor.general.core.collect.support;

import com.calnelor.general.core.collect.BusinessCollectEvent;
import com.calnelor.general.core.collect.CollectEvent;
import com.calnelor.general.core.collect.CollectWarnEvent;
import com.calnelor.general.core.collect.DataStore;
import com.calnelor.general.core.collect.SensorsService;
import com.calnelor.general.core.collect.annotation.Collect;
import com.calnelor.general.core.collect.enums.EventSimpleName;
import com.calnelor.general.core.collect.enums.Step;
import com.calnelor.general.core.common.copier.MapCopier;
import com.calnelor.general.core.configuration.properties.PolicyProperties;
import com.calnelor.general.core.configuration.properties.SensorsProperties;
import com.calnelor.general.core.configuration.properties.bean.Condition;
import com.calnelor.general.core.util.ElasticJob;
import com.calnelor.general.core.util.JobMessage;
import com.calnelor.general.core.util.SignEnum;
import com.calnelor.general.core.web.WebRequestContext;
import com.calnelor.general.core.web.WebResource;
import com.calnelor.general.core.web.parse.ExpressionSelector;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.general.core.constants.AppInfoEnum;
import com.calnelor.general.utils.enums.StatusEnum;
import com.calnelor.xplatalarm.service.XplatNoticeService;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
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
 * 在特定接口上增加此注解可以上报神策
 * <p>并在数据存储中记录正在处理的任务用于监控
 *
 * @see AbstractCollectFilter#storeValuesAndCheck(com.calnelor.general.core.collect.annotation.Collect, com.calnelor.general.core.collect.BusinessCollectEvent, java.util.Map)
 * @see com.calnelor.general.core.collect.CollectEvent
 * @see com.calnelor.general.core.collect.BusinessCollectEvent
 */
@Aspect
public class CollectFilter extends AbstractCollectFilter {

    private static final Logger log = LoggerFactory.getLogger(CollectFilter.class);

    /**
     * Only its enable flag is read, and it decides whether record does anything beyond clearing
     * the holder.
     */
    @Resource
    private SensorsProperties sensorsProperties;

    /**
     * Supplies the enable flag and the per-event conditions used by check.
     */
    @Resource
    private PolicyProperties policyProperties;

    @Resource
    private SensorsService sensorsService;

    /**
     * Holds one map per task under event name plus task id, and one shared counter per app and
     * event under app value plus event name plus the DOING sign value.
     */
    @Resource
    private DataStore dataStore;


    /**
     * 警告通知
     */
    @Resource
    private Optional<XplatNoticeService> alarmService;

    /**
     * Alarm events offered in check are delivered in batches to the handler registered in init.
     */
    @Resource
    private ElasticJob<JobMessage> elasticJob;

    @Resource
    private MapCopier mapCopier;

    /**
     * The body stays empty because the method only names the pointcut for the around advice.
     */
    @Pointcut("@annotation(com.calnelor.general.core.collect.annotation.Collect)")
    public void collectCut() { }

    @PostConstruct
    void init() {
        // With no notice service present, each delivered batch is iterated but nothing is sent.
        elasticJob.execute(events -> events.forEach(event -> alarmService.ifPresent(service -> {
            // The event is converted to a map and used as the template context, so template
            // placeholders must match CollectWarnEvent property names.
            final String message = ExpressionSelector.JET.getParser().parse(event.getSign().getNoticeTemplate(), mapCopier.beanToMap(event));
            service.createNotice("\u76d1\u63a7\u62a5\u8b66", message);
        })));
    }

    @Around("collectCut()")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {

        // The target's class is used so that the method and annotation are resolved on the actual
        // bean rather than the proxy.
        Class<?> targetClass = joinPoint.getTarget().getClass();
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        // Resolving on the target class reads @Collect from the implementing class, of any
        // visibility, else from the interface method it implements.
        Method method = AopUtils.getMostSpecificMethod(methodSignature.getMethod(), targetClass);
        Collect collect = AnnotationUtils.findAnnotation(method, Collect.class);
        if (log.isDebugEnabled()) {
            log.debug("\u795e\u7b56\u4e1a\u52a1\u76d1\u63a7\u57cb\u70b9[{}.{}]\u5f00\u59cb\u6267\u884c[{}{}]",
                    targetClass.getSimpleName(),
                    method.getName(),
                    collect.eventName(),
                    collect.step());
        }
        // Recording runs in finally, so success and failure are both reported. Only an Exception
        // adds error data, while an Error still reaches record.
        try {
            return joinPoint.proceed();
        } catch (Exception e) {
            // The message is added as an error and FAILED is passed to statusIfNull before
            // rethrowing, so the caller still sees the original exception.
            CollectHolder.put(CollectHolder.get().addErrors(e.getMessage()).statusIfNull(StatusEnum.FAILED.getValue().toString()));
            throw e;
        } finally {
            record(collect);
        }
    }


    /**
     * 1. 在数据存储中记录正在处理的任务，超过策略配置的范围时发送通知
     * <p>
     * 2. 记录神策
     */
    private void record(Collect collect) {
        // Only an explicit FALSE disables recording; a null setting leaves it enabled. The
        // holder is still cleared, so nothing of this call stays on the thread.
        if (Boolean.FALSE.equals(sensorsProperties.getEnable())) {
            CollectHolder.clearContext();
            return;
        }
        // Built before the try so the REQUEST and RESPONSE branches share the same named event
        // with the user attached.
        CollectEvent.Builder eventBuilder = CollectEvent.builder()
                .eventName(collect.eventName())
                .attachUser();

        try {
            BusinessCollectEvent.BusinessCollectEventBuilder businessBuilder = BusinessCollectEvent.builder();
            // Defaults come from AppInfoEnum. The step name joins the event value and the step
            // name, and value 1.0 makes each call count once.
            businessBuilder.appId(AppInfoEnum.appId()).appName(AppInfoEnum.appName()).step(collect.step().getValue())
                    .stepName(collect.eventName().getValue() + collect.step().getName())
                    .value(1.0d);

            // An annotation appInfo other than AUTO replaces both the app id and the app name.
            if(AppInfoEnum.AUTO.isValueNotEquals(collect.appInfo().getValue())){
                businessBuilder.appId(collect.appInfo().getValue()).appName(collect.appInfo().getName());
            }
            // 请求来源
            if (MapUtils.isNotEmpty(WebRequestContext.get())) {
                // The request origin is read only when a web context with entries exists, and a
                // missing ORIGINAL entry leaves clientOriginal unset.
                Optional.ofNullable(WebRequestContext.get().get(WebResource.ORIGINAL)).ifPresent(original -> {
                    businessBuilder.clientOriginal(GeneralUtil.asString(original));
                });
            }
            BusinessCollectEvent businessEvent = businessBuilder.build();
            //业务填充的移动过来
            if (CollectHolder.available()) {
                // Business fields filled during the call are copied onto the event, and the holder
                // is then cleared so nothing carries over to the thread's next task.
                CollectMapper.INSTANCE.map(CollectHolder.get(), businessEvent);
                CollectHolder.clearContext();
            }
            // With no status, nothing is sent or cached. On RESPONSE this also leaves the DOING
            // counter undecremented.
            if (null == businessEvent.getStatus()) {
                log.warn("\u795e\u7b56\u4e1a\u52a1\u76d1\u63a7\u57cb\u70b9[{}]\u72b6\u6001\u4e3a\u7a7a!!", businessEvent.getTaskId());
                return;
            }
            if (Step.REQUEST.equals(collect.step())) {
               request(collect,eventBuilder,businessEvent);
            }
            if (Step.RESPONSE.equals(collect.step())) {
                // storeValuesAndCheck builds its key from the enum itself rather than name(), so
                // the two keys agree only while the enum's string form is its name.
                String key = collect.eventName().name() + businessEvent.getTaskId();
                Map<String, Object> cacheData = dataStore.getMap(key);
                // The callback removes the task's cached map and decrements the same DOING counter
                // that storeValuesAndCheck increments, keeping the in-progress count balanced.
                response(key,cacheData,eventBuilder,businessEvent,k -> {
                    dataStore.del(k);
                    final String doingKey = collect.appInfo().getValue() + collect.eventName().name() + SignEnum.DOING.getValue();
                    dataStore.decrementAndGet(doingKey);
                });
            }
        } catch (Exception e) {
            // Failures are logged and swallowed so that monitoring never replaces the intercepted
            // method's result or exception.
            log.error("\u795e\u7b56\u4e1a\u52a1\u76d1\u63a7\u57cb\u70b9\u5f02\u5e38[{}]", e.getMessage(), e);
        }
    }


    @Override
    void storeValuesAndCheck(Collect collect, BusinessCollectEvent businessEvent, Map<String, Object> values) {
        EventSimpleName event = collect.eventName();
        String key = event + businessEvent.getTaskId();
        // setMap reports affected rows, and zero is treated as a failed pre-store and recorded as
        // an error on the event.
        int count = dataStore.setMap(key, values);
        if (log.isDebugEnabled()) {
            log.debug("\u795e\u7b56\u4e1a\u52a1\u76d1\u63a7\u57cb\u70b9[{}]\u4efb\u52a1[{}]\u9884\u8bbe\u7f13\u5b58\u5f71\u54cd\u884c\u6570[{}]",
                    businessEvent.getStepName(), businessEvent.getTaskId(), count);
        }
        if (count == 0) {
            businessEvent.addError("\u7f13\u5b58:" + key + "\u9884\u5b58\u5931\u8d25");
        }

        final String doingKey = collect.appInfo().getValue() + collect.eventName().name() + SignEnum.DOING.getValue();
        // Each stored request raises the shared count. For example, three requests without
        // responses leave it at 3.
        long countDoing = dataStore.incrementAndGet(doingKey);

        log.info("\u795e\u7b56\u4e1a\u52a1\u76d1\u63a7\u57cb\u70b9\u8bf7\u6c42\u5904\u7406\u4e2d\u4efb\u52a1[{},{}\u6761]\u914d\u7f6e:{}", doingKey,countDoing,policyProperties.toString());

        // 配置条件预警
        if (Boolean.TRUE.equals(policyProperties.getEnable())) {
            check(collect, businessEvent,policyProperties.getConditions(), countDoing);
        }
    }

    /**
     * 1. 规则预警，按 collectEvent 的类型匹配条件
     *
     * @see EventSimpleName
     * @see PolicyProperties
     */
    private void check(Collect collect, BusinessCollectEvent businessEvent,List<Condition> conditions, long countDoing) {
        EventSimpleName event = collect.eventName();
        // 告警事件
        CollectWarnEvent warnEvent = new CollectWarnEvent();
        warnEvent.setEventName(event.getValue());
        warnEvent.setEvent(event.name());
        if (CollectionUtils.isNotEmpty(conditions)) {
            // Only the first condition whose event equals the enum name applies, and later
            // duplicates are ignored.
            Optional<Condition> condOptional = conditions.stream().filter(c -> event.name().equals(c.getEvent())).findFirst();
            if (condOptional.isPresent()) {
                log.info("\u795e\u7b56\u4e1a\u52a1\u76d1\u63a7\u57cb\u70b9\u8bf7\u6c42Doing {} {}", countDoing,condOptional.get().getMaxDoing());
                // The comparison is inclusive. With maxDoing 5, the fifth in-progress task raises
                // an alarm, and so does every further request while the count stays at 5 or more.
                if(countDoing >= condOptional.get().getMaxDoing()){
                    warnEvent.setSign(SignEnum.DOING);
                    warnEvent.setMax(condOptional.get().getMaxDoing());
                    warnEvent.setCountDoing(countDoing);
                    elasticJob.offer(warnEvent);
                }
            }
        }
        // The business warning message is queued independently of the threshold, and it is also
        // queued when no conditions are configured.
        if (StringUtils.isNotBlank(businessEvent.getWarnMsg())) {
            // A new event, so the alarm offered above keeps its own sign.
            CollectWarnEvent msgEvent = new CollectWarnEvent();
            msgEvent.setEventName(event.getValue());
            msgEvent.setEvent(event.name());
            msgEvent.setSign(businessEvent.getSign());
            msgEvent.setMsg(businessEvent.getWarnMsg());
            elasticJob.offer(msgEvent);
        }
    }

    @Override
    void record(CollectEvent collectEvent) {
        // CollectEvent records are passed straight to SensorsService.
        sensorsService.record(collectEvent);
    }
}
