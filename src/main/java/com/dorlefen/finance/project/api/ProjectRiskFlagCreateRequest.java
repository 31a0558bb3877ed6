package com.dorlefen.finance.project.api;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.OffsetDateTime;

public record ProjectRiskFlagCreateRequest(@NotBlank @Size(max = 32) String riskType,
                                           @NotBlank @Size(max = 1000) String reason,
                                           OffsetDateTime effectiveFrom,
                                           OffsetDateTime effectiveUntil,
                                           @NotNull Boolean blocking) {
}
