/*
 * Request bodies for preparing an export under given filters and then confirming it by id.
 */
package com.dorlefen.finance.reporting.api;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.time.LocalDate;

public final class ReportContracts {
    private ReportContracts() {
    }

    /**
     * Only sort and the two expected values are required; expectedFilterHash must be exactly 64
     * hex digits in either case, and the optional filters are bounded by length only.
     */
    public record ReportExportPrepareRequest(
            @Size(max = 26) String companyId,
            @Size(max = 26) String projectId,
            @Size(max = 26) String counterpartyId,
            @Size(max = 100) String keyword,
            @Size(max = 32) String status,
            LocalDate dateFrom,
            LocalDate dateTo,
            String[] columns,
            @NotBlank @Size(max = 64) String sort,
            @NotBlank @Pattern(regexp = "[a-fA-F0-9]{64}") String expectedFilterHash,
            @NotBlank @Size(max = 64) String expectedDefinitionVersion
    ) {
    }

    public record ReportExportConfirmRequest(
            @NotBlank @Pattern(regexp = "[0-9A-HJKMNP-TV-Z]{26}") String exportId,
            @NotNull Boolean maskingConfirmed
    ) {
    }
}
