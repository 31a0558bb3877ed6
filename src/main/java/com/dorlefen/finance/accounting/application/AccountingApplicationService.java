/*
 * Runs the accounting voucher workflow on top of AccountingMapper, which does every read, row lock
 * and guarded update, while AuthorizationService decides permissions and data scope and
 * IdentityContext supplies the acting user and role. Each command first calls voucher() to check
 * permission, load the row and check scope, then lock() to lock the row, compare versions and
 * check status, then a mapper update whose row count afterUpdate() checks before it re-reads and
 * audits. Queries validate every filter and the sort before touching the mapper. Every detail view
 * is built by detail(), and allowedActions() tailors the offered actions to the current viewer.
 */
package com.dorlefen.finance.accounting.application;

import com.dorlefen.finance.accounting.api.AccountingContracts;
import com.dorlefen.finance.accounting.api.AccountingViews;
import com.dorlefen.finance.accounting.infrastructure.AccountingMapper;
import com.dorlefen.finance.iam.domain.FinancePrincipal;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.api.PageResult;
import com.dorlefen.finance.shared.audit.AuditService;
import com.dorlefen.finance.shared.file.FileApplicationService;
import com.dorlefen.finance.shared.file.FileView;
import com.dorlefen.finance.shared.id.UlidGenerator;
import com.dorlefen.finance.shared.security.AuthorizationService;
import com.dorlefen.finance.shared.security.IdentityContext;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Vouchers made from financial events: a draft from the active accounting rule template, edited,
 * reviewed by a second user, exported as a CSV file, and its manual bookkeeping result recorded,
 * verified, reversed and reopened. Every command checks its permission, loads the row, checks the
 * data scope with the event amount, locks, compares versions, runs a guarded update and writes an
 * audit entry with the before and after views.
 */
@Service
public class AccountingApplicationService {

    /**
     * Accepts exactly 26 characters from the uppercase ULID alphabet, which leaves out I, L, O and
     * U; lowercase ids are rejected because requiredId does not change case.
     */
    private static final Pattern PUBLIC_ID = Pattern.compile("[0-9A-HJKMNP-TV-Z]{26}");
    /**
     * Four digits, a dash and a month from 01 to 12, so a month of 00 or 13 fails.
     */
    private static final Pattern PERIOD = Pattern.compile("\\d{4}-(0[1-9]|1[0-2])");
    /**
     * Allowed event type filters; the input is upper-cased before it is checked against this set.
     */
    private static final Set<String> EVENT_TYPES = Set.of("RECEIPT", "INVOICE", "PAYABLE", "PAYMENT", "PAYMENT_REFUND");
    /**
     * Voucher list tabs, checked after lower-casing and passed to the mapper as they stand; an
     * empty tab becomes "all".
     */
    private static final Set<String> TABS = Set.of("all", "draft", "review", "exported", "result", "completed",
            "reversed", "void");
    /**
     * Allowed values for the status filter, which are also the states that allowedActions and the
     * lock() calls switch on.
     */
    private static final Set<String> VOUCHER_STATUSES = Set.of("DRAFT", "RETURNED", "REVIEWING", "APPROVED",
            "EXPORTED", "RESULT_RECORDED", "COMPLETED", "RESULT_REVERSED", "VOID");
    /** The event select has no updated_at, so updatedAt sorts events by creation. */
    private static final Map<String, String> EVENT_SORTS = Map.of("businessDate", "event.business_date",
            "amount", "event.amount", "createdAt", "event.created_at", "updatedAt", "event.created_at",
            "period", "event.period");
    /**
     * Voucher sort keys mapped to the only column expressions that orderBy may put into a query.
     */
    private static final Map<String, String> VOUCHER_SORTS = Map.of("updatedAt", "voucher.updated_at",
            "createdAt", "voucher.created_at", "businessDate", "voucher.business_date", "period", "voucher.period");

    /**
     * The single persistence gateway; every query, lock and guarded update in this class goes
     * through it.
     */
    private final AccountingMapper mapper;
    private final AuthorizationService authorizationService;
    /**
     * Source of the current principal and active role, used both for Actor and for the
     * separation-of-duty checks in allowedActions.
     */
    private final IdentityContext identityContext;
    private final AuditService auditService;
    private final UlidGenerator ulidGenerator;
    private final ObjectMapper objectMapper;
    private final FileApplicationService fileService;

    public AccountingApplicationService(AccountingMapper mapper, AuthorizationService authorizationService,
                                        IdentityContext identityContext, AuditService auditService,
                                        UlidGenerator ulidGenerator, ObjectMapper objectMapper,
                                        FileApplicationService fileService) {
        this.mapper = mapper;
        this.authorizationService = authorizationService;
        this.identityContext = identityContext;
        this.auditService = auditService;
        this.ulidGenerator = ulidGenerator;
        this.objectMapper = objectMapper;
        this.fileService = fileService;
    }

    /**
     * Needs only the voucher view permission and applies no data scope; every account row is
     * mapped straight to a view.
     */
    @Transactional(readOnly = true)
    public List<AccountingViews.AccountView> accounts() {
        authorizationService.requirePermission("accounting:voucher:view");
        return mapper.listAccounts().stream().map(account -> new AccountingViews.AccountView(account.publicId(),
                account.code(), account.name(), account.accountType(), account.auxiliaryRequired())).toList();
    }

    @Transactional(readOnly = true)
    public PageResult<AccountingViews.AccountingEventView> listEvents(String period, String projectId, String eventType,
                                                                      String keyword, String sort, int page, int size) {
        authorizationService.requirePermission("accounting:event:view");
        // Paging is checked before the other filters, so a bad page size is reported even when
        // other parameters are also invalid.
        Page request = page(page, size);
        String safePeriod = period(period);
        String safeProject = optionalId(projectId);
        String safeType = eventType(eventType);
        String safeKeyword = keyword(keyword);
        String orderBy = orderBy(sort, EVENT_SORTS);
        Actor actor = actor();
        // The count and the page query get the same actor and filters, so the total describes the
        // same row set as the returned items.
        long total = mapper.countEvents(actor.userId(), actor.roleCode(), null, safePeriod, safeProject, safeType,
                safeKeyword);
        List<AccountingViews.AccountingEventView> items = mapper.listEvents(actor.userId(), actor.roleCode(), null,
                safePeriod, safeProject, safeType, safeKeyword, orderBy, request.size(), request.offset()).stream()
                .map(this::eventView).toList();
        return new PageResult<>(items, total, request.page(), request.size());
    }

    /** The project tab: the project service has already checked the project and the tab permission. */
    @Transactional(readOnly = true)
    public PageResult<AccountingViews.AccountingEventView> listProjectLifecycleEvents(String period, String projectId,
            String eventType, String keyword, String sort, int page, int size) {
        // Delegation means the event view permission is still checked here on top of the project
        // service's own checks.
        return listEvents(period, projectId, eventType, keyword, sort, page, size);
    }

    @Transactional(readOnly = true)
    public PageResult<AccountingViews.VoucherView> listVouchers(String tab, String period, String projectId,
            String eventType, String status, String externalVoucherNo, String keyword, String sort, int page, int size) {
        authorizationService.requirePermission("accounting:voucher:view");
        Page request = page(page, size);
        // A missing or blank tab defaults to "all"; the comparison ignores case, so "Draft" is
        // accepted as "draft".
        String safeTab = tab == null || tab.isBlank() ? "all" : tab.trim().toLowerCase(Locale.ROOT);
        if (!TABS.contains(safeTab)) {
            throw new BusinessException(HttpStatus.BAD_REQUEST, ErrorCode.QUERY_PARAMETER_INVALID, "凭证页签无效");
        }
        // The status filter is optional; when it is present it is upper-cased and must be one of
        // VOUCHER_STATUSES.
        String safeStatus = status == null || status.isBlank() ? null : status.trim().toUpperCase(Locale.ROOT);
        if (safeStatus != null && !VOUCHER_STATUSES.contains(safeStatus)) {
            throw validation("凭证状态无效");
        }
        String safePeriod = period(period);
        String safeProject = optionalId(projectId);
        String safeType = eventType(eventType);
        // The external voucher number filter follows the same trim-and-100-character rule as the
        // keyword.
        String safeExternal = keyword(externalVoucherNo);
        String safeKeyword = keyword(keyword);
        String orderBy = orderBy(sort, VOUCHER_SORTS);
        Actor actor = actor();
        long total = mapper.countVouchers(actor.userId(), actor.roleCode(), safeTab, safePeriod, safeProject, safeType,
                safeStatus, safeExternal, safeKeyword);
        List<AccountingViews.VoucherView> items = mapper.listVouchers(actor.userId(), actor.roleCode(), safeTab,
                safePeriod, safeProject, safeType, safeStatus, safeExternal, safeKeyword, orderBy, request.size(),
                request.offset()).stream().map(this::voucherView).toList();
        return new PageResult<>(items, total, request.page(), request.size());
    }

    /** The project tab: the project service has already checked the project and the tab permission. */
    @Transactional(readOnly = true)
    public PageResult<AccountingViews.VoucherView> listProjectLifecycleVouchers(String tab, String period,
            String projectId, String eventType, String status, String externalVoucherNo, String keyword, String sort,
            int page, int size) {
        return listVouchers(tab, period, projectId, eventType, status, externalVoucherNo, keyword, sort, page, size);
    }

    @Transactional(readOnly = true)
    public AccountingViews.VoucherDetailView getVoucher(String publicId) {
        // voucher() already checks the permission and the data scope, so detail() only assembles
        // the view.
        AccountingMapper.VoucherRow voucher = voucher(publicId, "accounting:voucher:view");
        return detail(voucher);
    }

    @Transactional
    public AccountingViews.VoucherDetailView generateDraft(String eventPublicId,
                                                           AccountingContracts.GenerateDraftRequest request) {
        // The same permission string is used for both the permission check and the scope check on
        // the event.
        String permission = "accounting:event:generate";
        authorizationService.requirePermission(permission);
        AccountingMapper.EventRow found = mapper.findEvent(requiredId(eventPublicId));
        if (found == null) {
            throw notFound("财务事件不存在");
        }
        // Scope is checked against the unlocked row; the lock below re-reads the event, and the
        // version compare catches any change in between.
        authorizationService.requireScope(permission, found.companyPublicId(), found.projectPublicId(), found.amount());
        // The version and status checks run on the locked row, so two concurrent generate calls
        // cannot both pass them.
        AccountingMapper.EventRow event = mapper.lockEvent(found.id());
        requireVersion(event.version(), request.version());
        // A draft can only be generated from a PENDING event that has no linked voucher; otherwise
        // the call fails as an invalid transition.
        if (!"PENDING".equals(event.status()) || event.voucherId() != null) {
            throw transition("只有待处理且未生成凭证的事件可以生成凭证草稿");
        }
        // The rule version is trimmed before lookup; a null template means there is no active
        // template for that version.
        AccountingMapper.RuleParameterRow template = mapper.findAccountingRuleTemplate(request.ruleVersion().trim());
        if (template == null) {
            throw validation("没有生效的记账规则模板: " + request.ruleVersion().trim());
        }
        // Navigates eventTypes, then the event's type; missing keys yield missing nodes, so
        // asText(null) returns null and ruleAccount rejects it as an inactive account.
        JsonNode rule = readJson(template.valueJson()).path("eventTypes").path(event.eventType());
        long debitAccount = ruleAccount(rule.path("debitAccount").asText(null));
        long creditAccount = ruleAccount(rule.path("creditAccount").asText(null));
        Actor actor = actor();
        String publicId = ulidGenerator.next();
        String summary = "记账凭证 " + event.businessNo();
        // The business number is "VCH-" plus the new public id, and the template JSON is stored on
        // the voucher alongside the rule version.
        mapper.insertVoucher(publicId, businessNo("VCH", publicId), event.id(), event.companyId(), event.projectId(),
                request.ruleVersion().trim(), template.valueJson(), event.period(), event.businessDate(), summary,
                event.amount(), actor.userId());
        // The insert does not return the key, so the internal id is read back by the public id
        // that was just generated.
        long voucherId = mapper.voucherId(publicId);
        mapper.insertEntry(ulidGenerator.next(), voucherId, 1, "DEBIT", debitAccount, event.amount(), summary, null);
        mapper.insertEntry(ulidGenerator.next(), voucherId, 2, "CREDIT", creditAccount, event.amount(), summary, null);
        // This update is guarded by the client's version; any result other than exactly one row
        // means the event changed and is reported as a conflict.
        if (mapper.markEventDrafted(event.id(), voucherId, request.version()) != 1) {
            throw conflict();
        }
        // The detail is rebuilt from the stored voucher, and the audit entry has no before view
        // because the voucher did not exist.
        AccountingViews.VoucherDetailView result = detail(mapper.findVoucherById(voucherId));
        audit(result, "ACCOUNTING_VOUCHER_GENERATE", null, null);
        return result;
    }

    @Transactional
    public AccountingViews.VoucherDetailView updateVoucher(String publicId,
                                                           AccountingContracts.VoucherUpdateRequest request) {
        // Only DRAFT and RETURNED vouchers can be edited.
        AccountingMapper.VoucherRow current = voucher(publicId, "accounting:voucher:edit");
        AccountingMapper.VoucherLock lock = lock(current, request.version(), Set.of("DRAFT", "RETURNED"));
        // The period must equal the first seven characters of the ISO business date, meaning its
        // year and month.
        if (!request.period().equals(request.businessDate().toString().substring(0, 7))) {
            throw validation("会计期间必须与业务日期所在月份一致");
        }
        // add() returns false for a line number already seen, which catches duplicates; zero and
        // negative numbers fail the second test.
        Set<Integer> lineNumbers = new LinkedHashSet<>();
        List<Long> accountIds = new ArrayList<>();
        // Both totals start at scale 2 so that adding amounts of scale two or less keeps the
        // stored totals at two decimals.
        BigDecimal debitTotal = BigDecimal.ZERO.setScale(2);
        BigDecimal creditTotal = BigDecimal.ZERO.setScale(2);
        // Every entry is validated before anything is written, so one bad line rejects the whole
        // request and leaves no partial change.
        for (AccountingContracts.VoucherEntryRequest entry : request.entries()) {
            if (!lineNumbers.add(entry.lineNo()) || entry.lineNo() < 1) {
                throw validation("分录行号必须为唯一正整数");
            }
            // Scale is checked, not value, so 10.5 and 10.50 pass while 10.005 fails.
            if (entry.amount().scale() > 2) {
                throw validation("分录金额最多两位小数");
            }
            AccountingMapper.AccountRow account = mapper.findAccount(requiredId(entry.accountId()));
            if (account == null) {
                throw notFound("会计科目不存在");
            }
            if (!"ACTIVE".equals(account.status())) {
                throw accountNotActive(account.code());
            }
            // Auxiliary JSON is required only for accounts that demand it; it is parsed just to
            // reject bad syntax and the result is discarded.
            if (account.auxiliaryRequired()) {
                if (entry.auxiliaryJson() == null || entry.auxiliaryJson().isBlank()) {
                    throw validation("科目 " + account.code() + " 需要填写辅助核算");
                }
                readJson(entry.auxiliaryJson());
            }
            // accountIds stays index-aligned with request.entries(), and the insert loop below
            // relies on that to match each entry to its account.
            accountIds.add(account.id());
            // Any direction other than "DEBIT" adds to the credit total.
            if ("DEBIT".equals(entry.direction())) {
                debitTotal = debitTotal.add(entry.amount());
            } else {
                creditTotal = creditTotal.add(entry.amount());
            }
        }
        // The before view is taken ahead of the update so that the change record and the audit
        // entry hold the old entries.
        AccountingViews.VoucherDetailView before = detail(current);
        Actor actor = actor();
        // The totals are stored as computed and are not required to balance here; submitVoucher
        // enforces balance.
        if (mapper.updateVoucher(lock.id(), lock.version(), request.period(), request.businessDate(),
                request.summary().trim(), debitTotal, creditTotal, request.changeReason().trim(), actor.userId()) != 1) {
            throw conflict();
        }
        // Entries are replaced wholesale: every old line is deleted and each line is inserted
        // again with a fresh public id.
        mapper.deleteEntries(lock.id());
        for (int index = 0; index < request.entries().size(); index++) {
            AccountingContracts.VoucherEntryRequest entry = request.entries().get(index);
            mapper.insertEntry(ulidGenerator.next(), lock.id(), entry.lineNo(), entry.direction(), accountIds.get(index),
                    entry.amount(), entry.summary().trim(), blankToNull(entry.auxiliaryJson()));
        }
        AccountingViews.VoucherDetailView after = detail(mapper.findVoucherById(lock.id()));
        // The change row stores the reason together with the full before and after views as JSON,
        // in addition to the audit entry.
        mapper.insertChange(ulidGenerator.next(), lock.id(), request.changeReason().trim(), json(before), json(after),
                actor.userId());
        audit(after, "ACCOUNTING_VOUCHER_UPDATE", request.changeReason().trim(), before);
        return after;
    }

    @Transactional
    public AccountingViews.VoucherDetailView submitVoucher(String publicId, Long version) {
        AccountingMapper.VoucherRow current = voucher(publicId, "accounting:voucher:edit");
        AccountingMapper.VoucherLock lock = lock(current, version, Set.of("DRAFT", "RETURNED"));
        // Entries are read from the database, so the checks below see the last saved version and
        // not any unsaved client data.
        List<AccountingMapper.EntryRow> entries = mapper.listEntries(lock.id());
        if (entries.isEmpty()) {
            throw validation("凭证没有分录");
        }
        for (AccountingMapper.EntryRow entry : entries) {
            // An account that was deactivated after the draft was saved blocks submission here.
            if (!"ACTIVE".equals(entry.accountStatus())) {
                throw accountNotActive(entry.accountCode());
            }
            // Only a null value fails here, because updateVoucher stores blank auxiliary JSON as
            // null.
            if (entry.auxiliaryRequired() && entry.auxiliaryJson() == null) {
                throw validation("科目 " + entry.accountCode() + " 需要填写辅助核算");
            }
        }
        // compareTo ignores scale, so 100.0 equals 100.00; with debit 100.00, credit 100.00 and an
        // event of 120.00 the voucher is rejected.
        if (lock.debitTotal().signum() <= 0 || lock.debitTotal().compareTo(lock.creditTotal()) != 0
                || lock.debitTotal().compareTo(current.eventAmount()) != 0) {
            throw validation("借贷金额必须相等、大于 0 且等于事件金额");
        }
        // The row count of the guarded submit is passed on, and afterUpdate turns anything other
        // than one into a conflict.
        return afterUpdate(current, mapper.submitVoucher(lock.id(), lock.version(), actor().userId()),
                "ACCOUNTING_VOUCHER_SUBMIT", null);
    }

    @Transactional
    public AccountingViews.VoucherDetailView approveVoucher(String publicId, Long version) {
        AccountingMapper.VoucherRow current = voucher(publicId, "accounting:voucher:review");
        AccountingMapper.VoucherLock lock = lock(current, version, Set.of("REVIEWING"));
        // Separation of duties: the submitter may not approve. A null submitter lets any reviewer
        // pass.
        requireOtherThan(lock.submittedBy(), "凭证提交人与审核人必须为不同人员");
        return afterUpdate(current, mapper.approveVoucher(lock.id(), lock.version(), actor().userId()),
                "ACCOUNTING_VOUCHER_APPROVE", null);
    }

    @Transactional
    public AccountingViews.VoucherDetailView returnVoucher(String publicId, AccountingContracts.ReturnRequest request) {
        AccountingMapper.VoucherRow current = voucher(publicId, "accounting:voucher:review");
        AccountingMapper.VoucherLock lock = lock(current, request.version(), Set.of("REVIEWING"));
        requireOtherThan(lock.submittedBy(), "凭证提交人与审核人必须为不同人员");
        // The trimmed opinion is stored on the voucher and is also the audit reason.
        return afterUpdate(current, mapper.returnVoucher(lock.id(), lock.version(), request.opinion().trim(),
                actor().userId()), "ACCOUNTING_VOUCHER_RETURN", request.opinion().trim());
    }

    @Transactional
    public AccountingViews.VoucherExportView exportVoucher(String publicId, Long version) {
        AccountingMapper.VoucherRow current = voucher(publicId, "accounting:voucher:export");
        AccountingMapper.VoucherLock lock = lock(current, version, Set.of("APPROVED"));
        // An existing export batch blocks a second export even when the status check passed.
        if (mapper.findExportBatch(lock.id()) != null) {
            throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.DUPLICATE_RESOURCE, "凭证已经导出");
        }
        List<AccountingMapper.EntryRow> entries = mapper.listEntries(lock.id());
        // The leading byte order mark lets spreadsheet programs detect UTF-8, and rows end with
        // CRLF as RFC 4180 CSV expects.
        StringBuilder csv = new StringBuilder("\ufeff凭证编号,会计期间,业务日期,行号,方向,科目编码,科目名称,金额,摘要,辅助核算\r\n");
        for (AccountingMapper.EntryRow entry : entries) {
            // The line number, direction and amount are written unquoted; every text field goes
            // through csv() for quoting and formula escaping.
            csv.append(String.join(",", csv(current.businessNo()), csv(current.period()),
                    csv(current.businessDate().toString()), Integer.toString(entry.lineNo()), entry.direction(),
                    csv(entry.accountCode()), csv(entry.accountName()), money(entry.amount()), csv(entry.summary()),
                    csv(entry.auxiliaryJson()))).append("\r\n");
        }
        // The hash is taken over the exact bytes that are stored, byte order mark included, so it
        // can verify the downloaded file.
        byte[] content = csv.toString().getBytes(StandardCharsets.UTF_8);
        String sha256 = sha256(content);
        // The batch number uses its own ULID, separate from the batch row's public id generated
        // below.
        String batchNo = businessNo("VEX", ulidGenerator.next());
        // The file is stored before the batch row is written, so the batch can refer to the stored
        // file's public id.
        FileView file = fileService.store(current.businessNo() + ".csv", "text/csv", content);
        Actor actor = actor();
        // The batch metadata JSON records the voucher public id and the entry count; a row count
        // other than one is reported as a storage failure.
        if (mapper.insertExportBatch(ulidGenerator.next(), batchNo, lock.id(), current.ruleVersion(),
                json(Map.of("voucherPublicId", publicId, "entryCount", entries.size())), file.publicId(), sha256,
                entries.size(), actor.userId()) != 1) {
            throw new BusinessException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.FILE_STORAGE_ERROR, "导出文件保存失败");
        }
        // Marking the voucher exported is guarded by the locked version and also writes the hash
        // and batch number onto it.
        AccountingViews.VoucherDetailView after = afterUpdate(current,
                mapper.markExported(lock.id(), lock.version(), sha256, batchNo, actor.userId()),
                "ACCOUNTING_VOUCHER_EXPORT", null);
        return new AccountingViews.VoucherExportView(after.voucher(), batchNo, sha256, file.publicId(), entries.size());
    }

    @Transactional(readOnly = true)
    public FileApplicationService.FileDownload downloadExport(String publicId) {
        AccountingMapper.VoucherRow voucher = voucher(publicId, "accounting:voucher:export");
        // A voucher without an export batch has nothing to download, and that is reported as not
        // found.
        AccountingMapper.ExportBatchRow batch = mapper.findExportBatch(voucher.id());
        if (batch == null) {
            throw notFound("凭证尚未导出");
        }
        return fileService.download(batch.filePublicId());
    }

    @Transactional(readOnly = true)
    public FileApplicationService.FileDownload downloadResultEvidence(String voucherPublicId, String filePublicId) {
        AccountingMapper.VoucherRow voucher = voucher(voucherPublicId, "accounting:voucher:view");
        // Only files recorded as result evidence for this voucher are served through this path;
        // any other file id is reported as not found.
        if (mapper.findResultFile(voucher.id(), requiredId(filePublicId)) == null) {
            throw notFound("记账结果附件不存在");
        }
        return fileService.download(filePublicId);
    }

    @Transactional
    public AccountingViews.VoucherDetailView recordResult(String publicId, AccountingContracts.ResultRequest request) {
        AccountingMapper.VoucherRow current = voucher(publicId, "accounting:voucher:record-result");
        // A result can only be recorded on an EXPORTED voucher.
        AccountingMapper.VoucherLock lock = lock(current, request.version(), Set.of("EXPORTED"));
        String externalVoucherNo = request.externalVoucherNo().trim();
        // LocalDate.now() uses the server's default time zone to decide what "today" is.
        if (request.resultAt().isAfter(LocalDate.now())) {
            throw validation("记账日期不能晚于今天");
        }
        // External numbers are unique per company and period across history; the catch below
        // reports a duplicate-key error from the update the same way.
        if (mapper.historicalExternalVoucherNoExists(lock.companyId(), lock.period(), externalVoucherNo) > 0) {
            throw duplicateExternalNo();
        }
        Actor actor = actor();
        // Duplicate file ids are collapsed while their order is kept, so each file is linked at
        // most once.
        for (String fileId : new LinkedHashSet<>(request.evidenceFileIds())) {
            // The lookup takes the actor, the voucher, the company and the project and returns
            // flags describing how the file relates to them.
            AccountingMapper.EvidenceFileRow file = mapper.findEvidenceFile(requiredId(fileId), actor.publicId(),
                    lock.id(), current.companyPublicId(), current.projectPublicId());
            if (file == null) {
                throw notFound("记账结果附件不存在");
            }
            // A file is usable if the actor uploaded it, if it is already attached to the voucher,
            // or if it is linked to the target; it is refused only when all three are false.
            if (!file.uploadedByActor() && !file.attachedToVoucher() && !file.linkedToTarget()) {
                throw new BusinessException(HttpStatus.FORBIDDEN, ErrorCode.DATA_SCOPE_DENIED, "不能使用他人上传的附件");
            }
            // Files must have scan status AVAILABLE; the error message names the file's original
            // name.
            if (!"AVAILABLE".equals(file.scanStatus())) {
                throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.FILE_REJECTED,
                        "附件未通过安全检查: " + file.originalName());
            }
            // Evidence rows are tagged with the current result cycle, so each cycle of a reversed
            // and reopened result keeps its own files.
            mapper.insertResultFile(ulidGenerator.next(), lock.id(), lock.resultCycleNo(), file.id(), actor.userId());
        }
        try {
            return afterUpdate(current, mapper.recordResult(lock.id(), lock.version(), externalVoucherNo,
                    request.resultAt(), blankToNull(request.remark()), actor.userId()),
                    "ACCOUNTING_VOUCHER_RECORD_RESULT", null);
        } catch (DuplicateKeyException exception) {
            throw duplicateExternalNo();
        }
    }

    @Transactional
    public AccountingViews.VoucherDetailView verifyResult(String publicId,
                                                          AccountingContracts.VerifyResultRequest request) {
        AccountingMapper.VoucherRow current = voucher(publicId, "accounting:voucher:verify-result");
        AccountingMapper.VoucherLock lock = lock(current, request.version(), Set.of("RESULT_RECORDED"));
        requireOtherThan(lock.resultRecordedBy(), "记账结果登记人与核验人必须为不同人员");
        // The voucher and its event must each update exactly one row; otherwise the whole command
        // fails as a conflict.
        if (mapper.verifyResult(lock.id(), lock.version(), request.opinion().trim(), actor().userId()) != 1
                || mapper.completeEvent(lock.eventId(), "COMPLETED") != 1) {
            throw conflict();
        }
        // A 1 is passed because the guarded updates were already checked just above.
        return afterUpdate(current, 1, "ACCOUNTING_VOUCHER_VERIFY_RESULT", request.opinion().trim());
    }

    @Transactional
    public AccountingViews.VoucherDetailView reverseResult(String publicId,
                                                           AccountingContracts.ReverseResultRequest request) {
        AccountingMapper.VoucherRow current = voucher(publicId, "accounting:voucher:reverse-result");
        AccountingMapper.VoucherLock lock = lock(current, request.version(), Set.of("COMPLETED"));
        // The snapshot is taken before the reversal so that it keeps the completed result and its
        // evidence.
        String snapshot = resultSnapshot(current);
        // Reversal also moves the completed event back through reopenCompletedEvent, and both
        // updates must hit exactly one row.
        if (mapper.reverseResult(lock.id(), lock.version(), actor().userId()) != 1
                || mapper.reopenCompletedEvent(lock.eventId(), lock.id()) != 1) {
            throw conflict();
        }
        // The action history records the reason, the snapshot and the version change for this
        // reversal.
        insertResultAction(current, lock, "REVERSE", request.reason().trim(), snapshot);
        return afterUpdate(current, 1, "ACCOUNTING_VOUCHER_REVERSE_RESULT", request.reason().trim());
    }

    @Transactional
    public AccountingViews.VoucherDetailView reopenResult(String publicId,
                                                          AccountingContracts.ReopenResultRequest request) {
        AccountingMapper.VoucherRow current = voucher(publicId, "accounting:voucher:reopen-result");
        AccountingMapper.VoucherLock lock = lock(current, request.version(), Set.of("RESULT_REVERSED"));
        // Reopening records a snapshot of the reversed result and, unlike reversal, does not touch
        // the event.
        String snapshot = resultSnapshot(current);
        if (mapper.reopenResult(lock.id(), lock.version(), actor().userId()) != 1) {
            throw conflict();
        }
        insertResultAction(current, lock, "REOPEN", request.reason().trim(), snapshot);
        return afterUpdate(current, 1, "ACCOUNTING_VOUCHER_REOPEN_RESULT", request.reason().trim());
    }

    @Transactional
    public AccountingViews.VoucherDetailView voidVoucher(String publicId, AccountingContracts.VoidRequest request) {
        AccountingMapper.VoucherRow current = voucher(publicId, "accounting:voucher:void");
        AccountingMapper.VoucherLock lock = lock(current, request.version(), Set.of("DRAFT", "RETURNED"));
        // Voiding releases the linked event through releaseVoidedEvent, and both updates must hit
        // exactly one row.
        if (mapper.voidVoucher(lock.id(), lock.version(), request.reason().trim(), actor().userId()) != 1
                || mapper.releaseVoidedEvent(lock.eventId(), lock.id()) != 1) {
            throw conflict();
        }
        return afterUpdate(current, 1, "ACCOUNTING_VOUCHER_VOID", request.reason().trim());
    }

    /** Loads a voucher and checks the permission's data scope with the event amount. */
    private AccountingMapper.VoucherRow voucher(String publicId, String permission) {
        // The permission is checked before the lookup, and the scope only after the row is found,
        // because scope needs the company, project and event amount.
        authorizationService.requirePermission(permission);
        AccountingMapper.VoucherRow voucher = mapper.findVoucher(requiredId(publicId));
        if (voucher == null) {
            throw notFound("凭证不存在");
        }
        authorizationService.requireScope(permission, voucher.companyPublicId(), voucher.projectPublicId(),
                voucher.eventAmount());
        return voucher;
    }

    /**
     * The row is locked first, then the version is compared, then the status is checked, so a
     * stale client gets a version conflict before any state error.
     */
    private AccountingMapper.VoucherLock lock(AccountingMapper.VoucherRow voucher, Long version, Set<String> states) {
        AccountingMapper.VoucherLock lock = mapper.lockVoucher(voucher.id());
        requireVersion(lock.version(), version);
        if (!states.contains(lock.status())) {
            throw transition("当前凭证状态不允许该操作");
        }
        return lock;
    }

    /** Re-reads the voucher after a guarded update (0 rows is a conflict) and audits the change. */
    private AccountingViews.VoucherDetailView afterUpdate(AccountingMapper.VoucherRow before, int updated,
                                                         String action, String reason) {
        // Guarded updates return 0 when the version or state no longer matched, and that is
        // surfaced as the same conflict as a version mismatch.
        if (updated != 1) {
            throw conflict();
        }
        AccountingViews.VoucherDetailView after = detail(mapper.findVoucherById(before.id()));
        // The before view is built from the row the command loaded before it locked the voucher.
        audit(after, action, reason, detail(before));
        return after;
    }

    /**
     * The company and project ids may be null, and they are passed as null scope to the audit
     * service.
     */
    private void audit(AccountingViews.VoucherDetailView after, String action, String reason, Object before) {
        AccountingViews.VoucherView voucher = after.voucher();
        auditService.recordScoped(voucher.company() == null ? null : voucher.company().publicId(),
                voucher.project() == null ? null : voucher.project().publicId(), action, "ACCOUNTING_VOUCHER",
                voucher.publicId(), "SUCCESS", reason, before, after);
    }

    /**
     * The sequence number comes from the mapper per voucher, and the versions are recorded as the
     * locked version and the locked version plus one.
     */
    private void insertResultAction(AccountingMapper.VoucherRow current, AccountingMapper.VoucherLock lock,
                                    String actionType, String reason, String snapshot) {
        mapper.insertResultAction(ulidGenerator.next(), lock.id(), lock.companyId(), lock.period(),
                mapper.nextResultActionSequence(lock.id()), lock.resultCycleNo(), actionType, reason,
                current.externalVoucherNo(), snapshot, actor().userId(), lock.version(), lock.version() + 1);
    }

    /** The recorded result as it stood, in the keys VoucherResultActionView reads back. */
    private String resultSnapshot(AccountingMapper.VoucherRow voucher) {
        // LinkedHashMap keeps the keys in insertion order in the JSON that is written.
        Map<String, Object> snapshot = new LinkedHashMap<>();
        snapshot.put("externalVoucherNo", voucher.externalVoucherNo());
        snapshot.put("resultAt", voucher.resultAt());
        snapshot.put("resultRecordedByName", voucher.resultRecordedByName());
        snapshot.put("resultRecordedAt", voucher.resultRecordedAt());
        snapshot.put("resultRecordRemark", voucher.resultRecordRemark());
        snapshot.put("resultVerifiedByName", voucher.resultVerifiedByName());
        snapshot.put("resultVerifiedAt", voucher.resultVerifiedAt());
        snapshot.put("resultVerifyOpinion", voucher.resultVerifyOpinion());
        snapshot.put("evidenceFiles", evidenceFiles(voucher.id()));
        return json(snapshot);
    }

    /**
     * Assembles entries, the result action history, the evidence files and the event; the evidence
     * list is loaded once and shared with voucherView.
     */
    private AccountingViews.VoucherDetailView detail(AccountingMapper.VoucherRow voucher) {
        List<AccountingViews.VoucherEntryView> entries = mapper.listEntries(voucher.id()).stream()
                .map(entry -> new AccountingViews.VoucherEntryView(entry.publicId(), entry.lineNo(), entry.direction(),
                        new AccountingViews.ReferenceView(entry.accountPublicId(), entry.accountCode(), entry.accountName()),
                        money(entry.amount()), entry.summary(), entry.auxiliaryJson()))
                .toList();
        // Each history row is rebuilt from its stored snapshot JSON by resultActionView.
        List<AccountingViews.VoucherResultActionView> actions = mapper.listResultActions(voucher.id()).stream()
                .map(this::resultActionView).toList();
        List<AccountingViews.ResultEvidenceFileView> files = evidenceFiles(voucher.id());
        return new AccountingViews.VoucherDetailView(voucherView(voucher, files),
                eventView(mapper.findEventById(voucher.eventId())), entries, files, actions);
    }

    private List<AccountingViews.ResultEvidenceFileView> evidenceFiles(long voucherId) {
        return mapper.listResultFiles(voucherId).stream().map(file -> new AccountingViews.ResultEvidenceFileView(
                file.publicId(), file.originalName(), file.mediaType(), file.sizeBytes(), file.sha256(),
                file.scanStatus())).toList();
    }

    private AccountingViews.VoucherResultActionView resultActionView(AccountingMapper.ResultActionRow row) {
        // A null snapshot is read as "{}", so every field in the view comes out null and the file
        // list comes out empty.
        JsonNode snapshot = readJson(row.resultSnapshotJson());
        List<AccountingViews.ResultEvidenceFileView> files = new ArrayList<>();
        // Each stored evidence object is converted back into the same view type that evidenceFiles
        // produced when the snapshot was taken.
        snapshot.path("evidenceFiles").forEach(file -> files.add(objectMapper.convertValue(file,
                AccountingViews.ResultEvidenceFileView.class)));
        // get() returns null for a missing key, and Jackson converts null to null, so absent dates
        // stay null and are not rejected.
        return new AccountingViews.VoucherResultActionView(row.publicId(), row.sequenceNo(), row.resultCycleNo(),
                row.actionType(), row.reason(), snapshot.path("externalVoucherNo").asText(null),
                objectMapper.convertValue(snapshot.get("resultAt"), LocalDate.class),
                snapshot.path("resultRecordedByName").asText(null),
                objectMapper.convertValue(snapshot.get("resultRecordedAt"), LocalDateTime.class),
                snapshot.path("resultRecordRemark").asText(null), snapshot.path("resultVerifiedByName").asText(null),
                objectMapper.convertValue(snapshot.get("resultVerifiedAt"), LocalDateTime.class),
                snapshot.path("resultVerifyOpinion").asText(null), files, row.operatedByName(), row.operatedAt(),
                row.versionBefore(), row.versionAfter());
    }

    private AccountingViews.AccountingEventView eventView(AccountingMapper.EventRow event) {
        // GENERATE_DRAFT is offered only under the same conditions generateDraft enforces:
        // PENDING, no voucher, and scope for this amount.
        List<String> actions = "PENDING".equals(event.status()) && event.voucherId() == null
                && authorizationService.hasScope("accounting:event:generate", event.companyPublicId(),
                        event.projectPublicId(), event.amount())
                ? List.of("GENERATE_DRAFT") : List.of();
        return new AccountingViews.AccountingEventView(event.publicId(), event.businessNo(), event.eventType(),
                event.sourceType(), event.sourcePublicId(), event.sourceBusinessNo(), event.sourceVersion(),
                event.eventSequence(), event.sourceEventKey(),
                reference(event.companyPublicId(), event.companyCode(), event.companyName()),
                reference(event.projectPublicId(), event.projectCode(), event.projectName()),
                reference(event.counterpartyPublicId(), event.counterpartyCode(), event.counterpartyName()),
                event.businessDate(), event.period(), money(event.amount()), event.currency(), event.status(),
                event.voucherPublicId(), event.voucherStatus(), event.version(), event.createdAt(), actions);
    }

    /**
     * This overload loads the evidence files itself and is used for list rows that have no
     * preloaded file list.
     */
    private AccountingViews.VoucherView voucherView(AccountingMapper.VoucherRow voucher) {
        return voucherView(voucher, evidenceFiles(voucher.id()));
    }

    private AccountingViews.VoucherView voucherView(AccountingMapper.VoucherRow voucher,
                                                    List<AccountingViews.ResultEvidenceFileView> files) {
        // Balanced means debit equals credit and both equal the event amount; for example, 100.00,
        // 100.00 and an event of 120.00 gives UNBALANCED.
        boolean balanced = voucher.debitTotal().compareTo(voucher.creditTotal()) == 0
                && voucher.debitTotal().compareTo(voucher.eventAmount()) == 0;
        return new AccountingViews.VoucherView(voucher.publicId(), voucher.businessNo(), voucher.eventPublicId(),
                voucher.eventBusinessNo(),
                reference(voucher.companyPublicId(), voucher.companyCode(), voucher.companyName()),
                reference(voucher.projectPublicId(), voucher.projectCode(), voucher.projectName()),
                voucher.period(), voucher.businessDate(), voucher.summary(), money(voucher.debitTotal()),
                money(voucher.creditTotal()), balanced ? "BALANCED" : "UNBALANCED", voucher.status(),
                voucher.submittedByName(), voucher.reviewedByName(), voucher.exportedAt(), voucher.exportBatchNo(),
                voucher.exportSha256(), voucher.exportFileId(), voucher.ruleVersion(), voucher.externalVoucherNo(),
                voucher.resultAt(), voucher.resultCycleNo(),
                files.stream().map(AccountingViews.ResultEvidenceFileView::publicId).toList(),
                voucher.resultRecordedByName(), voucher.resultRecordedAt(), voucher.resultRecordRemark(),
                voucher.resultVerifiedByName(), voucher.resultVerifiedAt(), voucher.resultVerifyOpinion(),
                voucher.voidReason(), voucher.version(), voucher.createdAt(), voucher.updatedAt(),
                allowedActions(voucher));
    }

    /**
     * Lists the actions the current viewer may take in the voucher's state, using the same
     * permissions and separation-of-duty rules the commands enforce.
     */
    private List<String> allowedActions(AccountingMapper.VoucherRow voucher) {
        List<String> actions = new ArrayList<>();
        long actorId = identityContext.requirePrincipal().userId();
        switch (voucher.status()) {
            case "DRAFT", "RETURNED" -> {
                addIfScoped(actions, voucher, "accounting:voucher:edit", "EDIT", "SUBMIT");
                addIfScoped(actions, voucher, "accounting:voucher:void", "VOID");
            }
            case "REVIEWING" -> {
                // Unboxing compares the ids as numbers; the submitter is offered no review
                // actions, matching requireOtherThan in approve and return.
                if (voucher.submittedBy() == null || voucher.submittedBy() != actorId) {
                    addIfScoped(actions, voucher, "accounting:voucher:review", "APPROVE", "RETURN");
                }
            }
            case "APPROVED" -> addIfScoped(actions, voucher, "accounting:voucher:export", "EXPORT");
            case "EXPORTED" -> {
                addIfScoped(actions, voucher, "accounting:voucher:export", "DOWNLOAD_EXPORT");
                addIfScoped(actions, voucher, "accounting:voucher:record-result", "RECORD_RESULT");
            }
            case "RESULT_RECORDED" -> {
                // The person who recorded the result is not offered verification, matching the
                // check in verifyResult.
                if (voucher.resultRecordedBy() == null || voucher.resultRecordedBy() != actorId) {
                    addIfScoped(actions, voucher, "accounting:voucher:verify-result", "VERIFY_RESULT");
                }
            }
            case "COMPLETED" -> addIfScoped(actions, voucher, "accounting:voucher:reverse-result", "REVERSE_RESULT");
            case "RESULT_REVERSED" -> addIfScoped(actions, voucher, "accounting:voucher:reopen-result", "REOPEN_RESULT");
            // Any other status, VOID included, offers no actions.
            default -> {
            }
        }
        return actions;
    }

    /**
     * All of the names are added or none are, depending on a single scope check against the event
     * amount.
     */
    private void addIfScoped(List<String> actions, AccountingMapper.VoucherRow voucher, String permission,
                             String... names) {
        if (authorizationService.hasScope(permission, voucher.companyPublicId(), voucher.projectPublicId(),
                voucher.eventAmount())) {
            actions.addAll(List.of(names));
        }
    }

    /**
     * A null code from the rule JSON, or an account that is not active, both raise
     * accountNotActive.
     */
    private long ruleAccount(String code) {
        Long id = code == null ? null : mapper.activeAccountId(code);
        if (id == null) {
            throw accountNotActive(code);
        }
        return id;
    }

    private void requireOtherThan(Long userId, String message) {
        // The Long is unboxed, so ids are compared by value; a null user id never blocks.
        if (userId != null && userId == actor().userId()) {
            throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.SOD_VIOLATION, message);
        }
    }

    /**
     * A null public id means the reference is absent, and the code and name are then dropped.
     */
    private static AccountingViews.ReferenceView reference(String publicId, String code, String name) {
        return publicId == null ? null : new AccountingViews.ReferenceView(publicId, code, name);
    }

    /**
     * Blank means no period filter; otherwise the trimmed value must match yyyy-MM.
     */
    private String period(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        if (!PERIOD.matcher(value.trim()).matches()) {
            throw validation("会计期间格式必须为 yyyy-MM");
        }
        return value.trim();
    }

    /**
     * Blank means no type filter; for example, " receipt " becomes "RECEIPT".
     */
    private String eventType(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        if (!EVENT_TYPES.contains(normalized)) {
            throw validation("事件类型无效");
        }
        return normalized;
    }

    /**
     * The limit applies to the trimmed value, so surrounding spaces do not count toward the 100
     * characters.
     */
    private String keyword(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        if (value.trim().length() > 100) {
            throw validation("查询关键字过长");
        }
        return value.trim();
    }

    /**
     * Sort is required: null or blank splits to a single part and is rejected. "amount,desc"
     * becomes "event.amount DESC", while "amount," fails because split with -1 keeps the empty
     * direction.
     */
    private static String orderBy(String sort, Map<String, String> columns) {
        String[] parts = (sort == null ? "" : sort.trim()).split(",", -1);
        if (parts.length != 2 || !columns.containsKey(parts[0])
                || !Set.of("ASC", "DESC").contains(parts[1].toUpperCase(Locale.ROOT))) {
            throw new BusinessException(HttpStatus.BAD_REQUEST, ErrorCode.SORT_FIELD_NOT_ALLOWED, "排序字段不在允许范围内");
        }
        return columns.get(parts[0]) + " " + parts[1].toUpperCase(Locale.ROOT);
    }

    /**
     * Blank means no filter; any other value must be a valid public id.
     */
    private String optionalId(String value) {
        return value == null || value.isBlank() ? null : requiredId(value);
    }

    /**
     * The id is not trimmed, so surrounding spaces make it invalid.
     */
    private String requiredId(String value) {
        if (value == null || !PUBLIC_ID.matcher(value).matches()) {
            throw validation("业务标识格式无效");
        }
        return value;
    }

    /**
     * A missing expected version counts as a conflict, so clients must always send the version
     * they read.
     */
    private static void requireVersion(long actual, Long expected) {
        if (expected == null || actual != expected) {
            throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.VERSION_CONFLICT, "数据已被更新，请刷新后重试");
        }
    }

    /**
     * Fails through identityContext if there is no principal or active role.
     */
    private Actor actor() {
        FinancePrincipal principal = identityContext.requirePrincipal();
        return new Actor(principal.userId(), principal.publicId(), identityContext.requireActiveRole());
    }

    /**
     * Pages start at 1, and only sizes 20, 50 and 100 are accepted.
     */
    private static Page page(int page, int size) {
        if (page < 1 || !Set.of(20, 50, 100).contains(size)) {
            throw validation("分页参数无效");
        }
        return new Page(page, size);
    }

    /**
     * For example, prefix "VEX" and id X give "VEX-X".
     */
    private static String businessNo(String prefix, String publicId) {
        return prefix + "-" + publicId;
    }

    /**
     * setScale(2) without rounding: 5 becomes "5.00", but a value with non-zero digits past two
     * decimals would throw ArithmeticException.
     */
    private static String money(BigDecimal value) {
        return value == null ? null : value.setScale(2).toPlainString();
    }

    /** Quoted CSV cell; a leading =, +, - or @ is escaped so spreadsheets do not run it as a formula. */
    private static String csv(String value) {
        if (value == null) {
            return "";
        }
        String safe = !value.isEmpty() && "=+-@".indexOf(value.charAt(0)) >= 0 ? "'" + value : value;
        return "\"" + safe.replace("\"", "\"\"") + "\"";
    }

    /**
     * Trims non-blank values, so optional text is stored either trimmed or as null.
     */
    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * Null is read as an empty object; any parse error becomes a validation error.
     */
    private JsonNode readJson(String value) {
        try {
            return objectMapper.readTree(value == null ? "{}" : value);
        } catch (JsonProcessingException exception) {
            throw validation("JSON 格式无效");
        }
    }

    /**
     * Serialization failures are internal errors and do not count as client validation errors.
     */
    private String json(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException exception) {
            throw new IllegalStateException("凭证数据无法序列化", exception);
        }
    }

    /**
     * Lowercase hexadecimal digest, 64 characters long.
     */
    private static String sha256(byte[] content) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * The small factories below keep each error status and code the same at every place that
     * throws it.
     */
    private static BusinessException validation(String message) {
        return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED, message);
    }

    private static BusinessException notFound(String message) {
        return new BusinessException(HttpStatus.NOT_FOUND, ErrorCode.RESOURCE_NOT_FOUND, message);
    }

    private static BusinessException conflict() {
        // Shares its code and message with requireVersion, so clients cannot tell a stale version
        // from a lost guarded update.
        return new BusinessException(HttpStatus.CONFLICT, ErrorCode.VERSION_CONFLICT, "数据已被更新，请刷新后重试");
    }

    private static BusinessException transition(String message) {
        return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.INVALID_STATE_TRANSITION, message);
    }

    private static BusinessException accountNotActive(String code) {
        return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.ACCOUNT_NOT_ACTIVE,
                "会计科目不存在或未启用: " + code);
    }

    private static BusinessException duplicateExternalNo() {
        return new BusinessException(HttpStatus.CONFLICT, ErrorCode.DUPLICATE_RESOURCE, "同一公司同一期间的外部凭证号已存在");
    }

    /**
     * The acting user's internal id, public id and active role code.
     */
    private record Actor(long userId, String publicId, String roleCode) {
    }

    private record Page(int page, int size) {
        int offset() {
            // For example, page 3 at size 50 gives offset 100; the long product is capped at
            // Integer.MAX_VALUE, so toIntExact never overflows.
            return Math.toIntExact(Math.min((long) (page - 1) * size, Integer.MAX_VALUE));
        }
    }
}
