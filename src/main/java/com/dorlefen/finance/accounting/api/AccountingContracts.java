/*
 * Request bodies for the accounting endpoints, as records checked by Bean Validation when the
 * controller marks them @Valid. Every record except the nested entry line carries a non-null
 * version that the controller passes on to the service with the command. Free-text fields are
 * bounded by length, and several fields are restricted to fixed shapes or value sets.
 */
package com.dorlefen.finance.accounting.api;

import jakarta.validation.Valid;
import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

public final class AccountingContracts {
    /**
     * Never instantiated; the class only groups the records.
     */
    private AccountingContracts() {
    }

    public record GenerateDraftRequest(@NotNull Long version, @NotBlank @Size(max = 64) String ruleVersion) {
    }

    public record VoucherEntryRequest(
            @NotNull Integer lineNo,
            @NotBlank @Pattern(regexp = "DEBIT|CREDIT") String direction,
            @NotBlank @Size(max = 26) String accountId,
            @NotNull @DecimalMin("0.01") BigDecimal amount,
            @NotBlank @Size(max = 500) String summary,
            @Size(max = 4000) String auxiliaryJson
    ) {
    }

    public record VoucherUpdateRequest(
            @NotNull Long version,
            @NotBlank @Pattern(regexp = "\\d{4}-\\d{2}") String period,
            @NotNull LocalDate businessDate,
            @NotBlank @Size(max = 500) String summary,
            @NotEmpty @Size(max = 100) List<@Valid VoucherEntryRequest> entries,
            @NotBlank @Size(max = 1000) String changeReason
    ) {
    }

    /**
     * Body for commands that need only the version, such as submit, approve and export.
     */
    public record VersionCommandRequest(@NotNull Long version) {
    }

    public record ReturnRequest(@NotNull Long version, @NotBlank @Size(max = 1000) String opinion) {
    }

    /**
     * At least one and at most 20 evidence file ids are required, and each id must be non-blank
     * and no longer than 26 characters. The remark may be null.
     */
    public record ResultRequest(
            @NotNull Long version,
            @NotBlank @Size(max = 100) String externalVoucherNo,
            @NotNull LocalDate resultAt,
            @NotEmpty @Size(max = 20) List<@NotBlank @Size(max = 26) String> evidenceFileIds,
            @Size(max = 1000) String remark
    ) {
    }

    public record VerifyResultRequest(
            @NotNull Long version,
            @NotBlank @Size(min = 2, max = 1000)
            @Pattern(regexp = "(?s).*\\S.*\\S.*", message = "must contain at least 2 non-whitespace characters") String opinion
    ) {
    }

    /**
     * The same two-visible-character rule as the verify opinion, applied to the reversal reason.
     */
    public record ReverseResultRequest(
            @NotNull Long version,
            @NotBlank @Size(min = 2, max = 1000)
            @Pattern(regexp = "(?s).*\\S.*\\S.*", message = "must contain at least 2 non-whitespace characters") String reason
    ) {
    }

    /**
     * The same rule again, for the reason given when reopening.
     */
    public record ReopenResultRequest(
            @NotNull Long version,
            @NotBlank @Size(min = 2, max = 1000)
            @Pattern(regexp = "(?s).*\\S.*\\S.*", message = "must contain at least 2 non-whitespace characters") String reason
    ) {
    }

    /**
     * Unlike reverse and reopen, a void reason only has to be non-blank, so a single character is
     * accepted.
     */
    public record VoidRequest(@NotNull Long version, @NotBlank @Size(max = 1000) String reason) {
    }
}
