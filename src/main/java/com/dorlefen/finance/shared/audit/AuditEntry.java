/*
 * Immutable value for one audit_log row: who acted, in which scope, on what object, with what
 * result, plus the request's origin.
 */
package com.dorlefen.finance.shared.audit;

public record AuditEntry(
    String publicId,
    String requestId,
    String userPublicId,
    String username,
    String activeRole,
    String companyPublicId,
    String projectPublicId,
    String actionCode,
    String objectType,
    String objectPublicId,
    String resultCode,
    String reason,
    String beforeJson,
    String afterJson,
    String ipAddress,
    String userAgent) {}
