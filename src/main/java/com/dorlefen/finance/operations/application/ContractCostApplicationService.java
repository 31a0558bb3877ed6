/*
 * Runs the contract cost ledger: it lists, summarises and exports the contracts the current user
 * and role may see, and builds a contract detail with its changes, settlements, payables, invoices
 * and payments. It also handles the commands that register or void contract changes, settlements
 * and payables, and that confirm payables. Each command checks the permission, loads the target by
 * public id, checks scope against the amount and locks the contract or child row. It then compares
 * versions and checks status and amount limits before writing through the mapper. Each write's row
 * count acts as an optimistic-lock check. Finally the command re-reads the detail and records an
 * audit entry with the before row and after view.
 */
package com.dorlefen.finance.operations.application;

import com.dorlefen.finance.iam.domain.FinancePrincipal;
import com.dorlefen.finance.operations.api.ContractCostContracts;
import com.dorlefen.finance.operations.api.ContractCostViews;
import com.dorlefen.finance.operations.infrastructure.ContractCostMapper;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.api.PageResult;
import com.dorlefen.finance.shared.audit.AuditService;
import com.dorlefen.finance.shared.id.UlidGenerator;
import com.dorlefen.finance.shared.security.AuthorizationService;
import com.dorlefen.finance.shared.security.IdentityContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ContractCostApplicationService {
    /**
     * Accepts exactly 26 characters drawn from digits and uppercase letters other than I, L, O and
     * U. publicId() trims and uppercases the input before matching, so a lowercase id is accepted.
     */
    private static final Pattern PUBLIC_ID = Pattern.compile("[0-9A-HJKMNP-TV-Z]{26}");
    /**
     * Contract status filter values. optionalStatus() uppercases the input before the membership
     * test, so "active" filters as ACTIVE.
     */
    private static final Set<String> STATUSES = Set.of(
            "DRAFT", "REVIEWING", "RETURNED", "ACTIVE", "SETTLED", "DISABLED", "VOID"
    );
    /**
     * Maps client sort keys to SQL expressions. orderBy() only ever returns one of these values
     * followed by ASC or DESC, so the order clause handed to listContracts is built from fixed
     * text. The settlementAmount key sorts by the settlement amount, or by original plus approved
     * changes when there is none, which is the same rule as contractLimit(). The payable and paid
     * keys sort a missing summary as 0.
     */
    private static final Map<String, String> SORT_COLUMNS = Map.of(
            "updatedAt", "contract.updated_at",
            "originalAmount", "contract.original_amount",
            "settlementAmount", "COALESCE(contract.settlement_amount, contract.original_amount + "
                    + "contract.approved_change_amount)",
            "payableAmount", "COALESCE(payable_summary.payable_amount, 0)",
            "paidAmount", "COALESCE(payable_summary.paid_amount, 0)"
    );

    /**
     * The mapper does every read and write. Update methods return affected row counts, and callers
     * treat any count other than 1 as a concurrent modification.
     */
    private final ContractCostMapper mapper;
    /**
     * Supplies the principal and active role that actor() packs into an Actor. The mapper uses
     * that Actor to limit which contracts are visible.
     */
    private final IdentityContext identityContext;
    private final AuthorizationService authorizationService;
    private final AuditService auditService;
    private final UlidGenerator ulidGenerator;

    public ContractCostApplicationService(
            ContractCostMapper mapper,
            IdentityContext identityContext,
            AuthorizationService authorizationService,
            AuditService auditService,
            UlidGenerator ulidGenerator
    ) {
        this.mapper = mapper;
        this.identityContext = identityContext;
        this.authorizationService = authorizationService;
        this.auditService = auditService;
        this.ulidGenerator = ulidGenerator;
    }

    /**
     * Requires the view permission, then normalises the filters through query(), which throws 400
     * on bad paging, dates, ids, status or sort. It counts the matching rows and fetches one page
     * at the precomputed offset. For example, page 3 with size 20 reads 20 rows from offset 40.
     * Each row is mapped without actions.
     */
    @Transactional(readOnly = true)
    public LedgerPage list(String companyId, String projectId, String counterpartyId, String keyword,
                           String status, String costCategoryId, LocalDate businessDateFrom,
                           LocalDate businessDateTo, String sort, int page, int size) {
        authorizationService.requirePermission("contractcost:ledger:view");
        Query query = query(companyId, projectId, counterpartyId, keyword, status, costCategoryId,
                businessDateFrom, businessDateTo, sort, page, size);
        Actor actor = actor();
        long total = count(actor, query);
        List<ContractCostViews.ContractLedgerItemView> items = rows(
                actor, query, query.size(), query.offset()).stream()
                .map(this::view).toList();
        // The summary uses the same filters but no sort, limit or offset. Its totals therefore
        // cover every matching contract, not just the rows on this page.
        ContractCostMapper.SummaryRow summary = mapper.summarizeContracts(actor.userId(), actor.roleCode(),
                query.companyId(), query.projectId(), query.counterpartyId(), query.keyword(),
                query.status(), query.costCategoryId(), query.businessDateFrom(), query.businessDateTo());
        // A null summary row is turned into zero totals by summary().
        return new LedgerPage(new PageResult<>(items, total, query.page(), query.size()), summary(summary));
    }

    /**
     * Builds the filter dropdown options. Companies, projects and counterparties are restricted by
     * the actor's user and role. Cost categories are loaded without actor arguments.
     */
    @Transactional(readOnly = true)
    public ContractCostViews.FilterOptionsView references() {
        authorizationService.requirePermission("contractcost:ledger:view");
        Actor actor = actor();
        return new ContractCostViews.FilterOptionsView(
                references(mapper.listCompanies(actor.userId(), actor.roleCode())),
                references(mapper.listProjects(actor.userId(), actor.roleCode())),
                references(mapper.listCounterparties(actor.userId(), actor.roleCode())),
                references(mapper.listCostCategories())
        );
    }

    @Transactional(readOnly = true)
    public ContractCostViews.ContractLedgerDetailView detail(String publicId) {
        // Only the view permission is required here; command permissions are evaluated below and
        // only shape the action lists.
        authorizationService.requirePermission("contractcost:ledger:view");
        // A malformed id fails with 400 before any database read.
        String safeId = publicId(publicId);
        Actor actor = actor();
        ContractCostMapper.ContractRow row = mapper.findContract(actor.userId(), actor.roleCode(), safeId);
        // A missing contract and one hidden from this actor give the same 404, so the response
        // does not reveal whether the contract exists.
        if (row == null) {
            throw new BusinessException(HttpStatus.NOT_FOUND, ErrorCode.RESOURCE_NOT_FOUND,
                    "合同不存在或当前身份无权查看");
        }
        // Maintenance actions on changes and settlements are offered only on ACTIVE contracts.
        // This matches requireActive() in voidChange and voidSettlement.
        boolean canMaintain = "ACTIVE".equals(row.status())
                && authorizationService.hasScope("contractcost:contract:maintain",
                        row.companyPublicId(), row.projectPublicId());
        // Unlike maintenance, the confirm flag ignores contract status. Each payable line then
        // applies its own status and creator checks in payable().
        boolean canConfirmPayable = authorizationService.hasScope("contractcost:payable:confirm",
                row.companyPublicId(), row.projectPublicId());
        // Child collections are loaded by the internal contract id. Only the contract line itself
        // carries contract-level actions, because view(row, true) is used.
        return new ContractCostViews.ContractLedgerDetailView(
                view(row, true),
                mapper.listContractChanges(row.id()).stream()
                        .map(item -> change(item, canMaintain)).toList(),
                mapper.listContractSettlements(row.id()).stream()
                        .map(item -> settlement(item, canMaintain)).toList(),
                mapper.listPayables(row.id()).stream()
                        .map(item -> payable(item, actor, canConfirmPayable)).toList(),
                mapper.listInvoices(row.id()).stream().map(this::invoice).toList(),
                mapper.listPayments(row.id()).stream().map(this::payment).toList()
        );
    }

    @Transactional
    public ContractCostViews.ContractLedgerDetailView createChange(
            String contractPublicId, ContractCostContracts.ContractChangeCreateRequest request) {
        // Checks the permission, then the scope for the absolute change amount. A change of
        // -500.00 is therefore authorised as 500.00.
        authorizationService.requirePermission("contractcost:contract:maintain");
        Actor actor = actor();
        // The first read is not locked and only provides company and project for the scope check.
        // The values used for the business rules come from lockContract() below.
        ContractCostMapper.ContractCommandRow found = contractCommand(contractPublicId);
        BigDecimal amount = signedMoney(request.changeAmount());
        authorizationService.requireScope("contractcost:contract:maintain",
                found.companyPublicId(), found.projectPublicId(), amount.abs());
        // Locks the contract row and rejects the request when the client's contractVersion differs
        // from the stored version. A stale form therefore cannot apply a change to newer figures.
        ContractCostMapper.ContractCommandRow current = lockContract(
                found.id(), request.contractVersion());
        requireActive(current.status(), "只有生效中的合同可以登记变更");
        // Example: original 1000.00, approved changes 200.00 and a change of -300.00 give 900.00.
        // That is rejected only if it is below zero, or, while no settlement exists, below the
        // current payable amount, for example 950.00.
        BigDecimal projectedAmount = current.originalAmount()
                .add(current.approvedChangeAmount())
                .add(amount);
        if (projectedAmount.signum() < 0) {
            throw validation("变更后的合同总额不能小于零");
        }
        // Once a settlement exists the limit is the settlement amount (see contractLimit()), so
        // changes no longer constrain payables.
        if (current.settlementAmount() == null
                && projectedAmount.compareTo(current.payableAmount()) < 0) {
            throw contractLimitExceeded("变更后的合同总额不能低于现有有效应付金额");
        }
        String publicId = ulidGenerator.next();
        // The insert can raise DuplicateKeyException for a repeated change number. The
        // version-guarded amount update raises a conflict when another writer has moved the
        // contract version since the lock.
        try {
            mapper.insertContractChange(publicId, current.id(),
                    cleanRequired(request.changeNo(), 64), amount,
                    request.effectiveDate(), cleanRequired(request.reason(), 1000), actor.userId());
            if (mapper.addApprovedChangeAmount(current.id(), current.version(), amount,
                    actor.userId()) != 1) {
                throw conflict();
            }
        } catch (DuplicateKeyException exception) {
            throw duplicate("同一合同下的变更编号已存在");
        }
        // Re-reading through detail() inside the same transaction returns the updated figures and
        // reapplies the view permission and visibility rules.
        ContractCostViews.ContractLedgerDetailView result = detail(current.publicId());
        auditService.recordScoped(current.companyPublicId(), current.projectPublicId(),
                "CONTRACT_CHANGE_CREATE", "CONTRACT_CHANGE", publicId, "SUCCESS",
                request.reason().trim(), current, result);
        return result;
    }

    @Transactional
    public ContractCostViews.ContractLedgerDetailView voidChange(
            String changePublicId, long expectedVersion, String reason) {
        // The scope is checked against the stored change amount, taken as an absolute value,
        // rather than any client-supplied figure.
        authorizationService.requirePermission("contractcost:contract:maintain");
        Actor actor = actor();
        ContractCostMapper.ContractChangeCommandRow found = contractChangeCommand(changePublicId);
        authorizationService.requireScope("contractcost:contract:maintain",
                found.companyPublicId(), found.projectPublicId(), found.changeAmount().abs());
        // The contract is locked before the change row, without a client version. The version
        // check applies to the change row instead. Both void commands take locks in this
        // contract-then-child order.
        ContractCostMapper.ContractCommandRow contract = lockContract(found.contractId(), null);
        requireActive(contract.status(), "只有生效中合同的变更可以作废");
        ContractCostMapper.ContractChangeCommandRow current = mapper.lockContractChange(found.id());
        if (current == null) {
            throw notFound("合同变更不存在");
        }
        requireVersion(current.version(), expectedVersion);
        if (!"APPROVED".equals(current.status())) {
            throw transition("只有已批准的合同变更可以作废");
        }
        // Voiding removes the change's effect. Example: original 1000.00 with approved changes of
        // 300.00, where this change is +300.00, projects to 1000.00. Voiding a negative change
        // raises the total instead.
        BigDecimal projectedAmount = contract.originalAmount()
                .add(contract.approvedChangeAmount())
                .subtract(current.changeAmount());
        if (projectedAmount.signum() < 0) {
            throw validation("作废变更后的合同总额不能小于零");
        }
        if (contract.settlementAmount() == null
                && projectedAmount.compareTo(contract.payableAmount()) < 0) {
            throw contractLimitExceeded("作废变更后的合同总额不能低于现有有效应付金额");
        }
        // The contract update runs only if the change row was voided at the expected version.
        // Either count being wrong gives a version conflict.
        if (mapper.voidContractChange(current.id(), expectedVersion) != 1
                || mapper.addApprovedChangeAmount(contract.id(), contract.version(),
                        current.changeAmount().negate(), actor.userId()) != 1) {
            throw conflict();
        }
        ContractCostViews.ContractLedgerDetailView result = detail(current.contractPublicId());
        auditService.recordScoped(found.companyPublicId(), found.projectPublicId(),
                "CONTRACT_CHANGE_VOID", "CONTRACT_CHANGE", current.publicId(), "SUCCESS",
                cleanRequired(reason, 1000), current, result);
        return result;
    }

    @Transactional
    public ContractCostViews.ContractLedgerDetailView createSettlement(
            String contractPublicId, ContractCostContracts.ContractSettlementCreateRequest request) {
        // Settlements may be zero (nonnegativeMoney()), and the scope is checked against the
        // settlement amount itself.
        authorizationService.requirePermission("contractcost:contract:maintain");
        Actor actor = actor();
        ContractCostMapper.ContractCommandRow found = contractCommand(contractPublicId);
        BigDecimal amount = nonnegativeMoney(request.settlementAmount());
        authorizationService.requireScope("contractcost:contract:maintain",
                found.companyPublicId(), found.projectPublicId(), amount);
        ContractCostMapper.ContractCommandRow current = lockContract(
                found.id(), request.contractVersion());
        requireActive(current.status(), "只有生效中的合同可以登记结算");
        // The source must be an approved OA-11 document whose current version is approved and
        // whose company and project match the locked contract; see sourceDocument().
        ContractCostMapper.SourceDocumentRow source = sourceDocument(
                current, request.sourceDocumentId(), "OA-11");
        String publicId = ulidGenerator.next();
        try {
            mapper.insertContractSettlement(publicId, current.id(),
                    cleanRequired(request.settlementNo(), 64), amount, request.settlementDate(),
                    source.id(), source.currentVersionId(), actor.userId());
            // refreshSettlementAmount() is guarded by the locked contract version, and a count
            // other than 1 means another writer got there first.
            if (mapper.refreshSettlementAmount(current.id(), current.version(), actor.userId()) != 1) {
                throw conflict();
            }
            // The contract is read again after the refresh so the payable check uses the newly
            // stored settlement amount. Example: a settlement of 800.00 against 900.00 of payables
            // is rejected.
            ensurePayablesWithinLimit(mapper.lockContract(current.id()));
        } catch (DuplicateKeyException exception) {
            // Two unique constraints can fire. Finding the source-document constraint name in the
            // exception chain means this OA-11 document already produced a settlement. Any other
            // duplicate is reported as a repeated settlement number.
            if (duplicateConstraint(exception, "uk_fin_contract_settlement_source_document")) {
                throw duplicateSource("该 OA-11 来源单据已生成合同结算");
            }
            throw duplicate("同一合同下的结算编号已存在");
        }
        ContractCostViews.ContractLedgerDetailView result = detail(current.publicId());
        auditService.recordScoped(current.companyPublicId(), current.projectPublicId(),
                "CONTRACT_SETTLEMENT_CREATE", "CONTRACT_SETTLEMENT", publicId, "SUCCESS",
                null, current, result);
        return result;
    }

    @Transactional
    public ContractCostViews.ContractLedgerDetailView voidSettlement(
            String settlementPublicId, long expectedVersion, String reason) {
        // Mirrors voidChange: permission, scope on the stored amount, contract lock, then child
        // lock with the client version.
        authorizationService.requirePermission("contractcost:contract:maintain");
        Actor actor = actor();
        ContractCostMapper.ContractSettlementCommandRow found =
                contractSettlementCommand(settlementPublicId);
        authorizationService.requireScope("contractcost:contract:maintain",
                found.companyPublicId(), found.projectPublicId(), found.settlementAmount());
        ContractCostMapper.ContractCommandRow contract = lockContract(found.contractId(), null);
        requireActive(contract.status(), "只有生效中合同的结算可以作废");
        ContractCostMapper.ContractSettlementCommandRow current =
                mapper.lockContractSettlement(found.id());
        if (current == null) {
            throw notFound("合同结算不存在");
        }
        requireVersion(current.version(), expectedVersion);
        if (!"CONFIRMED".equals(current.status())) {
            throw transition("只有已确认的合同结算可以作废");
        }
        // The settlement is voided first, and the contract's settlement amount is refreshed only
        // if that succeeded at the expected version.
        if (mapper.voidContractSettlement(current.id(), expectedVersion) != 1
                || mapper.refreshSettlementAmount(contract.id(), contract.version(),
                        actor.userId()) != 1) {
            throw conflict();
        }
        // After a void the limit may fall back to original plus changes, or to whatever the
        // refreshed amount is. Payables must still fit under the re-read limit.
        ensurePayablesWithinLimit(mapper.lockContract(contract.id()));
        ContractCostViews.ContractLedgerDetailView result = detail(current.contractPublicId());
        auditService.recordScoped(found.companyPublicId(), found.projectPublicId(),
                "CONTRACT_SETTLEMENT_VOID", "CONTRACT_SETTLEMENT", current.publicId(), "SUCCESS",
                cleanRequired(reason, 1000), current, result);
        return result;
    }

    @Transactional
    public ContractCostViews.ContractLedgerDetailView createPayable(
            String contractPublicId, ContractCostContracts.PayableCreateRequest request) {
        // Payables need a positive amount with at most two decimals, and the scope is checked
        // against that amount.
        authorizationService.requirePermission("contractcost:payable:create");
        Actor actor = actor();
        ContractCostMapper.ContractCommandRow found = contractCommand(contractPublicId);
        BigDecimal amount = positiveMoney(request.amount());
        authorizationService.requireScope("contractcost:payable:create",
                found.companyPublicId(), found.projectPublicId(), amount);
        ContractCostMapper.ContractCommandRow current = lockContract(
                found.id(), request.contractVersion());
        requireActive(current.status(), "只有生效中的合同可以登记应付");
        // A new payable may bring the total up to the limit exactly, but not past it. Example: a
        // limit of 1000.00 with 700.00 already payable accepts 300.00 and rejects 300.01.
        if (current.payableAmount().add(amount).compareTo(contractLimit(current)) > 0) {
            throw contractLimitExceeded("新增应付后将超过当前合同或结算额度");
        }
        // The category id is format-checked first (400), and then must resolve to an active
        // category (404).
        Long categoryId = mapper.findActiveCostCategoryId(publicId(request.costCategoryId()));
        if (categoryId == null) {
            throw notFound("成本分类不存在或未启用");
        }
        ContractCostMapper.SourceDocumentRow source = sourceDocument(
                current, request.sourceDocumentId(), "OA-04");
        String publicId = ulidGenerator.next();
        try {
            // The payable copies company, project and counterparty from the locked contract rather
            // than from the request.
            mapper.insertPayable(publicId, cleanRequired(request.businessNo(), 64),
                    current.companyId(), current.projectId(), current.id(), current.counterpartyId(),
                    source.id(), source.currentVersionId(), categoryId, request.businessDate(),
                    amount, actor.userId());
            // touchContract() is guarded by the locked version, so concurrent payable creations on
            // the same contract cannot both pass the limit check with stale totals.
            if (mapper.touchContract(current.id(), current.version(), actor.userId()) != 1) {
                throw conflict();
            }
        } catch (DuplicateKeyException exception) {
            // Uses the same constraint-name check as settlements, here for OA-04 documents.
            if (duplicateConstraint(exception, "uk_fin_payable_source_document")) {
                throw duplicateSource("该 OA-04 来源单据已生成应付记录");
            }
            throw duplicate("应付编号已存在");
        }
        ContractCostViews.ContractLedgerDetailView result = detail(current.publicId());
        auditService.recordScoped(current.companyPublicId(), current.projectPublicId(),
                "PAYABLE_CREATE", "PAYABLE", publicId, "SUCCESS", null, current, result);
        return result;
    }

    @Transactional
    public ContractCostViews.ContractLedgerDetailView confirmPayable(String payablePublicId,
                                                                     long expectedVersion) {
        // Only the payable row is locked here, not the contract.
        authorizationService.requirePermission("contractcost:payable:confirm");
        Actor actor = actor();
        ContractCostMapper.PayableCommandRow found = payableCommand(payablePublicId);
        authorizationService.requireScope("contractcost:payable:confirm", found.companyPublicId(),
                found.projectPublicId(), found.amount());
        ContractCostMapper.PayableCommandRow current = mapper.lockPayable(found.id());
        if (current == null) {
            throw notFound("应付记录不存在");
        }
        requireVersion(current.version(), expectedVersion);
        if (!"PENDING".equals(current.status())) {
            throw transition("只有待确认应付可以确认");
        }
        // Separation of duties: the user who registered the payable cannot confirm it. payable()
        // hides the CONFIRM action under the same rule.
        if (current.createdBy() == actor.userId()) {
            throw sod("应付登记人与确认人必须为不同人员");
        }
        if (mapper.confirmPayable(current.id(), expectedVersion, actor.userId()) != 1) {
            throw conflict();
        }
        // Inserts the accounting event whose keys are derived from the payable public id: "EVT-"
        // plus the id and "PAYABLE-" plus the id.
        mapper.insertPayableAccountingEvent(ulidGenerator.next(), "EVT-" + current.publicId(),
                current.publicId(), "PAYABLE-" + current.publicId(), 1, current.companyId(),
                current.projectId(), current.counterpartyId(), current.businessDate(),
                current.amount(), current.currency(), actor.userId());
        // The event status is read back under lock. Any value other than PENDING, including no
        // row, is reported as a conflict.
        if (!"PENDING".equals(mapper.lockPayableAccountingEventStatus(current.publicId()))) {
            throw conflict();
        }
        ContractCostViews.ContractLedgerDetailView result = detail(current.contractPublicId());
        auditService.recordScoped(current.companyPublicId(), current.projectPublicId(),
                "PAYABLE_CONFIRM", "PAYABLE", current.publicId(), "SUCCESS", null, current, result);
        return result;
    }

    @Transactional
    public ContractCostViews.ContractLedgerDetailView voidPayable(String payablePublicId,
                                                                  long expectedVersion,
                                                                  String reason) {
        // Voiding uses the confirm permission and scope, not the create permission.
        authorizationService.requirePermission("contractcost:payable:confirm");
        Actor actor = actor();
        ContractCostMapper.PayableCommandRow found = payableCommand(payablePublicId);
        authorizationService.requireScope("contractcost:payable:confirm", found.companyPublicId(),
                found.projectPublicId(), found.amount());
        ContractCostMapper.PayableCommandRow current = mapper.lockPayable(found.id());
        if (current == null) {
            throw notFound("应付记录不存在");
        }
        requireVersion(current.version(), expectedVersion);
        // Only PENDING or CONFIRMED payables with no paid amount and no payment requests can be
        // voided.
        if (!Set.of("PENDING", "CONFIRMED").contains(current.status())) {
            throw transition("只有待确认或已确认且未付款的应付可以作废");
        }
        if (current.paidAmount().signum() != 0 || current.paymentCount() > 0) {
            throw transition("已有付款金额或付款申请的应付不能作废");
        }
        // A null status means no accounting event exists. PENDING or VOID events do not block the
        // void, while any other status routes the user to the accounting correction process.
        String accountingStatus = mapper.lockPayableAccountingEventStatus(current.publicId());
        if (accountingStatus != null && !Set.of("PENDING", "VOID").contains(accountingStatus)) {
            throw transition("该应付已经进入记账处理，需通过记账更正流程处理");
        }
        if (mapper.voidPayable(current.id(), expectedVersion, actor.userId()) != 1) {
            throw conflict();
        }
        // Only a PENDING event is voided along with the payable. A VOID event or a missing event
        // is left untouched.
        if ("PENDING".equals(accountingStatus)
                && mapper.voidPayableAccountingEvent(current.publicId()) != 1) {
            throw conflict();
        }
        ContractCostViews.ContractLedgerDetailView result = detail(current.contractPublicId());
        auditService.recordScoped(current.companyPublicId(), current.projectPublicId(),
                "PAYABLE_VOID", "PAYABLE", current.publicId(), "SUCCESS",
                cleanRequired(reason, 1000), current, result);
        return result;
    }

    @Transactional
    public byte[] export(String companyId, String projectId, String counterpartyId, String keyword,
                         String status, String costCategoryId, LocalDate businessDateFrom,
                         LocalDate businessDateTo, String sort) {
        // Needs its own export permission. Page 1 and size 20 are passed only to satisfy query()
        // validation; the export limit comes from the count instead.
        authorizationService.requirePermission("contractcost:ledger:export");
        Query query = query(companyId, projectId, counterpartyId, keyword, status, costCategoryId,
                businessDateFrom, businessDateTo, sort, 1, 20);
        Actor actor = actor();
        long total = count(actor, query);
        // Rejects more than 10000 matching rows before any rows are fetched. This also keeps the
        // int cast below within range.
        if (total > 10000) {
            throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED,
                    "单次最多导出 10000 条，请缩小筛选范围");
        }
        List<ContractCostViews.ContractLedgerItemView> items = rows(
                actor, query, Math.max(1, (int) total), 0).stream().map(this::view).toList();
        // Starts with a UTF-8 byte order mark and a fixed header. Rows end in CRLF, and the column
        // order must match the appends below.
        StringBuilder csv = new StringBuilder(
                "\uFEFF合同编号,合同名称,公司,项目,供应商,原合同额,批准变更,结算金额,已开票,待确认应付,已应付,已付款,可付余额,币种,状态,更新时间\r\n");
        for (ContractCostViews.ContractLedgerItemView item : items) {
            // Numeric fields are already formatted strings from money() and are appended unquoted.
            // Text fields and the nullable settlement amount go through csv(), so a missing
            // settlement becomes an empty cell.
            csv.append(csv(item.businessNo())).append(',').append(csv(item.name())).append(',')
                    .append(csv(item.company().name())).append(',').append(csv(item.project().name()))
                    .append(',').append(csv(item.counterparty().name())).append(',')
                    .append(item.originalAmount()).append(',').append(item.approvedChangeAmount()).append(',')
                    .append(csv(item.settlementAmount())).append(',').append(item.invoicedAmount())
                    .append(',').append(item.pendingPayableAmount()).append(',')
                    .append(item.payableAmount()).append(',')
                    .append(item.paidAmount()).append(',').append(item.availableAmount()).append(',')
                    .append(item.currency()).append(',').append(item.status()).append(',')
                    .append(item.updatedAt()).append("\r\n");
        }
        // The audit entry records the filtered company and project, and the exported row count as
        // the after value.
        auditService.recordScoped(query.companyId(), query.projectId(), "CONTRACT_LEDGER_EXPORT",
                "CONTRACT_LEDGER", "FILTERED", "SUCCESS", "导出 " + total + " 条", null,
                Map.of("count", total));
        return csv.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Passes exactly the filter arguments that count() uses, plus the whitelisted order clause and
     * paging. A new filter has to be added to both methods and to summarizeContracts to keep
     * totals and rows consistent.
     */
    private List<ContractCostMapper.ContractRow> rows(Actor actor, Query query, int limit, int offset) {
        return mapper.listContracts(actor.userId(), actor.roleCode(), query.companyId(),
                query.projectId(), query.counterpartyId(), query.keyword(), query.status(),
                query.costCategoryId(), query.businessDateFrom(), query.businessDateTo(),
                query.orderBy(), limit, offset);
    }

    private long count(Actor actor, Query query) {
        return mapper.countContracts(actor.userId(), actor.roleCode(), query.companyId(),
                query.projectId(), query.counterpartyId(), query.keyword(), query.status(),
                query.costCategoryId(), query.businessDateFrom(), query.businessDateTo());
    }

    /**
     * Validates and normalises every list and export parameter into a Query. All failures are 400
     * query errors.
     */
    private Query query(String companyId, String projectId, String counterpartyId, String keyword,
                        String status, String costCategoryId, LocalDate businessDateFrom,
                        LocalDate businessDateTo, String sort, int page, int size) {
        if (page < 1 || !Set.of(20, 50, 100).contains(size)) {
            throw queryError("分页参数只能使用 page>=1 且 size 为 20、50 或 100");
        }
        if (businessDateFrom != null && businessDateTo != null && businessDateTo.isBefore(businessDateFrom)) {
            throw queryError("业务日期结束值不能早于开始值");
        }
        // The offset is computed in long so large page numbers cannot overflow. Example: page 3
        // with size 50 gives 100, while page 2147483647 with size 100 exceeds Integer.MAX_VALUE
        // and is rejected.
        long rawOffset = (long) (page - 1) * size;
        if (rawOffset > Integer.MAX_VALUE) {
            throw queryError("页码超出允许范围");
        }
        return new Query(optionalPublicId(companyId), optionalPublicId(projectId),
                optionalPublicId(counterpartyId), clean(keyword), optionalStatus(status),
                optionalPublicId(costCategoryId), businessDateFrom, businessDateTo,
                orderBy(sort), page, size, (int) rawOffset);
    }

    private ContractCostViews.ContractLedgerItemView view(ContractCostMapper.ContractRow row) {
        return view(row, false);
    }

    /**
     * includeActions is true only for the detail header. Ledger and export rows skip
     * contractActions(), which avoids the per-row scope checks.
     */
    private ContractCostViews.ContractLedgerItemView view(ContractCostMapper.ContractRow row,
                                                          boolean includeActions) {
        return new ContractCostViews.ContractLedgerItemView(
                row.publicId(), row.businessNo(), row.name(),
                reference(row.companyPublicId(), row.companyCode(), row.companyName()),
                reference(row.projectPublicId(), row.projectCode(), row.projectName()),
                reference(row.counterpartyPublicId(), row.counterpartyCode(), row.counterpartyName()),
                money(row.originalAmount()), money(row.approvedChangeAmount()),
                nullableMoney(row.settlementAmount()), money(row.invoicedAmount()),
                money(row.pendingPayableAmount()), money(row.payableAmount()), money(row.paidAmount()),
                money(row.availableAmount()), row.currency(), row.status(), row.version(),
                row.updatedAt(), includeActions ? contractActions(row) : List.of());
    }

    /**
     * A null summary row yields a contract count of 0 and "0.00" for every amount, because money()
     * treats null as zero.
     */
    private ContractCostViews.ContractLedgerSummaryView summary(ContractCostMapper.SummaryRow row) {
        return new ContractCostViews.ContractLedgerSummaryView(
                row == null ? 0 : row.contractCount(), money(row == null ? null : row.originalAmount()),
                money(row == null ? null : row.approvedChangeAmount()),
                money(row == null ? null : row.settlementAmount()),
                money(row == null ? null : row.invoicedAmount()),
                money(row == null ? null : row.pendingPayableAmount()),
                money(row == null ? null : row.payableAmount()),
                money(row == null ? null : row.paidAmount()),
                money(row == null ? null : row.availableAmount())
        );
    }

    /**
     * Builds a payable line and its actions. CONFIRM follows confirmPayable()'s status and creator
     * rules. VOID follows voidPayable()'s status and payment checks but not its accounting-event
     * check, so voidPayable() can still refuse an offered VOID.
     */
    private ContractCostViews.PayableLineView payable(ContractCostMapper.PayableRow row,
                                                      Actor actor, boolean canConfirm) {
        ContractCostViews.ReferenceView category = row.categoryPublicId() == null
                ? null : reference(row.categoryPublicId(), row.categoryCode(), row.categoryName());
        List<String> actions = new ArrayList<>();
        if (canConfirm && row.createdBy() != actor.userId() && "PENDING".equals(row.status())) {
            actions.add("CONFIRM");
        }
        if (canConfirm && Set.of("PENDING", "CONFIRMED").contains(row.status())
                && row.paidAmount().signum() == 0 && row.paymentCount() == 0) {
            actions.add("VOID");
        }
        return new ContractCostViews.PayableLineView(row.publicId(), row.businessNo(),
                row.businessDate(), row.sourceDocumentPublicId(),
                row.sourceVersionPublicId(), category, money(row.amount()),
                money(row.invoicedAmount()), money(row.paidAmount()), money(row.unpaidAmount()),
                row.status(), row.version(), row.updatedAt(), actions);
    }

    /**
     * canMaintain already requires an ACTIVE contract, so VOID is offered only for APPROVED
     * changes on active contracts, matching voidChange().
     */
    private ContractCostViews.ContractChangeLineView change(
            ContractCostMapper.ContractChangeRow row, boolean canMaintain) {
        List<String> actions = canMaintain && "APPROVED".equals(row.status())
                ? List.of("VOID") : List.of();
        return new ContractCostViews.ContractChangeLineView(row.publicId(), row.changeNo(),
                money(row.changeAmount()), row.effectiveDate(), row.reason(), row.status(),
                row.version(), row.createdByName(), row.createdAt(), actions);
    }

    /**
     * Same rule as changes, with CONFIRMED as the voidable settlement status.
     */
    private ContractCostViews.ContractSettlementLineView settlement(
            ContractCostMapper.ContractSettlementRow row, boolean canMaintain) {
        List<String> actions = canMaintain && "CONFIRMED".equals(row.status())
                ? List.of("VOID") : List.of();
        return new ContractCostViews.ContractSettlementLineView(row.publicId(), row.settlementNo(),
                money(row.settlementAmount()), row.settlementDate(), row.sourceDocumentPublicId(),
                row.sourceVersionPublicId(), row.status(), row.version(), row.createdByName(),
                row.createdAt(), actions);
    }

    /**
     * Amounts are fixed to two decimals, while the tax rate keeps only its significant digits:
     * 0.1300 becomes "0.13".
     */
    private ContractCostViews.InvoiceLineView invoice(ContractCostMapper.InvoiceRow row) {
        return new ContractCostViews.InvoiceLineView(
                row.publicId(), row.businessNo(), row.requestedDate(), row.invoiceType(),
                money(row.amount()), decimal(row.taxRate()), row.invoiceNo(),
                row.issuedDate(), row.status(), row.updatedAt()
        );
    }

    private ContractCostViews.PaymentLineView payment(ContractCostMapper.PaymentRow row) {
        return new ContractCostViews.PaymentLineView(
                row.publicId(), row.businessNo(), row.requestedDate(), money(row.requestedAmount()),
                nullableMoney(row.approvedAmount()), row.purpose(), row.status(), row.updatedAt()
        );
    }

    private List<ContractCostViews.ReferenceView> references(
            List<ContractCostMapper.ReferenceRow> rows) {
        return rows.stream().map(row -> reference(row.publicId(), row.code(), row.name())).toList();
    }

    private ContractCostViews.ReferenceView reference(String publicId, String code, String name) {
        return new ContractCostViews.ReferenceView(publicId, code, name);
    }

    /**
     * Non-active contracts get no actions. Otherwise the maintenance scope adds both CREATE_CHANGE
     * and CREATE_SETTLEMENT, and the payable-create scope adds CREATE_PAYABLE.
     */
    private List<String> contractActions(ContractCostMapper.ContractRow row) {
        if (!"ACTIVE".equals(row.status())) {
            return List.of();
        }
        List<String> actions = new ArrayList<>();
        if (authorizationService.hasScope("contractcost:contract:maintain",
                row.companyPublicId(), row.projectPublicId())) {
            actions.add("CREATE_CHANGE");
            actions.add("CREATE_SETTLEMENT");
        }
        if (authorizationService.hasScope("contractcost:payable:create",
                row.companyPublicId(), row.projectPublicId())) {
            actions.add("CREATE_PAYABLE");
        }
        return actions;
    }

    /**
     * Blank input means "updatedAt,desc". The key is matched case-sensitively and the direction
     * case-insensitively. Example: "paidAmount,asc" becomes "COALESCE(payable_summary.paid_amount,
     * 0) ASC".
     */
    private String orderBy(String value) {
        String safe = value == null || value.isBlank() ? "updatedAt,desc" : value.trim();
        // The -1 limit keeps trailing empty parts, so "updatedAt," yields an empty direction that
        // fails below. Inner spaces are not trimmed, so "paidAmount, asc" also fails.
        String[] parts = safe.split(",", -1);
        if (parts.length != 2 || !SORT_COLUMNS.containsKey(parts[0])) {
            throw queryError("排序字段不在允许范围内");
        }
        String direction = parts[1].toUpperCase(Locale.ROOT);
        if (!Set.of("ASC", "DESC").contains(direction)) {
            throw queryError("排序方向只允许 asc 或 desc");
        }
        return SORT_COLUMNS.get(parts[0]) + " " + direction;
    }

    private String optionalStatus(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String safe = value.trim().toUpperCase(Locale.ROOT);
        if (!STATUSES.contains(safe)) {
            throw queryError("合同状态筛选值不存在");
        }
        return safe;
    }

    /**
     * A blank filter id means no filter, while a non-blank one must match the public id format.
     */
    private String optionalPublicId(String value) {
        return value == null || value.isBlank() ? null : publicId(value);
    }

    /**
     * Also used for command and lookup ids, so a malformed id there gets a 400 query error rather
     * than 404. A null value is treated as non-matching text and gets the same error.
     */
    private String publicId(String value) {
        String safe = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        if (!PUBLIC_ID.matcher(safe).matches()) {
            throw queryError("业务标识格式不正确");
        }
        return safe;
    }

    /**
     * The optional keyword is trimmed and limited to 100 chars, where length counts Java chars
     * after trimming.
     */
    private String clean(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String safe = value.trim();
        if (safe.length() > 100) {
            throw queryError("关键词不能超过 100 个字符");
        }
        return safe;
    }

    /**
     * Required command text is trimmed, then limited to max chars. Both failures are 422
     * validation errors, not 400.
     */
    private String cleanRequired(String value, int max) {
        if (value == null || value.isBlank()) {
            throw validation("必填文本不能为空");
        }
        String safe = value.trim();
        if (safe.length() > max) {
            throw validation("文本长度超过限制");
        }
        return safe;
    }

    private BigDecimal positiveMoney(BigDecimal value) {
        BigDecimal safe = scaledMoney(value);
        if (safe.signum() <= 0) {
            throw validation("金额必须大于零");
        }
        return safe;
    }

    private BigDecimal nonnegativeMoney(BigDecimal value) {
        BigDecimal safe = scaledMoney(value);
        if (safe.signum() < 0) {
            throw validation("金额不能小于零");
        }
        return safe;
    }

    /**
     * Change amounts may be negative but never zero.
     */
    private BigDecimal signedMoney(BigDecimal value) {
        BigDecimal safe = scaledMoney(value);
        if (safe.signum() == 0) {
            throw validation("变更金额不能为零");
        }
        return safe;
    }

    /**
     * RoundingMode.UNNECESSARY throws whenever a value would lose nonzero digits. So 12.3 becomes
     * 12.30 and 12.300 becomes 12.30, but 12.345 is rejected.
     */
    private BigDecimal scaledMoney(BigDecimal value) {
        if (value == null) {
            throw validation("金额不能为空");
        }
        try {
            return value.setScale(2, RoundingMode.UNNECESSARY);
        } catch (ArithmeticException exception) {
            throw validation("金额最多保留两位小数");
        }
    }

    /**
     * Output formatting treats null as zero, rounds HALF_UP to two places and uses plain notation,
     * so a value stored as 1E+3 prints as "1000.00".
     */
    private String money(BigDecimal value) {
        return (value == null ? BigDecimal.ZERO : value)
                .setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Keeps null distinct from zero, for example a contract that has no settlement yet.
     */
    private String nullableMoney(BigDecimal value) {
        return value == null ? null : money(value);
    }

    private String decimal(BigDecimal value) {
        return value == null ? null : value.stripTrailingZeros().toPlainString();
    }

    /**
     * Inner quotes are doubled, and the value is wrapped in quotes when it contains a comma, quote
     * or newline. Example: a"b becomes "a""b".
     */
    private String csv(String value) {
        if (value == null) {
            return "";
        }
        String escaped = value.replace("\"", "\"\"");
        return escaped.contains(",") || escaped.contains("\"") || escaped.contains("\n")
                ? "\"" + escaped + "\"" : escaped;
    }

    /**
     * Fails through identityContext when there is no principal or no active role, before any
     * mapper call uses the actor.
     */
    private Actor actor() {
        FinancePrincipal principal = identityContext.requirePrincipal();
        return new Actor(principal.userId(), identityContext.requireActiveRole());
    }

    /**
     * These command lookups take no actor arguments. Access is enforced afterwards by
     * requireScope() with the row's company and project.
     */
    private ContractCostMapper.ContractCommandRow contractCommand(String value) {
        ContractCostMapper.ContractCommandRow row = mapper.findContractCommand(publicId(value));
        if (row == null) {
            throw notFound("合同不存在");
        }
        return row;
    }

    private ContractCostMapper.ContractChangeCommandRow contractChangeCommand(String value) {
        ContractCostMapper.ContractChangeCommandRow row =
                mapper.findContractChangeCommand(publicId(value));
        if (row == null) {
            throw notFound("合同变更不存在");
        }
        return row;
    }

    private ContractCostMapper.ContractSettlementCommandRow contractSettlementCommand(
            String value) {
        ContractCostMapper.ContractSettlementCommandRow row =
                mapper.findContractSettlementCommand(publicId(value));
        if (row == null) {
            throw notFound("合同结算不存在");
        }
        return row;
    }

    private ContractCostMapper.PayableCommandRow payableCommand(String value) {
        ContractCostMapper.PayableCommandRow row = mapper.findPayableCommand(publicId(value));
        if (row == null) {
            throw notFound("应付记录不存在");
        }
        return row;
    }

    /**
     * A null expectedVersion skips the version check. The void commands pass null and check the
     * child row's version instead.
     */
    private ContractCostMapper.ContractCommandRow lockContract(long id, Long expectedVersion) {
        ContractCostMapper.ContractCommandRow row = mapper.lockContract(id);
        if (row == null) {
            throw notFound("合同不存在");
        }
        if (expectedVersion != null) {
            requireVersion(row.version(), expectedVersion);
        }
        return row;
    }

    /**
     * Checks run in order: an id is present, the document exists and is not VOID, the form type
     * matches, the document is approved, its current version is approved, and company and project
     * match the contract. A source without a project always fails the last check.
     */
    private ContractCostMapper.SourceDocumentRow sourceDocument(ContractCostMapper.ContractCommandRow contract,
                                                                String sourceDocumentPublicId,
                                                                String expectedFormType) {
        if (sourceDocumentPublicId == null || sourceDocumentPublicId.isBlank()) {
            throw validation("请选择来源审批单");
        }
        ContractCostMapper.SourceDocumentRow source =
                mapper.findSourceDocument(publicId(sourceDocumentPublicId));
        if (source == null || "VOID".equals(source.status())) {
            throw notFound("来源单据不存在或已作废");
        }
        if (!expectedFormType.equals(source.formType())) {
            throw validation("来源单据类型不正确，应选择 " + expectedFormType + " 审批单");
        }
        if (!"APPROVED".equals(source.status())) {
            throw validation("来源单据尚未完成审批");
        }
        if (source.currentVersionId() == null || !source.currentVersionApproved()) {
            throw validation("来源单据当前版本尚未完成审批");
        }
        if (source.companyId() != contract.companyId()
                || source.projectId() == null || source.projectId().longValue() != contract.projectId()) {
            throw validation("来源单据与合同的公司或项目不一致");
        }
        return source;
    }

    /**
     * Walks the whole cause chain, because the constraint name may appear only in a nested driver
     * exception message.
     */
    private boolean duplicateConstraint(DuplicateKeyException exception, String constraint) {
        for (Throwable current = exception; current != null; current = current.getCause()) {
            if (current.getMessage() != null && current.getMessage().contains(constraint)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An existing settlement replaces the contract total as the ceiling for payables. Example:
     * original 1000.00 plus changes 200.00 gives 1200.00 until a settlement of 1100.00 is stored,
     * after which the ceiling is 1100.00.
     */
    private BigDecimal contractLimit(ContractCostMapper.ContractCommandRow contract) {
        return contract.settlementAmount() == null
                ? contract.originalAmount().add(contract.approvedChangeAmount())
                : contract.settlementAmount();
    }

    /**
     * Payables equal to the limit pass, while anything above it fails. The caller passes a freshly
     * locked row, so a null here means the contract vanished.
     */
    private void ensurePayablesWithinLimit(ContractCostMapper.ContractCommandRow contract) {
        if (contract == null) {
            throw notFound("合同不存在");
        }
        if (contract.payableAmount().compareTo(contractLimit(contract)) > 0) {
            throw contractLimitExceeded("结算调整后不能低于现有有效应付金额");
        }
    }

    /**
     * Optimistic concurrency: any mismatch between the stored and client version is reported as a
     * 409 conflict.
     */
    private void requireVersion(long actual, long expected) {
        if (actual != expected) {
            throw conflict();
        }
    }

    private void requireActive(String status, String message) {
        if (!"ACTIVE".equals(status)) {
            throw transition(message);
        }
    }

    /**
     * Error factories map to HTTP statuses: 400 for query parameters, 404 for missing rows, 409
     * for version conflicts and duplicates, and 422 for validation, state, separation-of-duties
     * and limit failures.
     */
    private BusinessException queryError(String message) {
        return new BusinessException(HttpStatus.BAD_REQUEST,
                ErrorCode.QUERY_PARAMETER_INVALID, message);
    }

    private BusinessException validation(String message) {
        return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY,
                ErrorCode.VALIDATION_FAILED, message);
    }

    private BusinessException notFound(String message) {
        return new BusinessException(HttpStatus.NOT_FOUND, ErrorCode.RESOURCE_NOT_FOUND, message);
    }

    private BusinessException conflict() {
        return new BusinessException(HttpStatus.CONFLICT, ErrorCode.VERSION_CONFLICT,
                "记录已被其他人更新，请刷新后重试");
    }

    private BusinessException duplicate(String message) {
        return new BusinessException(HttpStatus.CONFLICT,
                ErrorCode.DUPLICATE_RESOURCE, message);
    }

    private BusinessException duplicateSource(String message) {
        return new BusinessException(HttpStatus.CONFLICT,
                ErrorCode.DUPLICATE_SOURCE, message);
    }

    private BusinessException transition(String message) {
        return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY,
                ErrorCode.INVALID_STATE_TRANSITION, message);
    }

    private BusinessException sod(String message) {
        return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY,
                ErrorCode.SOD_VIOLATION, message);
    }

    private BusinessException contractLimitExceeded(String message) {
        return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY,
                ErrorCode.CONTRACT_LIMIT_EXCEEDED, message);
    }

    /**
     * The return type of list(), pairing one page of rows with totals over every matching
     * contract.
     */
    public record LedgerPage(PageResult<ContractCostViews.ContractLedgerItemView> page,
                             ContractCostViews.ContractLedgerSummaryView summary) {
    }

    /**
     * Holds normalised filters: ids uppercased or null, keyword trimmed or null, status uppercased
     * or null, and orderBy taken from the whitelist. The offset is precomputed and known to fit in
     * an int.
     */
    private record Query(String companyId, String projectId, String counterpartyId, String keyword,
                         String status, String costCategoryId, LocalDate businessDateFrom,
                         LocalDate businessDateTo, String orderBy, int page, int size, int offset) {
    }

    /**
     * userId and roleCode are passed to the mapper's visibility-filtered queries, and userId is
     * recorded as the acting user on writes.
     */
    private record Actor(long userId, String roleCode) {
    }
}
