/*
 * Binds a user taken from the request headers into UserInfoHolder for one request, and removes it
 * once the rest of the chain has run. The tenant header is read only when X-User-Id is present.
 */
package com.calnelor.example;

import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * The sign-in of this example: the user is taken from the X-User-Id and X-Tenant-Id headers.
 */
@Component
public class HeaderUserFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String userId = request.getHeader("X-User-Id");
        // Without X-User-Id no user is bound, and the request goes on without one. With X-User-Id
        // present, both headers must be numeric. A missing or non-numeric X-Tenant-Id makes
        // Long.valueOf throw NumberFormatException before the chain runs.
        if (null != userId) {
            UserInfoHolder.put(new HeaderUser(Long.valueOf(userId), Long.valueOf(request.getHeader("X-Tenant-Id"))));
        }
        try {
            chain.doFilter(request, response);
        } finally {
            // This runs in finally, so the holder is emptied even when a handler throws. Otherwise
            // the pooled thread would keep this user for its next request.
            UserInfoHolder.clear();
        }
    }

    private static final class HeaderUser implements IAuthorizedUser {

        private final Long id;

        private final Long tenantId;

        HeaderUser(Long id, Long tenantId) {
            this.id = id;
            this.tenantId = tenantId;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public Long getTenantId() {
            return tenantId;
        }

        @Override
        public String getTenantCode() {
            // The codes and names are built from the ids alone. For example, tenant 7 gives code
            // "T7" and name "tenant 7".
            return "T" + tenantId;
        }

        @Override
        public String getTenantName() {
            return "tenant " + tenantId;
        }

        @Override
        public String getUserName() {
            return "user " + id;
        }

        @Override
        public String getUserCode() {
            return "U" + id;
        }
    }
}
