/*
 * Turns an approved OA-11 settlement into one contract settlement row, refreshes the contract's
 * settlement amount and writes an audit entry, inside a transaction the caller must already hold.
 * project validates the command and exits early if this source version was already projected. It
 * then finds the contract by company and contract number, and requires the command's contract,
 * invoiced and paid figures to equal the stored ones. The settlement may not fall below payables
 * already recorded; the insert, the versioned contract refresh and the audit then run in that
 * order, and any failure throws back into the caller's transaction.
 */
package com.dorlefen.finance.operations.application;

import com.dorlefen.finance.operations.infrastructure.ContractCostMapper;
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

/** Projects an approved OA-11 settlement into one contract settlement row. */
@Service
public class ApprovedSettlementProjectionService {
    private final ContractCostMapper mapper;
    private final UlidGenerator ulidGenerator;
    private final AuditService auditService;

    public ApprovedSettlementProjectionService(
            ContractCostMapper mapper,
            UlidGenerator ulidGenerator,
            AuditService auditService) {
        this.mapper = mapper;
        this.ulidGenerator = ulidGenerator;
        this.auditService = auditService;
    }

    @Transactional(propagation = Propagation.MANDATORY)
    public void project(ApprovedSettlementCommand command) {
        validate(command);
        if (existingProjection(command)) {
            return;
        }
        // The contract is found by company id and the submitted contract number, not by public id.
        // Its contractVersion is reused by refreshSettlementAmount below.
        var references = mapper.lockApprovedSettlementReferences(command.companyId(), command.contractNo());
        validateReferences(command, references);
        // A settlement below existing payables is refused: with 800.00 already payable, 800.00
        // passes and 799.99 fails with CONTRACT_LIMIT_EXCEEDED.
        if (command.settlementAmount().compareTo(references.payableAmount()) < 0) {
            throw contractLimitExceeded("OA-11 结算金额不能低于现有有效应付金额");
        }

        var settlementPublicId = ulidGenerator.next();
        try {
            var inserted = mapper.insertContractSettlement(
                    settlementPublicId,
                    references.contractId(),
                    command.settlementNo(),
                    command.settlementAmount(),
                    command.settlementDate(),
                    command.sourceDocumentId(),
                    command.sourceVersionId(),
                    command.confirmedBy());
            if (inserted != 1) {
                throw conflict();
            }
        } catch (DuplicateKeyException exception) {
            // A duplicate key may come from the same source version written concurrently, so the
            // lookup is repeated. A matching version ends quietly and another version throws;
            // otherwise the clash is reported as a duplicate settlement number.
            if (existingProjection(command)) {
                return;
            }
            throw new BusinessException(
                    HttpStatus.CONFLICT,
                    ErrorCode.DUPLICATE_RESOURCE,
                    "OA-11 合同结算编号已存在");
        }
        // The contract's settlement amount is refreshed only if the contract version still matches
        // the read above. A count other than one aborts as a concurrent modification.
        if (mapper.refreshSettlementAmount(
                references.contractId(),
                references.contractVersion(),
                command.confirmedBy()) != 1) {
            throw conflict();
        }
        // The audit detail also records sourceVersionId as a number. Map.of rejects null values,
        // so the public ids and all settlement fields must be present here.
        auditService.recordScoped(
                references.companyPublicId(),
                references.projectPublicId(),
                "SOURCE_OA11_SETTLEMENT_PROJECT",
                "CONTRACT_SETTLEMENT",
                settlementPublicId,
                "SUCCESS",
                command.opinion(),
                null,
                Map.of(
                        "sourceDocumentId", command.sourceDocumentPublicId(),
                        "sourceVersionId", command.sourceVersionId(),
                        "contractId", references.contractPublicId(),
                        "settlementNo", command.settlementNo(),
                        "settlementAmount", command.settlementAmount().toPlainString(),
                        "settlementDate", command.settlementDate().toString(),
                        "status", "CONFIRMED"));
    }

    /**
     * Returns true when this source document already has a settlement from the same version, and
     * false when it has none. It throws INVALID_STATE_TRANSITION when a settlement exists from
     * another version or with no version recorded.
     */
    private boolean existingProjection(ApprovedSettlementCommand command) {
        var existing = mapper.findSettlementProjectionBySourceDocument(command.sourceDocumentId());
        if (existing == null) {
            return false;
        }
        if (existing.sourceVersionId() != null && existing.sourceVersionId() == command.sourceVersionId()) {
            return true;
        }
        throw new BusinessException(
                HttpStatus.CONFLICT,
                ErrorCode.INVALID_STATE_TRANSITION,
                "来源单据已有其他版本生成的合同结算");
    }

    /**
     * All four money fields must be non-negative with two decimals, so a zero settlement passes
     * here and can only be stopped by the payable floor in project. Every failure reports under
     * the key amounts.
     */
    private void validate(ApprovedSettlementCommand command) {
        if (command == null
                || command.companyId() <= 0
                || command.projectId() <= 0
                || command.sourceDocumentId() <= 0
                || command.sourceVersionId() <= 0
                || command.confirmedBy() <= 0
                || blank(command.sourceDocumentPublicId())
                || blank(command.contractNo())
                || blank(command.supplierName())
                || blank(command.settlementNo())
                || command.settlementDate() == null
                || invalidMoney(command.contractAmount())
                || invalidMoney(command.settlementAmount())
                || invalidMoney(command.invoicedAmount())
                || invalidMoney(command.paidAmount())) {
            throw validation("amounts", "合同结算投影参数无效");
        }
    }

    private void validateReferences(
            ApprovedSettlementCommand command,
            ContractCostMapper.ApprovedSettlementReferences references) {
        if (references == null
                || !"ACTIVE".equals(references.contractStatus())
                || !"ACTIVE".equals(references.companyStatus())
                || !"ACTIVE".equals(references.projectStatus())
                || references.companyId() != command.companyId()
                || references.projectId() != command.projectId()) {
            throw validation("costContractNo", "公司、项目或合同不存在、未生效，或归属关系不一致");
        }
        // The supplier is checked only by type, status and normalized name, because the command
        // carries no supplier public id.
        if (!Set.of("SUPPLIER", "BOTH").contains(references.counterpartyType())
                || !"ACTIVE".equals(references.counterpartyStatus())
                || !normalized(references.counterpartyName()).equals(normalized(command.supplierName()))) {
            throw validation("supplierName", "供应商不存在、未生效、类型不符或与合同不一致");
        }
        // The submitted contract amount must equal original plus approved changes under compareTo;
        // for example, 1000.00 + 200.00 accepts 1200.00 and rejects 1199.99. Invoiced and paid
        // totals must match the stored totals in the same way.
        var contractAmount = references.originalAmount().add(references.approvedChangeAmount());
        if (contractAmount.compareTo(command.contractAmount()) != 0) {
            throw validation("amounts", "合同金额与当前合同及已批准变更金额不一致");
        }
        if (references.invoicedAmount().compareTo(command.invoicedAmount()) != 0) {
            throw validation("amounts", "累计已开票金额与系统记录不一致");
        }
        if (references.paidAmount().compareTo(command.paidAmount()) != 0) {
            throw validation("amounts", "累计已付款金额与系统记录不一致");
        }
    }

    /**
     * There is no strictly positive case here. A null value, a scale other than 2, more than 20
     * digits or a negative value fails.
     */
    private boolean invalidMoney(BigDecimal value) {
        return value == null || value.scale() != 2 || value.precision() > 20 || value.signum() < 0;
    }

    /**
     * NFKC folding, stripping and Locale.ROOT upper-casing mean that differences in character
     * width, spacing or case do not affect name matching.
     */
    private String normalized(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFKC).strip().toUpperCase(Locale.ROOT);
    }

    private boolean blank(String value) {
        return value == null || value.isBlank();
    }

    private BusinessException validation(String field, String message) {
        return new BusinessException(
                HttpStatus.UNPROCESSABLE_ENTITY,
                ErrorCode.VALIDATION_FAILED,
                "审批来源不能生成合同结算",
                Map.of(field, message));
    }

    private BusinessException contractLimitExceeded(String message) {
        return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.CONTRACT_LIMIT_EXCEEDED, message);
    }

    private BusinessException conflict() {
        return new BusinessException(HttpStatus.CONFLICT, ErrorCode.CONCURRENT_MODIFICATION, "合同结算投影并发冲突，请重试");
    }

    /**
     * Carries the figures from the OA-11 source. contractAmount, invoicedAmount and paidAmount are
     * only compared with stored values and are never written.
     */
    public record ApprovedSettlementCommand(
            long companyId,
            long projectId,
            long sourceDocumentId,
            String sourceDocumentPublicId,
            long sourceVersionId,
            String contractNo,
            String supplierName,
            BigDecimal contractAmount,
            BigDecimal settlementAmount,
            BigDecimal invoicedAmount,
            BigDecimal paidAmount,
            String settlementNo,
            LocalDate settlementDate,
            long confirmedBy,
            String opinion) {
    }
}
