/*
 * Holds the MyBatis SQL for receipts and their allocations, receivables, invoices with
 * contract-limit figures, accounting events, project fund totals and scoped pick lists. Each
 * listing query is paired with a count query built from the same scope and filter fragments, so
 * the page and the total apply identical access and search rules. State changes follow a
 * read-lock-then-guarded-update pattern: a lock query returns the row and its version under FOR
 * UPDATE, and each update matches id, version and allowed statuses, returning 0 rows when the row
 * has moved on. addAllocation raises a receipt's allocated amount and settleReceivable lowers a
 * receivable's balance, each guarded so it cannot pass its total. ensureFundControl must run
 * before adjustConfirmedReceipt so there is a row to adjust.
 */
package com.dorlefen.finance.receivable.infrastructure;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface ReceivableMapper {

    // Access check: the user holds an active role/permission scope that is global or covers the row's company or project.
    String RECEIPT_SCOPE = """
            EXISTS (
              SELECT 1 FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                AND permission.code = #{permissionCode}
                AND scope.status = 'ACTIVE'
                AND scope.valid_from &lt;= UTC_TIMESTAMP(3)
                AND (scope.valid_to IS NULL OR scope.valid_to &gt;= UTC_TIMESTAMP(3))
                AND (
                  scope.scope_type = 'GLOBAL'
                  OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                  OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id)
                )
            )
            """;

    /**
     * Same text as RECEIPT_SCOPE. The EXISTS refers to the outer query's company and project
     * aliases, so every query that uses it must join those tables under exactly those names. The
     * comparisons are written &lt; and &gt; because the text ends up inside <script> XML.
     */
    String INVOICE_SCOPE = """
            EXISTS (
              SELECT 1 FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                AND permission.code = #{permissionCode}
                AND scope.status = 'ACTIVE'
                AND scope.valid_from &lt;= UTC_TIMESTAMP(3)
                AND (scope.valid_to IS NULL OR scope.valid_to &gt;= UTC_TIMESTAMP(3))
                AND (
                  scope.scope_type = 'GLOBAL'
                  OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                  OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id)
                )
            )
            """;

    /**
     * This is the third copy of the scope check, used by the receivable list, count and open-list
     * queries. Those queries inner-join company and project from the receivable, so both aliases
     * are present. A scope counts only inside its validity window: valid_from at or before the
     * current UTC time, and valid_to null or not yet reached, compared to the millisecond.
     * Example: a PROJECT scope for project P admits P's receivables. It does not admit a sibling
     * project in the same company unless a COMPANY or GLOBAL scope also exists.
     */
    String RECEIVABLE_SCOPE = """
            EXISTS (
              SELECT 1 FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                AND permission.code = #{permissionCode}
                AND scope.status = 'ACTIVE'
                AND scope.valid_from &lt;= UTC_TIMESTAMP(3)
                AND (scope.valid_to IS NULL OR scope.valid_to &gt;= UTC_TIMESTAMP(3))
                AND (
                  scope.scope_type = 'GLOBAL'
                  OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                  OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id)
                )
            )
            """;

    /**
     * Same columns and joins as the receipt select in listReceipts and findReceipt. Only company
     * is an inner join; project, customer and confirmer are outer joins. A receipt without a
     * project therefore returns null project fields, and its project.public_id is null in the
     * scope check, so only a GLOBAL or COMPANY scope can admit it. unallocated_amount is derived
     * here: amount 1000 with 250 allocated gives 750.
     */
    String RECEIPT_SELECT = """
            SELECT receipt.id, receipt.public_id, receipt.business_no, receipt.source_document_id,
                   company.public_id AS company_public_id, company.business_no AS company_code,
                   company.name AS company_name,
                   project.public_id AS project_public_id, project.business_no AS project_code,
                   project.name AS project_name,
                   customer.public_id AS customer_public_id, customer.business_no AS customer_code,
                   customer.name AS customer_name,
                   receipt.receipt_date, receipt.amount, receipt.allocated_amount,
                   receipt.amount - receipt.allocated_amount AS unallocated_amount,
                   receipt.currency, receipt.payer_name, receipt.reference_no, receipt.status,
                   receipt.confirmed_by, confirmer.display_name AS confirmed_by_name,
                   receipt.confirmed_at, receipt.void_reason, receipt.version, receipt.created_by,
                   receipt.created_at, receipt.updated_at
            FROM fin_receipt receipt
            JOIN md_company company ON company.id = receipt.company_id
            LEFT JOIN md_project project ON project.id = receipt.project_id
            LEFT JOIN md_counterparty customer ON customer.id = receipt.customer_id
            LEFT JOIN iam_user confirmer ON confirmer.id = receipt.confirmed_by
            """;

    /**
     * The contract limit is settlement_amount when one is set, else original_amount +
     * approved_change_amount. Committed amounts count RED_LETTER invoices as negative, and only
     * invoices in RESULT_PENDING, APPROVED, ISSUED or RED_LETTERED count. Example: original 800 +
     * change 200 with no settlement gives a limit of 1000. Issued 300 + approved 200 − red letter
     * 100 gives committed 400 and available 600. If committed exceeds the limit, GREATEST reports
     * 0 available, not a negative. Without a contract all three figures are NULL rather than 0.
     * The committed subquery appears twice and in lockContractControl, so keep the status lists
     * identical. This text is spliced inside <script>, so any literal < or > added here must be
     * written as &lt; or &gt;.
     */
    String INVOICE_SELECT = """
            SELECT invoice.id, invoice.source_document_id, invoice.source_version_id,
                   source_document.public_id AS source_document_public_id,
                   source_version.public_id AS source_version_public_id,
                   invoice.company_id, invoice.project_id, invoice.contract_id,
                   invoice.counterparty_id, invoice.public_id, invoice.business_no,
                   company.public_id AS company_public_id, company.business_no AS company_code,
                   company.name AS company_name,
                   project.public_id AS project_public_id, project.business_no AS project_code,
                   project.name AS project_name,
                   contract.public_id AS contract_public_id, contract.business_no AS contract_code,
                   contract.name AS contract_name,
                   counterparty.public_id AS counterparty_public_id,
                   counterparty.business_no AS counterparty_code, counterparty.name AS counterparty_name,
                   invoice.invoice_type, invoice.amount, invoice.currency, invoice.tax_rate, invoice.requested_date,
                   invoice.invoice_no, invoice.issued_date, result_file.public_id AS result_file_public_id,
                   original.public_id AS original_invoice_public_id, invoice.status,
                   invoice.submitted_by, submitter.display_name AS submitted_by_name, invoice.submitted_at,
                   invoice.reviewed_by, reviewer.display_name AS reviewed_by_name, invoice.reviewed_at,
                   invoice.review_opinion, recorder.display_name AS result_recorded_by_name,
                   invoice.result_recorded_at, invoice.termination_reason,
                   COALESCE(contract.settlement_amount,
                            contract.original_amount + contract.approved_change_amount) AS contract_limit,
                   CASE WHEN contract.id IS NULL THEN NULL ELSE COALESCE((
                       SELECT SUM(CASE WHEN committed.invoice_type = 'RED_LETTER'
                                       THEN -committed.amount ELSE committed.amount END)
                       FROM fin_invoice committed
                       WHERE committed.contract_id = contract.id
                         AND committed.status IN ('RESULT_PENDING', 'APPROVED', 'ISSUED', 'RED_LETTERED')
                   ), 0) END AS contract_committed_amount,
                   CASE WHEN contract.id IS NULL THEN NULL ELSE GREATEST(
                       COALESCE(contract.settlement_amount,
                                contract.original_amount + contract.approved_change_amount)
                       - COALESCE((
                           SELECT SUM(CASE WHEN committed.invoice_type = 'RED_LETTER'
                                           THEN -committed.amount ELSE committed.amount END)
                           FROM fin_invoice committed
                           WHERE committed.contract_id = contract.id
                             AND committed.status IN ('RESULT_PENDING', 'APPROVED', 'ISSUED', 'RED_LETTERED')
                       ), 0), 0
                   ) END AS contract_available_amount,
                   invoice.version, invoice.created_by, invoice.created_at, invoice.updated_at
            FROM fin_invoice invoice
            JOIN md_company company ON company.id = invoice.company_id
            JOIN md_project project ON project.id = invoice.project_id
            LEFT JOIN md_contract contract ON contract.id = invoice.contract_id
            JOIN md_counterparty counterparty ON counterparty.id = invoice.counterparty_id
            LEFT JOIN file_object result_file ON result_file.id = invoice.result_file_id
            LEFT JOIN fin_invoice original ON original.id = invoice.original_invoice_id
            LEFT JOIN iam_user submitter ON submitter.id = invoice.submitted_by
            LEFT JOIN iam_user reviewer ON reviewer.id = invoice.reviewed_by
            LEFT JOIN iam_user recorder ON recorder.id = invoice.result_recorded_by
            LEFT JOIN src_source_document source_document ON source_document.id = invoice.source_document_id
            LEFT JOIN src_document_version source_version ON source_version.id = invoice.source_version_id
            """;

    /**
     * settled_amount is derived as amount minus outstanding_amount: 800 with 300 outstanding gives
     * 500 settled. Contract and source invoice are outer joins, so their fields are null for a
     * receivable without a contract or without a matching invoice. Company, project and
     * counterparty are inner joins, so a receivable whose master row is missing drops out of the
     * result.
     */
    String RECEIVABLE_SELECT = """
            SELECT receivable.id, receivable.public_id, receivable.business_no,
                   company.public_id AS company_public_id, company.business_no AS company_code,
                   company.name AS company_name,
                   project.public_id AS project_public_id, project.business_no AS project_code,
                   project.name AS project_name,
                   contract.public_id AS contract_public_id, contract.business_no AS contract_code,
                   contract.name AS contract_name,
                   counterparty.public_id AS counterparty_public_id,
                   counterparty.business_no AS counterparty_code, counterparty.name AS counterparty_name,
                   receivable.business_date, receivable.amount,
                   receivable.amount - receivable.outstanding_amount AS settled_amount,
                   receivable.outstanding_amount, receivable.currency, receivable.status,
                   source_invoice.public_id AS source_invoice_public_id,
                   receivable.version, receivable.created_at, receivable.updated_at
            FROM fin_receivable receivable
            JOIN md_company company ON company.id = receivable.company_id
            JOIN md_project project ON project.id = receivable.project_id
            LEFT JOIN md_contract contract ON contract.id = receivable.contract_id
            JOIN md_counterparty counterparty ON counterparty.id = receivable.counterparty_id
            LEFT JOIN fin_invoice source_invoice ON source_invoice.id = receivable.source_invoice_id
            """;

    /**
     * Optional conditions appended straight after the scope EXISTS. Each starts with AND, so the
     * fragment must follow a complete condition and cannot open a WHERE on its own. A null
     * parameter drops its condition. counterpartyId is matched against the customer alias. The
     * keyword is a substring match on business number, payer name, reference number or project
     * name. Both date bounds are inclusive, so dateFrom and dateTo set to the same day select
     * exactly that day.
     */
    String RECEIPT_FILTERS = """
            <if test="companyId != null">AND company.public_id = #{companyId}</if>
            <if test="projectId != null">AND project.public_id = #{projectId}</if>
            <if test="counterpartyId != null">AND customer.public_id = #{counterpartyId}</if>
            <if test="keyword != null">
              AND (receipt.business_no LIKE CONCAT('%', #{keyword}, '%')
                   OR receipt.payer_name LIKE CONCAT('%', #{keyword}, '%')
                   OR receipt.reference_no LIKE CONCAT('%', #{keyword}, '%')
                   OR project.name LIKE CONCAT('%', #{keyword}, '%'))
            </if>
            <if test="status != null">AND receipt.status = #{status}</if>
            <if test="dateFrom != null">AND receipt.receipt_date &gt;= #{dateFrom}</if>
            <if test="dateTo != null">AND receipt.receipt_date &lt;= #{dateTo}</if>
            """;

    /**
     * Same shape as the receipt filters, applied to invoice columns. The keyword searches business
     * number, invoice number, counterparty name and project name. The date range applies to
     * requested_date, not issued_date, so an invoice requested in one month and issued in the next
     * is found under the earlier month.
     */
    String INVOICE_FILTERS = """
            <if test="companyId != null">AND company.public_id = #{companyId}</if>
            <if test="projectId != null">AND project.public_id = #{projectId}</if>
            <if test="counterpartyId != null">AND counterparty.public_id = #{counterpartyId}</if>
            <if test="keyword != null">
              AND (invoice.business_no LIKE CONCAT('%', #{keyword}, '%')
                   OR invoice.invoice_no LIKE CONCAT('%', #{keyword}, '%')
                   OR counterparty.name LIKE CONCAT('%', #{keyword}, '%')
                   OR project.name LIKE CONCAT('%', #{keyword}, '%'))
            </if>
            <if test="status != null">AND invoice.status = #{status}</if>
            <if test="dateFrom != null">AND invoice.requested_date &gt;= #{dateFrom}</if>
            <if test="dateTo != null">AND invoice.requested_date &lt;= #{dateTo}</if>
            """;

    /**
     * Receivable variant of the filters. The keyword also matches the source invoice's business
     * number through the outer-joined source_invoice alias, so any query using this fragment must
     * join fin_invoice under that name. The date range applies to business_date and is inclusive
     * at both ends.
     */
    String RECEIVABLE_FILTERS = """
            <if test="companyId != null">AND company.public_id = #{companyId}</if>
            <if test="projectId != null">AND project.public_id = #{projectId}</if>
            <if test="counterpartyId != null">AND counterparty.public_id = #{counterpartyId}</if>
            <if test="keyword != null">
              AND (receivable.business_no LIKE CONCAT('%', #{keyword}, '%')
                   OR source_invoice.business_no LIKE CONCAT('%', #{keyword}, '%')
                   OR counterparty.name LIKE CONCAT('%', #{keyword}, '%')
                   OR project.name LIKE CONCAT('%', #{keyword}, '%'))
            </if>
            <if test="status != null">AND receivable.status = #{status}</if>
            <if test="dateFrom != null">AND receivable.business_date &gt;= #{dateFrom}</if>
            <if test="dateTo != null">AND receivable.business_date &lt;= #{dateTo}</if>
            """;

    /**
     * Returns one page of the receipts the user may see. ${orderBy} is pasted into the SQL as text
     * rather than bound, so it must be a complete ordering expression over this query's aliases.
     * receipt.public_id is appended as a tie-breaker so that rows with equal sort keys keep one
     * order across pages. limit and offset are bound: limit 20 with offset 40 returns rows 41 to
     * 60.
     */
    @Select("""
            <script>
            SELECT receipt.id, receipt.public_id, receipt.business_no, receipt.source_document_id,
                   company.public_id AS company_public_id, company.business_no AS company_code,
                   company.name AS company_name,
                   project.public_id AS project_public_id, project.business_no AS project_code,
                   project.name AS project_name,
                   customer.public_id AS customer_public_id, customer.business_no AS customer_code,
                   customer.name AS customer_name,
                   receipt.receipt_date, receipt.amount, receipt.allocated_amount,
                   receipt.amount - receipt.allocated_amount AS unallocated_amount,
                   receipt.currency, receipt.payer_name, receipt.reference_no, receipt.status,
                   receipt.confirmed_by, confirmer.display_name AS confirmed_by_name,
                   receipt.confirmed_at, receipt.void_reason, receipt.version, receipt.created_by,
                   receipt.created_at, receipt.updated_at
            FROM fin_receipt receipt
            JOIN md_company company ON company.id = receipt.company_id
            LEFT JOIN md_project project ON project.id = receipt.project_id
            LEFT JOIN md_counterparty customer ON customer.id = receipt.customer_id
            LEFT JOIN iam_user confirmer ON confirmer.id = receipt.confirmed_by
            WHERE
            """ + RECEIPT_SCOPE + RECEIPT_FILTERS + """
            ORDER BY ${orderBy}, receipt.public_id ASC
            LIMIT #{limit} OFFSET #{offset}
            </script>
            """)
    List<ReceiptRow> listReceipts(@Param("userId") long userId, @Param("roleCode") String roleCode,
            @Param("permissionCode") String permissionCode, @Param("companyId") String companyId,
            @Param("projectId") String projectId, @Param("counterpartyId") String counterpartyId,
            @Param("keyword") String keyword, @Param("status") String status, @Param("dateFrom") LocalDate dateFrom,
            @Param("dateTo") LocalDate dateTo, @Param("orderBy") String orderBy, @Param("limit") int limit,
            @Param("offset") int offset);

    /**
     * Returns the total for the same scope and filters as listReceipts. It joins company, project
     * and customer because the scope and filter fragments refer to those aliases. The confirmer
     * join is left out because nothing in the WHERE uses it. A new filter on another alias needs
     * its join added here as well as in the list query, or this statement fails on the unknown
     * alias.
     */
    @Select("""
            <script>
            SELECT COUNT(*) FROM fin_receipt receipt
            JOIN md_company company ON company.id = receipt.company_id
            LEFT JOIN md_project project ON project.id = receipt.project_id
            LEFT JOIN md_counterparty customer ON customer.id = receipt.customer_id
            WHERE
            """ + RECEIPT_SCOPE + RECEIPT_FILTERS + """
            </script>
            """)
    long countReceipts(@Param("userId") long userId, @Param("roleCode") String roleCode,
            @Param("permissionCode") String permissionCode, @Param("companyId") String companyId,
            @Param("projectId") String projectId, @Param("counterpartyId") String counterpartyId,
            @Param("keyword") String keyword, @Param("status") String status, @Param("dateFrom") LocalDate dateFrom,
            @Param("dateTo") LocalDate dateTo);

    /**
     * Fetches a single receipt by public id, returned only if the scope check passes. A receipt
     * that exists outside the user's scopes yields null, the same as a missing one, so callers
     * cannot tell the two apart from this result.
     */
    @Select("""
            <script>
            SELECT receipt.id, receipt.public_id, receipt.business_no, receipt.source_document_id,
                   company.public_id AS company_public_id, company.business_no AS company_code,
                   company.name AS company_name,
                   project.public_id AS project_public_id, project.business_no AS project_code,
                   project.name AS project_name,
                   customer.public_id AS customer_public_id, customer.business_no AS customer_code,
                   customer.name AS customer_name,
                   receipt.receipt_date, receipt.amount, receipt.allocated_amount,
                   receipt.amount - receipt.allocated_amount AS unallocated_amount,
                   receipt.currency, receipt.payer_name, receipt.reference_no, receipt.status,
                   receipt.confirmed_by, confirmer.display_name AS confirmed_by_name,
                   receipt.confirmed_at, receipt.void_reason, receipt.version, receipt.created_by,
                   receipt.created_at, receipt.updated_at
            FROM fin_receipt receipt
            JOIN md_company company ON company.id = receipt.company_id
            LEFT JOIN md_project project ON project.id = receipt.project_id
            LEFT JOIN md_counterparty customer ON customer.id = receipt.customer_id
            LEFT JOIN iam_user confirmer ON confirmer.id = receipt.confirmed_by
            WHERE receipt.public_id = #{publicId} AND
            """ + RECEIPT_SCOPE + """
            </script>
            """)
    ReceiptRow findReceipt(@Param("userId") long userId, @Param("roleCode") String roleCode,
            @Param("permissionCode") String permissionCode, @Param("publicId") String publicId);

    /**
     * Reads the fields needed to decide on an allocation or a void, and takes a row lock that is
     * held until the surrounding transaction ends. Under autocommit the lock is released as soon
     * as the statement finishes. The returned version is the guard value that addAllocation and
     * voidReceipt compare against. The lookup is by internal id, with no scope check.
     */
    @Select("""
            SELECT receipt.id, receipt.amount, receipt.allocated_amount, receipt.status,
                   receipt.version, receipt.created_by
            FROM fin_receipt receipt WHERE receipt.id = #{id} FOR UPDATE
            """)
    ReceiptLock lockReceipt(long id);

    /**
     * Lists a receipt's allocations, newest first, with public_id breaking ties between rows
     * created at the same instant. The receivable is an outer join, so an allocation whose
     * receivable row is absent still appears, with null receivable fields. Project and creator are
     * inner joins, so an allocation lacking either is dropped. receivable_outstanding_amount is
     * the receivable's current balance, not its balance when the allocation was made.
     */
    @Select("""
            SELECT allocation.public_id, allocation.sequence_no,
                   receivable.public_id AS receivable_public_id,
                   receivable.business_no AS receivable_business_no,
                   project.public_id AS project_public_id, project.business_no AS project_code,
                   project.name AS project_name,
                   contract.public_id AS contract_public_id, contract.business_no AS contract_code,
                   contract.name AS contract_name,
                   allocation.amount, receivable.amount AS receivable_amount,
                   receivable.outstanding_amount AS receivable_outstanding_amount,
                   allocation.note, creator.display_name AS created_by_name,
                   allocation.created_at
            FROM fin_receipt_allocation allocation
            LEFT JOIN fin_receivable receivable ON receivable.id = allocation.receivable_id
            JOIN md_project project ON project.id = allocation.project_id
            LEFT JOIN md_contract contract ON contract.id = allocation.contract_id
            JOIN iam_user creator ON creator.id = allocation.created_by
            WHERE allocation.receipt_id = #{receiptId}
            ORDER BY allocation.created_at DESC, allocation.public_id DESC
            """)
    List<AllocationRow> listAllocations(long receiptId);

    /**
     * Returns one page of receivables under the receivable scope and filters. It is ordered by the
     * caller's ${orderBy} text, with receivable.public_id as the tie-breaker, as in listReceipts.
     */
    @Select("""
            <script>
            SELECT receivable.id, receivable.public_id, receivable.business_no,
                   company.public_id AS company_public_id, company.business_no AS company_code,
                   company.name AS company_name,
                   project.public_id AS project_public_id, project.business_no AS project_code,
                   project.name AS project_name,
                   contract.public_id AS contract_public_id, contract.business_no AS contract_code,
                   contract.name AS contract_name,
                   counterparty.public_id AS counterparty_public_id,
                   counterparty.business_no AS counterparty_code, counterparty.name AS counterparty_name,
                   receivable.business_date, receivable.amount,
                   receivable.amount - receivable.outstanding_amount AS settled_amount,
                   receivable.outstanding_amount, receivable.currency, receivable.status,
                   source_invoice.public_id AS source_invoice_public_id,
                   receivable.version, receivable.created_at, receivable.updated_at
            FROM fin_receivable receivable
            JOIN md_company company ON company.id = receivable.company_id
            JOIN md_project project ON project.id = receivable.project_id
            LEFT JOIN md_contract contract ON contract.id = receivable.contract_id
            JOIN md_counterparty counterparty ON counterparty.id = receivable.counterparty_id
            LEFT JOIN fin_invoice source_invoice ON source_invoice.id = receivable.source_invoice_id
            WHERE
            """ + RECEIVABLE_SCOPE + RECEIVABLE_FILTERS + """
            ORDER BY ${orderBy}, receivable.public_id ASC
            LIMIT #{limit} OFFSET #{offset}
            </script>
            """)
    List<ReceivableRow> listReceivables(@Param("userId") long userId, @Param("roleCode") String roleCode,
            @Param("permissionCode") String permissionCode, @Param("companyId") String companyId,
            @Param("projectId") String projectId, @Param("counterpartyId") String counterpartyId,
            @Param("keyword") String keyword, @Param("status") String status, @Param("dateFrom") LocalDate dateFrom,
            @Param("dateTo") LocalDate dateTo, @Param("orderBy") String orderBy, @Param("limit") int limit,
            @Param("offset") int offset);

    /**
     * Counts with the same joins as listReceivables, including the outer joins on contract and
     * source invoice. The source_invoice alias is required because the keyword filter searches its
     * business number.
     */
    @Select("""
            <script>
            SELECT COUNT(*)
            FROM fin_receivable receivable
            JOIN md_company company ON company.id = receivable.company_id
            JOIN md_project project ON project.id = receivable.project_id
            LEFT JOIN md_contract contract ON contract.id = receivable.contract_id
            JOIN md_counterparty counterparty ON counterparty.id = receivable.counterparty_id
            LEFT JOIN fin_invoice source_invoice ON source_invoice.id = receivable.source_invoice_id
            WHERE
            """ + RECEIVABLE_SCOPE + RECEIVABLE_FILTERS + """
            </script>
            """)
    long countReceivables(@Param("userId") long userId, @Param("roleCode") String roleCode,
            @Param("permissionCode") String permissionCode, @Param("companyId") String companyId,
            @Param("projectId") String projectId, @Param("counterpartyId") String counterpartyId,
            @Param("keyword") String keyword, @Param("status") String status, @Param("dateFrom") LocalDate dateFrom,
            @Param("dateTo") LocalDate dateTo);

    /**
     * Returns allocation candidates: receivables that are OPEN or PARTIALLY_SETTLED and also have
     * a positive balance. Rows come oldest business_date first, with public_id breaking ties.
     * There are no filters or paging, and the result stops at 1000 rows, so the newest open
     * receivables beyond that count are not returned.
     */
    @Select("""
            <script>
            SELECT receivable.id, receivable.public_id, receivable.business_no,
                   company.public_id AS company_public_id, company.business_no AS company_code,
                   company.name AS company_name,
                   project.public_id AS project_public_id, project.business_no AS project_code,
                   project.name AS project_name,
                   contract.public_id AS contract_public_id, contract.business_no AS contract_code,
                   contract.name AS contract_name,
                   counterparty.public_id AS counterparty_public_id,
                   counterparty.business_no AS counterparty_code, counterparty.name AS counterparty_name,
                   receivable.business_date, receivable.amount,
                   receivable.amount - receivable.outstanding_amount AS settled_amount,
                   receivable.outstanding_amount, receivable.currency, receivable.status,
                   source_invoice.public_id AS source_invoice_public_id,
                   receivable.version, receivable.created_at, receivable.updated_at
            FROM fin_receivable receivable
            JOIN md_company company ON company.id = receivable.company_id
            JOIN md_project project ON project.id = receivable.project_id
            LEFT JOIN md_contract contract ON contract.id = receivable.contract_id
            JOIN md_counterparty counterparty ON counterparty.id = receivable.counterparty_id
            LEFT JOIN fin_invoice source_invoice ON source_invoice.id = receivable.source_invoice_id
            WHERE receivable.status IN ('OPEN', 'PARTIALLY_SETTLED')
              AND receivable.outstanding_amount &gt; 0
              AND
            """ + RECEIVABLE_SCOPE + """
            ORDER BY receivable.business_date, receivable.public_id
            LIMIT 1000
            </script>
            """)
    List<ReceivableRow> listOpenReceivables(@Param("userId") long userId, @Param("roleCode") String roleCode,
            @Param("permissionCode") String permissionCode);

    /**
     * Creates a receipt in DRAFT with allocated_amount 0, and both created_by and updated_by set
     * to the actor. projectId and customerId are boxed and may be null, which matches the outer
     * joins on project and customer in the receipt selects. Returns the inserted row count.
     */
    @Insert("""
            INSERT INTO fin_receipt (
              public_id, business_no, company_id, project_id, customer_id, receipt_date,
              amount, allocated_amount, currency, payer_name, reference_no, status,
              created_by, updated_by
            ) VALUES (
              #{publicId}, #{businessNo}, #{companyId}, #{projectId}, #{customerId}, #{receiptDate},
              #{amount}, 0, #{currency}, #{payerName}, #{referenceNo}, 'DRAFT', #{actorId}, #{actorId}
            )
            """)
    int insertReceipt(@Param("publicId") String publicId, @Param("businessNo") String businessNo,
            @Param("companyId") long companyId, @Param("projectId") Long projectId,
            @Param("customerId") Long customerId, @Param("receiptDate") LocalDate receiptDate,
            @Param("amount") BigDecimal amount, @Param("currency") String currency,
            @Param("payerName") String payerName, @Param("referenceNo") String referenceNo,
            @Param("actorId") long actorId);

    /**
     * Looks up the receipt already produced from a source document, without taking a lock and
     * without a scope check. Returns null when there is none; MyBatis raises an error if more than
     * one receipt shares the source document.
     */
    @Select("""
            SELECT receipt.id, receipt.public_id, receipt.business_no, receipt.source_version_id
            FROM fin_receipt receipt
            WHERE receipt.source_document_id = #{sourceDocumentId}
            """)
    ReceiptProjection findReceiptBySourceDocument(@Param("sourceDocumentId") long sourceDocumentId);

    /**
     * Returns the project only if all of these hold: it belongs to the given company, the project
     * and the company are both ACTIVE, and the project's customer is an ACTIVE counterparty of
     * type CUSTOMER or BOTH. If any check fails, the result is null rather than a partial row. The
     * inner join on the customer means a returned row has a non-null customer_id.
     */
    @Select("""
            SELECT project.id, project.public_id, project.company_id,
                   company.public_id AS company_public_id, project.customer_id, project.currency
            FROM md_project project
            JOIN md_company company ON company.id = project.company_id
            JOIN md_counterparty customer
              ON customer.id = project.customer_id
             AND customer.status = 'ACTIVE'
             AND customer.counterparty_type IN ('CUSTOMER', 'BOTH')
            WHERE project.id = #{projectId}
              AND project.company_id = #{companyId}
              AND project.status = 'ACTIVE'
              AND company.status = 'ACTIVE'
            """)
    ApprovedReceiptProject findProjectForApprovedReceipt(@Param("projectId") long projectId,
            @Param("companyId") long companyId);

    /**
     * Inserts a receipt built from a source document directly in CONFIRMED, skipping DRAFT.
     * confirmed_by comes from confirmedBy and confirmed_at from the database's UTC clock,
     * reference_no is null and allocated_amount starts at 0. created_by and updated_by may differ;
     * updated_by takes the confirmer. Unlike in insertReceipt, projectId is primitive and cannot
     * be null.
     */
    @Insert("""
            INSERT INTO fin_receipt (
              public_id, business_no, company_id, project_id, customer_id,
              source_document_id, source_version_id, receipt_date, amount, allocated_amount,
              currency, payer_name, reference_no, status, confirmed_by, confirmed_at,
              created_by, updated_by
            ) VALUES (
              #{publicId}, #{businessNo}, #{companyId}, #{projectId}, #{customerId},
              #{sourceDocumentId}, #{sourceVersionId}, #{receiptDate}, #{amount}, 0,
              #{currency}, #{payerName}, NULL, 'CONFIRMED', #{confirmedBy}, UTC_TIMESTAMP(3),
              #{createdBy}, #{confirmedBy}
            )
            """)
    int insertProjectedReceipt(@Param("publicId") String publicId, @Param("businessNo") String businessNo,
            @Param("companyId") long companyId, @Param("projectId") long projectId,
            @Param("customerId") Long customerId, @Param("sourceDocumentId") long sourceDocumentId,
            @Param("sourceVersionId") long sourceVersionId, @Param("receiptDate") LocalDate receiptDate,
            @Param("amount") BigDecimal amount, @Param("currency") String currency,
            @Param("payerName") String payerName, @Param("createdBy") long createdBy,
            @Param("confirmedBy") long confirmedBy);

    /**
     * Edits a receipt only while it is DRAFT and only if the caller's version still matches. On
     * success the version rises by one. Example: two editors both read version 3. The first update
     * succeeds and stores 4; the second, still passing 3, changes 0 rows.
     */
    @Update("""
            UPDATE fin_receipt
            SET company_id = #{companyId}, project_id = #{projectId}, customer_id = #{customerId},
                receipt_date = #{receiptDate}, amount = #{amount}, currency = #{currency},
                payer_name = #{payerName}, reference_no = #{referenceNo},
                updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status = 'DRAFT'
            """)
    int updateReceipt(@Param("id") long id, @Param("companyId") long companyId, @Param("projectId") Long projectId,
            @Param("customerId") Long customerId, @Param("receiptDate") LocalDate receiptDate,
            @Param("amount") BigDecimal amount, @Param("currency") String currency,
            @Param("payerName") String payerName, @Param("referenceNo") String referenceNo,
            @Param("actorId") long actorId, @Param("version") long version);

    /**
     * Moves a receipt from DRAFT to CONFIRMED, stamping the confirmer and the UTC time. A result
     * of 0 rows means the receipt was already confirmed or voided, or its version changed after it
     * was read.
     */
    @Update("""
            UPDATE fin_receipt
            SET status = 'CONFIRMED', confirmed_by = #{actorId}, confirmed_at = UTC_TIMESTAMP(3),
                updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status = 'DRAFT'
            """)
    int confirmReceipt(@Param("id") long id, @Param("version") long version, @Param("actorId") long actorId);

    /**
     * Creates the project_fund_control row for a project and currency when none exists. On a
     * duplicate key, the self-assignment of id leaves the existing row and its totals unchanged.
     * adjustConfirmedReceipt only updates an existing row, so this must run first for a new
     * project and currency pair, or the adjustment matches nothing.
     */
    @Insert("""
            INSERT INTO project_fund_control (project_id, currency)
            VALUES (#{projectId}, #{currency})
            ON DUPLICATE KEY UPDATE id = project_fund_control.id
            """)
    int ensureFundControl(@Param("projectId") long projectId, @Param("currency") String currency);

    /**
     * Adds delta, positive or negative, to the confirmed receipt total, and refuses any change
     * that would take it below zero. Example: a total of 500 with delta -200 leaves 300. A delta
     * of -600 would give -100, so the WHERE fails, 0 rows change and the total stays 500. There is
     * no version check; the single statement reads and writes the row.
     */
    @Update("""
            UPDATE project_fund_control
            SET confirmed_receipt = confirmed_receipt + #{delta}, version = version + 1
            WHERE project_id = #{projectId} AND currency = #{currency}
              AND confirmed_receipt + #{delta} >= 0
            """)
    int adjustConfirmedReceipt(@Param("projectId") long projectId, @Param("currency") String currency,
            @Param("delta") BigDecimal delta);

    /**
     * Records one allocation line linking a receipt to a receivable, with its sequence number,
     * project, optional contract and note. This statement changes neither balance; addAllocation
     * moves the receipt's amount and settleReceivable moves the receivable's.
     */
    @Insert("""
            INSERT INTO fin_receipt_allocation
              (public_id, receipt_id, receivable_id, sequence_no, project_id, contract_id,
               amount, note, created_by)
            VALUES (#{publicId}, #{receiptId}, #{receivableId}, #{sequenceNo}, #{projectId}, #{contractId},
                    #{amount}, #{note}, #{actorId})
            """)
    int insertAllocation(@Param("publicId") String publicId, @Param("receiptId") long receiptId,
            @Param("receivableId") long receivableId, @Param("sequenceNo") int sequenceNo,
            @Param("projectId") long projectId, @Param("contractId") Long contractId,
            @Param("amount") BigDecimal amount, @Param("note") String note, @Param("actorId") long actorId);

    /**
     * Adds to a receipt's allocated amount under a version and status guard, rejecting any amount
     * that would exceed the receipt total. status is assigned before allocated_amount because
     * MySQL evaluates single-table UPDATE assignments left to right, so the CASE sees the old
     * allocated value. Swapping the two would count the amount twice in the test. Example: amount
     * 1000 with 600 allocated. Adding 400 reaches 1000 and sets ALLOCATED. Adding 300 instead sets
     * PARTIALLY_ALLOCATED at 900. Adding 500 fails with 0 rows.
     */
    @Update("""
            UPDATE fin_receipt
            SET status = CASE WHEN allocated_amount + #{amount} = amount
                              THEN 'ALLOCATED' ELSE 'PARTIALLY_ALLOCATED' END,
                allocated_amount = allocated_amount + #{amount},
                updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version}
              AND status IN ('CONFIRMED', 'PARTIALLY_ALLOCATED')
              AND allocated_amount + #{amount} <= amount
            """)
    int addAllocation(@Param("id") long id, @Param("version") long version, @Param("amount") BigDecimal amount,
            @Param("actorId") long actorId);

    /**
     * Returns the next sequence number for a receipt's allocations, one above the current highest.
     * A receipt with no allocations gets 1, because COALESCE turns the empty MAX into 0; one whose
     * highest is 3 gets 4. The statement takes no lock of its own.
     */
    @Select("""
            SELECT COALESCE(MAX(sequence_no), 0) + 1
            FROM fin_receipt_allocation
            WHERE receipt_id = #{receiptId}
            """)
    int nextAllocationSequence(long receiptId);

    /**
     * Voids a receipt, storing the reason, only while it is DRAFT or CONFIRMED with nothing
     * allocated. A PARTIALLY_ALLOCATED or ALLOCATED receipt changes 0 rows. So does any receipt
     * with a non-zero allocated amount, or a stale version.
     */
    @Update("""
            UPDATE fin_receipt
            SET status = 'VOID', void_reason = #{reason}, updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version}
              AND status IN ('DRAFT', 'CONFIRMED') AND allocated_amount = 0
            """)
    int voidReceipt(@Param("id") long id, @Param("version") long version, @Param("reason") String reason,
            @Param("actorId") long actorId);

    /**
     * Locks a receivable by public id for the rest of the transaction. It returns the internal
     * ids, balances, status and version needed before settleReceivable. No scope check is applied.
     * Contract is an outer join, so contractId and contractPublicId are null for a receivable
     * without a contract. The other joins are inner, so a receivable missing its company, project
     * or counterparty row returns null.
     */
    @Select("""
            SELECT receivable.id, receivable.public_id, receivable.business_no,
                   receivable.company_id, company.public_id AS company_public_id,
                   receivable.project_id, project.public_id AS project_public_id,
                   receivable.contract_id, contract.public_id AS contract_public_id,
                   receivable.counterparty_id, counterparty.public_id AS counterparty_public_id,
                   receivable.amount, receivable.outstanding_amount, receivable.currency,
                   receivable.status, receivable.version
            FROM fin_receivable receivable
            JOIN md_company company ON company.id = receivable.company_id
            JOIN md_project project ON project.id = receivable.project_id
            LEFT JOIN md_contract contract ON contract.id = receivable.contract_id
            JOIN md_counterparty counterparty ON counterparty.id = receivable.counterparty_id
            WHERE receivable.public_id = #{publicId}
            FOR UPDATE
            """)
    ReceivableLock lockReceivable(String publicId);

    /**
     * Reduces a receivable's outstanding balance and refuses to settle more than is outstanding.
     * As in addAllocation, status is assigned first so the CASE tests the old balance. Example:
     * with 500 outstanding, settling 500 leaves 0 and SETTLED, settling 200 leaves 300 and
     * PARTIALLY_SETTLED, and settling 600 fails. A SETTLED or VOID receivable changes 0 rows.
     */
    @Update("""
            UPDATE fin_receivable
            SET status = CASE WHEN outstanding_amount - #{amount} = 0
                              THEN 'SETTLED' ELSE 'PARTIALLY_SETTLED' END,
                outstanding_amount = outstanding_amount - #{amount},
                updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version}
              AND status IN ('OPEN', 'PARTIALLY_SETTLED')
              AND outstanding_amount >= #{amount}
            """)
    int settleReceivable(@Param("id") long id, @Param("version") long version, @Param("amount") BigDecimal amount,
            @Param("actorId") long actorId);

    /**
     * Opens a receivable for an invoice in OPEN with the full amount outstanding; the same amount
     * parameter fills both columns, so settled_amount reads 0 at creation. contractId may be null;
     * the other references are required.
     */
    @Insert("""
            INSERT INTO fin_receivable (
              public_id, business_no, source_invoice_id, company_id, project_id, contract_id,
              counterparty_id, business_date, amount, outstanding_amount, currency,
              status, created_by, updated_by
            ) VALUES (
              #{publicId}, #{businessNo}, #{sourceInvoiceId}, #{companyId}, #{projectId}, #{contractId},
              #{counterpartyId}, #{businessDate}, #{amount}, #{amount}, #{currency},
              'OPEN', #{actorId}, #{actorId}
            )
            """)
    int insertReceivable(@Param("publicId") String publicId, @Param("businessNo") String businessNo,
            @Param("sourceInvoiceId") long sourceInvoiceId, @Param("companyId") long companyId,
            @Param("projectId") long projectId, @Param("contractId") Long contractId,
            @Param("counterpartyId") long counterpartyId, @Param("businessDate") LocalDate businessDate,
            @Param("amount") BigDecimal amount, @Param("currency") String currency,
            @Param("actorId") long actorId);

    /**
     * Same columns and lock as lockReceivable, but found through the source invoice. Returns null
     * when the invoice has no receivable; MyBatis raises an error if more than one receivable
     * points at the invoice.
     */
    @Select("""
            SELECT receivable.id, receivable.public_id, receivable.business_no,
                   receivable.company_id, company.public_id AS company_public_id,
                   receivable.project_id, project.public_id AS project_public_id,
                   receivable.contract_id, contract.public_id AS contract_public_id,
                   receivable.counterparty_id, counterparty.public_id AS counterparty_public_id,
                   receivable.amount, receivable.outstanding_amount, receivable.currency,
                   receivable.status, receivable.version
            FROM fin_receivable receivable
            JOIN md_company company ON company.id = receivable.company_id
            JOIN md_project project ON project.id = receivable.project_id
            LEFT JOIN md_contract contract ON contract.id = receivable.contract_id
            JOIN md_counterparty counterparty ON counterparty.id = receivable.counterparty_id
            WHERE receivable.source_invoice_id = #{invoiceId}
            FOR UPDATE
            """)
    ReceivableLock lockReceivableByInvoice(long invoiceId);

    /**
     * Voids a receivable only if it is OPEN and nothing has been settled, meaning outstanding
     * still equals amount. It zeroes the balance, which removes the receivable from
     * listOpenReceivables. A PARTIALLY_SETTLED receivable is left unchanged and the call returns
     * 0.
     */
    @Update("""
            UPDATE fin_receivable
            SET status = 'VOID', outstanding_amount = 0, updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status = 'OPEN'
              AND outstanding_amount = amount
            """)
    int voidUnsettledReceivable(@Param("id") long id, @Param("version") long version,
            @Param("actorId") long actorId);

    /**
     * Returns the status of the accounting event for a source record and type, or null when no
     * event exists. More than one matching event makes MyBatis raise an error.
     */
    @Select("SELECT status FROM acc_event WHERE source_public_id = #{sourcePublicId} AND source_type = #{sourceType}")
    String findAccountingEventStatus(@Param("sourcePublicId") String sourcePublicId,
            @Param("sourceType") String sourceType);

    /**
     * Voids the event for a source only while it is still PENDING. An event in any other status is
     * kept and the call returns 0. There is no version check, so the status test alone guards the
     * change.
     */
    @Update("""
            UPDATE acc_event SET status = 'VOID', version = version + 1
            WHERE source_public_id = #{sourcePublicId} AND source_type = #{sourceType}
              AND status = 'PENDING'
            """)
    int voidAccountingEvent(@Param("sourcePublicId") String sourcePublicId,
            @Param("sourceType") String sourceType);

    /**
     * Returns one page of invoices carrying the contract figures from INVOICE_SELECT. Each
     * returned row evaluates two correlated sums over its contract's invoices. Ordering follows
     * ${orderBy}, with invoice.public_id as the tie-breaker.
     */
    @Select("""
            <script>
            """ + INVOICE_SELECT + """
            WHERE
            """ + INVOICE_SCOPE + INVOICE_FILTERS + """
            ORDER BY ${orderBy}, invoice.public_id ASC
            LIMIT #{limit} OFFSET #{offset}
            </script>
            """)
    List<InvoiceRow> listInvoices(@Param("userId") long userId, @Param("roleCode") String roleCode,
            @Param("permissionCode") String permissionCode, @Param("companyId") String companyId,
            @Param("projectId") String projectId, @Param("counterpartyId") String counterpartyId,
            @Param("keyword") String keyword, @Param("status") String status, @Param("dateFrom") LocalDate dateFrom,
            @Param("dateTo") LocalDate dateTo, @Param("orderBy") String orderBy, @Param("limit") int limit,
            @Param("offset") int offset);

    /**
     * Counts under the same scope and filters but joins only company, project and counterparty,
     * the aliases those fragments use. The contract figures and outer joins do not affect the
     * count and are omitted.
     */
    @Select("""
            <script>
            SELECT COUNT(*) FROM fin_invoice invoice
            JOIN md_company company ON company.id = invoice.company_id
            JOIN md_project project ON project.id = invoice.project_id
            JOIN md_counterparty counterparty ON counterparty.id = invoice.counterparty_id
            WHERE
            """ + INVOICE_SCOPE + INVOICE_FILTERS + """
            </script>
            """)
    long countInvoices(@Param("userId") long userId, @Param("roleCode") String roleCode,
            @Param("permissionCode") String permissionCode, @Param("companyId") String companyId,
            @Param("projectId") String projectId, @Param("counterpartyId") String counterpartyId,
            @Param("keyword") String keyword, @Param("status") String status, @Param("dateFrom") LocalDate dateFrom,
            @Param("dateTo") LocalDate dateTo);

    /**
     * Fetches one invoice with its contract figures, or null when it is missing or outside every
     * matching scope.
     */
    @Select("""
            <script>
            """ + INVOICE_SELECT + """
            WHERE invoice.public_id = #{publicId} AND
            """ + INVOICE_SCOPE + """
            </script>
            """)
    InvoiceRow findInvoice(@Param("userId") long userId, @Param("roleCode") String roleCode,
            @Param("permissionCode") String permissionCode, @Param("publicId") String publicId);

    /**
     * Locks an invoice row for the transaction and returns its status, version, creator and
     * submitter. submittedBy is null until the first submission. The version is the guard value
     * for the invoice updates below.
     */
    @Select("SELECT id, status, version, created_by, submitted_by FROM fin_invoice WHERE id = #{id} FOR UPDATE")
    InvoiceLock lockInvoice(long id);

    /**
     * Inserts a manual invoice in DRAFT. With a null contractId the invoice falls outside every
     * contract's committed and reserved sums, because those subqueries match on contract_id. A
     * DRAFT invoice already counts in reserved_invoice_amount in lockContractControl, but not in
     * the committed amount.
     */
    @Insert("""
            INSERT INTO fin_invoice (
              public_id, business_no, company_id, project_id, contract_id, counterparty_id,
              invoice_type, amount, currency, tax_rate, requested_date, status, created_by, updated_by
            ) VALUES (
              #{publicId}, #{businessNo}, #{companyId}, #{projectId}, #{contractId}, #{counterpartyId},
              #{invoiceType}, #{amount}, #{currency}, #{taxRate}, #{requestedDate}, 'DRAFT', #{actorId}, #{actorId}
            )
            """)
    int insertInvoice(@Param("publicId") String publicId, @Param("businessNo") String businessNo,
            @Param("companyId") long companyId, @Param("projectId") long projectId,
            @Param("contractId") Long contractId, @Param("counterpartyId") long counterpartyId,
            @Param("invoiceType") String invoiceType, @Param("amount") BigDecimal amount,
            @Param("currency") String currency, @Param("taxRate") BigDecimal taxRate,
            @Param("requestedDate") LocalDate requestedDate, @Param("actorId") long actorId);

    /**
     * Finds and locks the invoice produced from a source document, returning null if there is
     * none. The status and version returned are the values replaceReturnedProjectedInvoice guards
     * on.
     */
    @Select("""
            SELECT invoice.id, invoice.public_id, invoice.business_no, invoice.source_version_id,
                   invoice.status, invoice.version
            FROM fin_invoice invoice
            WHERE invoice.source_document_id = #{sourceDocumentId}
            FOR UPDATE
            """)
    InvoiceProjection findInvoiceBySourceDocument(@Param("sourceDocumentId") long sourceDocumentId);

    /**
     * Checks every reference an invoice from an approved document needs, in one query. The project
     * must belong to the company. The counterparty must be the project's customer, ACTIVE, and of
     * type CUSTOMER or BOTH. The contract must be ACTIVE and share the project's company, project,
     * counterparty and currency. Any mismatch yields null without saying which check failed.
     * Example: a contract in a different currency from the project returns null even when
     * everything else matches.
     */
    @Select("""
            SELECT project.id AS project_id, project.public_id AS project_public_id,
                   company.public_id AS company_public_id, project.currency,
                   customer.id AS counterparty_id, customer.public_id AS counterparty_public_id,
                   customer.name AS counterparty_name, customer.normalized_tax_no AS counterparty_tax_no,
                   contract.id AS contract_id, contract.public_id AS contract_public_id
            FROM md_project project
            JOIN md_company company ON company.id = project.company_id
            JOIN md_counterparty customer
              ON customer.public_id = #{counterpartyPublicId}
             AND customer.status = 'ACTIVE'
             AND customer.counterparty_type IN ('CUSTOMER', 'BOTH')
            JOIN md_contract contract
              ON contract.public_id = #{contractPublicId}
             AND contract.company_id = project.company_id
             AND contract.project_id = project.id
             AND contract.counterparty_id = customer.id
             AND contract.currency = project.currency
             AND contract.status = 'ACTIVE'
            WHERE project.id = #{projectId}
              AND project.company_id = #{companyId}
              AND project.customer_id = customer.id
              AND project.status = 'ACTIVE'
              AND company.status = 'ACTIVE'
            """)
    ApprovedInvoiceReferences findReferencesForApprovedInvoice(@Param("companyId") long companyId,
            @Param("projectId") long projectId, @Param("counterpartyPublicId") String counterpartyPublicId,
            @Param("contractPublicId") String contractPublicId);

    /**
     * Inserts an invoice built from a source document version, in DRAFT. Unlike insertInvoice, the
     * contract is required, and the source document and version are recorded;
     * findInvoiceBySourceDocument looks invoices up by that source document.
     */
    @Insert("""
            INSERT INTO fin_invoice (
              public_id, business_no, company_id, project_id, contract_id, counterparty_id,
              source_document_id, source_version_id, invoice_type, amount, currency,
              tax_rate, requested_date, status, created_by, updated_by
            ) VALUES (
              #{publicId}, #{businessNo}, #{companyId}, #{projectId}, #{contractId}, #{counterpartyId},
              #{sourceDocumentId}, #{sourceVersionId}, #{invoiceType}, #{amount}, #{currency},
              #{taxRate}, #{requestedDate}, 'DRAFT', #{createdBy}, #{updatedBy}
            )
            """)
    int insertProjectedInvoice(@Param("publicId") String publicId, @Param("businessNo") String businessNo,
            @Param("companyId") long companyId, @Param("projectId") long projectId,
            @Param("contractId") long contractId, @Param("counterpartyId") long counterpartyId,
            @Param("sourceDocumentId") long sourceDocumentId, @Param("sourceVersionId") long sourceVersionId,
            @Param("invoiceType") String invoiceType, @Param("amount") BigDecimal amount,
            @Param("currency") String currency, @Param("taxRate") BigDecimal taxRate,
            @Param("requestedDate") LocalDate requestedDate, @Param("createdBy") long createdBy,
            @Param("updatedBy") long updatedBy);

    /**
     * Overwrites a RETURNED projected invoice with data from a newer source version and sets it
     * back to DRAFT. It clears the submission, review, result and termination fields, so no
     * earlier decision carries over. The source_document_id condition stops one document's version
     * from replacing another document's invoice. Any other status, including DRAFT, changes 0
     * rows.
     */
    @Update("""
            UPDATE fin_invoice
            SET company_id = #{companyId}, project_id = #{projectId}, contract_id = #{contractId},
                counterparty_id = #{counterpartyId}, source_version_id = #{sourceVersionId},
                invoice_type = #{invoiceType}, amount = #{amount}, currency = #{currency},
                tax_rate = #{taxRate}, requested_date = #{requestedDate}, status = 'DRAFT',
                submitted_by = NULL, submitted_at = NULL, reviewed_by = NULL, reviewed_at = NULL,
                review_opinion = NULL, invoice_no = NULL, issued_date = NULL, result_file_id = NULL,
                result_recorded_by = NULL, result_recorded_at = NULL, termination_reason = NULL,
                updated_by = #{updatedBy}, version = version + 1
            WHERE id = #{id} AND source_document_id = #{sourceDocumentId}
              AND version = #{version} AND status = 'RETURNED'
            """)
    int replaceReturnedProjectedInvoice(@Param("id") long id, @Param("sourceDocumentId") long sourceDocumentId,
            @Param("sourceVersionId") long sourceVersionId, @Param("companyId") long companyId,
            @Param("projectId") long projectId, @Param("contractId") long contractId,
            @Param("counterpartyId") long counterpartyId, @Param("invoiceType") String invoiceType,
            @Param("amount") BigDecimal amount, @Param("currency") String currency,
            @Param("taxRate") BigDecimal taxRate, @Param("requestedDate") LocalDate requestedDate,
            @Param("updatedBy") long updatedBy, @Param("version") long version);

    /**
     * Edits an invoice in DRAFT or RETURNED without changing its status, so a RETURNED invoice
     * stays RETURNED until submitInvoice runs. The review fields are kept; submitInvoice is what
     * clears them.
     */
    @Update("""
            UPDATE fin_invoice
            SET company_id = #{companyId}, project_id = #{projectId}, contract_id = #{contractId},
                counterparty_id = #{counterpartyId}, invoice_type = #{invoiceType}, amount = #{amount},
                currency = #{currency}, tax_rate = #{taxRate}, requested_date = #{requestedDate}, updated_by = #{actorId},
                version = version + 1
            WHERE id = #{id} AND version = #{version} AND status IN ('DRAFT', 'RETURNED')
            """)
    int updateInvoice(@Param("id") long id, @Param("companyId") long companyId, @Param("projectId") long projectId,
            @Param("contractId") Long contractId, @Param("counterpartyId") long counterpartyId,
            @Param("invoiceType") String invoiceType, @Param("amount") BigDecimal amount,
            @Param("currency") String currency, @Param("taxRate") BigDecimal taxRate,
            @Param("requestedDate") LocalDate requestedDate, @Param("actorId") long actorId,
            @Param("version") long version);

    /**
     * Sends a DRAFT or RETURNED invoice to REVIEWING, recording the submitter and time and
     * clearing any earlier review. REVIEWING is not in the committed status list, so submitting
     * does not lower the contract's available amount, though the invoice stays in the reserved
     * sum.
     */
    @Update("""
            UPDATE fin_invoice
            SET status = 'REVIEWING', submitted_by = #{actorId}, submitted_at = UTC_TIMESTAMP(3),
                reviewed_by = NULL, reviewed_at = NULL, review_opinion = NULL,
                updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status IN ('DRAFT', 'RETURNED')
            """)
    int submitInvoice(@Param("id") long id, @Param("version") long version, @Param("actorId") long actorId);

    /**
     * Applies a review decision to a REVIEWING invoice. The target status comes from the caller
     * and is written as given, together with the reviewer, the UTC time and the opinion. Whether
     * the invoice then counts against the contract depends on that status: RESULT_PENDING or
     * APPROVED count as committed, while RETURNED or REJECTED do not.
     */
    @Update("""
            UPDATE fin_invoice
            SET status = #{status}, reviewed_by = #{actorId}, reviewed_at = UTC_TIMESTAMP(3),
                review_opinion = #{opinion}, updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status = 'REVIEWING'
            """)
    int reviewInvoice(@Param("id") long id, @Param("version") long version, @Param("status") String status,
            @Param("opinion") String opinion, @Param("actorId") long actorId);

    /**
     * Records the invoice number, the issue date and an optional result file for an invoice in
     * RESULT_PENDING or APPROVED, and moves it to ISSUED. Both source statuses and ISSUED are in
     * the committed list, so the contract figures do not change at this step.
     */
    @Update("""
            UPDATE fin_invoice
            SET invoice_no = #{invoiceNo}, issued_date = #{issuedDate}, result_file_id = #{resultFileId},
                result_recorded_by = #{actorId}, result_recorded_at = UTC_TIMESTAMP(3),
                status = 'ISSUED', updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status IN ('RESULT_PENDING', 'APPROVED')
            """)
    int recordInvoiceResult(@Param("id") long id, @Param("version") long version,
            @Param("invoiceNo") String invoiceNo, @Param("issuedDate") LocalDate issuedDate,
            @Param("resultFileId") Long resultFileId, @Param("actorId") long actorId);

    /**
     * Voids an invoice from any listed status and stores the reason. VOID is in neither the
     * committed nor the reserved list, so the amount is released from the contract. Example: with
     * limit 1000 and committed 400, voiding an ISSUED invoice of 300 leaves committed 100 and
     * available 900. REVIEWING, RED_LETTERED and VOID invoices change 0 rows.
     */
    @Update("""
            UPDATE fin_invoice
            SET status = 'VOID', termination_reason = #{reason},
                updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version}
              AND status IN ('DRAFT', 'RETURNED', 'REJECTED', 'RESULT_PENDING', 'APPROVED', 'ISSUED')
            """)
    int voidInvoice(@Param("id") long id, @Param("version") long version,
            @Param("reason") String reason, @Param("actorId") long actorId);

    /**
     * Creates the reversing RED_LETTER invoice with one INSERT ... SELECT. It copies company,
     * project, contract, counterparty, amount, currency and tax rate from the original and is
     * inserted already ISSUED. The reason goes into review_opinion, and the issued date also fills
     * requested_date. If originalId matches no row, nothing is inserted and 0 is returned. The
     * copy counts negative in the committed sum: an original of 300 and its red letter of 300 net
     * to 0.
     */
    @Insert("""
            INSERT INTO fin_invoice (
              public_id, business_no, company_id, project_id, contract_id, counterparty_id,
              invoice_type, amount, currency, tax_rate, requested_date, invoice_no, issued_date,
              result_file_id, original_invoice_id, status, reviewed_by, reviewed_at,
              review_opinion, result_recorded_by, result_recorded_at, created_by, updated_by
            ) SELECT
              #{publicId}, #{businessNo}, original.company_id, original.project_id, original.contract_id,
              original.counterparty_id, 'RED_LETTER', original.amount, original.currency, original.tax_rate, #{issuedDate},
              #{invoiceNo}, #{issuedDate}, #{resultFileId}, original.id, 'ISSUED', #{actorId}, UTC_TIMESTAMP(3),
              #{reason}, #{actorId}, UTC_TIMESTAMP(3), #{actorId}, #{actorId}
            FROM fin_invoice original WHERE original.id = #{originalId}
            """)
    int insertRedLetter(@Param("publicId") String publicId, @Param("businessNo") String businessNo,
            @Param("originalId") long originalId, @Param("invoiceNo") String invoiceNo,
            @Param("issuedDate") LocalDate issuedDate, @Param("resultFileId") Long resultFileId,
            @Param("reason") String reason, @Param("actorId") long actorId);

    /**
     * Moves an ISSUED original to RED_LETTERED. RED_LETTERED stays in the committed list, so the
     * original's positive amount still counts; it is offset by the RED_LETTER row rather than
     * removed.
     */
    @Update("""
            UPDATE fin_invoice
            SET status = 'RED_LETTERED', termination_reason = #{reason},
                updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status = 'ISSUED'
            """)
    int markRedLettered(@Param("id") long id, @Param("version") long version,
            @Param("reason") String reason, @Param("actorId") long actorId);

    /**
     * Queues an accounting event as PENDING. source_type is filled from eventType, so the two
     * columns hold the same value. period is the business date formatted as four-digit year, a
     * hyphen and two-digit month. Because of INSERT IGNORE, a row that collides with a unique key
     * is skipped rather than raising an error, and the call then returns 0.
     */
    @Insert("""
            INSERT IGNORE INTO acc_event (
              public_id, business_no, event_type, source_type, source_public_id, source_version, event_sequence,
              company_id, project_id, counterparty_id, business_date, period,
              amount, currency, status, created_by
            ) VALUES (
              #{publicId}, #{businessNo}, #{eventType}, #{eventType}, #{sourcePublicId}, #{sourceVersion}, #{eventSequence},
              #{companyId}, #{projectId}, #{counterpartyId}, #{businessDate},
              DATE_FORMAT(#{businessDate}, '%Y-%m'), #{amount}, #{currency}, 'PENDING', #{actorId}
            )
            """)
    int insertAccountingEvent(@Param("publicId") String publicId, @Param("businessNo") String businessNo,
            @Param("eventType") String eventType, @Param("sourcePublicId") String sourcePublicId,
            @Param("sourceVersion") String sourceVersion, @Param("eventSequence") int eventSequence,
            @Param("companyId") long companyId, @Param("projectId") Long projectId,
            @Param("counterpartyId") Long counterpartyId, @Param("businessDate") LocalDate businessDate,
            @Param("amount") BigDecimal amount, @Param("currency") String currency, @Param("actorId") long actorId);

    /**
     * Returns the ACTIVE company with this public id, or null if it is missing or inactive.
     */
    @Select("SELECT id, public_id FROM md_company WHERE public_id = #{publicId} AND status = 'ACTIVE'")
    EntityRef findCompany(String publicId);

    /**
     * Returns the ACTIVE project with its company's ids and currency. Only the project's status is
     * tested, so an inactive company does not block a match here, unlike in
     * findProjectForApprovedReceipt.
     */
    @Select("""
            SELECT project.id, project.public_id, project.company_id, company.public_id AS company_public_id,
                   project.currency
            FROM md_project project JOIN md_company company ON company.id = project.company_id
            WHERE project.public_id = #{publicId} AND project.status = 'ACTIVE'
            """)
    ProjectRef findProject(String publicId);

    /**
     * Returns the ACTIVE counterparty with this public id, of any counterparty_type, or null.
     */
    @Select("SELECT id, public_id FROM md_counterparty WHERE public_id = #{publicId} AND status = 'ACTIVE'")
    EntityRef findCounterparty(String publicId);

    /**
     * Returns the ACTIVE contract with the three amounts its limit is built from. When
     * settlementAmount is null, the limit is originalAmount plus approvedChangeAmount, as in
     * INVOICE_SELECT.
     */
    @Select("""
            SELECT contract.id, contract.public_id, contract.company_id, contract.project_id,
                   contract.counterparty_id, contract.original_amount, contract.approved_change_amount,
                   contract.settlement_amount, contract.currency, contract.status
            FROM md_contract contract WHERE contract.public_id = #{publicId} AND contract.status = 'ACTIVE'
            """)
    ContractRef findContract(String publicId);

    /**
     * Locks the contract row and returns two invoice totals, with RED_LETTER amounts subtracted.
     * committed_invoice_amount uses the same statuses as INVOICE_SELECT; reserved_invoice_amount
     * adds DRAFT and REVIEWING. Example: a draft of 100, one reviewing of 200, one issued of 300,
     * and a RED_LETTERED 50 with its RED_LETTER 50. That gives committed 300 and reserved 600. The
     * contract is found by id with no ACTIVE check. Other callers locking the same contract wait
     * until this transaction ends.
     */
    @Select("""
            SELECT contract.id, contract.public_id, contract.company_id, contract.project_id,
                   contract.counterparty_id, contract.original_amount, contract.approved_change_amount,
                   contract.settlement_amount, contract.status,
                   COALESCE((
                       SELECT SUM(CASE WHEN invoice.invoice_type = 'RED_LETTER'
                                       THEN -invoice.amount ELSE invoice.amount END)
                       FROM fin_invoice invoice
                       WHERE invoice.contract_id = contract.id
                         AND invoice.status IN ('RESULT_PENDING', 'APPROVED', 'ISSUED', 'RED_LETTERED')
                   ), 0) AS committed_invoice_amount,
                   COALESCE((
                       SELECT SUM(CASE WHEN invoice.invoice_type = 'RED_LETTER'
                                       THEN -invoice.amount ELSE invoice.amount END)
                       FROM fin_invoice invoice
                       WHERE invoice.contract_id = contract.id
                         AND invoice.status IN (
                           'DRAFT', 'REVIEWING', 'RESULT_PENDING', 'APPROVED', 'ISSUED', 'RED_LETTERED'
                         )
                   ), 0) AS reserved_invoice_amount
            FROM md_contract contract
            WHERE contract.id = #{id}
            FOR UPDATE
            """)
    ContractControl lockContractControl(long id);

    /**
     * Locks every invoice of the contract that counts toward the reserved total and returns each
     * one's type and amount. Ordering by id makes concurrent callers take the row locks in the
     * same sequence. The status list must stay identical to the reserved list in
     * lockContractControl.
     */
    @Select("""
            SELECT invoice.invoice_type, invoice.amount
            FROM fin_invoice invoice
            WHERE invoice.contract_id = #{contractId}
              AND invoice.status IN (
                'DRAFT', 'REVIEWING', 'RESULT_PENDING', 'APPROVED', 'ISSUED', 'RED_LETTERED'
              )
            ORDER BY invoice.id
            FOR UPDATE
            """)
    List<InvoiceReservation> lockInvoiceReservations(@Param("contractId") long contractId);

    /**
     * Returns the file with this public id and its scan status. No scan status is filtered out, so
     * files in any scan state are returned.
     */
    @Select("SELECT id, public_id, scan_status FROM file_object WHERE public_id = #{publicId}")
    FileRef findFile(String publicId);

    /**
     * Lists the active companies the user can reach through INVOICE_SCOPE. The outer join on
     * projects supplies the project alias the scope needs, so a PROJECT scope makes its company
     * visible. DISTINCT collapses the one row per project that this join produces. A company with
     * no projects still appears under a GLOBAL or COMPANY scope.
     */
    @Select("""
            <script>
            SELECT DISTINCT company.public_id, company.business_no AS code, company.name
            FROM md_company company
            LEFT JOIN md_project project ON project.company_id = company.id
            WHERE company.status = 'ACTIVE' AND
            """ + INVOICE_SCOPE + """
            ORDER BY company.name, company.public_id
            </script>
            """)
    List<ReferenceRow> listCompanies(@Param("userId") long userId, @Param("roleCode") String roleCode,
            @Param("permissionCode") String permissionCode);

    /**
     * Lists the active projects visible under INVOICE_SCOPE. A COMPANY scope exposes all of that
     * company's active projects, while a PROJECT scope exposes only its own project. The company's
     * status is not tested.
     */
    @Select("""
            <script>
            SELECT DISTINCT project.public_id, project.business_no AS code, project.name
            FROM md_project project JOIN md_company company ON company.id = project.company_id
            WHERE project.status = 'ACTIVE' AND
            """ + INVOICE_SCOPE + """
            ORDER BY project.name, project.public_id
            </script>
            """)
    List<ReferenceRow> listProjects(@Param("userId") long userId, @Param("roleCode") String roleCode,
            @Param("permissionCode") String permissionCode);

    /**
     * Lists all ACTIVE counterparties ordered by name, with no scope check and no
     * counterparty_type filter.
     */
    @Select("""
            SELECT counterparty.public_id, counterparty.business_no AS code, counterparty.name
            FROM md_counterparty counterparty WHERE counterparty.status = 'ACTIVE'
            ORDER BY counterparty.name, counterparty.public_id
            """)
    List<ReferenceRow> listCounterparties();

    /**
     * Lists the active contracts whose company or project falls within the user's scope. The
     * aliases are joined through contract.company_id and contract.project_id, so a PROJECT scope
     * shows only contracts tied to that project.
     */
    @Select("""
            <script>
            SELECT contract.public_id, contract.business_no AS code, contract.name
            FROM md_contract contract
            JOIN md_company company ON company.id = contract.company_id
            JOIN md_project project ON project.id = contract.project_id
            WHERE contract.status = 'ACTIVE' AND
            """ + INVOICE_SCOPE + """
            ORDER BY contract.name, contract.public_id
            </script>
            """)
    List<ReferenceRow> listContracts(@Param("userId") long userId, @Param("roleCode") String roleCode,
            @Param("permissionCode") String permissionCode);

    /**
     * Holds a full receipt row; its components follow the select's column order. Boxed types mark
     * values that can be null: sourceDocumentId for receipts inserted by insertReceipt, and
     * confirmedBy before confirmation. The project and customer strings are null when their outer
     * joins find no row.
     */
    record ReceiptRow(long id, String publicId, String businessNo, Long sourceDocumentId, String companyPublicId, String companyCode,
            String companyName, String projectPublicId, String projectCode, String projectName, String customerPublicId,
            String customerCode, String customerName, LocalDate receiptDate, BigDecimal amount, BigDecimal allocatedAmount,
            BigDecimal unallocatedAmount, String currency, String payerName, String referenceNo, String status, Long confirmedBy,
            String confirmedByName, LocalDateTime confirmedAt, String voidReason, long version, long createdBy,
            LocalDateTime createdAt, LocalDateTime updatedAt) {
    }

    /**
     * Holds the locked state from lockReceipt. amount minus allocatedAmount is the most
     * addAllocation will accept: 1000 and 600 allow at most 400.
     */
    record ReceiptLock(long id, BigDecimal amount, BigDecimal allocatedAmount, String status, long version, long createdBy) {
    }

    /**
     * Holds the existing receipt for a source document, with the source version it was built from.
     */
    record ReceiptProjection(long id, String publicId, String businessNo, long sourceVersionId) {
    }

    /**
     * Holds the result of findProjectForApprovedReceipt. customerId is primitive because the inner
     * join on the customer returns only projects that have one.
     */
    record ApprovedReceiptProject(long id, String publicId, long companyId, String companyPublicId, long customerId, String currency) {
    }

    /**
     * Holds one row from listAllocations. The receivable fields are null when the receivable join
     * finds no row, and the contract fields are null when the allocation has no contract.
     */
    record AllocationRow(String publicId, Integer sequenceNo, String receivablePublicId, String receivableBusinessNo,
            String projectPublicId, String projectCode, String projectName, String contractPublicId, String contractCode,
            String contractName, BigDecimal amount, BigDecimal receivableAmount, BigDecimal receivableOutstandingAmount,
            String note, String createdByName, LocalDateTime createdAt) {
    }

    /**
     * Holds a row shared by listReceivables and listOpenReceivables. settledAmount plus
     * outstandingAmount equals amount, because settled is computed as the difference of the two.
     */
    record ReceivableRow(long id, String publicId, String businessNo, String companyPublicId, String companyCode, String companyName,
            String projectPublicId, String projectCode, String projectName, String contractPublicId, String contractCode,
            String contractName, String counterpartyPublicId, String counterpartyCode, String counterpartyName,
            LocalDate businessDate, BigDecimal amount, BigDecimal settledAmount, BigDecimal outstandingAmount, String currency,
            String status, String sourceInvoicePublicId, long version, LocalDateTime createdAt, LocalDateTime updatedAt) {
    }

    /**
     * Holds a locked receivable from lockReceivable or lockReceivableByInvoice. It carries the
     * internal project and contract ids that insertAllocation takes. contractId is boxed because a
     * receivable may have no contract.
     */
    record ReceivableLock(long id, String publicId, String businessNo, long companyId, String companyPublicId, long projectId,
            String projectPublicId, Long contractId, String contractPublicId, long counterpartyId,
            String counterpartyPublicId, BigDecimal amount, BigDecimal outstandingAmount, String currency, String status,
            long version) {
    }

    /**
     * Holds an INVOICE_SELECT row in column order. The three contract figures are null for an
     * invoice without a contract, and contractAvailableAmount never drops below 0.
     */
    record InvoiceRow(long id, Long sourceDocumentId, Long sourceVersionId, String sourceDocumentPublicId,
            String sourceVersionPublicId, long companyId, long projectId, Long contractId, long counterpartyId,
            String publicId, String businessNo, String companyPublicId, String companyCode, String companyName,
            String projectPublicId, String projectCode, String projectName, String contractPublicId, String contractCode,
            String contractName, String counterpartyPublicId, String counterpartyCode, String counterpartyName, String invoiceType,
            BigDecimal amount, String currency, BigDecimal taxRate, LocalDate requestedDate, String invoiceNo,
            LocalDate issuedDate, String resultFilePublicId, String originalInvoicePublicId, String status, Long submittedBy,
            String submittedByName, LocalDateTime submittedAt, Long reviewedBy, String reviewedByName, LocalDateTime reviewedAt,
            String reviewOpinion, String resultRecordedByName, LocalDateTime resultRecordedAt, String terminationReason,
            BigDecimal contractLimit, BigDecimal contractCommittedAmount, BigDecimal contractAvailableAmount, long version,
            long createdBy, LocalDateTime createdAt, LocalDateTime updatedAt) {
    }

    /**
     * Holds the locked invoice state from lockInvoice. version is the guard value for the invoice
     * updates, and submittedBy is null before submission.
     */
    record InvoiceLock(long id, String status, long version, long createdBy, Long submittedBy) {
    }

    /**
     * Holds the locked invoice for a source document. Its status must be RETURNED, and its version
     * must still match, for replaceReturnedProjectedInvoice to change it.
     */
    record InvoiceProjection(long id, String publicId, String businessNo, long sourceVersionId, String status, long version) {
    }

    /**
     * Holds the checked references from findReferencesForApprovedInvoice. counterpartyTaxNo is the
     * customer's normalized_tax_no. The ids correspond to the id parameters of
     * insertProjectedInvoice and replaceReturnedProjectedInvoice.
     */
    record ApprovedInvoiceReferences(long projectId, String projectPublicId, String companyPublicId, String currency,
            long counterpartyId, String counterpartyPublicId, String counterpartyName, String counterpartyTaxNo, long contractId,
            String contractPublicId) {
    }

    /**
     * Holds the internal id and public id of a company or counterparty.
     */
    record EntityRef(long id, String publicId) {}

    /**
     * Holds a project from findProject with its company ids and currency.
     */
    record ProjectRef(long id, String publicId, long companyId, String companyPublicId, String currency) {}

    /**
     * Holds contract terms from findContract. The limit is settlementAmount when it is not null;
     * otherwise it is originalAmount plus approvedChangeAmount.
     */
    record ContractRef(long id, String publicId, long companyId, long projectId, long counterpartyId, BigDecimal originalAmount,
            BigDecimal approvedChangeAmount, BigDecimal settlementAmount, String currency, String status) {}

    /**
     * Holds a contract plus both invoice totals, read under lock. Under the committed rule the
     * amount still available is limit minus committedInvoiceAmount: limit 1000 with committed 400
     * leaves 600. reservedInvoiceAmount also includes DRAFT and REVIEWING invoices.
     */
    record ContractControl(long id, String publicId, long companyId, long projectId, long counterpartyId,
            BigDecimal originalAmount, BigDecimal approvedChangeAmount, BigDecimal settlementAmount, String status,
            BigDecimal committedInvoiceAmount, BigDecimal reservedInvoiceAmount) {}

    /**
     * Holds one locked reserving invoice. The SQL totals subtract RED_LETTER amounts, so a sum
     * built from these rows matches them only if it does the same.
     */
    record InvoiceReservation(String invoiceType, BigDecimal amount) {}

    /**
     * Holds a file's id, public id and scan status from findFile.
     */
    record FileRef(long id, String publicId, String scanStatus) {}

    /**
     * Holds an entry for the pick-list queries: public id, business number returned as code, and
     * name.
     */
    record ReferenceRow(String publicId, String code, String name) {}
}
