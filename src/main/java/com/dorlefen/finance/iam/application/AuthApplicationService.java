/*
 * Handles sign-in, role selection, password change, logout and management of a user's concurrent
 * HTTP sessions, and builds the session view the client receives after each of these. Login checks
 * the account, stores an authenticated security context in a freshly re-identified session and
 * trims the user's sessions to three. Each later call reads the principal from the identity
 * context, re-reads its roles from the user mapper and recomputes permissions for the active role
 * kept in the session. Device summary, masked IP and absolute expiry are kept as session
 * attributes, so session listings can show them without a database lookup. Every successful or
 * failed step that matters is written to the audit service.
 */
package com.dorlefen.finance.iam.application;

import com.dorlefen.finance.iam.api.AuthorizationScopeView;
import com.dorlefen.finance.iam.api.LoginRequest;
import com.dorlefen.finance.iam.api.PasswordChangeRequest;
import com.dorlefen.finance.iam.api.RecentLoginView;
import com.dorlefen.finance.iam.api.RoleView;
import com.dorlefen.finance.iam.api.SessionSummaryView;
import com.dorlefen.finance.iam.api.SessionView;
import com.dorlefen.finance.iam.api.UserView;
import com.dorlefen.finance.iam.domain.FinancePrincipal;
import com.dorlefen.finance.iam.domain.RoleAssignment;
import com.dorlefen.finance.iam.domain.UserAccount;
import com.dorlefen.finance.iam.infrastructure.UserAccountMapper;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.audit.AuditMapper;
import com.dorlefen.finance.shared.audit.AuditService;
import com.dorlefen.finance.shared.security.AuthorizationMapper;
import com.dorlefen.finance.shared.security.IdentityContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.session.FindByIndexNameSessionRepository;
import org.springframework.session.Session;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public entry point except login needs an authenticated principal and fails through
 * requirePrincipal otherwise. The active role lives only in the session, so one account can hold
 * different active roles in different sessions.
 */
@Service
public class AuthApplicationService {

    private final UserAccountMapper userAccountMapper;
    private final PasswordEncoder passwordEncoder;
    private final AuditService auditService;
    private final AuditMapper auditMapper;
    private final AuthorizationMapper authorizationMapper;
    private final IdentityContext identityContext;
    /**
     * Indexed by principal name, which is the normalized username, so one user's sessions can be
     * listed, counted and deleted together.
     */
    private final FindByIndexNameSessionRepository<? extends Session> sessionRepository;
    /**
     * Hard lifetime of a session from its creation, whatever its activity, read from configuration
     * with an eight-hour default; the idle timeout still applies alongside it.
     */
    private final Duration absoluteTimeout;

    public AuthApplicationService(
            UserAccountMapper userAccountMapper,
            PasswordEncoder passwordEncoder,
            AuditService auditService,
            AuditMapper auditMapper,
            AuthorizationMapper authorizationMapper,
            IdentityContext identityContext,
            FindByIndexNameSessionRepository<? extends Session> sessionRepository,
            @Value("${finance.session.absolute-timeout:8h}") Duration absoluteTimeout) {
        this.userAccountMapper = userAccountMapper;
        this.passwordEncoder = passwordEncoder;
        this.auditService = auditService;
        this.auditMapper = auditMapper;
        this.authorizationMapper = authorizationMapper;
        this.identityContext = identityContext;
        this.sessionRepository = sessionRepository;
        this.absoluteTimeout = absoluteTimeout;
    }

    /**
     * Business exceptions must not roll back here, or the failed-login counter update and the
     * failure audit rows written before each throw would be lost.
     */
    @Transactional(noRollbackFor = BusinessException.class)
    public SessionView login(LoginRequest login, HttpServletRequest request) {
        // Usernames are matched in lower case after trimming, so " Alice " and "alice" reach the
        // same account; audits of failed attempts use this normalized form.
        String username = login.username().trim().toLowerCase(Locale.ROOT);
        UserAccount account = userAccountMapper.findByUsername(username);
        // An unknown username and a wrong password raise the same bad-credentials error, so the
        // response does not reveal which usernames exist.
        if (account == null) {
            auditService.recordForUser(null, username, "AUTH_LOGIN", "FAILED", "BAD_CREDENTIALS");
            throw badCredentials();
        }
        if (!account.isEnabled()) {
            auditService.recordForUser(account.getPublicId(), username, "AUTH_LOGIN", "FAILED", "ACCOUNT_DISABLED");
            throw new BusinessException(HttpStatus.FORBIDDEN, ErrorCode.AUTH_ACCOUNT_DISABLED, "账号已停用，请联系管理员");
        }
        // The lock is checked before the password, so a locked account is refused even with the
        // right password and the failed-login counter does not grow while locked.
        if (account.getLockedUntil() != null && account.getLockedUntil().isAfter(LocalDateTime.now(ZoneOffset.UTC))) {
            auditService.recordForUser(account.getPublicId(), username, "AUTH_LOGIN", "FAILED", "ACCOUNT_LOCKED");
            throw new BusinessException(HttpStatus.LOCKED, ErrorCode.AUTH_ACCOUNT_LOCKED, "账号因连续登录失败已临时锁定，请稍后再试");
        }
        if (!passwordEncoder.matches(login.password(), account.getPasswordHash())) {
            userAccountMapper.recordFailedLogin(account.getId());
            auditService.recordForUser(account.getPublicId(), username, "AUTH_LOGIN", "FAILED", "BAD_CREDENTIALS");
            throw badCredentials();
        }

        // The counter is cleared once the password matches, even if the role checks below then
        // refuse the login.
        userAccountMapper.clearFailedLogins(account.getId());
        List<RoleAssignment> roles = userAccountMapper.findRoles(account.getId());
        if (roles.isEmpty()) {
            auditService.recordForUser(account.getPublicId(), username, "AUTH_LOGIN", "FAILED", "NO_ROLE");
            throw new BusinessException(
                    HttpStatus.FORBIDDEN, ErrorCode.ACCESS_DENIED, "账号尚未分配工作身份");
        }
        // An account holding SYSTEM_ADMIN together with any business role is refused here and
        // again by currentRoles on every later call.
        if (hasAdministratorBusinessRoleConflict(roles)) {
            auditService.recordForUser(
                    account.getPublicId(), username, "AUTH_LOGIN", "FAILED", "ROLE_CONFIGURATION_CONFLICT");
            throw new BusinessException(
                    HttpStatus.FORBIDDEN, ErrorCode.ACCESS_DENIED, "系统管理员身份不能与业务身份同时授予同一账号");
        }
        // The principal carries a copy of the roles as they were at login; later views re-read
        // roles through currentRoles rather than trusting this list.
        FinancePrincipal principal = new FinancePrincipal(
                account.getId(),
                account.getPublicId(),
                account.getUsername(),
                account.getDisplayName(),
                account.getDepartmentName(),
                account.isMustChangePassword(),
                List.copyOf(roles));
        UsernamePasswordAuthenticationToken authentication = UsernamePasswordAuthenticationToken
                .authenticated(principal, null, principal.getAuthorities());
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(authentication);
        // Setting the context on the holder makes the current request authenticated at once;
        // storing it in the session below makes later requests authenticated too.
        SecurityContextHolder.setContext(context);

        HttpSession session = request.getSession(true);
        // Changing the session id after authentication keeps a session id known before login from
        // becoming an authenticated session.
        request.changeSessionId();
        // The absolute expiry is fixed at login as creation time plus absoluteTimeout;
        // absoluteExpiresAt reads this attribute back.
        session.setAttribute("DORLEFEN_SESSION_ABSOLUTE_EXPIRES_AT",
                Instant.ofEpochMilli(session.getCreationTime()).plus(absoluteTimeout));
        setSessionDeviceMetadata(session, request);
        session.setAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY, context);
        // A reused session may still hold an active role from an earlier user, so it is cleared
        // and the new login starts with no active role and no permissions until selectRole.
        session.removeAttribute("DORLEFEN_ACTIVE_ROLE");
        auditService.record("AUTH_LOGIN", "SESSION", account.getPublicId(), "SUCCESS", null, null,
                Map.of("username", account.getUsername()));
        // Runs after the new session is set up and passes its id so that session itself is never
        // evicted.
        evictExcessSessions(principal.username(), session.getId(), account.getPublicId());
        return view(principal, session);
    }

    @Transactional(readOnly = true)
    public SessionView current(HttpSession session) {
        // view re-reads roles, so this call fails with a conflict if the account's roles became
        // inconsistent since login.
        return view(identityContext.requirePrincipal(), session);
    }

    @Transactional(readOnly = true)
    public List<SessionSummaryView> sessions(HttpServletRequest request) {
        FinancePrincipal principal = identityContext.requirePrincipal();
        // getSession(false) leaves the request without a session if it had none; then no listed
        // session is marked current.
        String currentId = request.getSession(false) == null ? null : request.getSession(false).getId();
        List<SessionSummaryView> result = new ArrayList<>();
        // Sorted oldest first by creation time, with the id breaking ties, so the listing order is
        // stable between calls.
        sessionRepository.findByPrincipalName(principal.username()).values().stream()
                .sorted(Comparator.comparing(Session::getCreationTime).thenComparing(Session::getId))
                .forEach(session -> {
                    Instant idleExpiresAt = session.getLastAccessedTime().plus(session.getMaxInactiveInterval());
                    Instant absoluteExpiresAt = absoluteExpiresAt(session);
                    // A session ends at whichever comes first: idle expiry or absolute expiry.
                    // With last access at 10:00, a 30-minute idle limit and an absolute expiry of
                    // 10:15, 10:15 is reported.
                    Instant expiresAt = idleExpiresAt.isBefore(absoluteExpiresAt) ? idleExpiresAt : absoluteExpiresAt;
                    result.add(new SessionSummaryView(session.getId(), session.getCreationTime(),
                            session.getLastAccessedTime(), expiresAt, session.getId().equals(currentId),
                            stringAttribute(session, "DORLEFEN_SESSION_DEVICE_SUMMARY", "未知设备"),
                            stringAttribute(session, "DORLEFEN_SESSION_MASKED_IP", "未知")));
                });
        return result;
    }

    @Transactional(readOnly = true)
    public UserView profile(HttpSession session) {
        FinancePrincipal principal = identityContext.requirePrincipal();
        // The active role narrows the scopes the mapper returns; with no session or no active
        // role, null is passed on.
        String activeRole = session == null ? null : (String) session.getAttribute("DORLEFEN_ACTIVE_ROLE");
        List<AuthorizationScopeView> scopes = authorizationMapper
                .findProfileScopes(principal.userId(), activeRole).stream()
                .map(scope -> new AuthorizationScopeView(scope.roleCode(), scope.roleName(), scope.scopeType(), scope.companyPublicId(), scope.companyCode(),
                        scope.companyName(), scope.projectPublicId(), scope.projectCode(), scope.projectName(),
                        scope.permissionCount(), scope.amountLimit()))
                .toList();
        List<RecentLoginView> recentLogins = auditMapper
                .listRecentSuccessfulLogins(principal.publicId(), 10).stream()
                .map(login -> new RecentLoginView(login.occurredAt().toInstant(ZoneOffset.UTC),
                        deviceSummary(login.userAgent()), maskIp(login.ipAddress())))
                .toList();
        return new UserView(principal.publicId(), principal.username(), principal.displayName(),
                principal.departmentName(), principal.mustChangePassword(), scopes, recentLogins);
    }

    @Transactional
    public void deleteSession(String sessionId, HttpServletRequest request) {
        FinancePrincipal principal = identityContext.requirePrincipal();
        // Looking the id up only among the caller's own indexed sessions means an id belonging to
        // someone else is reported as not found, the same as an id that does not exist.
        Session target = sessionRepository.findByPrincipalName(principal.username()).get(sessionId);
        if (target == null) {
            throw new BusinessException(HttpStatus.NOT_FOUND, ErrorCode.RESOURCE_NOT_FOUND, "会话不存在");
        }
        sessionRepository.deleteById(sessionId);
        HttpSession current = request.getSession(false);
        // Deleting the session the request is using also invalidates it in this request and clears
        // the security context, so the rest of the request runs unauthenticated.
        if (current != null && current.getId().equals(sessionId)) {
            current.invalidate();
            SecurityContextHolder.clearContext();
        }
    }

    @Transactional
    public void deleteAllSessions(HttpServletRequest request) {
        FinancePrincipal principal = identityContext.requirePrincipal();
        // Every session indexed under the username is removed, including the current one, which is
        // also invalidated below.
        sessionRepository.findByPrincipalName(principal.username()).keySet().forEach(sessionRepository::deleteById);
        HttpSession current = request.getSession(false);
        if (current != null) {
            current.invalidate();
        }
        SecurityContextHolder.clearContext();
    }

    /**
     * Business exceptions here leave the transaction to commit, so an audit row written by
     * currentRoles before its conflict exception is kept.
     */
    @Transactional(noRollbackFor = BusinessException.class)
    public SessionView selectRole(String requestedRole, HttpServletRequest request) {
        FinancePrincipal principal = identityContext.requirePrincipal();
        // Role codes are compared in upper case after trimming, so " finance_manager " selects
        // FINANCE_MANAGER.
        String roleCode = requestedRole.trim().toUpperCase(Locale.ROOT);
        List<RoleAssignment> currentRoles = currentRoles(principal);
        RoleAssignment role = currentRoles.stream()
                .filter(candidate -> candidate.code().equals(roleCode))
                .findFirst()
                .orElseThrow(() -> new BusinessException(
                        HttpStatus.FORBIDDEN, ErrorCode.AUTH_ROLE_NOT_GRANTED, "当前账号未被授予该工作身份"));
        // Read before the session attribute changes so the audit entry records the previous and
        // the new role.
        String before = identityContext.activeRole();
        HttpSession session = request.getSession(true);
        // The session id changes on every role switch, as at login.
        request.changeSessionId();
        setSessionDeviceMetadata(session, request);
        session.setAttribute("DORLEFEN_ACTIVE_ROLE", role.code());
        auditService.record("AUTH_ROLE_SELECT", "SESSION", principal.publicId(), "SUCCESS", null,
                Map.of("activeRole", before == null ? "" : before), Map.of("activeRole", role.code()));
        return view(principal, session);
    }

    @Transactional
    public SessionView changePassword(PasswordChangeRequest change, HttpServletRequest request) {
        FinancePrincipal principal = identityContext.requirePrincipal();
        UserAccount account = userAccountMapper.findByUsername(principal.username());
        // Checks run in a fixed order: current password, confirmation match, strength rules, then
        // difference from the old password; the first failure is the one reported, with a field
        // name for the form.
        if (!passwordEncoder.matches(change.currentPassword(), account.getPasswordHash())) {
            throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED, "当前密码不正确",
                    java.util.Map.of("currentPassword", "当前密码不正确"));
        }
        if (!change.newPassword().equals(change.confirmPassword())) {
            throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED, "两次输入的新密码不一致",
                    java.util.Map.of("confirmPassword", "两次输入的新密码不一致"));
        }
        validatePassword(change.newPassword());
        if (passwordEncoder.matches(change.newPassword(), account.getPasswordHash())) {
            throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED, "新密码不能与当前密码相同",
                    java.util.Map.of("newPassword", "新密码不能与当前密码相同"));
        }

        // The account version guards the update: if another change bumped the version after this
        // account was read, no row is updated and a conflict is raised instead of overwriting.
        int updated = userAccountMapper.updatePassword(account.getId(), account.getVersion(),
                passwordEncoder.encode(change.newPassword()));
        if (updated != 1) {
            throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.VERSION_CONFLICT, "账号资料已被更新，请重新登录后再修改密码");
        }
        auditService.record("AUTH_PASSWORD_CHANGE", "USER", principal.publicId(), "SUCCESS", null, null, null);

        // Replace the current security context and revoke all sessions
        // other than the current one for this account.
        SecurityContext context = SecurityContextHolder.getContext();
        // The refreshed principal has mustChangePassword set to false, so the client stops being
        // sent to the password change step.
        FinancePrincipal refreshed = new FinancePrincipal(principal.userId(), principal.publicId(),
                principal.username(), principal.displayName(), principal.departmentName(), false,
                principal.roles());
        context.setAuthentication(UsernamePasswordAuthenticationToken.authenticated(
                refreshed, null, refreshed.getAuthorities()));
        HttpSession current = request.getSession(false);
        if (sessionRepository != null) {
            // The current session is kept; every other session of the account is deleted, and if
            // there is no current session all are deleted.
            sessionRepository.findByPrincipalName(principal.username()).keySet().stream()
                    .filter(id -> current == null || !id.equals(current.getId()))
                    .forEach(sessionRepository::deleteById);
        }
        if (current != null) {
            // Writing the updated context back into the session makes later requests see the
            // refreshed principal instead of the one stored at login.
            current.setAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY, context);
        }
        return view(refreshed, current);
    }

    @Transactional
    public void logout(HttpServletRequest request) {
        FinancePrincipal principal = identityContext.requirePrincipal();
        // Audited before invalidation, while the principal is still known.
        auditService.record("AUTH_LOGOUT", "SESSION", principal.publicId(), "SUCCESS", null, null, null);
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.invalidate();
        }
        SecurityContextHolder.clearContext();
    }

    /**
     * Builds the client's session state from fresh data: roles are re-read on each call and
     * permissions come only from the active role.
     */
    private SessionView view(FinancePrincipal principal, HttpSession session) {
        List<RoleAssignment> currentRoles = currentRoles(principal);
        String activeRole = session == null ? null : (String) session.getAttribute("DORLEFEN_ACTIVE_ROLE");
        // A copy that is never reassigned, so the lambda below may capture it while activeRole
        // itself may be set to null.
        String activeRoleSnapshot = activeRole;
        boolean activeRoleGranted = activeRoleSnapshot != null && currentRoles.stream()
                .anyMatch(role -> role.code().equals(activeRoleSnapshot));
        // A role that was revoked after being selected is dropped from the session, so the client
        // falls back to no active role and no permissions.
        if (activeRole != null && !activeRoleGranted) {
            session.removeAttribute("DORLEFEN_ACTIVE_ROLE");
            activeRole = null;
        }
        Set<String> permissions = activeRole == null ? Set.of()
                : new LinkedHashSet<>(userAccountMapper.findPermissions(principal.userId(), activeRole));
        UserView user = new UserView(principal.publicId(), principal.username(), principal.displayName(),
                principal.departmentName(), principal.mustChangePassword());
        List<RoleView> roles = currentRoles.stream()
                .map(role -> new RoleView(role.code(), role.name(), role.description(), workbenchRoute(role.code())))
                .toList();
        // A short fingerprint of the permission set, printed as unsigned hex; the empty set hashes
        // to 0, giving "0", and the value changes only when the set of codes changes.
        String permissionVersion = Integer.toUnsignedString(permissions.hashCode(), 16);
        // HttpSession gives last access in milliseconds and the idle limit in seconds; with an
        // 1800-second limit the idle expiry is last access plus 30 minutes, capped below by the
        // absolute expiry.
        Instant sessionExpiresAt = session == null
                ? null
                : Instant.ofEpochMilli(session.getLastAccessedTime()).plusSeconds(session.getMaxInactiveInterval());
        Instant absoluteSessionExpiresAt = session == null ? null : absoluteExpiresAt(session);
        if (sessionExpiresAt != null && absoluteSessionExpiresAt != null
                && absoluteSessionExpiresAt.isBefore(sessionExpiresAt)) {
            sessionExpiresAt = absoluteSessionExpiresAt;
        }
        return new SessionView(true, user, roles, activeRole, permissions, permissionVersion, sessionExpiresAt,
                absoluteSessionExpiresAt);
    }

    /**
     * Sessions created without the attribute get it filled in from creation time plus
     * absoluteTimeout and stored, so later reads return the same instant.
     */
    private Instant absoluteExpiresAt(HttpSession session) {
        Object value = session.getAttribute("DORLEFEN_SESSION_ABSOLUTE_EXPIRES_AT");
        if (value instanceof Instant instant) {
            return instant;
        }
        Instant fallback = Instant.ofEpochMilli(session.getCreationTime()).plus(absoluteTimeout);
        session.setAttribute("DORLEFEN_SESSION_ABSOLUTE_EXPIRES_AT", fallback);
        return fallback;
    }

    /**
     * The Spring Session variant computes the same fallback but does not store it, leaving the
     * listed sessions unchanged during a read-only listing.
     */
    private Instant absoluteExpiresAt(Session session) {
        Object value = session.getAttribute("DORLEFEN_SESSION_ABSOLUTE_EXPIRES_AT");
        if (value instanceof Instant instant) {
            return instant;
        }
        return session.getCreationTime().plus(absoluteTimeout);
    }

    /**
     * Null-tolerant so callers need not check; the stored summary and masked IP are what
     * sessions() shows for each device.
     */
    private void setSessionDeviceMetadata(HttpSession session, HttpServletRequest request) {
        if (session == null || request == null) {
            return;
        }
        session.setAttribute("DORLEFEN_SESSION_DEVICE_SUMMARY", deviceSummary(request.getHeader("User-Agent")));
        session.setAttribute("DORLEFEN_SESSION_MASKED_IP", maskIp(clientIp(request)));
    }

    private String stringAttribute(Session session, String key, String fallback) {
        Object value = session.getAttribute(key);
        // Missing, non-string or blank values all fall back to the given text.
        return value instanceof String text && !text.isBlank() ? text : fallback;
    }

    private String clientIp(HttpServletRequest request) {
        // As in the audit log, the connection's own address; a forwarded-for header isn't trusted.
        return request.getRemoteAddr();
    }

    private String maskIp(String value) {
        if (value == null || value.isBlank()) {
            return "未知";
        }
        String ip = value.trim();
        if (ip.contains(".")) {
            String[] parts = ip.split("\\.");
            if (parts.length == 4) {
                return parts[0] + "." + parts[1] + ".*.*";
            }
        }
        if (ip.contains(":")) {
            // The limit of -1 keeps empty groups from "::" so they count toward the three visible
            // groups.
            String[] parts = ip.split(":", -1);
            int visible = Math.min(3, parts.length);
            return String.join(":", Arrays.copyOf(parts, visible)) + ":*";
        }
        return "已脱敏";
    }

    private String deviceSummary(String userAgent) {
        if (userAgent == null || userAgent.isBlank()) {
            return "未知设备";
        }
        String ua = userAgent.toLowerCase(Locale.ROOT);
        // Order matters: Edge user agents also contain "chrome/" and Chrome ones also contain
        // "safari/", so the more specific token is tested first. An Edge user agent on Windows
        // yields "Edge · Windows".
        String browser = ua.contains("edg/") ? "Edge"
                : ua.contains("chrome/") ? "Chrome"
                : ua.contains("firefox/") ? "Firefox"
                : ua.contains("safari/") ? "Safari" : "浏览器";
        // Mobile tokens are tested first because iPhone and iPad user agents also mention Mac OS
        // and Android ones mention Linux.
        String platform = ua.contains("iphone") || ua.contains("ipad") || ua.contains("android") ? "移动端"
                : ua.contains("mac os") || ua.contains("macintosh") ? "macOS"
                : ua.contains("windows") ? "Windows"
                : ua.contains("linux") ? "Linux" : "桌面端";
        return browser + " · " + platform;
    }

    private void evictExcessSessions(String username, String currentId, String userPublicId) {
        // Serialize the check-and-delete per username so concurrent logins
        // stay within the session limit.
        synchronized (("dorlefen-session-limit:" + username).intern()) {
            List<? extends Session> sessions = sessionRepository.findByPrincipalName(username).values().stream()
                    .sorted(Comparator.comparing(Session::getCreationTime).thenComparing(Session::getId))
                    .toList();
            // The new session may not be indexed yet; count it exactly once.
            boolean currentAlreadyIndexed = sessions.stream().anyMatch(session -> session.getId().equals(currentId));
            // Allows three sessions in all. With three older sessions indexed and the new one not
            // yet indexed, excess is 3 + 1 - 3 = 1 and the oldest one is deleted.
            int excess = sessions.size() + (currentAlreadyIndexed ? 0 : 1) - 3;
            for (Session candidate : sessions) {
                if (excess <= 0) {
                    break;
                }
                // The current session is skipped and does not use up the excess, so the next
                // oldest one is taken instead.
                if (candidate.getId().equals(currentId)) {
                    continue;
                }
                sessionRepository.deleteById(candidate.getId());
                auditService.recordForUser(userPublicId, username, "AUTH_SESSION_EVICTED", "SUCCESS",
                        candidate.getId());
                excess--;
            }
        }
    }

    private String workbenchRoute(String roleCode) {
        // Role codes with no entry, including any future ones, send the client to the role
        // selection page.
        return switch (roleCode) {
            case "ARCHIVE_MANAGER" -> "/workbench/archive";
            case "PROJECT_MANAGER" -> "/workbench/project";
            case "FINANCE_MANAGER" -> "/workbench/finance";
            case "SYSTEM_ADMIN" -> "/governance/settings";
            default -> "/role-select";
        };
    }

    private boolean hasAdministratorBusinessRoleConflict(List<RoleAssignment> roles) {
        boolean hasSystemAdministrator = roles.stream().anyMatch(role -> "SYSTEM_ADMIN".equals(role.code()));
        // True only if SYSTEM_ADMIN is present together with at least one other code:
        // [SYSTEM_ADMIN] gives false, [SYSTEM_ADMIN, FINANCE_MANAGER] gives true, and an empty
        // list gives false.
        return hasSystemAdministrator && roles.stream().anyMatch(role -> !"SYSTEM_ADMIN".equals(role.code()));
    }

    private List<RoleAssignment> currentRoles(FinancePrincipal principal) {
        // Roles are read from the mapper on every call, so grants and revocations take effect on
        // the next request without a new login.
        List<RoleAssignment> roles = userAccountMapper.findRoles(principal.userId());
        if (hasAdministratorBusinessRoleConflict(roles)) {
            auditService.record("AUTH_ROLE_CONFIGURATION_CONFLICT", "SESSION", principal.publicId(), "FAILED",
                    "ROLE_CONFIGURATION_CONFLICT", null, null);
            throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.ACCESS_DENIED,
                    "系统管理员身份不能与业务身份同时授予同一账号");
        }
        return roles;
    }

    private BusinessException badCredentials() {
        return new BusinessException(HttpStatus.UNAUTHORIZED, ErrorCode.AUTH_BAD_CREDENTIALS, "账号或密码不正确");
    }

    private void validatePassword(String password) {
        // All five rules must hold: at least 12 characters, an upper-case letter, a lower-case
        // letter, a digit, and one character that is neither letter nor digit. "Abcdefghij1!" has
        // exactly 12 characters and passes; without the "!" it fails.
        boolean valid = password.length() >= 12
                && password.chars().anyMatch(Character::isUpperCase)
                && password.chars().anyMatch(Character::isLowerCase)
                && password.chars().anyMatch(Character::isDigit)
                && password.chars().anyMatch(character -> !Character.isLetterOrDigit(character));
        if (!valid) {
            throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED,
                    "新密码必须至少 12 位，并包含大小写字母、数字和特殊字符",
                    java.util.Map.of("newPassword", "必须包含大小写字母、数字和特殊字符"));
        }
    }
}
