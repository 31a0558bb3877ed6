/*
 * Runs audit log queries and exports for the current user. Each public method first requires a
 * global permission. It then normalizes the inputs through clean, cleanResult, cleanSort,
 * timeRange and page into a Filter. It passes that Filter, the caller's user id, active role and
 * permission, and a UTC timestamp to AuditQueryMapper. The view method turns rows into views and
 * masks sensitive data in the reason and in the before and after JSON. Export counts and then
 * loads the rows inside one repeatable-read transaction, builds and hashes a CSV, writes an export
 * log row and records an audit event.
 */
package com.dorlefen.finance.audit.application;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dorlefen.finance.audit.api.AuditContracts;
import com.dorlefen.finance.audit.api.AuditViews;
import com.dorlefen.finance.audit.infrastructure.AuditQueryMapper;
import com.dorlefen.finance.iam.domain.FinancePrincipal;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.api.PageResult;
import com.dorlefen.finance.shared.audit.AuditService;
import com.dorlefen.finance.shared.id.UlidGenerator;
import com.dorlefen.finance.shared.infrastructure.RequestContext;
import com.dorlefen.finance.shared.security.AuthorizationService;
import com.dorlefen.finance.shared.security.IdentityContext;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AuditApplicationService {
    private static final Set<String> RESULT_CODES = Set.of("SUCCESS", "FAILED", "DENIED", "BLOCKED");
    private static final Set<String> SORTS = Set.of("occurredAt,asc", "occurredAt,desc", "eventSequence,asc", "eventSequence,desc");
    private static final String VIEW_PERMISSION = "audit:log:view";
    private static final String EXPORT_PERMISSION = "audit:log:export";
    /**
     * Hard cap on rows per export. Export counts before loading any rows and fails with 422 above
     * this cap, which also keeps the limit passed to the mapper within int range.
     */
    private static final int EXPORT_ROW_LIMIT = 50_000;
    private final AuditQueryMapper mapper;
    private final AuthorizationService authorizationService;
    private final IdentityContext identityContext;
    private final AuditService auditService;
    private final UlidGenerator ulidGenerator;
    private final ObjectMapper objectMapper;

    public AuditApplicationService(AuditQueryMapper mapper, AuthorizationService authorizationService, IdentityContext identityContext,
                                   AuditService auditService, UlidGenerator ulidGenerator, ObjectMapper objectMapper) {
        this.mapper = mapper;
        this.authorizationService = authorizationService;
        this.identityContext = identityContext;
        this.auditService = auditService;
        this.ulidGenerator = ulidGenerator;
        this.objectMapper = objectMapper;
    }

    @Transactional(readOnly = true)
    public PageResult<AuditViews.AuditLogView> list(Instant occurredFrom, Instant occurredTo, String actorId,
                                                    String identityCode, String objectType, String objectId, String action,
                                                    String requestId, String result, String keyword, String sort, int page,
                                                    int size) {
        // Only the global permission is checked here. The queries below receive the actor, role,
        // permission and scopeAsOf, whereas detail checks scope on the loaded row.
        authorizationService.requirePermission(VIEW_PERMISSION);
        Page requested = page(page, size);
        String safeRequestId = clean(requestId);
        // A request id widens the default window to all history. Without a request id and without
        // a from value, only the 24 hours before the end are searched.
        TimeRange range = timeRange(occurredFrom, occurredTo, safeRequestId != null);
        Filter filter = new Filter(range.from(), range.to(), clean(actorId), clean(identityCode), clean(objectType),
                clean(objectId), clean(action), safeRequestId, cleanResult(result), clean(keyword), cleanSort(sort));
        Actor actor = actor();
        // One timestamp, cut to milliseconds, is shared by the list and count calls, so both are
        // evaluated at the same point in time.
        LocalDateTime scopeAsOf = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MILLIS);
        List<AuditViews.AuditLogView> rows = mapper.list(actor.userId(), actor.roleCode(), VIEW_PERMISSION, scopeAsOf,
                filter.from(), filter.to(), filter.actorId(), filter.identityCode(),
                filter.objectType(), filter.objectId(), filter.action(), filter.requestId(), filter.result(),
                filter.keyword(), filter.sort(), requested.size(), requested.offset())
                .stream().map(this::view).toList();
        // The count uses the same filters without sort or paging, so the page meta reflects all
        // matching rows, not just this page.
        long total = mapper.count(actor.userId(), actor.roleCode(), VIEW_PERMISSION, scopeAsOf, filter.from(),
                filter.to(), filter.actorId(), filter.identityCode(), filter.objectType(), filter.objectId(),
                filter.action(), filter.requestId(), filter.result(), filter.keyword());
        return new PageResult<>(rows, total, requested.page(), requested.size());
    }

    @Transactional(readOnly = true)
    public AuditViews.AuditLogView detail(String publicId) {
        authorizationService.requirePermission(VIEW_PERMISSION);
        AuditQueryMapper.AuditRow row = mapper.findByPublicId(publicId);
        if (row == null) {
            throw new BusinessException(HttpStatus.NOT_FOUND, ErrorCode.RESOURCE_NOT_FOUND, "审计记录不存在");
        }
        authorizationService.requireScope(VIEW_PERMISSION, row.companyPublicId(), row.projectPublicId());
        return view(row);
    }

    /**
     * Repeatable read keeps the count and the later list on one snapshot, so the row limit and the
     * size comparison refer to the same data.
     */
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    public AuditViews.AuditExportView export(AuditContracts.AuditExportRequest request) {
        authorizationService.requirePermission(EXPORT_PERMISSION);
        // A missing body becomes an all-null request, which yields the default 24-hour window and
        // the occurredAt,desc sort.
        AuditContracts.AuditExportRequest safe = request == null
                ? new AuditContracts.AuditExportRequest(null, null, null, null, null, null, null, null, null, null, null)
                : request;
        String safeRequestId = clean(safe.requestId());
        TimeRange range = timeRange(safe.occurredFrom(), safe.occurredTo(), safeRequestId != null);
        Filter filter = new Filter(range.from(), range.to(), clean(safe.actorId()), clean(safe.identityCode()),
                clean(safe.objectType()), clean(safe.objectId()), clean(safe.action()), safeRequestId,
                cleanResult(safe.result()), clean(safe.keyword()), cleanSort(safe.sort()));
        Actor actor = actor();
        LocalDateTime scopeAsOf = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MILLIS);
        long total = mapper.count(actor.userId(), actor.roleCode(), EXPORT_PERMISSION, scopeAsOf, filter.from(),
                filter.to(), filter.actorId(), filter.identityCode(), filter.objectType(), filter.objectId(),
                filter.action(), filter.requestId(), filter.result(), filter.keyword());
        // For example, 50,001 matching rows fail here with 422 before any row is loaded, while
        // 50,000 rows pass.
        if (total > EXPORT_ROW_LIMIT) {
            throw validation("审计导出结果超过 " + EXPORT_ROW_LIMIT + " 行上限，请缩小筛选范围");
        }
        // Loads every matching row in one call, with the limit set to the counted total and the
        // offset set to 0. toIntExact cannot overflow here, because total is at most 50,000.
        List<AuditViews.AuditLogView> rows = mapper.list(actor.userId(), actor.roleCode(), EXPORT_PERMISSION, scopeAsOf,
                filter.from(), filter.to(), filter.actorId(), filter.identityCode(),
                filter.objectType(), filter.objectId(), filter.action(), filter.requestId(), filter.result(),
                filter.keyword(), filter.sort(), Math.toIntExact(total), 0)
                .stream().map(this::view).toList();
        // A row count that differs from the counted total means the count and the list saw
        // different data, so the export is refused with 409.
        if (rows.size() != total) {
            throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.VERSION_CONFLICT,
                    "审计导出快照已变化，请重新执行导出");
        }
        // The byte order mark lets spreadsheet programs detect UTF-8. It is part of the hashed
        // content, so the checksum covers exactly the text returned.
        String content = "\uFEFF" + csv(rows);
        String sha256 = sha256(content);
        String exportId = ulidGenerator.next();
        // Stores the normalized filters, the exported column names, the row count and the
        // checksum. The column list must stay in step with the header written by csv.
        mapper.insertExportLog(exportId, RequestContext.requestId(), actor.publicId(), actor.roleCode(), json(filter.values()),
                json(List.of("eventSequence", "occurredAt", "username", "activeRole", "actionCode", "objectType",
                        "objectPublicId", "resultCode", "requestId")), rows.size(), sha256);
        // The export itself goes into the audit trail with its id, row count and checksum.
        auditService.record("AUDIT_LOG_EXPORT", "AUDIT_LOG", null, "SUCCESS", null, null,
                Map.of("exportId", exportId, "rowCount", rows.size(), "sha256", sha256));
        return new AuditViews.AuditExportView(exportId, rows.size(), sha256, "audit-logs.csv", content);
    }

    /**
     * allowedActions is always VIEW. occurredAt is read as a UTC LocalDateTime and converted to an
     * Instant.
     */
    private AuditViews.AuditLogView view(AuditQueryMapper.AuditRow row) {
        return new AuditViews.AuditLogView(row.publicId(), row.eventSequence(), row.requestId(), row.userPublicId(), row.username(),
                row.activeRole(), row.companyPublicId(), row.projectPublicId(), row.actionCode(), row.objectType(),
                row.objectPublicId(), row.resultCode(), maskReason(row.reason()), mask(row.beforeJson()), mask(row.afterJson()),
                row.occurredAt().toInstant(ZoneOffset.UTC), List.of("VIEW"));
    }

    /**
     * Null or blank input is returned unchanged. Valid JSON is parsed, masked by key and written
     * back. Any failure falls back to a case-insensitive regex that replaces the quoted value
     * after keys such as password or token with ***.
     */
    private String mask(String value) {
        if (value == null || value.isBlank()) {
            return value;
        }
        try {
            JsonNode node = objectMapper.readTree(value);
            maskNode(node);
            return objectMapper.writeValueAsString(node);
        } catch (Exception ignored) {
            return value.replaceAll("(?i)(password|token|accountNo|idCard|phone|salary)\\\"?\\s*:\\s*\\\"[^\\\"]*\\\"", "$1:\"***\"");
        }
    }

    private String maskReason(String value) {
        if (value == null || value.isBlank()) {
            return value;
        }
        // Masks standalone runs of 11 to 19 digits and keeps the last four, so 12345678901 becomes
        // ***8901. Runs of 10 or fewer digits, or 20 or more, stay unchanged.
        return value.replaceAll("(?<!\\d)\\d{7,15}(\\d{4})(?!\\d)", "***$1");
    }

    private void maskNode(JsonNode node) {
        if (node == null) {
            return;
        }
        if (node.isObject()) {
            node.fieldNames().forEachRemaining(name -> {
                JsonNode child = node.get(name);
                // A field whose lowercased name contains any of these words has its whole value
                // replaced by ***, nested objects included, so bankAccount and accessToken are
                // masked. Every other field is searched recursively.
                if (name.toLowerCase().matches(".*(password|token|account|idcard|phone|salary|secret).*")) {
                    ((ObjectNode) node).put(name, "***");
                } else {
                    maskNode(child);
                }
            });
        } else if (node.isArray()) {
            // Array elements are searched as well; a scalar value that is not under a matching key
            // is left untouched.
            node.forEach(this::maskNode);
        }
    }

    /**
     * Writes the header and then one line per row, each cell quoted by csvCell and each line ended
     * by a newline.
     */
    private static String csv(List<AuditViews.AuditLogView> rows) {
        StringBuilder output = new StringBuilder(
                "eventSequence,occurredAt,username,activeRole,actionCode,objectType,objectPublicId,resultCode,requestId\n");
        for (AuditViews.AuditLogView row : rows) {
            List<String> values = Arrays.asList(String.valueOf(row.eventSequence()), String.valueOf(row.occurredAt()),
                    row.username(), row.activeRole(), row.actionCode(), row.objectType(),
                    row.objectPublicId(), row.resultCode(), row.requestId());
            output.append(values.stream().map(AuditApplicationService::csvCell)
                    .reduce((a, b) -> a + "," + b).orElse(""))
                    .append('\n');
        }
        return output.toString();
    }

    private static String csvCell(String value) {
        String safe = value == null ? "" : value;
        // Leading blanks are skipped only for the check below, and the apostrophe goes before
        // them, so " -5" ends as "' -5".
        String leading = safe.stripLeading();
        // Prefix cells that a spreadsheet would read as a formula
        if (!leading.isEmpty() && "=+-@".indexOf(leading.charAt(0)) >= 0) {
            safe = "'" + safe;
        }
        // Inner quotes are doubled and the whole cell is wrapped in quotes, so a"b becomes "a""b"
        // and =SUM(A1) becomes "'=SUM(A1)".
        return "\"" + safe.replace("\"", "\"\"") + "\"";
    }

    /**
     * Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex characters.
     */
    private static String sha256(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is not available", exception);
        }
    }

    private String json(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException exception) {
            throw new IllegalStateException("Audit export filter cannot be serialized", exception);
        }
    }

    /**
     * Fails through IdentityContext when there is no principal or no active role. The numeric
     * userId goes to the queries, and the publicId goes to the export log.
     */
    private Actor actor() {
        FinancePrincipal principal = identityContext.requirePrincipal();
        return new Actor(principal.userId(), principal.publicId(), identityContext.requireActiveRole());
    }

    private static String clean(String value) {
        // Null and blank both become null, so the mapper sees no filter. Other values are trimmed,
        // so " SUCCESS " matches SUCCESS.
        return value == null || value.isBlank() ? null : value.trim();
    }

    private static String cleanResult(String value) {
        String result = clean(value);
        if (result != null && !RESULT_CODES.contains(result)) {
            throw validation("审计结果参数无效");
        }
        return result;
    }

    /**
     * Null or blank falls back to occurredAt,desc. Otherwise the trimmed value must exactly match
     * one of the four SORTS entries, or the call fails with 422.
     */
    private static String cleanSort(String value) {
        String sort = clean(value);
        if (sort == null) {
            return "occurredAt,desc";
        }
        if (!SORTS.contains(sort)) {
            throw validation("审计排序参数无效");
        }
        return sort;
    }

    /**
     * end defaults to now. start defaults to the epoch when a request id is given, and otherwise
     * to 86,400 seconds (24 hours) before end. An end equal to or before start fails with 422.
     */
    private static TimeRange timeRange(Instant from, Instant to, boolean fullRequestHistory) {
        Instant end = to == null ? Instant.now(Clock.systemUTC()) : to;
        Instant start = from == null ? (fullRequestHistory ? Instant.EPOCH : end.minusSeconds(86_400L)) : from;
        if (!end.isAfter(start)) {
            throw validation("审计时间范围无效");
        }
        return new TimeRange(LocalDateTime.ofInstant(start, ZoneOffset.UTC), LocalDateTime.ofInstant(end, ZoneOffset.UTC));
    }

    /**
     * page must be at least 1, and size must be exactly 20, 50 or 100.
     */
    private static Page page(int page, int size) {
        if (page < 1 || !Set.of(20, 50, 100).contains(size)) {
            throw validation("分页参数无效");
        }
        return new Page(page, size);
    }

    /**
     * These input errors map to 422 with VALIDATION_FAILED, while unknown query names are rejected
     * by the controller with 400.
     */
    private static BusinessException validation(String message) {
        return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED, message);
    }

    private record Actor(long userId, String publicId, String roleCode) {
    }

    private record TimeRange(LocalDateTime from, LocalDateTime to) {
    }

    private record Filter(LocalDateTime from, LocalDateTime to, String actorId, String identityCode,
                           String objectType, String objectId, String action, String requestId, String result,
                           String keyword, String sort) {
        /**
         * Insertion order keeps the JSON keys in a fixed order. The times go back as UTC Instants,
         * and null filters stay in the map.
         */
        Map<String, Object> values() {
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("occurredFrom", from.toInstant(ZoneOffset.UTC));
            values.put("occurredTo", to.toInstant(ZoneOffset.UTC));
            values.put("actorId", actorId);
            values.put("identityCode", identityCode);
            values.put("objectType", objectType);
            values.put("objectId", objectId);
            values.put("action", action);
            values.put("requestId", requestId);
            values.put("result", result);
            values.put("keyword", keyword);
            values.put("sort", sort);
            return values;
        }
    }

    private record Page(int page, int size) {
        int offset() {
            // Computed in long so that a large page cannot overflow. Page 3 with size 50 gives
            // 100, and any result above Integer.MAX_VALUE is clamped to that value.
            long value = (long) (page - 1) * size;
            return value > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) value;
        }
    }
}
