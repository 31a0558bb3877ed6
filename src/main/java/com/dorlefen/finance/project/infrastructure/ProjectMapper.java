/*
 * Holds the MyBatis SQL for projects and the records around them. It creates a project and then
 * its fund-control row, and reads one project or a filtered, scoped page of projects with derived
 * money totals and document counts. It changes project state under an optimistic version check,
 * resolves active companies, customers and project-manager owners by public id or by name, and
 * keeps time-windowed risk flags. It also logs project-list exports and reads the audit timeline.
 * Every update returns its affected row count, and 0 means that the version or a state condition
 * did not match. insertProject must run before insertFundControl, because the insert writes the
 * generated id that the second call needs.
 */
package com.dorlefen.finance.project.infrastructure;

import com.dorlefen.finance.project.api.ProjectReferenceView;
import com.dorlefen.finance.project.domain.ProjectRecord;
import com.dorlefen.finance.project.domain.ProjectRiskFlagRecord;
import com.dorlefen.finance.project.domain.ProjectTimelineRecord;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * MyBatis builds this interface's implementation from the annotations. The two string constants
 * are spliced into SQL, and they only work together. PROJECT_COLUMNS reads the aliases company,
 * customer, owner and fund, plus each *_summary subquery that PROJECT_JOINS defines. Each
 * aggregate is wrapped in COALESCE, so a project with no contracts or no fund row reports 0
 * instead of NULL. For example, available_balance with receipt 1000, deduction 100, adjustment 50,
 * frozen 200, approved-unpaid 300 and paid 250 is 1000-100+50-200-300-250 = 200. contract_amount
 * takes settlement_amount when present, and otherwise original plus approved change, so 500+20
 * gives 520.
 */
@Mapper
public interface ProjectMapper {

  /**
   * 项目表字段及衍生展示字段。
   */
  String PROJECT_COLUMNS = """
      project.id AS id,
      project.public_id AS public_id,
      project.company_id AS company_id,
      company.public_id AS company_public_id,
      company.name AS company_name,
      project.business_no AS business_no,
      project.name AS name,
      project.description AS description,
      project.customer_id AS customer_id,
      customer.public_id AS customer_public_id,
      customer.name AS customer_name,
      project.owner_user_id AS owner_user_id,
      owner.public_id AS owner_public_id,
      owner.display_name AS owner_name,
      project.start_date AS start_date,
      project.end_date AS end_date,
      project.currency AS currency,
      project.stage AS stage,
      project.finance_status AS finance_status,
      project.archive_status AS archive_status,
      project.status AS status,
      project.version AS version,
      project.created_by AS created_by,
      project.updated_by AS updated_by,
      project.created_at AS created_at,
      project.updated_at AS updated_at,
      COALESCE(contract_summary.contract_amount, 0.00) AS contract_amount,
      COALESCE(fund.confirmed_receipt, 0.00) AS confirmed_receipt,
      COALESCE(fund.paid_amount, 0.00) AS paid_amount,
      COALESCE(fund.confirmed_receipt, 0.00)
          - COALESCE(fund.confirmed_deduction, 0.00)
          + COALESCE(fund.approved_adjustment, 0.00)
          - COALESCE(fund.frozen_amount, 0.00)
          - COALESCE(fund.approved_unpaid, 0.00)
          - COALESCE(fund.paid_amount, 0.00) AS available_balance,
      COALESCE(task_summary.pending_task_count, 0) AS pending_task_count,
      COALESCE(source_summary.source_form_count, 0) AS source_form_count,
      COALESCE(contract_summary.contract_count, 0) AS contract_count,
      COALESCE(receipt_summary.receipt_count, 0) AS receipt_count,
      COALESCE(invoice_summary.invoice_count, 0) AS invoice_count,
      COALESCE(payment_summary.payment_count, 0) AS payment_count,
      COALESCE(source_summary.progress_count, 0) AS progress_count,
      COALESCE(source_summary.people_count, 0) AS people_count,
      COALESCE(accounting_summary.accounting_count, 0) AS accounting_count,
      COALESCE(voucher_summary.voucher_count, 0) AS voucher_count,
      COALESCE(file_summary.file_count, 0) AS file_count,
      COALESCE(risk_summary.active_risk_count, 0) AS active_risk_count,
      CAST(ROUND(COALESCE(archive_summary.completeness, 0), 0) AS UNSIGNED) AS document_completeness
      """;

  /** 项目共用聚合口径只定义一次，列表和详情保持同一业务含义。 */
  String PROJECT_JOINS = """
      JOIN md_company company ON company.id = project.company_id
      LEFT JOIN md_counterparty customer ON customer.id = project.customer_id
      JOIN iam_user owner ON owner.id = project.owner_user_id
      LEFT JOIN project_fund_control fund
        ON fund.project_id = project.id AND fund.currency = project.currency
      LEFT JOIN (
          SELECT contract.project_id,
                 COUNT(*) AS contract_count,
                 SUM(COALESCE(contract.settlement_amount,
                              contract.original_amount + contract.approved_change_amount)) AS contract_amount
          FROM md_contract contract
          WHERE contract.status NOT IN ('DISABLED', 'VOID')
          GROUP BY contract.project_id
      ) contract_summary ON contract_summary.project_id = project.id
      LEFT JOIN (
          SELECT source.project_id,
                 COUNT(*) AS source_form_count,
                 SUM(CASE WHEN source.form_type IN ('OA-10', 'OA-12') THEN 1 ELSE 0 END) AS progress_count,
                 SUM(CASE WHEN source.form_type IN ('OA-09', 'OA-13', 'OA-14') THEN 1 ELSE 0 END) AS people_count
          FROM src_source_document source
          WHERE source.project_id IS NOT NULL AND source.status &lt;&gt; 'VOID'
          GROUP BY source.project_id
      ) source_summary ON source_summary.project_id = project.id
      LEFT JOIN (
          SELECT receipt_projects.project_id, COUNT(DISTINCT receipt_projects.receipt_id) AS receipt_count
          FROM (
              SELECT receipt.id AS receipt_id, receipt.project_id
              FROM fin_receipt receipt
              WHERE receipt.project_id IS NOT NULL AND receipt.status &lt;&gt; 'VOID'
              UNION ALL
              SELECT allocation.receipt_id, allocation.project_id
              FROM fin_receipt_allocation allocation
              JOIN fin_receipt receipt ON receipt.id = allocation.receipt_id
              WHERE receipt.status &lt;&gt; 'VOID'
          ) receipt_projects
          GROUP BY receipt_projects.project_id
      ) receipt_summary ON receipt_summary.project_id = project.id
      LEFT JOIN (
          SELECT invoice.project_id, COUNT(*) AS invoice_count
          FROM fin_invoice invoice
          WHERE invoice.status &lt;&gt; 'VOID'
          GROUP BY invoice.project_id
      ) invoice_summary ON invoice_summary.project_id = project.id
      LEFT JOIN (
          SELECT payment.project_id, COUNT(*) AS payment_count
          FROM fin_payment_request payment
          WHERE payment.status &lt;&gt; 'VOID'
          GROUP BY payment.project_id
      ) payment_summary ON payment_summary.project_id = project.id
      LEFT JOIN (
          SELECT event.project_id, COUNT(*) AS accounting_count
          FROM acc_event event
          WHERE event.project_id IS NOT NULL AND event.status &lt;&gt; 'VOID'
          GROUP BY event.project_id
      ) accounting_summary ON accounting_summary.project_id = project.id
      LEFT JOIN (
          SELECT voucher.project_id, COUNT(*) AS voucher_count
          FROM acc_voucher voucher
          WHERE voucher.project_id IS NOT NULL AND voucher.status &lt;&gt; 'VOID'
          GROUP BY voucher.project_id
      ) voucher_summary ON voucher_summary.project_id = project.id
      LEFT JOIN (
          SELECT current_package.project_id, current_package.completeness
          FROM arc_package current_package
          WHERE NOT EXISTS (
              SELECT 1
              FROM arc_package newer_package
              WHERE newer_package.project_id = current_package.project_id
                AND (newer_package.package_version &gt; current_package.package_version
                     OR (newer_package.package_version = current_package.package_version
                         AND newer_package.id &gt; current_package.id))
          )
      ) archive_summary ON archive_summary.project_id = project.id
      LEFT JOIN (
          SELECT source.project_id, COUNT(*) AS pending_task_count
          FROM wf_task task
          JOIN wf_instance instance ON instance.id = task.instance_id
          JOIN src_document_version document_version ON document_version.id = instance.source_version_id
          JOIN src_source_document source ON source.id = document_version.source_document_id
          WHERE task.status = 'PENDING'
            AND instance.status IN ('RUNNING', 'RETURNED')
            AND source.project_id IS NOT NULL
          GROUP BY source.project_id
      ) task_summary ON task_summary.project_id = project.id
      LEFT JOIN (
          SELECT link.project_public_id, COUNT(*) AS file_count
          FROM file_link link
          JOIN file_object file ON file.id = link.file_id
          WHERE link.project_public_id IS NOT NULL
            AND link.active = TRUE
            AND link.archive_status &lt;&gt; 'SUPERSEDED'
            AND file.scan_status = 'AVAILABLE'
          GROUP BY link.project_public_id
      ) file_summary ON file_summary.project_public_id = project.public_id
      LEFT JOIN (
          SELECT risk.project_id, COUNT(*) AS active_risk_count
          FROM project_risk_flag risk
          WHERE risk.status = 'ACTIVE'
            AND risk.effective_from &lt;= UTC_TIMESTAMP(3)
            AND (risk.effective_until IS NULL OR risk.effective_until &gt;= UTC_TIMESTAMP(3))
          GROUP BY risk.project_id
      ) risk_summary ON risk_summary.project_id = project.id
      """;

  /**
   * Inserts a project in a fixed initial state: stage INITIATION, finance PENDING, archive
   * NOT_READY and status DRAFT. Whatever the record holds for these fields is ignored. version and
   * the timestamps are not supplied by this statement. useGeneratedKeys writes the new auto key
   * into the record's id property, and that id is what insertFundControl takes as projectId. The
   * method returns the inserted row count.
   */
  @Insert("""
      INSERT INTO md_project (
          public_id, company_id, business_no, name, description, customer_id, owner_user_id,
          start_date, end_date, currency, stage, finance_status, archive_status, status,
          created_by, updated_by
      ) VALUES (
          #{publicId}, #{companyId}, #{businessNo}, #{name}, #{description}, #{customerId}, #{ownerUserId},
          #{startDate}, #{endDate}, #{currency}, 'INITIATION', 'PENDING', 'NOT_READY', 'DRAFT',
          #{createdBy}, #{updatedBy}
      )
      """)
  @Options(useGeneratedKeys = true, keyProperty = "id")
  int insertProject(ProjectRecord project);

  /**
   * Creates the fund-control row that holds the project's balances. PROJECT_JOINS matches fund on
   * both project_id and project.currency. A row created with a currency other than the project's
   * is therefore never joined, and every balance column then reads as 0.
   */
  @Insert("""
      INSERT INTO project_fund_control (project_id, currency)
      VALUES (#{projectId}, #{currency})
      """)
  int insertFundControl(@Param("projectId") long projectId, @Param("currency") String currency);

  /**
   * Records one project-list export. resource_type is fixed to PROJECT_LIST, so this method cannot
   * log other resources. filterJson and columnsJson are cast to JSON inside the statement, so both
   * must hold valid JSON text or the database rejects the insert. rowCount and sha256 are stored
   * as given. The statement does not compute them.
   */
  @Insert("""
      INSERT INTO export_log (
          public_id, request_id, actor_public_id, identity_code, resource_type,
          filter_json, columns_json, row_count, sha256
      ) VALUES (
          #{publicId}, #{requestId}, #{actorPublicId}, #{identityCode}, 'PROJECT_LIST',
          CAST(#{filterJson} AS JSON), CAST(#{columnsJson} AS JSON), #{rowCount}, #{sha256}
      )
      """)
  int insertExportLog(@Param("publicId") String publicId,
      @Param("requestId") String requestId,
      @Param("actorPublicId") String actorPublicId,
      @Param("identityCode") String identityCode,
      @Param("filterJson") String filterJson,
      @Param("columnsJson") String columnsJson,
      @Param("rowCount") int rowCount,
      @Param("sha256") String sha256);

  /**
   * Loads one project by public id with the same columns and aggregates that listProjects uses, so
   * detail and list figures agree. Each text block ends with a newline, which keeps the spliced
   * constants from running into the next keyword. company and owner are inner joins, so a project
   * without either row yields no result, and the method then returns null. The same happens for an
   * unknown public id. No iam_scope condition is applied here.
   */
  @Select("""
      <script>
      SELECT
      """ + PROJECT_COLUMNS + """
      FROM md_project project
      """ + PROJECT_JOINS + """
      WHERE project.public_id = #{publicId}
      </script>
      """)
  ProjectRecord findProject(String publicId);

  /**
   * 列表查询从第一层 WHERE 就带范围条件，不先取完整结果再在内存过滤。
   */
  @Select("<script>\n"
      + "SELECT\n"
      + PROJECT_COLUMNS
      + "FROM md_project project\n"
      + PROJECT_JOINS
      // 数据范围条件：只保留当前用户在该角色下有查看权限的项目。
      + "WHERE EXISTS (\n"
      + "    SELECT 1\n"
      + "    FROM iam_scope scope\n"
      + "    JOIN iam_role role ON role.id = scope.role_id\n"
      + "    JOIN iam_permission permission ON permission.id = scope.permission_id\n"
      + "    WHERE scope.user_id = #{userId}\n"
      + "      AND role.code = #{roleCode}\n"
      + "      AND permission.code = 'project:project:view'\n"
      + "      AND scope.status = 'ACTIVE'\n"
      + "      AND scope.valid_from &lt;= UTC_TIMESTAMP(3)\n"
      + "      AND (scope.valid_to IS NULL OR scope.valid_to &gt;= UTC_TIMESTAMP(3))\n"
      + "      AND (\n"
      + "          scope.scope_type = 'GLOBAL'\n"
      + "          OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)\n"
      + "          OR (\n"
      + "              scope.scope_type = 'PROJECT'\n"
      + "              AND scope.project_public_id = project.public_id\n"
      + "              AND (\n"
      + "                  scope.company_public_id IS NULL\n"
      + "                  OR scope.company_public_id = company.public_id\n"
      + "              )\n"
      + "          )\n"
      + "      )\n"
      + ")\n"
      + "<if test=\"companyPublicId != null\">AND company.public_id = #{companyPublicId}</if>\n"
      + "<if test=\"keyword != null\">AND (project.business_no LIKE CONCAT('%', #{keyword}, '%') "
      + "OR project.name LIKE CONCAT('%', #{keyword}, '%'))</if>\n"
      + "<if test=\"ownerPublicId != null\">AND owner.public_id = #{ownerPublicId}</if>\n"
      + "<if test=\"customerPublicId != null\">AND customer.public_id = #{customerPublicId}</if>\n"
      + "<if test=\"stage != null\">AND project.stage = #{stage}</if>\n"
      + "<if test=\"financeStatus != null\">AND project.finance_status = #{financeStatus}</if>\n"
      + "<if test=\"archiveStatus != null\">AND project.archive_status = #{archiveStatus}</if>\n"
      + "<if test=\"status != null\">AND project.status = #{status}</if>\n"
      + "<if test=\"startDateFrom != null\">AND project.start_date &gt;= #{startDateFrom}</if>\n"
      + "<if test=\"startDateTo != null\">AND project.start_date &lt;= #{startDateTo}</if>\n"
      + "<if test=\"endDateFrom != null\">AND project.end_date &gt;= #{endDateFrom}</if>\n"
      + "<if test=\"endDateTo != null\">AND project.end_date &lt;= #{endDateTo}</if>\n"
      // orderBy 原样拼接进 SQL，调用方只能传入固定的排序表达式。
      + "ORDER BY ${orderBy}, project.public_id ASC\n"
      + "LIMIT #{limit} OFFSET #{offset}\n"
      + "</script>\n")
  List<ProjectRecord> listProjects(@Param("userId") long userId,
      @Param("roleCode") String roleCode,
      @Param("companyPublicId") String companyPublicId,
      @Param("keyword") String keyword,
      @Param("ownerPublicId") String ownerPublicId,
      @Param("customerPublicId") String customerPublicId,
      @Param("stage") String stage,
      @Param("financeStatus") String financeStatus,
      @Param("archiveStatus") String archiveStatus,
      @Param("status") String status,
      @Param("startDateFrom") LocalDate startDateFrom,
      @Param("startDateTo") LocalDate startDateTo,
      @Param("endDateFrom") LocalDate endDateFrom,
      @Param("endDateTo") LocalDate endDateTo,
      @Param("orderBy") String orderBy,
      @Param("limit") int limit,
      @Param("offset") int offset);

  /**
   * Counts the projects that listProjects would page through, with the same scope and filter
   * conditions, so the total matches the listed rows. It joins only company, customer and owner,
   * because the scope and filter conditions refer to nothing else. customer stays a LEFT JOIN so
   * projects without a customer are still counted. A scope row grants visibility in three ways.
   * GLOBAL grants every project. COMPANY grants the projects of the company it names. PROJECT
   * grants one project, and also checks the company when company_public_id is set. For example, a
   * PROJECT scope with a null company id matches its project in any company. A keyword such as
   * "ab" matches business_no "X-ab-1" or any name containing it.
   */
  @Select("<script>\n"
      + "SELECT COUNT(*)\n"
      + "FROM md_project project\n"
      + "JOIN md_company company ON company.id = project.company_id\n"
      + "LEFT JOIN md_counterparty customer ON customer.id = project.customer_id\n"
      + "JOIN iam_user owner ON owner.id = project.owner_user_id\n"
      // 与列表查询使用相同的授权和筛选条件。
      + "WHERE EXISTS (\n"
      + "    SELECT 1\n"
      + "    FROM iam_scope scope\n"
      + "    JOIN iam_role role ON role.id = scope.role_id\n"
      + "    JOIN iam_permission permission ON permission.id = scope.permission_id\n"
      + "    WHERE scope.user_id = #{userId}\n"
      + "      AND role.code = #{roleCode}\n"
      + "      AND permission.code = 'project:project:view'\n"
      + "      AND scope.status = 'ACTIVE'\n"
      + "      AND scope.valid_from &lt;= UTC_TIMESTAMP(3)\n"
      + "      AND (scope.valid_to IS NULL OR scope.valid_to &gt;= UTC_TIMESTAMP(3))\n"
      + "      AND (\n"
      + "          scope.scope_type = 'GLOBAL'\n"
      + "          OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)\n"
      + "          OR (\n"
      + "              scope.scope_type = 'PROJECT'\n"
      + "              AND scope.project_public_id = project.public_id\n"
      + "              AND (\n"
      + "                  scope.company_public_id IS NULL\n"
      + "                  OR scope.company_public_id = company.public_id\n"
      + "              )\n"
      + "          )\n"
      + "      )\n"
      + ")\n"
      + "<if test=\"companyPublicId != null\">AND company.public_id = #{companyPublicId}</if>\n"
      + "<if test=\"keyword != null\">AND (project.business_no LIKE CONCAT('%', #{keyword}, '%') "
      + "OR project.name LIKE CONCAT('%', #{keyword}, '%'))</if>\n"
      + "<if test=\"ownerPublicId != null\">AND owner.public_id = #{ownerPublicId}</if>\n"
      + "<if test=\"customerPublicId != null\">AND customer.public_id = #{customerPublicId}</if>\n"
      + "<if test=\"stage != null\">AND project.stage = #{stage}</if>\n"
      + "<if test=\"financeStatus != null\">AND project.finance_status = #{financeStatus}</if>\n"
      + "<if test=\"archiveStatus != null\">AND project.archive_status = #{archiveStatus}</if>\n"
      + "<if test=\"status != null\">AND project.status = #{status}</if>\n"
      + "<if test=\"startDateFrom != null\">AND project.start_date &gt;= #{startDateFrom}</if>\n"
      + "<if test=\"startDateTo != null\">AND project.start_date &lt;= #{startDateTo}</if>\n"
      + "<if test=\"endDateFrom != null\">AND project.end_date &gt;= #{endDateFrom}</if>\n"
      + "<if test=\"endDateTo != null\">AND project.end_date &lt;= #{endDateTo}</if>\n"
      + "</script>\n")
  long countProjects(@Param("userId") long userId,
      @Param("roleCode") String roleCode,
      @Param("companyPublicId") String companyPublicId,
      @Param("keyword") String keyword,
      @Param("ownerPublicId") String ownerPublicId,
      @Param("customerPublicId") String customerPublicId,
      @Param("stage") String stage,
      @Param("financeStatus") String financeStatus,
      @Param("archiveStatus") String archiveStatus,
      @Param("status") String status,
      @Param("startDateFrom") LocalDate startDateFrom,
      @Param("startDateTo") LocalDate startDateTo,
      @Param("endDateFrom") LocalDate endDateFrom,
      @Param("endDateTo") LocalDate endDateTo);

  /**
   * Edits the descriptive fields of a draft project. company, business_no and currency are not
   * changed here. The WHERE requires the caller's version and status DRAFT, and version is
   * incremented on success. For example, if a row at version 3 is updated with version 3, it moves
   * to 4. A second call still carrying 3 then updates 0 rows, and so does any call on a project
   * that has left DRAFT.
   */
  @Update("""
      UPDATE md_project
      SET name = #{name}, description = #{description}, customer_id = #{customerId},
          owner_user_id = #{ownerUserId}, start_date = #{startDate}, end_date = #{endDate},
          updated_by = #{updatedBy}, version = version + 1
      WHERE id = #{id} AND version = #{version} AND status = 'DRAFT'
      """)
  int updateProject(ProjectRecord project);

  /**
   * Moves finance_status to COMPLETED, but only from PENDING, IN_PROGRESS or BLOCKED. The project
   * status must be DRAFT, ACTIVE, SUSPENDED or CLOSED, and the version must match. A project that
   * is already COMPLETED, or in any other status, returns 0. Repeating the call therefore never
   * bumps the version twice.
   */
  @Update("""
      UPDATE md_project
      SET finance_status = 'COMPLETED', updated_by = #{actorId}, version = version + 1
      WHERE id = #{id} AND version = #{version}
        AND finance_status IN ('PENDING', 'IN_PROGRESS', 'BLOCKED')
        AND status IN ('DRAFT', 'ACTIVE', 'SUSPENDED', 'CLOSED')
      """)
  int completeFinance(@Param("id") long id, @Param("version") long version,
      @Param("actorId") long actorId);

  /**
   * Moves a project from DRAFT to ACTIVE under the version check. Because the WHERE requires
   * DRAFT, only the first successful call changes the row. Later calls, or calls with a stale
   * version, return 0.
   */
  @Update("""
      UPDATE md_project
      SET status = 'ACTIVE', updated_by = #{updatedBy}, version = version + 1
      WHERE id = #{id} AND version = #{version} AND status = 'DRAFT'
      """)
  int activateProject(@Param("id") long id, @Param("version") long version,
      @Param("updatedBy") long updatedBy);

  /**
   * Resolves a company public id to its internal id, but only while the company is ACTIVE.
   * Otherwise the boxed Long comes back null.
   */
  @Select("""
      SELECT id FROM md_company
      WHERE public_id = #{publicId} AND status = 'ACTIVE'
      """)
  Long findActiveCompanyId(String publicId);

  /**
   * Finds active companies by exact name match, not by pattern. Names can repeat, so the list may
   * hold several entries. Ordering by public_id keeps their order stable between calls.
   */
  @Select("""
      SELECT public_id AS publicId, name
      FROM md_company
      WHERE status = 'ACTIVE' AND name = #{name}
      ORDER BY public_id
      """)
  List<ProjectReferenceView> findActiveCompaniesByName(String name);

  /**
   * Resolves a counterparty public id to its id, but only when it is ACTIVE and typed CUSTOMER or
   * BOTH. Any other type returns null, just as an unknown id does.
   */
  @Select("""
      SELECT id FROM md_counterparty
      WHERE public_id = #{publicId} AND status = 'ACTIVE'
        AND counterparty_type IN ('CUSTOMER', 'BOTH')
      """)
  Long findActiveCustomerId(String publicId);

  /**
   * Finds active customer-type counterparties by exact name, and may return several entries when
   * names repeat. Ordering by public_id makes the result stable.
   */
  @Select("""
      SELECT public_id AS publicId, name
      FROM md_counterparty
      WHERE status = 'ACTIVE' AND counterparty_type IN ('CUSTOMER', 'BOTH')
        AND name = #{name}
      ORDER BY public_id
      """)
  List<ProjectReferenceView> findActiveCustomersByName(String name);

  /**
   * Resolves an owner public id only when both the user and the PROJECT_MANAGER role are enabled.
   * The join through iam_user_role can produce more than one row for a user. LIMIT 1 keeps the
   * single row that a Long result needs.
   */
  @Select("""
      SELECT user_account.id
      FROM iam_user user_account
      JOIN iam_user_role user_role ON user_role.user_id = user_account.id
      JOIN iam_role role ON role.id = user_role.role_id
      WHERE user_account.public_id = #{publicId}
        AND user_account.enabled = TRUE
        AND role.enabled = TRUE
        AND role.code = 'PROJECT_MANAGER'
      LIMIT 1
      """)
  Long findEnabledOwnerId(String publicId);

  /**
   * Finds enabled project managers whose display name equals the given name. DISTINCT collapses
   * the duplicate rows that the role join can produce for one user.
   */
  @Select("""
      SELECT DISTINCT user_account.public_id AS publicId, user_account.display_name AS name
      FROM iam_user user_account
      JOIN iam_user_role user_role ON user_role.user_id = user_account.id
      JOIN iam_role role ON role.id = user_role.role_id
      WHERE user_account.enabled = TRUE AND role.enabled = TRUE
        AND role.code = 'PROJECT_MANAGER' AND user_account.display_name = #{name}
      ORDER BY user_account.public_id
      """)
  List<ProjectReferenceView> findEnabledOwnersByName(String name);

  /**
   * Lists the active companies the user may pick for the given role. Unlike the project list, the
   * scope must still be backed by the user holding that role in iam_user_role, and the role must
   * be enabled. A PROJECT scope makes a company visible only when the scoped project belongs to
   * that company. If the scope also names a company, that company must match as well. Results are
   * ordered by business_no, with public_id as the tie-break.
   */
  @Select("""
      <script>
      SELECT company.public_id AS publicId, company.name AS name
      FROM md_company company
      WHERE company.status = 'ACTIVE'
        AND EXISTS (
            SELECT 1
            FROM iam_scope scope
            JOIN iam_role role ON role.id = scope.role_id
            JOIN iam_permission permission ON permission.id = scope.permission_id
            JOIN iam_user_role scoped_user_role
              ON scoped_user_role.user_id = scope.user_id
             AND scoped_user_role.role_id = scope.role_id
            WHERE scope.user_id = #{userId}
              AND role.code = #{roleCode}
              AND role.enabled = TRUE
              AND permission.code = 'project:project:view'
              AND scope.status = 'ACTIVE'
              AND scope.valid_from &lt;= UTC_TIMESTAMP(3)
              AND (scope.valid_to IS NULL OR scope.valid_to &gt;= UTC_TIMESTAMP(3))
              AND (
                  scope.scope_type = 'GLOBAL'
                  OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                  OR (
                      scope.scope_type = 'PROJECT'
                      AND EXISTS (
                          SELECT 1
                          FROM md_project scoped_project
                          WHERE scoped_project.public_id = scope.project_public_id
                            AND scoped_project.company_id = company.id
                            AND (
                                scope.company_public_id IS NULL
                                OR scope.company_public_id = company.public_id
                            )
                      )
                  )
              )
        )
      ORDER BY company.business_no, company.public_id
      </script>
      """)
  List<ProjectReferenceView> listVisibleCompanies(@Param("userId") long userId,
      @Param("roleCode") String roleCode);

  /**
   * Lists the active customers visible to the user under the given role. A GLOBAL scope shows
   * every active customer-type counterparty. Other scopes show only customers that appear on at
   * least one project of an active company reachable through a COMPANY or PROJECT scope. For
   * example, a COMPANY scope on company A shows exactly those customers named on some project of
   * A.
   */
  @Select("""
      <script>
      SELECT counterparty.public_id AS publicId, counterparty.name AS name
      FROM md_counterparty counterparty
      WHERE counterparty.status = 'ACTIVE'
        AND counterparty.counterparty_type IN ('CUSTOMER', 'BOTH')
        AND EXISTS (
            SELECT 1
            FROM iam_scope scope
            JOIN iam_role role ON role.id = scope.role_id
            JOIN iam_permission permission ON permission.id = scope.permission_id
            JOIN iam_user_role scoped_user_role
              ON scoped_user_role.user_id = scope.user_id
             AND scoped_user_role.role_id = scope.role_id
            WHERE scope.user_id = #{userId}
              AND role.code = #{roleCode}
              AND role.enabled = TRUE
              AND permission.code = 'project:project:view'
              AND scope.status = 'ACTIVE'
              AND scope.valid_from &lt;= UTC_TIMESTAMP(3)
              AND (scope.valid_to IS NULL OR scope.valid_to &gt;= UTC_TIMESTAMP(3))
              AND (
                  scope.scope_type = 'GLOBAL'
                  OR EXISTS (
                      SELECT 1
                      FROM md_project visible_project
                      JOIN md_company visible_company ON visible_company.id = visible_project.company_id
                      WHERE visible_project.customer_id = counterparty.id
                        AND visible_company.status = 'ACTIVE'
                        AND (
                            (scope.scope_type = 'COMPANY'
                             AND scope.company_public_id = visible_company.public_id)
                            OR (
                                scope.scope_type = 'PROJECT'
                                AND scope.project_public_id = visible_project.public_id
                                AND (
                                    scope.company_public_id IS NULL
                                    OR scope.company_public_id = visible_company.public_id
                                )
                            )
                        )
                  )
              )
        )
      ORDER BY counterparty.business_no, counterparty.public_id
      </script>
      """)
  List<ProjectReferenceView> listActiveCustomers(@Param("userId") long userId,
      @Param("roleCode") String roleCode);

  /**
   * Lists enabled project managers visible to the user, following the same rule as
   * listActiveCustomers but keyed on project owner. A GLOBAL scope shows every enabled manager.
   * Otherwise a manager appears only when they own a project of an active company that the scope
   * reaches. DISTINCT removes the repeated rows produced by the role join. Results are ordered by
   * display name, with public id as the tie-break.
   */
  @Select("""
      <script>
      SELECT DISTINCT user_account.public_id AS publicId, user_account.display_name AS name
      FROM iam_user user_account
      JOIN iam_user_role user_role ON user_role.user_id = user_account.id
      JOIN iam_role role ON role.id = user_role.role_id
      WHERE user_account.enabled = TRUE
        AND role.enabled = TRUE
        AND role.code = 'PROJECT_MANAGER'
        AND EXISTS (
            SELECT 1
            FROM iam_scope scope
            JOIN iam_role scoped_role ON scoped_role.id = scope.role_id
            JOIN iam_permission permission ON permission.id = scope.permission_id
            JOIN iam_user_role scoped_user_role
              ON scoped_user_role.user_id = scope.user_id
             AND scoped_user_role.role_id = scope.role_id
            WHERE scope.user_id = #{userId}
              AND scoped_role.code = #{roleCode}
              AND scoped_role.enabled = TRUE
              AND permission.code = 'project:project:view'
              AND scope.status = 'ACTIVE'
              AND scope.valid_from &lt;= UTC_TIMESTAMP(3)
              AND (scope.valid_to IS NULL OR scope.valid_to &gt;= UTC_TIMESTAMP(3))
              AND (
                  scope.scope_type = 'GLOBAL'
                  OR EXISTS (
                      SELECT 1
                      FROM md_project visible_project
                      JOIN md_company visible_company ON visible_company.id = visible_project.company_id
                      WHERE visible_project.owner_user_id = user_account.id
                        AND visible_company.status = 'ACTIVE'
                        AND (
                            (scope.scope_type = 'COMPANY'
                             AND scope.company_public_id = visible_company.public_id)
                            OR (
                                scope.scope_type = 'PROJECT'
                                AND scope.project_public_id = visible_project.public_id
                                AND (
                                    scope.company_public_id IS NULL
                                    OR scope.company_public_id = visible_company.public_id
                                )
                            )
                        )
                  )
              )
        )
      ORDER BY user_account.display_name, user_account.public_id
      </script>
      """)
  List<ProjectReferenceView> listEnabledOwners(@Param("userId") long userId,
      @Param("roleCode") String roleCode);

  /**
   * Counts ACTIVE flags of the same type that have not yet expired and whose window overlaps the
   * new one. A null effectiveUntil means open-ended on either side. For example, an existing
   * window from day 10 to day 20 overlaps a new window starting on day 15 with no end, because 10
   * ≤ open end and 20 ≥ 15. If effectiveFrom is null, the last comparison is never true, so only
   * flags with no end are counted. The <script> wrapper is needed for the &lt; and &gt; entities.
   */
  @Select("""
      <script>
      SELECT COUNT(*)
      FROM project_risk_flag risk
      WHERE risk.project_id = #{projectId}
        AND risk.risk_type = #{riskType}
        AND risk.status = 'ACTIVE'
        AND (risk.effective_until IS NULL OR risk.effective_until &gt;= UTC_TIMESTAMP(3))
        AND (#{effectiveUntil} IS NULL OR risk.effective_from &lt;= #{effectiveUntil})
        AND (risk.effective_until IS NULL OR risk.effective_until &gt;= #{effectiveFrom})
      </script>
      """)
  int countOverlappingRisk(@Param("projectId") long projectId,
      @Param("riskType") String riskType,
      @Param("effectiveFrom") LocalDateTime effectiveFrom,
      @Param("effectiveUntil") LocalDateTime effectiveUntil);

  /**
   * Inserts a risk flag whose status is always forced to ACTIVE, and writes the generated key back
   * into the record's id. This insert does not look for overlapping windows. That check lives in
   * countOverlappingRisk.
   */
  @Insert("""
      INSERT INTO project_risk_flag (
          public_id, project_id, risk_type, reason, effective_from, effective_until,
          blocking, status, created_by, updated_by
      ) VALUES (
          #{publicId}, #{projectId}, #{riskType}, #{reason}, #{effectiveFrom}, #{effectiveUntil},
          #{blocking}, 'ACTIVE', #{createdBy}, #{updatedBy}
      )
      """)
  @Options(useGeneratedKeys = true, keyProperty = "id")
  int insertRiskFlag(ProjectRiskFlagRecord riskFlag);

  /**
   * Loads one risk flag and reports it as EXPIRED when it is stored as ACTIVE but its
   * effective_until has passed in UTC. The stored status column is not changed. For example, a
   * flag stored ACTIVE until yesterday comes back as EXPIRED. creator is an inner join, so the
   * flag must have a matching creator row to be returned. resolver is optional.
   */
  @Select("""
      <script>
      SELECT risk.id, risk.public_id, risk.project_id, risk.risk_type, risk.reason,
             risk.effective_from, risk.effective_until, risk.blocking,
             CASE
                 WHEN risk.status = 'ACTIVE' AND risk.effective_until IS NOT NULL
                      AND risk.effective_until &lt; UTC_TIMESTAMP(3) THEN 'EXPIRED'
                 ELSE risk.status
             END AS status,
             risk.version, risk.resolved_reason, risk.resolved_by,
             resolver.display_name AS resolved_by_name, risk.resolved_at,
             risk.created_by, creator.display_name AS created_by_name,
             risk.updated_by, risk.created_at, risk.updated_at
      FROM project_risk_flag risk
      JOIN iam_user creator ON creator.id = risk.created_by
      LEFT JOIN iam_user resolver ON resolver.id = risk.resolved_by
      WHERE risk.public_id = #{publicId}
      </script>
      """)
  ProjectRiskFlagRecord findRiskFlag(String publicId);

  /**
   * Lists all of a project's flags with the same derived status. The sort uses the stored status,
   * so an ACTIVE flag that has expired still sorts first even though it is shown as EXPIRED. Next
   * comes the newest effective_from, and public_id breaks ties so the order is total.
   */
  @Select("""
      <script>
      SELECT risk.id, risk.public_id, risk.project_id, risk.risk_type, risk.reason,
             risk.effective_from, risk.effective_until, risk.blocking,
             CASE
                 WHEN risk.status = 'ACTIVE' AND risk.effective_until IS NOT NULL
                      AND risk.effective_until &lt; UTC_TIMESTAMP(3) THEN 'EXPIRED'
                 ELSE risk.status
             END AS status,
             risk.version, risk.resolved_reason, risk.resolved_by,
             resolver.display_name AS resolved_by_name, risk.resolved_at,
             risk.created_by, creator.display_name AS created_by_name,
             risk.updated_by, risk.created_at, risk.updated_at
      FROM project_risk_flag risk
      JOIN iam_user creator ON creator.id = risk.created_by
      LEFT JOIN iam_user resolver ON resolver.id = risk.resolved_by
      WHERE risk.project_id = #{projectId}
      ORDER BY CASE risk.status WHEN 'ACTIVE' THEN 0 ELSE 1 END,
               risk.effective_from DESC, risk.public_id ASC
      </script>
      """)
  List<ProjectRiskFlagRecord> listRiskFlags(long projectId);

  /**
   * Returns one page of flags in the same order as listRiskFlags. Because that order is total,
   * consecutive offsets neither repeat nor skip rows. countRiskFlags supplies the total for this
   * listing.
   */
  @Select("""
      <script>
      SELECT risk.id, risk.public_id, risk.project_id, risk.risk_type, risk.reason,
             risk.effective_from, risk.effective_until, risk.blocking,
             CASE
                 WHEN risk.status = 'ACTIVE' AND risk.effective_until IS NOT NULL
                      AND risk.effective_until &lt; UTC_TIMESTAMP(3) THEN 'EXPIRED'
                 ELSE risk.status
             END AS status,
             risk.version, risk.resolved_reason, risk.resolved_by,
             resolver.display_name AS resolved_by_name, risk.resolved_at,
             risk.created_by, creator.display_name AS created_by_name,
             risk.updated_by, risk.created_at, risk.updated_at
      FROM project_risk_flag risk
      JOIN iam_user creator ON creator.id = risk.created_by
      LEFT JOIN iam_user resolver ON resolver.id = risk.resolved_by
      WHERE risk.project_id = #{projectId}
      ORDER BY CASE risk.status WHEN 'ACTIVE' THEN 0 ELSE 1 END,
               risk.effective_from DESC, risk.public_id ASC
      LIMIT #{limit} OFFSET #{offset}
      </script>
      """)
  List<ProjectRiskFlagRecord> listRiskFlagsPage(@Param("projectId") long projectId,
      @Param("limit") int limit,
      @Param("offset") int offset);

  /**
   * Counts every flag of the project in every status, matching the project filter used by
   * listRiskFlagsPage.
   */
  @Select("SELECT COUNT(*) FROM project_risk_flag WHERE project_id = #{projectId}")
  long countRiskFlags(@Param("projectId") long projectId);

  /**
   * Marks a flag RESOLVED and stamps resolved_at with the database's UTC time. This only succeeds
   * while the stored status is ACTIVE, the window has not ended and the version matches. A flag
   * past its effective_until therefore returns 0 even though it is still stored as ACTIVE, and so
   * does a second resolve.
   */
  @Update("""
      <script>
      UPDATE project_risk_flag
      SET status = 'RESOLVED', resolved_reason = #{reason}, resolved_by = #{actorId},
          resolved_at = UTC_TIMESTAMP(3), updated_by = #{actorId}, version = version + 1
      WHERE id = #{id} AND version = #{version} AND status = 'ACTIVE'
        AND (effective_until IS NULL OR effective_until &gt;= UTC_TIMESTAMP(3))
      </script>
      """)
  int resolveRiskFlag(@Param("id") long id, @Param("version") long version,
      @Param("reason") String reason, @Param("actorId") long actorId);

  /**
   * Reads audit entries linked to the project in either of two ways: tagged with its public id, or
   * having the project itself as their object. They come newest first, with id breaking ties
   * between equal timestamps, and the result is capped at 100 rows.
   */
  @Select("""
      SELECT public_id AS publicId, action_code AS actionCode, result_code AS resultCode,
             reason, username, active_role AS activeRole, created_at AS occurredAt
      FROM audit_log
      WHERE project_public_id = #{projectPublicId}
         OR (object_type = 'PROJECT' AND object_public_id = #{projectPublicId})
      ORDER BY created_at DESC, id DESC
      LIMIT 100
      """)
  List<ProjectTimelineRecord> listTimeline(String projectPublicId);

  /**
   * Returns a paged version of listTimeline. It uses the same filter and order, so pages follow
   * one another without overlap.
   */
  @Select("""
      SELECT public_id AS publicId, action_code AS actionCode, result_code AS resultCode,
             reason, username, active_role AS activeRole, created_at AS occurredAt
      FROM audit_log
      WHERE project_public_id = #{projectPublicId}
         OR (object_type = 'PROJECT' AND object_public_id = #{projectPublicId})
      ORDER BY created_at DESC, id DESC
      LIMIT #{limit} OFFSET #{offset}
      """)
  List<ProjectTimelineRecord> listTimelinePage(@Param("projectPublicId") String projectPublicId,
      @Param("limit") int limit,
      @Param("offset") int offset);

  /**
   * Counts all audit entries that listTimelinePage can return, using the same two-way project
   * match. This is the total for paging.
   */
  @Select("""
      SELECT COUNT(*) FROM audit_log
      WHERE project_public_id = #{projectPublicId}
         OR (object_type = 'PROJECT' AND object_public_id = #{projectPublicId})
      """)
  long countTimeline(@Param("projectPublicId") String projectPublicId);
}
