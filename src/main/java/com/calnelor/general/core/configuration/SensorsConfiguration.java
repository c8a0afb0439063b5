/*
 * Builds the Sensors Analytics client and the data collection beans, active only when the sensors
 * enable property is "true". The client's consumer is chosen from SensorsProperties, and
 * SensorsService is a proxy that routes its calls through CollectAspect. Most beans are default
 * extensions from ExtensionLoader. The injected Compiler supplies empty implementations where a
 * feature is switched off or no DataStore extension is found.
 */
package com.calnelor.general.core.configuration;

import static com.calnelor.general.core.constants.ConfigConstants.ENABLE_KEY;
import static com.calnelor.general.core.constants.ConfigConstants.FAST_CONSUMER_KEY;
import static com.calnelor.general.core.constants.ConfigConstants.POLICY_PREFIX_KEY;
import static com.calnelor.general.core.constants.ConfigConstants.SENSOR_PREFIX_KEY;

import com.sensorsdata.analytics.javasdk.ISensorsAnalytics;
import com.sensorsdata.analytics.javasdk.SensorsAnalytics;
import com.sensorsdata.analytics.javasdk.bean.SuperPropertiesRecord;
import com.sensorsdata.analytics.javasdk.consumer.BatchConsumer;
import com.sensorsdata.analytics.javasdk.consumer.Consumer;
import com.sensorsdata.analytics.javasdk.consumer.DebugConsumer;
import com.sensorsdata.analytics.javasdk.consumer.FastBatchConsumer;
import com.sensorsdata.analytics.javasdk.exceptions.InvalidArgumentException;
import com.calnelor.general.core.collect.CollectAspect;
import com.calnelor.general.core.collect.DataStore;
import com.calnelor.general.core.collect.FastSendFailService;
import com.calnelor.general.core.collect.SensorsService;
import com.calnelor.general.core.collect.support.CollectFilter;
import com.calnelor.general.core.collect.support.FailSendSupport;
import com.calnelor.general.core.common.compiler.Compiler;
import com.calnelor.general.core.configuration.properties.PolicyProperties;
import com.calnelor.general.core.configuration.properties.SensorsProperties;
import com.calnelor.general.core.constants.ConfigConstants;
import com.calnelor.general.core.extention.ExtensionLoader;
import com.calnelor.general.core.thread.ThreadPool;
import com.calnelor.general.core.util.ElasticJob;
import com.calnelor.general.core.util.JobMessage;
import com.calnelor.general.utils.aop.proxy.ProxyUtil;

import io.vavr.Tuple;

import java.util.Optional;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * This class defines the sensorsdata spring configuration
 */
@ConditionalOnProperty(prefix = SENSOR_PREFIX_KEY, name = ENABLE_KEY, havingValue = "true")
@EnableConfigurationProperties({SensorsProperties.class, PolicyProperties.class})
public class SensorsConfiguration {

  // Supplies the consumer settings and the configuration handed to CollectAspect.
  @Resource
  private SensorsProperties sensorsProperties;

  @Resource
  private Compiler compiler;

  // Exists only with the fast consumer; iSensorsAnalytics calls this method from the
  // FastBatchConsumer failure callback, which is built only under the same condition.
  @Bean
  @ConditionalOnProperty(prefix = SENSOR_PREFIX_KEY, name = FAST_CONSUMER_KEY, havingValue = "true")
  public FastSendFailService fastSendFailService() {
    return ExtensionLoader.getExtensionLoader(FastSendFailService.class).getDefaultExtension();
  }

  @Bean
  @ConditionalOnProperty(prefix = SENSOR_PREFIX_KEY, name = FAST_CONSUMER_KEY, havingValue = "true")
  public FailSendSupport failSendSupport() {
    return new FailSendSupport();
  }

  // Built when the policy flag is "true". The tuple carries the parameter types {String} and the
  // arguments {"policy"} for the default ElasticJob extension. For "false" or an absent flag,
  // policyDefault below supplies an empty implementation instead.
  @Bean
  @ConditionalOnProperty(prefix = POLICY_PREFIX_KEY, name = ENABLE_KEY, havingValue = "true")
  public ElasticJob<JobMessage> policyJob() {
    return ExtensionLoader.getExtensionLoader(ElasticJob.class)
        .getDefaultExtension(Tuple.of(new Class[]{String.class}, new Object[]{"policy"}));
  }

  @Bean
  @ConditionalOnProperty(prefix = POLICY_PREFIX_KEY, name = ENABLE_KEY, havingValue = "false",
      matchIfMissing = true)
  public ElasticJob<JobMessage> policyDefault() {
    return compiler.createEmptyImpl(ElasticJob.class);
  }

  @Bean
  @ConditionalOnMissingBean(ISensorsAnalytics.class)
  public ISensorsAnalytics iSensorsAnalytics() throws InvalidArgumentException {

    Consumer consumer;
    // Otherwise the fast consumer flag chooses between a FastBatchConsumer, whose failed data go
    // to fastSendFailService, and a BatchConsumer, which also takes the throwException setting.
    if (sensorsProperties.getDebug()) {
      consumer = new DebugConsumer(
          sensorsProperties.getServerUrl(),
          sensorsProperties.getPersistent());
    } else {
      // debug模式优先
      consumer = sensorsProperties.getFastConsumer() ?
          new FastBatchConsumer(
              sensorsProperties.getServerUrl(), sensorsProperties.getTiming(),
              sensorsProperties.getBulkSize(), sensorsProperties.getMaxCacheSize(), sensorsProperties.getFlushSec(),
              sensorsProperties.getTimeoutSec(), failedData -> fastSendFailService().onFailed(failedData)) :
          new BatchConsumer(sensorsProperties.getServerUrl(), sensorsProperties.getBulkSize(), sensorsProperties.getMaxCacheSize(),
              sensorsProperties.getThrowException(), sensorsProperties.getTimeoutSec());
    }

    SensorsAnalytics sa = new SensorsAnalytics(consumer);
    // Super properties are registered on the client for the events it sends. product_line falls
    // back to a fixed default text when the common property is blank, and product_env comes from
    // ConfigConstants.getEnvValue.
    SuperPropertiesRecord record = SuperPropertiesRecord.builder()
        .addProperty("product_line",
            StringUtils.defaultIfBlank(ConfigConstants.COMMON_PROPERTIES.getProperty("common.product_line"),
                "\u8fdb\u9879\u4ea7\u54c1\u7ebf"))
        .addProperty("product_env", ConfigConstants.getEnvValue())
        .build();
    sa.registerSuperProperties(record);
    return sa;
  }

  @Bean
  @ConditionalOnMissingBean(CollectAspect.class)
  public CollectAspect collectAspect() {
    return new CollectAspect(sensorsProperties);
  }

  // Wraps the default SensorsService extension with ProxyUtil and collectAspect(), so that its
  // calls pass through the aspect; skipped when another SensorsService bean exists.
  @Bean
  @ConditionalOnMissingBean(SensorsService.class)
  public SensorsService sensorsService() {
    // proxy for aop
    return ProxyUtil.proxy(ExtensionLoader.getExtensionLoader(SensorsService.class).getDefaultExtension(), collectAspect());
  }

  @Bean
  @ConditionalOnMissingBean(DataStore.class)
  public DataStore dataStorage() {
    DataStore storage = ExtensionLoader.getExtensionLoader(DataStore.class)
        .getDefaultExtension();
    // Falls back to an empty DataStore when ExtensionLoader returns null. orElse evaluates its
    // argument first, so the empty implementation is created in either case.
    return Optional.ofNullable(storage).orElse(compiler.createEmptyImpl(DataStore.class));
  }

  @Bean
  public CollectFilter collectInterceptor() {
    return new CollectFilter();
  }

  // Uses the default ThreadPool extension unless the context already defines a ThreadPool bean.
  @Bean
  @ConditionalOnMissingBean(ThreadPool.class)
  public ThreadPool threadPoolExecutorService() {
    return ExtensionLoader.getExtensionLoader(ThreadPool.class).getDefaultExtension();
  }
}
