/*
 * Runs payment requests through their lifecycle: creating and editing drafts, submission, finance
 * review with automated control checks, fund reservation on approval, recording and second-person
 * verification of offline success, failure and refund results, and repayments. Each public
 * operation checks permission and amount-bounded data scope, loads the payment through a
 * role-scoped lookup, then takes a row lock with an optimistic version match before it changes
 * state through PaymentMapper. The operation ends with a scoped audit record built from before and
 * after views. Money moves through three stores in step: the project fund control row, the
 * payable's paid amount, and the fund ledger written via FundLedgerApplicationService. Blocking
 * duplicate and project-risk checks are fingerprinted, so a reviewed one-time exception unblocks
 * only the exact finding it was approved for.
 */
package com.dorlefen.finance.payment.application;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorlefen.finance.fund.application.FundLedgerApplicationService;
import com.dorlefen.finance.iam.domain.FinancePrincipal;
import com.dorlefen.finance.payment.api.PaymentContracts;
import com.dorlefen.finance.payment.api.PaymentViews;
import com.dorlefen.finance.payment.domain.PaymentAttachmentMatrix;
import com.dorlefen.finance.payment.infrastructure.PaymentMapper;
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PaymentApplicationService {
    /**
     * Public ids are ULIDs: exactly 26 characters from the Crockford base32 alphabet, which leaves
     * out I, L, O and U. publicId() trims the input and matches the whole string against this
     * pattern.
     */
    private static final Pattern PUBLIC_ID = Pattern.compile(
        "[0-9A-HJKMNP-TV-Z]{26}");
    /**
     * Stored next to the serialized check list by approvePayment and by the OA-06 projection. This
     * ties persisted results to the rule set that produced them.
     */
    private static final String CHECK_RULE_VERSION = "PAYMENT-CHECK-V3";
    /**
     * Accepts an uppercase letter followed by 1 to 63 uppercase letters, digits or underscores, so
     * lengths run from 2 to 64. "PAYMENT_SUPPORT" matches; a lowercase or one-letter value does
     * not.
     */
    private static final Pattern DOCUMENT_TYPE = Pattern.compile(
        "[A-Z][A-Z0-9_]{1,63}");
    /**
     * Only these tab values are accepted. requireTab additionally limits "all" to system
     * administrators.
     */
    private static final Set<String> TABS = Set.of("all", "my",
        "finance-check", "offline", "result", "paid", "failed");
    /**
     * Used only to validate the optional status filter of list and export. Lifecycle transitions
     * compare against literal status strings in each operation.
     */
    private static final Set<String> STATUSES = Set.of("DRAFT",
        "REVIEWING", "RETURNED", "REJECTED", "APPROVED",
        "OFFLINE_PENDING", "RESULT_RECORDED", "RESULT_VERIFIED",
        "PART_PAID", "PAID", "FAILED", "REFUNDED", "VOID");
    /**
     * The single scan status that counts as passed. Generic attachment checks, typed rule checks,
     * OA-06 projection files and required result receipts all demand it. resolvePaymentFile
     * refuses only REJECTED, so files still being scanned can be attached and are caught later at
     * approval.
     */
    private static final Set<String> CLEAN_FILE_STATES =
        Set.of("AVAILABLE");
    /**
     * Source statuses accepted for an OA-06 source. They are always combined with an approved
     * current version in requirePaymentSource and validPaymentSource.
     */
    private static final Set<String> APPROVED_SOURCE_STATES = Set.of(
        "APPROVED", "RESULT_PENDING", "ARCHIVE_PENDING", "ARCHIVED");
    /**
     * Only these two control codes can receive a one-time exception, and controlFinding only knows
     * how to recompute these two.
     */
    private static final Set<String> EXCEPTIONABLE_CONTROL_CODES =
        Set.of("DUPLICATE", "PROJECT_RISK");
    /**
     * Checked first in requestControlException so that a hard control is reported with the
     * hard-control message. The allow-list test alone would also reject these codes.
     */
    private static final Set<String> HARD_CONTROL_CODES =
        Set.of("PROJECT_FUNDS", "CONTRACT_LIMIT", "PAYABLE_LIMIT",
            "ACCOUNT_ACTIVE", "ATTACHMENTS", "SOURCE_APPROVED", "SOD");
    /**
     * validUntil must fall between today and today plus this many days, with both ends inclusive.
     */
    private static final int CONTROL_EXCEPTION_MAX_VALID_DAYS = 7;
    private final PaymentMapper mapper;
    private final AuthorizationService authorizationService;
    private final IdentityContext identityContext;
    private final UlidGenerator ulidGenerator;
    private final AuditService auditService;
    private final ObjectMapper objectMapper;
    /**
     * Receives one ledger entry for every reserve, settlement, release and refund made here. Each
     * entry is keyed by a source event string built by the caller.
     */
    private final FundLedgerApplicationService fundLedgerService;

    public PaymentApplicationService(PaymentMapper mapper,
        AuthorizationService authorizationService,
        IdentityContext identityContext, UlidGenerator ulidGenerator,
        AuditService auditService, ObjectMapper objectMapper,
        FundLedgerApplicationService fundLedgerService) {
        this.mapper = mapper;
        this.authorizationService = authorizationService;
        this.identityContext = identityContext;
        this.ulidGenerator = ulidGenerator;
        this.auditService = auditService;
        this.objectMapper = objectMapper;
        this.fundLedgerService = fundLedgerService;
    }

    /**
     * Builds the option lists for the payment form. The mapper filters each list by the actor's
     * user id and role. Attachment rule views come from the active rule and are empty when no rule
     * is active.
     */
    @Transactional(readOnly = true)
    public PaymentViews.ReferenceOptionsView references() {
        authorizationService.requirePermission("payment:request:view");
        var actor = actor();
        return new PaymentViews.ReferenceOptionsView(
            mapper.listCompanies(actor.userId(), actor.roleCode())
                .stream().map(this::reference).toList(),
            mapper.listProjects(actor.userId(), actor.roleCode())
                .stream().map(this::reference).toList(),
            mapper.listSuppliers(actor.userId(), actor.roleCode())
                .stream().map(this::reference).toList(),
            mapper.listContracts(actor.userId(), actor.roleCode())
                .stream().map(this::contractOption).toList(),
            mapper.listPayables(actor.userId(), actor.roleCode())
                .stream().map(this::payableOption).toList(),
            mapper.listBankAccounts(actor.userId(), actor.roleCode())
                .stream().map(this::bankAccountOption).toList(),
            attachmentRuleViews());
    }

    /**
     * Page and size are validated first. A missing tab defaults by role: system administrators get
     * "all", PROJECT_MANAGER gets "my", everyone else gets "finance-check". The count query
     * receives the same filters without sort and paging, so the total describes the whole filtered
     * set.
     */
    @Transactional(readOnly = true)
    public PageResult<PaymentViews.PaymentView> listPayments(String tab,
        String companyId, String projectId, String supplierId,
        String status, String keyword, String riskCode,
        LocalDate dateFrom, LocalDate dateTo, String sort, int page,
        int size) {
        authorizationService.requirePermission("payment:request:view");
        Actor actor = actor();
        Page requestedPage = page(page, size);
        String effectiveTab = blank(tab);
        if (effectiveTab == null) {
            effectiveTab = identityContext.isSystemAdministrator()
                ? "all" : "PROJECT_MANAGER".equals(actor.roleCode())
                ? "my" : "finance-check";
        }
        // Id filters are checked only for format here. Blank ids pass and reach the mapper as
        // null.
        requireTab(effectiveTab);
        requireStatus(status);
        requireOptionalId(companyId);
        requireOptionalId(projectId);
        requireOptionalId(supplierId);
        // A reversed range is rejected. Equal dates are allowed, and either end may be null to
        // leave that side open.
        if (dateFrom != null && dateTo != null
            && dateTo.isBefore(dateFrom)) {
            throw validation("提交日期范围无效");
        }
        // Keyword is trimmed and capped at 100 characters, riskCode at 32, and both become null
        // when blank. Sort goes through the orderBy whitelist so raw client text never becomes an
        // ORDER BY clause.
        var items = mapper.listPayments(actor.userId(),
                actor.roleCode(), effectiveTab, blank(companyId),
                blank(projectId), blank(supplierId), blank(status),
                clean(keyword, 100), clean(riskCode, 32), dateFrom,
                dateTo, orderBy(sort), requestedPage.size(),
                requestedPage.offset())
            .stream().map(this::paymentView).toList();
        long total = mapper.countPayments(actor.userId(),
            actor.roleCode(), effectiveTab, blank(companyId),
            blank(projectId), blank(supplierId), blank(status),
            clean(keyword, 100), clean(riskCode, 32), dateFrom, dateTo);
        return new PageResult<>(items, total, requestedPage.page(),
            requestedPage.size());
    }

    /**
     * Visibility here comes from payment()'s role-scoped lookup, which answers not-found for rows
     * outside the actor's data range.
     */
    @Transactional(readOnly = true)
    public PaymentViews.PaymentDetailView getPayment(String publicId) {
        var row = payment(publicId);
        return detail(row);
    }

    /**
     * Returns the check rows persisted by earlier approval attempts. Because approvePayment does
     * not roll back on BusinessException, this includes attempts that ended blocked.
     */
    @Transactional(readOnly = true)
    public java.util.List<PaymentViews.PaymentCheckView> getChecks(
        String publicId) {
        var row = payment(publicId);
        return mapper.listChecks(row.id()).stream()
            .map(this::checkView).toList();
    }

    /**
     * Projects an approved OA-06 form into a payment that is created, submitted, checked, funded
     * and approved in one pass. MANDATORY propagation makes Spring refuse the call unless a
     * transaction is already active, so all writes here join the caller's transaction.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public void projectApprovedOa06(
        ApprovedOa06PaymentCommand command) {
        // Rejects non-positive internal ids and any missing snapshot, text or amount before any
        // lookup is made.
        validateProjectionCommand(command);
        PaymentMapper.PaymentProjectionRow existing =
            mapper.findPaymentProjectionBySourceDocument(
                command.sourceDocumentId());
        // Replays are idempotent. The same source version returns without changes, while a
        // projection made from a different version, or with no recorded version, is a conflict.
        if (existing != null) {
            if (existing.sourceVersionId() != null
                && existing.sourceVersionId() == command.sourceVersionId()) {
                return;
            }
            throw new BusinessException(HttpStatus.CONFLICT,
                ErrorCode.INVALID_STATE_TRANSITION,
                "OA-06 来源已有其他版本生成的付款申请");
        }
        // The OA-06 requester and its finance approver must be different users, matching the
        // submitter-versus-approver rule of approvePayment.
        if (command.createdBy() == command.approvedBy()) {
            throw sod("OA-06 来源申请人与财务终审人必须不同");
        }
        BigDecimal amount = money(command.requestedAmount());
        // A null permission makes resolveRefs skip its scope check, because the command comes from
        // the workflow rather than an interactive user. A null currency falls back to the project
        // currency.
        Refs refs = resolveRefs(command.companyPublicId(),
            command.projectPublicId(), command.contractPublicId(),
            command.payablePublicId(), command.supplierPublicId(),
            command.bankAccountPublicId(),
            command.sourceDocumentPublicId(), null, amount, null);
        // The source resolved by public id must be the same document as the command's internal id.
        // Its current version must also be the approved version carried by the command, so a form
        // revised after approval cannot be projected.
        if (refs.source() == null
            || refs.source().id() != command.sourceDocumentId()
            || refs.source().currentVersionId() == null
            || refs.source().currentVersionId() != command.sourceVersionId()) {
            throw transition("OA-06 来源版本与付款投影版本不一致");
        }
        validateProjectionSnapshots(command, refs);
        // Picks the cost-category rule for the payable, or null for generic attachment mode. Its
        // snapshot is stored on insert and again on submit.
        AttachmentRuleSelection attachmentRule =
            attachmentRule(refs.payable());
        List<PaymentAttachmentFile> attachments =
            resolveProjectionAttachments(command.attachmentFileIds());
        String publicId = ulidGenerator.next();
        // Business numbers are the prefix plus the ULID, for example "PAY-" followed by the
        // 26-character id.
        String businessNo = businessNo("PAY", publicId);
        try {
            mapper.insertPayment(publicId, businessNo,
                refs.company().id(), refs.project().id(),
                refs.contract().id(), refs.payable().id(),
                refs.supplier().id(), refs.account().id(),
                refs.source().id(), command.sourceVersionId(),
                sourceEventKey(refs.source(), publicId), id(attachmentRule),
                version(attachmentRule), snapshot(attachmentRule), null, 0,
                amount, refs.project().currency(), command.requestedDate(),
                cleanRequired(command.purpose(), 500), command.createdBy());
        } catch (DataIntegrityViolationException exception) {
            // An integrity violation on insert is reported as a duplicate-source conflict. The
            // insert carries the source-based event key, which every payment for this source
            // shares.
            throw duplicate("该 OA-06 来源已生成付款申请");
        }
        // Re-reads by source document to obtain the internal id that the insert does not return.
        PaymentMapper.PaymentProjectionRow created =
            mapper.findPaymentProjectionBySourceDocument(command.sourceDocumentId());
        if (created == null) {
            throw new IllegalStateException(
                "OA-06 payment projection was not persisted");
        }
        replaceAttachments(created.id(), attachments, command.createdBy());
        // Submits from version 0. The lock below then expects version 1, so any other change made
        // between these two steps surfaces as a conflict.
        if (mapper.submitPayment(created.id(), 0L,
            id(attachmentRule), version(attachmentRule),
            snapshot(attachmentRule), command.createdBy()) != 1) {
            throw new IllegalStateException(
                "OA-06 payment projection was not submitted");
        }
        // The fund control row is locked before the payment row. approvePayment and verifyResult
        // use the same order.
        PaymentMapper.FundControlRow fund = lockFundControl(
            refs.project().id(), refs.project().currency());
        PaymentMapper.PaymentLock payment = lock(created.id(), 1L);
        // A fresh projection can have no approved control exceptions, so duplicate or risk blocks
        // found here are final.
        List<Check> checks = checks(payment, fund, List.of());
        // Every check is stored under the approver, passes and warnings included, before the
        // blocking decision is made.
        for (Check check : checks) {
            mapper.insertCheck(ulidGenerator.next(), payment.id(),
                check.code(), check.result(), check.message(),
                command.approvedBy());
        }
        // The first blocking check in list order becomes the error. The order is funds, contract,
        // payable, account, attachments, duplicate, source, and then project risk.
        Check blocked = checks.stream().filter(Check::blocked)
            .findFirst().orElse(null);
        if (blocked != null) {
            throw blocked.error();
        }
        // The reservation is guarded by the fund row's version read under lock. A mismatch reports
        // insufficient funds and asks for a new final approval.
        if (mapper.reserveFunds(fund.id(), fund.version(),
            payment.requestedAmount()) != 1) {
            throw funds("项目资金已变化，请重新执行 OA-06 财务终审");
        }
        // Approval stores the serialized checks and CHECK_RULE_VERSION against the locked payment
        // version.
        if (mapper.approvePayment(payment.id(), payment.version(),
            json(checks), CHECK_RULE_VERSION, command.approvedBy()) != 1) {
            throw new IllegalStateException(
                "OA-06 payment projection changed while approving");
        }
        // The ledger key embeds the source version id, so a replay of the same version produces
        // the same key. The frozen delta is the full amount and the paid delta is zero.
        appendFundEntry(payment, businessNo,
            "SOURCE_OA06_PAYMENT_RESERVE:" + command.sourceVersionId(),
            "PAYMENT_FUNDS_RESERVED", "OA-06 财务终审冻结项目资金",
            payment.requestedAmount(), payment.requestedAmount(),
            zero(null), command.approvedBy());
        // The audit carries the OA-06 opinion and a summary map with the literal status,
        // plain-string amount and project currency.
        auditService.recordScoped(command.companyPublicId(),
            command.projectPublicId(), "SOURCE_OA06_PAYMENT_PROJECT",
            "PAYMENT", publicId, "SUCCESS", command.opinion(), null,
            Map.of("sourceDocumentId", command.sourceDocumentPublicId(),
                "sourceVersionId", command.sourceVersionId(),
                "status", "OFFLINE_PENDING",
                "amount", amount.toPlainString(),
                "currency", refs.project().currency()));
    }

    /**
     * Creates a draft payment from the form. References are resolved and scope-checked against the
     * requested amount, attachments and not-applicable claims are validated against the payable's
     * attachment rule, and then the payment, attachments and exceptions are written.
     */
    @Transactional
    public PaymentViews.PaymentView createPayment(
        PaymentContracts.PaymentCreateRequest request) {
        authorizationService.requirePermission("payment:request:create");
        Actor actor = actor();
        BigDecimal amount = money(request.requestedAmount());
        Refs refs = resolveRefs(request.companyId(), request.projectId(),
            request.contractId(), request.payableId(),
            request.supplierId(), request.bankAccountVersionId(),
            request.sourceDocumentId(), request.currency(), amount,
            "payment:request:create");
        AttachmentRuleSelection attachmentRule =
            attachmentRule(refs.payable());
        // Once a cost-category rule applies, the untyped file id list is refused, because every
        // file needs a documentType to be matched against requirements.
        if (request.attachmentFileIds() != null
            && !request.attachmentFileIds().isEmpty()
            && attachmentRule != null) {
            throw validation("当前应付已启用按成本类型附件规则，请使用结构化 attachments 并为每个文件填写 documentType");
        }
        // Payment id 0 stands for a payment that does not exist yet. File access then rests on the
        // actor having uploaded the file, or on its link to the target company and project.
        List<PaymentAttachmentFile> files = resolvePaymentAttachments(
            request.attachmentFileIds(), request.attachments(),
            attachmentRule, 0L, refs.company().publicId(),
            refs.project().publicId());
        List<AttachmentException> exceptions =
            resolveAttachmentExceptions(request.attachmentExceptions(),
                attachmentRule, files);
        String publicId = ulidGenerator.next();
        // Payments with a source share a key derived from the source's public id. Manual payments
        // get a key derived from their own new public id, so each manual payment has a distinct
        // key.
        String sourceKey = sourceEventKey(refs.source(), publicId);
        try {
            mapper.insertPayment(publicId,
                    businessNo("PAY", publicId), refs.company().id(),
                    refs.project().id(), refs.contract().id(),
                    id(refs.payable()), refs.supplier().id(),
                    refs.account().id(), id(refs.source()),
                    sourceVersionId(refs.source()), sourceKey,
                    id(attachmentRule), version(attachmentRule),
                    snapshot(attachmentRule), null, 0, amount,
                    refs.project().currency(), request.requestedDate(),
                    cleanRequired(request.purpose(), 500), actor.userId());
            // Re-reads through the scoped lookup to get the internal id needed for the attachment
            // and exception rows.
            var created = payment(publicId);
            replaceAttachments(created.id(), files, actor.userId());
            replaceAttachmentExceptions(created.id(), exceptions,
                actor.userId());
            var result = paymentView(payment(publicId));
            auditService.recordScoped(created.companyPublicId(),
                created.projectPublicId(), "PAYMENT_CREATE", "PAYMENT",
                publicId, "SUCCESS", null, null, result);
            return result;
        } catch (DataIntegrityViolationException exception) {
            throw duplicate("相同来源已存在有效付款申请");
        }
    }

    /**
     * Edits a draft or returned payment owned by the actor, or by a finance manager or system
     * administrator. It re-resolves every reference and replaces attachments and not-applicable
     * claims wholesale.
     */
    @Transactional
    public PaymentViews.PaymentView updatePayment(String publicId,
        PaymentContracts.PaymentUpdateRequest request) {
        authorizationService.requirePermission("payment:request:create");
        Actor actor = actor();
        var before = payment(publicId);
        // Locks the row and requires the client's version, so an edit based on a stale view fails
        // as a conflict.
        var current = lock(before.id(), request.version());
        requireDraftOwner(current, actor);
        BigDecimal amount = money(request.requestedAmount());
        Refs refs = resolveRefs(request.companyId(), request.projectId(),
            request.contractId(), request.payableId(),
            request.supplierId(), request.bankAccountVersionId(),
            request.sourceDocumentId(), request.currency(), amount,
            "payment:request:create");
        // Unlike createPayment, this refuses to continue when the draft still holds a rule
        // snapshot but the payable no longer has an active rule.
        AttachmentRuleSelection attachmentRule =
            currentAttachmentRule(refs.payable(), current);
        if (request.attachmentFileIds() != null
            && !request.attachmentFileIds().isEmpty()
            && attachmentRule != null) {
            throw validation("当前应付已启用按成本类型附件规则，请使用结构化 attachments 并为每个文件填写 documentType");
        }
        List<PaymentAttachmentFile> files = resolvePaymentAttachments(
            request.attachmentFileIds(), request.attachments(),
            attachmentRule, current.id(),
            refs.company().publicId(), refs.project().publicId());
        List<AttachmentException> exceptions =
            resolveAttachmentExceptions(request.attachmentExceptions(),
                attachmentRule, files);
        // Uses the payment's existing public id, so a manual payment keeps the same key across
        // edits.
        String sourceKey = sourceEventKey(refs.source(), current.publicId());
        try {
            // The update repeats the version guard in SQL. Zero affected rows means another writer
            // got there first.
            if (mapper.updatePayment(current.id(), refs.company().id(),
                    refs.project().id(), refs.contract().id(),
                    id(refs.payable()), refs.supplier().id(),
                    refs.account().id(), id(refs.source()),
                    sourceVersionId(refs.source()), sourceKey,
                    id(attachmentRule), version(attachmentRule),
                    snapshot(attachmentRule), amount,
                    refs.project().currency(), request.requestedDate(),
                    cleanRequired(request.purpose(), 500), actor.userId(),
                    request.version()) != 1) {
                throw conflict();
            }
            replaceAttachments(current.id(), files, actor.userId());
            replaceAttachmentExceptions(current.id(), exceptions,
                actor.userId());
            var result = paymentView(payment(publicId));
            auditService.recordScoped(before.companyPublicId(),
                before.projectPublicId(), "PAYMENT_UPDATE", "PAYMENT",
                publicId, "SUCCESS", null, paymentView(before), result);
            return result;
        } catch (DataIntegrityViolationException exception) {
            throw duplicate("相同来源已存在有效付款申请");
        }
    }

    /**
     * Moves a draft or returned payment into review. The stored attachment rule snapshot is
     * forwarded unchanged, so the rule fixed at the last edit is what approval checks against.
     */
    @Transactional
    public PaymentViews.PaymentView submitPayment(String publicId,
        long version) {
        authorizationService.requirePermission("payment:request:create");
        Actor actor = actor();
        var before = payment(publicId);
        var current = lock(before.id(), version);
        requireDraftOwner(current, actor);
        // Scope is rechecked against the stored amount, because the role's amount limit may differ
        // from when the draft was written.
        authorizationService.requireScope("payment:request:create",
            before.companyPublicId(), before.projectPublicId(),
            current.requestedAmount());
        // The three snapshot fields must be all set and parseable, or all null. For example, a
        // rule id set with a null snapshot is rejected and the user is asked to edit again.
        if (current.attachmentRuleParameterId() != null) {
            if (current.attachmentRuleVersionNo() == null
                || current.attachmentRuleSnapshotJson() == null) {
                throw validation("付款附件规则快照不完整，请重新编辑付款申请");
            }
            try {
                categorySnapshot(current.attachmentRuleSnapshotJson());
            } catch (IllegalStateException exception) {
                throw validation("付款附件规则快照无效，请重新编辑付款申请");
            }
        } else if (current.attachmentRuleVersionNo() != null
            || current.attachmentRuleSnapshotJson() != null) {
            throw validation("付款附件规则快照字段不一致，请重新编辑付款申请");
        }
        if (mapper.submitPayment(current.id(), version,
            current.attachmentRuleParameterId(),
            current.attachmentRuleVersionNo(),
            current.attachmentRuleSnapshotJson(), actor.userId()) != 1) {
            throw conflict();
        }
        var result = paymentView(payment(publicId));
        auditService.recordScoped(before.companyPublicId(),
            before.projectPublicId(), "PAYMENT_SUBMIT", "PAYMENT",
            publicId, "SUCCESS", null, paymentView(before), result);
        return result;
    }

    /**
     * Rolling back is skipped for BusinessException, so the check rows and the BLOCKED audit
     * written before a blocked result is thrown are kept. Failures raised as IllegalStateException
     * still roll back everything.
     */
    @Transactional(noRollbackFor = BusinessException.class)
    public PaymentViews.PaymentView approvePayment(String publicId,
        long version) {
        authorizationService.requirePermission("payment:request:approve");
        Actor actor = actor();
        var before = payment(publicId);
        authorizationService.requireScope("payment:request:approve",
            before.companyPublicId(), before.projectPublicId(),
            before.requestedAmount());
        // Fund control is locked before the payment row, the same order used by the OA-06
        // projection and verifyResult.
        PaymentMapper.FundControlRow fund = lockFundControl(
            before.projectId(), before.currency());
        var current = lock(before.id(), version);
        requireStatus(current.status(), "REVIEWING", "只有复核中的付款申请可以批准");
        // A payment with no recorded submitter is not blocked by this separation-of-duty rule.
        if (current.submittedBy() != null
            && current.submittedBy() == actor.userId()) {
            throw sod("付款提交人与批准人必须不同");
        }
        // One date is captured so that the exceptions locked now and those consumed later are
        // judged on the same day.
        LocalDate asOfDate = LocalDate.now();
        List<PaymentMapper.ApprovedControlExceptionRow>
            approvedControlExceptions =
                mapper.lockApprovedControlExceptions(current.id(),
                    asOfDate);
        // Approved exceptions can turn a matching DUPLICATE or PROJECT_RISK block into a WARNING.
        // The other checks can never be waived here.
        List<Check> checks = checks(current, fund,
            approvedControlExceptions);
        for (Check check : checks) {
            mapper.insertCheck(ulidGenerator.next(), current.id(),
                check.code(), check.result(), check.message(),
                actor.userId());
        }
        Check blocked = checks.stream().filter(Check::blocked)
            .findFirst().orElse(null);
        // The audit records the blocked check's message with the full check list before throwing
        // its mapped error.
        if (blocked != null) {
            auditService.recordScoped(before.companyPublicId(),
                before.projectPublicId(), "PAYMENT_APPROVE", "PAYMENT",
                publicId, "BLOCKED", blocked.message(),
                paymentView(before), checks);
            throw blocked.error();
        }
        // The fund row is locked and all checks passed, so this path throws IllegalStateException
        // and rolls back the whole approval, including the check rows.
        if (mapper.reserveFunds(fund.id(), fund.version(),
            current.requestedAmount()) != 1) {
            throw new IllegalStateException(
                "Project funds changed while approving payment");
        }
        // Counts the consumable approved not-applicable claims before approving, then requires the
        // consume call to hit exactly that many. Any mismatch rolls the approval back.
        int consumableAttachmentExceptions =
            mapper.countConsumableApprovedAttachmentExceptions(
                current.id());
        if (mapper.approvePayment(current.id(), version,
            json(checks), CHECK_RULE_VERSION, actor.userId()) != 1) {
            throw new IllegalStateException("Payment changed while approving");
        }
        int consumedAttachmentExceptions =
            mapper.consumeApprovedAttachmentExceptions(current.id(),
                actor.userId());
        if (consumedAttachmentExceptions
            != consumableAttachmentExceptions) {
            throw new IllegalStateException(
                "Approved payment attachment exceptions were not consumed atomically");
        }
        // Each WARNING check that matched an exception consumes exactly that exception. The
        // consume call must affect one row as of the captured date.
        for (Check check : checks) {
            if (check.controlExceptionId() != null
                && mapper.consumeControlException(
                    check.controlExceptionId(), actor.userId(),
                    asOfDate) != 1) {
                throw new IllegalStateException(
                    "Approved payment control exception was not consumed atomically");
            }
        }
        // Reserves the requested amount in the ledger under a key built from the payment's public
        // id.
        appendFundEntry(current, before,
            "PAYMENT_APPROVE:" + current.publicId(),
            "PAYMENT_FUNDS_RESERVED", "付款批准冻结项目资金",
            current.requestedAmount(), current.requestedAmount(),
            zero(null), actor.userId());
        var result = paymentView(payment(publicId));
        auditService.recordScoped(before.companyPublicId(),
            before.projectPublicId(), "PAYMENT_APPROVE", "PAYMENT",
            publicId, "SUCCESS", null, paymentView(before), result);
        return result;
    }

    /**
     * Sends a reviewing payment back to its owner. Pending not-applicable and control exception
     * claims are rejected with the same opinion, reviewed ones are deactivated, and then the
     * payment status changes.
     */
    @Transactional
    public PaymentViews.PaymentView returnPayment(String publicId,
        PaymentContracts.ReturnRequest request) {
        authorizationService.requirePermission("payment:request:review");
        Actor actor = actor();
        var before = payment(publicId);
        authorizationService.requireScope("payment:request:review",
            before.companyPublicId(), before.projectPublicId(),
            before.requestedAmount());
        var current = lock(before.id(), request.version());
        requireStatus(current.status(), "REVIEWING", "只有复核中的付款申请可以退回");
        if (current.submittedBy() != null
            && current.submittedBy() == actor.userId()) {
            throw sod("付款提交人与退回处理人必须不同");
        }
        // The reviewer may not have requested any pending claim on this payment, because returning
        // it would decide that claim too.
        if (mapper.countPendingAttachmentExceptionsRequestedBy(current.id(),
            actor.userId()) > 0) {
            throw sod("附件不涉及申请人与财务复核人必须不同");
        }
        if (mapper.countPendingControlExceptionsRequestedBy(current.id(),
            actor.userId()) > 0) {
            throw sod("付款检查例外申请人与财务复核人必须不同");
        }
        // The opinion is required and capped at 1000 characters, and it is reused as the rejection
        // opinion for pending claims.
        String opinion = cleanRequired(request.opinion(), 1000);
        mapper.rejectPendingAttachmentExceptions(current.id(), opinion,
            actor.userId());
        mapper.rejectPendingControlExceptions(current.id(), opinion,
            actor.userId());
        mapper.deactivateReviewedAttachmentExceptions(current.id());
        mapper.deactivateReviewedControlExceptions(current.id());
        if (mapper.returnPayment(current.id(), request.version(), opinion,
            actor.userId()) != 1) {
            throw conflict();
        }
        var result = paymentView(payment(publicId));
        auditService.recordScoped(before.companyPublicId(),
            before.projectPublicId(), "PAYMENT_RETURN", "PAYMENT",
            publicId, "SUCCESS", request.opinion(), paymentView(before),
            result);
        return result;
    }

    /**
     * Lets the payment's creator, or a system administrator, ask for a one-time waiver of a
     * currently blocking DUPLICATE or PROJECT_RISK finding on a reviewing payment.
     */
    @Transactional
    public PaymentViews.PaymentView requestControlException(
        String paymentPublicId,
        PaymentContracts.PaymentControlExceptionRequest request) {
        authorizationService.requirePermission("payment:request:create");
        Actor actor = actor();
        var before = payment(paymentPublicId);
        authorizationService.requireScope("payment:request:create",
            before.companyPublicId(), before.projectPublicId(),
            before.requestedAmount());
        var payment = lock(before.id(), request.paymentVersion());
        requireStatus(payment.status(), "REVIEWING",
            "只有复核中的付款申请可以申请检查例外");
        if (payment.createdBy() != actor.userId()
            && !identityContext.isSystemAdministrator()) {
            throw new BusinessException(HttpStatus.FORBIDDEN,
                ErrorCode.PERMISSION_DENIED, "只有付款申请人可以申请检查例外");
        }
        // The code is trimmed and uppercased with the root locale, so " duplicate " becomes
        // "DUPLICATE".
        String controlCode = request.controlCode().trim().toUpperCase(Locale.ROOT);
        if (HARD_CONTROL_CODES.contains(controlCode)
            || !EXCEPTIONABLE_CONTROL_CODES.contains(controlCode)) {
            throw validation("该检查属于硬控制，不允许申请例外");
        }
        LocalDate today = LocalDate.now();
        // Example window: validUntil equal to today, or to today plus 7 days, is accepted, while
        // yesterday or today plus 8 days is rejected.
        if (request.validUntil().isBefore(today)
            || request.validUntil().isAfter(
                today.plusDays(CONTROL_EXCEPTION_MAX_VALID_DAYS))) {
            throw validation("检查例外有效期必须在今天至未来 "
                + CONTROL_EXCEPTION_MAX_VALID_DAYS + " 天内");
        }
        // The finding is recomputed now. A medium duplicate yields WARNING rather than BLOCK, so
        // it cannot be waived because it never blocks.
        ControlFinding finding = controlFinding(payment, controlCode);
        if (!finding.blocked()) {
            throw validation("当前付款不存在可申请例外的"
                + controlLabel(controlCode) + "阻断");
        }
        // Expired or consumed exceptions are cleared first so that they do not count as active.
        // The insert's own integrity catch covers a concurrent request slipping past the count.
        mapper.deactivateExpiredOrConsumedControlExceptions(payment.id(),
            controlCode, today);
        if (mapper.countActiveControlExceptions(payment.id(), controlCode,
            today) > 0) {
            throw new BusinessException(HttpStatus.CONFLICT,
                ErrorCode.DUPLICATE_RESOURCE, "该检查已有有效的例外申请");
        }
        String exceptionPublicId = ulidGenerator.next();
        // Version numbers run per payment and control code.
        int versionNo = mapper.nextControlExceptionVersion(payment.id(),
            controlCode);
        try {
            // The fingerprint stored here must equal the recomputed one at review and at approval,
            // or the exception does not apply.
            mapper.insertControlException(exceptionPublicId, payment.id(),
                controlCode, finding.fingerprint(), finding.message(),
                finding.snapshotJson(), versionNo,
                cleanRequired(request.reason(), 500), request.validUntil(),
                actor.userId());
        } catch (DataIntegrityViolationException exception) {
            throw new BusinessException(HttpStatus.CONFLICT,
                ErrorCode.DUPLICATE_RESOURCE, "该检查已有有效的例外申请");
        }
        var result = paymentView(payment(paymentPublicId));
        auditService.recordScoped(before.companyPublicId(),
            before.projectPublicId(), "PAYMENT_CONTROL_EXCEPTION_REQUEST",
            "PAYMENT_CONTROL_EXCEPTION", exceptionPublicId, "SUCCESS",
            request.reason(), finding, result);
        return result;
    }

    /**
     * Approves or rejects a pending control exception on a reviewing payment. The reviewer must
     * differ from the requester, and an approval is refused unless the finding still blocks with
     * the same fingerprint.
     */
    @Transactional
    public PaymentViews.PaymentView reviewControlException(
        String paymentPublicId, String exceptionPublicId,
        PaymentContracts.PaymentControlExceptionReviewRequest request) {
        authorizationService.requirePermission("payment:request:review");
        Actor actor = actor();
        var before = payment(paymentPublicId);
        authorizationService.requireScope("payment:request:review",
            before.companyPublicId(), before.projectPublicId(),
            before.requestedAmount());
        // The payment version comes from the request, so a reviewer acting on a stale payment view
        // gets a conflict.
        var payment = lock(before.id(), request.paymentVersion());
        requireStatus(payment.status(), "REVIEWING",
            "只有复核中的付款申请可以处理检查例外");
        PaymentMapper.ControlExceptionLock exception =
            mapper.lockControlException(publicId(exceptionPublicId));
        if (exception == null || exception.paymentId() != payment.id()) {
            throw notFound("付款检查例外不存在或不在当前付款中");
        }
        if (!"PENDING".equals(exception.status())) {
            throw transition("付款检查例外已经处理");
        }
        if (exception.requestedBy() == actor.userId()) {
            throw sod("付款检查例外申请人与复核人必须不同");
        }
        // Any decision other than "APPROVE", after trimming and uppercasing, is treated as a
        // rejection.
        String decision = request.decision().trim().toUpperCase(Locale.ROOT);
        String status = "APPROVE".equals(decision) ? "APPROVED" : "REJECTED";
        // Example: if a new near-duplicate payment appears after the request, the canonical text
        // and its SHA-256 change, the fingerprints differ, and approval is refused.
        if ("APPROVED".equals(status)) {
            if (exception.validUntil().isBefore(LocalDate.now())) {
                throw validation("付款检查例外已过有效期");
            }
            ControlFinding finding = controlFinding(payment,
                exception.controlCode());
            if (!finding.blocked()
                || !finding.fingerprint().equals(exception.findingFingerprint())) {
                throw validation("付款检查结果已变化，请退回后重新申请例外");
            }
        }
        String opinion = cleanRequired(request.opinion(), 1000);
        // The exception's own version from the request guards this update, separately from the
        // payment's version.
        if (mapper.reviewControlException(exception.id(),
            request.version(), status, opinion, actor.userId()) != 1) {
            throw sod("付款检查例外已被其他人处理，或复核人与申请人相同");
        }
        var result = paymentView(payment(paymentPublicId));
        // The audit action name ends in APPROVED or REJECTED.
        auditService.recordScoped(before.companyPublicId(),
            before.projectPublicId(),
            "PAYMENT_CONTROL_EXCEPTION_" + status,
            "PAYMENT_CONTROL_EXCEPTION", exceptionPublicId, "SUCCESS",
            opinion, exception, result);
        return result;
    }

    /**
     * Decides a pending not-applicable claim for one document type on a reviewing payment. The
     * type must still exist in the payment's rule snapshot and still allow not-applicable.
     */
    @Transactional
    public PaymentViews.PaymentView reviewAttachmentException(
        String paymentPublicId, String exceptionPublicId,
        PaymentContracts.PaymentAttachmentExceptionReviewRequest request) {
        authorizationService.requirePermission("payment:request:review");
        Actor actor = actor();
        var before = payment(paymentPublicId);
        authorizationService.requireScope("payment:request:review",
            before.companyPublicId(), before.projectPublicId(),
            before.requestedAmount());
        var payment = lock(before.id(), before.version());
        requireStatus(payment.status(), "REVIEWING",
            "只有复核中的付款申请可以处理附件不涉及申请");
        PaymentMapper.AttachmentExceptionLock exception =
            mapper.lockAttachmentException(publicId(exceptionPublicId));
        if (exception == null || exception.paymentId() != payment.id()) {
            throw notFound("附件不涉及申请不存在或不在当前付款中");
        }
        if (!"PENDING".equals(exception.status())) {
            throw transition("附件不涉及申请已经处理");
        }
        if (exception.requestedBy() == actor.userId()) {
            throw sod("附件不涉及申请人与财务复核人必须不同");
        }
        // An unparseable snapshot is reported as a validation error rather than the
        // IllegalStateException that categorySnapshot throws.
        PaymentAttachmentMatrix.Category category;
        try {
            category = categorySnapshot(payment.attachmentRuleSnapshotJson());
        } catch (IllegalStateException snapshotException) {
            throw validation("付款附件规则快照无效，不能处理不涉及申请");
        }
        PaymentAttachmentMatrix.Requirement requirement = category.requirements().stream()
            .filter(item -> item.documentType()
                .equals(exception.documentType()))
            .findFirst().orElse(null);
        if (requirement == null || !requirement.allowNotApplicable()) {
            throw validation("当前规则不允许该资料标记为不涉及");
        }
        String decision = request.decision().trim().toUpperCase(Locale.ROOT);
        String status = "APPROVE".equals(decision) ? "APPROVED" : "REJECTED";
        String opinion = cleanRequired(request.opinion(), 1000);
        if (mapper.reviewAttachmentException(exception.id(), request.version(),
            status, opinion, actor.userId()) != 1) {
            throw sod("附件不涉及申请已被其他人处理，或复核人与申请人相同");
        }
        var result = paymentView(payment(paymentPublicId));
        auditService.recordScoped(before.companyPublicId(),
            before.projectPublicId(),
            "PAYMENT_ATTACHMENT_EXCEPTION_" + status,
            "PAYMENT_ATTACHMENT_EXCEPTION", exceptionPublicId, "SUCCESS",
            opinion, exception, result);
        return result;
    }

    /**
     * Voids a draft or returned payment owned by the actor, or by a finance manager or
     * administrator. If the mapper changes no row, the current state is reported as not voidable.
     */
    @Transactional
    public PaymentViews.PaymentView voidPayment(String publicId,
        PaymentContracts.ReturnRequest request) {
        authorizationService.requirePermission("payment:request:create");
        Actor actor = actor();
        var before = payment(publicId);
        authorizationService.requireScope("payment:request:create",
            before.companyPublicId(), before.projectPublicId(),
            before.requestedAmount());
        var current = lock(before.id(), request.version());
        requireDraftOwner(current, actor);
        if (mapper.voidPayment(current.id(), request.version(),
            actor.userId()) != 1) {
            throw transition("当前状态不能作废");
        }
        var result = paymentView(payment(publicId));
        auditService.recordScoped(before.companyPublicId(),
            before.projectPublicId(), "PAYMENT_VOID", "PAYMENT",
            publicId, "SUCCESS", request.opinion(), paymentView(before),
            result);
        return result;
    }

    /**
     * Records an offline success. The amount must be positive with at most two decimals, and the
     * remark is optional.
     */
    @Transactional
    public PaymentViews.PaymentView confirmOfflineResult(String publicId,
        PaymentContracts.OfflineResultRequest request) {
        return recordResult(publicId, request.version(), "SUCCESS",
            request.resultAt(), money(request.amount()),
            request.receiptFileIds(), null,
            clean(request.remark(), 1000),
            "payment:request:record-result");
    }

    @Transactional
    public PaymentViews.PaymentView recordFailure(String publicId,
        PaymentContracts.FailureResultRequest request) {
        // Failure passes no amount. recordResult replaces it with the whole remaining frozen
        // balance, and a failure reason is required.
        return recordResult(publicId, request.version(), "FAILURE",
            request.resultAt(), null, request.receiptFileIds(),
            cleanRequired(request.reason(), 1000),
            clean(request.remark(), 1000),
            "payment:request:record-result");
    }

    /**
     * Refunds use their own permission and require a reason. The amount rules are enforced in
     * recordResult.
     */
    @Transactional
    public PaymentViews.PaymentView recordRefund(String publicId,
        PaymentContracts.RefundResultRequest request) {
        return recordResult(publicId, request.version(), "REFUND",
            request.resultAt(), money(request.amount()),
            request.receiptFileIds(),
            cleanRequired(request.reason(), 1000),
            clean(request.remark(), 1000),
            "payment:request:refund");
    }

    /**
     * A second person confirms the pending offline result. Success settles part or all of the
     * frozen amount into paid, failure releases everything frozen, and a refund releases frozen
     * funds and reverses any paid amount. The result row and the payment's final status and
     * amounts are then written under version guards.
     */
    @Transactional
    public PaymentViews.PaymentView verifyResult(String publicId,
        PaymentContracts.VerifyResultRequest request) {
        authorizationService.requirePermission(
            "payment:request:verify-result");
        Actor actor = actor();
        var before = payment(publicId);
        authorizationService.requireScope("payment:request:verify-result",
            before.companyPublicId(), before.projectPublicId());
        // The fund row is locked before the payment row, matching approvePayment.
        PaymentMapper.FundControlRow fund = lockFundControl(
            before.projectId(), before.currency());
        var current = lock(before.id(), request.version());
        requireStatus(current.status(), "RESULT_RECORDED",
            "只有待复核的线下结果可以复核");
        PaymentMapper.ResultLock result =
            mapper.lockPendingResult(current.id());
        if (result == null) {
            throw transition("未找到待复核的线下付款结果");
        }
        if (result.recordedBy() == actor.userId()) {
            throw sod("线下付款结果登记人与复核人必须不同");
        }
        // Null paid or frozen amounts count as 0.00, so the later arithmetic and signum tests
        // never see null.
        BigDecimal paidBefore = zero(current.paidAmount());
        BigDecimal frozenBefore = zero(current.frozenAmount());
        BigDecimal nextPaid = paidBefore;
        BigDecimal nextFrozen = frozenBefore;
        // Scope is rechecked against the result amount. A failure result carries the frozen
        // balance as its amount.
        authorizationService.requireScope("payment:request:verify-result",
            before.companyPublicId(), before.projectPublicId(),
            result.amount());
        String finalStatus;
        if ("SUCCESS".equals(result.resultType())) {
            if (result.amount() == null
                || result.amount().signum() <= 0
                || result.amount().compareTo(frozenBefore) > 0) {
                throw validation("线下付款金额不能超过剩余冻结金额");
            }
            // The contract limit is the settlement amount when set, otherwise original plus
            // approved changes. Example: limit 105000 with 100000 committed by other payments
            // rejects a 6000 settlement, because 106000 exceeds the limit.
            var contract = mapper.lockContract(current.contractId());
            BigDecimal contractLimit = contract == null
                ? BigDecimal.ZERO
                : contract.settlementAmount() == null
                    ? contract.originalAmount()
                        .add(contract.approvedChangeAmount())
                    : contract.settlementAmount();
            BigDecimal committed = mapper.contractCommittedAmount(
                current.contractId(), current.id());
            if (contract == null
                || !"ACTIVE".equals(contract.status())
                || committed.add(result.amount())
                    .compareTo(contractLimit) > 0) {
                throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY,
                    ErrorCode.CONTRACT_LIMIT_EXCEEDED, "合同可付余额不足，不能确认付款结果");
            }
            // Locks the payable before any fund change, so a payable that is gone stops the
            // settlement early.
            if (current.payableId() != null
                && mapper.lockPayable(current.payableId()) == null) {
                throw payableLimit("应付记录已失效，不能确认付款结果");
            }
            if (mapper.settleFundsPaid(
                fund.id(), fund.version(), result.amount()) != 1) {
                throw funds("付款冻结金额已变化，请重新检查");
            }
            if (current.payableId() != null
                && mapper.addPayablePaid(current.payableId(),
                    result.amount(), actor.userId()) != 1) {
                throw payableLimit("应付余额不足，不能确认付款结果");
            }
            // Example: frozen 1000 and a 400 success give paid 400 and frozen 600, so the status
            // is PART_PAID. A later 600 success brings frozen to zero and the status to PAID.
            nextPaid = paidBefore.add(result.amount());
            nextFrozen = frozenBefore.subtract(result.amount());
            finalStatus = nextFrozen.signum() == 0
                ? "PAID" : "PART_PAID";
            mapper.insertAccountingEvent(ulidGenerator.next(),
                businessNo("EVT", result.publicId()),
                result.publicId(), "PAYMENT-" + current.publicId(),
                1, current.companyId(), current.projectId(),
                current.supplierId(), result.paidDate(),
                result.amount(), current.currency(), actor.userId());
            // Ledger entry: the event amount is the result amount, frozen drops by it and paid
            // rises by it.
            appendFundEntry(current, before,
                "PAYMENT_RESULT_VERIFY:" + result.publicId(),
                "PAYMENT_PAID", "线下付款结果复核通过",
                result.amount(), result.amount().negate(),
                result.amount(), actor.userId());
        } else if ("FAILURE".equals(result.resultType())) {
            // Example: a PART_PAID payment with paid 400 and frozen 600 releases 600, ends FAILED
            // with frozen 0.00, and keeps its paid 400. With nothing frozen, no release and no
            // ledger entry are made.
            if (frozenBefore.signum() > 0
                && mapper.releaseFrozenFunds(
                    fund.id(), fund.version(), frozenBefore) != 1) {
                throw funds("付款冻结金额已变化，请重新检查");
            }
            if (frozenBefore.signum() > 0) {
                appendFundEntry(current, before,
                    "PAYMENT_RESULT_VERIFY:" + result.publicId(),
                    "PAYMENT_FUNDS_RELEASED_FAILURE",
                    "付款失败复核后释放冻结资金", frozenBefore,
                    frozenBefore.negate(), zero(null), actor.userId());
            }
            nextFrozen = BigDecimal.ZERO.setScale(2);
            finalStatus = "FAILED";
        } else {
            // Nothing paid yet: the refund must equal the whole frozen balance, which is then
            // released.
            if (paidBefore.signum() == 0) {
                if (result.amount() == null
                    || result.amount().compareTo(frozenBefore) != 0) {
                    throw validation("待付款退汇必须释放全部剩余冻结金额");
                }
                if (frozenBefore.signum() > 0
                    && mapper.releaseFrozenFunds(
                        fund.id(), fund.version(), frozenBefore) != 1) {
                    throw funds("付款冻结金额已变化，请重新检查");
                }
                if (frozenBefore.signum() > 0) {
                    appendFundEntry(current, before,
                        "PAYMENT_RESULT_VERIFY:" + result.publicId(),
                        "PAYMENT_FUNDS_RELEASED_REFUND",
                        "待付款退汇复核后释放冻结资金", frozenBefore,
                        frozenBefore.negate(), zero(null),
                        actor.userId());
                }
                nextFrozen = BigDecimal.ZERO.setScale(2);
            } else {
                // Something already paid: the refund must equal the paid amount. Example: paid 600
                // and frozen 400 end with paid 0 and frozen 0. The ledger shows frozen down 400
                // and paid down 600 with an event amount of 600.
                if (result.amount() == null
                    || result.amount().signum() <= 0
                    || result.amount().compareTo(paidBefore) != 0) {
                    throw validation("退汇金额必须等于本次付款已付净额");
                }
                if (current.payableId() != null
                    && mapper.lockPayable(current.payableId()) == null) {
                    throw payableLimit("应付记录已失效，不能登记退汇");
                }
                // Reverses paid and releases the remaining frozen amount on the fund row in one
                // version-guarded call.
                if (mapper.reversePaidAndReleaseFrozenFunds(
                    fund.id(), fund.version(), result.amount(),
                    frozenBefore) != 1) {
                    throw funds("项目已付金额不足，不能登记退汇");
                }
                if (current.payableId() != null
                    && mapper.reversePayablePaid(current.payableId(),
                        result.amount(), actor.userId()) != 1) {
                    throw payableLimit("应付已付金额不足，不能登记退汇");
                }
                nextPaid = paidBefore.subtract(result.amount());
                nextFrozen = BigDecimal.ZERO.setScale(2);
                appendFundEntry(current, before,
                    "PAYMENT_RESULT_VERIFY:" + result.publicId(),
                    "PAYMENT_REFUNDED", "已付款退汇复核后返还项目资金",
                    result.amount(), frozenBefore.negate(),
                    result.amount().negate(), actor.userId());
            }
            finalStatus = "REFUNDED";
            // Both refund branches store a refund row and a refund accounting event, using the
            // reason captured when the result was recorded.
            mapper.insertRefund(ulidGenerator.next(), result.id(),
                result.amount(),
                cleanRequired(result.failureReason(), 1000),
                actor.userId());
            mapper.insertRefundAccountingEvent(ulidGenerator.next(),
                businessNo("EVT-REFUND", result.publicId()),
                result.publicId(), "PAYMENT-RESULT-" + result.publicId(),
                1, current.companyId(), current.projectId(),
                current.supplierId(), result.paidDate(),
                result.amount(), current.currency(), actor.userId());
        }
        // The result row's version guards the verification, separately from the payment version
        // checked below.
        if (mapper.verifyResult(result.id(), result.version(),
            cleanRequired(request.opinion(), 1000), actor.userId()) != 1) {
            throw sod("线下付款结果登记人与复核人必须不同");
        }
        // Writes the final status and amounts against the request's version of the payment.
        if (mapper.completePayment(current.id(), request.version(),
            finalStatus, nextPaid, nextFrozen, actor.userId()) != 1) {
            throw conflict();
        }
        var response = paymentView(payment(publicId));
        auditService.recordScoped(before.companyPublicId(),
            before.projectPublicId(), "PAYMENT_VERIFY_RESULT",
            "PAYMENT", publicId, "SUCCESS", request.opinion(),
            paymentView(before), response);
        return response;
    }

    /**
     * Takes the business number from the already-loaded payment row.
     */
    private void appendFundEntry(PaymentMapper.PaymentLock payment,
        PaymentMapper.PaymentRow row, String sourceEventKey,
        String entryType, String description,
        BigDecimal eventAmount, BigDecimal frozenAmountDelta,
        BigDecimal paidAmountDelta, long actorId) {
        appendFundEntry(payment, row.businessNo(), sourceEventKey,
            entryType, description, eventAmount, frozenAmountDelta,
            paidAmountDelta, actorId);
    }

    /**
     * Wraps one ledger command for the payment's project and currency. Every amount slot apart
     * from the event amount, the frozen delta and the paid delta is passed as zero with scale 2.
     */
    private void appendFundEntry(PaymentMapper.PaymentLock payment,
        String businessNo, String sourceEventKey,
        String entryType, String description,
        BigDecimal eventAmount, BigDecimal frozenAmountDelta,
        BigDecimal paidAmountDelta, long actorId) {
        BigDecimal empty = zero(null);
        fundLedgerService.append(new FundLedgerApplicationService.FundLedgerCommand(payment.projectId(),
            payment.currency(), sourceEventKey, entryType, "PAYMENT",
            payment.publicId(), businessNo, description, eventAmount,
            empty, empty, empty, frozenAmountDelta, empty,
            paidAmountDelta, actorId));
    }

    /**
     * Rejects a pending offline result and puts the payment back into the status it had when the
     * result was recorded. No money moves, because nothing was settled at record time.
     */
    @Transactional
    public PaymentViews.PaymentView returnResult(String publicId,
        PaymentContracts.ReturnResultRequest request) {
        authorizationService.requirePermission(
            "payment:request:verify-result");
        Actor actor = actor();
        var before = payment(publicId);
        authorizationService.requireScope("payment:request:verify-result",
            before.companyPublicId(), before.projectPublicId());
        var current = lock(before.id(), request.version());
        requireStatus(current.status(), "RESULT_RECORDED", "只有待复核的线下结果可以退回");
        PaymentMapper.ResultLock result = mapper.lockPendingResult(
            current.id());
        if (result == null) {
            throw transition("未找到待复核的线下付款结果");
        }
        if (result.recordedBy() == actor.userId()) {
            throw sod("线下付款结果登记人与复核人必须不同");
        }
        authorizationService.requireScope("payment:request:verify-result",
            before.companyPublicId(), before.projectPublicId(),
            result.amount());
        // Only these three statuses can be restored. A result without one of them cannot be
        // returned.
        if (!Set.of("OFFLINE_PENDING", "PART_PAID", "PAID")
            .contains(result.recordedFromStatus())) {
            throw transition("付款结果缺少可恢复的登记前状态");
        }
        String opinion = cleanRequired(request.opinion(), 1000);
        if (mapper.returnResult(result.id(), result.version(),
            opinion, actor.userId()) != 1) {
            throw sod("线下付款结果登记人与复核人必须不同");
        }
        if (mapper.restorePaymentAfterResultReturn(current.id(),
            request.version(), result.recordedFromStatus(),
            actor.userId()) != 1) {
            throw conflict();
        }
        var response = paymentView(payment(publicId));
        auditService.recordScoped(before.companyPublicId(),
            before.projectPublicId(), "PAYMENT_RETURN_RESULT",
            "PAYMENT", publicId, "SUCCESS", opinion,
            paymentView(before), response);
        return response;
    }

    /**
     * Creates a new draft-style payment for the unpaid remainder of a failed or refunded payment.
     * It keeps the original's references and attachment rule snapshot and links it to the root of
     * the repayment chain.
     */
    @Transactional
    public PaymentViews.PaymentView createRepayment(String publicId,
        PaymentContracts.RepaymentRequest request) {
        authorizationService.requirePermission("payment:request:create");
        Actor actor = actor();
        var before = payment(publicId);
        var current = lock(before.id(), request.version());
        if (!Set.of("FAILED", "REFUNDED").contains(current.status())) {
            throw transition("只有失败或退汇付款可以创建重付申请");
        }
        // Unlike edit and submit, the status check is done separately above, so only ownership or
        // a finance role is checked here.
        requireDraftOwnerOrFinance(current, actor);
        authorizationService.requireScope("payment:request:create",
            before.companyPublicId(), before.projectPublicId(),
            request.requestedAmount());
        // Example: approved 1000 with paid 400 allows at most a 600 repayment. With no approved
        // amount, the requested amount is used.
        BigDecimal approved = current.approvedAmount()
            == null ? current.requestedAmount() : current.approvedAmount();
        BigDecimal remaining = approved.subtract(
            zero(current.paidAmount()));
        BigDecimal repaymentAmount = money(request.requestedAmount());
        if (repaymentAmount.compareTo(remaining) > 0) {
            throw validation("重付金额不能超过未支付余额");
        }
        // The original receiving account must still be active and belong to the same supplier.
        var account = mapper.lockBankAccountById(
            current.bankAccountVersionId());
        if (!isActiveAccount(account, current.supplierId())) {
            throw accountInactive("原收款账户已失效，请先修改账户");
        }
        // A repayment of a repayment chains back to the first payment, so every repayment of one
        // payment shares a single root.
        long rootId = current.originalPaymentId() == null
            ? current.id() : current.originalPaymentId();
        if (mapper.lockPayment(rootId) == null) {
            throw transition("原付款申请已不存在，不能创建重付");
        }
        // Only one unfinished repayment may exist per root at a time.
        if (mapper.countActiveRepayments(rootId) > 0) {
            throw duplicate("原付款已有未终结的重付申请");
        }
        // Sequences continue from the root's highest one, so the first repayment gets 1 when none
        // exist.
        int sequence = mapper.maxRepaymentSequence(rootId) + 1;
        String newId = ulidGenerator.next();
        // The repayment has no source document, and its event key hashes the root id and sequence,
        // for example "PAYMENT_REPAYMENT|42|1" before hashing.
        mapper.insertPayment(newId, businessNo("PAY-RE", newId),
            current.companyId(), current.projectId(),
            current.contractId(), current.payableId(),
            current.supplierId(), current.bankAccountVersionId(), null, null,
            sha256("PAYMENT_REPAYMENT|" + rootId + "|" + sequence),
            current.attachmentRuleParameterId(),
            current.attachmentRuleVersionNo(),
            current.attachmentRuleSnapshotJson(), rootId, sequence,
            repaymentAmount,
            current.currency(), request.requestedDate(),
            cleanRequired(request.purpose(), 500), actor.userId());
        var created = payment(newId);
        // Copies the original's attachments with their document types. Files that no longer
        // resolve are dropped silently.
        for (PaymentMapper.AttachmentRow attachment
            : mapper.listAttachments(current.id())) {
            PaymentMapper.FileRef file = mapper.findFile(
                attachment.filePublicId());
            if (file != null) {
                mapper.insertAttachment(ulidGenerator.next(), created.id(),
                    file.id(), attachment.documentType(), actor.userId());
            }
        }
        // Copies the not-applicable claims with version 1.
        for (PaymentMapper.AttachmentExceptionRow exception
            : mapper.listAttachmentExceptions(current.id())) {
            mapper.insertAttachmentException(ulidGenerator.next(), created.id(),
                exception.documentType(), exception.documentName(), 1,
                exception.reason(), actor.userId());
        }
        var response = paymentView(payment(newId));
        auditService.recordScoped(created.companyPublicId(),
            created.projectPublicId(), "PAYMENT_CREATE_REPAYMENT",
            "PAYMENT", newId, "SUCCESS", null,
            paymentView(before), response);
        return response;
    }

    /**
     * Runs the same filter validation as listPayments. It is read-write because it writes audit
     * records, and it returns UTF-8 CSV bytes.
     */
    @Transactional
    public byte[] exportPayments(String tab, String companyId,
        String projectId, String supplierId, String status,
        String keyword, String riskCode, LocalDate dateFrom,
        LocalDate dateTo, String sort) {
        authorizationService.requirePermission("payment:request:export");
        Actor actor = actor();
        String effectiveTab = blank(tab);
        if (effectiveTab == null) {
            effectiveTab = identityContext.isSystemAdministrator()
                ? "all" : "PROJECT_MANAGER".equals(actor.roleCode())
                ? "my" : "finance-check";
        }
        requireTab(effectiveTab);
        requireStatus(status);
        requireOptionalId(companyId);
        requireOptionalId(projectId);
        requireOptionalId(supplierId);
        if (dateFrom != null && dateTo != null
            && dateTo.isBefore(dateFrom)) {
            throw validation("提交日期范围无效");
        }
        String safeCompanyId = blank(companyId);
        String safeProjectId = blank(projectId);
        String safeSupplierId = blank(supplierId);
        // The export is the first 50000 matching rows in the requested order.
        var rows = mapper.listPayments(actor.userId(),
                actor.roleCode(), effectiveTab, safeCompanyId,
                safeProjectId,
                safeSupplierId, blank(status), clean(keyword, 100),
                clean(riskCode, 32), dateFrom, dateTo, orderBy(sort),
                50000, 0).stream().map(this::paymentView).toList();
        // The leading byte order mark helps spreadsheet tools detect UTF-8 for the Chinese header.
        StringBuilder csv = new StringBuilder(
            "\uFEFF付款编号,公司,项目,合同,供应商,申请金额,批准金额,账户版本,状态,申请日期\n");
        for (var row : rows) {
            // Text columns go through csv() quoting. Amounts, version number, status and date are
            // written raw.
            csv.append(csv(row.businessNo())).append(',')
                .append(csv(name(row.company()))).append(',')
                .append(csv(name(row.project()))).append(',')
                .append(csv(name(row.contract()))).append(',')
                .append(csv(name(row.supplier()))).append(',')
                .append(row.requestedAmount()).append(',')
                .append(row.approvedAmount() == null ? "" : row.approvedAmount())
                .append(',')
                .append(row.bankAccount().versionNo()).append(',')
                .append(row.status()).append(',')
                .append(row.requestedDate()).append('\n');
        }
        // Audits use the filter ids, or, for non-empty exports, each row's own company and
        // project.
        recordExportAudit(rows, safeCompanyId, safeProjectId);
        return csv.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * With no rows, one audit is written with count 0 under the filter's company and project,
     * which may be null. Otherwise one audit is written per project in first-seen order.
     */
    private void recordExportAudit(
        List<PaymentViews.PaymentView> rows, String companyId,
        String projectId) {
        if (rows.isEmpty()) {
            auditService.recordScoped(companyId, projectId,
                "PAYMENT_EXPORT", "PAYMENT", null, "SUCCESS", null, null,
                new ExportSummary(0));
            return;
        }
        Map<String, ExportScope> scopes = new LinkedHashMap<>();
        for (var row : rows) {
            String rowProjectId = row.project().publicId();
            String rowCompanyId = row.company().publicId();
            // Groups by project public id. The company is taken from the first row seen for that
            // project, and the count is incremented per row.
            scopes.compute(rowProjectId, (key, current) -> current == null
                ? new ExportScope(rowCompanyId, rowProjectId, 1)
                : new ExportScope(current.companyPublicId(),
                    current.projectPublicId(), current.count() + 1));
        }
        for (ExportScope scope : scopes.values()) {
            auditService.recordScoped(scope.companyPublicId(),
                scope.projectPublicId(), "PAYMENT_EXPORT", "PAYMENT", null,
                "SUCCESS", null, null, new ExportSummary(scope.count()));
        }
    }

    /**
     * Shared path for success, failure and refund results. It validates the amount against paid
     * and frozen balances, checks scope against that amount, resolves receipt files, refuses a
     * second pending result, and then stores the result with its files and moves the payment to
     * the recorded state.
     */
    private PaymentViews.PaymentView recordResult(String publicId,
        long version, String type, LocalDate resultAt,
        BigDecimal amount, List<String> fileIds, String failureReason,
        String remark, String permission) {
        authorizationService.requirePermission(permission);
        Actor actor = actor();
        var before = payment(publicId);
        var current = lock(before.id(), version);
        BigDecimal paid = zero(current.paidAmount());
        BigDecimal frozen = zero(current.frozenAmount());
        // Refunds: an OFFLINE_PENDING payment must refund exactly its frozen balance, while
        // PART_PAID or PAID must refund exactly the paid amount. Example: PART_PAID with paid 600
        // and frozen 400 accepts only 600.
        if ("REFUND".equals(type)) {
            if (!Set.of("OFFLINE_PENDING", "PART_PAID", "PAID")
                .contains(current.status())) {
                throw transition("只有待线下处理、部分支付或已支付付款可以登记退汇");
            }
            BigDecimal maximum = "OFFLINE_PENDING".equals(current.status())
                ? frozen : paid;
            if (amount == null || amount.signum() <= 0
                || amount.compareTo(maximum) > 0) {
                throw validation("退汇金额不能超过当前可退金额");
            }
            if ("OFFLINE_PENDING".equals(current.status())
                && amount.compareTo(frozen) != 0) {
                throw validation("待付款退汇必须释放全部剩余冻结金额");
            }
            if (!"OFFLINE_PENDING".equals(current.status())
                && amount.compareTo(paid) != 0) {
                throw validation("退汇金额必须等于本次付款已付净额");
            }
        } else {
            // Success and failure apply only while money is still frozen for offline handling.
            if (!Set.of("OFFLINE_PENDING", "PART_PAID")
                .contains(current.status())) {
                throw transition("只有待线下处理或部分支付的付款可以登记结果");
            }
            if ("FAILURE".equals(type)) {
                if (frozen.signum() <= 0) {
                    throw transition("付款已无剩余冻结金额");
                }
                // A failure always covers the whole remaining frozen balance.
                amount = frozen;
            } else if (amount == null || amount.signum() <= 0
                || amount.compareTo(frozen) > 0) {
                throw validation("线下付款金额不能超过剩余冻结金额");
            }
        }
        authorizationService.requireScope(permission,
            before.companyPublicId(), before.projectPublicId(), amount);
        // Receipts are required except for failures. Required receipts must have passed scanning,
        // and optional ones must only not be REJECTED.
        List<PaymentMapper.FileRef> files = resolveFiles(fileIds,
            !"FAILURE".equals(type), current.id(),
            before.companyPublicId(), before.projectPublicId());
        // One pending result per payment. Verification and return both act on this single pending
        // row.
        var pending = mapper.lockPendingResult(current.id());
        if (pending != null) {
            throw duplicate("已有待复核的线下付款结果");
        }
        String resultId = ulidGenerator.next();
        // Stores the payment's current status so returnResult can restore it. The first resolved
        // file id becomes the result's primary file.
        mapper.insertResult(resultId, businessNo("PAY-RESULT", resultId), current.id(),
            current.status(), type, resultAt, amount,
            files.isEmpty() ? null : files.get(0).id(), failureReason,
            remark, actor.userId());
        // Re-reads the internal id by public id, because insertResult does not return it.
        Long internalResultId = mapper.resultId(resultId);
        if (internalResultId == null) {
            throw new IllegalStateException("Payment result was not created");
        }
        for (PaymentMapper.FileRef file : files) {
            mapper.insertResultFile(ulidGenerator.next(), internalResultId,
                file.id(), actor.userId());
        }
        if (mapper.markResultRecorded(current.id(), version,
            actor.userId()) != 1) {
            throw conflict();
        }
        var response = paymentView(payment(publicId));
        auditService.recordScoped(before.companyPublicId(),
            before.projectPublicId(), "PAYMENT_RECORD_" + type,
            "PAYMENT", publicId, "SUCCESS", failureReason,
            paymentView(before), response);
        return response;
    }


    /**
     * Computes the eight approval checks in a fixed order against locked rows. Each is PASS,
     * WARNING or BLOCK, and only DUPLICATE and PROJECT_RISK can become WARNING.
     */
    private List<Check> checks(PaymentMapper.PaymentLock payment,
        PaymentMapper.FundControlRow fund,
        List<PaymentMapper.ApprovedControlExceptionRow>
            approvedControlExceptions) {
        List<Check> result = new ArrayList<>();
        // Example: receipts 10000, deductions 500, adjustment 0, paid 3000, frozen 2000 and
        // approved-unpaid 1000 leave 3500 available, so a 4000 request blocks.
        BigDecimal available = fund.confirmedReceipt()
            .subtract(fund.confirmedDeduction())
            .add(fund.approvedAdjustment())
            .subtract(fund.paidAmount())
            .subtract(fund.frozenAmount())
            .subtract(fund.approvedUnpaid());
        result.add(check("PROJECT_FUNDS",
            available.compareTo(payment.requestedAmount()) >= 0,
            "项目可用余额 " + moneyText(available),
            ErrorCode.FUNDS_INSUFFICIENT, "项目可用余额不足"));
        var contract = mapper.lockContract(payment.contractId());
        // A missing contract counts as a zero limit and also fails the ACTIVE test below.
        BigDecimal contractLimit = contract == null
            ? BigDecimal.ZERO
            : contract.settlementAmount() == null
                ? contract.originalAmount()
                    .add(contract.approvedChangeAmount())
                : contract.settlementAmount();
        // Committed amounts exclude this payment, so rechecking an already counted payment does
        // not double count it.
        BigDecimal contractAvailable = contractLimit.subtract(
            mapper.contractCommittedAmount(payment.contractId(),
                payment.id()));
        boolean contractPass = contract != null
            && "ACTIVE".equals(contract.status())
            && contractAvailable.compareTo(payment.requestedAmount())
            >= 0;
        result.add(check("CONTRACT_LIMIT", contractPass,
            "合同可付余额 " + moneyText(contractAvailable),
            ErrorCode.CONTRACT_LIMIT_EXCEEDED, "合同可付余额不足或合同未生效"));
        var payable = payment.payableId() == null ? null
            : mapper.lockPayable(payment.payableId());
        // A payment with no payable passes this check outright. Otherwise the payable must be
        // CONFIRMED or PART_PAID and its uncommitted remainder must cover the request.
        BigDecimal payableAvailable = payable == null
            ? payment.requestedAmount()
            : payable.amount().subtract(mapper.payableCommittedAmount(
                payable.id(), payment.id()));
        boolean payablePass = payable == null
            || Set.of("CONFIRMED", "PART_PAID").contains(payable.status())
                && payableAvailable.compareTo(payment.requestedAmount())
                >= 0;
        result.add(check("PAYABLE_LIMIT", payablePass,
            payable == null ? "未关联应付，按付款申请审批"
                : "应付可付余额 " + moneyText(payableAvailable),
            ErrorCode.PAYABLE_LIMIT_EXCEEDED, "应付余额不足或应付已失效"));
        var account = mapper.lockBankAccountById(
            payment.bankAccountVersionId());
        boolean accountPass = isActiveAccount(account, payment.supplierId());
        result.add(check("ACCOUNT_ACTIVE", accountPass,
            accountPass ? "供应商账户版本已复核生效" : "供应商账户未生效、已过期或不属于当前供应商",
            ErrorCode.ACCOUNT_NOT_ACTIVE, "供应商账户未生效、已过期或不属于当前供应商"));
        // Attachment check details are in attachmentCheck.
        result.add(attachmentCheck(payment, payable));
        result.add(controlCheck(duplicateFinding(payment),
            approvedControlExceptions, ErrorCode.DUPLICATE_SOURCE));
        // Manual payments pass the source check. Payments with a source require the same
        // conditions as requirePaymentSource, evaluated as a boolean.
        PaymentMapper.SourceRef source =
            payment.sourceDocumentId() == null
                ? null
                : mapper.findSourceById(payment.sourceDocumentId());
        boolean sourcePass = source == null
            || validPaymentSource(source, payment.companyId(),
                payment.projectId());
        result.add(check("SOURCE_APPROVED", sourcePass,
            source == null ? "系统内付款申请审批"
                : sourcePass ? "OA-06 来源当前版本已批准"
                    : "OA-06 来源无效或当前版本尚未批准",
            ErrorCode.INVALID_STATE_TRANSITION,
            "OA-06 来源无效或当前版本尚未批准"));
        result.add(controlCheck(projectRiskFinding(payment),
            approvedControlExceptions, ErrorCode.PROJECT_RISK_BLOCKED));
        return result;
    }

    /**
     * A passing check shows the pass message and a blocked one the blocked message. Neither
     * carries an exception id.
     */
    private Check check(String code, boolean pass, String passMessage,
        ErrorCode errorCode, String blockedMessage) {
        return new Check(code, pass ? "PASS" : "BLOCK",
            pass ? passMessage : blockedMessage, errorCode, null, null);
    }

    /**
     * A blocking finding becomes WARNING only when an approved exception matches both its code and
     * its fingerprint, and that exception's ids ride on the check so approvePayment can consume
     * it.
     */
    private Check controlCheck(ControlFinding finding,
        List<PaymentMapper.ApprovedControlExceptionRow>
            approvedControlExceptions, ErrorCode errorCode) {
        if (!finding.blocked()) {
            return new Check(finding.code(), finding.result(),
                finding.message(), errorCode, null, null);
        }
        var approved = approvedControlExceptions.stream()
            .filter(item -> item.controlCode().equals(finding.code())
                && item.findingFingerprint().equals(finding.fingerprint()))
            .findFirst().orElse(null);
        if (approved == null) {
            return new Check(finding.code(), "BLOCK", finding.message(),
                errorCode, null, null);
        }
        return new Check(finding.code(), "WARNING",
            finding.message() + "；已匹配一次性例外 "
                + approved.publicId(), errorCode, approved.id(),
            approved.publicId());
    }

    /**
     * Any code other than the two exceptionable ones is a validation error.
     */
    private ControlFinding controlFinding(
        PaymentMapper.PaymentLock payment, String controlCode) {
        return switch (controlCode) {
            case "DUPLICATE" -> duplicateFinding(payment);
            case "PROJECT_RISK" -> projectRiskFinding(payment);
            default -> throw validation("该检查不允许申请例外");
        };
    }

    /**
     * Looks for earlier payments of the same project and supplier near this one in amount and
     * date, grades each match, and returns a finding whose fingerprint hashes the payment and
     * every match.
     */
    private ControlFinding duplicateFinding(
        PaymentMapper.PaymentLock payment) {
        // Example: 1000.00 gives a window of 950.00 to 1050.00. With 333.33 the bounds are rounded
        // outward, from 316.6635 to 316.66 and from 349.9965 to 350.00.
        BigDecimal minimumAmount = payment.requestedAmount()
            .multiply(new BigDecimal("0.95"))
            .setScale(2, RoundingMode.FLOOR);
        BigDecimal maximumAmount = payment.requestedAmount()
            .multiply(new BigDecimal("1.05"))
            .setScale(2, RoundingMode.CEILING);
        String normalizedPurpose = normalizedPurpose(payment.purpose());
        List<DuplicateCandidateSnapshot> matches = new ArrayList<>();
        int highestLevel = 0;
        for (PaymentMapper.DuplicateCandidateRow candidate
            : mapper.listDuplicateCandidates(payment.id(),
                payment.projectId(), payment.supplierId(),
                minimumAmount, maximumAmount,
                payment.requestedDate().minusDays(7),
                payment.requestedDate().plusDays(7))) {
            // The date distance is absolute in days, so earlier and later candidates are treated
            // alike.
            long dateDistance = Math.abs(ChronoUnit.DAYS.between(
                payment.requestedDate(), candidate.requestedDate()));
            BigDecimal amountDifference = payment.requestedAmount()
                .subtract(candidate.requestedAmount()).abs();
            String candidatePurpose = normalizedPurpose(candidate.purpose());
            boolean samePurpose = normalizedPurpose.equals(candidatePurpose);
            // 3 = exact duplicate, 2 = strong match (3 days / 1%), 1 = medium match (7 days / 5%)
            int level;
            // Example for a 1000 request: a candidate two days apart at 995 with the same
            // normalized purpose has 5 × 100 = 500 ≤ 1000 × 1, so it is level 2. At 960 it falls
            // to level 1 only if the purpose matches.
            if (dateDistance == 0L && amountDifference.signum() == 0
                && samePurpose) {
                level = 3;
            } else if (dateDistance <= 3
                && withinPercent(amountDifference,
                    payment.requestedAmount(), 1) && samePurpose) {
                level = 2;
            } else if (dateDistance <= 7
                && withinPercent(amountDifference,
                    payment.requestedAmount(), 5)
                && (samePurpose || amountDifference.signum() == 0)) {
                level = 1;
            } else {
                continue;
            }
            highestLevel = Math.max(highestLevel, level);
            matches.add(new DuplicateCandidateSnapshot(candidate.publicId(),
                candidate.requestedAmount().toPlainString(),
                candidate.requestedDate(), candidate.purpose(),
                candidate.status(), level));
        }
        // With no matches the result is a pass with no fingerprint hash and a snapshot at level
        // NONE.
        if (matches.isEmpty()) {
            return new ControlFinding("DUPLICATE", "PASS", "未发现重复或近似付款",
                "", json(new DuplicateFindingSnapshot(
                    payment.publicId(), "NONE", List.of())));
        }
        String level = switch (highestLevel) {
            case 3 -> "EXACT";
            case 2 -> "HIGH";
            default -> "MEDIUM";
        };
        // The message lists at most the first five candidate ids.
        String candidateIds = matches.stream()
            .map(DuplicateCandidateSnapshot::publicId).limit(5)
            .reduce((left, right) -> left + "、" + right).orElse("");
        String message = switch (level) {
            case "EXACT" -> "发现精确重复付款：" + candidateIds;
            case "HIGH" -> "发现强近似付款（同事由、日期相差不超过 3 天、金额差不超过 1%）："
                + candidateIds;
            default -> "发现中度近似付款，已记录警告：" + candidateIds;
        };
        // The canonical text joins the payment's amount, date, normalized purpose and level with
        // every candidate in mapper order. Any change in the matches therefore changes the SHA-256
        // fingerprint and invalidates earlier exceptions.
        String canonical = payment.publicId() + "|"
            + payment.requestedAmount().toPlainString() + "|"
            + payment.requestedDate() + "|" + normalizedPurpose + "|"
            + level + "|" + matches.stream().map(
                item -> item.publicId() + ":" + item.amount() + ":"
                    + item.requestedDate() + ":"
                    + normalizedPurpose(item.purpose()) + ":" + item.level())
                .reduce((left, right) -> left + "|" + right).orElse("");
        // MEDIUM matches only warn. EXACT and HIGH block and can be waived by an approved
        // exception.
        return new ControlFinding("DUPLICATE", "MEDIUM".equals(level)
            ? "WARNING" : "BLOCK", message, sha256(canonical),
            json(new DuplicateFindingSnapshot(payment.publicId(), level,
                matches)));
    }

    /**
     * Every blocking risk that the mapper returns for the project makes this finding block. Its
     * fingerprint covers each risk's id, type, reason and effective period.
     */
    private ControlFinding projectRiskFinding(
        PaymentMapper.PaymentLock payment) {
        List<RiskFindingSnapshot> risks =
            mapper.listBlockingRisks(payment.projectId()).stream()
                .map(item -> new RiskFindingSnapshot(item.publicId(),
                    item.riskType(), item.reason(), item.effectiveFrom(),
                    item.effectiveUntil()))
                .toList();
        if (risks.isEmpty()) {
            return new ControlFinding("PROJECT_RISK", "PASS", "项目无有效阻断风险",
                "", json(new ProjectRiskFindingSnapshot(
                    payment.publicId(), List.of())));
        }
        String canonical = payment.publicId() + "|" + risks.stream()
            .map(item -> item.publicId() + ":" + item.riskType() + ":"
                + item.reason() + ":" + item.effectiveFrom() + ":"
                + item.effectiveUntil())
            .reduce((left, right) -> left + "|" + right).orElse("");
        // Risk types are de-duplicated for the message, while the count shown is the number of
        // risk rows.
        String types = risks.stream().map(RiskFindingSnapshot::riskType)
            .distinct().reduce((left, right) -> left + "、" + right)
            .orElse("");
        return new ControlFinding("PROJECT_RISK", "BLOCK",
            "项目存在 " + risks.size() + " 条有效阻断风险（" + types + "）",
            sha256(canonical), json(new ProjectRiskFindingSnapshot(
                payment.publicId(), risks)));
    }

    /**
     * Compares difference × 100 with amount × percent to avoid division. Example: a difference of
     * 10 on 1000 at 1% gives 1000 ≤ 1000, so it is within range.
     */
    private boolean withinPercent(BigDecimal difference,
        BigDecimal amount, int percent) {
        return difference.multiply(BigDecimal.valueOf(100))
            .compareTo(amount.multiply(BigDecimal.valueOf(percent))) <= 0;
    }

    /**
     * NFKC folds full-width and compatibility characters. The text is then uppercased and
     * everything but letters and digits is dropped, so "Progress payment #3" becomes
     * "PROGRESSPAYMENT3" and null becomes empty.
     */
    private String normalizedPurpose(String value) {
        String normalized = Normalizer.normalize(value == null ? "" : value,
            Normalizer.Form.NFKC).toUpperCase(Locale.ROOT);
        StringBuilder result = new StringBuilder(normalized.length());
        normalized.codePoints()
            .filter(Character::isLetterOrDigit)
            .forEach(result::appendCodePoint);
        return result.toString();
    }

    /**
     * Only ever called after the allow-list check, so any code other than DUPLICATE here is
     * PROJECT_RISK.
     */
    private String controlLabel(String controlCode) {
        return "DUPLICATE".equals(controlCode) ? "重复付款" : "项目风险";
    }

    /**
     * Without a rule snapshot, at least one attachment is needed and all must be clean. With a
     * snapshot, the payable's cost category must still match, every required type needs a file or
     * an approved unconsumed not-applicable claim, and every file must be clean.
     */
    private Check attachmentCheck(PaymentMapper.PaymentLock payment,
        PaymentMapper.PayableRef payable) {
        List<PaymentMapper.AttachmentRow> attachments =
            mapper.listAttachments(payment.id());
        List<PaymentMapper.AttachmentExceptionRow> exceptions =
            mapper.listAttachmentExceptions(payment.id());
        if (payment.attachmentRuleSnapshotJson() == null) {
            boolean pass = !attachments.isEmpty()
                && attachments.stream().allMatch(
                    item -> CLEAN_FILE_STATES.contains(item.scanStatus()));
            ErrorCode error = attachments.isEmpty()
                ? ErrorCode.ATTACHMENT_REQUIRED
                : ErrorCode.FILE_REJECTED;
            String message = attachments.isEmpty() ? "缺少付款附件"
                : "存在未通过检查的付款附件";
            return check("ATTACHMENTS", pass, "付款附件齐全且已通过文件检查",
                error, message);
        }
        PaymentAttachmentMatrix.Category category = categorySnapshot(
            payment.attachmentRuleSnapshotJson());
        // A payable that is missing or has changed cost category cannot be judged against the
        // stored snapshot, so the payment must be returned and edited.
        if (payable == null || !category.costCategoryCode()
            .equals(payable.costCategoryCode())) {
            return check("ATTACHMENTS", false, "",
                ErrorCode.INVALID_STATE_TRANSITION,
                "应付成本类型已变化，请退回并重新编辑付款申请");
        }
        List<String> missing = new ArrayList<>();
        for (PaymentAttachmentMatrix.Requirement requirement : category.requirements()) {
            if (!requirement.required()) {
                continue;
            }
            boolean present = attachments.stream()
                .anyMatch(item -> requirement.documentType()
                    .equals(item.documentType()));
            // A not-applicable claim counts only when the requirement allows it and the claim is
            // APPROVED and not yet consumed.
            boolean notApplicable = requirement.allowNotApplicable()
                && exceptions.stream().anyMatch(item ->
                    requirement.documentType().equals(item.documentType())
                        && "APPROVED".equals(item.status())
                        && item.consumedAt() == null);
            if (!present && !notApplicable) {
                missing.add(requirement.name());
            }
        }
        if (!missing.isEmpty()) {
            return check("ATTACHMENTS", false, "", ErrorCode.ATTACHMENT_REQUIRED,
                category.costCategoryName() + "缺少必需资料："
                    + String.join("、", missing));
        }
        // Uses requirement names in the message, falling back to the raw document type when a type
        // is outside the snapshot.
        List<String> unsafe = attachments.stream()
            .filter(item -> !CLEAN_FILE_STATES.contains(item.scanStatus()))
            .map(item -> requirementName(category, item.documentType()))
            .distinct().toList();
        if (!unsafe.isEmpty()) {
            return check("ATTACHMENTS", false, "", ErrorCode.FILE_REJECTED,
                "以下资料尚未通过文件检查：" + String.join("、", unsafe));
        }
        // Counts every approved, unconsumed claim, including claims for optional requirements, for
        // the pass message.
        long approvedExceptions = exceptions.stream()
            .filter(item -> "APPROVED".equals(item.status())
                && item.consumedAt() == null)
            .count();
        String exceptionMessage = approvedExceptions == 0 ? ""
            : "；" + approvedExceptions + " 项不涉及说明已复核";
        return check("ATTACHMENTS", true,
            category.costCategoryName() + "必需资料齐全，规则 V"
                + payment.attachmentRuleVersionNo() + exceptionMessage,
            ErrorCode.ATTACHMENT_REQUIRED, "");
    }

    private String requirementName(PaymentAttachmentMatrix.Category category, String documentType) {
        return category.requirements().stream()
            .filter(item -> documentType.equals(item.documentType()))
            .map(PaymentAttachmentMatrix.Requirement::name).findFirst().orElse(documentType);
    }

    /**
     * One view per category of the active rule. The list is empty when no rule is active.
     */
    private List<PaymentViews.PaymentAttachmentRuleView>
        attachmentRuleViews() {
        PaymentMapper.AttachmentRuleParameterRow parameter =
            mapper.findActiveAttachmentRule();
        if (parameter == null) {
            return List.of();
        }
        PaymentAttachmentMatrix.Matrix matrix = matrix(parameter.valueJson());
        return matrix.categories().stream()
            .map(category -> attachmentRuleView(parameter, category))
            .toList();
    }

    private PaymentViews.PaymentAttachmentRuleView attachmentRuleView(
        PaymentMapper.AttachmentRuleParameterRow parameter,
        PaymentAttachmentMatrix.Category category) {
        return new PaymentViews.PaymentAttachmentRuleView(parameter.publicId(),
            parameter.versionNo(), category.costCategoryCode(),
            category.costCategoryName(),
            category.requirements().stream().map(item ->
                new PaymentViews.PaymentAttachmentRequirementView(
                    item.documentType(), item.name(), item.required(),
                    item.allowNotApplicable())).toList());
    }

    /**
     * Returns null, which means generic attachment mode, when there is no payable, no cost
     * category, no active rule, or no category in the rule for that code. Otherwise the category
     * is snapshotted as JSON with the rule's id and version.
     */
    private AttachmentRuleSelection attachmentRule(
        PaymentMapper.PayableRef payable) {
        if (payable == null || payable.costCategoryCode() == null) {
            return null;
        }
        PaymentMapper.AttachmentRuleParameterRow parameter =
            mapper.findActiveAttachmentRule();
        if (parameter == null) {
            return null;
        }
        PaymentAttachmentMatrix.Category category = matrix(parameter.valueJson())
            .category(payable.costCategoryCode());
        if (category == null) {
            return null;
        }
        return new AttachmentRuleSelection(parameter.id(),
            parameter.publicId(), parameter.versionNo(),
            PaymentAttachmentMatrix.categoryJson(objectMapper, category));
    }

    /**
     * Refuses an edit when the draft holds a snapshot but the payable now falls into generic mode,
     * rather than silently dropping the rule.
     */
    private AttachmentRuleSelection currentAttachmentRule(
        PaymentMapper.PayableRef payable,
        PaymentMapper.PaymentLock current) {
        AttachmentRuleSelection active = attachmentRule(payable);
        if (active == null && current.attachmentRuleSnapshotJson() != null) {
            throw validation("当前应付已没有生效的附件规则，请重新选择应付或清理规则快照");
        }
        return active;
    }


    /**
     * Ids must be positive and every public id, snapshot, amount and text field must be present.
     * The attachment list is the only optional field.
     */
    private void validateProjectionCommand(
        ApprovedOa06PaymentCommand command) {
        if (command == null || command.sourceDocumentId() <= 0
            || command.sourceVersionId() <= 0 || command.createdBy() <= 0
            || command.approvedBy() <= 0
            || blank(command.sourceDocumentPublicId()) == null
            || blank(command.companyPublicId()) == null
            || blank(command.projectPublicId()) == null
            || blank(command.contractPublicId()) == null
            || blank(command.payablePublicId()) == null
            || blank(command.supplierPublicId()) == null
            || blank(command.bankAccountPublicId()) == null
            || command.requestedDate() == null
            || command.requestedAmount() == null
            || command.contractAmount() == null
            || command.payableAmount() == null
            || command.paidAmount() == null
            || blank(command.contractNo()) == null
            || blank(command.supplierName()) == null
            || blank(command.purpose()) == null
            || blank(command.opinion()) == null) {
            throw validation("OA-06 付款投影参数不完整");
        }
    }

    /**
     * OA-06 payments must link a payable. The contract number and supplier name must match after
     * normalization, and the contract limit, payable amount and payable paid amount captured at
     * approval must equal current values exactly.
     */
    private void validateProjectionSnapshots(
        ApprovedOa06PaymentCommand command, Refs refs) {
        if (refs.payable() == null) {
            throw validation("OA-06 必须关联已确认应付");
        }
        if (!sameText(command.contractNo(), refs.contract().code())) {
            throw validation("OA-06 成本合同编号快照与所选生效合同不一致");
        }
        if (!sameText(command.supplierName(), refs.supplier().name())) {
            throw validation("OA-06 供应商快照与所选生效供应商不一致");
        }
        BigDecimal contractLimit = refs.contract().settlementAmount() == null
            ? refs.contract().originalAmount()
                .add(refs.contract().approvedChangeAmount())
            : refs.contract().settlementAmount();
        if (command.contractAmount().compareTo(contractLimit) != 0) {
            throw validation("OA-06 合同金额快照已变化，请按当前合同重新发起");
        }
        if (command.payableAmount().compareTo(refs.payable().amount()) != 0
            || command.paidAmount().compareTo(refs.payable().paidAmount())
            != 0) {
            throw validation("OA-06 应付金额快照已变化，请按当前应付重新发起");
        }
    }

    /**
     * Duplicate ids are skipped. Each file must exist and already be clean, and all files are
     * typed PAYMENT_SUPPORT.
     */
    private List<PaymentAttachmentFile> resolveProjectionAttachments(
        List<String> fileIds) {
        if (fileIds == null || fileIds.isEmpty()) {
            return List.of();
        }
        Set<String> unique = new HashSet<>();
        List<PaymentAttachmentFile> result = new ArrayList<>();
        for (String value : fileIds) {
            String fileId = publicId(value);
            if (!unique.add(fileId)) {
                continue;
            }
            PaymentMapper.FileRef file = mapper.findFile(fileId);
            if (file == null) {
                throw notFound("OA-06 付款附件不存在");
            }
            if (!CLEAN_FILE_STATES.contains(file.scanStatus())) {
                throw fileRejected("OA-06 付款附件尚未通过文件检查");
            }
            result.add(new PaymentAttachmentFile(file, "PAYMENT_SUPPORT"));
        }
        return result;
    }

    /**
     * Compares after NFKC folding, stripping and ignoring case, so " abc ltd " equals "ABC Ltd".
     */
    private boolean sameText(String left, String right) {
        return Normalizer.normalize(left, Normalizer.Form.NFKC).strip()
            .equalsIgnoreCase(Normalizer.normalize(right,
                Normalizer.Form.NFKC).strip());
    }

    /**
     * Parsing failures of the active rule become IllegalStateException, treated as a configuration
     * fault rather than user input.
     */
    private PaymentAttachmentMatrix.Matrix matrix(String json) {
        try {
            return PaymentAttachmentMatrix.parse(objectMapper, json);
        } catch (IllegalArgumentException exception) {
            throw new IllegalStateException("生效的付款附件矩阵无效", exception);
        }
    }

    /**
     * Snapshot parse failures also become IllegalStateException. Callers that want a user-facing
     * message catch it and convert it.
     */
    private PaymentAttachmentMatrix.Category categorySnapshot(String json) {
        try {
            return PaymentAttachmentMatrix.parseCategorySnapshot(objectMapper, json);
        } catch (IllegalArgumentException exception) {
            throw new IllegalStateException("付款附件规则快照无效", exception);
        }
    }

    /**
     * Loads every referenced entity by validated public id, then requires them to agree with each
     * other. The project and contract must belong to the company, the contract's counterparty must
     * be the supplier, and an optional payable must match all four. The account must belong to the
     * supplier, and any source must be an approved OA-06 form of the same company and project.
     */
    private Refs resolveRefs(String companyId, String projectId,
        String contractId, String payableId, String supplierId,
        String accountId, String sourceId, String currency,
        BigDecimal amount, String permission) {
        var company = mapper.findCompany(publicId(companyId));
        if (company == null) throw notFound("公司不存在或未生效");
        var project = mapper.findProject(publicId(projectId));
        if (project == null) throw notFound("项目不存在或未生效");
        var supplier = mapper.findSupplier(publicId(supplierId));
        if (supplier == null) throw notFound("供应商不存在或未生效");
        var contract = mapper.findContract(publicId(contractId));
        if (contract == null) throw notFound("合同不存在或未生效");
        // Payable and source are optional, and a blank id means none. A non-blank id that finds
        // nothing is not-found.
        var payable = blank(payableId) == null ? null
            : mapper.findPayable(publicId(payableId));
        if (blank(payableId) != null && payable == null) throw notFound("应付记录不存在或不可付款");
        var account = mapper.findBankAccount(publicId(accountId));
        if (account == null) throw accountInactive("供应商账户不存在、未生效或已过期");
        var source = blank(sourceId) == null ? null
            : mapper.findSource(publicId(sourceId));
        if (blank(sourceId) != null && source == null) throw notFound("来源单据不存在");
        if (project.companyId() != company.id()) throw validation("项目不属于所选公司");
        if (contract.companyId() != company.id() || contract.projectId() != project.id()) throw validation("合同不属于所选公司和项目");
        if (contract.counterpartyId() != supplier.id()) throw validation("合同供应商与所选供应商不一致");
        if (payable != null && (payable.companyId() != company.id() || payable.projectId() != project.id() || payable.contractId() != contract.id() || payable.supplierId() != supplier.id())) throw validation("应付记录与公司、项目、合同或供应商不一致");
        if (account.supplierId() != supplier.id()) throw accountInactive("收款账户不属于所选供应商");
        if (source != null) {
            requirePaymentSource(source, company.id(), project.id());
        }
        // A blank currency means the project currency. Either way it must equal both the project
        // and contract currencies.
        String effectiveCurrency = blank(currency) == null ? project.currency() : currency;
        if (!effectiveCurrency.equals(project.currency()) || !effectiveCurrency.equals(contract.currency())) throw validation("付款币种必须与项目和合同币种一致");
        // Interactive callers pass a permission and get an amount-bounded scope check on the
        // resolved company and project.
        if (permission != null) {
            authorizationService.requireScope(permission, company.publicId(), project.publicId(), amount);
        }
        return new Refs(company, project, contract, payable, supplier, account, source);
    }

    /**
     * Throwing form, used while editing. validPaymentSource applies the same conditions as a
     * boolean at approval time.
     */
    private void requirePaymentSource(
        PaymentMapper.SourceRef source, long companyId, long projectId) {
        if (!"OA-06".equals(source.formType())) {
            throw validation("付款来源类型不正确，应选择 OA-06 项目进度款支付审批单");
        }
        if (!APPROVED_SOURCE_STATES.contains(source.status())) {
            throw validation("OA-06 来源单据尚未完成审批");
        }
        if (source.currentVersionId() == null
            || !source.currentVersionApproved()) {
            throw validation("OA-06 来源单据当前版本尚未完成审批");
        }
        if (source.companyId() != companyId
            || source.projectId() == null
            || source.projectId() != projectId) {
            throw validation("OA-06 来源单据不属于所选公司和项目");
        }
    }

    private boolean validPaymentSource(
        PaymentMapper.SourceRef source, long companyId, long projectId) {
        return "OA-06".equals(source.formType())
            && APPROVED_SOURCE_STATES.contains(source.status())
            && source.currentVersionId() != null
            && source.currentVersionApproved()
            && source.companyId() == companyId
            && source.projectId() != null
            && source.projectId() == projectId;
    }

    /**
     * Resolves result receipts. Duplicates are skipped, each file must be visible to the actor
     * through upload, this payment or the target scope, and REJECTED files are always refused.
     * Required receipts must also be clean.
     */
    private List<PaymentMapper.FileRef> resolveFiles(List<String> fileIds,
        boolean required, long paymentId, String companyPublicId,
        String projectPublicId) {
        if (fileIds == null || fileIds.isEmpty()) {
            if (required) throw attachmentRequired("必须上传线下付款回单");
            return List.of();
        }
        Set<String> unique = new HashSet<>();
        List<PaymentMapper.FileRef> files = new ArrayList<>();
        for (String value : fileIds) {
            String fileId = publicId(value);
            if (!unique.add(fileId)) continue;
            var scoped = mapper.findFileForPayment(fileId, actor().publicId(), paymentId, companyPublicId, projectPublicId);
            var file = scoped == null ? null : new PaymentMapper.FileRef(
                scoped.id(), scoped.publicId(), scoped.originalName(), scoped.scanStatus());
            if (file == null) throw notFound("附件文件不存在");
            if (!scoped.uploadedByActor() && !scoped.attachedToPayment()
                && !scoped.linkedToTarget()) {
                throw new BusinessException(HttpStatus.FORBIDDEN,
                    ErrorCode.DATA_SCOPE_DENIED, "附件不属于当前账号或目标公司/项目");
            }
            if ("REJECTED".equals(file.scanStatus())) throw fileRejected("附件未通过文件检查");
            if (required && !CLEAN_FILE_STATES.contains(file.scanStatus())) throw fileRejected("附件尚未通过文件检查");
            files.add(file);
        }
        if (required && files.isEmpty()) throw attachmentRequired("必须上传线下付款回单");
        return files;
    }

    /**
     * Accepts either untyped ids or typed attachments, never both. Typed input must use types from
     * the rule snapshot when one applies and may not reuse a file. Untyped ids skip duplicates and
     * are typed PAYMENT_SUPPORT, and sending neither yields an empty list.
     */
    private List<PaymentAttachmentFile> resolvePaymentAttachments(
        List<String> legacyFileIds,
        List<PaymentContracts.PaymentAttachmentInput> attachments,
        AttachmentRuleSelection attachmentRule, long paymentId,
        String companyPublicId, String projectPublicId) {
        boolean hasLegacy = legacyFileIds != null && !legacyFileIds.isEmpty();
        boolean hasTyped = attachments != null && !attachments.isEmpty();
        if (hasLegacy && hasTyped) {
            throw validation("attachmentFileIds 与 attachments 不能同时提交");
        }
        List<PaymentAttachmentFile> result = new ArrayList<>();
        Set<String> unique = new HashSet<>();
        Set<String> allowedTypes = attachmentRule == null ? Set.of()
            : categorySnapshot(attachmentRule.snapshotJson()).requirements()
                .stream().map(PaymentAttachmentMatrix.Requirement::documentType)
                .collect(Collectors.toSet());
        if (hasTyped) {
            for (var input : attachments) {
                String documentType = documentType(input.documentType());
                String fileId = publicId(input.fileId());
                if (attachmentRule != null
                    && !allowedTypes.contains(documentType)) {
                    throw validation("资料类型不属于当前应付的附件规则: " + documentType);
                }
                if (!unique.add(fileId)) {
                    throw validation("同一文件不能重复用于多个资料类型");
                }
                result.add(new PaymentAttachmentFile(resolvePaymentFile(
                    fileId, paymentId, companyPublicId, projectPublicId),
                    documentType));
            }
            return result;
        }
        if (hasLegacy) {
            for (String value : legacyFileIds) {
                String fileId = publicId(value);
                if (!unique.add(fileId)) continue;
                result.add(new PaymentAttachmentFile(resolvePaymentFile(
                    fileId, paymentId, companyPublicId, projectPublicId),
                    "PAYMENT_SUPPORT"));
            }
        }
        return result;
    }

    /**
     * Not-applicable claims need a rule. Each claimed type must be in the category, allow
     * not-applicable, have no uploaded file, and appear only once.
     */
    private List<AttachmentException> resolveAttachmentExceptions(
        List<PaymentContracts.PaymentAttachmentExceptionInput> inputs,
        AttachmentRuleSelection attachmentRule,
        List<PaymentAttachmentFile> files) {
        if (inputs == null || inputs.isEmpty()) {
            return List.of();
        }
        if (attachmentRule == null) {
            throw validation("通用附件模式不支持标记资料不涉及");
        }
        PaymentAttachmentMatrix.Category category = categorySnapshot(attachmentRule.snapshotJson());
        Set<String> fileTypes = files.stream()
            .map(PaymentAttachmentFile::documentType)
            .collect(Collectors.toSet());
        Set<String> unique = new HashSet<>();
        List<AttachmentException> result = new ArrayList<>();
        for (var input : inputs) {
            String type = documentType(input.documentType());
            PaymentAttachmentMatrix.Requirement requirement = category.requirements().stream()
                .filter(item -> type.equals(item.documentType()))
                .findFirst().orElseThrow(() -> validation("资料类型不属于当前应付的附件规则: " + type));
            if (!requirement.allowNotApplicable()) {
                throw validation(requirement.name() + "不允许标记为不涉及");
            }
            if (fileTypes.contains(type)) {
                throw validation(requirement.name() + "不能同时上传文件并标记不涉及");
            }
            if (!unique.add(type)) {
                throw validation("同一资料类型不能重复申请不涉及");
            }
            result.add(new AttachmentException(type, requirement.name(),
                cleanRequired(input.reason(), 500)));
        }
        return result;
    }

    /**
     * The file must be uploaded by the actor, already attached to this payment, or linked to the
     * target company and project. Only REJECTED is refused, and unfinished scans are caught by the
     * approval check.
     */
    private PaymentMapper.FileRef resolvePaymentFile(String fileId,
        long paymentId, String companyPublicId, String projectPublicId) {
        var scoped = mapper.findFileForPayment(fileId, actor().publicId(),
            paymentId, companyPublicId, projectPublicId);
        var file = scoped == null ? null : new PaymentMapper.FileRef(
            scoped.id(), scoped.publicId(), scoped.originalName(),
            scoped.scanStatus());
        if (file == null) throw notFound("附件文件不存在");
        if (!scoped.uploadedByActor() && !scoped.attachedToPayment()
            && !scoped.linkedToTarget()) {
            throw new BusinessException(HttpStatus.FORBIDDEN,
                ErrorCode.DATA_SCOPE_DENIED, "附件不属于当前账号或目标公司/项目");
        }
        if ("REJECTED".equals(file.scanStatus())) {
            throw fileRejected("附件未通过文件检查");
        }
        return file;
    }

    /**
     * Full replacement: existing rows are deleted and the new list is inserted, so an empty list
     * removes every attachment.
     */
    private void replaceAttachments(long paymentId,
        List<PaymentAttachmentFile> files, long actorId) {
        mapper.deleteAttachments(paymentId);
        for (PaymentAttachmentFile file : files) {
            mapper.insertAttachment(ulidGenerator.next(), paymentId,
                file.file().id(), file.documentType(), actorId);
        }
    }

    /**
     * Deactivates all current claims, then inserts the new ones with a per-type version that
     * continues from earlier claims.
     */
    private void replaceAttachmentExceptions(long paymentId,
        List<AttachmentException> exceptions, long actorId) {
        mapper.deactivateAttachmentExceptions(paymentId);
        for (AttachmentException exception : exceptions) {
            int versionNo = mapper.nextAttachmentExceptionVersion(
                paymentId, exception.documentType());
            mapper.insertAttachmentException(ulidGenerator.next(),
                paymentId, exception.documentType(), exception.documentName(),
                versionNo, exception.reason(), actorId);
        }
    }

    /**
     * Scoped by the actor's user and role, so a payment outside the data range looks exactly like
     * a missing one.
     */
    private PaymentMapper.PaymentRow payment(String publicId) {
        Actor actor = actor();
        var row = mapper.findPayment(actor.userId(), actor.roleCode(), publicId(publicId));
        if (row == null) throw notFound("付款申请不存在或不在当前数据范围");
        return row;
    }

    /**
     * Takes the row lock and then checks the version. Any difference from the caller's version is
     * a conflict.
     */
    private PaymentMapper.PaymentLock lock(long id, long version) {
        var row = mapper.lockPayment(id);
        if (row == null) throw notFound("付款申请不存在");
        if (row.version() != version) throw conflict();
        return row;
    }

    /**
     * Creates the project and currency fund control row on first use, then locks it again. A
     * second miss means the creation did not persist.
     */
    private PaymentMapper.FundControlRow lockFundControl(long projectId,
        String currency) {
        PaymentMapper.FundControlRow row = mapper.lockFundControl(
            projectId, currency);
        if (row != null) {
            return row;
        }
        mapper.ensureFundControl(projectId, currency);
        row = mapper.lockFundControl(projectId, currency);
        if (row == null) {
            throw new IllegalStateException(
                "Project fund control was not created");
        }
        return row;
    }

    /**
     * Combines the payment view with checks, results, attachments and both exception kinds, each
     * exception carrying its own actions.
     */
    private PaymentViews.PaymentDetailView detail(PaymentMapper.PaymentRow row) {
        return new PaymentViews.PaymentDetailView(paymentView(row),
            mapper.listChecks(row.id()).stream().map(this::checkView).toList(),
            mapper.listResults(row.id()).stream().map(this::resultView).toList(),
            mapper.listAttachments(row.id()).stream().map(this::attachmentView).toList(),
            mapper.listAttachmentExceptions(row.id()).stream()
                .map(item -> attachmentExceptionView(item, row)).toList(),
            mapper.listControlExceptions(row.id()).stream()
                .map(item -> controlExceptionView(item, row)).toList());
    }

    /**
     * Builds the view and lists the actions this actor may take now, based on status, ownership,
     * separation of duties and scope.
     */
    private PaymentViews.PaymentView paymentView(PaymentMapper.PaymentRow row) {
        Actor actor = actor();
        List<String> actions = new ArrayList<>();
        // Role codes are compared as strings here, while other rules consult identityContext for
        // administrators.
        boolean ownerOrFinance = row.createdBy() == actor.userId()
            || "FINANCE_MANAGER".equals(actor.roleCode())
            || "SYSTEM_ADMIN".equals(actor.roleCode());
        boolean canCreate = canAct("payment:request:create", row, row.requestedAmount());
        boolean canApprove = canAct("payment:request:approve", row, row.requestedAmount());
        boolean canReview = canAct("payment:request:review", row, row.requestedAmount());
        boolean canRecordResult = canAct("payment:request:record-result", row, null);
        boolean canVerifyResult = canAct("payment:request:verify-result", row, null);
        boolean canRefund = canAct("payment:request:refund", row, null);
        if (Set.of("DRAFT", "RETURNED").contains(row.status())
            && ownerOrFinance && canCreate) {
            actions.addAll(List.of("EDIT", "SUBMIT", "VOID"));
        }
        if ("REVIEWING".equals(row.status())) {
            if (canCreate && (row.createdBy() == actor.userId()
                || identityContext.isSystemAdministrator())) {
                actions.add("REQUEST_CONTROL_EXCEPTION");
            }
            // Approve and return are hidden from the submitter, mirroring the separation-of-duty
            // checks in approvePayment and returnPayment.
            if (canApprove && (row.submittedBy() == null
                || row.submittedBy() != actor.userId())) {
                actions.add("APPROVE");
            }
            if (canReview && (row.submittedBy() == null
                || row.submittedBy() != actor.userId())) {
                actions.add("RETURN");
            }
        }
        if (Set.of("OFFLINE_PENDING", "PART_PAID").contains(row.status())
            && canRecordResult) {
            actions.addAll(List.of("RECORD_SUCCESS", "RECORD_FAILURE"));
        }
        // Verify and return of a result are hidden from whoever recorded the latest result.
        if ("RESULT_RECORDED".equals(row.status())
            && canVerifyResult
            && (row.latestResultRecordedBy() == null
                || row.latestResultRecordedBy() != actor.userId())) {
            actions.addAll(List.of("VERIFY_RESULT", "RETURN_RESULT"));
        }
        if (Set.of("OFFLINE_PENDING", "PART_PAID", "PAID").contains(row.status())
            && canRefund) {
            actions.add("RECORD_REFUND");
        }
        if (Set.of("FAILED", "REFUNDED").contains(row.status())
            && ownerOrFinance && canCreate) {
            actions.add("CREATE_REPAYMENT");
        }
        // The payable reference uses its code as both code and name.
        return new PaymentViews.PaymentView(row.publicId(), row.businessNo(),
            ref(row.companyPublicId(), row.companyCode(), row.companyName()),
            ref(row.projectPublicId(), row.projectCode(), row.projectName()),
            ref(row.contractPublicId(), row.contractCode(), row.contractName()),
            ref(row.payablePublicId(), row.payableCode(), row.payableCode()),
            ref(row.supplierPublicId(), row.supplierCode(), row.supplierName()),
            new PaymentViews.BankAccountReferenceView(row.accountPublicId(),
                row.supplierPublicId(), row.accountName(), row.bankName(),
                row.maskedAccountNo(), row.accountVersionNo()),
            row.sourceDocumentPublicId(), row.originalPaymentPublicId(),
            row.repaymentSequence(), moneyText(row.requestedAmount()),
            moneyText(row.approvedAmount()), moneyText(row.frozenAmount()),
            moneyText(row.paidAmount()), row.currency(), row.requestedDate(),
            row.purpose(), row.status(), row.submittedByName(),
            row.approvedByName(), row.resultRecordedByName(),
            row.resultVerifiedByName(), row.version(), row.createdAt(),
            row.updatedAt(), actions);
    }

    private PaymentViews.PaymentCheckView checkView(PaymentMapper.CheckRow row) {
        return new PaymentViews.PaymentCheckView(row.publicId(), row.checkCode(),
            row.result(), row.message(), row.checkedAt());
    }

    /**
     * Each result view lists its file ids through an extra mapper query per result.
     */
    private PaymentViews.PaymentResultView resultView(PaymentMapper.ResultRow row) {
        return new PaymentViews.PaymentResultView(row.publicId(), row.resultNo(),
            row.resultType(), row.paidDate(), moneyText(row.amount()),
            row.failureReason(), row.remark(), row.recordedByName(),
            row.recordedAt(), row.verifiedByName(), row.verifiedAt(),
            row.verificationOpinion(), row.recordedFromStatus(),
            row.returnedByName(), row.returnedAt(), row.returnOpinion(),
            row.status(), row.version(),
            mapper.listResultFileIds(row.id()));
    }

    private PaymentViews.PaymentAttachmentView attachmentView(
        PaymentMapper.AttachmentRow row) {
        return new PaymentViews.PaymentAttachmentView(row.publicId(),
            row.filePublicId(), row.originalName(), row.documentType(), row.scanStatus(),
            row.createdAt());
    }


    private PaymentViews.PaymentAttachmentExceptionView attachmentExceptionView(
        PaymentMapper.AttachmentExceptionRow row,
        PaymentMapper.PaymentRow payment) {
        Actor actor = actor();
        // Review is offered only on a reviewing payment with a pending claim that someone else
        // requested, and only within review scope.
        boolean canReview = "REVIEWING".equals(payment.status())
            && "PENDING".equals(row.status())
            && row.requestedBy() != actor.userId()
            && canAct("payment:request:review", payment,
                payment.requestedAmount());
        return new PaymentViews.PaymentAttachmentExceptionView(
            row.publicId(), row.documentType(), row.documentName(),
            row.version(), row.reason(), row.status(),
            row.requestedByName(), row.requestedAt(), row.reviewedByName(),
            row.reviewedAt(), row.reviewOpinion(), row.consumedAt(),
            canReview ? List.of("REVIEW") : List.of());
    }

    private PaymentViews.PaymentControlExceptionView controlExceptionView(
        PaymentMapper.ControlExceptionRow row,
        PaymentMapper.PaymentRow payment) {
        Actor actor = actor();
        boolean canReview = "REVIEWING".equals(payment.status())
            && "PENDING".equals(row.status())
            && row.requestedBy() != actor.userId()
            && canAct("payment:request:review", payment,
                payment.requestedAmount());
        return new PaymentViews.PaymentControlExceptionView(
            row.publicId(), row.controlCode(), row.findingSummary(),
            row.version(), row.reason(), row.validUntil(), row.status(),
            row.requestedByName(), row.requestedAt(), row.reviewedByName(),
            row.reviewedAt(), row.reviewOpinion(), row.consumedAt(),
            canReview ? List.of("REVIEW") : List.of());
    }

    private PaymentViews.ReferenceView reference(PaymentMapper.ReferenceRow row) {
        return ref(row.publicId(), row.code(), row.name());
    }

    private PaymentViews.PayableReferenceView payableOption(
        PaymentMapper.PayableOptionRow row) {
        return new PaymentViews.PayableReferenceView(row.publicId(),
            row.businessNo(), row.projectPublicId(), row.contractPublicId(),
            row.supplierPublicId(), row.costCategoryCode(),
            row.costCategoryName(), moneyText(row.amount()),
            moneyText(row.paidAmount()), moneyText(row.remainingAmount()));
    }

    private PaymentViews.ContractReferenceView contractOption(
        PaymentMapper.ContractOptionRow row) {
        return new PaymentViews.ContractReferenceView(row.publicId(),
            row.code(), row.name(), row.companyPublicId(),
            row.projectPublicId(), row.supplierPublicId());
    }

    private PaymentViews.BankAccountReferenceView bankAccountOption(
        PaymentMapper.BankAccountOptionRow row) {
        return new PaymentViews.BankAccountReferenceView(row.publicId(),
            row.supplierPublicId(), row.accountName(), row.bankName(),
            row.maskedAccountNo(), row.versionNo());
    }

    /**
     * A null public id means the reference is absent, so null is returned instead of an empty
     * view.
     */
    private PaymentViews.ReferenceView ref(String publicId, String code, String name) {
        return publicId == null ? null : new PaymentViews.ReferenceView(publicId, code, name);
    }

    /**
     * Active means the account belongs to the supplier, has status ACTIVE, and now lies between
     * validFrom and validTo inclusive. A null validTo is open-ended.
     */
    private boolean isActiveAccount(PaymentMapper.BankAccountRef account,
        long supplierId) {
        LocalDateTime now = LocalDateTime.now();
        return account != null && account.supplierId() == supplierId
            && "ACTIVE".equals(account.status())
            && !account.validFrom().isAfter(now)
            && (account.validTo() == null
                || !account.validTo().isBefore(now));
    }

    /**
     * Adds the draft or returned status requirement in front of the ownership rule.
     */
    private void requireDraftOwner(PaymentMapper.PaymentLock payment, Actor actor) {
        if (!Set.of("DRAFT", "RETURNED").contains(payment.status())) {
            throw transition("只有草稿或退回申请可以修改");
        }
        requireDraftOwnerOrFinance(payment, actor);
    }

    /**
     * The creator, a FINANCE_MANAGER or a SYSTEM_ADMIN may act. Anyone else is forbidden.
     */
    private void requireDraftOwnerOrFinance(
        PaymentMapper.PaymentLock payment, Actor actor) {
        if (payment.createdBy() != actor.userId()
            && !"FINANCE_MANAGER".equals(actor.roleCode())
            && !"SYSTEM_ADMIN".equals(actor.roleCode())) {
            throw new BusinessException(HttpStatus.FORBIDDEN,
                ErrorCode.PERMISSION_DENIED, "只能修改本人付款申请");
        }
    }

    /**
     * Non-throwing counterpart of requireScope, used to decide which actions to show. A null
     * amount is passed for result actions.
     */
    private boolean canAct(String permission, PaymentMapper.PaymentRow payment,
        BigDecimal amount) {
        return authorizationService.hasScope(permission, payment.companyPublicId(),
            payment.projectPublicId(), amount);
    }

    private void requireStatus(String actual, String expected, String message) {
        if (!expected.equals(actual)) throw transition(message);
    }

    /**
     * A blank status filter is allowed, and any other value must be a known status.
     */
    private void requireStatus(String status) {
        if (blank(status) != null && !STATUSES.contains(status)) {
            throw validation("付款状态筛选值无效");
        }
    }

    private void requireTab(String tab) {
        if (!TABS.contains(tab)) throw validation("付款页签参数无效");
        if ("all".equals(tab) && !identityContext.isSystemAdministrator()) {
            throw new BusinessException(HttpStatus.FORBIDDEN,
                ErrorCode.PERMISSION_DENIED, "只有超级管理员可以查看全部付款记录");
        }
    }

    /**
     * A blank id is allowed. A non-blank id must be a valid public id, and the normalized value is
     * discarded.
     */
    private void requireOptionalId(String value) {
        if (blank(value) != null) publicId(value);
    }

    /**
     * Both the principal and an active role are required, so every public operation fails early
     * without them.
     */
    private Actor actor() {
        FinancePrincipal principal = identityContext.requirePrincipal();
        return new Actor(principal.userId(), principal.publicId(),
            identityContext.requireActiveRole());
    }

    /**
     * Pages start at 1 and the size must be 20, 50 or 100.
     */
    private Page page(int page, int size) {
        if (page < 1 || !Set.of(20, 50, 100).contains(size)) {
            throw validation("分页参数无效");
        }
        return new Page(page, size);
    }

    /**
     * The amount must be positive with at most two decimals. 10.5 becomes 10.50 and 10.500 becomes
     * 10.50, while 10.005 is rejected.
     */
    private BigDecimal money(BigDecimal value) {
        if (value == null || value.signum() <= 0) throw validation("金额必须大于零");
        try { return value.setScale(2, RoundingMode.UNNECESSARY); }
        catch (ArithmeticException exception) { throw validation("金额最多保留两位小数"); }
    }

    /**
     * Null becomes 0.00 with scale 2. Other values are returned unchanged.
     */
    private BigDecimal zero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO.setScale(2) : value;
    }

    private String moneyText(BigDecimal value) {
        return value == null ? null : value.setScale(2).toPlainString();
    }

    /**
     * Trims the text and turns blank into null. The length limit applies after trimming and counts
     * UTF-16 chars.
     */
    private String clean(String value, int max) {
        if (value == null || value.isBlank()) return null;
        String result = value.trim();
        if (result.length() > max) throw validation("文本长度超过限制");
        return result;
    }

    private String cleanRequired(String value, int max) {
        String result = clean(value, max);
        if (result == null) throw validation("必填文本不能为空");
        return result;
    }

    private String blank(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * The trimmed value is both validated and returned, so surrounding spaces never reach the
     * mapper.
     */
    private String publicId(String value) {
        if (value == null || !PUBLIC_ID.matcher(value.trim()).matches()) {
            throw validation("公开编号格式无效");
        }
        return value.trim();
    }

    /**
     * Null becomes empty and then fails the pattern, so a missing type is a validation error.
     */
    private String documentType(String value) {
        String result = value == null ? "" : value.trim();
        if (!DOCUMENT_TYPE.matcher(result).matches()) {
            throw validation("付款资料类型格式无效");
        }
        return result;
    }

    /**
     * Source payments hash "PAYMENT_REQUEST|SOURCE|" plus the source id, and manual ones hash the
     * MANUAL form with the payment's own id.
     */
    private String sourceEventKey(PaymentMapper.SourceRef source, String paymentPublicId) {
        return sha256(source == null
            ? "PAYMENT_REQUEST|MANUAL|" + paymentPublicId
            : "PAYMENT_REQUEST|SOURCE|" + source.publicId());
    }

    /**
     * Returns 64 lowercase hex characters of the SHA-256 digest of the UTF-8 bytes.
     */
    private String sha256(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    private String json(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException exception) {
            throw new IllegalStateException("Payment checks cannot be serialized", exception);
        }
    }

    /**
     * Maps whitelisted sort names to fixed column expressions. "amount,desc" becomes
     * "payment.requested_amount DESC", while a bare "amount" is rejected for missing a direction,
     * and "dueAt" sorts by updated time.
     */
    private String orderBy(String sort) {
        if (sort == null || sort.isBlank()) return "payment.updated_at DESC";
        String[] parts = sort.trim().split(",", 2);
        String column = switch (parts[0]) {
            case "submittedAt" -> "payment.submitted_at";
            case "amount" -> "payment.requested_amount";
            case "dueAt", "updatedAt" -> "payment.updated_at";
            default -> throw validation("不支持的付款排序字段");
        };
        String direction = parts.length == 2 && "asc".equalsIgnoreCase(parts[1])
            ? "ASC" : parts.length == 2
            && "desc".equalsIgnoreCase(parts[1]) ? "DESC" : null;
        if (direction == null) throw validation("排序方向必须为 asc 或 desc");
        return column + " " + direction;
    }

    private String businessNo(String prefix, String publicId) {
        return prefix + "-" + publicId;
    }

    private Long id(PaymentMapper.PayableRef value) {
        return value == null ? null : value.id();
    }

    private Long id(PaymentMapper.SourceRef value) {
        return value == null ? null : value.id();
    }

    private Long sourceVersionId(PaymentMapper.SourceRef value) {
        return value == null ? null : value.currentVersionId();
    }

    private Long id(AttachmentRuleSelection value) {
        return value == null ? null : value.parameterId();
    }

    private Integer version(AttachmentRuleSelection value) {
        return value == null ? null : value.versionNo();
    }

    private String snapshot(AttachmentRuleSelection value) {
        return value == null ? null : value.snapshotJson();
    }

    private String name(PaymentViews.ReferenceView value) {
        return value == null ? "" : value.name();
    }

    // Quotes the cell and prefixes formula-triggering leading characters to prevent spreadsheet injection.
    private String csv(String value) {
        if (value == null) return "";
        // Example: =SUM(A1) is written as "'=SUM(A1)" within quotes, and an embedded quote is
        // doubled.
        String safe = value.matches("(?s)^[=+\\-@\\t\\r].*") ? "'" + value : value;
        return "\"" + safe.replace("\"", "\"\"") + "\"";
    }

    private BusinessException validation(String message) {
        return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED, message);
    }

    private BusinessException notFound(String message) {
        return new BusinessException(HttpStatus.NOT_FOUND, ErrorCode.RESOURCE_NOT_FOUND, message);
    }

    /**
     * Duplicates use the source-duplicate code with HTTP 409, the same status as version
     * conflicts.
     */
    private BusinessException duplicate(String message) {
        return new BusinessException(HttpStatus.CONFLICT, ErrorCode.DUPLICATE_SOURCE, message);
    }

    private BusinessException conflict() {
        return new BusinessException(HttpStatus.CONFLICT, ErrorCode.VERSION_CONFLICT, "记录已被其他人更新，请刷新后重试");
    }

    private BusinessException transition(String message) {
        return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.INVALID_STATE_TRANSITION, message);
    }

    /**
     * Separation-of-duty failures are 422 with their own error code.
     */
    private BusinessException sod(String message) {
        return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.SOD_VIOLATION, message);
    }

    private BusinessException funds(String message) {
        return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY,
            ErrorCode.FUNDS_INSUFFICIENT, message);
    }

    private BusinessException payableLimit(String message) {
        return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY,
            ErrorCode.PAYABLE_LIMIT_EXCEEDED, message);
    }

    private BusinessException accountInactive(String message) {
        return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY,
            ErrorCode.ACCOUNT_NOT_ACTIVE, message);
    }


    private BusinessException attachmentRequired(String message) {
        return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY,
            ErrorCode.ATTACHMENT_REQUIRED, message);
    }

    private BusinessException fileRejected(String message) {
        return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY,
            ErrorCode.FILE_REJECTED, message);
    }

    /**
     * Input for projectApprovedOa06. Internal ids and user ids must be positive, the amounts are
     * snapshots compared with current contract and payable values, and only attachmentFileIds may
     * be empty.
     */
    public record ApprovedOa06PaymentCommand(
        long sourceDocumentId,
        String sourceDocumentPublicId,
        long sourceVersionId,
        String companyPublicId,
        String projectPublicId,
        String contractPublicId,
        String payablePublicId,
        String supplierPublicId,
        String bankAccountPublicId,
        BigDecimal contractAmount,
        BigDecimal payableAmount,
        BigDecimal paidAmount,
        BigDecimal requestedAmount,
        LocalDate requestedDate,
        String contractNo,
        String supplierName,
        String purpose,
        List<String> attachmentFileIds,
        long createdBy,
        long approvedBy,
        String opinion
    ) { }

    private record Actor(long userId, String publicId, String roleCode) { }
    private record Page(int page, int size) {
        /**
         * Example: page 3 of size 20 gives offset 40. The long arithmetic is clamped to
         * Integer.MAX_VALUE before conversion.
         */
        int offset() { return Math.toIntExact(Math.min((long) (page - 1) * size, Integer.MAX_VALUE)); }
    }
    /**
     * Every entity resolved for one payment. Payable and source may be null, and every other field
     * is non-null once resolveRefs returns.
     */
    private record Refs(PaymentMapper.EntityRef company, PaymentMapper.ProjectRef project,
        PaymentMapper.ContractRef contract, PaymentMapper.PayableRef payable,
        PaymentMapper.EntityRef supplier, PaymentMapper.BankAccountRef account,
        PaymentMapper.SourceRef source) { }

    /**
     * The active rule version and category snapshot chosen for a payable. A null selection means
     * generic attachment mode.
     */
    private record AttachmentRuleSelection(long parameterId, String parameterPublicId,
        int versionNo, String snapshotJson) { }

    private record PaymentAttachmentFile(PaymentMapper.FileRef file, String documentType) { }

    private record AttachmentException(String documentType,
        String documentName, String reason) { }

    /**
     * One check outcome. The exception ids are set only when an approved control exception turned
     * a block into a warning.
     */
    private record Check(String code, String result, String message,
        ErrorCode errorCode, Long controlExceptionId,
        String controlExceptionPublicId) {
        boolean blocked() { return "BLOCK".equals(result); }

        /**
         * Duplicate blocks map to HTTP 409, and every other blocked check maps to 422 with its own
         * error code.
         */
        BusinessException error() {
            HttpStatus status = errorCode == ErrorCode.DUPLICATE_SOURCE
                ? HttpStatus.CONFLICT : HttpStatus.UNPROCESSABLE_ENTITY;
            return new BusinessException(status, errorCode, message);
        }
    }

    /**
     * A recomputed DUPLICATE or PROJECT_RISK outcome. Its fingerprint and JSON snapshot are stored
     * with exception requests and compared at review and approval.
     */
    private record ControlFinding(String code, String result,
        String message, String fingerprint, String snapshotJson) {
        boolean blocked() { return "BLOCK".equals(result); }
    }

    /**
     * Serialized into the duplicate finding snapshot. The amount is kept as plain text.
     */
    private record DuplicateCandidateSnapshot(String publicId,
        String amount, LocalDate requestedDate, String purpose,
        String status, int level) { }

    private record DuplicateFindingSnapshot(String paymentPublicId,
        String level, List<DuplicateCandidateSnapshot> candidates) { }

    private record RiskFindingSnapshot(String publicId, String riskType,
        String reason, LocalDateTime effectiveFrom,
        LocalDateTime effectiveUntil) { }

    private record ProjectRiskFindingSnapshot(String paymentPublicId,
        List<RiskFindingSnapshot> risks) { }

    private record ExportSummary(int count) { }

    /**
     * Per-project export tally used by recordExportAudit.
     */
    private record ExportScope(String companyPublicId,
        String projectPublicId, int count) { }
}
