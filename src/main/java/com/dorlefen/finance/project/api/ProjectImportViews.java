package com.dorlefen.finance.project.api;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Holds the response shapes for an import batch: a summary with row counts, status, version and
 * timestamps, plus one issue entry per problem.
 */
public final class ProjectImportViews {

    private ProjectImportViews() {
    }

    public record ProjectImportSummaryView(String publicId, String batchNo, String sourceFileId,
                                           String fileSha256, int totalRows, int validRows, int errorRows,
                                           String status, long version,
                                           LocalDateTime createdAt, LocalDateTime updatedAt,
                                           List<ProjectImportIssueView> issues) {
    }

    /**
     * Each issue ties a row number and a field code to a message.
     */
    public record ProjectImportIssueView(int rowNo, String fieldCode, String message) {
    }
}
