/*
 * Request bodies for the admin governance endpoints, checked by Bean Validation when a controller
 * parameter is marked @Valid. One wide create record and one update record carry fields for every
 * resource kind. Nothing here ties a field to a kind.
 */
package com.dorlefen.finance.governance.api;

import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.util.List;

public final class GovernanceContracts {
    private GovernanceContracts() {}

    public record ResourceCreateRequest(
            @Size(max = 64) String code,
            @Size(max = 128) String name,
            @Size(max = 255) String description,
            @Size(max = 64) String username,
            @Size(max = 128) String displayName,
            @Size(max = 128) String departmentName,
            @Size(max = 64) String password,
            @Size(max = 40) String roleCode,
            @Size(max = 100) String permissionCode,
            @Size(max = 26) String userId,
            @Size(max = 16) String scopeType,
            @Size(max = 26) String companyId,
            @Size(max = 26) String projectId,
            @DecimalMin("0.00") BigDecimal amountLimit,
            @Size(max = 32) String formType,
            Integer templateVersion,
            Integer schemaVersion,
            @Size(max = 80) String parameterGroup,
            Integer versionNo,
            @Size(max = 10000) String valueJson,
            List<@Size(max = 40) String> roleCodes,
            List<@Size(max = 100) String> permissionCodes) {}

    /**
     * version is the only required field, so a body without it fails validation before it reaches
     * the service. The remaining fields follow the same null-passes rules as the create request.
     */
    public record ResourceUpdateRequest(
            @NotNull Long version,
            @Size(max = 128) String name,
            @Size(max = 255) String description,
            @Size(max = 128) String displayName,
            @Size(max = 128) String departmentName,
            Boolean enabled,
            @DecimalMin("0.00") BigDecimal amountLimit,
            @Size(max = 16) String scopeType,
            @Size(max = 26) String companyId,
            @Size(max = 26) String projectId,
            @Size(max = 10000) String valueJson,
            List<@Size(max = 40) String> roleCodes,
            List<@Size(max = 100) String> permissionCodes) {}

    /**
     * Body for the enable, disable, publish and restore commands. version is required and reason
     * is optional, up to 1000 characters.
     */
    public record ResourceCommandRequest(@NotNull Long version, @Size(max = 1000) String reason) {}
}
