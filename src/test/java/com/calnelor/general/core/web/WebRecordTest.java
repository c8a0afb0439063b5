/*
 * Boots a Spring context with the test app, a capturing Sensors consumer and two sample beans,
 * then drives them. A MockMvc request to a @Collect handler must log request and response lines
 * tagged with a trace id, return that id in a header and report the client origin. A path under
 * the excluded pattern gets none of these. WebResource.getOriginal is checked against user-agent
 * strings, and @LogRecord titles are checked with the SpEL parser and then the jet one.
 */
package com.calnelor.general.core.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.calnelor.general.core.TestSupport;
import com.calnelor.general.core.collect.annotation.Collect;
import com.calnelor.general.core.collect.enums.EventSimpleName;
import com.calnelor.general.core.collect.support.CollectHolder;
import com.calnelor.general.core.configuration.properties.RecordProperties;
import com.calnelor.general.core.web.annotation.LogRecord;
import com.calnelor.general.utils.enums.StatusEnum;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Bean;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Jobs 7 and 8: web request lines and @LogRecord titles.
 */
@SpringBootTest(classes = {TestSupport.App.class, TestSupport.Sensors.class, WebRecordTest.Service.class}, properties = {
        "xforce.gen-tool.sensor.enable=true",
        "xforce.gen-tool.sensor.async=false",
        "xforce.gen-tool.sensor.ignoreNullValues=true",
        "xforce.gen-tool.record.excludePatterns=/api/skip/**",
        "logging.level.com.calnelor=debug",
        "logging.pattern.level=%5p [%X{traceId}]"})
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class WebRecordTest {

    // Registers Api and Titles as beans, so the test calls them through the context rather than as
    // plain instances.
    static class Service {

        @Bean
        Api api() {
            return new Api();
        }

        @Bean
        Titles titles() {
            return new Titles();
        }
    }

    @RestController
    public static class Api {

        @Collect(eventName = EventSimpleName.OCR)
        @PostMapping("/api/ocr")
        public String ocr(@RequestBody String body) {
            CollectHolder.get().taskId("w1").status(StatusEnum.SUCCESS);
            // Returns the trace id seen inside the handler followed by the body, so the test can
            // match it to the response header and see that the body was still readable.
            return MDC.get(WebResource.TRACE_ID) + body;
        }

        @GetMapping("/api/skip/ping")
        public String skip() {
            return "pong";
        }
    }

    public static class Titles {

        /**
         * genTrace is set so that a trace id exists during the call; spel returns it, and the test
         * expects it non-blank inside and cleared afterwards.
         */
        @LogRecord(title = "task #{#taskId}", genTrace = true)
        public String spel(String taskId) {
            LogRecordHolder.putVariable("taskId", taskId);
            return MDC.get(WebResource.TRACE_ID);
        }

        /**
         * The ${} form is the jet syntax; the test switches the expression property to jet before
         * calling this.
         */
        @LogRecord(title = "task ${taskId}", debug = false)
        public void jet(String taskId) {
            LogRecordHolder.putVariable("taskId", taskId);
        }
    }

    @Autowired
    MockMvc mvc;

    @Autowired
    TestSupport.CapturingConsumer consumer;

    @Autowired
    Titles titles;

    @Resource
    RecordProperties recordProperties;

    @Test
    void requestAndResponseLinesCarryTheTraceAndOrigin(CapturedOutput output) throws Exception {
        // The iPhone user-agent is what makes the collected origin wap below.
        MockHttpServletResponse response = mvc.perform(post("/api/ocr?id=3").content("{\"n\":1}")
                .header("user-agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0)")).andReturn().getResponse();

        String traceId = response.getHeader(WebResource.TRACE_ID);
        assertThat(traceId).isNotBlank();
        // the handler still reads the body that the request line shows
        assertThat(response.getContentAsString()).isEqualTo(traceId + "{\"n\":1}");
        // logging.pattern.level writes the MDC trace id in brackets, so filtering on it keeps only
        // lines logged while this request held that id.
        assertThat(output.getOut().lines().filter(line -> line.contains("[" + traceId + "]")))
                .anyMatch(line -> line.contains("webRequest[POST./api/ocr],accessUserId:0,queryString:id=3,body:{\"n\":1}"))
                .anyMatch(line -> line.contains("webResponse[/api/ocr200]"));
        assertThat(consumer.properties(0)).containsEntry("clientOriginal", "wap");
        // MockMvc runs the request on the test thread, so a trace id left in the MDC would show
        // here.
        assertThat(MDC.get(WebResource.TRACE_ID)).isNull();

        response = mvc.perform(get("/api/skip/ping")).andReturn().getResponse();
        assertThat(response.getHeader(WebResource.TRACE_ID)).isNull();
        assertThat(output).doesNotContain("/api/skip/ping");
    }

    @Test
    void originComesFromTheUserAgent() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // With no user-agent header the origin falls back to pc.
        assertThat(WebResource.getOriginal(request)).isEqualTo("pc");
        request.addHeader("user-agent", "Mozilla/5.0 (Linux; Android 13) MicroMessenger/8.0");
        // MicroMessenger wins over Android: the same Android string without it gives wap below.
        assertThat(WebResource.getOriginal(request)).isEqualTo("we-chat");
        request = new MockHttpServletRequest();
        request.addHeader("user-agent", "Mozilla/5.0 (Linux; Android 13)");
        assertThat(WebResource.getOriginal(request)).isEqualTo("wap");
    }

    @Test
    void titlesAreParsedWithSpelOrJet(CapturedOutput output) {
        assertThat(titles.spel("t1")).isNotBlank();
        assertThat(MDC.get(WebResource.TRACE_ID)).isNull();
        assertThat(output).contains("title:task t1 request:[t1]");

        // The properties bean is shared by the whole context, so the finally block restores spel
        // for the other tests.
        recordProperties.setExpression("jet");
        try {
            titles.jet("t2");
        } finally {
            recordProperties.setExpression("spel");
        }
        assertThat(output).contains("title:task t2 request:[t2]");
    }
}
