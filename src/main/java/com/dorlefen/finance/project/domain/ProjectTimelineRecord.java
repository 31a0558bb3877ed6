package com.dorlefen.finance.project.domain;

import java.time.LocalDateTime;

/**
 * One audit entry on a project's timeline, in the column order of the timeline select.
 */
public record ProjectTimelineRecord(String publicId, String actionCode, String resultCode, String reason,
                                    String username, String activeRole, LocalDateTime occurredAt) {
}
