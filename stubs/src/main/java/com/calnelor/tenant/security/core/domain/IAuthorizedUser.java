package com.calnelor.tenant.security.core.domain;

import com.calnelor.tenant.security.token.domain.ITokenUser;

/**
 * Stand-in for the maker's sign-in library (not served by any registry): the signed-in user and
 * the tenant.
 */
public interface IAuthorizedUser extends ITokenUser {

    Long getTenantId();

    String getTenantCode();

    String getTenantName();

    String getUserName();

    String getUserCode();
}
