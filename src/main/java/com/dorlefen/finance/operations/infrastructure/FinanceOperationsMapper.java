/*
 * Provides read-only, paginated list and count queries for finance operations screens. These cover
 * master data, contracts, payables, archive records, reports, the audit log and administration
 * data. Most list methods come paired with a count method that applies the same keyword and status
 * filters, so a caller can fetch one page of rows and the total it needs for paging. A resource or
 * report code string selects one of several fixed SQL branches through MyBatis dynamic SQL. The
 * contract and payable queries alone splice in the FINANCE_SCOPE predicate and return typed
 * records; the others return rows as column-name maps.
 */
package com.dorlefen.finance.operations.infrastructure;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * Registered as a MyBatis mapper, so every query lives in its annotation and no XML mapping file
 * is involved. Any method whose SQL uses dynamic tags or XML entities wraps its text in a script
 * element. Every keyword filter follows the same pattern: a null keyword disables the filter, and
 * otherwise it matches as a substring through LIKE with % on both sides. A null status or result
 * code likewise disables its filter.
 */
@Mapper
public interface FinanceOperationsMapper {
    /**
     * This predicate is pasted right after a bare WHERE. The outer query must alias md_company as
     * company and md_project as project, and must bind userId, roleCode and permissionCode. Any
     * one matching scope row grants access. EXISTS never multiplies result rows, so several
     * overlapping grants still yield each record once. The &lt; and &gt; entities are needed
     * because the text is parsed as XML inside script; a raw less-than would break parsing. The
     * validity window is inclusive at both ends, in UTC with millisecond precision, and a NULL
     * valid_to means the grant has no end. A PROJECT grant with a NULL company_public_id matches
     * that project under any company.
     */
    String FINANCE_SCOPE = """
            EXISTS (
              SELECT 1
              FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId}
                AND role.code = #{roleCode}
                AND permission.code = #{permissionCode}
                AND scope.status = 'ACTIVE'
                AND scope.valid_from &lt;= UTC_TIMESTAMP(3)
                AND (scope.valid_to IS NULL OR scope.valid_to &gt;= UTC_TIMESTAMP(3))
                AND (
                  scope.scope_type = 'GLOBAL'
                  OR (scope.scope_type = 'COMPANY'
                      AND scope.company_public_id = company.public_id)
                  OR (scope.scope_type = 'PROJECT'
                      AND scope.project_public_id = project.public_id
                      AND (scope.company_public_id IS NULL
                           OR scope.company_public_id = company.public_id))
                )
            )
            """;

    /**
     * Uses resource to pick exactly one of five SELECT branches and wraps it in a derived table
     * named result. That lets a single ORDER BY and LIMIT apply whichever branch ran, so every
     * branch must expose updated_at and public_id. Aliases such as company_public_id keep column
     * names unique inside the derived table, as SQL requires, and keep them distinct in the
     * returned map. There is no otherwise branch, so resource must be one of the listed values, or
     * the subquery is empty and the statement fails. Sorting by public_id after updated_at makes
     * equal timestamps page in a fixed order. For example, limit 20 with offset 40 yields ordered
     * rows 41 to 60.
     */
    @Select("""
            <script>
            SELECT * FROM (
              <choose>
                <when test="resource == 'bank-accounts'">
                  SELECT account.public_id, account.account_name, account.bank_name,
                         account.masked_account_no, account.owner_type, account.account_category,
                         account.version_no, account.status, account.version, account.updated_at,
                         company.public_id AS company_public_id, company.name AS company_name,
                         counterparty.public_id AS counterparty_public_id, counterparty.name AS counterparty_name
                  FROM md_bank_account_version account
                  LEFT JOIN md_company company ON company.id = account.company_id
                  LEFT JOIN md_counterparty counterparty ON counterparty.id = account.counterparty_id
                  WHERE (#{keyword} IS NULL OR account.account_name LIKE CONCAT('%', #{keyword}, '%')
                         OR account.bank_name LIKE CONCAT('%', #{keyword}, '%')
                         OR account.masked_account_no LIKE CONCAT('%', #{keyword}, '%'))
                    AND (#{status} IS NULL OR account.status = #{status})
                </when>
                <when test="resource == 'contracts'">
                  SELECT contract.public_id, contract.business_no, contract.name,
                         contract.original_amount, contract.approved_change_amount,
                         contract.settlement_amount, contract.currency, contract.status,
                         contract.version, contract.updated_at,
                         project.public_id AS project_public_id, project.business_no AS project_business_no,
                         project.name AS project_name, counterparty.name AS counterparty_name,
                         company.name AS company_name
                  FROM md_contract contract
                  JOIN md_project project ON project.id = contract.project_id
                  JOIN md_company company ON company.id = contract.company_id
                  JOIN md_counterparty counterparty ON counterparty.id = contract.counterparty_id
                  WHERE (#{keyword} IS NULL OR contract.business_no LIKE CONCAT('%', #{keyword}, '%')
                         OR contract.name LIKE CONCAT('%', #{keyword}, '%')
                         OR project.name LIKE CONCAT('%', #{keyword}, '%'))
                    AND (#{status} IS NULL OR contract.status = #{status})
                </when>
                <when test="resource == 'cost-categories'">
                  SELECT category.public_id, category.code, category.name,
                         category.status, category.version, category.updated_at,
                         parent.code AS parent_code, parent.name AS parent_name
                  FROM md_cost_category category
                  LEFT JOIN md_cost_category parent ON parent.id = category.parent_id
                  WHERE (#{keyword} IS NULL OR category.code LIKE CONCAT('%', #{keyword}, '%')
                         OR category.name LIKE CONCAT('%', #{keyword}, '%'))
                    AND (#{status} IS NULL OR category.status = #{status})
                </when>
                <when test="resource == 'accounts'">
                  SELECT account.public_id, account.code, account.name, account.account_type,
                         account.auxiliary_required, account.status, account.version, account.updated_at
                  FROM md_account account
                  WHERE (#{keyword} IS NULL OR account.code LIKE CONCAT('%', #{keyword}, '%')
                         OR account.name LIKE CONCAT('%', #{keyword}, '%'))
                    AND (#{status} IS NULL OR account.status = #{status})
                </when>
                <when test="resource == 'tax-rates'">
                  SELECT tax.public_id, tax.code, tax.name, tax.rate,
                         tax.status, tax.version, tax.updated_at
                  FROM md_tax_rate tax
                  WHERE (#{keyword} IS NULL OR tax.code LIKE CONCAT('%', #{keyword}, '%')
                         OR tax.name LIKE CONCAT('%', #{keyword}, '%'))
                    AND (#{status} IS NULL OR tax.status = #{status})
                </when>
              </choose>
            ) result
            ORDER BY updated_at DESC, public_id ASC
            LIMIT #{limit} OFFSET #{offset}
            </script>
            """)
    List<Map<String, Object>> listMaster(@Param("resource") String resource,
            @Param("keyword") String keyword, @Param("status") String status,
            @Param("limit") int limit, @Param("offset") int offset);

    /**
     * Returns the total for the same resource, keyword and status as listMaster, so a caller can
     * compute page counts. Each branch selects only id, because COUNT(*) needs rows rather than
     * display columns, and it keeps only the joins its WHERE clause reads. For example, the
     * contracts branch keeps the project join because the keyword also matches project.name. When
     * a filter in listMaster changes, the matching branch here must change with it, or the
     * reported total will disagree with the rows a page returns.
     */
    @Select("""
            <script>
            SELECT COUNT(*) FROM (
              <choose>
                <when test="resource == 'bank-accounts'">
                  SELECT account.id FROM md_bank_account_version account
                  WHERE (#{keyword} IS NULL OR account.account_name LIKE CONCAT('%', #{keyword}, '%')
                         OR account.bank_name LIKE CONCAT('%', #{keyword}, '%')
                         OR account.masked_account_no LIKE CONCAT('%', #{keyword}, '%'))
                    AND (#{status} IS NULL OR account.status = #{status})
                </when>
                <when test="resource == 'contracts'">
                  SELECT contract.id FROM md_contract contract
                  JOIN md_project project ON project.id = contract.project_id
                  WHERE (#{keyword} IS NULL OR contract.business_no LIKE CONCAT('%', #{keyword}, '%')
                         OR contract.name LIKE CONCAT('%', #{keyword}, '%')
                         OR project.name LIKE CONCAT('%', #{keyword}, '%'))
                    AND (#{status} IS NULL OR contract.status = #{status})
                </when>
                <when test="resource == 'cost-categories'">
                  SELECT category.id FROM md_cost_category category
                  WHERE (#{keyword} IS NULL OR category.code LIKE CONCAT('%', #{keyword}, '%')
                         OR category.name LIKE CONCAT('%', #{keyword}, '%'))
                    AND (#{status} IS NULL OR category.status = #{status})
                </when>
                <when test="resource == 'accounts'">
                  SELECT account.id FROM md_account account
                  WHERE (#{keyword} IS NULL OR account.code LIKE CONCAT('%', #{keyword}, '%')
                         OR account.name LIKE CONCAT('%', #{keyword}, '%'))
                    AND (#{status} IS NULL OR account.status = #{status})
                </when>
                <when test="resource == 'tax-rates'">
                  SELECT tax.id FROM md_tax_rate tax
                  WHERE (#{keyword} IS NULL OR tax.code LIKE CONCAT('%', #{keyword}, '%')
                         OR tax.name LIKE CONCAT('%', #{keyword}, '%'))
                    AND (#{status} IS NULL OR tax.status = #{status})
                </when>
              </choose>
            ) result
            </script>
            """)
    long countMaster(@Param("resource") String resource,
            @Param("keyword") String keyword, @Param("status") String status);

    /**
     * Lists contracts the user may see through FINANCE_SCOPE, which needs the company and project
     * aliases joined here and binds userId, roleCode and permissionCode. Sort is a list of maps
     * holding field and direction. Each field is mapped to a fixed column and unknown names fall
     * back to updated_at, so caller text never reaches the SQL. Only the exact value asc gives
     * ASC; anything else gives DESC. For example, name/asc then foo/x becomes contract.name ASC,
     * contract.updated_at DESC, contract.public_id ASC. The comma before public_id is written
     * unconditionally, so sort must hold at least one entry.
     */
    @Select("""
            <script>
            SELECT contract.public_id, contract.business_no, contract.name,
                   contract.original_amount AS contract_amount,
                   contract.approved_change_amount AS change_amount,
                   COALESCE(contract.settlement_amount, 0) AS settlement_amount,
                   contract.currency, contract.status,
                   project.business_no AS project_business_no, project.name AS project_name,
                   company.name AS company_name, counterparty.name AS counterparty_name,
                   contract.updated_at
            FROM md_contract contract
            JOIN md_project project ON project.id = contract.project_id
            JOIN md_company company ON company.id = contract.company_id
            JOIN md_counterparty counterparty ON counterparty.id = contract.counterparty_id
            WHERE
            """ + FINANCE_SCOPE + """
              AND (#{keyword} IS NULL OR contract.business_no LIKE CONCAT('%', #{keyword}, '%')
                   OR contract.name LIKE CONCAT('%', #{keyword}, '%')
                   OR project.name LIKE CONCAT('%', #{keyword}, '%'))
              AND (#{status} IS NULL OR contract.status = #{status})
            ORDER BY
            <foreach collection="sort" item="order" separator=",">
              <choose>
                <when test="order.field == 'businessNo'">contract.business_no</when>
                <when test="order.field == 'name'">contract.name</when>
                <when test="order.field == 'status'">contract.status</when>
                <when test="order.field == 'contractAmount'">contract.original_amount</when>
                <when test="order.field == 'settlementAmount'">contract.settlement_amount</when>
                <otherwise>contract.updated_at</otherwise>
              </choose>
              <choose><when test="order.direction == 'asc'">ASC</when><otherwise>DESC</otherwise></choose>
            </foreach>, contract.public_id ASC
            LIMIT #{limit} OFFSET #{offset}
            </script>
            """)
    List<ContractListRow> listContractRows(@Param("userId") long userId,
            @Param("roleCode") String roleCode, @Param("permissionCode") String permissionCode,
            @Param("keyword") String keyword, @Param("status") String status,
            @Param("sort") List<Map<String, String>> sort,
            @Param("limit") int limit, @Param("offset") int offset);

    /**
     * Counts the rows listContractRows can page through for the same user, role, permission,
     * keyword and status. Both the company and project joins are required even though the keyword
     * reads only project, because FINANCE_SCOPE refers to company.public_id and project.public_id.
     * Removing either join breaks the statement. Sort, limit and offset play no part in a total.
     */
    @Select("""
            <script>
            SELECT COUNT(*)
            FROM md_contract contract
            JOIN md_company company ON company.id = contract.company_id
            JOIN md_project project ON project.id = contract.project_id
            WHERE
            """ + FINANCE_SCOPE + """
              AND (#{keyword} IS NULL OR contract.business_no LIKE CONCAT('%', #{keyword}, '%')
                   OR contract.name LIKE CONCAT('%', #{keyword}, '%')
                   OR project.name LIKE CONCAT('%', #{keyword}, '%'))
              AND (#{status} IS NULL OR contract.status = #{status})
            </script>
            """)
    long countContractRows(@Param("userId") long userId,
            @Param("roleCode") String roleCode, @Param("permissionCode") String permissionCode,
            @Param("keyword") String keyword, @Param("status") String status);

    /**
     * Lists payables visible through FINANCE_SCOPE, sorted by the caller's field and direction
     * list in the same way as listContractRows. Unknown fields fall back to payable.updated_at,
     * any direction other than asc sorts descending, and payable.public_id is always the final
     * tiebreak. Sort must therefore be non-empty. The cost category uses a LEFT JOIN, so a payable
     * with no category still appears with a null cost_category_name. The keyword also matches
     * project and counterparty names, which is why both of those tables are joined.
     */
    @Select("""
            <script>
            SELECT payable.public_id, payable.business_no, payable.business_date,
                   payable.amount, payable.invoiced_amount, payable.paid_amount,
                   payable.status, project.business_no AS project_business_no,
                   project.name AS project_name, counterparty.name AS counterparty_name,
                   category.name AS cost_category_name, payable.updated_at
            FROM fin_payable payable
            JOIN md_company company ON company.id = payable.company_id
            JOIN md_project project ON project.id = payable.project_id
            JOIN md_counterparty counterparty ON counterparty.id = payable.counterparty_id
            LEFT JOIN md_cost_category category ON category.id = payable.cost_category_id
            WHERE
            """ + FINANCE_SCOPE + """
              AND (#{keyword} IS NULL OR payable.business_no LIKE CONCAT('%', #{keyword}, '%')
                   OR project.name LIKE CONCAT('%', #{keyword}, '%')
                   OR counterparty.name LIKE CONCAT('%', #{keyword}, '%'))
              AND (#{status} IS NULL OR payable.status = #{status})
            ORDER BY
            <foreach collection="sort" item="order" separator=",">
              <choose>
                <when test="order.field == 'businessNo'">payable.business_no</when>
                <when test="order.field == 'businessDate'">payable.business_date</when>
                <when test="order.field == 'amount'">payable.amount</when>
                <when test="order.field == 'status'">payable.status</when>
                <when test="order.field == 'projectName'">project.name</when>
                <when test="order.field == 'counterpartyName'">counterparty.name</when>
                <otherwise>payable.updated_at</otherwise>
              </choose>
              <choose><when test="order.direction == 'asc'">ASC</when><otherwise>DESC</otherwise></choose>
            </foreach>, payable.public_id ASC
            LIMIT #{limit} OFFSET #{offset}
            </script>
            """)
    List<PayableListRow> listPayableRows(@Param("userId") long userId,
            @Param("roleCode") String roleCode, @Param("permissionCode") String permissionCode,
            @Param("keyword") String keyword, @Param("status") String status,
            @Param("sort") List<Map<String, String>> sort,
            @Param("limit") int limit, @Param("offset") int offset);

    /**
     * Supplies the total for listPayableRows under the same scope, keyword and status. The
     * counterparty join must stay because the keyword filter reads counterparty.name, and company
     * and project must stay because FINANCE_SCOPE reads their public_id. The cost category LEFT
     * JOIN is left out; a LEFT JOIN never removes payable rows, so that filter-free join cannot
     * change the count.
     */
    @Select("""
            <script>
            SELECT COUNT(*)
            FROM fin_payable payable
            JOIN md_company company ON company.id = payable.company_id
            JOIN md_project project ON project.id = payable.project_id
            JOIN md_counterparty counterparty ON counterparty.id = payable.counterparty_id
            WHERE
            """ + FINANCE_SCOPE + """
              AND (#{keyword} IS NULL OR payable.business_no LIKE CONCAT('%', #{keyword}, '%')
                   OR project.name LIKE CONCAT('%', #{keyword}, '%')
                   OR counterparty.name LIKE CONCAT('%', #{keyword}, '%'))
              AND (#{status} IS NULL OR payable.status = #{status})
            </script>
            """)
    long countPayableRows(@Param("userId") long userId,
            @Param("roleCode") String roleCode, @Param("permissionCode") String permissionCode,
            @Param("keyword") String keyword, @Param("status") String status);

    /**
     * Lists archive packages, stored files or borrow records, depending on resource, and wraps the
     * chosen branch so that one ordering and page window apply. Files have no updated_at column,
     * so created_at is exposed under that name to satisfy the outer ORDER BY. A file reaches
     * packages through LEFT JOINs on package items. An unpackaged file therefore still appears,
     * and because its package status is null, COALESCE makes the status filter compare against
     * scan_status instead. A file linked by two items appears once per item. Resource must be
     * packages, files or borrows.
     */
    @Select("""
            <script>
            SELECT * FROM (
              <choose>
                <when test="resource == 'packages'">
                  SELECT package_record.public_id, package_record.business_no, package_record.package_version,
                         package_record.completeness, package_record.missing_count, package_record.retention_years,
                         package_record.physical_location, package_record.frozen, package_record.status,
                         package_record.archived_at, package_record.updated_at,
                         project.business_no AS project_business_no, project.name AS project_name,
                         company.name AS company_name
                  FROM arc_package package_record
                  JOIN md_project project ON project.id = package_record.project_id
                  JOIN md_company company ON company.id = package_record.company_id
                  WHERE (#{keyword} IS NULL OR package_record.business_no LIKE CONCAT('%', #{keyword}, '%')
                         OR project.name LIKE CONCAT('%', #{keyword}, '%'))
                    AND (#{status} IS NULL OR package_record.status = #{status})
                </when>
                <when test="resource == 'files'">
                  SELECT file.public_id, file.original_name, file.media_type, file.extension,
                         file.size_bytes, file.sha256, file.scan_status, file.created_at,
                         file.created_at AS updated_at,
                         package_record.business_no AS package_business_no, package_record.status AS archive_status
                  FROM file_object file
                  LEFT JOIN arc_package_item item ON item.file_id = file.id
                  LEFT JOIN arc_package package_record ON package_record.id = item.package_id
                  WHERE (#{keyword} IS NULL OR file.original_name LIKE CONCAT('%', #{keyword}, '%')
                         OR file.sha256 LIKE CONCAT('%', #{keyword}, '%'))
                    AND (#{status} IS NULL OR COALESCE(package_record.status, file.scan_status) = #{status})
                </when>
                <when test="resource == 'borrows'">
                  SELECT borrow.public_id, borrow.business_no, borrow.purpose,
                         borrow.due_at, borrow.status, borrow.approved_at, borrow.returned_at,
                         file.original_name, borrow.updated_at
                  FROM arc_borrow borrow
                  JOIN file_object file ON file.id = borrow.file_id
                  WHERE (#{keyword} IS NULL OR borrow.business_no LIKE CONCAT('%', #{keyword}, '%')
                         OR file.original_name LIKE CONCAT('%', #{keyword}, '%'))
                    AND (#{status} IS NULL OR borrow.status = #{status})
                </when>
              </choose>
            ) result
            ORDER BY updated_at DESC, public_id ASC
            LIMIT #{limit} OFFSET #{offset}
            </script>
            """)
    List<Map<String, Object>> listArchive(@Param("resource") String resource,
            @Param("keyword") String keyword, @Param("status") String status,
            @Param("limit") int limit, @Param("offset") int offset);

    /**
     * Counts archive rows for the same resource, keyword and status as listArchive. Each branch is
     * written on one line but repeats the list branch's filters. The files branch keeps both LEFT
     * JOINs, because they can add rows per package item and supply the package status that the
     * COALESCE filter reads. Without them the total would no longer match the listed rows. As with
     * the list, a resource outside the three values leaves the subquery empty.
     */
    @Select("""
            <script>
            SELECT COUNT(*) FROM (
              <choose>
                <when test="resource == 'packages'">SELECT package_record.id FROM arc_package package_record JOIN md_project project ON project.id = package_record.project_id WHERE (#{keyword} IS NULL OR package_record.business_no LIKE CONCAT('%', #{keyword}, '%') OR project.name LIKE CONCAT('%', #{keyword}, '%')) AND (#{status} IS NULL OR package_record.status = #{status})</when>
                <when test="resource == 'files'">SELECT file.id FROM file_object file LEFT JOIN arc_package_item item ON item.file_id = file.id LEFT JOIN arc_package package_record ON package_record.id = item.package_id WHERE (#{keyword} IS NULL OR file.original_name LIKE CONCAT('%', #{keyword}, '%') OR file.sha256 LIKE CONCAT('%', #{keyword}, '%')) AND (#{status} IS NULL OR COALESCE(package_record.status, file.scan_status) = #{status})</when>
                <when test="resource == 'borrows'">SELECT borrow.id FROM arc_borrow borrow JOIN file_object file ON file.id = borrow.file_id WHERE (#{keyword} IS NULL OR borrow.business_no LIKE CONCAT('%', #{keyword}, '%') OR file.original_name LIKE CONCAT('%', #{keyword}, '%')) AND (#{status} IS NULL OR borrow.status = #{status})</when>
              </choose>
            ) result
            </script>
            """)
    long countArchive(@Param("resource") String resource,
            @Param("keyword") String keyword, @Param("status") String status);

    /**
     * Produces one of six report listings chosen by reportCode, with a keyword filter and no
     * status filter. The receipt-invoice report merges receipts and invoices with UNION ALL into
     * one column set, which takes its names from the receipt SELECT. A literal record_type tells
     * the two apart, and the outer ORDER BY interleaves them by updated_at. Receipts LEFT JOIN
     * project, so a receipt without a project keeps a null project_name. The workflow-duration
     * report exposes task created_at and updated_at as arrived_at and completed_at, and it also
     * keeps updated_at for the outer sort.
     */
    @Select("""
            <script>
            SELECT * FROM (
              <choose>
                <when test="reportCode == 'project-ledger'">
                  SELECT project.public_id, project.business_no, project.name,
                         company.name AS company_name, project.stage, project.finance_status,
                         project.archive_status, project.status, project.updated_at
                  FROM md_project project JOIN md_company company ON company.id = project.company_id
                  WHERE (#{keyword} IS NULL OR project.business_no LIKE CONCAT('%', #{keyword}, '%') OR project.name LIKE CONCAT('%', #{keyword}, '%'))
                </when>
                <when test="reportCode == 'contract-execution'">
                  SELECT contract.public_id, contract.business_no, contract.name,
                         contract.original_amount, contract.approved_change_amount,
                         contract.settlement_amount, contract.status, project.name AS project_name,
                         contract.updated_at
                  FROM md_contract contract JOIN md_project project ON project.id = contract.project_id
                  WHERE (#{keyword} IS NULL OR contract.business_no LIKE CONCAT('%', #{keyword}, '%') OR contract.name LIKE CONCAT('%', #{keyword}, '%'))
                </when>
                <when test="reportCode == 'receipt-invoice'">
                  SELECT receipt.public_id, receipt.business_no, 'RECEIPT' AS record_type,
                         receipt.receipt_date AS business_date, receipt.amount, receipt.status,
                         project.name AS project_name, receipt.updated_at
                  FROM fin_receipt receipt LEFT JOIN md_project project ON project.id = receipt.project_id
                  WHERE (#{keyword} IS NULL OR receipt.business_no LIKE CONCAT('%', #{keyword}, '%') OR receipt.payer_name LIKE CONCAT('%', #{keyword}, '%'))
                  UNION ALL
                  SELECT invoice.public_id, invoice.business_no, 'INVOICE' AS record_type,
                         invoice.requested_date AS business_date, invoice.amount, invoice.status,
                         project.name AS project_name, invoice.updated_at
                  FROM fin_invoice invoice JOIN md_project project ON project.id = invoice.project_id
                  WHERE (#{keyword} IS NULL OR invoice.business_no LIKE CONCAT('%', #{keyword}, '%') OR invoice.invoice_no LIKE CONCAT('%', #{keyword}, '%'))
                </when>
                <when test="reportCode == 'payment-progress'">
                  SELECT payment.public_id, payment.business_no, payment.requested_date,
                         payment.requested_amount, payment.approved_amount, payment.status,
                         project.name AS project_name, payment.updated_at
                  FROM fin_payment_request payment JOIN md_project project ON project.id = payment.project_id
                  WHERE (#{keyword} IS NULL OR payment.business_no LIKE CONCAT('%', #{keyword}, '%') OR project.name LIKE CONCAT('%', #{keyword}, '%'))
                </when>
                <when test="reportCode == 'workflow-duration'">
                  SELECT task.public_id, task.status, task.created_at AS arrived_at,
                         task.updated_at AS completed_at, document.business_no,
                         document.form_type, task.updated_at
                  FROM wf_task task
                  JOIN wf_instance instance ON instance.id = task.instance_id
                  JOIN src_document_version document_version ON document_version.id = instance.source_version_id
                  JOIN src_source_document document ON document.id = document_version.source_document_id
                  WHERE (#{keyword} IS NULL OR document.business_no LIKE CONCAT('%', #{keyword}, '%') OR document.form_type LIKE CONCAT('%', #{keyword}, '%'))
                </when>
                <when test="reportCode == 'archive-completeness'">
                  SELECT package_record.public_id, package_record.business_no,
                         package_record.completeness, package_record.missing_count,
                         package_record.status, project.name AS project_name, package_record.updated_at
                  FROM arc_package package_record JOIN md_project project ON project.id = package_record.project_id
                  WHERE (#{keyword} IS NULL OR package_record.business_no LIKE CONCAT('%', #{keyword}, '%') OR project.name LIKE CONCAT('%', #{keyword}, '%'))
                </when>
              </choose>
            ) result
            ORDER BY updated_at DESC, public_id ASC
            LIMIT #{limit} OFFSET #{offset}
            </script>
            """)
    List<Map<String, Object>> listReport(@Param("reportCode") String reportCode,
            @Param("keyword") String keyword,
            @Param("limit") int limit, @Param("offset") int offset);

    /**
     * Returns the total row count for a report, matching listReport's reportCode and keyword. For
     * receipt-invoice, the union of receipt and invoice ids is wrapped in report_rows so that the
     * outer derived table gets a single id column. UNION ALL keeps duplicates, so one receipt and
     * one invoice sharing an id value still count as two rows. The workflow-duration branch keeps
     * the whole join chain from task to source document, because its keyword filter reads document
     * columns.
     */
    @Select("""
            <script>
            SELECT COUNT(*) FROM (
              <choose>
                <when test="reportCode == 'project-ledger'">SELECT project.id FROM md_project project WHERE (#{keyword} IS NULL OR project.business_no LIKE CONCAT('%', #{keyword}, '%') OR project.name LIKE CONCAT('%', #{keyword}, '%'))</when>
                <when test="reportCode == 'contract-execution'">SELECT contract.id FROM md_contract contract WHERE (#{keyword} IS NULL OR contract.business_no LIKE CONCAT('%', #{keyword}, '%') OR contract.name LIKE CONCAT('%', #{keyword}, '%'))</when>
                <when test="reportCode == 'receipt-invoice'">SELECT id FROM (SELECT receipt.id FROM fin_receipt receipt WHERE (#{keyword} IS NULL OR receipt.business_no LIKE CONCAT('%', #{keyword}, '%') OR receipt.payer_name LIKE CONCAT('%', #{keyword}, '%')) UNION ALL SELECT invoice.id FROM fin_invoice invoice WHERE (#{keyword} IS NULL OR invoice.business_no LIKE CONCAT('%', #{keyword}, '%') OR invoice.invoice_no LIKE CONCAT('%', #{keyword}, '%'))) report_rows</when>
                <when test="reportCode == 'payment-progress'">SELECT payment.id FROM fin_payment_request payment JOIN md_project project ON project.id = payment.project_id WHERE (#{keyword} IS NULL OR payment.business_no LIKE CONCAT('%', #{keyword}, '%') OR project.name LIKE CONCAT('%', #{keyword}, '%'))</when>
                <when test="reportCode == 'workflow-duration'">SELECT task.id FROM wf_task task JOIN wf_instance instance ON instance.id = task.instance_id JOIN src_document_version document_version ON document_version.id = instance.source_version_id JOIN src_source_document document ON document.id = document_version.source_document_id WHERE (#{keyword} IS NULL OR document.business_no LIKE CONCAT('%', #{keyword}, '%') OR document.form_type LIKE CONCAT('%', #{keyword}, '%'))</when>
                <when test="reportCode == 'archive-completeness'">SELECT package_record.id FROM arc_package package_record JOIN md_project project ON project.id = package_record.project_id WHERE (#{keyword} IS NULL OR package_record.business_no LIKE CONCAT('%', #{keyword}, '%') OR project.name LIKE CONCAT('%', #{keyword}, '%'))</when>
              </choose>
            ) result
            </script>
            """)
    long countReport(@Param("reportCode") String reportCode, @Param("keyword") String keyword);

    /**
     * Pages through audit_log entries, newest first, filtered by keyword across username, action
     * code and object public id, and by exact result code. It reads one table, so no derived table
     * is needed, and the ORDER BY can use the occurred_at alias directly. The tiebreak here is
     * public_id DESC, unlike the ASC tiebreak the other lists use. With limit 50 and offset 0, it
     * returns the 50 most recent matching entries.
     */
    @Select("""
            <script>
            SELECT public_id, request_id, username, active_role, company_public_id,
                   project_public_id, action_code, object_type, object_public_id,
                   result_code, reason, created_at AS occurred_at, ip_address
            FROM audit_log
            WHERE (#{keyword} IS NULL OR username LIKE CONCAT('%', #{keyword}, '%')
                   OR action_code LIKE CONCAT('%', #{keyword}, '%')
                   OR object_public_id LIKE CONCAT('%', #{keyword}, '%'))
              AND (#{resultCode} IS NULL OR result_code = #{resultCode})
            ORDER BY occurred_at DESC, public_id DESC
            LIMIT #{limit} OFFSET #{offset}
            </script>
            """)
    List<Map<String, Object>> listAudit(@Param("keyword") String keyword,
            @Param("resultCode") String resultCode, @Param("limit") int limit,
            @Param("offset") int offset);

    /**
     * Counts the audit entries listAudit pages through, using the same keyword and result code
     * filters. It has no dynamic tags or less-than signs, so it runs as plain SQL without a script
     * wrapper. Any change to listAudit's WHERE clause must be copied here to keep totals correct.
     */
    @Select("""
            SELECT COUNT(*) FROM audit_log
            WHERE (#{keyword} IS NULL OR username LIKE CONCAT('%', #{keyword}, '%')
                   OR action_code LIKE CONCAT('%', #{keyword}, '%')
                   OR object_public_id LIKE CONCAT('%', #{keyword}, '%'))
              AND (#{resultCode} IS NULL OR result_code = #{resultCode})
            """)
    long countAudit(@Param("keyword") String keyword, @Param("resultCode") String resultCode);

    /**
     * Lists users, roles, scopes, templates or parameter versions, chosen by resource. Users are
     * grouped back to one row each, with their role codes joined by GROUP_CONCAT in sort_order
     * then code order; a user with no roles gets a null role_codes. Roles count members with
     * COUNT(user_role.user_id), so a role with no members shows 0 rather than the 1 that COUNT(*)
     * would give. Roles use their code as public_id, and scopes use their numeric id cast to text.
     * Those text ids order as strings, so '10' sorts before '9'.
     */
    @Select("""
            <script>
            SELECT * FROM (
              <choose>
                <when test="resource == 'users'">
                  SELECT user_account.public_id, user_account.username, user_account.display_name,
                         user_account.department_name, user_account.enabled, user_account.must_change_password,
                         user_account.version, user_account.updated_at,
                         GROUP_CONCAT(role.code ORDER BY role.sort_order, role.code) AS role_codes
                  FROM iam_user user_account
                  LEFT JOIN iam_user_role assignment ON assignment.user_id = user_account.id
                  LEFT JOIN iam_role role ON role.id = assignment.role_id
                  WHERE (#{keyword} IS NULL OR user_account.username LIKE CONCAT('%', #{keyword}, '%')
                         OR user_account.display_name LIKE CONCAT('%', #{keyword}, '%'))
                  GROUP BY user_account.id, user_account.public_id, user_account.username,
                           user_account.display_name, user_account.department_name, user_account.enabled,
                           user_account.must_change_password, user_account.version, user_account.updated_at
                </when>
                <when test="resource == 'roles'">
                  SELECT role.code AS public_id, role.code, role.name, role.description, role.enabled,
                         role.version, role.sort_order, COUNT(user_role.user_id) AS member_count,
                         role.updated_at
                  FROM iam_role role
                  LEFT JOIN iam_user_role user_role ON user_role.role_id = role.id
                  WHERE (#{keyword} IS NULL OR role.code LIKE CONCAT('%', #{keyword}, '%')
                         OR role.name LIKE CONCAT('%', #{keyword}, '%'))
                  GROUP BY role.id, role.code, role.name, role.description, role.enabled, role.sort_order
                </when>
                <when test="resource == 'scopes'">
                  SELECT CAST(scope.id AS CHAR) AS public_id, scope.id,
                         user_account.public_id AS user_public_id,
                         user_account.username, role.code AS role_code,
                         permission.code AS permission_code,
                         scope.scope_type, scope.company_public_id,
                         scope.project_public_id, scope.amount_limit, scope.status,
                         scope.version, scope.updated_at
                  FROM iam_scope scope
                  JOIN iam_user user_account ON user_account.id = scope.user_id
                  JOIN iam_role role ON role.id = scope.role_id
                  JOIN iam_permission permission ON permission.id = scope.permission_id
                  WHERE (#{keyword} IS NULL OR user_account.username LIKE CONCAT('%', #{keyword}, '%')
                         OR scope.company_public_id LIKE CONCAT('%', #{keyword}, '%')
                         OR scope.project_public_id LIKE CONCAT('%', #{keyword}, '%'))
                </when>
                <when test="resource == 'templates'">
                  SELECT template.public_id, template.form_type, template.template_version,
                         template.name, template.schema_version, template.status, template.version,
                         template.published_at, template.updated_at
                  FROM src_template template
                  WHERE (#{keyword} IS NULL OR template.form_type LIKE CONCAT('%', #{keyword}, '%')
                         OR template.name LIKE CONCAT('%', #{keyword}, '%'))
                </when>
                <when test="resource == 'parameters'">
                  SELECT parameter.public_id, parameter.parameter_group,
                         parameter.version_no, parameter.status, parameter.version,
                         parameter.effective_at, parameter.created_at, parameter.updated_at
                  FROM sys_parameter_version parameter
                  WHERE (#{keyword} IS NULL OR parameter.parameter_group LIKE CONCAT('%', #{keyword}, '%'))
                </when>
              </choose>
            ) result
            ORDER BY updated_at DESC, public_id ASC
            LIMIT #{limit} OFFSET #{offset}
            </script>
            """)
    List<Map<String, Object>> listAdmin(@Param("resource") String resource,
            @Param("keyword") String keyword, @Param("limit") int limit, @Param("offset") int offset);

    /**
     * Counts administration rows for the same resource and keyword as listAdmin. The users and
     * roles branches count the base tables directly. That matches listAdmin, whose GROUP BY folds
     * the role-assignment joins back to one row per user or role. The scopes branch joins iam_user
     * only because its keyword reads username.
     */
    @Select("""
            <script>
            SELECT COUNT(*) FROM (
              <choose>
                <when test="resource == 'users'">SELECT user_account.id FROM iam_user user_account WHERE (#{keyword} IS NULL OR user_account.username LIKE CONCAT('%', #{keyword}, '%') OR user_account.display_name LIKE CONCAT('%', #{keyword}, '%'))</when>
                <when test="resource == 'roles'">SELECT role.id FROM iam_role role WHERE (#{keyword} IS NULL OR role.code LIKE CONCAT('%', #{keyword}, '%') OR role.name LIKE CONCAT('%', #{keyword}, '%'))</when>
                <when test="resource == 'scopes'">SELECT scope.id FROM iam_scope scope JOIN iam_user user_account ON user_account.id = scope.user_id WHERE (#{keyword} IS NULL OR user_account.username LIKE CONCAT('%', #{keyword}, '%') OR scope.company_public_id LIKE CONCAT('%', #{keyword}, '%') OR scope.project_public_id LIKE CONCAT('%', #{keyword}, '%'))</when>
                <when test="resource == 'templates'">SELECT template.id FROM src_template template WHERE (#{keyword} IS NULL OR template.form_type LIKE CONCAT('%', #{keyword}, '%') OR template.name LIKE CONCAT('%', #{keyword}, '%'))</when>
                <when test="resource == 'parameters'">SELECT parameter.id FROM sys_parameter_version parameter WHERE (#{keyword} IS NULL OR parameter.parameter_group LIKE CONCAT('%', #{keyword}, '%'))</when>
              </choose>
            ) result
            </script>
            """)
    long countAdmin(@Param("resource") String resource, @Param("keyword") String keyword);

    /**
     * Each component is filled from one column that listContractRows selects, and the component
     * order matches the column order, with 13 of each. A new column therefore needs a component in
     * the same position. settlementAmount is filled from COALESCE(…, 0), so an unsettled contract
     * arrives as zero rather than null.
     */
    record ContractListRow(String publicId, String businessNo, String name,
            BigDecimal contractAmount, BigDecimal changeAmount, BigDecimal settlementAmount,
            String currency, String status, String projectBusinessNo, String projectName,
            String companyName, String counterpartyName, LocalDateTime updatedAt) {
    }

    /**
     * Receives the 12 columns listPayableRows selects, and the component order follows their
     * select order, so the two must change together. businessDate is a date without time, while
     * updatedAt carries a time. costCategoryName may be null, because the category is reached
     * through a LEFT JOIN.
     */
    record PayableListRow(String publicId, String businessNo, LocalDate businessDate,
            BigDecimal amount, BigDecimal invoicedAmount, BigDecimal paidAmount,
            String status, String projectBusinessNo, String projectName,
            String counterpartyName, String costCategoryName, LocalDateTime updatedAt) {
    }
}
