/*
 * Exercises the contract-cost API for one supplier contract. A change is added and then voided. An
 * OA-04 form approved through both workflow steps produces a payable that is already confirmed,
 * and a manual payable citing the same form is refused as a duplicate. A second form, approved
 * only in the database, takes a manual payable that goes from pending to confirmed, and another
 * database-approved form backs a settlement. Helpers share the clients and contract fixture set at
 * the start of the test, and every contract-level command carries a contract version read just
 * before it.
 */
package com.dorlefen.finance.operations;

import static org.assertj.core.api.Assertions.assertThat;

import com.dorlefen.finance.ApiClient;
import com.dorlefen.finance.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Contract costs of one supplier contract; finance maintains them and demo confirms. */
class ContractCostTest extends ApiTestSupport {

    /**
     * Assigned at the start of the test method, so the helpers below can only run after it has
     * logged in and built the contract.
     */
    private ApiClient manager;
    private ApiClient finance;
    private ApiClient checker;
    private ContractFixture contract;

    /**
     * Fails the test unless the status is 200, using the body as the failure message, and
     * otherwise returns the unwrapped payload.
     */
    private JsonNode ok(ApiClient.Response response) {
        assertThat(response.status()).as(response.body().toString()).isEqualTo(200);
        return response.data();
    }

    /**
     * Reads the contract's current version fresh on each call, so a command sent after earlier
     * writes in the test carries the version those writes left behind.
     */
    private long contractVersion() {
        return ok(finance.get("/api/v1/contract-costs/contracts/" + contract.contractId())).path("contract").path("version").asLong();
    }

    /**
     * Creates a manual source form for the fixture's company and project, with a fixed applicant
     * and business date, and returns its summary node. Callers read publicId and version from that
     * node.
     */
    private JsonNode form(String formType, Map<String, Object> values) {
        JsonNode form = ok(manager.command("POST", "/api/v1/source/forms", new HashMap<>(Map.of("formType", formType,
                "sourceSystem", "MANUAL", "sourceNo", unique("SRC-"), "sourceVersion", "1", "companyId", contract.companyId(),
                "projectId", contract.projectId(), "applicantName", "项目经办员", "businessDate", "2026-12-10", "values", values))));
        return form.path("summary");
    }

    /** An approval recorded before this program projected approvals (migrated data): no payable or settlement exists for it. */
    private String legacyApproved(JsonNode form) {
        String id = form.path("publicId").asText();
        // Sets the form to approved straight in the table, so none of the API's approval handling
        // runs and no payable or settlement is produced for it.
        jdbc.update("UPDATE src_source_document SET status = 'APPROVED' WHERE public_id = ?", id);
        // Adds an approved workflow instance bound to the form's current source version. It uses
        // the lowest definition version id, takes the form's creator as creator and updater, and
        // gets a fresh public id.
        jdbc.update("""
                INSERT INTO wf_instance (public_id, definition_version_id, source_version_id, status, created_by, updated_by)
                SELECT ?, (SELECT MIN(id) FROM wf_definition_version), current_version_id, 'APPROVED', created_by, created_by
                FROM src_source_document WHERE public_id = ?
                """, unique("000000000000000000"), id);
        return id;
    }

    /**
     * Submits the form with its own version, then lets each approver in turn approve every to-do
     * task whose JSON mentions the form id. The finance list is read only after the first approver
     * has acted, so a task that appears only after the first approval is still found.
     */
    private void approveThroughBothReviews(JsonNode form) {
        String id = form.path("publicId").asText();
        ok(manager.command("POST", "/api/v1/source/forms/" + id + "/submit", Map.of("version", form.path("version").asLong())));
        for (ApiClient reviewer : List.of(client().login("demo", PASSWORD, "PROJECT_MANAGER"), finance)) {
            for (JsonNode task : reviewer.get("/api/v1/workflow/tasks?view=TODO&size=100").data()) {
                // Matching is a plain text search over the whole task, and only the first 100
                // to-do tasks are looked at.
                if (task.toString().contains(id)) {
                    ok(reviewer.command("POST", "/api/v1/workflow/tasks/" + task.path("publicId").asText() + "/approve",
                            Map.of("version", task.path("version").asLong(), "opinion", "同意")));
                }
            }
        }
    }

    @Test
    void changesSettlementsAndPayablesOfAContract() {
        manager = client().login("project", PASSWORD, "PROJECT_MANAGER");
        finance = client().login("finance", PASSWORD, "FINANCE_MANAGER");
        checker = client().login("demo", PASSWORD, "FINANCE_MANAGER");
        contract = supplierContract(manager, finance, checker);
        String base = "/api/v1/contract-costs";

        // Adding a change of 50000.00 raises the contract's approved change amount to 50000.00.
        // Voiding that change below brings it back to 0.00.
        JsonNode changed = ok(finance.command("POST", base + "/contracts/" + contract.contractId() + "/changes", Map.of(
                "changeNo", unique("BG"), "changeAmount", "50000.00", "effectiveDate", "2026-12-10", "reason", "增加钢材用量",
                "contractVersion", contractVersion())));
        assertThat(changed.path("contract").path("approvedChangeAmount").asText()).isEqualTo("50000.00");
        // Takes the first entry in the returned change list as the change just added.
        JsonNode change = changed.path("changes").get(0);
        assertThat(ok(finance.command("POST", base + "/changes/" + change.path("publicId").asText() + "/void",
                Map.of("version", change.path("version").asLong(), "reason", "录入错误"))).path("contract")
                .path("approvedChangeAmount").asText()).isEqualTo("0.00");

        // The cost category is created by finance and activated with the second finance login. Its
        // id links both the OA-04 form and the manual payable.
        JsonNode category = activate(finance, checker, "/api/v1/masterdata/cost-categories",
                Map.of("code", unique("CL"), "name", "材料费"));
        Map<String, Object> oa04 = Map.of("contractId", contract.contractId(), "supplierId", contract.supplierId(),
                "costCategoryId", category.path("publicId").asText(), "costContractNo", contract.contractNo(),
                "supplierName", contract.supplierName(), "costType", "材料费", "payableAmount", "200000.00",
                "invoiceDetails", List.of(Map.of("invoiceNo", "FP-1", "taxInclusiveAmount", "200000.00")));
        JsonNode projected = form("OA-04", oa04);
        approveThroughBothReviews(projected);
        // Once both approvals are done, the contract's first payable is the one created from the
        // form, and it is already CONFIRMED without any confirm call.
        JsonNode projectedPayable = ok(finance.get(base + "/contracts/" + contract.contractId())).path("payables").get(0);
        assertThat(projectedPayable.path("status").asText()).isEqualTo("CONFIRMED");
        // Kept in a mutable map so the source can be swapped further down. It cites the already
        // projected form.
        Map<String, Object> payable = new HashMap<>(Map.of("businessNo", unique("YF"), "costCategoryId",
                category.path("publicId").asText(), "sourceDocumentId", projected.path("publicId").asText(),
                "businessDate", "2026-12-10", "amount", "200000.00", "contractVersion", contractVersion()));
        // Refused with DUPLICATE_SOURCE because the cited form already has a payable. Only the
        // error code is checked here.
        assertThat(finance.command("POST", base + "/contracts/" + contract.contractId() + "/payables", payable).body()
                .path("code").asText()).isEqualTo("DUPLICATE_SOURCE");

        // A second form with the same values, approved only in the database, has no payable, so
        // this request succeeds. The contract version captured earlier still works because the
        // refused attempt left the contract unchanged.
        payable.put("sourceDocumentId", legacyApproved(form("OA-04", oa04)));
        JsonNode created = ok(finance.command("POST", base + "/contracts/" + contract.contractId() + "/payables", payable));
        // findParents collects every payable node that has a status field. The PENDING one is the
        // manual payable, since the projected payable is confirmed.
        JsonNode pending = created.path("payables").findParents("status").stream()
                .filter(line -> "PENDING".equals(line.path("status").asText())).findFirst().orElseThrow();
        // Confirmed by the second finance login, a different user from the one who created the
        // payable.
        JsonNode confirmed = ok(checker.command("POST", base + "/payables/" + pending.path("publicId").asText() + "/confirm",
                Map.of("version", pending.path("version").asLong())));
        assertThat(confirmed.path("payables").findValuesAsText("status")).doesNotContain("PENDING");
        // Voids the projected payable using the version read when it was first listed; ok()
        // requires that version to still be current.
        ok(finance.command("POST", base + "/payables/" + projectedPayable.path("publicId").asText() + "/void",
                Map.of("version", projectedPayable.path("version").asLong(), "reason", "重复确认")));

        // The settlement of 900000.00 cites an OA-11 form approved only in the database, with
        // contract amount 1000000.00 and settlement amount 900000.00.
        JsonNode settled = ok(finance.command("POST", base + "/contracts/" + contract.contractId() + "/settlements", Map.of(
                "settlementNo", unique("JS"), "settlementAmount", "900000.00", "settlementDate", "2026-12-11",
                "sourceDocumentId", legacyApproved(form("OA-11", Map.of("costContractNo", contract.contractNo(),
                        "supplierName", contract.supplierName(), "amounts", List.of(Map.of("contractAmount", "1000000.00",
                                "settlementAmount", "900000.00"))))), "contractVersion", contractVersion())));
        assertThat(settled.path("contract").path("settlementAmount").asText()).isEqualTo("900000.00");

        // The export body is decoded as UTF-8 and must mention the contract number.
        assertThat(new String(finance.bytes(base + "/contracts/export?projectId=" + contract.projectId()).body(),
                StandardCharsets.UTF_8)).contains(contract.contractNo());
        assertThat(ok(finance.get("/api/v1/contracts?keyword=" + contract.contractNo())).size()).isEqualTo(1);
        // Costs and payables are found by the supplier's name; its last eight characters are unique.
        String supplier = contract.supplierName().substring(contract.supplierName().length() - 8);
        assertThat(ok(finance.get("/api/v1/costs?keyword=" + supplier)).size()).isEqualTo(2);
        // Two payables were recorded on this contract above, so the expected count of two includes
        // the voided projected one.
        assertThat(ok(finance.get("/api/v1/payables?keyword=" + supplier)).size()).isEqualTo(2);
    }
}
