/*
 * MyBatis mapper that writes approved source documents into the master-data tables and runs the
 * lookups that check those writes against existing data. The find…BySourceDocument queries return
 * the row already created from a source document, so a caller can see whether that document has
 * been projected before it inserts. Bank-account version numbers come from the next…Version
 * queries and are then passed into the inserts. Counterparties and bank accounts are written in
 * REVIEWING status, while contracts go straight to ACTIVE with their review fields filled.
 */
package com.dorlefen.finance.source.infrastructure;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface ApprovedSourceProjectionMapper {
    /**
     * Maps id, public_id and source_version_id onto ProjectionIdentity by column order; MyBatis
     * returns null when no row matches and throws if more than one does.
     */
    @Select("""
            SELECT id, public_id, source_version_id
            FROM md_counterparty
            WHERE source_document_id = #{sourceDocumentId}
            """)
    ProjectionIdentity findCounterpartyBySourceDocument(long sourceDocumentId);

    /**
     * Type is fixed to SUPPLIER and status to REVIEWING; reviewerId fills both updated_by and
     * submitted_by, the taxNo argument lands in normalized_tax_no, and submitted_at is the
     * database's UTC time to the millisecond. Returns the inserted row count.
     */
    @Insert("""
            INSERT INTO md_counterparty (
                public_id, business_no, counterparty_type, name, normalized_tax_no,
                contact_name, contact_phone, status, created_by, updated_by,
                submitted_by, submitted_at, source_document_id, source_version_id
            ) VALUES (
                #{publicId}, #{businessNo}, 'SUPPLIER', #{name}, #{taxNo},
                #{contactName}, #{contactPhone}, 'REVIEWING', #{createdBy}, #{reviewerId},
                #{reviewerId}, UTC_TIMESTAMP(3), #{sourceDocumentId}, #{sourceVersionId}
            )
            """)
    int insertProjectedCounterparty(@Param("publicId") String publicId,
                                    @Param("businessNo") String businessNo,
                                    @Param("name") String name,
                                    @Param("taxNo") String taxNo,
                                    @Param("contactName") String contactName,
                                    @Param("contactPhone") String contactPhone,
                                    @Param("createdBy") long createdBy,
                                    @Param("reviewerId") long reviewerId,
                                    @Param("sourceDocumentId") long sourceDocumentId,
                                    @Param("sourceVersionId") long sourceVersionId);

    /**
     * Next version within one counterparty, from MAX plus one: no rows gives COALESCE(NULL, 0) + 1
     * = 1, and versions 1 and 2 give 3. It is a separate read, so its result must be passed to
     * insertProjectedBankAccount.
     */
    @Select("""
            SELECT COALESCE(MAX(version_no), 0) + 1
            FROM md_bank_account_version
            WHERE counterparty_id = #{counterpartyId}
            """)
    int nextCounterpartyBankAccountVersion(long counterpartyId);

    /**
     * Owner is fixed to COUNTERPARTY, so company_id stays unset; the account number is stored only
     * as ciphertext, hash and masked form, and the source row number ties the version to one row
     * of the document.
     */
    @Insert("""
            INSERT INTO md_bank_account_version (
                public_id, owner_type, counterparty_id, account_category, account_name, bank_name,
                account_no_ciphertext, account_no_hash, masked_account_no, version_no,
                valid_from, valid_to, status, created_by, updated_by, submitted_by, submitted_at,
                source_document_id, source_version_id, source_row_no
            ) VALUES (
                #{publicId}, 'COUNTERPARTY', #{counterpartyId}, #{accountCategory}, #{accountName}, #{bankName},
                #{ciphertext}, #{accountHash}, #{maskedAccountNo}, #{versionNo},
                #{validFrom}, #{validTo}, 'REVIEWING', #{createdBy}, #{reviewerId}, #{reviewerId}, UTC_TIMESTAMP(3),
                #{sourceDocumentId}, #{sourceVersionId}, #{sourceRowNo}
            )
            """)
    int insertProjectedBankAccount(@Param("publicId") String publicId,
                                   @Param("counterpartyId") long counterpartyId,
                                   @Param("accountCategory") String accountCategory,
                                   @Param("accountName") String accountName,
                                   @Param("bankName") String bankName,
                                   @Param("ciphertext") byte[] ciphertext,
                                   @Param("accountHash") String accountHash,
                                   @Param("maskedAccountNo") String maskedAccountNo,
                                   @Param("versionNo") int versionNo,
                                   @Param("validFrom") LocalDateTime validFrom,
                                   @Param("validTo") LocalDateTime validTo,
                                   @Param("createdBy") long createdBy,
                                   @Param("reviewerId") long reviewerId,
                                   @Param("sourceDocumentId") long sourceDocumentId,
                                   @Param("sourceVersionId") long sourceVersionId,
                                   @Param("sourceRowNo") int sourceRowNo);

    /**
     * One document can yield several account rows; ordering by source_row_no with LIMIT 1 returns
     * the lowest row, e.g. row 1 when rows 1 and 3 exist.
     */
    @Select("""
            SELECT id, public_id, source_version_id
            FROM md_bank_account_version
            WHERE source_document_id = #{sourceDocumentId}
            ORDER BY source_row_no
            LIMIT 1
            """)
    ProjectionIdentity findBankAccountBySourceDocument(long sourceDocumentId);

    /**
     * Same MAX-plus-one numbering as the counterparty query, but counted only among rows with this
     * company_id.
     */
    @Select("""
            SELECT COALESCE(MAX(version_no), 0) + 1
            FROM md_bank_account_version
            WHERE company_id = #{companyId}
            """)
    int nextCompanyBankAccountVersion(long companyId);

    /**
     * Matches on the account-number hash rather than the ciphertext, and any status other than
     * DISABLED counts, so REVIEWING rows do too; 0 means the company has no such account yet.
     */
    @Select("""
            SELECT COUNT(*)
            FROM md_bank_account_version
            WHERE company_id = #{companyId}
              AND account_no_hash = #{accountHash}
              AND status <> 'DISABLED'
            """)
    long countActiveCompanyBankAccount(@Param("companyId") long companyId,
                                       @Param("accountHash") String accountHash);

    /**
     * Owner is fixed to COMPANY and source_row_no to 1; valid_to is not written at all, unlike the
     * counterparty insert.
     */
    @Insert("""
            INSERT INTO md_bank_account_version (
                public_id, owner_type, company_id, account_category, account_name, bank_name,
                account_no_ciphertext, account_no_hash, masked_account_no, version_no,
                valid_from, status, created_by, updated_by, submitted_by, submitted_at,
                source_document_id, source_version_id, source_row_no
            ) VALUES (
                #{publicId}, 'COMPANY', #{companyId}, #{accountCategory}, #{accountName}, #{bankName},
                #{ciphertext}, #{accountHash}, #{maskedAccountNo}, #{versionNo},
                #{validFrom}, 'REVIEWING', #{createdBy}, #{reviewerId}, #{reviewerId}, UTC_TIMESTAMP(3),
                #{sourceDocumentId}, #{sourceVersionId}, 1
            )
            """)
    int insertProjectedCompanyBankAccount(@Param("publicId") String publicId,
                                          @Param("companyId") long companyId,
                                          @Param("accountCategory") String accountCategory,
                                          @Param("accountName") String accountName,
                                          @Param("bankName") String bankName,
                                          @Param("ciphertext") byte[] ciphertext,
                                          @Param("accountHash") String accountHash,
                                          @Param("maskedAccountNo") String maskedAccountNo,
                                          @Param("versionNo") int versionNo,
                                          @Param("validFrom") LocalDateTime validFrom,
                                          @Param("createdBy") long createdBy,
                                          @Param("reviewerId") long reviewerId,
                                          @Param("sourceDocumentId") long sourceDocumentId,
                                          @Param("sourceVersionId") long sourceVersionId);

    /**
     * Finds a counterparty by public id only if it can act as a supplier (SUPPLIER or BOTH) and is
     * ACTIVE; null when any condition fails.
     */
    @Select("""
            SELECT id, public_id, name
            FROM md_counterparty
            WHERE public_id = #{publicId}
              AND counterparty_type IN ('SUPPLIER', 'BOTH')
              AND status = 'ACTIVE'
            """)
    SupplierIdentity findActiveSupplier(String publicId);

    /**
     * Keeps only ACTIVE versions valid now in UTC, with both bounds inclusive and a null valid_to
     * meaning open-ended; if versions 1 and 2 both qualify, version 2 is returned.
     */
    @Select("""
            SELECT id, public_id, account_name, bank_name
            FROM md_bank_account_version
            WHERE counterparty_id = #{counterpartyId}
              AND account_no_hash = #{accountHash}
              AND status = 'ACTIVE'
              AND valid_from <= UTC_TIMESTAMP(3)
              AND (valid_to IS NULL OR valid_to >= UTC_TIMESTAMP(3))
            ORDER BY version_no DESC
            LIMIT 1
            """)
    SupplierAccountIdentity findActiveSupplierAccount(@Param("counterpartyId") long counterpartyId,
                                                      @Param("accountHash") String accountHash);

    /**
     * COUNT(*) > 0 turns the match into a boolean, so a missing id and an inactive company both
     * give false.
     */
    @Select("SELECT COUNT(*) > 0 FROM md_company WHERE id = #{companyId} AND status = 'ACTIVE'")
    boolean isActiveCompany(long companyId);

    /**
     * The project must belong to the given company, so an active project of another company gives
     * false.
     */
    @Select("""
            SELECT COUNT(*) > 0
            FROM md_project
            WHERE id = #{projectId} AND company_id = #{companyId} AND status = 'ACTIVE'
            """)
    boolean isActiveProject(@Param("projectId") long projectId,
                            @Param("companyId") long companyId);

    @Select("""
            SELECT id, public_id, source_version_id
            FROM md_contract
            WHERE source_document_id = #{sourceDocumentId}
            """)
    ProjectionIdentity findContractBySourceDocument(long sourceDocumentId);

    /**
     * Unlike the other inserts the contract is ACTIVE at once, with approved_change_amount 0;
     * createdBy also fills submitted_by, reviewerId fills updated_by and reviewed_by, and both
     * timestamps come from UTC_TIMESTAMP(3).
     */
    @Insert("""
            INSERT INTO md_contract (
                public_id, company_id, project_id, counterparty_id, business_no, name,
                original_amount, approved_change_amount, currency, status,
                created_by, updated_by, submitted_by, submitted_at, reviewed_by, reviewed_at,
                review_opinion, source_document_id, source_version_id
            ) VALUES (
                #{publicId}, #{companyId}, #{projectId}, #{counterpartyId}, #{businessNo}, #{name},
                #{originalAmount}, 0, #{currency}, 'ACTIVE',
                #{createdBy}, #{reviewerId}, #{createdBy}, UTC_TIMESTAMP(3), #{reviewerId}, UTC_TIMESTAMP(3),
                #{opinion}, #{sourceDocumentId}, #{sourceVersionId}
            )
            """)
    int insertProjectedContract(@Param("publicId") String publicId,
                                @Param("companyId") long companyId,
                                @Param("projectId") long projectId,
                                @Param("counterpartyId") long counterpartyId,
                                @Param("businessNo") String businessNo,
                                @Param("name") String name,
                                @Param("originalAmount") BigDecimal originalAmount,
                                @Param("currency") String currency,
                                @Param("createdBy") long createdBy,
                                @Param("reviewerId") long reviewerId,
                                @Param("opinion") String opinion,
                                @Param("sourceDocumentId") long sourceDocumentId,
                                @Param("sourceVersionId") long sourceVersionId);

    /**
     * Identity of a projected row, with the source version it was created from.
     */
    record ProjectionIdentity(long id, String publicId, long sourceVersionId) {
    }

    /**
     * Identity and display name of an active supplier.
     */
    record SupplierIdentity(long id, String publicId, String name) {
    }

    /**
     * Identity of a supplier's current bank-account version, with the name and bank stored on it.
     */
    record SupplierAccountIdentity(long id, String publicId, String accountName, String bankName) {
    }
}
