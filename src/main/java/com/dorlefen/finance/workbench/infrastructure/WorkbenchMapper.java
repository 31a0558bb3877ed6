/*
 * Reads the dashboard data for one user and role through MyBatis annotated SQL: lists of pending
 * tasks, owned projects, recent activity, finance issues, fund balances and archive work, plus the
 * counts shown beside them. Every query except the activity list limits rows with an EXISTS test
 * on iam_scope for the given user, role code and a fixed or caller-supplied permission code. Each
 * list query returns one of the nested records, whose components follow the order and aliases of
 * its SELECT columns. Most count queries apply the same filters as a matching list query but carry
 * no LIMIT, so a count can be larger than the list beside it.
 */
package com.dorlefen.finance.workbench.infrastructure;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * The scope test repeated below is met by at least one iam_scope row for the user whose role code
 * and permission code match, whose status is ACTIVE, and for which valid_from <= now <= valid_to,
 * where a NULL valid_to means no end; its scope_type must be GLOBAL, or COMPANY or PROJECT with a
 * public id equal to the row's company or project. Because the test sits inside EXISTS, a user
 * with several matching scopes still yields each row only once. "Now" is UTC_TIMESTAMP(3), the
 * database's UTC time to the millisecond.
 */
@Mapper
public interface WorkbenchMapper {

    /**
     * One pending workflow task from listTodos. projectPublicId and projectName come from a LEFT
     * JOIN and are null when the source document has no project; arrivedAt is the task's creation
     * time, and dueAt may be null.
     */
    record TodoRow(
            String publicId,
            String formType,
            String formName,
            String businessNo,
            String projectPublicId,
            String projectName,
            String nodeCode,
            String status,
            LocalDateTime arrivedAt,
            LocalDateTime dueAt
    ) {}

    /**
     * One open project from listOwnedProjects. contractAmount is the database's text form of a
     * summed decimal, so callers parse it rather than receive a floating value.
     */
    record ProjectRow(
            String publicId,
            String businessNo,
            String name,
            String companyName,
            String stage,
            String status,
            String contractAmount,
            LocalDateTime updatedAt
    ) {}

    /**
     * One dashboard issue line from listFinanceIssues. code, label, severity, detail and
     * targetRoute are constants written in the SQL branch that produced the row; only issueCount
     * is computed, and it can be 0.
     */
    record IssueRow(
            String code,
            String label,
            String severity,
            long issueCount,
            String detail,
            String targetRoute
    ) {}

    /**
     * One audit entry from listRecentActivities. objectPublicId is an empty string, not null, when
     * the audit row has no object, and title joins actionCode and objectType with a middle dot.
     */
    record ActivityRow(
            String publicId,
            String actionCode,
            String objectType,
            String objectPublicId,
            String title,
            String resultCode,
            LocalDateTime occurredAt
    ) {}

    /**
     * One fund control row from listFunds. Every amount is returned as text from CAST AS CHAR;
     * availableAmount is derived in SQL from columns that are not all returned here, so it cannot
     * be recomputed from this record alone.
     */
    record FundRow(
            String projectPublicId,
            String projectName,
            String currency,
            String confirmedReceipt,
            String approvedUnpaid,
            String paidAmount,
            String frozenAmount,
            String availableAmount
    ) {}

    /**
     * One open archive package from listArchivePackages; completeness arrives as text and
     * missingCount is the stored package counter, not counted per item here.
     */
    record ArchivePackageRow(
            String publicId,
            String businessNo,
            String projectName,
            String status,
            String completeness,
            long missingCount,
            LocalDateTime updatedAt
    ) {}

    /**
     * One missing or rejected item from listArchiveMissing. Only publicId and itemName belong to
     * the item; status, completeness, missingCount and updatedAt are copied from its package, so
     * items of one package share them.
     */
    record ArchiveMissingRow(
            String publicId,
            String itemName,
            String projectName,
            String status,
            String completeness,
            long missingCount,
            LocalDateTime updatedAt
    ) {}

    /**
     * One borrow from listArchiveBorrows, shaped like ArchiveMissingRow so both fit one archive
     * list. itemName is the file's original name, projectName is a fixed literal, completeness is
     * always null, missingCount is always 0, and dueAt can be null.
     */
    record ArchiveBorrowRow(
            String publicId,
            String itemName,
            String projectName,
            String status,
            String completeness,
            long missingCount,
            LocalDateTime dueAt,
            LocalDateTime updatedAt
    ) {}

    /**
     * One successful archive download from listRecentArchiveDownloads; projectName falls back from
     * project name to company name to a fixed literal, so it is never null.
     */
    record ArchiveDownloadRow(
            String publicId,
            String fileName,
            String projectName,
            LocalDateTime occurredAt
    ) {}

    /**
     * Lists pending tasks the role may act on. A SYSTEM_ADMIN sees every pending task at any node;
     * any other role sees only tasks assigned to userId, and then PROJECT_MANAGER only gets
     * PROJECT_REVIEW and FINANCE_MANAGER only FINANCE_REVIEW, while any other role code matches
     * nothing. The inner join on src_template drops documents whose template row is absent. For
     * COMPANY scopes the company public id is looked up by a correlated subquery from
     * document.company_id. Without a project, project.public_id is NULL, so a PROJECT scope never
     * matches and only GLOBAL or COMPANY scopes can admit the row.
     */
    @Select("""
        SELECT task.public_id,
               document.form_type,
               template.name AS form_name,
               document.business_no,
               project.public_id AS project_public_id,
               project.name AS project_name,
               task.node_code,
               task.status,
               task.created_at AS arrived_at,
               task.due_at
        FROM wf_task task
        JOIN wf_instance instance ON instance.id = task.instance_id
        JOIN src_document_version document_version ON document_version.id = instance.source_version_id
        JOIN src_source_document document ON document.id = document_version.source_document_id
        JOIN src_template template ON template.id = document.template_id
        LEFT JOIN md_project project ON project.id = document.project_id
        WHERE (#{roleCode} = 'SYSTEM_ADMIN' OR task.assignee_id = #{userId})
          AND task.status = 'PENDING'
          AND ((#{roleCode} = 'PROJECT_MANAGER' AND task.node_code = 'PROJECT_REVIEW')
               OR (#{roleCode} = 'FINANCE_MANAGER' AND task.node_code = 'FINANCE_REVIEW')
               OR #{roleCode} = 'SYSTEM_ADMIN')
          AND EXISTS (
              SELECT 1
              FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId}
                AND role.code = #{roleCode}
                AND permission.code = 'workflow:task:view'
                AND scope.status = 'ACTIVE'
                AND scope.valid_from <= UTC_TIMESTAMP(3)
                AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
                AND (
                    scope.scope_type = 'GLOBAL'
                    OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = (
                        SELECT company.public_id FROM md_company company WHERE company.id = document.company_id
                    ))
                    OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id)
                )
          )
        ORDER BY task.due_at IS NULL, task.due_at, task.created_at
        LIMIT #{limit}
        """)
    List<TodoRow> listTodos(@Param("userId") long userId, @Param("roleCode") String roleCode,
                            @Param("limit") int limit);

    /**
     * Lists active and suspended projects: every such project for SYSTEM_ADMIN, otherwise only
     * those whose owner_user_id is userId, and in both cases only where the project:project:view
     * scope admits them. contract_amount sums original_amount plus approved_change_amount over the
     * project's contracts not in VOID or DISABLED; a contract whose addition is NULL is skipped by
     * SUM, and COALESCE turns "no contracts" into 0. Example: contracts 1000+200 and 500+0 plus a
     * VOID one of 300 give 1700. Ordering by updated_at DESC with public_id as tie-breaker keeps
     * the list order stable.
     */
    @Select("""
        SELECT project.public_id,
               project.business_no,
               project.name,
               company.name AS company_name,
               project.stage,
               project.status,
               CAST(COALESCE((
                   SELECT SUM(contract.original_amount + contract.approved_change_amount)
                   FROM md_contract contract
                   WHERE contract.project_id = project.id
                     AND contract.status NOT IN ('VOID', 'DISABLED')
               ), 0) AS CHAR) AS contract_amount,
               project.updated_at
        FROM md_project project
        JOIN md_company company ON company.id = project.company_id
        WHERE (#{roleCode} = 'SYSTEM_ADMIN' OR project.owner_user_id = #{userId})
          AND project.status IN ('ACTIVE', 'SUSPENDED')
          AND EXISTS (
              SELECT 1
              FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId}
                AND role.code = #{roleCode}
                AND permission.code = 'project:project:view'
                AND scope.status = 'ACTIVE'
                AND scope.valid_from <= UTC_TIMESTAMP(3)
                AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
                AND (
                    scope.scope_type = 'GLOBAL'
                    OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                    OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id)
                )
          )
        ORDER BY project.updated_at DESC, project.public_id
        LIMIT #{limit}
        """)
    List<ProjectRow> listOwnedProjects(@Param("userId") long userId, @Param("roleCode") String roleCode,
                                       @Param("limit") int limit);

    /**
     * Lists the user's latest audit entries, matched by the string public id rather than the
     * numeric user id, and with no scope test, so it shows everything logged for that user. The
     * title is built as action code, " · ", object type, for example "ARCHIVE_FILE_DOWNLOAD · "
     * followed by the type; in MySQL CONCAT yields NULL if either part is NULL. Ties on created_at
     * are broken by id descending.
     */
    @Select("""
        SELECT audit.public_id,
               audit.action_code,
               audit.object_type,
               COALESCE(audit.object_public_id, '') AS object_public_id,
               CONCAT(audit.action_code, ' · ', audit.object_type) AS title,
               audit.result_code,
               audit.created_at AS occurred_at
        FROM audit_log audit
        WHERE audit.user_public_id = #{userPublicId}
        ORDER BY audit.created_at DESC, audit.id DESC
        LIMIT #{limit}
        """)
    List<ActivityRow> listRecentActivities(@Param("userPublicId") String userPublicId,
                                           @Param("limit") int limit);

    /**
     * Returns three issue rows joined with UNION ALL, in the order PAYMENT_BLOCK,
     * ACCOUNTING_PENDING and PAYMENT_RESULT as written, though without ORDER BY SQL does not
     * promise that order. Each branch is an aggregate without GROUP BY, so each always yields
     * exactly one row, with count 0 when nothing matches, and the column names come from the first
     * branch only. The first branch counts DISTINCT payments because one payment can have several
     * BLOCK check rows: a payment with two BLOCK checks counts once, and VOID, PAID or REFUNDED
     * payments never count. The accounting branch checks accounting:event:view, while both payment
     * branches check payment:request:view.
     */
    @Select("""
        SELECT 'PAYMENT_BLOCK' AS code, '付款阻断异常' AS label, 'DANGER' AS severity,
               COUNT(DISTINCT payment.id) AS issue_count, '请查看检查结果并处理阻断项' AS detail,
               '/finance/payments?tab=finance-check&riskCode=BLOCK' AS target_route
        FROM fin_payment_check payment_check
        JOIN fin_payment_request payment ON payment.id = payment_check.payment_id
        JOIN md_company company ON company.id = payment.company_id
        LEFT JOIN md_project project ON project.id = payment.project_id
        WHERE payment_check.result = 'BLOCK'
          AND payment.status NOT IN ('VOID', 'PAID', 'REFUNDED')
          AND EXISTS (
              SELECT 1 FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                AND permission.code = 'payment:request:view' AND scope.status = 'ACTIVE'
                AND scope.valid_from <= UTC_TIMESTAMP(3)
                AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
                AND (scope.scope_type = 'GLOBAL'
                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id))
          )
        UNION ALL
        SELECT 'ACCOUNTING_PENDING', '待生成记账草稿', 'WARNING', COUNT(*), '确认业务结果后生成凭证草稿',
               '/finance/accounting?tab=pending'
        FROM acc_event event
        JOIN md_company company ON company.id = event.company_id
        LEFT JOIN md_project project ON project.id = event.project_id
        WHERE event.status = 'PENDING'
          AND EXISTS (
              SELECT 1 FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                AND permission.code = 'accounting:event:view' AND scope.status = 'ACTIVE'
                AND scope.valid_from <= UTC_TIMESTAMP(3)
                AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
                AND (scope.scope_type = 'GLOBAL'
                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id))
          )
        UNION ALL
        SELECT 'PAYMENT_RESULT', '待登记付款结果', 'INFO', COUNT(*), '登记线下付款结果并提交异人复核',
               '/finance/payments?tab=result'
        FROM fin_payment_request payment
        JOIN md_company company ON company.id = payment.company_id
        LEFT JOIN md_project project ON project.id = payment.project_id
        WHERE payment.status = 'RESULT_RECORDED'
          AND EXISTS (
              SELECT 1 FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                AND permission.code = 'payment:request:view' AND scope.status = 'ACTIVE'
                AND scope.valid_from <= UTC_TIMESTAMP(3)
                AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
                AND (scope.scope_type = 'GLOBAL'
                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id))
          )
        """)
    List<IssueRow> listFinanceIssues(@Param("userId") long userId, @Param("roleCode") String roleCode);

    /**
     * Lists fund balances for active and suspended projects the role may see with
     * payment:request:view, with no owner filter. available_amount is receipt minus deduction plus
     * adjustment minus frozen minus approved-unpaid minus paid: 1000 - 50 + 20 - 100 - 300 - 400
     * gives 170. The result can be negative, and a NULL in any term makes the whole sum NULL. One
     * row is returned per project_fund_control row, ordered by the project's update time.
     */
    @Select("""
        SELECT project.public_id AS project_public_id,
               project.name AS project_name,
               control.currency,
               CAST(control.confirmed_receipt AS CHAR) AS confirmed_receipt,
               CAST(control.approved_unpaid AS CHAR) AS approved_unpaid,
               CAST(control.paid_amount AS CHAR) AS paid_amount,
               CAST(control.frozen_amount AS CHAR) AS frozen_amount,
               CAST(control.confirmed_receipt - control.confirmed_deduction
                    + control.approved_adjustment - control.frozen_amount
                    - control.approved_unpaid - control.paid_amount AS CHAR)
                   AS available_amount
        FROM project_fund_control control
        JOIN md_project project ON project.id = control.project_id
        JOIN md_company company ON company.id = project.company_id
        WHERE project.status IN ('ACTIVE', 'SUSPENDED')
          AND EXISTS (
              SELECT 1 FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                AND permission.code = 'payment:request:view' AND scope.status = 'ACTIVE'
                AND scope.valid_from <= UTC_TIMESTAMP(3)
                AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
                AND (scope.scope_type = 'GLOBAL'
                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id))
          )
        ORDER BY project.updated_at DESC, project.public_id
        LIMIT #{limit}
        """)
    List<FundRow> listFunds(@Param("userId") long userId, @Param("roleCode") String roleCode,
                            @Param("limit") int limit);

    /**
     * Lists archive packages still in work, meaning PREPARING, CHECKED, REVIEWING or RETURNED,
     * newest first; ARCHIVED and other statuses are left out. No owner filter applies, only the
     * archive:package:view scope. countArchivePackages with archived = false counts the same set
     * without the LIMIT.
     */
    @Select("""
        SELECT package_record.public_id,
               package_record.business_no,
               project.name AS project_name,
               package_record.status,
               CAST(package_record.completeness AS CHAR) AS completeness,
               package_record.missing_count,
               package_record.updated_at
        FROM arc_package package_record
        JOIN md_project project ON project.id = package_record.project_id
        JOIN md_company company ON company.id = package_record.company_id
        WHERE package_record.status IN ('PREPARING', 'CHECKED', 'REVIEWING', 'RETURNED')
          AND EXISTS (
              SELECT 1 FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                AND permission.code = 'archive:package:view' AND scope.status = 'ACTIVE'
                AND scope.valid_from <= UTC_TIMESTAMP(3)
                AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
                AND (scope.scope_type = 'GLOBAL'
                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id))
          )
        ORDER BY package_record.updated_at DESC, package_record.public_id
        LIMIT #{limit}
        """)
    List<ArchivePackageRow> listArchivePackages(@Param("userId") long userId,
                                                @Param("roleCode") String roleCode,
                                                @Param("limit") int limit);

    /**
     * Lists items in MISSING or NA_REJECTED status whose package is still in one of the four
     * working statuses, one row per item. Sorting by the package's updated_at puts items of
     * recently touched packages first, and item.public_id settles ties. countArchiveMissing counts
     * the same rows without the LIMIT.
     */
    @Select("""
        SELECT item.public_id,
               item.item_name,
               project.name AS project_name,
               package_record.status,
               CAST(package_record.completeness AS CHAR) AS completeness,
               package_record.missing_count,
               package_record.updated_at
        FROM arc_package_item item
        JOIN arc_package package_record ON package_record.id = item.package_id
        JOIN md_project project ON project.id = package_record.project_id
        JOIN md_company company ON company.id = package_record.company_id
        WHERE item.status IN ('MISSING', 'NA_REJECTED')
          AND package_record.status IN ('PREPARING', 'CHECKED', 'REVIEWING', 'RETURNED')
          AND EXISTS (
              SELECT 1 FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                AND permission.code = 'archive:package:view' AND scope.status = 'ACTIVE'
                AND scope.valid_from <= UTC_TIMESTAMP(3)
                AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
                AND (scope.scope_type = 'GLOBAL'
                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id))
          )
        ORDER BY package_record.updated_at DESC, item.public_id
        LIMIT #{limit}
        """)
    List<ArchiveMissingRow> listArchiveMissing(@Param("userId") long userId,
                                               @Param("roleCode") String roleCode,
                                               @Param("limit") int limit);

    /**
     * Lists borrows in APPLIED, APPROVED, BORROWED or OVERDUE status that are due within seven
     * days, which includes any past due date, or that are APPLIED or OVERDUE whatever their due
     * date. Example: BORROWED due in 3 days is listed, APPROVED due in 10 days is not, and APPLIED
     * due in 10 days is. A NULL due_at fails the date test, so only APPLIED or OVERDUE borrows
     * without a due date appear. Scope is checked through the file's file_link rows, so a single
     * link in scope is enough. In MySQL NULL due dates sort first in ascending order.
     */
    @Select("""
        SELECT borrow.public_id,
               file.original_name AS item_name,
               '文件借阅' AS project_name,
               borrow.status,
               CAST(NULL AS CHAR) AS completeness,
               0 AS missing_count,
               borrow.due_at,
               borrow.updated_at
        FROM arc_borrow borrow
        JOIN file_object file ON file.id = borrow.file_id
        WHERE borrow.status IN ('APPLIED', 'APPROVED', 'BORROWED', 'OVERDUE')
          AND (borrow.due_at <= DATE_ADD(UTC_TIMESTAMP(3), INTERVAL 7 DAY)
               OR borrow.status IN ('APPLIED', 'OVERDUE'))
          AND EXISTS (
              SELECT 1 FROM file_link scoped_link
              JOIN iam_scope scope ON scope.user_id = #{userId}
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scoped_link.file_id = borrow.file_id AND role.code = #{roleCode}
                AND permission.code = 'archive:file:view' AND scope.status = 'ACTIVE'
                AND scope.valid_from <= UTC_TIMESTAMP(3)
                AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
                AND (scope.scope_type = 'GLOBAL'
                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = scoped_link.company_public_id)
                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = scoped_link.project_public_id))
          )
        ORDER BY borrow.due_at, borrow.updated_at DESC
        LIMIT #{limit}
        """)
    List<ArchiveBorrowRow> listArchiveBorrows(@Param("userId") long userId,
                                              @Param("roleCode") String roleCode,
                                              @Param("limit") int limit);

    /**
     * Lists successful ARCHIVE_FILE_DOWNLOAD audit entries from any user, not only the caller,
     * limited by the company and project ids written on the audit row rather than by the file's
     * links. The inner join on file_object by public id drops entries whose file row is not found.
     * Newest entries come first, with public_id as tie-breaker.
     */
    @Select("""
        SELECT audit.public_id,
               file.original_name AS file_name,
               COALESCE(project.name, company.name, '未关联项目') AS project_name,
               audit.created_at AS occurred_at
        FROM audit_log audit
        JOIN file_object file ON file.public_id = audit.object_public_id
        LEFT JOIN md_company company ON company.public_id = audit.company_public_id
        LEFT JOIN md_project project ON project.public_id = audit.project_public_id
        WHERE audit.action_code = 'ARCHIVE_FILE_DOWNLOAD' AND audit.result_code = 'SUCCESS'
          AND EXISTS (
              SELECT 1 FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                AND permission.code = 'archive:file:view' AND scope.status = 'ACTIVE'
                AND scope.valid_from <= UTC_TIMESTAMP(3)
                AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
                AND (scope.scope_type = 'GLOBAL'
                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = audit.company_public_id)
                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = audit.project_public_id))
          )
        ORDER BY audit.created_at DESC, audit.public_id
        LIMIT #{limit}
        """)
    List<ArchiveDownloadRow> listRecentArchiveDownloads(@Param("userId") long userId,
                                                        @Param("roleCode") String roleCode,
                                                        @Param("limit") int limit);

    /**
     * Counts the rows listOwnedProjects would return before its LIMIT: same SYSTEM_ADMIN bypass of
     * the owner filter, same ACTIVE/SUSPENDED statuses and same project:project:view scope.
     */
    @Select("""
        SELECT COUNT(*)
        FROM md_project project
        JOIN md_company company ON company.id = project.company_id
        WHERE (#{roleCode} = 'SYSTEM_ADMIN' OR project.owner_user_id = #{userId})
          AND project.status IN ('ACTIVE', 'SUSPENDED')
          AND EXISTS (
              SELECT 1 FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                AND permission.code = 'project:project:view' AND scope.status = 'ACTIVE'
                AND scope.valid_from <= UTC_TIMESTAMP(3)
                AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
                AND (scope.scope_type = 'GLOBAL'
                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id))
          )
        """)
    long countOwnedOpenProjects(@Param("userId") long userId, @Param("roleCode") String roleCode);

    /**
     * Counts source documents in the given status; for any role but SYSTEM_ADMIN only documents
     * whose created_by is userId count. status is the first parameter here, unlike most methods,
     * so callers must pass it first. The company join is inner, so documents without a matching
     * company row are never counted, while the project join is outer.
     */
    @Select("""
        SELECT COUNT(*)
        FROM src_source_document document
        JOIN md_company company ON company.id = document.company_id
        LEFT JOIN md_project project ON project.id = document.project_id
        WHERE (#{roleCode} = 'SYSTEM_ADMIN' OR document.created_by = #{userId})
          AND document.status = #{status}
          AND EXISTS (
              SELECT 1 FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                AND permission.code = 'source:form:view' AND scope.status = 'ACTIVE'
                AND scope.valid_from <= UTC_TIMESTAMP(3)
                AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
                AND (scope.scope_type = 'GLOBAL'
                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id))
          )
        """)
    long countOwnedDocuments(@Param("status") String status, @Param("userId") long userId,
                             @Param("roleCode") String roleCode);

    /**
     * Counts missing or rejected items in working packages, like countArchiveMissing, but for any
     * role other than SYSTEM_ADMIN only packages whose project is owned by userId count. Both the
     * company and project joins are inner.
     */
    @Select("""
        SELECT COUNT(*)
        FROM arc_package_item item
        JOIN arc_package package_record ON package_record.id = item.package_id
        JOIN md_company company ON company.id = package_record.company_id
        JOIN md_project project ON project.id = package_record.project_id
        WHERE (#{roleCode} = 'SYSTEM_ADMIN' OR project.owner_user_id = #{userId})
          AND item.status IN ('MISSING', 'NA_REJECTED')
          AND package_record.status IN ('PREPARING', 'CHECKED', 'REVIEWING', 'RETURNED')
          AND EXISTS (
              SELECT 1 FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                AND permission.code = 'archive:package:view' AND scope.status = 'ACTIVE'
                AND scope.valid_from <= UTC_TIMESTAMP(3)
                AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
                AND (scope.scope_type = 'GLOBAL'
                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id))
          )
        """)
    long countOwnedArchiveMissing(@Param("userId") long userId, @Param("roleCode") String roleCode);

    /**
     * Counts source documents in the given status with no creator filter, checked against a
     * permission code chosen by the caller, so one query serves several permissions. An unknown
     * permission code matches no scope and gives 0.
     */
    @Select("""
        SELECT COUNT(*)
        FROM src_source_document document
        JOIN md_company company ON company.id = document.company_id
        LEFT JOIN md_project project ON project.id = document.project_id
        WHERE document.status = #{status}
          AND EXISTS (
              SELECT 1 FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                AND scope.valid_from <= UTC_TIMESTAMP(3)
                AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
                AND (scope.scope_type = 'GLOBAL'
                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id))
          )
        """)
    long countSourceDocuments(@Param("status") String status, @Param("userId") long userId,
                              @Param("roleCode") String roleCode, @Param("permissionCode") String permissionCode);

    /**
     * Counts files whose scan_status equals the given status and that have at least one file_link
     * in scope. The join to file_link repeats a file once per link, so DISTINCT is needed: a file
     * with three links, two of them in scope, counts as 1. Files with no link are never counted.
     */
    @Select("""
        SELECT COUNT(DISTINCT file.id)
        FROM file_object file
        JOIN file_link link ON link.file_id = file.id
        WHERE file.scan_status = #{status}
          AND EXISTS (
              SELECT 1 FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                AND permission.code = 'archive:file:view' AND scope.status = 'ACTIVE'
                AND scope.valid_from <= UTC_TIMESTAMP(3)
                AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
                AND (scope.scope_type = 'GLOBAL'
                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = link.company_public_id)
                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = link.project_public_id))
          )
        """)
    long countFiles(@Param("status") String status, @Param("userId") long userId,
                    @Param("roleCode") String roleCode);

    /**
     * archived = true counts ARCHIVED packages only; archived = false counts the four working
     * statuses. A package in any other status is counted by neither call.
     */
    @Select("""
        SELECT COUNT(*)
        FROM arc_package package_record
        JOIN md_company company ON company.id = package_record.company_id
        JOIN md_project project ON project.id = package_record.project_id
        WHERE ((#{archived} = TRUE AND package_record.status = 'ARCHIVED')
               OR (#{archived} = FALSE AND package_record.status IN ('PREPARING','CHECKED','REVIEWING','RETURNED')))
          AND EXISTS (
              SELECT 1 FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                AND permission.code = 'archive:package:view' AND scope.status = 'ACTIVE'
                AND scope.valid_from <= UTC_TIMESTAMP(3)
                AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
                AND (scope.scope_type = 'GLOBAL'
                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id))
          )
        """)
    long countArchivePackages(@Param("archived") boolean archived, @Param("userId") long userId,
                              @Param("roleCode") String roleCode);

    /**
     * Counts the rows listArchiveMissing would return before its LIMIT, with no owner filter;
     * countOwnedArchiveMissing is the owner-restricted variant.
     */
    @Select("""
        SELECT COUNT(*)
        FROM arc_package_item item
        JOIN arc_package package_record ON package_record.id = item.package_id
        JOIN md_company company ON company.id = package_record.company_id
        JOIN md_project project ON project.id = package_record.project_id
        WHERE item.status IN ('MISSING','NA_REJECTED')
          AND package_record.status IN ('PREPARING','CHECKED','REVIEWING','RETURNED')
          AND EXISTS (
              SELECT 1 FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                AND permission.code = 'archive:package:view' AND scope.status = 'ACTIVE'
                AND scope.valid_from <= UTC_TIMESTAMP(3)
                AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
                AND (scope.scope_type = 'GLOBAL'
                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id))
          )
        """)
    long countArchiveMissing(@Param("userId") long userId, @Param("roleCode") String roleCode);

    /**
     * Counts a narrower set than listArchiveBorrows: only BORROWED and OVERDUE borrows, where
     * OVERDUE always counts and BORROWED counts only when due within seven days or already past
     * due. APPLIED and APPROVED borrows shown in the list are never counted here, and a BORROWED
     * borrow with NULL due_at is not counted.
     */
    @Select("""
        SELECT COUNT(*)
        FROM arc_borrow borrow
        WHERE borrow.status IN ('BORROWED','OVERDUE')
          AND (borrow.status = 'OVERDUE' OR borrow.due_at <= DATE_ADD(UTC_TIMESTAMP(3), INTERVAL 7 DAY))
          AND EXISTS (
              SELECT 1 FROM file_link scoped_link
              JOIN iam_scope scope ON scope.user_id = #{userId}
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scoped_link.file_id = borrow.file_id AND role.code = #{roleCode}
                AND permission.code = 'archive:file:view' AND scope.status = 'ACTIVE'
                AND scope.valid_from <= UTC_TIMESTAMP(3)
                AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
                AND (scope.scope_type = 'GLOBAL'
                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = scoped_link.company_public_id)
                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = scoped_link.project_public_id))
          )
        """)
    long countArchiveBorrowsDue(@Param("userId") long userId, @Param("roleCode") String roleCode);

    /**
     * Counts pending tasks under the same role, node and scope rules as listTodos, without the
     * LIMIT. It reaches the company through an inner join rather than a subquery and does not join
     * src_template, so its total need not equal the number of rows the list can return.
     */
    @Select("""
        SELECT COUNT(*)
        FROM wf_task task
        JOIN wf_instance instance ON instance.id = task.instance_id
        JOIN src_document_version document_version ON document_version.id = instance.source_version_id
        JOIN src_source_document document ON document.id = document_version.source_document_id
        JOIN md_company company ON company.id = document.company_id
        LEFT JOIN md_project project ON project.id = document.project_id
        WHERE (#{roleCode} = 'SYSTEM_ADMIN' OR task.assignee_id = #{userId})
          AND task.status = 'PENDING'
          AND ((#{roleCode} = 'PROJECT_MANAGER' AND task.node_code = 'PROJECT_REVIEW')
               OR (#{roleCode} = 'FINANCE_MANAGER' AND task.node_code = 'FINANCE_REVIEW')
               OR #{roleCode} = 'SYSTEM_ADMIN')
          AND EXISTS (
              SELECT 1
              FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId}
                AND role.code = #{roleCode}
                AND permission.code = 'workflow:task:view'
                AND scope.status = 'ACTIVE'
                AND scope.valid_from <= UTC_TIMESTAMP(3)
                AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
                AND (scope.scope_type = 'GLOBAL'
                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id))
          )
        """)
    long countPendingTasks(@Param("userId") long userId, @Param("roleCode") String roleCode);

    /**
     * Counts pending tasks due from now up to seven days ahead, both ends inclusive. Tasks with
     * NULL due_at or a due time already past are excluded, so this count and countOverdueTasks
     * never include the same task; a task due exactly now counts here.
     */
    @Select("""
        SELECT COUNT(*)
        FROM wf_task task
        JOIN wf_instance instance ON instance.id = task.instance_id
        JOIN src_document_version document_version ON document_version.id = instance.source_version_id
        JOIN src_source_document document ON document.id = document_version.source_document_id
        JOIN md_company company ON company.id = document.company_id
        LEFT JOIN md_project project ON project.id = document.project_id
        WHERE (#{roleCode} = 'SYSTEM_ADMIN' OR task.assignee_id = #{userId})
          AND task.status = 'PENDING'
          AND task.due_at >= UTC_TIMESTAMP(3)
          AND task.due_at <= DATE_ADD(UTC_TIMESTAMP(3), INTERVAL 7 DAY)
          AND ((#{roleCode} = 'PROJECT_MANAGER' AND task.node_code = 'PROJECT_REVIEW')
               OR (#{roleCode} = 'FINANCE_MANAGER' AND task.node_code = 'FINANCE_REVIEW')
               OR #{roleCode} = 'SYSTEM_ADMIN')
          AND EXISTS (
              SELECT 1 FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                AND permission.code = 'workflow:task:view' AND scope.status = 'ACTIVE'
                AND scope.valid_from <= UTC_TIMESTAMP(3)
                AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
                AND (scope.scope_type = 'GLOBAL'
                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id))
          )
        """)
    long countDueSoonTasks(@Param("userId") long userId, @Param("roleCode") String roleCode);

    /**
     * Counts pending tasks whose due time is strictly before now, under the same role, node and
     * scope rules as the other task counts; tasks without a due time are never overdue.
     */
    @Select("""
        SELECT COUNT(*)
        FROM wf_task task
        JOIN wf_instance instance ON instance.id = task.instance_id
        JOIN src_document_version document_version ON document_version.id = instance.source_version_id
        JOIN src_source_document document ON document.id = document_version.source_document_id
        JOIN md_company company ON company.id = document.company_id
        LEFT JOIN md_project project ON project.id = document.project_id
        WHERE (#{roleCode} = 'SYSTEM_ADMIN' OR task.assignee_id = #{userId})
          AND task.status = 'PENDING'
          AND task.due_at IS NOT NULL AND task.due_at < UTC_TIMESTAMP(3)
          AND ((#{roleCode} = 'PROJECT_MANAGER' AND task.node_code = 'PROJECT_REVIEW')
               OR (#{roleCode} = 'FINANCE_MANAGER' AND task.node_code = 'FINANCE_REVIEW')
               OR #{roleCode} = 'SYSTEM_ADMIN')
          AND EXISTS (
              SELECT 1 FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                AND permission.code = 'workflow:task:view' AND scope.status = 'ACTIVE'
                AND scope.valid_from <= UTC_TIMESTAMP(3)
                AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
                AND (scope.scope_type = 'GLOBAL'
                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id))
          )
        """)
    long countOverdueTasks(@Param("userId") long userId, @Param("roleCode") String roleCode);

    /**
     * Adds two scalar counts, companies in REVIEWING and counterparties in REVIEWING, and each
     * COUNT is 0 when nothing matches, so the sum is never NULL: 2 companies and 3 counterparties
     * give 5. Companies pass with a GLOBAL scope or a COMPANY scope on their own public id, with
     * no PROJECT branch. Counterparties count only for a GLOBAL scope on
     * masterdata:counterparty:view, so users with COMPANY-scoped rights see 0 for them.
     */
    @Select("""
        SELECT (
            SELECT COUNT(*)
            FROM md_company company
            WHERE company.status = 'REVIEWING'
              AND EXISTS (
                  SELECT 1 FROM iam_scope scope
                  JOIN iam_role role ON role.id = scope.role_id
                  JOIN iam_permission permission ON permission.id = scope.permission_id
                  WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                    AND permission.code = 'masterdata:company:view' AND scope.status = 'ACTIVE'
                    AND scope.valid_from <= UTC_TIMESTAMP(3)
                    AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
                    AND (scope.scope_type = 'GLOBAL'
                         OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id))
              )
        ) + (
            SELECT COUNT(*)
            FROM md_counterparty counterparty
            WHERE counterparty.status = 'REVIEWING'
              AND EXISTS (
                  SELECT 1 FROM iam_scope scope
                  JOIN iam_role role ON role.id = scope.role_id
                  JOIN iam_permission permission ON permission.id = scope.permission_id
                  WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                    AND permission.code = 'masterdata:counterparty:view'
                    AND scope.scope_type = 'GLOBAL' AND scope.status = 'ACTIVE'
                    AND scope.valid_from <= UTC_TIMESTAMP(3)
                    AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
              )
        )
        """)
    long countMasterDataReview(@Param("userId") long userId, @Param("roleCode") String roleCode);
}
