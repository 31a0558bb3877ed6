/*
 * Serializable snapshot of one role, with the same columns findRoles selects.
 */
package com.dorlefen.finance.iam.domain;

import java.io.Serializable;

public record RoleAssignment(long id, String code, String name, String description) implements Serializable {
}
