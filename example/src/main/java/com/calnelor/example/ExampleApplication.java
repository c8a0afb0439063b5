package com.calnelor.example;

import com.calnelor.general.core.collect.DataStore;
import com.calnelor.xplatalarm.service.XplatNoticeService;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * A service using general-core: it hands in the DataStore and the notice service, and sets the
 * current user (HeaderUserFilter).
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * The library's collected state and counters go through this store. The example keeps them in
     * memory, so they are lost on restart.
     */
    @Bean
    public DataStore dataStore() {
        return new InMemoryDataStore();
    }

    @Bean
    public XplatNoticeService xplatNoticeService() {
        return new XplatNoticeService();
    }
}
