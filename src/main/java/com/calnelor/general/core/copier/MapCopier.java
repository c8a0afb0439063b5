/*
 * Converts between JavaBeans and string-keyed maps in both directions, using java.beans
 * introspection over getter and setter pairs. Each property name is case-converted through a Guava
 * Converter and, when aliasing is on, rewritten by createAliasKey from annotations on the matching
 * field plus prefixes read from ConfigConstants.COMMON_PROPERTIES. Because of this, beanToMap and
 * mapToBean agree on keys only when they are called with the same converter and alias flag. The
 * overloads fill in defaults and funnel into one full beanToMap and one full mapToBean, and the
 * latter can also coerce values to setter parameter types through convertValueIgnoreType.
 * Reflection failures inside the loops are logged rather than thrown.
 */
package com.calnelor.general.core.copier;

import com.google.common.base.CaseFormat;
import com.google.common.base.Converter;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.calnelor.general.core.constants.ConfigConstants;
import com.calnelor.general.core.common.copier.annotation.CopyAlias;
import com.calnelor.general.core.common.copier.annotation.PreAppCode;
import com.calnelor.general.core.common.copier.annotation.PreProductCode;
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

public class MapCopier {

  private static final Logger log = LoggerFactory.getLogger(MapCopier.class);

  /**
   * Both sides are lower camel, so this is an identity conversion: the one-argument beanToMap keys
   * the map by plain property names, e.g. "userName".
   */
  private static Converter<String, String> converter = CaseFormat.LOWER_CAMEL.converterTo(CaseFormat.LOWER_CAMEL);

  public Map<String, Object> beanToMap(Object object) {
    return beanToMap(object, converter, true, null);
  }

  /**
   * Keys come out in lower underscore before any alias rewriting, e.g. property "userName" becomes
   * "user_name".
   */
  public Map<String, Object> beanToMap(Object object, Function2<String, Object,Object> valueCastHandler) {
    return beanToMap(object, CaseFormat.LOWER_UNDERSCORE, true, valueCastHandler);
  }

  public Map<String, Object> beanToMap(Object object, CaseFormat caseFormat, Function2<String, Object,Object> valueCastHandler) {
    return beanToMap(object, caseFormat, true , valueCastHandler);
  }

  public Map<String, Object> beanToMap(Object object, CaseFormat caseFormat, boolean supportAlias, Function2<String, Object,Object> valueCastHandler) {
    return beanToMap(object, CaseFormat.LOWER_CAMEL.converterTo(caseFormat), supportAlias, valueCastHandler);
  }

  public Map<String, Object> beanToMap(Object object, Converter<String, String> converter, boolean supportAlias, Function2<String, Object,Object> valueCastHandler){
    Map<String,Object> target = Maps.newHashMap();
    try {
      BeanInfo beanInfo = Introspector.getBeanInfo(object.getClass());
      PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
      for (PropertyDescriptor property : propertyDescriptors) {
        String key = property.getName();
        // Skips the getClass() pseudo-property that Introspector reports for every bean, matching
        // "class" in any letter case.
        if (key.compareToIgnoreCase("class") == 0){
          continue;
        }
        Method getter = property.getReadMethod();
        // A write-only property still gets an entry, with value null.
        Object value = getter != null ? getter.invoke(object) : null;
        String aliasKey = converter.convert(key);
        if(supportAlias){
          // The field is looked up by the untranslated property name, while the already converted
          // key is what gets replaced or prefixed.
          aliasKey = createAliasKey(aliasKey, ReflectUtil.getAllDeclareFieldByCache(object.getClass(),key));
        }
        if(null != valueCastHandler){
          // The handler receives the raw property name, not the map key, and its return value
          // replaces the property value.
          value = valueCastHandler.apply(key, value);
        }
        // If two properties resolve to the same key, the later put overwrites the earlier one in
        // the HashMap.
        target.put(aliasKey,value);
      }
    }catch (Exception e){
      // Reached on a null object, a throwing getter or handler, or an introspection failure; the
      // entries already put are still returned, so a null object yields an empty map.
      log.error("", e);
    }
    return target;
  }

  public <T> T mapToBean(Map<String, Object> map, Class<T> beanClass){
    // Expects lower underscore keys, so "user_name" fills property userName, unlike the
    // one-argument beanToMap, which produces camel keys.
    return mapToBean(map, CaseFormat.LOWER_UNDERSCORE, true, beanClass);
  }

  public <T> T mapToBean(Map<String, Object> map, CaseFormat caseFormat, boolean supportAlias, Class<T> beanClass) {
    if (map == null){
      return null;
    }
    Converter<String, String> converter = CaseFormat.LOWER_CAMEL.converterTo(caseFormat);
    return mapToBean(map, converter, supportAlias, beanClass);
  }

  public <T> T mapToBeanIgnoreMatch(Map<String, Object> map, Converter<String, String> converter ,Class<T> beanClass){
    // Same as the converter-based mapToBean, with aliasing on and value coercion turned on.
    return mapToBean(map, converter, true, true, beanClass);
  }

  public <T> T mapToBean(Map<String, Object> map, Converter<String, String> converter, boolean supportAlias, Class<T> beanClass) {
    return mapToBean(map, converter, supportAlias, false, beanClass);
  }

  public <T> T mapToBean(Map<String, Object> map, Converter<String, String> converter , boolean supportAlias, boolean ignoreTypeMatch, Class<T> beanClass) {
    if (map == null){
      return null;
    }
    // Instantiation sits outside the try below, so only an introspection failure leads to the null
    // return at the end.
    T obj = ReflectUtil.newInstance(beanClass);
    try {
      BeanInfo beanInfo = Introspector.getBeanInfo(obj.getClass());
      PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
      for (PropertyDescriptor property : propertyDescriptors) {
        Method setter = property.getWriteMethod();
        if (setter != null) {
          String key = property.getName();
          String aliasKey = converter.convert(key);
          if(supportAlias){
            aliasKey = createAliasKey(aliasKey, ReflectUtil.getAllDeclareFieldByCache(beanClass,key));
          }
          // A key absent from the map yields null; for a primitive setter Method.invoke rejects
          // null with IllegalArgumentException, which is logged below and leaves that field at its
          // default.
          Object value = map.get(aliasKey);
          if(ignoreTypeMatch){
            value = convertValueIgnoreType(setter, value);
          }
          try {
            // A failing setter is logged and the loop moves on, so one bad value does not abort
            // the rest of the copy.
            setter.invoke(obj, value);
          }catch (Exception e){
            log.error("", e);
          }

        }
      }
      return obj;
    } catch (IntrospectionException e) {
      log.error("", e);
    }
    return null;
  }
  /***
   * 赋值时忽略类型不一致造成的影响
   */
  private Object convertValueIgnoreType(Method setter, Object value) {
    if(null == value){
      return null;
    }
    Class<?>[] types =  setter.getParameterTypes();
    if(types.length > 0){
      // A primitive parameter is matched by its wrapper, e.g. long as Long.
      String typeName = ClassUtils.primitiveToWrapper(types[0]).getTypeName();
      try {
        // Branches are tried in order and only the first matching type name applies; a value
        // already of the target type passes through unchanged. Example: setId(long) given "42"
        // gives typeName java.lang.Long, so the value goes through GeneralUtil.asLong.
        if (StringUtils.contains(typeName, "String") && !(value instanceof String)) {
          value = GeneralUtil.asString(value);
        } else if (StringUtils.contains(typeName, "Long") && !(value instanceof Long)) {
          if(value instanceof LocalDateTime){
            value = GeneralUtil.asTimestamp((LocalDateTime) value);
          }else if(value instanceof Date){
            // For a Long target, a Date becomes epoch milliseconds via getTime(), while a
            // LocalDateTime goes through GeneralUtil.asTimestamp.
            value = ((Date)value).getTime();
          }else {
            value = GeneralUtil.asLong(value);
          }
        } else if (StringUtils.contains(typeName, "Integer") && !(value instanceof Integer)) {
          value = GeneralUtil.asInteger(value);
        } else if (StringUtils.contains(typeName, "BigDecimal") && !(value instanceof BigDecimal)) {
          value = GeneralUtil.asBigDecimal(value);
        } else if (StringUtils.contains(typeName, "java.time.LocalDateTime") && !(value instanceof LocalDateTime)) {
          // For LocalDateTime and Date targets the incoming value is first passed through
          // GeneralUtil.asLong.
          value = GeneralUtil.asLocalDateTime(GeneralUtil.asLong(value));
        }else if (StringUtils.contains(typeName, "java.util.Date") && !(value instanceof Date)) {
          value = GeneralUtil.asDate(GeneralUtil.asLong(value));
        }
      }catch (Exception e){
        // If a conversion throws, the original value is kept and returned, so the setter call in
        // mapToBean may then fail and be logged there.
        log.error("", e);
      }
    }
    // Parameter types matched by no branch, such as Boolean, receive the value unchanged.
    return value;
  }


  private String createAliasKey(String key, Field field) {
    if(null == field){
      // With no field for the property, the converted key is used as is.
      return key;
    }
    String aliasKey = key;
    CopyAlias alias = field.getAnnotation(CopyAlias.class);
    if(null != alias){
      // The alias replaces the converted key entirely, so the case format no longer applies to
      // this property.
      aliasKey = alias.value();
    }
    PreAppCode preAppCode = field.getAnnotation(PreAppCode.class);
    if(null != preAppCode){
      // The app-code prefix is added only when the configured property value is non-blank.
      if(StringUtils.isNotBlank(ConfigConstants.COMMON_PROPERTIES.getProperty(preAppCode.key()))){
        aliasKey =  Joiner.on("_").skipNulls().join(ConfigConstants.COMMON_PROPERTIES.getProperty(preAppCode.key()), aliasKey);
      }
    }
    PreProductCode preProductCode = field.getAnnotation(PreProductCode.class);
    if(null != preProductCode){
      if(StringUtils.isNotBlank(ConfigConstants.COMMON_PROPERTIES.getProperty(preProductCode.key()))){
        // Applied after the app prefix, so it ends up first: alias "amt", app value "a1" and
        // product value "p2" give "p2_a1_amt"; with a blank app value the key is "p2_amt".
        aliasKey =  Joiner.on("_").skipNulls().join(ConfigConstants.COMMON_PROPERTIES.getProperty(preProductCode.key()), aliasKey);
      }
    }
    return aliasKey;
  }
}
