/*
 * Immutable records that carry receivable data to API callers: pick-list options, receipts with
 * their allocations, receivables and invoices. Related company, project, contract and counterparty
 * entries are each a ReferenceView of public id, code and name. Amounts are carried as strings,
 * and row timestamps as LocalDate or LocalDateTime. Receipt and invoice views also carry a version
 * and an allowedActions list.
 */
package com.dorlefen.finance.receivable.api;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

public final class ReceivableViews {
  /**
   * The private constructor blocks instances, so the class only groups the nested records.
   */
  private ReceivableViews() {}

  public record ReferenceView(String publicId, String code, String name) {}

  /**
   * Bundles every pick list that a receivable form needs into one response: four reference lists
   * plus the receivables that can be selected.
   */
  public record ReferenceOptionsView(
      List<ReferenceView> companies,
      List<ReferenceView> projects,
      List<ReferenceView> counterparties,
      List<ReferenceView> contracts,
      List<ReceivableOptionView> receivables) {}

  /**
   * Lighter than ReceivableView: it carries only what is needed to choose a receivable, including
   * its outstanding amount.
   */
  public record ReceivableOptionView(
      String publicId,
      String businessNo,
      ReferenceView project,
      ReferenceView counterparty,
      String amount,
      String outstandingAmount,
      String currency) {}

  public record ReceiptView(
      String publicId,
      String businessNo,
      ReferenceView company,
      ReferenceView project,
      ReferenceView customer,
      LocalDate receiptDate,
      String amount,
      String allocatedAmount,
      String unallocatedAmount,
      String currency,
      String payerName,
      String referenceNo,
      String status,
      String confirmedByName,
      LocalDateTime confirmedAt,
      String voidReason,
      long version,
      LocalDateTime createdAt,
      LocalDateTime updatedAt,
      List<String> allowedActions) {}

  /**
   * Each allocation row shows the receivable's full and outstanding amounts next to the amount
   * applied to it, so the caller can compare them without a second lookup.
   */
  public record ReceiptAllocationView(
      String publicId,
      int sequenceNo,
      ReferenceView receivable,
      ReferenceView project,
      ReferenceView contract,
      String amount,
      String receivableAmount,
      String receivableOutstandingAmount,
      String note,
      String createdByName,
      LocalDateTime createdAt) {}

  /**
   * Pairs one receipt header with its allocation rows in a single response.
   */
  public record ReceiptDetailView(
      ReceiptView receipt,
      List<ReceiptAllocationView> allocations) {}

  public record ReceivableView(
      String publicId,
      String businessNo,
      ReferenceView company,
      ReferenceView project,
      ReferenceView contract,
      ReferenceView counterparty,
      LocalDate businessDate,
      String amount,
      String settledAmount,
      String outstandingAmount,
      String currency,
      String status,
      String sourceInvoiceId,
      long version,
      LocalDateTime createdAt,
      LocalDateTime updatedAt) {}

  /**
   * Besides the invoice lifecycle fields, it carries the contract limit, committed and available
   * amounts as a snapshot for the reader.
   */
  public record InvoiceView(
      String publicId,
      String businessNo,
      String sourceDocumentId,
      String sourceVersionId,
      ReferenceView company,
      ReferenceView project,
      ReferenceView contract,
      ReferenceView counterparty,
      String invoiceType,
      String amount,
      String currency,
      String taxRate,
      LocalDate requestedDate,
      String invoiceNo,
      LocalDate issuedDate,
      String resultFileId,
      String originalInvoiceId,
      String status,
      String submittedByName,
      String reviewedByName,
      String resultRecordedByName,
      LocalDateTime submittedAt,
      LocalDateTime reviewedAt,
      String reviewOpinion,
      LocalDateTime resultRecordedAt,
      String terminationReason,
      String contractLimit,
      String contractCommittedAmount,
      String contractAvailableAmount,
      long version,
      LocalDateTime createdAt,
      LocalDateTime updatedAt,
      List<String> allowedActions) {}
}
