package com.calnelor.general.core.web;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.StreamUtils;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.ContentCachingRequestWrapper;

/**
 * Reads the body of a POST request before the handlers, so that WebRequestInterceptor logs it
 * and the handler still reads it. A multipart body is left to the container, which parses it.
 */
public class RequestBodyCachingFilter extends OncePerRequestFilter {

  @Override
  protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
      throws ServletException, IOException {
    // A missing content type counts as non-multipart, so such a POST body is cached too.
    boolean cache = "POST".equalsIgnoreCase(request.getMethod())
        && !StringUtils.startsWithIgnoreCase(request.getContentType(), "multipart/");
    chain.doFilter(cache ? new BodyCachedRequest(request) : request, response);
  }

  /**
   * Holds the whole body in its cache; each stream reads it again from there.
   */
  private static class BodyCachedRequest extends ContentCachingRequestWrapper {

    BodyCachedRequest(HttpServletRequest request) throws IOException {
      super(request);
      // A form body is parsed by the container and cached as its parameters; any other is read.
      getParameterMap();
      // Nothing cached means a non-form body. Reading it through the wrapper's stream fills the
      // cache, and the returned bytes are discarded.
      if (getContentAsByteArray().length == 0) {
        StreamUtils.copyToByteArray(super.getInputStream());
      }
    }

    @Override
    public ServletInputStream getInputStream() {
      // Every call starts a new stream at the first byte, so the body can be read any number of
      // times.
      ByteArrayInputStream body = new ByteArrayInputStream(getContentAsByteArray());
      return new ServletInputStream() {

        @Override
        public boolean isFinished() {
          // An empty body counts as finished at once.
          return body.available() == 0;
        }

        @Override
        public boolean isReady() {
          return true;
        }

        @Override
        public void setReadListener(ReadListener readListener) {
          // Only blocking reads are supported.
          throw new UnsupportedOperationException();
        }

        @Override
        public int read() {
          return body.read();
        }
      };
    }
  }
}
