/*
 * Immutable record types that carry archive data out of the API layer: reference triples, archive
 * packages with their items, object snapshots and action history, archive files with their
 * versions and borrow records, file content metadata, and report pages, drilldowns and exports.
 * Most views that represent something a user can act on carry an allowedActions list of strings,
 * and several carry a long version number alongside their public identifier.
 */
package com.dorlefen.finance.archive.api;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/**
 * Holder for the nested view records only; the private constructor keeps the class itself from
 * being instantiated.
 */
public final class ArchiveViews {
    private ArchiveViews() {
    }

    /**
     * Minimal public identifier, business number and name triple; PackageView uses it for both its
     * company and its project.
     */
    public record ReferenceView(String publicId, String businessNo, String name) {
    }

    /**
     * One entry of a package, pointing at a business object and optionally at a file with its name
     * and SHA-256; the notApplicable fields keep who asked, who reviewed, when, and the review
     * opinion side by side.
     */
    public record PackageItemView(
        String publicId,
        String itemType,
        String itemName,
        String objectType,
        String objectPublicId,
        String filePublicId,
        String fileName,
        String fileSha256,
        boolean required,
        String status,
        String missingReason,
        String returnReason,
        String notApplicableReason,
        String notApplicableRequestedByName,
        LocalDateTime notApplicableRequestedAt,
        String notApplicableReviewedByName,
        LocalDateTime notApplicableReviewedAt,
        String notApplicableReviewOpinion,
        List<String> allowedActions
    ) {
    }

    /**
     * One recorded transition of a package, with its sequence number, the from and to status, and
     * the manifest hash tied to that step.
     */
    public record PackageActionView(
        int sequenceNo,
        String actionCode,
        String fromStatus,
        String toStatus,
        String opinion,
        String actorName,
        LocalDateTime occurredAt,
        String manifestSha256
    ) {
    }

    /**
     * Captured state of a referenced object, with its own snapshot hash and capture time, kept
     * apart from the live object the item points to.
     */
    public record PackageObjectSnapshotView(
        String publicId,
        String itemType,
        String objectType,
        String objectPublicId,
        String objectBusinessNo,
        String objectName,
        String objectStatus,
        Long objectVersion,
        String objectFormType,
        String sourceVersionPublicId,
        String snapshotSha256,
        LocalDateTime capturedAt
    ) {
    }

    /**
     * Full package view: header fields, retention data, the revision chain identifiers, and the
     * nested items, snapshots and actions lists in one record.
     */
    public record PackageView(
        String publicId,
        String businessNo,
        ReferenceView company,
        ReferenceView project,
        int packageVersion,
        String rootPackagePublicId,
        String supersedesPackagePublicId,
        String revisionReason,
        String ruleVersion,
        String completeness,
        int missingCount,
        int retentionYears,
        LocalDate retentionExpiresOn,
        String retentionStatus,
        String physicalLocation,
        boolean frozen,
        String status,
        String manifestSha256,
        String submittedByName,
        String reviewedByName,
        LocalDateTime submittedAt,
        LocalDateTime archivedAt,
        LocalDateTime updatedAt,
        long version,
        List<String> allowedActions,
        List<PackageItemView> items,
        List<PackageObjectSnapshotView> objectSnapshots,
        List<PackageActionView> actions
    ) {
    }

    public record ArchiveFileView(
        String publicId,
        String displayName,
        String mediaType,
        String originalType,
        long sizeBytes,
        String sha256,
        String scanStatus,
        String companyPublicId,
        String companyName,
        String projectPublicId,
        String projectBusinessNo,
        String projectName,
        String contractPublicId,
        String counterpartyPublicId,
        String formType,
        String documentType,
        String seriesPublicId,
        int versionNo,
        String archiveStatus,
        String borrowStatus,
        String packagePublicId,
        String packageStatus,
        String uploadedBy,
        LocalDateTime uploadedAt,
        boolean sensitive,
        List<String> allowedActions
    ) {
    }

    /**
     * Detail page for one file, bundling the file itself with its version list and borrow list,
     * both built from records declared here.
     */
    public record ArchiveFileDetailView(
        ArchiveFileView file,
        List<ArchiveFileView> versions,
        List<BorrowView> borrows
    ) {
    }

    /**
     * A borrow of one file with its due time, approval and return fields; the long version sits
     * beside allowedActions as on PackageView.
     */
    public record BorrowView(
        String publicId,
        String businessNo,
        String filePublicId,
        String fileName,
        String projectPublicId,
        String projectName,
        String purpose,
        LocalDateTime dueAt,
        String status,
        String applicantName,
        String approvedByName,
        LocalDateTime approvedAt,
        String reviewOpinion,
        String returnCondition,
        String returnedByName,
        LocalDateTime returnedAt,
        long version,
        List<String> allowedActions
    ) {
    }

    /**
     * Metadata describing served content, including the watermark text and a preview flag; no
     * content bytes are carried here.
     */
    public record ArchiveContentView(
        String filePublicId,
        String displayName,
        String mediaType,
        long sizeBytes,
        String sha256,
        String watermark,
        boolean preview
    ) {
    }

    /**
     * A report line; rowId is the same key ReportDrilldownView carries to ask for that row's
     * detail groups.
     */
    public record ReportRow(String rowId, Map<String, Object> values) {
    }

    /**
     * One page of report rows together with the column list, a string summary map, and paging
     * totals.
     */
    public record ReportView(
        String reportCode,
        String definitionVersion,
        String filterHash,
        List<String> columns,
        List<ReportRow> rows,
        Map<String, String> summary,
        long totalElements,
        int page,
        int size,
        int totalPages,
        List<String> allowedActions
    ) {
    }

    public record ReportDrilldownView(
        String reportCode,
        String rowId,
        List<Map<String, Object>> groups
    ) {
    }

    /**
     * An export result that holds its content as a string along with the row count and a SHA-256
     * value.
     */
    public record ReportExportView(
        String exportId,
        String reportCode,
        String filterHash,
        int rowCount,
        String sha256,
        String content
    ) {
    }
}
