/*
 * Starts the application with finance.update.allow-insecure-url=false and checks that the
 * administrator's system update check is refused with 422 and a detail that mentions HTTPS.
 */
package com.dorlefen.finance.update;

import static org.assertj.core.api.Assertions.assertThat;

import com.dorlefen.finance.ApiTestSupport;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

@TestPropertySource(properties = "finance.update.allow-insecure-url=false")
class InsecureReleaseAddressTest extends ApiTestSupport {

    @Test
    void plainHttpReleaseAddressIsRefused() {
        // The check is posted without a body.
        var response = client().login("admin", PASSWORD, "SYSTEM_ADMIN").post("/api/v1/admin/system-update/check", null);
        assertThat(response.status()).isEqualTo(422);
        assertThat(response.body().path("detail").asText()).contains("HTTPS");
    }
}
