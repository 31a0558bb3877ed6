/*
 * Read model for a counterparty, returning contact details, status, version, timestamps and
 * allowed action names.
 */
package com.dorlefen.finance.masterdata.api;

import java.time.LocalDateTime;
import java.util.Set;

public record CounterpartyView(String publicId, String businessNo, String type, String name, String taxNo,
                               String contactName, String contactPhone, String status, long version,
                               LocalDateTime createdAt, LocalDateTime updatedAt, Set<String> allowedActions) {
}
