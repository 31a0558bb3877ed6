/*
 * Turns an approved OA-04 payable request into one payable row, one pending accounting event and
 * one audit entry, all inside a transaction the caller must already hold. project validates the
 * command, returns early when the same source version was already projected, and enforces
 * separation of duties. It then checks the contract, supplier and cost category against the
 * command and against the contract's remaining limit. Writes follow a fixed order: payable insert,
 * versioned contract touch, event insert with status read-back, then audit; any failed step throws
 * an unchecked exception back into that transaction.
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

/** Projects an approved OA-04 source into a payable record within the caller's transaction. */
@Service
public class ApprovedPayableProjectionService {
    private final ContractCostMapper mapper;
    private final UlidGenerator ulidGenerator;
    private final AuditService auditService;

    public ApprovedPayableProjectionService(
            ContractCostMapper mapper,
            UlidGenerator ulidGenerator,
            AuditService auditService) {
        this.mapper = mapper;
        this.ulidGenerator = ulidGenerator;
        this.auditService = auditService;
    }

    /**
     * MANDATORY makes Spring reject the call when no transaction is active, so the payable, the
     * event and the contract update can only commit together with the caller's own work.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public void project(ApprovedPayableCommand command) {
        validate(command);
        // Idempotency check by source document: if the same version was already projected, the
        // method returns without writing, so a replayed approval does nothing. A row from a
        // different version raises a state conflict, and repeating the call gives the same result.
        var existing = mapper.findPayableProjectionBySourceDocument(command.sourceDocumentId());
        if (existing != null) {
            if (existing.sourceVersionId() == command.sourceVersionId()) {
                return;
            }
            throw invalidState("来源单据已有其他版本生成的应付记录");
        }
        // Separation of duties: the applicant id and the confirming id must differ. For example,
        // createdBy 7 with confirmedBy 7 fails with SOD_VIOLATION even if every other check would
        // pass.
        if (command.createdBy() == command.confirmedBy()) {
            throw new BusinessException(
                    HttpStatus.UNPROCESSABLE_ENTITY,
                    ErrorCode.SOD_VIOLATION,
                    "应付来源申请人与财务终审人必须为不同人员");
        }

        // Contract, company, project and counterparty facts come from one mapper read keyed by the
        // contract public id. Its contractVersion is reused below, so touchContract fails if the
        // contract changed after this read.
        var references = mapper.lockApprovedPayableReferences(command.contractPublicId());
        validateReferences(command, references);
        var category = mapper.findApprovedPayableCostCategory(command.costCategoryPublicId());
        validateCategory(command, category);
        // The limit is the settlement amount once one exists, otherwise original plus approved
        // changes. With original 1000.00, changes 200.00 and no settlement, the limit is 1200.00;
        // with 900.00 already payable, a new 300.00 passes (exactly 1200.00) while 300.01 is
        // rejected.
        var contractLimit = references.settlementAmount() == null
                ? references.originalAmount().add(references.approvedChangeAmount())
                : references.settlementAmount();
        if (references.payableAmount().add(command.amount()).compareTo(contractLimit) > 0) {
            throw new BusinessException(
                    HttpStatus.UNPROCESSABLE_ENTITY,
                    ErrorCode.CONTRACT_LIMIT_EXCEEDED,
                    "OA-04 应付终审后将超过当前合同或结算额度");
        }

        // One ULID yields the payable public id, its PBL- business number and, further down, the
        // EVT- and PAYABLE- identifiers of its accounting event, so all four can be traced to one
        // another.
        var payablePublicId = ulidGenerator.next();
        try {
            var inserted = mapper.insertProjectedPayable(
                    payablePublicId,
                    "PBL-" + payablePublicId,
                    command.companyId(),
                    command.projectId(),
                    references.contractId(),
                    references.counterpartyId(),
                    command.sourceDocumentId(),
                    command.sourceVersionId(),
                    category.id(),
                    command.businessDate(),
                    command.amount(),
                    command.invoicedAmount(),
                    command.createdBy(),
                    command.confirmedBy());
            // Any count other than exactly one inserted row is treated as a concurrent change, not
            // as success.
            if (inserted != 1) {
                throw conflict();
            }
        } catch (DuplicateKeyException exception) {
            throw new BusinessException(
                    HttpStatus.CONFLICT,
                    ErrorCode.DUPLICATE_SOURCE,
                    "该 OA-04 来源单据已生成应付记录");
        }
        // The contract is updated only if its version still matches the one read above. A count
        // other than one means another writer changed it, and the whole projection fails.
        if (mapper.touchContract(references.contractId(), references.contractVersion(), command.confirmedBy()) != 1) {
            throw conflict();
        }
        var eventPublicId = "EVT-" + payablePublicId;
        var eventInserted = mapper.insertPayableAccountingEvent(
                ulidGenerator.next(),
                eventPublicId,
                payablePublicId,
                "PAYABLE-" + payablePublicId,
                1,
                command.companyId(),
                command.projectId(),
                references.counterpartyId(),
                command.businessDate(),
                command.amount(),
                references.currency(),
                command.confirmedBy());
        // The event must be inserted exactly once, and its status, read back through the mapper,
        // must be PENDING. Any other outcome is treated as a concurrent modification.
        if (eventInserted != 1 || !"PENDING".equals(mapper.lockPayableAccountingEventStatus(payablePublicId))) {
            throw conflict();
        }
        // The audit details are built with Map.of, which throws NullPointerException on a null
        // value, so every public id, the currency and both amounts must be non-null here. Amounts
        // are written with toPlainString to keep plain decimal form.
        auditService.recordScoped(
                references.companyPublicId(),
                references.projectPublicId(),
                "SOURCE_OA04_PAYABLE_PROJECT",
                "PAYABLE",
                payablePublicId,
                "SUCCESS",
                command.opinion(),
                null,
                Map.of(
                        "sourceDocumentId", command.sourceDocumentPublicId(),
                        "status", "CONFIRMED",
                        "contractId", references.contractPublicId(),
                        "supplierId", references.counterpartyPublicId(),
                        "costCategoryId", category.publicId(),
                        "amount", command.amount().toPlainString(),
                        "invoicedAmount", command.invoicedAmount().toPlainString(),
                        "currency", references.currency()));
    }

    /**
     * Rejects the command before any database access. All internal ids must be positive, every
     * public id and text field non-blank, the date present, amount strictly positive and
     * invoicedAmount zero or more; every failure reports under the single key payableAmount.
     */
    private void validate(ApprovedPayableCommand command) {
        if (command == null
                || command.companyId() <= 0
                || command.projectId() <= 0
                || command.sourceDocumentId() <= 0
                || command.sourceVersionId() <= 0
                || command.createdBy() <= 0
                || command.confirmedBy() <= 0
                || blank(command.sourceDocumentPublicId())
                || blank(command.contractPublicId())
                || blank(command.supplierPublicId())
                || blank(command.costCategoryPublicId())
                || blank(command.contractNo())
                || blank(command.supplierName())
                || blank(command.costType())
                || command.businessDate() == null
                || invalidMoney(command.amount(), true)
                || invalidMoney(command.invoicedAmount(), false)) {
            throw validation("payableAmount", "应付投影参数无效");
        }
    }

    private void validateReferences(
            ApprovedPayableCommand command,
            ContractCostMapper.ApprovedPayableReferences references) {
        if (references == null
                || !"ACTIVE".equals(references.contractStatus())
                || !"ACTIVE".equals(references.companyStatus())
                || !"ACTIVE".equals(references.projectStatus())
                || references.companyId() != command.companyId()
                || references.projectId() != command.projectId()) {
            throw validation("contractId", "公司、项目或合同不存在、未生效，或归属关系不一致");
        }
        // Only counterparties of type SUPPLIER or BOTH may receive a payable. The supplier public
        // id must equal the contract's counterparty id exactly, with no normalization.
        if (!Set.of("SUPPLIER", "BOTH").contains(references.counterpartyType())
                || !"ACTIVE".equals(references.counterpartyStatus())
                || !references.counterpartyPublicId().equals(command.supplierPublicId())) {
            throw validation("supplierId", "所选供应商未生效、类型不符或不属于该合同");
        }
        // Contract number and supplier name are compared through normalized, so differences in
        // character width, surrounding spaces or case do not count as a mismatch.
        if (!normalized(references.contractBusinessNo()).equals(normalized(command.contractNo()))) {
            throw validation("costContractNo", "成本合同编号与所选生效合同不一致");
        }
        if (!normalized(references.counterpartyName()).equals(normalized(command.supplierName()))) {
            throw validation("supplierName", "供应商名称与所选生效供应商不一致");
        }
    }

    private void validateCategory(
            ApprovedPayableCommand command,
            ContractCostMapper.ApprovedPayableCostCategory category) {
        if (category == null || !"ACTIVE".equals(category.status())) {
            throw validation("costCategoryId", "成本分类不存在或未生效");
        }
        // The cost type is matched to the category name after normalization and after dropping one
        // trailing 费, so 材料费 and 材料 compare equal.
        if (!normalizedCostType(category.name()).equals(normalizedCostType(command.costType()))) {
            throw validation("costType", "费用成本类型与所选成本分类不一致");
        }
    }

    /**
     * Money must have exactly two decimals and at most 20 significant digits, which leaves 18
     * integer digits; 10.5 and 10.500 fail while 10.50 passes. positive decides whether zero is
     * rejected (amount) or allowed (invoicedAmount), and negatives always fail.
     */
    private boolean invalidMoney(BigDecimal value, boolean positive) {
        return value == null
                || value.scale() != 2
                || value.precision() > 20
                || (positive ? value.signum() <= 0 : value.signum() < 0);
    }

    private String normalizedCostType(String value) {
        var normalized = normalized(value);
        return normalized.endsWith("费") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    /**
     * NFKC folds compatibility forms such as full-width letters into ASCII before stripping and
     * upper-casing in Locale.ROOT. So ＡＢ-01 and "ab-01 " both become AB-01.
     */
    private String normalized(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFKC).strip().toUpperCase(Locale.ROOT);
    }

    private boolean blank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Every validation failure shares one top-level message and carries a single field-to-reason
     * entry naming the input that failed.
     */
    private BusinessException validation(String field, String message) {
        return new BusinessException(
                HttpStatus.UNPROCESSABLE_ENTITY,
                ErrorCode.VALIDATION_FAILED,
                "审批来源不能生成应付记录",
                Map.of(field, message));
    }

    private BusinessException invalidState(String message) {
        return new BusinessException(HttpStatus.CONFLICT, ErrorCode.INVALID_STATE_TRANSITION, message);
    }

    private BusinessException conflict() {
        return new BusinessException(HttpStatus.CONFLICT, ErrorCode.CONCURRENT_MODIFICATION, "应付投影并发冲突，请重试");
    }

    /**
     * Input built by the caller from the approved OA-04 source. It holds internal ids for scoping
     * and writes, public ids and texts that are checked against stored records, and createdBy and
     * confirmedBy for the separation-of-duties rule.
     */
    public record ApprovedPayableCommand(
            long companyId,
            long projectId,
            long sourceDocumentId,
            String sourceDocumentPublicId,
            long sourceVersionId,
            String contractPublicId,
            String supplierPublicId,
            String costCategoryPublicId,
            String contractNo,
            String supplierName,
            String costType,
            LocalDate businessDate,
            BigDecimal amount,
            BigDecimal invoicedAmount,
            long createdBy,
            long confirmedBy,
            String opinion) {
    }
}
