/*
 * Loads .properties resources from the classpath through Spring's PropertiesLoaderUtils and hands
 * back a Properties object instead of passing most read errors to the caller. loadAllProperties
 * merges every classpath resource with the given name, while loadProperties reads one resource as
 * UTF-8.
 */
package com.calnelor.general.core.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.codec.Charsets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * 读取配置文件工具类
 *
 */
public final class PropertyUtil {
	
	private static final Logger log = LoggerFactory.getLogger(PropertyUtil.class);
	
	/**
	 * On IOException the error is only logged and the empty Properties made above is returned, so
	 * callers never receive null.
	 */
	public static Properties loadAllProperties(String resourceName) {
		Properties props = new Properties();
		try {
			props = PropertiesLoaderUtils.loadAllProperties(resourceName);
		} catch (IOException e) {
			log.error("loadAllProperties {} err", resourceName, e);
		}
		return props;
	}
	
	public static Properties loadProperties(String path){
		return loadProperties(path, false);
	}
	
	/**
	 * A missing file becomes a RuntimeException unless ignoreIfFileNotFound is true, which yields
	 * an empty Properties; other read errors are just logged.
	 */
	public static Properties loadProperties(String path, boolean ignoreIfFileNotFound) {
		Properties props = new Properties();
		try {
			props = PropertiesLoaderUtils.loadProperties(
					new EncodedResource(new ClassPathResource(path), Charsets.UTF_8));
		} catch (FileNotFoundException fe) {
			if (!ignoreIfFileNotFound) {
				log.error("loadAllProperties {} err", path, fe);
				throw new RuntimeException(fe);
			}
		} catch (IOException e) {
			log.error("loadAllProperties {} err", path, e);
		}
		return props;
	}
	
	/**
	 * Throwing here also stops creation through reflection.
	 */
	private PropertyUtil() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	};
}
