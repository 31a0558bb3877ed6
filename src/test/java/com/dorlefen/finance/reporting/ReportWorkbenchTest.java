/*
 * Builds one supplier contract with a confirmed receipt, a submitted payment carrying an uploaded
 * attachment and a submitted OA-13 source form. It then checks that each of the six report codes
 * returns at least one row for that project, drills into one ledger row, and exports the ledger
 * through the prepare and confirm pair. The second test only checks that each of three roles gets
 * a JSON object from its own workbench. Helpers such as client, supplierContract, unique and jdbc
 * are inherited from ApiTestSupport.
 */
package com.dorlefen.finance.reporting;

import static org.assertj.core.api.Assertions.assertThat;

import com.dorlefen.finance.ApiClient;
import com.dorlefen.finance.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The six finance reports over one project's records, and the three role workbenches. */
class ReportWorkbenchTest extends ApiTestSupport {

    /**
     * Fails the test unless the status is 200, using the whole response body as the failure
     * message, and returns only the data part so callers can chain straight into the payload.
     */
    private JsonNode ok(ApiClient.Response response) {
        assertThat(response.status()).as(response.body().toString()).isEqualTo(200);
        return response.data();
    }

    @Test
    void everyReportListsTheProjectsRecordsAndOneIsDrilledIntoAndExported() {
        ApiClient manager = client().login("project", PASSWORD, "PROJECT_MANAGER");
        ApiClient finance = client().login("finance", PASSWORD, "FINANCE_MANAGER");
        // A different user from finance under the same role; this account confirms the receipt
        // that finance records.
        ApiClient checker = client().login("demo", PASSWORD, "FINANCE_MANAGER");
        ContractFixture contract = supplierContract(manager, finance, checker);
        JsonNode receipt = ok(finance.command("POST", "/api/v1/receipts", Map.of("companyId", contract.companyId(),
                "projectId", contract.projectId(), "receiptDate", LocalDate.now().toString(), "amount", "80000.00",
                "currency", "CNY", "payerName", "业主单位", "referenceNo", unique("BANK"))));
        // Confirm sends the version read back from creation, so nothing may change the receipt
        // between the two calls.
        ok(checker.command("POST", "/api/v1/receipts/" + receipt.path("publicId").asText() + "/confirm",
                Map.of("version", receipt.path("version").asLong())));
        String file = manager.upload("/api/v1/files", "invoice.pdf", unique("pdf").getBytes(), UUID.randomUUID().toString())
                .data().path("publicId").asText();
        // The attachment list holds the publicId of the file uploaded just above, so the upload
        // has to come first.
        JsonNode payment = ok(manager.command("POST", "/api/v1/payments", new HashMap<>(Map.of("companyId",
                contract.companyId(), "projectId", contract.projectId(), "contractId", contract.contractId(), "supplierId",
                contract.supplierId(), "bankAccountVersionId", contract.accountId(), "requestedAmount", "1000.00",
                "currency", "CNY", "requestedDate", LocalDate.now().toString(), "purpose", "进度款",
                "attachmentFileIds", List.of(file)))));
        ok(manager.command("POST", "/api/v1/payments/" + payment.path("publicId").asText() + "/submit",
                Map.of("version", payment.path("version").asLong())));
        // The summary node holds the publicId and version that the submit call below needs.
        JsonNode form = ok(manager.command("POST", "/api/v1/source/forms", Map.of("formType", "OA-13", "sourceSystem", "MANUAL",
                "sourceNo", unique("OA13-"), "sourceVersion", "1", "companyId", contract.companyId(), "projectId",
                contract.projectId(), "applicantName", "项目经办员", "businessDate", LocalDate.now().toString(),
                "values", Map.of("monthlyReceivable", "1000", "certificateName", "一级建造师")))).path("summary");
        ok(manager.command("POST", "/api/v1/source/forms/" + form.path("publicId").asText() + "/submit",
                Map.of("version", form.path("version").asLong())));

        // Each report is filtered to this project and must return at least one row; a failure
        // message names the report and includes its body.
        for (String code : List.of("project-ledger", "contract-execution", "receipt-invoice", "payment-progress",
                "workflow-duration", "archive-completeness")) {
            ApiClient.Response report = finance.get("/api/v1/reports/" + code + "?projectId=" + contract.projectId());
            assertThat(report.data().size()).as(code + " " + report.body()).isPositive();
        }
        ApiClient.Response ledger = finance.get("/api/v1/reports/project-ledger?projectId=" + contract.projectId());
        // The first ledger row's rowId keys the drilldown, and the drilldown result must mention
        // the fixture's contract number.
        String rowId = ledger.data().get(0).path("rowId").asText();
        assertThat(ok(finance.get("/api/v1/reports/project-ledger/" + rowId + "/drilldown?projectId="
                + contract.projectId())).toString()).contains(contract.contractNo());
        // The listing's meta block carries sort, filterHash and definitionVersion, which prepare
        // receives as expected values, tying the export to the listing just read.
        JsonNode meta = ledger.body().path("meta");
        JsonNode prepared = ok(finance.post("/api/v1/reports/project-ledger/exports/prepare", Map.of("projectId",
                contract.projectId(), "sort", meta.path("sort").asText(), "expectedFilterHash", meta.path("filterHash").asText(),
                "expectedDefinitionVersion", meta.path("definitionVersion").asText())));
        // Confirm takes the exportId returned by prepare together with an explicit
        // maskingConfirmed flag, and the exported content must include the first row's businessNo.
        JsonNode exported = ok(finance.post("/api/v1/reports/project-ledger/exports/confirm",
                Map.of("exportId", prepared.path("exportId").asText(), "maskingConfirmed", true)));
        assertThat(exported.path("content").asText()).contains(ledger.data().get(0).path("businessNo").asText());
        // A second export uses three sort fields written as field,direction pairs separated by
        // semicolons, reusing the same filter hash and definition version; its confirm must still
        // answer 200.
        JsonNode threeSortFields = ok(finance.post("/api/v1/reports/project-ledger/exports/prepare", Map.of("projectId",
                contract.projectId(), "sort", "businessNo,asc;projectName,asc;updatedAt,desc", "expectedFilterHash",
                meta.path("filterHash").asText(), "expectedDefinitionVersion", meta.path("definitionVersion").asText())));
        assertThat(finance.post("/api/v1/reports/project-ledger/exports/confirm", Map.of("exportId",
                threeSortFields.path("exportId").asText(), "maskingConfirmed", true)).status()).isEqualTo(200);
        // At least one export_log row must exist under the project ledger resource type after the
        // confirmed exports.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM export_log WHERE resource_type = 'REPORT_PROJECT_LEDGER'",
                Integer.class)).isPositive();
    }

    @Test
    void eachRoleOpensItsWorkbench() {
        // Each account logs in under its own role and asks for the matching workbench; only the
        // shape of the data is checked, not its fields.
        assertThat(ok(client().login("project", PASSWORD, "PROJECT_MANAGER").get("/api/v1/workbenches/project"))
                .isObject()).isTrue();
        assertThat(ok(client().login("finance", PASSWORD, "FINANCE_MANAGER").get("/api/v1/workbenches/finance"))
                .isObject()).isTrue();
        assertThat(ok(client().login("archive", PASSWORD, "ARCHIVE_MANAGER").get("/api/v1/workbenches/archive"))
                .isObject()).isTrue();
    }
}
