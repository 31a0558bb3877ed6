package com.dorlefen.finance.project.api;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.validation.constraints.Size;

/**
 * Resolution command: version must be present and may be zero but not negative, and a reason of up
 * to 1000 characters is required.
 */
public record ProjectRiskFlagResolveRequest(@NotNull @PositiveOrZero Long version,
                                            @NotBlank @Size(max = 1000) String reason) {
}
