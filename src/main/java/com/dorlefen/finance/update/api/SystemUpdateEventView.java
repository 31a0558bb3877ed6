/*
 * One entry in an update's event log: time, level, stage, message.
 */
package com.dorlefen.finance.update.api;

import java.time.Instant;

public record SystemUpdateEventView(Instant occurredAt, String level, String stage, String message) {
}
