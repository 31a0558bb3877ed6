/*
 * Mutable bean for one risk flag on a project, holding what the flag says, when it applies,
 * whether it blocks, its state, and who created and resolved it. It has only fields with plain
 * getters and setters, so it checks no rule between its dates or its resolution fields.
 */
package com.dorlefen.finance.project.domain;

import java.time.LocalDateTime;

/**
 * One project_risk_flag row with the names of its creator and resolver; status EXPIRED is worked
 * out by the select.
 */
public class ProjectRiskFlagRecord {
    private long id;
    private String publicId;
    /**
     * Numeric key of the owning project, not its public id.
     */
    private long projectId;
    private String riskType;
    private String reason;
    /**
     * The window in which the flag applies. The bean does not check that the start comes before
     * the end, and either may be null.
     */
    private LocalDateTime effectiveFrom;
    private LocalDateTime effectiveUntil;
    /**
     * Primitive boolean, so it reads false unless set.
     */
    private boolean blocking;
    private String status;
    private long version;
    private String resolvedReason;
    /**
     * Boxed, so it can be null, unlike the primitive createdBy. resolvedByName and resolvedAt are
     * the matching name and time.
     */
    private Long resolvedBy;
    private String resolvedByName;
    private LocalDateTime resolvedAt;
    /**
     * Primitive, so a missing creator reads as 0; createdByName is held separately and is not
     * derived from it.
     */
    private long createdBy;
    private String createdByName;
    private long updatedBy;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    public long getId() { return id; } public void setId(long v) { this.id = v; }
    public String getPublicId() { return publicId; } public void setPublicId(String v) { this.publicId = v; }
    public long getProjectId() { return projectId; } public void setProjectId(long v) { this.projectId = v; }
    public String getRiskType() { return riskType; } public void setRiskType(String v) { this.riskType = v; }
    public String getReason() { return reason; } public void setReason(String v) { this.reason = v; }
    public LocalDateTime getEffectiveFrom() { return effectiveFrom; } public void setEffectiveFrom(LocalDateTime v) { this.effectiveFrom = v; }
    public LocalDateTime getEffectiveUntil() { return effectiveUntil; } public void setEffectiveUntil(LocalDateTime v) { this.effectiveUntil = v; }
    public boolean isBlocking() { return blocking; } public void setBlocking(boolean v) { this.blocking = v; }
    public String getStatus() { return status; } public void setStatus(String v) { this.status = v; }
    public long getVersion() { return version; } public void setVersion(long v) { this.version = v; }
    public String getResolvedReason() { return resolvedReason; } public void setResolvedReason(String v) { this.resolvedReason = v; }
    public Long getResolvedBy() { return resolvedBy; } public void setResolvedBy(Long v) { this.resolvedBy = v; }
    public String getResolvedByName() { return resolvedByName; } public void setResolvedByName(String v) { this.resolvedByName = v; }
    public LocalDateTime getResolvedAt() { return resolvedAt; } public void setResolvedAt(LocalDateTime v) { this.resolvedAt = v; }
    public long getCreatedBy() { return createdBy; } public void setCreatedBy(long v) { this.createdBy = v; }
    public String getCreatedByName() { return createdByName; } public void setCreatedByName(String v) { this.createdByName = v; }
    public long getUpdatedBy() { return updatedBy; } public void setUpdatedBy(long v) { this.updatedBy = v; }
    public LocalDateTime getCreatedAt() { return createdAt; } public void setCreatedAt(LocalDateTime v) { this.createdAt = v; }
    public LocalDateTime getUpdatedAt() { return updatedAt; } public void setUpdatedAt(LocalDateTime v) { this.updatedAt = v; }
}
