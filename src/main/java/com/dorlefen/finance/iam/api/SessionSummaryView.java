/*
 * One session of the user: its id, timings, device, masked IP and whether it is the calling
 * session.
 */
package com.dorlefen.finance.iam.api;

import java.time.Instant;

public record SessionSummaryView(String sessionId, Instant createdAt, Instant lastAccessedAt,
                                 Instant expiresAt, boolean current, String deviceSummary,
                                 String maskedIp) {
}
