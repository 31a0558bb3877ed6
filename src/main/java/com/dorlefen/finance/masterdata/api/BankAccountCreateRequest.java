/*
 * Validated input for creating a bank account tied to an owner given by type and id.
 */
package com.dorlefen.finance.masterdata.api;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.LocalDate;

/**
 * Account numbers must be 6 to 64 characters. validTo may be null and is not checked against
 * validFrom here.
 */
public record BankAccountCreateRequest(@NotBlank String ownerType, @NotBlank String ownerId,
                                       @NotBlank String accountCategory, @NotBlank @Size(max = 200) String accountName,
                                       @NotBlank @Size(max = 200) String bankName,
                                       @NotBlank @Size(min = 6, max = 64) String accountNo,
                                       @NotNull LocalDate validFrom, LocalDate validTo) {
}
