/*
 * Validated input for creating a company. The tax number is optional but capped at 64 characters.
 */
package com.dorlefen.finance.masterdata.api;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public record CompanyCreateRequest(@NotBlank @Size(max = 64) String businessNo, @NotBlank @Size(max = 200) String name,
                                   @Size(max = 64) String taxNo) {
}
