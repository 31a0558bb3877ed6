/*
 * Read model for a bank account sent to clients. It exposes only a masked account number, together
 * with a set of allowed action names.
 */
package com.dorlefen.finance.masterdata.api;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Set;

public record BankAccountView(String publicId, String ownerType, MasterDataReferenceView owner, String accountCategory,
                              String accountName, String bankName, String maskedAccountNo, int versionNo,
                              LocalDate validFrom, LocalDate validTo, String status, long version,
                              LocalDateTime createdAt, LocalDateTime updatedAt, Set<String> allowedActions) {
}
