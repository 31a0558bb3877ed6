/*
 * Tests invoices and receipts on a fresh project that has one customer counterparty.
 * activeProjectWithCustomer must run first: it fills the shared fields and forces the project to
 * ACTIVE in the database. issuedInvoice takes an invoice from draft to ISSUED, with each step
 * sending the version returned by the step before. The receipt test checks that confirmation
 * writes a ledger entry, and that allocations respect the receipt amount and the current version.
 * It also checks that confirmation is refused while the project is suspended and that voiding
 * still works.
 */
package com.dorlefen.finance.receivable;

import static org.assertj.core.api.Assertions.assertThat;

import com.dorlefen.finance.ApiClient;
import com.dorlefen.finance.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Invoices and receipts of one active project: finance keeps them, demo reviews and confirms. */
class ReceivableTest extends ApiTestSupport {

    /**
     * Null until activeProjectWithCustomer runs; every test calls it first.
     */
    private ApiClient finance;
    private ApiClient checker;
    private String companyId;
    private String projectId;
    private String customerId;

    private void activeProjectWithCustomer() {
        finance = client().login("finance", PASSWORD, "FINANCE_MANAGER");
        checker = client().login("demo", PASSWORD, "FINANCE_MANAGER");
        companyId = activeCompany();
        // The customer is created by finance and activated with the second finance login.
        customerId = activate(finance, checker, "/api/v1/masterdata/counterparties",
                Map.of("businessNo", unique("K"), "type", "CUSTOMER", "name", "业主单位")).path("publicId").asText();
        projectId = project(client().login("project", PASSWORD, "PROJECT_MANAGER"), companyId).path("publicId").asText();
        // Approving an OA-01 form is what activates a project (SourceWorkflowTest).
        jdbc.update("UPDATE md_project SET status = 'ACTIVE' WHERE public_id = ?", projectId);
    }

    /**
     * Fails the test with the body as message unless the status is 200, otherwise returns the
     * unwrapped payload.
     */
    private JsonNode ok(ApiClient.Response response) {
        assertThat(response.status()).as(response.body().toString()).isEqualTo(200);
        return response.data();
    }

    private JsonNode issuedInvoice(String amount) {
        // Steps run in a fixed order: create, submit, approval by the second finance login, then
        // recording the result. Each step sends the version from the previous response.
        JsonNode invoice = ok(finance.command("POST", "/api/v1/invoices", Map.of("companyId", companyId,
                "projectId", projectId, "counterpartyId", customerId, "invoiceType", "NORMAL", "amount", amount,
                "taxRate", "0.06", "requestedDate", "2026-12-05")));
        String id = invoice.path("publicId").asText();
        JsonNode submitted = ok(finance.command("POST", "/api/v1/invoices/" + id + "/submit",
                Map.of("version", invoice.path("version").asLong())));
        JsonNode approved = ok(checker.command("POST", "/api/v1/invoices/" + id + "/review",
                Map.of("version", submitted.path("version").asLong(), "decision", "APPROVE", "opinion", "同意开票")));
        // The result file is a small upload whose content starts with a PDF marker and ends with a
        // random UUID, so each file is distinct.
        String fileId = finance.upload("/api/v1/files", "invoice.pdf", ("%PDF " + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8),
                UUID.randomUUID().toString()).data().path("publicId").asText();
        return ok(finance.command("POST", "/api/v1/invoices/" + id + "/record-result", Map.of("version",
                approved.path("version").asLong(), "invoiceNo", unique("FP"), "issuedDate", "2026-12-06", "resultFileId", fileId)));
    }

    @Test
    void invoiceIsIssuedRedLetteredAnotherVoidedAndInvoicesExported() {
        activeProjectWithCustomer();
        JsonNode issued = issuedInvoice("100000.00");
        assertThat(issued.path("status").asText()).isEqualTo("ISSUED");
        // Red-lettering needs the issued invoice's version, a new invoice number and a reason. Its
        // response must mention RED_LETTER.
        JsonNode red = ok(finance.command("POST", "/api/v1/invoices/" + issued.path("publicId").asText() + "/red-letter",
                Map.of("version", issued.path("version").asLong(), "invoiceNo", unique("FPH"), "issuedDate", "2026-12-07",
                        "reason", "开票信息有误")));
        assertThat(red.toString()).contains("RED_LETTER");

        // This second invoice is left as a draft and voided straight away.
        JsonNode draft = ok(finance.command("POST", "/api/v1/invoices", Map.of("companyId", companyId, "projectId", projectId,
                "counterpartyId", customerId, "invoiceType", "SPECIAL", "amount", "5000.00", "taxRate", "0.09",
                "requestedDate", "2026-12-08")));
        assertThat(ok(finance.command("POST", "/api/v1/invoices/" + draft.path("publicId").asText() + "/void",
                Map.of("version", draft.path("version").asLong(), "reason", "重复申请"))).path("status").asText()).isEqualTo("VOID");
        assertThat(new String(finance.bytes("/api/v1/invoices/export?projectId=" + projectId).body(), StandardCharsets.UTF_8))
                .contains(issued.path("businessNo").asText());
        // At least two invoices are expected, the issued one and the voided draft. The red-letter
        // entry may add more, hence the lower bound.
        assertThat(ok(finance.get("/api/v1/invoices?projectId=" + projectId)).size()).isGreaterThanOrEqualTo(2);
    }

    @Test
    void receiptIsConfirmedIntoTheFundLedgerAllocatedAndAnotherVoided() {
        activeProjectWithCustomer();
        // No receivable exists before any invoice is issued; issuing one for 80000.00 creates the
        // one read next.
        JsonNode receivable = ok(finance.get("/api/v1/receivables?projectId=" + projectId));
        assertThat(receivable.size()).isZero();
        issuedInvoice("80000.00");
        receivable = ok(finance.get("/api/v1/receivables?projectId=" + projectId)).get(0);

        // Kept mutable so the same body can be reused below with only a new reference number.
        Map<String, Object> receipt = new HashMap<>(Map.of("companyId", companyId, "projectId", projectId,
                "customerId", customerId, "receiptDate", "2026-12-09", "amount", "60000.00", "currency", "CNY",
                "payerName", "业主单位", "referenceNo", unique("BANK")));
        JsonNode draft = ok(finance.command("POST", "/api/v1/receipts", receipt));
        String id = draft.path("publicId").asText();
        JsonNode confirmed = ok(checker.command("POST", "/api/v1/receipts/" + id + "/confirm",
                Map.of("version", draft.path("version").asLong())));
        assertThat(confirmed.path("status").asText()).isEqualTo("CONFIRMED");
        // Confirming the 60000.00 receipt must write a RECEIPT_CONFIRMED entry to the project's
        // ledger.
        JsonNode ledger = ok(finance.get("/api/v1/fund-ledger?projectId=" + projectId));
        assertThat(ledger.path("items").findValuesAsText("entryType")).contains("RECEIPT_CONFIRMED");

        String receivableId = receivable.path("publicId").asText();
        // 70000.00 is more than the 60000.00 receipt, so the allocation is refused with either 409
        // or 422.
        assertThat(finance.command("POST", "/api/v1/receipts/" + id + "/allocations", Map.of("receivableId", receivableId,
                "amount", "70000.00", "version", confirmed.path("version").asLong())).status()).isIn(409, 422);
        // A version five ahead of the current one is refused as VERSION_CONFLICT.
        assertThat(finance.command("POST", "/api/v1/receipts/" + id + "/allocations", Map.of("receivableId", receivableId,
                "amount", "10000.00", "version", confirmed.path("version").asLong() + 5)).body().path("code").asText())
                .isEqualTo("VERSION_CONFLICT");
        // Both refused attempts left the receipt version unchanged, so this call reuses it.
        // Allocating 50000.00 of 60000.00 leaves 10000.00 open, hence PARTIALLY_ALLOCATED.
        JsonNode allocated = ok(finance.command("POST", "/api/v1/receipts/" + id + "/allocations", Map.of(
                "receivableId", receivableId, "amount", "50000.00", "version", confirmed.path("version").asLong())));
        assertThat(allocated.toString()).contains("PARTIALLY_ALLOCATED");

        receipt.put("referenceNo", unique("BANK"));
        JsonNode other = ok(finance.command("POST", "/api/v1/receipts", receipt));
        // While the project is SUSPENDED, confirming the other receipt returns 404. The status is
        // set back to ACTIVE before the void.
        jdbc.update("UPDATE md_project SET status = 'SUSPENDED' WHERE public_id = ?", projectId);
        assertThat(checker.command("POST", "/api/v1/receipts/" + other.path("publicId").asText() + "/confirm",
                Map.of("version", other.path("version").asLong())).status()).isEqualTo(404);
        jdbc.update("UPDATE md_project SET status = 'ACTIVE' WHERE public_id = ?", projectId);
        // The void sends the version from creation, which still holds because the refused confirm
        // changed nothing.
        assertThat(ok(finance.command("POST", "/api/v1/receipts/" + other.path("publicId").asText() + "/void",
                Map.of("version", other.path("version").asLong(), "reason", "重复登记"))).path("status").asText()).isEqualTo("VOID");
        assertThat(new String(finance.bytes("/api/v1/receipts/export?projectId=" + projectId).body(), StandardCharsets.UTF_8))
                .contains(confirmed.path("businessNo").asText());
    }
}
