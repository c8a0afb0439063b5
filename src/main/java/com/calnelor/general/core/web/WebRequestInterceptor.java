/*
 * Spring MVC interceptor that logs one line when a request enters and one when it completes, at
 * debug when the RecordProperties level is "debug" and at info otherwise. preHandle takes the
 * current request and response from RequestContextHolder and sets a trace id in MDC if none
 * exists. It then records the client kind in WebRequestContext and logs the method, URI, user id,
 * query string, POST body and body size. Finally it stores the start time as a request attribute
 * and sends the trace id as a response header. afterCompletion reads that start time to log the
 * status and elapsed milliseconds, then clears the trace id and WebRequestContext. Errors in
 * preHandle are logged and never stop the request.
 */
package com.calnelor.general.core.web;

import com.calnelor.general.core.configuration.properties.RecordProperties;
import com.calnelor.general.utils.IdUtil;
import com.calnelor.general.utils.lang.ByteUnitFormat;
import com.calnelor.general.utils.lang.SystemClock;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.token.domain.ITokenUser;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.util.ContentCachingRequestWrapper;
import org.springframework.web.util.WebUtils;

@RequiredArgsConstructor
public class WebRequestInterceptor implements HandlerInterceptor {

  private static final Logger log = LoggerFactory.getLogger(WebRequestInterceptor.class);

  private final RecordProperties recordProperties;

  public boolean preHandle(HttpServletRequest request, HttpServletResponse response,Object handler) {
    this.servletAttribute().ifPresent(container -> {
      // The wrapper that RequestBodyCachingFilter handed on holds the body; one built here
      // caches nothing yet.
      ContentCachingRequestWrapper httpRequest = Optional.ofNullable(
          WebUtils.getNativeRequest(container._1, ContentCachingRequestWrapper.class))
          .orElseGet(() -> new ContentCachingRequestWrapper(container._1));
      HttpServletResponse httpResponse = container._2;

      // Converts the declared content length, not the bytes cached, from bytes to kilobytes.
      String bodyLength = ByteUnitFormat.B.to(ByteUnitFormat.K,
          httpRequest.getContentLength()
      );
      String queryString = httpRequest.getQueryString();

      String bodyString = null;
      String traceId = null;
      try {
        // When MDC already holds an id, that id is kept and the local traceId stays null.
        if (null == MDC.get(WebResource.TRACE_ID)) {
          traceId = IdUtil.fastSimpleUUID();
          MDC.put(WebResource.TRACE_ID,traceId);
        }
        WebRequestContext.put(WebResource.ORIGINAL,WebResource.getOriginal(httpRequest));

        if ("POST".equalsIgnoreCase(httpRequest.getMethod())) {
          // Empty unless RequestBodyCachingFilter already read the body through this wrapper.
          bodyString = new String(httpRequest.getContentAsByteArray(), WebResource.CHARSET);
        }
        // Requests without a user in UserInfoHolder log user id 0.
        long userId = Optional.ofNullable(UserInfoHolder.get())
            .map(ITokenUser::getId)
            .orElse(0L);
        if (StringUtils.equalsIgnoreCase("debug",recordProperties.getLevel())) {
          log.debug("genInterceptor webRequest[{}.{}],accessUserId:{},queryString:{},body:{},bodyLength:{}",
              httpRequest.getMethod(), httpRequest.getRequestURI(), userId, queryString,bodyString,bodyLength);
        } else {
          log.info("genInterceptor webRequest:[{}.{}],accessUserId:{},queryString:{},body:{},bodyLength:{}",
              httpRequest.getMethod(), httpRequest.getRequestURI(), userId, queryString,bodyString,bodyLength);
        }
        // Read back in afterCompletion to work out the cost; both ends come from
        // SystemClock.now().
        httpRequest.setAttribute(WebResource.START_TIME,SystemClock.now());
        httpResponse.setHeader(WebResource.TRACE_ID,traceId);
      } catch (Exception e) {
        log.error("",e);
      }
    });
    // Always true, so logging never stops the handler from running.
    return true;
  }

  public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler,Exception ex) {
    this.servletAttribute().ifPresent(container -> {
      long userId = Optional.ofNullable(UserInfoHolder.get())
          .map(ITokenUser::getId)
          .orElse(0L);
      // The start time is the attribute preHandle stored on the same request; for example, a start
      // of 1000 and a now of 1250 logs a cost of 250 ms.
      long interval = SystemClock.now() - (long)container._1.getAttribute(WebResource.START_TIME);
      // As in preHandle, only the level "debug" logs at debug.
      if (StringUtils.equalsIgnoreCase("debug",recordProperties.getLevel())) {
        log.debug("genInterceptor webResponse[{}{}],accessUserId:{},cost:[{}]ms",
            container._1().getRequestURI(), container._2().getStatus(), userId,interval);
      } else {
        log.info("genInterceptor webResponse:[{}{}],accessUserId:{},cost:[{}]ms",
            container._1().getRequestURI(), container._2().getStatus(), userId,interval);
      }
    });
    // Cleared after logging, so the response line still has the trace id in MDC.
    MDC.remove(WebResource.TRACE_ID);
    // Cleared on every completion, even when no servlet attributes were found, so request context
    // doesn't carry over to the next request handled on this thread.
    WebRequestContext.clearContext();

  }

  /**
   * Takes the request and response from the thread-bound RequestContextHolder rather than the
   * method parameters. Off a request thread there are none, so both interceptor methods skip their
   * logging.
   */
  private Optional<Tuple2<HttpServletRequest,HttpServletResponse>> servletAttribute() {
    ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
    if (attributes == null) {
      log.warn("not contains servlet container");
      return Optional.empty();
    }
    return Optional.of(Tuple.of(attributes.getRequest(),attributes.getResponse()));
  }

}
