/*
 * Runs master-data records (companies, counterparties, bank accounts, contracts, tax rates and
 * legacy identifiers) through creation, review and disabling over the API. A finance session acts
 * as maker and a separate demo session as checker, so that review by the maker can be shown to be
 * refused. The tests also check that bank account numbers are masked in responses, encrypted in
 * storage and not accepted twice, and that version history and legacy-code mappings resolve as
 * expected. Each maker() or checker() call opens a new login.
 */
package com.dorlefen.finance.masterdata;

import static org.assertj.core.api.Assertions.assertThat;

import com.dorlefen.finance.ApiClient;
import com.dorlefen.finance.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Master data goes through its lifecycle with a maker (finance) and a second reviewer (demo). */
class MasterDataTest extends ApiTestSupport {

    /**
     * Each call logs in again and returns a new session.
     */
    private ApiClient maker() {
        return client().login("finance", PASSWORD, "FINANCE_MANAGER");
    }

    private ApiClient checker() {
        return client().login("demo", PASSWORD, "FINANCE_MANAGER");
    }

    @Test
    void companyAndCounterpartyGoThroughReviewByASecondUserAndAreDisabled() {
        ApiClient maker = maker();
        ApiClient checker = checker();
        // Both the maker and the checker are passed to activate, so the record comes back active
        // after a review by a different user.
        JsonNode company = activate(maker, checker, "/api/v1/masterdata/companies",
                Map.of("businessNo", unique("C"), "name", "华东建设公司", "taxNo", unique("91310")));
        ApiClient.Response selfReview = maker.post("/api/v1/masterdata/companies", Map.of("businessNo", unique("C"), "name", "自审公司"));
        String selfId = selfReview.data().path("publicId").asText();
        // A newly created company is submitted at version 0, and the review then quotes the
        // version that submission returned.
        long selfVersion = maker.post("/api/v1/masterdata/companies/" + selfId + "/submit", Map.of("version", 0)).data()
                .path("version").asLong();
        // The maker reviewing its own submission gets SOD_VIOLATION.
        assertThat(maker.post("/api/v1/masterdata/companies/" + selfId + "/review",
                Map.of("version", selfVersion, "decision", "APPROVE", "opinion", "同意")).body().path("code").asText())
                .isEqualTo("SOD_VIOLATION");

        JsonNode disabled = maker.post("/api/v1/masterdata/companies/" + company.path("publicId").asText() + "/disable",
                Map.of("version", company.path("version").asLong())).data();
        assertThat(disabled.path("status").asText()).isEqualTo("DISABLED");
        // A second disable that repeats the stale version is refused with 409.
        assertThat(maker.post("/api/v1/masterdata/companies/" + company.path("publicId").asText() + "/disable",
                Map.of("version", company.path("version").asLong())).status()).isEqualTo(409);

        JsonNode counterparty = activate(maker, checker, "/api/v1/masterdata/counterparties", Map.of(
                "businessNo", unique("S"), "type", "SUPPLIER", "name", "钢材供应商", "taxNo", unique("91320"),
                "contactName", "王工", "contactPhone", "13800000000"));
        assertThat(maker.post("/api/v1/masterdata/counterparties/" + counterparty.path("publicId").asText() + "/disable",
                Map.of("version", counterparty.path("version").asLong())).data().path("status").asText())
                .isEqualTo("DISABLED");
        // An empty name fails validation with 422, and fieldErrors names the field.
        ApiClient.Response blank = maker.post("/api/v1/masterdata/counterparties",
                Map.of("businessNo", unique("S"), "type", "SUPPLIER", "name", ""));
        assertThat(blank.status()).isEqualTo(422);
        assertThat(blank.body().path("fieldErrors").has("name")).isTrue();
    }

    @Test
    void bankAccountIsStoredEncryptedShownMaskedAndNotTakenTwice() {
        ApiClient maker = maker();
        JsonNode company = activate(maker, checker(), "/api/v1/masterdata/companies",
                Map.of("businessNo", unique("C"), "name", "账户公司"));
        // A HashMap so that accountNo can be replaced for the duplicate attempt below.
        Map<String, Object> account = new HashMap<>(Map.of("ownerType", "COMPANY", "ownerId", company.path("publicId").asText(),
                "accountCategory", "BASIC", "accountName", "账户公司", "bankName", "工商银行", "accountNo", "GB29 NWBK 6016 1331 9268 19",
                "validFrom", "2026-01-01"));
        ApiClient.Response created = maker.post("/api/v1/masterdata/bank-accounts", account);
        assertThat(created.status()).as(created.body().toString()).isEqualTo(200);
        // The mask keeps the last four digits of the number without spaces,
        // GB29NWBK60161331926819, which end in 6819.
        assertThat(created.data().path("maskedAccountNo").asText()).isEqualTo("****6819");
        assertThat(created.data().path("createdAt").isTextual()).isTrue();
        // Neither the response nor the stored bytes contain the full number.
        assertThat(created.body().toString()).doesNotContain("GB29NWBK60161331926819");
        byte[] stored = jdbc.queryForObject("SELECT account_no_ciphertext FROM md_bank_account_version WHERE public_id = ?",
                byte[].class, created.data().path("publicId").asText());
        // ISO-8859-1 turns each stored byte into one character, so any plaintext run in the
        // ciphertext would show up in the string.
        assertThat(new String(stored, java.nio.charset.StandardCharsets.ISO_8859_1)).doesNotContain("GB29NWBK60161331926819");
        // Spaces, hyphens and letter case do not make another account.
        account.put("accountNo", "gb29-nwbk-6016-1331-9268-19");
        assertThat(maker.post("/api/v1/masterdata/bank-accounts", account).body().path("code").asText())
                .isEqualTo("DUPLICATE_RESOURCE");
    }

    @Test
    void contractAndDictionaryEntryGoThroughTheirLifecycle() {
        ApiClient maker = maker();
        ApiClient checker = checker();
        String companyId = activate(maker, checker, "/api/v1/masterdata/companies",
                Map.of("businessNo", unique("C"), "name", "合同公司")).path("publicId").asText();
        String customerId = activate(maker, checker, "/api/v1/masterdata/counterparties",
                Map.of("businessNo", unique("K"), "type", "CUSTOMER", "name", "业主单位")).path("publicId").asText();
        String projectId = project(client().login("project", PASSWORD, "PROJECT_MANAGER"), companyId)
                .path("publicId").asText();
        // A contract needs an active project; approving its OA-01 form is what activates one.
        jdbc.update("UPDATE md_project SET status = 'ACTIVE' WHERE public_id = ?", projectId);
        JsonNode contract = activate(maker, checker, "/api/v1/masterdata/contracts", Map.of("companyId", companyId,
                "projectId", projectId, "counterpartyId", customerId, "businessNo", unique("HT"), "name", "施工总承包合同",
                "originalAmount", "1200000.00", "currency", "CNY"));
        // The amount comes back as a string with both decimal places kept.
        assertThat(contract.path("originalAmount").asText()).isEqualTo("1200000.00");
        assertThat(contract.path("createdAt").isTextual()).isTrue();
        assertThat(maker.post("/api/v1/masterdata/contracts/" + contract.path("publicId").asText() + "/disable",
                Map.of("version", contract.path("version").asLong())).data().path("status").asText()).isEqualTo("DISABLED");

        JsonNode rate = activate(maker, checker, "/api/v1/masterdata/tax-rates",
                Map.of("code", unique("VAT"), "name", "增值税 5%", "rate", "0.05"));
        // The code is unique, so the keyword search finds exactly this one rate.
        assertThat(maker.get("/api/v1/masterdata/tax-rates?keyword=" + rate.path("code").asText()).data().size()).isEqualTo(1);
        assertThat(maker.post("/api/v1/masterdata/tax-rates/" + rate.path("publicId").asText() + "/disable",
                Map.of("version", rate.path("version").asLong())).data().path("status").asText()).isEqualTo("DISABLED");
    }

    @Test
    void referencesVersionHistoryAndLegacyIdentifiers() {
        ApiClient maker = maker();
        JsonNode company = activate(maker, checker(), "/api/v1/masterdata/companies",
                Map.of("businessNo", unique("C"), "name", "历史公司"));
        String companyId = company.path("publicId").asText();
        // The admin's references listing includes the new company.
        assertThat(client().login("admin", PASSWORD, "SYSTEM_ADMIN").get("/api/v1/masterdata/references").data()
                .toString()).contains(companyId);
        // Creating and reviewing the company leaves at least three versions in its history.
        assertThat(maker.get("/api/v1/masterdata/companies/" + companyId + "/versions").data().size())
                .isGreaterThanOrEqualTo(3);

        String legacyCode = unique("OLD-");
        ApiClient.Response mapping = maker.post("/api/v1/masterdata/companies/" + companyId + "/legacy-identifiers",
                Map.of("sourceSystem", "ERP", "legacyCode", legacyCode));
        assertThat(mapping.status()).as(mapping.body().toString()).isEqualTo(200);
        // The legacy ERP code resolves to the company's public id.
        assertThat(maker.get("/api/v1/masterdata/companies/legacy-identifiers/resolve?sourceSystem=ERP&legacyCode="
                + legacyCode).data().path("targetPublicId").asText()).isEqualTo(companyId);
        // Mapping the same source system and code a second time gives 409.
        assertThat(maker.post("/api/v1/masterdata/companies/" + companyId + "/legacy-identifiers",
                Map.of("sourceSystem", "ERP", "legacyCode", legacyCode)).status()).isEqualTo(409);
        // Resolving without legacyCode gives 400.
        assertThat(maker.get("/api/v1/masterdata/companies/legacy-identifiers/resolve?sourceSystem=ERP").status())
                .as("no legacyCode").isEqualTo(400);
        ApiClient.Response disabled = maker.post("/api/v1/masterdata/companies/" + companyId + "/legacy-identifiers/"
                + mapping.data().path("publicId").asText() + "/disable", Map.of("version", mapping.data().path("version").asLong()));
        assertThat(disabled.data().path("status").asText()).isEqualTo("DISABLED");
        // The disabled mapping is still listed, so the company keeps exactly one.
        assertThat(maker.get("/api/v1/masterdata/companies/" + companyId + "/legacy-identifiers").data().size()).isEqualTo(1);
    }
}
