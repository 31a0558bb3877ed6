/*
 * Serves six fixed financial reports in three ways: a paged list with a total and one summary
 * metric, a single-row drilldown with related records, forms, approvals and attachments, and a
 * two-step CSV export. Each of the four operations checks a permission, resolves the current actor
 * and role, takes one UTC instant, and builds a Filter. The Filter's SHA-256 hash covers the
 * report code, definition version, actor, role, view-scope fingerprint and all filter values.
 * prepareExport counts rows and stores an export request holding that hash, both scope
 * fingerprints, the filter JSON, the columns and the sort. confirmExport must follow with that
 * request's id; it rebuilds the filter from the stored JSON and answers with a conflict unless
 * owner, status, version, fingerprints, hash and row count all still match, and only then writes
 * the CSV, the export log and the audit entry. Row maps from the mapper get camelCase keys and
 * two-decimal money strings before any row view or CSV is built.
 */
package com.dorlefen.finance.reporting.application;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorlefen.finance.iam.domain.FinancePrincipal;
import com.dorlefen.finance.reporting.api.ReportContracts;
import com.dorlefen.finance.reporting.api.ReportViews;
import com.dorlefen.finance.reporting.infrastructure.ReportMapper;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.audit.AuditService;
import com.dorlefen.finance.shared.id.UlidGenerator;
import com.dorlefen.finance.shared.infrastructure.RequestContext;
import com.dorlefen.finance.shared.security.AuthorizationService;
import com.dorlefen.finance.shared.security.IdentityContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

/** Two-phase financial report service for the report read model. */
@Service
public class ReportApplicationService {
    /**
     * Goes into every filter hash and every stored export request. prepareExport rejects a
     * differing expected version from the caller, and confirmExport rejects a differing stored
     * version. Changing this value therefore makes every pending export request unconfirmable.
     */
    public static final String DEFINITION_VERSION = "REPORT-DRAFT-V3";
    /**
     * Listing and drilldown require this permission and pass it to every mapper query. It is also
     * the permission whose scope fingerprint goes into the filter hash in all four operations,
     * including the two export ones.
     */
    private static final String VIEW_PERMISSION = "report:finance:view";
    /**
     * Required by prepareExport and confirmExport, and passed to mapper.count and mapper.list
     * there. Export rows are therefore drawn under this permission while the hash still carries
     * the view-scope fingerprint. list only checks it to decide whether to offer the EXPORT
     * action.
     */
    private static final String EXPORT_PERMISSION = "report:finance:export";
    /**
     * Drilldown fetches attachments only when the caller holds this permission; otherwise the
     * attachment list is empty and the mapper is not called.
     */
    private static final String FILE_VIEW_PERMISSION = "archive:file:view";
    /**
     * Upper bound on exportable rows. prepareExport rejects a count above it, and confirmExport
     * reads at most this many rows at offset 0, so 50,000 rows pass and 50,001 do not. The
     * validation message spells out the same number, so the two must change together.
     */
    private static final int EXPORT_ROW_LIMIT = 50_000;
    /**
     * Returned as is for a blank requested sort, without passing through normalizeSort. Both of
     * its fields map to fixed columns in sortSql, giving report.updated_at DESC, report.row_id
     * ASC.
     */
    private static final String DEFAULT_SORT = "updatedAt,desc;rowId,asc";
    /**
     * Returned in every export preview; confirmExport separately requires maskingConfirmed to be
     * true before it does anything.
     */
    private static final String MASKING_NOTICE = "按当前身份重新校验数据范围，并沿用页面脱敏规则。";
    /**
     * Used by nullableText to render JDBC Timestamps in UTC with milliseconds and a numeric
     * offset, which prints as +00:00 for UTC.
     */
    private static final DateTimeFormatter SQL_TIMESTAMP_FORMATTER = DateTimeFormatter
            .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx").withZone(ZoneOffset.UTC);

    /**
     * The six accepted report codes; normalizeReportCode rejects anything else. DEFAULT_COLUMNS,
     * SORT_COLUMNS and STATUSES are keyed by the same six codes, so their get calls never return
     * null for a normalized code. A new report needs an entry in all four maps, plus cases in row
     * and source, which otherwise throw IllegalStateException.
     */
    private static final Set<String> REPORT_CODES = Set.of("project-ledger", "contract-execution",
            "receipt-invoice", "payment-progress", "workflow-duration", "archive-completeness");
    /**
     * Sets the column order for list views and for exports that make no column choice. It is also
     * the export whitelist in columns(), which keeps the caller's order but drops unknown names.
     * Each list holds the same names as that report's SORT_COLUMNS entry.
     */
    private static final Map<String, List<String>> DEFAULT_COLUMNS = Map.of(
            "project-ledger", List.of("businessNo", "projectName", "companyName", "contractAmount", "receiptAmount",
                    "costAmount", "paymentAmount", "financeStatus", "archiveStatus", "completedVoucherCount",
                    "pendingAccountingCount", "fileCount", "completeness", "status"),
            "contract-execution", List.of("businessNo", "projectName", "name", "currency", "originalAmount",
                    "approvedChangeAmount", "settlementAmount", "invoicedAmount", "pendingPayableAmount", "payableAmount",
                    "paidAmount", "availableAmount", "status"),
            "receipt-invoice", List.of("businessNo", "projectName", "recordType", "businessDate", "amount",
                    "cumulativeReceiptAmount", "cumulativeInvoiceAmount", "outstandingAmount", "allocatedAmount",
                    "invoiceNo", "invoiceType", "status"),
            "payment-progress", List.of("businessNo", "projectName", "requestedDate", "requestedAmount",
                    "approvedAmount", "submittedAt", "checkedAt", "approvedAt", "offlineResult", "resultAmount",
                    "paidDate", "transactionNo", "receiptFileCount", "accountingStatus", "status"),
            "workflow-duration", List.of("businessNo", "projectName", "formType", "nodeCode", "arrivedAt",
                    "completedAt", "durationSeconds", "returnCount", "pendingTaskCount", "status"),
            "archive-completeness", List.of("businessNo", "projectName", "packageVersion", "completeness",
                    "missingCount", "pendingCount", "notApplicableCount", "presentCount", "totalItemCount", "frozen",
                    "status"));
    /**
     * Maps each sortable camelCase field to its snake_case column through sortColumns, e.g.
     * completedVoucherCount to completed_voucher_count. sortSql takes column names only from here,
     * plus the fixed updatedAt and rowId.
     */
    private static final Map<String, Map<String, String>> SORT_COLUMNS = Map.of(
            "project-ledger", sortColumns("businessNo", "projectName", "companyName", "contractAmount", "receiptAmount",
                    "costAmount", "paymentAmount", "financeStatus", "archiveStatus", "completedVoucherCount",
                    "pendingAccountingCount", "fileCount", "completeness", "status"),
            "contract-execution", sortColumns("businessNo", "projectName", "name", "currency", "originalAmount",
                    "approvedChangeAmount", "settlementAmount", "invoicedAmount", "pendingPayableAmount",
                    "payableAmount", "paidAmount", "availableAmount", "status"),
            "receipt-invoice", sortColumns("businessNo", "projectName", "recordType", "businessDate", "amount",
                    "cumulativeReceiptAmount", "cumulativeInvoiceAmount", "outstandingAmount", "allocatedAmount",
                    "invoiceNo", "invoiceType", "status"),
            "payment-progress", sortColumns("businessNo", "projectName", "requestedDate", "requestedAmount",
                    "approvedAmount", "submittedAt", "checkedAt", "approvedAt", "offlineResult", "resultAmount",
                    "paidDate", "transactionNo", "receiptFileCount", "accountingStatus", "status"),
            "workflow-duration", sortColumns("businessNo", "projectName", "formType", "nodeCode", "arrivedAt",
                    "completedAt", "durationSeconds", "returnCount", "pendingTaskCount", "status"),
            "archive-completeness", sortColumns("businessNo", "projectName", "packageVersion", "completeness",
                    "missingCount", "pendingCount", "notApplicableCount", "presentCount", "totalItemCount", "frozen",
                    "status"));
    /**
     * Allowed status filter values per report. filter() upper-cases the input before comparing, so
     * 'paid' passes for payment-progress but fails for project-ledger.
     */
    private static final Map<String, Set<String>> STATUSES = Map.of(
            "project-ledger", Set.of("DRAFT", "ACTIVE", "SUSPENDED", "CLOSED", "ARCHIVED"),
            "contract-execution", Set.of("DRAFT", "REVIEWING", "RETURNED", "ACTIVE", "SETTLED", "DISABLED", "VOID"),
            "receipt-invoice", Set.of("CONFIRMED", "PARTIALLY_ALLOCATED", "ALLOCATED", "ISSUED", "RED_LETTERED"),
            "payment-progress", Set.of("DRAFT", "REVIEWING", "RETURNED", "REJECTED", "APPROVED", "OFFLINE_PENDING",
                    "RESULT_RECORDED", "RESULT_VERIFIED", "PART_PAID", "PAID", "FAILED", "REFUNDED", "VOID"),
            "workflow-duration", Set.of("PENDING", "APPROVED", "RETURNED", "REJECTED", "CANCELLED"),
            "archive-completeness", Set.of("NOT_CREATED", "PREPARING", "CHECKED", "REVIEWING", "RETURNED", "ARCHIVED",
                    "FROZEN"));

    /**
     * Every query receives the normalized code, a permission, the actor id, the role, the scope
     * instant and the filter fields. This class builds no WHERE text itself, only the ORDER BY
     * text from sortSql.
     */
    private final ReportMapper mapper;
    private final AuthorizationService authorizationService;
    private final IdentityContext identityContext;
    private final AuditService auditService;
    private final UlidGenerator ulidGenerator;
    private final ObjectMapper objectMapper;
    /**
     * Used only in confirmExport, before the stored request is read; a true result from
     * expireIfNeeded ends the confirmation with a conflict.
     */
    private final ReportExportRequestStateService exportRequestStateService;

    public ReportApplicationService(ReportMapper mapper, AuthorizationService authorizationService,
            IdentityContext identityContext, AuditService auditService, UlidGenerator ulidGenerator,
            ObjectMapper objectMapper, ReportExportRequestStateService exportRequestStateService) {
        this.mapper = mapper;
        this.authorizationService = authorizationService;
        this.identityContext = identityContext;
        this.auditService = auditService;
        this.ulidGenerator = ulidGenerator;
        this.objectMapper = objectMapper;
        this.exportRequestStateService = exportRequestStateService;
    }

    /**
     * Read-only listing that returns one page of rows, the total and a summary over the same
     * filter. The list, count and summary calls get identical scope and filter arguments, so the
     * total and summary describe the whole filtered set, not just the page.
     */
    @Transactional(readOnly = true)
    public ReportViews.ReportView list(String reportCode, String companyId, String projectId,
            String counterpartyId, String keyword, String status, LocalDate dateFrom, LocalDate dateTo,
            String requestedSort, int page, int size) {
        // Checked before the report code, the paging values or the filter are validated.
        authorizationService.requirePermission(VIEW_PERMISSION);
        String code = normalizeReportCode(reportCode);
        Page requestedPage = page(page, size);
        Actor actor = actor();
        // One instant, truncated to milliseconds, feeds both the scope fingerprint and every
        // mapper call, so scope is judged at the same moment throughout the request.
        LocalDateTime scopeAsOf = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MILLIS);
        String viewScopeFingerprint = authorizationService.activeScopeFingerprint(VIEW_PERMISSION, scopeAsOf);
        // The hash also covers actor, role and view-scope fingerprint, so the same filters give a
        // different hash for another user, role or scope. prepareExport compares its own hash
        // against the expectedFilterHash a client sends.
        Filter filter = filter(code, viewScopeFingerprint, actor, companyId, projectId, counterpartyId, keyword, status, dateFrom, dateTo);
        List<String> columns = DEFAULT_COLUMNS.get(code);
        // Normalized once, so the view echoes the sort actually used and sortSql receives only
        // whitelisted terms.
        String sort = normalizeSort(code, requestedSort);
        // Each raw row map is normalized and turned into the report-specific row record by row(),
        // which looks values up by their camelCase names.
        List<ReportViews.ReportRow> rows = mapper.list(code, VIEW_PERMISSION, actor.userId(), actor.roleCode(),
                scopeAsOf,
                        filter.companyId(), filter.projectId(), filter.counterpartyId(),
                        filter.keyword(), filter.status(), filter.dateFrom(), filter.dateTo(),
                        requestedPage.size(), requestedPage.offset(), sortSql(code, sort)).stream()
                .map(raw -> row(code, raw)).toList();
        long total = mapper.count(code, VIEW_PERMISSION, actor.userId(), actor.roleCode(), scopeAsOf,
                filter.companyId(), filter.projectId(), filter.counterpartyId(), filter.keyword(), filter.status(),
                filter.dateFrom(), filter.dateTo());
        ReportMapper.SummaryRow summaryRow = mapper.summary(code, VIEW_PERMISSION, actor.userId(), actor.roleCode(),
                scopeAsOf, filter.companyId(), filter.projectId(), filter.counterpartyId(), filter.keyword(),
                filter.status(), filter.dateFrom(), filter.dateTo());
        // Runs before the summary map is built, so a filter spanning several currencies fails the
        // whole request with a validation error and returns no rows.
        requireUnambiguousCurrencySummary(code, summaryRow);
        // The map keeps insertion order. A null summary row yields a metricTotal of 0.00 through
        // money() rather than an empty value.
        Map<String, String> summary = new LinkedHashMap<>();
        summary.put("totalElements", Long.toString(total));
        summary.put("metricTotal", money(summaryRow == null ? null : summaryRow.metricTotal()));
        summary.put("metricLabel", metricLabel(code));
        // totalPages rounds up. EXPORT appears in the actions only when the caller holds the
        // export permission.
        return new ReportViews.ReportView(code, DEFINITION_VERSION, filter.hash(), columns, sort, rows, summary,
                total, requestedPage.page(), requestedPage.size(), totalPages(total, requestedPage.size()),
                authorizationService.hasPermission(EXPORT_PERMISSION) ? List.of("EXPORT") : List.of());
    }

    /**
     * Loads one row by id under the same filter as the list, then its related records, source
     * forms, approvals and, with file permission, attachments. Every query repeats the filter and
     * scope arguments, so the row is looked up only within the caller's current filter and scope.
     */
    @Transactional(readOnly = true)
    public ReportViews.ReportDrilldownView drilldown(String reportCode, String rowId, String companyId,
            String projectId, String counterpartyId, String keyword, String status, LocalDate dateFrom,
            LocalDate dateTo) {
        authorizationService.requirePermission(VIEW_PERMISSION);
        String code = normalizeReportCode(reportCode);
        // The row id must be 26 characters of the accepted alphabet; a blank or malformed id fails
        // validation before any query.
        String safeRowId = requiredId(rowId);
        Actor actor = actor();
        LocalDateTime scopeAsOf = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MILLIS);
        String viewScopeFingerprint = authorizationService.activeScopeFingerprint(VIEW_PERMISSION, scopeAsOf);
        Filter filter = filter(code, viewScopeFingerprint, actor, companyId, projectId, counterpartyId, keyword, status, dateFrom, dateTo);
        Map<String, Object> source = mapper.findRow(code, VIEW_PERMISSION, safeRowId, actor.userId(), actor.roleCode(),
                scopeAsOf,
                filter.companyId(), filter.projectId(), filter.counterpartyId(), filter.keyword(), filter.status(),
                filter.dateFrom(), filter.dateTo());
        // A row that does not exist and one outside the caller's scope or current filters produce
        // the same not-found error, so the response does not reveal which case applied.
        if (source == null || source.isEmpty()) {
            throw notFound("报表明细不存在或不在当前数据范围");
        }
        // The normalized map feeds both the source view and the metric groups, so both see
        // camelCase keys and two-decimal money strings.
        Map<String, Object> normalized = normalizeMap(source);
        ReportViews.ReportSourceView sourceView = source(code, normalized);
        List<ReportViews.ReportRelatedRecordView> relatedRecords = mapper.listRelatedRecords(code,
                        VIEW_PERMISSION, safeRowId, actor.userId(), actor.roleCode(), scopeAsOf, filter.companyId(),
                        filter.projectId(), filter.counterpartyId(), filter.keyword(), filter.status(),
                        filter.dateFrom(), filter.dateTo()).stream()
                .map(this::relatedRecord).toList();
        List<ReportViews.ReportSourceFormView> sourceForms = mapper.listSourceForms(code, VIEW_PERMISSION,
                        safeRowId, actor.userId(), actor.roleCode(), scopeAsOf, filter.companyId(),
                        filter.projectId(), filter.counterpartyId(), filter.keyword(), filter.status(),
                        filter.dateFrom(), filter.dateTo()).stream()
                .map(this::sourceForm).toList();
        List<ReportViews.ReportApprovalEventView> approvals = mapper.listApprovals(code, VIEW_PERMISSION,
                        safeRowId, actor.userId(), actor.roleCode(), scopeAsOf, filter.companyId(),
                        filter.projectId(), filter.counterpartyId(), filter.keyword(), filter.status(),
                        filter.dateFrom(), filter.dateTo()).stream()
                .map(this::approval).toList();
        List<ReportViews.ReportAttachmentView> attachments = authorizationService.hasPermission(FILE_VIEW_PERMISSION)
                ? mapper.listAttachments(code, VIEW_PERMISSION, FILE_VIEW_PERMISSION, safeRowId, actor.userId(), actor.roleCode(),
                        scopeAsOf, filter.companyId(), filter.projectId(), filter.counterpartyId(), filter.keyword(),
                        filter.status(), filter.dateFrom(), filter.dateTo()).stream()
                        .map(this::attachment).toList()
                : List.of();
        return new ReportViews.ReportDrilldownView(code, safeRowId, DEFINITION_VERSION,
                filter.hash(), sourceView, metricGroups(code, normalized), relatedRecords, sourceForms,
                approvals, attachments);
    }

    /**
     * First export step. It checks that the client's view still matches, counts rows under the
     * export permission and stores a PREPARED request that expires ten minutes after the scope
     * instant. Columns and sort are fixed at this point, and the returned exportId is what
     * confirmExport needs.
     */
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    public ReportViews.ReportExportPreviewView prepareExport(String reportCode,
            ReportContracts.ReportExportPrepareRequest request) {
        authorizationService.requirePermission(EXPORT_PERMISSION);
        // A null body is rejected before the report code is read.
        if (request == null) {
            throw validation("导出预检参数不能为空");
        }
        String code = normalizeReportCode(reportCode);
        Actor actor = actor();
        LocalDateTime scopeAsOf = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MILLIS);
        // Both fingerprints are stored, because confirmExport recomputes them at its own instant
        // and refuses if either one changed.
        String viewScopeFingerprint = authorizationService.activeScopeFingerprint(VIEW_PERMISSION, scopeAsOf);
        String exportScopeFingerprint = authorizationService.activeScopeFingerprint(EXPORT_PERMISSION, scopeAsOf);
        // The filter comes from the request body. Its hash matches what list returned for the same
        // filters, actor, role and scope, which is what expectedFilterHash is checked against.
        Filter filter = filter(code, viewScopeFingerprint, actor, request.companyId(), request.projectId(), request.counterpartyId(), request.keyword(),
                request.status(), request.dateFrom(), request.dateTo());
        // Here && binds tighter than ||, so the request fails if a given expected version differs,
        // or if a given expected hash differs ignoring case. Leaving either expected value null
        // skips that check.
        if (request.expectedDefinitionVersion() != null && !DEFINITION_VERSION.equals(request.expectedDefinitionVersion())
                || request.expectedFilterHash() != null
                && !filter.hash().equalsIgnoreCase(request.expectedFilterHash())) {
            throw snapshotChanged();
        }
        // Unknown column names are dropped. A null or empty list means all default columns, but a
        // list with no known names at all is a validation error.
        List<String> columns = columns(code, request.columns());
        String sort = normalizeSort(code, request.sort());
        // Counted with EXPORT_PERMISSION rather than the view permission; confirmExport repeats
        // this count and needs exactly the same number.
        long total = mapper.count(code, EXPORT_PERMISSION, actor.userId(), actor.roleCode(), scopeAsOf,
                filter.companyId(), filter.projectId(),
                filter.counterpartyId(), filter.keyword(), filter.status(), filter.dateFrom(), filter.dateTo());
        // A count of exactly 50,000 passes. This bound also keeps the Math.toIntExact calls below
        // from overflowing.
        if (total > EXPORT_ROW_LIMIT) {
            throw validation("导出结果超过 50000 行，请缩小筛选范围");
        }
        String exportId = ulidGenerator.next();
        // Expiry is ten minutes after the scope instant taken above, not after the insert
        // completes.
        LocalDateTime expiresAt = scopeAsOf.plusMinutes(10);
        // Stores the caller's publicId and role, both fingerprints, the hash, and the JSON of the
        // hashed filter values and the chosen columns. confirmExport rebuilds every check from
        // these stored values, reading only exportId and maskingConfirmed from its own request.
        mapper.insertExportRequest(exportId, actor.publicId(), actor.roleCode(), exportScopeFingerprint, viewScopeFingerprint,
                code, DEFINITION_VERSION, filter.hash(),
                json(filter.values()), json(columns), sort, Math.toIntExact(total), expiresAt);
        // Audited under the filter's company and project, with the estimated row count and the new
        // export id.
        auditService.recordScoped(filter.companyId(), filter.projectId(), "REPORT_EXPORT_PREPARE", "REPORT", code, "SUCCESS",
                filter.hash(), Map.of("estimatedRows", total), Map.of("exportId", exportId));
        return new ReportViews.ReportExportPreviewView(exportId, code, DEFINITION_VERSION, filter.hash(),
                "PREPARED", Math.toIntExact(total), columns, sort, expiresAt.toString(), MASKING_NOTICE);
    }

    /**
     * Second export step: it rereads everything from the stored request and answers with a
     * conflict when anything that shaped the prepared result no longer holds. The checks run in
     * this order: expiry, ownership, status, version and fingerprints, filter hash, counted rows,
     * fetched rows, then the completion update.
     */
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    public ReportViews.ReportExportView confirmExport(String reportCode,
            ReportContracts.ReportExportConfirmRequest request) {
        authorizationService.requirePermission(EXPORT_PERMISSION);
        // A missing id, or a maskingConfirmed of null or false, fails validation before any
        // lookup.
        if (request == null || request.exportId() == null || !Boolean.TRUE.equals(request.maskingConfirmed())) {
            throw validation("导出前必须完成预检并确认当前筛选范围和脱敏规则");
        }
        String code = normalizeReportCode(reportCode);
        Actor actor = actor();
        // Checked before the fingerprints are taken and before the stored request is read.
        if (exportRequestStateService.expireIfNeeded(request.exportId(), actor.publicId(), actor.roleCode(), code)) {
            throw snapshotChanged();
        }
        LocalDateTime scopeAsOf = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MILLIS);
        String viewScopeFingerprint = authorizationService.activeScopeFingerprint(VIEW_PERMISSION, scopeAsOf);
        String exportScopeFingerprint = authorizationService.activeScopeFingerprint(EXPORT_PERMISSION, scopeAsOf);
        // The row returned here is the one whose owner, status, fingerprints and hash are checked
        // below, and whose id goes to completeExportRequest.
        ReportMapper.ExportRequestRow prepared = mapper.lockExportRequest(request.exportId());
        // An unknown id and a request belonging to another user, role or report all give the same
        // not-found error.
        if (prepared == null || !actor.publicId().equals(prepared.actorPublicId())
                || !actor.roleCode().equals(prepared.identityCode()) || !code.equals(prepared.reportCode())) {
            throw notFound("导出预检不存在或不属于当前身份");
        }
        // Any status other than PREPARED, for example a request that has already been completed,
        // is a conflict.
        if (!"PREPARED".equals(prepared.status())) {
            throw snapshotChanged();
        }
        // Fingerprints recomputed at this call's instant are compared ignoring case with the
        // stored ones, so a change in permission scope since preparation blocks the export.
        if (!DEFINITION_VERSION.equals(prepared.definitionVersion())
                || !exportScopeFingerprint.equalsIgnoreCase(prepared.scopeFingerprint())
                || !viewScopeFingerprint.equalsIgnoreCase(prepared.viewScopeFingerprint())) {
            throw snapshotChanged();
        }
        FrozenFilter frozen = frozenFilter(prepared.filterJson());
        // Uses the stored view fingerprint, not the fresh one, so the rebuilt hash matches only if
        // actor, role, version and every stored filter value give the same JSON as at preparation.
        // The stored dates were already defaulted, so the current month is not recomputed here.
        Filter filter = filter(code, prepared.viewScopeFingerprint(), actor, frozen.companyId(), frozen.projectId(), frozen.counterpartyId(),
                frozen.keyword(),
                frozen.status(), frozen.dateFrom(), frozen.dateTo());
        // Also catches a stored filter whose values no longer pass today's validation in the same
        // way, since any change in the normalized values alters the hash.
        if (!filter.hash().equalsIgnoreCase(prepared.filterHash())) {
            throw snapshotChanged();
        }
        // Columns and sort come from the stored request; frozenSort turns a stored sort that no
        // longer validates into a conflict.
        List<String> columns = frozenColumns(code, prepared.columnsJson());
        String sort = frozenSort(code, prepared.sortCode());
        // The count must equal the stored estimate exactly, so any row entering or leaving the
        // filtered export scope since preparation makes this a conflict.
        long total = mapper.count(code, EXPORT_PERMISSION, actor.userId(), actor.roleCode(), scopeAsOf, filter.companyId(), filter.projectId(),
                filter.counterpartyId(), filter.keyword(), filter.status(), filter.dateFrom(), filter.dateTo());
        if (total != prepared.estimatedRows()) {
            throw snapshotChanged();
        }
        // Reads one batch of up to EXPORT_ROW_LIMIT rows at offset 0 in the stored order,
        // normalized to camelCase keys so csv can look values up by column name.
        List<Map<String, Object>> rows = mapper.list(code, EXPORT_PERMISSION, actor.userId(), actor.roleCode(), scopeAsOf, filter.companyId(),
                        filter.projectId(), filter.counterpartyId(), filter.keyword(), filter.status(),
                        filter.dateFrom(), filter.dateTo(), EXPORT_ROW_LIMIT, 0,
                        sortSql(code, sort)).stream()
                .map(this::normalizeMap)
                .toList();
        // A second guard beside the count: the fetched rows must also number exactly the estimate.
        if (rows.size() != prepared.estimatedRows()) {
            throw snapshotChanged();
        }
        // The leading U+FEFF byte order mark is part of the returned content and of the hash
        // below.
        String content = "\uFEFF" + csv(columns, rows);
        // Lowercase hex SHA-256 of the exact returned text; the same value goes into the export
        // log, the audit entry and the response.
        String contentSha256 = sha256(content);
        String exportLogId = ulidGenerator.next();
        // The log type is derived from the code; for example, payment-progress gives
        // REPORT_PAYMENT_PROGRESS.
        mapper.insertExportLog(exportLogId, RequestContext.requestId(), actor.publicId(), actor.roleCode(),
                "REPORT_" + code.toUpperCase(Locale.ROOT).replace('-', '_'), json(filter.values()), json(columns),
                rows.size(), contentSha256);
        // Any result other than exactly one updated row is treated as a conflict, even though the
        // export log insert has already been issued in this transaction.
        if (mapper.completeExportRequest(prepared.id(), exportLogId) != 1) {
            throw snapshotChanged();
        }
        auditService.recordScoped(filter.companyId(), filter.projectId(), "REPORT_EXPORT", "REPORT", code,
                "SUCCESS", filter.hash(), Map.of("rowCount", rows.size()),
                Map.of("exportId", prepared.publicId(), "sha256", contentSha256));
        // The file name is the code plus -report.csv, for example project-ledger-report.csv, and
        // the full CSV text is returned inline.
        return new ReportViews.ReportExportView(prepared.publicId(), code, DEFINITION_VERSION, filter.hash(),
                "COMPLETED", prepared.estimatedRows(), rows.size(), contentSha256, code + "-report.csv", content);
    }

    /**
     * Builds the report-specific list row from a raw map. Text fields use nullableText, so absent
     * values stay null and Timestamps get the UTC format. Counts use longValue or integerValue,
     * which turn null into 0.
     */
    private ReportViews.ReportRow row(String code, Map<String, Object> raw) {
        Map<String, Object> value = normalizeMap(raw);
        return switch (code) {
            case "project-ledger" -> new ReportViews.ProjectLedgerRow(nullableText(value.get("rowId")), nullableText(value.get("businessNo")),
                    nullableText(value.get("projectName")), nullableText(value.get("companyName")),
                    nullableText(value.get("contractAmount")), nullableText(value.get("receiptAmount")),
                    nullableText(value.get("costAmount")), nullableText(value.get("paymentAmount")),
                    nullableText(value.get("financeStatus")), nullableText(value.get("archiveStatus")),
                    longValue(value.get("completedVoucherCount")), longValue(value.get("pendingAccountingCount")),
                    longValue(value.get("fileCount")), nullableText(value.get("completeness")), nullableText(value.get("status")));
            case "contract-execution" -> new ReportViews.ContractExecutionRow(nullableText(value.get("rowId")), nullableText(value.get("businessNo")),
                    nullableText(value.get("projectName")), nullableText(value.get("name")), nullableText(value.get("currency")),
                    nullableText(value.get("originalAmount")), nullableText(value.get("approvedChangeAmount")),
                    nullableText(value.get("settlementAmount")), nullableText(value.get("invoicedAmount")),
                    nullableText(value.get("pendingPayableAmount")),
                    nullableText(value.get("payableAmount")), nullableText(value.get("paidAmount")),
                    nullableText(value.get("availableAmount")), nullableText(value.get("status")));
            case "receipt-invoice" -> new ReportViews.ReceiptInvoiceRow(nullableText(value.get("rowId")), nullableText(value.get("businessNo")),
                    nullableText(value.get("projectName")), nullableText(value.get("recordType")),
                    nullableText(value.get("businessDate")), nullableText(value.get("amount")),
                    nullableText(value.get("cumulativeReceiptAmount")), nullableText(value.get("cumulativeInvoiceAmount")),
                    nullableText(value.get("outstandingAmount")), nullableText(value.get("allocatedAmount")),
                    nullableText(value.get("invoiceNo")), nullableText(value.get("invoiceType")), nullableText(value.get("status")));
            case "payment-progress" -> new ReportViews.PaymentProgressRow(nullableText(value.get("rowId")), nullableText(value.get("businessNo")),
                    nullableText(value.get("projectName")), nullableText(value.get("requestedDate")),
                    nullableText(value.get("requestedAmount")), nullableText(value.get("approvedAmount")),
                    nullableText(value.get("submittedAt")), nullableText(value.get("checkedAt")),
                    nullableText(value.get("approvedAt")), nullableText(value.get("offlineResult")),
                    nullableText(value.get("resultAmount")), nullableText(value.get("paidDate")),
                    nullableText(value.get("transactionNo")), longValue(value.get("receiptFileCount")),
                    nullableText(value.get("accountingStatus")), nullableText(value.get("status")));
            case "workflow-duration" -> new ReportViews.WorkflowDurationRow(nullableText(value.get("rowId")), nullableText(value.get("businessNo")),
                    nullableText(value.get("projectName")), nullableText(value.get("formType")), nullableText(value.get("nodeCode")),
                    nullableText(value.get("arrivedAt")), nullableText(value.get("completedAt")),
                    longValue(value.get("durationSeconds")), longValue(value.get("returnCount")),
                    longValue(value.get("pendingTaskCount")), nullableText(value.get("status")));
            case "archive-completeness" -> new ReportViews.ArchiveCompletenessRow(nullableText(value.get("rowId")), nullableText(value.get("businessNo")),
                    nullableText(value.get("projectName")), integerValue(value.get("packageVersion")),
                    nullableText(value.get("completeness")), longValue(value.get("missingCount")),
                    longValue(value.get("pendingCount")), longValue(value.get("notApplicableCount")),
                    longValue(value.get("presentCount")), longValue(value.get("totalItemCount")),
                    bool(value.get("frozen")), nullableText(value.get("status")));
            // Unreachable for codes that passed normalizeReportCode; it is reached only if
            // REPORT_CODES gains a code without a case here.
            default -> throw new IllegalStateException("Validated report code is not mapped: " + code);
        };
    }

    /**
     * Drilldown counterpart of row(). It takes an already normalized map and adds the public ids,
     * currency, business and update dates, and metricAmount that the list rows mostly omit.
     */
    private ReportViews.ReportSourceView source(String code, Map<String, Object> value) {
        return switch (code) {
            case "project-ledger" -> new ReportViews.ProjectLedgerSourceView(nullableText(value.get("rowId")), nullableText(value.get("businessNo")),
                    nullableText(value.get("projectName")), nullableText(value.get("companyPublicId")), nullableText(value.get("companyName")),
                    nullableText(value.get("counterpartyPublicId")), nullableText(value.get("projectPublicId")),
                    nullableText(value.get("stage")), nullableText(value.get("financeStatus")),
                    nullableText(value.get("archiveStatus")), nullableText(value.get("currency")),
                    nullableText(value.get("status")), nullableText(value.get("contractAmount")),
                    nullableText(value.get("receiptAmount")), nullableText(value.get("costAmount")),
                    nullableText(value.get("paymentAmount")), longValue(value.get("completedVoucherCount")),
                    longValue(value.get("pendingAccountingCount")), longValue(value.get("fileCount")),
                    nullableText(value.get("completeness")), nullableText(value.get("latestPackageStatus")),
                    nullableText(value.get("businessDate")), nullableText(value.get("updatedAt")), nullableText(value.get("metricAmount")));
            case "contract-execution" -> new ReportViews.ContractExecutionSourceView(nullableText(value.get("rowId")), nullableText(value.get("businessNo")),
                    nullableText(value.get("projectName")), nullableText(value.get("companyPublicId")), nullableText(value.get("companyName")),
                    nullableText(value.get("counterpartyPublicId")), nullableText(value.get("projectPublicId")),
                    nullableText(value.get("name")), nullableText(value.get("originalAmount")),
                    nullableText(value.get("approvedChangeAmount")), nullableText(value.get("settlementAmount")),
                    nullableText(value.get("currency")), nullableText(value.get("status")),
                    nullableText(value.get("invoicedAmount")), nullableText(value.get("pendingPayableAmount")),
                    nullableText(value.get("payableAmount")), nullableText(value.get("paidAmount")),
                    nullableText(value.get("availableAmount")), nullableText(value.get("businessDate")),
                    nullableText(value.get("updatedAt")), nullableText(value.get("metricAmount")));
            case "receipt-invoice" -> new ReportViews.ReceiptInvoiceSourceView(nullableText(value.get("rowId")), nullableText(value.get("businessNo")),
                    nullableText(value.get("projectName")), nullableText(value.get("companyPublicId")), nullableText(value.get("companyName")),
                    nullableText(value.get("counterpartyPublicId")), nullableText(value.get("projectPublicId")),
                    nullableText(value.get("recordType")), nullableText(value.get("businessDate")),
                    nullableText(value.get("amount")),
                    nullableText(value.get("currency")), nullableText(value.get("allocatedAmount")),
                    nullableText(value.get("invoiceNo")), nullableText(value.get("invoiceType")),
                    nullableText(value.get("cumulativeReceiptAmount")), nullableText(value.get("cumulativeInvoiceAmount")),
                    nullableText(value.get("outstandingAmount")), nullableText(value.get("sourceDocumentId")),
                    nullableText(value.get("status")), nullableText(value.get("updatedAt")), nullableText(value.get("metricAmount")));
            case "payment-progress" -> new ReportViews.PaymentProgressSourceView(nullableText(value.get("rowId")), nullableText(value.get("businessNo")),
                    nullableText(value.get("projectName")), nullableText(value.get("companyPublicId")), nullableText(value.get("companyName")),
                    nullableText(value.get("counterpartyPublicId")), nullableText(value.get("projectPublicId")),
                    nullableText(value.get("requestedDate")),
                    nullableText(value.get("requestedAmount")), nullableText(value.get("approvedAmount")),
                    nullableText(value.get("submittedAt")), nullableText(value.get("checkedAt")),
                    nullableText(value.get("approvedAt")), nullableText(value.get("status")),
                    nullableText(value.get("businessDate")), nullableText(value.get("currency")),
                    nullableText(value.get("offlineResult")), nullableText(value.get("resultAmount")),
                    nullableText(value.get("resultId")), nullableText(value.get("paidDate")),
                    nullableText(value.get("transactionNo")), longValue(value.get("receiptFileCount")),
                    nullableText(value.get("accountingStatus")), nullableText(value.get("sourceDocumentId")),
                    nullableText(value.get("updatedAt")), nullableText(value.get("metricAmount")));
            case "workflow-duration" -> new ReportViews.WorkflowDurationSourceView(nullableText(value.get("rowId")), nullableText(value.get("businessNo")),
                    nullableText(value.get("projectName")), nullableText(value.get("companyPublicId")),
                    nullableText(value.get("companyName")),
                    nullableText(value.get("counterpartyPublicId")), nullableText(value.get("projectPublicId")),
                    nullableText(value.get("currency")), nullableText(value.get("formType")),
                    nullableText(value.get("sourceDocumentId")), nullableText(value.get("sourceVersionId")),
                    nullableText(value.get("workflowInstanceId")), nullableText(value.get("nodeCode")),
                    nullableText(value.get("status")), nullableText(value.get("arrivedAt")),
                    nullableText(value.get("completedAt")), longValue(value.get("durationSeconds")),
                    longValue(value.get("returnCount")), longValue(value.get("pendingTaskCount")),
                    nullableText(value.get("businessDate")), nullableText(value.get("updatedAt")), nullableText(value.get("metricAmount")));
            case "archive-completeness" -> new ReportViews.ArchiveCompletenessSourceView(nullableText(value.get("rowId")), nullableText(value.get("businessNo")),
                    nullableText(value.get("projectName")), nullableText(value.get("companyPublicId")), nullableText(value.get("companyName")),
                    nullableText(value.get("counterpartyPublicId")), nullableText(value.get("projectPublicId")),
                    nullableText(value.get("currency")), nullableText(value.get("packageId")),
                    integerValue(value.get("packageVersion")), nullableText(value.get("completeness")),
                    longValue(value.get("missingCount")), longValue(value.get("pendingCount")),
                    longValue(value.get("notApplicableCount")), longValue(value.get("presentCount")),
                    longValue(value.get("totalItemCount")), bool(value.get("frozen")), nullableText(value.get("status")),
                    nullableText(value.get("businessDate")), nullableText(value.get("updatedAt")), nullableText(value.get("metricAmount")));
            default -> throw new IllegalStateException("Validated report code is not mapped: " + code);
        };
    }

    /**
     * Copies a raw row into a new insertion-ordered map with camelCase keys and money-formatted
     * BigDecimals, leaving the input unchanged. If two raw keys yield the same camelCase name,
     * such as row_id and rowId, the later one wins.
     */
    private Map<String, Object> normalizeMap(Map<String, Object> raw) {
        Map<String, Object> result = new LinkedHashMap<>();
        raw.forEach((key, value) -> result.put(camel(key), scalarValue(value)));
        return result;
    }

    /**
     * Builds the drilldown metric cards in a fixed order per report. Every value passes through
     * scalar, so a missing source key shows as an empty string rather than dropping the card.
     */
    private List<ReportViews.ReportMetricGroupView> metricGroups(String code, Map<String, Object> source) {
        List<ReportViews.ReportMetricGroupView> groups = new ArrayList<>();
        switch (code) {
            case "project-ledger" -> {
                groups.add(group("CONTRACT", "合同执行", source.get("contractAmount")));
                groups.add(group("RECEIPT", "收款", source.get("receiptAmount")));
                groups.add(group("COST", "成本", source.get("costAmount")));
                groups.add(group("PAYMENT", "实际付款", source.get("paymentAmount")));
                groups.add(group("ACCOUNTING", "已完成凭证", source.get("completedVoucherCount")));
                groups.add(group("ARCHIVE", "资料完整率", source.get("completeness")));
            }
            case "contract-execution" -> {
                groups.add(group("INVOICE", "净开票", source.get("invoicedAmount")));
                groups.add(group("PENDING_PAYABLE", "待确认应付", source.get("pendingPayableAmount")));
                groups.add(group("PAYABLE", "应付", source.get("payableAmount")));
                groups.add(group("PAID", "已付", source.get("paidAmount")));
                groups.add(group("AVAILABLE", "可付余额", source.get("availableAmount")));
            }
            case "receipt-invoice" -> {
                groups.add(group("CURRENT", "本次金额", source.get("amount")));
                groups.add(group("CUMULATIVE_RECEIPT", "累计收款", source.get("cumulativeReceiptAmount")));
                groups.add(group("CUMULATIVE_INVOICE", "累计净开票", source.get("cumulativeInvoiceAmount")));
                groups.add(group("OUTSTANDING", "未收金额", source.get("outstandingAmount")));
            }
            case "payment-progress" -> {
                groups.add(group("REQUESTED", "申请金额", source.get("requestedAmount")));
                groups.add(group("APPROVED", "批准金额", source.get("approvedAmount")));
                groups.add(group("PAYMENT_RESULT", "已复核线下结果", source.get("resultAmount")));
                groups.add(group("RECEIPT", "回单文件数", source.get("receiptFileCount")));
            }
            case "workflow-duration" -> {
                groups.add(group("DURATION", "节点耗时（秒）", source.get("durationSeconds")));
                groups.add(group("RETURN", "退回次数", source.get("returnCount")));
                groups.add(group("PENDING", "未处理任务", source.get("pendingTaskCount")));
            }
            case "archive-completeness" -> {
                groups.add(group("MISSING", "缺失", source.get("missingCount")));
                groups.add(group("PENDING", "待补", source.get("pendingCount")));
                groups.add(group("NOT_APPLICABLE", "不涉及", source.get("notApplicableCount")));
                groups.add(group("PRESENT", "已齐全", source.get("presentCount")));
            }
            // Would leave the list empty, but every code that passes normalizeReportCode matches
            // one of the cases above.
            default -> {
            }
        }
        return groups;
    }

    /**
     * Related records, source forms, approvals and attachments use text(), which turns null into
     * an empty string, unlike the nullableText used for rows. Amounts pass through scalar for
     * two-decimal formatting.
     */
    private ReportViews.ReportRelatedRecordView relatedRecord(Map<String, Object> raw) {
        Map<String, Object> value = normalizeMap(raw);
        return new ReportViews.ReportRelatedRecordView(text(value.get("relationType")), text(value.get("objectType")),
                text(value.get("publicId")), text(value.get("businessNo")), text(value.get("status")),
                scalar(value.get("amount")), text(value.get("businessDate")), text(value.get("sourceDocumentId")));
    }

    /**
     * versionNo goes through integer(), so a missing version stays null instead of becoming 0;
     * exactVersion reads false when absent.
     */
    private ReportViews.ReportSourceFormView sourceForm(Map<String, Object> raw) {
        Map<String, Object> value = normalizeMap(raw);
        return new ReportViews.ReportSourceFormView(text(value.get("publicId")), text(value.get("businessNo")),
                text(value.get("formType")), text(value.get("sourceSystem")), text(value.get("sourceNo")),
                text(value.get("status")), text(value.get("sourceVersionId")), integer(value.get("versionNo")),
                text(value.get("relationType")), text(value.get("ownerType")), text(value.get("ownerPublicId")),
                bool(value.get("exactVersion")));
    }

    /**
     * Times such as actedAt are rendered with String.valueOf here, not with
     * SQL_TIMESTAMP_FORMATTER.
     */
    private ReportViews.ReportApprovalEventView approval(Map<String, Object> raw) {
        Map<String, Object> value = normalizeMap(raw);
        return new ReportViews.ReportApprovalEventView(text(value.get("publicId")), text(value.get("sourceDocumentId")),
                text(value.get("sourceVersionId")), text(value.get("nodeCode")), text(value.get("action")),
                text(value.get("actorName")), text(value.get("opinion")), text(value.get("actedAt")));
    }

    /**
     * versionNo stays nullable as in sourceForm, and every text field falls back to an empty
     * string.
     */
    private ReportViews.ReportAttachmentView attachment(Map<String, Object> raw) {
        Map<String, Object> value = normalizeMap(raw);
        return new ReportViews.ReportAttachmentView(text(value.get("fileId")), text(value.get("ownerType")),
                text(value.get("ownerId")), text(value.get("sourceDocumentId")), text(value.get("documentType")),
                text(value.get("displayName")), text(value.get("scanStatus")), integer(value.get("versionNo")));
    }

    /**
     * Drops each underscore and upper-cases the character after it, so completed_voucher_count
     * becomes completedVoucherCount. Keys already in camelCase pass through unchanged. A trailing
     * underscore vanishes, a run such as a__b gives aB, and no character is ever lower-cased.
     */
    private static String camel(String key) {
        StringBuilder result = new StringBuilder(key.length());
        boolean upper = false;
        for (char character : key.toCharArray()) {
            if (character == '_') {
                upper = true;
            } else if (upper) {
                result.append(Character.toUpperCase(character));
                upper = false;
            } else {
                result.append(character);
            }
        }
        return result.toString();
    }

    /**
     * Only BigDecimal values change, to scale 2 with half-up rounding, so 12.345 becomes the
     * string 12.35. From then on money is text, not a number.
     */
    private static Object scalarValue(Object value) {
        return value instanceof BigDecimal decimal ? money(decimal) : value;
    }

    /**
     * scalar turns a null metric into an empty string and a BigDecimal into two decimals.
     */
    private static ReportViews.ReportMetricGroupView group(String code, String label, Object value) {
        return new ReportViews.ReportMetricGroupView(code, label, scalar(value));
    }

    /**
     * Returns the defaults for null or empty input. Otherwise it trims each name, keeps only names
     * in the report's default list, removes duplicates and keeps the caller's order. For
     * receipt-invoice, [' amount', 'status', 'bogus', 'status'] gives [amount, status].
     */
    private static List<String> columns(String code, String[] requested) {
        List<String> defaults = DEFAULT_COLUMNS.get(code);
        if (requested == null || requested.length == 0) {
            return defaults;
        }
        Set<String> allowed = Set.copyOf(defaults);
        List<String> result = Arrays.stream(requested).map(String::trim)
                .filter(allowed::contains).distinct().toList();
        if (result.isEmpty()) {
            throw validation("导出列不在当前报表白名单中");
        }
        return result;
    }

    /**
     * Accepts at most 3 "field,direction" terms besides rowId, separated by ";". Fields must be unique,
     * directions are case-insensitive asc/desc, and rowId may only ascend. rowId is appended when
     * absent so paging has a total order. Example: "amount,DESC" becomes "amount,desc;rowId,asc".
     */
    private static String normalizeSort(String code, String requested) {
        // A blank request skips every check below and returns DEFAULT_SORT.
        if (requested == null || requested.isBlank()) {
            return DEFAULT_SORT;
        }
        Map<String, String> allowed = SORT_COLUMNS.get(code);
        List<String> normalized = new ArrayList<>();
        Set<String> fields = new HashSet<>();
        // split with limit -1 keeps empty terms, so a trailing ';' produces an empty term that
        // then fails the format check.
        String[] terms = requested.trim().split(";", -1);
        // rowId terms are left out of the limit, but updatedAt counts toward it. The count runs
        // before any term is validated, so four terms fail with the count error even when they are
        // malformed.
        long sortFields = Arrays.stream(terms).filter(term -> !"rowId".equals(term.split(",", -1)[0].trim())).count();
        if (sortFields > 3) {
            throw validation("排序字段不能超过 3 个");
        }
        for (String term : terms) {
            // Each term needs exactly one comma, so 'amount' or 'amount,desc,x' fail as an invalid
            // format.
            String[] parts = term.trim().split(",", -1);
            if (parts.length != 2) {
                throw validation("排序格式无效");
            }
            String field = parts[0].trim();
            String direction = parts[1].trim().toLowerCase(Locale.ROOT);
            // updatedAt and rowId are accepted for every report even though they are absent from
            // SORT_COLUMNS; sortSql maps them to fixed column names.
            if (!allowed.containsKey(field) && !"updatedAt".equals(field) && !"rowId".equals(field)) {
                throw validation("当前报表不支持该排序字段");
            }
            if (!"asc".equals(direction) && !"desc".equals(direction)) {
                throw validation("排序方向无效");
            }
            // Duplicates are judged by the trimmed field name, so 'status,asc;status,desc' fails.
            if (!fields.add(field)) {
                throw validation("排序字段不能重复");
            }
            if ("rowId".equals(field) && !"asc".equals(direction)) {
                throw validation("rowId 只能升序排序");
            }
            normalized.add(field + "," + direction);
        }
        if (!fields.contains("rowId")) {
            normalized.add("rowId,asc");
        }
        return String.join(";", normalized);
    }

    /**
     * Revalidates the stored sort against the current whitelist. Any validation error becomes the
     * conflict error, and a blank stored sort yields DEFAULT_SORT.
     */
    private static String frozenSort(String code, String value) {
        try {
            return normalizeSort(code, value);
        } catch (BusinessException exception) {
            throw snapshotChanged();
        }
    }

    /**
     * Turns a normalized sort into an ORDER BY list, e.g. 'projectName,asc;rowId,asc' becomes
     * 'report.project_name ASC, report.row_id ASC'. It expects output of normalizeSort or
     * DEFAULT_SORT, where every field has a column and every term a direction. The result holds
     * only whitelist column names and ASC or DESC, never caller text.
     */
    private static String sortSql(String code, String sort) {
        Map<String, String> allowed = SORT_COLUMNS.get(code);
        return Arrays.stream(sort.split(";")).map(term -> {
            String[] parts = term.split(",", -1);
            String field = parts[0];
            String column = "updatedAt".equals(field) ? "updated_at"
                    : "rowId".equals(field) ? "row_id" : allowed.get(field);
            return "report." + column + " " + parts[1].toUpperCase(Locale.ROOT);
        }).reduce((left, right) -> left + ", " + right).orElseThrow(() -> new IllegalStateException("Sort is required"));
    }

    /**
     * Builds the field-to-column map from the given names, then returns an unmodifiable copy.
     * Map.copyOf does not keep insertion order, and only lookups by key are made on it.
     */
    private static Map<String, String> sortColumns(String... columns) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String column : columns) {
            result.put(column, snake(column));
        }
        return Map.copyOf(result);
    }

    /**
     * Inserts an underscore between a lowercase letter and the capital after it, then lower-cases
     * everything, so pendingPayableAmount gives pending_payable_amount.
     */
    private static String snake(String value) {
        return value.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }

    /**
     * Reads back the stored filter JSON and keeps only the seven filter fields; the code, version,
     * actor and fingerprint entries in it are ignored because filter() recomputes them. JSON
     * errors and IllegalArgumentException raised while building the values become the conflict
     * error.
     */
    @SuppressWarnings("unchecked")
    private FrozenFilter frozenFilter(String value) {
        try {
            Map<String, Object> raw = objectMapper.readValue(value, new TypeReference<>() {
            });
            // Ids use text(), so stored nulls become empty strings, which optionalId in filter()
            // turns back into null and keeps the hash stable; keyword and status keep null through
            // nullableText.
            return new FrozenFilter(text(raw.get("companyId")), text(raw.get("projectId")),
                    text(raw.get("counterpartyId")),
                    nullableText(raw.get("keyword")), nullableText(raw.get("status")), localDate(raw.get("dateFrom")),
                    localDate(raw.get("dateTo")));
        } catch (JsonProcessingException | IllegalArgumentException exception) {
            throw snapshotChanged();
        }
    }

    /**
     * Rebuilds the column list through columns(), so a stored column no longer in the whitelist is
     * dropped. Only JSON parse failures are turned into the conflict error here.
     */
    @SuppressWarnings("unchecked")
    private List<String> frozenColumns(String code, String value) {
        try {
            List<String> requested = objectMapper.readValue(value, new TypeReference<>() {
            });
            return columns(code, requested.toArray(String[]::new));
        } catch (JsonProcessingException exception) {
            throw snapshotChanged();
        }
    }

    /**
     * Null stays null and Timestamps get SQL_TIMESTAMP_FORMATTER. Everything else goes through
     * String.valueOf, so money already normalized to text passes through unchanged.
     */
    private static String nullableText(Object value) {
        if (value instanceof Timestamp timestamp) {
            return SQL_TIMESTAMP_FORMATTER.format(timestamp.toInstant());
        }
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Parses the ISO yyyy-MM-dd text form of the value; any other form throws from
     * LocalDate.parse.
     */
    private static LocalDate localDate(Object value) {
        return value == null ? null : LocalDate.parse(String.valueOf(value));
    }

    /**
     * Writes a header of the raw column names, unquoted, then one line per row, each ended by \n.
     * Every cell is wrapped in double quotes with inner quotes doubled, and cells are joined by
     * commas. A missing key or null value gives an empty quoted cell, and He said "ok" is written
     * as "He said ""ok""".
     */
    private static String csv(List<String> columns, List<Map<String, Object>> rows) {
        StringBuilder output = new StringBuilder();
        output.append(String.join(",", columns)).append('\n');
        for (Map<String, Object> row : rows) {
            for (int index = 0; index < columns.size(); index++) {
                if (index > 0) {
                    output.append(',');
                }
                Object value = row.get(columns.get(index));
                String cell = csvSafe(value == null ? "" : String.valueOf(value));
                output.append('"').append(cell.replace("\"", "\"\"")).append('"');
            }
            output.append('\n');
        }
        return output.toString();
    }

    /**
     * Validates and normalizes the filter fields, defaults an empty date range to the current UTC
     * month, and hashes every identifying value. The hash is SHA-256 of the JSON of an
     * insertion-ordered map, so changing the key order, adding a key or changing how the
     * ObjectMapper writes dates changes every hash and makes pending exports unconfirmable.
     */
    private Filter filter(String reportCode, String scopeFingerprint, Actor actor, String companyId, String projectId,
            String counterpartyId, String keyword, String status, LocalDate dateFrom, LocalDate dateTo) {
        String company = optionalId(companyId);
        String project = optionalId(projectId);
        String counterparty = optionalId(counterpartyId);
        String text = clean(keyword, 100);
        String safeStatus = clean(status, 32);
        // Status is trimmed, limited to 32 characters and upper-cased before the whitelist check.
        if (safeStatus != null) {
            safeStatus = safeStatus.toUpperCase(Locale.ROOT);
            if (!STATUSES.get(reportCode).contains(safeStatus)) {
                throw validation("状态不适用于当前报表");
            }
        }
        LocalDate from = dateFrom;
        LocalDate to = dateTo;
        // The current UTC month is used only when both dates are missing, e.g. day 1 to day 30 in
        // a 30-day month. A single given date leaves the other end open as null.
        if (from == null && to == null) {
            LocalDate today = LocalDate.now(ZoneOffset.UTC);
            from = today.withDayOfMonth(1);
            to = today.withDayOfMonth(today.lengthOfMonth());
        }
        // Equal dates are allowed; only an end before the start fails.
        if (from != null && to != null && to.isBefore(from)) {
            throw validation("日期范围无效");
        }
        // The defaulted dates are what gets hashed and stored, so a confirmation on a later day
        // still sees the range chosen at preparation.
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("reportCode", reportCode);
        values.put("definitionVersion", DEFINITION_VERSION);
        values.put("actorPublicId", actor.publicId());
        values.put("roleCode", actor.roleCode());
        values.put("scopeFingerprint", scopeFingerprint);
        values.put("companyId", company);
        values.put("projectId", project);
        values.put("counterpartyId", counterparty);
        values.put("keyword", text);
        values.put("status", safeStatus);
        values.put("dateFrom", from);
        values.put("dateTo", to);
        // The hash is taken over this exact map, and the same map is returned for storage as the
        // filter JSON.
        return new Filter(company, project, counterparty, text, safeStatus, from, to, sha256(json(values)), values);
    }

    /**
     * Prefixes an apostrophe when the first non-whitespace character is =, +, - or @, so
     * spreadsheet tools do not read the cell as a formula. The apostrophe goes before the original
     * text, leading spaces included, so a money value of -12.50 appears as '-12.50 in the file.
     */
    private static String csvSafe(String value) {
        String trimmed = value.stripLeading();
        return !trimmed.isEmpty() && "=+-@".indexOf(trimmed.charAt(0)) >= 0 ? "'" + value : value;
    }

    /**
     * One 409 error covers every stale or changed export state, so the client cannot tell which
     * check failed.
     */
    private static BusinessException snapshotChanged() {
        return new BusinessException(HttpStatus.CONFLICT, ErrorCode.VERSION_CONFLICT,
                "报表口径、筛选或权限范围已变化，请刷新后重新导出");
    }

    /**
     * Combines the principal's internal userId and publicId with the active role. The userId goes
     * to mapper queries, while the publicId and role go into hashes and export ownership checks.
     */
    private Actor actor() {
        FinancePrincipal principal = identityContext.requirePrincipal();
        return new Actor(principal.userId(), principal.publicId(), identityContext.requireActiveRole());
    }

    /**
     * Trims and lower-cases before the lookup, so ' Project-Ledger ' is accepted; null becomes an
     * empty string and fails.
     */
    private static String normalizeReportCode(String reportCode) {
        String code = reportCode == null ? "" : reportCode.trim().toLowerCase(Locale.ROOT);
        if (!REPORT_CODES.contains(code)) {
            throw validation("不支持的报表编码");
        }
        return code;
    }

    /**
     * Same rules as optionalId, but an absent value is also a validation error.
     */
    private static String requiredId(String value) {
        String result = optionalId(value);
        if (result == null) {
            throw validation("公开编号格式无效");
        }
        return result;
    }

    /**
     * Absent input gives null. Present input must be exactly 26 characters drawn from digits and
     * capitals other than I, L, O and U; anything longer fails the length check in clean before
     * the pattern is tried.
     */
    private static String optionalId(String value) {
        String normalized = clean(value, 26);
        if (normalized == null) {
            return null;
        }
        if (!normalized.matches("[0-9A-HJKMNP-TV-Z]{26}")) {
            throw validation("公开编号格式无效");
        }
        return normalized;
    }

    /**
     * Blank input counts as absent and returns null. Otherwise the trimmed value may hold at most
     * max characters, counted after trimming.
     */
    private static String clean(String value, int max) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String result = value.trim();
        if (result.length() > max) {
            throw validation("查询条件不能超过 " + max + " 个字符");
        }
        return result;
    }

    /**
     * A serialization failure becomes IllegalStateException rather than a business error.
     */
    private String json(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException exception) {
            throw new IllegalStateException("Report filter cannot be serialized", exception);
        }
    }

    /**
     * Returns 64 lowercase hex characters over the UTF-8 bytes. Callers compare hashes with
     * equalsIgnoreCase, so an upper-case copy sent back by a client still matches.
     */
    private static String sha256(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is not available", exception);
        }
    }

    /**
     * Null reads as 0.00 here, unlike scalar, which maps null to an empty string.
     */
    private static String money(BigDecimal value) {
        return value == null ? "0.00" : value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String scalar(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal decimal) {
            return money(decimal);
        }
        return String.valueOf(value);
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Null reads as 0 and non-numeric text throws NumberFormatException. Fractional numbers are
     * truncated, so 3.9 gives 3.
     */
    private static long longValue(Object value) {
        if (value == null) {
            return 0;
        }
        return value instanceof Number number ? number.longValue() : Long.parseLong(String.valueOf(value));
    }

    /**
     * Narrows through intValue, so a number beyond int range wraps instead of failing.
     */
    private static int integerValue(Object value) {
        if (value == null) {
            return 0;
        }
        return value instanceof Number number ? number.intValue() : Integer.parseInt(String.valueOf(value));
    }

    /**
     * Nullable counterpart of integerValue: null stays null instead of becoming 0.
     */
    private static Integer integer(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof Number number ? number.intValue() : Integer.valueOf(String.valueOf(value));
    }

    /**
     * Non-zero numbers are true. Other values go through Boolean.parseBoolean, so null, 'yes' or
     * '1' as text all read false, while 'TRUE' reads true.
     */
    private static boolean bool(Object value) {
        if (value instanceof Boolean booleanValue) {
            return booleanValue;
        }
        if (value instanceof Number number) {
            return number.intValue() != 0;
        }
        return Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * Label paired with metricTotal in the list summary; every normalized code has its own case,
     * so the default is never returned for one.
     */
    private static String metricLabel(String code) {
        return switch (code) {
            case "project-ledger" -> "合同额合计";
            case "contract-execution" -> "合同执行额合计";
            case "receipt-invoice" -> "收款及净开票合计";
            case "payment-progress" -> "申请金额合计";
            case "workflow-duration" -> "节点耗时（秒）合计";
            case "archive-completeness" -> "平均完整率";
            default -> "指标合计";
        };
    }

    /**
     * Applies only to the four money reports. The summary must report at most one currency and no
     * MIXED marker, or the whole list request fails instead of showing a cross-currency total. A
     * null summary row passes.
     */
    private static void requireUnambiguousCurrencySummary(String code, ReportMapper.SummaryRow summary) {
        if (Set.of("project-ledger", "contract-execution", "receipt-invoice", "payment-progress").contains(code)
                && summary != null && (summary.currencyCount() > 1 || summary.currencies() != null
                && summary.currencies().contains("MIXED"))) {
            throw validation("当前筛选包含多种币种，系统不会生成跨币种金额合计，请按币种缩小筛选范围");
        }
    }

    /**
     * Ceiling division: 101 rows at size 20 gives (101 + 19) / 20 = 6 pages, and zero rows gives
     * zero pages. size is never zero because page() allows only 20, 50 or 100.
     */
    private static int totalPages(long total, int size) {
        return total == 0 ? 0 : (int) ((total + size - 1L) / size);
    }

    /**
     * Pages are numbered from 1, and only the three fixed page sizes are accepted.
     */
    private static Page page(int page, int size) {
        if (page < 1 || !Set.of(20, 50, 100).contains(size)) {
            throw validation("分页参数无效");
        }
        return new Page(page, size);
    }

    /**
     * Validation errors map to 422 with VALIDATION_FAILED; not-found errors below map to 404 with
     * RESOURCE_NOT_FOUND.
     */
    private static BusinessException validation(String message) {
        return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED, message);
    }

    private static BusinessException notFound(String message) {
        return new BusinessException(HttpStatus.NOT_FOUND, ErrorCode.RESOURCE_NOT_FOUND, message);
    }

    /**
     * userId goes into mapper queries, while publicId and roleCode identify the owner of filter
     * hashes and export requests.
     */
    private record Actor(long userId, String publicId, String roleCode) {
    }

    private record Page(int page, int size) {
        int offset() {
            // Computed in long so it cannot overflow int, e.g. page 3 at size 50 gives offset 100.
            // A result past Integer.MAX_VALUE is clamped to that value.
            long value = (long) (page - 1) * size;
            return value > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) value;
        }
    }

    /**
     * Normalized filter fields plus the SHA-256 hash and the exact map that was hashed; the map is
     * serialized again as the stored filter JSON.
     */
    private record Filter(String companyId, String projectId, String counterpartyId, String keyword, String status,
            LocalDate dateFrom,
            LocalDate dateTo, String hash, Map<String, Object> values) {
    }

    /**
     * Filter values read back from stored JSON, before filter() revalidates and rehashes them.
     */
    private record FrozenFilter(String companyId, String projectId, String counterpartyId, String keyword, String status,
            LocalDate dateFrom, LocalDate dateTo) {
    }
}
