/*
 * Holds a user account as a plain mutable bean, filled through setters and read through getters,
 * with no checks or derived values.
 */
package com.dorlefen.finance.iam.domain;

import java.time.LocalDateTime;

/**
 * One iam_user row as UserAccountMapper.findByUsername selects it. lockedUntil is UTC.
 */
public class UserAccount {
    private long id;
    private String publicId;
    private String username;
    private String displayName;
    private String departmentName;
    /**
     * Holds the stored hash only; nothing in this class hashes or compares passwords.
     */
    private String passwordHash;
    private boolean enabled;
    private boolean mustChangePassword;
    /**
     * Primitive fields such as this one, id, version and the two booleans read 0 or false when
     * never set, so an unmapped column cannot be told from a real zero.
     */
    private int failedLoginCount;
    /**
     * Null when unset; the type carries no offset, so it can only be compared with a current time
     * taken in UTC.
     */
    private LocalDateTime lockedUntil;
    private long version;
    public long getId() { return id; } public void setId(long v) { this.id = v; }
    public String getPublicId() { return publicId; } public void setPublicId(String v) { this.publicId = v; }
    public String getUsername() { return username; } public void setUsername(String v) { this.username = v; }
    public String getDisplayName() { return displayName; } public void setDisplayName(String v) { this.displayName = v; }
    public String getDepartmentName() { return departmentName; } public void setDepartmentName(String v) { this.departmentName = v; }
    public String getPasswordHash() { return passwordHash; } public void setPasswordHash(String v) { this.passwordHash = v; }
    public boolean isEnabled() { return enabled; } public void setEnabled(boolean v) { this.enabled = v; }
    public boolean isMustChangePassword() { return mustChangePassword; } public void setMustChangePassword(boolean v) { this.mustChangePassword = v; }
    public int getFailedLoginCount() { return failedLoginCount; } public void setFailedLoginCount(int v) { this.failedLoginCount = v; }
    public LocalDateTime getLockedUntil() { return lockedUntil; } public void setLockedUntil(LocalDateTime v) { this.lockedUntil = v; }
    public long getVersion() { return version; } public void setVersion(long v) { this.version = v; }
}
