/*
 * Authenticated user held by Spring Security, carrying identity, department and the roles loaded
 * for the user. Each role is exposed as a granted authority, and no password is held.
 */
package com.dorlefen.finance.iam.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

public record FinancePrincipal(long userId, String publicId, String username, String displayName, String departmentName,
                               boolean mustChangePassword, List<RoleAssignment> roles) implements UserDetails, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // A role with code ACCOUNTANT becomes authority ROLE_AVAILABLE_ACCOUNTANT. The roles list
        // must be non-null, and an empty list yields no authorities.
        return roles.stream().map(role -> new SimpleGrantedAuthority("ROLE_AVAILABLE_" + role.code())).toList();
    }

    @Override
    public String getPassword() {
        return null;
    }

    @Override
    public String getUsername() {
        return username;
    }
}
