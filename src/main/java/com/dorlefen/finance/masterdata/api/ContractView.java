/*
 * Read model for a contract. It gives the three linked records as references and keeps original,
 * approved change and settlement amounts as strings beside the currency.
 */
package com.dorlefen.finance.masterdata.api;

import java.time.LocalDateTime;
import java.util.Set;

public record ContractView(String publicId, MasterDataReferenceView company,
                           MasterDataReferenceView project, MasterDataReferenceView counterparty,
                           String businessNo, String name, String originalAmount, String approvedChangeAmount,
                           String settlementAmount, String currency,
                           String status, long version, LocalDateTime createdAt, LocalDateTime updatedAt,
                           Set<String> allowedActions) {
}
