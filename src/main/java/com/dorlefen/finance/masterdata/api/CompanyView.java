/*
 * Read model for a company sent to clients, with status, version, timestamps and allowed action
 * names.
 */
package com.dorlefen.finance.masterdata.api;

import java.time.LocalDateTime;
import java.util.Set;

public record CompanyView(String publicId, String businessNo, String name, String taxNo, String status, long version,
                          LocalDateTime createdAt, LocalDateTime updatedAt, Set<String> allowedActions) {
}
