/*
 * One project timeline entry: action, result, reason, actor, active role and time.
 */
package com.dorlefen.finance.project.api;

import java.time.LocalDateTime;

public record ProjectTimelineView(
        String publicId,
        String actionCode,
        String resultCode,
        String reason,
        String username,
        String activeRole,
        LocalDateTime occurredAt
) {}
