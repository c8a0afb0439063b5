/*
 * Constants and helpers shared by the web interceptors: MDC, attribute and header keys, the
 * charset used for request bodies, and a check that sorts a request's User-Agent into "we-chat",
 * "wap" or "pc".
 */
package com.calnelor.general.core.web;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * 资源类
 */
public final class WebResource {

  private WebResource() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

  public static final String TRACE_ID = "traceId";

  public static final String START_TIME = "req-start";

  public static final String ORIGINAL = "req-original";

  public static final String CHARSET = "UTF-8";

  private static final String WE_CHAT_AGENT = "micromessenger";

  public static String getOriginal(HttpServletRequest request) {
    // WeChat is checked first, so a WeChat browser on a phone reports "we-chat", not "wap".
    if (isWeChat(request)) {
      return "we-chat";
    }
    return isWap(request) ? "wap" : "pc";
  }

  public static boolean isWap(HttpServletRequest request) {
    final String userAgent = request.getHeader("user-agent");
    final List<String> mobileAgents = Arrays.asList("android","iphone","ios","windows phone");
    // A match at index 0 doesn't count, since indexOf must be greater than zero, so an agent that
    // begins with "android" is classed as pc.
    return Optional.ofNullable(StringUtils.defaultIfBlank(userAgent, null))
        .map(agent -> mobileAgents.stream().anyMatch(mobile -> agent.toLowerCase().indexOf(mobile) > 0))
        .orElse(false);
  }

  public static boolean isWeChat(HttpServletRequest request) {
    String userAgent = request.getHeader("user-agent");
    return Optional.ofNullable(StringUtils.defaultIfBlank(userAgent, null))
        .map(agent -> agent.toLowerCase().contains(WE_CHAT_AGENT))
        .orElse(false);
  }
}
