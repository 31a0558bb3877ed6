/*
 * Keeps a fund ledger for each project and currency, on top of a fund control row that holds
 * running totals. ledger checks and normalizes its filter, sort and paging input, and checks that
 * the caller may view the project. It then returns the control totals with one page of entries and
 * paging metadata. append must run inside the caller's transaction. It locks the control row and
 * treats a repeated source event key as a no-op if the content matches, or as a conflict if not;
 * otherwise it inserts an entry with the deltas and the control totals, then writes an audit
 * record with before and after snapshots.
 */
package com.dorlefen.finance.fund.application;

import com.dorlefen.finance.fund.api.FundLedgerViews;
import com.dorlefen.finance.fund.infrastructure.FundLedgerMapper;
import com.dorlefen.finance.fund.infrastructure.FundLedgerMapper.ExistingEntry;
import com.dorlefen.finance.fund.infrastructure.FundLedgerMapper.FundControlRow;
import com.dorlefen.finance.fund.infrastructure.FundLedgerMapper.FundLedgerRow;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.api.PageResult;
import com.dorlefen.finance.shared.audit.AuditService;
import com.dorlefen.finance.shared.id.UlidGenerator;
import com.dorlefen.finance.shared.security.AuthorizationService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FundLedgerApplicationService {

    /**
     * Accepts exactly 26 characters from digits and uppercase letters other than I, L, O and U,
     * the ULID alphabet. ledger checks the project id against this before any database call.
     */
    private static final Pattern PUBLIC_ID = Pattern.compile("[0-9A-HJKMNP-TV-Z]{26}");
    /**
     * Used in two places: as the allowed filter values in ledger, after upper-casing, and as the
     * exact values a command's entryType must match in validateCommand, where no case folding is
     * done.
     */
    private static final Set<String> ENTRY_TYPES = Set.of(
        "OPENING_BALANCE",
        "RECEIPT_CONFIRMED",
        "RECEIPT_ALLOCATED_TO_PROJECT",
        "RECEIPT_VOIDED",
        "PAYMENT_FUNDS_RESERVED",
        "PAYMENT_PAID",
        "PAYMENT_FUNDS_RELEASED_FAILURE",
        "PAYMENT_FUNDS_RELEASED_REFUND",
        "PAYMENT_REFUNDED"
    );
    /**
     * Only these names and asc/desc reach the mapper's listEntries; anything else is rejected
     * before the query.
     */
    private static final Set<String> SORT_FIELDS = Set.of("occurredAt", "eventAmount", "entryType", "sourceBusinessNo");
    /**
     * Scale 2, so a null amount that money maps to ZERO prints as "0.00" and compares equal to any
     * stored 0.00.
     */
    private static final BigDecimal ZERO = BigDecimal.ZERO.setScale(2);

    private final FundLedgerMapper mapper;
    private final AuthorizationService authorizationService;
    private final UlidGenerator ulidGenerator;
    private final AuditService auditService;

    public FundLedgerApplicationService(
        FundLedgerMapper mapper,
        AuthorizationService authorizationService,
        UlidGenerator ulidGenerator,
        AuditService auditService
    ) {
        this.mapper = mapper;
        this.authorizationService = authorizationService;
        this.ulidGenerator = ulidGenerator;
        this.auditService = auditService;
    }

    /**
     * Runs the whole check in a read-only transaction. Inputs are normalized before any lookup: a
     * blank currency becomes CNY, a blank entry type means no type filter, and a blank sort
     * becomes occurredAt desc.
     */
    @Transactional(readOnly = true)
    public FundLedgerViews.FundLedgerPageView ledger(
        String projectPublicId,
        String currency,
        String entryType,
        LocalDate dateFrom,
        LocalDate dateTo,
        int page,
        int size,
        String sortBy,
        String sortDirection
    ) {
        if (projectPublicId == null || !PUBLIC_ID.matcher(projectPublicId).matches()) {
            throw validation("请选择有效项目");
        }
        // Upper-cases a given currency, so "usd " becomes "USD" and passes the three-letter check.
        String safeCurrency = currency == null || currency.isBlank() ? "CNY" : currency.trim().toUpperCase(Locale.ROOT);
        if (!safeCurrency.matches("[A-Z]{3}")) throw validation("资金币种无效");
        String safeEntryType = entryType == null || entryType.isBlank() ? null : entryType.trim().toUpperCase(Locale.ROOT);
        if (safeEntryType != null && !ENTRY_TYPES.contains(safeEntryType)) throw validation("资金流水类型无效");
        if (dateFrom != null && dateTo != null && dateTo.isBefore(dateFrom)) throw validation("资金流水日期范围无效");
        String safeSortBy = sortBy == null || sortBy.isBlank() ? "occurredAt" : sortBy.trim();
        String safeSortDirection = sortDirection == null || sortDirection.isBlank()
            ? "desc"
            : sortDirection.trim().toLowerCase(Locale.ROOT);
        if (!SORT_FIELDS.contains(safeSortBy) || !Set.of("asc", "desc").contains(safeSortDirection)) {
            throw validation("资金流水排序无效");
        }
        // Clamps instead of rejecting: page 0 becomes 1, size 0 becomes 1 and size 500 becomes
        // 100.
        int safePage = Math.max(1, page);
        int safeSize = Math.max(1, Math.min(size, 100));

        var project = mapper.findProject(projectPublicId);
        if (project == null) throw notFound("项目不存在或已失效");
        // The scope check needs the company and project ids from the loaded row, so it runs after
        // the project lookup. This means an unknown project gives not-found before any permission
        // check.
        authorizationService.requireScope("payment:request:view", project.companyPublicId(), project.publicId());
        FundControlRow control = mapper.findControl(project.id(), safeCurrency);
        // A project with no control row for the currency is reported as not found, not as an empty
        // ledger.
        if (control == null) throw notFound("项目尚无该币种的资金控制记录");

        LocalDateTime from = dateFrom == null ? null : dateFrom.atStartOfDay();
        // Makes the upper bound exclusive: a dateTo of day D becomes midnight at the start of D+1,
        // so entries at any time on D are included.
        LocalDateTime toExclusive = dateTo == null ? null : dateTo.plusDays(1).atStartOfDay();
        // Does the multiply in long to avoid int overflow, then caps it at Integer.MAX_VALUE. For
        // example, page 3 with size 20 gives offset 40.
        int offset = Math.toIntExact(Math.min((long) (safePage - 1) * safeSize, Integer.MAX_VALUE));
        List<FundLedgerViews.FundLedgerEntryView> items = mapper.listEntries(
            project.id(),
            safeCurrency,
            safeEntryType,
            from,
            toExclusive,
            safeSize,
            offset,
            safeSortBy,
            safeSortDirection
        ).stream().map(this::entryView).toList();
        // The total is counted with the same filters but with no paging, so the page metadata
        // reflects all matching rows.
        long total = mapper.countEntries(project.id(), safeCurrency, safeEntryType, from, toExclusive);
        PageResult<FundLedgerViews.FundLedgerEntryView> result = new PageResult<>(items, total, safePage, safeSize);
        // PageResult is built only for its meta; the items list is passed on directly next to the
        // control totals.
        return new FundLedgerViews.FundLedgerPageView(controlView(control), items, result.meta());
    }

    /**
     * MANDATORY makes Spring throw if no transaction is already active. The row lock and the
     * insert therefore commit or roll back together with the caller's own changes.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public void append(FundLedgerCommand command) {
        validateCommand(command);
        BigDecimal confirmedReceiptDelta = money(command.confirmedReceiptDelta());
        BigDecimal confirmedDeductionDelta = money(command.confirmedDeductionDelta());
        BigDecimal approvedAdjustmentDelta = money(command.approvedAdjustmentDelta());
        BigDecimal frozenAmountDelta = money(command.frozenAmountDelta());
        BigDecimal approvedUnpaidDelta = money(command.approvedUnpaidDelta());
        BigDecimal paidAmountDelta = money(command.paidAmountDelta());
        // The available balance moves with receipts and adjustments and against deductions,
        // frozen, approved-unpaid and paid amounts. For example, a receipt delta of 100.00 with a
        // frozen delta of 30.00 gives 70.00. This must stay the same formula as
        // availableDelta(command), which sameEntry compares against.
        BigDecimal availableDelta = confirmedReceiptDelta.subtract(confirmedDeductionDelta)
            .add(approvedAdjustmentDelta)
            .subtract(frozenAmountDelta)
            .subtract(approvedUnpaidDelta)
            .subtract(paidAmountDelta);

        // Locks the control row before checking for duplicates, so concurrent appends for the same
        // project and currency run one after another.
        FundControlRow control = mapper.lockControl(command.projectId(), command.currency());
        if (control == null) throw new IllegalStateException("Fund control row was not found");
        // Makes the command idempotent by source event key. A replay with identical content
        // returns without inserting or auditing, while the same key with different content is a
        // conflict.
        ExistingEntry existing = mapper.lockBySourceEventKey(command.sourceEventKey());
        if (existing != null) {
            if (sameEntry(existing, command)) return;
            throw duplicateSource();
        }

        String ledgerPublicId = ulidGenerator.next();
        // The locked row is treated as already holding this event's deltas. The before snapshot is
        // therefore rebuilt by subtracting the deltas, and the row's own values are stored as the
        // entry's after-totals.
        Map<String, Object> beforeSnapshot = controlSnapshot(
            control,
            confirmedReceiptDelta,
            confirmedDeductionDelta,
            approvedAdjustmentDelta,
            frozenAmountDelta,
            approvedUnpaidDelta,
            paidAmountDelta,
            availableDelta,
            true
        );
        try {
            int inserted = mapper.insertEntry(
                ledgerPublicId,
                command.projectId(),
                command.currency(),
                command.sourceEventKey(),
                command.entryType(),
                command.sourceType(),
                command.sourcePublicId(),
                command.sourceBusinessNo(),
                command.description(),
                money(command.eventAmount()),
                availableDelta,
                confirmedReceiptDelta,
                confirmedDeductionDelta,
                approvedAdjustmentDelta,
                frozenAmountDelta,
                approvedUnpaidDelta,
                paidAmountDelta,
                control.confirmedReceipt(),
                control.confirmedDeduction(),
                control.approvedAdjustment(),
                control.frozenAmount(),
                control.approvedUnpaid(),
                control.paidAmount(),
                control.availableBalance(),
                control.version(),
                command.actorId()
            );
            if (inserted != 1) throw new IllegalStateException("Fund ledger entry was not created");
        } catch (DuplicateKeyException exception) {
            ExistingEntry concurrent = mapper.lockBySourceEventKey(command.sourceEventKey());
            if (concurrent != null && sameEntry(concurrent, command)) return;
            throw duplicateSource();
        }
        Map<String, Object> afterSnapshot = controlSnapshot(
            control,
            confirmedReceiptDelta,
            confirmedDeductionDelta,
            approvedAdjustmentDelta,
            frozenAmountDelta,
            approvedUnpaidDelta,
            paidAmountDelta,
            availableDelta,
            false
        );
        // Adds the entry's identity and amounts to the after snapshot only; the before snapshot
        // holds just the control totals.
        afterSnapshot.put("ledgerPublicId", ledgerPublicId);
        afterSnapshot.put("entryType", command.entryType());
        afterSnapshot.put("sourceEventKey", command.sourceEventKey());
        afterSnapshot.put("sourceType", command.sourceType());
        afterSnapshot.put("sourcePublicId", command.sourcePublicId());
        afterSnapshot.put("sourceBusinessNo", command.sourceBusinessNo());
        afterSnapshot.put("eventAmount", money(command.eventAmount()));
        afterSnapshot.put("deltaAmount", availableDelta);
        // The audit record is written only after a successful insert, so idempotent replays leave
        // no audit trail.
        auditService.recordScoped(
            control.companyPublicId(),
            control.projectPublicId(),
            "FUND_LEDGER_APPEND",
            "FUND_CONTROL",
            control.projectPublicId(),
            "SUCCESS",
            command.description(),
            beforeSnapshot,
            afterSnapshot
        );
    }

    /**
     * Builds an ordered map of the control totals for auditing. With before set, each total is
     * reduced by its delta and the version by one, never below 0. For example, an available
     * balance of 170.00 with a delta of 70.00 gives 100.00 before, and version 5 gives 4.
     */
    private Map<String, Object> controlSnapshot(
        FundControlRow control,
        BigDecimal confirmedReceiptDelta,
        BigDecimal confirmedDeductionDelta,
        BigDecimal approvedAdjustmentDelta,
        BigDecimal frozenAmountDelta,
        BigDecimal approvedUnpaidDelta,
        BigDecimal paidAmountDelta,
        BigDecimal availableDelta,
        boolean before
    ) {
        BigDecimal confirmedReceipt = control.confirmedReceipt();
        BigDecimal confirmedDeduction = control.confirmedDeduction();
        BigDecimal approvedAdjustment = control.approvedAdjustment();
        BigDecimal frozenAmount = control.frozenAmount();
        BigDecimal approvedUnpaid = control.approvedUnpaid();
        BigDecimal paidAmount = control.paidAmount();
        BigDecimal availableBalance = control.availableBalance();
        long version = control.version();
        if (before) {
            confirmedReceipt = confirmedReceipt.subtract(confirmedReceiptDelta);
            confirmedDeduction = confirmedDeduction.subtract(confirmedDeductionDelta);
            approvedAdjustment = approvedAdjustment.subtract(approvedAdjustmentDelta);
            frozenAmount = frozenAmount.subtract(frozenAmountDelta);
            approvedUnpaid = approvedUnpaid.subtract(approvedUnpaidDelta);
            paidAmount = paidAmount.subtract(paidAmountDelta);
            availableBalance = availableBalance.subtract(availableDelta);
            version = Math.max(0, version - 1);
        }
        Map<String, Object> snapshot = new LinkedHashMap<>();
        snapshot.put("companyPublicId", control.companyPublicId());
        snapshot.put("projectPublicId", control.projectPublicId());
        snapshot.put("projectCode", control.projectCode());
        snapshot.put("currency", control.currency());
        snapshot.put("confirmedReceipt", money(confirmedReceipt));
        snapshot.put("confirmedDeduction", money(confirmedDeduction));
        snapshot.put("approvedAdjustment", money(approvedAdjustment));
        snapshot.put("frozenAmount", money(frozenAmount));
        snapshot.put("approvedUnpaid", money(approvedUnpaid));
        snapshot.put("paidAmount", money(paidAmount));
        snapshot.put("availableBalance", money(availableBalance));
        snapshot.put("version", version);
        return snapshot;
    }

    /**
     * Turns each amount into a plain string with two decimals, so a stored 1E+3 is shown as
     * "1000.00" and not in exponent form.
     */
    private FundLedgerViews.FundControlView controlView(FundControlRow row) {
        return new FundLedgerViews.FundControlView(
            row.projectPublicId(),
            row.projectCode(),
            row.projectName(),
            row.currency(),
            text(row.confirmedReceipt()),
            text(row.confirmedDeduction()),
            text(row.approvedAdjustment()),
            text(row.frozenAmount()),
            text(row.approvedUnpaid()),
            text(row.paidAmount()),
            text(row.availableBalance()),
            row.version()
        );
    }

    /**
     * Maps a stored entry row to its view, with every amount given as a two-decimal plain string
     * through text.
     */
    private FundLedgerViews.FundLedgerEntryView entryView(FundLedgerRow row) {
        return new FundLedgerViews.FundLedgerEntryView(
            row.publicId(),
            row.entryType(),
            row.sourceType(),
            row.sourcePublicId(),
            row.sourceBusinessNo(),
            row.description(),
            row.currency(),
            text(row.eventAmount()),
            text(row.deltaAmount()),
            text(row.confirmedReceiptDelta()),
            text(row.confirmedDeductionDelta()),
            text(row.approvedAdjustmentDelta()),
            text(row.frozenAmountDelta()),
            text(row.approvedUnpaidDelta()),
            text(row.paidAmountDelta()),
            text(row.confirmedReceiptAfter()),
            text(row.confirmedDeductionAfter()),
            text(row.approvedAdjustmentAfter()),
            text(row.frozenAmountAfter()),
            text(row.approvedUnpaidAfter()),
            text(row.paidAmountAfter()),
            text(row.balanceAfter()),
            row.controlVersionAfter(),
            row.createdByName(),
            row.occurredAt()
        );
    }

    /**
     * Rejects the whole command with one validation error on the first failing check. Lengths are
     * capped at 160 for the event key, 32 for the source type, 26 for the source public id, 80 for
     * the business number and 500 for the description. Currency must already be three uppercase
     * letters. Any amount may be null, and money then treats it as 0.00, but one with more than
     * two significant decimals, such as 1.005, is rejected. Deltas may be negative, but
     * eventAmount may not.
     */
    private void validateCommand(FundLedgerCommand command) {
        if (command == null
            || command.projectId() <= 0
            || command.actorId() <= 0
            || command.currency() == null
            || !command.currency().matches("[A-Z]{3}")
            || command.sourceEventKey() == null
            || command.sourceEventKey().isBlank()
            || command.sourceEventKey().length() > 160
            || command.entryType() == null
            || !ENTRY_TYPES.contains(command.entryType())
            || command.sourceType() == null
            || command.sourceType().isBlank()
            || command.sourceType().length() > 32
            || (command.sourcePublicId() != null && command.sourcePublicId().length() > 26)
            || (command.sourceBusinessNo() != null && command.sourceBusinessNo().length() > 80)
            || command.description() == null
            || command.description().isBlank()
            || command.description().length() > 500
            || (command.eventAmount() != null && invalidScale(command.eventAmount()))
            || invalidScale(command.confirmedReceiptDelta())
            || invalidScale(command.confirmedDeductionDelta())
            || invalidScale(command.approvedAdjustmentDelta())
            || invalidScale(command.frozenAmountDelta())
            || invalidScale(command.approvedUnpaidDelta())
            || invalidScale(command.paidAmountDelta())
            || (command.eventAmount() != null && command.eventAmount().signum() < 0)
        ) {
            throw validation("资金流水命令无效");
        }
    }

    /**
     * Compares every stored field of an existing entry with the command. Amounts are compared with
     * compareTo after money, so a null command amount matches a stored 0.00, and 5.0 matches 5.00.
     * The stored delta amount is checked against the available delta recomputed from the command.
     */
    private boolean sameEntry(ExistingEntry existing, FundLedgerCommand command) {
        return existing.projectId() == command.projectId()
            && existing.currency().equals(command.currency())
            && existing.entryType().equals(command.entryType())
            && existing.sourceType().equals(command.sourceType())
            && Objects.equals(existing.sourcePublicId(), command.sourcePublicId())
            && Objects.equals(existing.sourceBusinessNo(), command.sourceBusinessNo())
            && existing.description().equals(command.description())
            && money(existing.eventAmount()).compareTo(money(command.eventAmount())) == 0
            && money(existing.deltaAmount()).compareTo(availableDelta(command)) == 0
            && money(existing.confirmedReceiptDelta()).compareTo(money(command.confirmedReceiptDelta())) == 0
            && money(existing.confirmedDeductionDelta()).compareTo(money(command.confirmedDeductionDelta())) == 0
            && money(existing.approvedAdjustmentDelta()).compareTo(money(command.approvedAdjustmentDelta())) == 0
            && money(existing.frozenAmountDelta()).compareTo(money(command.frozenAmountDelta())) == 0
            && money(existing.approvedUnpaidDelta()).compareTo(money(command.approvedUnpaidDelta())) == 0
            && money(existing.paidAmountDelta()).compareTo(money(command.paidAmountDelta())) == 0;
    }

    /**
     * Recomputes the same available-balance formula as append, for use in sameEntry, which has no
     * access to append's local values.
     */
    private BigDecimal availableDelta(FundLedgerCommand command) {
        return money(command.confirmedReceiptDelta())
            .subtract(money(command.confirmedDeductionDelta()))
            .add(money(command.approvedAdjustmentDelta()))
            .subtract(money(command.frozenAmountDelta()))
            .subtract(money(command.approvedUnpaidDelta()))
            .subtract(money(command.paidAmountDelta()));
    }

    /**
     * RoundingMode.UNNECESSARY throws ArithmeticException if rounding would drop a nonzero digit.
     * For example, 1.5 becomes 1.50 and 1.500 becomes 1.50, but 1.005 throws.
     */
    private BigDecimal money(BigDecimal value) {
        return value == null ? ZERO : value.setScale(2, RoundingMode.UNNECESSARY);
    }

    private String text(BigDecimal value) {
        return money(value).toPlainString();
    }

    /**
     * Validation failures map to HTTP 422 with the VALIDATION_FAILED code.
     */
    private BusinessException validation(String message) {
        return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED, message);
    }

    private BusinessException notFound(String message) {
        return new BusinessException(HttpStatus.NOT_FOUND, ErrorCode.RESOURCE_NOT_FOUND, message);
    }

    /**
     * A source event key that has already been used with different content maps to HTTP 409.
     */
    private BusinessException duplicateSource() {
        return new BusinessException(HttpStatus.CONFLICT, ErrorCode.DUPLICATE_SOURCE, "资金流水来源事件已处理");
    }

    /**
     * Reports true only when money would throw on a value, so validateCommand can reject bad
     * scales up front instead of failing partway through append.
     */
    private boolean invalidScale(BigDecimal value) {
        if (value == null) return false;
        try {
            money(value);
            return false;
        } catch (ArithmeticException exception) {
            return true;
        }
    }

    /**
     * The input to append. projectId and actorId are internal numeric ids that must be positive.
     * Any amount may be null and is then treated as zero.
     */
    public record FundLedgerCommand(
        long projectId,
        String currency,
        String sourceEventKey,
        String entryType,
        String sourceType,
        String sourcePublicId,
        String sourceBusinessNo,
        String description,
        BigDecimal eventAmount,
        BigDecimal confirmedReceiptDelta,
        BigDecimal confirmedDeductionDelta,
        BigDecimal approvedAdjustmentDelta,
        BigDecimal frozenAmountDelta,
        BigDecimal approvedUnpaidDelta,
        BigDecimal paidAmountDelta,
        long actorId
    ) {
    }
}
