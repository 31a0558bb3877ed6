/*
 * Holds a company as a mutable bean of getter and setter pairs with no logic, carrying its
 * identifiers and name, status, version and the creation, update, submission and review fields.
 * submittedBy and reviewedBy are boxed and may be null. The primitive id, version, createdBy and
 * updatedBy read 0 when never set.
 */
package com.dorlefen.finance.masterdata.domain;

import java.time.LocalDateTime;

/**
 * One md_company row.
 */
public class CompanyRecord {
    private long id;
    private String publicId;
    private String businessNo;
    private String name;
    /**
     * Stored as given; no normalizing happens in this class, so whoever fills it must supply the
     * normalized form.
     */
    private String normalizedTaxNo;
    /**
     * A free string; no allowed values are checked here.
     */
    private String status;
    private long version;
    private long createdBy;
    private long updatedBy;
    private Long submittedBy;
    private LocalDateTime submittedAt;
    private Long reviewedBy;
    private LocalDateTime reviewedAt;
    /**
     * reviewedBy, reviewedAt and reviewOpinion are set separately; nothing keeps them consistent
     * with each other or with status.
     */
    private String reviewOpinion;
    private LocalDateTime createdAt;
    /**
     * createdAt and updatedAt are zone-less LocalDateTime values; the bean does not set or compare
     * them.
     */
    private LocalDateTime updatedAt;
    public long getId() { return id; } public void setId(long v) { this.id = v; }
    public String getPublicId() { return publicId; } public void setPublicId(String v) { this.publicId = v; }
    public String getBusinessNo() { return businessNo; } public void setBusinessNo(String v) { this.businessNo = v; }
    public String getName() { return name; } public void setName(String v) { this.name = v; }
    public String getNormalizedTaxNo() { return normalizedTaxNo; } public void setNormalizedTaxNo(String v) { this.normalizedTaxNo = v; }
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
}
