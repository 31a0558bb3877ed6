/*
 * One entry of a record's version history: actor, action, time and status, with JSON snapshots
 * before and after.
 */
package com.dorlefen.finance.masterdata.api;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDateTime;

public record MasterDataVersionView(
        String auditId,
        long version,
        String status,
        String actionCode,
        String actorName,
        LocalDateTime changedAt,
        JsonNode before,
        JsonNode after) {
}
