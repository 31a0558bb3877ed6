/*
 * Carries one project risk flag to API clients: its type, reason, effective window and blocking
 * state, creation and resolution details, version, and the actions currently allowed on it.
 */
package com.dorlefen.finance.project.api;

import java.time.LocalDateTime;
import java.util.Set;

public record ProjectRiskFlagView(
        String publicId,
        String riskType,
        String reason,
        LocalDateTime effectiveFrom,
        LocalDateTime effectiveUntil,
        boolean blocking,
        String status,
        long version,
        String createdByName,
        LocalDateTime createdAt,
        String resolvedReason,
        String resolvedByName,
        LocalDateTime resolvedAt,
        Set<String> allowedActions
) {}
