/*
 * A MyBatis mapper for contract cost data. It serves a scoped, filtered and paged contract ledger
 * with derived money totals, per-contract detail lists, option lists for filters, and the reads,
 * row locks and conditional writes that commands use. The shared fragments CONTRACT_SELECT,
 * SCOPE_FILTER and QUERY_FILTERS are joined into the list, count and summary queries, so the same
 * arguments select the same contracts in all three. Every UPDATE except the accounting-event void
 * matches an expected version and raises it by one, and each write returns its affected-row count.
 * A caller therefore reads or locks a row, passes that row's version back, and treats a zero count
 * as a stale version, a status that no longer matches, or a failed guard.
 */
package com.dorlefen.finance.operations.infrastructure;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * MyBatis builds the implementation from these annotations. The String constants below are
 * interface fields, so they are implicitly public static final compile-time constants, which is
 * what allows them to be concatenated inside annotation values.
 */
@Mapper
public interface ContractCostMapper {
    /**
     * Base ledger projection with no WHERE clause, so each user must append one. Invoices and
     * payables are grouped per contract in derived tables before joining, which stops their rows
     * from multiplying each other. COALESCE turns a missing summary into 0 for contracts with no
     * invoices or payables. The available amount is the settled amount, or original plus approved
     * changes, minus paid, floored at 0. For example, 100000 original + 20000 changes - 30000 paid
     * gives 90000; a 110000 settlement gives 80000 instead; if paid exceeds the amount, the result
     * is 0. The entities decode to <> because <script> bodies are parsed as XML.
     */
    String CONTRACT_SELECT = """
            SELECT contract.id AS id, contract.public_id AS public_id,
                   contract.business_no AS business_no, contract.name AS name,
                   company.public_id AS company_public_id, company.business_no AS company_code,
                   company.name AS company_name,
                   project.public_id AS project_public_id, project.business_no AS project_code,
                   project.name AS project_name,
                   counterparty.public_id AS counterparty_public_id,
                   counterparty.business_no AS counterparty_code, counterparty.name AS counterparty_name,
                   contract.original_amount AS original_amount,
                   contract.approved_change_amount AS approved_change_amount,
                   contract.settlement_amount AS settlement_amount,
                   COALESCE(invoice_summary.invoiced_amount, 0) AS invoiced_amount,
                   COALESCE(payable_summary.pending_payable_amount, 0) AS pending_payable_amount,
                   COALESCE(payable_summary.payable_amount, 0) AS payable_amount,
                   COALESCE(payable_summary.paid_amount, 0) AS paid_amount,
                   GREATEST(
                       COALESCE(contract.settlement_amount,
                                contract.original_amount + contract.approved_change_amount)
                       - COALESCE(payable_summary.paid_amount, 0), 0
                   ) AS available_amount,
                   contract.currency AS currency, contract.status AS status, contract.version AS version,
                   contract.updated_at AS updated_at
            FROM md_contract contract
            JOIN md_company company ON company.id = contract.company_id
            JOIN md_project project ON project.id = contract.project_id
            JOIN md_counterparty counterparty ON counterparty.id = contract.counterparty_id
            LEFT JOIN (
                SELECT invoice.contract_id,
                       SUM(CASE WHEN invoice.invoice_type = 'RED_LETTER'
                                THEN -invoice.amount ELSE invoice.amount END) AS invoiced_amount
                FROM fin_invoice invoice
                WHERE invoice.status IN ('ISSUED', 'RED_LETTERED')
                GROUP BY invoice.contract_id
            ) invoice_summary ON invoice_summary.contract_id = contract.id
            LEFT JOIN (
                SELECT payable.contract_id,
                       SUM(CASE WHEN payable.status = 'PENDING'
                                THEN payable.amount ELSE 0 END) AS pending_payable_amount,
                       SUM(CASE WHEN payable.status IN ('CONFIRMED', 'PART_PAID', 'PAID')
                                THEN payable.amount ELSE 0 END) AS payable_amount,
                       SUM(payable.paid_amount) AS paid_amount
                FROM fin_payable payable
                WHERE payable.status &lt;&gt; 'VOID'
                GROUP BY payable.contract_id
            ) payable_summary ON payable_summary.contract_id = contract.id
            """;
    /**
     * Authorization predicate correlated on the aliases company and project, so every query that
     * uses it must join md_company and md_project under exactly those names. It passes when the
     * user holds an ACTIVE scope for the role and the ledger-view permission whose window contains
     * the current UTC time, where a NULL valid_to means open-ended. That scope must be GLOBAL or
     * name this row's company or project. EXISTS keeps a user with several matching scopes from
     * duplicating rows. The fragment has no leading AND, so it must come directly after WHERE or
     * after an explicit AND.
     */
    String SCOPE_FILTER = """
            EXISTS (
                SELECT 1
                FROM iam_scope scope
                JOIN iam_role role ON role.id = scope.role_id
                JOIN iam_permission permission ON permission.id = scope.permission_id
                WHERE scope.user_id = #{userId}
                  AND role.code = #{roleCode}
                  AND permission.code = 'contractcost:ledger:view'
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
     * Optional filters, each added only when its argument is non-null. Each begins with AND, so
     * the fragment must follow a complete condition such as SCOPE_FILTER. Keyword is a substring
     * match on contract number, contract name or project name. Category and date bounds are
     * checked together against a single non-void payable, with both bounds inclusive, so a
     * contract qualifies only if one of its payables meets all of them at once. These filters only
     * choose contracts: the amounts from CONTRACT_SELECT still cover all of the contract's
     * payables.
     */
    String QUERY_FILTERS = """
            <if test="companyId != null">AND company.public_id = #{companyId}</if>
            <if test="projectId != null">AND project.public_id = #{projectId}</if>
            <if test="counterpartyId != null">AND counterparty.public_id = #{counterpartyId}</if>
            <if test="keyword != null">
              AND (contract.business_no LIKE CONCAT('%', #{keyword}, '%')
                   OR contract.name LIKE CONCAT('%', #{keyword}, '%')
                   OR project.name LIKE CONCAT('%', #{keyword}, '%'))
            </if>
            <if test="status != null">AND contract.status = #{status}</if>
            <if test="costCategoryId != null or businessDateFrom != null or businessDateTo != null">
              AND EXISTS (
                SELECT 1 FROM fin_payable filter_payable
                LEFT JOIN md_cost_category filter_category ON filter_category.id = filter_payable.cost_category_id
                WHERE filter_payable.contract_id = contract.id AND filter_payable.status &lt;&gt; 'VOID'
                <if test="costCategoryId != null">AND filter_category.public_id = #{costCategoryId}</if>
                <if test="businessDateFrom != null">AND filter_payable.business_date &gt;= #{businessDateFrom}</if>
                <if test="businessDateTo != null">AND filter_payable.business_date &lt;= #{businessDateTo}</if>
              )
            </if>
            """;

    /**
     * One page of ledger rows. ${orderBy} is pasted in as raw SQL text, not bound as a parameter,
     * so the caller supplies the whole ordering expression. Adding public_id as a tie-breaker
     * gives rows with equal sort keys a fixed order, which keeps pages from overlapping. For
     * example, limit 20 with offset 40 returns rows 41 to 60.
     */
    @Select("""
            <script>
            """ + CONTRACT_SELECT + """
            WHERE
            """ + SCOPE_FILTER
            + QUERY_FILTERS + """
            ORDER BY ${orderBy}, contract.public_id ASC
            LIMIT #{limit} OFFSET #{offset}
            </script>
            """)
    List<ContractRow> listContracts(@Param("userId") long userId, @Param("roleCode") String roleCode,
            @Param("companyId") String companyId, @Param("projectId") String projectId,
            @Param("counterpartyId") String counterpartyId, @Param("keyword") String keyword,
            @Param("status") String status, @Param("costCategoryId") String costCategoryId,
            @Param("businessDateFrom") LocalDate businessDateFrom, @Param("businessDateTo") LocalDate businessDateTo,
            @Param("orderBy") String orderBy, @Param("limit") int limit, @Param("offset") int offset);

    /**
     * Counts the contracts that listContracts would page through for the same arguments. It joins
     * only the four tables that SCOPE_FILTER and QUERY_FILTERS reference, because the amount
     * summaries do not affect which rows match. Those joins must be kept in step if either
     * fragment starts using another alias.
     */
    @Select("""
            <script>
            SELECT COUNT(*)
            FROM md_contract contract
            JOIN md_company company ON company.id = contract.company_id
            JOIN md_project project ON project.id = contract.project_id
            JOIN md_counterparty counterparty ON counterparty.id = contract.counterparty_id
            WHERE
            """ + SCOPE_FILTER
            + QUERY_FILTERS + """
            </script>
            """)
    long countContracts(@Param("userId") long userId, @Param("roleCode") String roleCode,
            @Param("companyId") String companyId, @Param("projectId") String projectId,
            @Param("counterpartyId") String counterpartyId, @Param("keyword") String keyword,
            @Param("status") String status, @Param("costCategoryId") String costCategoryId,
            @Param("businessDateFrom") LocalDate businessDateFrom, @Param("businessDateTo") LocalDate businessDateTo);

    /**
     * Totals the whole filtered ledger, ignoring paging, by wrapping CONTRACT_SELECT in a derived
     * table. The summed settlement uses each contract's effective amount: a contract settled at 90
     * and an unsettled one at 100 + 10 give 200. Available is summed from the already-floored row
     * values, so an overpaid contract adds 0, not a negative amount. An aggregate without GROUP BY
     * yields one row even when nothing matches, and COALESCE turns those empty sums into 0.
     */
    @Select("""
            <script>
            SELECT COUNT(*) AS contract_count,
                   COALESCE(SUM(result.original_amount), 0) AS original_amount,
                   COALESCE(SUM(result.approved_change_amount), 0) AS approved_change_amount,
                   COALESCE(SUM(COALESCE(result.settlement_amount,
                                        result.original_amount + result.approved_change_amount)), 0) AS settlement_amount,
                   COALESCE(SUM(result.invoiced_amount), 0) AS invoiced_amount,
                   COALESCE(SUM(result.pending_payable_amount), 0) AS pending_payable_amount,
                   COALESCE(SUM(result.payable_amount), 0) AS payable_amount,
                   COALESCE(SUM(result.paid_amount), 0) AS paid_amount,
                   COALESCE(SUM(result.available_amount), 0) AS available_amount
            FROM (
            """ + CONTRACT_SELECT
            + """
            WHERE
            """ + SCOPE_FILTER
            + QUERY_FILTERS + """
            ) result
            </script>
            """)
    SummaryRow summarizeContracts(@Param("userId") long userId, @Param("roleCode") String roleCode,
            @Param("companyId") String companyId, @Param("projectId") String projectId,
            @Param("counterpartyId") String counterpartyId, @Param("keyword") String keyword,
            @Param("status") String status, @Param("costCategoryId") String costCategoryId,
            @Param("businessDateFrom") LocalDate businessDateFrom, @Param("businessDateTo") LocalDate businessDateTo);

    /**
     * Loads one ledger row by public id, but only if SCOPE_FILTER grants it; QUERY_FILTERS is not
     * applied. A contract that does not exist and one outside the caller's scope both return null.
     */
    @Select("""
            <script>
            """ + CONTRACT_SELECT + """
            WHERE contract.public_id = #{publicId}
              AND
            """ + SCOPE_FILTER
            + """
            </script>
            """)
    ContractRow findContract(@Param("userId") long userId, @Param("roleCode") String roleCode,
            @Param("publicId") String publicId);

    /**
     * Lists every payable of the contract by internal id, VOID ones included, newest business date
     * first, with no scope check of its own. Unpaid is amount minus paid, and payment_count counts
     * only non-void payment requests. The LEFT JOINs keep payables that have no source document,
     * version or category, returning those columns as null.
     */
    @Select("""
            SELECT payable.public_id, payable.business_no, payable.business_date,
                   source.public_id AS source_document_public_id,
                   source_version.public_id AS source_version_public_id,
                   category.public_id AS category_public_id, category.code AS category_code,
                   category.name AS category_name, payable.amount, payable.invoiced_amount,
                   payable.paid_amount, payable.amount - payable.paid_amount AS unpaid_amount,
                   payable.status, payable.version, payable.updated_at, payable.created_by,
                   (SELECT COUNT(*) FROM fin_payment_request payment
                    WHERE payment.payable_id = payable.id AND payment.status <> 'VOID') AS payment_count
            FROM fin_payable payable
            LEFT JOIN src_source_document source ON source.id = payable.source_document_id
            LEFT JOIN src_document_version source_version ON source_version.id = payable.source_version_id
            LEFT JOIN md_cost_category category ON category.id = payable.cost_category_id
            WHERE payable.contract_id = #{contractId}
            ORDER BY payable.business_date DESC, payable.public_id DESC
            """)
    List<PayableRow> listPayables(long contractId);

    /**
     * Lists all changes of a contract, voided ones included. The inner join to iam_user drops any
     * change whose creator has no user row.
     */
    @Select("""
            SELECT contract_change.public_id, contract_change.change_no, contract_change.change_amount,
                   contract_change.effective_date, contract_change.reason, contract_change.status,
                   contract_change.version, creator.display_name AS created_by_name,
                   contract_change.created_at
            FROM fin_contract_change contract_change
            JOIN iam_user creator ON creator.id = contract_change.created_by
            WHERE contract_change.contract_id = #{contractId}
            ORDER BY contract_change.effective_date DESC, contract_change.public_id DESC
            """)
    List<ContractChangeRow> listContractChanges(long contractId);

    /**
     * Lists all settlements of a contract, any status, newest settlement date first. Source
     * columns are null for settlements without a source document, but the creator join is inner,
     * like in the change list.
     */
    @Select("""
            SELECT settlement.public_id, settlement.settlement_no, settlement.settlement_amount,
                   settlement.settlement_date, source.public_id AS source_document_public_id,
                   source_version.public_id AS source_version_public_id,
                   settlement.status, settlement.version, creator.display_name AS created_by_name,
                   settlement.created_at
            FROM fin_contract_settlement settlement
            LEFT JOIN src_source_document source ON source.id = settlement.source_document_id
            LEFT JOIN src_document_version source_version ON source_version.id = settlement.source_version_id
            JOIN iam_user creator ON creator.id = settlement.created_by
            WHERE settlement.contract_id = #{contractId}
            ORDER BY settlement.settlement_date DESC, settlement.public_id DESC
            """)
    List<ContractSettlementRow> listContractSettlements(long contractId);

    /**
     * Lists the contract's invoices in every status. RED_LETTER amounts are negated as in
     * CONTRACT_SELECT, so summing only the ISSUED and RED_LETTERED rows here reproduces the
     * ledger's invoiced amount.
     */
    @Select("""
            SELECT invoice.public_id, invoice.business_no, invoice.requested_date,
                   invoice.invoice_type,
                   CASE WHEN invoice.invoice_type = 'RED_LETTER'
                        THEN -invoice.amount ELSE invoice.amount END AS amount,
                   invoice.tax_rate,
                   invoice.invoice_no, invoice.issued_date, invoice.status, invoice.updated_at
            FROM fin_invoice invoice
            WHERE invoice.contract_id = #{contractId}
            ORDER BY invoice.requested_date DESC, invoice.public_id DESC
            """)
    List<InvoiceRow> listInvoices(long contractId);

    /**
     * Lists every payment request of the contract, in any status, newest request date first.
     */
    @Select("""
            SELECT payment.public_id, payment.business_no, payment.requested_date,
                   payment.requested_amount, payment.approved_amount, payment.purpose,
                   payment.status, payment.updated_at
            FROM fin_payment_request payment
            WHERE payment.contract_id = #{contractId}
            ORDER BY payment.requested_date DESC, payment.public_id DESC
            """)
    List<PaymentRow> listPayments(long contractId);

    /**
     * Filter options: the companies that own at least one contract the user may view. DISTINCT
     * collapses companies with many contracts. md_project is joined only because SCOPE_FILTER
     * refers to the project alias.
     */
    @Select("""
            <script>
            SELECT DISTINCT company.public_id, company.business_no AS code, company.name
            FROM md_contract contract
            JOIN md_company company ON company.id = contract.company_id
            JOIN md_project project ON project.id = contract.project_id
            WHERE
            """ + SCOPE_FILTER
            + """
            ORDER BY company.name, company.public_id
            </script>
            """)
    List<ReferenceRow> listCompanies(@Param("userId") long userId, @Param("roleCode") String roleCode);

    /**
     * The same as listCompanies, but returns projects that carry at least one in-scope contract.
     */
    @Select("""
            <script>
            SELECT DISTINCT project.public_id, project.business_no AS code, project.name
            FROM md_contract contract
            JOIN md_company company ON company.id = contract.company_id
            JOIN md_project project ON project.id = contract.project_id
            WHERE
            """ + SCOPE_FILTER
            + """
            ORDER BY project.name, project.public_id
            </script>
            """)
    List<ReferenceRow> listProjects(@Param("userId") long userId, @Param("roleCode") String roleCode);

    /**
     * Counterparties of in-scope contracts. Company and project are joined so that SCOPE_FILTER
     * can resolve its aliases.
     */
    @Select("""
            <script>
            SELECT DISTINCT counterparty.public_id, counterparty.business_no AS code, counterparty.name
            FROM md_contract contract
            JOIN md_company company ON company.id = contract.company_id
            JOIN md_project project ON project.id = contract.project_id
            JOIN md_counterparty counterparty ON counterparty.id = contract.counterparty_id
            WHERE
            """ + SCOPE_FILTER
            + """
            ORDER BY counterparty.name, counterparty.public_id
            </script>
            """)
    List<ReferenceRow> listCounterparties(@Param("userId") long userId, @Param("roleCode") String roleCode);

    /**
     * All ACTIVE cost categories, with no scope restriction, ordered by code.
     */
    @Select("""
            SELECT category.public_id, category.code, category.name
            FROM md_cost_category category
            WHERE category.status = 'ACTIVE'
            ORDER BY category.code, category.public_id
            """)
    List<ReferenceRow> listCostCategories();

    /**
     * Unlocked command snapshot of a contract by public id, with no scope filter. payable_amount
     * here sums every non-void payable, PENDING ones included, unlike the ledger's figure. For
     * example, 5000 pending + 20000 confirmed gives 25000 here but 20000 in ContractRow.
     */
    @Select("""
            SELECT contract.id, contract.public_id, contract.company_id, contract.project_id,
                   contract.counterparty_id, company.public_id AS company_public_id,
                   project.public_id AS project_public_id, contract.currency, contract.status,
                   contract.version, contract.original_amount, contract.approved_change_amount,
                   contract.settlement_amount,
                   (SELECT COALESCE(SUM(payable.amount), 0) FROM fin_payable payable
                    WHERE payable.contract_id = contract.id AND payable.status <> 'VOID') AS payable_amount
            FROM md_contract contract
            JOIN md_company company ON company.id = contract.company_id
            JOIN md_project project ON project.id = contract.project_id
            WHERE contract.public_id = #{publicId}
            """)
    ContractCommandRow findContractCommand(String publicId);

    /**
     * Same projection as findContractCommand, looked up by internal id with FOR UPDATE. The row
     * stays locked until the surrounding transaction ends, so the version read here can be passed
     * as expectedVersion to the contract updates without another writer changing it first.
     */
    @Select("""
            SELECT contract.id, contract.public_id, contract.company_id, contract.project_id,
                   contract.counterparty_id, company.public_id AS company_public_id,
                   project.public_id AS project_public_id, contract.currency, contract.status,
                   contract.version, contract.original_amount, contract.approved_change_amount,
                   contract.settlement_amount,
                   (SELECT COALESCE(SUM(payable.amount), 0) FROM fin_payable payable
                    WHERE payable.contract_id = contract.id AND payable.status <> 'VOID') AS payable_amount
            FROM md_contract contract
            JOIN md_company company ON company.id = contract.company_id
            JOIN md_project project ON project.id = contract.project_id
            WHERE contract.id = #{id}
            FOR UPDATE
            """)
    ContractCommandRow lockContract(long id);

    /**
     * Unlocked read of a change by public id, carrying the contract, company and project public
     * ids for permission checks and the version for voidContractChange.
     */
    @Select("""
            SELECT contract_change.id, contract_change.public_id,
                   contract_change.contract_id, contract.public_id AS contract_public_id,
                   company.public_id AS company_public_id, project.public_id AS project_public_id,
                   contract_change.change_no, contract_change.change_amount,
                   contract_change.effective_date, contract_change.reason,
                   contract_change.status, contract_change.version
            FROM fin_contract_change contract_change
            JOIN md_contract contract ON contract.id = contract_change.contract_id
            JOIN md_company company ON company.id = contract.company_id
            JOIN md_project project ON project.id = contract.project_id
            WHERE contract_change.public_id = #{publicId}
            """)
    ContractChangeCommandRow findContractChangeCommand(String publicId);

    /**
     * Locking variant of findContractChangeCommand, keyed by internal id. It holds the row until
     * the transaction ends.
     */
    @Select("""
            SELECT contract_change.id, contract_change.public_id,
                   contract_change.contract_id, contract.public_id AS contract_public_id,
                   company.public_id AS company_public_id, project.public_id AS project_public_id,
                   contract_change.change_no, contract_change.change_amount,
                   contract_change.effective_date, contract_change.reason,
                   contract_change.status, contract_change.version
            FROM fin_contract_change contract_change
            JOIN md_contract contract ON contract.id = contract_change.contract_id
            JOIN md_company company ON company.id = contract.company_id
            JOIN md_project project ON project.id = contract.project_id
            WHERE contract_change.id = #{id}
            FOR UPDATE
            """)
    ContractChangeCommandRow lockContractChange(long id);

    /**
     * Unlocked read of a settlement by public id. The source join is LEFT, so
     * sourceDocumentPublicId is null for settlements entered without a source document.
     */
    @Select("""
            SELECT settlement.id, settlement.public_id, settlement.contract_id,
                   contract.public_id AS contract_public_id, company.public_id AS company_public_id,
                   project.public_id AS project_public_id, settlement.settlement_no,
                   settlement.settlement_amount, settlement.settlement_date,
                   source.public_id AS source_document_public_id,
                   settlement.status, settlement.version
            FROM fin_contract_settlement settlement
            JOIN md_contract contract ON contract.id = settlement.contract_id
            JOIN md_company company ON company.id = contract.company_id
            JOIN md_project project ON project.id = contract.project_id
            LEFT JOIN src_source_document source ON source.id = settlement.source_document_id
            WHERE settlement.public_id = #{publicId}
            """)
    ContractSettlementCommandRow findContractSettlementCommand(String publicId);

    /**
     * Locking variant of findContractSettlementCommand, keyed by internal id, with FOR UPDATE.
     */
    @Select("""
            SELECT settlement.id, settlement.public_id, settlement.contract_id,
                   contract.public_id AS contract_public_id, company.public_id AS company_public_id,
                   project.public_id AS project_public_id, settlement.settlement_no,
                   settlement.settlement_amount, settlement.settlement_date,
                   source.public_id AS source_document_public_id,
                   settlement.status, settlement.version
            FROM fin_contract_settlement settlement
            JOIN md_contract contract ON contract.id = settlement.contract_id
            JOIN md_company company ON company.id = contract.company_id
            JOIN md_project project ON project.id = contract.project_id
            LEFT JOIN src_source_document source ON source.id = settlement.source_document_id
            WHERE settlement.id = #{id}
            FOR UPDATE
            """)
    ContractSettlementCommandRow lockContractSettlement(long id);

    /**
     * Unlocked read of a payable by public id. Currency comes from the owning contract, and
     * payment_count counts non-void payment requests, the same condition voidPayable checks.
     */
    @Select("""
            SELECT payable.id, payable.public_id, payable.contract_id,
                   contract.public_id AS contract_public_id, company.public_id AS company_public_id,
                   project.public_id AS project_public_id, payable.company_id, payable.project_id,
                   payable.counterparty_id, payable.business_no, payable.business_date, contract.currency,
                   payable.amount, payable.paid_amount, payable.status, payable.version, payable.created_by,
                   (SELECT COUNT(*) FROM fin_payment_request payment
                    WHERE payment.payable_id = payable.id AND payment.status <> 'VOID') AS payment_count
            FROM fin_payable payable
            JOIN md_contract contract ON contract.id = payable.contract_id
            JOIN md_company company ON company.id = contract.company_id
            JOIN md_project project ON project.id = contract.project_id
            WHERE payable.public_id = #{publicId}
            """)
    PayableCommandRow findPayableCommand(String publicId);

    /**
     * Locking variant of findPayableCommand, keyed by internal id. It takes the lock so that the
     * count and version stay current until commit.
     */
    @Select("""
            SELECT payable.id, payable.public_id, payable.contract_id,
                   contract.public_id AS contract_public_id, company.public_id AS company_public_id,
                   project.public_id AS project_public_id, payable.company_id, payable.project_id,
                   payable.counterparty_id, payable.business_no, payable.business_date, contract.currency,
                   payable.amount, payable.paid_amount, payable.status, payable.version, payable.created_by,
                   (SELECT COUNT(*) FROM fin_payment_request payment
                    WHERE payment.payable_id = payable.id AND payment.status <> 'VOID') AS payment_count
            FROM fin_payable payable
            JOIN md_contract contract ON contract.id = payable.contract_id
            JOIN md_company company ON company.id = contract.company_id
            JOIN md_project project ON project.id = contract.project_id
            WHERE payable.id = #{id}
            FOR UPDATE
            """)
    PayableCommandRow lockPayable(long id);

    /**
     * Returns the internal id, or null (hence Long) when the public id is unknown or the category
     * is not ACTIVE.
     */
    @Select("SELECT id FROM md_cost_category WHERE public_id = #{publicId} AND status = 'ACTIVE'")
    Long findActiveCostCategoryId(String publicId);

    /**
     * Reports whether a settlement was already created from the source document and from which
     * version. A missing row returns null, and more than one matching row makes MyBatis throw,
     * because the method returns a single object.
     */
    @Select("""
            SELECT source_version_id, status
            FROM fin_contract_settlement
            WHERE source_document_id = #{sourceDocumentId}
            """)
    SettlementProjection findSettlementProjectionBySourceDocument(long sourceDocumentId);

    /**
     * Locks a contract found by company internal id and contract business number, and returns the
     * status of the contract, company, project and counterparty so a caller can check each.
     * Invoiced, payable and paid totals come from non-void payables, so invoiced here is read from
     * fin_payable.invoiced_amount rather than from fin_invoice as in the ledger. It returns null
     * when no contract matches.
     */
    @Select("""
            SELECT contract.id AS contract_id, contract.public_id AS contract_public_id,
                   contract.business_no AS contract_business_no,
                   contract.company_id, company.public_id AS company_public_id,
                   company.status AS company_status,
                   contract.project_id, project.public_id AS project_public_id,
                   project.status AS project_status,
                   counterparty.id AS counterparty_id,
                   counterparty.public_id AS counterparty_public_id,
                   counterparty.name AS counterparty_name,
                   counterparty.counterparty_type, counterparty.status AS counterparty_status,
                   contract.status AS contract_status, contract.version AS contract_version,
                   contract.original_amount, contract.approved_change_amount,
                   (SELECT COALESCE(SUM(payable.invoiced_amount), 0)
                    FROM fin_payable payable
                    WHERE payable.contract_id = contract.id AND payable.status <> 'VOID') AS invoiced_amount,
                   (SELECT COALESCE(SUM(payable.amount), 0)
                    FROM fin_payable payable
                    WHERE payable.contract_id = contract.id AND payable.status <> 'VOID') AS payable_amount,
                   (SELECT COALESCE(SUM(payable.paid_amount), 0)
                    FROM fin_payable payable
                    WHERE payable.contract_id = contract.id AND payable.status <> 'VOID') AS paid_amount
            FROM md_contract contract
            JOIN md_company company ON company.id = contract.company_id
            JOIN md_project project ON project.id = contract.project_id
            JOIN md_counterparty counterparty ON counterparty.id = contract.counterparty_id
            WHERE contract.company_id = #{companyId}
              AND contract.business_no = #{contractBusinessNo}
            FOR UPDATE
            """)
    ApprovedSettlementReferences lockApprovedSettlementReferences(@Param("companyId") long companyId,
            @Param("contractBusinessNo") String contractBusinessNo);

    /**
     * Reports the source version and status of a payable already created from this source
     * document, or null when there is none. More than one match makes MyBatis throw.
     */
    @Select("""
            SELECT source_version_id, status
            FROM fin_payable
            WHERE source_document_id = #{sourceDocumentId}
            """)
    PayableProjection findPayableProjectionBySourceDocument(long sourceDocumentId);

    /**
     * Locks a contract by public id and returns everything needed to project a payable onto it:
     * the statuses of all four parties, currency, the amounts that make up the contract ceiling,
     * and the sum of all non-void payable amounts.
     */
    @Select("""
            SELECT contract.id AS contract_id, contract.public_id AS contract_public_id,
                   contract.business_no AS contract_business_no, contract.name AS contract_name,
                   contract.company_id, company.public_id AS company_public_id,
                   company.status AS company_status,
                   contract.project_id, project.public_id AS project_public_id,
                   project.status AS project_status,
                   contract.counterparty_id, counterparty.public_id AS counterparty_public_id,
                   counterparty.name AS counterparty_name,
                   counterparty.counterparty_type, counterparty.status AS counterparty_status,
                   contract.currency, contract.status AS contract_status, contract.version AS contract_version,
                   contract.original_amount, contract.approved_change_amount, contract.settlement_amount,
                   (SELECT COALESCE(SUM(payable.amount), 0)
                    FROM fin_payable payable
                    WHERE payable.contract_id = contract.id AND payable.status <> 'VOID') AS payable_amount
            FROM md_contract contract
            JOIN md_company company ON company.id = contract.company_id
            JOIN md_project project ON project.id = contract.project_id
            JOIN md_counterparty counterparty ON counterparty.id = contract.counterparty_id
            WHERE contract.public_id = #{contractPublicId}
            FOR UPDATE
            """)
    ApprovedPayableReferences lockApprovedPayableReferences(String contractPublicId);

    /**
     * Locks a category by public id whatever its status, and returns that status so the caller can
     * check it. This differs from findActiveCostCategoryId, which filters inactive categories out.
     */
    @Select("""
            SELECT id, public_id, code, name, status
            FROM md_cost_category
            WHERE public_id = #{publicId}
            FOR UPDATE
            """)
    ApprovedPayableCostCategory findApprovedPayableCostCategory(String publicId);

    /**
     * Reads a source document with a shared lock, which lets other readers share it but blocks
     * changes until commit. current_version_approved is true when any workflow instance for the
     * current version is APPROVED; a NULL current_version_id matches no instance, giving false.
     */
    @Select("""
            SELECT document.id, document.company_id, document.project_id, document.form_type,
                   document.status, document.current_version_id,
                   EXISTS (
                       SELECT 1
                       FROM wf_instance instance
                       WHERE instance.source_version_id = document.current_version_id
                         AND instance.status = 'APPROVED'
                   ) AS current_version_approved
            FROM src_source_document document
            WHERE document.public_id = #{publicId}
            FOR SHARE
            """)
    SourceDocumentRow findSourceDocument(String publicId);

    /**
     * Inserts the change already APPROVED. It does not touch the contract's running total;
     * addApprovedChangeAmount adjusts that separately.
     */
    @Insert("""
            INSERT INTO fin_contract_change
              (public_id, contract_id, change_no, change_amount, effective_date, reason, status, created_by)
            VALUES
              (#{publicId}, #{contractId}, #{changeNo}, #{changeAmount}, #{effectiveDate}, #{reason}, 'APPROVED', #{actorId})
            """)
    int insertContractChange(@Param("publicId") String publicId, @Param("contractId") long contractId,
            @Param("changeNo") String changeNo, @Param("changeAmount") BigDecimal changeAmount,
            @Param("effectiveDate") LocalDate effectiveDate, @Param("reason") String reason,
            @Param("actorId") long actorId);

    /**
     * Adds a signed delta to the contract's approved changes, but only if the effective amount
     * stays at or above zero. For example, with original 100000 and changes -30000, a delta of
     * -80000 would give -10000, so no row is updated. A zero result also covers a stale version or
     * a non-ACTIVE contract, which the caller cannot tell apart from the count.
     */
    @Update("""
            UPDATE md_contract
            SET approved_change_amount = approved_change_amount + #{delta},
                updated_by = #{actorId}, version = version + 1
            WHERE id = #{contractId} AND version = #{expectedVersion} AND status = 'ACTIVE'
              AND original_amount + approved_change_amount + #{delta} >= 0
            """)
    int addApprovedChangeAmount(@Param("contractId") long contractId, @Param("expectedVersion") long expectedVersion,
            @Param("delta") BigDecimal delta, @Param("actorId") long actorId);

    /**
     * Voids only an APPROVED change at the expected version, so repeating the call, or using a
     * stale version, returns 0.
     */
    @Update("""
            UPDATE fin_contract_change
            SET status = 'VOID', version = version + 1
            WHERE id = #{id} AND version = #{expectedVersion} AND status = 'APPROVED'
            """)
    int voidContractChange(@Param("id") long id, @Param("expectedVersion") long expectedVersion);

    /**
     * Inserts the settlement already CONFIRMED. The contract's settlement_amount is not updated
     * until refreshSettlementAmount runs.
     */
    @Insert("""
            INSERT INTO fin_contract_settlement
              (public_id, contract_id, settlement_no, settlement_amount, settlement_date,
               source_document_id, source_version_id, status, created_by)
            VALUES
              (#{publicId}, #{contractId}, #{settlementNo}, #{settlementAmount}, #{settlementDate},
              #{sourceDocumentId}, #{sourceVersionId}, 'CONFIRMED', #{actorId})
            """)
    int insertContractSettlement(@Param("publicId") String publicId, @Param("contractId") long contractId,
            @Param("settlementNo") String settlementNo, @Param("settlementAmount") BigDecimal settlementAmount,
            @Param("settlementDate") LocalDate settlementDate, @Param("sourceDocumentId") Long sourceDocumentId,
            @Param("sourceVersionId") long sourceVersionId, @Param("actorId") long actorId);

    /**
     * Recomputes the contract's settlement amount from its latest CONFIRMED settlement, by date
     * and then by id. With 90000 on an earlier date and 95000 on a later one, the result is 95000;
     * after voiding the 95000 one and refreshing, it is 90000. If none remain, the subquery yields
     * NULL, and the ledger then falls back to original plus approved changes.
     */
    @Update("""
            UPDATE md_contract contract
            SET settlement_amount = (
                  SELECT settlement.settlement_amount
                  FROM fin_contract_settlement settlement
                  WHERE settlement.contract_id = contract.id AND settlement.status = 'CONFIRMED'
                  ORDER BY settlement.settlement_date DESC, settlement.id DESC
                  LIMIT 1
                ), updated_by = #{actorId}, version = version + 1
            WHERE contract.id = #{contractId} AND contract.version = #{expectedVersion}
              AND contract.status = 'ACTIVE'
            """)
    int refreshSettlementAmount(@Param("contractId") long contractId, @Param("expectedVersion") long expectedVersion,
            @Param("actorId") long actorId);

    /**
     * Voids only a CONFIRMED settlement at the expected version, so a second call returns 0.
     */
    @Update("""
            UPDATE fin_contract_settlement
            SET status = 'VOID', version = version + 1
            WHERE id = #{id} AND version = #{expectedVersion} AND status = 'CONFIRMED'
            """)
    int voidContractSettlement(@Param("id") long id, @Param("expectedVersion") long expectedVersion);

    /**
     * Inserts a payable in PENDING status. invoiced_amount, paid_amount, confirmed_by and
     * confirmed_at are left to their column defaults.
     */
    @Insert("""
            INSERT INTO fin_payable
              (public_id, business_no, company_id, project_id, contract_id, counterparty_id,
               source_document_id, source_version_id, cost_category_id, business_date, amount, status, created_by, updated_by)
            VALUES
              (#{publicId}, #{businessNo}, #{companyId}, #{projectId}, #{contractId}, #{counterpartyId},
              #{sourceDocumentId}, #{sourceVersionId}, #{costCategoryId}, #{businessDate}, #{amount}, 'PENDING', #{actorId}, #{actorId})
            """)
    int insertPayable(@Param("publicId") String publicId, @Param("businessNo") String businessNo,
            @Param("companyId") long companyId, @Param("projectId") long projectId,
            @Param("contractId") long contractId, @Param("counterpartyId") long counterpartyId,
            @Param("sourceDocumentId") Long sourceDocumentId, @Param("sourceVersionId") long sourceVersionId,
            @Param("costCategoryId") long costCategoryId, @Param("businessDate") LocalDate businessDate,
            @Param("amount") BigDecimal amount, @Param("actorId") long actorId);

    /**
     * Inserts a payable already CONFIRMED, stamped with the current UTC time to the millisecond.
     * The creator and the confirmer are recorded separately, and updated_by is set to the
     * confirmer.
     */
    @Insert("""
            INSERT INTO fin_payable
              (public_id, business_no, company_id, project_id, contract_id, counterparty_id,
               source_document_id, source_version_id, cost_category_id, business_date,
               amount, invoiced_amount, status, confirmed_by, confirmed_at, created_by, updated_by)
            VALUES
              (#{publicId}, #{businessNo}, #{companyId}, #{projectId}, #{contractId}, #{counterpartyId},
               #{sourceDocumentId}, #{sourceVersionId}, #{costCategoryId}, #{businessDate},
               #{amount}, #{invoicedAmount}, 'CONFIRMED', #{confirmedBy}, UTC_TIMESTAMP(3),
               #{createdBy}, #{confirmedBy})
            """)
    int insertProjectedPayable(@Param("publicId") String publicId, @Param("businessNo") String businessNo,
            @Param("companyId") long companyId, @Param("projectId") long projectId,
            @Param("contractId") long contractId, @Param("counterpartyId") long counterpartyId,
            @Param("sourceDocumentId") long sourceDocumentId, @Param("sourceVersionId") long sourceVersionId,
            @Param("costCategoryId") long costCategoryId, @Param("businessDate") LocalDate businessDate,
            @Param("amount") BigDecimal amount, @Param("invoicedAmount") BigDecimal invoicedAmount,
            @Param("createdBy") long createdBy, @Param("confirmedBy") long confirmedBy);

    /**
     * Changes no business data; it only raises the version to claim the contract. If two
     * transactions both read version 7, the first touch makes it 8 and the second returns 0.
     */
    @Update("""
            UPDATE md_contract
            SET updated_by = #{actorId}, version = version + 1
            WHERE id = #{contractId} AND version = #{expectedVersion} AND status = 'ACTIVE'
            """)
    int touchContract(@Param("contractId") long contractId, @Param("expectedVersion") long expectedVersion,
            @Param("actorId") long actorId);

    /**
     * Moves a payable from PENDING to CONFIRMED and records who confirmed it and when. It returns
     * 0 if the payable is no longer PENDING or its version has changed.
     */
    @Update("""
            UPDATE fin_payable
            SET status = 'CONFIRMED', confirmed_by = #{actorId}, confirmed_at = UTC_TIMESTAMP(3),
                updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{expectedVersion} AND status = 'PENDING'
            """)
    int confirmPayable(@Param("id") long id, @Param("expectedVersion") long expectedVersion,
            @Param("actorId") long actorId);

    /**
     * Records a PENDING payable accounting event. The period is derived in SQL as year-month text
     * from the business date, so a date in March gives the year followed by -03. INSERT IGNORE
     * makes a duplicate-key conflict return 0 instead of raising an error, so repeating the call
     * with the same keys does not fail.
     */
    @Insert("""
            INSERT IGNORE INTO acc_event (
              public_id, business_no, event_type, source_type, source_public_id, source_version, event_sequence,
              company_id, project_id, counterparty_id, business_date, period,
              amount, currency, status, created_by
            ) VALUES (
              #{publicId}, #{businessNo}, 'PAYABLE', 'PAYABLE', #{sourcePublicId}, #{sourceVersion}, #{eventSequence},
              #{companyId}, #{projectId}, #{counterpartyId}, #{businessDate},
              DATE_FORMAT(#{businessDate}, '%Y-%m'), #{amount}, #{currency}, 'PENDING', #{actorId}
            )
            """)
    int insertPayableAccountingEvent(@Param("publicId") String publicId, @Param("businessNo") String businessNo,
            @Param("sourcePublicId") String sourcePublicId, @Param("sourceVersion") String sourceVersion,
            @Param("eventSequence") int eventSequence,
            @Param("companyId") long companyId, @Param("projectId") long projectId,
            @Param("counterpartyId") long counterpartyId, @Param("businessDate") LocalDate businessDate,
            @Param("amount") BigDecimal amount, @Param("currency") String currency,
            @Param("actorId") long actorId);

    /**
     * Locks the payable's accounting event and returns its status, or null when no event exists.
     * More than one match makes MyBatis throw.
     */
    @Select("""
            SELECT status
            FROM acc_event
            WHERE event_type = 'PAYABLE' AND source_type = 'PAYABLE'
              AND source_public_id = #{sourcePublicId}
            FOR UPDATE
            """)
    String lockPayableAccountingEventStatus(String sourcePublicId);

    /**
     * Voids the payable's events only while they are still PENDING; an event in any other status
     * is left alone and does not count toward the result. Unlike the other updates, this one has
     * no version check.
     */
    @Update("""
            UPDATE acc_event
            SET status = 'VOID', version = version + 1
            WHERE event_type = 'PAYABLE' AND source_type = 'PAYABLE'
              AND source_public_id = #{sourcePublicId} AND status = 'PENDING'
            """)
    int voidPayableAccountingEvent(String sourcePublicId);

    /**
     * Voids a payable only when it is PENDING or CONFIRMED, nothing has been paid, and it has no
     * non-void payment request. A payable whose only request is VOID can still be voided; one with
     * an active request returns 0, as does a stale version.
     */
    @Update("""
            UPDATE fin_payable payable
            SET status = 'VOID', updated_by = #{actorId}, version = version + 1
            WHERE payable.id = #{id} AND payable.version = #{expectedVersion}
              AND payable.status IN ('PENDING', 'CONFIRMED') AND payable.paid_amount = 0
              AND NOT EXISTS (
                SELECT 1 FROM fin_payment_request payment
                WHERE payment.payable_id = payable.id AND payment.status <> 'VOID'
              )
            """)
    int voidPayable(@Param("id") long id, @Param("expectedVersion") long expectedVersion,
            @Param("actorId") long actorId);

    /**
     * One ledger line from CONTRACT_SELECT. settlementAmount is null until the contract is
     * settled, while the summary amounts are never null because of COALESCE, and availableAmount
     * is never negative.
     */
    record ContractRow(long id, String publicId, String businessNo, String name, String companyPublicId,
                       String companyCode, String companyName, String projectPublicId, String projectCode,
                       String projectName, String counterpartyPublicId, String counterpartyCode,
                       String counterpartyName, BigDecimal originalAmount, BigDecimal approvedChangeAmount,
                       BigDecimal settlementAmount, BigDecimal invoicedAmount, BigDecimal pendingPayableAmount,
                       BigDecimal payableAmount, BigDecimal paidAmount, BigDecimal availableAmount,
                       String currency, String status, long version, LocalDateTime updatedAt) {
    }

    /**
     * Aggregate from summarizeContracts. Its settlementAmount is the sum of effective amounts, so
     * it is non-null even when no contract is settled.
     */
    record SummaryRow(long contractCount, BigDecimal originalAmount, BigDecimal approvedChangeAmount,
                       BigDecimal settlementAmount, BigDecimal invoicedAmount, BigDecimal pendingPayableAmount,
                       BigDecimal payableAmount, BigDecimal paidAmount, BigDecimal availableAmount) {
    }

    /**
     * Detail line from listPayables. unpaidAmount is amount minus paidAmount, and paymentCount
     * excludes VOID requests.
     */
    record PayableRow(String publicId, String businessNo, LocalDate businessDate,
                      String sourceDocumentPublicId, String sourceVersionPublicId,
                      String categoryPublicId, String categoryCode, String categoryName,
                      BigDecimal amount, BigDecimal invoicedAmount, BigDecimal paidAmount,
                      BigDecimal unpaidAmount, String status, long version,
                      LocalDateTime updatedAt, long createdBy, long paymentCount) {
    }

    /**
     * Detail line from listContractChanges, with the creator's display name in place of the user
     * id.
     */
    record ContractChangeRow(String publicId, String changeNo, BigDecimal changeAmount,
                             LocalDate effectiveDate, String reason, String status, long version,
                             String createdByName, LocalDateTime createdAt) {
    }

    /**
     * Detail line from listContractSettlements. The source ids are null when the settlement has no
     * source document.
     */
    record ContractSettlementRow(String publicId, String settlementNo, BigDecimal settlementAmount,
                                 LocalDate settlementDate, String sourceDocumentPublicId,
                                 String sourceVersionPublicId, String status, long version,
                                 String createdByName, LocalDateTime createdAt) {
    }

    /**
     * Detail line from listInvoices. amount is signed, negative for RED_LETTER invoices.
     */
    record InvoiceRow(String publicId, String businessNo, LocalDate requestedDate, String invoiceType,
                      BigDecimal amount, BigDecimal taxRate, String invoiceNo, LocalDate issuedDate,
                      String status, LocalDateTime updatedAt) {
    }

    /**
     * Detail line from listPayments, carrying both the requested and the approved amount.
     */
    record PaymentRow(String publicId, String businessNo, LocalDate requestedDate, BigDecimal requestedAmount,
                      BigDecimal approvedAmount, String purpose, String status, LocalDateTime updatedAt) {
    }

    /**
     * Filter option. code holds business_no for companies, projects and counterparties, and the
     * category code for cost categories.
     */
    record ReferenceRow(String publicId, String code, String name) {
    }

    /**
     * Command snapshot from findContractCommand and lockContract. version is the value to pass as
     * expectedVersion, and payableAmount includes PENDING payables.
     */
    record ContractCommandRow(long id, String publicId, long companyId, long projectId, long counterpartyId,
                              String companyPublicId, String projectPublicId, String currency, String status,
                              long version, BigDecimal originalAmount, BigDecimal approvedChangeAmount,
                              BigDecimal settlementAmount, BigDecimal payableAmount) {
    }

    /**
     * Command snapshot of a change, including its version for voidContractChange.
     */
    record ContractChangeCommandRow(long id, String publicId, long contractId, String contractPublicId,
                                    String companyPublicId, String projectPublicId, String changeNo,
                                    BigDecimal changeAmount, LocalDate effectiveDate, String reason,
                                    String status, long version) {
    }

    /**
     * Command snapshot of a settlement. sourceDocumentPublicId is null when the settlement has no
     * source document.
     */
    record ContractSettlementCommandRow(long id, String publicId, long contractId,
                                        String contractPublicId, String companyPublicId,
                                        String projectPublicId, String settlementNo,
                                        BigDecimal settlementAmount, LocalDate settlementDate,
                                        String sourceDocumentPublicId, String status, long version) {
    }

    /**
     * Command snapshot of a payable. currency is the contract's, and paymentCount counts non-void
     * requests.
     */
    record PayableCommandRow(long id, String publicId, long contractId, String contractPublicId,
                             String companyPublicId, String projectPublicId, long companyId, long projectId,
                             long counterpartyId, String businessNo, LocalDate businessDate, String currency,
                             BigDecimal amount, BigDecimal paidAmount, String status, long version,
                             long createdBy, long paymentCount) {
    }

    /**
     * Source document read under a shared lock. projectId and currentVersionId are boxed because
     * they may be null.
     */
    record SourceDocumentRow(long id, long companyId, Long projectId, String formType, String status,
                              Long currentVersionId, boolean currentVersionApproved) {
    }

    /**
     * Existing settlement for a source document, with its version and status.
     */
    record SettlementProjection(Long sourceVersionId, String status) {
    }

    /**
     * Locked contract context for settlements. invoicedAmount comes from the payables' own
     * invoiced amounts, not from invoices.
     */
    record ApprovedSettlementReferences(long contractId, String contractPublicId, String contractBusinessNo,
                                        long companyId, String companyPublicId, String companyStatus,
                                        long projectId, String projectPublicId, String projectStatus,
                                        long counterpartyId, String counterpartyPublicId, String counterpartyName,
                                        String counterpartyType, String counterpartyStatus,
                                        String contractStatus, long contractVersion,
                                        BigDecimal originalAmount, BigDecimal approvedChangeAmount,
                                        BigDecimal invoicedAmount, BigDecimal payableAmount,
                                        BigDecimal paidAmount) {
    }

    /**
     * Existing payable for a source document, with its version and status.
     */
    record PayableProjection(long sourceVersionId, String status) {
    }

    /**
     * Locked contract context for creating a payable: party statuses, currency, ceiling amounts
     * and the non-void payable total.
     */
    record ApprovedPayableReferences(long contractId, String contractPublicId, String contractBusinessNo,
                                     String contractName, long companyId, String companyPublicId,
                                     String companyStatus, long projectId, String projectPublicId,
                                     String projectStatus, long counterpartyId,
                                     String counterpartyPublicId, String counterpartyName,
                                     String counterpartyType, String counterpartyStatus,
                                     String currency, String contractStatus, long contractVersion,
                                     BigDecimal originalAmount, BigDecimal approvedChangeAmount,
                                     BigDecimal settlementAmount, BigDecimal payableAmount) {
    }

    /**
     * Locked cost category with its status, since the lookup does not filter on it.
     */
    record ApprovedPayableCostCategory(long id, String publicId, String code, String name, String status) {
    }
}
