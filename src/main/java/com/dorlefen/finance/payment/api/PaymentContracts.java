/*
 * Jakarta Bean Validation request records for a payment workflow: creating and updating payment
 * requests, reviewing attachment and control exceptions, versioned commands, recording offline,
 * failed and refund results, verification, repayment and export filtering. The annotations are
 * only checked when a validator runs over these records, such as through @Valid on a controller
 * parameter. Every record except the create, attachment-input, attachment-exception-input and
 * export records carries a required Long version field.
 */
package com.dorlefen.finance.payment.api;

import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

/**
 * Holds the nested records as a namespace; the private constructor blocks instances.
 */
public final class PaymentContracts {

    private PaymentContracts() {
    }

    public record PaymentCreateRequest(
            @NotBlank @Size(max = 26) String companyId,
            @NotBlank @Size(max = 26) String projectId,
            @NotBlank @Size(max = 26) String contractId,
            @Size(max = 26) String payableId,
            @NotBlank @Size(max = 26) String supplierId,
            @NotBlank @Size(max = 26) String bankAccountVersionId,
            @Size(max = 26) String sourceDocumentId,
            @NotNull @DecimalMin("0.01") BigDecimal requestedAmount,
            @NotBlank @Pattern(regexp = "[A-Z]{3}") String currency,
            @NotNull LocalDate requestedDate,
            @NotBlank @Size(max = 500) String purpose,
            @Size(max = 20) List<@NotBlank @Size(max = 26) String> attachmentFileIds,
            @Size(max = 20) List<PaymentAttachmentInput> attachments,
            @Size(max = 20) List<PaymentAttachmentExceptionInput> attachmentExceptions) {
    }

    /**
     * Same fields and limits as the create request, plus a required version.
     */
    public record PaymentUpdateRequest(
            @NotBlank @Size(max = 26) String companyId,
            @NotBlank @Size(max = 26) String projectId,
            @NotBlank @Size(max = 26) String contractId,
            @Size(max = 26) String payableId,
            @NotBlank @Size(max = 26) String supplierId,
            @NotBlank @Size(max = 26) String bankAccountVersionId,
            @Size(max = 26) String sourceDocumentId,
            @NotNull @DecimalMin("0.01") BigDecimal requestedAmount,
            @NotBlank @Pattern(regexp = "[A-Z]{3}") String currency,
            @NotNull LocalDate requestedDate,
            @NotBlank @Size(max = 500) String purpose,
            @Size(max = 20) List<@NotBlank @Size(max = 26) String> attachmentFileIds,
            @Size(max = 20) List<PaymentAttachmentInput> attachments,
            @Size(max = 20) List<PaymentAttachmentExceptionInput> attachmentExceptions,
            @NotNull Long version) {
    }

    /**
     * documentType must start with an uppercase letter followed by 1 to 63 uppercase letters,
     * digits or underscores, giving 2 to 64 characters in all: "A" fails and "INVOICE_2" passes.
     */
    public record PaymentAttachmentInput(
            @NotBlank @Size(max = 26) String fileId,
            @NotBlank @Pattern(regexp = "[A-Z][A-Z0-9_]{1,63}") String documentType) {
    }

    public record PaymentAttachmentExceptionInput(
            @NotBlank @Pattern(regexp = "[A-Z][A-Z0-9_]{1,63}") String documentType,
            @NotBlank @Size(max = 500) String reason) {
    }

    public record PaymentAttachmentExceptionReviewRequest(
            @NotNull Long version,
            @NotBlank @Pattern(regexp = "APPROVE|REJECT") String decision,
            @NotBlank @Size(max = 1000) String opinion) {
    }

    /**
     * validUntil is required, but no constraint here ties it to the current date.
     */
    public record PaymentControlExceptionRequest(
            @NotNull Long paymentVersion,
            @NotBlank @Pattern(regexp = "[A-Z][A-Z0-9_]{1,63}") String controlCode,
            @NotBlank @Size(max = 500) String reason,
            @NotNull LocalDate validUntil) {
    }

    /**
     * Carries two versions: paymentVersion for the payment and version for the exception being
     * reviewed.
     */
    public record PaymentControlExceptionReviewRequest(
            @NotNull Long paymentVersion,
            @NotNull Long version,
            @NotBlank @Pattern(regexp = "APPROVE|REJECT") String decision,
            @NotBlank @Size(max = 1000) String opinion) {
    }

    public record VersionCommandRequest(@NotNull Long version) {
    }

    public record ReturnRequest(@NotNull Long version, @NotBlank @Size(max = 1000) String opinion) {
    }

    public record OfflineResultRequest(
            @NotNull Long version,
            @NotNull LocalDate resultAt,
            @NotNull @DecimalMin("0.01") BigDecimal amount,
            @NotEmpty @Size(max = 20) List<@NotBlank @Size(max = 26) String> receiptFileIds,
            @Size(max = 1000) String remark) {
    }

    /**
     * Unlike the offline and refund results, receiptFileIds may be null or empty here, while
     * reason is required.
     */
    public record FailureResultRequest(
            @NotNull Long version,
            @NotNull LocalDate resultAt,
            @NotBlank @Size(max = 1000) String reason,
            @Size(max = 20) List<@NotBlank @Size(max = 26) String> receiptFileIds,
            @Size(max = 1000) String remark) {
    }

    /**
     * A refund needs an amount of at least 0.01, a reason and at least one receipt id.
     */
    public record RefundResultRequest(
            @NotNull Long version,
            @NotNull LocalDate resultAt,
            @NotNull @DecimalMin("0.01") BigDecimal amount,
            @NotBlank @Size(max = 1000) String reason,
            @NotEmpty @Size(max = 20) List<@NotBlank @Size(max = 26) String> receiptFileIds,
            @Size(max = 1000) String remark) {
    }

    public record VerifyResultRequest(@NotNull Long version, @NotBlank @Size(max = 1000) String opinion) {
    }

    public record ReturnResultRequest(@NotNull Long version, @NotBlank @Size(max = 1000) String opinion) {
    }

    public record RepaymentRequest(
            @NotNull Long version,
            @NotNull LocalDate requestedDate,
            @NotNull @DecimalMin("0.01") BigDecimal requestedAmount,
            @NotBlank @Size(max = 500) String purpose) {
    }

    public record PaymentExportRequest(
            @Size(max = 32) String tab,
            @Size(max = 26) String companyId,
            @Size(max = 26) String projectId,
            @Size(max = 26) String supplierId,
            @Size(max = 32) String status,
            @Size(max = 100) String keyword,
            @Size(max = 32) String riskCode,
            LocalDate submittedDateFrom,
            LocalDate submittedDateTo,
            @Size(max = 40) String sort) {
    }
}
