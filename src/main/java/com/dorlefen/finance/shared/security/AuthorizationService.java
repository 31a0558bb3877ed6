/*
 * Answers authorization questions for the caller of the current request. It combines the session's
 * principal and active role from IdentityContext with permission counts and scope rows from the
 * database. Every scope check first passes the role-level permission test, which also stops a
 * principal that must change its password, and then narrows by company, project and optional
 * amount through findMatchingScopes. The has methods return false where the require methods throw
 * a FORBIDDEN BusinessException with a specific error code. A SHA-256 fingerprint of the active
 * scopes lets callers tell whether a role's scopes changed.
 */
package com.dorlefen.finance.shared.security;

import com.dorlefen.finance.iam.domain.FinancePrincipal;
import com.dorlefen.finance.iam.infrastructure.UserAccountMapper;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service("authorizationService")
public class AuthorizationService {

    private final IdentityContext identityContext;
    private final UserAccountMapper userAccountMapper;
    private final AuthorizationMapper authorizationMapper;

    public AuthorizationService(IdentityContext identityContext,
                                UserAccountMapper userAccountMapper,
                                AuthorizationMapper authorizationMapper) {
        this.identityContext = identityContext;
        this.userAccountMapper = userAccountMapper;
        this.authorizationMapper = authorizationMapper;
    }

    /**
     * Throws rather than returning false when a password change is pending, so even the boolean
     * checks stop such a principal. Without a selected role the answer is false, not an error.
     */
    public boolean hasPermission(String permissionCode) {
        FinancePrincipal principal = identityContext.requirePrincipal();
        if (principal.mustChangePassword()) {
            throw new BusinessException(HttpStatus.FORBIDDEN, ErrorCode.AUTH_PASSWORD_CHANGE_REQUIRED,
                    "首次登录必须先修改密码");
        }
        String role = identityContext.activeRole();
        return role != null && userAccountMapper.countPermission(
                principal.userId(), role, permissionCode) > 0;
    }

    public void requirePermission(String permissionCode) {
        if (!hasPermission(permissionCode)) {
            throw new BusinessException(HttpStatus.FORBIDDEN, ErrorCode.PERMISSION_DENIED,
                    "当前身份没有执行该操作的权限");
        }
    }

    /**
     * Passing null company and project lets only GLOBAL scopes match, so a user whose only scopes
     * are company or project scopes is denied.
     */
    public void requireGlobalScope(String permissionCode) {
        requireScope(permissionCode, null, null, null);
    }

    public boolean hasScope(String permissionCode, String companyPublicId, String projectPublicId) {
        return hasScope(permissionCode, companyPublicId, projectPublicId, null);
    }

    /**
     * The amount test follows the same rule as requireScope. No amount, or any unlimited scope,
     * passes; otherwise the amount must not exceed the highest limit among the matching scopes.
     * Example: limits of 500 and 1000 allow 800 and reject 1200.
     */
    public boolean hasScope(String permissionCode, String companyPublicId,
                            String projectPublicId, BigDecimal amount) {
        if (!hasPermission(permissionCode)) {
            return false;
        }
        FinancePrincipal principal = identityContext.requirePrincipal();
        // Cannot fail for a missing role here, because hasPermission has already returned false in
        // that case.
        String role = identityContext.requireActiveRole();
        List<ScopeGrant> scopes = authorizationMapper.findMatchingScopes(principal.userId(), role,
                permissionCode, companyPublicId, projectPublicId);
        if (scopes.isEmpty()) {
            return false;
        }
        return amount == null || scopes.stream().anyMatch(scope -> scope.amountLimit() == null)
                || scopes.stream().map(ScopeGrant::amountLimit).max(BigDecimal::compareTo)
                .filter(limit -> amount.compareTo(limit) <= 0).isPresent();
    }

    public void requireScope(String permissionCode, String companyPublicId, String projectPublicId) {
        requireScope(permissionCode, companyPublicId, projectPublicId, null);
    }

    /**
     * Denials are told apart by error code: PERMISSION_DENIED for the role, DATA_SCOPE_DENIED when
     * no scope covers the company or project, and AMOUNT_LIMIT_EXCEEDED when the amount is above
     * the largest limit.
     */
    public void requireScope(String permissionCode,
                             String companyPublicId,
                             String projectPublicId,
                             BigDecimal amount) {
        requirePermission(permissionCode);
        FinancePrincipal principal = identityContext.requirePrincipal();
        String role = identityContext.requireActiveRole();
        List<ScopeGrant> scopes = authorizationMapper.findMatchingScopes(principal.userId(), role,
                permissionCode, companyPublicId, projectPublicId);
        if (scopes.isEmpty()) {
            throw new BusinessException(HttpStatus.FORBIDDEN, ErrorCode.DATA_SCOPE_DENIED,
                    "当前身份无权访问该公司或项目的数据");
        }
        // An unlimited scope (null amount limit) always covers the amount.
        if (amount != null && scopes.stream().noneMatch(scope -> scope.amountLimit() == null)) {
            // orElseThrow cannot fire, because the list is non-empty and holds no null limit at
            // this point. Using the maximum means any single scope that covers the amount is
            // enough.
            BigDecimal maximum = scopes.stream().map(ScopeGrant::amountLimit).max(BigDecimal::compareTo).orElseThrow();
            if (amount.compareTo(maximum) > 0) {
                throw new BusinessException(HttpStatus.FORBIDDEN, ErrorCode.AMOUNT_LIMIT_EXCEEDED,
                        "该金额超过当前身份的授权额度");
            }
        }
    }

    /**
     * Produces a SHA-256 hash of a canonical representation of the active scopes
     * of the current user's active role. Without a permission code every scope row
     * is included with its permission code and validity bounds; with one, only the
     * matching rows' scope type, bindings and amount limit are included.
     */
    public String activeScopeFingerprint() {
        return activeScopeFingerprint(null);
    }

    public String activeScopeFingerprint(String permissionCode) {
        return activeScopeFingerprint(permissionCode, LocalDateTime.now(ZoneOffset.UTC));
    }

    /**
     * A fixed scopeAsOf lets two fingerprints be compared for the same instant. Null fields become
     * empty strings, and limits use toPlainString, so 1E+3 renders as 1000, while 1000 and 1000.00
     * still render differently. Rows are joined by newlines in the mapper's fixed order, so equal
     * scope sets give equal hashes.
     */
    public String activeScopeFingerprint(String permissionCode, LocalDateTime scopeAsOf) {
        FinancePrincipal principal = identityContext.requirePrincipal();
        String role = identityContext.requireActiveRole();
        String canonical = authorizationMapper.findActiveScopes(principal.userId(), role, scopeAsOf).stream()
                .filter(scope -> permissionCode == null || permissionCode.equals(scope.permissionCode()))
                .map(scope -> permissionCode == null
                        ? String.join("|", value(scope.permissionCode()), value(scope.scopeType()),
                                value(scope.companyPublicId()), value(scope.projectPublicId()),
                                scope.amountLimit() == null ? "" : scope.amountLimit().toPlainString(),
                                String.valueOf(scope.validFrom()), String.valueOf(scope.validTo()))
                        : String.join("|", value(scope.scopeType()),
                                value(scope.companyPublicId()), value(scope.projectPublicId()),
                                scope.amountLimit() == null ? "" : scope.amountLimit().toPlainString()))
                .collect(Collectors.joining("\n"));
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(canonical.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is not available", exception);
        }
    }

    /**
     * Maps null to an empty string, so a missing binding is written as nothing rather than the
     * text null.
     */
    private String value(String value) {
        return value == null ? "" : value;
    }
}
