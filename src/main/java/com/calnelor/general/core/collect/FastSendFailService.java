/*
 * Contract for handling events the Sensors SDK reports as failed to send, with a default helper
 * that rebuilds CollectEvent objects from the failed records' raw maps.
 */
package com.calnelor.general.core.collect;

import com.sensorsdata.analytics.javasdk.bean.FailedData;
import com.calnelor.general.core.extention.SPI;
import com.calnelor.general.utils.DateUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * <p>神策数据发送失败处理</p>
 *
 */
@SPI("fastSendFail")
public interface FastSendFailService {

    int onFailed(FailedData failedData);

    /**
     * Reads 'event', 'distinct_id' and 'time' from each record and the login flag from its nested
     * 'properties' map; null or empty input returns an immutable empty list.
     */
    default List<CollectEvent> convert(List<Map<String, Object>> failedData) {
        if (CollectionUtils.isEmpty(failedData)) {
            return Collections.emptyList();
        }

        return failedData.stream()
                .map(item -> {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> properties = (Map<String, Object>) MapUtils.getMap(item, "properties");
                    // '$time' is added before the nested properties, so a '$time' key inside them
                    // replaces the converted value.
                    return CollectEvent.builder()
                            .eventName(MapUtils.getString(item, "event"))
                            .distinctId(MapUtils.getString(item, "distinct_id"))
                            .isLoginId(MapUtils.getBoolean(properties, "$is_login_id"))
                            .addProperty("$time", DateUtil.toDate(MapUtils.getLong(item, "time")))
                            .addProperties(properties)
                            .build();
                }).collect(Collectors.toList());
    }

}
