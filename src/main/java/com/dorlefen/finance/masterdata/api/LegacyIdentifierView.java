/*
 * Read model for one legacy-code mapping, with its target public id, status, version, timestamps
 * and allowed action names.
 */
package com.dorlefen.finance.masterdata.api;

import java.time.LocalDateTime;
import java.util.Set;

public record LegacyIdentifierView(String publicId, String resource, String sourceSystem, String legacyCode,
                                   String targetPublicId, String status, long version, LocalDateTime createdAt,
                                   LocalDateTime updatedAt, Set<String> allowedActions) {
}
