/*
 * Drives the admin system-update endpoints end to end. It checks that 1.0.0 is running and 1.1.0
 * is offered, shows that a download is refused while the served archive is altered, then
 * downloads, queues an install and polls until the new version is reported.
 */
package com.dorlefen.finance.update;

import static org.assertj.core.api.Assertions.assertThat;

import com.dorlefen.finance.ApiClient;
import com.dorlefen.finance.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Against the release server and updater of stubs/update (release 1.1.0 over a running 1.0.0). */
class SystemUpdateTest extends ApiTestSupport {

    @Test
    void newerReleaseIsCheckedVerifiedOnDownloadAndInstalledByTheUpdater() throws Exception {
        ApiClient admin = client().login("admin", PASSWORD, "SYSTEM_ADMIN");
        String base = "/api/v1/admin/system-update";
        assertThat(admin.get(base).data().path("currentVersion").asText()).isEqualTo("1.0.0");
        JsonNode checked = admin.post(base + "/check", null).data();
        assertThat(checked.path("latestVersion").asText()).isEqualTo("1.1.0");
        assertThat(checked.path("allowedActions").toString()).contains("DOWNLOAD");

        Path served = Path.of("/tmp/finance-update/releases/finance-1.1.0.tar.gz");
        byte[] genuine = Files.readAllBytes(served);
        // Swapping in bad bytes makes the download check fail with 422. The finally block restores
        // the genuine archive even if that assertion fails, so the real download below can
        // succeed.
        Files.write(served, "tampered".getBytes());
        try {
            ApiClient.Response refused = admin.post(base + "/download", Map.of("version", "1.1.0"));
            assertThat(refused.status()).isEqualTo(422);
        } finally {
            Files.write(served, genuine);
        }
        JsonNode downloaded = admin.post(base + "/download", Map.of("version", "1.1.0")).data();
        assertThat(downloaded.path("state").asText()).isEqualTo("DOWNLOADED");
        assertThat(admin.post(base + "/install", Map.of("version", "1.1.0")).data().path("state").asText())
                .isEqualTo("INSTALL_QUEUED");
        JsonNode status = admin.get(base).data();
        // Install runs asynchronously. With at most 40 polls 250 ms apart, the test waits about 10
        // seconds before asserting on the last status it saw.
        for (int attempt = 0; attempt < 40 && !"INSTALLED".equals(status.path("state").asText()); attempt++) {
            Thread.sleep(250);
            status = admin.get(base).data();
        }
        assertThat(status.path("state").asText()).isEqualTo("INSTALLED");
        assertThat(status.path("currentVersion").asText()).isEqualTo("1.1.0");
        // findValuesAsText gathers every "stage" value under events, so order and repeats go
        // unchecked.
        assertThat(status.path("events").findValuesAsText("stage")).contains("CHECK", "DOWNLOAD", "INSTALL");
    }
}
