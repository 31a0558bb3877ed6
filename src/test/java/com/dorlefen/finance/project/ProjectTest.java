/*
 * Covers the project API from creation in DRAFT through listing, versioned updates, one-time
 * finance completion, export, CSV import and risk flags. Each test creates its own company through
 * activeCompany, so queries filtered by company only see projects made in that test. Updates and
 * state changes send the version last returned; resending a used version gives 409, and a repeated
 * finance completion is refused as an invalid transition.
 */
package com.dorlefen.finance.project;

import static org.assertj.core.api.Assertions.assertThat;

import com.dorlefen.finance.ApiClient;
import com.dorlefen.finance.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ProjectTest extends ApiTestSupport {

    /**
     * Logs in anew on each call, so every caller gets its own client.
     */
    private ApiClient projectManager() {
        return client().login("project", PASSWORD, "PROJECT_MANAGER");
    }

    @Test
    void projectIsCreatedListedReadUpdatedWhileDraftAndFinanceCompletedOnce() {
        ApiClient manager = projectManager();
        String companyId = activeCompany();
        JsonNode project = project(manager, companyId);
        String id = project.path("publicId").asText();
        assertThat(project.path("status").asText()).isEqualTo("DRAFT");
        JsonNode listed = manager.get("/api/v1/projects?companyId=" + companyId).data();
        // Expects exactly one project, which holds only if activeCompany gives a company with no
        // earlier projects.
        assertThat(listed.size()).isEqualTo(1);
        assertThat(listed.get(0).path("publicId").asText()).isEqualTo(id);
        assertThat(manager.get("/api/v1/projects/references").data().toString()).contains(companyId);

        // The same update map is sent twice. The second send carries a version the first one
        // already used.
        Map<String, Object> update = new HashMap<>(Map.of("name", "滨江一期（调整）", "ownerId",
                project.path("owner").path("publicId").asText(), "version", project.path("version").asLong()));
        ApiClient.Response updated = manager.command("PATCH", "/api/v1/projects/" + id, update);
        assertThat(updated.data().path("name").asText()).as(updated.body().toString()).isEqualTo("滨江一期（调整）");
        // Resending the used version is refused with 409. The following read shows the version
        // still matches the first update, so the refused attempt changed nothing.
        assertThat(manager.command("PATCH", "/api/v1/projects/" + id, update).status()).isEqualTo(409);
        assertThat(manager.get("/api/v1/projects/" + id).data().path("version").asLong())
                .isEqualTo(updated.data().path("version").asLong());

        ApiClient finance = client().login("finance", PASSWORD, "FINANCE_MANAGER");
        // Finance completion uses the version returned by the successful update.
        JsonNode completed = finance.command("POST", "/api/v1/projects/" + id + "/finance-complete",
                Map.of("version", updated.data().path("version").asLong())).data();
        assertThat(completed.path("financeStatus").asText()).isEqualTo("COMPLETED");
        // Even with the current version, a second completion is refused with
        // INVALID_STATE_TRANSITION.
        ApiClient.Response refused = finance.command("POST", "/api/v1/projects/" + id + "/finance-complete",
                Map.of("version", completed.path("version").asLong()));
        assertThat(refused.body().path("code").asText()).isEqualTo("INVALID_STATE_TRANSITION");
    }

    @Test
    void exportTakesMoreThanOnePageOfProjects() {
        ApiClient manager = projectManager();
        String companyId = activeCompany();
        // 101 projects, so the export has to go past a single page.
        for (int index = 0; index < 101; index++) {
            project(manager, companyId);
        }
        ApiClient.Response export = client().login("finance", PASSWORD, "FINANCE_MANAGER")
                .post("/api/v1/projects/exports", Map.of("companyId", companyId));
        assertThat(export.status()).as(export.body().toString()).isEqualTo(200);
        assertThat(export.data().path("rowCount").asInt()).isEqualTo(101);
        // 102 lines means a header line plus one line per project.
        assertThat(export.data().path("content").asText().lines().count()).isEqualTo(102);
    }

    @Test
    void csvImportWithABadRowIsRefusedAndAGoodOneIsConfirmed() {
        ApiClient manager = projectManager();
        String companyId = activeCompany();
        // There is no rowNo column here; the bad batch below adds one in front of this header.
        String header = "businessNo,name,companyId,ownerId,currency,startDate\n";
        // A repeated rowNo with a bad date, and a blank rowNo, are issues of their rows.
        JsonNode bad = importCsv(manager, "rowNo," + header + "1,IMP-A1,一号项目," + companyId + ",项目经办员,CNY,2026-02-01\n"
                + "1,IMP-A2,二号项目," + companyId + ",项目经办员,CNY,2026-02-30\n"
                + ",IMP-A3,四号项目," + companyId + ",项目经办员,CNY,2026-02-01\n");
        // Of the three rows, the repeated rowNo with an impossible date and the blank rowNo are
        // errors, so two rows fail and the batch is INVALID.
        assertThat(bad.path("status").asText()).isEqualTo("INVALID");
        assertThat(bad.path("errorRows").asInt()).isEqualTo(2);
        assertThat(manager.get("/api/v1/projects/imports/" + bad.path("publicId").asText()).data()
                .path("issues").findValuesAsText("fieldCode")).contains("startDate", "rowNo");
        // A plain post has no Idempotency-Key, so the confirm is refused with 400 before any state
        // check.
        assertThat(manager.post("/api/v1/projects/imports/" + bad.path("publicId").asText() + "/confirm",
                Map.of("version", bad.path("version").asLong())).status()).as("no Idempotency-Key").isEqualTo(400);
        // Sent through command, the same confirm gets as far as the state check and is refused
        // because the batch is INVALID.
        assertThat(manager.command("POST", "/api/v1/projects/imports/" + bad.path("publicId").asText() + "/confirm",
                Map.of("version", bad.path("version").asLong())).body().path("code").asText())
                .isEqualTo("INVALID_STATE_TRANSITION");

        // A single valid row with no rowNo column makes the batch READY. Confirming it must create
        // exactly the project IMP-B1 and mark the batch CONFIRMED.
        JsonNode good = importCsv(manager, header + "IMP-B1,三号项目," + companyId + ",项目经办员,CNY,2026-03-01\n");
        assertThat(good.path("status").asText()).isEqualTo("READY");
        ApiClient.Response confirmed = manager.command("POST", "/api/v1/projects/imports/"
                + good.path("publicId").asText() + "/confirm", Map.of("version", good.path("version").asLong()));
        assertThat(confirmed.data().findValuesAsText("businessNo")).as(confirmed.body().toString()).containsExactly("IMP-B1");
        assertThat(manager.get("/api/v1/projects/imports/" + good.path("publicId").asText()).data().path("status").asText())
                .isEqualTo("CONFIRMED");
    }

    private JsonNode importCsv(ApiClient manager, String csv) {
        // Puts a UTF-8 byte order mark in front of the CSV, uploads it, then opens a batch using
        // the uploaded file's id and the sha256 the upload returned.
        JsonNode file = manager.upload("/api/v1/files", "projects.csv", ("\ufeff" + csv).getBytes(StandardCharsets.UTF_8),
                UUID.randomUUID().toString()).data();
        ApiClient.Response batch = manager.command("POST", "/api/v1/projects/imports",
                Map.of("sourceFileId", file.path("publicId").asText(), "fileSha256", file.path("sha256").asText()));
        assertThat(batch.status()).as(batch.body().toString()).isEqualTo(200);
        return batch.data();
    }

    @Test
    void riskFlagIsRaisedListedResolvedAndOnTheTimeline() {
        ApiClient finance = client().login("finance", PASSWORD, "FINANCE_MANAGER");
        String id = project(projectManager(), activeCompany()).path("publicId").asText();
        ApiClient.Response flag = finance.post("/api/v1/projects/" + id + "/risk-flags",
                Map.of("riskType", "LITIGATION", "reason", "分包商诉讼", "blocking", true));
        // A new flag starts ACTIVE. It is resolved with its own version and a reason.
        assertThat(flag.status()).as(flag.body().toString()).isEqualTo(200);
        assertThat(flag.data().path("status").asText()).isEqualTo("ACTIVE");
        ApiClient.Response resolved = finance.post("/api/v1/projects/" + id + "/risk-flags/"
                + flag.data().path("publicId").asText() + "/resolve",
                Map.of("version", flag.data().path("version").asLong(), "reason", "已和解"));
        assertThat(resolved.data().path("status").asText()).as(resolved.body().toString()).isEqualTo("RESOLVED");
        // A resolved flag is still listed, and the timeline records both raising it and resolving
        // it.
        assertThat(finance.get("/api/v1/projects/" + id + "/risk-flags").data().findValuesAsText("publicId"))
                .contains(flag.data().path("publicId").asText());
        assertThat(finance.get("/api/v1/projects/" + id + "/timeline").data().findValuesAsText("actionCode"))
                .contains("PROJECT_RISK_FLAG_CREATE", "PROJECT_RISK_FLAG_RESOLVE");
    }
}
