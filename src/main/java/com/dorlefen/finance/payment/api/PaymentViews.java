/*
 * Defines the read-only response shapes of the payment API as nested records, which the controller
 * receives from the application service and returns inside ApiResponse. ReferenceOptionsView
 * bundles the lookup lists. PaymentView summarises one payment and is the reply of the list and
 * command endpoints. PaymentDetailView nests a PaymentView with its checks, results, attachments
 * and exception records.
 */
package com.dorlefen.finance.payment.api;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

/**
 * Final with a private constructor, so it can only act as a namespace for the records below.
 */
public final class PaymentViews {

    private PaymentViews() {
    }

    /**
     * Plain publicId, code and name triple, reused in PaymentView for the company, project,
     * contract, payable and supplier.
     */
    public record ReferenceView(String publicId, String code, String name) {
    }

    /**
     * Exposes only a masked account number. versionNo is an int, distinct from the long version
     * fields on payments and exception records.
     */
    public record BankAccountReferenceView(String publicId, String supplierId, String accountName,
                                           String bankName, String maskedAccountNo, int versionNo) {
    }

    /**
     * Money fields are Strings rather than numbers, so decimal text passes through JSON without
     * floating-point conversion; PaymentView and PaymentResultView follow the same rule.
     */
    public record PayableReferenceView(String publicId, String businessNo, String projectId,
                                       String contractId, String supplierId, String costCategoryCode,
                                       String costCategoryName, String amount, String paidAmount,
                                       String remainingAmount) {
    }

    public record ContractReferenceView(String publicId, String code, String name, String companyId,
                                        String projectId, String supplierId) {
    }

    /**
     * The two flags are independent, so a document can be required and still allow not-applicable.
     */
    public record PaymentAttachmentRequirementView(String documentType, String name, boolean required,
                                                   boolean allowNotApplicable) {
    }

    /**
     * Ties a list of requirements to one cost category under a versioned parameter.
     */
    public record PaymentAttachmentRuleView(String parameterId, int versionNo, String costCategoryCode,
                                            String costCategoryName,
                                            List<PaymentAttachmentRequirementView> requirements) {
    }

    /**
     * The lists are separate and flat. Contracts and payables carry their own company, project and
     * supplier ids that link them to the other lists.
     */
    public record ReferenceOptionsView(List<ReferenceView> companies, List<ReferenceView> projects,
                                       List<ReferenceView> suppliers,
                                       List<ContractReferenceView> contracts,
                                       List<PayableReferenceView> payables,
                                       List<BankAccountReferenceView> bankAccounts,
                                       List<PaymentAttachmentRuleView> attachmentRules) {
    }

    /**
     * Amounts are Strings, and version is a long used by version-based commands. allowedActions is
     * a list of action names supplied by the service alongside the payment's status.
     */
    public record PaymentView(String publicId, String businessNo, ReferenceView company, ReferenceView project,
                              ReferenceView contract, ReferenceView payable, ReferenceView supplier,
                              BankAccountReferenceView bankAccount, String sourceDocumentId,
                              String originalPaymentId,
                              int repaymentSequence, String requestedAmount,
                              String approvedAmount, String frozenAmount, String paidAmount, String currency,
                              LocalDate requestedDate, String purpose, String status, String submittedByName,
                              String approvedByName, String resultRecordedByName,
                              String resultVerifiedByName, long version, LocalDateTime createdAt,
                              LocalDateTime updatedAt, List<String> allowedActions) {
    }

    /**
     * One check outcome: a code, a result and a message, with the time it was checked.
     */
    public record PaymentCheckView(String publicId, String code, String result, String message, LocalDateTime checkedAt) {
    }

    /**
     * A result carries its own status and version, separate from the payment's. It records who
     * recorded, verified or returned it and when, plus the receipt file ids.
     */
    public record PaymentResultView(String publicId, String resultNo, String resultType, LocalDate resultAt,
                                    String amount, String failureReason, String remark, String recordedByName,
                                    LocalDateTime recordedAt, String verifiedByName, LocalDateTime verifiedAt,
                                    String verificationOpinion, String recordedFromStatus,
                                    String returnedByName, LocalDateTime returnedAt, String returnOpinion,
                                    String status, long version, List<String> receiptFileIds) {
    }

    public record PaymentAttachmentView(String publicId, String fileId, String fileName, String documentType,
                                        String scanStatus, LocalDateTime createdAt) {
    }

    /**
     * Attachment exceptions have their own version, status and allowedActions, independent of the
     * parent payment.
     */
    public record PaymentAttachmentExceptionView(String publicId, String documentType, String documentName,
                                                 long version, String reason,
                                                 String status, String requestedByName,
                                                 LocalDateTime requestedAt, String reviewedByName,
                                                 LocalDateTime reviewedAt, String reviewOpinion,
                                                 LocalDateTime consumedAt, List<String> allowedActions) {
    }

    /**
     * Like the attachment exception but keyed by controlCode, with a findingSummary and a
     * validUntil date.
     */
    public record PaymentControlExceptionView(String publicId, String controlCode,
                                              String findingSummary, long version,
                                              String reason, LocalDate validUntil,
                                              String status, String requestedByName,
                                              LocalDateTime requestedAt, String reviewedByName,
                                              LocalDateTime reviewedAt, String reviewOpinion,
                                              LocalDateTime consumedAt,
                                              List<String> allowedActions) {
    }

    /**
     * Returned by the detail endpoint; every list sits beside the PaymentView rather than inside
     * it.
     */
    public record PaymentDetailView(PaymentView payment, List<PaymentCheckView> checks,
                                    List<PaymentResultView> results,
                                    List<PaymentAttachmentView> attachments,
                                    List<PaymentAttachmentExceptionView> attachmentExceptions,
                                    List<PaymentControlExceptionView> controlExceptions) {
    }
}
