/*
 * Defines the response shapes of the audit API: a log record as filled by the service, with masked
 * reason and JSON payloads, and an export result that carries the CSV text and its checksum.
 */
package com.dorlefen.finance.audit.api;

import java.time.Instant;
import java.util.List;

public final class AuditViews {
    private AuditViews() {
    }

    public record AuditLogView(
            String publicId, long eventSequence, String requestId, String userPublicId, String username,
            String activeRole, String companyPublicId, String projectPublicId, String actionCode,
            String objectType, String objectPublicId, String resultCode, String reason,
            String beforeJson, String afterJson, Instant occurredAt, List<String> allowedActions
    ) {
    }

    public record AuditExportView(String exportId, int rowCount, String sha256, String fileName, String content) {
    }
}
