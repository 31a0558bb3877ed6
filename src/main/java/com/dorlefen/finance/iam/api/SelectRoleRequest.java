/*
 * Names the role code the user wants to act as; it must be non-blank.
 */
package com.dorlefen.finance.iam.api;

import jakarta.validation.constraints.NotBlank;

public record SelectRoleRequest(@NotBlank(message = "请选择工作身份") String roleCode) {
}
