/*
 * Holds Sensors SDK client settings under SENSOR_PREFIX_KEY. Every field except enable has a
 * getter that sends the bound field, its key name and a default to a ConfigPriority built on each
 * call. The getter then stores the returned value in the field, so later calls pass that value
 * back to select. Spring binds the values through the setters that Lombok generates.
 */
package com.calnelor.general.core.configuration.properties;

import static com.calnelor.general.core.constants.ConfigConstants.SENSOR_PREFIX_KEY;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = SENSOR_PREFIX_KEY)
public final class SensorsProperties extends BasePriority {

  /**
   * 是否启用.
   */
  private Boolean enable;

  /**
   * sensors sdk服务地址.
   */
  private String serverUrl;

  /**
   * 触发上报次数(达到阀值上报).
   */
  private Integer bulkSize;

  /**
   * 超时时间.
   */
  private Integer timeoutSec;

  /**
   * 缓存最大数量.
   */
  private Integer maxCacheSize;

  /**
   * 是否忽略空列
   */
  private Boolean ignoreNullValues;

  /**
   * 出错时是否抛出异常.
   */
  private Boolean throwException;

  /**
   * debug模式.
   */
  private Boolean debug;

  /**
   * sdk本地队列数据持久化.
   */
  private Boolean persistent;

  /**
   * 异步.
   */
  private Boolean async;

  /**
   * 快速消息队列.
   */
  private Boolean fastConsumer;

  /**
   * 定时发送间隔（秒）.
   */
  private Integer flushSec;
  /**
   * 重试扫描周期（分钟）.
   */
  private Integer failedFlushMinutes;
  /**
   * 重试内存队列最大数量.
   */
  private Integer failedMaxCacheSize;
  /**
   * 重试检查方式.
   */
  private String failedRetryCheck;
  /**
   * 重试缓存数据清除天数.
   */
  private Integer failedBufferOverflowCacheDays;

  /**
   * 是否开启计时功能，true开启 false关闭
   */
  private Boolean timing;

  /**
   * sensors sdk服务地址.
   */
  public String getServerUrl() {
    // serverUrl is passed a null default, so no server address is supplied in code.
    serverUrl = getConfigPriority(SENSOR_PREFIX_KEY).select(serverUrl, "serverUrl", null);
    return serverUrl;
  }

  /**
   * 触发上报次数(达到阀值上报).
   */
  public Integer getBulkSize() {
    // Writing the result into bulkSize means a second call passes the already-selected value to
    // select as the bound value.
    bulkSize = getConfigPriority(SENSOR_PREFIX_KEY).select(bulkSize, "bulkSize", 1);
    return bulkSize;
  }

  /**
   * 超时时间.
   */
  public Integer getTimeoutSec() {
    timeoutSec = getConfigPriority(SENSOR_PREFIX_KEY).select(timeoutSec, "timeoutSec", 3);
    return timeoutSec;
  }

  /**
   * 缓存最大数量.
   */
  public Integer getMaxCacheSize() {
    // maxCacheSize gets 0 as its default, the only zero among the numeric defaults in this class.
    maxCacheSize = getConfigPriority(SENSOR_PREFIX_KEY).select(maxCacheSize, "maxCacheSize", 0);
    return maxCacheSize;
  }

  /**
   * 重试内存队列最大数量.
   */
  public Integer getFailedMaxCacheSize() {
    failedMaxCacheSize = getConfigPriority(SENSOR_PREFIX_KEY).select(failedMaxCacheSize, "failedMaxCacheSize", 100);
    return failedMaxCacheSize;
  }
  /**
   * 是否忽略空列
   */
  public Boolean getIgnoreNullValues() {
    // throwException, debug, persistent and async are passed true as their defaults, while
    // ignoreNullValues, fastConsumer and timing are passed false.
    ignoreNullValues = getConfigPriority(SENSOR_PREFIX_KEY).select(ignoreNullValues, "ignoreNullValues", false);
    return ignoreNullValues;
  }

  /**
   * 出错时是否抛出异常.
   */
  public Boolean getThrowException() {
    throwException = getConfigPriority(SENSOR_PREFIX_KEY).select(throwException, "throwException", true);
    return throwException;
  }

  /**
   * debug模式.
   */
  public Boolean getDebug() {
    debug = getConfigPriority(SENSOR_PREFIX_KEY).select(debug, "debug", true);
    return debug;
  }

  /**
   * sdk本地队列数据持久化.
   */
  public Boolean getPersistent() {
    persistent = getConfigPriority(SENSOR_PREFIX_KEY).select(persistent, "persistent", true);
    return persistent;
  }

  /**
   * 异步.
   */
  public Boolean getAsync() {
    async = getConfigPriority(SENSOR_PREFIX_KEY).select(async, "async", true);
    return async;
  }

  /**
   * 快速消息队列.
   */
  public Boolean getFastConsumer() {
    fastConsumer = getConfigPriority(SENSOR_PREFIX_KEY).select(fastConsumer, "fastConsumer", false);
    return fastConsumer;
  }

  /**
   * 定时发送间隔（秒）.
   */
  public Integer getFlushSec() {
    flushSec = getConfigPriority(SENSOR_PREFIX_KEY).select(flushSec, "flushSec", 1);
    return flushSec;
  }

  public Integer getFailedFlushMinutes() {
    // A default of 5 is passed for the retry scan period, which the field documents in minutes.
    failedFlushMinutes = getConfigPriority(SENSOR_PREFIX_KEY).select(failedFlushMinutes, "failedFlushMinutes", 5);
    return failedFlushMinutes;
  }

  public String getFailedRetryCheck() {
    // failedRetryCheck is passed an empty string rather than null as its default, unlike
    // serverUrl.
    failedRetryCheck = getConfigPriority(SENSOR_PREFIX_KEY).select(failedRetryCheck, "failedRetryCheck", "");
    return failedRetryCheck;
  }

  public Integer getFailedBufferOverflowCacheDays() {
    // A default of 14 is passed for the number of days before retry cache data is cleared.
    failedBufferOverflowCacheDays = getConfigPriority(SENSOR_PREFIX_KEY).select(failedBufferOverflowCacheDays,
        "failedBufferOverflowCacheDays", 14);
    return failedBufferOverflowCacheDays;
  }

  /**
   * 是否开启计时功能，true开启 false关闭
   */
  public Boolean getTiming() {
    timing = getConfigPriority(SENSOR_PREFIX_KEY).select(timing, "timing", false);
    return timing;
  }
}
