/*
 * Drives payment requests on a contract funded by one confirmed receipt of 500000.00. One request
 * is approved, its offline result recorded and verified as paid. A larger request is blocked at
 * approval while its checks stay readable, and a draft is voided. A refunded payment leads to a
 * repayment draft, and an approved control exception lets a request through a blocking risk flag.
 * Each test calls fundedContract first, which fills the shared fields. Each payment command goes
 * through command(), which sends the version of the node it is given, so every step must pass on
 * the node returned by the step before.
 */
package com.dorlefen.finance.payment;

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

/**
 * Payment requests on a funded project: the project manager asks, finance approves and records the
 * bank result, demo (a second finance user) verifies.
 */
class PaymentTest extends ApiTestSupport {

    /**
     * Null until fundedContract fills them, so every test has to call it before any other helper.
     */
    private ApiClient manager;
    private ApiClient finance;
    private ApiClient checker;
    private String companyId;
    private String projectId;
    private String supplierId;
    private String contractId;
    private String accountId;

    /**
     * Fails the test with the body as message unless the status is 200, otherwise returns the
     * unwrapped payload.
     */
    private JsonNode ok(ApiClient.Response response) {
        assertThat(response.status()).as(response.body().toString()).isEqualTo(200);
        return response.data();
    }

    /** An active project with a supplier contract, the supplier's bank account and 500000 received. */
    private void fundedContract() {
        manager = client().login("project", PASSWORD, "PROJECT_MANAGER");
        finance = client().login("finance", PASSWORD, "FINANCE_MANAGER");
        checker = client().login("demo", PASSWORD, "FINANCE_MANAGER");
        // Only the ids are kept from the fixture; the helpers below build their request bodies
        // from these fields.
        ContractFixture contract = supplierContract(manager, finance, checker);
        companyId = contract.companyId();
        projectId = contract.projectId();
        supplierId = contract.supplierId();
        contractId = contract.contractId();
        accountId = contract.accountId();
        // A receipt of 500000.00 dated today, recorded by finance.
        JsonNode receipt = ok(finance.command("POST", "/api/v1/receipts", Map.of("companyId", companyId, "projectId", projectId,
                "receiptDate", LocalDate.now().toString(), "amount", "500000.00", "currency", "CNY", "payerName", "业主单位",
                "referenceNo", unique("BANK"))));
        // Confirmed by the second finance login. The tests below approve 100000.00 and 20000.00
        // but block 900000.00, which is consistent with this receipt providing the funds.
        ok(checker.command("POST", "/api/v1/receipts/" + receipt.path("publicId").asText() + "/confirm",
                Map.of("version", receipt.path("version").asLong())));
    }

    /**
     * Uploads the file name followed by a random UUID as content, so no two uploads have the same
     * bytes. A second random UUID goes with each upload. Returns the stored file's publicId.
     */
    private String file(ApiClient owner, String name) {
        return owner.upload("/api/v1/files", name, (name + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8),
                UUID.randomUUID().toString()).data().path("publicId").asText();
    }

    /** A payment request submitted for review. */
    private JsonNode submitted(String amount, String purpose) {
        // Each draft carries one freshly uploaded invoice attachment and is dated today. It is
        // submitted straight away with the draft's own version.
        JsonNode draft = ok(manager.command("POST", "/api/v1/payments", new HashMap<>(Map.of("companyId", companyId,
                "projectId", projectId, "contractId", contractId, "supplierId", supplierId, "bankAccountVersionId", accountId,
                "requestedAmount", amount, "currency", "CNY", "requestedDate", LocalDate.now().toString(), "purpose", purpose,
                "attachmentFileIds", List.of(file(manager, "invoice.pdf"))))));
        return ok(manager.command("POST", "/api/v1/payments/" + draft.path("publicId").asText() + "/submit",
                Map.of("version", draft.path("version").asLong())));
    }

    private JsonNode command(ApiClient actor, JsonNode payment, String action, Map<String, Object> body) {
        // Copies the body because the Map.of arguments are immutable, then adds the given node's
        // version. A stale node makes the call fail inside ok().
        Map<String, Object> withVersion = new HashMap<>(body);
        withVersion.put("version", payment.path("version").asLong());
        return ok(actor.command("POST", "/api/v1/payments/" + payment.path("publicId").asText() + "/" + action, withVersion));
    }

    @Test
    void paymentIsApprovedPaidOfflineAndVerified() {
        fundedContract();
        JsonNode payment = submitted("100000.00", "第一期进度款");
        // Approval moves a submitted request to OFFLINE_PENDING. The result is then recorded for
        // the full requested amount with a bank receipt file.
        JsonNode approved = command(finance, payment, "approve", Map.of());
        assertThat(approved.path("status").asText()).isEqualTo("OFFLINE_PENDING");
        JsonNode recorded = command(finance, approved, "confirm-offline-result", Map.of("resultAt", LocalDate.now().toString(),
                "amount", "100000.00", "receiptFileIds", List.of(file(finance, "bank-receipt.pdf"))));
        assertThat(recorded.path("status").asText()).isEqualTo("RESULT_RECORDED");
        // Verification must come from the second finance login, and it moves the payment from
        // RESULT_RECORDED to PAID.
        JsonNode paid = command(checker, recorded, "verify-result", Map.of("opinion", "银行回单核对一致"));
        assertThat(paid.path("status").asText()).isEqualTo("PAID");
        // The project's ledger must show both the reservation made at approval and the payout.
        assertThat(ok(finance.get("/api/v1/fund-ledger?projectId=" + projectId)).path("items").findValuesAsText("entryType"))
                .contains("PAYMENT_FUNDS_RESERVED", "PAYMENT_PAID");
        // The ledger refuses with 422 when no projectId is given.
        assertThat(finance.get("/api/v1/fund-ledger").status()).as("no projectId").isEqualTo(422);
        assertThat(new String(finance.bytes("/api/v1/payments/export?tab=paid&projectId=" + projectId).body(), StandardCharsets.UTF_8))
                .contains(paid.path("businessNo").asText());
    }

    @Test
    void paymentBeyondTheFundsIsBlockedWithItsChecksKeptAndAnotherIsVoided() {
        fundedContract();
        JsonNode payment = submitted("900000.00", "超额付款");
        // 900000.00 is more than the 500000.00 received, so approval is refused with
        // FUNDS_INSUFFICIENT.
        ApiClient.Response blocked = finance.command("POST", "/api/v1/payments/" + payment.path("publicId").asText()
                + "/approve", Map.of("version", payment.path("version").asLong()));
        assertThat(blocked.body().path("code").asText()).isEqualTo("FUNDS_INSUFFICIENT");
        // The checks stay readable after the refusal, and some check mentions PROJECT_FUNDS with a
        // BLOCK outcome.
        JsonNode checks = ok(finance.get("/api/v1/payments/" + payment.path("publicId").asText() + "/checks"));
        assertThat(checks.toString()).contains("PROJECT_FUNDS", "BLOCK");

        JsonNode draft = ok(manager.command("POST", "/api/v1/payments", new HashMap<>(Map.of("companyId", companyId,
                "projectId", projectId, "contractId", contractId, "supplierId", supplierId, "bankAccountVersionId", accountId,
                "requestedAmount", "1000.00", "currency", "CNY", "requestedDate", LocalDate.now().toString(),
                "purpose", "作废测试", "attachmentFileIds", List.of(file(manager, "a.pdf"))))));
        // A draft that was never submitted is voided by the project manager who created it.
        assertThat(command(manager, draft, "void", Map.of("opinion", "重复申请")).path("status").asText()).isEqualTo("VOID");
    }

    @Test
    void refundedPaymentIsRepaidAndAControlExceptionLetsARiskyPaymentThrough() {
        fundedContract();
        // A 20000.00 payment is approved, a refund of the full amount is recorded, and the second
        // finance login verifies it, leaving it REFUNDED.
        JsonNode approved = command(finance, submitted("20000.00", "材料款"), "approve", Map.of());
        JsonNode refund = command(finance, approved, "record-refund", Map.of("resultAt", LocalDate.now().toString(),
                "amount", "20000.00", "reason", "收款账户冻结退汇", "receiptFileIds", List.of(file(finance, "refund.pdf"))));
        JsonNode refunded = command(checker, refund, "verify-result", Map.of("opinion", "退汇属实"));
        assertThat(refunded.path("status").asText()).isEqualTo("REFUNDED");
        // A repayment asked for from the refunded payment starts as a new DRAFT.
        JsonNode repayment = command(manager, refunded, "create-repayment", Map.of("requestedDate", LocalDate.now().toString(),
                "requestedAmount", "20000.00", "purpose", "材料款重新支付"));
        assertThat(repayment.path("status").asText()).isEqualTo("DRAFT");

        // A blocking litigation flag on the project, which the request below has to get past.
        ok(finance.post("/api/v1/projects/" + projectId + "/risk-flags",
                Map.of("riskType", "LITIGATION", "reason", "分包纠纷", "blocking", true)));
        JsonNode risky = submitted("5000.00", "风险期间付款");
        // Raises a PROJECT_RISK exception valid for three days. It sends the payment's version as
        // paymentVersion because the exception has no version of its own yet.
        ok(manager.command("POST", "/api/v1/payments/" + risky.path("publicId").asText()
                + "/control-exceptions", Map.of("paymentVersion", risky.path("version").asLong(), "controlCode", "PROJECT_RISK",
                "reason", "诉讼不涉及本合同", "validUntil", LocalDate.now().plusDays(3).toString())));
        // Reloads the payment detail to get the current payment version and the new exception with
        // its version.
        JsonNode detail = ok(finance.get("/api/v1/payments/" + risky.path("publicId").asText()));
        JsonNode exception = detail.path("controlExceptions").get(0);
        // The decision call needs both the payment version and the exception version. Its response
        // is a payment node, which is passed on to the approve command.
        JsonNode reviewed = ok(finance.command("POST", "/api/v1/payments/" + risky.path("publicId").asText()
                + "/control-exceptions/" + exception.path("publicId").asText() + "/review", Map.of("paymentVersion",
                detail.path("payment").path("version").asLong(), "version", exception.path("version").asLong(),
                "decision", "APPROVE", "opinion", "同意例外")));
        // With the exception approved, approval reaches OFFLINE_PENDING even though the blocking
        // flag is still active.
        assertThat(command(finance, reviewed, "approve", Map.of()).path("status").asText()).isEqualTo("OFFLINE_PENDING");
    }
}
