/*
 * Drives source forms through create, validate and submit, then acts on their workflow tasks as
 * the two reviewers. The helpers pendingTask and act find a form's task in a reviewer's to-do list
 * and send an action with that task's current version. The effects of approval are checked through
 * the API or the database: an OA-01 activates its project, and an OA-02 creates a REVIEWING
 * counterparty with a masked bank account. Other tests cover return, withdraw, void, cross-role
 * refusal, validation errors, idempotency key reuse and import batches.
 */
package com.dorlefen.finance.source;

import static org.assertj.core.api.Assertions.assertThat;

import com.dorlefen.finance.ApiClient;
import com.dorlefen.finance.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Source forms through their review nodes: project review (demo), then finance review (finance). */
class SourceWorkflowTest extends ApiTestSupport {

    /**
     * Builds a new OA-01 draft body with a unique sourceNo each call; the HashMap copy lets
     * callers change fields, since Map.of maps are immutable.
     */
    private Map<String, Object> oa01(String companyId, String projectId) {
        return new HashMap<>(Map.of("formType", "OA-01", "sourceSystem", "MANUAL", "sourceNo", unique("OA01-"),
                "sourceVersion", "1", "companyId", companyId, "projectId", projectId, "applicantName", "项目经办员",
                "businessDate", "2026-12-01", "values", Map.of("awardAmount", "5000000.00", "projectSummary", "中标立项")));
    }

    /** The pending task of a form, as its assignee sees it. */
    private JsonNode pendingTask(ApiClient reviewer, String formId) {
        // Reads only the first 100 to-do tasks and matches the form's publicId anywhere in each
        // task's JSON; a task beyond that page is not seen, and the test fails.
        for (JsonNode task : reviewer.get("/api/v1/workflow/tasks?view=TODO&size=100").data()) {
            if (task.toString().contains(formId)) {
                return task;
            }
        }
        throw new AssertionError("no pending task for " + formId);
    }

    /**
     * Every action sends the task version, a fixed opinion and a returnPoints list naming
     * receiptAmount, so approve and return share one body; any status other than 200 fails with
     * the body as the message.
     */
    private JsonNode act(ApiClient reviewer, JsonNode task, String action) {
        ApiClient.Response response = reviewer.command("POST", "/api/v1/workflow/tasks/" + task.path("publicId").asText()
                + "/" + action, Map.of("version", task.path("version").asLong(), "opinion", "审核意见",
                "returnPoints", java.util.List.of("receiptAmount")));
        assertThat(response.status()).as(response.body().toString()).isEqualTo(200);
        return response.data();
    }

    @Test
    void templatesAndAnApprovedOa01ActivateTheProject() {
        ApiClient applicant = client().login("project", PASSWORD, "PROJECT_MANAGER");
        // findValuesAsText collects every formType value in the template list, at any depth.
        assertThat(applicant.get("/api/v1/source/templates").data().findValuesAsText("formType")).contains("OA-01", "OA-14");
        assertThat(applicant.get("/api/v1/source/templates/OA-06/versions/2").data().path("fields").toString())
                .contains("attachmentMatrix");
        // The project is created fresh here, and its ACTIVE status is checked only after both
        // approvals.
        String companyId = activeCompany();
        String projectId = project(applicant, companyId).path("publicId").asText();

        ApiClient.Response created = applicant.command("POST", "/api/v1/source/forms", oa01(companyId, projectId));
        assertThat(created.status()).as(created.body().toString()).isEqualTo(200);
        String formId = created.data().path("summary").path("publicId").asText();
        // Validate takes no body and reports the result in a valid flag inside the data.
        assertThat(applicant.command("POST", "/api/v1/source/forms/" + formId + "/validate", null).data()
                .path("valid").asBoolean()).isTrue();
        // Submit needs the version from the created summary.
        ApiClient.Response submitted = applicant.command("POST", "/api/v1/source/forms/" + formId + "/submit",
                Map.of("version", created.data().path("summary").path("version").asLong()));
        assertThat(submitted.status()).as(submitted.body().toString()).isEqualTo(200);

        // Both reviews must approve before the form reads APPROVED and the project reads ACTIVE.
        approveThroughBothReviews(formId);

        assertThat(applicant.get("/api/v1/source/forms/" + formId).data().path("summary").path("status").asText())
                .isEqualTo("APPROVED");
        assertThat(applicant.get("/api/v1/projects/" + projectId).data().path("status").asText()).isEqualTo("ACTIVE");
    }

    /** Project review by demo, then finance review by finance. */
    private void approveThroughBothReviews(String formId) {
        ApiClient projectReviewer = client().login("demo", PASSWORD, "PROJECT_MANAGER");
        act(projectReviewer, pendingTask(projectReviewer, formId), "approve");
        // The finance task is looked up only after the project approval, because pendingTask fails
        // when the form is not yet in that reviewer's list.
        ApiClient financeReviewer = client().login("finance", PASSWORD, "FINANCE_MANAGER");
        JsonNode task = pendingTask(financeReviewer, formId);
        // The assignee must also be able to read the task directly by its publicId before
        // approving it.
        assertThat(financeReviewer.get("/api/v1/workflow/tasks/" + task.path("publicId").asText()).status()).isEqualTo(200);
        act(financeReviewer, task, "approve");
    }

    @Test
    void approvedSupplierFormProjectsTheSupplierAndItsEncryptedAccount() {
        ApiClient applicant = client().login("project", PASSWORD, "PROJECT_MANAGER");
        String companyId = activeCompany();
        // The unique name lets the later queries find this supplier's counterparty row and account
        // row.
        String supplierName = unique("供应商");
        Map<String, Object> body = new HashMap<>(Map.of("formType", "OA-02", "sourceSystem", "MANUAL",
                "sourceNo", unique("OA02-"), "sourceVersion", "1", "companyId", companyId, "applicantName", "项目经办员",
                "businessDate", "2026-12-03", "values", Map.of("supplierName", supplierName, "taxNo", unique("91330"),
                        "contact", java.util.List.of(Map.of("name", "赵工", "phone", "13900000000")),
                        "bankAccounts", java.util.List.of(Map.of("accountCategory", "BASIC", "accountNo", "6217000011112222",
                                "accountName", supplierName, "bankName", "建设银行", "validFrom", "2026-12-01")))));
        JsonNode form = applicant.command("POST", "/api/v1/source/forms", body).data().path("summary");
        String formId = form.path("publicId").asText();
        // Right after creation, the stored form payload must not contain the plain account number.
        assertThat(jdbc.queryForObject("SELECT CAST(payload_json AS CHAR) FROM src_document_version version"
                + " JOIN src_source_document document ON document.id = version.source_document_id"
                + " WHERE document.public_id = ?", String.class, formId)).doesNotContain("6217000011112222");
        applicant.command("POST", "/api/v1/source/forms/" + formId + "/submit", Map.of("version", form.path("version").asLong()));
        approveThroughBothReviews(formId);
        // After both approvals, the supplier is written to md_counterparty with status REVIEWING.
        assertThat(jdbc.queryForObject("SELECT status FROM md_counterparty WHERE name = ?", String.class, supplierName))
                .isEqualTo("REVIEWING");
        // Only the last four digits of the account remain in masked_account_no, preceded by four
        // asterisks.
        assertThat(jdbc.queryForObject("SELECT masked_account_no FROM md_bank_account_version WHERE account_name = ?",
                String.class, supplierName)).isEqualTo("****2222");
    }

    /**
     * Gives tests an active project without the two reviews an OA-01 would need, by setting the
     * status directly in the database.
     */
    private String activeProject(ApiClient applicant, String companyId) {
        String projectId = project(applicant, companyId).path("publicId").asText();
        // Approving an OA-01 form is what activates a project (see the test above).
        jdbc.update("UPDATE md_project SET status = 'ACTIVE' WHERE public_id = ?", projectId);
        return projectId;
    }

    /**
     * An OA-05 draft body with a receipt amount and an owner unit; the test below removes
     * receiptAmount to force a validation error and reuses the body for OA-06.
     */
    private Map<String, Object> oa05(String companyId, String projectId) {
        return new HashMap<>(Map.of("formType", "OA-05", "sourceSystem", "MANUAL", "sourceNo", unique("OA05-"),
                "sourceVersion", "1", "companyId", companyId, "projectId", projectId, "applicantName", "项目经办员",
                "businessDate", "2026-12-02", "values", Map.of("receiptAmount", "300000.00", "ownerUnit", "业主单位")));
    }

    @Test
    void formIsReturnedThenWithdrawnAnotherVoidedAndForeignOrBrokenRequestsAreRefused() {
        ApiClient applicant = client().login("project", PASSWORD, "PROJECT_MANAGER");
        String companyId = activeCompany();
        String projectId = activeProject(applicant, companyId);
        JsonNode form = applicant.command("POST", "/api/v1/source/forms", oa05(companyId, projectId)).data().path("summary");
        String formId = form.path("publicId").asText();
        applicant.command("POST", "/api/v1/source/forms/" + formId + "/submit", Map.of("version", form.path("version").asLong()));

        ApiClient finance = client().login("finance", PASSWORD, "FINANCE_MANAGER");
        ApiClient projectReviewer = client().login("demo", PASSWORD, "PROJECT_MANAGER");
        // The task belongs to the project reviewer, so finance acting on it must be refused;
        // either 403 or 404 is accepted.
        JsonNode task = pendingTask(projectReviewer, formId);
        assertThat(finance.command("POST", "/api/v1/workflow/tasks/" + task.path("publicId").asText() + "/approve",
                Map.of("version", task.path("version").asLong(), "opinion", "越权审批")).status()).isIn(403, 404);
        // The return goes through act, so it carries the receiptAmount return point, and
        // afterwards the form reads RETURNED.
        act(projectReviewer, task, "return");
        JsonNode returned = applicant.get("/api/v1/source/forms/" + formId).data().path("summary");
        assertThat(returned.path("status").asText()).isEqualTo("RETURNED");

        // Resubmitting uses the version read after the return, not the one from creation.
        applicant.command("POST", "/api/v1/source/forms/" + formId + "/submit", Map.of("version", returned.path("version").asLong()));
        // The new pending task carries the instancePublicId used to withdraw the workflow
        // instance.
        JsonNode resubmitted = pendingTask(projectReviewer, formId);
        // Withdraw is versioned by the form's current summary, not by the task.
        JsonNode current = applicant.get("/api/v1/source/forms/" + formId).data().path("summary");
        ApiClient.Response withdrawn = applicant.command("POST", "/api/v1/workflow/instances/"
                + resubmitted.path("instancePublicId").asText() + "/withdraw",
                Map.of("version", current.path("version").asLong(), "opinion", "资料需补充"));
        // A withdrawn form is back in DRAFT with the withdrawal on its record.
        assertThat(withdrawn.data().path("summary").path("status").asText()).isEqualTo("DRAFT");
        // The approval history must end with a WITHDRAW action.
        assertThat(withdrawn.data().path("approvals").findValuesAsText("action")).endsWith("WITHDRAW");

        // A second draft that is never submitted is voided, with an opinion given.
        JsonNode other = applicant.command("POST", "/api/v1/source/forms", oa05(companyId, projectId)).data().path("summary");
        ApiClient.Response voided = applicant.command("POST", "/api/v1/source/forms/" + other.path("publicId").asText() + "/void",
                Map.of("version", other.path("version").asLong(), "opinion", "重复登记"));
        assertThat(voided.data().path("summary").path("status").asText()).as(voided.body().toString()).isEqualTo("VOID");

        // Leaving receiptAmount out of values still creates a draft; only validate reports the
        // missing field by its fieldCode.
        Map<String, Object> missing = oa05(companyId, projectId);
        missing.put("values", Map.of("ownerUnit", "业主单位"));
        JsonNode draft = applicant.command("POST", "/api/v1/source/forms", missing).data().path("summary");
        JsonNode validation = applicant.command("POST", "/api/v1/source/forms/" + draft.path("publicId").asText()
                + "/validate", null).data();
        assertThat(validation.path("valid").asBoolean()).isFalse();
        assertThat(validation.path("errors").findValuesAsText("fieldCode")).contains("receiptAmount");
        // An OA-06 payment cannot pass validation without the attachment rows its approval needs.
        Map<String, Object> payment = oa05(companyId, projectId);
        // Replaces formType, sourceNo and values in the OA-05 body, giving an OA-06 draft with no
        // values.
        payment.putAll(Map.of("formType", "OA-06", "sourceNo", unique("OA06-"), "values", Map.of()));
        JsonNode paymentDraft = applicant.command("POST", "/api/v1/source/forms", payment).data().path("summary");
        assertThat(applicant.command("POST", "/api/v1/source/forms/" + paymentDraft.path("publicId").asText()
                + "/validate", null).data().path("errors").findValuesAsText("fieldCode")).contains("attachmentMatrix");

        // Two creates share one idempotency key but have different bodies, since each oa05 call
        // makes a new sourceNo, so the second must return IDEMPOTENCY_KEY_REUSED.
        String key = java.util.UUID.randomUUID().toString();
        applicant.commandWithKey("POST", "/api/v1/source/forms", oa05(companyId, projectId), key);
        assertThat(applicant.commandWithKey("POST", "/api/v1/source/forms", oa05(companyId, projectId), key)
                .body().path("code").asText()).isEqualTo("IDEMPOTENCY_KEY_REUSED");
    }

    @Test
    void importBatchIsCreatedReadBackAndConfirmed() {
        ApiClient applicant = client().login("project", PASSWORD, "PROJECT_MANAGER");
        String companyId = activeCompany();
        String projectId = activeProject(applicant, companyId);
        // The uploaded bytes are not a real spreadsheet; the batch refers to the file only by the
        // publicId and sha256 from the upload response.
        JsonNode file = applicant.upload("/api/v1/files", "oa05.xlsx", unique("rows").getBytes(java.nio.charset.StandardCharsets.UTF_8),
                java.util.UUID.randomUUID().toString()).data();
        // An import row is the OA-05 body without formType and sourceSystem, which are given on
        // the batch, plus a rowNo.
        Map<String, Object> row = new HashMap<>(oa05(companyId, projectId));
        row.remove("formType");
        row.remove("sourceSystem");
        row.put("rowNo", 1);
        ApiClient.Response batch = applicant.command("POST", "/api/v1/source/imports", Map.of("formType", "OA-05",
                "templateVersion", 2, "sourceSystem", "EXCEL_IMPORT", "sourceFileId", file.path("publicId").asText(),
                "fileSha256", file.path("sha256").asText(), "rows", java.util.List.of(row)));
        assertThat(batch.status()).as(batch.body().toString()).isEqualTo(200);
        String batchId = batch.data().path("publicId").asText();
        // A new batch with valid rows reads back as READY; confirm needs the batch version and
        // returns one entry for the single row.
        assertThat(applicant.get("/api/v1/source/imports/" + batchId).data().path("status").asText()).isEqualTo("READY");
        ApiClient.Response confirmed = applicant.command("POST", "/api/v1/source/imports/" + batchId + "/confirm",
                Map.of("version", batch.data().path("version").asLong()));
        assertThat(confirmed.status()).as(confirmed.body().toString()).isEqualTo(200);
        assertThat(confirmed.data().size()).isEqualTo(1);

        // The second batch gets its own newly uploaded file.
        JsonNode otherFile = applicant.upload("/api/v1/files", "oa05.xlsx", unique("rows").getBytes(java.nio.charset.StandardCharsets.UTF_8),
                java.util.UUID.randomUUID().toString()).data();
        // The row gets a new sourceNo and a company id that matches no company; the batch is still
        // created with 200, but with status INVALID.
        row.put("sourceNo", unique("OA05-"));
        row.put("companyId", "01ARZ3NDEKTSV4RRFFQ69G5FAV");
        ApiClient.Response unknownCompany = applicant.command("POST", "/api/v1/source/imports", Map.of("formType", "OA-05",
                "templateVersion", 2, "sourceSystem", "EXCEL_IMPORT", "sourceFileId", otherFile.path("publicId").asText(),
                "fileSha256", otherFile.path("sha256").asText(), "rows", java.util.List.of(row)));
        assertThat(unknownCompany.status()).as(unknownCompany.body().toString()).isEqualTo(200);
        assertThat(unknownCompany.data().path("status").asText()).isEqualTo("INVALID");
    }
}
