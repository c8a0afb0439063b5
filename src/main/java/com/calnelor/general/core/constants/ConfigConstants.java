/*
 * Holds shared configuration constants and resolves the running environment lazily. The
 * environment is looked up on the first call to getEnv or getEnvValue, taken from the Spring
 * Environment's first active profile or its "env" property. The result is cached in a static field
 * guarded by a lock. Thread-pool getters read general-common.properties, which is loaded once when
 * the class initializes, and pair each key with a fallback value.
 */
package com.calnelor.general.core.constants;

import com.calnelor.general.core.util.SpringCtxUtil;
import com.calnelor.general.utils.EnumUtil;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.general.utils.PropsUtil;

import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

public final class ConfigConstants {

    private static final Logger log = LoggerFactory.getLogger(ConfigConstants.class);

    public static final String CONF_PREFIX = "xforce.gen-tool";

    public static final int PROCESSORS = Runtime.getRuntime().availableProcessors();
    public static final Properties COMMON_PROPERTIES =  PropsUtil.get("general-common.properties");

    public static final String ENABLE_KEY = "enable";
    public static final String FAST_CONSUMER_KEY = "fastConsumer";

    public static final String POLICY_PREFIX_KEY = "xforce.gen-tool.policy";
    public static final String SENSOR_PREFIX_KEY = "xforce.gen-tool.sensor";
    public static final String RECORD_PREFIX_KEY = "xforce.gen-tool.record";
    public static final String COLLECT_FAILED_KEY = "xforce.gen-tool.todoRetry";
    public static final String COLLECT_FAILED_EXACT = "xforce.gen-tool.retryExact";

    private static final Lock LOCK = new ReentrantLock();
    private static RunEnv runEnv = null;

    /**
     * If runEnv stays null, every later call repeats the lookup, because initEnv only returns
     * early on a non-null value.
     */
    public static RunEnv getEnv(){
        initEnv();
        return runEnv;
    }

    public static String getEnvValue(){
        initEnv();
        // When no RunEnv was resolved, the JVM system property "env" is used instead.
        return Optional.ofNullable(runEnv).map(RunEnv::getValue).orElse(System.getProperty("env"));
    }

    /**
     * The unlocked check skips the lock once the value is cached. The second check under the lock
     * stops two threads from both resolving it.
     */
    private static void initEnv(){
        if(null != runEnv){
            return;
        }
        LOCK.lock();
        try{
            if(null == runEnv){
                Environment environment = SpringCtxUtil.getBean(Environment.class);
                String env;
                // The first active profile wins: profiles "UAT","dev" give "UAT", which is
                // lowercased to "uat" before matching.
                if(ArrayUtils.isNotEmpty(environment.getActiveProfiles())){
                    env = environment.getActiveProfiles()[0];
                }else{
                    env = environment.getProperty("env");
                }
                runEnv = EnumUtil.fromValue(RunEnv.class, StringUtils.lowerCase(env));
            }
        }catch (Exception e){
            // Any failure is rethrown as a NullPointerException carrying the original exception's
            // text, but not the exception as its cause.
            throw new NullPointerException("initEnv failed "+e);
        }finally {
            // Unlocking in finally keeps a thrown exception from leaving the lock held.
            LOCK.unlock();
        }
    }


    public static int getThreadCorePoolSize() {
        // The fallback is one more than the CPU count, for example 9 on an 8-core host.
        return GeneralUtil.defaultIfNull(COMMON_PROPERTIES.getProperty("common.thread.corePoolSize"), PROCESSORS + 1);
    }


    // 可选配置
    public static int getThreadMaxPoolSize() {
        return GeneralUtil.defaultIfNull(COMMON_PROPERTIES.getProperty("common.thread.maxPoolSize"), 20);
    }

    public static int getThreadKeepAliveSecond() {
        return GeneralUtil.defaultIfNull(COMMON_PROPERTIES.getProperty("common.thread.keepAliveSecond"), 60);
    }

    public static int getThreadBlockQueueSize() {
        return GeneralUtil.defaultIfNull(COMMON_PROPERTIES.getProperty("common.thread.blockQueueSize"), 0);
    }

    public static int getRejectedPolicy() {
        // The JVM system property takes precedence; a blank value falls through to the properties
        // file and then to 0.
        String rejectedPolicy = System.getProperty("common.thread.rejectedPolicy");
        if(StringUtils.isBlank(rejectedPolicy)){
            rejectedPolicy = COMMON_PROPERTIES.getProperty("common.thread.rejectedPolicy");
        }
        return GeneralUtil.defaultIfNull(rejectedPolicy, 0);
    }


    private ConfigConstants(){
        // This throws even when the constructor is reached by reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
