package com.calnelor.tenant.security.token.domain;

/**
 * Stand-in for the maker's sign-in library (not served by any registry): the user a token names.
 */
public interface ITokenUser {

    Long getId();
}
