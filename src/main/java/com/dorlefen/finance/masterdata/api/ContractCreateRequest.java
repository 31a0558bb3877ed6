/*
 * Validated input for creating a contract that links a company, project and counterparty by their
 * ids.
 */
package com.dorlefen.finance.masterdata.api;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

/**
 * Amount is a decimal string of 1 to 18 digits plus up to two decimals: 1200.5 passes, while
 * 1200.505 and -5 fail. Currency is any three letters in either case.
 */
public record ContractCreateRequest(@NotBlank String companyId, @NotBlank String projectId,
                                    @NotBlank String counterpartyId, @NotBlank @Size(max = 64) String businessNo,
                                    @NotBlank @Size(max = 200) String name,
                                    @NotBlank @Pattern(regexp = "\\d{1,18}(\\.\\d{1,2})?") String originalAmount,
                                    @NotBlank @Pattern(regexp = "[A-Za-z]{3}") String currency) {
}
