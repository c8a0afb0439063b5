/*
 * Key-value storage extension point registered with SPI under "dataStorage". Implementations must
 * supply map storage, map reads and deletion. Single-value set and get by default store nothing
 * and return 0 or null, so the JSON helpers do real work only when both are overridden.
 */
package com.calnelor.general.core.collect;

import com.calnelor.general.core.extention.SPI;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.general.utils.json.JsonUtil;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * 数据存储SPI
 */
@SPI(value = "dataStorage")
public interface DataStorage {

    int setMap(String key, Map<String,Object> values);

    default int set(String key, Object value, int expire, TimeUnit timeUnit){return 0;};

    default int setJson(String key, Object value, int expire, TimeUnit timeUnit){

        // The value is serialized to a JSON string first, so set receives a string rather than the
        // original object.
        return set(key,JsonUtil.toJsonString(value),expire,timeUnit);
    }

    default Object get(String key){return null;}

    Map<String,Object> getMap(String key);

    default <T> T getByJson(String key, Class<T> target){

        // A null from get returns null without parsing; any other value is turned into a string
        // before JSON parsing into target.
        return Optional.ofNullable(get(key)).map(v-> JsonUtil.parseObject(GeneralUtil.asString(v),target)).orElse(null);
    }

    /**
     * 删除key
     */
    void del(String... key);
}
