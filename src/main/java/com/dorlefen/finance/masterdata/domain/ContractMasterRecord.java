/*
 * Holds one contract as a mutable bean of getter and setter pairs with no logic. It carries the
 * contract's amounts and currency, its links to a company, a project and a counterparty, and
 * status, version and audit fields. Each link appears twice, as a primitive long id and as a
 * joined public id and name pair, and the bean keeps no tie between the two. Amounts are
 * BigDecimal and kept exactly as supplied, with no rounding or scale set here.
 */
package com.dorlefen.finance.masterdata.domain;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * One md_contract row with the public ids and names of its company, project and counterparty.
 */
public class ContractMasterRecord {
    private long id;
    private String publicId;
    /**
     * The three link ids are primitive longs, so a contract bean cannot hold a missing link: an
     * unset id reads 0, not null.
     */
    private long companyId;
    private long projectId;
    private long counterpartyId;
    private String businessNo;
    private String name;
    /**
     * The three amounts are separate values. Nothing here sums originalAmount and
     * approvedChangeAmount or compares the result with settlementAmount, so any total is left to
     * callers. Compare them with compareTo, since BigDecimal equals treats 100.0 and 100.00 as
     * different.
     */
    private BigDecimal originalAmount;
    private BigDecimal approvedChangeAmount;
    private BigDecimal settlementAmount;
    /**
     * One free currency string for all three amounts, not checked against any code list here.
     */
    private String currency;
    private String status;
    private long version;
    private long createdBy;
    private long updatedBy;
    /**
     * submittedBy and reviewedBy are boxed and may be null, while createdBy and updatedBy read 0
     * when unset.
     */
    private Long submittedBy;
    private LocalDateTime submittedAt;
    private Long reviewedBy;
    private LocalDateTime reviewedAt;
    /**
     * Review opinion, reviewer and time are set one by one, and nothing here keeps them consistent
     * with status.
     */
    private String reviewOpinion;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    /**
     * Setting these joined fields changes none of the ids above.
     */
    private String companyPublicId;
    private String companyName;
    private String projectPublicId;
    private String projectName;
    private String counterpartyPublicId;
    private String counterpartyName;
    public long getId() { return id; } public void setId(long v) { this.id = v; }
    public String getPublicId() { return publicId; } public void setPublicId(String v) { this.publicId = v; }
    public long getCompanyId() { return companyId; } public void setCompanyId(long v) { this.companyId = v; }
    public long getProjectId() { return projectId; } public void setProjectId(long v) { this.projectId = v; }
    public long getCounterpartyId() { return counterpartyId; } public void setCounterpartyId(long v) { this.counterpartyId = v; }
    public String getBusinessNo() { return businessNo; } public void setBusinessNo(String v) { this.businessNo = v; }
    public String getName() { return name; } public void setName(String v) { this.name = v; }
    public BigDecimal getOriginalAmount() { return originalAmount; } public void setOriginalAmount(BigDecimal v) { this.originalAmount = v; }
    public BigDecimal getApprovedChangeAmount() { return approvedChangeAmount; } public void setApprovedChangeAmount(BigDecimal v) { this.approvedChangeAmount = v; }
    public BigDecimal getSettlementAmount() { return settlementAmount; } public void setSettlementAmount(BigDecimal v) { this.settlementAmount = v; }
    public String getCurrency() { return currency; } public void setCurrency(String v) { this.currency = v; }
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
    public String getProjectPublicId() { return projectPublicId; } public void setProjectPublicId(String v) { this.projectPublicId = v; }
    public String getProjectName() { return projectName; } public void setProjectName(String v) { this.projectName = v; }
    public String getCounterpartyPublicId() { return counterpartyPublicId; } public void setCounterpartyPublicId(String v) { this.counterpartyPublicId = v; }
    public String getCounterpartyName() { return counterpartyName; } public void setCounterpartyName(String v) { this.counterpartyName = v; }
}
