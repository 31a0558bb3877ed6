/*
 * Defines the request records for archive package, file, borrow and report operations, with
 * Jakarta Bean Validation annotations that set each field's limits. The limits apply only where a
 * record is validated, for example through @Valid. Most command requests require a Long version
 * alongside a reason or opinion.
 */
package com.dorlefen.finance.archive.api;

import jakarta.validation.constraints.FutureOrPresent;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

public final class ArchiveContracts {
    /**
     * The private constructor keeps this class a namespace only.
     */
    private ArchiveContracts() {}

    public record PackageCreateRequest(
            @NotBlank @Size(max = 26) String projectId,
            @Min(1) Integer retentionYears,
            @Size(max = 500) String physicalLocation
    ) {}

    public record PackageRevisionRequest(
            @NotNull Long version,
            @NotBlank @Size(min = 2, max = 1000) String reason
    ) {}

    /**
     * returnItemIds may be null. If it is present, it may hold at most 50 ids, and each must be 26
     * characters drawn from digits and uppercase letters other than I, L, O and U.
     */
    public record PackageCommandRequest(
            @NotNull Long version,
            @Size(max = 1000) String opinion,
            @Size(max = 50) List<@Pattern(regexp = "[0-9A-HJKMNP-TV-Z]{26}") String> returnItemIds
    ) {}

    public record FreezeRequest(
            @NotNull Long version,
            @NotBlank @Size(max = 1000) String reason
    ) {}

    public record NotApplicableRequest(
            @NotNull Long version,
            @NotBlank @Size(min = 2, max = 500) String reason
    ) {}

    public record NotApplicableReviewRequest(
            @NotNull Long version,
            @NotNull Boolean approved,
            @NotBlank @Size(min = 2, max = 1000) String opinion
    ) {}

    /**
     * Only projectId and fileType are required. The other ids are optional and at most 26
     * characters long.
     */
    public record FileLinkMetadata(
            @NotBlank @Size(max = 26) String projectId,
            @Size(max = 26) String packageId,
            @Size(max = 26) String packageItemId,
            @Size(max = 26) String contractId,
            @Size(max = 26) String counterpartyId,
            @Size(max = 32) String formType,
            @NotBlank @Size(max = 64) String fileType,
            @Size(max = 64) String originalType,
            @Size(max = 26) String replacesFileId,
            @Size(max = 500) String replacementReason,
            @Size(max = 500) String notApplicableReason
    ) {}

    /**
     * dueAt is rejected if it lies before the moment of validation.
     */
    public record BorrowCreateRequest(
            @NotBlank @Size(max = 26) String fileId,
            @NotBlank @Size(min = 2, max = 500) String purpose,
            @NotNull @FutureOrPresent LocalDateTime dueAt
    ) {}

    /**
     * opinion is optional, but when given it must be between 2 and 1000 characters.
     */
    public record BorrowCommandRequest(
            @NotNull Long version,
            @Size(min = 2, max = 1000) String opinion,
            @Size(max = 500) String returnCondition
    ) {}

    /**
     * columns may hold at most 20 names. dateFrom and dateTo carry no constraints, so nothing here
     * checks that dateFrom comes before dateTo.
     */
    public record ReportExportRequest(
            @Size(max = 26) String companyId,
            @Size(max = 26) String projectId,
            @Size(max = 100) String keyword,
            @Size(max = 32) String status,
            LocalDate dateFrom,
            LocalDate dateTo,
            @Size(max = 20) String[] columns
    ) {}
}
