package com.calnelor.general.core.collect.impl;

import static org.assertj.core.api.Assertions.assertThat;

import com.sensorsdata.analytics.javasdk.ISensorsAnalytics;
import com.sensorsdata.analytics.javasdk.bean.FailedData;
import com.sun.net.httpserver.HttpServer;
import com.calnelor.general.core.TestSupport;
import com.calnelor.general.core.collect.CollectEvent;
import com.calnelor.general.core.collect.FastSendFailService;
import com.calnelor.general.core.collect.SensorsService;
import com.calnelor.general.core.collect.support.FailSendSupport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * Job 6: with fastConsumer, a failed send is kept and sent again.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FastSendFailTest {

    static HttpServer server;

    static volatile int status = 500;

    static final List<String> RECEIVED = new CopyOnWriteArrayList<>();

    static ConfigurableApplicationContext context;

    static class Service {

        @Bean
        TestSupport.MemoryDataStore dataStore() {
            return new TestSupport.MemoryDataStore();
        }
    }

    @BeforeAll
    static void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (status == 200) {
                String data = URLDecoder.decode(form.replaceAll(".*data_list=([^&]*).*", "$1"), StandardCharsets.UTF_8);
                RECEIVED.add(new String(new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)))
                        .readAllBytes(), StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        context = new SpringApplicationBuilder(TestSupport.App.class, Service.class).web(WebApplicationType.NONE)
                .profiles("dev").properties(
                        "xforce.gen-tool.sensor.enable=true",
                        "xforce.gen-tool.sensor.fastConsumer=true",
                        "xforce.gen-tool.sensor.debug=false",
                        "xforce.gen-tool.sensor.async=false",
                        "xforce.gen-tool.sensor.failedRetryCheck=timeout,failed to send data",
                        "xforce.gen-tool.sensor.serverUrl=http://127.0.0.1:" + server.getAddress().getPort() + "/sa")
                .run();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static FailedData failed(String message, String taskId) {
        return new FailedData(message, List.of(Map.of("event", "xforce_unified1_OCR", "distinct_id", "7",
                "time", 1L, "properties", Map.of("taskId", taskId, "$is_login_id", true))));
    }

    @Test
    @Order(1)
    void failedSendIsSkippedOnRetryCheckElseBufferedElseStored() {
        FastSendFailService service = context.getBean(FastSendFailService.class);
        LinkedBlockingQueue<CollectEvent> buffer = context.getBean(FailSendSupport.class).getBuffer();
        TestSupport.MemoryDataStore dataStore = context.getBean(TestSupport.MemoryDataStore.class);

        assertThat(service.onFailed(failed("invalid property value", "s1"))).isZero();
        assertThat(buffer).isEmpty();

        assertThat(service.onFailed(failed("timeout", "b1"))).isOne();
        assertThat(buffer).hasSize(1);
        assertThat(buffer.peek().getPropertyMap()).containsEntry("taskId", "b1");

        while (buffer.remainingCapacity() > 0) {
            buffer.offer(buffer.peek());
        }
        service.onFailed(failed("timeout", "d1"));
        assertThat((String) dataStore.get("xforce.gen-tool.retryExactd1")).contains("\"taskId\":\"d1\"");
        assertThat((String) dataStore.get("xforce.gen-tool.todoRetry")).isEqualTo("[\"d1\"]");
        buffer.clear();
    }

    @Test
    @Order(2)
    void failedEventIsSentAgainAtShutdown() throws InterruptedException {
        FailSendSupport support = context.getBean(FailSendSupport.class);

        context.getBean(SensorsService.class).record(CollectEvent.builder().eventName("xforce_unified1_OCR")
                .distinctId("7").isLoginId(true).addProperty("taskId", "f1").build());
        for (int i = 0; i < 100 && support.getBuffer().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertThat(support.getBuffer()).hasSize(1);

        status = 200;
        ISensorsAnalytics sensorsAnalytics = context.getBean(ISensorsAnalytics.class);
        context.close();
        // what the SDK's shutdown hook does when the JVM exits
        sensorsAnalytics.flush();

        assertThat(RECEIVED).hasSize(1);
        assertThat(RECEIVED.get(0)).contains("\"event\":\"xforce_unified1_OCR\"").contains("\"taskId\":\"f1\"");
    }
}
