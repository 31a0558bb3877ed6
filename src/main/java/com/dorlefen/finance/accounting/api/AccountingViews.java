/*
 * Groups the immutable records that carry accounting data out of the API: events, vouchers,
 * voucher lines, result actions, evidence files and export results. The records nest: a
 * VoucherDetailView bundles a VoucherView with its event, entry lines, evidence files and result
 * action history, and ReferenceView supplies each linked company, project, counterparty or account
 * as public id, code and name. Amounts and totals are strings, not numeric types, so callers
 * format them before building a record. The records hold values only and share no state.
 */
package com.dorlefen.finance.accounting.api;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

public final class AccountingViews {
    /**
     * The private constructor stops instantiation, so the class serves only as a namespace for the
     * nested records.
     */
    private AccountingViews() {}

    /**
     * Used for every linked entity in these views, so a view shows the entity's public id, code
     * and name without embedding the whole entity.
     */
    public record ReferenceView(String publicId, String code, String name) {}

    public record AccountView(
            String publicId,
            String code,
            String name,
            String accountType,
            boolean auxiliaryRequired
    ) {}

    /**
     * Links the event back to its source by type, public id, business number and version, plus a
     * sequence number and a source event key. allowedActions holds action names as plain strings
     * for the caller to offer.
     */
    public record AccountingEventView(
            String publicId,
            String businessNo,
            String eventType,
            String sourceType,
            String sourcePublicId,
            String sourceBusinessNo,
            String sourceVersion,
            int eventSequence,
            String sourceEventKey,
            ReferenceView company,
            ReferenceView project,
            ReferenceView counterparty,
            LocalDate businessDate,
            String period,
            String amount,
            String currency,
            String status,
            String voucherPublicId,
            String voucherStatus,
            long version,
            LocalDateTime createdAt,
            List<String> allowedActions
    ) {}

    /**
     * Describes one voucher line, placed by lineNo. Direction is a string, and auxiliaryJson is
     * carried as raw JSON text without being parsed.
     */
    public record VoucherEntryView(
            String publicId,
            int lineNo,
            String direction,
            ReferenceView account,
            String amount,
            String summary,
            String auxiliaryJson
    ) {}

    /**
     * debitTotal and creditTotal are strings that sit beside balanceStatus. The export fields and
     * the result recording and verification fields are flat here, while their history lives in
     * VoucherResultActionView.
     */
    public record VoucherView(
            String publicId,
            String businessNo,
            String eventPublicId,
            String eventBusinessNo,
            ReferenceView company,
            ReferenceView project,
            String period,
            LocalDate businessDate,
            String summary,
            String debitTotal,
            String creditTotal,
            String balanceStatus,
            String status,
            String submittedByName,
            String reviewedByName,
            LocalDateTime exportedAt,
            String exportBatchNo,
            String exportSha256,
            String exportFileId,
            String ruleVersion,
            String externalVoucherNo,
            LocalDate resultAt,
            int resultCycleNo,
            List<String> evidenceFileIds,
            String resultRecordedByName,
            LocalDateTime resultRecordedAt,
            String resultRecordRemark,
            String resultVerifiedByName,
            LocalDateTime resultVerifiedAt,
            String resultVerifyOpinion,
            String voidReason,
            long version,
            LocalDateTime createdAt,
            LocalDateTime updatedAt,
            List<String> allowedActions
    ) {}

    /**
     * Combines a voucher with its event, ordered entry lines, evidence file metadata and the list
     * of result actions into one response.
     */
    public record VoucherDetailView(
            VoucherView voucher,
            AccountingEventView event,
            List<VoucherEntryView> entries,
            List<ResultEvidenceFileView> evidenceFiles,
            List<VoucherResultActionView> resultActions
    ) {}

    public record ResultEvidenceFileView(
            String publicId,
            String originalName,
            String mediaType,
            long sizeBytes,
            String sha256,
            String scanStatus
    ) {}

    /**
     * Each result action carries its own sequence and cycle numbers, its evidence files, and the
     * version values before and after the action.
     */
    public record VoucherResultActionView(
            String publicId,
            int sequenceNo,
            int resultCycleNo,
            String actionType,
            String reason,
            String externalVoucherNo,
            LocalDate resultAt,
            String resultRecordedByName,
            LocalDateTime resultRecordedAt,
            String resultRecordRemark,
            String resultVerifiedByName,
            LocalDateTime resultVerifiedAt,
            String resultVerifyOpinion,
            List<ResultEvidenceFileView> evidenceFiles,
            String operatedByName,
            LocalDateTime operatedAt,
            long versionBefore,
            long versionAfter
    ) {}

    /**
     * Returns the voucher view together with the export batch number, SHA-256 value, file id and
     * number of rows written.
     */
    public record VoucherExportView(
            VoucherView voucher,
            String batchNo,
            String sha256,
            String fileId,
            int rowCount
    ) {}
}
