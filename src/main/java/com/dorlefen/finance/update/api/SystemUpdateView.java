/*
 * Snapshot of update state returned by every update endpoint, combining versions, release details,
 * the current state and message, download progress, the expected restart time, recent events and
 * the actions now allowed. Progress and restart fields use boxed types so they can be null when no
 * value is set.
 */
package com.dorlefen.finance.update.api;

import java.time.Instant;
import java.util.List;

public record SystemUpdateView(boolean enabled,
                               String currentVersion,
                               String latestVersion,
                               boolean updateAvailable,
                               String state,
                               String message,
                               String releaseNotes,
                               Instant publishedAt,
                               Instant checkedAt,
                               Instant statusUpdatedAt,
                               Long downloadedBytes,
                               Long totalBytes,
                               Long bytesPerSecond,
                               Integer downloadPercent,
                               Integer restartExpectedSeconds,
                               List<SystemUpdateEventView> events,
                               List<String> allowedActions) {
}
