package com.calnelor.tenant.security.core.context;

import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

/**
 * Stand-in for the maker's sign-in library (not served by any registry): the current user, bound
 * to the thread. The application (or its sign-in filter) puts it and clears it.
 */
public final class UserInfoHolder {

    private static final ThreadLocal<IAuthorizedUser> USER = new ThreadLocal<>();

    private UserInfoHolder() {
    }

    public static IAuthorizedUser get() {
        return USER.get();
    }

    public static void put(IAuthorizedUser user) {
        USER.set(user);
    }

    public static void clear() {
        USER.remove();
    }
}
