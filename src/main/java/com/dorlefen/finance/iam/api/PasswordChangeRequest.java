/*
 * Request body for a password change; only the new password is length-checked (12 to 100), and the
 * other two fields need only be non-blank.
 */
package com.dorlefen.finance.iam.api;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public record PasswordChangeRequest(
        @NotBlank(message = "请输入当前密码") String currentPassword,
        @NotBlank(message = "请输入新密码")
        @Size(min = 12, max = 100, message = "新密码长度必须为 12 到 100 位")
        String newPassword,
        @NotBlank(message = "请再次输入新密码") String confirmPassword) {
}
