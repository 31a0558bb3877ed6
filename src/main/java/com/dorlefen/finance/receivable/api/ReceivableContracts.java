/*
 * Holds the JSON request bodies accepted by the receivable API, as nested records whose Bean
 * Validation annotations are checked when the controller binds them with @Valid. Eight of the ten
 * records carry a non-null Long version that the controller passes on to the service with the
 * command; only the two create requests have none. Amounts must be at least 0.01, so zero and
 * negative values are rejected before any service code runs.
 */
package com.dorlefen.finance.receivable.api;

import jakarta.validation.constraints.DecimalMax;
import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

/**
 * Only a namespace for the nested records; the private constructor keeps it from being
 * instantiated.
 */
public final class ReceivableContracts {
    private ReceivableContracts() {}

    /**
     * Receipt creation: companyId, receiptDate, amount, currency and payerName are required, while
     * projectId, customerId and referenceNo may be null. The currency pattern must match the whole
     * value, so "USD" passes and "usd" or "USDX" fails.
     */
    public record ReceiptCreateRequest(
            @NotBlank @Size(max = 26) String companyId,
            @Size(max = 26) String projectId,
            @Size(max = 26) String customerId,
            @NotNull LocalDate receiptDate,
            @NotNull @DecimalMin("0.01") BigDecimal amount,
            @NotBlank @Pattern(regexp = "[A-Z]{3}") String currency,
            @NotBlank @Size(max = 200) String payerName,
            @Size(max = 100) String referenceNo
    ) {
    }

    /**
     * Same fields and limits as receipt creation, plus the version that the service receives with
     * the update.
     */
    public record ReceiptUpdateRequest(
            @NotBlank @Size(max = 26) String companyId,
            @Size(max = 26) String projectId,
            @Size(max = 26) String customerId,
            @NotNull LocalDate receiptDate,
            @NotNull @DecimalMin("0.01") BigDecimal amount,
            @NotBlank @Pattern(regexp = "[A-Z]{3}") String currency,
            @NotBlank @Size(max = 200) String payerName,
            @Size(max = 100) String referenceNo,
            @NotNull Long version
    ) {
    }

    /**
     * Body for the confirm and submit commands, which need nothing but the version.
     */
    public record VersionCommandRequest(@NotNull Long version) {
    }

    /**
     * The allocation amount has the same 0.01 floor as receipts; note is optional and capped at
     * 500 characters.
     */
    public record ReceiptAllocationRequest(
            @NotBlank @Size(max = 26) String receivableId,
            @NotNull @DecimalMin("0.01") BigDecimal amount,
            @Size(max = 500) String note,
            @NotNull Long version
    ) {
    }

    public record InvoiceCreateRequest(
            @NotBlank @Size(max = 26) String companyId,
            @NotBlank @Size(max = 26) String projectId,
            @Size(max = 26) String contractId,
            @NotBlank @Size(max = 26) String counterpartyId,
            @NotBlank @Pattern(regexp = "SPECIAL|NORMAL|RECEIPT") String invoiceType,
            @NotNull @DecimalMin("0.01") BigDecimal amount,
            @NotNull @DecimalMin("0") @DecimalMax("1") BigDecimal taxRate,
            @NotNull LocalDate requestedDate
    ) {
    }

    /**
     * Invoice creation fields with identical limits, plus the version.
     */
    public record InvoiceUpdateRequest(
            @NotBlank @Size(max = 26) String companyId,
            @NotBlank @Size(max = 26) String projectId,
            @Size(max = 26) String contractId,
            @NotBlank @Size(max = 26) String counterpartyId,
            @NotBlank @Pattern(regexp = "SPECIAL|NORMAL|RECEIPT") String invoiceType,
            @NotNull @DecimalMin("0.01") BigDecimal amount,
            @NotNull @DecimalMin("0") @DecimalMax("1") BigDecimal taxRate,
            @NotNull LocalDate requestedDate,
            @NotNull Long version
    ) {
    }

    public record InvoiceReviewRequest(
            @NotNull Long version,
            @NotBlank @Pattern(regexp = "APPROVE|RETURN|REJECT") String decision,
            @NotBlank @Size(max = 1000) String opinion,
            @Size(max = 32) List<@NotBlank @Size(max = 64) String> returnPoints
    ) {
    }

    /**
     * invoiceNo and issuedDate are required; resultFileId is optional.
     */
    public record InvoiceResultRequest(
            @NotNull Long version,
            @NotBlank @Size(max = 100) String invoiceNo,
            @NotNull LocalDate issuedDate,
            @Size(max = 26) String resultFileId
    ) {
    }

    /**
     * Shared by the receipt void and invoice void endpoints; a non-blank reason is always
     * required.
     */
    public record ReasonCommandRequest(
            @NotNull Long version,
            @NotBlank @Size(max = 1000) String reason
    ) {
    }

    /**
     * Combines the issue-result fields with a mandatory reason.
     */
    public record RedLetterRequest(
            @NotNull Long version,
            @NotBlank @Size(max = 100) String invoiceNo,
            @NotNull LocalDate issuedDate,
            @Size(max = 26) String resultFileId,
            @NotBlank @Size(max = 1000) String reason
    ) {
    }
}
