/*
 * A mutable holder for one file_object row, with a getter and a setter for each field.
 * FileApplicationService fills a new one in its record() method before it is saved, and on a
 * rescan it changes scanDetail, scannedAt, scanStatus and promotionStorageKey on the locked row
 * before passing it to the mapper updates.
 */
package com.dorlefen.finance.shared.file;

import java.time.LocalDateTime;

/**
 * One file_object row. uploadedBy is the uploader's public id; scanStatus is AVAILABLE,
 * QUARANTINED or REJECTED; storageKey is relative to finance.storage.root.
 */
public class FileObjectRecord {
    /**
     * The database key; record() leaves it unset, and the service looks rows up by publicId.
     */
    private Long id;
    private String publicId;
    private String originalName;
    private String storageKey;
    /**
     * Set only when a rescan finds a quarantined file clean, to available/ plus the public id,
     * before preparePromotion runs.
     */
    private String promotionStorageKey;
    private String mediaType;
    private String extension;
    /**
     * A primitive, so an unset size reads as 0 rather than null.
     */
    private long sizeBytes;
    /**
     * Lower-case hex of the content's SHA-256, 64 characters when set by FileApplicationService.
     */
    private String sha256;
    private String scanStatus;
    private String scanDetail;
    /**
     * A UTC time, filled in even for files the program stored without scanning.
     */
    private LocalDateTime scannedAt;
    private String uploadedBy;
    /**
     * Never set by FileApplicationService; it is only what a read of the row brings back.
     */
    private LocalDateTime createdAt;
    public Long getId() { return id; } public void setId(Long v) { this.id = v; }
    public String getPublicId() { return publicId; } public void setPublicId(String v) { this.publicId = v; }
    public String getOriginalName() { return originalName; } public void setOriginalName(String v) { this.originalName = v; }
    public String getStorageKey() { return storageKey; } public void setStorageKey(String v) { this.storageKey = v; }
    public String getPromotionStorageKey() { return promotionStorageKey; } public void setPromotionStorageKey(String v) { this.promotionStorageKey = v; }
    public String getMediaType() { return mediaType; } public void setMediaType(String v) { this.mediaType = v; }
    public String getExtension() { return extension; } public void setExtension(String v) { this.extension = v; }
    public long getSizeBytes() { return sizeBytes; } public void setSizeBytes(long v) { this.sizeBytes = v; }
    public String getSha256() { return sha256; } public void setSha256(String v) { this.sha256 = v; }
    public String getScanStatus() { return scanStatus; } public void setScanStatus(String v) { this.scanStatus = v; }
    public String getScanDetail() { return scanDetail; } public void setScanDetail(String v) { this.scanDetail = v; }
    public LocalDateTime getScannedAt() { return scannedAt; } public void setScannedAt(LocalDateTime v) { this.scannedAt = v; }
    public String getUploadedBy() { return uploadedBy; } public void setUploadedBy(String v) { this.uploadedBy = v; }
    public LocalDateTime getCreatedAt() { return createdAt; } public void setCreatedAt(LocalDateTime v) { this.createdAt = v; }
}
