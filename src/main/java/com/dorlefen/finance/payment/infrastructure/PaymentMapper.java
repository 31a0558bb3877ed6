/*
 * Maps payment requests and the rows they touch onto SQL through MyBatis annotations. It covers
 * scoped listing and lookup, row locks for the write path, each status change of a request, its
 * attachment and control exceptions, payment results, project fund reservation, payable balances
 * and accounting events. The PAYMENT_SCOPE and PAYMENT_FILTERS fragments contain escaped
 * comparisons and if tags, so any query that uses them must be a <script> block and must define
 * company and project aliases. Most updates put the expected status and the caller's version in
 * the WHERE clause and bump version, so a stale version or a wrong status gives 0 affected rows
 * instead of an error.
 */
package com.dorlefen.finance.payment.infrastructure;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface PaymentMapper {

    /**
     * Shared visibility predicate. It is pasted after WHERE or AND and needs aliases named company
     * and project in the enclosing query, plus userId and roleCode parameters. The comparisons are
     * written as &lt; and &gt; because the text is only ever used inside a <script> block, which
     * is parsed as XML. A query without <script> would send the escapes to the database as they
     * are. Both ends of the validity window are inclusive and checked against the database UTC
     * clock. The permission code is fixed to the view permission whatever operation the caller
     * performs.
     */
    String PAYMENT_SCOPE = """
            EXISTS (
              SELECT 1 FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                AND permission.code = 'payment:request:view'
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
     * Holds the column list and joins shared by listPayments and findPayment. It stops before
     * WHERE, so each caller adds its own predicate. Company, project, contract, supplier and bank
     * account version are inner joins, so a request whose referenced row is missing drops out.
     * Payable, source, original payment and the user names are left joins and give NULL instead.
     * latest_result is the result row with the highest id for the payment, so the recorder and
     * verifier names follow the most recently inserted result, whatever its status.
     */
    String PAYMENT_SELECT = """
            SELECT payment.id, payment.public_id, payment.business_no,
                   company.public_id AS company_public_id, company.business_no AS company_code,
                   company.name AS company_name,
                   payment.project_id, project.public_id AS project_public_id, project.business_no AS project_code,
                   project.name AS project_name,
                   contract.public_id AS contract_public_id, contract.business_no AS contract_code,
                   contract.name AS contract_name,
                   payable.public_id AS payable_public_id, payable.business_no AS payable_code,
                   supplier.public_id AS supplier_public_id, supplier.business_no AS supplier_code,
                   supplier.name AS supplier_name,
                   account.public_id AS account_public_id, account.account_name,
                   account.bank_name, account.masked_account_no, account.version_no AS account_version_no,
                   source.public_id AS source_document_public_id,
                   original.public_id AS original_payment_public_id,
                   payment.repayment_sequence, payment.requested_amount, payment.approved_amount,
                   payment.frozen_amount, payment.paid_amount, payment.currency, payment.requested_date, payment.purpose,
                   payment.status, payment.version, payment.created_by, payment.submitted_by,
                   submitter.display_name AS submitted_by_name,
                   approver.display_name AS approved_by_name,
                   latest_result.recorded_by AS latest_result_recorded_by,
                   recorder.display_name AS result_recorded_by_name,
                   verifier.display_name AS result_verified_by_name,
                   payment.created_at, payment.updated_at
            FROM fin_payment_request payment
            JOIN md_company company ON company.id = payment.company_id
            JOIN md_project project ON project.id = payment.project_id
            JOIN md_contract contract ON contract.id = payment.contract_id
            LEFT JOIN fin_payable payable ON payable.id = payment.payable_id
            JOIN md_counterparty supplier ON supplier.id = payment.supplier_id
            JOIN md_bank_account_version account ON account.id = payment.bank_account_version_id
            LEFT JOIN src_source_document source ON source.id = payment.source_document_id
            LEFT JOIN fin_payment_request original ON original.id = payment.original_payment_id
            LEFT JOIN iam_user submitter ON submitter.id = payment.submitted_by
            LEFT JOIN iam_user approver ON approver.id = payment.approved_by
            LEFT JOIN fin_payment_result latest_result ON latest_result.id = (
              SELECT MAX(result_item.id) FROM fin_payment_result result_item
              WHERE result_item.payment_id = payment.id
            )
            LEFT JOIN iam_user recorder ON recorder.id = latest_result.recorded_by
            LEFT JOIN iam_user verifier ON verifier.id = latest_result.verified_by
            """;

    /**
     * Holds optional filters pasted right after PAYMENT_SCOPE. Each clause starts with AND and
     * appears only when its parameter is non-null, so a call with every filter null returns all
     * rows the scope allows, and an unknown tab value adds nothing. tab and status join with AND,
     * so tab 'paid' with status 'FAILED' matches no row. The date bounds compare the submission
     * day, inclusive at both ends. A request never submitted has a NULL submitted_at, so it is
     * dropped whenever either bound is set.
     */
    String PAYMENT_FILTERS = """
            <if test="tab == 'my'">AND payment.created_by = #{userId}</if>
            <if test="tab == 'finance-check'">AND payment.status = 'REVIEWING'</if>
            <if test="tab == 'offline'">AND payment.status = 'OFFLINE_PENDING'</if>
            <if test="tab == 'result'">AND payment.status = 'RESULT_RECORDED'</if>
            <if test="tab == 'paid'">AND payment.status IN ('PAID', 'PART_PAID')</if>
            <if test="tab == 'failed'">AND payment.status IN ('FAILED', 'REFUNDED')</if>
            <if test="companyId != null">AND company.public_id = #{companyId}</if>
            <if test="projectId != null">AND project.public_id = #{projectId}</if>
            <if test="supplierId != null">AND supplier.public_id = #{supplierId}</if>
            <if test="status != null">AND payment.status = #{status}</if>
            <if test="keyword != null">
              AND (payment.business_no LIKE CONCAT('%', #{keyword}, '%')
                   OR project.name LIKE CONCAT('%', #{keyword}, '%')
                   OR contract.business_no LIKE CONCAT('%', #{keyword}, '%')
                   OR supplier.name LIKE CONCAT('%', #{keyword}, '%')
                   OR payment.purpose LIKE CONCAT('%', #{keyword}, '%'))
            </if>
            <if test="riskCode != null">
              AND EXISTS (
                SELECT 1 FROM project_risk_flag risk
                WHERE risk.project_id = payment.project_id AND risk.status = 'ACTIVE'
                  AND risk.risk_type = #{riskCode} AND risk.blocking = TRUE
                  AND risk.effective_from &lt;= UTC_TIMESTAMP(3)
                  AND (risk.effective_until IS NULL OR risk.effective_until &gt;= UTC_TIMESTAMP(3))
              )
            </if>
            <if test="dateFrom != null">AND DATE(payment.submitted_at) &gt;= #{dateFrom}</if>
            <if test="dateTo != null">AND DATE(payment.submitted_at) &lt;= #{dateTo}</if>
            """;

    /**
     * WHERE is built from PAYMENT_SCOPE and then PAYMENT_FILTERS, so rows are first limited to
     * what userId may view under roleCode. ${orderBy} is inserted into the SQL text as it is
     * rather than bound, so it must be a complete ORDER BY expression over the joined aliases.
     * payment.public_id is added as a last key so that rows with equal sort values keep a fixed
     * order from page to page. With limit 20 and offset 40, the call returns rows 41 to 60.
     */
    @Select("<script>\n" + PAYMENT_SELECT + """
            WHERE
            """ + PAYMENT_SCOPE + PAYMENT_FILTERS + """
            ORDER BY ${orderBy}, payment.public_id ASC
            LIMIT #{limit} OFFSET #{offset}
            </script>
            """)
    List<PaymentRow> listPayments(@Param("userId") long userId, @Param("roleCode") String roleCode,
                                  @Param("tab") String tab, @Param("companyId") String companyId,
                                  @Param("projectId") String projectId, @Param("supplierId") String supplierId,
                                  @Param("status") String status, @Param("keyword") String keyword,
                                  @Param("riskCode") String riskCode, @Param("dateFrom") LocalDate dateFrom,
                                  @Param("dateTo") LocalDate dateTo, @Param("orderBy") String orderBy,
                                  @Param("limit") int limit, @Param("offset") int offset);

    /**
     * Applies the same scope and filter text as listPayments, without ORDER BY or LIMIT, to give a
     * total for paging. It joins only company, project, contract and supplier, which are the
     * aliases those two fragments refer to.
     */
    @Select("<script>\n" + """
            SELECT COUNT(*)
            FROM fin_payment_request payment
            JOIN md_company company ON company.id = payment.company_id
            JOIN md_project project ON project.id = payment.project_id
            JOIN md_contract contract ON contract.id = payment.contract_id
            JOIN md_counterparty supplier ON supplier.id = payment.supplier_id
            WHERE
            """ + PAYMENT_SCOPE + PAYMENT_FILTERS + "</script>\n")
    long countPayments(@Param("userId") long userId, @Param("roleCode") String roleCode, @Param("tab") String tab,
                       @Param("companyId") String companyId, @Param("projectId") String projectId,
                       @Param("supplierId") String supplierId, @Param("status") String status,
                       @Param("keyword") String keyword, @Param("riskCode") String riskCode,
                       @Param("dateFrom") LocalDate dateFrom, @Param("dateTo") LocalDate dateTo);

    /**
     * Fetches one request by public id, with PAYMENT_SCOPE pasted after AND. A request that exists
     * but lies outside the caller's scope therefore comes back as null, the same as an unknown id.
     */
    @Select("<script>\n" + PAYMENT_SELECT + """
            WHERE payment.public_id = #{publicId} AND
            """ + PAYMENT_SCOPE + "</script>\n")
    PaymentRow findPayment(@Param("userId") long userId, @Param("roleCode") String roleCode,
                           @Param("publicId") String publicId);

    /**
     * Reads the raw request row with FOR UPDATE, which holds a row lock until the surrounding
     * transaction ends, so the lock only has effect inside a transaction. Unlike findPayment it
     * applies no scope and returns internal foreign-key ids, not public ids. The JSON snapshot is
     * cast to CHAR so that it maps into the String component of PaymentLock. The result is null
     * when the id does not exist.
     */
    @Select("""
            SELECT id, public_id, company_id, project_id, contract_id, payable_id, supplier_id,
                   bank_account_version_id, source_document_id, source_version_id, attachment_rule_parameter_id,
                   attachment_rule_version_no, CAST(attachment_rule_snapshot_json AS CHAR) AS attachment_rule_snapshot_json,
                   original_payment_id,
                   repayment_sequence, requested_amount, approved_amount, frozen_amount, paid_amount,
                   currency, requested_date, purpose, status, submitted_by, approved_by,
                   version, created_by
            FROM fin_payment_request WHERE id = #{id} FOR UPDATE
            """)
    PaymentLock lockPayment(long id);

    /**
     * Takes a shared lock on the request that references a source document. Concurrent FOR UPDATE
     * writers on that row wait until commit, while other readers still get through. The return
     * type is a single row, so MyBatis fails if more than one request points at the same document
     * and returns null if none does.
     */
    @Select("""
            SELECT id, public_id, business_no, source_document_id, source_version_id, status
            FROM fin_payment_request
            WHERE source_document_id = #{sourceDocumentId}
            FOR SHARE
            """)
    PaymentProjectionRow findPaymentProjectionBySourceDocument(long sourceDocumentId);

    /**
     * Resolves a company public id to its internal id. An inactive company and an unknown id both
     * give null. business_no is aliased to code so that it fills EntityRef.
     */
    @Select("SELECT id, public_id, business_no AS code, name FROM md_company WHERE public_id = #{publicId} AND status = 'ACTIVE'")
    EntityRef findCompany(String publicId);

    /**
     * The project lookup is also limited to ACTIVE rows. It returns company_id and currency along
     * with the id and status.
     */
    @Select("""
            SELECT id, public_id, business_no AS code, name, company_id, currency, status
            FROM md_project WHERE public_id = #{publicId} AND status = 'ACTIVE'
            """)
    ProjectRef findProject(String publicId);

    /**
     * Resolves only ACTIVE contracts. It returns original, approved-change and settlement amounts
     * as separate columns, and no combined ceiling is computed here.
     */
    @Select("""
            SELECT id, public_id, business_no AS code, name, company_id, project_id, counterparty_id,
                   original_amount, approved_change_amount, settlement_amount, currency, status
            FROM md_contract WHERE public_id = #{publicId} AND status = 'ACTIVE'
            """)
    ContractRef findContract(String publicId);

    /**
     * Suppliers are rows of md_counterparty. Only ACTIVE ones resolve, and they map into the same
     * EntityRef shape as companies.
     */
    @Select("""
            SELECT id, public_id, business_no AS code, name
            FROM md_counterparty WHERE public_id = #{publicId} AND status = 'ACTIVE'
            """)
    EntityRef findSupplier(String publicId);

    /**
     * Resolves a payable only while it is CONFIRMED or PART_PAID, so a PAID payable looks the same
     * as an unknown id. The cost category is a left join, which leaves the category code and name
     * null when the payable has none.
     */
    @Select("""
            SELECT payable.id, payable.public_id, payable.business_no, payable.company_id, payable.project_id,
                   payable.contract_id, payable.counterparty_id AS supplier_id, payable.cost_category_id,
                   category.code AS cost_category_code, category.name AS cost_category_name,
                   payable.amount, payable.paid_amount, payable.status
            FROM fin_payable payable
            LEFT JOIN md_cost_category category ON category.id = payable.cost_category_id
            WHERE payable.public_id = #{publicId} AND payable.status IN ('CONFIRMED', 'PART_PAID')
            """)
    PayableRef findPayable(String publicId);

    /**
     * Resolves an account version only when it is ACTIVE and inside its validity window by the
     * database UTC clock, both ends inclusive. A NULL valid_to means the window has no end. Plain
     * < and > work here because this query is not a <script> block.
     */
    @Select("""
            SELECT id, public_id, counterparty_id AS supplier_id, account_name, bank_name,
                   masked_account_no, version_no, status, valid_from, valid_to
            FROM md_bank_account_version
            WHERE public_id = #{publicId} AND status = 'ACTIVE'
              AND valid_from <= UTC_TIMESTAMP(3)
              AND (valid_to IS NULL OR valid_to >= UTC_TIMESTAMP(3))
            """)
    BankAccountRef findBankAccount(String publicId);

    /**
     * Loads an account version by internal id with no status or validity filter, so it still
     * returns a version that has since expired or been deactivated.
     */
    @Select("""
            SELECT id, public_id, counterparty_id AS supplier_id, account_name, bank_name,
                   masked_account_no, version_no, status, valid_from, valid_to
            FROM md_bank_account_version WHERE id = #{id}
            """)
    BankAccountRef findBankAccountById(long id);

    /**
     * Returns the same columns as findBankAccountById, but FOR UPDATE locks the version row until
     * the transaction ends. There is no status or window filter either.
     */
    @Select("""
            SELECT id, public_id, counterparty_id AS supplier_id, account_name, bank_name,
                   masked_account_no, version_no, status, valid_from, valid_to
            FROM md_bank_account_version WHERE id = #{id} FOR UPDATE
            """)
    BankAccountRef lockBankAccountById(long id);

    /**
     * Locks a contract by internal id whatever its status. Unlike findContract, an inactive
     * contract is still returned.
     */
    @Select("""
            SELECT id, public_id, business_no AS code, name, company_id, project_id, counterparty_id,
                   original_amount, approved_change_amount, settlement_amount, currency, status
            FROM md_contract WHERE id = #{id} FOR UPDATE
            """)
    ContractRef lockContract(long id);

    /**
     * Locks a payable by id with no status filter, unlike findPayable, so a PAID payable is
     * returned too. The columns and the cost-category left join are the same as in findPayable.
     */
    @Select("""
            SELECT payable.id, payable.public_id, payable.business_no, payable.company_id, payable.project_id,
                   payable.contract_id, payable.counterparty_id AS supplier_id, payable.cost_category_id,
                   category.code AS cost_category_code, category.name AS cost_category_name,
                   payable.amount, payable.paid_amount, payable.status
            FROM fin_payable payable
            LEFT JOIN md_cost_category category ON category.id = payable.cost_category_id
            WHERE payable.id = #{id} FOR UPDATE
            """)
    PayableRef lockPayable(long id);

    /**
     * Reads a source document under a shared lock. current_version_approved is true when at least
     * one workflow instance for the document's current version is APPROVED. When
     * current_version_id is NULL, the subquery matches nothing and the flag is false.
     */
    @Select("""
            SELECT document.id, document.public_id, document.company_id, document.project_id,
                   document.form_type, document.status, document.current_version_id,
                   EXISTS (
                       SELECT 1 FROM wf_instance instance
                       WHERE instance.source_version_id = document.current_version_id
                         AND instance.status = 'APPROVED'
                   ) AS current_version_approved
            FROM src_source_document document
            WHERE document.id = #{id}
            FOR SHARE
            """)
    SourceRef findSourceById(long id);

    /**
     * Runs the same query as findSourceById, keyed by public id instead of internal id, and takes
     * the same shared lock.
     */
    @Select("""
            SELECT document.id, document.public_id, document.company_id, document.project_id,
                   document.form_type, document.status, document.current_version_id,
                   EXISTS (
                       SELECT 1 FROM wf_instance instance
                       WHERE instance.source_version_id = document.current_version_id
                         AND instance.status = 'APPROVED'
                   ) AS current_version_approved
            FROM src_source_document document
            WHERE document.public_id = #{publicId}
            FOR SHARE
            """)
    SourceRef findSource(String publicId);

    /**
     * Picks the attachment rule in force now: the ACTIVE version with the highest version_no whose
     * effective_at has already passed. If version 4 is active but takes effect later and version 3
     * is already effective, version 3 is returned. The result is null when no version qualifies.
     */
    @Select("""
            SELECT id, public_id, version_no, CAST(value_json AS CHAR) AS value_json
            FROM sys_parameter_version
            WHERE parameter_group = 'PAYMENT_ATTACHMENT_MATRIX'
              AND status = 'ACTIVE'
              AND effective_at IS NOT NULL
              AND effective_at <= UTC_TIMESTAMP(3)
            ORDER BY version_no DESC
            LIMIT 1
            """)
    AttachmentRuleParameterRow findActiveAttachmentRule();

    /**
     * Reads the attachment rule stamped on a payment. The parameter is a left join, so
     * parameterPublicId is null when the payment has no rule id. The whole result is null only
     * when the payment id does not exist.
     */
    @Select("""
            SELECT payment.attachment_rule_parameter_id AS parameter_id,
                   parameter.public_id AS parameter_public_id,
                   payment.attachment_rule_version_no AS version_no,
                   CAST(payment.attachment_rule_snapshot_json AS CHAR) AS snapshot_json
            FROM fin_payment_request payment
            LEFT JOIN sys_parameter_version parameter ON parameter.id = payment.attachment_rule_parameter_id
            WHERE payment.id = #{paymentId}
            """)
    AttachmentRuleSnapshotRow findAttachmentRuleSnapshot(long paymentId);

    /**
     * Looks up a file by public id with no status or ownership filter. scan_status is returned for
     * the caller to check.
     */
    @Select("SELECT id, public_id, original_name, scan_status FROM file_object WHERE public_id = #{publicId}")
    FileRef findFile(String publicId);

    /**
     * Returns one file and three flags computed in the same statement. The first says whether the
     * acting user uploaded it, compared by public id. The second says whether it is already an
     * active attachment of this payment. The third says whether an active link with archive state
     * ACTIVE, ARCHIVED or FROZEN ties it to the company or the project. That last check is an OR,
     * so a link to the company alone is enough even when the project differs.
     */
    @Select("""
            SELECT file.id, file.public_id, file.original_name, file.scan_status,
                   (file.uploaded_by = #{actorPublicId}) AS uploaded_by_actor,
                   EXISTS (
                     SELECT 1 FROM fin_payment_attachment existing_attachment
                     WHERE existing_attachment.payment_id = #{paymentId}
                       AND existing_attachment.file_id = file.id
                       AND existing_attachment.active = TRUE
                   ) AS attached_to_payment,
                   EXISTS (
                     SELECT 1 FROM file_link link
                     WHERE link.file_id = file.id AND link.active = TRUE
                       AND link.archive_status IN ('ACTIVE', 'ARCHIVED', 'FROZEN')
                       AND (link.company_public_id = #{companyPublicId}
                            OR link.project_public_id = #{projectPublicId})
                   ) AS linked_to_target
            FROM file_object file
            WHERE file.public_id = #{publicId}
            """)
    PaymentFileRef findFileForPayment(@Param("publicId") String publicId,
                                      @Param("actorPublicId") String actorPublicId,
                                      @Param("paymentId") long paymentId,
                                      @Param("companyPublicId") String companyPublicId,
                                      @Param("projectPublicId") String projectPublicId);

    /**
     * Locks the fund ledger row of one project in one currency, so a project with two currencies
     * has two separate balances. It returns null when the row does not exist yet, and
     * ensureFundControl can create it beforehand. The version it returns is the one compared by
     * reserveFunds and the settle, release and reverse updates.
     */
    @Select("""
            SELECT id, project_id, currency, confirmed_receipt, confirmed_deduction,
                   approved_adjustment, frozen_amount, approved_unpaid, paid_amount, version
            FROM project_fund_control
            WHERE project_id = #{projectId} AND currency = #{currency}
            FOR UPDATE
            """)
    FundControlRow lockFundControl(@Param("projectId") long projectId, @Param("currency") String currency);

    /**
     * Creates the ledger row, with every other column at its table default. INSERT IGNORE turns a
     * duplicate-key error into a skipped row, so when a unique key already covers this project and
     * currency the call returns 0 instead of failing. It returns 1 when a row was created.
     */
    @Insert("""
            INSERT IGNORE INTO project_fund_control (project_id, currency)
            VALUES (#{projectId}, #{currency})
            """)
    int ensureFundControl(@Param("projectId") long projectId, @Param("currency") String currency);

    /**
     * Totals what is already committed on a contract. Verified SUCCESS results count as positive
     * and verified REFUND results as negative, across every payment of the contract, paymentId
     * included. To that it adds the frozen amounts of the contract's other payments in
     * OFFLINE_PENDING, RESULT_RECORDED or PART_PAID. Each part is wrapped in COALESCE, so an empty
     * set adds 0. Example: verified successes of 500, a verified refund of 100 and another payment
     * frozen at 200 give 600.
     */
    @Select("""
            SELECT
              COALESCE((SELECT SUM(CASE result.result_type
                  WHEN 'SUCCESS' THEN result.amount
                  WHEN 'REFUND' THEN -result.amount
                  ELSE 0 END)
                FROM fin_payment_result result
                JOIN fin_payment_request payment ON payment.id = result.payment_id
                WHERE payment.contract_id = #{contractId} AND result.status = 'VERIFIED'), 0)
              + COALESCE((SELECT SUM(payment.frozen_amount)
                FROM fin_payment_request payment
                WHERE payment.contract_id = #{contractId}
                  AND payment.id <> #{paymentId}
                  AND payment.status IN ('OFFLINE_PENDING', 'RESULT_RECORDED', 'PART_PAID')), 0)
            """)
    BigDecimal contractCommittedAmount(@Param("contractId") long contractId, @Param("paymentId") long paymentId);

    /**
     * Returns the payable's own paid_amount plus the frozen amounts of its other payments in
     * OFFLINE_PENDING, RESULT_RECORDED or PART_PAID. The payment conditions sit in the ON clause
     * of the left join, so a payable with no such payment still gives one row. For example, 300
     * paid with nothing frozen gives 300, and 300 paid with two others frozen at 100 and 50 gives
     * 450. An unknown payable id gives no row, so the result is null.
     */
    @Select("""
            SELECT payable.paid_amount + COALESCE(SUM(payment.frozen_amount), 0)
            FROM fin_payable payable
            LEFT JOIN fin_payment_request payment
              ON payment.payable_id = payable.id
             AND payment.id <> #{paymentId}
             AND payment.status IN ('OFFLINE_PENDING', 'RESULT_RECORDED', 'PART_PAID')
            WHERE payable.id = #{payableId}
            GROUP BY payable.id, payable.paid_amount
            """)
    BigDecimal payableCommittedAmount(@Param("payableId") long payableId, @Param("paymentId") long paymentId);

    /**
     * Counts blocking ACTIVE risk flags in force by the database UTC clock, both ends of the
     * window inclusive. A flag with no effective_until stays in force.
     */
    @Select("""
            SELECT COUNT(*) FROM project_risk_flag
            WHERE project_id = #{projectId} AND status = 'ACTIVE' AND blocking = TRUE
              AND effective_from <= UTC_TIMESTAMP(3)
              AND (effective_until IS NULL OR effective_until >= UTC_TIMESTAMP(3))
            """)
    int countBlockingRisks(long projectId);

    /**
     * Lists the flags that countBlockingRisks counts, using the same predicate, in id order.
     */
    @Select("""
            SELECT risk.id, risk.public_id, risk.risk_type, risk.reason,
                   risk.effective_from, risk.effective_until
            FROM project_risk_flag risk
            WHERE risk.project_id = #{projectId} AND risk.status = 'ACTIVE' AND risk.blocking = TRUE
              AND risk.effective_from <= UTC_TIMESTAMP(3)
              AND (risk.effective_until IS NULL OR risk.effective_until >= UTC_TIMESTAMP(3))
            ORDER BY risk.id
            """)
    List<BlockingRiskRow> listBlockingRisks(long projectId);

    /**
     * Counts other requests that match exactly on project, supplier, requested amount, requested
     * date and purpose and are not REJECTED, FAILED, REFUNDED or VOID. paymentId leaves the
     * request itself out of the count, and an id that matches no row lets every match count.
     * Decimal equality in SQL compares values, so 100.0 and 100.00 match.
     */
    @Select("""
            SELECT COUNT(*) FROM fin_payment_request duplicate
            WHERE duplicate.id <> #{paymentId}
              AND duplicate.project_id = #{projectId}
              AND duplicate.supplier_id = #{supplierId}
              AND duplicate.requested_amount = #{amount}
              AND duplicate.requested_date = #{requestedDate}
              AND duplicate.purpose = #{purpose}
              AND duplicate.status NOT IN ('REJECTED', 'FAILED', 'REFUNDED', 'VOID')
            """)
    int countDuplicates(@Param("paymentId") long paymentId, @Param("projectId") long projectId,
                        @Param("supplierId") long supplierId, @Param("amount") BigDecimal amount,
                        @Param("requestedDate") LocalDate requestedDate, @Param("purpose") String purpose);

    /**
     * Searches more loosely than countDuplicates: same project and supplier, with amount and date
     * each inside an inclusive BETWEEN range, and purpose ignored. With bounds 950 and 1050,
     * requests of exactly 950.00 and 1050.00 are returned. A lower bound above its upper bound
     * matches nothing. Rows come oldest date first, then by id.
     */
    @Select("""
            SELECT duplicate.id, duplicate.public_id, duplicate.requested_amount,
                   duplicate.requested_date, duplicate.purpose, duplicate.status
            FROM fin_payment_request duplicate
            WHERE duplicate.id <> #{paymentId}
              AND duplicate.project_id = #{projectId}
              AND duplicate.supplier_id = #{supplierId}
              AND duplicate.requested_amount BETWEEN #{minimumAmount} AND #{maximumAmount}
              AND duplicate.requested_date BETWEEN #{dateFrom} AND #{dateTo}
              AND duplicate.status NOT IN ('REJECTED', 'FAILED', 'REFUNDED', 'VOID')
            ORDER BY duplicate.requested_date, duplicate.id
            """)
    List<DuplicateCandidateRow> listDuplicateCandidates(@Param("paymentId") long paymentId,
                                                        @Param("projectId") long projectId,
                                                        @Param("supplierId") long supplierId,
                                                        @Param("minimumAmount") BigDecimal minimumAmount,
                                                        @Param("maximumAmount") BigDecimal maximumAmount,
                                                        @Param("dateFrom") LocalDate dateFrom,
                                                        @Param("dateTo") LocalDate dateTo);

    /**
     * Only rows with active TRUE count. Rows removed by deleteAttachments are gone altogether.
     */
    @Select("SELECT COUNT(*) FROM fin_payment_attachment WHERE payment_id = #{paymentId} AND active = TRUE")
    int countAttachments(long paymentId);

    /**
     * Counts active attachments whose file scan_status is anything other than AVAILABLE, so every
     * other status value counts the same. The inner join skips attachments whose file row is
     * missing.
     */
    @Select("""
            SELECT COUNT(*) FROM fin_payment_attachment attachment
            JOIN file_object file ON file.id = attachment.file_id
            WHERE attachment.payment_id = #{paymentId} AND attachment.active = TRUE
              AND file.scan_status <> 'AVAILABLE'
            """)
    int countUnsafeAttachments(long paymentId);

    /**
     * Lists active attachment exceptions in creation order, with the requester and reviewer names.
     * The requester join is inner, so an exception whose requester has no iam_user row is left
     * out. The reviewer join is outer and leaves the name null until a review happens. version
     * here is the row's optimistic counter, which the review updates bump, and is separate from
     * version_no.
     */
    @Select("""
            SELECT exception_item.public_id, exception_item.document_type, exception_item.document_name,
                   exception_item.version,
                   exception_item.reason,
                   exception_item.status, exception_item.requested_by,
                   requester.display_name AS requested_by_name,
                   exception_item.requested_at, reviewer.display_name AS reviewed_by_name,
                   exception_item.reviewed_at, exception_item.review_opinion, exception_item.consumed_at
            FROM fin_payment_attachment_exception exception_item
            JOIN iam_user requester ON requester.id = exception_item.requested_by
            LEFT JOIN iam_user reviewer ON reviewer.id = exception_item.reviewed_by
            WHERE exception_item.payment_id = #{paymentId} AND exception_item.active = TRUE
            ORDER BY exception_item.id
            """)
    List<AttachmentExceptionRow> listAttachmentExceptions(long paymentId);

    /**
     * Counts the actor's own pending, active attachment exceptions on a payment. Because of
     * requested_by <> actorId, the review updates refuse these same rows for that actor.
     */
    @Select("""
            SELECT COUNT(*) FROM fin_payment_attachment_exception
            WHERE payment_id = #{paymentId} AND active = TRUE AND status = 'PENDING'
              AND requested_by = #{actorId}
            """)
    int countPendingAttachmentExceptionsRequestedBy(@Param("paymentId") long paymentId,
                                                    @Param("actorId") long actorId);

    /**
     * Locks one active attachment exception by public id. The returned version is the counter that
     * reviewAttachmentException compares. An inactive or unknown id gives null.
     */
    @Select("""
            SELECT exception_item.id, exception_item.public_id, exception_item.payment_id,
                   exception_item.document_type, exception_item.document_name, exception_item.version, exception_item.reason,
                   exception_item.status, exception_item.requested_by, exception_item.consumed_at
            FROM fin_payment_attachment_exception exception_item
            WHERE exception_item.public_id = #{publicId} AND exception_item.active = TRUE
            FOR UPDATE
            """)
    AttachmentExceptionLock lockAttachmentException(String publicId);

    /**
     * Has the same shape as listAttachmentExceptions, for control exceptions, and adds control
     * code, finding summary and valid_until. The finding fingerprint and snapshot JSON are not
     * read here.
     */
    @Select("""
            SELECT exception_item.public_id, exception_item.control_code,
                   exception_item.finding_summary, exception_item.version,
                   exception_item.reason, exception_item.valid_until, exception_item.status,
                   exception_item.requested_by, requester.display_name AS requested_by_name,
                   exception_item.requested_at, reviewer.display_name AS reviewed_by_name,
                   exception_item.reviewed_at, exception_item.review_opinion, exception_item.consumed_at
            FROM fin_payment_control_exception exception_item
            JOIN iam_user requester ON requester.id = exception_item.requested_by
            LEFT JOIN iam_user reviewer ON reviewer.id = exception_item.reviewed_by
            WHERE exception_item.payment_id = #{paymentId} AND exception_item.active = TRUE
            ORDER BY exception_item.id
            """)
    List<ControlExceptionRow> listControlExceptions(long paymentId);

    /**
     * Locks one active control exception and also returns the finding fingerprint and reviewed_by,
     * which listControlExceptions leaves out.
     */
    @Select("""
            SELECT exception_item.id, exception_item.public_id, exception_item.payment_id,
                   exception_item.control_code, exception_item.finding_fingerprint,
                   exception_item.finding_summary, exception_item.version,
                   exception_item.reason, exception_item.valid_until, exception_item.status,
                   exception_item.requested_by, exception_item.reviewed_by, exception_item.consumed_at
            FROM fin_payment_control_exception exception_item
            WHERE exception_item.public_id = #{publicId} AND exception_item.active = TRUE
            FOR UPDATE
            """)
    ControlExceptionLock lockControlException(String publicId);

    /**
     * Locks every approved, unconsumed, active exception of a payment that is still valid on
     * asOfDate; a valid_until equal to asOfDate still qualifies. Rows are locked in id order, so
     * two transactions running this lock take the rows in the same sequence.
     */
    @Select("""
            SELECT exception_item.id, exception_item.public_id, exception_item.control_code,
                   exception_item.finding_fingerprint, exception_item.valid_until,
                   exception_item.reviewed_by
            FROM fin_payment_control_exception exception_item
            WHERE exception_item.payment_id = #{paymentId} AND exception_item.active = TRUE
              AND exception_item.status = 'APPROVED' AND exception_item.consumed_at IS NULL
              AND exception_item.valid_until >= #{asOfDate}
            ORDER BY exception_item.id
            FOR UPDATE
            """)
    List<ApprovedControlExceptionRow> lockApprovedControlExceptions(@Param("paymentId") long paymentId,
                                                                    @Param("asOfDate") LocalDate asOfDate);

    /**
     * Counts exceptions for one control that are still live: pending ones whatever their date, or
     * approved ones not yet consumed and valid on asOfDate. Rejected, consumed, expired approved
     * and inactive rows are left out.
     */
    @Select("""
            SELECT COUNT(*) FROM fin_payment_control_exception
            WHERE payment_id = #{paymentId} AND control_code = #{controlCode} AND active = TRUE
              AND (status = 'PENDING' OR (status = 'APPROVED' AND consumed_at IS NULL
                  AND valid_until >= #{asOfDate}))
            """)
    int countActiveControlExceptions(@Param("paymentId") long paymentId, @Param("controlCode") String controlCode,
                                     @Param("asOfDate") LocalDate asOfDate);

    /**
     * Marks as inactive the rows of one control that are rejected, consumed, or have a valid_until
     * before asOfDate. The date test ignores status, so a pending request past its date is
     * deactivated too, while a pending one still in date stays active.
     */
    @Update("""
            UPDATE fin_payment_control_exception
            SET active = FALSE, updated_at = UTC_TIMESTAMP(3)
            WHERE payment_id = #{paymentId} AND control_code = #{controlCode} AND active = TRUE
              AND (status = 'REJECTED' OR consumed_at IS NOT NULL OR valid_until < #{asOfDate})
            """)
    int deactivateExpiredOrConsumedControlExceptions(@Param("paymentId") long paymentId,
                                                     @Param("controlCode") String controlCode,
                                                     @Param("asOfDate") LocalDate asOfDate);

    /**
     * Counts the actor's own pending control exceptions, matching
     * countPendingAttachmentExceptionsRequestedBy. The same actor is refused by
     * reviewControlException and skipped by rejectPendingControlExceptions.
     */
    @Select("""
            SELECT COUNT(*) FROM fin_payment_control_exception
            WHERE payment_id = #{paymentId} AND active = TRUE AND status = 'PENDING'
              AND requested_by = #{actorId}
            """)
    int countPendingControlExceptionsRequestedBy(@Param("paymentId") long paymentId,
                                                 @Param("actorId") long actorId);

    /**
     * Creates a request as DRAFT with approved_amount NULL and frozen_amount 0, and #{amount}
     * fills requested_amount. Paid amount, version and timestamps take their column defaults. The
     * snapshot is cast to JSON in SQL, and a null snapshot stays NULL because casting NULL gives
     * NULL. The nullable references use wrapper types. The generated id is not written back to any
     * parameter.
     */
    @Insert("""
            INSERT INTO fin_payment_request (
              public_id, business_no, company_id, project_id, contract_id, payable_id,
              supplier_id, bank_account_version_id, source_document_id, source_version_id, source_event_key,
              attachment_rule_parameter_id, attachment_rule_version_no, attachment_rule_snapshot_json,
              original_payment_id, repayment_sequence, requested_amount, approved_amount,
              frozen_amount, currency, requested_date, purpose, status, created_by, updated_by
            ) VALUES (
              #{publicId}, #{businessNo}, #{companyId}, #{projectId}, #{contractId}, #{payableId},
              #{supplierId}, #{bankAccountId}, #{sourceId}, #{sourceVersionId}, #{sourceEventKey},
              #{attachmentRuleParameterId}, #{attachmentRuleVersionNo}, CAST(#{attachmentRuleSnapshotJson} AS JSON),
              #{originalPaymentId},
              #{repaymentSequence}, #{amount}, NULL, 0, #{currency}, #{requestedDate}, #{purpose},
              'DRAFT', #{actorId}, #{actorId}
            )
            """)
    int insertPayment(@Param("publicId") String publicId, @Param("businessNo") String businessNo,
                      @Param("companyId") long companyId, @Param("projectId") long projectId,
                      @Param("contractId") long contractId, @Param("payableId") Long payableId,
                      @Param("supplierId") long supplierId, @Param("bankAccountId") long bankAccountId,
                      @Param("sourceId") Long sourceId, @Param("sourceVersionId") Long sourceVersionId,
                      @Param("sourceEventKey") String sourceEventKey,
                      @Param("attachmentRuleParameterId") Long attachmentRuleParameterId,
                      @Param("attachmentRuleVersionNo") Integer attachmentRuleVersionNo,
                      @Param("attachmentRuleSnapshotJson") String attachmentRuleSnapshotJson,
                      @Param("originalPaymentId") Long originalPaymentId,
                      @Param("repaymentSequence") int repaymentSequence,
                      @Param("amount") BigDecimal amount, @Param("currency") String currency,
                      @Param("requestedDate") LocalDate requestedDate, @Param("purpose") String purpose,
                      @Param("actorId") long actorId);

    /**
     * Rewrites the editable fields only while the request is DRAFT or RETURNED and its version
     * still equals the one passed in, then bumps version. A stale version or any other status
     * gives 0 rows and changes nothing. public_id, business_no, original_payment_id,
     * repayment_sequence and status stay as they were.
     */
    @Update("""
            UPDATE fin_payment_request
            SET company_id = #{companyId}, project_id = #{projectId}, contract_id = #{contractId},
                payable_id = #{payableId}, supplier_id = #{supplierId},
                bank_account_version_id = #{bankAccountId}, source_document_id = #{sourceId},
                source_version_id = #{sourceVersionId},
                source_event_key = #{sourceEventKey},
                attachment_rule_parameter_id = #{attachmentRuleParameterId},
                attachment_rule_version_no = #{attachmentRuleVersionNo},
                attachment_rule_snapshot_json = CAST(#{attachmentRuleSnapshotJson} AS JSON),
                requested_amount = #{amount}, currency = #{currency}, requested_date = #{requestedDate},
                purpose = #{purpose}, updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status IN ('DRAFT', 'RETURNED')
            """)
    int updatePayment(@Param("id") long id, @Param("companyId") long companyId,
                      @Param("projectId") long projectId, @Param("contractId") long contractId,
                      @Param("payableId") Long payableId, @Param("supplierId") long supplierId,
                      @Param("bankAccountId") long bankAccountId, @Param("sourceId") Long sourceId,
                      @Param("sourceVersionId") Long sourceVersionId,
                      @Param("sourceEventKey") String sourceEventKey,
                      @Param("attachmentRuleParameterId") Long attachmentRuleParameterId,
                      @Param("attachmentRuleVersionNo") Integer attachmentRuleVersionNo,
                      @Param("attachmentRuleSnapshotJson") String attachmentRuleSnapshotJson,
                      @Param("amount") BigDecimal amount,
                      @Param("currency") String currency, @Param("requestedDate") LocalDate requestedDate,
                      @Param("purpose") String purpose, @Param("actorId") long actorId, @Param("version") long version);

    /**
     * Hard-deletes every attachment row of the payment, active or not. The file_object rows
     * themselves stay.
     */
    @Delete("DELETE FROM fin_payment_attachment WHERE payment_id = #{paymentId}")
    int deleteAttachments(long paymentId);

    /**
     * Inserts one attachment row. active and created_at come from the column defaults, and
     * listAttachments and countAttachments filter and order on them.
     */
    @Insert("""
            INSERT INTO fin_payment_attachment
              (public_id, payment_id, file_id, document_type, uploaded_by)
            VALUES (#{publicId}, #{paymentId}, #{fileId}, #{documentType}, #{actorId})
            """)
    int insertAttachment(@Param("publicId") String publicId, @Param("paymentId") long paymentId,
                         @Param("fileId") long fileId, @Param("documentType") String documentType,
                         @Param("actorId") long actorId);

    /**
     * Deactivates every active attachment exception of the payment, pending, approved or rejected
     * alike.
     */
    @Update("""
            UPDATE fin_payment_attachment_exception
            SET active = FALSE, updated_at = UTC_TIMESTAMP(3)
            WHERE payment_id = #{paymentId} AND active = TRUE
            """)
    int deactivateAttachmentExceptions(long paymentId);

    /**
     * Computes the next version_no for one payment and document type from the highest used so far,
     * inactive rows included, so numbering does not restart after deactivation. No earlier rows
     * gives 1, and rows 1 and 2 give 3.
     */
    @Select("""
            SELECT COALESCE(MAX(version_no), 0) + 1
            FROM fin_payment_attachment_exception
            WHERE payment_id = #{paymentId} AND document_type = #{documentType}
            """)
    int nextAttachmentExceptionVersion(@Param("paymentId") long paymentId,
                                       @Param("documentType") String documentType);

    /**
     * Opens a PENDING attachment exception requested by actorId, with the version_no supplied by
     * the caller.
     */
    @Insert("""
            INSERT INTO fin_payment_attachment_exception
              (public_id, payment_id, document_type, document_name, version_no, reason, status, requested_by)
            VALUES (#{publicId}, #{paymentId}, #{documentType}, #{documentName}, #{versionNo}, #{reason}, 'PENDING', #{actorId})
            """)
    int insertAttachmentException(@Param("publicId") String publicId, @Param("paymentId") long paymentId,
                                  @Param("documentType") String documentType,
                                  @Param("documentName") String documentName,
                                  @Param("versionNo") int versionNo,
                                  @Param("reason") String reason, @Param("actorId") long actorId);

    /**
     * Copies every active attachment of sourcePaymentId onto newPaymentId in one INSERT ...
     * SELECT. Each copy gets a new public id from UUID() with the hyphens removed, which is 32 hex
     * characters. uploaded_by becomes the acting user, and the file rows are shared rather than
     * copied. The return value is the number of rows copied, 0 when the source has none.
     */
    @Insert("""
            INSERT INTO fin_payment_attachment (public_id, payment_id, file_id, document_type, uploaded_by)
            SELECT REPLACE(UUID(), '-', ''), #{newPaymentId}, file_id, document_type, #{actorId}
            FROM fin_payment_attachment WHERE payment_id = #{sourcePaymentId} AND active = TRUE
            """)
    int cloneAttachments(@Param("sourcePaymentId") long sourcePaymentId, @Param("newPaymentId") long newPaymentId,
                         @Param("actorId") long actorId);

    /**
     * Moves a DRAFT or RETURNED request to REVIEWING under the version guard and stamps it with
     * the attachment rule passed in. It clears the check, approval and return fields, so a request
     * returned earlier goes back into review with no leftover reviewer or return reason.
     * submitted_at comes from the database UTC clock, and the date filters in PAYMENT_FILTERS read
     * it.
     */
    @Update("""
            UPDATE fin_payment_request
            SET attachment_rule_parameter_id = #{attachmentRuleParameterId},
                attachment_rule_version_no = #{attachmentRuleVersionNo},
                attachment_rule_snapshot_json = CAST(#{attachmentRuleSnapshotJson} AS JSON),
                status = 'REVIEWING', submitted_by = #{actorId}, submitted_at = UTC_TIMESTAMP(3),
                checked_by = NULL, checked_at = NULL, approved_by = NULL, approved_at = NULL,
                returned_by = NULL, returned_at = NULL, return_reason = NULL,
                updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status IN ('DRAFT', 'RETURNED')
            """)
    int submitPayment(@Param("id") long id, @Param("version") long version,
                      @Param("attachmentRuleParameterId") Long attachmentRuleParameterId,
                      @Param("attachmentRuleVersionNo") Integer attachmentRuleVersionNo,
                      @Param("attachmentRuleSnapshotJson") String attachmentRuleSnapshotJson,
                      @Param("actorId") long actorId);

    /**
     * Records a review on one pending, active exception. Two rules sit in the WHERE clause: the
     * reviewer must not be the requester, and the new status must be APPROVED or REJECTED.
     * Breaking either rule, or passing a stale version, gives 0 rows rather than an error.
     */
    @Update("""
            UPDATE fin_payment_attachment_exception
            SET status = #{status}, reviewed_by = #{actorId}, reviewed_at = UTC_TIMESTAMP(3),
                review_opinion = #{opinion}, version = version + 1, updated_at = UTC_TIMESTAMP(3)
            WHERE id = #{id} AND version = #{version} AND active = TRUE AND status = 'PENDING'
              AND requested_by <> #{actorId} AND #{status} IN ('APPROVED', 'REJECTED')
            """)
    int reviewAttachmentException(@Param("id") long id, @Param("version") long version,
                                  @Param("status") String status, @Param("opinion") String opinion,
                                  @Param("actorId") long actorId);

    /**
     * Rejects, in one statement, every pending active exception of the payment raised by someone
     * other than the actor. The actor's own pending requests stay PENDING. The return value is how
     * many were rejected.
     */
    @Update("""
            UPDATE fin_payment_attachment_exception
            SET status = 'REJECTED', reviewed_by = #{actorId}, reviewed_at = UTC_TIMESTAMP(3),
                review_opinion = #{opinion}, version = version + 1, updated_at = UTC_TIMESTAMP(3)
            WHERE payment_id = #{paymentId} AND active = TRUE AND status = 'PENDING'
              AND requested_by <> #{actorId}
            """)
    int rejectPendingAttachmentExceptions(@Param("paymentId") long paymentId, @Param("opinion") String opinion,
                                          @Param("actorId") long actorId);

    /**
     * Deactivates every reviewed exception, approved or rejected, consumed or not, so only pending
     * ones stay active.
     */
    @Update("""
            UPDATE fin_payment_attachment_exception
            SET active = FALSE, updated_at = UTC_TIMESTAMP(3)
            WHERE payment_id = #{paymentId} AND active = TRUE AND status <> 'PENDING'
            """)
    int deactivateReviewedAttachmentExceptions(long paymentId);

    /**
     * Counts approved exceptions not yet consumed, using the same predicate as
     * consumeApprovedAttachmentExceptions. The two numbers match when nothing changes between the
     * calls.
     */
    @Select("""
            SELECT COUNT(*)
            FROM fin_payment_attachment_exception
            WHERE payment_id = #{paymentId} AND active = TRUE AND status = 'APPROVED'
              AND consumed_at IS NULL
            """)
    int countConsumableApprovedAttachmentExceptions(long paymentId);

    /**
     * Marks every approved, unconsumed, active exception of the payment as consumed by actorId.
     * Because of consumed_at IS NULL, a second call finds nothing and returns 0.
     */
    @Update("""
            UPDATE fin_payment_attachment_exception
            SET consumed_by = #{actorId}, consumed_at = UTC_TIMESTAMP(3),
                version = version + 1, updated_at = UTC_TIMESTAMP(3)
            WHERE payment_id = #{paymentId} AND active = TRUE AND status = 'APPROVED'
              AND consumed_at IS NULL
            """)
    int consumeApprovedAttachmentExceptions(@Param("paymentId") long paymentId, @Param("actorId") long actorId);

    /**
     * Computes the next version_no for one control code on a payment, the same way
     * nextAttachmentExceptionVersion does. Inactive rows count, and the first value is 1.
     */
    @Select("""
            SELECT COALESCE(MAX(version_no), 0) + 1
            FROM fin_payment_control_exception
            WHERE payment_id = #{paymentId} AND control_code = #{controlCode}
            """)
    int nextControlExceptionVersion(@Param("paymentId") long paymentId, @Param("controlCode") String controlCode);

    /**
     * Opens a PENDING control exception. It stores the finding fingerprint, summary and full JSON
     * snapshot together with the requested valid_until.
     */
    @Insert("""
            INSERT INTO fin_payment_control_exception (
              public_id, payment_id, control_code, finding_fingerprint, finding_summary,
              finding_snapshot_json, version_no, reason, valid_until, status, requested_by
            ) VALUES (
              #{publicId}, #{paymentId}, #{controlCode}, #{findingFingerprint}, #{findingSummary},
              CAST(#{findingSnapshotJson} AS JSON), #{versionNo}, #{reason}, #{validUntil},
              'PENDING', #{actorId}
            )
            """)
    int insertControlException(@Param("publicId") String publicId, @Param("paymentId") long paymentId,
                               @Param("controlCode") String controlCode,
                               @Param("findingFingerprint") String findingFingerprint,
                               @Param("findingSummary") String findingSummary,
                               @Param("findingSnapshotJson") String findingSnapshotJson,
                               @Param("versionNo") int versionNo, @Param("reason") String reason,
                               @Param("validUntil") LocalDate validUntil, @Param("actorId") long actorId);

    /**
     * Reviews a control exception with the same guards as reviewAttachmentException. 0 rows means
     * the version was stale, the row was no longer pending or active, the actor raised it, or the
     * status was not allowed.
     */
    @Update("""
            UPDATE fin_payment_control_exception
            SET status = #{status}, reviewed_by = #{actorId}, reviewed_at = UTC_TIMESTAMP(3),
                review_opinion = #{opinion}, version = version + 1, updated_at = UTC_TIMESTAMP(3)
            WHERE id = #{id} AND version = #{version} AND active = TRUE AND status = 'PENDING'
              AND requested_by <> #{actorId} AND #{status} IN ('APPROVED', 'REJECTED')
            """)
    int reviewControlException(@Param("id") long id, @Param("version") long version,
                               @Param("status") String status, @Param("opinion") String opinion,
                               @Param("actorId") long actorId);

    /**
     * Batch rejection of a payment's pending control exceptions. Requests raised by the actor are
     * skipped and stay PENDING.
     */
    @Update("""
            UPDATE fin_payment_control_exception
            SET status = 'REJECTED', reviewed_by = #{actorId}, reviewed_at = UTC_TIMESTAMP(3),
                review_opinion = #{opinion}, version = version + 1, updated_at = UTC_TIMESTAMP(3)
            WHERE payment_id = #{paymentId} AND active = TRUE AND status = 'PENDING'
              AND requested_by <> #{actorId}
            """)
    int rejectPendingControlExceptions(@Param("paymentId") long paymentId, @Param("opinion") String opinion,
                                       @Param("actorId") long actorId);

    /**
     * Deactivates reviewed control exceptions, so only the payment's pending ones stay active.
     */
    @Update("""
            UPDATE fin_payment_control_exception
            SET active = FALSE, updated_at = UTC_TIMESTAMP(3)
            WHERE payment_id = #{paymentId} AND active = TRUE AND status <> 'PENDING'
            """)
    int deactivateReviewedControlExceptions(long paymentId);

    /**
     * Consumes a single approved exception only if it is still active, unconsumed and valid on
     * asOfDate. An exception consumed or expired in the meantime gives 0 rows, so the count shows
     * whether this call consumed the row.
     */
    @Update("""
            UPDATE fin_payment_control_exception
            SET consumed_by = #{actorId}, consumed_at = UTC_TIMESTAMP(3),
                version = version + 1, updated_at = UTC_TIMESTAMP(3)
            WHERE id = #{id} AND active = TRUE AND status = 'APPROVED'
              AND consumed_at IS NULL AND valid_until >= #{asOfDate}
            """)
    int consumeControlException(@Param("id") long id, @Param("actorId") long actorId,
                                @Param("asOfDate") LocalDate asOfDate);

    /**
     * Appends one check row. checked_at comes from the table, and listChecks orders by it.
     */
    @Insert("""
            INSERT INTO fin_payment_check
              (public_id, payment_id, check_code, result, message, checked_by)
            VALUES (#{publicId}, #{paymentId}, #{code}, #{result}, #{message}, #{actorId})
            """)
    int insertCheck(@Param("publicId") String publicId, @Param("paymentId") long paymentId,
                    @Param("code") String code, @Param("result") String result,
                    @Param("message") String message, @Param("actorId") long actorId);

    /**
     * Moves a REVIEWING request to OFFLINE_PENDING and copies requested_amount into both
     * approved_amount and frozen_amount, so a 1,200 request ends with 1,200 approved and 1,200
     * frozen. The same actor is written as checker and approver. Only the request row changes; the
     * project ledger is moved by reserveFunds.
     */
    @Update("""
            UPDATE fin_payment_request
            SET status = 'OFFLINE_PENDING', approved_amount = requested_amount,
                frozen_amount = requested_amount, check_snapshot_json = CAST(#{snapshotJson} AS JSON),
                check_rule_version = #{ruleVersion}, checked_by = #{actorId},
                checked_at = UTC_TIMESTAMP(3), approved_by = #{actorId}, approved_at = UTC_TIMESTAMP(3),
                updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status = 'REVIEWING'
            """)
    int approvePayment(@Param("id") long id, @Param("version") long version,
                       @Param("snapshotJson") String snapshotJson, @Param("ruleVersion") String ruleVersion,
                       @Param("actorId") long actorId);

    /**
     * Adds amount to frozen_amount only if the available balance covers it and the version
     * matches. Available is confirmed_receipt - confirmed_deduction + approved_adjustment -
     * paid_amount - frozen_amount - approved_unpaid. Example: 1000 - 100 + 50 - 300 - 200 - 100 =
     * 350, so reserving 350 succeeds and 350.01 gives 0 rows. Both checks sit in one WHERE clause,
     * so 0 rows can mean a shortfall or a stale version.
     */
    @Update("""
            UPDATE project_fund_control
            SET frozen_amount = frozen_amount + #{amount}, version = version + 1
            WHERE id = #{id} AND version = #{version}
              AND confirmed_receipt - confirmed_deduction + approved_adjustment
                  - paid_amount - frozen_amount - approved_unpaid >= #{amount}
            """)
    int reserveFunds(@Param("id") long id, @Param("version") long version, @Param("amount") BigDecimal amount);

    /**
     * Moves a request from REVIEWING to RETURNED and records the returner and the reason.
     * updatePayment and submitPayment both accept RETURNED afterwards.
     */
    @Update("""
            UPDATE fin_payment_request
            SET status = 'RETURNED', returned_by = #{actorId}, returned_at = UTC_TIMESTAMP(3),
                return_reason = #{reason}, updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status = 'REVIEWING'
            """)
    int returnPayment(@Param("id") long id, @Param("version") long version, @Param("reason") String reason,
                      @Param("actorId") long actorId);

    /**
     * Voids a request only from DRAFT, RETURNED or REJECTED. Any other status, or a stale version,
     * gives 0 rows.
     */
    @Update("""
            UPDATE fin_payment_request SET status = 'VOID', updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status IN ('DRAFT', 'RETURNED', 'REJECTED')
            """)
    int voidPayment(@Param("id") long id, @Param("version") long version, @Param("actorId") long actorId);

    /**
     * Records a payment outcome as PENDING_VERIFY. recordedFromStatus is stored as given in
     * recorded_from_status. resultAt goes into paid_date and firstFileId into receipt_file_id.
     * Further files are added through insertResultFile.
     */
    @Insert("""
            INSERT INTO fin_payment_result (
              public_id, result_no, payment_id, recorded_from_status, result_type, paid_date, amount,
              receipt_file_id, failure_reason, remark, recorded_by, status
            ) VALUES (
              #{publicId}, #{resultNo}, #{paymentId}, #{recordedFromStatus}, #{resultType}, #{resultAt}, #{amount},
              #{firstFileId}, #{failureReason}, #{remark}, #{actorId}, 'PENDING_VERIFY'
            )
            """)
    int insertResult(@Param("publicId") String publicId, @Param("resultNo") String resultNo,
                     @Param("paymentId") long paymentId, @Param("recordedFromStatus") String recordedFromStatus,
                     @Param("resultType") String resultType,
                     @Param("resultAt") LocalDate resultAt, @Param("amount") BigDecimal amount,
                     @Param("firstFileId") Long firstFileId, @Param("failureReason") String failureReason,
                     @Param("remark") String remark, @Param("actorId") long actorId);

    /**
     * Returns Long, so an unknown public id gives null instead of failing.
     */
    @Select("SELECT id FROM fin_payment_result WHERE public_id = #{publicId}")
    Long resultId(String publicId);

    /**
     * Links one file to a result; it takes one call per file. listResultFileIds reads these rows
     * back in insertion order.
     */
    @Insert("""
            INSERT INTO fin_payment_result_file (public_id, payment_result_id, file_id, created_by)
            VALUES (#{publicId}, #{resultId}, #{fileId}, #{actorId})
            """)
    int insertResultFile(@Param("publicId") String publicId, @Param("resultId") long resultId,
                         @Param("fileId") long fileId, @Param("actorId") long actorId);

    /**
     * Moves a request to RESULT_RECORDED from OFFLINE_PENDING, PART_PAID or PAID under the version
     * guard. A request that is already part paid or fully paid can therefore take another result.
     */
    @Update("""
            UPDATE fin_payment_request
            SET status = 'RESULT_RECORDED', updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status IN ('OFFLINE_PENDING', 'PART_PAID', 'PAID')
            """)
    int markResultRecorded(@Param("id") long id, @Param("version") long version, @Param("actorId") long actorId);

    /**
     * Locks the newest PENDING_VERIFY result of a payment, the one with the highest id. Any older
     * pending results are neither returned nor locked. The result is null when none is pending.
     */
    @Select("""
            SELECT id, public_id, result_no, payment_id, recorded_from_status, result_type, paid_date, amount,
                   failure_reason, remark, recorded_by, recorded_at, verified_by, verified_at,
                   verification_opinion, returned_by, returned_at, return_opinion, status, version
            FROM fin_payment_result
            WHERE payment_id = #{paymentId} AND status = 'PENDING_VERIFY'
            ORDER BY id DESC LIMIT 1 FOR UPDATE
            """)
    ResultLock lockPendingResult(long paymentId);

    /**
     * Marks a pending result VERIFIED only when the verifier is not the recorder and the version
     * matches. contractCommittedAmount counts only results in this state.
     */
    @Update("""
            UPDATE fin_payment_result
            SET status = 'VERIFIED', verified_by = #{actorId}, verified_at = UTC_TIMESTAMP(3),
                verification_opinion = #{opinion}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status = 'PENDING_VERIFY'
              AND recorded_by <> #{actorId}
            """)
    int verifyResult(@Param("id") long id, @Param("version") long version,
                     @Param("opinion") String opinion, @Param("actorId") long actorId);

    /**
     * Sends a pending result back with an opinion, under the same guards as verifyResult. This
     * statement changes only the result row; the request keeps its status.
     */
    @Update("""
            UPDATE fin_payment_result
            SET status = 'RETURNED', returned_by = #{actorId}, returned_at = UTC_TIMESTAMP(3),
                return_opinion = #{opinion}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status = 'PENDING_VERIFY'
              AND recorded_by <> #{actorId}
            """)
    int returnResult(@Param("id") long id, @Param("version") long version,
                     @Param("opinion") String opinion, @Param("actorId") long actorId);

    /**
     * Puts a RESULT_RECORDED request back into OFFLINE_PENDING, PART_PAID or PAID. Any other
     * target status, a stale version or a different current status gives 0 rows.
     */
    @Update("""
            UPDATE fin_payment_request
            SET status = #{status}, updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status = 'RESULT_RECORDED'
              AND #{status} IN ('OFFLINE_PENDING', 'PART_PAID', 'PAID')
            """)
    int restorePaymentAfterResultReturn(@Param("id") long id, @Param("version") long version,
                                        @Param("status") String status, @Param("actorId") long actorId);

    /**
     * Settles a RESULT_RECORDED request with the caller's final status and amounts. The WHERE
     * clause keeps both amounts non-negative and their sum within approved_amount, or
     * requested_amount when approved_amount is NULL. With 1,000 approved, paid 600 and frozen 400
     * passes, while frozen 401 gives 0 rows. The status value itself is not limited here.
     */
    @Update("""
            UPDATE fin_payment_request
            SET status = #{status}, paid_amount = #{paidAmount}, frozen_amount = #{frozenAmount},
                updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status = 'RESULT_RECORDED'
              AND #{paidAmount} >= 0 AND #{frozenAmount} >= 0
              AND #{paidAmount} + #{frozenAmount} <= COALESCE(approved_amount, requested_amount)
            """)
    int completePayment(@Param("id") long id, @Param("version") long version, @Param("status") String status,
                        @Param("paidAmount") BigDecimal paidAmount, @Param("frozenAmount") BigDecimal frozenAmount,
                        @Param("actorId") long actorId);

    /**
     * Moves amount from frozen to paid on the project ledger in one update, so their sum does not
     * change. It gives 0 rows when less than amount is frozen or the version is stale.
     */
    @Update("""
            UPDATE project_fund_control
            SET frozen_amount = frozen_amount - #{amount}, paid_amount = paid_amount + #{amount},
                version = version + 1
            WHERE id = #{id} AND version = #{version} AND frozen_amount >= #{amount}
            """)
    int settleFundsPaid(@Param("id") long id, @Param("version") long version, @Param("amount") BigDecimal amount);

    /**
     * Takes amount off frozen_amount without adding it to paid_amount, which raises the available
     * balance in reserveFunds by the same amount. It is refused when frozen_amount is below
     * amount.
     */
    @Update("""
            UPDATE project_fund_control
            SET frozen_amount = frozen_amount - #{amount}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND frozen_amount >= #{amount}
            """)
    int releaseFrozenFunds(@Param("id") long id, @Param("version") long version, @Param("amount") BigDecimal amount);

    /**
     * Lowers paid_amount by amount. The guard stops it from going below zero, and the available
     * balance in reserveFunds rises by the same amount.
     */
    @Update("""
            UPDATE project_fund_control
            SET paid_amount = paid_amount - #{amount}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND paid_amount >= #{amount}
            """)
    int reversePaidFunds(@Param("id") long id, @Param("version") long version, @Param("amount") BigDecimal amount);

    /**
     * Does the work of reversePaidFunds and releaseFrozenFunds under one version bump, so both
     * columns change or neither does. Passing 0 for one amount leaves only the other change.
     */
    @Update("""
            UPDATE project_fund_control
            SET paid_amount = paid_amount - #{paidAmount},
                frozen_amount = frozen_amount - #{frozenAmount}, version = version + 1
            WHERE id = #{id} AND version = #{version}
              AND paid_amount >= #{paidAmount} AND frozen_amount >= #{frozenAmount}
            """)
    int reversePaidAndReleaseFrozenFunds(@Param("id") long id, @Param("version") long version,
                                         @Param("paidAmount") BigDecimal paidAmount,
                                         @Param("frozenAmount") BigDecimal frozenAmount);

    /**
     * Adds a paid amount to a payable and sets its status in one statement. MySQL evaluates
     * single-table UPDATE assignments left to right, so the CASE for status sees the old
     * paid_amount; placed after the paid_amount assignment, it would add amount twice. Example:
     * amount 1000 and paid 700. Adding 300 makes 1000 and PAID, adding 200 makes 900 and
     * PART_PAID, and adding 301 fails the balance guard and gives 0 rows. There is no version
     * guard here.
     */
    @Update("""
            UPDATE fin_payable
            SET status = CASE WHEN paid_amount + #{amount} = amount THEN 'PAID' ELSE 'PART_PAID' END,
                paid_amount = paid_amount + #{amount},
                updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND amount - paid_amount >= #{amount}
              AND status IN ('CONFIRMED', 'PART_PAID')
            """)
    int addPayablePaid(@Param("id") long id, @Param("amount") BigDecimal amount,
                       @Param("actorId") long actorId);

    /**
     * Mirrors addPayablePaid and uses the same left-to-right order. With paid 300, taking 300
     * gives 0 and CONFIRMED, and taking 100 gives 200 and PART_PAID. Taking more than paid_amount
     * gives 0 rows.
     */
    @Update("""
            UPDATE fin_payable
            SET status = CASE WHEN paid_amount - #{amount} = 0 THEN 'CONFIRMED' ELSE 'PART_PAID' END,
                paid_amount = paid_amount - #{amount},
                updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND paid_amount >= #{amount} AND status IN ('PART_PAID', 'PAID')
            """)
    int reversePayablePaid(@Param("id") long id, @Param("amount") BigDecimal amount,
                           @Param("actorId") long actorId);

    /**
     * Stores a refund against a result with sequence_no fixed at 1 and status already VERIFIED, so
     * each call writes a row numbered 1.
     */
    @Insert("""
            INSERT INTO fin_payment_refund
              (public_id, payment_result_id, sequence_no, amount, reason, status, created_by)
            VALUES (#{publicId}, #{resultId}, 1, #{amount}, #{reason}, 'VERIFIED', #{actorId})
            """)
    int insertRefund(@Param("publicId") String publicId, @Param("resultId") long resultId,
                     @Param("amount") BigDecimal amount, @Param("reason") String reason,
                     @Param("actorId") long actorId);

    /**
     * Queues a PENDING accounting event of type PAYMENT. period is derived in SQL from
     * businessDate with DATE_FORMAT '%Y-%m', so any day in the seventh month gives the four-digit
     * year followed by -07. supplierId is stored as counterparty_id.
     */
    @Insert("""
            INSERT INTO acc_event (
              public_id, business_no, event_type, source_type, source_public_id, source_version, event_sequence,
              company_id, project_id, counterparty_id, business_date, period,
              amount, currency, status, created_by
            ) VALUES (
              #{publicId}, #{businessNo}, 'PAYMENT', 'PAYMENT', #{sourcePublicId}, #{sourceVersion}, #{eventSequence},
              #{companyId}, #{projectId}, #{supplierId}, #{businessDate},
              DATE_FORMAT(#{businessDate}, '%Y-%m'), #{amount}, #{currency}, 'PENDING', #{actorId}
            )
            """)
    int insertAccountingEvent(@Param("publicId") String publicId, @Param("businessNo") String businessNo,
                              @Param("sourcePublicId") String sourcePublicId,
                              @Param("sourceVersion") String sourceVersion,
                              @Param("eventSequence") int eventSequence,
                              @Param("companyId") long companyId,
                              @Param("projectId") long projectId, @Param("supplierId") long supplierId,
                              @Param("businessDate") LocalDate businessDate, @Param("amount") BigDecimal amount,
                              @Param("currency") String currency, @Param("actorId") long actorId);

    /**
     * Runs the same insert as insertAccountingEvent, with event type and source type
     * PAYMENT_REFUND and period derived the same way.
     */
    @Insert("""
            INSERT INTO acc_event (
              public_id, business_no, event_type, source_type, source_public_id, source_version, event_sequence,
              company_id, project_id, counterparty_id, business_date, period,
              amount, currency, status, created_by
            ) VALUES (
              #{publicId}, #{businessNo}, 'PAYMENT_REFUND', 'PAYMENT_REFUND', #{sourcePublicId}, #{sourceVersion}, #{eventSequence},
              #{companyId}, #{projectId}, #{supplierId}, #{businessDate},
              DATE_FORMAT(#{businessDate}, '%Y-%m'), #{amount}, #{currency}, 'PENDING', #{actorId}
            )
            """)
    int insertRefundAccountingEvent(@Param("publicId") String publicId, @Param("businessNo") String businessNo,
                                    @Param("sourcePublicId") String sourcePublicId,
                                    @Param("sourceVersion") String sourceVersion,
                                    @Param("eventSequence") int eventSequence,
                                    @Param("companyId") long companyId,
                                    @Param("projectId") long projectId,
                                    @Param("supplierId") long supplierId,
                                    @Param("businessDate") LocalDate businessDate,
                                    @Param("amount") BigDecimal amount,
                                    @Param("currency") String currency,
                                    @Param("actorId") long actorId);

    /**
     * Returns 0 rather than NULL when no request points at the original, because COALESCE wraps a
     * MAX over no rows.
     */
    @Select("""
            SELECT COALESCE(MAX(repayment_sequence), 0)
            FROM fin_payment_request WHERE original_payment_id = #{originalPaymentId}
            """)
    int maxRepaymentSequence(long originalPaymentId);

    /**
     * Counts follow-up requests of an original that are in one of the listed statuses. REJECTED,
     * FAILED, REFUNDED, VOID and any other unlisted status are not counted.
     */
    @Select("""
            SELECT COUNT(*)
            FROM fin_payment_request
            WHERE original_payment_id = #{originalPaymentId}
              AND status IN ('DRAFT', 'REVIEWING', 'RETURNED', 'APPROVED',
                             'OFFLINE_PENDING', 'RESULT_RECORDED', 'RESULT_VERIFIED',
                             'PART_PAID', 'PAID')
            """)
    int countActiveRepayments(@Param("originalPaymentId") long originalPaymentId);

    /**
     * Lists all checks of a payment, newest first. id breaks ties between checks with the same
     * checked_at.
     */
    @Select("""
            SELECT public_id, check_code, result, message, checked_at
            FROM fin_payment_check WHERE payment_id = #{paymentId}
            ORDER BY checked_at DESC, id DESC
            """)
    List<CheckRow> listChecks(long paymentId);

    /**
     * Returns the result history of a payment, newest first, with user names. The recorder join is
     * inner, so a result whose recorder has no user row is left out. Verifier and returner are
     * outer joins and stay null until those steps.
     */
    @Select("""
            SELECT result.id, result.public_id, result.result_no, result.payment_id,
                   result.recorded_from_status, result.result_type, result.paid_date, result.amount,
                   result.failure_reason, result.remark,
                   result.recorded_by, recorder.display_name AS recorded_by_name, result.recorded_at,
                   result.verified_by, verifier.display_name AS verified_by_name, result.verified_at,
                   result.verification_opinion,
                   result.returned_by, returner.display_name AS returned_by_name, result.returned_at,
                   result.return_opinion, result.status, result.version
            FROM fin_payment_result result
            JOIN iam_user recorder ON recorder.id = result.recorded_by
            LEFT JOIN iam_user verifier ON verifier.id = result.verified_by
            LEFT JOIN iam_user returner ON returner.id = result.returned_by
            WHERE result.payment_id = #{paymentId}
            ORDER BY result.id DESC
            """)
    List<ResultRow> listResults(long paymentId);

    /**
     * Returns the public ids of a result's files in the order they were linked. receipt_file_id on
     * the result row is not read here.
     */
    @Select("""
            SELECT file.public_id FROM fin_payment_result_file result_file
            JOIN file_object file ON file.id = result_file.file_id
            WHERE result_file.payment_result_id = #{resultId}
            ORDER BY result_file.id
            """)
    List<String> listResultFileIds(long resultId);

    /**
     * Lists active attachments oldest first, with id breaking ties. Each comes with the file's
     * current scan_status.
     */
    @Select("""
            SELECT attachment.public_id, file.public_id AS file_public_id, file.original_name,
                   attachment.document_type, file.scan_status, attachment.created_at
            FROM fin_payment_attachment attachment
            JOIN file_object file ON file.id = attachment.file_id
            WHERE attachment.payment_id = #{paymentId} AND attachment.active = TRUE
            ORDER BY attachment.created_at, attachment.id
            """)
    List<AttachmentRow> listAttachments(long paymentId);

    /**
     * Offers companies for selection: ACTIVE companies with at least one ACTIVE project that pass
     * the view-permission predicate, written out here rather than taken from PAYMENT_SCOPE. The
     * check runs once per project row, so a PROJECT grant on one project makes its company appear.
     * DISTINCT removes the repeats from several projects.
     */
    @Select("""
            <script>
            SELECT DISTINCT company.public_id, company.business_no AS code, company.name
            FROM md_company company
            JOIN md_project project ON project.company_id = company.id AND project.status = 'ACTIVE'
            WHERE company.status = 'ACTIVE' AND EXISTS (
              SELECT 1 FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                AND permission.code = 'payment:request:view' AND scope.status = 'ACTIVE'
                AND scope.valid_from &lt;= UTC_TIMESTAMP(3)
                AND (scope.valid_to IS NULL OR scope.valid_to &gt;= UTC_TIMESTAMP(3))
                AND (scope.scope_type = 'GLOBAL'
                  OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                  OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id))
            ) ORDER BY company.business_no
            </script>
            """)
    List<ReferenceRow> listCompanies(@Param("userId") long userId, @Param("roleCode") String roleCode);

    /**
     * Lists ACTIVE projects visible under PAYMENT_SCOPE, ordered by code. The scope text ends with
     * its closing parenthesis and a newline, so ORDER BY can follow it directly.
     */
    @Select("<script>\n" + """
            SELECT project.public_id, project.business_no AS code, project.name
            FROM md_project project JOIN md_company company ON company.id = project.company_id
            WHERE project.status = 'ACTIVE' AND
            """ + PAYMENT_SCOPE + "ORDER BY project.business_no\n</script>\n")
    List<ReferenceRow> listProjects(@Param("userId") long userId, @Param("roleCode") String roleCode);

    /**
     * Lists ACTIVE suppliers that hold at least one ACTIVE contract whose company and project are
     * ACTIVE and in scope. A supplier with several such contracts appears once because of
     * DISTINCT.
     */
    @Select("<script>\n" + """
            SELECT DISTINCT supplier.public_id, supplier.business_no AS code, supplier.name
            FROM md_counterparty supplier
            JOIN md_contract contract ON contract.counterparty_id = supplier.id
              AND contract.status = 'ACTIVE'
            JOIN md_company company ON company.id = contract.company_id
              AND company.status = 'ACTIVE'
            JOIN md_project project ON project.id = contract.project_id
              AND project.status = 'ACTIVE'
            WHERE supplier.status = 'ACTIVE' AND
            """ + PAYMENT_SCOPE + "ORDER BY supplier.business_no\n</script>\n")
    List<ReferenceRow> listSuppliers(@Param("userId") long userId, @Param("roleCode") String roleCode);

    /**
     * Lists ACTIVE, in-scope contracts whose company, project and supplier are all ACTIVE, each
     * with the public ids of those three parents.
     */
    @Select("<script>\n" + """
            SELECT contract.public_id, contract.business_no AS code, contract.name,
                   company.public_id AS company_public_id,
                   project.public_id AS project_public_id,
                   supplier.public_id AS supplier_public_id
            FROM md_contract contract
            JOIN md_company company ON company.id = contract.company_id
              AND company.status = 'ACTIVE'
            JOIN md_project project ON project.id = contract.project_id
              AND project.status = 'ACTIVE'
            JOIN md_counterparty supplier ON supplier.id = contract.counterparty_id
              AND supplier.status = 'ACTIVE'
            WHERE contract.status = 'ACTIVE' AND
            """ + PAYMENT_SCOPE + "ORDER BY contract.business_no\n</script>\n")
    List<ContractOptionRow> listContracts(@Param("userId") long userId, @Param("roleCode") String roleCode);

    /**
     * Lists payables that can still take a payment: CONFIRMED or PART_PAID with amount above
     * paid_amount. For example, 1000 with 400 paid shows 600 remaining, and 1000 with 1000 paid is
     * left out. Company and project must be ACTIVE and in scope, while contract and supplier
     * status are not checked. The newest business date comes first.
     */
    @Select("<script>\n" + """
            SELECT payable.public_id, payable.business_no, project.public_id AS project_public_id,
                   contract.public_id AS contract_public_id, supplier.public_id AS supplier_public_id,
                   category.code AS cost_category_code, category.name AS cost_category_name,
                   payable.amount, payable.paid_amount, payable.amount - payable.paid_amount AS remaining_amount
            FROM fin_payable payable
            JOIN md_company company ON company.id = payable.company_id
              AND company.status = 'ACTIVE'
            JOIN md_project project ON project.id = payable.project_id
              AND project.status = 'ACTIVE'
            JOIN md_contract contract ON contract.id = payable.contract_id
            JOIN md_counterparty supplier ON supplier.id = payable.counterparty_id
            LEFT JOIN md_cost_category category ON category.id = payable.cost_category_id
            WHERE payable.status IN ('CONFIRMED', 'PART_PAID')
              AND payable.amount > payable.paid_amount
              AND
            """ + PAYMENT_SCOPE + "ORDER BY payable.business_date DESC, payable.business_no\n</script>\n")
    List<PayableOptionRow> listPayables(@Param("userId") long userId, @Param("roleCode") String roleCode);

    /**
     * Lists account versions valid now whose supplier has at least one ACTIVE contract in an
     * ACTIVE, in-scope company and project. PAYMENT_SCOPE is pasted inside the EXISTS, where
     * company and project are the subquery's aliases. Each supplier's versions come newest first.
     */
    @Select("<script>\n" + """
            SELECT account.public_id, supplier.public_id AS supplier_public_id,
                   account.account_name, account.bank_name, account.masked_account_no, account.version_no
            FROM md_bank_account_version account
            JOIN md_counterparty supplier ON supplier.id = account.counterparty_id
            WHERE account.status = 'ACTIVE' AND account.valid_from &lt;= UTC_TIMESTAMP(3)
              AND (account.valid_to IS NULL OR account.valid_to &gt;= UTC_TIMESTAMP(3))
              AND EXISTS (
                SELECT 1
                FROM md_contract contract
                JOIN md_company company ON company.id = contract.company_id
                  AND company.status = 'ACTIVE'
                JOIN md_project project ON project.id = contract.project_id
                  AND project.status = 'ACTIVE'
                WHERE contract.counterparty_id = account.counterparty_id
                  AND contract.status = 'ACTIVE'
                  AND
            """ + PAYMENT_SCOPE + """
              )
            ORDER BY supplier.business_no, account.version_no DESC
            </script>
            """)
    List<BankAccountOptionRow> listBankAccounts(@Param("userId") long userId, @Param("roleCode") String roleCode);

    /**
     * Holds the code and name of a selection entry; code is filled from business_no.
     */
    record ReferenceRow(String publicId, String code, String name) {}

    /**
     * Receives listContracts rows, with the parent public ids in the same order as that select
     * list.
     */
    record ContractOptionRow(String publicId, String code, String name, String companyPublicId,
                             String projectPublicId, String supplierPublicId) {}

    /**
     * Shared by findCompany and findSupplier: the internal id for later writes, plus display
     * fields.
     */
    record EntityRef(long id, String publicId, String code, String name) {}

    record ProjectRef(long id, String publicId, String code, String name, long companyId, String currency,
                      String status) {}

    /**
     * Keeps the three contract amounts as separate raw components; no combined figure is derived.
     */
    record ContractRef(long id, String publicId, String code, String name, long companyId, long projectId,
                       long counterpartyId, BigDecimal originalAmount, BigDecimal approvedChangeAmount,
                       BigDecimal settlementAmount, String currency, String status) {}

    /**
     * costCategoryId is a Long because the category column may be NULL; the category code and name
     * come from a left join and may be null too.
     */
    record PayableRef(long id, String publicId, String businessNo, long companyId, long projectId,
                      long contractId, long supplierId, Long costCategoryId, String costCategoryCode,
                      String costCategoryName, BigDecimal amount, BigDecimal paidAmount, String status) {}

    /**
     * validTo is null for a version with no end date. findBankAccountById can return versions
     * whose window has closed.
     */
    record BankAccountRef(long id, String publicId, long supplierId, String accountName, String bankName,
                          String maskedAccountNo, int versionNo, String status,
                          LocalDateTime validFrom, LocalDateTime validTo) {}

    /**
     * projectId and currentVersionId are wrappers because a document may have neither.
     * currentVersionApproved comes from the EXISTS flag.
     */
    record SourceRef(long id, String publicId, long companyId, Long projectId, String formType, String status,
                     Long currentVersionId, boolean currentVersionApproved) {}

    record AttachmentRuleParameterRow(long id, String publicId, int versionNo, String valueJson) {}

    /**
     * Every component is nullable because a payment may carry no attachment rule.
     */
    record AttachmentRuleSnapshotRow(Long parameterId, String parameterPublicId, Integer versionNo,
                                     String snapshotJson) {}

    record FileRef(long id, String publicId, String originalName, String scanStatus) {}

    /**
     * The three booleans come from the flags that findFileForPayment computes in SQL.
     */
    record PaymentFileRef(long id, String publicId, String originalName, String scanStatus, boolean uploadedByActor,
                          boolean attachedToPayment, boolean linkedToTarget) {}

    /**
     * Components follow lockFundControl's select order. version is the project_fund_control
     * version compared by the ledger updates.
     */
    record FundControlRow(long id, long projectId, String currency, BigDecimal confirmedReceipt,
                          BigDecimal confirmedDeduction, BigDecimal approvedAdjustment,
                          BigDecimal frozenAmount, BigDecimal approvedUnpaid, BigDecimal paidAmount, long version) {}

    /**
     * Components follow lockPayment's select list position by position. approvedAmount is null
     * until approvePayment sets it.
     */
    record PaymentLock(long id, String publicId, long companyId, long projectId, long contractId,
                       Long payableId,
                       long supplierId, long bankAccountVersionId, Long sourceDocumentId, Long sourceVersionId,
                       Long attachmentRuleParameterId, Integer attachmentRuleVersionNo,
                       String attachmentRuleSnapshotJson,
                       Long originalPaymentId,
                       int repaymentSequence, BigDecimal requestedAmount, BigDecimal approvedAmount,
                       BigDecimal frozenAmount, BigDecimal paidAmount, String currency, LocalDate requestedDate,
                       String purpose, String status, Long submittedBy, Long approvedBy, long version,
                       long createdBy) {}

    record PaymentProjectionRow(long id, String publicId, String businessNo, Long sourceDocumentId,
                                Long sourceVersionId, String status) {}

    /**
     * Components follow the PAYMENT_SELECT column order. Fields from left joins, such as
     * payablePublicId, sourceDocumentPublicId and the user names, may be null.
     */
    record PaymentRow(long id, String publicId, String businessNo, String companyPublicId, String companyCode,
                      String companyName, long projectId, String projectPublicId, String projectCode,
                      String projectName, String contractPublicId, String contractCode, String contractName,
                      String payablePublicId, String payableCode, String supplierPublicId, String supplierCode,
                      String supplierName, String accountPublicId, String accountName, String bankName,
                      String maskedAccountNo, int accountVersionNo, String sourceDocumentPublicId,
                      String originalPaymentPublicId, int repaymentSequence, BigDecimal requestedAmount,
                      BigDecimal approvedAmount, BigDecimal frozenAmount, BigDecimal paidAmount, String currency,
                      LocalDate requestedDate, String purpose, String status, long version, long createdBy,
                      Long submittedBy, String submittedByName, String approvedByName,
                      Long latestResultRecordedBy, String resultRecordedByName, String resultVerifiedByName,
                      LocalDateTime createdAt, LocalDateTime updatedAt) {}

    record CheckRow(String publicId, String checkCode, String result, String message, LocalDateTime checkedAt) {}

    record ResultRow(long id, String publicId, String resultNo, long paymentId, String recordedFromStatus,
                     String resultType,
                     LocalDate paidDate, BigDecimal amount, String failureReason, String remark,
                     Long recordedBy, String recordedByName,
                     LocalDateTime recordedAt, Long verifiedBy, String verifiedByName, LocalDateTime verifiedAt,
                     String verificationOpinion, Long returnedBy, String returnedByName,
                     LocalDateTime returnedAt, String returnOpinion, String status, long version) {}

    /**
     * Filled by lockPendingResult; version is what verifyResult and returnResult compare.
     */
    record ResultLock(long id, String publicId, String resultNo, long paymentId, String recordedFromStatus,
                      String resultType,
                      LocalDate paidDate, BigDecimal amount, String failureReason, String remark,
                      long recordedBy, LocalDateTime recordedAt, Long verifiedBy, LocalDateTime verifiedAt,
                      String verificationOpinion, Long returnedBy, LocalDateTime returnedAt,
                      String returnOpinion, String status, long version) {}

    record AttachmentRow(String publicId, String filePublicId, String originalName, String documentType,
                         String scanStatus, LocalDateTime createdAt) {}

    record AttachmentExceptionRow(String publicId, String documentType, String documentName, long version,
                                  String reason,
                                  String status, long requestedBy, String requestedByName,
                                  LocalDateTime requestedAt, String reviewedByName,
                                  LocalDateTime reviewedAt, String reviewOpinion,
                                  LocalDateTime consumedAt) {}

    /**
     * version is the optimistic counter that reviewAttachmentException checks.
     */
    record AttachmentExceptionLock(long id, String publicId, long paymentId, String documentType,
                                   String documentName, long version, String reason, String status,
                                   long requestedBy, LocalDateTime consumedAt) {}

    record DuplicateCandidateRow(long id, String publicId, BigDecimal requestedAmount,
                                 LocalDate requestedDate, String purpose, String status) {}

    record BlockingRiskRow(long id, String publicId, String riskType, String reason,
                           LocalDateTime effectiveFrom, LocalDateTime effectiveUntil) {}

    record ControlExceptionRow(String publicId, String controlCode, String findingSummary, long version,
                               String reason,
                               LocalDate validUntil, String status, long requestedBy, String requestedByName,
                               LocalDateTime requestedAt, String reviewedByName,
                               LocalDateTime reviewedAt, String reviewOpinion,
                               LocalDateTime consumedAt) {}

    /**
     * findingFingerprint and reviewedBy are the fields this lock returns beyond what the
     * control-exception listing gives.
     */
    record ControlExceptionLock(long id, String publicId, long paymentId, String controlCode,
                                String findingFingerprint, String findingSummary, long version,
                                String reason, LocalDate validUntil, String status, long requestedBy,
                                Long reviewedBy, LocalDateTime consumedAt) {}

    /**
     * Holds the locked rows from lockApprovedControlExceptions; consumeControlException takes each
     * id.
     */
    record ApprovedControlExceptionRow(long id, String publicId, String controlCode,
                                       String findingFingerprint, LocalDate validUntil, long reviewedBy) {}

    /**
     * remainingAmount is computed in SQL as amount minus paidAmount and is always above zero for
     * rows that listPayables returns.
     */
    record PayableOptionRow(String publicId, String businessNo, String projectPublicId,
                            String contractPublicId, String supplierPublicId, String costCategoryCode,
                            String costCategoryName, BigDecimal amount,
                            BigDecimal paidAmount, BigDecimal remainingAmount) {}

    /**
     * Receives listBankAccounts rows; versionNo tells the versions of one supplier's account
     * apart.
     */
    record BankAccountOptionRow(String publicId, String supplierPublicId, String accountName,
                                String bankName, String maskedAccountNo, int versionNo) {}
}
