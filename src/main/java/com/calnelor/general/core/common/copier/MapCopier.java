/*
 * Converts between JavaBeans and string-keyed maps using the JavaBeans Introspector. beanToMap
 * reads every readable property into a new map, and mapToBean builds a new bean and fills each
 * writable property from the map. In both directions a property name first goes through a Guava
 * case converter and then, when alias support is on, through createAliasKey, so a field gets the
 * same key either way. Failures are logged and swallowed, so a caller gets a partial map, a partly
 * filled bean or null rather than an exception.
 */
package com.calnelor.general.core.common.copier;

import com.google.common.base.CaseFormat;
import com.google.common.base.Converter;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.calnelor.general.core.common.copier.annotation.CopyAlias;
import com.calnelor.general.core.common.copier.annotation.PreAppCode;
import com.calnelor.general.core.common.copier.annotation.PreProductCode;
import com.calnelor.general.core.constants.ConfigConstants;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.general.utils.ReflectUtil;

import io.vavr.Function2;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: bean与map对象之间转换的帮助类
 */
public class MapCopier {

  private static final Logger log = LoggerFactory.getLogger(MapCopier.class);

  /**
   * Converts lower camel to lower camel, so keys keep the property names unchanged, e.g.
   * "userName" stays "userName".
   */
  private static final Converter<String, String> converter =
      CaseFormat.LOWER_CAMEL.converterTo(CaseFormat.LOWER_CAMEL);

  public Map<String, Object> beanToMap(Object bean) {
    return beanToMap(bean, converter, true, null);
  }

  /**
   * Keys become lower underscore, e.g. property "userName" gives key "user_name"; the same format
   * is the default of mapToBean(map, beanClass).
   */
  public Map<String, Object> beanToMap(Object bean, Function2<String, Object, Object> valueCastHandler) {
    return beanToMap(bean, CaseFormat.LOWER_UNDERSCORE, true, valueCastHandler);
  }

  public Map<String, Object> beanToMap(Object bean, CaseFormat caseFormat, Function2<String, Object, Object> valueCastHandler) {
    return beanToMap(bean, caseFormat, true, valueCastHandler);
  }

  public Map<String, Object> beanToMap(Object bean, CaseFormat caseFormat, boolean supportAlias, Function2<String, Object, Object> valueCastHandler) {
    return beanToMap(bean, CaseFormat.LOWER_CAMEL.converterTo(caseFormat), supportAlias, valueCastHandler);
  }

  /**
   * Every property except "class" yields an entry, even one with no getter, whose value is then
   * null. The cast handler receives the original property name, not the converted key. If two
   * properties end up with the same key, the later one in descriptor order overwrites the earlier.
   * Any exception, including the one from a null bean, is logged, and the map built so far is
   * returned.
   */
  public Map<String, Object> beanToMap(Object bean, Converter<String, String> converter, boolean supportAlias, Function2<String, Object, Object> valueCastHandler) {
    Map<String, Object> target = Maps.newHashMap();
    try {
      BeanInfo beanInfo = Introspector.getBeanInfo(bean.getClass());
      PropertyDescriptor[] pds = beanInfo.getPropertyDescriptors();
      for (PropertyDescriptor property : pds) {
        String key = property.getName();
        // Skips the property that every object exposes through getClass; because the match ignores
        // case, a property named "Class" is also dropped.
        if (key.compareToIgnoreCase("class") == 0) {
          continue;
        }
        Method getter = property.getReadMethod();
        Object value = getter != null ? getter.invoke(bean) : null;
        String aliasKey = converter.convert(key);
        if (supportAlias) {
          aliasKey = createAliasKey(aliasKey, ReflectUtil.getAllDeclareFieldByCache(bean.getClass(), key));
        }

        if (null != valueCastHandler) {
          value = valueCastHandler.apply(key, value);
        }

        target.put(aliasKey, value);
      }
    } catch (Exception e) {
      log.error("", e);
    }
    return target;
  }

  /**
   * Reads lower underscore keys with aliases on, matching beanToMap(bean, valueCastHandler), but
   * values are passed as they are, so they must already fit the setter types.
   */
  public <T> T mapToBean(Map<String, Object> map, Class<T> beanClass) {
    return mapToBean(map, CaseFormat.LOWER_UNDERSCORE, true, beanClass);
  }

  public <T> T mapToBean(Map<String, Object> map, CaseFormat caseFormat, boolean supportAlias, Class<T> beanClass) {
    if (map == null) {
      return null;
    }

    Converter<String, String> converter = CaseFormat.LOWER_CAMEL.converterTo(caseFormat);
    return mapToBean(map, converter, supportAlias, beanClass);
  }

  public <T> T mapToBeanIgnoreMatch(Map<String, Object> map, Converter<String, String> converter, Class<T> beanClass) {
    return mapToBean(map, converter, true, true, beanClass);
  }

  public <T> T mapToBean(Map<String, Object> map, Converter<String, String> converter, boolean supportAlias, Class<T> beanClass) {
    return mapToBean(map, converter, supportAlias, false, beanClass);
  }

  public <T> T mapToBean(Map<String, Object> map, Converter<String, String> converter, boolean supportAlias, boolean ignoreTypeMatch, Class<T> beanClass) {
    if (map == null) {
      return null;
    }

    T obj = ReflectUtil.newInstance(beanClass);
    try {
      BeanInfo beanInfo = Introspector.getBeanInfo(obj.getClass());
      PropertyDescriptor[] pds = beanInfo.getPropertyDescriptors();
      for (PropertyDescriptor property : pds) {
        Method setter = property.getWriteMethod();
        if (setter != null) {
          String key = property.getName();
          String aliasKey = converter.convert(key);

          if (supportAlias) {
            aliasKey = createAliasKey(aliasKey, ReflectUtil.getAllDeclareFieldByCache(beanClass, key));
          }

          // A key missing from the map gives null, and that null is still passed to the setter.
          // Object-typed properties are therefore overwritten with null, and for a primitive
          // setter the invoke fails and is logged.
          Object value = map.get(aliasKey);

          // 当目标实体和目标map的数值类型不完全匹配时，会产生 IllegalArgumentException
          if (ignoreTypeMatch) {
            value = convertValueIgnoreType(setter, value);
          }

          // Each setter failure is caught on its own, so one bad value does not stop the remaining
          // properties.
          try {
            setter.invoke(obj, value);
          } catch (Exception e) {
            log.error("", e);
          }
        }
      }
    } catch (IntrospectionException e) {
      log.error("", e);
      // Only an introspection failure discards the bean and returns null.
      return null;
    }
    return obj;
  }

  /**
   * 按setter的参数类型转换取值
   */
  private Object convertValueIgnoreType(Method setter, Object value) {
    // Only the setter's first parameter type is used, and the branches test substrings of the
    // wrapper type name in order, so the first match decides. Example: the setter takes long and
    // the map holds Integer 5; java.lang.Long contains "Long" and 5 is not a Long, so asLong(5) is
    // passed on. A Date becomes its epoch milliseconds through getTime. If a conversion throws,
    // the error is logged and the original value is returned.
    if (null == value) {
      return null;
    }
    Class<?>[] types = setter.getParameterTypes();
    if (types.length > 0) {
      // A primitive parameter is matched by its wrapper, e.g. long as Long.
      String typeName = ClassUtils.primitiveToWrapper(types[0]).getTypeName();
      try {
        if (StringUtils.contains(typeName, "String") && !(value instanceof String)) {
          value = GeneralUtil.asString(value);
        } else if (StringUtils.contains(typeName, "Long") && !(value instanceof Long)) {
          if (value instanceof LocalDateTime) {
            value = GeneralUtil.asTimestamp((LocalDateTime) value);
          } else if (value instanceof Date) {
            value = ((Date) value).getTime();
          } else {
            value = GeneralUtil.asLong(value);
          }
        } else if (StringUtils.contains(typeName, "Integer") && !(value instanceof Integer)) {
          value = GeneralUtil.asInteger(value);
        } else if (StringUtils.contains(typeName, "BigDecimal") && !(value instanceof BigDecimal)) {
          value = GeneralUtil.asBigDecimal(value);
        } else if (StringUtils.contains(typeName, "java.time.LocalDateTime") && !(value instanceof LocalDateTime)) {
          // For LocalDateTime and Date targets the source value is first read as a number by
          // asLong, then converted.
          value = GeneralUtil.asLocalDateTime(GeneralUtil.asLong(value));
        } else if (StringUtils.contains(typeName, "java.util.Date") && !(value instanceof Date)) {
          value = GeneralUtil.asDate(GeneralUtil.asLong(value));
        }
      } catch (Exception e) {
        log.error("", e);
      }
    }
    return value;
  }

  /**
   * 通过配置的key/value对为该字段生成键值
   */
  private String createAliasKey(String key, Field field) {
    // When no field is found for the property, the case-converted key is used as it is.
    if (null == field) {
      return key;
    }
    String aliasKey = key;
    CopyAlias alias = field.getAnnotation(CopyAlias.class);
    if (null != alias) {
      // The alias replaces the converted key entirely and is not case-converted.
      aliasKey = alias.value();
    }

    // Prefixes are added only when the configured property is not blank. The app code is applied
    // first and the product code goes outside it. Example: alias "name", app code "a1" and product
    // code "p1" give "a1_name" and then "p1_a1_name".
    PreAppCode preAppCode = field.getAnnotation(PreAppCode.class);
    if (null != preAppCode && StringUtils.isNotBlank(ConfigConstants.COMMON_PROPERTIES.getProperty(preAppCode.key()))) {
      aliasKey = Joiner.on("_").skipNulls().join(ConfigConstants.COMMON_PROPERTIES.getProperty(preAppCode.key()), aliasKey);
    }

    PreProductCode preProductCode = field.getAnnotation(PreProductCode.class);
    if (null != preProductCode && StringUtils.isNotBlank(ConfigConstants.COMMON_PROPERTIES.getProperty(preProductCode.key()))) {
      aliasKey = Joiner.on("_").skipNulls().join(ConfigConstants.COMMON_PROPERTIES.getProperty(preProductCode.key()), aliasKey);
    }

    return aliasKey;
  }
}
