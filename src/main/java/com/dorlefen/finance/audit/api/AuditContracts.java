/*
 * Defines the request body types for the audit API. The one record holds the optional filters for
 * a log export, with length limits and a sort pattern that bean validation checks when the body is
 * marked @Valid.
 */
package com.dorlefen.finance.audit.api;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.time.Instant;

public final class AuditContracts {
    private AuditContracts() {
    }

    /**
     * Any field may be null; the service treats null and blank alike and fills in defaults for the
     * sort and the time window.
     */
    public record AuditExportRequest(
            Instant occurredFrom,
            Instant occurredTo,
            @Size(max = 26) String actorId,
            @Size(max = 40) String identityCode,
            @Size(max = 80) String objectType,
            @Size(max = 26) String objectId,
            @Size(max = 100) String action,
            @Size(max = 26) String requestId,
            @Size(max = 40) String result,
            @Size(max = 100) String keyword,
            @Schema(allowableValues = {"occurredAt,asc", "occurredAt,desc", "eventSequence,asc", "eventSequence,desc"})
            @Pattern(regexp = "(occurredAt|eventSequence),(asc|desc)") String sort
    ) {
    }
}
