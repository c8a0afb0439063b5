/*
 * Test fixtures for what a host service provides around the library. They are an application class
 * that brings the library in through auto-configuration, an analytics client whose consumer keeps
 * records in memory, a map-backed DataStore and a fixed user. Tests read CapturingConsumer.records
 * and MemoryDataStore's public maps directly to check what was sent and stored.
 */
package com.calnelor.general.core;

import com.sensorsdata.analytics.javasdk.ISensorsAnalytics;
import com.sensorsdata.analytics.javasdk.SensorsAnalytics;
import com.sensorsdata.analytics.javasdk.consumer.Consumer;
import com.calnelor.general.core.collect.DataStore;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Bean;

/**
 * What a service hands in around the library in tests.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * A service's application class: the library comes in through its auto-configuration.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    public static class App {
    }

    /**
     * The SDK, sending to a capturing consumer instead of the server.
     */
    public static class Sensors {

        /**
         * The consumer is its own bean so that a test can inject it and read the records produced
         * by the client built on it.
         */
        @Bean
        public CapturingConsumer consumer() {
            return new CapturingConsumer();
        }

        @Bean
        public ISensorsAnalytics sensorsAnalytics(CapturingConsumer consumer) {
            return new SensorsAnalytics(consumer);
        }
    }

    /**
     * Keeps what the SDK would send to the server.
     */
    public static class CapturingConsumer implements Consumer {

        /**
         * CopyOnWriteArrayList lets the test thread iterate the records while sends from other
         * threads go on.
         */
        public final List<Map<String, Object>> records = new CopyOnWriteArrayList<>();

        @Override
        public void send(Map<String, Object> record) {
            records.add(record);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }

        @SuppressWarnings("unchecked")
        public Map<String, Object> properties(int index) {
            // Each record carries its event properties under "properties". index counts from 0 in
            // send order, and an index out of range throws IndexOutOfBoundsException.
            return (Map<String, Object>) records.get(index).get("properties");
        }
    }

    /**
     * Plain values and maps share the values map, and counters are kept apart. As a result, del
     * never resets a counter.
     */
    public static class MemoryDataStore implements DataStore {

        public final Map<String, Object> values = new ConcurrentHashMap<>();

        public final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();

        @Override
        public int setMap(String key, Map<String, Object> map) {
            values.put(key, map);
            // Returns 1 whatever the size of the map.
            return 1;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Map<String, Object> getMap(String key) {
            // The cast is checked against Map, so a key that holds another kind of value throws
            // ClassCastException here.
            return (Map<String, Object>) values.get(key);
        }

        @Override
        public int set(String key, Object value, int expire, TimeUnit timeUnit) {
            // expire and timeUnit are ignored, so entries stay until del.
            values.put(key, value);
            return 1;
        }

        @Override
        public Object get(String key) {
            return values.get(key);
        }

        @Override
        public void del(String... keys) {
            for (String key : keys) {
                values.remove(key);
            }
        }

        @Override
        public long incrementAndGet(String key) {
            // A counter starts at zero on first use. The first increment returns 1, and a first
            // decrement returns -1.
            return counters.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
        }

        @Override
        public long decrementAndGet(String key) {
            return counters.computeIfAbsent(key, k -> new AtomicLong()).decrementAndGet();
        }
    }

    /**
     * Codes and names are built from the ids. For example, new User(3L, 9L) gives user code "U3",
     * user name "user 3" and tenant code "T9". Null ids appear as "null" in the text.
     */
    public static class User implements IAuthorizedUser {

        private final Long id;

        private final Long tenantId;

        public User(Long id, Long tenantId) {
            this.id = id;
            this.tenantId = tenantId;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public Long getTenantId() {
            return tenantId;
        }

        @Override
        public String getTenantCode() {
            return "T" + tenantId;
        }

        @Override
        public String getTenantName() {
            return "tenant " + tenantId;
        }

        @Override
        public String getUserName() {
            return "user " + id;
        }

        @Override
        public String getUserCode() {
            return "U" + id;
        }
    }
}
