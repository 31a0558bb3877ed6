/*
 * Serves read-only, paginated listings of master data, finance ledgers (contracts, costs,
 * payables), archives, reports, audit logs and admin settings. Each public method follows the same
 * path: it checks the requested resource against a fixed whitelist, asks the authorization service
 * for a permission derived from that resource, trims the text filters and validates paging, then
 * calls the mapper's count query and its list query with the same filters and wraps both results
 * in a PageResult. The finance lists also pass the caller's user id, active role and permission
 * code to the mapper, along with validated sort specs. They convert the mapper's rows into view
 * records with two-decimal money strings and UTC instants. Bad input raises a BusinessException
 * carrying HTTP 400.
 */
package com.dorlefen.finance.operations.application;

import com.dorlefen.finance.iam.domain.FinancePrincipal;
import com.dorlefen.finance.operations.api.FinanceOperationsViews;
import com.dorlefen.finance.operations.infrastructure.FinanceOperationsMapper;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.api.PageResult;
import com.dorlefen.finance.shared.security.AuthorizationService;
import com.dorlefen.finance.shared.security.IdentityContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FinanceOperationsApplicationService {
    /**
     * Whitelist for listMaster. "contracts" also appears in FINANCE_RESOURCES, so the same name
     * maps to a different permission depending on which public method receives it.
     */
    private static final Set<String> MASTER_RESOURCES = Set.of(
            "bank-accounts", "contracts", "cost-categories", "accounts", "tax-rates"
    );
    /**
     * "contracts" uses the contract row queries and CONTRACT_STATUSES. "costs" and "payables"
     * share the payable row queries and PAYABLE_STATUSES.
     */
    private static final Set<String> FINANCE_RESOURCES = Set.of("contracts", "costs", "payables");
    private static final Set<String> ARCHIVE_RESOURCES = Set.of("packages", "files", "borrows");
    /**
     * Report codes go to the mapper unchanged, and every code is guarded by the single permission
     * checked in listReport.
     */
    private static final Set<String> REPORT_CODES = Set.of(
            "project-ledger", "contract-execution", "receipt-invoice", "payment-progress",
            "workflow-duration", "archive-completeness"
    );
    private static final Set<String> ADMIN_RESOURCES = Set.of(
            "users", "roles", "scopes", "templates", "parameters"
    );
    /**
     * Filters are upper-cased before they are matched against these sets, so "active" is accepted
     * as "ACTIVE".
     */
    private static final Set<String> CONTRACT_STATUSES = Set.of(
            "DRAFT", "REVIEWING", "RETURNED", "ACTIVE", "SETTLED", "DISABLED", "VOID"
    );
    private static final Set<String> PAYABLE_STATUSES = Set.of("PENDING", "CONFIRMED", "PART_PAID", "PAID", "VOID");
    /**
     * Keys must match FINANCE_RESOURCES, because sort() looks up the allowed fields by resource
     * without a null check. Field names are matched case-sensitively.
     */
    private static final Map<String, Set<String>> FINANCE_SORT_FIELDS = Map.of(
            "contracts", Set.of(
                    "updatedAt", "businessNo", "name", "status", "contractAmount", "settlementAmount"
            ),
            "costs", Set.of(
                    "updatedAt", "businessNo", "businessDate", "amount", "status", "projectName",
                    "counterpartyName"
            ),
            "payables", Set.of(
                    "updatedAt", "businessNo", "businessDate", "amount", "status", "projectName",
                    "counterpartyName"
            )
    );

    private final FinanceOperationsMapper mapper;
    private final AuthorizationService authorizationService;
    private final IdentityContext identityContext;

    public FinanceOperationsApplicationService(FinanceOperationsMapper mapper,
                                               AuthorizationService authorizationService,
                                               IdentityContext identityContext) {
        this.mapper = mapper;
        this.authorizationService = authorizationService;
        this.identityContext = identityContext;
    }

    @Transactional(readOnly = true)
    public PageResult<Map<String, Object>> listMaster(String resource, String keyword, String status,
                                                      int page, int size) {
        // The whitelist check runs first, so masterPermission only ever sees listed names. Its
        // default branch covers cost-categories, accounts and tax-rates.
        requireResource(MASTER_RESOURCES, resource, "主数据资源");
        authorizationService.requirePermission(masterPermission(resource));
        // Paging is validated before any mapper call, so an invalid page or size never reaches the
        // database.
        PageRequest request = page(page, size);
        String safeKeyword = clean(keyword);
        String safeStatus = clean(status);
        // The total uses the same cleaned keyword and status as the page query, so the count and
        // the returned rows describe the same filter.
        long total = mapper.countMaster(resource, safeKeyword, safeStatus);
        return new PageResult<>(
                mapper.listMaster(resource, safeKeyword, safeStatus, request.size(), request.offset()),
                total,
                request.page(),
                request.size()
        );
    }

    @Transactional(readOnly = true)
    public PageResult<FinanceOperationsViews.ContractListView> listContracts(String keyword, String status,
                                                                            List<String> sort,
                                                                            int page, int size) {
        // financeQuery performs all validation and authorization before either mapper call. Each
        // row is then converted by contractView.
        FinanceQuery query = financeQuery("contracts", keyword, status, sort, page, size);
        long total = mapper.countContractRows(query.userId(), query.roleCode(), query.permissionCode(),
                query.keyword(), query.status());
        return new PageResult<>(
                mapper.listContractRows(query.userId(), query.roleCode(), query.permissionCode(),
                                query.keyword(), query.status(), query.sort(),
                                query.page().size(), query.page().offset())
                        .stream()
                        .map(this::contractView)
                        .toList(),
                total,
                query.page().page(),
                query.page().size()
        );
    }

    @Transactional(readOnly = true)
    public PageResult<FinanceOperationsViews.PayableListView> listCosts(String keyword, String status,
                                                                       List<String> sort, int page, int size) {
        // The resource name selects the permission, the allowed statuses and the sortable fields.
        // The mapper calls themselves are the same ones listPayables uses.
        return listPayableRows("costs", keyword, status, sort, page, size);
    }

    @Transactional(readOnly = true)
    public PageResult<FinanceOperationsViews.PayableListView> listPayables(String keyword, String status,
                                                                          List<String> sort, int page, int size) {
        return listPayableRows("payables", keyword, status, sort, page, size);
    }

    private PageResult<FinanceOperationsViews.PayableListView> listPayableRows(String resource, String keyword,
                                                                              String status, List<String> sort,
                                                                              int page, int size) {
        // The resource string is not passed to the mapper, so within the mapper costs and payables
        // differ only through permissionCode.
        FinanceQuery query = financeQuery(resource, keyword, status, sort, page, size);
        long total = mapper.countPayableRows(query.userId(), query.roleCode(), query.permissionCode(),
                query.keyword(), query.status());
        return new PageResult<>(
                mapper.listPayableRows(query.userId(), query.roleCode(), query.permissionCode(),
                                query.keyword(), query.status(), query.sort(),
                                query.page().size(), query.page().offset())
                        .stream()
                        .map(this::payableView)
                        .toList(),
                total,
                query.page().page(),
                query.page().size()
        );
    }

    /**
     * Checks run in this order: resource whitelist, permission, current principal, active role,
     * then status. Identity is required only after the permission check has passed.
     */
    private FinanceQuery financeQuery(String resource, String keyword, String status, List<String> sort,
                                      int page, int size) {
        requireResource(FINANCE_RESOURCES, resource, "财务资源");
        String permissionCode = financePermission(resource);
        authorizationService.requirePermission(permissionCode);
        FinancePrincipal actor = identityContext.requirePrincipal();
        String roleCode = identityContext.requireActiveRole();
        String safeStatus = clean(status);
        // A null status after clean() means "no status filter" and skips validation.
        if (safeStatus != null) {
            safeStatus = safeStatus.toUpperCase(Locale.ROOT);
            // For example, resource "costs" with status " part_paid " becomes "PART_PAID" and is
            // accepted, while "ACTIVE" is rejected for costs because it is only a contract status.
            Set<String> allowedStatuses = "contracts".equals(resource) ? CONTRACT_STATUSES : PAYABLE_STATUSES;
            if (!allowedStatuses.contains(safeStatus)) {
                throw invalid("不支持的状态筛选值");
            }
        }
        return new FinanceQuery(actor.userId(), roleCode, permissionCode, clean(keyword),
                safeStatus, sort(resource, sort), page(page, size));
    }

    /**
     * Turns entries like "amount,DESC" into maps such as {field=amount, direction=desc}, keeping
     * the request order. A null or empty list yields the single default, updatedAt descending.
     */
    private static List<Map<String, String>> sort(String resource, List<String> requested) {
        if (requested == null || requested.isEmpty()) {
            return List.of(Map.of("field", "updatedAt", "direction", "desc"));
        }
        // More than three entries are rejected before any entry is parsed.
        if (requested.size() > 3) {
            throw sortNotAllowed("排序字段最多指定 3 个");
        }
        Set<String> allowedFields = FINANCE_SORT_FIELDS.get(resource);
        Set<String> seen = new HashSet<>();
        List<Map<String, String>> result = new ArrayList<>(requested.size());
        for (String value : requested) {
            // The -1 limit keeps trailing empty parts: "amount," gives two parts with an empty
            // direction, which the next check rejects. "amount" gives one part and "a,b,c" gives
            // three, and both fail here. A null entry becomes zero parts and fails the same way.
            String[] parts = value == null ? new String[0] : value.trim().split(",", -1);
            if (parts.length != 2) {
                throw sortNotAllowed("排序格式必须为 sort=field,asc|desc");
            }
            String field = parts[0].trim();
            // Only the direction is lower-cased, so "ASC" is accepted but "Amount" is not a valid
            // field.
            String direction = parts[1].trim().toLowerCase(Locale.ROOT);
            if (!allowedFields.contains(field) || !("asc".equals(direction) || "desc".equals(direction))) {
                throw sortNotAllowed("不支持的排序字段或方向");
            }
            // HashSet.add returns false for a repeat, so ["amount,asc", "amount,desc"] is rejected
            // even though the directions differ.
            if (!seen.add(field)) {
                throw sortNotAllowed("排序字段不能重复");
            }
            result.add(Map.of("field", field, "direction", direction));
        }
        // Returns an unmodifiable copy, so the sort list stored in FinanceQuery cannot be altered
        // later.
        return List.copyOf(result);
    }

    @Transactional(readOnly = true)
    public PageResult<Map<String, Object>> listArchive(String resource, String keyword, String status,
                                                       int page, int size) {
        // archivePermission gives "packages" its own permission, while "files" and "borrows" both
        // fall to the file-view permission.
        requireResource(ARCHIVE_RESOURCES, resource, "档案资源");
        authorizationService.requirePermission(archivePermission(resource));
        PageRequest request = page(page, size);
        String safeKeyword = clean(keyword);
        String safeStatus = clean(status);
        long total = mapper.countArchive(resource, safeKeyword, safeStatus);
        return new PageResult<>(
                mapper.listArchive(resource, safeKeyword, safeStatus, request.size(), request.offset()),
                total,
                request.page(),
                request.size()
        );
    }

    @Transactional(readOnly = true)
    public PageResult<Map<String, Object>> listReport(String reportCode, String keyword, int page, int size) {
        // Every report code shares one permission, and reports take only a keyword filter.
        requireResource(REPORT_CODES, reportCode, "报表");
        authorizationService.requirePermission("report:finance:view");
        PageRequest request = page(page, size);
        String safeKeyword = clean(keyword);
        long total = mapper.countReport(reportCode, safeKeyword);
        return new PageResult<>(
                mapper.listReport(reportCode, safeKeyword, request.size(), request.offset()),
                total,
                request.page(),
                request.size()
        );
    }

    @Transactional(readOnly = true)
    public PageResult<Map<String, Object>> listAudit(String keyword, String resultCode, int page, int size) {
        // Audit has no resource whitelist. resultCode is trimmed and length-checked but not
        // matched against any set of values.
        authorizationService.requirePermission("audit:log:view");
        PageRequest request = page(page, size);
        String safeKeyword = clean(keyword);
        String safeResult = clean(resultCode);
        long total = mapper.countAudit(safeKeyword, safeResult);
        return new PageResult<>(
                mapper.listAudit(safeKeyword, safeResult, request.size(), request.offset()),
                total,
                request.page(),
                request.size()
        );
    }

    @Transactional(readOnly = true)
    public PageResult<Map<String, Object>> listAdmin(String resource, String keyword, int page, int size) {
        // adminPermission has one case for each whitelisted name, so its throwing default is
        // reached only if the two lists diverge.
        requireResource(ADMIN_RESOURCES, resource, "系统配置资源");
        authorizationService.requirePermission(adminPermission(resource));
        PageRequest request = page(page, size);
        String safeKeyword = clean(keyword);
        long total = mapper.countAdmin(resource, safeKeyword);
        return new PageResult<>(
                mapper.listAdmin(resource, safeKeyword, request.size(), request.offset()),
                total,
                request.page(),
                request.size()
        );
    }

    /**
     * Copies the row field by field, formatting the three amounts through money() and the
     * timestamp through instant().
     */
    private FinanceOperationsViews.ContractListView contractView(
            FinanceOperationsMapper.ContractListRow row
    ) {
        return new FinanceOperationsViews.ContractListView(
                row.publicId(),
                row.businessNo(),
                row.name(),
                money(row.contractAmount()),
                money(row.changeAmount()),
                money(row.settlementAmount()),
                row.currency(),
                row.status(),
                row.projectBusinessNo(),
                row.projectName(),
                row.companyName(),
                row.counterpartyName(),
                instant(row.updatedAt())
        );
    }

    /**
     * Same conversion as contractView for cost and payable rows. businessDate is passed through
     * without conversion.
     */
    private FinanceOperationsViews.PayableListView payableView(
            FinanceOperationsMapper.PayableListRow row
    ) {
        return new FinanceOperationsViews.PayableListView(
                row.publicId(),
                row.businessNo(),
                row.businessDate(),
                money(row.amount()),
                money(row.invoicedAmount()),
                money(row.paidAmount()),
                row.status(),
                row.projectBusinessNo(),
                row.projectName(),
                row.counterpartyName(),
                row.costCategoryName(),
                instant(row.updatedAt())
        );
    }

    /**
     * Rounds half-up to two places and avoids exponent notation: 1234.5 becomes "1234.50", 0.125
     * becomes "0.13", and 1E+3 becomes "1000.00". Null stays null.
     */
    private static String money(BigDecimal value) {
        return value == null ? null : value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static Instant instant(LocalDateTime value) {
        // The stored local time is read as UTC wall-clock time, with no zone conversion. Null
        // stays null.
        return value == null ? null : value.toInstant(ZoneOffset.UTC);
    }

    private String masterPermission(String resource) {
        return switch (resource) {
            case "contracts" -> "masterdata:contract:view";
            case "bank-accounts" -> "masterdata:bank-account:view";
            // Any whitelisted master resource other than contracts and bank-accounts falls to the
            // dictionary permission.
            default -> "masterdata:dictionary:view";
        };
    }

    private String financePermission(String resource) {
        return switch (resource) {
            case "contracts" -> "contractcost:ledger:view";
            case "costs", "payables" -> "contractcost:payable:view";
            // The default throws instead of returning a permission, so an unmapped finance
            // resource can never be authorized by accident.
            default -> throw invalid("未知财务资源");
        };
    }

    private String archivePermission(String resource) {
        return switch (resource) {
            case "packages" -> "archive:package:view";
            default -> "archive:file:view";
        };
    }

    private String adminPermission(String resource) {
        return switch (resource) {
            case "users" -> "admin:user:view";
            case "roles" -> "admin:role:view";
            case "scopes" -> "admin:scope:view";
            case "templates" -> "admin:template:view";
            case "parameters" -> "admin:parameter:view";
            default -> throw invalid("未知系统配置资源");
        };
    }

    /**
     * The explicit null check matters because immutable Set.of sets throw NullPointerException
     * from contains(null). A missing resource therefore becomes a 400 error instead of a crash.
     */
    private static void requireResource(Set<String> resources, String resource, String label) {
        if (resource == null || !resources.contains(resource)) {
            throw invalid("不支持的" + label);
        }
    }

    /**
     * Blank input turns into null, which callers treat as "no filter". The length limit applies
     * after trimming, so 100 characters pass and 101 are rejected.
     */
    private static String clean(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String result = value.trim();
        if (result.length() > 100) {
            throw invalid("查询条件不能超过 100 个字符");
        }
        return result;
    }

    private static PageRequest page(int page, int size) {
        // Only three page sizes are allowed. page=2, size=50 passes; page=0 or size=30 is
        // rejected.
        if (page < 1 || !Set.of(20, 50, 100).contains(size)) {
            throw invalid("分页参数只能使用 page>=1 且 size 为 20、50 或 100");
        }
        return new PageRequest(page, size);
    }

    /**
     * Used for whitelist, filter, status and paging errors, all reported under the query-parameter
     * error code.
     */
    private static BusinessException invalid(String message) {
        return new BusinessException(
                HttpStatus.BAD_REQUEST,
                ErrorCode.QUERY_PARAMETER_INVALID,
                message
        );
    }

    /**
     * Used only by sort(), so sort problems carry their own error code, separate from other
     * parameter errors.
     */
    private static BusinessException sortNotAllowed(String message) {
        return new BusinessException(
                HttpStatus.BAD_REQUEST,
                ErrorCode.SORT_FIELD_NOT_ALLOWED,
                message
        );
    }

    private record PageRequest(int page, int size) {
        /**
         * Computed in long arithmetic to avoid int overflow: page 3, size 50 gives an offset of
         * 100. A very large page, such as Integer.MAX_VALUE with size 100, is capped at
         * Integer.MAX_VALUE.
         */
        int offset() {
            long result = ((long) page - 1) * size;
            return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
        }
    }

    /**
     * 已授权上下文与经过校验的关键字、状态、排序和分页条件。
     */
    private record FinanceQuery(
            long userId,
            String roleCode,
            String permissionCode,
            String keyword,
            String status,
            List<Map<String, String>> sort,
            PageRequest page
    ) {
    }
}
