/*
 * Runs inside the caller's transaction. It validates the command and returns early when the same
 * source version was already projected. It then resolves the project, enforces separation of
 * duties and inserts the receipt before touching any funds, so a duplicate source document fails
 * before money moves. Next it adjusts fund control, appends the fund ledger, inserts the
 * accounting event and writes the audit. Unlike the invoice projection, there is no replacement
 * path: any other version is rejected.
 */
package com.dorlefen.finance.receivable.application;

import com.dorlefen.finance.fund.application.FundLedgerApplicationService;
import com.dorlefen.finance.receivable.infrastructure.ReceivableMapper;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.audit.AuditService;
import com.dorlefen.finance.shared.id.UlidGenerator;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Projects an OA-05 final approval into a confirmed receipt, together with its fund control
 * adjustment, fund ledger entry and accounting event.
 */
@Service
public class ApprovedReceiptProjectionService {
  /**
   * Scale 2 gives the zero ledger columns the same 0.00 form as the validated amounts.
   */
  private static final BigDecimal ZERO = BigDecimal.ZERO.setScale(2);

  private final ReceivableMapper mapper;
  private final FundLedgerApplicationService fundLedgerService;
  private final UlidGenerator ulidGenerator;
  private final AuditService auditService;

  public ApprovedReceiptProjectionService(
      ReceivableMapper mapper,
      FundLedgerApplicationService fundLedgerService,
      UlidGenerator ulidGenerator,
      AuditService auditService) {
    this.mapper = mapper;
    this.fundLedgerService = fundLedgerService;
    this.ulidGenerator = ulidGenerator;
    this.auditService = auditService;
  }

  @Transactional(propagation = Propagation.MANDATORY)
  public void project(ApprovedReceiptCommand command) {
    validate(command);
    // Replaying the same source version is a no-op; a different version is rejected.
    ReceivableMapper.ReceiptProjection existing =
        mapper.findReceiptBySourceDocument(command.sourceDocumentId());
    if (existing != null) {
      if (existing.sourceVersionId() != command.sourceVersionId()) {
        throw invalidState("来源单据已有其他版本生成的收款记录");
      }
      // An early return also skips the fund adjustment, ledger and audit, so a replay never counts
      // the receipt twice.
      return;
    }
    ReceivableMapper.ApprovedReceiptProject project =
        mapper.findProjectForApprovedReceipt(command.projectId(), command.companyId());
    if (project == null) {
      throw validation("projectId", "公司或项目不存在、未生效或归属关系已变化");
    }
    // The same user id as both applicant and confirmer is rejected with SOD_VIOLATION.
    if (command.createdBy() == command.confirmedBy()) {
      throw new BusinessException(
          HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.SOD_VIOLATION, "收款来源申请人与财务确认人必须为不同人员");
    }
    // One ULID provides the public id, the RCPT business number, the ledger key
    // RECEIPT_CONFIRM:<id> and the EVT and RECEIPT event numbers, which ties all these records to
    // one receipt.
    String receiptPublicId = ulidGenerator.next();
    String receiptBusinessNo = "RCPT-" + receiptPublicId;
    try {
      // A duplicate key here means the source document was already projected.
      mapper.insertProjectedReceipt(
          receiptPublicId,
          receiptBusinessNo,
          command.companyId(),
          project.id(),
          project.customerId(),
          command.sourceDocumentId(),
          command.sourceVersionId(),
          command.receiptDate(),
          command.amount(),
          project.currency(),
          command.payerName(),
          command.createdBy(),
          command.confirmedBy());
    } catch (DuplicateKeyException exception) {
      throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.DUPLICATE_RESOURCE, "该来源单据已生成收款记录");
    }
    // The control row for this project and currency is ensured first. The adjustment must then
    // touch exactly one row, otherwise CONCURRENT_MODIFICATION is raised.
    mapper.ensureFundControl(project.id(), project.currency());
    if (mapper.adjustConfirmedReceipt(project.id(), project.currency(), command.amount()) != 1) {
      throw conflict();
    }
    // The receipt amount fills the first two amount slots of the ledger command and every other
    // amount slot is 0.00.
    fundLedgerService.append(
        new FundLedgerApplicationService.FundLedgerCommand(
            project.id(),
            project.currency(),
            "RECEIPT_CONFIRM:" + receiptPublicId,
            "RECEIPT_CONFIRMED",
            "RECEIPT",
            receiptPublicId,
            receiptBusinessNo,
            "OA-05 财务终审确认项目收款",
            command.amount(),
            command.amount(),
            ZERO,
            ZERO,
            ZERO,
            ZERO,
            ZERO,
            command.confirmedBy()));
    // The event insert must also report exactly one row, otherwise it is treated as a concurrency
    // conflict.
    if (mapper.insertAccountingEvent(
            ulidGenerator.next(),
            "EVT-" + receiptPublicId,
            "RECEIPT",
            receiptPublicId,
            "RECEIPT-" + receiptPublicId,
            1,
            command.companyId(),
            project.id(),
            project.customerId(),
            command.receiptDate(),
            command.amount(),
            project.currency(),
            command.confirmedBy())
        != 1) {
      throw conflict();
    }
    auditService.recordScoped(
        project.companyPublicId(),
        project.publicId(),
        "SOURCE_OA05_RECEIPT_PROJECT",
        "RECEIPT",
        receiptPublicId,
        "SUCCESS",
        command.opinion(),
        null,
        Map.of(
            "sourceDocumentId",
            command.sourceDocumentPublicId(),
            "status",
            "CONFIRMED",
            "amount",
            command.amount().toPlainString(),
            "currency",
            project.currency()));
  }

  /**
   * Ids must be positive, and the source public id and payer name non-blank. The amount must be
   * positive with scale exactly 2: 250.00 passes, while 250.5 fails. Every failure is reported
   * under receiptAmount.
   */
  private void validate(ApprovedReceiptCommand command) {
    if (command == null
        || command.companyId() <= 0
        || command.projectId() <= 0
        || command.sourceDocumentId() <= 0
        || command.sourceVersionId() <= 0
        || command.createdBy() <= 0
        || command.confirmedBy() <= 0
        || command.sourceDocumentPublicId() == null
        || command.sourceDocumentPublicId().isBlank()
        || command.receiptDate() == null
        || command.amount() == null
        || command.amount().signum() <= 0
        || command.amount().scale() != 2
        || command.payerName() == null
        || command.payerName().isBlank()) {
      throw validation("receiptAmount", "收款投影参数无效");
    }
  }

  private BusinessException validation(String field, String message) {
    return new BusinessException(
        HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED, "审批来源不能生成收款记录", Map.of(field, message));
  }

  private BusinessException invalidState(String message) {
    return new BusinessException(HttpStatus.CONFLICT, ErrorCode.INVALID_STATE_TRANSITION, message);
  }

  /**
   * Raised whenever a write that must affect one row affects some other number of rows.
   */
  private BusinessException conflict() {
    return new BusinessException(HttpStatus.CONFLICT, ErrorCode.CONCURRENT_MODIFICATION, "收款投影并发冲突，请重试");
  }

  /**
   * The ids are internal numeric keys. opinion is the only value that validate does not check, and
   * it is passed straight to the audit.
   */
  public record ApprovedReceiptCommand(
      long companyId,
      long projectId,
      long sourceDocumentId,
      String sourceDocumentPublicId,
      long sourceVersionId,
      LocalDate receiptDate,
      BigDecimal amount,
      String payerName,
      long createdBy,
      long confirmedBy,
      String opinion) {}
}
