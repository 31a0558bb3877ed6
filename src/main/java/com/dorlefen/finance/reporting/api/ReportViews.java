/*
 * Defines the immutable response shapes for the report endpoints: a paged ReportView of rows, a
 * ReportDrilldownView for one row, and the preview and result of an export. Each of the six
 * reports has its own row record and its own wider source record, and two sealed interfaces limit
 * rows and sources to exactly those six, so a switch over either can be exhaustive. Amounts, dates
 * and timestamps are plain strings, so formatting and precision are fixed by whoever builds the
 * records. Only rowId is shared through the interfaces; other common fields must be read from the
 * concrete type.
 */
package com.dorlefen.finance.reporting.api;

import java.util.List;
import java.util.Map;

public final class ReportViews {
    private ReportViews() {
    }

    /**
     * rowId is the only accessor common to all six row types; the drilldown endpoint takes a path
     * segment of the same name.
     */
    public sealed interface ReportRow permits ProjectLedgerRow, ContractExecutionRow, ReceiptInvoiceRow,
            PaymentProgressRow, WorkflowDurationRow, ArchiveCompletenessRow {
        String rowId();
    }

    /**
     * Project ledger row: four amount columns as strings next to voucher, pending-accounting and
     * file counts held as primitive longs, which cannot be null.
     */
    public record ProjectLedgerRow(
            String rowId,
            String businessNo,
            String projectName,
            String companyName,
            String contractAmount,
            String receiptAmount,
            String costAmount,
            String paymentAmount,
            String financeStatus,
            String archiveStatus,
            long completedVoucherCount,
            long pendingAccountingCount,
            long fileCount,
            String completeness,
            String status
    ) implements ReportRow {
    }

    /**
     * Contract execution row: the amount chain from originalAmount through approved changes and
     * settlement to invoiced, payable, paid and available, all strings, alongside the currency.
     */
    public record ContractExecutionRow(
            String rowId,
            String businessNo,
            String projectName,
            String name,
            String currency,
            String originalAmount,
            String approvedChangeAmount,
            String settlementAmount,
            String invoicedAmount,
            String pendingPayableAmount,
            String payableAmount,
            String paidAmount,
            String availableAmount,
            String status
    ) implements ReportRow {
    }

    /**
     * Receipt or invoice row, told apart by recordType; invoiceNo and invoiceType sit beside the
     * cumulative receipt, cumulative invoice and outstanding amounts.
     */
    public record ReceiptInvoiceRow(
            String rowId,
            String businessNo,
            String projectName,
            String recordType,
            String businessDate,
            String amount,
            String cumulativeReceiptAmount,
            String cumulativeInvoiceAmount,
            String outstandingAmount,
            String allocatedAmount,
            String invoiceNo,
            String invoiceType,
            String status
    ) implements ReportRow {
    }

    /**
     * Payment progress row following a request from its requested date and amount through
     * submitted, checked and approved times to the offline result, paid date and transaction
     * number; receiptFileCount is a primitive long.
     */
    public record PaymentProgressRow(
            String rowId,
            String businessNo,
            String projectName,
            String requestedDate,
            String requestedAmount,
            String approvedAmount,
            String submittedAt,
            String checkedAt,
            String approvedAt,
            String offlineResult,
            String resultAmount,
            String paidDate,
            String transactionNo,
            long receiptFileCount,
            String accountingStatus,
            String status
    ) implements ReportRow {
    }

    /**
     * Workflow duration row for one node; durationSeconds, returnCount and pendingTaskCount are
     * primitive longs, so the duration is always a number of seconds and never null.
     */
    public record WorkflowDurationRow(
            String rowId,
            String businessNo,
            String projectName,
            String formType,
            String nodeCode,
            String arrivedAt,
            String completedAt,
            long durationSeconds,
            long returnCount,
            long pendingTaskCount,
            String status
    ) implements ReportRow {
    }

    /**
     * Archive completeness row: packageVersion is an int and frozen a boolean; the missing,
     * pending, not-applicable, present and total item counts are separate longs, and no relation
     * among them is enforced here.
     */
    public record ArchiveCompletenessRow(
            String rowId,
            String businessNo,
            String projectName,
            int packageVersion,
            String completeness,
            long missingCount,
            long pendingCount,
            long notApplicableCount,
            long presentCount,
            long totalItemCount,
            boolean frozen,
            String status
    ) implements ReportRow {
    }

    /**
     * One page of a report: the list may mix any ReportRow types, totalElements is a long while
     * page, size and totalPages are ints, and the controller copies every component except rows
     * into the response meta.
     */
    public record ReportView(
            String reportCode,
            String definitionVersion,
            String filterHash,
            List<String> columns,
            String sort,
            List<ReportRow> rows,
            Map<String, String> summary,
            long totalElements,
            int page,
            int size,
            int totalPages,
            List<String> allowedActions
    ) {
    }

    /**
     * Drilldown for one row: source is one of the six source records, and the lists hold metric
     * groups, related records, source forms, approval events and attachments; definitionVersion
     * and filterHash use the same names as in ReportView.
     */
    public record ReportDrilldownView(
            String reportCode,
            String rowId,
            String definitionVersion,
            String filterHash,
            ReportSourceView source,
            List<ReportMetricGroupView> groups,
            List<ReportRelatedRecordView> relatedRecords,
            List<ReportSourceFormView> sourceForms,
            List<ReportApprovalEventView> approvals,
            List<ReportAttachmentView> attachments
    ) {
    }

    /**
     * Mirrors ReportRow's permit list with the wider source records; as with rows, only rowId is
     * reachable through the interface.
     */
    public sealed interface ReportSourceView permits ProjectLedgerSourceView, ContractExecutionSourceView,
            ReceiptInvoiceSourceView, PaymentProgressSourceView, WorkflowDurationSourceView,
            ArchiveCompletenessSourceView {
        String rowId();
    }

    /**
     * Project ledger source: adds the company, counterparty and project public ids, stage,
     * currency, latestPackageStatus, businessDate, updatedAt and metricAmount to the ledger row's
     * columns.
     */
    public record ProjectLedgerSourceView(
            String rowId,
            String businessNo,
            String projectName,
            String companyPublicId,
            String companyName,
            String counterpartyPublicId,
            String projectPublicId,
            String stage,
            String financeStatus,
            String archiveStatus,
            String currency,
            String status,
            String contractAmount,
            String receiptAmount,
            String costAmount,
            String paymentAmount,
            long completedVoucherCount,
            long pendingAccountingCount,
            long fileCount,
            String completeness,
            String latestPackageStatus,
            String businessDate,
            String updatedAt,
            String metricAmount
    ) implements ReportSourceView {
    }

    /**
     * Contract execution source: the row's amounts plus public ids, businessDate, updatedAt and
     * metricAmount; currency and status sit in different positions than in the row, so positional
     * construction must follow this component list, not the row's.
     */
    public record ContractExecutionSourceView(
            String rowId,
            String businessNo,
            String projectName,
            String companyPublicId,
            String companyName,
            String counterpartyPublicId,
            String projectPublicId,
            String name,
            String originalAmount,
            String approvedChangeAmount,
            String settlementAmount,
            String currency,
            String status,
            String invoicedAmount,
            String pendingPayableAmount,
            String payableAmount,
            String paidAmount,
            String availableAmount,
            String businessDate,
            String updatedAt,
            String metricAmount
    ) implements ReportSourceView {
    }

    /**
     * Receipt or invoice source: adds currency, sourceDocumentId, the public ids, updatedAt and
     * metricAmount to the row's fields, and businessDate moves up beside recordType.
     */
    public record ReceiptInvoiceSourceView(
            String rowId,
            String businessNo,
            String projectName,
            String companyPublicId,
            String companyName,
            String counterpartyPublicId,
            String projectPublicId,
            String recordType,
            String businessDate,
            String amount,
            String currency,
            String allocatedAmount,
            String invoiceNo,
            String invoiceType,
            String cumulativeReceiptAmount,
            String cumulativeInvoiceAmount,
            String outstandingAmount,
            String sourceDocumentId,
            String status,
            String updatedAt,
            String metricAmount
    ) implements ReportSourceView {
    }

    /**
     * Payment progress source: adds resultId and sourceDocumentId to the row's fields, and status
     * comes before businessDate here rather than last, so the component order differs from
     * PaymentProgressRow.
     */
    public record PaymentProgressSourceView(
            String rowId,
            String businessNo,
            String projectName,
            String companyPublicId,
            String companyName,
            String counterpartyPublicId,
            String projectPublicId,
            String requestedDate,
            String requestedAmount,
            String approvedAmount,
            String submittedAt,
            String checkedAt,
            String approvedAt,
            String status,
            String businessDate,
            String currency,
            String offlineResult,
            String resultAmount,
            String resultId,
            String paidDate,
            String transactionNo,
            long receiptFileCount,
            String accountingStatus,
            String sourceDocumentId,
            String updatedAt,
            String metricAmount
    ) implements ReportSourceView {
    }

    /**
     * Workflow duration source: adds sourceDocumentId, sourceVersionId and workflowInstanceId to
     * the node timing fields, keeping the row's primitive long counters.
     */
    public record WorkflowDurationSourceView(
            String rowId,
            String businessNo,
            String projectName,
            String companyPublicId,
            String companyName,
            String counterpartyPublicId,
            String projectPublicId,
            String currency,
            String formType,
            String sourceDocumentId,
            String sourceVersionId,
            String workflowInstanceId,
            String nodeCode,
            String status,
            String arrivedAt,
            String completedAt,
            long durationSeconds,
            long returnCount,
            long pendingTaskCount,
            String businessDate,
            String updatedAt,
            String metricAmount
    ) implements ReportSourceView {
    }

    /**
     * Archive completeness source: adds packageId next to packageVersion, plus the public ids,
     * currency, businessDate, updatedAt and metricAmount found in every source record.
     */
    public record ArchiveCompletenessSourceView(
            String rowId,
            String businessNo,
            String projectName,
            String companyPublicId,
            String companyName,
            String counterpartyPublicId,
            String projectPublicId,
            String currency,
            String packageId,
            int packageVersion,
            String completeness,
            long missingCount,
            long pendingCount,
            long notApplicableCount,
            long presentCount,
            long totalItemCount,
            boolean frozen,
            String status,
            String businessDate,
            String updatedAt,
            String metricAmount
    ) implements ReportSourceView {
    }

    /**
     * One labelled metric in a drilldown, keyed by code; value is a string like the amounts
     * elsewhere.
     */
    public record ReportMetricGroupView(
            String code,
            String label,
            String value
    ) {
    }

    /**
     * A record linked to the drilldown row, typed by relationType and objectType; amount and
     * businessDate are strings, and the record itself rejects no null component.
     */
    public record ReportRelatedRecordView(
            String relationType,
            String objectType,
            String publicId,
            String businessNo,
            String status,
            String amount,
            String businessDate,
            String sourceDocumentId
    ) {
    }

    /**
     * Source form behind the row; versionNo is a boxed Integer and so may be null, while
     * exactVersion is a primitive boolean that cannot be null.
     */
    public record ReportSourceFormView(
            String publicId,
            String businessNo,
            String formType,
            String sourceSystem,
            String sourceNo,
            String status,
            String sourceVersionId,
            Integer versionNo,
            String relationType,
            String ownerType,
            String ownerPublicId,
            boolean exactVersion
    ) {
    }

    /**
     * One approval action on a source document version, with actedAt held as a string timestamp.
     */
    public record ReportApprovalEventView(
            String publicId,
            String sourceDocumentId,
            String sourceVersionId,
            String nodeCode,
            String action,
            String actorName,
            String opinion,
            String actedAt
    ) {
    }

    /**
     * An attached file and its owner; scanStatus is carried as a string and versionNo is a boxed
     * Integer that may be null.
     */
    public record ReportAttachmentView(
            String fileId,
            String ownerType,
            String ownerId,
            String sourceDocumentId,
            String documentType,
            String displayName,
            String scanStatus,
            Integer versionNo
    ) {
    }

    /**
     * Result of confirming an export: estimatedRows and rowCount are both carried as ints, and the
     * file travels inline as the content string, with its fileName and a sha256 string.
     */
    public record ReportExportView(
            String exportId,
            String reportCode,
            String definitionVersion,
            String filterHash,
            String status,
            int estimatedRows,
            int rowCount,
            String sha256,
            String fileName,
            String content
    ) {
    }

    /**
     * Preview returned by prepare: it carries the exportId, column list, sort, expiresAt and
     * maskingNotice but no file content, which appears only in ReportExportView.
     */
    public record ReportExportPreviewView(
            String exportId,
            String reportCode,
            String definitionVersion,
            String filterHash,
            String status,
            int estimatedRows,
            List<String> columns,
            String sort,
            String expiresAt,
            String maskingNotice
    ) {
    }
}
