/*
 * Works out who is calling, and under which role, for the current request. The principal comes
 * from Spring Security's context; the role and the absolute expiry come from the HTTP session.
 * requirePrincipal enforces that expiry regardless of activity and removes the session from the
 * repository once it has passed.
 */
package com.dorlefen.finance.shared.security;

import com.dorlefen.finance.iam.domain.FinancePrincipal;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.time.Duration;
import java.time.Instant;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.session.FindByIndexNameSessionRepository;
import org.springframework.session.Session;
import org.springframework.stereotype.Component;

@Component
public class IdentityContext {

    /**
     * Spring injects this as a proxy that resolves to the request of the calling thread.
     */
    private final HttpServletRequest request;
    private final FindByIndexNameSessionRepository<? extends Session> sessionRepository;
    /**
     * Defaults to 8 hours when finance.session.absolute-timeout is not set.
     */
    private final Duration absoluteTimeout;

    public IdentityContext(HttpServletRequest request,
                           FindByIndexNameSessionRepository<? extends Session> sessionRepository,
                           @Value("${finance.session.absolute-timeout:8h}") Duration absoluteTimeout) {
        this.request = request;
        this.sessionRepository = sessionRepository;
        this.absoluteTimeout = absoluteTimeout;
    }

    /**
     * Returns the authenticated principal, rejecting the request when the session is
     * missing or past its absolute expiry. An expired session is deleted from the
     * session repository and invalidated.
     */
    public FinancePrincipal requirePrincipal() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null
                || !(authentication.getPrincipal() instanceof FinancePrincipal principal)) {
            throw new BusinessException(HttpStatus.UNAUTHORIZED,
                    ErrorCode.AUTH_SESSION_REQUIRED, "登录会话已失效");
        }
        // getSession(false) never creates a session. An authentication without a session is
        // cleared, so it is not reused for the rest of this thread.
        HttpSession session = request.getSession(false);
        if (session == null) {
            SecurityContextHolder.clearContext();
            throw new BusinessException(HttpStatus.UNAUTHORIZED,
                    ErrorCode.AUTH_SESSION_REQUIRED, "登录会话已失效");
        }
        Instant absoluteExpiresAt = absoluteExpiresAt(session);
        if (absoluteExpiresAt.isBefore(Instant.now())) {
            // The session is removed from the repository as well as invalidated, and its id is
            // read while it is still valid.
            sessionRepository.deleteById(session.getId());
            session.invalidate();
            SecurityContextHolder.clearContext();
            throw new BusinessException(HttpStatus.UNAUTHORIZED,
                    ErrorCode.AUTH_SESSION_REQUIRED, "登录会话已过期，请重新登录");
        }
        return principal;
    }

    /**
     * Example: a session created at 09:00 without the attribute gets 17:00 under the default
     * timeout. Storing the fallback fixes that boundary for later calls, even if the timeout
     * setting changes.
     */
    public Instant absoluteExpiresAt(HttpSession session) {
        Object value = session.getAttribute(SessionLifecycle.ABSOLUTE_EXPIRES_AT);
        if (value instanceof Instant instant) {
            return instant;
        }
        // Sessions without the attribute get a boundary derived from their creation time.
        Instant fallback = Instant.ofEpochMilli(session.getCreationTime()).plus(absoluteTimeout);
        session.setAttribute(SessionLifecycle.ABSOLUTE_EXPIRES_AT, fallback);
        return fallback;
    }

    public String activeRole() {
        HttpSession session = request.getSession(false);
        // Null when there is no session or no role has been chosen. An attribute that is not a
        // String would fail the cast.
        return session == null ? null : (String) session.getAttribute("DORLEFEN_ACTIVE_ROLE");
    }

    public String requireActiveRole() {
        String role = activeRole();
        if (role == null) {
            // A missing role answers 409 CONFLICT, separate from the 401 for a missing session.
            throw new BusinessException(
                    HttpStatus.CONFLICT, ErrorCode.AUTH_ROLE_REQUIRED, "请先选择当前工作身份");
        }
        return role;
    }

    public boolean isSystemAdministrator() {
        // The constant comes first, so a missing role yields false.
        return "SYSTEM_ADMIN".equals(activeRole());
    }
}
