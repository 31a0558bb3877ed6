/*
 * Response shapes for the governance endpoints. ResourceView gives one resource's status, version,
 * a name-keyed map of values and the actions it allows. ResourceListView is one flat row type
 * shared by every resource kind, with boxed types so any column can be null.
 */
package com.dorlefen.finance.governance.api;

import java.time.Instant;
import java.util.List;
import java.util.Map;

public final class GovernanceViews {
    private GovernanceViews() {}

    /**
     * values holds the resource's fields by name instead of in typed components, so one view
     * serves every resource kind. allowedActions lists the actions offered for this resource.
     */
    public record ResourceView(
            String resource,
            String publicId,
            String businessCode,
            String status,
            long version,
            Map<String, Object> values,
            List<String> allowedActions) {}

    /**
     * Its columns are the union of the user, role, scope, template and parameter fields.
     * amountLimit is a String here, while the requests take it as a BigDecimal.
     */
    public record ResourceListView(
            String resource,
            String publicId,
            String username,
            String displayName,
            String departmentName,
            Boolean enabled,
            Boolean mustChangePassword,
            List<String> roleCodes,
            String code,
            String name,
            String description,
            Integer sortOrder,
            Long memberCount,
            String userPublicId,
            String roleCode,
            String permissionCode,
            String scopeType,
            String companyPublicId,
            String projectPublicId,
            String amountLimit,
            String status,
            String formType,
            Integer templateVersion,
            Integer schemaVersion,
            String parameterGroup,
            Integer versionNo,
            Long version,
            Instant publishedAt,
            Instant effectiveAt,
            Instant createdAt,
            Instant updatedAt) {}
}
