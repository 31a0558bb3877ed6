/*
 * Bean Validation request bodies for the contract-cost write endpoints. Each record carries the
 * caller's last-seen version as a non-negative Long, which the controller passes on to the service
 * with the rest of the payload. The constraints are checked only because the controller marks each
 * body @Valid. Amount fields are BigDecimal limited to 18 integer and 2 fraction digits, so a
 * value such as 1.234 is rejected before any service call.
 */
package com.dorlefen.finance.operations.api;

import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.Digits;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Holder for nested request records only; the private constructor stops it from being
 * instantiated.
 */
public final class ContractCostContracts {
  private ContractCostContracts() {}

  /**
   * changeAmount has no lower bound, so a negative value such as -500.00 passes validation, as
   * does zero.
   */
  public record ContractChangeCreateRequest(
      @NotBlank @Size(max = 64) String changeNo,
      @NotNull @Digits(integer = 18, fraction = 2) BigDecimal changeAmount,
      @NotNull LocalDate effectiveDate,
      @NotBlank @Size(max = 1000) String reason,
      @NotNull @PositiveOrZero Long contractVersion) {}

  /**
   * settlementAmount may be exactly 0.00, and sourceDocumentId must be exactly 26 characters long.
   */
  public record ContractSettlementCreateRequest(
      @NotBlank @Size(max = 64) String settlementNo,
      @NotNull
          @DecimalMin(value = "0.00")
          @Digits(integer = 18, fraction = 2)
          BigDecimal settlementAmount,
      @NotNull LocalDate settlementDate,
      @NotBlank @Size(min = 26, max = 26) String sourceDocumentId,
      @NotNull @PositiveOrZero Long contractVersion) {}

  /**
   * amount must be at least 0.01, so zero is rejected here, unlike a settlement. costCategoryId
   * allows up to 26 characters, while sourceDocumentId must be exactly 26.
   */
  public record PayableCreateRequest(
      @NotBlank @Size(max = 64) String businessNo,
      @NotBlank @Size(max = 26) String costCategoryId,
      @NotBlank @Size(min = 26, max = 26) String sourceDocumentId,
      @NotNull LocalDate businessDate,
      @NotNull
          @DecimalMin(value = "0.01")
          @Digits(integer = 18, fraction = 2)
          BigDecimal amount,
      @NotNull @PositiveOrZero Long contractVersion) {}

  public record VersionCommandRequest(@NotNull @PositiveOrZero Long version) {}

  public record VersionReasonCommandRequest(
      @NotNull @PositiveOrZero Long version, @NotBlank @Size(max = 1000) String reason) {}
}
