/*
 * Around advice for methods annotated with LogRecord. It times the call and, whether the call
 * returns or throws, logs the class, method, title, arguments and elapsed time at debug or info as
 * the annotation asks. When genTrace is set and MDC has no trace id, it puts a fresh id for the
 * call and removes it afterwards, leaving an outer caller's id untouched. A title containing "#"
 * or "$" is treated as an expression. A variable map is pushed in LogRecordHolder before the call,
 * filled by the method through putVariable, and popped afterwards to evaluate the title with the
 * parser chosen by RecordProperties.
 */
package com.calnelor.general.core.web;

import com.google.common.base.Stopwatch;
import com.calnelor.general.core.configuration.properties.RecordProperties;
import com.calnelor.general.core.web.annotation.LogRecord;
import com.calnelor.general.core.web.parse.ExpressionSelector;
import com.calnelor.general.utils.EnumUtil;
import com.calnelor.general.utils.IdUtil;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@Aspect
public class LogRecordInterceptor {

  private static final Logger log = LoggerFactory.getLogger(LogRecordInterceptor.class);

  @Resource
  private RecordProperties recordProperties;

  @Pointcut("@annotation(com.calnelor.general.core.web.annotation.LogRecord)")
  public void recordCut() {
  }

  @Around("recordCut()")
  public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
    Class<?> targetClass = joinPoint.getTarget().getClass();
    MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
    // Looked up on the target's class rather than taken from the signature, so the annotation is
    // read from the implementing method even when the signature names an interface method.
    Method method = targetClass.getMethod(methodSignature.getName(), methodSignature.getParameterTypes());
    String methodName = method.getName();
    Object[] params = joinPoint.getArgs();

    final LogRecord logRecord = method.getAnnotation(LogRecord.class);
    String title = logRecord.title();
    boolean hasExpression = Stream.of("#","$")
        .anyMatch(p -> StringUtils.contains(logRecord.title(),p));
    Stopwatch stopwatch = Stopwatch.createStarted();
    boolean genTrace = logRecord.genTrace() && null == MDC.get(WebResource.TRACE_ID);
    try {
      if (genTrace) {
        String traceId = IdUtil.fastSimpleUUID();
        MDC.put(WebResource.TRACE_ID,traceId);
      }
      if (hasExpression) {
        LogRecordHolder.createVariableStack();
      }
      return joinPoint.proceed();
    } finally {
      if (hasExpression) {
        title = parse(title);
        LogRecordHolder.removeIfEmpty();
      }
      if (genTrace) {
        MDC.remove(WebResource.TRACE_ID);
      }
      stopwatch.stop();
      if (logRecord.debug()) {
        log.debug("genInterceptor Method [{}.{}] title:{} request:{} cost[{}]",targetClass.getSimpleName(), methodName, title,params,stopwatch.toString());
      } else {
        log.info("genInterceptor Method [{}.{}] title:{} request:{} cost:[{}]",targetClass.getSimpleName(), methodName, title,params,stopwatch.toString());
      }
    }
  }

  private String parse(String title) {
    final String expressionType = recordProperties.getExpression();
    final Map<String, Object> variables = LogRecordHolder.getVariables();
    // An expression type matching no ExpressionSelector leaves the title as written; a parser
    // exception is logged and also yields the raw title.
    final ExpressionSelector expressionSelector = EnumUtil.fromValue(ExpressionSelector.class, expressionType);
    try {
      return Optional.ofNullable(expressionSelector)
          .map(s -> s.getParser().parse(title, variables))
          .orElse(title);
    } catch (Exception e) {
      log.error("parse expression type:{} error {} {}",expressionType,title,variables,e);
      return title;
    }
  }

}
