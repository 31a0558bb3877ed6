package com.dorlefen.finance.project.api;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.time.LocalDate;

/**
 * Ids are 26 characters drawn from digits and uppercase letters other than I, L, O and U.
 * customerId may be null but must match the pattern when present. Currency accepts any three
 * letters in either case. Date order is not checked here.
 */
public record ProjectCreateRequest(@NotBlank @Size(max = 64) String businessNo,
                                   @NotBlank @Size(max = 200) String name,
                                   @Size(max = 1000) String description,
                                   @NotBlank @Pattern(regexp = "[0-9A-HJKMNP-TV-Z]{26}") String companyId,
                                   @Pattern(regexp = "[0-9A-HJKMNP-TV-Z]{26}") String customerId,
                                   @NotBlank @Pattern(regexp = "[0-9A-HJKMNP-TV-Z]{26}") String ownerId,
                                   LocalDate startDate,
                                   LocalDate endDate,
                                   @NotBlank @Pattern(regexp = "[A-Za-z]{3}") String currency) {
}
