/*
 * Review command body: version must be present and not negative, decision non-blank, and opinion
 * non-blank with 2 to 1000 characters.
 */
package com.dorlefen.finance.masterdata.api;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.validation.constraints.Size;

public record ReviewRequest(
        @NotNull @PositiveOrZero Long version,
        @NotBlank String decision,
        @NotBlank @Size(min = 2, max = 1000) String opinion) {
}
