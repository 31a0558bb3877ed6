/*
 * Gives integration tests a base that starts the whole application on a random port and builds
 * master data through its HTTP API. Tests get new ApiClient instances bound to the injected port,
 * plus a JdbcTemplate for direct reads and writes. activate drives one record through create,
 * submit and checker review. The fixture helpers chain it: an active company and supplier come
 * first, then a draft project set to ACTIVE in SQL, then a contract and bank account that
 * reference them. Business numbers are made distinct per call by unique.
 */
package com.dorlefen.finance;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The running program on a random port, over the finance_test database of the MySQL 8 stand-in,
 * which stubs/mysql8/start.sh makes anew before every test run, with clamd from stubs/clamav and
 * the release server and updater from stubs/update.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
    "FINANCE_DB_NAME=finance_test",
    "finance.bootstrap.enabled=true",
    "finance.bootstrap.password=" + ApiTestSupport.PASSWORD,
    "finance.bootstrap.demo-data=true",
    "finance.crypto.field-key=" + ApiTestSupport.FIELD_KEY,
    "finance.storage.scanner.enabled=true",
    "finance.storage.root=target/test-storage/files",
    "finance.storage.temp=target/test-storage/tmp",
    "finance.archive.overdue-sweep-ms=200",
    "finance.update.enabled=true",
    "finance.update.current-version=1.0.0",
    "finance.update.release-api-url=http://127.0.0.1:8765/latest.json",
    "finance.update.release-base-url=http://127.0.0.1:8765/",
    "finance.update.allow-insecure-url=true",
    "finance.update.request-file=/tmp/finance-update/request.json",
    "finance.update.status-file=/tmp/finance-update/status.json",
    "finance.update.current-version-file=/tmp/finance-update/current-version"
})
public abstract class ApiTestSupport {

    // Shared login password for the seeded users; the same constant feeds
    // finance.bootstrap.password, so the helpers' logins match the bootstrapped accounts.
    public static final String PASSWORD = "Bootstrap#2026";
    /** A key for the tests alone. */
    public static final String FIELD_KEY = "Hk661RqYxRiYQiiK3Du0GImQUOZsOKlLlZ6hx9+q20E=";

    // Filled by Spring with the port the random-port server actually bound; client() reads it on
    // every call.
    @LocalServerPort
    protected int port;

    @Autowired
    protected JdbcTemplate jdbc;

    // A new client per call, so activeCompany can hold its two logins in separate clients.
    protected ApiClient client() {
        return new ApiClient(port);
    }

    protected static String unique(String prefix) {
        // Appends the first eight characters of a random UUID, uppercased: unique("HT") gives HT
        // followed by eight hex characters, such as HT3F2A9C1B.
        return prefix + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
    }

    /** Creates, submits and has the checker approve; returns the ACTIVE view. */
    protected static JsonNode activate(ApiClient maker, ApiClient checker, String path, Map<String, Object> body) {
        // Each step posts the version returned by the step before it: create yields version v,
        // submit is sent v, and review is sent the version from the submit response.
        ApiClient.Response created = maker.post(path, body);
        assertThat(created.status()).as(created.body().toString()).isEqualTo(200);
        String id = created.data().path("publicId").asText();
        JsonNode submitted = maker.post(path + "/" + id + "/submit",
                Map.of("version", created.data().path("version").asLong())).data();
        // A failure here stops the chain before any review is tried.
        assertThat(submitted.path("status").asText()).isEqualTo("REVIEWING");
        ApiClient.Response reviewed = checker.post(path + "/" + id + "/review", Map.of(
                "version", submitted.path("version").asLong(), "decision", "APPROVE", "opinion", "同意"));
        // The response body is attached as the assertion description, so a rejected review shows
        // the server's reply.
        assertThat(reviewed.data().path("status").asText()).as(reviewed.body().toString()).isEqualTo("ACTIVE");
        return reviewed.data();
    }

    /** A DRAFT project of an active company, created by the project manager and owned by that user. */
    protected JsonNode project(ApiClient projectManager, String companyId) {
        // The owner is read from iam_user by the username project, not taken from the caller's
        // login.
        String ownerId = jdbc.queryForObject("SELECT public_id FROM iam_user WHERE username = 'project'", String.class);
        ApiClient.Response created = projectManager.post("/api/v1/projects", Map.of("businessNo", unique("P"),
                "name", "滨江一期", "companyId", companyId, "ownerId", ownerId, "currency", "CNY",
                "startDate", "2026-01-01", "endDate", "2027-06-30"));
        assertThat(created.status()).as(created.body().toString()).isEqualTo(200);
        return created.data();
    }

    /** An ACTIVE company, made by finance and approved by demo. */
    protected String activeCompany() {
        // Maker and checker are the separate users finance and demo, both logged in with the
        // FINANCE_MANAGER role.
        return activate(client().login("finance", PASSWORD, "FINANCE_MANAGER"),
                client().login("demo", PASSWORD, "FINANCE_MANAGER"), "/api/v1/masterdata/companies",
                Map.of("businessNo", unique("C"), "name", "项目公司")).path("publicId").asText();
    }

    // Public ids and names from supplierContract, so tests can refer to every record it created.
    protected record ContractFixture(String companyId, String projectId, String supplierId, String supplierName,
                                     String contractId, String contractNo, String accountId) {
    }

    /** An active project with an active 1000000 CNY contract with an active supplier and its bank account. */
    protected ContractFixture supplierContract(ApiClient manager, ApiClient finance, ApiClient checker) {
        String companyId = activeCompany();
        String supplierName = unique("钢材供应商");
        // The supplier name is kept so the bank account below can reuse it as its account name.
        String supplierId = activate(finance, checker, "/api/v1/masterdata/counterparties", Map.of("businessNo", unique("S"),
                "type", "SUPPLIER", "name", supplierName)).path("publicId").asText();
        // The project comes back as DRAFT from the API; the update below makes it usable by the
        // contract.
        String projectId = project(manager, companyId).path("publicId").asText();
        // Approving an OA-01 form is what activates a project (SourceWorkflowTest).
        jdbc.update("UPDATE md_project SET status = 'ACTIVE' WHERE public_id = ?", projectId);
        String contractNo = unique("HT");
        String contractId = activate(finance, checker, "/api/v1/masterdata/contracts", Map.of("companyId", companyId,
                "projectId", projectId, "counterpartyId", supplierId, "businessNo", contractNo, "name", "钢材采购合同",
                "originalAmount", "1000000.00", "currency", "CNY")).path("publicId").asText();
        // The account number is 62220 followed by System.nanoTime() modulo 10^11, so up to eleven
        // more digits that vary from call to call.
        String accountId = activate(finance, checker, "/api/v1/masterdata/bank-accounts", Map.of("ownerType", "COUNTERPARTY",
                "ownerId", supplierId, "accountCategory", "BASIC", "accountName", supplierName, "bankName", "工商银行",
                "accountNo", "62220" + (System.nanoTime() % 100000000000L), "validFrom", "2026-01-01")).path("publicId").asText();
        return new ContractFixture(companyId, projectId, supplierId, supplierName, contractId, contractNo, accountId);
    }
}
