package com.dorlefen.finance.iam.api;

import com.fasterxml.jackson.annotation.JsonAlias;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/**
 * Also accepts the JSON field "account" as username. Password must be 12 to 100 characters.
 */
public record LoginRequest(
        @JsonAlias("account")
        @NotBlank(message = "请输入账号")
        @Size(max = 64, message = "账号长度不能超过 64 位")
        String username,
        @NotBlank(message = "请输入密码")
        @Size(min = 12, max = 100, message = "密码长度必须为 12 到 100 位")
        String password) {
}
