/*
 * Read model for a dictionary entry that names its resource and gives the parent as a reference,
 * with optional account type, auxiliary flag and rate.
 */
package com.dorlefen.finance.masterdata.api;

import java.time.LocalDateTime;
import java.util.Set;

public record DictionaryView(String publicId, String resource, String code, String name,
                             MasterDataReferenceView parent, String accountType, Boolean auxiliaryRequired, String rate,
                             String status, long version,
                             LocalDateTime createdAt, LocalDateTime updatedAt, Set<String> allowedActions) {
}
