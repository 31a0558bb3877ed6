/*
 * Exercises the administrator's governance API and the audit log. The first test creates a user
 * with a role and a company scope, disables and enables the user, and confirms the new account
 * must change its password. It then edits a role's description, publishes a new OA-09 template and
 * restores the template that publishing retired. The second test provokes a 403, finds that denial
 * in the audit log by request id, and exports the matching entries. The command helper sends each
 * row's current version, so the chained calls always use the row returned by the previous call.
 */
package com.dorlefen.finance.governance;

import static org.assertj.core.api.Assertions.assertThat;

import com.dorlefen.finance.ApiClient;
import com.dorlefen.finance.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The administrator governs users, roles, scopes and templates and reads the audit log. */
class GovernanceAuditTest extends ApiTestSupport {

    private JsonNode ok(ApiClient.Response response) {
        assertThat(response.status()).as(response.body().toString()).isEqualTo(200);
        return response.data();
    }

    /**
     * POSTs to admin/<resource>/<id>/<action> with the row's version and returns the updated row.
     */
    private JsonNode command(ApiClient admin, String resource, JsonNode row, String action) {
        return ok(admin.post("/api/v1/admin/" + resource + "/" + row.path("publicId").asText() + "/" + action,
                Map.of("version", row.path("version").asLong())));
    }

    @Test
    void userIsCreatedGivenARoleAndAScopeDisabledAndEnabledAndARoleAndTemplateAreGoverned() {
        ApiClient admin = client().login("admin", PASSWORD, "SYSTEM_ADMIN");
        // Lowercased so that the generated name meets whatever case rule the login applies and can
        // be reused at login as it stands.
        String username = unique("clerk").toLowerCase();
        JsonNode user = ok(admin.post("/api/v1/admin/users", Map.of("username", username, "displayName", "新经办员",
                "password", "Clerk#2026pass", "roleCodes", List.of("PROJECT_MANAGER"))));
        // The scope limits the project-view permission to one active company.
        JsonNode scope = ok(admin.post("/api/v1/admin/scopes", Map.of("userId", user.path("publicId").asText(),
                "roleCode", "PROJECT_MANAGER", "permissionCode", "project:project:view", "scopeType", "COMPANY",
                "companyId", activeCompany())));
        assertThat(scope.path("status").asText()).isEqualTo("ACTIVE");
        JsonNode disabled = command(admin, "users", user, "disable");
        assertThat(disabled.path("status").asText()).isEqualTo("DISABLED");
        assertThat(command(admin, "users", disabled, "enable").path("status").asText()).isEqualTo("ACTIVE");
        // A user created by the administrator must change its password, as the session shows after
        // a login with no role chosen.
        assertThat(client().login(username, "Clerk#2026pass", null).get("/api/v1/auth/session").data()
                .path("user").path("mustChangePassword").asBoolean()).isTrue();

        // findParents collects every object in the response that has a code field, wherever it is
        // nested, before filtering for the archive role.
        JsonNode role = ok(admin.get("/api/v1/admin/roles")).findParents("code").stream()
                .filter(row -> "ARCHIVE_MANAGER".equals(row.path("code").asText())).findFirst().orElseThrow();
        JsonNode edited = ok(admin.command("PATCH", "/api/v1/admin/roles/" + role.path("publicId").asText(),
                Map.of("version", role.path("version").asLong(), "description", "档案、文件与借阅管理")));
        assertThat(edited.toString()).contains("档案、文件与借阅管理");

        // One past the highest existing OA-09 version. At least one OA-09 template must exist,
        // since a null maximum cannot be unboxed into the int.
        int nextVersion = jdbc.queryForObject("SELECT MAX(template_version) + 1 FROM src_template WHERE form_type = 'OA-09'",
                Integer.class);
        JsonNode draft = ok(admin.post("/api/v1/admin/templates", Map.of("formType", "OA-09", "templateVersion", nextVersion,
                "schemaVersion", 1, "name", "项目团队申请（新版）")));
        // Publishing the new version makes it ACTIVE and retires the previous one, which the
        // search below then finds.
        JsonNode published = command(admin, "templates", draft, "publish");
        assertThat(published.path("status").asText()).isEqualTo("ACTIVE");
        JsonNode previous = ok(admin.get("/api/v1/admin/templates?keyword=OA-09&size=50")).findParents("publicId").stream()
                .filter(row -> "RETIRED".equals(row.path("status").asText())).findFirst().orElseThrow();
        // The retired template is fetched again so that restore carries its current version.
        assertThat(command(admin, "templates", ok(admin.get("/api/v1/admin/templates/" + previous.path("publicId").asText())),
                "restore").path("status").asText()).isEqualTo("ACTIVE");
    }

    @Test
    void deniedAccessIsAuditedAndTheAuditLogIsReadAndExported() {
        ApiClient clerk = client().login("project", PASSWORD, "PROJECT_MANAGER");
        // A project manager is denied the finance workbench, and the 403 body carries the
        // requestId that links it to the audit entry.
        ApiClient.Response refused = clerk.get("/api/v1/workbenches/finance");
        assertThat(refused.status()).isEqualTo(403);
        String requestId = refused.body().path("requestId").asText();
        ApiClient admin = client().login("admin", PASSWORD, "SYSTEM_ADMIN");
        String clerkId = jdbc.queryForObject("SELECT public_id FROM iam_user WHERE username = 'project'", String.class);
        // Filtering on action, result, actor and request id narrows the log to exactly the one
        // denial.
        JsonNode denied = ok(admin.get("/api/v1/audit/logs?action=HTTP_ACCESS_DENIED&result=DENIED&actorId=" + clerkId
                + "&requestId=" + requestId));
        assertThat(denied.size()).isEqualTo(1);
        String logId = denied.get(0).path("publicId").asText();
        assertThat(ok(admin.get("/api/v1/audit/logs/" + logId)).toString()).contains("/api/v1/workbenches/finance");
        // The export must leave a row in export_log for the audit-log resource.
        JsonNode export = ok(admin.post("/api/v1/audit/exports", new HashMap<>(Map.of("action", "HTTP_ACCESS_DENIED",
                "requestId", requestId))));
        assertThat(export.toString()).contains("HTTP_ACCESS_DENIED");
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM export_log WHERE resource_type = 'AUDIT_LOG'", Integer.class))
                .isPositive();
    }
}
