/*
 * Holds the setup request records, whose bean-validation annotations are checked before the
 * controller methods run because those methods mark their bodies @Valid. DatabaseRequest carries
 * connection details only. CompleteRequest repeats the same connection fields with the same limits
 * and adds administrator credentials, plus a cross-field password check.
 */
package com.dorlefen.finance.setup;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

/** DTOs for initial database and administrator setup requests. */
public final class SetupContracts {

  private SetupContracts() {}

  /**
   * Host accepts only letters, digits, dots and hyphens, and database only letters, digits,
   * underscore and dollar, so neither can hold spaces, slashes or quotes; port must lie in 1 to
   * 65535.
   */
  public record DatabaseRequest(
      @NotBlank @Size(max = 128) String setupCode,
      @NotNull DatabaseType databaseType,
      @NotBlank
          @Size(max = 128)
          @Pattern(regexp = "[A-Za-z0-9.-]+")
          String host,
      @NotNull @Min(1) @Max(65535) Integer port,
      @NotBlank
          @Size(max = 64)
          @Pattern(regexp = "[A-Za-z0-9_$]+")
          String database,
      @NotBlank @Size(max = 128) String username,
      @NotBlank @Size(max = 512) String password) {}

  /**
   * The admin username must be 3 to 64 letters, digits, dots, underscores or hyphens; both admin
   * passwords must be 12 to 128 characters.
   */
  public record CompleteRequest(
      @NotBlank @Size(max = 128) String setupCode,
      @NotNull DatabaseType databaseType,
      @NotBlank
          @Size(max = 128)
          @Pattern(regexp = "[A-Za-z0-9.-]+")
          String host,
      @NotNull @Min(1) @Max(65535) Integer port,
      @NotBlank
          @Size(max = 64)
          @Pattern(regexp = "[A-Za-z0-9_$]+")
          String database,
      @NotBlank @Size(max = 128) String username,
      @NotBlank @Size(max = 512) String password,
      @NotBlank
          @Size(min = 3, max = 64)
          @Pattern(regexp = "[A-Za-z0-9._-]+")
          String adminUsername,
      @NotBlank @Size(max = 100) String adminDisplayName,
      @NotBlank @Size(min = 12, max = 128) String adminPassword,
      @NotBlank @Size(min = 12, max = 128) String adminPasswordConfirmation) {

    /**
     * Validated as the property passwordsMatch, so a mismatch shows up under that name in the 422
     * fieldErrors; a null adminPassword fails, and a null confirmation fails because equals(null)
     * is false.
     */
    @AssertTrue(message = "管理员密码确认不一致")
    public boolean isPasswordsMatch() {
      return adminPassword != null && adminPassword.equals(adminPasswordConfirmation);
    }
  }
}
