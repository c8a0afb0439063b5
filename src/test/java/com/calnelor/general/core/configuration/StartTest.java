package com.calnelor.general.core.configuration;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.general.core.TestSupport;
import com.calnelor.general.core.collect.CollectEvent;
import com.calnelor.general.core.collect.DataStore;
import com.calnelor.general.core.collect.SensorsService;
import com.calnelor.general.core.collect.impl.DefaultSensorsServiceImpl;
import com.calnelor.general.core.collect.support.CollectFilter;
import com.calnelor.general.core.configuration.properties.SensorsProperties;
import com.calnelor.general.core.util.ElasticJob;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The library started as a service starts it: its auto-configuration on the classpath.
 */
class StartTest {

    private static ConfigurableApplicationContext start(Class<?> config, String... properties) {
        return new SpringApplicationBuilder(TestSupport.App.class, config).web(WebApplicationType.NONE)
                .profiles("fat").properties(properties).run();
    }

    @Test
    void sensorsOffGivesTheEmptyServiceAndProfileSettings() {
        try (ConfigurableApplicationContext context = start(Object.class)) {
            SensorsService service = context.getBean(SensorsService.class);
            assertThat(service.getClass().getName()).endsWith("SensorsServiceEmptyImpl");
            service.record(CollectEvent.builder().eventName("x").build());
            assertThat(context.getBeansOfType(CollectFilter.class)).isEmpty();
            // general-common-fat.properties sets it for the active profile
            assertThat(context.getBean("sensorsProperties", SensorsProperties.class).getBulkSize()).isEqualTo(50);
        }
    }

    @Test
    void sensorsOnRecordsThroughTheDefaultService() throws InterruptedException {
        try (ConfigurableApplicationContext context = start(TestSupport.Sensors.class, "xforce.gen-tool.sensor.enable=true")) {
            assertThat(context.getBean(CollectFilter.class)).isNotNull();
            assertThat(context.getBean(DataStore.class).getClass().getName()).endsWith("DataStoreEmptyImpl");
            assertThat(context.getBean(ElasticJob.class).getClass().getName()).endsWith("ElasticJobEmptyImpl");
            SensorsService service = context.getBean(SensorsService.class);
            assertThat(service).isInstanceOf(DefaultSensorsServiceImpl.class);
            TestSupport.CapturingConsumer consumer = context.getBean(TestSupport.CapturingConsumer.class);

            service.record(CollectEvent.builder().eventName("xforce_unified1_OCR").distinctId("7").isLoginId(true)
                    .addProperty("taskId", "t1").build());
            for (int i = 0; i < 50 && consumer.records.isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertThat(consumer.records).hasSize(1);
            assertThat(consumer.records.get(0)).containsEntry("event", "xforce_unified1_OCR")
                    .containsEntry("distinct_id", "7");
            assertThat(consumer.properties(0)).containsEntry("taskId", "t1");
        }
    }
}
