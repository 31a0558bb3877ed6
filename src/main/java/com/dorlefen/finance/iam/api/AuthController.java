/*
 * Maps the auth endpoints onto AuthApplicationService: each handler hands the bound body, the
 * HttpSession or the whole HttpServletRequest to one service method and wraps what it returns in
 * ApiResponse.ok. The actions that return nothing answer with null as data. Only the CSRF endpoint
 * works without the service. Login, role selection and password change answer with a SessionView,
 * so the client gets its session state back after each change.
 */
package com.dorlefen.finance.iam.api;

import com.dorlefen.finance.iam.application.AuthApplicationService;
import com.dorlefen.finance.shared.api.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.validation.Valid;

import java.util.List;

import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Sign-in and the caller's own session. Login and the CSRF token are open; every other endpoint
 * needs a signed-in session, and none checks a permission, so a pending password change can
 * still be made.
 */
@RestController
@RequestMapping("/api/v1/auth")
public class AuthController {

    private final AuthApplicationService authService;

    public AuthController(AuthApplicationService authService) {
        this.authService = authService;
    }

    /**
     * Returns the header name, parameter name and token value of the CSRF token resolved for this
     * request, so a client can send it on its later state-changing calls.
     */
    @GetMapping("/csrf")
    public ApiResponse<CsrfView> csrf(CsrfToken token) {
        return ApiResponse.ok(new CsrfView(token.getHeaderName(), token.getParameterName(), token.getToken()));
    }

    @PostMapping("/login")
    public ApiResponse<SessionView> login(@Valid @RequestBody LoginRequest login, HttpServletRequest request) {
        return ApiResponse.ok(authService.login(login, request));
    }

    @GetMapping("/session")
    public ApiResponse<SessionView> current(HttpSession session) {
        return ApiResponse.ok(authService.current(session));
    }

    @GetMapping("/profile")
    public ApiResponse<UserView> profile(HttpSession session) {
        return ApiResponse.ok(authService.profile(session));
    }

    @GetMapping("/sessions")
    public ApiResponse<List<SessionSummaryView>> sessions(HttpServletRequest request) {
        return ApiResponse.ok(authService.sessions(request));
    }

    /**
     * sessionId is taken from the path without checks here; which sessions it may name is left to
     * the service.
     */
    @DeleteMapping("/sessions/{sessionId}")
    public ApiResponse<Void> deleteSession(@PathVariable String sessionId, HttpServletRequest request) {
        authService.deleteSession(sessionId, request);
        // Actions with no result still answer in the ApiResponse envelope, with null as data.
        return ApiResponse.ok(null);
    }

    @DeleteMapping("/sessions")
    public ApiResponse<Void> deleteAllSessions(HttpServletRequest request) {
        authService.deleteAllSessions(request);
        return ApiResponse.ok(null);
    }

    @PostMapping("/role")
    public ApiResponse<SessionView> selectRole(@Valid @RequestBody SelectRoleRequest body, HttpServletRequest request) {
        // Only roleCode from the validated body reaches the service.
        return ApiResponse.ok(authService.selectRole(body.roleCode(), request));
    }

    @PostMapping("/password")
    public ApiResponse<SessionView> changePassword(@Valid @RequestBody PasswordChangeRequest body,
                                                   HttpServletRequest request) {
        return ApiResponse.ok(authService.changePassword(body, request));
    }

    @PostMapping("/logout")
    public ApiResponse<Void> logout(HttpServletRequest request) {
        authService.logout(request);
        return ApiResponse.ok(null);
    }
}
