/*
 * Builds the three role-specific workbench dashboards (project, finance and archive) from
 * WorkbenchMapper query rows. Each public method first checks the active role through requireRole,
 * then checks a permission through AuthorizationService, and only then runs its queries inside a
 * read-only transaction, so a rejected caller triggers no data queries. Mapper rows are mapped
 * into the api view records: LocalDateTime columns are converted to Instants as UTC, and a
 * frontend route is attached to each item. All counts and lists are scoped by the caller's user id
 * and active role, while recent activities are looked up by the principal's public id. The shared
 * view helper stamps the refresh time and assembles the final WorkbenchView.
 */
package com.dorlefen.finance.workbench.application;

import com.dorlefen.finance.iam.domain.FinancePrincipal;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.security.AuthorizationService;
import com.dorlefen.finance.shared.security.IdentityContext;
import com.dorlefen.finance.workbench.api.WorkbenchActivityView;
import com.dorlefen.finance.workbench.api.WorkbenchArchiveItemView;
import com.dorlefen.finance.workbench.api.WorkbenchFundView;
import com.dorlefen.finance.workbench.api.WorkbenchIssueView;
import com.dorlefen.finance.workbench.api.WorkbenchMetricView;
import com.dorlefen.finance.workbench.api.WorkbenchProjectView;
import com.dorlefen.finance.workbench.api.WorkbenchTodoView;
import com.dorlefen.finance.workbench.api.WorkbenchView;
import com.dorlefen.finance.workbench.infrastructure.WorkbenchMapper;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WorkbenchApplicationService {

    private final WorkbenchMapper mapper;
    private final IdentityContext identityContext;
    private final AuthorizationService authorizationService;

    public WorkbenchApplicationService(
            WorkbenchMapper mapper,
            IdentityContext identityContext,
            AuthorizationService authorizationService
    ) {
        this.mapper = mapper;
        this.identityContext = identityContext;
        this.authorizationService = authorizationService;
    }

    @Transactional(readOnly = true)
    public WorkbenchView project() {
        FinancePrincipal actor = requireRole("PROJECT_MANAGER");
        // The active role is fetched again after requireRole and passed to every scoped mapper
        // query as the access scope.
        String accessRole = identityContext.requireActiveRole();
        // The administrator flag only switches labels and drops the createdByMe filter from the
        // form routes; the query arguments are the same either way.
        boolean systemAdministrator = identityContext.isSystemAdministrator();
        // Example: for an administrator the returned-forms link is /forms?status=RETURNED, and for
        // anyone else it is /forms?status=RETURNED&createdByMe=true.
        String returnedFormsRoute = systemAdministrator
                ? "/forms?status=RETURNED"
                : "/forms?status=RETURNED&createdByMe=true";
        String draftFormsRoute = systemAdministrator
                ? "/forms?status=DRAFT"
                : "/forms?status=DRAFT&createdByMe=true";
        // The permission is checked after the role gate and before any mapper query runs.
        authorizationService.requirePermission("project:project:view");
        List<WorkbenchTodoView> todos = mapper.listTodos(actor.userId(), accessRole, 8).stream()
                .map(row -> todo(row, "/tasks?view=todo"))
                .toList();
        // Each owned project links to its own detail page by public id, so id P1 gives
        // /projects/P1; updatedAt is read as UTC.
        List<WorkbenchProjectView> projects = mapper.listOwnedProjects(actor.userId(), accessRole, 8).stream()
                .map(row -> new WorkbenchProjectView(
                        row.publicId(), row.businessNo(), row.name(), row.companyName(), row.stage(), row.status(),
                        row.contractAmount(), instant(row.updatedAt()), "/projects/%s".formatted(row.publicId())
                ))
                .toList();
        // Four issues in a fixed order: returned forms, missing archive items, overdue tasks,
        // drafts. Each count is its own mapper query, and each severity is hard-coded per issue.
        List<WorkbenchIssueView> issues = List.of(
                new WorkbenchIssueView(
                        "RETURNED_FORM",
                        systemAdministrator ? "全部退回表单" : "被退回表单",
                        "WARNING",
                        mapper.countOwnedDocuments("RETURNED", actor.userId(), accessRole),
                        "需要补充资料后重新提交",
                        returnedFormsRoute
                ),
                new WorkbenchIssueView(
                        "MISSING_ARCHIVE_ITEMS",
                        "缺资料",
                        "WARNING",
                        mapper.countOwnedArchiveMissing(actor.userId(), accessRole),
                        "请在档案包中补充缺失资料",
                        "/archives/projects?completeness=INCOMPLETE"
                ),
                new WorkbenchIssueView(
                        "OVERDUE_TASK",
                        "已超期待办",
                        "DANGER",
                        mapper.countOverdueTasks(actor.userId(), accessRole),
                        "请优先处理已超过时限的审批任务",
                        "/tasks?view=TODO"
                ),
                new WorkbenchIssueView(
                        "DRAFT_FORM",
                        systemAdministrator ? "全部未提交草稿" : "未提交草稿",
                        "INFO",
                        mapper.countOwnedDocuments("DRAFT", actor.userId(), accessRole),
                        "继续编辑并完成校验后提交",
                        draftFormsRoute
                )
        );
        // Activities are keyed by the principal's public id, not by the userId that the other
        // queries use.
        List<WorkbenchActivityView> activities = mapper.listRecentActivities(actor.publicId(), 8).stream()
                .map(this::activity)
                .toList();
        return view(
                "PROJECT_MANAGER",
                "项目管理工作台",
                List.of(
                        metric(
                                "ACTIVE_PROJECTS",
                                systemAdministrator ? "全部进行中项目" : "我的进行中项目",
                                mapper.countOwnedOpenProjects(actor.userId(), accessRole),
                                "/projects"
                        ),
                        metric(
                                "PENDING_TASKS",
                                systemAdministrator ? "全部待处理" : "待我处理",
                                mapper.countPendingTasks(actor.userId(), accessRole),
                                "/tasks"
                        ),
                        metric(
                                "RETURNED_FORMS",
                                systemAdministrator ? "全部退回表单" : "被退回表单",
                                mapper.countOwnedDocuments("RETURNED", actor.userId(), accessRole),
                                returnedFormsRoute
                        ),
                        metric(
                                "DUE_SOON_TASKS",
                                systemAdministrator ? "全部即将到期待办" : "即将到期待办",
                                mapper.countDueSoonTasks(actor.userId(), accessRole),
                                "/tasks?view=TODO"
                        )
                ),
                todos,
                projects,
                issues,
                List.of(),
                List.of(),
                activities
        );
    }

    @Transactional(readOnly = true)
    public WorkbenchView finance() {
        FinancePrincipal actor = requireRole("FINANCE_MANAGER");
        String accessRole = identityContext.requireActiveRole();
        boolean systemAdministrator = identityContext.isSystemAdministrator();
        authorizationService.requirePermission("workflow:task:view");
        List<WorkbenchTodoView> todos = mapper.listTodos(actor.userId(), accessRole, 8).stream()
                .map(row -> todo(row, "/tasks?view=todo"))
                .toList();
        // Unlike the fixed project issues, finance issues come entirely from mapper rows,
        // including labels, severity and routes, so their number and order follow the query.
        List<WorkbenchIssueView> issues = mapper.listFinanceIssues(actor.userId(), accessRole).stream()
                .map(row -> new WorkbenchIssueView(
                        row.code(), row.label(), row.severity(), row.issueCount(), row.detail(), row.targetRoute()
                ))
                .toList();
        // Fund amounts stay as strings from the row and only the route is built here; for example,
        // project P7 gives /finance/payments?projectId=P7&view=fund-ledger.
        List<WorkbenchFundView> funds = mapper.listFunds(actor.userId(), accessRole, 8).stream()
                .map(row -> new WorkbenchFundView(
                        row.projectPublicId(), row.projectName(), row.currency(), row.confirmedReceipt(),
                        row.approvedUnpaid(), row.paidAmount(), row.frozenAmount(), row.availableAmount(),
                        "/finance/payments?projectId=%s&view=fund-ledger".formatted(row.projectPublicId())
                ))
                .toList();
        List<WorkbenchActivityView> activities = mapper.listRecentActivities(actor.publicId(), 8).stream()
                .map(this::activity)
                .toList();
        // The two form-status metrics pass source:form:view to the count query as an extra
        // permission argument, unlike the other counts. The administrator flag changes only the
        // pending-tasks label here.
        return view(
                "FINANCE_MANAGER",
                "财务管理工作台",
                List.of(
                        metric(
                                "PENDING_TASKS",
                                systemAdministrator ? "全部待处理" : "财务待办",
                                mapper.countPendingTasks(actor.userId(), accessRole),
                                "/tasks"
                        ),
                        metric(
                                "MASTERDATA_REVIEW",
                                "主数据待复核",
                                mapper.countMasterDataReview(actor.userId(), accessRole),
                                "/finance/master-data?status=REVIEWING"
                        ),
                        metric(
                                "FINANCE_REVIEW",
                                "表单待财务复核",
                                mapper.countSourceDocuments("FINANCE_REVIEW", actor.userId(), accessRole, "source:form:view"),
                                "/forms?status=FINANCE_REVIEW"
                        ),
                        metric(
                                "RESULT_PENDING",
                                "待登记结果",
                                mapper.countSourceDocuments("RESULT_PENDING", actor.userId(), accessRole, "source:form:view"),
                                "/forms?status=RESULT_PENDING"
                        )
                ),
                todos,
                List.of(),
                issues,
                funds,
                List.of(),
                activities
        );
    }

    /**
     * Archive-manager dashboard. Its item list merges packages, missing items, borrows and
     * downloads from four queries into one time-ordered list, and the administrator flag is not
     * read here.
     */
    @Transactional(readOnly = true)
    public WorkbenchView archive() {
        FinancePrincipal actor = requireRole("ARCHIVE_MANAGER");
        String accessRole = identityContext.requireActiveRole();
        authorizationService.requirePermission("archive:package:view");
        // Collected into an ArrayList because the later sources are appended with add and the
        // merged list is sorted in place; Stream.toList would return an unmodifiable list.
        List<WorkbenchArchiveItemView> archiveItems = mapper.listArchivePackages(actor.userId(), accessRole, 6).stream()
                .map(row -> new WorkbenchArchiveItemView(
                        "PACKAGE", row.publicId(), row.businessNo(), row.projectName(), row.status(),
                        row.completeness(), row.missingCount(), null, instant(row.updatedAt()), "/archives/projects?view=check"
                ))
                .collect(Collectors.toCollection(ArrayList::new));
        // Missing items reuse the package route, take their title from the item name and leave
        // dueAt null.
        mapper.listArchiveMissing(actor.userId(), accessRole, 6).stream()
                .map(row -> new WorkbenchArchiveItemView(
                        "MISSING", row.publicId(), row.itemName(), row.projectName(), row.status(),
                        row.completeness(), row.missingCount(), null, instant(row.updatedAt()), "/archives/projects?view=check"
                ))
                .forEach(archiveItems::add);
        // Borrows are the only kind that carry a dueAt, converted from the row as UTC.
        mapper.listArchiveBorrows(actor.userId(), accessRole, 6).stream()
                .map(row -> new WorkbenchArchiveItemView(
                        "BORROW", row.publicId(), row.itemName(), row.projectName(), row.status(),
                        row.completeness(), row.missingCount(), instant(row.dueAt()), instant(row.updatedAt()), "/archives/files?resource=borrows"
                ))
                .forEach(archiveItems::add);
        // Downloads get a fixed status of DOWNLOADED, no completeness and a zero missing count.
        // Their download time serves as updatedAt, so they sort alongside the other kinds.
        mapper.listRecentArchiveDownloads(actor.userId(), accessRole, 6).stream()
                .map(row -> new WorkbenchArchiveItemView(
                        "DOWNLOAD", row.publicId(), row.fileName(), row.projectName(), "DOWNLOADED",
                        null, 0, null, instant(row.occurredAt()), "/archives/files"
                ))
                .forEach(archiveItems::add);
        // Sorts newest first by updatedAt, with null times last; ties, including all items with
        // null times, are broken by ascending publicId. Example: times 10:00, null and 09:00 sort
        // as 10:00, 09:00, null. Tied items need a non-null publicId, because natural ordering
        // throws NullPointerException on null.
        archiveItems.sort(Comparator
                .comparing(WorkbenchArchiveItemView::updatedAt, Comparator.nullsLast(Comparator.reverseOrder()))
                .thenComparing(WorkbenchArchiveItemView::publicId));
        List<WorkbenchActivityView> activities = mapper.listRecentActivities(actor.publicId(), 8).stream()
                .map(this::activity)
                .toList();
        return view(
                "ARCHIVE_MANAGER",
                "资料管理工作台",
                List.of(
                        metric(
                                "ARCHIVE_PENDING",
                                "待归档档案包",
                                mapper.countArchivePackages(false, actor.userId(), accessRole),
                                "/archives/projects?view=prepare"
                        ),
                        metric(
                                "MISSING_ARCHIVE_ITEMS",
                                "缺资料",
                                mapper.countArchiveMissing(actor.userId(), accessRole),
                                "/archives/projects?completeness=INCOMPLETE"
                        ),
                        metric(
                                "BORROWS_DUE",
                                "借阅即将到期",
                                mapper.countArchiveBorrowsDue(actor.userId(), accessRole),
                                "/archives/files?resource=borrows"
                        ),
                        metric(
                                "ARCHIVED",
                                "已归档档案包",
                                mapper.countArchivePackages(true, actor.userId(), accessRole),
                                "/archives/projects?view=archived"
                        ),
                        metric(
                                "QUARANTINED_FILES",
                                "隔离文件",
                                mapper.countFiles("QUARANTINED", actor.userId(), accessRole),
                                "/archives/files?scanStatus=QUARANTINED"
                        )
                ),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                archiveItems,
                activities
        );
    }

    /**
     * Returns the principal only when the active role equals expectedRole or is SYSTEM_ADMIN;
     * otherwise it throws a 403 PERMISSION_DENIED BusinessException. Example: an active role of
     * FINANCE_MANAGER calling project() is rejected.
     */
    private FinancePrincipal requireRole(String expectedRole) {
        FinancePrincipal actor = identityContext.requirePrincipal();
        String activeRole = identityContext.requireActiveRole();
        if (!expectedRole.equals(activeRole) && !"SYSTEM_ADMIN".equals(activeRole)) {
            throw new BusinessException(
                    HttpStatus.FORBIDDEN,
                    ErrorCode.PERMISSION_DENIED,
                    "当前身份不能访问该工作台"
            );
        }
        return actor;
    }

    /**
     * Uses Instant.now() as refreshedAt. Because all metric queries run as arguments before this
     * call, the timestamp marks when the response was assembled, after every query.
     */
    private WorkbenchView view(
            String roleCode,
            String title,
            List<WorkbenchMetricView> metrics,
            List<WorkbenchTodoView> todos,
            List<WorkbenchProjectView> projects,
            List<WorkbenchIssueView> issues,
            List<WorkbenchFundView> funds,
            List<WorkbenchArchiveItemView> archiveItems,
            List<WorkbenchActivityView> activities
    ) {
        return new WorkbenchView(roleCode, title, Instant.now(), metrics, todos, projects, issues, funds, archiveItems, activities);
    }

    private WorkbenchMetricView metric(String code, String label, long value, String targetRoute) {
        return new WorkbenchMetricView(code, label, value, targetRoute);
    }

    private WorkbenchTodoView todo(WorkbenchMapper.TodoRow row, String targetRoute) {
        return new WorkbenchTodoView(
                row.publicId(), row.formType(), row.formName(), row.businessNo(), row.projectPublicId(), row.projectName(), row.nodeCode(),
                row.status(), instant(row.arrivedAt()), instant(row.dueAt()), targetRoute
        );
    }

    /**
     * The route comes from activityRoute, using the row's object type and id, rather than from the
     * row itself.
     */
    private WorkbenchActivityView activity(WorkbenchMapper.ActivityRow row) {
        return new WorkbenchActivityView(
                row.publicId(), row.actionCode(), row.objectType(), row.objectPublicId(), row.title(), row.resultCode(),
                instant(row.occurredAt()), activityRoute(row.objectType(), row.objectPublicId())
        );
    }

    /**
     * A null or blank id returns /reports before the switch, so objectType is inspected only when
     * an id exists; a null objectType with an id throws NullPointerException from the switch.
     * Example: PAYMENT with id X9 gives /finance/payments?keyword=X9, while ARCHIVE_PACKAGE
     * ignores the id and returns /archives/projects.
     */
    private String activityRoute(String objectType, String objectPublicId) {
        if (objectPublicId == null || objectPublicId.isBlank()) {
            return "/reports";
        }
        return switch (objectType) {
            case "PROJECT" -> "/projects/%s".formatted(objectPublicId);
            case "PAYMENT_REQUEST", "PAYMENT" -> "/finance/payments?keyword=%s".formatted(objectPublicId);
            case "VOUCHER", "ACCOUNTING" -> "/finance/accounting?keyword=%s".formatted(objectPublicId);
            case "ARCHIVE", "ARCHIVE_PACKAGE" -> "/archives/projects";
            default -> "/reports";
        };
    }

    /**
     * Treats the stored LocalDateTime as UTC wall time, so 09:30 becomes 09:30Z and no system time
     * zone is applied. Null maps to null, so absent times stay absent in the views.
     */
    private Instant instant(LocalDateTime value) {
        return value == null ? null : value.toInstant(ZoneOffset.UTC);
    }
}
