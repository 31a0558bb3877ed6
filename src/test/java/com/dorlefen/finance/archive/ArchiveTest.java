/*
 * Walks a project's archive package over the API, from creation through return, revision,
 * archiving and freezing. It also covers reading its files with a preview watermark, rescanning a
 * quarantined file, and borrowing with the overdue sweep, return and rejection. Two
 * archive-manager sessions share the fields archive and reviewer: the first builds and submits
 * packages, and the second reviews, returns and archives them. The command helper adds the
 * package's current version to each action, so every call must be given the package returned by
 * the one before. Direct SQL updates set up states, such as a contract still under review or a
 * lapsed due date, that the API flow would not reach quickly.
 */
package com.dorlefen.finance.archive;

import static org.assertj.core.api.Assertions.assertThat;

import com.dorlefen.finance.ApiClient;
import com.dorlefen.finance.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

/** A project's archive: archive keeps the package and files, demo (a second archive manager) reviews. */
class ArchiveTest extends ApiTestSupport {

    /**
     * Set at the start of the test; command, upload and notApplicable all rely on them.
     */
    private ApiClient archive;
    private ApiClient reviewer;

    private JsonNode ok(ApiClient.Response response) {
        assertThat(response.status()).as(response.body().toString()).isEqualTo(200);
        return response.data();
    }

    /**
     * Unlike a voucher command, this returns the whole data node, which is the updated package.
     */
    private JsonNode command(ApiClient actor, JsonNode pkg, String action, Map<String, Object> body) {
        Map<String, Object> withVersion = new HashMap<>(body);
        withVersion.put("version", pkg.path("version").asLong());
        return ok(actor.command("POST", "/api/v1/archive/packages/" + pkg.path("publicId").asText() + "/" + action,
                withVersion));
    }

    /**
     * Returns the first item of the given type and throws AssertionError if the package has none.
     */
    private JsonNode item(JsonNode pkg, String itemType) {
        for (JsonNode item : pkg.path("items")) {
            if (item.path("itemType").asText().equals(itemType)) {
                return item;
            }
        }
        throw new AssertionError("no item " + itemType);
    }

    /**
     * The metadata is a HashMap so that package fields can be added; when pkg is null the file is
     * tied only to the project. The fileType is always ACCEPTANCE_REPORT, and item must not be
     * null when pkg is given.
     */
    private JsonNode upload(String projectId, JsonNode pkg, JsonNode item, String name, byte[] content) {
        Map<String, Object> metadata = new HashMap<>(Map.of("projectId", projectId, "fileType", "ACCEPTANCE_REPORT"));
        if (pkg != null) {
            metadata.put("packageId", pkg.path("publicId").asText());
            metadata.put("packageItemId", item.path("publicId").asText());
        }
        return ok(archive.upload("/api/v1/archive/files", name, content, UUID.randomUUID().toString(), metadata));
    }

    /**
     * The archive user asks with the package's version, and the reviewer answers with the version
     * returned by that request. The reviewed package is returned.
     */
    private JsonNode notApplicable(JsonNode pkg, String itemType) {
        String itemPath = "/api/v1/archive/packages/" + pkg.path("publicId").asText() + "/items/"
                + item(pkg, itemType).path("publicId").asText() + "/not-applicable";
        JsonNode requested = ok(archive.command("POST", itemPath, Map.of("version", pkg.path("version").asLong(),
                "reason", "本项目不涉及")));
        return ok(reviewer.command("POST", itemPath + "/review", Map.of("version", requested.path("version").asLong(),
                "approved", true, "opinion", "同意不涉及")));
    }

    @Test
    void packageIsCheckedReturnedRevisedArchivedFrozenAndItsFilesReadWatermarkedAndBorrowed() throws Exception {
        archive = client().login("archive", PASSWORD, "ARCHIVE_MANAGER");
        reviewer = client().login("demo", PASSWORD, "ARCHIVE_MANAGER");
        ApiClient manager = client().login("project", PASSWORD, "PROJECT_MANAGER");
        ApiClient finance = client().login("finance", PASSWORD, "FINANCE_MANAGER");
        // A second login of demo, as finance manager, goes to the fixture as well.
        ContractFixture contract = supplierContract(manager, finance, client().login("demo", PASSWORD, "FINANCE_MANAGER"));
        String projectId = contract.projectId();

        // The contract is approved only after the package is made: the check finds it.
        jdbc.update("UPDATE md_contract SET status = 'REVIEWING' WHERE public_id = ?", contract.contractId());
        // The package is created while the contract is REVIEWING, so its CONTRACT item is MISSING
        // in the snapshot returned here.
        JsonNode pkg = ok(archive.command("POST", "/api/v1/archive/packages", Map.of("projectId", projectId)));
        assertThat(item(pkg, "CONTRACT").path("status").asText()).isEqualTo("MISSING");
        // The contract is made ACTIVE only after the package exists, so the stale snapshot still
        // shows the item missing until a check runs.
        jdbc.update("UPDATE md_contract SET status = 'ACTIVE' WHERE public_id = ?", contract.contractId());
        assertThat(item(pkg, "ACCOUNTING").path("status").asText()).isEqualTo("MISSING");
        // The returned file is kept for its id; the package refreshes from notApplicable, whose
        // result shows PROJECT_FILE present.
        JsonNode pdf = upload(projectId, pkg, item(pkg, "PROJECT_FILE"), "acceptance.pdf", pdf());
        pkg = notApplicable(pkg, "SOURCE_FORM");
        pkg = notApplicable(pkg, "ACCOUNTING");
        assertThat(item(pkg, "PROJECT_FILE").path("status").asText()).isEqualTo("PRESENT");
        // The check re-reads the sources and finds the now active contract. With every item
        // present or not applicable, completeness reads 100.00.
        JsonNode checked = command(archive, pkg, "check", Map.of());
        assertThat(item(checked, "CONTRACT").path("status").asText()).isEqualTo("PRESENT");
        assertThat(checked.path("completeness").asText()).isEqualTo("100.00");
        JsonNode submitted = command(archive, checked, "submit", Map.of());
        // The submitter may not archive its own package.
        assertThat(archive.command("POST", "/api/v1/archive/packages/" + submitted.path("publicId").asText() + "/archive",
                Map.of("version", submitted.path("version").asLong())).body().path("code").asText()).isEqualTo("SOD_VIOLATION");
        // Only the CONTRACT item is named for return.
        JsonNode returned = command(reviewer, submitted, "return", Map.of("opinion", "合同资料缺盖章页",
                "returnItemIds", List.of(item(submitted, "CONTRACT").path("publicId").asText())));
        assertThat(returned.path("status").asText()).isEqualTo("RETURNED");

        // Revising starts package version 2.
        JsonNode revision = command(archive, returned, "revise", Map.of("reason", "补充盖章页"));
        assertThat(revision.path("packageVersion").asInt()).isEqualTo(2);
        // A returned item stays missing at a check, though its contract exists, until a new file comes.
        revision = command(archive, revision, "check", Map.of());
        assertThat(item(revision, "CONTRACT").path("status").asText()).isEqualTo("MISSING");
        // The upload returns the file rather than the package, and the package's version may have
        // moved, so it is fetched again before the next command.
        upload(projectId, revision, item(revision, "CONTRACT"), "contract-seal.png", png());
        revision = ok(archive.get("/api/v1/archive/packages/" + revision.path("publicId").asText()));
        // Check and submit are done by the archive user; archiving is done by the reviewer.
        JsonNode archived = command(reviewer, command(archive, command(archive, revision, "check", Map.of()), "submit",
                Map.of()), "archive", Map.of("opinion", "归档"));
        assertThat(archived.path("status").asText()).isEqualTo("ARCHIVED");
        JsonNode frozen = command(archive, archived, "freeze", Map.of("reason", "审计冻结"));
        assertThat(command(archive, frozen, "unfreeze", Map.of()).path("status").asText()).isEqualTo("ARCHIVED");
        assertThat(ok(archive.get("/api/v1/projects/" + projectId)).path("archiveStatus").asText()).isEqualTo("ARCHIVED");

        String pdfId = pdf.path("publicId").asText();
        // The PDF and the PNG are the project's two archive files.
        assertThat(ok(archive.get("/api/v1/archive/files?projectId=" + projectId)).size()).isEqualTo(2);
        assertThat(ok(archive.get("/api/v1/archive/files/" + pdfId)).path("file").path("archiveStatus").asText())
                .isEqualTo("ARCHIVED");
        var content = archive.bytes("/api/v1/archive/files/" + pdfId + "/content?preview=true");
        assertThat(content.statusCode()).isEqualTo(200);
        // The uploaded PDF was a blank page with no text, so any text found in the preview was
        // added when the file was served.
        try (PDDocument document = Loader.loadPDF(content.body())) {
            assertThat(new PDFTextStripper().getText(document)).contains("archive");
        }
        // Forcing the file into quarantine in the database lets the rescan show that it returns to
        // AVAILABLE.
        jdbc.update("UPDATE file_object SET scan_status = 'QUARANTINED' WHERE public_id = ?", pdfId);
        assertThat(ok(archive.command("POST", "/api/v1/archive/files/" + pdfId + "/rescan", null))
                .path("scanStatus").asText()).isEqualTo("AVAILABLE");

        // One request body is used for both borrows. The due date is three days ahead with the
        // nanoseconds dropped.
        Map<String, Object> apply = Map.of("fileId", pdfId, "purpose", "审计查阅", "dueAt",
                LocalDateTime.now().plusDays(3).withNano(0).toString());
        JsonNode borrow = ok(manager.command("POST", "/api/v1/archive/borrows", apply));
        ok(archive.command("POST", "/api/v1/archive/borrows/" + borrow.path("publicId").asText()
                + "/approve", Map.of("version", borrow.path("version").asLong(), "opinion", "同意借阅")));
        // Moving due_at one day before the database's UTC time makes the borrow due for the
        // overdue sweep without waiting days.
        jdbc.update("UPDATE arc_borrow SET due_at = UTC_TIMESTAMP(3) - INTERVAL 1 DAY WHERE public_id = ?",
                borrow.path("publicId").asText());
        JsonNode overdue = null;
        // Polls up to 50 times at 100 ms, about five seconds in all, for the sweep to run.
        for (int attempt = 0; attempt < 50 && overdue == null; attempt++) {
            Thread.sleep(100);
            for (JsonNode row : ok(archive.get("/api/v1/archive/borrows?status=OVERDUE"))) {
                // The publicId nodes are compared directly; a row that does not match keeps any
                // match found earlier.
                overdue = row.path("publicId").equals(borrow.path("publicId")) ? row : overdue;
            }
        }
        assertThat(overdue).as("the sweep marks the borrow overdue").isNotNull();
        // The return quotes the overdue row's version, because the sweep changed the borrow after
        // approval.
        assertThat(ok(archive.command("POST", "/api/v1/archive/borrows/" + borrow.path("publicId").asText() + "/return",
                Map.of("version", overdue.path("version").asLong(), "returnCondition", "完好"))).path("status").asText())
                .isEqualTo("RETURNED");
        JsonNode other = ok(manager.command("POST", "/api/v1/archive/borrows", apply));
        assertThat(ok(archive.command("POST", "/api/v1/archive/borrows/" + other.path("publicId").asText() + "/reject",
                Map.of("version", other.path("version").asLong(), "opinion", "用途不明"))).path("status").asText())
                .isEqualTo("REJECTED");
        assertThat(ok(archive.get("/api/v1/archive/borrows")).size()).isPositive();

        String tabs = "/api/v1/projects/" + projectId;
        // Each view is expected to list two rows.
        assertThat(ok(archive.get(tabs + "/archives?view=packages")).size()).isEqualTo(2);
        assertThat(ok(archive.get(tabs + "/archives?view=files")).size()).isEqualTo(2);
        assertThat(ok(finance.get(tabs + "/contracts")).path("items").size()).isEqualTo(1);
        // Every other project tab must answer 200 for the finance session.
        for (String tab : List.of("/forms", "/receipts", "/invoices", "/payments", "/progress", "/people",
                "/accounting?view=events", "/accounting?view=vouchers", "/timeline", "/risk-flags")) {
            assertThat(finance.get(tabs + tab).status()).as(tab).isEqualTo(200);
        }
    }

    /**
     * A one-page blank PDF, saved to memory.
     */
    private static byte[] pdf() throws IOException {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            document.addPage(new PDPage());
            document.save(out);
            return out.toByteArray();
        }
    }

    private static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new 40 by 30 RGB image is all zero pixels, that is black, encoded as PNG.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
