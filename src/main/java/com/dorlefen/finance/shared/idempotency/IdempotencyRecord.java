/*
 * One row as read by find; responseStatus and responseJson stay null until the row is completed.
 */
package com.dorlefen.finance.shared.idempotency;

import java.time.LocalDateTime;

public record IdempotencyRecord(
        long id, String idempotencyKey, String userPublicId, String commandName, String requestHash,
        Integer responseStatus, String responseJson, String state, LocalDateTime expiresAt
) {
}
