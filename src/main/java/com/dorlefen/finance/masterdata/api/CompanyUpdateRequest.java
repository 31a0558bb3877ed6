/*
 * Validated input for changing a company. It carries no business number, and version must be
 * present and zero or more.
 */
package com.dorlefen.finance.masterdata.api;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.validation.constraints.Size;

public record CompanyUpdateRequest(@NotBlank @Size(max = 200) String name, @Size(max = 64) String taxNo,
                                   @NotNull @PositiveOrZero Long version) {
}
