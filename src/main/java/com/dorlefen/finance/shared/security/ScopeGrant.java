/*
 * One matching scope: its type, company and project bindings, and an optional amount limit, where
 * null means unlimited.
 */
package com.dorlefen.finance.shared.security;

import java.math.BigDecimal;

public record ScopeGrant(String scopeType,
                         String companyPublicId,
                         String projectPublicId,
                         BigDecimal amountLimit) {
}
