/*
 * Holds one bank account version with its owner's public id and name as a mutable bean of getter
 * and setter pairs, with no logic. The owner is given by companyId and counterpartyId, both boxed
 * so one can be null, next to a free ownerType string that nothing here ties to either id. The
 * account number appears only in three derived forms: ciphertext, hash and masked text. These have
 * the same types as the three parts of BankAccountProtector.ProtectedAccount.
 */
package com.dorlefen.finance.masterdata.domain;

import java.time.LocalDateTime;

/**
 * One md_bank_account_version row with the public id and name of its owner. companyId is null for a
 * counterparty owner and counterpartyId for a company owner.
 */
public class BankAccountRecord {
    private long id;
    private String publicId;
    private String ownerType;
    private Long companyId;
    private Long counterpartyId;
    private String accountCategory;
    private String accountName;
    private String bankName;
    /**
     * The setter keeps the array reference and the getter returns it, so changing that array later
     * changes this record.
     */
    private byte[] accountNoCiphertext;
    /**
     * When it comes from BankAccountProtector this is a hex keyed hash that equal normalized
     * numbers share, so a lookup can match on it without decrypting.
     */
    private String accountNoHash;
    /**
     * A masked value from BankAccountProtector.protect is four asterisks and the last four
     * characters, so 622202123456 becomes ****3456.
     */
    private String maskedAccountNo;
    /**
     * versionNo and version are separate counters; this bean neither increments nor compares
     * either.
     */
    private int versionNo;
    private LocalDateTime validFrom;
    /**
     * validTo is an object and may be null; nothing here keeps it after validFrom.
     */
    private LocalDateTime validTo;
    private String status;
    private long version;
    private long createdBy;
    private long updatedBy;
    /**
     * submittedBy and reviewedBy are boxed and may be null, unlike createdBy and updatedBy, which
     * read 0 when unset.
     */
    private Long submittedBy;
    private LocalDateTime submittedAt;
    private Long reviewedBy;
    private LocalDateTime reviewedAt;
    /**
     * The review fields are set one by one; nothing keeps reviewer, time and opinion consistent.
     */
    private String reviewOpinion;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    /**
     * The joined owner fields are independent of companyId and counterpartyId; setting them
     * changes no id.
     */
    private String companyPublicId;
    private String companyName;
    private String counterpartyPublicId;
    private String counterpartyName;
    public long getId() { return id; } public void setId(long v) { this.id = v; }
    public String getPublicId() { return publicId; } public void setPublicId(String v) { this.publicId = v; }
    public String getOwnerType() { return ownerType; } public void setOwnerType(String v) { this.ownerType = v; }
    public Long getCompanyId() { return companyId; } public void setCompanyId(Long v) { this.companyId = v; }
    public Long getCounterpartyId() { return counterpartyId; } public void setCounterpartyId(Long v) { this.counterpartyId = v; }
    public String getAccountCategory() { return accountCategory; } public void setAccountCategory(String v) { this.accountCategory = v; }
    public String getAccountName() { return accountName; } public void setAccountName(String v) { this.accountName = v; }
    public String getBankName() { return bankName; } public void setBankName(String v) { this.bankName = v; }
    public byte[] getAccountNoCiphertext() { return accountNoCiphertext; } public void setAccountNoCiphertext(byte[] v) { this.accountNoCiphertext = v; }
    public String getAccountNoHash() { return accountNoHash; } public void setAccountNoHash(String v) { this.accountNoHash = v; }
    public String getMaskedAccountNo() { return maskedAccountNo; } public void setMaskedAccountNo(String v) { this.maskedAccountNo = v; }
    public int getVersionNo() { return versionNo; } public void setVersionNo(int v) { this.versionNo = v; }
    public LocalDateTime getValidFrom() { return validFrom; } public void setValidFrom(LocalDateTime v) { this.validFrom = v; }
    public LocalDateTime getValidTo() { return validTo; } public void setValidTo(LocalDateTime v) { this.validTo = v; }
    public String getStatus() { return status; } public void setStatus(String v) { this.status = v; }
    public long getVersion() { return version; } public void setVersion(long v) { this.version = v; }
    public long getCreatedBy() { return createdBy; } public void setCreatedBy(long v) { this.createdBy = v; }
    public long getUpdatedBy() { return updatedBy; } public void setUpdatedBy(long v) { this.updatedBy = v; }
    public Long getSubmittedBy() { return submittedBy; } public void setSubmittedBy(Long v) { this.submittedBy = v; }
    public LocalDateTime getSubmittedAt() { return submittedAt; } public void setSubmittedAt(LocalDateTime v) { this.submittedAt = v; }
    public Long getReviewedBy() { return reviewedBy; } public void setReviewedBy(Long v) { this.reviewedBy = v; }
    public LocalDateTime getReviewedAt() { return reviewedAt; } public void setReviewedAt(LocalDateTime v) { this.reviewedAt = v; }
    public String getReviewOpinion() { return reviewOpinion; } public void setReviewOpinion(String v) { this.reviewOpinion = v; }
    public LocalDateTime getCreatedAt() { return createdAt; } public void setCreatedAt(LocalDateTime v) { this.createdAt = v; }
    public LocalDateTime getUpdatedAt() { return updatedAt; } public void setUpdatedAt(LocalDateTime v) { this.updatedAt = v; }
    public String getCompanyPublicId() { return companyPublicId; } public void setCompanyPublicId(String v) { this.companyPublicId = v; }
    public String getCompanyName() { return companyName; } public void setCompanyName(String v) { this.companyName = v; }
    public String getCounterpartyPublicId() { return counterpartyPublicId; } public void setCounterpartyPublicId(String v) { this.counterpartyPublicId = v; }
    public String getCounterpartyName() { return counterpartyName; } public void setCounterpartyName(String v) { this.counterpartyName = v; }
}
