/*
 * Read-only response records for the contract cost ledger API, built by the application service
 * and returned by ContractCostController. Each monetary value is carried as a String rather than a
 * number, so the service fixes its formatting. Ledger rows and change, settlement and payable
 * lines expose a long version and a list of allowed actions. A client sends that version back in
 * its next command and uses allowedActions to decide which buttons to show.
 */
package com.dorlefen.finance.operations.api;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

/**
 * Namespace for nested view records only; it cannot be instantiated.
 */
public final class ContractCostViews {
  private ContractCostViews() {}

  /**
   * Minimal public reference to a related entity: its public id plus display code and name.
   */
  public record ReferenceView(String publicId, String code, String name) {}

  public record FilterOptionsView(
      List<ReferenceView> companies,
      List<ReferenceView> projects,
      List<ReferenceView> counterparties,
      List<ReferenceView> costCategories) {}

  /**
   * One ledger row, with the contract's amounts broken down from original and approved changes
   * through settlement, invoicing, pending and confirmed payables, payments and the remaining
   * available amount. version is the value a client echoes back in change, settlement and payable
   * requests.
   */
  public record ContractLedgerItemView(
      String publicId,
      String businessNo,
      String name,
      ReferenceView company,
      ReferenceView project,
      ReferenceView counterparty,
      String originalAmount,
      String approvedChangeAmount,
      String settlementAmount,
      String invoicedAmount,
      String pendingPayableAmount,
      String payableAmount,
      String paidAmount,
      String availableAmount,
      String currency,
      String status,
      long version,
      LocalDateTime updatedAt,
      List<String> allowedActions) {}

  /**
   * Totals over all contracts that match the list filters, using the same amount columns as
   * ContractLedgerItemView plus a contract count.
   */
  public record ContractLedgerSummaryView(
      long contractCount,
      String originalAmount,
      String approvedChangeAmount,
      String settlementAmount,
      String invoicedAmount,
      String pendingPayableAmount,
      String payableAmount,
      String paidAmount,
      String availableAmount) {}

  /**
   * Returned by the list endpoint. Paging metadata is not included here but sent alongside it in
   * ApiResponse.
   */
  public record ContractLedgerPageView(
      List<ContractLedgerItemView> items, ContractLedgerSummaryView summary) {}

  /**
   * unpaidAmount is provided with amount and paidAmount, so clients need not compute it
   * themselves.
   */
  public record PayableLineView(
      String publicId,
      String businessNo,
      LocalDate businessDate,
      String sourceDocumentId,
      String sourceVersionId,
      ReferenceView costCategory,
      String amount,
      String invoicedAmount,
      String paidAmount,
      String unpaidAmount,
      String status,
      long version,
      LocalDateTime updatedAt,
      List<String> allowedActions) {}

  public record ContractChangeLineView(
      String publicId,
      String changeNo,
      String changeAmount,
      LocalDate effectiveDate,
      String reason,
      String status,
      long version,
      String createdByName,
      LocalDateTime createdAt,
      List<String> allowedActions) {}

  public record ContractSettlementLineView(
      String publicId,
      String settlementNo,
      String settlementAmount,
      LocalDate settlementDate,
      String sourceDocumentId,
      String sourceVersionId,
      String status,
      long version,
      String createdByName,
      LocalDateTime createdAt,
      List<String> allowedActions) {}

  public record InvoiceLineView(
      String publicId,
      String businessNo,
      LocalDate requestedDate,
      String invoiceType,
      String amount,
      String taxRate,
      String invoiceNo,
      LocalDate issuedDate,
      String status,
      LocalDateTime updatedAt) {}

  public record PaymentLineView(
      String publicId,
      String businessNo,
      LocalDate requestedDate,
      String requestedAmount,
      String approvedAmount,
      String purpose,
      String status,
      LocalDateTime updatedAt) {}

  /**
   * Full contract view returned by the detail endpoint and by every write endpoint, so a client
   * can refresh all tabs from a single response.
   */
  public record ContractLedgerDetailView(
      ContractLedgerItemView contract,
      List<ContractChangeLineView> changes,
      List<ContractSettlementLineView> settlements,
      List<PayableLineView> payables,
      List<InvoiceLineView> invoices,
      List<PaymentLineView> payments) {}
}
