/*
 * Fetches the generated OpenAPI document and checks that it declares the ApiProblem schema and
 * documents the audit log listing's 401 response as application/problem+json.
 */
package com.dorlefen.finance.shared;

import static org.assertj.core.api.Assertions.assertThat;

import com.dorlefen.finance.ApiClient;
import com.dorlefen.finance.ApiTestSupport;

import org.junit.jupiter.api.Test;

class ApiDocumentTest extends ApiTestSupport {

    @Test
    void apiDocumentCarriesTheProblemResponses() {
        ApiClient.Response document = client().get("/v3/api-docs");
        assertThat(document.status()).isEqualTo(200);
        assertThat(document.body().path("components").path("schemas").has("ApiProblem")).isTrue();
        // In a JSON Pointer, ~1 stands for a slash, so this path reads the GET operation of
        // /api/v1/audit/logs.
        assertThat(document.body().at("/paths/~1api~1v1~1audit~1logs/get/responses/401/content")
                .has("application/problem+json")).isTrue();
    }
}
