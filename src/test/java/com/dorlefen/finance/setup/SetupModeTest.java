/*
 * Runs a full first install against a fresh MySQL schema. The test recreates the schema over JDBC,
 * starts the setup application with an env file and a marker file in a temporary directory, and
 * drives the setup API through connection tests and completion. After that context closes, it
 * checks the env and marker files, then boots the normal finance application on the same schema
 * and signs in as the administrator that setup created. Both contexts listen on a random port that
 * port() reads back.
 */
package com.dorlefen.finance.setup;

import static org.assertj.core.api.Assertions.assertThat;

import com.dorlefen.finance.ApiClient;
import com.dorlefen.finance.ApiTestSupport;
import com.dorlefen.finance.FinanceApplication;
import com.dorlefen.setup.SetupApplication;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/** First install from setup mode into a fresh database, then a normal start from its env file. */
class SetupModeTest {

    /**
     * The setup code is sent in plain text in request bodies, while the setup application itself
     * receives only its SHA-256 hex digest.
     */
    private static final String CODE = "Setup-Code-2026";

    /**
     * JUnit supplies a fresh temporary directory each run, so no setup.lock from an earlier run is
     * present.
     */
    @TempDir
    Path dir;

    @Test
    void setupCompletesAndItsAdministratorSignsInAfterANormalStart() throws Exception {
        // Connects to the server without a default schema so the test schema can be dropped and
        // recreated; this requires MySQL on the local default port with a finance account.
        try (Connection connection = DriverManager.getConnection(
                "jdbc:mysql://127.0.0.1:3306/?sslMode=DISABLED&allowPublicKeyRetrieval=true", "finance", "finance")) {
            connection.createStatement().execute("DROP DATABASE IF EXISTS finance_setup_test");
            connection.createStatement().execute("CREATE DATABASE finance_setup_test CHARACTER SET utf8mb4");
        }
        // Lowercase hex of the SHA-256 of the code's UTF-8 bytes, passed in as
        // finance.setup.token-sha256.
        String token = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(CODE.getBytes(StandardCharsets.UTF_8)));
        SpringApplication setupApplication = new SpringApplication(SetupApplication.class);
        setupApplication.setAdditionalProfiles("setup");
        // A mutable copy, so the variants below can replace single fields; the port is sent as a
        // number, not a string.
        Map<String, Object> database = new HashMap<>(Map.of("setupCode", CODE, "databaseType", "MYSQL",
                "host", "127.0.0.1", "port", 3306, "database", "finance_setup_test",
                "username", "finance", "password", "finance"));
        // Port 0 makes the server pick a free port, and both the env file and the marker file are
        // placed in the temporary directory.
        try (ConfigurableApplicationContext setup = setupApplication.run("--server.port=0",
                "--finance.setup.token-sha256=" + token,
                "--finance.setup.env-file=" + dir.resolve("finance.env"),
                "--finance.setup.marker-file=" + dir.resolve("setup.lock"))) {
            ApiClient client = new ApiClient(port(setup));
            // Before completion, the status endpoint must report that setup is required.
            assertThat(client.get("/api/v1/setup/status").data().path("required").asBoolean()).isTrue();
            ApiClient.Response tested = client.post("/api/v1/setup/test-connection", database);
            assertThat(tested.data().path("successful").asBoolean()).isTrue();
            assertThat(tested.data().path("serverVersion").asText()).isNotBlank();
            // A wrong database password is not an HTTP error: the call still returns data, with
            // successful set to false.
            Map<String, Object> wrongPassword = new HashMap<>(database);
            wrongPassword.put("password", "not-the-password");
            assertThat(client.post("/api/v1/setup/test-connection", wrongPassword).data().path("successful").asBoolean())
                    .isFalse();
            // A wrong setup code is answered with 403 instead.
            Map<String, Object> wrongCode = new HashMap<>(database);
            wrongCode.put("setupCode", "wrong-code");
            assertThat(client.post("/api/v1/setup/test-connection", wrongCode).status()).isEqualTo(403);

            // The confirmation first differs from the password, which must give 422 with a
            // passwordsMatch field error; the same map is then corrected and sent again.
            Map<String, Object> complete = new HashMap<>(database);
            complete.putAll(Map.of("adminUsername", "installer", "adminDisplayName", "安装管理员",
                    "adminPassword", "Install#2026pass", "adminPasswordConfirmation", "Install#2026else"));
            ApiClient.Response mismatch = client.post("/api/v1/setup/complete", complete);
            assertThat(mismatch.status()).isEqualTo(422);
            assertThat(mismatch.body().path("fieldErrors").has("passwordsMatch")).isTrue();
            complete.put("adminPasswordConfirmation", "Install#2026pass");
            assertThat(client.post("/api/v1/setup/complete", complete).data().path("completed").asBoolean()).isTrue();
        }
        // Completion must write the chosen database name into the env file and create the marker
        // file.
        assertThat(Files.readString(dir.resolve("finance.env"))).contains("FINANCE_DB_NAME=finance_setup_test");
        assertThat(dir.resolve("setup.lock")).exists();

        // The normal application receives the database name, field key and storage paths as
        // arguments, and must accept the administrator created during setup.
        try (ConfigurableApplicationContext normal = SpringApplication.run(FinanceApplication.class,
                "--server.port=0", "--FINANCE_DB_NAME=finance_setup_test",
                "--finance.crypto.field-key=" + ApiTestSupport.FIELD_KEY,
                "--finance.storage.root=target/test-storage/files", "--finance.storage.temp=target/test-storage/tmp")) {
            ApiClient admin = new ApiClient(port(normal)).login("installer", "Install#2026pass", "SYSTEM_ADMIN");
            assertThat(admin.get("/api/v1/auth/session").data().path("activeRole").asText()).isEqualTo("SYSTEM_ADMIN");
        }
    }

    /**
     * Reads the random port that Spring Boot publishes as local.server.port once the web server
     * has started.
     */
    private static int port(ConfigurableApplicationContext context) {
        return Integer.parseInt(context.getEnvironment().getProperty("local.server.port"));
    }
}
