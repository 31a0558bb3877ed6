/*
 * Validated input for changing a bank account. The owner is not part of it, and version carries
 * the value the client last read.
 */
package com.dorlefen.finance.masterdata.api;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.validation.constraints.Size;

import java.time.LocalDate;

/**
 * accountNo may be null, because Size only checks non-null values. A given number still needs 6 to
 * 64 characters.
 */
public record BankAccountUpdateRequest(@NotBlank String accountCategory,
                                       @NotBlank @Size(max = 200) String accountName,
                                       @NotBlank @Size(max = 200) String bankName,
                                       @Size(min = 6, max = 64) String accountNo,
                                       @NotNull LocalDate validFrom, LocalDate validTo,
                                       @NotNull @PositiveOrZero Long version) {
}
