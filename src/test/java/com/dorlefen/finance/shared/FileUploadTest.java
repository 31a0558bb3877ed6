/*
 * Drives the upload endpoint against the scanner: a clean text file is stored once and returned by
 * id with its name and exact bytes. A second upload with the same idempotency key yields the same
 * publicId. An infected file is refused and its stored record cannot be downloaded, and an empty
 * body is refused with its own code.
 */
package com.dorlefen.finance.shared;

import static org.assertj.core.api.Assertions.assertThat;

import com.dorlefen.finance.ApiClient;
import com.dorlefen.finance.ApiTestSupport;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Uploads go through clamd from stubs/clamav. */
class FileUploadTest extends ApiTestSupport {

    @Test
    void cleanFileComesBackUnchangedAndARepeatedKeyReturnsTheFirstFile() {
        ApiClient admin = client().login("admin", PASSWORD, "SYSTEM_ADMIN");
        // A random UUID in the content gives a new SHA-256 on each run, so the count of rows with
        // that hash must be exactly 1.
        byte[] content = ("付款凭证 " + UUID.randomUUID() + "\n").getBytes(StandardCharsets.UTF_8);
        String key = UUID.randomUUID().toString();
        ApiClient.Response uploaded = admin.upload("/api/v1/files", "voucher.txt", content, key);
        assertThat(uploaded.status()).isEqualTo(200);
        assertThat(uploaded.data().path("scanStatus").asText()).isEqualTo("AVAILABLE");
        String publicId = uploaded.data().path("publicId").asText();

        // With the same bytes and the same key, the answer carries the first file's publicId, and
        // no second file_object row appears.
        assertThat(admin.upload("/api/v1/files", "voucher.txt", content, key).data().path("publicId").asText())
                .isEqualTo(publicId);
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM file_object WHERE sha256 = ?", Integer.class,
                uploaded.data().path("sha256").asText())).isEqualTo(1);
        assertThat(admin.get("/api/v1/files/" + publicId).data().path("originalName").asText()).isEqualTo("voucher.txt");
        assertThat(admin.bytes("/api/v1/files/" + publicId + "/content").body()).isEqualTo(content);
    }

    @Test
    void infectedFileIsRejectedAndCannotBeDownloadedAndAnEmptyFileIsRefused() {
        ApiClient admin = client().login("admin", PASSWORD, "SYSTEM_ADMIN");
        // The EICAR test string, built from two literals, must be reported by the scanner as
        // infected.
        String eicar = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$" + "EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
        // The unique name lets the query below find this upload's REJECTED row and read its
        // publicId from the database.
        String name = "infected-" + UUID.randomUUID() + ".txt";
        ApiClient.Response infected = admin.upload("/api/v1/files", name,
                eicar.getBytes(StandardCharsets.US_ASCII), UUID.randomUUID().toString());
        assertThat(infected.status()).isEqualTo(422);
        assertThat(infected.body().path("code").asText()).isEqualTo("FILE_REJECTED");
        String rejectedId = jdbc.queryForObject(
                "SELECT public_id FROM file_object WHERE original_name = ? AND scan_status = 'REJECTED'",
                String.class, name);
        // Downloading the content of a rejected file is refused with 422 as well.
        assertThat(admin.bytes("/api/v1/files/" + rejectedId + "/content").statusCode()).isEqualTo(422);

        // A zero-length upload must yield the FILE_EMPTY code; the status is not checked here.
        ApiClient.Response empty = admin.upload("/api/v1/files", "empty.txt", new byte[0], UUID.randomUUID().toString());
        assertThat(empty.body().path("code").asText()).isEqualTo("FILE_EMPTY");
    }
}
