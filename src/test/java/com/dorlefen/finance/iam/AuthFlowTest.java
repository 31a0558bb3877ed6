/*
 * Follows one session through the login flow. It covers a malformed and a wrong login, a login
 * that ignores a client-sent forwarded address, a required password change that blocks permission
 * checks, role selection, session and profile reads, and logout. A second test checks the
 * problem-JSON body returned to an anonymous caller. The first test forces the admin account into
 * must-change-password and puts its original password back at the end, so that other tests can
 * still log in as admin.
 */
package com.dorlefen.finance.iam;

import static org.assertj.core.api.Assertions.assertThat;

import com.dorlefen.finance.ApiClient;
import com.dorlefen.finance.ApiTestSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;

class AuthFlowTest extends ApiTestSupport {

    @Test
    void adminSignsInChangesPasswordSelectsRoleAndReadsSession() {
        // Forcing the flag here makes the flow below deterministic, whatever state earlier tests
        // left the admin account in.
        jdbc.update("UPDATE iam_user SET must_change_password = TRUE WHERE username = 'admin'");
        ApiClient admin = client();
        // A plain string instead of a JSON login body is rejected with 400.
        assertThat(admin.post("/api/v1/auth/login", "not a login").status()).as("unreadable body").isEqualTo(400);
        ApiClient.Response wrong = admin.post("/api/v1/auth/login", Map.of("username", "admin", "password", "wrong-password-1"));
        assertThat(wrong.status()).isEqualTo(401);
        assertThat(wrong.body().path("code").asText()).isEqualTo("AUTH_BAD_CREDENTIALS");
        // One bad password raises the failed-login counter to 1.
        assertThat(jdbc.queryForObject("SELECT failed_login_count FROM iam_user WHERE username = 'admin'", Integer.class))
                .isEqualTo(1);

        // The caller's own forwarded-for header must not stand as its address.
        assertThat(admin.post("/api/v1/auth/login", Map.of("username", "admin", "password", PASSWORD),
                "X-Forwarded-For", "203.0.113.7").status()).isEqualTo(200);
        // Only the connection's own address, masked, appears on the sessions; the forwarded value
        // sent above does not.
        assertThat(admin.get("/api/v1/auth/sessions").data().findValuesAsText("maskedIp")).containsOnly("127.0.*.*");
        assertThat(admin.get("/api/v1/auth/session").data().path("user").path("mustChangePassword").asBoolean()).isTrue();
        // Until the password is changed, every permission check answers 403.
        assertThat(admin.post("/api/v1/auth/role", Map.of("roleCode", "SYSTEM_ADMIN")).status()).isEqualTo(200);
        // The audit read is refused with AUTH_PASSWORD_CHANGE_REQUIRED even though the role was
        // selected.
        assertThat(admin.get("/api/v1/audit/logs").body().path("code").asText()).isEqualTo("AUTH_PASSWORD_CHANGE_REQUIRED");
        // 69 characters: past the old 64-character login limit, within the password rule.
        String changedPassword = "Changed#2026pass" + "x".repeat(53);
        ApiClient.Response changed = admin.post("/api/v1/auth/password", Map.of(
                "currentPassword", PASSWORD, "newPassword", changedPassword, "confirmPassword", changedPassword));
        assertThat(changed.status()).isEqualTo(200);
        // A separate, fresh client proves the new password works for a login.
        assertThat(client().post("/api/v1/auth/login", Map.of("username", "admin", "password", changedPassword))
                .status()).as("login with the changed password").isEqualTo(200);
        // Puts the shared PASSWORD back so that later logins as admin still work; this response is
        // not checked.
        admin.post("/api/v1/auth/password", Map.of(
                "currentPassword", changedPassword, "newPassword", PASSWORD, "confirmPassword", PASSWORD));
        // PUT is not mapped on the session endpoint and answers 405.
        assertThat(admin.command("PUT", "/api/v1/auth/session", null).status()).as("unsupported method").isEqualTo(405);

        ApiClient.Response session = admin.get("/api/v1/auth/session");
        assertThat(session.data().path("activeRole").asText()).isEqualTo("SYSTEM_ADMIN");
        assertThat(session.data().path("permissions").toString()).contains("admin:user:view");
        assertThat(admin.get("/api/v1/auth/profile").data().path("recentLogins").findValuesAsText("maskedIp"))
                .isNotEmpty().containsOnly("127.0.*.*");
        // At least one listed session is flagged as the current one.
        assertThat(admin.get("/api/v1/auth/sessions").data().findValuesAsText("current")).contains("true");
        // After logout the same client's session is gone and reads answer 401.
        assertThat(admin.post("/api/v1/auth/logout", null).status()).isEqualTo(200);
        assertThat(admin.get("/api/v1/auth/session").status()).isEqualTo(401);
    }

    @Test
    void anonymousCallerGetsProblemJson401() {
        ApiClient.Response response = client().get("/api/v1/audit/logs");
        assertThat(response.status()).isEqualTo(401);
        assertThat(response.body().path("code").asText()).isEqualTo("AUTH_SESSION_REQUIRED");
        assertThat(response.body().path("type").asText()).isEqualTo("urn:dorlefen:problem:auth_session_required");
        assertThat(response.body().path("requestId").asText()).isNotBlank();
    }
}
