/*
 * Turns an approved invoice source document into a DRAFT invoice candidate inside the caller's
 * transaction. The steps run in a fixed order: validate the command, look up any candidate for the
 * same source document, resolve references, lock the contract and then its reservations, check the
 * contract snapshot and limit, check separation of duties and the customer snapshot, write the
 * candidate, and audit. A replay of the same source version returns early. A newer version may
 * only overwrite a RETURNED candidate, and the overwrite is guarded by that candidate's version.
 */
package com.dorlefen.finance.receivable.application;

import com.dorlefen.finance.receivable.infrastructure.ReceivableMapper;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.audit.AuditService;
import com.dorlefen.finance.shared.id.UlidGenerator;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.time.LocalDate;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ApprovedInvoiceProjectionService {
  /**
   * RED_LETTER is not accepted here, so a projection can never create a red-letter invoice, even
   * though red-letter reservations are counted in the limit sum.
   */
  private static final Set<String> INVOICE_TYPES = Set.of("SPECIAL", "NORMAL", "RECEIPT");

  private final ReceivableMapper mapper;
  private final UlidGenerator ulidGenerator;
  private final AuditService auditService;

  public ApprovedInvoiceProjectionService(
      ReceivableMapper mapper, UlidGenerator ulidGenerator, AuditService auditService) {
    this.mapper = mapper;
    this.ulidGenerator = ulidGenerator;
    this.auditService = auditService;
  }

  /**
   * MANDATORY makes Spring reject a call that has no active transaction, so the locks and writes
   * below commit or roll back together with the caller's work.
   */
  @Transactional(propagation = Propagation.MANDATORY)
  public void project(ApprovedInvoiceCommand command) {
    validate(command);
    // Only a RETURNED candidate may be replaced by a new source version.
    ReceivableMapper.InvoiceProjection existing =
        mapper.findInvoiceBySourceDocument(command.sourceDocumentId());
    if (existing != null) {
      if (existing.sourceVersionId() == command.sourceVersionId()) return; // idempotent replay
      // A candidate in any other state with a different version is rejected with 409 rather than
      // overwritten.
      if (!"RETURNED".equals(existing.status())) {
        throw invalidState("来源单据已有未退回的开票候选，不能用新版本替换");
      }
    }
    ReceivableMapper.ApprovedInvoiceReferences references =
        mapper.findReferencesForApprovedInvoice(
            command.companyId(),
            command.projectId(),
            command.counterpartyPublicId(),
            command.contractPublicId());
    // A null result covers every failed lookup, so the error cannot tell which reference was at
    // fault.
    if (references == null) {
      // Missing, inactive or cross-scope dependencies stop here, before any draft invoice is created.
      throw validation("contractId", "公司、项目、客户或合同不存在、未生效，或归属关系不一致");
    }
    // Lock the contract before its invoice reservations.
    ReceivableMapper.ContractControl contract = mapper.lockContractControl(references.contractId());
    // The reservation sum is taken after the contract lock, and it is used both for the limit
    // check and as the "before" figure in the audit.
    BigDecimal reservedInvoiceAmount = currentReservedInvoiceAmount(references.contractId());
    validateContractSnapshot(command, contract, reservedInvoiceAmount);
    // Separation of duties: the same user id as both creator and final reviewer is rejected with
    // SOD_VIOLATION.
    if (command.createdBy() == command.reviewedBy()) {
      throw new BusinessException(
          HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.SOD_VIOLATION, "开票来源申请人与财务终审人必须为不同人员");
    }
    validateCustomerSnapshot(command, references);
    // A replacement keeps the returned candidate's public id, so the invoice keeps its identity
    // and the audit points at the same record.
    String invoicePublicId = existing == null ? ulidGenerator.next() : existing.publicId();
    try {
      if (existing == null) {
        mapper.insertProjectedInvoice(
            invoicePublicId,
            "INV-" + invoicePublicId,
            command.companyId(),
            references.projectId(),
            references.contractId(),
            references.counterpartyId(),
            command.sourceDocumentId(),
            command.sourceVersionId(),
            command.invoiceType(),
            command.amount(),
            references.currency(),
            command.taxRate(),
            command.requestedDate(),
            command.createdBy(),
            command.reviewedBy());
      } else if (mapper.replaceReturnedProjectedInvoice(
              existing.id(),
              command.sourceDocumentId(),
              command.sourceVersionId(),
              command.companyId(),
              references.projectId(),
              references.contractId(),
              references.counterpartyId(),
              command.invoiceType(),
              command.amount(),
              references.currency(),
              command.taxRate(),
              command.requestedDate(),
              command.reviewedBy(),
              existing.version())
          != 1) {
        throw invalidState("退回的开票候选已变化，请刷新后重试");
      }
    } catch (DuplicateKeyException exception) {
      throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.DUPLICATE_RESOURCE, "该来源单据已生成开票候选");
    }
    // The audit entry is bound to the resolved company and project.
    auditService.recordScoped(
        references.companyPublicId(),
        references.projectPublicId(),
        existing == null ? "SOURCE_OA08_INVOICE_PROJECT" : "SOURCE_OA08_INVOICE_REPROJECT",
        "INVOICE",
        invoicePublicId,
        "SUCCESS",
        command.opinion(),
        null,
        Map.of(
            "sourceDocumentId", command.sourceDocumentPublicId(),
            "status", "DRAFT",
            "projectionMode", existing == null ? "CREATED" : "REPLACED_RETURNED",
            "contractId", references.contractPublicId(),
            "counterpartyId", references.counterpartyPublicId(),
            "contractAmount", command.contractAmount().toPlainString(),
            "invoicedAmount", command.invoicedAmount().toPlainString(),
            "reservedInvoiceAmountBefore", reservedInvoiceAmount.toPlainString(),
            "amount", command.amount().toPlainString(),
            "currency", references.currency()));
  }

  /**
   * All ids must be positive and all text non-blank. Amounts need scale exactly 2: 100.00 passes,
   * while 100 and 100.0 fail. The amount must be positive, the two snapshots non-negative, and
   * taxRate between 0 and 1 with at most 6 decimals, so 0.13 passes and 13 fails. Every failure is
   * reported under the single field invoiceAmount.
   */
  private void validate(ApprovedInvoiceCommand command) {
    if (command == null
        || command.companyId() <= 0
        || command.projectId() <= 0
        || command.sourceDocumentId() <= 0
        || command.sourceVersionId() <= 0
        || command.createdBy() <= 0
        || command.reviewedBy() <= 0
        || blank(command.sourceDocumentPublicId())
        || blank(command.counterpartyPublicId())
        || blank(command.contractPublicId())
        || blank(command.customerName())
        || blank(command.invoiceTitle())
        || blank(command.taxNo())
        || blank(command.invoiceType())
        || command.requestedDate() == null
        || command.amount() == null
        || command.amount().signum() <= 0
        || command.amount().scale() != 2
        || command.taxRate() == null
        || command.contractAmount() == null
        || command.contractAmount().signum() < 0
        || command.contractAmount().scale() != 2
        || command.invoicedAmount() == null
        || command.invoicedAmount().signum() < 0
        || command.invoicedAmount().scale() != 2
        || command.taxRate().signum() < 0
        || command.taxRate().compareTo(BigDecimal.ONE) > 0
        || command.taxRate().scale() > 6
        || !INVOICE_TYPES.contains(command.invoiceType())) {
      throw validation("invoiceAmount", "开票候选投影参数无效");
    }
  }

  /**
   * The master counterparty name must match both customerName and invoiceTitle after
   * normalization, so full-width or differently cased spellings still count as equal. The master
   * tax number must be present and match taxNo.
   */
  private void validateCustomerSnapshot(
      ApprovedInvoiceCommand command, ReceivableMapper.ApprovedInvoiceReferences references) {
    String masterName = normalized(references.counterpartyName());
    if (!masterName.equals(normalized(command.customerName()))
        || !masterName.equals(normalized(command.invoiceTitle()))) {
      throw validation("customerName", "客户名称或开票抬头与所选生效客户不一致");
    }
    if (blank(references.counterpartyTaxNo())
        || !normalized(references.counterpartyTaxNo()).equals(normalized(command.taxNo()))) {
      throw validation("invoiceHeader", "纳税人识别号与所选生效客户不一致");
    }
  }

  /** Sums the locked in-flight invoice reservations; red-letter invoices count negatively. */
  private BigDecimal currentReservedInvoiceAmount(long contractId) {
    // Example: reservations NORMAL 1000.00 and RED_LETTER 200.00 sum to 800.00. An empty list
    // yields BigDecimal.ZERO, which compares equal to 0.00.
    return mapper.lockInvoiceReservations(contractId).stream()
        .map(this::signedInvoiceAmount)
        .reduce(BigDecimal.ZERO, BigDecimal::add);
  }

  private BigDecimal signedInvoiceAmount(ReceivableMapper.InvoiceReservation reservation) {
    return "RED_LETTER".equals(reservation.invoiceType())
        ? reservation.amount().negate()
        : reservation.amount();
  }

  /**
   * The limit is the settlement amount when one is set; otherwise it is the original amount plus
   * the approved change. For example, 10000.00 plus 500.00 with no settlement gives 10500.00.
   * compareTo ignores scale, so 10500.0 and 10500.00 match.
   */
  private void validateContractSnapshot(
      ApprovedInvoiceCommand command,
      ReceivableMapper.ContractControl contract,
      BigDecimal reservedInvoiceAmount) {
    if (contract == null || contract.status() == null || !"ACTIVE".equals(contract.status())) {
      throw validation("contractId", "合同不存在、未生效或当前状态不允许开票");
    }
    // The approval snapshot must match the current contract ledger.
    BigDecimal limit =
        contract.settlementAmount() == null
            ? contract.originalAmount().add(contract.approvedChangeAmount())
            : contract.settlementAmount();
    if (command.invoicedAmount().compareTo(contract.committedInvoiceAmount()) != 0) {
      throw validation("invoicedAmount", "已开票金额快照与当前合同台账不一致，请刷新来源表单");
    }
    if (command.contractAmount().compareTo(limit) != 0) {
      throw validation("contractAmount", "合同金额快照与当前合同额度不一致，请刷新来源表单");
    }
    // Both the approved snapshot and the live reservations must stay within the limit.
    if (command.invoicedAmount().add(command.amount()).compareTo(command.contractAmount()) > 0
        || reservedInvoiceAmount.add(command.amount()).compareTo(limit) > 0) {
      throw new BusinessException(
          HttpStatus.UNPROCESSABLE_ENTITY,
          ErrorCode.CONTRACT_LIMIT_EXCEEDED,
          "本次开票与在途开票候选合计会超过合同可开票额度");
    }
  }

  /**
   * NFKC normalization folds compatibility and full-width spellings, and locale-root upper case
   * keeps the comparison independent of the platform locale.
   */
  private String normalized(String value) {
    return Normalizer.normalize(value, Normalizer.Form.NFKC).strip().toUpperCase(Locale.ROOT);
  }

  private boolean blank(String value) {
    return value == null || value.isBlank();
  }

  /**
   * Every validation failure shares one top-level message and names the failing field in the
   * detail map.
   */
  private BusinessException validation(String field, String message) {
    return new BusinessException(
        HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED, "审批来源不能生成开票候选", Map.of(field, message));
  }

  private BusinessException invalidState(String message) {
    return new BusinessException(HttpStatus.CONFLICT, ErrorCode.INVALID_STATE_TRANSITION, message);
  }

  /**
   * The ids are internal numeric keys, while the counterparty, contract and source document are
   * also given by public id. contractAmount and invoicedAmount are approval-time snapshots that
   * must still equal the locked contract ledger.
   */
  public record ApprovedInvoiceCommand(
      long companyId,
      long projectId,
      long sourceDocumentId,
      String sourceDocumentPublicId,
      long sourceVersionId,
      String counterpartyPublicId,
      String contractPublicId,
      BigDecimal contractAmount,
      BigDecimal invoicedAmount,
      String customerName,
      String invoiceTitle,
      String taxNo,
      String invoiceType,
      BigDecimal amount,
      BigDecimal taxRate,
      LocalDate requestedDate,
      long createdBy,
      long reviewedBy,
      String opinion) {}
}
