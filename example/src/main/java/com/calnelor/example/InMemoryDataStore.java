package com.calnelor.example;

import com.calnelor.general.core.collect.DataStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The service's DataStore, kept in memory (a real service would use Redis or a database);
 * expiry is not kept.
 */
public class InMemoryDataStore implements DataStore {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();

    @Override
    public int setMap(String key, Map<String, Object> map) {
        // kept as given: a call without a signed-in user stores null user fields
        values.put(key, map);
        // Returns the number of entries stored, not 1 as set does.
        return map.size();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getMap(String key) {
        return (Map<String, Object>) values.get(key);
    }

    @Override
    public int set(String key, Object value, int expire, TimeUnit timeUnit) {
        // expire and timeUnit are ignored. An entry stays until del removes it.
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

    /**
     * Counters live apart from values, so del never resets one. A fresh key counts from 0: the
     * first increment gives 1, the first decrement gives -1.
     */
    @Override
    public long incrementAndGet(String key) {
        return counters.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
    }

    @Override
    public long decrementAndGet(String key) {
        return counters.computeIfAbsent(key, k -> new AtomicLong()).decrementAndGet();
    }
}
