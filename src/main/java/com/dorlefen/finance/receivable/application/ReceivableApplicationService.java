/*
 * Runs the receipt, receivable and invoice-request workflows of the finance module on top of
 * ReceivableMapper. Commands on existing records follow one path: check the permission, resolve
 * the current user and role, load the row through a data-scoped lookup, check amount-aware scope,
 * then check the expected version and the status before writing and auditing. Most updates pass a
 * version to the mapper and treat any affected-row count other than one as a concurrent change.
 * Confirming, voiding and allocating receipts move project fund balances through fund ledger
 * postings. Confirming a receipt or recording an invoice result creates an accounting event, and
 * later voids retract that event only while it is still pending. Views built here carry the action
 * names the current user may trigger, derived from the same status and ownership rules the
 * commands enforce.
 */
package com.dorlefen.finance.receivable.application;

import com.dorlefen.finance.fund.application.FundLedgerApplicationService;
import com.dorlefen.finance.iam.domain.FinancePrincipal;
import com.dorlefen.finance.receivable.api.ReceivableContracts;
import com.dorlefen.finance.receivable.api.ReceivableViews;
import com.dorlefen.finance.receivable.infrastructure.ReceivableMapper;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.api.PageResult;
import com.dorlefen.finance.shared.audit.AuditService;
import com.dorlefen.finance.shared.id.UlidGenerator;
import com.dorlefen.finance.shared.security.AuthorizationService;
import com.dorlefen.finance.shared.security.IdentityContext;
import com.dorlefen.finance.source.application.SourceFormApplicationService;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** 收款、应收与开票申请的应用服务。 */
@Service
public class ReceivableApplicationService {

    /**
     * Matches exactly 26 characters drawn from digits and uppercase letters other than I, L, O and
     * U. Lowercase input or any other length fails, and publicId trims the input before matching.
     */
    private static final Pattern PUBLIC_ID =
            Pattern.compile("[0-9A-HJKMNP-TV-Z]{26}");
    /**
     * Allowed values for the status filter of receipt listing and export. requireStatus rejects
     * anything else, while null or blank means no filter.
     */
    private static final Set<String> RECEIPT_STATUSES = Set.of(
            "DRAFT", "CONFIRMED", "PARTIALLY_ALLOCATED", "ALLOCATED", "VOID");
    /**
     * Status filter values for invoice listing and export, checked the same way by requireStatus.
     */
    private static final Set<String> INVOICE_STATUSES = Set.of(
            "DRAFT", "REVIEWING", "RETURNED", "REJECTED", "APPROVED",
            "RESULT_PENDING", "ISSUED", "VOID", "RED_LETTERED");
    /**
     * Status filter values accepted by listReceivables only.
     */
    private static final Set<String> RECEIVABLE_STATUSES = Set.of(
            "OPEN", "PARTIALLY_SETTLED", "SETTLED", "VOID");

    /**
     * Data access for receipts, invoices, receivables, allocations, accounting events and fund
     * controls. Its update calls return affected-row counts, which this class compares with one to
     * detect concurrent changes.
     */
    private final ReceivableMapper mapper;
    /**
     * Supplies the signed-in principal and the active role. actor() turns them into the user id
     * and role code that the scoped mapper queries receive.
     */
    private final IdentityContext identityContext;
    /**
     * requirePermission and requireScope are called as guards before any write. hasScope gives the
     * yes/no answers used to build the action lists in views.
     */
    private final AuthorizationService authorizationService;
    private final AuditService auditService;
    private final UlidGenerator ulidGenerator;
    /**
     * Receives the fund ledger postings built by appendFundEntry when receipts are confirmed,
     * voided or allocated.
     */
    private final FundLedgerApplicationService fundLedgerService;
    /**
     * Used only by reviewInvoice, to send an approved source form back for correction when the
     * invoice generated from it is returned.
     */
    private final SourceFormApplicationService sourceFormService;

    public ReceivableApplicationService(
            ReceivableMapper mapper,
            IdentityContext identityContext,
            AuthorizationService authorizationService,
            AuditService auditService,
            UlidGenerator ulidGenerator,
            FundLedgerApplicationService fundLedgerService,
            SourceFormApplicationService sourceFormService
    ) {
        this.mapper = mapper;
        this.identityContext = identityContext;
        this.authorizationService = authorizationService;
        this.auditService = auditService;
        this.ulidGenerator = ulidGenerator;
        this.fundLedgerService = fundLedgerService;
        this.sourceFormService = sourceFormService;
    }

    /**
     * Every filter is validated before any query, so a malformed id, status, page or sort gives a
     * validation error rather than an empty page. The count and the page query receive the same
     * filters and the same view permission, so the total matches the rows the user can page
     * through. The mapper receives the user id, the role and the permission and applies the data
     * scope itself.
     */
    @Transactional(readOnly = true)
    public PageResult<ReceivableViews.ReceiptView> listReceipts(
            String companyId, String projectId, String counterpartyId, String keyword,
            String status, LocalDate dateFrom, LocalDate dateTo,
            String sort, int page, int size
    ) {
        authorizationService.requirePermission("receivable:receipt:view");
        requireOptionalId(companyId, "公司编号");
        requireOptionalId(projectId, "项目编号");
        requireOptionalId(counterpartyId, "客户编号");
        requireStatus(status, RECEIPT_STATUSES);
        Page request = page(page, size);
        Actor actor = actor();
        String orderBy = receiptSort(sort);
        // The keyword is trimmed and a blank one becomes null. More than 100 characters is
        // rejected rather than cut.
        String safeKeyword = clean(keyword, 100);
        long total = mapper.countReceipts(actor.userId(), actor.roleCode(),
                "receivable:receipt:view", companyId, projectId, counterpartyId,
                safeKeyword, blank(status), dateFrom, dateTo);
        List<ReceivableViews.ReceiptView> items = mapper.listReceipts(
                        actor.userId(), actor.roleCode(), "receivable:receipt:view",
                        companyId, projectId, counterpartyId, safeKeyword, blank(status),
                        dateFrom, dateTo, orderBy, request.size(), request.offset())
                .stream().map(this::receiptView).toList();
        return new PageResult<>(items, total, request.page(), request.size());
    }

    /**
     * Loads the receipt through the scoped lookup, so a receipt outside the user's data range
     * reads as not found. Its allocations are then looked up by the internal id.
     */
    @Transactional(readOnly = true)
    public ReceivableViews.ReceiptDetailView getReceipt(String publicId) {
        authorizationService.requirePermission("receivable:receipt:view");
        ReceivableMapper.ReceiptRow row = receipt(publicId);
        return new ReceivableViews.ReceiptDetailView(receiptView(row),
                mapper.listAllocations(row.id()).stream().map(this::allocationView).toList());
    }

    /**
     * Uses the same filter validation and count/page pairing as listReceipts, but against
     * receivables with their own status set and sort columns. The data scope uses the receipt view
     * permission.
     */
    @Transactional(readOnly = true)
    public PageResult<ReceivableViews.ReceivableView> listReceivables(
            String companyId, String projectId, String counterpartyId, String keyword,
            String status, LocalDate dateFrom, LocalDate dateTo,
            String sort, int page, int size
    ) {
        authorizationService.requirePermission("receivable:receipt:view");
        requireOptionalId(companyId, "公司编号");
        requireOptionalId(projectId, "项目编号");
        requireOptionalId(counterpartyId, "客户编号");
        requireStatus(status, RECEIVABLE_STATUSES);
        Page request = page(page, size);
        Actor actor = actor();
        String safeKeyword = clean(keyword, 100);
        long total = mapper.countReceivables(actor.userId(), actor.roleCode(),
                "receivable:receipt:view", companyId, projectId, counterpartyId,
                safeKeyword, blank(status), dateFrom, dateTo);
        List<ReceivableViews.ReceivableView> items = mapper.listReceivables(
                        actor.userId(), actor.roleCode(), "receivable:receipt:view",
                        companyId, projectId, counterpartyId, safeKeyword, blank(status),
                        dateFrom, dateTo, receivableSort(sort), request.size(), request.offset())
                .stream().map(this::receivableView).toList();
        return new PageResult<>(items, total, request.page(), request.size());
    }

    /**
     * Mirrors listReceipts, but the data scope uses the invoice view permission and the filters
     * are checked against invoice statuses and invoice sort columns.
     */
    @Transactional(readOnly = true)
    public PageResult<ReceivableViews.InvoiceView> listInvoices(
            String companyId, String projectId, String counterpartyId, String keyword,
            String status, LocalDate dateFrom, LocalDate dateTo,
            String sort, int page, int size
    ) {
        authorizationService.requirePermission("receivable:invoice:view");
        requireOptionalId(companyId, "公司编号");
        requireOptionalId(projectId, "项目编号");
        requireOptionalId(counterpartyId, "开票对象编号");
        requireStatus(status, INVOICE_STATUSES);
        Page request = page(page, size);
        Actor actor = actor();
        String orderBy = invoiceSort(sort);
        String safeKeyword = clean(keyword, 100);
        long total = mapper.countInvoices(actor.userId(), actor.roleCode(),
                "receivable:invoice:view", companyId, projectId, counterpartyId,
                safeKeyword, blank(status), dateFrom, dateTo);
        List<ReceivableViews.InvoiceView> items = mapper.listInvoices(
                        actor.userId(), actor.roleCode(), "receivable:invoice:view",
                        companyId, projectId, counterpartyId, safeKeyword, blank(status),
                        dateFrom, dateTo, orderBy, request.size(), request.offset())
                .stream().map(this::invoiceView).toList();
        return new PageResult<>(items, total, request.page(), request.size());
    }

    @Transactional(readOnly = true)
    public ReceivableViews.InvoiceView getInvoice(String publicId) {
        authorizationService.requirePermission("receivable:invoice:view");
        return invoiceView(invoice(publicId));
    }

    /**
     * Builds the picker lists for the forms. Companies, projects and open receivables are scoped
     * by the receipt view permission, contracts by the invoice view permission, and counterparties
     * are listed without any user scope.
     */
    @Transactional(readOnly = true)
    public ReceivableViews.ReferenceOptionsView references() {
        authorizationService.requirePermission("receivable:receipt:view");
        Actor actor = actor();
        return new ReceivableViews.ReferenceOptionsView(
                mapper.listCompanies(actor.userId(), actor.roleCode(), "receivable:receipt:view")
                        .stream().map(this::reference).toList(),
                mapper.listProjects(actor.userId(), actor.roleCode(), "receivable:receipt:view")
                        .stream().map(this::reference).toList(),
                mapper.listCounterparties().stream().map(this::reference).toList(),
                mapper.listContracts(actor.userId(), actor.roleCode(), "receivable:invoice:view")
                        .stream().map(this::reference).toList(),
                mapper.listOpenReceivables(actor.userId(), actor.roleCode(), "receivable:receipt:view")
                        .stream().map(this::receivableOption).toList());
    }

    /**
     * Resolves the company, the optional project and the optional customer, checks the
     * amount-aware scope, then inserts the receipt under a newly generated public id. Its business
     * number is RCPT- followed by that id. The currency comes from the request, not from the
     * project.
     */
    @Transactional
    public ReceivableViews.ReceiptView createReceipt(
            ReceivableContracts.ReceiptCreateRequest request
    ) {
        authorizationService.requirePermission("receivable:receipt:create");
        Actor actor = actor();
        RefBundle refs = receiptRefs(request.companyId(), request.projectId(),
                request.customerId(), null, "receivable:receipt:create");
        // The scope check inside receiptRefs covers only company and project, so this second call
        // adds the amount. The amount is scaled to two places: 1500.5 becomes 1500.50, and an
        // amount with more than two decimals throws from setScale.
        authorizationService.requireScope("receivable:receipt:create",
                refs.company().publicId(),
                refs.project() == null ? null : refs.project().publicId(),
                scaledMoney(request.amount()));
        String publicId = ulidGenerator.next();
        try {
            mapper.insertReceipt(publicId, businessNo("RCPT", publicId), refs.company().id(),
                    refs.project() == null ? null : refs.project().id(),
                    refs.counterpartyId(), request.receiptDate(),
                    scaledMoney(request.amount()), request.currency(),
                    cleanRequired(request.payerName(), 200), clean(request.referenceNo(), 100),
                    actor.userId());
        } catch (DuplicateKeyException exception) {
            // Any duplicate-key failure on this insert is reported as a bank reference number
            // already registered in the same company.
            throw duplicate("同一公司下的银行流水号已经登记，请核对是否重复收款");
        }
        // Re-reads the receipt through the scoped lookup, so the returned view and the audit
        // snapshot show the stored values and the actions computed for the current user.
        ReceivableViews.ReceiptView result = receiptView(receipt(publicId));
        auditService.recordScoped(refs.company().publicId(),
                refs.project() == null ? null : refs.project().publicId(),
                "RECEIPT_CREATE", "RECEIPT", publicId, "SUCCESS",
                null, null, result);
        return result;
    }

    /**
     * Checks run first against the stored receipt: scope on its current company, project and
     * amount, then owner or finance role, version and DRAFT status. They run again against the new
     * values, so a user can neither edit a receipt outside their scope nor move one into a
     * company, project or amount their scope does not cover.
     */
    @Transactional
    public ReceivableViews.ReceiptView updateReceipt(
            String publicId, ReceivableContracts.ReceiptUpdateRequest request
    ) {
        authorizationService.requirePermission("receivable:receipt:edit");
        Actor actor = actor();
        ReceivableMapper.ReceiptRow current = receipt(publicId);
        authorizationService.requireScope("receivable:receipt:edit",
                current.companyPublicId(), current.projectPublicId(), current.amount());
        requireOwnerOrFinance(current.createdBy(), actor);
        requireVersion(current.version(), request.version());
        if (!"DRAFT".equals(current.status())) {
            throw transition("只有草稿收款可以编辑");
        }
        // A receipt that already has allocations cannot shrink below them. With 800.00 allocated,
        // a new amount of 750.00 is rejected while 800.00 is accepted. When nothing is allocated,
        // the check is skipped.
        if (current.allocatedAmount().signum() > 0
                && scaledMoney(request.amount()).compareTo(current.allocatedAmount()) < 0) {
            throw validation("收款金额不能小于已分配金额");
        }
        RefBundle refs = receiptRefs(request.companyId(), request.projectId(),
                request.customerId(), null, "receivable:receipt:edit");
        authorizationService.requireScope("receivable:receipt:edit",
                refs.company().publicId(),
                refs.project() == null ? null : refs.project().publicId(),
                scaledMoney(request.amount()));
        // requireVersion above refuses stale clients early. The update also receives the version,
        // and an affected count other than one catches a change made between the read and the
        // write.
        try {
            if (mapper.updateReceipt(current.id(), refs.company().id(),
                    refs.project() == null ? null : refs.project().id(),
                    refs.counterpartyId(), request.receiptDate(),
                    scaledMoney(request.amount()), request.currency(),
                    cleanRequired(request.payerName(), 200), clean(request.referenceNo(), 100),
                    actor.userId(), request.version()) != 1) {
                throw conflict();
            }
        } catch (DuplicateKeyException exception) {
            throw duplicate("同一公司下的银行流水号已经登记，请核对是否重复收款");
        }
        // The audit entry gets the view of the row read before the update as its before snapshot
        // and a fresh read as its after snapshot.
        ReceivableViews.ReceiptView result = receiptView(receipt(publicId));
        auditService.recordScoped(refs.company().publicId(),
                refs.project() == null ? null : refs.project().publicId(),
                "RECEIPT_UPDATE", "RECEIPT", publicId, "SUCCESS",
                null, receiptView(current), result);
        return result;
    }

    /**
     * Confirms a DRAFT receipt; the user who created it can never confirm it. Only a receipt with
     * a project posts to that project's fund balance and ledger here; one without a project posts
     * per allocation in allocateReceipt. Each confirmation also writes one accounting event.
     */
    @Transactional
    public ReceivableViews.ReceiptView confirmReceipt(String publicId, long expectedVersion) {
        authorizationService.requirePermission("receivable:receipt:confirm");
        Actor actor = actor();
        ReceivableMapper.ReceiptRow current = receipt(publicId);
        authorizationService.requireScope("receivable:receipt:confirm",
                current.companyPublicId(), current.projectPublicId(), current.amount());
        // Separation of duties is checked before the version, so the creator gets the same refusal
        // whatever version they send.
        if (current.createdBy() == actor.userId()) {
            throw sod("收款登记人与确认人必须为不同人员");
        }
        requireVersion(current.version(), expectedVersion);
        if (!Set.of("DRAFT").contains(current.status())) {
            throw transition("只有草稿收款可以确认");
        }
        if (mapper.confirmReceipt(current.id(), expectedVersion, actor.userId()) != 1) {
            throw conflict();
        }
        ReceivableMapper.EntityRef company = mapper.findCompany(current.companyPublicId());
        // A customer id that no longer resolves yields null here, and the accounting event is
        // written without a customer. Company and project, by contrast, fail below.
        ReceivableMapper.EntityRef customer = current.customerPublicId() == null
                ? null : mapper.findCounterparty(current.customerPublicId());
        ReceivableMapper.ProjectRef project = current.projectPublicId() == null
                ? null : mapper.findProject(current.projectPublicId());
        // As in voidReceipt, an inactive company or project stops the confirmation instead of
        // skipping its fund posting.
        if (company == null || (current.projectPublicId() != null && project == null)) {
            throw notFound(company == null ? "公司不存在或未生效" : "项目不存在或未生效");
        }
        if (project != null) {
            // Adds the full receipt amount to the project's confirmed receipts in the receipt
            // currency; for 1000.00 the change is +1000.00. The ledger entry records 1000.00 both
            // as the event amount and as the confirmed-receipt change, under the key
            // RECEIPT_CONFIRM: plus the public id.
            adjustConfirmedReceipt(project, current.currency(), current.amount());
            appendFundEntry(project.id(), current.currency(), "RECEIPT_CONFIRM:" + current.publicId(),
                    "RECEIPT_CONFIRMED", current.publicId(), current.businessNo(),
                    "确认项目收款", current.amount(), current.amount(), actor.userId());
        }
        // The source key RECEIPT- plus the public id and the business number EVT- plus the public
        // id tie the event to this receipt. voidReceipt later looks the event up by the receipt's
        // public id and the source type RECEIPT.
        mapper.insertAccountingEvent(ulidGenerator.next(), businessNo("EVT", publicId),
                "RECEIPT", publicId, "RECEIPT-" + publicId, 1, company.id(),
                project == null ? null : project.id(),
                customer == null ? null : customer.id(), current.receiptDate(),
                current.amount(), current.currency(), actor.userId());
        ReceivableViews.ReceiptView result = receiptView(receipt(publicId));
        auditService.recordScoped(current.companyPublicId(), current.projectPublicId(),
                "RECEIPT_CONFIRM", "RECEIPT", publicId, "SUCCESS",
                null, receiptView(current), result);
        return result;
    }

    /**
     * Settles part of an open receivable from the unallocated balance of a confirmed receipt. The
     * receipt and then the receivable are fetched through the mapper's lock calls. The two must
     * share company and currency, and must also share project and customer where the receipt has
     * them.
     */
    @Transactional
    public ReceivableViews.ReceiptDetailView allocateReceipt(
            String publicId, ReceivableContracts.ReceiptAllocationRequest request
    ) {
        authorizationService.requirePermission("receivable:receipt:allocate");
        Actor actor = actor();
        ReceivableMapper.ReceiptRow current = receipt(publicId);
        // Version, status, amount and allocated amount are taken from this lockReceipt result
        // rather than from the scoped read above, and the checks below use them.
        ReceivableMapper.ReceiptLock lockedReceipt = mapper.lockReceipt(current.id());
        if (lockedReceipt == null) {
            throw notFound("收款记录不存在");
        }
        requireVersion(lockedReceipt.version(), request.version());
        if (!Set.of("CONFIRMED", "PARTIALLY_ALLOCATED").contains(lockedReceipt.status())) {
            throw transition("只有已确认且尚未分配完的收款可以核销");
        }
        // The receivable id must pass the public id format check, so a malformed id fails with a
        // validation error before any lookup.
        ReceivableMapper.ReceivableLock receivable = mapper.lockReceivable(
                publicId(request.receivableId()));
        if (receivable == null) {
            throw notFound("应收记录不存在");
        }
        if (!current.companyPublicId().equals(receivable.companyPublicId())) {
            throw validation("收款与应收不属于同一公司");
        }
        // A receipt without a project may settle a receivable of any project in the same company,
        // while a receipt with a project may settle only that project's receivables. The customer
        // check below follows the same pattern.
        if (current.projectPublicId() != null
                && !current.projectPublicId().equals(receivable.projectPublicId())) {
            throw validation("已指定项目的收款只能核销同一项目应收");
        }
        if (current.customerPublicId() != null
                && !current.customerPublicId().equals(receivable.counterpartyPublicId())) {
            throw validation("收款客户与应收客户不一致");
        }
        if (!current.currency().equals(receivable.currency())) {
            throw validation("收款与应收币种不一致");
        }
        if (!Set.of("OPEN", "PARTIALLY_SETTLED").contains(receivable.status())) {
            throw transition("该应收已经结清或作废");
        }
        BigDecimal amount = scaledMoney(request.amount());
        // Scope is checked on the receivable's project and the allocated amount, not on the
        // receipt's full amount.
        authorizationService.requireScope("receivable:receipt:allocate",
                current.companyPublicId(), receivable.projectPublicId(), amount);
        // Example: a receipt of 1000.00 with 300.00 allocated leaves 700.00, so a request for
        // 800.00 fails here. A request for 500.00 must also fit the receivable's outstanding
        // amount, and it fails if only 400.00 is outstanding.
        BigDecimal receiptRemaining = lockedReceipt.amount()
                .subtract(lockedReceipt.allocatedAmount());
        if (amount.compareTo(receiptRemaining) > 0) {
            throw validation("分配金额超过收款未分配余额");
        }
        if (amount.compareTo(receivable.outstandingAmount()) > 0) {
            throw validation("分配金额超过应收未收余额");
        }
        // The sequence number is fetched before the writes and goes into the allocation row and
        // the fund ledger key, e.g. RECEIPT_ALLOCATE:<id>:3. A sequence that clashes with an
        // existing allocation surfaces as the duplicate-key error below.
        int sequenceNo = mapper.nextAllocationSequence(current.id());
        // The receivable is settled using its own fetched version, then the receipt's allocated
        // amount is raised using the client's version. If either affected count is not one, the
        // thrown unchecked exception rolls back the whole transaction.
        if (mapper.settleReceivable(receivable.id(), receivable.version(), amount,
                actor.userId()) != 1) {
            throw conflict();
        }
        if (mapper.addAllocation(current.id(), request.version(), amount, actor.userId()) != 1) {
            throw conflict();
        }
        try {
            mapper.insertAllocation(ulidGenerator.next(), current.id(), receivable.id(),
                    sequenceNo, receivable.projectId(), receivable.contractId(),
                    amount, clean(request.note(), 500), actor.userId());
        } catch (DuplicateKeyException exception) {
            throw duplicate("本次应收核销序号已存在，请刷新后重试");
        }
        // A receipt with a project posted its full amount at confirmation. A receipt without one
        // posts each allocated amount to the receivable's project here, so the project fund sees
        // the money only once it is assigned.
        if (current.projectPublicId() == null) {
            adjustConfirmedReceipt(receivable.projectId(), current.currency(), amount);
            appendFundEntry(receivable.projectId(), current.currency(),
                    "RECEIPT_ALLOCATE:" + current.publicId() + ":" + sequenceNo,
                    "RECEIPT_ALLOCATED_TO_PROJECT", current.publicId(), current.businessNo(),
                    "暂收款核销到项目", amount, amount, actor.userId());
        }
        // getReceipt re-reads through the view-scoped lookup, so the returned detail includes the
        // new allocation. The audit scope falls back to the receivable's project when the receipt
        // has none.
        ReceivableViews.ReceiptDetailView result = getReceipt(publicId);
        auditService.recordScoped(current.companyPublicId(),
                current.projectPublicId() == null ? receivable.projectPublicId()
                        : current.projectPublicId(),
                "RECEIPT_ALLOCATE", "RECEIPT", publicId, "SUCCESS",
                null, receiptView(current), result);
        return result;
    }

    /**
     * Voids a DRAFT or CONFIRMED receipt that has nothing allocated and no source document. For a
     * confirmed receipt, the pending accounting event is voided first. When a confirmed receipt
     * has a project, the fund posting made at confirmation is reversed.
     */
    @Transactional
    public ReceivableViews.ReceiptView voidReceipt(
            String publicId, ReceivableContracts.ReasonCommandRequest request
    ) {
        authorizationService.requirePermission("receivable:receipt:void");
        Actor actor = actor();
        ReceivableMapper.ReceiptRow current = receipt(publicId);
        authorizationService.requireScope("receivable:receipt:void",
                current.companyPublicId(), current.projectPublicId(), current.amount());
        ReceivableMapper.ReceiptLock locked = mapper.lockReceipt(current.id());
        if (locked == null) {
            throw notFound("收款记录不存在");
        }
        requireVersion(locked.version(), request.version());
        // Receipts generated by source-form approval are refused whatever their status.
        if (current.sourceDocumentId() != null) {
            throw transition("来源审批生成的收款必须通过来源更正流程处理，不能直接作废");
        }
        if (!Set.of("DRAFT", "CONFIRMED").contains(locked.status())
                || locked.allocatedAmount().signum() > 0) {
            throw transition("只有未分配的草稿或已确认收款可以作废");
        }
        // Runs before the receipt update, so an event already past PENDING refuses the void. A
        // confirmed receipt with no event at all passes, because voidPendingAccountingEvent then
        // does nothing.
        if ("CONFIRMED".equals(locked.status())) {
            voidPendingAccountingEvent(publicId, "RECEIPT");
        }
        if (mapper.voidReceipt(locked.id(), request.version(),
                cleanRequired(request.reason(), 1000), actor.userId()) != 1) {
            throw conflict();
        }
        if ("CONFIRMED".equals(locked.status()) && current.projectPublicId() != null) {
            ReceivableMapper.ProjectRef project = mapper.findProject(current.projectPublicId());
            if (project == null) {
                throw notFound("项目不存在或未生效");
            }
            // The reversal mirrors confirmReceipt: for 1000.00 the confirmed balance moves by
            // -1000.00, and the ledger entry records an event amount of 1000.00 with a change of
            // -1000.00 under RECEIPT_VOID: plus the public id. Confirmed receipts without a
            // project were never posted at confirmation, so nothing is reversed for them.
            adjustConfirmedReceipt(project, current.currency(), current.amount().negate());
            appendFundEntry(project.id(), current.currency(), "RECEIPT_VOID:" + current.publicId(),
                    "RECEIPT_VOIDED", current.publicId(), current.businessNo(),
                    "作废已确认项目收款", current.amount(), current.amount().negate(),
                    actor.userId());
        }
        ReceivableViews.ReceiptView result = receiptView(receipt(publicId));
        auditService.recordScoped(current.companyPublicId(), current.projectPublicId(),
                "RECEIPT_VOID", "RECEIPT", publicId, "SUCCESS",
                request.reason(), receiptView(current), result);
        return result;
    }

    /**
     * An invoice needs a project and a counterparty. The contract is optional, but receiptRefs
     * requires it to belong to the same company and project and to share the project currency, and
     * it must also have the same counterparty. The currency is taken from the project, not the
     * request, and the tax rate is stored at six decimal places.
     */
    @Transactional
    public ReceivableViews.InvoiceView createInvoice(
            ReceivableContracts.InvoiceCreateRequest request
    ) {
        authorizationService.requirePermission("receivable:invoice:create");
        Actor actor = actor();
        RefBundle refs = receiptRefs(request.companyId(), request.projectId(),
                request.counterpartyId(), request.contractId(), "receivable:invoice:create");
        // receiptRefs accepts a missing project or counterparty, so invoice creation enforces both
        // here. A blank project id also ends here as not found.
        if (refs.project() == null) {
            throw notFound("项目不存在");
        }
        if (refs.counterpartyId() == null) {
            throw notFound("开票对象不存在");
        }
        requireContractCounterparty(refs);
        authorizationService.requireScope("receivable:invoice:create",
                refs.company().publicId(), refs.project().publicId(), scaledMoney(request.amount()));
        String publicId = ulidGenerator.next();
        try {
            mapper.insertInvoice(publicId, businessNo("INV", publicId),
                    refs.company().id(), refs.project().id(),
                    refs.contract() == null ? null : refs.contract().id(),
                    refs.counterpartyId(), request.invoiceType(), scaledMoney(request.amount()),
                    refs.project().currency(), rate(request.taxRate()),
                    request.requestedDate(), actor.userId());
        } catch (DuplicateKeyException exception) {
            throw duplicate("开票申请业务编号已经存在");
        }
        ReceivableViews.InvoiceView result = invoiceView(invoice(publicId));
        auditService.recordScoped(refs.company().publicId(), refs.project().publicId(),
                "INVOICE_CREATE", "INVOICE", publicId, "SUCCESS",
                null, null, result);
        return result;
    }

    /**
     * Editing is allowed only in DRAFT or RETURNED, only for the owner, a FINANCE_MANAGER or a
     * SYSTEM_ADMIN, and never for invoices generated from a source form. Scope is checked on both
     * the stored and the new company, project and amount.
     */
    @Transactional
    public ReceivableViews.InvoiceView updateInvoice(
            String publicId, ReceivableContracts.InvoiceUpdateRequest request
    ) {
        authorizationService.requirePermission("receivable:invoice:edit");
        Actor actor = actor();
        ReceivableMapper.InvoiceRow current = invoice(publicId);
        authorizationService.requireScope("receivable:invoice:edit",
                current.companyPublicId(), current.projectPublicId(), current.amount());
        requireOwnerOrFinance(current.createdBy(), actor);
        requireVersion(current.version(), request.version());
        if (!Set.of("DRAFT", "RETURNED").contains(current.status())) {
            throw transition("只有草稿或已退回的开票申请可以编辑");
        }
        if (current.sourceDocumentId() != null) {
            throw transition("来源审批生成的开票候选必须通过来源更正流程处理，不能直接编辑");
        }
        RefBundle refs = receiptRefs(request.companyId(), request.projectId(),
                request.counterpartyId(), request.contractId(), "receivable:invoice:edit");
        if (refs.project() == null || refs.counterpartyId() == null) {
            throw notFound("项目或开票对象不存在");
        }
        requireContractCounterparty(refs);
        authorizationService.requireScope("receivable:invoice:edit",
                refs.company().publicId(), refs.project().publicId(), scaledMoney(request.amount()));
        if (mapper.updateInvoice(current.id(), refs.company().id(), refs.project().id(),
                refs.contract() == null ? null : refs.contract().id(), refs.counterpartyId(),
                request.invoiceType(), scaledMoney(request.amount()), refs.project().currency(),
                rate(request.taxRate()), request.requestedDate(), actor.userId(),
                request.version()) != 1) {
            throw conflict();
        }
        ReceivableViews.InvoiceView result = invoiceView(invoice(publicId));
        auditService.recordScoped(refs.company().publicId(), refs.project().publicId(),
                "INVOICE_UPDATE", "INVOICE", publicId, "SUCCESS", null,
                invoiceView(current), result);
        return result;
    }

    /**
     * Accepts DRAFT or RETURNED, with no owner check. A source-generated invoice may be submitted
     * from DRAFT but not from RETURNED, because its correction goes through the source form.
     * invoiceView offers SUBMIT under the same rule.
     */
    @Transactional
    public ReceivableViews.InvoiceView submitInvoice(String publicId, long expectedVersion) {
        authorizationService.requirePermission("receivable:invoice:submit");
        Actor actor = actor();
        ReceivableMapper.InvoiceRow current = invoice(publicId);
        authorizationService.requireScope("receivable:invoice:submit",
                current.companyPublicId(), current.projectPublicId(), current.amount());
        requireVersion(current.version(), expectedVersion);
        if (!Set.of("DRAFT", "RETURNED").contains(current.status())) {
            throw transition("当前状态不能提交开票申请");
        }
        if (current.sourceDocumentId() != null && "RETURNED".equals(current.status())) {
            throw transition("来源审批生成的开票候选退回后，必须先更正来源表单并重新审批");
        }
        if (mapper.submitInvoice(current.id(), expectedVersion, actor.userId()) != 1) {
            throw conflict();
        }
        ReceivableViews.InvoiceView result = invoiceView(invoice(publicId));
        auditService.recordScoped(current.companyPublicId(), current.projectPublicId(),
                "INVOICE_SUBMIT", "INVOICE", publicId, "SUCCESS",
                null, invoiceView(current), result);
        return result;
    }

    /**
     * Handles a REVIEWING invoice. APPROVE stores RESULT_PENDING, RETURN stores RETURNED and
     * REJECT stores REJECTED. The submitter cannot decide on their own submission. A
     * source-generated invoice cannot be rejected and must name return points when returned.
     */
    @Transactional
    public ReceivableViews.InvoiceView reviewInvoice(
            String publicId, ReceivableContracts.InvoiceReviewRequest request
    ) {
        authorizationService.requirePermission("receivable:invoice:review");
        Actor actor = actor();
        ReceivableMapper.InvoiceRow current = invoice(publicId);
        authorizationService.requireScope("receivable:invoice:review",
                current.companyPublicId(), current.projectPublicId(), current.amount());
        requireVersion(current.version(), request.version());
        if (!"REVIEWING".equals(current.status())) {
            throw transition("只有复核中的开票申请可以审核");
        }
        // When submittedBy is null, no user is excluded from deciding.
        if (current.submittedBy() != null && current.submittedBy() == actor.userId()) {
            throw sod("开票申请提交人与复核人必须为不同人员");
        }
        if (current.sourceDocumentId() != null && "REJECT".equals(request.decision())) {
            throw transition("来源审批生成的开票候选不能直接驳回，请退回来源表单更正");
        }
        if (current.sourceDocumentId() != null && "RETURN".equals(request.decision())
                && (request.returnPoints() == null || request.returnPoints().isEmpty())) {
            throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY,
                    ErrorCode.VALIDATION_FAILED,
                    "来源开票候选退回时必须选择需要更正的字段");
        }
        // An unknown decision reaches this switch, because the source checks above react only to
        // REJECT and RETURN, and it fails here with a validation error.
        String status = switch (request.decision()) {
            case "APPROVE" -> "RESULT_PENDING";
            case "RETURN" -> "RETURNED";
            case "REJECT" -> "REJECTED";
            default -> throw validation("审核决定无效");
        };
        // Only approval checks the contract ceiling, counting this invoice's amount on top of what
        // the contract has already committed.
        if ("APPROVE".equals(request.decision())) {
            ensureInvoiceWithinContractLimit(current, current.amount());
        }
        String opinion = cleanRequired(request.opinion(), 1000);
        if (mapper.reviewInvoice(current.id(), request.version(), status, opinion,
                actor.userId()) != 1) {
            throw conflict();
        }
        // The source form is returned after the invoice status update. If the source version id is
        // missing, the exception rolls back that update along with the rest of the transaction.
        if (current.sourceDocumentId() != null
                && "RETURN".equals(request.decision())) {
            if (current.sourceVersionId() == null) {
                throw transition("来源开票候选缺少来源版本，不能退回更正");
            }
            sourceFormService.returnApprovedOa08ForCorrection(
                    current.sourceDocumentId(), current.sourceVersionId(),
                    current.publicId(), request.returnPoints(), opinion);
        }
        ReceivableViews.InvoiceView result = invoiceView(invoice(publicId));
        auditService.recordScoped(current.companyPublicId(), current.projectPublicId(),
                "INVOICE_REVIEW", "INVOICE", publicId, "SUCCESS",
                opinion, invoiceView(current), result);
        return result;
    }

    /**
     * Records the invoice number, the issue date and an optional result file for a RESULT_PENDING
     * or APPROVED invoice. It then creates a receivable for the full invoice amount and an
     * accounting event. The contract check passes zero as the extra amount, so it only re-checks
     * that the contract is ACTIVE or SETTLED and that the committed total still fits the limit.
     */
    @Transactional
    public ReceivableViews.InvoiceView recordInvoiceResult(
            String publicId, ReceivableContracts.InvoiceResultRequest request
    ) {
        authorizationService.requirePermission("receivable:invoice:record-result");
        Actor actor = actor();
        ReceivableMapper.InvoiceRow current = invoice(publicId);
        authorizationService.requireScope("receivable:invoice:record-result",
                current.companyPublicId(), current.projectPublicId(), current.amount());
        requireVersion(current.version(), request.version());
        if (!Set.of("RESULT_PENDING", "APPROVED").contains(current.status())) {
            throw transition("当前状态不能登记开票结果");
        }
        ensureInvoiceWithinContractLimit(current, BigDecimal.ZERO);
        Long fileId = checkedFileId(request.resultFileId());
        String invoiceNo = cleanRequired(request.invoiceNo(), 100);
        try {
            if (mapper.recordInvoiceResult(current.id(), request.version(), invoiceNo,
                    request.issuedDate(), fileId, actor.userId()) != 1) {
                throw conflict();
            }
        } catch (DuplicateKeyException exception) {
            // A duplicate key while recording is reported as an invoice number already registered
            // in the same company.
            throw duplicate("同一公司下的发票号码已经登记，请核对开票结果");
        }
        String receivableId = ulidGenerator.next();
        try {
            // The receivable, numbered AR- plus a new id, is dated with the issue date and takes
            // company, project, contract, counterparty, amount and currency from the invoice. A
            // duplicate key here is reported as this invoice already having a receivable.
            mapper.insertReceivable(receivableId, businessNo("AR", receivableId),
                    current.id(), current.companyId(), current.projectId(),
                    current.contractId(), current.counterpartyId(), request.issuedDate(),
                    current.amount(), current.currency(), actor.userId());
        } catch (DuplicateKeyException exception) {
            throw duplicate("该发票已经生成应收记录");
        }
        // The event's source key is the source version public id when the invoice came from a
        // source form, otherwise INVOICE- plus the public id.
        mapper.insertAccountingEvent(ulidGenerator.next(), businessNo("EVT", publicId),
                "INVOICE", publicId,
                current.sourceVersionPublicId() == null ? "INVOICE-" + publicId
                        : current.sourceVersionPublicId(),
                1, current.companyId(), current.projectId(), current.counterpartyId(),
                request.issuedDate(), current.amount(), current.currency(), actor.userId());
        ReceivableViews.InvoiceView result = invoiceView(invoice(publicId));
        auditService.recordScoped(current.companyPublicId(), current.projectPublicId(),
                "INVOICE_RECORD_RESULT", "INVOICE", publicId, "SUCCESS",
                null, invoiceView(current), result);
        return result;
    }

    /**
     * Voids an invoice that is not under review, not already void or red-lettered, and not
     * generated from a source form. An ISSUED invoice also needs its receivable untouched: OPEN,
     * with outstanding equal to the amount. So 5000.00 outstanding of 5000.00 passes, while
     * 3000.00 of 5000.00 is refused. That receivable and the pending accounting event are voided
     * before the invoice itself.
     */
    @Transactional
    public ReceivableViews.InvoiceView voidInvoice(
            String publicId, ReceivableContracts.ReasonCommandRequest request
    ) {
        authorizationService.requirePermission("receivable:invoice:void");
        Actor actor = actor();
        ReceivableMapper.InvoiceRow current = invoice(publicId);
        authorizationService.requireScope("receivable:invoice:void",
                current.companyPublicId(), current.projectPublicId(), current.amount());
        requireVersion(current.version(), request.version());
        if (!Set.of("DRAFT", "RETURNED", "REJECTED", "RESULT_PENDING",
                "APPROVED", "ISSUED").contains(current.status())) {
            throw transition("当前状态不能作废发票");
        }
        if (current.sourceDocumentId() != null) {
            throw transition("来源审批生成的开票候选必须通过来源更正流程处理，不能直接作废");
        }
        // The contract control is fetched through lockContractControl before any status change, as
        // ensureInvoiceWithinContractLimit also does.
        if (current.contractId() != null) {
            mapper.lockContractControl(current.contractId());
        }
        if ("ISSUED".equals(current.status())) {
            ReceivableMapper.ReceivableLock receivable = mapper.lockReceivableByInvoice(current.id());
            // An issued invoice with no receivable row goes straight to voiding its accounting
            // event.
            if (receivable != null) {
                if (!"OPEN".equals(receivable.status())
                        || receivable.outstandingAmount().compareTo(receivable.amount()) != 0) {
                    throw transition("发票对应应收已经发生核销，不能直接作废");
                }
                if (mapper.voidUnsettledReceivable(receivable.id(), receivable.version(),
                        actor.userId()) != 1) {
                    throw conflict();
                }
            }
            voidPendingAccountingEvent(publicId, "INVOICE");
        }
        if (mapper.voidInvoice(current.id(), request.version(),
                cleanRequired(request.reason(), 1000), actor.userId()) != 1) {
            throw conflict();
        }
        ReceivableViews.InvoiceView result = invoiceView(invoice(publicId));
        auditService.recordScoped(current.companyPublicId(), current.projectPublicId(),
                "INVOICE_VOID", "INVOICE", publicId, "SUCCESS",
                request.reason(), invoiceView(current), result);
        return result;
    }

    /**
     * Reverses an ISSUED invoice: it is marked red-lettered, and a new invoice row numbered
     * INV-RED- plus a new id is inserted with the red-letter number, date, file and reason. The
     * receivable must be untouched, as in voidInvoice, and it is voided together with the pending
     * accounting event.
     */
    @Transactional
    public ReceivableViews.InvoiceView redLetterInvoice(
            String publicId, ReceivableContracts.RedLetterRequest request
    ) {
        authorizationService.requirePermission("receivable:invoice:red-letter");
        Actor actor = actor();
        ReceivableMapper.InvoiceRow current = invoice(publicId);
        authorizationService.requireScope("receivable:invoice:red-letter",
                current.companyPublicId(), current.projectPublicId(), current.amount());
        requireVersion(current.version(), request.version());
        if (!"ISSUED".equals(current.status())) {
            throw transition("只有已开具发票可以红冲");
        }
        if (current.contractId() != null) {
            mapper.lockContractControl(current.contractId());
        }
        ReceivableMapper.ReceivableLock receivable = mapper.lockReceivableByInvoice(current.id());
        if (receivable != null && (!"OPEN".equals(receivable.status())
                || receivable.outstandingAmount().compareTo(receivable.amount()) != 0)) {
            throw transition("发票对应应收已经发生核销，请先完成收款冲销再登记红冲");
        }
        // The result file is checked and the new id generated before any write, so a missing or
        // unchecked file fails before the event or the receivable is touched.
        Long fileId = checkedFileId(request.resultFileId());
        String newId = ulidGenerator.next();
        voidPendingAccountingEvent(publicId, "INVOICE");
        if (receivable != null && mapper.voidUnsettledReceivable(receivable.id(), receivable.version(),
                actor.userId()) != 1) {
            throw conflict();
        }
        String reason = cleanRequired(request.reason(), 1000);
        if (mapper.markRedLettered(current.id(), request.version(), reason, actor.userId()) != 1) {
            throw conflict();
        }
        try {
            mapper.insertRedLetter(newId, businessNo("INV-RED", newId), current.id(),
                    cleanRequired(request.invoiceNo(), 100), request.issuedDate(),
                    fileId, reason, actor.userId());
        } catch (DuplicateKeyException exception) {
            throw duplicate("同一公司下的红字发票号码已经登记");
        }
        // The returned view is of the new red-letter row, while the audit entry stays keyed on the
        // red-lettered invoice's public id.
        ReceivableViews.InvoiceView result = invoiceView(invoice(newId));
        auditService.recordScoped(current.companyPublicId(), current.projectPublicId(),
                "INVOICE_RED_LETTER", "INVOICE", publicId, "SUCCESS",
                request.reason(), invoiceView(current), result);
        return result;
    }

    /**
     * Writes up to 10000 receipts that match the filters as UTF-8 CSV, with the export permission
     * used for the data scope. It is not read-only because it writes an audit entry. Blank ids are
     * turned into null by blank() before validation, so empty strings act as no filter.
     */
    @Transactional
    public byte[] exportReceipts(
            String companyId, String projectId, String counterpartyId, String keyword,
            String status, LocalDate dateFrom, LocalDate dateTo, String sort
    ) {
        authorizationService.requirePermission("receivable:receipt:export");
        Actor actor = actor();
        String safeCompanyId = blank(companyId);
        String safeProjectId = blank(projectId);
        String safeCounterpartyId = blank(counterpartyId);
        requireOptionalId(safeCompanyId, "公司编号");
        requireOptionalId(safeProjectId, "项目编号");
        requireOptionalId(safeCounterpartyId, "客户编号");
        requireStatus(status, RECEIPT_STATUSES);
        List<ReceivableViews.ReceiptView> rows = mapper.listReceipts(actor.userId(), actor.roleCode(),
                "receivable:receipt:export", safeCompanyId, safeProjectId, safeCounterpartyId,
                clean(keyword, 100), blank(status), dateFrom, dateTo, receiptSort(sort), 10000, 0)
                .stream().map(this::receiptView).toList();
        StringBuilder csv = new StringBuilder("\ufeff收款编号,公司,项目,付款方,收款日期,金额,已分配,状态\n");
        for (ReceivableViews.ReceiptView row : rows) {
            csv.append(csv(row.businessNo())).append(',')
                    .append(csv(name(row.company()))).append(',')
                    .append(csv(name(row.project()))).append(',')
                    .append(csv(row.payerName())).append(',')
                    .append(row.receiptDate()).append(',')
                    .append(row.amount()).append(',')
                    .append(row.allocatedAmount()).append(',')
                    .append(row.status()).append('\n');
        }
        // The audit entry has no target id. It records the filter's company and project and,
        // through MapSummary, only the row count.
        auditService.recordScoped(safeCompanyId, safeProjectId, "RECEIPT_EXPORT",
                "RECEIPT", null, "SUCCESS", null, null, MapSummary.of("count", rows.size()));
        return csv.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Mirrors exportReceipts, with invoice columns, invoice statuses and the invoice export
     * permission.
     */
    @Transactional
    public byte[] exportInvoices(
            String companyId, String projectId, String counterpartyId, String keyword,
            String status, LocalDate dateFrom, LocalDate dateTo, String sort
    ) {
        authorizationService.requirePermission("receivable:invoice:export");
        Actor actor = actor();
        String safeCompanyId = blank(companyId);
        String safeProjectId = blank(projectId);
        String safeCounterpartyId = blank(counterpartyId);
        requireOptionalId(safeCompanyId, "公司编号");
        requireOptionalId(safeProjectId, "项目编号");
        requireOptionalId(safeCounterpartyId, "开票对象编号");
        requireStatus(status, INVOICE_STATUSES);
        List<ReceivableViews.InvoiceView> rows = mapper.listInvoices(actor.userId(), actor.roleCode(),
                "receivable:invoice:export", safeCompanyId, safeProjectId, safeCounterpartyId,
                clean(keyword, 100), blank(status), dateFrom, dateTo, invoiceSort(sort),
                10000, 0)
                .stream().map(this::invoiceView).toList();
        StringBuilder csv = new StringBuilder("\ufeff开票编号,公司,项目,开票对象,申请日期,金额,发票号码,状态\n");
        for (ReceivableViews.InvoiceView row : rows) {
            csv.append(csv(row.businessNo())).append(',')
                    .append(csv(name(row.company()))).append(',')
                    .append(csv(name(row.project()))).append(',')
                    .append(csv(name(row.counterparty()))).append(',')
                    .append(row.requestedDate()).append(',')
                    .append(row.amount()).append(',')
                    .append(csv(row.invoiceNo())).append(',')
                    .append(row.status()).append('\n');
        }
        auditService.recordScoped(safeCompanyId, safeProjectId, "INVOICE_EXPORT",
                "INVOICE", null, "SUCCESS", null, null, MapSummary.of("count", rows.size()));
        return csv.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Checks the public id format, then looks the receipt up under the receipt view permission for
     * the current user and role. A missing receipt and one outside the user's data range give the
     * same not-found error, so commands such as confirm or void also need view scope on the
     * receipt.
     */
    private ReceivableMapper.ReceiptRow receipt(String publicId) {
        String id = publicId(publicId);
        Actor actor = actor();
        ReceivableMapper.ReceiptRow row = mapper.findReceipt(actor.userId(), actor.roleCode(),
                "receivable:receipt:view", id);
        if (row == null) {
            throw notFound("收款记录不存在或不在当前数据范围");
        }
        return row;
    }

    /**
     * Same lookup as receipt(), for invoices under the invoice view permission.
     */
    private ReceivableMapper.InvoiceRow invoice(String publicId) {
        String id = publicId(publicId);
        Actor actor = actor();
        ReceivableMapper.InvoiceRow row = mapper.findInvoice(actor.userId(), actor.roleCode(),
                "receivable:invoice:view", id);
        if (row == null) {
            throw notFound("发票记录不存在或不在当前数据范围");
        }
        return row;
    }

    /**
     * Resolves public ids into internal references and checks that they fit together. The company
     * is required, so a null or malformed id fails publicId. Project, counterparty and contract
     * are optional, and a blank id means none. A project must belong to the company, and a
     * contract needs a project, must belong to both and must share the project currency. The final
     * scope check covers company and project only, and callers add the amount.
     */
    private RefBundle receiptRefs(
            String companyId, String projectId, String counterpartyId,
            String contractId, String permission
    ) {
        ReceivableMapper.EntityRef company = mapper.findCompany(publicId(companyId));
        if (company == null) {
            throw notFound("公司不存在或未生效");
        }
        ReceivableMapper.ProjectRef project = projectId == null || projectId.isBlank()
                ? null : mapper.findProject(publicId(projectId));
        if (projectId != null && !projectId.isBlank() && project == null) {
            throw notFound("项目不存在或未生效");
        }
        if (project != null && project.companyId() != company.id()) {
            throw validation("项目不属于所选公司");
        }
        ReceivableMapper.EntityRef counterparty = counterpartyId == null || counterpartyId.isBlank()
                ? null : mapper.findCounterparty(publicId(counterpartyId));
        if (counterpartyId != null && !counterpartyId.isBlank() && counterparty == null) {
            throw notFound("往来单位不存在或未生效");
        }
        ReceivableMapper.ContractRef contract = contractId == null || contractId.isBlank()
                ? null : mapper.findContract(publicId(contractId));
        if (contractId != null && !contractId.isBlank() && contract == null) {
            throw notFound("合同不存在或未生效");
        }
        if (contract != null && (project == null || contract.projectId() != project.id()
                || contract.companyId() != company.id())) {
            throw validation("合同不属于所选公司和项目");
        }
        if (contract != null && project != null
                && !contract.currency().equals(project.currency())) {
            throw validation("合同币种与项目币种不一致");
        }
        authorizationService.requireScope(permission, company.publicId(),
                project == null ? null : project.publicId());
        return new RefBundle(company, project,
                counterparty == null ? null : counterparty.id(), contract);
    }

    /**
     * Applies only when both a contract and a counterparty are present; otherwise nothing is
     * checked.
     */
    private void requireContractCounterparty(RefBundle refs) {
        if (refs.contract() != null && refs.counterpartyId() != null
                && refs.contract().counterpartyId() != refs.counterpartyId()) {
            throw validation("开票对象与所选合同往来单位不一致");
        }
    }
    /**
     * Invoices without a contract are not limited. Otherwise the contract must be ACTIVE or
     * SETTLED, and the limit is the settlement amount when set, else originalAmount plus the
     * approved changes. Example: 100000.00 plus 20000.00 with no settlement gives 120000.00. With
     * 110000.00 committed, an extra 15000.00 reaches 125000.00 and is refused, while 10000.00
     * reaches exactly 120000.00 and passes.
     */
    private void ensureInvoiceWithinContractLimit(
            ReceivableMapper.InvoiceRow invoice, BigDecimal additionalAmount
    ) {
        if (invoice.contractId() == null) {
            return;
        }
        ReceivableMapper.ContractControl contract = mapper.lockContractControl(invoice.contractId());
        if (contract == null || !Set.of("ACTIVE", "SETTLED").contains(contract.status())) {
            throw transition("合同不存在或当前状态不允许开票");
        }
        BigDecimal limit = contract.settlementAmount() == null
                ? contract.originalAmount().add(contract.approvedChangeAmount())
                : contract.settlementAmount();
        if (contract.committedInvoiceAmount().add(additionalAmount).compareTo(limit) > 0) {
            throw contractLimitExceeded("本次开票会超过合同可开票额度");
        }
    }

    // 只作废尚处于待处理状态的记账事件，已进入记账的事件须走更正流程
    private void voidPendingAccountingEvent(String sourcePublicId, String sourceType) {
        // When no event is found, this returns without doing anything, so callers may use it for
        // records that never produced one. Voiding must affect exactly one row, or it counts as a
        // concurrent change.
        String status = mapper.findAccountingEventStatus(sourcePublicId, sourceType);
        if (status == null) {
            return;
        }
        if (!"PENDING".equals(status)) {
            throw transition("该业务已经进入记账处理，需通过记账更正流程处理");
        }
        if (mapper.voidAccountingEvent(sourcePublicId, sourceType) != 1) {
            throw conflict();
        }
    }

    /**
     * Convenience overload that passes on the project's internal id.
     */
    private void adjustConfirmedReceipt(
            ReceivableMapper.ProjectRef project, String currency, BigDecimal delta
    ) {
        adjustConfirmedReceipt(project.id(), currency, delta);
    }

    /**
     * ensureFundControl for the project and currency runs before the adjustment, and the
     * adjustment must report exactly one affected row. The delta is positive on confirmation and
     * allocation and negative on void.
     */
    private void adjustConfirmedReceipt(long projectId, String currency, BigDecimal delta) {
        mapper.ensureFundControl(projectId, currency);
        if (mapper.adjustConfirmedReceipt(projectId, currency, delta) != 1) {
            throw conflict();
        }
    }

    /**
     * Each posting from this class uses the source type RECEIPT and passes zero at two decimal
     * places for the five remaining amount fields. Only the event amount and the confirmed-receipt
     * change carry values.
     */
    private void appendFundEntry(
            long projectId, String currency, String sourceEventKey, String entryType,
            String sourcePublicId, String sourceBusinessNo, String description,
            BigDecimal eventAmount, BigDecimal confirmedReceiptDelta, long actorId
    ) {
        BigDecimal empty = BigDecimal.ZERO.setScale(2);
        fundLedgerService.append(new FundLedgerApplicationService.FundLedgerCommand(
                projectId, currency, sourceEventKey, entryType, "RECEIPT", sourcePublicId,
                sourceBusinessNo, description, eventAmount, confirmedReceiptDelta,
                empty, empty, empty, empty, empty, actorId));
    }

    /**
     * A blank id means no result file. Otherwise the file must exist and have the scan status
     * AVAILABLE, CLEAN or NOT_CONFIGURED, and its internal id is returned.
     */
    private Long checkedFileId(String publicId) {
        if (publicId == null || publicId.isBlank()) {
            return null;
        }
        ReceivableMapper.FileRef file = mapper.findFile(publicId(publicId));
        if (file == null) {
            throw notFound("结果文件不存在");
        }
        if (!Set.of("AVAILABLE", "CLEAN", "NOT_CONFIGURED")
                .contains(file.scanStatus())) {
            throw validation("结果文件尚未通过文件检查");
        }
        return file.id();
    }

    /**
     * Turns a row into a view plus the action names the current user may trigger. The actions
     * follow the status, ownership, allocation and source rules of the commands, but use hasScope,
     * so a missing scope only leaves the action out. ALLOCATE checks scope against the unallocated
     * amount, whereas allocateReceipt checks it against the requested amount.
     */
    private ReceivableViews.ReceiptView receiptView(ReceivableMapper.ReceiptRow row) {
        Actor actor = actor();
        List<String> actions = new ArrayList<>();
        if ("DRAFT".equals(row.status()) && canEdit(row.createdBy(), actor)
                && authorizationService.hasScope("receivable:receipt:edit",
                row.companyPublicId(), row.projectPublicId(), row.amount())) {
            actions.add("EDIT");
        }
        // CONFIRM is hidden from the receipt's creator, matching the separation-of-duties refusal
        // in confirmReceipt.
        if ("DRAFT".equals(row.status()) && row.createdBy() != actor.userId()
                && authorizationService.hasScope("receivable:receipt:confirm",
                row.companyPublicId(), row.projectPublicId(), row.amount())) {
            actions.add("CONFIRM");
        }
        if (Set.of("CONFIRMED", "PARTIALLY_ALLOCATED").contains(row.status())
                && authorizationService.hasScope("receivable:receipt:allocate",
                row.companyPublicId(), row.projectPublicId(), row.unallocatedAmount())) {
            actions.add("ALLOCATE");
        }
        if (row.sourceDocumentId() == null
                && Set.of("DRAFT", "CONFIRMED").contains(row.status())
                && row.allocatedAmount().signum() == 0
                && authorizationService.hasScope("receivable:receipt:void",
                row.companyPublicId(), row.projectPublicId(), row.amount())) {
            actions.add("VOID_RECEIPT");
        }
        return new ReceivableViews.ReceiptView(row.publicId(), row.businessNo(),
                ref(row.companyPublicId(), row.companyCode(), row.companyName()),
                ref(row.projectPublicId(), row.projectCode(), row.projectName()),
                ref(row.customerPublicId(), row.customerCode(), row.customerName()),
                row.receiptDate(), moneyText(row.amount()), moneyText(row.allocatedAmount()),
                moneyText(row.unallocatedAmount()), row.currency(), row.payerName(),
                row.referenceNo(), row.status(), row.confirmedByName(),
                row.confirmedAt(), row.voidReason(), row.version(),
                row.createdAt(), row.updatedAt(), actions);
    }

    /**
     * A null sequence number is shown as 0. The receivable reference carries its business number
     * as the name and has no code.
     */
    private ReceivableViews.ReceiptAllocationView allocationView(
            ReceivableMapper.AllocationRow row
    ) {
        return new ReceivableViews.ReceiptAllocationView(row.publicId(),
                row.sequenceNo() == null ? 0 : row.sequenceNo(),
                ref(row.receivablePublicId(), null, row.receivableBusinessNo()),
                ref(row.projectPublicId(), row.projectCode(), row.projectName()),
                ref(row.contractPublicId(), row.contractCode(), row.contractName()),
                moneyText(row.amount()), moneyText(row.receivableAmount()),
                moneyText(row.receivableOutstandingAmount()), row.note(),
                row.createdByName(), row.createdAt());
    }

    private ReceivableViews.ReceivableView receivableView(
            ReceivableMapper.ReceivableRow row
    ) {
        return new ReceivableViews.ReceivableView(row.publicId(), row.businessNo(),
                ref(row.companyPublicId(), row.companyCode(), row.companyName()),
                ref(row.projectPublicId(), row.projectCode(), row.projectName()),
                ref(row.contractPublicId(), row.contractCode(), row.contractName()),
                ref(row.counterpartyPublicId(), row.counterpartyCode(), row.counterpartyName()),
                row.businessDate(), moneyText(row.amount()), moneyText(row.settledAmount()),
                moneyText(row.outstandingAmount()), row.currency(),
                row.status(), row.sourceInvoicePublicId(),
                row.version(), row.createdAt(), row.updatedAt());
    }

    /**
     * Reduced view for the allocation picker, carrying the outstanding amount that allocateReceipt
     * checks against.
     */
    private ReceivableViews.ReceivableOptionView receivableOption(
            ReceivableMapper.ReceivableRow row
    ) {
        return new ReceivableViews.ReceivableOptionView(row.publicId(), row.businessNo(),
                ref(row.projectPublicId(), row.projectCode(), row.projectName()),
                ref(row.counterpartyPublicId(), row.counterpartyCode(), row.counterpartyName()),
                moneyText(row.amount()), moneyText(row.outstandingAmount()), row.currency());
    }

    /**
     * Builds the invoice view with actions that follow the command rules. EDIT and VOID are never
     * offered for source-generated invoices. SUBMIT is offered for any DRAFT, but for RETURNED
     * only when the invoice is not source-generated. REVIEW is hidden from the submitter,
     * RECORD_RESULT appears in RESULT_PENDING or APPROVED, and RED_LETTER appears only when
     * ISSUED.
     */
    private ReceivableViews.InvoiceView invoiceView(ReceivableMapper.InvoiceRow row) {
        Actor actor = actor();
        List<String> actions = new ArrayList<>();
        if (row.sourceDocumentId() == null
                && Set.of("DRAFT", "RETURNED").contains(row.status())
                && canEdit(row.createdBy(), actor)
                && authorizationService.hasScope("receivable:invoice:edit",
                row.companyPublicId(), row.projectPublicId(), row.amount())) {
            actions.add("EDIT");
        }
        if ((("DRAFT".equals(row.status()))
                || (row.sourceDocumentId() == null && "RETURNED".equals(row.status())))
                && authorizationService.hasScope("receivable:invoice:submit",
                row.companyPublicId(), row.projectPublicId(), row.amount())) {
            actions.add("SUBMIT");
        }
        if ("REVIEWING".equals(row.status())
                && authorizationService.hasScope("receivable:invoice:review",
                row.companyPublicId(), row.projectPublicId(), row.amount())
                && (row.submittedBy() == null || row.submittedBy() != actor.userId())) {
            actions.add("REVIEW");
        }
        if (Set.of("RESULT_PENDING", "APPROVED").contains(row.status())
                && authorizationService.hasScope("receivable:invoice:record-result",
                row.companyPublicId(), row.projectPublicId(), row.amount())) {
            actions.add("RECORD_RESULT");
        }
        if ("ISSUED".equals(row.status())
                && authorizationService.hasScope("receivable:invoice:red-letter",
                row.companyPublicId(), row.projectPublicId(), row.amount())) {
            actions.add("RED_LETTER");
        }
        if (row.sourceDocumentId() == null
                && Set.of("DRAFT", "RETURNED", "REJECTED", "RESULT_PENDING", "APPROVED", "ISSUED")
                .contains(row.status())
                && authorizationService.hasScope("receivable:invoice:void",
                row.companyPublicId(), row.projectPublicId(), row.amount())) {
            actions.add("VOID");
        }
        // The contract limit, committed and available amounts come from the row as two-decimal
        // text. The tax rate is shown without trailing zeros, e.g. 0.130000 as 0.13.
        return new ReceivableViews.InvoiceView(row.publicId(), row.businessNo(),
                row.sourceDocumentPublicId(), row.sourceVersionPublicId(),
                ref(row.companyPublicId(), row.companyCode(), row.companyName()),
                ref(row.projectPublicId(), row.projectCode(), row.projectName()),
                ref(row.contractPublicId(), row.contractCode(), row.contractName()),
                ref(row.counterpartyPublicId(), row.counterpartyCode(), row.counterpartyName()),
                row.invoiceType(), moneyText(row.amount()), row.currency(),
                decimal(row.taxRate()), row.requestedDate(), row.invoiceNo(),
                row.issuedDate(), row.resultFilePublicId(),
                row.originalInvoicePublicId(), row.status(), row.submittedByName(),
                row.reviewedByName(), row.resultRecordedByName(), row.submittedAt(),
                row.reviewedAt(), row.reviewOpinion(), row.resultRecordedAt(),
                row.terminationReason(), moneyText(row.contractLimit()),
                moneyText(row.contractCommittedAmount()),
                moneyText(row.contractAvailableAmount()), row.version(),
                row.createdAt(), row.updatedAt(), actions);
    }

    private ReceivableViews.ReferenceView reference(ReceivableMapper.ReferenceRow row) {
        return ref(row.publicId(), row.code(), row.name());
    }

    /**
     * A null id means no reference at all, so a receipt without a project shows null for the
     * project even if a code or name came back.
     */
    private ReceivableViews.ReferenceView ref(String id, String code, String name) {
        return id == null ? null : new ReceivableViews.ReferenceView(id, code, name);
    }

    /**
     * A missing reference is exported as an empty cell.
     */
    private String name(ReceivableViews.ReferenceView ref) {
        return ref == null ? "" : ref.name();
    }
    /**
     * Builds the prefixes used in this class, e.g. AR plus an id gives AR- followed by the id; the
     * other prefixes are RCPT, INV, INV-RED and EVT.
     */
    private String businessNo(String prefix, String publicId) {
        return prefix + "-" + publicId;
    }
    /**
     * Null, lowercase, the wrong length or an excluded letter all raise the same validation error.
     * Surrounding spaces are removed, so a padded id with 26 valid characters comes back trimmed.
     */
    private String publicId(String value) {
        if (value != null && PUBLIC_ID.matcher(value.trim()).matches()) {
            return value.trim();
        }
        throw validation("公开编号格式无效");
    }
    /**
     * Null or whitespace-only input becomes null. Any other input is trimmed and limited by Java
     * char count, so with a maximum of 100 a 101-character note is rejected, never shortened.
     */
    private String clean(String value, int max) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String result = value.trim();
        if (result.length() > max) {
            throw validation("文本长度超过限制");
        }
        return result;
    }
    /**
     * Works like clean, but null, empty or whitespace-only input is a validation error instead of
     * null.
     */
    private String cleanRequired(String value, int max) {
        String result = clean(value, max);
        if (result == null) {
            throw validation("必填文本不能为空");
        }
        return result;
    }
    /**
     * Turns null, empty or whitespace-only input into null and returns any other value untrimmed.
     */
    private String blank(String value) {
        return value == null || value.isBlank() ? null : value;
    }
    /**
     * Calls setScale without a rounding mode: 12.5 becomes 12.50 and 12.000 becomes 12.00, but
     * 12.345 throws ArithmeticException instead of rounding. Null passes through.
     */
    private BigDecimal scaledMoney(BigDecimal value) {
        return value == null ? null : value.setScale(2);
    }
    /**
     * Scales like scaledMoney, then uses plain notation, so 1E+3 prints as 1000.00.
     */
    private String moneyText(BigDecimal value) {
        return value == null ? null : value.setScale(2).toPlainString();
    }
    /**
     * Scales to six decimals, so 0.13 becomes 0.130000. A rate needing more than six decimals
     * throws ArithmeticException.
     */
    private BigDecimal rate(BigDecimal value) {
        return value == null ? null : value.setScale(6);
    }
    /**
     * Strips trailing zeros before plain formatting, so 0.130000 gives 0.13, and 10.000000 gives
     * 10 rather than 1E+1.
     */
    private String decimal(BigDecimal value) {
        return value == null ? null : value.stripTrailingZeros().toPlainString();
    }
    /**
     * Always quotes the text and doubles inner quotes, so a"b becomes "a""b". Null becomes an
     * empty, unquoted cell.
     */
    private String csv(String value) {
        if (value == null) {
            return "";
        }
        String text = value;
        // 防止表格软件把单元格内容当作公式执行
        if (!text.isEmpty() && "=+-@\t\r".indexOf(text.charAt(0)) >= 0) {
            // For example, =1+2 becomes the quoted cell '=1+2. The first characters checked are
            // equals, plus, minus, at, tab and carriage return.
            text = "'" + text;
        }
        return "\"" + text.replace("\"", "\"\"") + "\"";
    }

    /**
     * Maps a sort of the form field,direction onto a fixed ORDER BY fragment, so only these fixed
     * strings reach the mapper. Null or blank gives receipt.updated_at DESC, and receiptDate,asc
     * gives receipt.receipt_date ASC. The direction is not trimmed, so "receiptDate, asc" or a
     * bare receiptDate is rejected.
     */
    private String receiptSort(String sort) {
        if (sort == null || sort.isBlank()) {
            return "receipt.updated_at DESC";
        }
        String value = sort.trim();
        String[] parts = value.split(",", 2);
        String column = switch (parts[0]) {
            case "receiptDate" -> "receipt.receipt_date";
            case "updatedAt" -> "receipt.updated_at";
            default -> throw validation("不支持的收款排序字段");
        };
        String direction = parts.length == 2 && "asc".equalsIgnoreCase(parts[1]) ? "ASC"
                : parts.length == 2 && "desc".equalsIgnoreCase(parts[1]) ? "DESC" : null;
        if (direction == null) {
            throw validation("排序方向必须为 asc 或 desc");
        }
        return column + " " + direction;
    }

    /**
     * Same parsing as receiptSort, for invoices. The fields are requestedDate, updatedAt and
     * amount, with invoice.updated_at DESC as the default.
     */
    private String invoiceSort(String sort) {
        if (sort == null || sort.isBlank()) {
            return "invoice.updated_at DESC";
        }
        String value = sort.trim();
        String[] parts = value.split(",", 2);
        String column = switch (parts[0]) {
            case "requestedDate" -> "invoice.requested_date";
            case "updatedAt" -> "invoice.updated_at";
            case "amount" -> "invoice.amount";
            default -> throw validation("不支持的发票排序字段");
        };
        String direction = parts.length == 2 && "asc".equalsIgnoreCase(parts[1]) ? "ASC"
                : parts.length == 2 && "desc".equalsIgnoreCase(parts[1]) ? "DESC" : null;
        if (direction == null) {
            throw validation("排序方向必须为 asc 或 desc");
        }
        return column + " " + direction;
    }
    /**
     * Same parsing as receiptSort, for receivables. The fields are businessDate, amount, status
     * and updatedAt, with receivable.updated_at DESC as the default.
     */
    private String receivableSort(String sort) {
        if (sort == null || sort.isBlank()) {
            return "receivable.updated_at DESC";
        }
        String[] parts = sort.trim().split(",", 2);
        String column = switch (parts[0]) {
            case "businessDate" -> "receivable.business_date";
            case "amount" -> "receivable.amount";
            case "status" -> "receivable.status";
            case "updatedAt" -> "receivable.updated_at";
            default -> throw validation("不支持的应收排序字段");
        };
        String direction = parts.length == 2 && "asc".equalsIgnoreCase(parts[1]) ? "ASC"
                : parts.length == 2 && "desc".equalsIgnoreCase(parts[1]) ? "DESC" : null;
        if (direction == null) {
            throw validation("排序方向必须为 asc 或 desc");
        }
        return column + " " + direction;
    }
    /**
     * A blank value means no filter. A non-blank value must pass the publicId format check.
     */
    private void requireOptionalId(String value, String label) {
        if (value != null && !value.isBlank()) {
            publicId(value);
        }
    }
    /**
     * The match is exact and case-sensitive, so draft is rejected where DRAFT is accepted.
     */
    private void requireStatus(String value, Set<String> allowed) {
        if (value != null && !value.isBlank() && !allowed.contains(value)) {
            throw validation("状态筛选值无效");
        }
    }
    /**
     * A mismatch is reported as the same version conflict that a failed versioned update produces.
     */
    private void requireVersion(long actual, long expected) {
        if (actual != expected) {
            throw conflict();
        }
    }
    /**
     * Throws 403 with PERMISSION_DENIED when canEdit refuses.
     */
    private void requireOwnerOrFinance(long ownerId, Actor actor) {
        if (!canEdit(ownerId, actor)) {
            throw new BusinessException(HttpStatus.FORBIDDEN,
                    ErrorCode.PERMISSION_DENIED, "只能编辑本人草稿");
        }
    }
    /**
     * Allows the row's creator, a FINANCE_MANAGER or a SYSTEM_ADMIN. The role is the active role
     * from the identity context.
     */
    private boolean canEdit(long ownerId, Actor actor) {
        return ownerId == actor.userId()
                || "FINANCE_MANAGER".equals(actor.roleCode())
                || "SYSTEM_ADMIN".equals(actor.roleCode());
    }
    /**
     * Built fresh on each call from the identity context: the user id comes from the principal and
     * the role from the active role.
     */
    private Actor actor() {
        FinancePrincipal principal = identityContext.requirePrincipal();
        return new Actor(principal.userId(), identityContext.requireActiveRole());
    }
    /**
     * Page numbers start at 1, and the size must be exactly 20, 50 or 100, so a size of 25 is
     * rejected.
     */
    private Page page(int page, int size) {
        if (page < 1 || !Set.of(20, 50, 100).contains(size)) {
            throw validation("分页参数无效");
        }
        return new Page(page, size);
    }
    /**
     * The error factories share BusinessException with a status and an error code. Validation,
     * state-transition, separation-of-duties and contract-limit errors are 422, not found is 404,
     * and version conflicts and duplicates are both 409 with different codes.
     */
    private BusinessException validation(String message) {
        return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY,
                ErrorCode.VALIDATION_FAILED, message);
    }
    private BusinessException notFound(String message) {
        return new BusinessException(HttpStatus.NOT_FOUND,
                ErrorCode.RESOURCE_NOT_FOUND, message);
    }
    private BusinessException conflict() {
        return new BusinessException(HttpStatus.CONFLICT,
                ErrorCode.VERSION_CONFLICT, "记录已被其他人更新，请刷新后重试");
    }
    private BusinessException duplicate(String message) {
        return new BusinessException(HttpStatus.CONFLICT,
                ErrorCode.DUPLICATE_RESOURCE, message);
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
     * The user id and role code passed to every scoped mapper query and to the ownership checks.
     */
    private record Actor(long userId, String roleCode) { }
    private record Page(int page, int size) {
        /**
         * Page 3 with size 50 gives 100. The product is computed as a long and capped at
         * Integer.MAX_VALUE, so page 30000000 with size 100 gives 2147483647 instead of
         * overflowing.
         */
        int offset() {
            return Math.toIntExact(Math.min((long) (page - 1) * size, Integer.MAX_VALUE));
        }
    }
    /**
     * Holds the references resolved by receiptRefs. counterpartyId is the internal id, or null
     * when none was given.
     */
    private record RefBundle(
            ReceivableMapper.EntityRef company,
            ReceivableMapper.ProjectRef project,
            Long counterpartyId,
            ReceivableMapper.ContractRef contract
    ) { }
    /**
     * The audit payload for exports. of keeps only the count, not the key string it is given.
     */
    private record MapSummary(int count) {
        static MapSummary of(String ignored, int count) {
            return new MapSummary(count);
        }
    }
}
