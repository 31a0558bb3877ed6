/*
 * User profile, optionally with authorization scopes and recent logins; the five-argument
 * constructor leaves both lists null, so readers of those fields must expect null as well as
 * empty.
 */
package com.dorlefen.finance.iam.api;

import java.util.List;

public record UserView(
        String publicId, String username, String displayName, String departmentName,
        boolean mustChangePassword,
        List<AuthorizationScopeView> authorizationScopes,
        List<RecentLoginView> recentLogins) {

    public UserView(String publicId, String username, String displayName, String departmentName,
                    boolean mustChangePassword) {
        this(publicId, username, displayName, departmentName, mustChangePassword, null, null);
    }
}
