/*
 * Defines the request and response shapes of the source-form API as immutable records nested in
 * one holder class that cannot be instantiated. Request records carry Jakarta Bean Validation
 * constraints, which apply where a caller validates them, such as the controller's @Valid
 * parameters. View records carry no constraints and nest one another. A form detail wraps its
 * summary, field definitions, approvals and validation result, and a task detail wraps a task
 * summary, a form detail and a timeline.
 */
package com.dorlefen.finance.source.api;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

/**
 * Holds only nested records, so callers name them as SourceContracts.X, as the controller does.
 */
public final class SourceContracts {

    /**
     * Private so the holder is never instantiated.
     */
    private SourceContracts() {
    }

    /**
     * Describes one template field. maxLength, numericPrecision and numericScale are boxed
     * Integers and may be null, and options is raw JSON whose shape this record does not fix.
     */
    public record TemplateFieldView(
            String code,
            String label,
            String sectionCode,
            String sectionName,
            String dataType,
            boolean required,
            boolean repeatable,
            Integer maxLength,
            Integer numericPrecision,
            Integer numericScale,
            JsonNode options,
            String unit,
            String sensitivity,
            String maskingRule,
            String helpText,
            int sortOrder) {
    }

    /**
     * Combines the template definition and its ordered fields with two counts and a canCreate flag
     * for the caller.
     */
    public record TemplateView(
            String publicId,
            String formType,
            int templateVersion,
            String name,
            String groupCode,
            String groupName,
            String purpose,
            List<String> initiatorRoles,
            String status,
            LocalDateTime publishedAt,
            long myDraftCount,
            long myPendingCount,
            boolean canCreate,
            List<TemplateFieldView> fields) {
    }

    public record ReferenceView(
            String publicId,
            String name) {
    }

    public record ContractReferenceView(
            String publicId,
            String name,
            String businessNo,
            String companyId,
            String projectId,
            String counterpartyId,
            String counterpartyName,
            String counterpartyType) {
    }

    /**
     * Bundles every lookup list a form editor may need into one response. Contracts and payables
     * use richer views than the plain id-and-name ReferenceView.
     */
    public record FormReferenceOptionsView(
            List<ReferenceView> companies,
            List<ReferenceView> projects,
            List<ReferenceView> suppliers,
            List<ReferenceView> customers,
            List<ContractReferenceView> contracts,
            List<PayableReferenceView> payables,
            List<ReferenceView> costCategories) {
    }

    /**
     * Amounts travel as strings rather than numbers, so this record imposes no scale or rounding
     * of its own.
     */
    public record PayableReferenceView(
            String publicId,
            String businessNo,
            String projectId,
            String contractId,
            String supplierId,
            String amount,
            String paidAmount,
            String remainingAmount) {
    }

    public record SourceFormCreateRequest(
            @NotBlank @Pattern(regexp = "OA-(0[1-9]|1[0-4])", message = "表单类型必须为 OA-01 至 OA-14")
            String formType,
            Integer templateVersion,
            @NotBlank @Size(max = 32) String sourceSystem,
            @NotBlank @Size(max = 100) String sourceNo,
            @NotBlank @Size(max = 32) String sourceVersion,
            @NotBlank @Size(max = 26) String companyId,
            @Size(max = 26) String projectId,
            @NotBlank @Size(max = 100) String applicantName,
            @NotNull LocalDate businessDate,
            @NotNull JsonNode values) {
    }

    /**
     * Has no formType or sourceSystem, so an update cannot change them through this record. The
     * required version travels inside the body handed to the service.
     */
    public record SourceFormUpdateRequest(
            @NotBlank @Size(max = 100) String sourceNo,
            @NotBlank @Size(max = 32) String sourceVersion,
            @NotBlank @Size(max = 26) String companyId,
            @Size(max = 26) String projectId,
            @NotBlank @Size(max = 100) String applicantName,
            @NotNull LocalDate businessDate,
            @NotNull JsonNode values,
            @NotNull Long version) {
    }

    /**
     * Body of submit and import confirm. The controller passes this version to the service
     * separately from the path id.
     */
    public record VersionCommandRequest(
            @NotNull Long version) {
    }

    /**
     * Adds a required opinion of at most 1000 characters. Withdraw and void both use this record.
     */
    public record ReasonCommandRequest(
            @NotNull Long version,
            @NotBlank @Size(max = 1000) String opinion) {
    }

    /**
     * returnPoints may be null or empty, but each element present must be non-blank and at most
     * 100 characters.
     */
    public record WorkflowActionRequest(
            @NotNull Long version,
            @NotBlank @Size(max = 1000) String opinion,
            List<@NotBlank @Size(max = 100) String> returnPoints) {
    }

    public record ValidationIssueView(
            String level,
            String sectionCode,
            String fieldCode,
            Integer rowNo,
            String message) {
    }

    /**
     * valid and canSubmit are separate flags, and issues are split into errors and warnings. Each
     * issue can point at a section, a field and a row number.
     */
    public record ValidationView(
            String documentId,
            long version,
            boolean valid,
            boolean canSubmit,
            List<ValidationIssueView> errors,
            List<ValidationIssueView> warnings,
            LocalDateTime validatedAt) {
    }

    public record ApprovalView(
            String publicId,
            String nodeCode,
            String nodeName,
            String actorName,
            String action,
            String opinion,
            LocalDateTime actedAt) {
    }

    /**
     * company and project are nested id-and-name references rather than bare ids. allowedActions
     * lists the action names offered for this form.
     */
    public record SourceFormSummaryView(
            String publicId,
            String businessNo,
            String formType,
            String formName,
            int templateVersion,
            String sourceSystem,
            String sourceNo,
            String sourceVersion,
            ReferenceView company,
            ReferenceView project,
            String applicantName,
            LocalDate businessDate,
            String status,
            String currentNodeCode,
            String currentNodeName,
            long version,
            String createdByName,
            LocalDateTime createdAt,
            LocalDateTime updatedAt,
            List<String> allowedActions) {
    }

    /**
     * documentVersion is an int and is kept apart from the long version inside summary.
     */
    public record SourceFormDetailView(
            SourceFormSummaryView summary,
            int documentVersion,
            String snapshotSha256,
            JsonNode values,
            List<TemplateFieldView> fields,
            List<ApprovalView> approvals,
            ValidationView validation) {
    }

    public record WorkflowTaskSummaryView(
            String publicId,
            String instancePublicId,
            String nodeCode,
            String nodeName,
            int sequenceNo,
            String status,
            long version,
            String assigneeName,
            LocalDateTime arrivedAt,
            LocalDateTime dueAt,
            LocalDateTime updatedAt,
            String keyAmount,
            SourceFormSummaryView form,
            List<String> allowedActions) {
    }

    public record WorkflowTaskDetailView(
            WorkflowTaskSummaryView task,
            SourceFormDetailView form,
            List<ApprovalView> timeline) {
    }

    /**
     * rowNo is required, which lets problems be reported against a row number, as in
     * SourceImportIssueView.
     */
    public record SourceImportRowRequest(
            @NotNull Integer rowNo,
            @NotBlank @Size(max = 100) String sourceNo,
            @NotBlank @Size(max = 32) String sourceVersion,
            @NotBlank @Size(max = 26) String companyId,
            @Size(max = 26) String projectId,
            @NotBlank @Size(max = 100) String applicantName,
            @NotNull LocalDate businessDate,
            @NotNull JsonNode values) {
    }

    public record SourceImportRequest(
            @NotBlank @Pattern(regexp = "OA-(0[1-9]|1[0-4])", message = "表单类型必须为 OA-01 至 OA-14")
            String formType,
            @NotNull Integer templateVersion,
            @NotBlank @Pattern(regexp = "EXCEL_IMPORT|OA_EXPORT", message = "导入来源必须为 EXCEL_IMPORT 或 OA_EXPORT")
            String sourceSystem,
            @NotBlank @Size(max = 26) String sourceFileId,
            @NotBlank @Pattern(regexp = "[0-9a-fA-F]{64}", message = "文件摘要格式无效")
            String fileSha256,
            @NotNull @Size(min = 1, max = 500) List<@Valid SourceImportRowRequest> rows) {
    }

    public record SourceImportIssueView(
            int rowNo,
            String fieldCode,
            String message) {
    }

    /**
     * version belongs to the batch itself. The confirm endpoint takes that version back in a
     * VersionCommandRequest.
     */
    public record SourceImportSummaryView(
            String publicId,
            String batchNo,
            String formType,
            String sourceSystem,
            String sourceFileId,
            String fileSha256,
            int totalRows,
            int validRows,
            int errorRows,
            String status,
            long version,
            LocalDateTime createdAt,
            LocalDateTime updatedAt,
            List<SourceImportIssueView> issues) {
    }
}
