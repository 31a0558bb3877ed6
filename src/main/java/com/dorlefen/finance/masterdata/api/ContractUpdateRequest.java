/*
 * Validated input for changing a contract. It may relink company, project and counterparty but
 * carries no business number.
 */
package com.dorlefen.finance.masterdata.api;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.validation.constraints.Size;

/**
 * Same amount and currency patterns as on create. Version must be present and zero or more.
 */
public record ContractUpdateRequest(@NotBlank String companyId, @NotBlank String projectId,
                                    @NotBlank String counterpartyId, @NotBlank @Size(max = 200) String name,
                                    @NotBlank @Pattern(regexp = "\\d{1,18}(\\.\\d{1,2})?") String originalAmount,
                                    @NotBlank @Pattern(regexp = "[A-Za-z]{3}") String currency,
                                    @NotNull @PositiveOrZero Long version) {
}
