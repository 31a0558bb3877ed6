/*
 * One authorization scope of a role: scope type, company and project covered, permission count and
 * amount limit.
 */
package com.dorlefen.finance.iam.api;

import java.math.BigDecimal;

public record AuthorizationScopeView(
        String roleCode, String roleName, String scopeType,
        String companyPublicId, String companyCode, String companyName,
        String projectPublicId, String projectCode, String projectName,
        long permissionCount, BigDecimal amountLimit) {
}
