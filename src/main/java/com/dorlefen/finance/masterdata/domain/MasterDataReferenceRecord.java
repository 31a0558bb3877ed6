/*
 * Immutable reference to a master-data record: ids, code, name, company, type.
 */
package com.dorlefen.finance.masterdata.domain;

public record MasterDataReferenceRecord(
        long id,
        String publicId,
        String code,
        String name,
        String companyPublicId,
        String type
) {
}
