/*
 * Carries the validated fields for updating a project; name, ownerId and a non-negative version
 * are required.
 */
package com.dorlefen.finance.project.api;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.validation.constraints.Size;

import java.time.LocalDate;

/**
 * Both ID fields must be exactly 26 characters drawn from digits and uppercase letters other than
 * I, L, O and U, and customerId may also be null.
 */
public record ProjectUpdateRequest(
        @NotBlank @Size(max = 200) String name,
        @Size(max = 1000) String description,
        @Pattern(regexp = "[0-9A-HJKMNP-TV-Z]{26}") String customerId,
        @NotBlank @Pattern(regexp = "[0-9A-HJKMNP-TV-Z]{26}") String ownerId,
        LocalDate startDate,
        LocalDate endDate,
        @NotNull @PositiveOrZero Long version
) {}
