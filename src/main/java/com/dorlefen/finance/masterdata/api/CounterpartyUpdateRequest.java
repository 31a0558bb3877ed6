/*
 * Validated input for changing a counterparty. It carries no business number, keeps the same
 * length caps as create, and needs a version of zero or more.
 */
package com.dorlefen.finance.masterdata.api;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.validation.constraints.Size;

public record CounterpartyUpdateRequest(@NotBlank String type,
                                        @NotBlank @Size(max = 200) String name, @Size(max = 64) String taxNo,
                                        @Size(max = 100) String contactName, @Size(max = 32) String contactPhone,
                                        @NotNull @PositiveOrZero Long version) {
}
