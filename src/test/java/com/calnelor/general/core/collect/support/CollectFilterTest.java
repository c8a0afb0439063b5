package com.calnelor.general.core.collect.support;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.calnelor.general.core.TestSupport;
import com.calnelor.general.core.collect.CollectEvent;
import com.calnelor.general.core.collect.CollectWarnEvent;
import com.calnelor.general.core.collect.SensorsService;
import com.calnelor.general.core.collect.annotation.Collect;
import com.calnelor.general.core.collect.enums.EventSimpleName;
import com.calnelor.general.core.collect.enums.Step;
import com.calnelor.general.core.configuration.properties.SensorsProperties;
import com.calnelor.general.core.util.ElasticJob;
import com.calnelor.general.core.util.JobMessage;
import com.calnelor.general.core.util.SignEnum;
import com.calnelor.general.utils.enums.StatusEnum;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.xplatalarm.service.XplatNoticeService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.context.annotation.Bean;

/**
 * Jobs 2 to 5: @Collect REQUEST and RESPONSE, policy alarms, null values dropped.
 */
@SpringBootTest(classes = {TestSupport.App.class, TestSupport.Sensors.class, CollectFilterTest.Service.class}, properties = {
        "xforce.gen-tool.sensor.enable=true",
        "xforce.gen-tool.sensor.async=false",
        "xforce.gen-tool.sensor.ignoreNullValues=true",
        "xforce.gen-tool.policy.enable=true",
        "xforce.gen-tool.policy.conditions=[{\"event\":\"OCR\",\"maxDoing\":2}]"})
class CollectFilterTest {

    static final String DOING_KEY = "autoOCRdoing";

    static class Service {

        @Bean
        TestSupport.MemoryDataStore dataStore() {
            return new TestSupport.MemoryDataStore();
        }

        @Bean
        Tasks tasks() {
            return new Tasks();
        }
    }

    public static class Tasks {

        @Collect(eventName = EventSimpleName.OCR)
        public void start(String taskId, String status, String warn) {
            CollectHolder.get().taskId(taskId).status(status).addInvoice("s", "044001", "12345678");
            if (null != warn) {
                CollectHolder.get().pushWarn(SignEnum.DEF, warn);
            }
        }

        @Collect(eventName = EventSimpleName.OCR, step = Step.RESPONSE)
        public void finish(String taskId) {
            CollectHolder.get().taskId(taskId).status(StatusEnum.SUCCESS);
        }

        @Collect(eventName = EventSimpleName.OCR)
        public void fail(String taskId) {
            CollectHolder.get().taskId(taskId);
            throw new IllegalStateException("engine down");
        }
    }

    @Autowired
    Tasks tasks;

    @Autowired
    TestSupport.CapturingConsumer consumer;

    @Autowired
    TestSupport.MemoryDataStore dataStore;

    @Autowired
    SensorsService sensorsService;

    @Autowired
    SensorsProperties sensorsProperties;

    @MockBean
    XplatNoticeService noticeService;

    @SpyBean
    ElasticJob<JobMessage> elasticJob;

    @BeforeEach
    void signIn() {
        UserInfoHolder.put(new TestSupport.User(7L, 1001L));
    }

    @AfterEach
    void reset() {
        UserInfoHolder.clear();
        consumer.records.clear();
        dataStore.values.clear();
        dataStore.counters.clear();
    }

    @Test
    void requestSendsTheEventAndCachesTheTask() {
        tasks.start("t1", "SUCCESS", null);

        assertThat(consumer.records).hasSize(1);
        assertThat(consumer.records.get(0)).containsEntry("event", "xforce_unified1_OCR")
                .containsEntry("distinct_id", "7");
        assertThat(consumer.properties(0)).containsEntry("taskId", "t1").containsEntry("status", "SUCCESS")
                .containsEntry("step", 1).containsEntry("appId", "general-tool").containsEntry("tenant_id", 1001L)
                .containsEntry("invoices", List.of("s")).containsEntry("invoiceNames", List.of("增值税专用发票"))
                .containsEntry("$is_login_id", true);
        assertThat(dataStore.getMap("OCRt1")).containsEntry("user_id", 7L).containsKey("time");
        assertThat(dataStore.counters.get(DOING_KEY)).hasValue(1);

        UserInfoHolder.put(new TestSupport.User(8L, 1002L));
        tasks.start("t9", "SUCCESS", null);

        assertThat(consumer.records.get(1)).containsEntry("distinct_id", "8");
        assertThat(dataStore.getMap("OCRt9")).containsEntry("user_id", 8L);
        assertThat(dataStore.getMap("OCRt1")).containsEntry("user_id", 7L);
    }

    @Test
    void recordingTurnedOffStillClearsTheHolder() {
        sensorsProperties.setEnable(false);
        try {
            tasks.start("t10", "SUCCESS", null);
        } finally {
            sensorsProperties.setEnable(true);
        }

        assertThat(consumer.records).isEmpty();
        assertThat(CollectHolder.available()).isFalse();
    }

    @Test
    void requestWithoutSignedInUserSendsAnAnonymousIdAndCachesTheTask() {
        UserInfoHolder.clear();

        tasks.start("t8", "SUCCESS", null);

        assertThat((String) consumer.records.get(0).get("distinct_id")).matches("[0-9a-f]{32}");
        // the SDK writes $is_login_id only for a login id
        assertThat(consumer.properties(0)).containsEntry("taskId", "t8").doesNotContainKey("$is_login_id");
        assertThat(dataStore.getMap("OCRt8")).containsEntry("user_id", null).containsKey("time");
    }

    @Test
    void requestWithoutStatusSendsNothing() {
        tasks.start("t2", null, null);

        assertThat(consumer.records).isEmpty();
        assertThat(dataStore.values).isEmpty();
    }

    @Test
    void failingMethodRecordsFailedAndRethrows() {
        assertThatThrownBy(() -> tasks.fail("t3")).isInstanceOf(IllegalStateException.class).hasMessage("engine down");

        assertThat(consumer.properties(0)).containsEntry("status", "FAILED")
                .containsEntry("errors", List.of("engine down"));
    }

    @Test
    void responseSendsCostForTheRequestUser() {
        tasks.start("t4", "SUCCESS", null);
        UserInfoHolder.put(new TestSupport.User(8L, 1002L));

        tasks.finish("t4");

        assertThat(consumer.records).hasSize(2);
        assertThat(consumer.records.get(1)).containsEntry("distinct_id", "7");
        Map<String, Object> response = consumer.properties(1);
        assertThat(response).containsEntry("value", -1.0).containsEntry("step", 2).containsEntry("tenantId", "1001");
        assertThat((Long) response.get("cost")).isNotNegative();
        assertThat(dataStore.values).isEmpty();
        assertThat(dataStore.counters.get(DOING_KEY)).hasValue(0);
    }

    @Test
    void responseWithoutCachedRequestSendsNothing() {
        tasks.finish("t5");

        assertThat(consumer.records).isEmpty();
    }

    @Test
    void alarmAtTheLimitAndBusinessWarningReachTheNoticeService() {
        tasks.start("t6", "SUCCESS", null);
        verify(elasticJob, never()).offer(any());

        tasks.start("t7", "SUCCESS", "disk full");

        verify(elasticJob).offer(argThat(m -> m.getSign() == SignEnum.DOING
                && ((CollectWarnEvent) m).getCountDoing() == 2));
        verify(noticeService, timeout(70_000)).createNotice(eq("监控报警"), contains("处理中任务数2已达上限2"));
        verify(noticeService, timeout(1_000)).createNotice(eq("监控报警"), contains("预警: disk full"));
        assertThat(consumer.properties(1)).containsEntry("sign", "def");
    }

    @Test
    void nullValuesAreDroppedBeforeSending() {
        CollectEvent event = CollectEvent.builder().eventName("xforce_unified1_OCR").distinctId("7").isLoginId(true)
                .addProperty("kept", "v").addProperty("dropped", (String) null).build();

        sensorsService.record(event);

        assertThat(consumer.properties(0)).containsEntry("kept", "v").doesNotContainKey("dropped");
    }
}
