package com.calnelor.general.core.collect;

import com.calnelor.general.core.extention.SPI;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.general.utils.json.JsonUtil;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Storage extension point; only setMap, getMap and del must be implemented, the rest default to
 * no-ops.
 */
@SPI(value = "dataStore")
public interface DataStore {

    int setMap(String key, Map<String, Object> map);

    /**
     * <p>set存储，支持过期时间</p>
     *
     * @param key      key
     * @param value    value
     * @param expire   过期时间
     * @param timeUnit 过期时间单位
     *
     * @return 存储成功条数
     */
    default int set(String key, Object value, int expire, TimeUnit timeUnit) {
        // The default stores nothing and reports zero entries written.
        return 0;
    }

    /**
     * <p>set存储，支持过期时间</p>
     *
     * @param key      key
     * @param value    value
     * @param expire   过期时间
     * @param timeUnit 过期时间单位
     *
     * @return 存储成功条数
     */
    default int setJson(String key, Object value, int expire, TimeUnit timeUnit) {
        // Serializes to JSON first, so storage sees a string; it returns 0 unless set is
        // overridden.
        return set(key, JsonUtil.toJsonString(value), expire, timeUnit);
    }

    /**
     * <p>根据 key 获取一个或多个值，</p>
     *
     * @param key key
     *
     * @return 获取的值
     */
    default Object get(String key) {
        // Returning null here makes getByJson return null as well.
        return null;
    }

    /**
     * <p>根据 key 获取一个或多个 Hash 值</p>
     *
     * @param key key
     *
     * @return 获取的值
     */
    Map<String, Object> getMap(String key);

    /**
     * <p>根据 key 反序列化</p>
     *
     * @param key    key
     * @param target 目标类型
     * @param <T>    泛型
     *
     * @return 目标对象
     */
    default <T> T getByJson(String key, Class<T> target) {
        // Reads the stored value as a string and parses it; a missing key gives null rather than
        // an exception.
        return Optional.ofNullable(get(key))
                .map(v -> JsonUtil.parseObject(GeneralUtil.asString(v), target))
                .orElse(null);
    }


    /**
     * <p>删除一个或多个 key，</p>
     *
     * @param key key
     */
    void del(String... key);

    /**
     * <p>计数器自增</p>
     *
     * @param key key
     *
     * @return 自增结果
     */
    default long incrementAndGet(String key) {
        // Without an override counters never move and always read 0.
        return 0l;
    }

    /**
     * <p>计数器自减</p>
     *
     * @param key key
     *
     * @return 自减结果
     */
    default long decrementAndGet(String key) {
        return 0L;
    }

}
