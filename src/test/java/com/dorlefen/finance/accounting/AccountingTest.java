/*
 * Drives a voucher built from a receipt through its whole lifecycle over the HTTP API. A confirmed
 * receipt yields a PENDING accounting event. A published rule template lets that event generate a
 * draft. The draft is then edited, submitted, returned, approved, exported, recorded, verified,
 * reversed and reopened, and a second event's draft is voided. Two finance-manager sessions held
 * in fields act as maker and checker, so same-user approvals can be shown to fail. The command and
 * edit helpers send the voucher's current version, so every step must be given the voucher
 * returned by the step before it; projectId must be set before receiptEvent runs.
 */
package com.dorlefen.finance.accounting;

import static org.assertj.core.api.Assertions.assertThat;

import com.dorlefen.finance.ApiClient;
import com.dorlefen.finance.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Vouchers from receipt events: finance drafts and records, demo reviews and verifies. */
class AccountingTest extends ApiTestSupport {

    /**
     * Set by the test method before any helper runs; receiptEvent, command and edit read these
     * sessions, so they fail with a null pointer if called earlier.
     */
    private ApiClient finance;
    private ApiClient checker;
    private String projectId;

    /**
     * Fails the test with the whole response body as its description unless the status is 200,
     * then returns only the data node.
     */
    private JsonNode ok(ApiClient.Response response) {
        assertThat(response.status()).as(response.body().toString()).isEqualTo(200);
        return response.data();
    }

    /** An administrator publishes the rule template through governance. */
    private String publishRuleTemplate() {
        // The template is built as a JSON string that maps each of the five event types to debit
        // 1002 and credit 1122. The unique rule version keeps reruns from colliding with a
        // template already published.
        ApiClient admin = client().login("admin", PASSWORD, "SYSTEM_ADMIN");
        String ruleVersion = unique("RULE-");
        Map<String, Object> pair = Map.of("debitAccount", "1002", "creditAccount", "1122");
        String value = "{\"schemaVersion\":1,\"ruleVersion\":\"" + ruleVersion + "\",\"eventTypes\":{"
                + String.join(",", List.of("RECEIPT", "INVOICE", "PAYABLE", "PAYMENT", "PAYMENT_REFUND").stream()
                        .map(type -> "\"" + type + "\":{\"debitAccount\":\"1002\",\"creditAccount\":\"1122\"}").toList())
                + "}}";
        JsonNode draft = ok(admin.post("/api/v1/admin/parameters",
                Map.of("parameterGroup", "ACCOUNTING_RULE_TEMPLATE", "valueJson", value)));
        // Publishing must quote the draft's own version, which the create call returned.
        ok(admin.post("/api/v1/admin/parameters/" + draft.path("publicId").asText() + "/publish",
                Map.of("version", draft.path("version").asLong())));
        return ruleVersion;
    }

    /** The PENDING accounting event of a confirmed receipt. */
    private JsonNode receiptEvent(String companyId) {
        // The finance session creates the receipt and the second session confirms it, so
        // confirmation comes from a different user.
        JsonNode receipt = ok(finance.command("POST", "/api/v1/receipts", Map.of("companyId", companyId,
                "projectId", projectId, "receiptDate", LocalDate.now().toString(), "amount", "30000.00", "currency", "CNY",
                "payerName", "业主单位", "referenceNo", unique("BANK"))));
        ok(checker.command("POST", "/api/v1/receipts/" + receipt.path("publicId").asText() + "/confirm",
                Map.of("version", receipt.path("version").asLong())));
        // Confirmation leaves the event in the project's event list; the event is matched by its
        // sourcePublicId against the receipt, and an AssertionError is thrown if none matches.
        for (JsonNode event : ok(finance.get("/api/v1/accounting/events?projectId=" + projectId))) {
            if (event.path("sourcePublicId").asText().equals(receipt.path("publicId").asText())) {
                return event;
            }
        }
        throw new AssertionError("no event for the receipt");
    }

    private JsonNode command(ApiClient actor, JsonNode voucher, String action, Map<String, Object> body) {
        // Copied into a HashMap because Map.of bodies are immutable and the version has to be
        // added. Only the nested voucher node of the response is returned.
        Map<String, Object> withVersion = new HashMap<>(body);
        withVersion.put("version", voucher.path("version").asLong());
        return ok(actor.command("POST", "/api/v1/accounting/vouchers/" + voucher.path("publicId").asText() + "/" + action,
                withVersion)).path("voucher");
    }

    @Test
    void voucherGoesFromEventThroughReviewExportAndItsResultCycle() {
        finance = client().login("finance", PASSWORD, "FINANCE_MANAGER");
        checker = client().login("demo", PASSWORD, "FINANCE_MANAGER");
        String companyId = activeCompany();
        projectId = project(client().login("project", PASSWORD, "PROJECT_MANAGER"), companyId).path("publicId").asText();
        // Approving an OA-01 form is what activates a project (SourceWorkflowTest).
        jdbc.update("UPDATE md_project SET status = 'ACTIVE' WHERE public_id = ?", projectId);
        // Both account codes must exist, because the rule template and edit post entries against
        // them.
        assertThat(ok(finance.get("/api/v1/accounting/accounts")).findValuesAsText("code")).contains("1002", "1122");
        JsonNode event = receiptEvent(companyId);
        String eventPath = "/api/v1/accounting/events/" + event.path("publicId").asText() + "/generate-draft";
        // An unknown rule version is refused as VALIDATION_FAILED and the event's version is left
        // as it was, so the same version can be sent again at the next generate call.
        assertThat(finance.command("POST", eventPath, Map.of("version", event.path("version").asLong(),
                "ruleVersion", "NO-SUCH-RULE")).body().path("code").asText()).isEqualTo("VALIDATION_FAILED");

        String ruleVersion = publishRuleTemplate();
        JsonNode draft = ok(finance.command("POST", eventPath, Map.of("version", event.path("version").asLong(),
                "ruleVersion", ruleVersion))).path("voucher");
        // The generated draft starts balanced against its receipt.
        assertThat(draft.path("balanceStatus").asText()).isEqualTo("BALANCED");
        // Debit equals credit but not the 30000.00 receipt: the view says UNBALANCED and submit refuses it.
        JsonNode unbalanced = edit(draft, "100.00");
        assertThat(unbalanced.path("balanceStatus").asText()).isEqualTo("UNBALANCED");
        // The voucher id comes from the draft but the version from the edited copy, because each
        // PATCH raises the version.
        assertThat(finance.command("POST", "/api/v1/accounting/vouchers/" + draft.path("publicId").asText() + "/submit",
                Map.of("version", unbalanced.path("version").asLong())).status()).isEqualTo(422);
        // Editing back to 30000.00 restores the balance, and only then does submit succeed.
        JsonNode submitted = command(finance, edit(unbalanced, "30000.00"), "submit", Map.of());
        // The user who submitted tries to approve the voucher and gets SOD_VIOLATION.
        assertThat(finance.command("POST", "/api/v1/accounting/vouchers/" + submitted.path("publicId").asText() + "/approve",
                Map.of("version", submitted.path("version").asLong())).body().path("code").asText()).isEqualTo("SOD_VIOLATION");
        JsonNode returned = command(checker, submitted, "return", Map.of("opinion", "摘要不清"));
        // After the checker returns it, the maker resubmits, and the checker's approval then lands
        // as APPROVED.
        JsonNode approved = command(checker, command(finance, returned, "submit", Map.of()), "approve", Map.of());
        assertThat(approved.path("status").asText()).isEqualTo("APPROVED");

        // Export answers with a wrapper rather than a voucher, so the later record-result step
        // reads its nested voucher node.
        JsonNode exported = ok(finance.command("POST", "/api/v1/accounting/vouchers/" + approved.path("publicId").asText()
                + "/export", Map.of("version", approved.path("version").asLong())));
        // The export file is decoded as UTF-8 and must name the voucher's businessNo and the
        // credit account 1122.
        String csv = new String(finance.bytes("/api/v1/accounting/vouchers/" + approved.path("publicId").asText()
                + "/export-file").body(), StandardCharsets.UTF_8);
        assertThat(csv).contains(approved.path("businessNo").asText(), "1122");
        // The random UUID in the content gives each run a distinct file, and a fresh random string
        // is passed as the last argument. Only the new file's publicId is kept as evidence.
        String evidence = finance.upload("/api/v1/files", "ledger.pdf", ("记账截图" + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8),
                UUID.randomUUID().toString()).data().path("publicId").asText();
        JsonNode recorded = command(finance, exported.path("voucher"), "record-result", Map.of("externalVoucherNo",
                unique("JZ"), "resultAt", LocalDate.now().toString(), "evidenceFileIds", List.of(evidence)));
        // The evidence file is readable through the voucher's own result-files path.
        assertThat(finance.bytes("/api/v1/accounting/vouchers/" + recorded.path("publicId").asText() + "/result-files/"
                + evidence + "/content").statusCode()).isEqualTo(200);
        // Verification by the second user moves the voucher to COMPLETED.
        JsonNode completed = command(checker, recorded, "verify-result", Map.of("opinion", "核对一致"));
        assertThat(completed.path("status").asText()).isEqualTo("COMPLETED");
        // Reversing and then reopening sends it back to EXPORTED with resultCycleNo 2, a second
        // result cycle after the first.
        JsonNode reversed = command(finance, completed, "reverse-result", Map.of("reason", "期间录错"));
        JsonNode reopened = command(finance, reversed, "reopen-result", Map.of("reason", "重新记账"));
        assertThat(reopened.path("status").asText()).isEqualTo("EXPORTED");
        assertThat(reopened.path("resultCycleNo").asInt()).isEqualTo(2);

        // A second confirmed receipt gives a separate event; its draft is voided without any
        // review.
        JsonNode other = receiptEvent(companyId);
        JsonNode otherDraft = ok(finance.command("POST", "/api/v1/accounting/events/" + other.path("publicId").asText()
                + "/generate-draft", Map.of("version", other.path("version").asLong(), "ruleVersion", ruleVersion))).path("voucher");
        assertThat(command(finance, otherDraft, "void", Map.of("reason", "重复生成")).path("status").asText()).isEqualTo("VOID");
    }

    private JsonNode edit(JsonNode voucher, String amount) {
        // The debit and credit lines always carry the same amount, so debit equals credit whatever
        // value is passed. The credit line also carries auxiliary customer data.
        List<Map<String, Object>> entries = List.of(
                Map.of("lineNo", 1, "direction", "DEBIT", "accountId", account("1002"), "amount", amount, "summary", "收到工程款"),
                Map.of("lineNo", 2, "direction", "CREDIT", "accountId", account("1122"), "amount", amount, "summary", "冲减应收",
                        "auxiliaryJson", "{\"customer\":\"业主单位\"}"));
        // Period and business date are copied from the voucher so that the PATCH changes only the
        // summary and entries.
        return ok(finance.command("PATCH", "/api/v1/accounting/vouchers/" + voucher.path("publicId").asText(),
                Map.of("version", voucher.path("version").asLong(), "period", voucher.path("period").asText(),
                        "businessDate", voucher.path("businessDate").asText(), "summary", "收款凭证", "entries", entries,
                        "changeReason", "补充辅助核算"))).path("voucher");
    }

    private String account(String code) {
        // Reads the account's public id straight from the database by code;
        // JdbcTemplate.queryForObject throws unless exactly one row matches.
        return jdbc.queryForObject("SELECT public_id FROM md_account WHERE code = ?", String.class, code);
    }
}
