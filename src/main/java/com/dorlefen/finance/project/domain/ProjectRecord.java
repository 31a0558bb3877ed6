/*
 * Mutable bean for one project as a whole: its identity, its links to a company, customer and
 * owner with their public ids and names, its dates, currency and status strings, its money figures
 * and a set of per-topic counts. It does no work of its own. Every member is a field with a plain
 * getter and setter, so code fills it through setters and reads it through getters. Nullable links
 * use boxed Long and money uses BigDecimal. Counts are primitive int and read as 0 when never set.
 */
package com.dorlefen.finance.project.domain;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * One md_project row with its company, customer and owner, its money figures and the counts the
 * project views show.
 */
public class ProjectRecord {
    /**
     * Internal numeric key; publicId is the separate string identifier held next to it.
     */
    private long id;
    private String publicId;
    /**
     * Boxed Long, so a project with no company holds null here rather than 0. The same holds for
     * customerId and ownerUserId.
     */
    private Long companyId;
    /**
     * Held next to the numeric company id, so when companyId changes these two describe a
     * different company too; the bean does not keep them in step.
     */
    private String companyPublicId;
    private String companyName;
    private String businessNo;
    private String name;
    private String description;
    private Long customerId;
    private String customerPublicId;
    private String customerName;
    private Long ownerUserId;
    private String ownerPublicId;
    private String ownerName;
    /**
     * Dates with no time of day or zone; either may be null, and no order between them is checked
     * here.
     */
    private LocalDate startDate;
    private LocalDate endDate;
    /**
     * A plain string with no check of its value in this class.
     */
    private String currency;
    /**
     * Stage, finance status, archive status and status are four independent strings; nothing here
     * ties one to another.
     */
    private String stage;
    private String financeStatus;
    private String archiveStatus;
    private String status;
    /**
     * Row version, carried through unchanged by this bean.
     */
    private long version;
    /**
     * Primitive user ids, so an unset creator or updater reads as 0, not null.
     */
    private long createdBy;
    private long updatedBy;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    /**
     * Money figures as BigDecimal, which keeps exact decimal amounts. Each starts null, so code
     * that adds or compares them must handle a missing figure.
     */
    private BigDecimal contractAmount;
    private BigDecimal confirmedReceipt;
    private BigDecimal paidAmount;
    private BigDecimal availableBalance;
    /**
     * Per-topic counts start at 0, so a project with nothing recorded and one whose counts were
     * never set look the same.
     */
    private int pendingTaskCount;
    private int sourceFormCount;
    private int contractCount;
    private int receiptCount;
    private int invoiceCount;
    private int paymentCount;
    private int progressCount;
    private int peopleCount;
    private int accountingCount;
    private int voucherCount;
    private int fileCount;
    private int activeRiskCount;
    /**
     * An int like the counts; its scale is decided wherever it is set, not here.
     */
    private int documentCompleteness;
    /**
     * Accessors only get and set; none of them validates, copies or derives a value.
     */
    public long getId() { return id; } public void setId(long v) { this.id = v; }
    public String getPublicId() { return publicId; } public void setPublicId(String v) { this.publicId = v; }
    public Long getCompanyId() { return companyId; } public void setCompanyId(Long v) { this.companyId = v; }
    public String getCompanyPublicId() { return companyPublicId; } public void setCompanyPublicId(String v) { this.companyPublicId = v; }
    public String getCompanyName() { return companyName; } public void setCompanyName(String v) { this.companyName = v; }
    public String getBusinessNo() { return businessNo; } public void setBusinessNo(String v) { this.businessNo = v; }
    public String getName() { return name; } public void setName(String v) { this.name = v; }
    public String getDescription() { return description; } public void setDescription(String v) { this.description = v; }
    public Long getCustomerId() { return customerId; } public void setCustomerId(Long v) { this.customerId = v; }
    public String getCustomerPublicId() { return customerPublicId; } public void setCustomerPublicId(String v) { this.customerPublicId = v; }
    public String getCustomerName() { return customerName; } public void setCustomerName(String v) { this.customerName = v; }
    public Long getOwnerUserId() { return ownerUserId; } public void setOwnerUserId(Long v) { this.ownerUserId = v; }
    public String getOwnerPublicId() { return ownerPublicId; } public void setOwnerPublicId(String v) { this.ownerPublicId = v; }
    public String getOwnerName() { return ownerName; } public void setOwnerName(String v) { this.ownerName = v; }
    public LocalDate getStartDate() { return startDate; } public void setStartDate(LocalDate v) { this.startDate = v; }
    public LocalDate getEndDate() { return endDate; } public void setEndDate(LocalDate v) { this.endDate = v; }
    public String getCurrency() { return currency; } public void setCurrency(String v) { this.currency = v; }
    public String getStage() { return stage; } public void setStage(String v) { this.stage = v; }
    public String getFinanceStatus() { return financeStatus; } public void setFinanceStatus(String v) { this.financeStatus = v; }
    public String getArchiveStatus() { return archiveStatus; } public void setArchiveStatus(String v) { this.archiveStatus = v; }
    public String getStatus() { return status; } public void setStatus(String v) { this.status = v; }
    public long getVersion() { return version; } public void setVersion(long v) { this.version = v; }
    public long getCreatedBy() { return createdBy; } public void setCreatedBy(long v) { this.createdBy = v; }
    public long getUpdatedBy() { return updatedBy; } public void setUpdatedBy(long v) { this.updatedBy = v; }
    public LocalDateTime getCreatedAt() { return createdAt; } public void setCreatedAt(LocalDateTime v) { this.createdAt = v; }
    public LocalDateTime getUpdatedAt() { return updatedAt; } public void setUpdatedAt(LocalDateTime v) { this.updatedAt = v; }
    public BigDecimal getContractAmount() { return contractAmount; } public void setContractAmount(BigDecimal v) { this.contractAmount = v; }
    public BigDecimal getConfirmedReceipt() { return confirmedReceipt; } public void setConfirmedReceipt(BigDecimal v) { this.confirmedReceipt = v; }
    public BigDecimal getPaidAmount() { return paidAmount; } public void setPaidAmount(BigDecimal v) { this.paidAmount = v; }
    public BigDecimal getAvailableBalance() { return availableBalance; } public void setAvailableBalance(BigDecimal v) { this.availableBalance = v; }
    public int getPendingTaskCount() { return pendingTaskCount; } public void setPendingTaskCount(int v) { this.pendingTaskCount = v; }
    public int getSourceFormCount() { return sourceFormCount; } public void setSourceFormCount(int v) { this.sourceFormCount = v; }
    public int getContractCount() { return contractCount; } public void setContractCount(int v) { this.contractCount = v; }
    public int getReceiptCount() { return receiptCount; } public void setReceiptCount(int v) { this.receiptCount = v; }
    public int getInvoiceCount() { return invoiceCount; } public void setInvoiceCount(int v) { this.invoiceCount = v; }
    public int getPaymentCount() { return paymentCount; } public void setPaymentCount(int v) { this.paymentCount = v; }
    public int getProgressCount() { return progressCount; } public void setProgressCount(int v) { this.progressCount = v; }
    public int getPeopleCount() { return peopleCount; } public void setPeopleCount(int v) { this.peopleCount = v; }
    public int getAccountingCount() { return accountingCount; } public void setAccountingCount(int v) { this.accountingCount = v; }
    public int getVoucherCount() { return voucherCount; } public void setVoucherCount(int v) { this.voucherCount = v; }
    public int getFileCount() { return fileCount; } public void setFileCount(int v) { this.fileCount = v; }
    public int getActiveRiskCount() { return activeRiskCount; } public void setActiveRiskCount(int v) { this.activeRiskCount = v; }
    public int getDocumentCompleteness() { return documentCompleteness; } public void setDocumentCompleteness(int v) { this.documentCompleteness = v; }
}
