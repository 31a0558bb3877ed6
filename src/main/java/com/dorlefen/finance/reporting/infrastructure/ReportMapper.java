package com.dorlefen.finance.reporting.infrastructure;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface ReportMapper {

    /*
     * SQL text constants used to build the reporting queries: the scope-checked
     * report selects and the shared outer and related-date filter fragments.
     */
    String REPORT_SELECT = """
        <choose>
          <when test="reportCode == 'project-ledger'">
            SELECT project.public_id AS row_id, project.business_no, project.name AS project_name,
                   company.public_id AS company_public_id, company.name AS company_name,
                   customer.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                   project.stage, project.finance_status, project.archive_status,
                   CASE WHEN EXISTS (SELECT 1 FROM md_contract contract
                                     WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'
                                       AND contract.currency &lt;&gt; project.currency)
                             OR EXISTS (SELECT 1 FROM fin_receipt receipt
                                        WHERE receipt.project_id = project.id
                                          AND receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')
                                          AND receipt.currency &lt;&gt; project.currency)
                             OR EXISTS (SELECT 1 FROM fin_payment_request payment
                                        WHERE payment.project_id = project.id AND payment.status &lt;&gt; 'VOID'
                                          AND payment.currency &lt;&gt; project.currency)
                        THEN 'MIXED' ELSE project.currency END AS currency, project.status,
                   COALESCE((SELECT SUM(contract.original_amount + contract.approved_change_amount)
                             FROM md_contract contract
                             WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'), 0) AS contract_amount,
                   COALESCE((SELECT SUM(receipt.amount) FROM fin_receipt receipt
                             WHERE receipt.project_id = project.id
                               AND receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0) AS receipt_amount,
                   COALESCE((SELECT SUM(payable.amount) FROM fin_payable payable
                             WHERE payable.project_id = project.id
                               AND payable.status IN ('CONFIRMED','PART_PAID','PAID')), 0) AS cost_amount,
                   COALESCE((SELECT SUM(CASE WHEN result.result_type = 'REFUND' THEN -result.amount
                                             WHEN result.result_type = 'SUCCESS' THEN result.amount ELSE 0 END)
                             FROM fin_payment_result result
                             JOIN fin_payment_request payment ON payment.id = result.payment_id
                             WHERE payment.project_id = project.id AND result.status = 'VERIFIED'), 0) AS payment_amount,
                   COALESCE((SELECT COUNT(*) FROM acc_voucher voucher
                             WHERE voucher.project_id = project.id AND voucher.status = 'COMPLETED'), 0) AS completed_voucher_count,
                   COALESCE((SELECT COUNT(*) FROM acc_event event
                             WHERE event.project_id = project.id AND event.status IN ('PENDING','DRAFTED')), 0) AS pending_accounting_count,
                   COALESCE((SELECT COUNT(*) FROM file_link link
                             WHERE link.project_public_id = project.public_id
                               AND link.archive_status IN ('ACTIVE','ARCHIVED','FROZEN')), 0) AS file_count,
                   COALESCE((SELECT package.completeness FROM arc_package package
                             WHERE package.project_id = project.id
                             ORDER BY package.package_version DESC LIMIT 1), 0) AS completeness,
                   COALESCE((SELECT package.status FROM arc_package package
                             WHERE package.project_id = project.id
                             ORDER BY package.package_version DESC LIMIT 1), 'NOT_CREATED') AS latest_package_status,
                   DATE(GREATEST(project.updated_at,
                       COALESCE((SELECT MAX(contract.updated_at) FROM md_contract contract
                                 WHERE contract.project_id = project.id), project.updated_at),
                       COALESCE((SELECT MAX(receipt.updated_at) FROM fin_receipt receipt
                                 WHERE receipt.project_id = project.id), project.updated_at),
                       COALESCE((SELECT MAX(payment.updated_at) FROM fin_payment_request payment
                                 WHERE payment.project_id = project.id), project.updated_at),
                       COALESCE((SELECT MAX(package.updated_at) FROM arc_package package
                                 WHERE package.project_id = project.id), project.updated_at))) AS business_date,
                   project.updated_at AS updated_at,
                   COALESCE((SELECT SUM(contract.original_amount + contract.approved_change_amount)
                             FROM md_contract contract
                             WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'), 0) AS metric_amount
            FROM md_project project
            JOIN md_company company ON company.id = project.company_id
            LEFT JOIN md_counterparty customer ON customer.id = project.customer_id
            WHERE EXISTS (
              SELECT 1 FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                AND scope.valid_from &lt;= #{scopeAsOf}
                AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                AND (scope.scope_type = 'GLOBAL'
                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                         AND (scope.company_public_id IS NULL
                              OR scope.company_public_id = company.public_id)))
            )
          </when>
          <when test="reportCode == 'contract-execution'">
            SELECT contract.public_id AS row_id, contract.business_no, project.name AS project_name,
                   company.public_id AS company_public_id, company.name AS company_name,
                   counterparty.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                   contract.name, contract.original_amount, contract.approved_change_amount,
                   contract.settlement_amount, contract.currency, contract.status,
                   COALESCE((SELECT SUM(CASE WHEN invoice.invoice_type = 'RED_LETTER'
                                            THEN -invoice.amount ELSE invoice.amount END)
                             FROM fin_invoice invoice
                             WHERE invoice.contract_id = contract.id
                               AND invoice.status IN ('ISSUED','RED_LETTERED')), 0) AS invoiced_amount,
                   COALESCE((SELECT SUM(payable.amount) FROM fin_payable payable
                             WHERE payable.contract_id = contract.id
                               AND payable.status = 'PENDING'), 0) AS pending_payable_amount,
                   COALESCE((SELECT SUM(payable.amount) FROM fin_payable payable
                             WHERE payable.contract_id = contract.id
                               AND payable.status IN ('CONFIRMED','PART_PAID','PAID')), 0) AS payable_amount,
                   COALESCE((SELECT SUM(payable.paid_amount) FROM fin_payable payable
                             WHERE payable.contract_id = contract.id AND payable.status &lt;&gt; 'VOID'), 0) AS paid_amount,
                   GREATEST(COALESCE(contract.settlement_amount,
                                     contract.original_amount + contract.approved_change_amount)
                            - COALESCE((SELECT SUM(payable.paid_amount) FROM fin_payable payable
                                        WHERE payable.contract_id = contract.id AND payable.status &lt;&gt; 'VOID'), 0), 0)
                       AS available_amount,
                   DATE(GREATEST(contract.updated_at,
                       COALESCE((SELECT MAX(invoice.updated_at) FROM fin_invoice invoice
                                 WHERE invoice.contract_id = contract.id), contract.updated_at),
                       COALESCE((SELECT MAX(payable.updated_at) FROM fin_payable payable
                                 WHERE payable.contract_id = contract.id), contract.updated_at),
                       COALESCE((SELECT MAX(payment.updated_at) FROM fin_payment_request payment
                                 WHERE payment.contract_id = contract.id), contract.updated_at))) AS business_date,
                   contract.updated_at AS updated_at,
                   COALESCE(contract.settlement_amount,
                            contract.original_amount + contract.approved_change_amount) AS metric_amount
            FROM md_contract contract
            JOIN md_company company ON company.id = contract.company_id
            JOIN md_project project ON project.id = contract.project_id
            JOIN md_counterparty counterparty ON counterparty.id = contract.counterparty_id
            WHERE EXISTS (
              SELECT 1 FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                AND scope.valid_from &lt;= #{scopeAsOf}
                AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                AND (scope.scope_type = 'GLOBAL'
                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                         AND (scope.company_public_id IS NULL
                              OR scope.company_public_id = company.public_id)))
            )
          </when>
          <when test="reportCode == 'receipt-invoice'">
            SELECT receipt.public_id AS row_id, receipt.business_no, project.name AS project_name,
                   company.public_id AS company_public_id, company.name AS company_name,
                   customer.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                   'RECEIPT' AS record_type, receipt.receipt_date AS business_date, receipt.amount, receipt.currency,
                   receipt.allocated_amount, NULL AS invoice_no, NULL AS invoice_type,
                   COALESCE((SELECT SUM(prior.amount) FROM fin_receipt prior
                             WHERE prior.project_id = receipt.project_id
                               AND prior.receipt_date &lt;= receipt.receipt_date
                               AND prior.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0)
                       AS cumulative_receipt_amount,
                   COALESCE((SELECT SUM(CASE WHEN prior.invoice_type = 'RED_LETTER'
                                            THEN -prior.amount ELSE prior.amount END)
                             FROM fin_invoice prior
                             WHERE prior.project_id = receipt.project_id
                               AND COALESCE(prior.issued_date, prior.requested_date) &lt;= receipt.receipt_date
                               AND prior.status IN ('ISSUED','RED_LETTERED')), 0) AS cumulative_invoice_amount,
                   COALESCE((SELECT SUM(receivable.outstanding_amount) FROM fin_receivable receivable
                             WHERE receivable.project_id = receipt.project_id
                               AND receivable.status &lt;&gt; 'VOID'), 0) AS outstanding_amount,
                   (SELECT source.public_id FROM src_source_document source
                    WHERE source.id = receipt.source_document_id) AS source_document_id,
                   receipt.status, receipt.updated_at AS updated_at, receipt.amount AS metric_amount
            FROM fin_receipt receipt
            JOIN md_company company ON company.id = receipt.company_id
            LEFT JOIN md_project project ON project.id = receipt.project_id
            LEFT JOIN md_counterparty customer ON customer.id = receipt.customer_id
            WHERE receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')
              AND EXISTS (
                SELECT 1 FROM iam_scope scope
                JOIN iam_role role ON role.id = scope.role_id
                JOIN iam_permission permission ON permission.id = scope.permission_id
                WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                  AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                  AND scope.valid_from &lt;= #{scopeAsOf}
                  AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                  AND (scope.scope_type = 'GLOBAL'
                       OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                       OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                           AND (scope.company_public_id IS NULL
                                OR scope.company_public_id = company.public_id)))
              )
            UNION ALL
            SELECT invoice.public_id AS row_id, invoice.business_no, project.name AS project_name,
                   company.public_id AS company_public_id, company.name AS company_name,
                   customer.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                   'INVOICE' AS record_type, COALESCE(invoice.issued_date, invoice.requested_date) AS business_date,
                   CASE WHEN invoice.invoice_type = 'RED_LETTER' THEN -invoice.amount ELSE invoice.amount END AS amount,
                   COALESCE(contract.currency, project.currency) AS currency,
                   NULL AS allocated_amount, invoice.invoice_no, invoice.invoice_type,
                   COALESCE((SELECT SUM(prior.amount) FROM fin_receipt prior
                             WHERE prior.project_id = invoice.project_id
                               AND prior.receipt_date &lt;= COALESCE(invoice.issued_date, invoice.requested_date)
                               AND prior.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0)
                       AS cumulative_receipt_amount,
                   COALESCE((SELECT SUM(CASE WHEN prior.invoice_type = 'RED_LETTER'
                                            THEN -prior.amount ELSE prior.amount END)
                             FROM fin_invoice prior
                             WHERE prior.project_id = invoice.project_id
                               AND COALESCE(prior.issued_date, prior.requested_date)
                                   &lt;= COALESCE(invoice.issued_date, invoice.requested_date)
                               AND prior.status IN ('ISSUED','RED_LETTERED')), 0) AS cumulative_invoice_amount,
                   COALESCE((SELECT SUM(receivable.outstanding_amount) FROM fin_receivable receivable
                             WHERE receivable.project_id = invoice.project_id
                               AND receivable.status &lt;&gt; 'VOID'), 0) AS outstanding_amount,
                   (SELECT source.public_id FROM src_source_document source
                    WHERE source.id = invoice.source_document_id) AS source_document_id,
                   invoice.status, invoice.updated_at AS updated_at,
                   CASE WHEN invoice.invoice_type = 'RED_LETTER' THEN -invoice.amount ELSE invoice.amount END
                       AS metric_amount
            FROM fin_invoice invoice
            JOIN md_company company ON company.id = invoice.company_id
            JOIN md_project project ON project.id = invoice.project_id
            LEFT JOIN md_contract contract ON contract.id = invoice.contract_id
            JOIN md_counterparty customer ON customer.id = invoice.counterparty_id
            WHERE invoice.status IN ('ISSUED','RED_LETTERED')
              AND EXISTS (
                SELECT 1 FROM iam_scope scope
                JOIN iam_role role ON role.id = scope.role_id
                JOIN iam_permission permission ON permission.id = scope.permission_id
                WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                  AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                  AND scope.valid_from &lt;= #{scopeAsOf}
                  AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                  AND (scope.scope_type = 'GLOBAL'
                       OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                       OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                           AND (scope.company_public_id IS NULL
                                OR scope.company_public_id = company.public_id)))
              )
          </when>
          <when test="reportCode == 'payment-progress'">
            SELECT payment.public_id AS row_id, payment.business_no, project.name AS project_name,
                   company.public_id AS company_public_id, company.name AS company_name,
                   supplier.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                   payment.requested_date, payment.requested_amount, payment.approved_amount,
                   payment.submitted_at, payment.checked_at, payment.approved_at, payment.status,
                   payment.requested_date AS business_date, payment.currency,
                   COALESCE(result.result_type, '') AS offline_result,
                   payment.paid_amount AS result_amount,
                   result.public_id AS result_id, result.paid_date, result.transaction_no,
                   COALESCE((SELECT COUNT(DISTINCT result_file.file_id)
                             FROM fin_payment_result_file result_file
                             JOIN fin_payment_result verified_result
                               ON verified_result.id = result_file.payment_result_id
                             WHERE verified_result.payment_id = payment.id
                               AND verified_result.status = 'VERIFIED'), 0)
                       + COALESCE((SELECT COUNT(DISTINCT direct_result.receipt_file_id)
                                   FROM fin_payment_result direct_result
                                   WHERE direct_result.payment_id = payment.id
                                     AND direct_result.status = 'VERIFIED'
                                     AND direct_result.receipt_file_id IS NOT NULL
                                     AND NOT EXISTS (
                                       SELECT 1 FROM fin_payment_result_file linked_receipt
                                       JOIN fin_payment_result linked_result
                                         ON linked_result.id = linked_receipt.payment_result_id
                                       WHERE linked_result.payment_id = payment.id
                                         AND linked_receipt.file_id = direct_result.receipt_file_id
                                     )), 0) AS receipt_file_count,
                   COALESCE((SELECT voucher.status FROM acc_event event
                             LEFT JOIN acc_voucher voucher ON voucher.id = event.voucher_id
                             WHERE event.source_type IN ('PAYMENT', 'PAYMENT_REFUND')
                               AND EXISTS (
                                 SELECT 1 FROM fin_payment_result event_result
                                 WHERE event_result.payment_id = payment.id
                                   AND event_result.public_id = event.source_public_id
                                   AND event_result.status = 'VERIFIED'
                               )
                             ORDER BY event.id DESC LIMIT 1), 'NOT_CREATED') AS accounting_status,
                   (SELECT source.public_id FROM src_source_document source
                    WHERE source.id = payment.source_document_id) AS source_document_id,
                   payment.updated_at AS updated_at, payment.requested_amount AS metric_amount
            FROM fin_payment_request payment
            JOIN md_company company ON company.id = payment.company_id
            JOIN md_project project ON project.id = payment.project_id
            JOIN md_counterparty supplier ON supplier.id = payment.supplier_id
            LEFT JOIN fin_payment_result result ON result.id = (
              SELECT candidate.id FROM fin_payment_result candidate
              WHERE candidate.payment_id = payment.id AND candidate.status = 'VERIFIED'
              ORDER BY candidate.verified_at DESC, candidate.id DESC LIMIT 1
            )
            WHERE payment.status &lt;&gt; 'VOID'
              AND EXISTS (
                SELECT 1 FROM iam_scope scope
                JOIN iam_role role ON role.id = scope.role_id
                JOIN iam_permission permission ON permission.id = scope.permission_id
                WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                  AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                  AND scope.valid_from &lt;= #{scopeAsOf}
                  AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                  AND (scope.scope_type = 'GLOBAL'
                       OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                       OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                           AND (scope.company_public_id IS NULL
                                OR scope.company_public_id = company.public_id)))
              )
          </when>
          <when test="reportCode == 'workflow-duration'">
            SELECT task.public_id AS row_id, document.business_no, project.name AS project_name,
                   company.public_id AS company_public_id, company.name AS company_name,
                   NULL AS counterparty_public_id, project.public_id AS project_public_id, NULL AS currency,
                   document.form_type, document.public_id AS source_document_id,
                   document_version.public_id AS source_version_id, instance.public_id AS workflow_instance_id,
                   task.node_code, task.status, task.created_at AS arrived_at,
                   CASE WHEN task.status = 'PENDING' THEN NULL ELSE task.updated_at END AS completed_at,
                   TIMESTAMPDIFF(SECOND, task.created_at,
                       CASE WHEN task.status = 'PENDING' THEN UTC_TIMESTAMP(3) ELSE task.updated_at END)
                       AS duration_seconds,
                   (SELECT COUNT(*) FROM wf_action action
                    WHERE action.task_id = task.id AND action.action = 'RETURN') AS return_count,
                   CASE WHEN task.status = 'PENDING' THEN 1 ELSE 0 END AS pending_task_count,
                   DATE(task.created_at) AS business_date, task.updated_at AS updated_at,
                   TIMESTAMPDIFF(SECOND, task.created_at,
                       CASE WHEN task.status = 'PENDING' THEN UTC_TIMESTAMP(3) ELSE task.updated_at END)
                       AS metric_amount
            FROM wf_task task
            JOIN wf_instance instance ON instance.id = task.instance_id
            JOIN src_document_version document_version ON document_version.id = instance.source_version_id
            JOIN src_source_document document ON document.id = document_version.source_document_id
            LEFT JOIN md_project project ON project.id = document.project_id
            JOIN md_company company ON company.id = document.company_id
            WHERE EXISTS (
              SELECT 1 FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                AND scope.valid_from &lt;= #{scopeAsOf}
                AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                AND (scope.scope_type = 'GLOBAL'
                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                         AND (scope.company_public_id IS NULL
                              OR scope.company_public_id = company.public_id)))
            )
          </when>
          <when test="reportCode == 'archive-completeness'">
            SELECT COALESCE(package.public_id, project.public_id) AS row_id,
                   COALESCE(package.business_no, project.business_no) AS business_no,
                   project.name AS project_name, company.public_id AS company_public_id,
                   company.name AS company_name, NULL AS counterparty_public_id,
                   project.public_id AS project_public_id, NULL AS currency, package.public_id AS package_id,
                   COALESCE(package.package_version, 0) AS package_version,
                   COALESCE(package.completeness, 0) AS completeness,
                   COALESCE((SELECT COUNT(*) FROM arc_package_item item
                             WHERE item.package_id = package.id AND item.status = 'MISSING'), 0) AS missing_count,
                   CASE WHEN package.status IN ('PREPARING','CHECKED','REVIEWING','RETURNED')
                        THEN COALESCE((SELECT COUNT(*) FROM arc_package_item item
                                      WHERE item.package_id = package.id AND item.status = 'MISSING'), 0)
                        ELSE 0 END AS pending_count,
                   COALESCE((SELECT COUNT(*) FROM arc_package_item item
                             WHERE item.package_id = package.id AND item.status = 'NOT_APPLICABLE'), 0)
                       AS not_applicable_count,
                   COALESCE((SELECT COUNT(*) FROM arc_package_item item
                             WHERE item.package_id = package.id AND item.status = 'PRESENT'), 0) AS present_count,
                   COALESCE((SELECT COUNT(*) FROM arc_package_item item
                             WHERE item.package_id = package.id), 0) AS total_item_count,
                   COALESCE(package.frozen, FALSE) AS frozen,
                   COALESCE(package.status, 'NOT_CREATED') AS status,
                   DATE(COALESCE(package.updated_at, project.updated_at)) AS business_date,
                   COALESCE(package.updated_at, project.updated_at) AS updated_at,
                   COALESCE(package.completeness, 0) AS metric_amount
            FROM md_project project
            JOIN md_company company ON company.id = project.company_id
            LEFT JOIN arc_package package ON package.id = (
              SELECT latest.id FROM arc_package latest
              WHERE latest.project_id = project.id
              ORDER BY latest.package_version DESC LIMIT 1
            )
            WHERE EXISTS (
              SELECT 1 FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                AND scope.valid_from &lt;= #{scopeAsOf}
                AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                AND (scope.scope_type = 'GLOBAL'
                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                         AND (scope.company_public_id IS NULL
                              OR scope.company_public_id = company.public_id)))
            )
          </when>
        </choose>
        """;

    /**
     * Optional filters over the shared report columns, applied through the alias report. A null
     * parameter drops its clause, and every clause starts with AND, so the fragment must follow an
     * existing WHERE condition. The keyword is a substring match on business number, project name
     * or company name. It is passed into LIKE as given, so any percent or underscore in it acts as
     * a wildcard. Project and company names are coalesced to an empty string so that a NULL name,
     * as on a receipt without a project, makes only that branch false instead of the whole OR.
     * Both date bounds are inclusive, for example dateFrom and dateTo of the same day keep that
     * day's rows.
     */
    String OUTER_FILTER = """
        <if test="companyId != null">AND report.company_public_id = #{companyId}</if>
        <if test="projectId != null">AND report.project_public_id = #{projectId}</if>
        <if test="counterpartyId != null">AND report.counterparty_public_id = #{counterpartyId}</if>
        <if test="status != null">AND report.status = #{status}</if>
        <if test="keyword != null">AND (report.business_no LIKE CONCAT('%', #{keyword}, '%')
             OR COALESCE(report.project_name, '') LIKE CONCAT('%', #{keyword}, '%')
             OR COALESCE(report.company_name, '') LIKE CONCAT('%', #{keyword}, '%'))</if>
        <if test="dateFrom != null">AND report.business_date &gt;= #{dateFrom}</if>
        <if test="dateTo != null">AND report.business_date &lt;= #{dateTo}</if>
        """;

    /**
     * The same inclusive date bounds as OUTER_FILTER, applied to the alias related. Each clause is
     * skipped when its parameter is null and starts with AND, so it must follow an existing
     * condition.
     */
    String RELATED_DATE_FILTER = """
        <if test="dateFrom != null">AND related.business_date &gt;= #{dateFrom}</if>
        <if test="dateTo != null">AND related.business_date &lt;= #{dateTo}</if>
        """;

    /**
     * The string is a MyBatis dynamic SQL fragment, so it only works when spliced inside a script
     * block that parses <choose>, <when> and <if>. That is also why comparisons are written as &lt;
     * and &gt;: the fragment is read as XML, and a raw angle bracket would break parsing.
     */
    // SQL fragment that checks whether the report row with the given id is visible to the
    // requesting user under the report's filters and the user's active scopes.
    String AUTHORIZED_PARENT = """
            EXISTS (SELECT 1 FROM (<choose>
              <when test="reportCode == 'project-ledger'">
                SELECT project.public_id AS row_id, project.business_no, project.name AS project_name,
                       company.public_id AS company_public_id, company.name AS company_name,
                       customer.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                       project.stage, project.finance_status, project.archive_status,
                       CASE WHEN EXISTS (SELECT 1 FROM md_contract contract
                                         WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'
                                           AND contract.currency &lt;&gt; project.currency)
                                 OR EXISTS (SELECT 1 FROM fin_receipt receipt
                                            WHERE receipt.project_id = project.id
                                              AND receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')
                                              AND receipt.currency &lt;&gt; project.currency)
                                 OR EXISTS (SELECT 1 FROM fin_payment_request payment
                                            WHERE payment.project_id = project.id AND payment.status &lt;&gt; 'VOID'
                                              AND payment.currency &lt;&gt; project.currency)
                            THEN 'MIXED' ELSE project.currency END AS currency, project.status,
                       COALESCE((SELECT SUM(contract.original_amount + contract.approved_change_amount)
                                 FROM md_contract contract
                                 WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'), 0) AS contract_amount,
                       COALESCE((SELECT SUM(receipt.amount) FROM fin_receipt receipt
                                 WHERE receipt.project_id = project.id
                                   AND receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0) AS receipt_amount,
                       COALESCE((SELECT SUM(payable.amount) FROM fin_payable payable
                                 WHERE payable.project_id = project.id
                                   AND payable.status IN ('CONFIRMED','PART_PAID','PAID')), 0) AS cost_amount,
                       COALESCE((SELECT SUM(CASE WHEN result.result_type = 'REFUND' THEN -result.amount
                                                 WHEN result.result_type = 'SUCCESS' THEN result.amount ELSE 0 END)
                                 FROM fin_payment_result result
                                 JOIN fin_payment_request payment ON payment.id = result.payment_id
                                 WHERE payment.project_id = project.id AND result.status = 'VERIFIED'), 0) AS payment_amount,
                       COALESCE((SELECT COUNT(*) FROM acc_voucher voucher
                                 WHERE voucher.project_id = project.id AND voucher.status = 'COMPLETED'), 0) AS completed_voucher_count,
                       COALESCE((SELECT COUNT(*) FROM acc_event event
                                 WHERE event.project_id = project.id AND event.status IN ('PENDING','DRAFTED')), 0) AS pending_accounting_count,
                       COALESCE((SELECT COUNT(*) FROM file_link link
                                 WHERE link.project_public_id = project.public_id
                                   AND link.archive_status IN ('ACTIVE','ARCHIVED','FROZEN')), 0) AS file_count,
                       COALESCE((SELECT package.completeness FROM arc_package package
                                 WHERE package.project_id = project.id
                                 ORDER BY package.package_version DESC LIMIT 1), 0) AS completeness,
                       COALESCE((SELECT package.status FROM arc_package package
                                 WHERE package.project_id = project.id
                                 ORDER BY package.package_version DESC LIMIT 1), 'NOT_CREATED') AS latest_package_status,
                       DATE(GREATEST(project.updated_at,
                           COALESCE((SELECT MAX(contract.updated_at) FROM md_contract contract
                                     WHERE contract.project_id = project.id), project.updated_at),
                           COALESCE((SELECT MAX(receipt.updated_at) FROM fin_receipt receipt
                                     WHERE receipt.project_id = project.id), project.updated_at),
                           COALESCE((SELECT MAX(payment.updated_at) FROM fin_payment_request payment
                                     WHERE payment.project_id = project.id), project.updated_at),
                           COALESCE((SELECT MAX(package.updated_at) FROM arc_package package
                                     WHERE package.project_id = project.id), project.updated_at))) AS business_date,
                       project.updated_at AS updated_at,
                       COALESCE((SELECT SUM(contract.original_amount + contract.approved_change_amount)
                                 FROM md_contract contract
                                 WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'), 0) AS metric_amount
                FROM md_project project
                JOIN md_company company ON company.id = project.company_id
                LEFT JOIN md_counterparty customer ON customer.id = project.customer_id
                WHERE EXISTS (
                  SELECT 1 FROM iam_scope scope
                  JOIN iam_role role ON role.id = scope.role_id
                  JOIN iam_permission permission ON permission.id = scope.permission_id
                  WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                    AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                    AND scope.valid_from &lt;= #{scopeAsOf}
                    AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                    AND (scope.scope_type = 'GLOBAL'
                         OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                         OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                             AND (scope.company_public_id IS NULL
                                  OR scope.company_public_id = company.public_id)))
                )
              </when>
              <when test="reportCode == 'contract-execution'">
                SELECT contract.public_id AS row_id, contract.business_no, project.name AS project_name,
                       company.public_id AS company_public_id, company.name AS company_name,
                       counterparty.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                       contract.name, contract.original_amount, contract.approved_change_amount,
                       contract.settlement_amount, contract.currency, contract.status,
                       COALESCE((SELECT SUM(CASE WHEN invoice.invoice_type = 'RED_LETTER'
                                                THEN -invoice.amount ELSE invoice.amount END)
                                 FROM fin_invoice invoice
                                 WHERE invoice.contract_id = contract.id
                                   AND invoice.status IN ('ISSUED','RED_LETTERED')), 0) AS invoiced_amount,
                       COALESCE((SELECT SUM(payable.amount) FROM fin_payable payable
                                 WHERE payable.contract_id = contract.id
                                   AND payable.status = 'PENDING'), 0) AS pending_payable_amount,
                       COALESCE((SELECT SUM(payable.amount) FROM fin_payable payable
                                 WHERE payable.contract_id = contract.id
                                   AND payable.status IN ('CONFIRMED','PART_PAID','PAID')), 0) AS payable_amount,
                       COALESCE((SELECT SUM(payable.paid_amount) FROM fin_payable payable
                                 WHERE payable.contract_id = contract.id AND payable.status &lt;&gt; 'VOID'), 0) AS paid_amount,
                       GREATEST(COALESCE(contract.settlement_amount,
                                         contract.original_amount + contract.approved_change_amount)
                                - COALESCE((SELECT SUM(payable.paid_amount) FROM fin_payable payable
                                            WHERE payable.contract_id = contract.id AND payable.status &lt;&gt; 'VOID'), 0), 0)
                           AS available_amount,
                       DATE(GREATEST(contract.updated_at,
                           COALESCE((SELECT MAX(invoice.updated_at) FROM fin_invoice invoice
                                     WHERE invoice.contract_id = contract.id), contract.updated_at),
                           COALESCE((SELECT MAX(payable.updated_at) FROM fin_payable payable
                                     WHERE payable.contract_id = contract.id), contract.updated_at),
                           COALESCE((SELECT MAX(payment.updated_at) FROM fin_payment_request payment
                                     WHERE payment.contract_id = contract.id), contract.updated_at))) AS business_date,
                       contract.updated_at AS updated_at,
                       COALESCE(contract.settlement_amount,
                                contract.original_amount + contract.approved_change_amount) AS metric_amount
                FROM md_contract contract
                JOIN md_company company ON company.id = contract.company_id
                JOIN md_project project ON project.id = contract.project_id
                JOIN md_counterparty counterparty ON counterparty.id = contract.counterparty_id
                WHERE EXISTS (
                  SELECT 1 FROM iam_scope scope
                  JOIN iam_role role ON role.id = scope.role_id
                  JOIN iam_permission permission ON permission.id = scope.permission_id
                  WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                    AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                    AND scope.valid_from &lt;= #{scopeAsOf}
                    AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                    AND (scope.scope_type = 'GLOBAL'
                         OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                         OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                             AND (scope.company_public_id IS NULL
                                  OR scope.company_public_id = company.public_id)))
                )
              </when>
              <when test="reportCode == 'receipt-invoice'">
                SELECT receipt.public_id AS row_id, receipt.business_no, project.name AS project_name,
                       company.public_id AS company_public_id, company.name AS company_name,
                       customer.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                       'RECEIPT' AS record_type, receipt.receipt_date AS business_date, receipt.amount, receipt.currency,
                       receipt.allocated_amount, NULL AS invoice_no, NULL AS invoice_type,
                       COALESCE((SELECT SUM(prior.amount) FROM fin_receipt prior
                                 WHERE prior.project_id = receipt.project_id
                                   AND prior.receipt_date &lt;= receipt.receipt_date
                                   AND prior.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0)
                           AS cumulative_receipt_amount,
                       COALESCE((SELECT SUM(CASE WHEN prior.invoice_type = 'RED_LETTER'
                                                THEN -prior.amount ELSE prior.amount END)
                                 FROM fin_invoice prior
                                 WHERE prior.project_id = receipt.project_id
                                   AND COALESCE(prior.issued_date, prior.requested_date) &lt;= receipt.receipt_date
                                   AND prior.status IN ('ISSUED','RED_LETTERED')), 0) AS cumulative_invoice_amount,
                       COALESCE((SELECT SUM(receivable.outstanding_amount) FROM fin_receivable receivable
                                 WHERE receivable.project_id = receipt.project_id
                                   AND receivable.status &lt;&gt; 'VOID'), 0) AS outstanding_amount,
                       (SELECT source.public_id FROM src_source_document source
                        WHERE source.id = receipt.source_document_id) AS source_document_id,
                       receipt.status, receipt.updated_at AS updated_at, receipt.amount AS metric_amount
                FROM fin_receipt receipt
                JOIN md_company company ON company.id = receipt.company_id
                LEFT JOIN md_project project ON project.id = receipt.project_id
                LEFT JOIN md_counterparty customer ON customer.id = receipt.customer_id
                WHERE receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')
                  AND EXISTS (
                    SELECT 1 FROM iam_scope scope
                    JOIN iam_role role ON role.id = scope.role_id
                    JOIN iam_permission permission ON permission.id = scope.permission_id
                    WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                      AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                      AND scope.valid_from &lt;= #{scopeAsOf}
                      AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                      AND (scope.scope_type = 'GLOBAL'
                           OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                           OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                               AND (scope.company_public_id IS NULL
                                    OR scope.company_public_id = company.public_id)))
                  )
                UNION ALL
                SELECT invoice.public_id AS row_id, invoice.business_no, project.name AS project_name,
                       company.public_id AS company_public_id, company.name AS company_name,
                       customer.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                       'INVOICE' AS record_type, COALESCE(invoice.issued_date, invoice.requested_date) AS business_date,
                       CASE WHEN invoice.invoice_type = 'RED_LETTER' THEN -invoice.amount ELSE invoice.amount END AS amount,
                       COALESCE(contract.currency, project.currency) AS currency,
                       NULL AS allocated_amount, invoice.invoice_no, invoice.invoice_type,
                       COALESCE((SELECT SUM(prior.amount) FROM fin_receipt prior
                                 WHERE prior.project_id = invoice.project_id
                                   AND prior.receipt_date &lt;= COALESCE(invoice.issued_date, invoice.requested_date)
                                   AND prior.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0)
                           AS cumulative_receipt_amount,
                       COALESCE((SELECT SUM(CASE WHEN prior.invoice_type = 'RED_LETTER'
                                                THEN -prior.amount ELSE prior.amount END)
                                 FROM fin_invoice prior
                                 WHERE prior.project_id = invoice.project_id
                                   AND COALESCE(prior.issued_date, prior.requested_date)
                                       &lt;= COALESCE(invoice.issued_date, invoice.requested_date)
                                   AND prior.status IN ('ISSUED','RED_LETTERED')), 0) AS cumulative_invoice_amount,
                       COALESCE((SELECT SUM(receivable.outstanding_amount) FROM fin_receivable receivable
                                 WHERE receivable.project_id = invoice.project_id
                                   AND receivable.status &lt;&gt; 'VOID'), 0) AS outstanding_amount,
                       (SELECT source.public_id FROM src_source_document source
                        WHERE source.id = invoice.source_document_id) AS source_document_id,
                       invoice.status, invoice.updated_at AS updated_at,
                       CASE WHEN invoice.invoice_type = 'RED_LETTER' THEN -invoice.amount ELSE invoice.amount END
                           AS metric_amount
                FROM fin_invoice invoice
                JOIN md_company company ON company.id = invoice.company_id
                JOIN md_project project ON project.id = invoice.project_id
                LEFT JOIN md_contract contract ON contract.id = invoice.contract_id
                JOIN md_counterparty customer ON customer.id = invoice.counterparty_id
                WHERE invoice.status IN ('ISSUED','RED_LETTERED')
                  AND EXISTS (
                    SELECT 1 FROM iam_scope scope
                    JOIN iam_role role ON role.id = scope.role_id
                    JOIN iam_permission permission ON permission.id = scope.permission_id
                    WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                      AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                      AND scope.valid_from &lt;= #{scopeAsOf}
                      AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                      AND (scope.scope_type = 'GLOBAL'
                           OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                           OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                               AND (scope.company_public_id IS NULL
                                    OR scope.company_public_id = company.public_id)))
                  )
              </when>
              <when test="reportCode == 'payment-progress'">
                SELECT payment.public_id AS row_id, payment.business_no, project.name AS project_name,
                       company.public_id AS company_public_id, company.name AS company_name,
                       supplier.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                       payment.requested_date, payment.requested_amount, payment.approved_amount,
                       payment.submitted_at, payment.checked_at, payment.approved_at, payment.status,
                       payment.requested_date AS business_date, payment.currency,
                       COALESCE(result.result_type, '') AS offline_result,
                       payment.paid_amount AS result_amount,
                       result.public_id AS result_id, result.paid_date, result.transaction_no,
                       COALESCE((SELECT COUNT(DISTINCT result_file.file_id)
                                 FROM fin_payment_result_file result_file
                                 JOIN fin_payment_result verified_result
                                   ON verified_result.id = result_file.payment_result_id
                                 WHERE verified_result.payment_id = payment.id
                                   AND verified_result.status = 'VERIFIED'), 0)
                           + COALESCE((SELECT COUNT(DISTINCT direct_result.receipt_file_id)
                                       FROM fin_payment_result direct_result
                                       WHERE direct_result.payment_id = payment.id
                                         AND direct_result.status = 'VERIFIED'
                                         AND direct_result.receipt_file_id IS NOT NULL
                                         AND NOT EXISTS (
                                           SELECT 1 FROM fin_payment_result_file linked_receipt
                                           JOIN fin_payment_result linked_result
                                             ON linked_result.id = linked_receipt.payment_result_id
                                           WHERE linked_result.payment_id = payment.id
                                             AND linked_receipt.file_id = direct_result.receipt_file_id
                                         )), 0) AS receipt_file_count,
                       COALESCE((SELECT voucher.status FROM acc_event event
                                 LEFT JOIN acc_voucher voucher ON voucher.id = event.voucher_id
                                 WHERE event.source_type IN ('PAYMENT', 'PAYMENT_REFUND')
                                   AND EXISTS (
                                     SELECT 1 FROM fin_payment_result event_result
                                     WHERE event_result.payment_id = payment.id
                                       AND event_result.public_id = event.source_public_id
                                       AND event_result.status = 'VERIFIED'
                                   )
                                 ORDER BY event.id DESC LIMIT 1), 'NOT_CREATED') AS accounting_status,
                       (SELECT source.public_id FROM src_source_document source
                        WHERE source.id = payment.source_document_id) AS source_document_id,
                       payment.updated_at AS updated_at, payment.requested_amount AS metric_amount
                FROM fin_payment_request payment
                JOIN md_company company ON company.id = payment.company_id
                JOIN md_project project ON project.id = payment.project_id
                JOIN md_counterparty supplier ON supplier.id = payment.supplier_id
                LEFT JOIN fin_payment_result result ON result.id = (
                  SELECT candidate.id FROM fin_payment_result candidate
                  WHERE candidate.payment_id = payment.id AND candidate.status = 'VERIFIED'
                  ORDER BY candidate.verified_at DESC, candidate.id DESC LIMIT 1
                )
                WHERE payment.status &lt;&gt; 'VOID'
                  AND EXISTS (
                    SELECT 1 FROM iam_scope scope
                    JOIN iam_role role ON role.id = scope.role_id
                    JOIN iam_permission permission ON permission.id = scope.permission_id
                    WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                      AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                      AND scope.valid_from &lt;= #{scopeAsOf}
                      AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                      AND (scope.scope_type = 'GLOBAL'
                           OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                           OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                               AND (scope.company_public_id IS NULL
                                    OR scope.company_public_id = company.public_id)))
                  )
              </when>
              <when test="reportCode == 'workflow-duration'">
                SELECT task.public_id AS row_id, document.business_no, project.name AS project_name,
                       company.public_id AS company_public_id, company.name AS company_name,
                       NULL AS counterparty_public_id, project.public_id AS project_public_id, NULL AS currency,
                       document.form_type, document.public_id AS source_document_id,
                       document_version.public_id AS source_version_id, instance.public_id AS workflow_instance_id,
                       task.node_code, task.status, task.created_at AS arrived_at,
                       CASE WHEN task.status = 'PENDING' THEN NULL ELSE task.updated_at END AS completed_at,
                       TIMESTAMPDIFF(SECOND, task.created_at,
                           CASE WHEN task.status = 'PENDING' THEN UTC_TIMESTAMP(3) ELSE task.updated_at END)
                           AS duration_seconds,
                       (SELECT COUNT(*) FROM wf_action action
                        WHERE action.task_id = task.id AND action.action = 'RETURN') AS return_count,
                       CASE WHEN task.status = 'PENDING' THEN 1 ELSE 0 END AS pending_task_count,
                       DATE(task.created_at) AS business_date, task.updated_at AS updated_at,
                       TIMESTAMPDIFF(SECOND, task.created_at,
                           CASE WHEN task.status = 'PENDING' THEN UTC_TIMESTAMP(3) ELSE task.updated_at END)
                           AS metric_amount
                FROM wf_task task
                JOIN wf_instance instance ON instance.id = task.instance_id
                JOIN src_document_version document_version ON document_version.id = instance.source_version_id
                JOIN src_source_document document ON document.id = document_version.source_document_id
                LEFT JOIN md_project project ON project.id = document.project_id
                JOIN md_company company ON company.id = document.company_id
                WHERE EXISTS (
                  SELECT 1 FROM iam_scope scope
                  JOIN iam_role role ON role.id = scope.role_id
                  JOIN iam_permission permission ON permission.id = scope.permission_id
                  WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                    AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                    AND scope.valid_from &lt;= #{scopeAsOf}
                    AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                    AND (scope.scope_type = 'GLOBAL'
                         OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                         OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                             AND (scope.company_public_id IS NULL
                                  OR scope.company_public_id = company.public_id)))
                )
              </when>
              <when test="reportCode == 'archive-completeness'">
                SELECT COALESCE(package.public_id, project.public_id) AS row_id,
                       COALESCE(package.business_no, project.business_no) AS business_no,
                       project.name AS project_name, company.public_id AS company_public_id,
                       company.name AS company_name, NULL AS counterparty_public_id,
                       project.public_id AS project_public_id, NULL AS currency, package.public_id AS package_id,
                       COALESCE(package.package_version, 0) AS package_version,
                       COALESCE(package.completeness, 0) AS completeness,
                       COALESCE((SELECT COUNT(*) FROM arc_package_item item
                                 WHERE item.package_id = package.id AND item.status = 'MISSING'), 0) AS missing_count,
                       CASE WHEN package.status IN ('PREPARING','CHECKED','REVIEWING','RETURNED')
                            THEN COALESCE((SELECT COUNT(*) FROM arc_package_item item
                                          WHERE item.package_id = package.id AND item.status = 'MISSING'), 0)
                            ELSE 0 END AS pending_count,
                       COALESCE((SELECT COUNT(*) FROM arc_package_item item
                                 WHERE item.package_id = package.id AND item.status = 'NOT_APPLICABLE'), 0)
                           AS not_applicable_count,
                       COALESCE((SELECT COUNT(*) FROM arc_package_item item
                                 WHERE item.package_id = package.id AND item.status = 'PRESENT'), 0) AS present_count,
                       COALESCE((SELECT COUNT(*) FROM arc_package_item item
                                 WHERE item.package_id = package.id), 0) AS total_item_count,
                       COALESCE(package.frozen, FALSE) AS frozen,
                       COALESCE(package.status, 'NOT_CREATED') AS status,
                       DATE(COALESCE(package.updated_at, project.updated_at)) AS business_date,
                       COALESCE(package.updated_at, project.updated_at) AS updated_at,
                       COALESCE(package.completeness, 0) AS metric_amount
                FROM md_project project
                JOIN md_company company ON company.id = project.company_id
                LEFT JOIN arc_package package ON package.id = (
                  SELECT latest.id FROM arc_package latest
                  WHERE latest.project_id = project.id
                  ORDER BY latest.package_version DESC LIMIT 1
                )
                WHERE EXISTS (
                  SELECT 1 FROM iam_scope scope
                  JOIN iam_role role ON role.id = scope.role_id
                  JOIN iam_permission permission ON permission.id = scope.permission_id
                  WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                    AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                    AND scope.valid_from &lt;= #{scopeAsOf}
                    AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                    AND (scope.scope_type = 'GLOBAL'
                         OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                         OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                             AND (scope.company_public_id IS NULL
                                  OR scope.company_public_id = company.public_id)))
                )
              </when>
            </choose>
            ) report WHERE report.row_id = #{rowId} AND 1=1 <if test="companyId != null">AND report.company_public_id = #{companyId}</if>
            <if test="projectId != null">AND report.project_public_id = #{projectId}</if>
            <if test="counterpartyId != null">AND report.counterparty_public_id = #{counterpartyId}</if>
            <if test="status != null">AND report.status = #{status}</if>
            <if test="keyword != null">AND (report.business_no LIKE CONCAT('%', #{keyword}, '%')
                 OR COALESCE(report.project_name, '') LIKE CONCAT('%', #{keyword}, '%')
                 OR COALESCE(report.company_name, '') LIKE CONCAT('%', #{keyword}, '%'))</if>
            <if test="dateFrom != null">AND report.business_date &gt;= #{dateFrom}</if>
            <if test="dateTo != null">AND report.business_date &lt;= #{dateTo}</if>
            )""";

    /**
     * Each constant is a MyBatis dynamic SQL fragment, so it is parsed as XML; that is why "not equal"
     * is written as &lt;&gt;, and a raw less-than sign in a new condition would break parsing.
     */
    /* Selects the source-document links of a report row, chosen by report code. */
    String SOURCE_LINK_SELECT = """
            <choose>
              <when test="reportCode == 'project-ledger'">
                SELECT document.id AS source_document_id, NULL AS source_version_id,
                       'PROJECT_FORM' AS relation_type, 'PROJECT' AS owner_type, #{rowId} AS owner_public_id
                FROM src_source_document document
                JOIN md_project project ON project.id = document.project_id
                WHERE project.public_id = #{rowId}
              </when>
              <when test="reportCode == 'contract-execution'">
                SELECT settlement.source_document_id, NULL AS source_version_id,
                       'SETTLEMENT' AS relation_type, 'CONTRACT_SETTLEMENT' AS owner_type,
                       settlement.public_id AS owner_public_id
                FROM fin_contract_settlement settlement
                JOIN md_contract contract ON contract.id = settlement.contract_id
                WHERE contract.public_id = #{rowId} AND settlement.source_document_id IS NOT NULL
                UNION ALL
                SELECT payable.source_document_id, NULL, 'PAYABLE', 'PAYABLE', payable.public_id
                FROM fin_payable payable JOIN md_contract contract ON contract.id = payable.contract_id
                WHERE contract.public_id = #{rowId} AND payable.source_document_id IS NOT NULL
                UNION ALL
                SELECT invoice.source_document_id, NULL, 'INVOICE', 'INVOICE', invoice.public_id
                FROM fin_invoice invoice JOIN md_contract contract ON contract.id = invoice.contract_id
                WHERE contract.public_id = #{rowId} AND invoice.source_document_id IS NOT NULL
                UNION ALL
                SELECT payment.source_document_id, NULL, 'PAYMENT', 'PAYMENT', payment.public_id
                FROM fin_payment_request payment JOIN md_contract contract ON contract.id = payment.contract_id
                WHERE contract.public_id = #{rowId} AND payment.source_document_id IS NOT NULL
              </when>
              <when test="reportCode == 'receipt-invoice'">
                SELECT receipt.source_document_id, NULL AS source_version_id,
                       'RECEIPT' AS relation_type, 'RECEIPT' AS owner_type, receipt.public_id AS owner_public_id
                FROM fin_receipt receipt
                WHERE receipt.public_id = #{rowId} AND receipt.source_document_id IS NOT NULL
                UNION ALL
                SELECT invoice.source_document_id, NULL, 'INVOICE', 'INVOICE', invoice.public_id
                FROM fin_invoice invoice
                WHERE invoice.public_id = #{rowId} AND invoice.source_document_id IS NOT NULL
              </when>
              <when test="reportCode == 'payment-progress'">
                SELECT payment.source_document_id, NULL AS source_version_id,
                       'PAYMENT' AS relation_type, 'PAYMENT' AS owner_type, payment.public_id AS owner_public_id
                FROM fin_payment_request payment
                WHERE payment.public_id = #{rowId} AND payment.source_document_id IS NOT NULL
                UNION ALL
                SELECT payable.source_document_id, NULL, 'PAYABLE', 'PAYABLE', payable.public_id
                FROM fin_payment_request payment
                JOIN fin_payable payable ON payable.id = payment.payable_id
                WHERE payment.public_id = #{rowId} AND payable.source_document_id IS NOT NULL
              </when>
              <when test="reportCode == 'workflow-duration'">
                SELECT version.source_document_id, version.id AS source_version_id,
                       'WORKFLOW_TASK' AS relation_type, 'WORKFLOW_TASK' AS owner_type, task.public_id AS owner_public_id
                FROM wf_task task
                JOIN wf_instance instance ON instance.id = task.instance_id
                JOIN src_document_version version ON version.id = instance.source_version_id
                WHERE task.public_id = #{rowId}
              </when>
              <when test="reportCode == 'archive-completeness'">
                SELECT document.id AS source_document_id, NULL AS source_version_id,
                       'PROJECT_SCOPE' AS relation_type, 'ARCHIVE_PACKAGE' AS owner_type, #{rowId} AS owner_public_id
                FROM src_source_document document
                JOIN md_project project ON project.id = document.project_id
                WHERE project.public_id = #{rowId}
                   OR EXISTS (SELECT 1 FROM arc_package package
                              WHERE package.public_id = #{rowId} AND package.project_id = project.id)
              </when>
            </choose>
            """;
    /* Selects the records related to a report row, chosen by report code. */
    String RELATED_RECORD_SELECT = """
            <choose>
              <when test="reportCode == 'project-ledger'">
                SELECT 'CONTRACT' AS relation_type, 'CONTRACT' AS object_type, contract.public_id,
                       contract.business_no, contract.status,
                       contract.original_amount + contract.approved_change_amount AS amount,
                       DATE(contract.updated_at) AS business_date, NULL AS source_document_id
                FROM md_contract contract JOIN md_project project ON project.id = contract.project_id
                WHERE project.public_id = #{rowId} AND contract.status &lt;&gt; 'VOID'
                UNION ALL
                SELECT 'RECEIPT', 'RECEIPT', receipt.public_id, receipt.business_no, receipt.status,
                       receipt.amount, receipt.receipt_date, source.public_id
                FROM fin_receipt receipt JOIN md_project project ON project.id = receipt.project_id
                LEFT JOIN src_source_document source ON source.id = receipt.source_document_id
                WHERE project.public_id = #{rowId}
                  AND receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')
                UNION ALL
                SELECT 'COST', 'PAYABLE', payable.public_id, payable.business_no, payable.status,
                       payable.amount, payable.business_date, source.public_id
                FROM fin_payable payable JOIN md_project project ON project.id = payable.project_id
                LEFT JOIN src_source_document source ON source.id = payable.source_document_id
                WHERE project.public_id = #{rowId} AND payable.status &lt;&gt; 'VOID'
                UNION ALL
                SELECT 'PAYMENT', 'PAYMENT_RESULT', result.public_id, payment.business_no, result.result_type,
                       CASE WHEN result.result_type = 'REFUND' THEN -result.amount ELSE result.amount END,
                       result.paid_date, source.public_id
                FROM fin_payment_result result
                JOIN fin_payment_request payment ON payment.id = result.payment_id
                JOIN md_project project ON project.id = payment.project_id
                LEFT JOIN src_source_document source ON source.id = payment.source_document_id
                WHERE project.public_id = #{rowId} AND result.status = 'VERIFIED'
                UNION ALL
                SELECT 'ACCOUNTING', 'VOUCHER', voucher.public_id, voucher.business_no, voucher.status,
                       voucher.debit_total, voucher.business_date, NULL
                FROM acc_voucher voucher JOIN md_project project ON project.id = voucher.project_id
                WHERE project.public_id = #{rowId} AND voucher.status &lt;&gt; 'VOID'
                UNION ALL
                SELECT 'ARCHIVE', 'ARCHIVE_PACKAGE', package.public_id, package.business_no, package.status,
                       package.completeness, DATE(package.updated_at), NULL
                FROM arc_package package JOIN md_project project ON project.id = package.project_id
                WHERE project.public_id = #{rowId}
              </when>
              <when test="reportCode == 'contract-execution'">
                SELECT 'INVOICE' AS relation_type, 'INVOICE' AS object_type, invoice.public_id,
                       invoice.business_no, invoice.status,
                       CASE WHEN invoice.invoice_type = 'RED_LETTER' THEN -invoice.amount ELSE invoice.amount END AS amount,
                       COALESCE(invoice.issued_date, invoice.requested_date) AS business_date,
                       source.public_id AS source_document_id
                FROM fin_invoice invoice JOIN md_contract contract ON contract.id = invoice.contract_id
                LEFT JOIN src_source_document source ON source.id = invoice.source_document_id
                WHERE contract.public_id = #{rowId} AND invoice.status IN ('ISSUED','RED_LETTERED')
                UNION ALL
                SELECT 'PAYABLE', 'PAYABLE', payable.public_id, payable.business_no, payable.status,
                       payable.amount, payable.business_date, source.public_id
                FROM fin_payable payable JOIN md_contract contract ON contract.id = payable.contract_id
                LEFT JOIN src_source_document source ON source.id = payable.source_document_id
                WHERE contract.public_id = #{rowId} AND payable.status &lt;&gt; 'VOID'
                UNION ALL
                SELECT 'PAYMENT', 'PAYMENT_REQUEST', payment.public_id, payment.business_no, payment.status,
                       payment.requested_amount, payment.requested_date, source.public_id
                FROM fin_payment_request payment JOIN md_contract contract ON contract.id = payment.contract_id
                LEFT JOIN src_source_document source ON source.id = payment.source_document_id
                WHERE contract.public_id = #{rowId} AND payment.status &lt;&gt; 'VOID'
              </when>
              <when test="reportCode == 'receipt-invoice'">
                SELECT 'SOURCE' AS relation_type, 'RECEIPT' AS object_type, receipt.public_id,
                       receipt.business_no, receipt.status, receipt.amount, receipt.receipt_date AS business_date,
                       source.public_id AS source_document_id
                FROM fin_receipt receipt LEFT JOIN src_source_document source ON source.id = receipt.source_document_id
                WHERE receipt.public_id = #{rowId}
                UNION ALL
                SELECT 'SOURCE', 'INVOICE', invoice.public_id, invoice.business_no, invoice.status,
                       CASE WHEN invoice.invoice_type = 'RED_LETTER' THEN -invoice.amount ELSE invoice.amount END,
                       COALESCE(invoice.issued_date, invoice.requested_date), source.public_id
                FROM fin_invoice invoice LEFT JOIN src_source_document source ON source.id = invoice.source_document_id
                WHERE invoice.public_id = #{rowId}
              </when>
              <when test="reportCode == 'payment-progress'">
                SELECT 'PAYMENT_RESULT' AS relation_type, 'PAYMENT_RESULT' AS object_type, result.public_id,
                       result.result_no AS business_no, result.status,
                       CASE WHEN result.result_type = 'REFUND' THEN -result.amount ELSE result.amount END AS amount,
                       result.paid_date AS business_date, source.public_id AS source_document_id
                FROM fin_payment_request payment
                JOIN fin_payment_result result ON result.payment_id = payment.id
                LEFT JOIN src_source_document source ON source.id = payment.source_document_id
                WHERE payment.public_id = #{rowId} AND result.status = 'VERIFIED'
              </when>
              <when test="reportCode == 'workflow-duration'">
                SELECT 'APPROVAL_ACTION' AS relation_type, 'WORKFLOW_ACTION' AS object_type,
                       action.public_id, CONCAT(task.node_code, '-', action.sequence_no) AS business_no,
                       action.action AS status, NULL AS amount, DATE(action.acted_at) AS business_date,
                       document.public_id AS source_document_id
                FROM wf_task task JOIN wf_action action ON action.task_id = task.id
                JOIN wf_instance instance ON instance.id = task.instance_id
                JOIN src_document_version version ON version.id = instance.source_version_id
                JOIN src_source_document document ON document.id = version.source_document_id
                WHERE task.public_id = #{rowId}
              </when>
              <when test="reportCode == 'archive-completeness'">
                SELECT 'ARCHIVE_ITEM' AS relation_type, 'ARCHIVE_ITEM' AS object_type, item.public_id,
                       item.item_name AS business_no, item.status, NULL AS amount, DATE(item.created_at) AS business_date,
                       NULL AS source_document_id
                FROM arc_package package JOIN arc_package_item item ON item.package_id = package.id
                WHERE package.public_id = #{rowId}
              </when>
            </choose>
            """;

    /**
     * Declares the query method that builds the finance reporting list, selecting rows for several
     * report codes under a permission scope and then applying optional filters, ordering and paging.
     */
  /**
   * The script is parsed as XML before it becomes SQL, so every comparison is written as &lt;,
   * &gt; or &lt;&gt;; typing a bare angle bracket breaks the parse.
   */
  @Select("""
      <script>SELECT * FROM (<choose>
        <when test="reportCode == 'project-ledger'">
          SELECT project.public_id AS row_id, project.business_no, project.name AS project_name,
                 company.public_id AS company_public_id, company.name AS company_name,
                 customer.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                 project.stage, project.finance_status, project.archive_status,
                 CASE WHEN EXISTS (SELECT 1 FROM md_contract contract
                                   WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'
                                     AND contract.currency &lt;&gt; project.currency)
                           OR EXISTS (SELECT 1 FROM fin_receipt receipt
                                      WHERE receipt.project_id = project.id
                                        AND receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')
                                        AND receipt.currency &lt;&gt; project.currency)
                           OR EXISTS (SELECT 1 FROM fin_payment_request payment
                                      WHERE payment.project_id = project.id AND payment.status &lt;&gt; 'VOID'
                                        AND payment.currency &lt;&gt; project.currency)
                      THEN 'MIXED' ELSE project.currency END AS currency, project.status,
                 COALESCE((SELECT SUM(contract.original_amount + contract.approved_change_amount)
                           FROM md_contract contract
                           WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'), 0) AS contract_amount,
                 COALESCE((SELECT SUM(receipt.amount) FROM fin_receipt receipt
                           WHERE receipt.project_id = project.id
                             AND receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0) AS receipt_amount,
                 COALESCE((SELECT SUM(payable.amount) FROM fin_payable payable
                           WHERE payable.project_id = project.id
                             AND payable.status IN ('CONFIRMED','PART_PAID','PAID')), 0) AS cost_amount,
                 COALESCE((SELECT SUM(CASE WHEN result.result_type = 'REFUND' THEN -result.amount
                                           WHEN result.result_type = 'SUCCESS' THEN result.amount ELSE 0 END)
                           FROM fin_payment_result result
                           JOIN fin_payment_request payment ON payment.id = result.payment_id
                           WHERE payment.project_id = project.id AND result.status = 'VERIFIED'), 0) AS payment_amount,
                 COALESCE((SELECT COUNT(*) FROM acc_voucher voucher
                           WHERE voucher.project_id = project.id AND voucher.status = 'COMPLETED'), 0) AS completed_voucher_count,
                 COALESCE((SELECT COUNT(*) FROM acc_event event
                           WHERE event.project_id = project.id AND event.status IN ('PENDING','DRAFTED')), 0) AS pending_accounting_count,
                 COALESCE((SELECT COUNT(*) FROM file_link link
                           WHERE link.project_public_id = project.public_id
                             AND link.archive_status IN ('ACTIVE','ARCHIVED','FROZEN')), 0) AS file_count,
                 COALESCE((SELECT package.completeness FROM arc_package package
                           WHERE package.project_id = project.id
                           ORDER BY package.package_version DESC LIMIT 1), 0) AS completeness,
                 COALESCE((SELECT package.status FROM arc_package package
                           WHERE package.project_id = project.id
                           ORDER BY package.package_version DESC LIMIT 1), 'NOT_CREATED') AS latest_package_status,
                 DATE(GREATEST(project.updated_at,
                     COALESCE((SELECT MAX(contract.updated_at) FROM md_contract contract
                               WHERE contract.project_id = project.id), project.updated_at),
                     COALESCE((SELECT MAX(receipt.updated_at) FROM fin_receipt receipt
                               WHERE receipt.project_id = project.id), project.updated_at),
                     COALESCE((SELECT MAX(payment.updated_at) FROM fin_payment_request payment
                               WHERE payment.project_id = project.id), project.updated_at),
                     COALESCE((SELECT MAX(package.updated_at) FROM arc_package package
                               WHERE package.project_id = project.id), project.updated_at))) AS business_date,
                 project.updated_at AS updated_at,
                 COALESCE((SELECT SUM(contract.original_amount + contract.approved_change_amount)
                           FROM md_contract contract
                           WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'), 0) AS metric_amount
          FROM md_project project
          JOIN md_company company ON company.id = project.company_id
          LEFT JOIN md_counterparty customer ON customer.id = project.customer_id
          WHERE EXISTS (
            SELECT 1 FROM iam_scope scope
            JOIN iam_role role ON role.id = scope.role_id
            JOIN iam_permission permission ON permission.id = scope.permission_id
            WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
              AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
              AND scope.valid_from &lt;= #{scopeAsOf}
              AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
              AND (scope.scope_type = 'GLOBAL'
                   OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                   OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                       AND (scope.company_public_id IS NULL
                            OR scope.company_public_id = company.public_id)))
          )
        </when>
        <when test="reportCode == 'contract-execution'">
          SELECT contract.public_id AS row_id, contract.business_no, project.name AS project_name,
                 company.public_id AS company_public_id, company.name AS company_name,
                 counterparty.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                 contract.name, contract.original_amount, contract.approved_change_amount,
                 contract.settlement_amount, contract.currency, contract.status,
                 COALESCE((SELECT SUM(CASE WHEN invoice.invoice_type = 'RED_LETTER'
                                          THEN -invoice.amount ELSE invoice.amount END)
                           FROM fin_invoice invoice
                           WHERE invoice.contract_id = contract.id
                             AND invoice.status IN ('ISSUED','RED_LETTERED')), 0) AS invoiced_amount,
                 COALESCE((SELECT SUM(payable.amount) FROM fin_payable payable
                           WHERE payable.contract_id = contract.id
                             AND payable.status = 'PENDING'), 0) AS pending_payable_amount,
                 COALESCE((SELECT SUM(payable.amount) FROM fin_payable payable
                           WHERE payable.contract_id = contract.id
                             AND payable.status IN ('CONFIRMED','PART_PAID','PAID')), 0) AS payable_amount,
                 COALESCE((SELECT SUM(payable.paid_amount) FROM fin_payable payable
                           WHERE payable.contract_id = contract.id AND payable.status &lt;&gt; 'VOID'), 0) AS paid_amount,
                 GREATEST(COALESCE(contract.settlement_amount,
                                   contract.original_amount + contract.approved_change_amount)
                          - COALESCE((SELECT SUM(payable.paid_amount) FROM fin_payable payable
                                      WHERE payable.contract_id = contract.id AND payable.status &lt;&gt; 'VOID'), 0), 0)
                     AS available_amount,
                 DATE(GREATEST(contract.updated_at,
                     COALESCE((SELECT MAX(invoice.updated_at) FROM fin_invoice invoice
                               WHERE invoice.contract_id = contract.id), contract.updated_at),
                     COALESCE((SELECT MAX(payable.updated_at) FROM fin_payable payable
                               WHERE payable.contract_id = contract.id), contract.updated_at),
                     COALESCE((SELECT MAX(payment.updated_at) FROM fin_payment_request payment
                               WHERE payment.contract_id = contract.id), contract.updated_at))) AS business_date,
                 contract.updated_at AS updated_at,
                 COALESCE(contract.settlement_amount,
                          contract.original_amount + contract.approved_change_amount) AS metric_amount
          FROM md_contract contract
          JOIN md_company company ON company.id = contract.company_id
          JOIN md_project project ON project.id = contract.project_id
          JOIN md_counterparty counterparty ON counterparty.id = contract.counterparty_id
          WHERE EXISTS (
            SELECT 1 FROM iam_scope scope
            JOIN iam_role role ON role.id = scope.role_id
            JOIN iam_permission permission ON permission.id = scope.permission_id
            WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
              AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
              AND scope.valid_from &lt;= #{scopeAsOf}
              AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
              AND (scope.scope_type = 'GLOBAL'
                   OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                   OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                       AND (scope.company_public_id IS NULL
                            OR scope.company_public_id = company.public_id)))
          )
        </when>
        <when test="reportCode == 'receipt-invoice'">
          SELECT receipt.public_id AS row_id, receipt.business_no, project.name AS project_name,
                 company.public_id AS company_public_id, company.name AS company_name,
                 customer.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                 'RECEIPT' AS record_type, receipt.receipt_date AS business_date, receipt.amount, receipt.currency,
                 receipt.allocated_amount, NULL AS invoice_no, NULL AS invoice_type,
                 COALESCE((SELECT SUM(prior.amount) FROM fin_receipt prior
                           WHERE prior.project_id = receipt.project_id
                             AND prior.receipt_date &lt;= receipt.receipt_date
                             AND prior.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0)
                     AS cumulative_receipt_amount,
                 COALESCE((SELECT SUM(CASE WHEN prior.invoice_type = 'RED_LETTER'
                                          THEN -prior.amount ELSE prior.amount END)
                           FROM fin_invoice prior
                           WHERE prior.project_id = receipt.project_id
                             AND COALESCE(prior.issued_date, prior.requested_date) &lt;= receipt.receipt_date
                             AND prior.status IN ('ISSUED','RED_LETTERED')), 0) AS cumulative_invoice_amount,
                 COALESCE((SELECT SUM(receivable.outstanding_amount) FROM fin_receivable receivable
                           WHERE receivable.project_id = receipt.project_id
                             AND receivable.status &lt;&gt; 'VOID'), 0) AS outstanding_amount,
                 (SELECT source.public_id FROM src_source_document source
                  WHERE source.id = receipt.source_document_id) AS source_document_id,
                 receipt.status, receipt.updated_at AS updated_at, receipt.amount AS metric_amount
          FROM fin_receipt receipt
          JOIN md_company company ON company.id = receipt.company_id
          LEFT JOIN md_project project ON project.id = receipt.project_id
          LEFT JOIN md_counterparty customer ON customer.id = receipt.customer_id
          WHERE receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')
            AND EXISTS (
              SELECT 1 FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                AND scope.valid_from &lt;= #{scopeAsOf}
                AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                AND (scope.scope_type = 'GLOBAL'
                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                         AND (scope.company_public_id IS NULL
                              OR scope.company_public_id = company.public_id)))
            )
          UNION ALL
          SELECT invoice.public_id AS row_id, invoice.business_no, project.name AS project_name,
                 company.public_id AS company_public_id, company.name AS company_name,
                 customer.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                 'INVOICE' AS record_type, COALESCE(invoice.issued_date, invoice.requested_date) AS business_date,
                 CASE WHEN invoice.invoice_type = 'RED_LETTER' THEN -invoice.amount ELSE invoice.amount END AS amount,
                 COALESCE(contract.currency, project.currency) AS currency,
                 NULL AS allocated_amount, invoice.invoice_no, invoice.invoice_type,
                 COALESCE((SELECT SUM(prior.amount) FROM fin_receipt prior
                           WHERE prior.project_id = invoice.project_id
                             AND prior.receipt_date &lt;= COALESCE(invoice.issued_date, invoice.requested_date)
                             AND prior.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0)
                     AS cumulative_receipt_amount,
                 COALESCE((SELECT SUM(CASE WHEN prior.invoice_type = 'RED_LETTER'
                                          THEN -prior.amount ELSE prior.amount END)
                           FROM fin_invoice prior
                           WHERE prior.project_id = invoice.project_id
                             AND COALESCE(prior.issued_date, prior.requested_date)
                                 &lt;= COALESCE(invoice.issued_date, invoice.requested_date)
                             AND prior.status IN ('ISSUED','RED_LETTERED')), 0) AS cumulative_invoice_amount,
                 COALESCE((SELECT SUM(receivable.outstanding_amount) FROM fin_receivable receivable
                           WHERE receivable.project_id = invoice.project_id
                             AND receivable.status &lt;&gt; 'VOID'), 0) AS outstanding_amount,
                 (SELECT source.public_id FROM src_source_document source
                  WHERE source.id = invoice.source_document_id) AS source_document_id,
                 invoice.status, invoice.updated_at AS updated_at,
                 CASE WHEN invoice.invoice_type = 'RED_LETTER' THEN -invoice.amount ELSE invoice.amount END
                     AS metric_amount
          FROM fin_invoice invoice
          JOIN md_company company ON company.id = invoice.company_id
          JOIN md_project project ON project.id = invoice.project_id
          LEFT JOIN md_contract contract ON contract.id = invoice.contract_id
          JOIN md_counterparty customer ON customer.id = invoice.counterparty_id
          WHERE invoice.status IN ('ISSUED','RED_LETTERED')
            AND EXISTS (
              SELECT 1 FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                AND scope.valid_from &lt;= #{scopeAsOf}
                AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                AND (scope.scope_type = 'GLOBAL'
                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                         AND (scope.company_public_id IS NULL
                              OR scope.company_public_id = company.public_id)))
            )
        </when>
        <when test="reportCode == 'payment-progress'">
          SELECT payment.public_id AS row_id, payment.business_no, project.name AS project_name,
                 company.public_id AS company_public_id, company.name AS company_name,
                 supplier.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                 payment.requested_date, payment.requested_amount, payment.approved_amount,
                 payment.submitted_at, payment.checked_at, payment.approved_at, payment.status,
                 payment.requested_date AS business_date, payment.currency,
                 COALESCE(result.result_type, '') AS offline_result,
                 payment.paid_amount AS result_amount,
                 result.public_id AS result_id, result.paid_date, result.transaction_no,
                 COALESCE((SELECT COUNT(DISTINCT result_file.file_id)
                           FROM fin_payment_result_file result_file
                           JOIN fin_payment_result verified_result
                             ON verified_result.id = result_file.payment_result_id
                           WHERE verified_result.payment_id = payment.id
                             AND verified_result.status = 'VERIFIED'), 0)
                     + COALESCE((SELECT COUNT(DISTINCT direct_result.receipt_file_id)
                                 FROM fin_payment_result direct_result
                                 WHERE direct_result.payment_id = payment.id
                                   AND direct_result.status = 'VERIFIED'
                                   AND direct_result.receipt_file_id IS NOT NULL
                                   AND NOT EXISTS (
                                     SELECT 1 FROM fin_payment_result_file linked_receipt
                                     JOIN fin_payment_result linked_result
                                       ON linked_result.id = linked_receipt.payment_result_id
                                     WHERE linked_result.payment_id = payment.id
                                       AND linked_receipt.file_id = direct_result.receipt_file_id
                                   )), 0) AS receipt_file_count,
                 COALESCE((SELECT voucher.status FROM acc_event event
                           LEFT JOIN acc_voucher voucher ON voucher.id = event.voucher_id
                           WHERE event.source_type IN ('PAYMENT', 'PAYMENT_REFUND')
                             AND EXISTS (
                               SELECT 1 FROM fin_payment_result event_result
                               WHERE event_result.payment_id = payment.id
                                 AND event_result.public_id = event.source_public_id
                                 AND event_result.status = 'VERIFIED'
                             )
                           ORDER BY event.id DESC LIMIT 1), 'NOT_CREATED') AS accounting_status,
                 (SELECT source.public_id FROM src_source_document source
                  WHERE source.id = payment.source_document_id) AS source_document_id,
                 payment.updated_at AS updated_at, payment.requested_amount AS metric_amount
          FROM fin_payment_request payment
          JOIN md_company company ON company.id = payment.company_id
          JOIN md_project project ON project.id = payment.project_id
          JOIN md_counterparty supplier ON supplier.id = payment.supplier_id
          LEFT JOIN fin_payment_result result ON result.id = (
            SELECT candidate.id FROM fin_payment_result candidate
            WHERE candidate.payment_id = payment.id AND candidate.status = 'VERIFIED'
            ORDER BY candidate.verified_at DESC, candidate.id DESC LIMIT 1
          )
          WHERE payment.status &lt;&gt; 'VOID'
            AND EXISTS (
              SELECT 1 FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                AND scope.valid_from &lt;= #{scopeAsOf}
                AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                AND (scope.scope_type = 'GLOBAL'
                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                         AND (scope.company_public_id IS NULL
                              OR scope.company_public_id = company.public_id)))
            )
        </when>
        <when test="reportCode == 'workflow-duration'">
          SELECT task.public_id AS row_id, document.business_no, project.name AS project_name,
                 company.public_id AS company_public_id, company.name AS company_name,
                 NULL AS counterparty_public_id, project.public_id AS project_public_id, NULL AS currency,
                 document.form_type, document.public_id AS source_document_id,
                 document_version.public_id AS source_version_id, instance.public_id AS workflow_instance_id,
                 task.node_code, task.status, task.created_at AS arrived_at,
                 CASE WHEN task.status = 'PENDING' THEN NULL ELSE task.updated_at END AS completed_at,
                 TIMESTAMPDIFF(SECOND, task.created_at,
                     CASE WHEN task.status = 'PENDING' THEN UTC_TIMESTAMP(3) ELSE task.updated_at END)
                     AS duration_seconds,
                 (SELECT COUNT(*) FROM wf_action action
                  WHERE action.task_id = task.id AND action.action = 'RETURN') AS return_count,
                 CASE WHEN task.status = 'PENDING' THEN 1 ELSE 0 END AS pending_task_count,
                 DATE(task.created_at) AS business_date, task.updated_at AS updated_at,
                 TIMESTAMPDIFF(SECOND, task.created_at,
                     CASE WHEN task.status = 'PENDING' THEN UTC_TIMESTAMP(3) ELSE task.updated_at END)
                     AS metric_amount
          FROM wf_task task
          JOIN wf_instance instance ON instance.id = task.instance_id
          JOIN src_document_version document_version ON document_version.id = instance.source_version_id
          JOIN src_source_document document ON document.id = document_version.source_document_id
          LEFT JOIN md_project project ON project.id = document.project_id
          JOIN md_company company ON company.id = document.company_id
          WHERE EXISTS (
            SELECT 1 FROM iam_scope scope
            JOIN iam_role role ON role.id = scope.role_id
            JOIN iam_permission permission ON permission.id = scope.permission_id
            WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
              AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
              AND scope.valid_from &lt;= #{scopeAsOf}
              AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
              AND (scope.scope_type = 'GLOBAL'
                   OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                   OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                       AND (scope.company_public_id IS NULL
                            OR scope.company_public_id = company.public_id)))
          )
        </when>
        <when test="reportCode == 'archive-completeness'">
          SELECT COALESCE(package.public_id, project.public_id) AS row_id,
                 COALESCE(package.business_no, project.business_no) AS business_no,
                 project.name AS project_name, company.public_id AS company_public_id,
                 company.name AS company_name, NULL AS counterparty_public_id,
                 project.public_id AS project_public_id, NULL AS currency, package.public_id AS package_id,
                 COALESCE(package.package_version, 0) AS package_version,
                 COALESCE(package.completeness, 0) AS completeness,
                 COALESCE((SELECT COUNT(*) FROM arc_package_item item
                           WHERE item.package_id = package.id AND item.status = 'MISSING'), 0) AS missing_count,
                 CASE WHEN package.status IN ('PREPARING','CHECKED','REVIEWING','RETURNED')
                      THEN COALESCE((SELECT COUNT(*) FROM arc_package_item item
                                    WHERE item.package_id = package.id AND item.status = 'MISSING'), 0)
                      ELSE 0 END AS pending_count,
                 COALESCE((SELECT COUNT(*) FROM arc_package_item item
                           WHERE item.package_id = package.id AND item.status = 'NOT_APPLICABLE'), 0)
                     AS not_applicable_count,
                 COALESCE((SELECT COUNT(*) FROM arc_package_item item
                           WHERE item.package_id = package.id AND item.status = 'PRESENT'), 0) AS present_count,
                 COALESCE((SELECT COUNT(*) FROM arc_package_item item
                           WHERE item.package_id = package.id), 0) AS total_item_count,
                 COALESCE(package.frozen, FALSE) AS frozen,
                 COALESCE(package.status, 'NOT_CREATED') AS status,
                 DATE(COALESCE(package.updated_at, project.updated_at)) AS business_date,
                 COALESCE(package.updated_at, project.updated_at) AS updated_at,
                 COALESCE(package.completeness, 0) AS metric_amount
          FROM md_project project
          JOIN md_company company ON company.id = project.company_id
          LEFT JOIN arc_package package ON package.id = (
            SELECT latest.id FROM arc_package latest
            WHERE latest.project_id = project.id
            ORDER BY latest.package_version DESC LIMIT 1
          )
          WHERE EXISTS (
            SELECT 1 FROM iam_scope scope
            JOIN iam_role role ON role.id = scope.role_id
            JOIN iam_permission permission ON permission.id = scope.permission_id
            WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
              AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
              AND scope.valid_from &lt;= #{scopeAsOf}
              AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
              AND (scope.scope_type = 'GLOBAL'
                   OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                   OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                       AND (scope.company_public_id IS NULL
                            OR scope.company_public_id = company.public_id)))
          )
        </when>
      </choose>
      ) report WHERE 1=1
      <if test="companyId != null">AND report.company_public_id = #{companyId}</if>
      <if test="projectId != null">AND report.project_public_id = #{projectId}</if>
      <if test="counterpartyId != null">AND report.counterparty_public_id = #{counterpartyId}</if>
      <if test="status != null">AND report.status = #{status}</if>
      <if test="keyword != null">AND (report.business_no LIKE CONCAT('%', #{keyword}, '%')
           OR COALESCE(report.project_name, '') LIKE CONCAT('%', #{keyword}, '%')
           OR COALESCE(report.company_name, '') LIKE CONCAT('%', #{keyword}, '%'))</if>
      <if test="dateFrom != null">AND report.business_date &gt;= #{dateFrom}</if>
      <if test="dateTo != null">AND report.business_date &lt;= #{dateTo}</if>
       ORDER BY ${sortSql} LIMIT #{limit} OFFSET #{offset}</script>""")
  List<Map<String, Object>> list(@Param("reportCode") String reportCode,
      @Param("permissionCode") String permissionCode, @Param("userId") long userId,
      @Param("roleCode") String roleCode, @Param("scopeAsOf") LocalDateTime scopeAsOf,
      @Param("companyId") String companyId, @Param("projectId") String projectId,
      @Param("counterpartyId") String counterpartyId, @Param("keyword") String keyword,
      @Param("status") String status, @Param("dateFrom") LocalDate dateFrom,
      @Param("dateTo") LocalDate dateTo, @Param("limit") int limit,
      @Param("offset") int offset, @Param("sortSql") String sortSql);

    /**
     * Report mapper. The row-count query for a report is built from per-report select
     * branches and filtered by optional company, project, counterparty, status, keyword
     * and date criteria.
     */
    /**
     * The reportCode must be exactly one of the six codes tested below. The choose has no
     * otherwise branch, so any other value, or null, leaves the derived table empty, and the
     * database rejects the statement instead of returning zero.
     */
    @Select("""
            <script>SELECT COUNT(*) FROM (<choose>
              <when test="reportCode == 'project-ledger'">
                SELECT project.public_id AS row_id, project.business_no, project.name AS project_name,
                       company.public_id AS company_public_id, company.name AS company_name,
                       customer.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                       project.stage, project.finance_status, project.archive_status,
                       CASE WHEN EXISTS (SELECT 1 FROM md_contract contract
                                         WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'
                                           AND contract.currency &lt;&gt; project.currency)
                                 OR EXISTS (SELECT 1 FROM fin_receipt receipt
                                            WHERE receipt.project_id = project.id
                                              AND receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')
                                              AND receipt.currency &lt;&gt; project.currency)
                                 OR EXISTS (SELECT 1 FROM fin_payment_request payment
                                            WHERE payment.project_id = project.id AND payment.status &lt;&gt; 'VOID'
                                              AND payment.currency &lt;&gt; project.currency)
                            THEN 'MIXED' ELSE project.currency END AS currency, project.status,
                       COALESCE((SELECT SUM(contract.original_amount + contract.approved_change_amount)
                                 FROM md_contract contract
                                 WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'), 0) AS contract_amount,
                       COALESCE((SELECT SUM(receipt.amount) FROM fin_receipt receipt
                                 WHERE receipt.project_id = project.id
                                   AND receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0) AS receipt_amount,
                       COALESCE((SELECT SUM(payable.amount) FROM fin_payable payable
                                 WHERE payable.project_id = project.id
                                   AND payable.status IN ('CONFIRMED','PART_PAID','PAID')), 0) AS cost_amount,
                       COALESCE((SELECT SUM(CASE WHEN result.result_type = 'REFUND' THEN -result.amount
                                                 WHEN result.result_type = 'SUCCESS' THEN result.amount ELSE 0 END)
                                 FROM fin_payment_result result
                                 JOIN fin_payment_request payment ON payment.id = result.payment_id
                                 WHERE payment.project_id = project.id AND result.status = 'VERIFIED'), 0) AS payment_amount,
                       COALESCE((SELECT COUNT(*) FROM acc_voucher voucher
                                 WHERE voucher.project_id = project.id AND voucher.status = 'COMPLETED'), 0) AS completed_voucher_count,
                       COALESCE((SELECT COUNT(*) FROM acc_event event
                                 WHERE event.project_id = project.id AND event.status IN ('PENDING','DRAFTED')), 0) AS pending_accounting_count,
                       COALESCE((SELECT COUNT(*) FROM file_link link
                                 WHERE link.project_public_id = project.public_id
                                   AND link.archive_status IN ('ACTIVE','ARCHIVED','FROZEN')), 0) AS file_count,
                       COALESCE((SELECT package.completeness FROM arc_package package
                                 WHERE package.project_id = project.id
                                 ORDER BY package.package_version DESC LIMIT 1), 0) AS completeness,
                       COALESCE((SELECT package.status FROM arc_package package
                                 WHERE package.project_id = project.id
                                 ORDER BY package.package_version DESC LIMIT 1), 'NOT_CREATED') AS latest_package_status,
                       DATE(GREATEST(project.updated_at,
                           COALESCE((SELECT MAX(contract.updated_at) FROM md_contract contract
                                     WHERE contract.project_id = project.id), project.updated_at),
                           COALESCE((SELECT MAX(receipt.updated_at) FROM fin_receipt receipt
                                     WHERE receipt.project_id = project.id), project.updated_at),
                           COALESCE((SELECT MAX(payment.updated_at) FROM fin_payment_request payment
                                     WHERE payment.project_id = project.id), project.updated_at),
                           COALESCE((SELECT MAX(package.updated_at) FROM arc_package package
                                     WHERE package.project_id = project.id), project.updated_at))) AS business_date,
                       project.updated_at AS updated_at,
                       COALESCE((SELECT SUM(contract.original_amount + contract.approved_change_amount)
                                 FROM md_contract contract
                                 WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'), 0) AS metric_amount
                FROM md_project project
                JOIN md_company company ON company.id = project.company_id
                LEFT JOIN md_counterparty customer ON customer.id = project.customer_id
                WHERE EXISTS (
                  SELECT 1 FROM iam_scope scope
                  JOIN iam_role role ON role.id = scope.role_id
                  JOIN iam_permission permission ON permission.id = scope.permission_id
                  WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                    AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                    AND scope.valid_from &lt;= #{scopeAsOf}
                    AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                    AND (scope.scope_type = 'GLOBAL'
                         OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                         OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                             AND (scope.company_public_id IS NULL
                                  OR scope.company_public_id = company.public_id)))
                )
              </when>
              <when test="reportCode == 'contract-execution'">
                SELECT contract.public_id AS row_id, contract.business_no, project.name AS project_name,
                       company.public_id AS company_public_id, company.name AS company_name,
                       counterparty.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                       contract.name, contract.original_amount, contract.approved_change_amount,
                       contract.settlement_amount, contract.currency, contract.status,
                       COALESCE((SELECT SUM(CASE WHEN invoice.invoice_type = 'RED_LETTER'
                                                THEN -invoice.amount ELSE invoice.amount END)
                                 FROM fin_invoice invoice
                                 WHERE invoice.contract_id = contract.id
                                   AND invoice.status IN ('ISSUED','RED_LETTERED')), 0) AS invoiced_amount,
                       COALESCE((SELECT SUM(payable.amount) FROM fin_payable payable
                                 WHERE payable.contract_id = contract.id
                                   AND payable.status = 'PENDING'), 0) AS pending_payable_amount,
                       COALESCE((SELECT SUM(payable.amount) FROM fin_payable payable
                                 WHERE payable.contract_id = contract.id
                                   AND payable.status IN ('CONFIRMED','PART_PAID','PAID')), 0) AS payable_amount,
                       COALESCE((SELECT SUM(payable.paid_amount) FROM fin_payable payable
                                 WHERE payable.contract_id = contract.id AND payable.status &lt;&gt; 'VOID'), 0) AS paid_amount,
                       GREATEST(COALESCE(contract.settlement_amount,
                                         contract.original_amount + contract.approved_change_amount)
                                - COALESCE((SELECT SUM(payable.paid_amount) FROM fin_payable payable
                                            WHERE payable.contract_id = contract.id AND payable.status &lt;&gt; 'VOID'), 0), 0)
                           AS available_amount,
                       DATE(GREATEST(contract.updated_at,
                           COALESCE((SELECT MAX(invoice.updated_at) FROM fin_invoice invoice
                                     WHERE invoice.contract_id = contract.id), contract.updated_at),
                           COALESCE((SELECT MAX(payable.updated_at) FROM fin_payable payable
                                     WHERE payable.contract_id = contract.id), contract.updated_at),
                           COALESCE((SELECT MAX(payment.updated_at) FROM fin_payment_request payment
                                     WHERE payment.contract_id = contract.id), contract.updated_at))) AS business_date,
                       contract.updated_at AS updated_at,
                       COALESCE(contract.settlement_amount,
                                contract.original_amount + contract.approved_change_amount) AS metric_amount
                FROM md_contract contract
                JOIN md_company company ON company.id = contract.company_id
                JOIN md_project project ON project.id = contract.project_id
                JOIN md_counterparty counterparty ON counterparty.id = contract.counterparty_id
                WHERE EXISTS (
                  SELECT 1 FROM iam_scope scope
                  JOIN iam_role role ON role.id = scope.role_id
                  JOIN iam_permission permission ON permission.id = scope.permission_id
                  WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                    AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                    AND scope.valid_from &lt;= #{scopeAsOf}
                    AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                    AND (scope.scope_type = 'GLOBAL'
                         OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                         OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                             AND (scope.company_public_id IS NULL
                                  OR scope.company_public_id = company.public_id)))
                )
              </when>
              <when test="reportCode == 'receipt-invoice'">
                SELECT receipt.public_id AS row_id, receipt.business_no, project.name AS project_name,
                       company.public_id AS company_public_id, company.name AS company_name,
                       customer.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                       'RECEIPT' AS record_type, receipt.receipt_date AS business_date, receipt.amount, receipt.currency,
                       receipt.allocated_amount, NULL AS invoice_no, NULL AS invoice_type,
                       COALESCE((SELECT SUM(prior.amount) FROM fin_receipt prior
                                 WHERE prior.project_id = receipt.project_id
                                   AND prior.receipt_date &lt;= receipt.receipt_date
                                   AND prior.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0)
                           AS cumulative_receipt_amount,
                       COALESCE((SELECT SUM(CASE WHEN prior.invoice_type = 'RED_LETTER'
                                                THEN -prior.amount ELSE prior.amount END)
                                 FROM fin_invoice prior
                                 WHERE prior.project_id = receipt.project_id
                                   AND COALESCE(prior.issued_date, prior.requested_date) &lt;= receipt.receipt_date
                                   AND prior.status IN ('ISSUED','RED_LETTERED')), 0) AS cumulative_invoice_amount,
                       COALESCE((SELECT SUM(receivable.outstanding_amount) FROM fin_receivable receivable
                                 WHERE receivable.project_id = receipt.project_id
                                   AND receivable.status &lt;&gt; 'VOID'), 0) AS outstanding_amount,
                       (SELECT source.public_id FROM src_source_document source
                        WHERE source.id = receipt.source_document_id) AS source_document_id,
                       receipt.status, receipt.updated_at AS updated_at, receipt.amount AS metric_amount
                FROM fin_receipt receipt
                JOIN md_company company ON company.id = receipt.company_id
                LEFT JOIN md_project project ON project.id = receipt.project_id
                LEFT JOIN md_counterparty customer ON customer.id = receipt.customer_id
                WHERE receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')
                  AND EXISTS (
                    SELECT 1 FROM iam_scope scope
                    JOIN iam_role role ON role.id = scope.role_id
                    JOIN iam_permission permission ON permission.id = scope.permission_id
                    WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                      AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                      AND scope.valid_from &lt;= #{scopeAsOf}
                      AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                      AND (scope.scope_type = 'GLOBAL'
                           OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                           OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                               AND (scope.company_public_id IS NULL
                                    OR scope.company_public_id = company.public_id)))
                  )
                UNION ALL
                SELECT invoice.public_id AS row_id, invoice.business_no, project.name AS project_name,
                       company.public_id AS company_public_id, company.name AS company_name,
                       customer.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                       'INVOICE' AS record_type, COALESCE(invoice.issued_date, invoice.requested_date) AS business_date,
                       CASE WHEN invoice.invoice_type = 'RED_LETTER' THEN -invoice.amount ELSE invoice.amount END AS amount,
                       COALESCE(contract.currency, project.currency) AS currency,
                       NULL AS allocated_amount, invoice.invoice_no, invoice.invoice_type,
                       COALESCE((SELECT SUM(prior.amount) FROM fin_receipt prior
                                 WHERE prior.project_id = invoice.project_id
                                   AND prior.receipt_date &lt;= COALESCE(invoice.issued_date, invoice.requested_date)
                                   AND prior.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0)
                           AS cumulative_receipt_amount,
                       COALESCE((SELECT SUM(CASE WHEN prior.invoice_type = 'RED_LETTER'
                                                THEN -prior.amount ELSE prior.amount END)
                                 FROM fin_invoice prior
                                 WHERE prior.project_id = invoice.project_id
                                   AND COALESCE(prior.issued_date, prior.requested_date)
                                       &lt;= COALESCE(invoice.issued_date, invoice.requested_date)
                                   AND prior.status IN ('ISSUED','RED_LETTERED')), 0) AS cumulative_invoice_amount,
                       COALESCE((SELECT SUM(receivable.outstanding_amount) FROM fin_receivable receivable
                                 WHERE receivable.project_id = invoice.project_id
                                   AND receivable.status &lt;&gt; 'VOID'), 0) AS outstanding_amount,
                       (SELECT source.public_id FROM src_source_document source
                        WHERE source.id = invoice.source_document_id) AS source_document_id,
                       invoice.status, invoice.updated_at AS updated_at,
                       CASE WHEN invoice.invoice_type = 'RED_LETTER' THEN -invoice.amount ELSE invoice.amount END
                           AS metric_amount
                FROM fin_invoice invoice
                JOIN md_company company ON company.id = invoice.company_id
                JOIN md_project project ON project.id = invoice.project_id
                LEFT JOIN md_contract contract ON contract.id = invoice.contract_id
                JOIN md_counterparty customer ON customer.id = invoice.counterparty_id
                WHERE invoice.status IN ('ISSUED','RED_LETTERED')
                  AND EXISTS (
                    SELECT 1 FROM iam_scope scope
                    JOIN iam_role role ON role.id = scope.role_id
                    JOIN iam_permission permission ON permission.id = scope.permission_id
                    WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                      AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                      AND scope.valid_from &lt;= #{scopeAsOf}
                      AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                      AND (scope.scope_type = 'GLOBAL'
                           OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                           OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                               AND (scope.company_public_id IS NULL
                                    OR scope.company_public_id = company.public_id)))
                  )
              </when>
              <when test="reportCode == 'payment-progress'">
                SELECT payment.public_id AS row_id, payment.business_no, project.name AS project_name,
                       company.public_id AS company_public_id, company.name AS company_name,
                       supplier.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                       payment.requested_date, payment.requested_amount, payment.approved_amount,
                       payment.submitted_at, payment.checked_at, payment.approved_at, payment.status,
                       payment.requested_date AS business_date, payment.currency,
                       COALESCE(result.result_type, '') AS offline_result,
                       payment.paid_amount AS result_amount,
                       result.public_id AS result_id, result.paid_date, result.transaction_no,
                       COALESCE((SELECT COUNT(DISTINCT result_file.file_id)
                                 FROM fin_payment_result_file result_file
                                 JOIN fin_payment_result verified_result
                                   ON verified_result.id = result_file.payment_result_id
                                 WHERE verified_result.payment_id = payment.id
                                   AND verified_result.status = 'VERIFIED'), 0)
                           + COALESCE((SELECT COUNT(DISTINCT direct_result.receipt_file_id)
                                       FROM fin_payment_result direct_result
                                       WHERE direct_result.payment_id = payment.id
                                         AND direct_result.status = 'VERIFIED'
                                         AND direct_result.receipt_file_id IS NOT NULL
                                         AND NOT EXISTS (
                                           SELECT 1 FROM fin_payment_result_file linked_receipt
                                           JOIN fin_payment_result linked_result
                                             ON linked_result.id = linked_receipt.payment_result_id
                                           WHERE linked_result.payment_id = payment.id
                                             AND linked_receipt.file_id = direct_result.receipt_file_id
                                         )), 0) AS receipt_file_count,
                       COALESCE((SELECT voucher.status FROM acc_event event
                                 LEFT JOIN acc_voucher voucher ON voucher.id = event.voucher_id
                                 WHERE event.source_type IN ('PAYMENT', 'PAYMENT_REFUND')
                                   AND EXISTS (
                                     SELECT 1 FROM fin_payment_result event_result
                                     WHERE event_result.payment_id = payment.id
                                       AND event_result.public_id = event.source_public_id
                                       AND event_result.status = 'VERIFIED'
                                   )
                                 ORDER BY event.id DESC LIMIT 1), 'NOT_CREATED') AS accounting_status,
                       (SELECT source.public_id FROM src_source_document source
                        WHERE source.id = payment.source_document_id) AS source_document_id,
                       payment.updated_at AS updated_at, payment.requested_amount AS metric_amount
                FROM fin_payment_request payment
                JOIN md_company company ON company.id = payment.company_id
                JOIN md_project project ON project.id = payment.project_id
                JOIN md_counterparty supplier ON supplier.id = payment.supplier_id
                LEFT JOIN fin_payment_result result ON result.id = (
                  SELECT candidate.id FROM fin_payment_result candidate
                  WHERE candidate.payment_id = payment.id AND candidate.status = 'VERIFIED'
                  ORDER BY candidate.verified_at DESC, candidate.id DESC LIMIT 1
                )
                WHERE payment.status &lt;&gt; 'VOID'
                  AND EXISTS (
                    SELECT 1 FROM iam_scope scope
                    JOIN iam_role role ON role.id = scope.role_id
                    JOIN iam_permission permission ON permission.id = scope.permission_id
                    WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                      AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                      AND scope.valid_from &lt;= #{scopeAsOf}
                      AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                      AND (scope.scope_type = 'GLOBAL'
                           OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                           OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                               AND (scope.company_public_id IS NULL
                                    OR scope.company_public_id = company.public_id)))
                  )
              </when>
              <when test="reportCode == 'workflow-duration'">
                SELECT task.public_id AS row_id, document.business_no, project.name AS project_name,
                       company.public_id AS company_public_id, company.name AS company_name,
                       NULL AS counterparty_public_id, project.public_id AS project_public_id, NULL AS currency,
                       document.form_type, document.public_id AS source_document_id,
                       document_version.public_id AS source_version_id, instance.public_id AS workflow_instance_id,
                       task.node_code, task.status, task.created_at AS arrived_at,
                       CASE WHEN task.status = 'PENDING' THEN NULL ELSE task.updated_at END AS completed_at,
                       TIMESTAMPDIFF(SECOND, task.created_at,
                           CASE WHEN task.status = 'PENDING' THEN UTC_TIMESTAMP(3) ELSE task.updated_at END)
                           AS duration_seconds,
                       (SELECT COUNT(*) FROM wf_action action
                        WHERE action.task_id = task.id AND action.action = 'RETURN') AS return_count,
                       CASE WHEN task.status = 'PENDING' THEN 1 ELSE 0 END AS pending_task_count,
                       DATE(task.created_at) AS business_date, task.updated_at AS updated_at,
                       TIMESTAMPDIFF(SECOND, task.created_at,
                           CASE WHEN task.status = 'PENDING' THEN UTC_TIMESTAMP(3) ELSE task.updated_at END)
                           AS metric_amount
                FROM wf_task task
                JOIN wf_instance instance ON instance.id = task.instance_id
                JOIN src_document_version document_version ON document_version.id = instance.source_version_id
                JOIN src_source_document document ON document.id = document_version.source_document_id
                LEFT JOIN md_project project ON project.id = document.project_id
                JOIN md_company company ON company.id = document.company_id
                WHERE EXISTS (
                  SELECT 1 FROM iam_scope scope
                  JOIN iam_role role ON role.id = scope.role_id
                  JOIN iam_permission permission ON permission.id = scope.permission_id
                  WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                    AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                    AND scope.valid_from &lt;= #{scopeAsOf}
                    AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                    AND (scope.scope_type = 'GLOBAL'
                         OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                         OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                             AND (scope.company_public_id IS NULL
                                  OR scope.company_public_id = company.public_id)))
                )
              </when>
              <when test="reportCode == 'archive-completeness'">
                SELECT COALESCE(package.public_id, project.public_id) AS row_id,
                       COALESCE(package.business_no, project.business_no) AS business_no,
                       project.name AS project_name, company.public_id AS company_public_id,
                       company.name AS company_name, NULL AS counterparty_public_id,
                       project.public_id AS project_public_id, NULL AS currency, package.public_id AS package_id,
                       COALESCE(package.package_version, 0) AS package_version,
                       COALESCE(package.completeness, 0) AS completeness,
                       COALESCE((SELECT COUNT(*) FROM arc_package_item item
                                 WHERE item.package_id = package.id AND item.status = 'MISSING'), 0) AS missing_count,
                       CASE WHEN package.status IN ('PREPARING','CHECKED','REVIEWING','RETURNED')
                            THEN COALESCE((SELECT COUNT(*) FROM arc_package_item item
                                          WHERE item.package_id = package.id AND item.status = 'MISSING'), 0)
                            ELSE 0 END AS pending_count,
                       COALESCE((SELECT COUNT(*) FROM arc_package_item item
                                 WHERE item.package_id = package.id AND item.status = 'NOT_APPLICABLE'), 0)
                           AS not_applicable_count,
                       COALESCE((SELECT COUNT(*) FROM arc_package_item item
                                 WHERE item.package_id = package.id AND item.status = 'PRESENT'), 0) AS present_count,
                       COALESCE((SELECT COUNT(*) FROM arc_package_item item
                                 WHERE item.package_id = package.id), 0) AS total_item_count,
                       COALESCE(package.frozen, FALSE) AS frozen,
                       COALESCE(package.status, 'NOT_CREATED') AS status,
                       DATE(COALESCE(package.updated_at, project.updated_at)) AS business_date,
                       COALESCE(package.updated_at, project.updated_at) AS updated_at,
                       COALESCE(package.completeness, 0) AS metric_amount
                FROM md_project project
                JOIN md_company company ON company.id = project.company_id
                LEFT JOIN arc_package package ON package.id = (
                  SELECT latest.id FROM arc_package latest
                  WHERE latest.project_id = project.id
                  ORDER BY latest.package_version DESC LIMIT 1
                )
                WHERE EXISTS (
                  SELECT 1 FROM iam_scope scope
                  JOIN iam_role role ON role.id = scope.role_id
                  JOIN iam_permission permission ON permission.id = scope.permission_id
                  WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                    AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                    AND scope.valid_from &lt;= #{scopeAsOf}
                    AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                    AND (scope.scope_type = 'GLOBAL'
                         OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                         OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                             AND (scope.company_public_id IS NULL
                                  OR scope.company_public_id = company.public_id)))
                )
              </when>
            </choose>
            ) report WHERE 1=1 <if test="companyId != null">AND report.company_public_id = #{companyId}</if>
            <if test="projectId != null">AND report.project_public_id = #{projectId}</if>
            <if test="counterpartyId != null">AND report.counterparty_public_id = #{counterpartyId}</if>
            <if test="status != null">AND report.status = #{status}</if>
            <if test="keyword != null">AND (report.business_no LIKE CONCAT('%', #{keyword}, '%')
                 OR COALESCE(report.project_name, '') LIKE CONCAT('%', #{keyword}, '%')
                 OR COALESCE(report.company_name, '') LIKE CONCAT('%', #{keyword}, '%'))</if>
            <if test="dateFrom != null">AND report.business_date &gt;= #{dateFrom}</if>
            <if test="dateTo != null">AND report.business_date &lt;= #{dateTo}</if>
            </script>""")
    long count(@Param("reportCode") String reportCode,
               @Param("permissionCode") String permissionCode,
               @Param("userId") long userId,
               @Param("roleCode") String roleCode,
               @Param("scopeAsOf") LocalDateTime scopeAsOf,
               @Param("companyId") String companyId,
               @Param("projectId") String projectId,
               @Param("counterpartyId") String counterpartyId,
               @Param("keyword") String keyword,
               @Param("status") String status,
               @Param("dateFrom") LocalDate dateFrom,
               @Param("dateTo") LocalDate dateTo);

    // The summary query: its result record and the SQL that aggregates report rows for a given report code
    // (metric totals are summed, except for archive completeness, where they are averaged).
    /**
     * Aggregate over the filtered report rows. metricTotal is 0, never null, when no row matches.
     * totalElements is the row count after scope and filters. currencyCount counts distinct
     * non-NULL currencies. currencies is that set joined with commas in sorted order, and it is
     * null when no row has a currency.
     */
    record SummaryRow(BigDecimal metricTotal, long totalElements, long currencyCount, String currencies) {}

    /**
     * Every branch keeps a row only if the user holds an ACTIVE scope for the given role and
     * permission whose validity covers scopeAsOf. Both bounds are inclusive, and a NULL valid_to
     * means the scope never expires. The EXISTS test means several matching scopes still yield one
     * row, not duplicates. A GLOBAL scope matches every row. A COMPANY scope matches rows of that
     * company. A PROJECT scope matches rows of that project, and also of its company if the scope
     * names one.
     */
    @Select("""
            <script>SELECT
            <choose>
              <when test="reportCode == 'archive-completeness'">COALESCE(AVG(report.metric_amount), 0)</when>
              <otherwise>COALESCE(SUM(report.metric_amount), 0)</otherwise>
            </choose> AS metric_total, COUNT(*) AS total_elements, COUNT(DISTINCT report.currency) AS currency_count,
            GROUP_CONCAT(DISTINCT report.currency ORDER BY report.currency SEPARATOR ',') AS currencies FROM (
            <choose>
              <when test="reportCode == 'project-ledger'">
                SELECT project.public_id AS row_id, project.business_no, project.name AS project_name,
                company.public_id AS company_public_id, company.name AS company_name,
                customer.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                project.stage, project.finance_status, project.archive_status,
                CASE WHEN EXISTS (SELECT 1 FROM md_contract contract
                                  WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'
                                    AND contract.currency &lt;&gt; project.currency)
                          OR EXISTS (SELECT 1 FROM fin_receipt receipt
                                     WHERE receipt.project_id = project.id
                                       AND receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')
                                       AND receipt.currency &lt;&gt; project.currency)
                          OR EXISTS (SELECT 1 FROM fin_payment_request payment
                                     WHERE payment.project_id = project.id AND payment.status &lt;&gt; 'VOID'
                                       AND payment.currency &lt;&gt; project.currency)
                     THEN 'MIXED' ELSE project.currency END AS currency, project.status,
                COALESCE((SELECT SUM(contract.original_amount + contract.approved_change_amount)
                          FROM md_contract contract
                          WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'), 0) AS contract_amount,
                COALESCE((SELECT SUM(receipt.amount) FROM fin_receipt receipt
                          WHERE receipt.project_id = project.id
                            AND receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0) AS receipt_amount,
                COALESCE((SELECT SUM(payable.amount) FROM fin_payable payable
                          WHERE payable.project_id = project.id
                            AND payable.status IN ('CONFIRMED','PART_PAID','PAID')), 0) AS cost_amount,
                COALESCE((SELECT SUM(CASE WHEN result.result_type = 'REFUND' THEN -result.amount
                                          WHEN result.result_type = 'SUCCESS' THEN result.amount ELSE 0 END)
                          FROM fin_payment_result result
                          JOIN fin_payment_request payment ON payment.id = result.payment_id
                          WHERE payment.project_id = project.id AND result.status = 'VERIFIED'), 0) AS payment_amount,
                COALESCE((SELECT COUNT(*) FROM acc_voucher voucher
                          WHERE voucher.project_id = project.id AND voucher.status = 'COMPLETED'), 0) AS completed_voucher_count,
                COALESCE((SELECT COUNT(*) FROM acc_event event
                          WHERE event.project_id = project.id AND event.status IN ('PENDING','DRAFTED')), 0) AS pending_accounting_count,
                COALESCE((SELECT COUNT(*) FROM file_link link
                          WHERE link.project_public_id = project.public_id
                            AND link.archive_status IN ('ACTIVE','ARCHIVED','FROZEN')), 0) AS file_count,
                COALESCE((SELECT package.completeness FROM arc_package package
                          WHERE package.project_id = project.id
                          ORDER BY package.package_version DESC LIMIT 1), 0) AS completeness,
                COALESCE((SELECT package.status FROM arc_package package
                          WHERE package.project_id = project.id
                          ORDER BY package.package_version DESC LIMIT 1), 'NOT_CREATED') AS latest_package_status,
                DATE(GREATEST(project.updated_at,
                    COALESCE((SELECT MAX(contract.updated_at) FROM md_contract contract
                              WHERE contract.project_id = project.id), project.updated_at),
                    COALESCE((SELECT MAX(receipt.updated_at) FROM fin_receipt receipt
                              WHERE receipt.project_id = project.id), project.updated_at),
                    COALESCE((SELECT MAX(payment.updated_at) FROM fin_payment_request payment
                              WHERE payment.project_id = project.id), project.updated_at),
                    COALESCE((SELECT MAX(package.updated_at) FROM arc_package package
                              WHERE package.project_id = project.id), project.updated_at))) AS business_date,
                project.updated_at AS updated_at,
                COALESCE((SELECT SUM(contract.original_amount + contract.approved_change_amount)
                          FROM md_contract contract
                          WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'), 0) AS metric_amount
                FROM md_project project
                JOIN md_company company ON company.id = project.company_id
                LEFT JOIN md_counterparty customer ON customer.id = project.customer_id
                WHERE EXISTS (
                  SELECT 1 FROM iam_scope scope
                  JOIN iam_role role ON role.id = scope.role_id
                  JOIN iam_permission permission ON permission.id = scope.permission_id
                  WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                    AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                    AND scope.valid_from &lt;= #{scopeAsOf}
                    AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                    AND (scope.scope_type = 'GLOBAL'
                         OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                         OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                             AND (scope.company_public_id IS NULL
                                  OR scope.company_public_id = company.public_id)))
                )
              </when>
              <when test="reportCode == 'contract-execution'">
                SELECT contract.public_id AS row_id, contract.business_no, project.name AS project_name,
                company.public_id AS company_public_id, company.name AS company_name,
                counterparty.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                contract.name, contract.original_amount, contract.approved_change_amount,
                contract.settlement_amount, contract.currency, contract.status,
                COALESCE((SELECT SUM(CASE WHEN invoice.invoice_type = 'RED_LETTER'
                                          THEN -invoice.amount ELSE invoice.amount END)
                          FROM fin_invoice invoice
                          WHERE invoice.contract_id = contract.id
                            AND invoice.status IN ('ISSUED','RED_LETTERED')), 0) AS invoiced_amount,
                COALESCE((SELECT SUM(payable.amount) FROM fin_payable payable
                          WHERE payable.contract_id = contract.id
                            AND payable.status = 'PENDING'), 0) AS pending_payable_amount,
                COALESCE((SELECT SUM(payable.amount) FROM fin_payable payable
                          WHERE payable.contract_id = contract.id
                            AND payable.status IN ('CONFIRMED','PART_PAID','PAID')), 0) AS payable_amount,
                COALESCE((SELECT SUM(payable.paid_amount) FROM fin_payable payable
                          WHERE payable.contract_id = contract.id AND payable.status &lt;&gt; 'VOID'), 0) AS paid_amount,
                GREATEST(COALESCE(contract.settlement_amount,
                                  contract.original_amount + contract.approved_change_amount)
                         - COALESCE((SELECT SUM(payable.paid_amount) FROM fin_payable payable
                                     WHERE payable.contract_id = contract.id AND payable.status &lt;&gt; 'VOID'), 0), 0)
                    AS available_amount,
                DATE(GREATEST(contract.updated_at,
                    COALESCE((SELECT MAX(invoice.updated_at) FROM fin_invoice invoice
                              WHERE invoice.contract_id = contract.id), contract.updated_at),
                    COALESCE((SELECT MAX(payable.updated_at) FROM fin_payable payable
                              WHERE payable.contract_id = contract.id), contract.updated_at),
                    COALESCE((SELECT MAX(payment.updated_at) FROM fin_payment_request payment
                              WHERE payment.contract_id = contract.id), contract.updated_at))) AS business_date,
                contract.updated_at AS updated_at,
                COALESCE(contract.settlement_amount,
                         contract.original_amount + contract.approved_change_amount) AS metric_amount
                FROM md_contract contract
                JOIN md_company company ON company.id = contract.company_id
                JOIN md_project project ON project.id = contract.project_id
                JOIN md_counterparty counterparty ON counterparty.id = contract.counterparty_id
                WHERE EXISTS (
                  SELECT 1 FROM iam_scope scope
                  JOIN iam_role role ON role.id = scope.role_id
                  JOIN iam_permission permission ON permission.id = scope.permission_id
                  WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                    AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                    AND scope.valid_from &lt;= #{scopeAsOf}
                    AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                    AND (scope.scope_type = 'GLOBAL'
                         OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                         OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                             AND (scope.company_public_id IS NULL
                                  OR scope.company_public_id = company.public_id)))
                )
              </when>
              <when test="reportCode == 'receipt-invoice'">
                SELECT receipt.public_id AS row_id, receipt.business_no, project.name AS project_name,
                company.public_id AS company_public_id, company.name AS company_name,
                customer.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                'RECEIPT' AS record_type, receipt.receipt_date AS business_date, receipt.amount, receipt.currency,
                receipt.allocated_amount, NULL AS invoice_no, NULL AS invoice_type,
                COALESCE((SELECT SUM(prior.amount) FROM fin_receipt prior
                          WHERE prior.project_id = receipt.project_id
                            AND prior.receipt_date &lt;= receipt.receipt_date
                            AND prior.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0)
                    AS cumulative_receipt_amount,
                COALESCE((SELECT SUM(CASE WHEN prior.invoice_type = 'RED_LETTER'
                                          THEN -prior.amount ELSE prior.amount END)
                          FROM fin_invoice prior
                          WHERE prior.project_id = receipt.project_id
                            AND COALESCE(prior.issued_date, prior.requested_date) &lt;= receipt.receipt_date
                            AND prior.status IN ('ISSUED','RED_LETTERED')), 0) AS cumulative_invoice_amount,
                COALESCE((SELECT SUM(receivable.outstanding_amount) FROM fin_receivable receivable
                          WHERE receivable.project_id = receipt.project_id
                            AND receivable.status &lt;&gt; 'VOID'), 0) AS outstanding_amount,
                (SELECT source.public_id FROM src_source_document source
                 WHERE source.id = receipt.source_document_id) AS source_document_id,
                receipt.status, receipt.updated_at AS updated_at, receipt.amount AS metric_amount
                FROM fin_receipt receipt
                JOIN md_company company ON company.id = receipt.company_id
                LEFT JOIN md_project project ON project.id = receipt.project_id
                LEFT JOIN md_counterparty customer ON customer.id = receipt.customer_id
                WHERE receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')
                  AND EXISTS (
                    SELECT 1 FROM iam_scope scope
                    JOIN iam_role role ON role.id = scope.role_id
                    JOIN iam_permission permission ON permission.id = scope.permission_id
                    WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                      AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                      AND scope.valid_from &lt;= #{scopeAsOf}
                      AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                      AND (scope.scope_type = 'GLOBAL'
                           OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                           OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                               AND (scope.company_public_id IS NULL
                                    OR scope.company_public_id = company.public_id)))
                  )
                UNION ALL
                SELECT invoice.public_id AS row_id, invoice.business_no, project.name AS project_name,
                company.public_id AS company_public_id, company.name AS company_name,
                customer.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                'INVOICE' AS record_type, COALESCE(invoice.issued_date, invoice.requested_date) AS business_date,
                CASE WHEN invoice.invoice_type = 'RED_LETTER' THEN -invoice.amount ELSE invoice.amount END AS amount,
                COALESCE(contract.currency, project.currency) AS currency,
                NULL AS allocated_amount, invoice.invoice_no, invoice.invoice_type,
                COALESCE((SELECT SUM(prior.amount) FROM fin_receipt prior
                          WHERE prior.project_id = invoice.project_id
                            AND prior.receipt_date &lt;= COALESCE(invoice.issued_date, invoice.requested_date)
                            AND prior.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0)
                    AS cumulative_receipt_amount,
                COALESCE((SELECT SUM(CASE WHEN prior.invoice_type = 'RED_LETTER'
                                          THEN -prior.amount ELSE prior.amount END)
                          FROM fin_invoice prior
                          WHERE prior.project_id = invoice.project_id
                            AND COALESCE(prior.issued_date, prior.requested_date)
                                &lt;= COALESCE(invoice.issued_date, invoice.requested_date)
                            AND prior.status IN ('ISSUED','RED_LETTERED')), 0) AS cumulative_invoice_amount,
                COALESCE((SELECT SUM(receivable.outstanding_amount) FROM fin_receivable receivable
                          WHERE receivable.project_id = invoice.project_id
                            AND receivable.status &lt;&gt; 'VOID'), 0) AS outstanding_amount,
                (SELECT source.public_id FROM src_source_document source
                 WHERE source.id = invoice.source_document_id) AS source_document_id,
                invoice.status, invoice.updated_at AS updated_at,
                CASE WHEN invoice.invoice_type = 'RED_LETTER' THEN -invoice.amount ELSE invoice.amount END
                    AS metric_amount
                FROM fin_invoice invoice
                JOIN md_company company ON company.id = invoice.company_id
                JOIN md_project project ON project.id = invoice.project_id
                LEFT JOIN md_contract contract ON contract.id = invoice.contract_id
                JOIN md_counterparty customer ON customer.id = invoice.counterparty_id
                WHERE invoice.status IN ('ISSUED','RED_LETTERED')
                  AND EXISTS (
                    SELECT 1 FROM iam_scope scope
                    JOIN iam_role role ON role.id = scope.role_id
                    JOIN iam_permission permission ON permission.id = scope.permission_id
                    WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                      AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                      AND scope.valid_from &lt;= #{scopeAsOf}
                      AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                      AND (scope.scope_type = 'GLOBAL'
                           OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                           OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                               AND (scope.company_public_id IS NULL
                                    OR scope.company_public_id = company.public_id)))
                  )
              </when>
              <when test="reportCode == 'payment-progress'">
                SELECT payment.public_id AS row_id, payment.business_no, project.name AS project_name,
                company.public_id AS company_public_id, company.name AS company_name,
                supplier.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                payment.requested_date, payment.requested_amount, payment.approved_amount,
                payment.submitted_at, payment.checked_at, payment.approved_at, payment.status,
                payment.requested_date AS business_date, payment.currency,
                COALESCE(result.result_type, '') AS offline_result,
                payment.paid_amount AS result_amount,
                result.public_id AS result_id, result.paid_date, result.transaction_no,
                COALESCE((SELECT COUNT(DISTINCT result_file.file_id)
                          FROM fin_payment_result_file result_file
                          JOIN fin_payment_result verified_result
                            ON verified_result.id = result_file.payment_result_id
                          WHERE verified_result.payment_id = payment.id
                            AND verified_result.status = 'VERIFIED'), 0)
                    + COALESCE((SELECT COUNT(DISTINCT direct_result.receipt_file_id)
                                FROM fin_payment_result direct_result
                                WHERE direct_result.payment_id = payment.id
                                  AND direct_result.status = 'VERIFIED'
                                  AND direct_result.receipt_file_id IS NOT NULL
                                  AND NOT EXISTS (
                                    SELECT 1 FROM fin_payment_result_file linked_receipt
                                    JOIN fin_payment_result linked_result
                                      ON linked_result.id = linked_receipt.payment_result_id
                                    WHERE linked_result.payment_id = payment.id
                                      AND linked_receipt.file_id = direct_result.receipt_file_id
                                  )), 0) AS receipt_file_count,
                COALESCE((SELECT voucher.status FROM acc_event event
                          LEFT JOIN acc_voucher voucher ON voucher.id = event.voucher_id
                          WHERE event.source_type IN ('PAYMENT', 'PAYMENT_REFUND')
                            AND EXISTS (
                              SELECT 1 FROM fin_payment_result event_result
                              WHERE event_result.payment_id = payment.id
                                AND event_result.public_id = event.source_public_id
                                AND event_result.status = 'VERIFIED'
                            )
                          ORDER BY event.id DESC LIMIT 1), 'NOT_CREATED') AS accounting_status,
                (SELECT source.public_id FROM src_source_document source
                 WHERE source.id = payment.source_document_id) AS source_document_id,
                payment.updated_at AS updated_at, payment.requested_amount AS metric_amount
                FROM fin_payment_request payment
                JOIN md_company company ON company.id = payment.company_id
                JOIN md_project project ON project.id = payment.project_id
                JOIN md_counterparty supplier ON supplier.id = payment.supplier_id
                LEFT JOIN fin_payment_result result ON result.id = (
                  SELECT candidate.id FROM fin_payment_result candidate
                  WHERE candidate.payment_id = payment.id AND candidate.status = 'VERIFIED'
                  ORDER BY candidate.verified_at DESC, candidate.id DESC LIMIT 1
                )
                WHERE payment.status &lt;&gt; 'VOID'
                  AND EXISTS (
                    SELECT 1 FROM iam_scope scope
                    JOIN iam_role role ON role.id = scope.role_id
                    JOIN iam_permission permission ON permission.id = scope.permission_id
                    WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                      AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                      AND scope.valid_from &lt;= #{scopeAsOf}
                      AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                      AND (scope.scope_type = 'GLOBAL'
                           OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                           OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                               AND (scope.company_public_id IS NULL
                                    OR scope.company_public_id = company.public_id)))
                  )
              </when>
              <when test="reportCode == 'workflow-duration'">
                SELECT task.public_id AS row_id, document.business_no, project.name AS project_name,
                company.public_id AS company_public_id, company.name AS company_name,
                NULL AS counterparty_public_id, project.public_id AS project_public_id, NULL AS currency,
                document.form_type, document.public_id AS source_document_id,
                document_version.public_id AS source_version_id, instance.public_id AS workflow_instance_id,
                task.node_code, task.status, task.created_at AS arrived_at,
                CASE WHEN task.status = 'PENDING' THEN NULL ELSE task.updated_at END AS completed_at,
                TIMESTAMPDIFF(SECOND, task.created_at,
                    CASE WHEN task.status = 'PENDING' THEN UTC_TIMESTAMP(3) ELSE task.updated_at END)
                    AS duration_seconds,
                (SELECT COUNT(*) FROM wf_action action
                 WHERE action.task_id = task.id AND action.action = 'RETURN') AS return_count,
                CASE WHEN task.status = 'PENDING' THEN 1 ELSE 0 END AS pending_task_count,
                DATE(task.created_at) AS business_date, task.updated_at AS updated_at,
                TIMESTAMPDIFF(SECOND, task.created_at,
                    CASE WHEN task.status = 'PENDING' THEN UTC_TIMESTAMP(3) ELSE task.updated_at END)
                    AS metric_amount
                FROM wf_task task
                JOIN wf_instance instance ON instance.id = task.instance_id
                JOIN src_document_version document_version ON document_version.id = instance.source_version_id
                JOIN src_source_document document ON document.id = document_version.source_document_id
                LEFT JOIN md_project project ON project.id = document.project_id
                JOIN md_company company ON company.id = document.company_id
                WHERE EXISTS (
                  SELECT 1 FROM iam_scope scope
                  JOIN iam_role role ON role.id = scope.role_id
                  JOIN iam_permission permission ON permission.id = scope.permission_id
                  WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                    AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                    AND scope.valid_from &lt;= #{scopeAsOf}
                    AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                    AND (scope.scope_type = 'GLOBAL'
                         OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                         OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                             AND (scope.company_public_id IS NULL
                                  OR scope.company_public_id = company.public_id)))
                )
              </when>
              <when test="reportCode == 'archive-completeness'">
                SELECT COALESCE(package.public_id, project.public_id) AS row_id,
                COALESCE(package.business_no, project.business_no) AS business_no,
                project.name AS project_name, company.public_id AS company_public_id,
                company.name AS company_name, NULL AS counterparty_public_id,
                project.public_id AS project_public_id, NULL AS currency, package.public_id AS package_id,
                COALESCE(package.package_version, 0) AS package_version,
                COALESCE(package.completeness, 0) AS completeness,
                COALESCE((SELECT COUNT(*) FROM arc_package_item item
                          WHERE item.package_id = package.id AND item.status = 'MISSING'), 0) AS missing_count,
                CASE WHEN package.status IN ('PREPARING','CHECKED','REVIEWING','RETURNED')
                     THEN COALESCE((SELECT COUNT(*) FROM arc_package_item item
                                   WHERE item.package_id = package.id AND item.status = 'MISSING'), 0)
                     ELSE 0 END AS pending_count,
                COALESCE((SELECT COUNT(*) FROM arc_package_item item
                          WHERE item.package_id = package.id AND item.status = 'NOT_APPLICABLE'), 0)
                    AS not_applicable_count,
                COALESCE((SELECT COUNT(*) FROM arc_package_item item
                          WHERE item.package_id = package.id AND item.status = 'PRESENT'), 0) AS present_count,
                COALESCE((SELECT COUNT(*) FROM arc_package_item item
                          WHERE item.package_id = package.id), 0) AS total_item_count,
                COALESCE(package.frozen, FALSE) AS frozen,
                COALESCE(package.status, 'NOT_CREATED') AS status,
                DATE(COALESCE(package.updated_at, project.updated_at)) AS business_date,
                COALESCE(package.updated_at, project.updated_at) AS updated_at,
                COALESCE(package.completeness, 0) AS metric_amount
                FROM md_project project
                JOIN md_company company ON company.id = project.company_id
                LEFT JOIN arc_package package ON package.id = (
                  SELECT latest.id FROM arc_package latest
                  WHERE latest.project_id = project.id
                  ORDER BY latest.package_version DESC LIMIT 1
                )
                WHERE EXISTS (
                  SELECT 1 FROM iam_scope scope
                  JOIN iam_role role ON role.id = scope.role_id
                  JOIN iam_permission permission ON permission.id = scope.permission_id
                  WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                    AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                    AND scope.valid_from &lt;= #{scopeAsOf}
                    AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                    AND (scope.scope_type = 'GLOBAL'
                         OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                         OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                             AND (scope.company_public_id IS NULL
                                  OR scope.company_public_id = company.public_id)))
                )
              </when>
            </choose>
            ) report WHERE 1=1
            <if test="companyId != null">AND report.company_public_id = #{companyId}</if>
            <if test="projectId != null">AND report.project_public_id = #{projectId}</if>
            <if test="counterpartyId != null">AND report.counterparty_public_id = #{counterpartyId}</if>
            <if test="status != null">AND report.status = #{status}</if>
            <if test="keyword != null">AND (report.business_no LIKE CONCAT('%', #{keyword}, '%')
                 OR COALESCE(report.project_name, '') LIKE CONCAT('%', #{keyword}, '%')
                 OR COALESCE(report.company_name, '') LIKE CONCAT('%', #{keyword}, '%'))</if>
            <if test="dateFrom != null">AND report.business_date &gt;= #{dateFrom}</if>
            <if test="dateTo != null">AND report.business_date &lt;= #{dateTo}</if>
            </script>""")
    SummaryRow summary(@Param("reportCode") String reportCode, @Param("permissionCode") String permissionCode,
                       @Param("userId") long userId,
                       @Param("roleCode") String roleCode, @Param("scopeAsOf") LocalDateTime scopeAsOf,
                       @Param("companyId") String companyId,
                       @Param("projectId") String projectId, @Param("counterpartyId") String counterpartyId,
                       @Param("keyword") String keyword,
                       @Param("status") String status, @Param("dateFrom") LocalDate dateFrom,
                       @Param("dateTo") LocalDate dateTo);

    /*
     * Declares the query that fetches a single report row, limited by the caller's
     * permission scope and by optional filters.
     */
    /**
     * The text inside script is parsed as XML before it becomes SQL, so comparisons must stay
     * written as &lt; and &gt;; a raw less-than sign would break parsing of the whole statement.
     */
    @Select("""
<script>SELECT * FROM (<choose>
  <when test="reportCode == 'project-ledger'">
    SELECT project.public_id AS row_id, project.business_no, project.name AS project_name,
           company.public_id AS company_public_id, company.name AS company_name,
           customer.public_id AS counterparty_public_id, project.public_id AS project_public_id,
           project.stage, project.finance_status, project.archive_status,
           CASE WHEN EXISTS (SELECT 1 FROM md_contract contract
                             WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'
                               AND contract.currency &lt;&gt; project.currency)
                     OR EXISTS (SELECT 1 FROM fin_receipt receipt
                                WHERE receipt.project_id = project.id
                                  AND receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')
                                  AND receipt.currency &lt;&gt; project.currency)
                     OR EXISTS (SELECT 1 FROM fin_payment_request payment
                                WHERE payment.project_id = project.id AND payment.status &lt;&gt; 'VOID'
                                  AND payment.currency &lt;&gt; project.currency)
                THEN 'MIXED' ELSE project.currency END AS currency, project.status,
           COALESCE((SELECT SUM(contract.original_amount + contract.approved_change_amount)
                     FROM md_contract contract
                     WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'), 0) AS contract_amount,
           COALESCE((SELECT SUM(receipt.amount) FROM fin_receipt receipt
                     WHERE receipt.project_id = project.id
                       AND receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0) AS receipt_amount,
           COALESCE((SELECT SUM(payable.amount) FROM fin_payable payable
                     WHERE payable.project_id = project.id
                       AND payable.status IN ('CONFIRMED','PART_PAID','PAID')), 0) AS cost_amount,
           COALESCE((SELECT SUM(CASE WHEN result.result_type = 'REFUND' THEN -result.amount
                                     WHEN result.result_type = 'SUCCESS' THEN result.amount ELSE 0 END)
                     FROM fin_payment_result result
                     JOIN fin_payment_request payment ON payment.id = result.payment_id
                     WHERE payment.project_id = project.id AND result.status = 'VERIFIED'), 0) AS payment_amount,
           COALESCE((SELECT COUNT(*) FROM acc_voucher voucher
                     WHERE voucher.project_id = project.id AND voucher.status = 'COMPLETED'), 0) AS completed_voucher_count,
           COALESCE((SELECT COUNT(*) FROM acc_event event
                     WHERE event.project_id = project.id AND event.status IN ('PENDING','DRAFTED')), 0) AS pending_accounting_count,
           COALESCE((SELECT COUNT(*) FROM file_link link
                     WHERE link.project_public_id = project.public_id
                       AND link.archive_status IN ('ACTIVE','ARCHIVED','FROZEN')), 0) AS file_count,
           COALESCE((SELECT package.completeness FROM arc_package package
                     WHERE package.project_id = project.id
                     ORDER BY package.package_version DESC LIMIT 1), 0) AS completeness,
           COALESCE((SELECT package.status FROM arc_package package
                     WHERE package.project_id = project.id
                     ORDER BY package.package_version DESC LIMIT 1), 'NOT_CREATED') AS latest_package_status,
           DATE(GREATEST(project.updated_at,
               COALESCE((SELECT MAX(contract.updated_at) FROM md_contract contract
                         WHERE contract.project_id = project.id), project.updated_at),
               COALESCE((SELECT MAX(receipt.updated_at) FROM fin_receipt receipt
                         WHERE receipt.project_id = project.id), project.updated_at),
               COALESCE((SELECT MAX(payment.updated_at) FROM fin_payment_request payment
                         WHERE payment.project_id = project.id), project.updated_at),
               COALESCE((SELECT MAX(package.updated_at) FROM arc_package package
                         WHERE package.project_id = project.id), project.updated_at))) AS business_date,
           project.updated_at AS updated_at,
           COALESCE((SELECT SUM(contract.original_amount + contract.approved_change_amount)
                     FROM md_contract contract
                     WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'), 0) AS metric_amount
    FROM md_project project
    JOIN md_company company ON company.id = project.company_id
    LEFT JOIN md_counterparty customer ON customer.id = project.customer_id
    WHERE EXISTS (
      SELECT 1 FROM iam_scope scope
      JOIN iam_role role ON role.id = scope.role_id
      JOIN iam_permission permission ON permission.id = scope.permission_id
      WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
        AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
        AND scope.valid_from &lt;= #{scopeAsOf}
        AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
        AND (scope.scope_type = 'GLOBAL'
             OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
             OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                 AND (scope.company_public_id IS NULL
                      OR scope.company_public_id = company.public_id)))
    )
  </when>
  <when test="reportCode == 'contract-execution'">
    SELECT contract.public_id AS row_id, contract.business_no, project.name AS project_name,
           company.public_id AS company_public_id, company.name AS company_name,
           counterparty.public_id AS counterparty_public_id, project.public_id AS project_public_id,
           contract.name, contract.original_amount, contract.approved_change_amount,
           contract.settlement_amount, contract.currency, contract.status,
           COALESCE((SELECT SUM(CASE WHEN invoice.invoice_type = 'RED_LETTER'
                                    THEN -invoice.amount ELSE invoice.amount END)
                     FROM fin_invoice invoice
                     WHERE invoice.contract_id = contract.id
                       AND invoice.status IN ('ISSUED','RED_LETTERED')), 0) AS invoiced_amount,
           COALESCE((SELECT SUM(payable.amount) FROM fin_payable payable
                     WHERE payable.contract_id = contract.id
                       AND payable.status = 'PENDING'), 0) AS pending_payable_amount,
           COALESCE((SELECT SUM(payable.amount) FROM fin_payable payable
                     WHERE payable.contract_id = contract.id
                       AND payable.status IN ('CONFIRMED','PART_PAID','PAID')), 0) AS payable_amount,
           COALESCE((SELECT SUM(payable.paid_amount) FROM fin_payable payable
                     WHERE payable.contract_id = contract.id AND payable.status &lt;&gt; 'VOID'), 0) AS paid_amount,
           GREATEST(COALESCE(contract.settlement_amount,
                             contract.original_amount + contract.approved_change_amount)
                    - COALESCE((SELECT SUM(payable.paid_amount) FROM fin_payable payable
                                WHERE payable.contract_id = contract.id AND payable.status &lt;&gt; 'VOID'), 0), 0)
               AS available_amount,
           DATE(GREATEST(contract.updated_at,
               COALESCE((SELECT MAX(invoice.updated_at) FROM fin_invoice invoice
                         WHERE invoice.contract_id = contract.id), contract.updated_at),
               COALESCE((SELECT MAX(payable.updated_at) FROM fin_payable payable
                         WHERE payable.contract_id = contract.id), contract.updated_at),
               COALESCE((SELECT MAX(payment.updated_at) FROM fin_payment_request payment
                         WHERE payment.contract_id = contract.id), contract.updated_at))) AS business_date,
           contract.updated_at AS updated_at,
           COALESCE(contract.settlement_amount,
                    contract.original_amount + contract.approved_change_amount) AS metric_amount
    FROM md_contract contract
    JOIN md_company company ON company.id = contract.company_id
    JOIN md_project project ON project.id = contract.project_id
    JOIN md_counterparty counterparty ON counterparty.id = contract.counterparty_id
    WHERE EXISTS (
      SELECT 1 FROM iam_scope scope
      JOIN iam_role role ON role.id = scope.role_id
      JOIN iam_permission permission ON permission.id = scope.permission_id
      WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
        AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
        AND scope.valid_from &lt;= #{scopeAsOf}
        AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
        AND (scope.scope_type = 'GLOBAL'
             OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
             OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                 AND (scope.company_public_id IS NULL
                      OR scope.company_public_id = company.public_id)))
    )
  </when>
  <when test="reportCode == 'receipt-invoice'">
    SELECT receipt.public_id AS row_id, receipt.business_no, project.name AS project_name,
           company.public_id AS company_public_id, company.name AS company_name,
           customer.public_id AS counterparty_public_id, project.public_id AS project_public_id,
           'RECEIPT' AS record_type, receipt.receipt_date AS business_date, receipt.amount, receipt.currency,
           receipt.allocated_amount, NULL AS invoice_no, NULL AS invoice_type,
           COALESCE((SELECT SUM(prior.amount) FROM fin_receipt prior
                     WHERE prior.project_id = receipt.project_id
                       AND prior.receipt_date &lt;= receipt.receipt_date
                       AND prior.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0)
               AS cumulative_receipt_amount,
           COALESCE((SELECT SUM(CASE WHEN prior.invoice_type = 'RED_LETTER'
                                    THEN -prior.amount ELSE prior.amount END)
                     FROM fin_invoice prior
                     WHERE prior.project_id = receipt.project_id
                       AND COALESCE(prior.issued_date, prior.requested_date) &lt;= receipt.receipt_date
                       AND prior.status IN ('ISSUED','RED_LETTERED')), 0) AS cumulative_invoice_amount,
           COALESCE((SELECT SUM(receivable.outstanding_amount) FROM fin_receivable receivable
                     WHERE receivable.project_id = receipt.project_id
                       AND receivable.status &lt;&gt; 'VOID'), 0) AS outstanding_amount,
           (SELECT source.public_id FROM src_source_document source
            WHERE source.id = receipt.source_document_id) AS source_document_id,
           receipt.status, receipt.updated_at AS updated_at, receipt.amount AS metric_amount
    FROM fin_receipt receipt
    JOIN md_company company ON company.id = receipt.company_id
    LEFT JOIN md_project project ON project.id = receipt.project_id
    LEFT JOIN md_counterparty customer ON customer.id = receipt.customer_id
    WHERE receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')
      AND EXISTS (
        SELECT 1 FROM iam_scope scope
        JOIN iam_role role ON role.id = scope.role_id
        JOIN iam_permission permission ON permission.id = scope.permission_id
        WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
          AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
          AND scope.valid_from &lt;= #{scopeAsOf}
          AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
          AND (scope.scope_type = 'GLOBAL'
               OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
               OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                   AND (scope.company_public_id IS NULL
                        OR scope.company_public_id = company.public_id)))
      )
    UNION ALL
    SELECT invoice.public_id AS row_id, invoice.business_no, project.name AS project_name,
           company.public_id AS company_public_id, company.name AS company_name,
           customer.public_id AS counterparty_public_id, project.public_id AS project_public_id,
           'INVOICE' AS record_type, COALESCE(invoice.issued_date, invoice.requested_date) AS business_date,
           CASE WHEN invoice.invoice_type = 'RED_LETTER' THEN -invoice.amount ELSE invoice.amount END AS amount,
           COALESCE(contract.currency, project.currency) AS currency,
           NULL AS allocated_amount, invoice.invoice_no, invoice.invoice_type,
           COALESCE((SELECT SUM(prior.amount) FROM fin_receipt prior
                     WHERE prior.project_id = invoice.project_id
                       AND prior.receipt_date &lt;= COALESCE(invoice.issued_date, invoice.requested_date)
                       AND prior.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0)
               AS cumulative_receipt_amount,
           COALESCE((SELECT SUM(CASE WHEN prior.invoice_type = 'RED_LETTER'
                                    THEN -prior.amount ELSE prior.amount END)
                     FROM fin_invoice prior
                     WHERE prior.project_id = invoice.project_id
                       AND COALESCE(prior.issued_date, prior.requested_date)
                           &lt;= COALESCE(invoice.issued_date, invoice.requested_date)
                       AND prior.status IN ('ISSUED','RED_LETTERED')), 0) AS cumulative_invoice_amount,
           COALESCE((SELECT SUM(receivable.outstanding_amount) FROM fin_receivable receivable
                     WHERE receivable.project_id = invoice.project_id
                       AND receivable.status &lt;&gt; 'VOID'), 0) AS outstanding_amount,
           (SELECT source.public_id FROM src_source_document source
            WHERE source.id = invoice.source_document_id) AS source_document_id,
           invoice.status, invoice.updated_at AS updated_at,
           CASE WHEN invoice.invoice_type = 'RED_LETTER' THEN -invoice.amount ELSE invoice.amount END
               AS metric_amount
    FROM fin_invoice invoice
    JOIN md_company company ON company.id = invoice.company_id
    JOIN md_project project ON project.id = invoice.project_id
    LEFT JOIN md_contract contract ON contract.id = invoice.contract_id
    JOIN md_counterparty customer ON customer.id = invoice.counterparty_id
    WHERE invoice.status IN ('ISSUED','RED_LETTERED')
      AND EXISTS (
        SELECT 1 FROM iam_scope scope
        JOIN iam_role role ON role.id = scope.role_id
        JOIN iam_permission permission ON permission.id = scope.permission_id
        WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
          AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
          AND scope.valid_from &lt;= #{scopeAsOf}
          AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
          AND (scope.scope_type = 'GLOBAL'
               OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
               OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                   AND (scope.company_public_id IS NULL
                        OR scope.company_public_id = company.public_id)))
      )
  </when>
  <when test="reportCode == 'payment-progress'">
    SELECT payment.public_id AS row_id, payment.business_no, project.name AS project_name,
           company.public_id AS company_public_id, company.name AS company_name,
           supplier.public_id AS counterparty_public_id, project.public_id AS project_public_id,
           payment.requested_date, payment.requested_amount, payment.approved_amount,
           payment.submitted_at, payment.checked_at, payment.approved_at, payment.status,
           payment.requested_date AS business_date, payment.currency,
           COALESCE(result.result_type, '') AS offline_result,
           payment.paid_amount AS result_amount,
           result.public_id AS result_id, result.paid_date, result.transaction_no,
           COALESCE((SELECT COUNT(DISTINCT result_file.file_id)
                     FROM fin_payment_result_file result_file
                     JOIN fin_payment_result verified_result
                       ON verified_result.id = result_file.payment_result_id
                     WHERE verified_result.payment_id = payment.id
                       AND verified_result.status = 'VERIFIED'), 0)
               + COALESCE((SELECT COUNT(DISTINCT direct_result.receipt_file_id)
                           FROM fin_payment_result direct_result
                           WHERE direct_result.payment_id = payment.id
                             AND direct_result.status = 'VERIFIED'
                             AND direct_result.receipt_file_id IS NOT NULL
                             AND NOT EXISTS (
                               SELECT 1 FROM fin_payment_result_file linked_receipt
                               JOIN fin_payment_result linked_result
                                 ON linked_result.id = linked_receipt.payment_result_id
                               WHERE linked_result.payment_id = payment.id
                                 AND linked_receipt.file_id = direct_result.receipt_file_id
                             )), 0) AS receipt_file_count,
           COALESCE((SELECT voucher.status FROM acc_event event
                     LEFT JOIN acc_voucher voucher ON voucher.id = event.voucher_id
                     WHERE event.source_type IN ('PAYMENT', 'PAYMENT_REFUND')
                       AND EXISTS (
                         SELECT 1 FROM fin_payment_result event_result
                         WHERE event_result.payment_id = payment.id
                           AND event_result.public_id = event.source_public_id
                           AND event_result.status = 'VERIFIED'
                       )
                     ORDER BY event.id DESC LIMIT 1), 'NOT_CREATED') AS accounting_status,
           (SELECT source.public_id FROM src_source_document source
            WHERE source.id = payment.source_document_id) AS source_document_id,
           payment.updated_at AS updated_at, payment.requested_amount AS metric_amount
    FROM fin_payment_request payment
    JOIN md_company company ON company.id = payment.company_id
    JOIN md_project project ON project.id = payment.project_id
    JOIN md_counterparty supplier ON supplier.id = payment.supplier_id
    LEFT JOIN fin_payment_result result ON result.id = (
      SELECT candidate.id FROM fin_payment_result candidate
      WHERE candidate.payment_id = payment.id AND candidate.status = 'VERIFIED'
      ORDER BY candidate.verified_at DESC, candidate.id DESC LIMIT 1
    )
    WHERE payment.status &lt;&gt; 'VOID'
      AND EXISTS (
        SELECT 1 FROM iam_scope scope
        JOIN iam_role role ON role.id = scope.role_id
        JOIN iam_permission permission ON permission.id = scope.permission_id
        WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
          AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
          AND scope.valid_from &lt;= #{scopeAsOf}
          AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
          AND (scope.scope_type = 'GLOBAL'
               OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
               OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                   AND (scope.company_public_id IS NULL
                        OR scope.company_public_id = company.public_id)))
      )
  </when>
  <when test="reportCode == 'workflow-duration'">
    SELECT task.public_id AS row_id, document.business_no, project.name AS project_name,
           company.public_id AS company_public_id, company.name AS company_name,
           NULL AS counterparty_public_id, project.public_id AS project_public_id, NULL AS currency,
           document.form_type, document.public_id AS source_document_id,
           document_version.public_id AS source_version_id, instance.public_id AS workflow_instance_id,
           task.node_code, task.status, task.created_at AS arrived_at,
           CASE WHEN task.status = 'PENDING' THEN NULL ELSE task.updated_at END AS completed_at,
           TIMESTAMPDIFF(SECOND, task.created_at,
               CASE WHEN task.status = 'PENDING' THEN UTC_TIMESTAMP(3) ELSE task.updated_at END)
               AS duration_seconds,
           (SELECT COUNT(*) FROM wf_action action
            WHERE action.task_id = task.id AND action.action = 'RETURN') AS return_count,
           CASE WHEN task.status = 'PENDING' THEN 1 ELSE 0 END AS pending_task_count,
           DATE(task.created_at) AS business_date, task.updated_at AS updated_at,
           TIMESTAMPDIFF(SECOND, task.created_at,
               CASE WHEN task.status = 'PENDING' THEN UTC_TIMESTAMP(3) ELSE task.updated_at END)
               AS metric_amount
    FROM wf_task task
    JOIN wf_instance instance ON instance.id = task.instance_id
    JOIN src_document_version document_version ON document_version.id = instance.source_version_id
    JOIN src_source_document document ON document.id = document_version.source_document_id
    LEFT JOIN md_project project ON project.id = document.project_id
    JOIN md_company company ON company.id = document.company_id
    WHERE EXISTS (
      SELECT 1 FROM iam_scope scope
      JOIN iam_role role ON role.id = scope.role_id
      JOIN iam_permission permission ON permission.id = scope.permission_id
      WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
        AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
        AND scope.valid_from &lt;= #{scopeAsOf}
        AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
        AND (scope.scope_type = 'GLOBAL'
             OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
             OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                 AND (scope.company_public_id IS NULL
                      OR scope.company_public_id = company.public_id)))
    )
  </when>
  <when test="reportCode == 'archive-completeness'">
    SELECT COALESCE(package.public_id, project.public_id) AS row_id,
           COALESCE(package.business_no, project.business_no) AS business_no,
           project.name AS project_name, company.public_id AS company_public_id,
           company.name AS company_name, NULL AS counterparty_public_id,
           project.public_id AS project_public_id, NULL AS currency, package.public_id AS package_id,
           COALESCE(package.package_version, 0) AS package_version,
           COALESCE(package.completeness, 0) AS completeness,
           COALESCE((SELECT COUNT(*) FROM arc_package_item item
                     WHERE item.package_id = package.id AND item.status = 'MISSING'), 0) AS missing_count,
           CASE WHEN package.status IN ('PREPARING','CHECKED','REVIEWING','RETURNED')
                THEN COALESCE((SELECT COUNT(*) FROM arc_package_item item
                              WHERE item.package_id = package.id AND item.status = 'MISSING'), 0)
                ELSE 0 END AS pending_count,
           COALESCE((SELECT COUNT(*) FROM arc_package_item item
                     WHERE item.package_id = package.id AND item.status = 'NOT_APPLICABLE'), 0)
               AS not_applicable_count,
           COALESCE((SELECT COUNT(*) FROM arc_package_item item
                     WHERE item.package_id = package.id AND item.status = 'PRESENT'), 0) AS present_count,
           COALESCE((SELECT COUNT(*) FROM arc_package_item item
                     WHERE item.package_id = package.id), 0) AS total_item_count,
           COALESCE(package.frozen, FALSE) AS frozen,
           COALESCE(package.status, 'NOT_CREATED') AS status,
           DATE(COALESCE(package.updated_at, project.updated_at)) AS business_date,
           COALESCE(package.updated_at, project.updated_at) AS updated_at,
           COALESCE(package.completeness, 0) AS metric_amount
    FROM md_project project
    JOIN md_company company ON company.id = project.company_id
    LEFT JOIN arc_package package ON package.id = (
      SELECT latest.id FROM arc_package latest
      WHERE latest.project_id = project.id
      ORDER BY latest.package_version DESC LIMIT 1
    )
    WHERE EXISTS (
      SELECT 1 FROM iam_scope scope
      JOIN iam_role role ON role.id = scope.role_id
      JOIN iam_permission permission ON permission.id = scope.permission_id
      WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
        AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
        AND scope.valid_from &lt;= #{scopeAsOf}
        AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
        AND (scope.scope_type = 'GLOBAL'
             OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
             OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                 AND (scope.company_public_id IS NULL
                      OR scope.company_public_id = company.public_id)))
    )
  </when>
</choose>
) report WHERE report.row_id = #{rowId} AND 1=1 <if test="companyId != null">AND report.company_public_id = #{companyId}</if>
<if test="projectId != null">AND report.project_public_id = #{projectId}</if>
<if test="counterpartyId != null">AND report.counterparty_public_id = #{counterpartyId}</if>
<if test="status != null">AND report.status = #{status}</if>
<if test="keyword != null">AND (report.business_no LIKE CONCAT('%', #{keyword}, '%')
     OR COALESCE(report.project_name, '') LIKE CONCAT('%', #{keyword}, '%')
     OR COALESCE(report.company_name, '') LIKE CONCAT('%', #{keyword}, '%'))</if>
<if test="dateFrom != null">AND report.business_date &gt;= #{dateFrom}</if>
<if test="dateTo != null">AND report.business_date &lt;= #{dateTo}</if>
 LIMIT 1</script>""")
    Map<String, Object> findRow(@Param("reportCode") String reportCode,
            @Param("permissionCode") String permissionCode,
            @Param("rowId") String rowId,
            @Param("userId") long userId,
            @Param("roleCode") String roleCode,
            @Param("scopeAsOf") LocalDateTime scopeAsOf,
            @Param("companyId") String companyId,
            @Param("projectId") String projectId,
            @Param("counterpartyId") String counterpartyId,
            @Param("keyword") String keyword,
            @Param("status") String status,
            @Param("dateFrom") LocalDate dateFrom,
            @Param("dateTo") LocalDate dateTo);

    /**
     * MyBatis mapper for the reporting drill-down queries. MyBatis generates the implementation from
     * the annotations, so the SQL text is the whole behaviour and there is no Java body to change
     * alongside it. Records leave this mapper identified only by public_id values, never by internal
     * numeric ids. The query filters every parent row through the caller's iam_scope grant, so a new
     * method reading the same tables needs the same scope clause to keep visibility consistent with
     * the list views. Results come back as maps keyed by column label, so renaming an alias changes
     * the keys that callers read.
     */
    @Select("""
            <script>SELECT * FROM (<choose>
              <when test="reportCode == 'project-ledger'">
                SELECT 'CONTRACT' AS relation_type, 'CONTRACT' AS object_type, contract.public_id,
                       contract.business_no, contract.status,
                       contract.original_amount + contract.approved_change_amount AS amount,
                       DATE(contract.updated_at) AS business_date, NULL AS source_document_id
                FROM md_contract contract JOIN md_project project ON project.id = contract.project_id
                WHERE project.public_id = #{rowId} AND contract.status &lt;&gt; 'VOID'
                UNION ALL
                SELECT 'RECEIPT', 'RECEIPT', receipt.public_id, receipt.business_no, receipt.status,
                       receipt.amount, receipt.receipt_date, source.public_id
                FROM fin_receipt receipt JOIN md_project project ON project.id = receipt.project_id
                LEFT JOIN src_source_document source ON source.id = receipt.source_document_id
                WHERE project.public_id = #{rowId}
                  AND receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')
                UNION ALL
                SELECT 'COST', 'PAYABLE', payable.public_id, payable.business_no, payable.status,
                       payable.amount, payable.business_date, source.public_id
                FROM fin_payable payable JOIN md_project project ON project.id = payable.project_id
                LEFT JOIN src_source_document source ON source.id = payable.source_document_id
                WHERE project.public_id = #{rowId} AND payable.status &lt;&gt; 'VOID'
                UNION ALL
                SELECT 'PAYMENT', 'PAYMENT_RESULT', result.public_id, payment.business_no, result.result_type,
                       CASE WHEN result.result_type = 'REFUND' THEN -result.amount ELSE result.amount END,
                       result.paid_date, source.public_id
                FROM fin_payment_result result
                JOIN fin_payment_request payment ON payment.id = result.payment_id
                JOIN md_project project ON project.id = payment.project_id
                LEFT JOIN src_source_document source ON source.id = payment.source_document_id
                WHERE project.public_id = #{rowId} AND result.status = 'VERIFIED'
                UNION ALL
                SELECT 'ACCOUNTING', 'VOUCHER', voucher.public_id, voucher.business_no, voucher.status,
                       voucher.debit_total, voucher.business_date, NULL
                FROM acc_voucher voucher JOIN md_project project ON project.id = voucher.project_id
                WHERE project.public_id = #{rowId} AND voucher.status &lt;&gt; 'VOID'
                UNION ALL
                SELECT 'ARCHIVE', 'ARCHIVE_PACKAGE', package.public_id, package.business_no, package.status,
                       package.completeness, DATE(package.updated_at), NULL
                FROM arc_package package JOIN md_project project ON project.id = package.project_id
                WHERE project.public_id = #{rowId}
              </when>
              <when test="reportCode == 'contract-execution'">
                SELECT 'INVOICE' AS relation_type, 'INVOICE' AS object_type, invoice.public_id,
                       invoice.business_no, invoice.status,
                       CASE WHEN invoice.invoice_type = 'RED_LETTER' THEN -invoice.amount ELSE invoice.amount END AS amount,
                       COALESCE(invoice.issued_date, invoice.requested_date) AS business_date,
                       source.public_id AS source_document_id
                FROM fin_invoice invoice JOIN md_contract contract ON contract.id = invoice.contract_id
                LEFT JOIN src_source_document source ON source.id = invoice.source_document_id
                WHERE contract.public_id = #{rowId} AND invoice.status IN ('ISSUED','RED_LETTERED')
                UNION ALL
                SELECT 'PAYABLE', 'PAYABLE', payable.public_id, payable.business_no, payable.status,
                       payable.amount, payable.business_date, source.public_id
                FROM fin_payable payable JOIN md_contract contract ON contract.id = payable.contract_id
                LEFT JOIN src_source_document source ON source.id = payable.source_document_id
                WHERE contract.public_id = #{rowId} AND payable.status &lt;&gt; 'VOID'
                UNION ALL
                SELECT 'PAYMENT', 'PAYMENT_REQUEST', payment.public_id, payment.business_no, payment.status,
                       payment.requested_amount, payment.requested_date, source.public_id
                FROM fin_payment_request payment JOIN md_contract contract ON contract.id = payment.contract_id
                LEFT JOIN src_source_document source ON source.id = payment.source_document_id
                WHERE contract.public_id = #{rowId} AND payment.status &lt;&gt; 'VOID'
              </when>
              <when test="reportCode == 'receipt-invoice'">
                SELECT 'SOURCE' AS relation_type, 'RECEIPT' AS object_type, receipt.public_id,
                       receipt.business_no, receipt.status, receipt.amount, receipt.receipt_date AS business_date,
                       source.public_id AS source_document_id
                FROM fin_receipt receipt LEFT JOIN src_source_document source ON source.id = receipt.source_document_id
                WHERE receipt.public_id = #{rowId}
                UNION ALL
                SELECT 'SOURCE', 'INVOICE', invoice.public_id, invoice.business_no, invoice.status,
                       CASE WHEN invoice.invoice_type = 'RED_LETTER' THEN -invoice.amount ELSE invoice.amount END,
                       COALESCE(invoice.issued_date, invoice.requested_date), source.public_id
                FROM fin_invoice invoice LEFT JOIN src_source_document source ON source.id = invoice.source_document_id
                WHERE invoice.public_id = #{rowId}
              </when>
              <when test="reportCode == 'payment-progress'">
                SELECT 'PAYMENT_RESULT' AS relation_type, 'PAYMENT_RESULT' AS object_type, result.public_id,
                       result.result_no AS business_no, result.status,
                       CASE WHEN result.result_type = 'REFUND' THEN -result.amount ELSE result.amount END AS amount,
                       result.paid_date AS business_date, source.public_id AS source_document_id
                FROM fin_payment_request payment
                JOIN fin_payment_result result ON result.payment_id = payment.id
                LEFT JOIN src_source_document source ON source.id = payment.source_document_id
                WHERE payment.public_id = #{rowId} AND result.status = 'VERIFIED'
              </when>
              <when test="reportCode == 'workflow-duration'">
                SELECT 'APPROVAL_ACTION' AS relation_type, 'WORKFLOW_ACTION' AS object_type,
                       action.public_id, CONCAT(task.node_code, '-', action.sequence_no) AS business_no,
                       action.action AS status, NULL AS amount, DATE(action.acted_at) AS business_date,
                       document.public_id AS source_document_id
                FROM wf_task task JOIN wf_action action ON action.task_id = task.id
                JOIN wf_instance instance ON instance.id = task.instance_id
                JOIN src_document_version version ON version.id = instance.source_version_id
                JOIN src_source_document document ON document.id = version.source_document_id
                WHERE task.public_id = #{rowId}
              </when>
              <when test="reportCode == 'archive-completeness'">
                SELECT 'ARCHIVE_ITEM' AS relation_type, 'ARCHIVE_ITEM' AS object_type, item.public_id,
                       item.item_name AS business_no, item.status, NULL AS amount, DATE(item.created_at) AS business_date,
                       NULL AS source_document_id
                FROM arc_package package JOIN arc_package_item item ON item.package_id = package.id
                WHERE package.public_id = #{rowId}
              </when>
            </choose>
            ) related WHERE EXISTS (SELECT 1 FROM (<choose>
              <when test="reportCode == 'project-ledger'">
                SELECT project.public_id AS row_id, project.business_no, project.name AS project_name,
                       company.public_id AS company_public_id, company.name AS company_name,
                       customer.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                       project.stage, project.finance_status, project.archive_status,
                       CASE WHEN EXISTS (SELECT 1 FROM md_contract contract
                                         WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'
                                           AND contract.currency &lt;&gt; project.currency)
                                 OR EXISTS (SELECT 1 FROM fin_receipt receipt
                                            WHERE receipt.project_id = project.id
                                              AND receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')
                                              AND receipt.currency &lt;&gt; project.currency)
                                 OR EXISTS (SELECT 1 FROM fin_payment_request payment
                                            WHERE payment.project_id = project.id AND payment.status &lt;&gt; 'VOID'
                                              AND payment.currency &lt;&gt; project.currency)
                            THEN 'MIXED' ELSE project.currency END AS currency, project.status,
                       COALESCE((SELECT SUM(contract.original_amount + contract.approved_change_amount)
                                 FROM md_contract contract
                                 WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'), 0) AS contract_amount,
                       COALESCE((SELECT SUM(receipt.amount) FROM fin_receipt receipt
                                 WHERE receipt.project_id = project.id
                                   AND receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0) AS receipt_amount,
                       COALESCE((SELECT SUM(payable.amount) FROM fin_payable payable
                                 WHERE payable.project_id = project.id
                                   AND payable.status IN ('CONFIRMED','PART_PAID','PAID')), 0) AS cost_amount,
                       COALESCE((SELECT SUM(CASE WHEN result.result_type = 'REFUND' THEN -result.amount
                                                 WHEN result.result_type = 'SUCCESS' THEN result.amount ELSE 0 END)
                                 FROM fin_payment_result result
                                 JOIN fin_payment_request payment ON payment.id = result.payment_id
                                 WHERE payment.project_id = project.id AND result.status = 'VERIFIED'), 0) AS payment_amount,
                       COALESCE((SELECT COUNT(*) FROM acc_voucher voucher
                                 WHERE voucher.project_id = project.id AND voucher.status = 'COMPLETED'), 0) AS completed_voucher_count,
                       COALESCE((SELECT COUNT(*) FROM acc_event event
                                 WHERE event.project_id = project.id AND event.status IN ('PENDING','DRAFTED')), 0) AS pending_accounting_count,
                       COALESCE((SELECT COUNT(*) FROM file_link link
                                 WHERE link.project_public_id = project.public_id
                                   AND link.archive_status IN ('ACTIVE','ARCHIVED','FROZEN')), 0) AS file_count,
                       COALESCE((SELECT package.completeness FROM arc_package package
                                 WHERE package.project_id = project.id
                                 ORDER BY package.package_version DESC LIMIT 1), 0) AS completeness,
                       COALESCE((SELECT package.status FROM arc_package package
                                 WHERE package.project_id = project.id
                                 ORDER BY package.package_version DESC LIMIT 1), 'NOT_CREATED') AS latest_package_status,
                       DATE(GREATEST(project.updated_at,
                           COALESCE((SELECT MAX(contract.updated_at) FROM md_contract contract
                                     WHERE contract.project_id = project.id), project.updated_at),
                           COALESCE((SELECT MAX(receipt.updated_at) FROM fin_receipt receipt
                                     WHERE receipt.project_id = project.id), project.updated_at),
                           COALESCE((SELECT MAX(payment.updated_at) FROM fin_payment_request payment
                                     WHERE payment.project_id = project.id), project.updated_at),
                           COALESCE((SELECT MAX(package.updated_at) FROM arc_package package
                                     WHERE package.project_id = project.id), project.updated_at))) AS business_date,
                       project.updated_at AS updated_at,
                       COALESCE((SELECT SUM(contract.original_amount + contract.approved_change_amount)
                                 FROM md_contract contract
                                 WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'), 0) AS metric_amount
                FROM md_project project
                JOIN md_company company ON company.id = project.company_id
                LEFT JOIN md_counterparty customer ON customer.id = project.customer_id
                WHERE EXISTS (
                  SELECT 1 FROM iam_scope scope
                  JOIN iam_role role ON role.id = scope.role_id
                  JOIN iam_permission permission ON permission.id = scope.permission_id
                  WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                    AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                    AND scope.valid_from &lt;= #{scopeAsOf}
                    AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                    AND (scope.scope_type = 'GLOBAL'
                         OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                         OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                             AND (scope.company_public_id IS NULL
                                  OR scope.company_public_id = company.public_id)))
                )
              </when>
              <when test="reportCode == 'contract-execution'">
                SELECT contract.public_id AS row_id, contract.business_no, project.name AS project_name,
                       company.public_id AS company_public_id, company.name AS company_name,
                       counterparty.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                       contract.name, contract.original_amount, contract.approved_change_amount,
                       contract.settlement_amount, contract.currency, contract.status,
                       COALESCE((SELECT SUM(CASE WHEN invoice.invoice_type = 'RED_LETTER'
                                                THEN -invoice.amount ELSE invoice.amount END)
                                 FROM fin_invoice invoice
                                 WHERE invoice.contract_id = contract.id
                                   AND invoice.status IN ('ISSUED','RED_LETTERED')), 0) AS invoiced_amount,
                       COALESCE((SELECT SUM(payable.amount) FROM fin_payable payable
                                 WHERE payable.contract_id = contract.id
                                   AND payable.status = 'PENDING'), 0) AS pending_payable_amount,
                       COALESCE((SELECT SUM(payable.amount) FROM fin_payable payable
                                 WHERE payable.contract_id = contract.id
                                   AND payable.status IN ('CONFIRMED','PART_PAID','PAID')), 0) AS payable_amount,
                       COALESCE((SELECT SUM(payable.paid_amount) FROM fin_payable payable
                                 WHERE payable.contract_id = contract.id AND payable.status &lt;&gt; 'VOID'), 0) AS paid_amount,
                       GREATEST(COALESCE(contract.settlement_amount,
                                         contract.original_amount + contract.approved_change_amount)
                                - COALESCE((SELECT SUM(payable.paid_amount) FROM fin_payable payable
                                            WHERE payable.contract_id = contract.id AND payable.status &lt;&gt; 'VOID'), 0), 0)
                           AS available_amount,
                       DATE(GREATEST(contract.updated_at,
                           COALESCE((SELECT MAX(invoice.updated_at) FROM fin_invoice invoice
                                     WHERE invoice.contract_id = contract.id), contract.updated_at),
                           COALESCE((SELECT MAX(payable.updated_at) FROM fin_payable payable
                                     WHERE payable.contract_id = contract.id), contract.updated_at),
                           COALESCE((SELECT MAX(payment.updated_at) FROM fin_payment_request payment
                                     WHERE payment.contract_id = contract.id), contract.updated_at))) AS business_date,
                       contract.updated_at AS updated_at,
                       COALESCE(contract.settlement_amount,
                                contract.original_amount + contract.approved_change_amount) AS metric_amount
                FROM md_contract contract
                JOIN md_company company ON company.id = contract.company_id
                JOIN md_project project ON project.id = contract.project_id
                JOIN md_counterparty counterparty ON counterparty.id = contract.counterparty_id
                WHERE EXISTS (
                  SELECT 1 FROM iam_scope scope
                  JOIN iam_role role ON role.id = scope.role_id
                  JOIN iam_permission permission ON permission.id = scope.permission_id
                  WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                    AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                    AND scope.valid_from &lt;= #{scopeAsOf}
                    AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                    AND (scope.scope_type = 'GLOBAL'
                         OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                         OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                             AND (scope.company_public_id IS NULL
                                  OR scope.company_public_id = company.public_id)))
                )
              </when>
              <when test="reportCode == 'receipt-invoice'">
                SELECT receipt.public_id AS row_id, receipt.business_no, project.name AS project_name,
                       company.public_id AS company_public_id, company.name AS company_name,
                       customer.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                       'RECEIPT' AS record_type, receipt.receipt_date AS business_date, receipt.amount, receipt.currency,
                       receipt.allocated_amount, NULL AS invoice_no, NULL AS invoice_type,
                       COALESCE((SELECT SUM(prior.amount) FROM fin_receipt prior
                                 WHERE prior.project_id = receipt.project_id
                                   AND prior.receipt_date &lt;= receipt.receipt_date
                                   AND prior.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0)
                           AS cumulative_receipt_amount,
                       COALESCE((SELECT SUM(CASE WHEN prior.invoice_type = 'RED_LETTER'
                                                THEN -prior.amount ELSE prior.amount END)
                                 FROM fin_invoice prior
                                 WHERE prior.project_id = receipt.project_id
                                   AND COALESCE(prior.issued_date, prior.requested_date) &lt;= receipt.receipt_date
                                   AND prior.status IN ('ISSUED','RED_LETTERED')), 0) AS cumulative_invoice_amount,
                       COALESCE((SELECT SUM(receivable.outstanding_amount) FROM fin_receivable receivable
                                 WHERE receivable.project_id = receipt.project_id
                                   AND receivable.status &lt;&gt; 'VOID'), 0) AS outstanding_amount,
                       (SELECT source.public_id FROM src_source_document source
                        WHERE source.id = receipt.source_document_id) AS source_document_id,
                       receipt.status, receipt.updated_at AS updated_at, receipt.amount AS metric_amount
                FROM fin_receipt receipt
                JOIN md_company company ON company.id = receipt.company_id
                LEFT JOIN md_project project ON project.id = receipt.project_id
                LEFT JOIN md_counterparty customer ON customer.id = receipt.customer_id
                WHERE receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')
                  AND EXISTS (
                    SELECT 1 FROM iam_scope scope
                    JOIN iam_role role ON role.id = scope.role_id
                    JOIN iam_permission permission ON permission.id = scope.permission_id
                    WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                      AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                      AND scope.valid_from &lt;= #{scopeAsOf}
                      AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                      AND (scope.scope_type = 'GLOBAL'
                           OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                           OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                               AND (scope.company_public_id IS NULL
                                    OR scope.company_public_id = company.public_id)))
                  )
                UNION ALL
                SELECT invoice.public_id AS row_id, invoice.business_no, project.name AS project_name,
                       company.public_id AS company_public_id, company.name AS company_name,
                       customer.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                       'INVOICE' AS record_type, COALESCE(invoice.issued_date, invoice.requested_date) AS business_date,
                       CASE WHEN invoice.invoice_type = 'RED_LETTER' THEN -invoice.amount ELSE invoice.amount END AS amount,
                       COALESCE(contract.currency, project.currency) AS currency,
                       NULL AS allocated_amount, invoice.invoice_no, invoice.invoice_type,
                       COALESCE((SELECT SUM(prior.amount) FROM fin_receipt prior
                                 WHERE prior.project_id = invoice.project_id
                                   AND prior.receipt_date &lt;= COALESCE(invoice.issued_date, invoice.requested_date)
                                   AND prior.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0)
                           AS cumulative_receipt_amount,
                       COALESCE((SELECT SUM(CASE WHEN prior.invoice_type = 'RED_LETTER'
                                                THEN -prior.amount ELSE prior.amount END)
                                 FROM fin_invoice prior
                                 WHERE prior.project_id = invoice.project_id
                                   AND COALESCE(prior.issued_date, prior.requested_date)
                                       &lt;= COALESCE(invoice.issued_date, invoice.requested_date)
                                   AND prior.status IN ('ISSUED','RED_LETTERED')), 0) AS cumulative_invoice_amount,
                       COALESCE((SELECT SUM(receivable.outstanding_amount) FROM fin_receivable receivable
                                 WHERE receivable.project_id = invoice.project_id
                                   AND receivable.status &lt;&gt; 'VOID'), 0) AS outstanding_amount,
                       (SELECT source.public_id FROM src_source_document source
                        WHERE source.id = invoice.source_document_id) AS source_document_id,
                       invoice.status, invoice.updated_at AS updated_at,
                       CASE WHEN invoice.invoice_type = 'RED_LETTER' THEN -invoice.amount ELSE invoice.amount END
                           AS metric_amount
                FROM fin_invoice invoice
                JOIN md_company company ON company.id = invoice.company_id
                JOIN md_project project ON project.id = invoice.project_id
                LEFT JOIN md_contract contract ON contract.id = invoice.contract_id
                JOIN md_counterparty customer ON customer.id = invoice.counterparty_id
                WHERE invoice.status IN ('ISSUED','RED_LETTERED')
                  AND EXISTS (
                    SELECT 1 FROM iam_scope scope
                    JOIN iam_role role ON role.id = scope.role_id
                    JOIN iam_permission permission ON permission.id = scope.permission_id
                    WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                      AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                      AND scope.valid_from &lt;= #{scopeAsOf}
                      AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                      AND (scope.scope_type = 'GLOBAL'
                           OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                           OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                               AND (scope.company_public_id IS NULL
                                    OR scope.company_public_id = company.public_id)))
                  )
              </when>
              <when test="reportCode == 'payment-progress'">
                SELECT payment.public_id AS row_id, payment.business_no, project.name AS project_name,
                       company.public_id AS company_public_id, company.name AS company_name,
                       supplier.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                       payment.requested_date, payment.requested_amount, payment.approved_amount,
                       payment.submitted_at, payment.checked_at, payment.approved_at, payment.status,
                       payment.requested_date AS business_date, payment.currency,
                       COALESCE(result.result_type, '') AS offline_result,
                       payment.paid_amount AS result_amount,
                       result.public_id AS result_id, result.paid_date, result.transaction_no,
                       COALESCE((SELECT COUNT(DISTINCT result_file.file_id)
                                 FROM fin_payment_result_file result_file
                                 JOIN fin_payment_result verified_result
                                   ON verified_result.id = result_file.payment_result_id
                                 WHERE verified_result.payment_id = payment.id
                                   AND verified_result.status = 'VERIFIED'), 0)
                           + COALESCE((SELECT COUNT(DISTINCT direct_result.receipt_file_id)
                                       FROM fin_payment_result direct_result
                                       WHERE direct_result.payment_id = payment.id
                                         AND direct_result.status = 'VERIFIED'
                                         AND direct_result.receipt_file_id IS NOT NULL
                                         AND NOT EXISTS (
                                           SELECT 1 FROM fin_payment_result_file linked_receipt
                                           JOIN fin_payment_result linked_result
                                             ON linked_result.id = linked_receipt.payment_result_id
                                           WHERE linked_result.payment_id = payment.id
                                             AND linked_receipt.file_id = direct_result.receipt_file_id
                                         )), 0) AS receipt_file_count,
                       COALESCE((SELECT voucher.status FROM acc_event event
                                 LEFT JOIN acc_voucher voucher ON voucher.id = event.voucher_id
                                 WHERE event.source_type IN ('PAYMENT', 'PAYMENT_REFUND')
                                   AND EXISTS (
                                     SELECT 1 FROM fin_payment_result event_result
                                     WHERE event_result.payment_id = payment.id
                                       AND event_result.public_id = event.source_public_id
                                       AND event_result.status = 'VERIFIED'
                                   )
                                 ORDER BY event.id DESC LIMIT 1), 'NOT_CREATED') AS accounting_status,
                       (SELECT source.public_id FROM src_source_document source
                        WHERE source.id = payment.source_document_id) AS source_document_id,
                       payment.updated_at AS updated_at, payment.requested_amount AS metric_amount
                FROM fin_payment_request payment
                JOIN md_company company ON company.id = payment.company_id
                JOIN md_project project ON project.id = payment.project_id
                JOIN md_counterparty supplier ON supplier.id = payment.supplier_id
                LEFT JOIN fin_payment_result result ON result.id = (
                  SELECT candidate.id FROM fin_payment_result candidate
                  WHERE candidate.payment_id = payment.id AND candidate.status = 'VERIFIED'
                  ORDER BY candidate.verified_at DESC, candidate.id DESC LIMIT 1
                )
                WHERE payment.status &lt;&gt; 'VOID'
                  AND EXISTS (
                    SELECT 1 FROM iam_scope scope
                    JOIN iam_role role ON role.id = scope.role_id
                    JOIN iam_permission permission ON permission.id = scope.permission_id
                    WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                      AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                      AND scope.valid_from &lt;= #{scopeAsOf}
                      AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                      AND (scope.scope_type = 'GLOBAL'
                           OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                           OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                               AND (scope.company_public_id IS NULL
                                    OR scope.company_public_id = company.public_id)))
                  )
              </when>
              <when test="reportCode == 'workflow-duration'">
                SELECT task.public_id AS row_id, document.business_no, project.name AS project_name,
                       company.public_id AS company_public_id, company.name AS company_name,
                       NULL AS counterparty_public_id, project.public_id AS project_public_id, NULL AS currency,
                       document.form_type, document.public_id AS source_document_id,
                       document_version.public_id AS source_version_id, instance.public_id AS workflow_instance_id,
                       task.node_code, task.status, task.created_at AS arrived_at,
                       CASE WHEN task.status = 'PENDING' THEN NULL ELSE task.updated_at END AS completed_at,
                       TIMESTAMPDIFF(SECOND, task.created_at,
                           CASE WHEN task.status = 'PENDING' THEN UTC_TIMESTAMP(3) ELSE task.updated_at END)
                           AS duration_seconds,
                       (SELECT COUNT(*) FROM wf_action action
                        WHERE action.task_id = task.id AND action.action = 'RETURN') AS return_count,
                       CASE WHEN task.status = 'PENDING' THEN 1 ELSE 0 END AS pending_task_count,
                       DATE(task.created_at) AS business_date, task.updated_at AS updated_at,
                       TIMESTAMPDIFF(SECOND, task.created_at,
                           CASE WHEN task.status = 'PENDING' THEN UTC_TIMESTAMP(3) ELSE task.updated_at END)
                           AS metric_amount
                FROM wf_task task
                JOIN wf_instance instance ON instance.id = task.instance_id
                JOIN src_document_version document_version ON document_version.id = instance.source_version_id
                JOIN src_source_document document ON document.id = document_version.source_document_id
                LEFT JOIN md_project project ON project.id = document.project_id
                JOIN md_company company ON company.id = document.company_id
                WHERE EXISTS (
                  SELECT 1 FROM iam_scope scope
                  JOIN iam_role role ON role.id = scope.role_id
                  JOIN iam_permission permission ON permission.id = scope.permission_id
                  WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                    AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                    AND scope.valid_from &lt;= #{scopeAsOf}
                    AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                    AND (scope.scope_type = 'GLOBAL'
                         OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                         OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                             AND (scope.company_public_id IS NULL
                                  OR scope.company_public_id = company.public_id)))
                )
              </when>
              <when test="reportCode == 'archive-completeness'">
                SELECT COALESCE(package.public_id, project.public_id) AS row_id,
                       COALESCE(package.business_no, project.business_no) AS business_no,
                       project.name AS project_name, company.public_id AS company_public_id,
                       company.name AS company_name, NULL AS counterparty_public_id,
                       project.public_id AS project_public_id, NULL AS currency, package.public_id AS package_id,
                       COALESCE(package.package_version, 0) AS package_version,
                       COALESCE(package.completeness, 0) AS completeness,
                       COALESCE((SELECT COUNT(*) FROM arc_package_item item
                                 WHERE item.package_id = package.id AND item.status = 'MISSING'), 0) AS missing_count,
                       CASE WHEN package.status IN ('PREPARING','CHECKED','REVIEWING','RETURNED')
                            THEN COALESCE((SELECT COUNT(*) FROM arc_package_item item
                                          WHERE item.package_id = package.id AND item.status = 'MISSING'), 0)
                            ELSE 0 END AS pending_count,
                       COALESCE((SELECT COUNT(*) FROM arc_package_item item
                                 WHERE item.package_id = package.id AND item.status = 'NOT_APPLICABLE'), 0)
                           AS not_applicable_count,
                       COALESCE((SELECT COUNT(*) FROM arc_package_item item
                                 WHERE item.package_id = package.id AND item.status = 'PRESENT'), 0) AS present_count,
                       COALESCE((SELECT COUNT(*) FROM arc_package_item item
                                 WHERE item.package_id = package.id), 0) AS total_item_count,
                       COALESCE(package.frozen, FALSE) AS frozen,
                       COALESCE(package.status, 'NOT_CREATED') AS status,
                       DATE(COALESCE(package.updated_at, project.updated_at)) AS business_date,
                       COALESCE(package.updated_at, project.updated_at) AS updated_at,
                       COALESCE(package.completeness, 0) AS metric_amount
                FROM md_project project
                JOIN md_company company ON company.id = project.company_id
                LEFT JOIN arc_package package ON package.id = (
                  SELECT latest.id FROM arc_package latest
                  WHERE latest.project_id = project.id
                  ORDER BY latest.package_version DESC LIMIT 1
                )
                WHERE EXISTS (
                  SELECT 1 FROM iam_scope scope
                  JOIN iam_role role ON role.id = scope.role_id
                  JOIN iam_permission permission ON permission.id = scope.permission_id
                  WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                    AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                    AND scope.valid_from &lt;= #{scopeAsOf}
                    AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                    AND (scope.scope_type = 'GLOBAL'
                         OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                         OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                             AND (scope.company_public_id IS NULL
                                  OR scope.company_public_id = company.public_id)))
                )
              </when>
            </choose>
            ) report WHERE report.row_id = #{rowId} AND 1=1 <if test="companyId != null">AND report.company_public_id = #{companyId}</if>
            <if test="projectId != null">AND report.project_public_id = #{projectId}</if>
            <if test="counterpartyId != null">AND report.counterparty_public_id = #{counterpartyId}</if>
            <if test="status != null">AND report.status = #{status}</if>
            <if test="keyword != null">AND (report.business_no LIKE CONCAT('%', #{keyword}, '%')
                 OR COALESCE(report.project_name, '') LIKE CONCAT('%', #{keyword}, '%')
                 OR COALESCE(report.company_name, '') LIKE CONCAT('%', #{keyword}, '%'))</if>
            <if test="dateFrom != null">AND report.business_date &gt;= #{dateFrom}</if>
            <if test="dateTo != null">AND report.business_date &lt;= #{dateTo}</if>
            )<if test="dateFrom != null">AND related.business_date &gt;= #{dateFrom}</if>
            <if test="dateTo != null">AND related.business_date &lt;= #{dateTo}</if>
             ORDER BY related.business_date DESC, related.public_id LIMIT 200</script>""")
    List<Map<String, Object>> listRelatedRecords(@Param("reportCode") String reportCode,
                                                 @Param("permissionCode") String permissionCode,
                                                 @Param("rowId") String rowId, @Param("userId") long userId,
                                                 @Param("roleCode") String roleCode,
                                                 @Param("scopeAsOf") LocalDateTime scopeAsOf,
                                                 @Param("companyId") String companyId,
                                                 @Param("projectId") String projectId,
                                                 @Param("counterpartyId") String counterpartyId,
                                                 @Param("keyword") String keyword,
                                                 @Param("status") String status,
                                                 @Param("dateFrom") LocalDate dateFrom,
                                                 @Param("dateTo") LocalDate dateTo);

    // Lists the source documents behind one report row, limited to the caller's scope and the
    // optional filters.
    /**
     * The choose blocks are the only source of both subqueries, so reportCode must be one of the
     * six codes tested below. Any other value leaves "FROM ( ) link" and "FROM ( ) report" empty,
     * and the statement fails instead of returning an empty list.
     */
    @Select("""
            <script>SELECT DISTINCT document.public_id, document.business_no, document.form_type,
                   document.source_system, document.source_no, document.status,
                   version.public_id AS source_version_id, version.version_no,
                   link.relation_type, link.owner_type, link.owner_public_id,
                   CASE WHEN link.source_version_id IS NULL THEN FALSE ELSE TRUE END AS exact_version
            FROM (<choose>
              <when test="reportCode == 'project-ledger'">
                SELECT document.id AS source_document_id, NULL AS source_version_id,
                       'PROJECT_FORM' AS relation_type, 'PROJECT' AS owner_type, #{rowId} AS owner_public_id
                FROM src_source_document document
                JOIN md_project project ON project.id = document.project_id
                WHERE project.public_id = #{rowId}
              </when>
              <when test="reportCode == 'contract-execution'">
                SELECT settlement.source_document_id, NULL AS source_version_id,
                       'SETTLEMENT' AS relation_type, 'CONTRACT_SETTLEMENT' AS owner_type,
                       settlement.public_id AS owner_public_id
                FROM fin_contract_settlement settlement
                JOIN md_contract contract ON contract.id = settlement.contract_id
                WHERE contract.public_id = #{rowId} AND settlement.source_document_id IS NOT NULL
                UNION ALL
                SELECT payable.source_document_id, NULL, 'PAYABLE', 'PAYABLE', payable.public_id
                FROM fin_payable payable JOIN md_contract contract ON contract.id = payable.contract_id
                WHERE contract.public_id = #{rowId} AND payable.source_document_id IS NOT NULL
                UNION ALL
                SELECT invoice.source_document_id, NULL, 'INVOICE', 'INVOICE', invoice.public_id
                FROM fin_invoice invoice JOIN md_contract contract ON contract.id = invoice.contract_id
                WHERE contract.public_id = #{rowId} AND invoice.source_document_id IS NOT NULL
                UNION ALL
                SELECT payment.source_document_id, NULL, 'PAYMENT', 'PAYMENT', payment.public_id
                FROM fin_payment_request payment JOIN md_contract contract ON contract.id = payment.contract_id
                WHERE contract.public_id = #{rowId} AND payment.source_document_id IS NOT NULL
              </when>
              <when test="reportCode == 'receipt-invoice'">
                SELECT receipt.source_document_id, NULL AS source_version_id,
                       'RECEIPT' AS relation_type, 'RECEIPT' AS owner_type, receipt.public_id AS owner_public_id
                FROM fin_receipt receipt
                WHERE receipt.public_id = #{rowId} AND receipt.source_document_id IS NOT NULL
                UNION ALL
                SELECT invoice.source_document_id, NULL, 'INVOICE', 'INVOICE', invoice.public_id
                FROM fin_invoice invoice
                WHERE invoice.public_id = #{rowId} AND invoice.source_document_id IS NOT NULL
              </when>
              <when test="reportCode == 'payment-progress'">
                SELECT payment.source_document_id, NULL AS source_version_id,
                       'PAYMENT' AS relation_type, 'PAYMENT' AS owner_type, payment.public_id AS owner_public_id
                FROM fin_payment_request payment
                WHERE payment.public_id = #{rowId} AND payment.source_document_id IS NOT NULL
                UNION ALL
                SELECT payable.source_document_id, NULL, 'PAYABLE', 'PAYABLE', payable.public_id
                FROM fin_payment_request payment
                JOIN fin_payable payable ON payable.id = payment.payable_id
                WHERE payment.public_id = #{rowId} AND payable.source_document_id IS NOT NULL
              </when>
              <when test="reportCode == 'workflow-duration'">
                SELECT version.source_document_id, version.id AS source_version_id,
                       'WORKFLOW_TASK' AS relation_type, 'WORKFLOW_TASK' AS owner_type, task.public_id AS owner_public_id
                FROM wf_task task
                JOIN wf_instance instance ON instance.id = task.instance_id
                JOIN src_document_version version ON version.id = instance.source_version_id
                WHERE task.public_id = #{rowId}
              </when>
              <when test="reportCode == 'archive-completeness'">
                SELECT document.id AS source_document_id, NULL AS source_version_id,
                       'PROJECT_SCOPE' AS relation_type, 'ARCHIVE_PACKAGE' AS owner_type, #{rowId} AS owner_public_id
                FROM src_source_document document
                JOIN md_project project ON project.id = document.project_id
                WHERE project.public_id = #{rowId}
                   OR EXISTS (SELECT 1 FROM arc_package package
                              WHERE package.public_id = #{rowId} AND package.project_id = project.id)
              </when>
            </choose>
            ) link JOIN src_source_document document ON document.id = link.source_document_id LEFT JOIN src_document_version version   ON version.id = COALESCE(link.source_version_id, document.current_version_id) WHERE EXISTS (SELECT 1 FROM (<choose>
              <when test="reportCode == 'project-ledger'">
                SELECT project.public_id AS row_id, project.business_no, project.name AS project_name,
                       company.public_id AS company_public_id, company.name AS company_name,
                       customer.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                       project.stage, project.finance_status, project.archive_status,
                       CASE WHEN EXISTS (SELECT 1 FROM md_contract contract
                                         WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'
                                           AND contract.currency &lt;&gt; project.currency)
                                 OR EXISTS (SELECT 1 FROM fin_receipt receipt
                                            WHERE receipt.project_id = project.id
                                              AND receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')
                                              AND receipt.currency &lt;&gt; project.currency)
                                 OR EXISTS (SELECT 1 FROM fin_payment_request payment
                                            WHERE payment.project_id = project.id AND payment.status &lt;&gt; 'VOID'
                                              AND payment.currency &lt;&gt; project.currency)
                            THEN 'MIXED' ELSE project.currency END AS currency, project.status,
                       COALESCE((SELECT SUM(contract.original_amount + contract.approved_change_amount) FROM md_contract contract WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'), 0) AS contract_amount,
                       COALESCE((SELECT SUM(receipt.amount) FROM fin_receipt receipt WHERE receipt.project_id = project.id AND receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0) AS receipt_amount,
                       COALESCE((SELECT SUM(payable.amount) FROM fin_payable payable WHERE payable.project_id = project.id AND payable.status IN ('CONFIRMED','PART_PAID','PAID')), 0) AS cost_amount,
                       COALESCE((SELECT SUM(CASE WHEN result.result_type = 'REFUND' THEN -result.amount WHEN result.result_type = 'SUCCESS' THEN result.amount ELSE 0 END)
                                 FROM fin_payment_result result JOIN fin_payment_request payment ON payment.id = result.payment_id
                                 WHERE payment.project_id = project.id AND result.status = 'VERIFIED'), 0) AS payment_amount,
                       COALESCE((SELECT COUNT(*) FROM acc_voucher voucher WHERE voucher.project_id = project.id AND voucher.status = 'COMPLETED'), 0) AS completed_voucher_count,
                       COALESCE((SELECT COUNT(*) FROM acc_event event WHERE event.project_id = project.id AND event.status IN ('PENDING','DRAFTED')), 0) AS pending_accounting_count,
                       COALESCE((SELECT COUNT(*) FROM file_link link WHERE link.project_public_id = project.public_id AND link.archive_status IN ('ACTIVE','ARCHIVED','FROZEN')), 0) AS file_count,
                       COALESCE((SELECT package.completeness FROM arc_package package WHERE package.project_id = project.id ORDER BY package.package_version DESC LIMIT 1), 0) AS completeness,
                       COALESCE((SELECT package.status FROM arc_package package WHERE package.project_id = project.id ORDER BY package.package_version DESC LIMIT 1), 'NOT_CREATED') AS latest_package_status,
                       DATE(GREATEST(project.updated_at,
                           COALESCE((SELECT MAX(contract.updated_at) FROM md_contract contract WHERE contract.project_id = project.id), project.updated_at),
                           COALESCE((SELECT MAX(receipt.updated_at) FROM fin_receipt receipt WHERE receipt.project_id = project.id), project.updated_at),
                           COALESCE((SELECT MAX(payment.updated_at) FROM fin_payment_request payment WHERE payment.project_id = project.id), project.updated_at),
                           COALESCE((SELECT MAX(package.updated_at) FROM arc_package package WHERE package.project_id = project.id), project.updated_at))) AS business_date,
                       project.updated_at AS updated_at,
                       COALESCE((SELECT SUM(contract.original_amount + contract.approved_change_amount) FROM md_contract contract WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'), 0) AS metric_amount
                FROM md_project project
                JOIN md_company company ON company.id = project.company_id
                LEFT JOIN md_counterparty customer ON customer.id = project.customer_id
                WHERE EXISTS (
                  SELECT 1 FROM iam_scope scope
                  JOIN iam_role role ON role.id = scope.role_id
                  JOIN iam_permission permission ON permission.id = scope.permission_id
                  WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                    AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                    AND scope.valid_from &lt;= #{scopeAsOf}
                    AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                    AND (scope.scope_type = 'GLOBAL'
                         OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                         OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                             AND (scope.company_public_id IS NULL
                                  OR scope.company_public_id = company.public_id)))
                )
              </when>
              <when test="reportCode == 'contract-execution'">
                SELECT contract.public_id AS row_id, contract.business_no, project.name AS project_name,
                       company.public_id AS company_public_id, company.name AS company_name,
                       counterparty.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                       contract.name, contract.original_amount, contract.approved_change_amount,
                       contract.settlement_amount, contract.currency, contract.status,
                       COALESCE((SELECT SUM(CASE WHEN invoice.invoice_type = 'RED_LETTER'
                                                 THEN -invoice.amount ELSE invoice.amount END)
                                 FROM fin_invoice invoice
                                 WHERE invoice.contract_id = contract.id
                                   AND invoice.status IN ('ISSUED','RED_LETTERED')), 0) AS invoiced_amount,
                       COALESCE((SELECT SUM(payable.amount)
                                 FROM fin_payable payable
                                 WHERE payable.contract_id = contract.id
                                   AND payable.status = 'PENDING'), 0) AS pending_payable_amount,
                       COALESCE((SELECT SUM(payable.amount)
                                 FROM fin_payable payable
                                 WHERE payable.contract_id = contract.id
                                   AND payable.status IN ('CONFIRMED','PART_PAID','PAID')), 0) AS payable_amount,
                       COALESCE((SELECT SUM(payable.paid_amount) FROM fin_payable payable WHERE payable.contract_id = contract.id AND payable.status &lt;&gt; 'VOID'), 0) AS paid_amount,
                       GREATEST(COALESCE(contract.settlement_amount,
                                         contract.original_amount + contract.approved_change_amount)
                                - COALESCE((SELECT SUM(payable.paid_amount) FROM fin_payable payable WHERE payable.contract_id = contract.id AND payable.status &lt;&gt; 'VOID'), 0), 0)
                            AS available_amount,
                       DATE(GREATEST(contract.updated_at,
                           COALESCE((SELECT MAX(invoice.updated_at) FROM fin_invoice invoice WHERE invoice.contract_id = contract.id), contract.updated_at),
                           COALESCE((SELECT MAX(payable.updated_at) FROM fin_payable payable WHERE payable.contract_id = contract.id), contract.updated_at),
                           COALESCE((SELECT MAX(payment.updated_at) FROM fin_payment_request payment WHERE payment.contract_id = contract.id), contract.updated_at))) AS business_date,
                       contract.updated_at AS updated_at,
                       COALESCE(contract.settlement_amount,
                                contract.original_amount + contract.approved_change_amount) AS metric_amount
                FROM md_contract contract
                JOIN md_company company ON company.id = contract.company_id
                JOIN md_project project ON project.id = contract.project_id
                JOIN md_counterparty counterparty ON counterparty.id = contract.counterparty_id
                WHERE EXISTS (
                  SELECT 1 FROM iam_scope scope
                  JOIN iam_role role ON role.id = scope.role_id
                  JOIN iam_permission permission ON permission.id = scope.permission_id
                  WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                    AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                    AND scope.valid_from &lt;= #{scopeAsOf}
                    AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                    AND (scope.scope_type = 'GLOBAL'
                         OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                         OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                             AND (scope.company_public_id IS NULL
                                  OR scope.company_public_id = company.public_id)))
                )
              </when>
              <when test="reportCode == 'receipt-invoice'">
                SELECT receipt.public_id AS row_id, receipt.business_no, project.name AS project_name,
                       company.public_id AS company_public_id, company.name AS company_name,
                       customer.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                       'RECEIPT' AS record_type, receipt.receipt_date AS business_date, receipt.amount, receipt.currency,
                       receipt.allocated_amount, NULL AS invoice_no, NULL AS invoice_type,
                       COALESCE((SELECT SUM(prior.amount) FROM fin_receipt prior WHERE prior.project_id = receipt.project_id AND prior.receipt_date &lt;= receipt.receipt_date AND prior.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0)
                           AS cumulative_receipt_amount,
                       COALESCE((SELECT SUM(CASE WHEN prior.invoice_type = 'RED_LETTER'
                                                THEN -prior.amount ELSE prior.amount END)
                                 FROM fin_invoice prior
                                 WHERE prior.project_id = receipt.project_id
                                   AND COALESCE(prior.issued_date, prior.requested_date) &lt;= receipt.receipt_date
                                   AND prior.status IN ('ISSUED','RED_LETTERED')), 0) AS cumulative_invoice_amount,
                       COALESCE((SELECT SUM(receivable.outstanding_amount) FROM fin_receivable receivable WHERE receivable.project_id = receipt.project_id AND receivable.status &lt;&gt; 'VOID'), 0) AS outstanding_amount,
                       (SELECT source.public_id FROM src_source_document source WHERE source.id = receipt.source_document_id) AS source_document_id,
                       receipt.status, receipt.updated_at AS updated_at, receipt.amount AS metric_amount
                FROM fin_receipt receipt
                JOIN md_company company ON company.id = receipt.company_id
                LEFT JOIN md_project project ON project.id = receipt.project_id
                LEFT JOIN md_counterparty customer ON customer.id = receipt.customer_id
                WHERE receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')
                  AND EXISTS (
                    SELECT 1 FROM iam_scope scope
                    JOIN iam_role role ON role.id = scope.role_id
                    JOIN iam_permission permission ON permission.id = scope.permission_id
                    WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                      AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                      AND scope.valid_from &lt;= #{scopeAsOf}
                      AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                      AND (scope.scope_type = 'GLOBAL'
                           OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                           OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                               AND (scope.company_public_id IS NULL
                                    OR scope.company_public_id = company.public_id)))
                  )
                UNION ALL
                SELECT invoice.public_id AS row_id, invoice.business_no, project.name AS project_name,
                       company.public_id AS company_public_id, company.name AS company_name,
                       customer.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                       'INVOICE' AS record_type, COALESCE(invoice.issued_date, invoice.requested_date) AS business_date,
                       CASE WHEN invoice.invoice_type = 'RED_LETTER' THEN -invoice.amount ELSE invoice.amount END AS amount,
                       COALESCE(contract.currency, project.currency) AS currency,
                       NULL AS allocated_amount, invoice.invoice_no, invoice.invoice_type,
                       COALESCE((SELECT SUM(prior.amount) FROM fin_receipt prior WHERE prior.project_id = invoice.project_id AND prior.receipt_date &lt;= COALESCE(invoice.issued_date, invoice.requested_date) AND prior.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0)
                           AS cumulative_receipt_amount,
                       COALESCE((SELECT SUM(CASE WHEN prior.invoice_type = 'RED_LETTER'
                                                THEN -prior.amount ELSE prior.amount END)
                                 FROM fin_invoice prior
                                 WHERE prior.project_id = invoice.project_id
                                   AND COALESCE(prior.issued_date, prior.requested_date)
                                       &lt;= COALESCE(invoice.issued_date, invoice.requested_date)
                                   AND prior.status IN ('ISSUED','RED_LETTERED')), 0) AS cumulative_invoice_amount,
                       COALESCE((SELECT SUM(receivable.outstanding_amount) FROM fin_receivable receivable WHERE receivable.project_id = invoice.project_id AND receivable.status &lt;&gt; 'VOID'), 0) AS outstanding_amount,
                       (SELECT source.public_id FROM src_source_document source WHERE source.id = invoice.source_document_id) AS source_document_id,
                       invoice.status, invoice.updated_at AS updated_at,
                       CASE WHEN invoice.invoice_type = 'RED_LETTER' THEN -invoice.amount ELSE invoice.amount END
                           AS metric_amount
                FROM fin_invoice invoice
                JOIN md_company company ON company.id = invoice.company_id
                JOIN md_project project ON project.id = invoice.project_id
                LEFT JOIN md_contract contract ON contract.id = invoice.contract_id
                JOIN md_counterparty customer ON customer.id = invoice.counterparty_id
                WHERE invoice.status IN ('ISSUED','RED_LETTERED')
                  AND EXISTS (
                    SELECT 1 FROM iam_scope scope
                    JOIN iam_role role ON role.id = scope.role_id
                    JOIN iam_permission permission ON permission.id = scope.permission_id
                    WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                      AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                      AND scope.valid_from &lt;= #{scopeAsOf}
                      AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                      AND (scope.scope_type = 'GLOBAL'
                           OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                           OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                               AND (scope.company_public_id IS NULL
                                    OR scope.company_public_id = company.public_id)))
                  )
              </when>
              <when test="reportCode == 'payment-progress'">
                SELECT payment.public_id AS row_id, payment.business_no, project.name AS project_name,
                       company.public_id AS company_public_id, company.name AS company_name,
                       supplier.public_id AS counterparty_public_id, project.public_id AS project_public_id,
                       payment.requested_date, payment.requested_amount, payment.approved_amount,
                       payment.submitted_at, payment.checked_at, payment.approved_at, payment.status,
                       payment.requested_date AS business_date, payment.currency,
                       COALESCE(result.result_type, '') AS offline_result,
                       payment.paid_amount AS result_amount,
                       result.public_id AS result_id, result.paid_date, result.transaction_no,
                       COALESCE((SELECT COUNT(DISTINCT result_file.file_id)
                                 FROM fin_payment_result_file result_file
                                 JOIN fin_payment_result verified_result
                                   ON verified_result.id = result_file.payment_result_id
                                 WHERE verified_result.payment_id = payment.id
                                   AND verified_result.status = 'VERIFIED'), 0)
                           + COALESCE((SELECT COUNT(DISTINCT direct_result.receipt_file_id)
                                       FROM fin_payment_result direct_result
                                       WHERE direct_result.payment_id = payment.id
                                         AND direct_result.status = 'VERIFIED'
                                         AND direct_result.receipt_file_id IS NOT NULL
                                         AND NOT EXISTS (
                                           SELECT 1 FROM fin_payment_result_file linked_receipt
                                           JOIN fin_payment_result linked_result
                                             ON linked_result.id = linked_receipt.payment_result_id
                                           WHERE linked_result.payment_id = payment.id
                                             AND linked_receipt.file_id = direct_result.receipt_file_id
                                         )), 0) AS receipt_file_count,
                       COALESCE((SELECT voucher.status FROM acc_event event
                                 LEFT JOIN acc_voucher voucher ON voucher.id = event.voucher_id
                                 WHERE event.source_type IN ('PAYMENT', 'PAYMENT_REFUND')
                                   AND EXISTS (
                                     SELECT 1 FROM fin_payment_result event_result
                                     WHERE event_result.payment_id = payment.id
                                       AND event_result.public_id = event.source_public_id
                                       AND event_result.status = 'VERIFIED'
                                   )
                                 ORDER BY event.id DESC LIMIT 1), 'NOT_CREATED') AS accounting_status,
                       (SELECT source.public_id FROM src_source_document source WHERE source.id = payment.source_document_id) AS source_document_id,
                       payment.updated_at AS updated_at, payment.requested_amount AS metric_amount
                FROM fin_payment_request payment
                JOIN md_company company ON company.id = payment.company_id
                JOIN md_project project ON project.id = payment.project_id
                JOIN md_counterparty supplier ON supplier.id = payment.supplier_id
                LEFT JOIN fin_payment_result result ON result.id = (
                  SELECT candidate.id FROM fin_payment_result candidate
                  WHERE candidate.payment_id = payment.id AND candidate.status = 'VERIFIED'
                  ORDER BY candidate.verified_at DESC, candidate.id DESC LIMIT 1
                )
                WHERE payment.status &lt;&gt; 'VOID'
                  AND EXISTS (
                    SELECT 1 FROM iam_scope scope
                    JOIN iam_role role ON role.id = scope.role_id
                    JOIN iam_permission permission ON permission.id = scope.permission_id
                    WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                      AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                      AND scope.valid_from &lt;= #{scopeAsOf}
                      AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                      AND (scope.scope_type = 'GLOBAL'
                           OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                           OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                               AND (scope.company_public_id IS NULL
                                    OR scope.company_public_id = company.public_id)))
                  )
              </when>
              <when test="reportCode == 'workflow-duration'">
                SELECT task.public_id AS row_id, document.business_no, project.name AS project_name,
                       company.public_id AS company_public_id, company.name AS company_name,
                       NULL AS counterparty_public_id, project.public_id AS project_public_id, NULL AS currency,
                       document.form_type, document.public_id AS source_document_id,
                       document_version.public_id AS source_version_id, instance.public_id AS workflow_instance_id,
                       task.node_code, task.status, task.created_at AS arrived_at,
                       CASE WHEN task.status = 'PENDING' THEN NULL ELSE task.updated_at END AS completed_at,
                       TIMESTAMPDIFF(SECOND, task.created_at,
                           CASE WHEN task.status = 'PENDING' THEN UTC_TIMESTAMP(3) ELSE task.updated_at END)
                           AS duration_seconds,
                       (SELECT COUNT(*) FROM wf_action action WHERE action.task_id = task.id AND action.action = 'RETURN') AS return_count,
                       CASE WHEN task.status = 'PENDING' THEN 1 ELSE 0 END AS pending_task_count,
                       DATE(task.created_at) AS business_date, task.updated_at AS updated_at,
                       TIMESTAMPDIFF(SECOND, task.created_at,
                           CASE WHEN task.status = 'PENDING' THEN UTC_TIMESTAMP(3) ELSE task.updated_at END)
                           AS metric_amount
                FROM wf_task task
                JOIN wf_instance instance ON instance.id = task.instance_id
                JOIN src_document_version document_version ON document_version.id = instance.source_version_id
                JOIN src_source_document document ON document.id = document_version.source_document_id
                LEFT JOIN md_project project ON project.id = document.project_id
                JOIN md_company company ON company.id = document.company_id
                WHERE EXISTS (
                  SELECT 1 FROM iam_scope scope
                  JOIN iam_role role ON role.id = scope.role_id
                  JOIN iam_permission permission ON permission.id = scope.permission_id
                  WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                    AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                    AND scope.valid_from &lt;= #{scopeAsOf}
                    AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                    AND (scope.scope_type = 'GLOBAL'
                         OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                         OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                             AND (scope.company_public_id IS NULL
                                  OR scope.company_public_id = company.public_id)))
                )
              </when>
              <when test="reportCode == 'archive-completeness'">
                SELECT COALESCE(package.public_id, project.public_id) AS row_id,
                       COALESCE(package.business_no, project.business_no) AS business_no,
                       project.name AS project_name, company.public_id AS company_public_id,
                       company.name AS company_name, NULL AS counterparty_public_id,
                       project.public_id AS project_public_id, NULL AS currency, package.public_id AS package_id,
                       COALESCE(package.package_version, 0) AS package_version,
                       COALESCE(package.completeness, 0) AS completeness,
                       COALESCE((SELECT COUNT(*) FROM arc_package_item item WHERE item.package_id = package.id AND item.status = 'MISSING'), 0) AS missing_count,
                       CASE WHEN package.status IN ('PREPARING','CHECKED','REVIEWING','RETURNED')
                            THEN COALESCE((SELECT COUNT(*) FROM arc_package_item item WHERE item.package_id = package.id AND item.status = 'MISSING'), 0)
                            ELSE 0 END AS pending_count,
                       COALESCE((SELECT COUNT(*) FROM arc_package_item item WHERE item.package_id = package.id AND item.status = 'NOT_APPLICABLE'), 0) AS not_applicable_count,
                       COALESCE((SELECT COUNT(*) FROM arc_package_item item WHERE item.package_id = package.id AND item.status = 'PRESENT'), 0) AS present_count,
                       COALESCE((SELECT COUNT(*) FROM arc_package_item item WHERE item.package_id = package.id), 0) AS total_item_count,
                       COALESCE(package.frozen, FALSE) AS frozen,
                       COALESCE(package.status, 'NOT_CREATED') AS status,
                       DATE(COALESCE(package.updated_at, project.updated_at)) AS business_date,
                       COALESCE(package.updated_at, project.updated_at) AS updated_at,
                       COALESCE(package.completeness, 0) AS metric_amount
                FROM md_project project
                JOIN md_company company ON company.id = project.company_id
                LEFT JOIN arc_package package ON package.id = (
                  SELECT latest.id FROM arc_package latest
                  WHERE latest.project_id = project.id
                  ORDER BY latest.package_version DESC LIMIT 1
                )
                WHERE EXISTS (
                  SELECT 1 FROM iam_scope scope
                  JOIN iam_role role ON role.id = scope.role_id
                  JOIN iam_permission permission ON permission.id = scope.permission_id
                  WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                    AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                    AND scope.valid_from &lt;= #{scopeAsOf}
                    AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                    AND (scope.scope_type = 'GLOBAL'
                         OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                         OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                             AND (scope.company_public_id IS NULL
                                  OR scope.company_public_id = company.public_id)))
                )
              </when>
            </choose>
            ) report WHERE report.row_id = #{rowId} AND 1=1 <if test="companyId != null">AND report.company_public_id = #{companyId}</if>
            <if test="projectId != null">AND report.project_public_id = #{projectId}</if>
            <if test="counterpartyId != null">AND report.counterparty_public_id = #{counterpartyId}</if>
            <if test="status != null">AND report.status = #{status}</if>
            <if test="keyword != null">AND (report.business_no LIKE CONCAT('%', #{keyword}, '%')
                 OR COALESCE(report.project_name, '') LIKE CONCAT('%', #{keyword}, '%')
                 OR COALESCE(report.company_name, '') LIKE CONCAT('%', #{keyword}, '%'))</if>
            <if test="dateFrom != null">AND report.business_date &gt;= #{dateFrom}</if>
            <if test="dateTo != null">AND report.business_date &lt;= #{dateTo}</if>
            ) ORDER BY document.public_id LIMIT 100</script>""")
    List<Map<String, Object>> listSourceForms(@Param("reportCode") String reportCode,
                                              @Param("permissionCode") String permissionCode,
                                              @Param("rowId") String rowId,
                                              @Param("userId") long userId,
                                              @Param("roleCode") String roleCode,
                                              @Param("scopeAsOf") LocalDateTime scopeAsOf,
                                              @Param("companyId") String companyId,
                                              @Param("projectId") String projectId,
                                              @Param("counterpartyId") String counterpartyId,
                                              @Param("keyword") String keyword,
                                              @Param("status") String status,
                                              @Param("dateFrom") LocalDate dateFrom,
                                              @Param("dateTo") LocalDate dateTo);

    /**
     * The mapper methods build their SQL inside a MyBatis script block, so comparison operators in the
     * statement are written as XML entities. Each <choose> keys on reportCode. Only the six codes
     * tested there produce a body, so callers must pass one of them exactly.
     */
    /**
     * Lists the approval records of the source documents behind one report row, but only when
     * that row is visible to the caller's scope and matches the optional filters.
     */
    @Select("""
            <script>
            SELECT DISTINCT
                   approval.public_id,
                   document.public_id AS source_document_id,
                   version.public_id AS source_version_id,
                   approval.node_code,
                   approval.action,
                   approval.actor_name,
                   approval.opinion,
                   approval.acted_at
            FROM (
            <choose>
              <when test="reportCode == 'project-ledger'">
                SELECT    document.id AS source_document_id,
                          NULL AS source_version_id,
                          'PROJECT_FORM' AS relation_type,
                          'PROJECT' AS owner_type,
                          #{rowId} AS owner_public_id
                FROM      src_source_document document
                JOIN      md_project project ON project.id = document.project_id
                WHERE     project.public_id = #{rowId}
              </when>
              <when test="reportCode == 'contract-execution'">
                SELECT    settlement.source_document_id,
                          NULL AS source_version_id,
                          'SETTLEMENT' AS relation_type,
                          'CONTRACT_SETTLEMENT' AS owner_type,
                          settlement.public_id AS owner_public_id
                FROM      fin_contract_settlement settlement
                JOIN      md_contract contract ON contract.id = settlement.contract_id
                WHERE     contract.public_id = #{rowId}
                          AND settlement.source_document_id IS NOT NULL
                UNION ALL
                SELECT    payable.source_document_id, NULL, 'PAYABLE', 'PAYABLE', payable.public_id
                FROM      fin_payable payable
                JOIN      md_contract contract ON contract.id = payable.contract_id
                WHERE     contract.public_id = #{rowId}
                          AND payable.source_document_id IS NOT NULL
                UNION ALL
                SELECT    invoice.source_document_id, NULL, 'INVOICE', 'INVOICE', invoice.public_id
                FROM      fin_invoice invoice
                JOIN      md_contract contract ON contract.id = invoice.contract_id
                WHERE     contract.public_id = #{rowId}
                          AND invoice.source_document_id IS NOT NULL
                UNION ALL
                SELECT    payment.source_document_id, NULL, 'PAYMENT', 'PAYMENT', payment.public_id
                FROM      fin_payment_request payment
                JOIN      md_contract contract ON contract.id = payment.contract_id
                WHERE     contract.public_id = #{rowId}
                          AND payment.source_document_id IS NOT NULL
              </when>
              <when test="reportCode == 'receipt-invoice'">
                SELECT    receipt.source_document_id,
                          NULL AS source_version_id,
                          'RECEIPT' AS relation_type,
                          'RECEIPT' AS owner_type,
                          receipt.public_id AS owner_public_id
                FROM      fin_receipt receipt
                WHERE     receipt.public_id = #{rowId}
                          AND receipt.source_document_id IS NOT NULL
                UNION ALL
                SELECT    invoice.source_document_id, NULL, 'INVOICE', 'INVOICE', invoice.public_id
                FROM      fin_invoice invoice
                WHERE     invoice.public_id = #{rowId}
                          AND invoice.source_document_id IS NOT NULL
              </when>
              <when test="reportCode == 'payment-progress'">
                SELECT    payment.source_document_id,
                          NULL AS source_version_id,
                          'PAYMENT' AS relation_type,
                          'PAYMENT' AS owner_type,
                          payment.public_id AS owner_public_id
                FROM      fin_payment_request payment
                WHERE     payment.public_id = #{rowId}
                          AND payment.source_document_id IS NOT NULL
                UNION ALL
                SELECT    payable.source_document_id, NULL, 'PAYABLE', 'PAYABLE', payable.public_id
                FROM      fin_payment_request payment
                JOIN      fin_payable payable ON payable.id = payment.payable_id
                WHERE     payment.public_id = #{rowId}
                          AND payable.source_document_id IS NOT NULL
              </when>
              <when test="reportCode == 'workflow-duration'">
                SELECT    version.source_document_id,
                          version.id AS source_version_id,
                          'WORKFLOW_TASK' AS relation_type,
                          'WORKFLOW_TASK' AS owner_type,
                          task.public_id AS owner_public_id
                FROM      wf_task task
                JOIN      wf_instance instance ON instance.id = task.instance_id
                JOIN      src_document_version version ON version.id = instance.source_version_id
                WHERE     task.public_id = #{rowId}
              </when>
              <when test="reportCode == 'archive-completeness'">
                SELECT    document.id AS source_document_id,
                          NULL AS source_version_id,
                          'PROJECT_SCOPE' AS relation_type,
                          'ARCHIVE_PACKAGE' AS owner_type,
                          #{rowId} AS owner_public_id
                FROM      src_source_document document
                JOIN      md_project project ON project.id = document.project_id
                WHERE     project.public_id = #{rowId}
                          OR EXISTS (SELECT 1 FROM arc_package package
                                     WHERE package.public_id = #{rowId}
                                       AND package.project_id = project.id)
              </when>
            </choose>
            ) link
            JOIN src_source_document document ON document.id = link.source_document_id
            JOIN src_document_version version
              ON version.id = COALESCE(link.source_version_id, document.current_version_id)
            JOIN src_approval_snapshot approval ON approval.document_version_id = version.id
            WHERE EXISTS (
                  SELECT 1
                  FROM (
                  <choose>
                    <when test="reportCode == 'project-ledger'">
                      SELECT project.public_id AS row_id,
                             project.business_no,
                             project.name AS project_name,
                             company.public_id AS company_public_id,
                             company.name AS company_name,
                             customer.public_id AS counterparty_public_id,
                             project.public_id AS project_public_id,
                             project.stage,
                             project.finance_status,
                             project.archive_status,
                             CASE WHEN EXISTS (SELECT 1 FROM md_contract contract
                                               WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'
                                                     AND contract.currency &lt;&gt; project.currency)
                                       OR EXISTS (SELECT 1 FROM fin_receipt receipt
                                                  WHERE receipt.project_id = project.id
                                                    AND receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')
                                                    AND receipt.currency &lt;&gt; project.currency)
                                       OR EXISTS (SELECT 1 FROM fin_payment_request payment
                                                  WHERE payment.project_id = project.id AND payment.status &lt;&gt; 'VOID'
                                                    AND payment.currency &lt;&gt; project.currency)
                                  THEN 'MIXED' ELSE project.currency END AS currency,
                             project.status,
                             COALESCE((SELECT SUM(contract.original_amount + contract.approved_change_amount)
                                       FROM md_contract contract
                                       WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'), 0) AS contract_amount,
                             COALESCE((SELECT SUM(receipt.amount) FROM fin_receipt receipt
                                       WHERE receipt.project_id = project.id
                                         AND receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0) AS receipt_amount,
                             COALESCE((SELECT SUM(payable.amount) FROM fin_payable payable
                                       WHERE payable.project_id = project.id
                                         AND payable.status IN ('CONFIRMED','PART_PAID','PAID')), 0) AS cost_amount,
                             COALESCE((SELECT SUM(CASE WHEN result.result_type = 'REFUND' THEN -result.amount
                                                       WHEN result.result_type = 'SUCCESS' THEN result.amount ELSE 0 END)
                                       FROM fin_payment_result result
                                       JOIN fin_payment_request payment ON payment.id = result.payment_id
                                       WHERE payment.project_id = project.id AND result.status = 'VERIFIED'), 0) AS payment_amount,
                             COALESCE((SELECT COUNT(*) FROM acc_voucher voucher
                                       WHERE voucher.project_id = project.id AND voucher.status = 'COMPLETED'), 0) AS completed_voucher_count,
                             COALESCE((SELECT COUNT(*) FROM acc_event event
                                       WHERE event.project_id = project.id AND event.status IN ('PENDING','DRAFTED')), 0) AS pending_accounting_count,
                             COALESCE((SELECT COUNT(*) FROM file_link link
                                       WHERE link.project_public_id = project.public_id
                                         AND link.archive_status IN ('ACTIVE','ARCHIVED','FROZEN')), 0) AS file_count,
                             COALESCE((SELECT package.completeness FROM arc_package package
                                       WHERE package.project_id = project.id
                                       ORDER BY package.package_version DESC LIMIT 1), 0) AS completeness,
                             COALESCE((SELECT package.status FROM arc_package package
                                       WHERE package.project_id = project.id
                                       ORDER BY package.package_version DESC LIMIT 1), 'NOT_CREATED') AS latest_package_status,
                             DATE(GREATEST(project.updated_at,
                                 COALESCE((SELECT MAX(contract.updated_at) FROM md_contract contract
                                           WHERE contract.project_id = project.id), project.updated_at),
                                 COALESCE((SELECT MAX(receipt.updated_at) FROM fin_receipt receipt
                                           WHERE receipt.project_id = project.id), project.updated_at),
                                 COALESCE((SELECT MAX(payment.updated_at) FROM fin_payment_request payment
                                           WHERE payment.project_id = project.id), project.updated_at),
                                 COALESCE((SELECT MAX(package.updated_at) FROM arc_package package
                                           WHERE package.project_id = project.id), project.updated_at))) AS business_date,
                             project.updated_at AS updated_at,
                             COALESCE((SELECT SUM(contract.original_amount + contract.approved_change_amount)
                                       FROM md_contract contract
                                       WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'), 0) AS metric_amount
                      FROM md_project project
                      JOIN md_company company ON company.id = project.company_id
                      LEFT JOIN md_counterparty customer ON customer.id = project.customer_id
                      WHERE EXISTS (
                            SELECT 1 FROM iam_scope scope
                            JOIN iam_role role ON role.id = scope.role_id
                            JOIN iam_permission permission ON permission.id = scope.permission_id
                            WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                              AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                              AND scope.valid_from &lt;= #{scopeAsOf}
                              AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                              AND (scope.scope_type = 'GLOBAL'
                                   OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                                   OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                                       AND (scope.company_public_id IS NULL
                                            OR scope.company_public_id = company.public_id)))
                      )
                    </when>
                    <when test="reportCode == 'contract-execution'">
                      SELECT contract.public_id AS row_id,
                             contract.business_no,
                             project.name AS project_name,
                             company.public_id AS company_public_id,
                             company.name AS company_name,
                             counterparty.public_id AS counterparty_public_id,
                             project.public_id AS project_public_id,
                             contract.name,
                             contract.original_amount,
                             contract.approved_change_amount,
                             contract.settlement_amount,
                             contract.currency,
                             contract.status,
                             COALESCE((SELECT SUM(CASE WHEN invoice.invoice_type = 'RED_LETTER'
                                                       THEN -invoice.amount ELSE invoice.amount END)
                                       FROM fin_invoice invoice
                                       WHERE invoice.contract_id = contract.id
                                         AND invoice.status IN ('ISSUED','RED_LETTERED')), 0) AS invoiced_amount,
                             COALESCE((SELECT SUM(payable.amount) FROM fin_payable payable
                                       WHERE payable.contract_id = contract.id
                                         AND payable.status = 'PENDING'), 0) AS pending_payable_amount,
                             COALESCE((SELECT SUM(payable.amount) FROM fin_payable payable
                                       WHERE payable.contract_id = contract.id
                                         AND payable.status IN ('CONFIRMED','PART_PAID','PAID')), 0) AS payable_amount,
                             COALESCE((SELECT SUM(payable.paid_amount) FROM fin_payable payable
                                       WHERE payable.contract_id = contract.id AND payable.status &lt;&gt; 'VOID'), 0) AS paid_amount,
                             GREATEST(COALESCE(contract.settlement_amount,
                                               contract.original_amount + contract.approved_change_amount)
                                      - COALESCE((SELECT SUM(payable.paid_amount) FROM fin_payable payable
                                                  WHERE payable.contract_id = contract.id AND payable.status &lt;&gt; 'VOID'), 0), 0)
                                 AS available_amount,
                             DATE(GREATEST(contract.updated_at,
                                 COALESCE((SELECT MAX(invoice.updated_at) FROM fin_invoice invoice
                                           WHERE invoice.contract_id = contract.id), contract.updated_at),
                                 COALESCE((SELECT MAX(payable.updated_at) FROM fin_payable payable
                                           WHERE payable.contract_id = contract.id), contract.updated_at),
                                 COALESCE((SELECT MAX(payment.updated_at) FROM fin_payment_request payment
                                           WHERE payment.contract_id = contract.id), contract.updated_at))) AS business_date,
                             contract.updated_at AS updated_at,
                             COALESCE(contract.settlement_amount,
                                      contract.original_amount + contract.approved_change_amount) AS metric_amount
                      FROM md_contract contract
                      JOIN md_company company ON company.id = contract.company_id
                      JOIN md_project project ON project.id = contract.project_id
                      JOIN md_counterparty counterparty ON counterparty.id = contract.counterparty_id
                      WHERE EXISTS (
                            SELECT 1 FROM iam_scope scope
                            JOIN iam_role role ON role.id = scope.role_id
                            JOIN iam_permission permission ON permission.id = scope.permission_id
                            WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                              AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                              AND scope.valid_from &lt;= #{scopeAsOf}
                              AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                              AND (scope.scope_type = 'GLOBAL'
                                   OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                                   OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                                       AND (scope.company_public_id IS NULL
                                            OR scope.company_public_id = company.public_id)))
                      )
                    </when>
                    <when test="reportCode == 'receipt-invoice'">
                      SELECT receipt.public_id AS row_id,
                             receipt.business_no,
                             project.name AS project_name,
                             company.public_id AS company_public_id,
                             company.name AS company_name,
                             customer.public_id AS counterparty_public_id,
                             project.public_id AS project_public_id,
                             'RECEIPT' AS record_type,
                             receipt.receipt_date AS business_date,
                             receipt.amount,
                             receipt.currency,
                             receipt.allocated_amount,
                             NULL AS invoice_no,
                             NULL AS invoice_type,
                             COALESCE((SELECT SUM(prior.amount) FROM fin_receipt prior
                                       WHERE prior.project_id = receipt.project_id
                                         AND prior.receipt_date &lt;= receipt.receipt_date
                                         AND prior.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0)
                                 AS cumulative_receipt_amount,
                             COALESCE((SELECT SUM(CASE WHEN prior.invoice_type = 'RED_LETTER'
                                                       THEN -prior.amount ELSE prior.amount END)
                                       FROM fin_invoice prior
                                       WHERE prior.project_id = receipt.project_id
                                         AND COALESCE(prior.issued_date, prior.requested_date) &lt;= receipt.receipt_date
                                         AND prior.status IN ('ISSUED','RED_LETTERED')), 0) AS cumulative_invoice_amount,
                             COALESCE((SELECT SUM(receivable.outstanding_amount) FROM fin_receivable receivable
                                       WHERE receivable.project_id = receipt.project_id
                                         AND receivable.status &lt;&gt; 'VOID'), 0) AS outstanding_amount,
                             (SELECT source.public_id FROM src_source_document source
                              WHERE source.id = receipt.source_document_id) AS source_document_id,
                             receipt.status,
                             receipt.updated_at AS updated_at,
                             receipt.amount AS metric_amount
                      FROM fin_receipt receipt
                      JOIN md_company company ON company.id = receipt.company_id
                      LEFT JOIN md_project project ON project.id = receipt.project_id
                      LEFT JOIN md_counterparty customer ON customer.id = receipt.customer_id
                      WHERE receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')
                        AND EXISTS (
                              SELECT 1 FROM iam_scope scope
                              JOIN iam_role role ON role.id = scope.role_id
                              JOIN iam_permission permission ON permission.id = scope.permission_id
                              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                                AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                                AND scope.valid_from &lt;= #{scopeAsOf}
                                AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                                AND (scope.scope_type = 'GLOBAL'
                                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                                         AND (scope.company_public_id IS NULL
                                              OR scope.company_public_id = company.public_id)))
                        )
                      UNION ALL
                      SELECT invoice.public_id AS row_id,
                             invoice.business_no,
                             project.name AS project_name,
                             company.public_id AS company_public_id,
                             company.name AS company_name,
                             customer.public_id AS counterparty_public_id,
                             project.public_id AS project_public_id,
                             'INVOICE' AS record_type,
                             COALESCE(invoice.issued_date, invoice.requested_date) AS business_date,
                             CASE WHEN invoice.invoice_type = 'RED_LETTER' THEN -invoice.amount ELSE invoice.amount END AS amount,
                             COALESCE(contract.currency, project.currency) AS currency,
                             NULL AS allocated_amount,
                             invoice.invoice_no,
                             invoice.invoice_type,
                             COALESCE((SELECT SUM(prior.amount) FROM fin_receipt prior
                                       WHERE prior.project_id = invoice.project_id
                                         AND prior.receipt_date &lt;= COALESCE(invoice.issued_date, invoice.requested_date)
                                         AND prior.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0)
                                 AS cumulative_receipt_amount,
                             COALESCE((SELECT SUM(CASE WHEN prior.invoice_type = 'RED_LETTER'
                                                       THEN -prior.amount ELSE prior.amount END)
                                       FROM fin_invoice prior
                                       WHERE prior.project_id = invoice.project_id
                                         AND COALESCE(prior.issued_date, prior.requested_date)
                                             &lt;= COALESCE(invoice.issued_date, invoice.requested_date)
                                         AND prior.status IN ('ISSUED','RED_LETTERED')), 0) AS cumulative_invoice_amount,
                             COALESCE((SELECT SUM(receivable.outstanding_amount) FROM fin_receivable receivable
                                       WHERE receivable.project_id = invoice.project_id
                                         AND receivable.status &lt;&gt; 'VOID'), 0) AS outstanding_amount,
                             (SELECT source.public_id FROM src_source_document source
                              WHERE source.id = invoice.source_document_id) AS source_document_id,
                             invoice.status,
                             invoice.updated_at AS updated_at,
                             CASE WHEN invoice.invoice_type = 'RED_LETTER' THEN -invoice.amount ELSE invoice.amount END
                                 AS metric_amount
                      FROM fin_invoice invoice
                      JOIN md_company company ON company.id = invoice.company_id
                      JOIN md_project project ON project.id = invoice.project_id
                      LEFT JOIN md_contract contract ON contract.id = invoice.contract_id
                      JOIN md_counterparty customer ON customer.id = invoice.counterparty_id
                      WHERE invoice.status IN ('ISSUED','RED_LETTERED')
                        AND EXISTS (
                              SELECT 1 FROM iam_scope scope
                              JOIN iam_role role ON role.id = scope.role_id
                              JOIN iam_permission permission ON permission.id = scope.permission_id
                              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                                AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                                AND scope.valid_from &lt;= #{scopeAsOf}
                                AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                                AND (scope.scope_type = 'GLOBAL'
                                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                                         AND (scope.company_public_id IS NULL
                                              OR scope.company_public_id = company.public_id)))
                        )
                    </when>
                    <when test="reportCode == 'payment-progress'">
                      SELECT payment.public_id AS row_id,
                             payment.business_no,
                             project.name AS project_name,
                             company.public_id AS company_public_id,
                             company.name AS company_name,
                             supplier.public_id AS counterparty_public_id,
                             project.public_id AS project_public_id,
                             payment.requested_date,
                             payment.requested_amount,
                             payment.approved_amount,
                             payment.submitted_at,
                             payment.checked_at,
                             payment.approved_at,
                             payment.status,
                             payment.requested_date AS business_date,
                             payment.currency,
                             COALESCE(result.result_type, '') AS offline_result,
                             payment.paid_amount AS result_amount,
                             result.public_id AS result_id,
                             result.paid_date,
                             result.transaction_no,
                             COALESCE((SELECT COUNT(DISTINCT result_file.file_id)
                                       FROM fin_payment_result_file result_file
                                       JOIN fin_payment_result verified_result
                                         ON verified_result.id = result_file.payment_result_id
                                       WHERE verified_result.payment_id = payment.id
                                         AND verified_result.status = 'VERIFIED'), 0)
                                 + COALESCE((SELECT COUNT(DISTINCT direct_result.receipt_file_id)
                                             FROM fin_payment_result direct_result
                                             WHERE direct_result.payment_id = payment.id
                                               AND direct_result.status = 'VERIFIED'
                                               AND direct_result.receipt_file_id IS NOT NULL
                                               AND NOT EXISTS (
                                                   SELECT 1 FROM fin_payment_result_file linked_receipt
                                                   JOIN fin_payment_result linked_result
                                                     ON linked_result.id = linked_receipt.payment_result_id
                                                   WHERE linked_result.payment_id = payment.id
                                                     AND linked_receipt.file_id = direct_result.receipt_file_id
                                               )), 0) AS receipt_file_count,
                             COALESCE((SELECT voucher.status FROM acc_event event
                                       LEFT JOIN acc_voucher voucher ON voucher.id = event.voucher_id
                                       WHERE event.source_type IN ('PAYMENT', 'PAYMENT_REFUND')
                                         AND EXISTS (
                                             SELECT 1 FROM fin_payment_result event_result
                                             WHERE event_result.payment_id = payment.id
                                               AND event_result.public_id = event.source_public_id
                                               AND event_result.status = 'VERIFIED'
                                         )
                                       ORDER BY event.id DESC LIMIT 1), 'NOT_CREATED') AS accounting_status,
                             (SELECT source.public_id FROM src_source_document source
                              WHERE source.id = payment.source_document_id) AS source_document_id,
                             payment.updated_at AS updated_at,
                             payment.requested_amount AS metric_amount
                      FROM fin_payment_request payment
                      JOIN md_company company ON company.id = payment.company_id
                      JOIN md_project project ON project.id = payment.project_id
                      JOIN md_counterparty supplier ON supplier.id = payment.supplier_id
                      LEFT JOIN fin_payment_result result ON result.id = (
                                 SELECT candidate.id FROM fin_payment_result candidate
                                 WHERE candidate.payment_id = payment.id AND candidate.status = 'VERIFIED'
                                 ORDER BY candidate.verified_at DESC, candidate.id DESC LIMIT 1
                      )
                      WHERE payment.status &lt;&gt; 'VOID'
                        AND EXISTS (
                              SELECT 1 FROM iam_scope scope
                              JOIN iam_role role ON role.id = scope.role_id
                              JOIN iam_permission permission ON permission.id = scope.permission_id
                              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                                AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                                AND scope.valid_from &lt;= #{scopeAsOf}
                                AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                                AND (scope.scope_type = 'GLOBAL'
                                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                                         AND (scope.company_public_id IS NULL
                                              OR scope.company_public_id = company.public_id)))
                        )
                    </when>
                    <when test="reportCode == 'workflow-duration'">
                      SELECT task.public_id AS row_id,
                             document.business_no,
                             project.name AS project_name,
                             company.public_id AS company_public_id,
                             company.name AS company_name,
                             NULL AS counterparty_public_id,
                             project.public_id AS project_public_id,
                             NULL AS currency,
                             document.form_type,
                             document.public_id AS source_document_id,
                             document_version.public_id AS source_version_id,
                             instance.public_id AS workflow_instance_id,
                             task.node_code,
                             task.status,
                             task.created_at AS arrived_at,
                             CASE WHEN task.status = 'PENDING' THEN NULL ELSE task.updated_at END AS completed_at,
                             TIMESTAMPDIFF(SECOND, task.created_at,
                                 CASE WHEN task.status = 'PENDING' THEN UTC_TIMESTAMP(3) ELSE task.updated_at END)
                                 AS duration_seconds,
                             (SELECT COUNT(*) FROM wf_action action
                              WHERE action.task_id = task.id AND action.action = 'RETURN') AS return_count,
                             CASE WHEN task.status = 'PENDING' THEN 1 ELSE 0 END AS pending_task_count,
                             DATE(task.created_at) AS business_date,
                             task.updated_at AS updated_at,
                             TIMESTAMPDIFF(SECOND, task.created_at,
                                 CASE WHEN task.status = 'PENDING' THEN UTC_TIMESTAMP(3) ELSE task.updated_at END)
                                 AS metric_amount
                      FROM wf_task task
                      JOIN wf_instance instance ON instance.id = task.instance_id
                      JOIN src_document_version document_version ON document_version.id = instance.source_version_id
                      JOIN src_source_document document ON document.id = document_version.source_document_id
                      LEFT JOIN md_project project ON project.id = document.project_id
                      JOIN md_company company ON company.id = document.company_id
                      WHERE EXISTS (
                            SELECT 1 FROM iam_scope scope
                            JOIN iam_role role ON role.id = scope.role_id
                            JOIN iam_permission permission ON permission.id = scope.permission_id
                            WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                              AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                              AND scope.valid_from &lt;= #{scopeAsOf}
                              AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                              AND (scope.scope_type = 'GLOBAL'
                                   OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                                   OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                                       AND (scope.company_public_id IS NULL
                                            OR scope.company_public_id = company.public_id)))
                      )
                    </when>
                    <when test="reportCode == 'archive-completeness'">
                      SELECT COALESCE(package.public_id, project.public_id) AS row_id,
                             COALESCE(package.business_no, project.business_no) AS business_no,
                             project.name AS project_name,
                             company.public_id AS company_public_id,
                             company.name AS company_name,
                             NULL AS counterparty_public_id,
                             project.public_id AS project_public_id,
                             NULL AS currency,
                             package.public_id AS package_id,
                             COALESCE(package.package_version, 0) AS package_version,
                             COALESCE(package.completeness, 0) AS completeness,
                             COALESCE((SELECT COUNT(*) FROM arc_package_item item
                                       WHERE item.package_id = package.id AND item.status = 'MISSING'), 0) AS missing_count,
                             CASE WHEN package.status IN ('PREPARING','CHECKED','REVIEWING','RETURNED')
                                  THEN COALESCE((SELECT COUNT(*) FROM arc_package_item item
                                                WHERE item.package_id = package.id AND item.status = 'MISSING'), 0)
                                  ELSE 0 END AS pending_count,
                             COALESCE((SELECT COUNT(*) FROM arc_package_item item
                                       WHERE item.package_id = package.id AND item.status = 'NOT_APPLICABLE'), 0)
                                 AS not_applicable_count,
                             COALESCE((SELECT COUNT(*) FROM arc_package_item item
                                       WHERE item.package_id = package.id AND item.status = 'PRESENT'), 0) AS present_count,
                             COALESCE((SELECT COUNT(*) FROM arc_package_item item
                                       WHERE item.package_id = package.id), 0) AS total_item_count,
                             COALESCE(package.frozen, FALSE) AS frozen,
                             COALESCE(package.status, 'NOT_CREATED') AS status,
                             DATE(COALESCE(package.updated_at, project.updated_at)) AS business_date,
                             COALESCE(package.updated_at, project.updated_at) AS updated_at,
                             COALESCE(package.completeness, 0) AS metric_amount
                      FROM md_project project
                      JOIN md_company company ON company.id = project.company_id
                      LEFT JOIN arc_package package ON package.id = (
                                 SELECT latest.id FROM arc_package latest
                                 WHERE latest.project_id = project.id
                                 ORDER BY latest.package_version DESC LIMIT 1
                      )
                      WHERE EXISTS (
                            SELECT 1 FROM iam_scope scope
                            JOIN iam_role role ON role.id = scope.role_id
                            JOIN iam_permission permission ON permission.id = scope.permission_id
                            WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                              AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
                              AND scope.valid_from &lt;= #{scopeAsOf}
                              AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                              AND (scope.scope_type = 'GLOBAL'
                                   OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                                   OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                                       AND (scope.company_public_id IS NULL
                                            OR scope.company_public_id = company.public_id)))
                      )
                    </when>
                  </choose>
                  ) report
                  WHERE report.row_id = #{rowId} AND 1=1
                  <if test="companyId != null">AND report.company_public_id = #{companyId}</if>
                  <if test="projectId != null">AND report.project_public_id = #{projectId}</if>
                  <if test="counterpartyId != null">AND report.counterparty_public_id = #{counterpartyId}</if>
                  <if test="status != null">AND report.status = #{status}</if>
                  <if test="keyword != null">AND (report.business_no LIKE CONCAT('%', #{keyword}, '%')
                       OR COALESCE(report.project_name, '') LIKE CONCAT('%', #{keyword}, '%')
                       OR COALESCE(report.company_name, '') LIKE CONCAT('%', #{keyword}, '%'))</if>
                  <if test="dateFrom != null">AND report.business_date &gt;= #{dateFrom}</if>
                  <if test="dateTo != null">AND report.business_date &lt;= #{dateTo}</if>
            )
            ORDER BY approval.acted_at, approval.public_id
            LIMIT 200
            </script>
            """)
    List<Map<String, Object>> listApprovals(@Param("reportCode") String reportCode,
                                            @Param("permissionCode") String permissionCode,
                                            @Param("rowId") String rowId,
                                            @Param("userId") long userId,
                                            @Param("roleCode") String roleCode,
                                            @Param("scopeAsOf") LocalDateTime scopeAsOf,
                                            @Param("companyId") String companyId,
                                            @Param("projectId") String projectId,
                                            @Param("counterpartyId") String counterpartyId,
                                            @Param("keyword") String keyword,
                                            @Param("status") String status,
                                            @Param("dateFrom") LocalDate dateFrom,
                                            @Param("dateTo") LocalDate dateTo);

    /**
     * The two choose blocks are keyed by the same reportCode and must stay in step. The first picks
     * the attachment rows and the second rebuilds that report's row query, so a code added to one
     * block has to be added to the other. reportCode is expected to be one of the six codes tested.
     * Any other value leaves both derived tables without a body.
     */
    /**
     * Lists the attachments of one report row, limited to files the user may see under the
     * attachment permission and to rows the user may see under the report permission.
     */
    @Select("""
<script>
SELECT DISTINCT attachment.file_id, attachment.owner_type, attachment.owner_id,
       attachment.source_document_id, attachment.document_type, attachment.display_name,
       attachment.scan_status, attachment.version_no
FROM (
  <choose>
    <when test="reportCode == 'project-ledger'">
      SELECT file.public_id AS file_id, link.object_type AS owner_type,
             link.object_public_id AS owner_id, NULL AS source_document_id,
             link.document_type, file.original_name AS display_name,
             file.scan_status, link.version_no,
             company.public_id AS attachment_company_public_id,
             project.public_id AS attachment_project_public_id
      FROM md_project project
      JOIN md_company company ON company.id = project.company_id
      JOIN file_link link ON link.project_public_id = project.public_id
                          AND link.company_public_id = company.public_id
      JOIN file_object file ON file.id = link.file_id
      WHERE project.public_id = #{rowId} AND link.active = TRUE
    </when>
    <when test="reportCode == 'contract-execution'">
      SELECT file.public_id AS file_id, link.object_type AS owner_type,
             link.object_public_id AS owner_id, NULL AS source_document_id,
             link.document_type, file.original_name AS display_name,
             file.scan_status, link.version_no,
             company.public_id AS attachment_company_public_id,
             project.public_id AS attachment_project_public_id
      FROM md_contract contract
      JOIN md_project project ON project.id = contract.project_id
      JOIN md_company company ON company.id = contract.company_id
      JOIN file_link link ON link.project_public_id = project.public_id
                          AND link.company_public_id = company.public_id
      JOIN file_object file ON file.id = link.file_id
      WHERE (link.contract_public_id = #{rowId} OR link.object_public_id = #{rowId})
        AND contract.public_id = #{rowId} AND link.active = TRUE
    </when>
    <when test="reportCode == 'receipt-invoice'">
      SELECT file.public_id AS file_id, 'INVOICE' AS owner_type,
             invoice.public_id AS owner_id, source.public_id AS source_document_id,
             'INVOICE_RESULT' AS document_type, file.original_name AS display_name,
             file.scan_status, 1 AS version_no,
             company.public_id AS attachment_company_public_id,
             project.public_id AS attachment_project_public_id
      FROM fin_invoice invoice
      JOIN md_company company ON company.id = invoice.company_id
      JOIN md_project project ON project.id = invoice.project_id
      JOIN file_object file ON file.id = invoice.result_file_id
      LEFT JOIN src_source_document source ON source.id = invoice.source_document_id
      WHERE invoice.public_id = #{rowId}
      UNION ALL
      SELECT file.public_id, link.object_type, link.object_public_id, NULL,
             link.document_type, file.original_name, file.scan_status, link.version_no,
             company.public_id, project.public_id
      FROM fin_receipt receipt
      JOIN md_company company ON company.id = receipt.company_id
      LEFT JOIN md_project project ON project.id = receipt.project_id
      JOIN file_link link ON link.object_public_id = receipt.public_id
                         AND link.company_public_id = company.public_id
                         AND link.project_public_id &lt;=&gt; project.public_id
      JOIN file_object file ON file.id = link.file_id
      WHERE receipt.public_id = #{rowId} AND link.active = TRUE
      UNION ALL
      SELECT file.public_id, link.object_type, link.object_public_id, NULL,
             link.document_type, file.original_name, file.scan_status, link.version_no,
             company.public_id, project.public_id
      FROM fin_invoice invoice
      JOIN md_company company ON company.id = invoice.company_id
      JOIN md_project project ON project.id = invoice.project_id
      JOIN file_link link ON link.object_public_id = invoice.public_id
                         AND link.company_public_id = company.public_id
                         AND link.project_public_id = project.public_id
      JOIN file_object file ON file.id = link.file_id
      WHERE invoice.public_id = #{rowId} AND link.active = TRUE
    </when>
    <when test="reportCode == 'payment-progress'">
      SELECT file.public_id AS file_id, 'PAYMENT' AS owner_type,
             payment.public_id AS owner_id, source.public_id AS source_document_id,
             attachment.document_type, file.original_name AS display_name,
             file.scan_status, 1 AS version_no,
             company.public_id AS attachment_company_public_id,
             project.public_id AS attachment_project_public_id
      FROM fin_payment_request payment
      JOIN md_company company ON company.id = payment.company_id
      JOIN md_project project ON project.id = payment.project_id
      JOIN fin_payment_attachment attachment ON attachment.payment_id = payment.id AND attachment.active = TRUE
      JOIN file_object file ON file.id = attachment.file_id
      LEFT JOIN src_source_document source ON source.id = payment.source_document_id
      WHERE payment.public_id = #{rowId}
      UNION ALL
      SELECT file.public_id, 'PAYMENT_RESULT', result.public_id, source.public_id,
             'PAYMENT_RECEIPT', file.original_name, file.scan_status, 1,
             company.public_id, project.public_id
      FROM fin_payment_request payment
      JOIN md_company company ON company.id = payment.company_id
      JOIN md_project project ON project.id = payment.project_id
      JOIN fin_payment_result result ON result.payment_id = payment.id
      JOIN fin_payment_result_file result_file ON result_file.payment_result_id = result.id
      JOIN file_object file ON file.id = result_file.file_id
      LEFT JOIN src_source_document source ON source.id = payment.source_document_id
      WHERE payment.public_id = #{rowId} AND result.status = 'VERIFIED'
    </when>
    <when test="reportCode == 'workflow-duration'">
      SELECT file.public_id AS file_id, link.object_type AS owner_type,
             link.object_public_id AS owner_id, document.public_id AS source_document_id,
             link.document_type, file.original_name AS display_name,
             file.scan_status, link.version_no,
             company.public_id AS attachment_company_public_id,
             project.public_id AS attachment_project_public_id
      FROM wf_task task JOIN wf_instance instance ON instance.id = task.instance_id
      JOIN src_document_version version ON version.id = instance.source_version_id
      JOIN src_source_document document ON document.id = version.source_document_id
      JOIN md_company company ON company.id = document.company_id
      JOIN md_project project ON project.id = document.project_id
      JOIN file_link link ON link.object_public_id IN (task.public_id, instance.public_id,
                                                       version.public_id, document.public_id)
                         AND link.company_public_id = company.public_id
                         AND link.project_public_id = project.public_id
      JOIN file_object file ON file.id = link.file_id
      WHERE task.public_id = #{rowId} AND link.active = TRUE
    </when>
    <when test="reportCode == 'archive-completeness'">
      SELECT file.public_id AS file_id, 'ARCHIVE_ITEM' AS owner_type,
             item.public_id AS owner_id, NULL AS source_document_id,
             item.item_type AS document_type, file.original_name AS display_name,
             file.scan_status, link.version_no,
             company.public_id AS attachment_company_public_id,
             project.public_id AS attachment_project_public_id
      FROM arc_package package
      JOIN md_company company ON company.id = package.company_id
      JOIN md_project project ON project.id = package.project_id
      JOIN arc_package_item item ON item.package_id = package.id
      JOIN file_link link ON link.id = item.file_link_id
                         AND link.company_public_id = company.public_id
                         AND link.project_public_id = project.public_id
      JOIN file_object file ON file.id = item.file_id
      WHERE package.public_id = #{rowId}
    </when>
  </choose>
) attachment
WHERE EXISTS (
  SELECT 1 FROM iam_scope file_scope
  JOIN iam_role file_role ON file_role.id = file_scope.role_id
  JOIN iam_permission file_permission ON file_permission.id = file_scope.permission_id
  JOIN iam_role_permission file_role_permission
    ON file_role_permission.role_id = file_role.id
   AND file_role_permission.permission_id = file_permission.id
  JOIN iam_user_role file_user_role
    ON file_user_role.user_id = file_scope.user_id AND file_user_role.role_id = file_scope.role_id
  WHERE file_scope.user_id = #{userId} AND file_role.code = #{roleCode}
    AND file_role.enabled = TRUE AND file_permission.code = #{attachmentPermissionCode}
    AND file_scope.status = 'ACTIVE'
    AND file_scope.valid_from &lt;= #{scopeAsOf}
    AND (file_scope.valid_to IS NULL OR file_scope.valid_to &gt;= #{scopeAsOf})
    AND (file_scope.scope_type = 'GLOBAL'
      OR (file_scope.scope_type = 'COMPANY'
          AND file_scope.company_public_id = attachment.attachment_company_public_id)
      OR (file_scope.scope_type = 'PROJECT'
          AND file_scope.project_public_id = attachment.attachment_project_public_id
          AND (file_scope.company_public_id IS NULL
               OR file_scope.company_public_id = attachment.attachment_company_public_id)))
) AND
EXISTS (SELECT 1 FROM (<choose>
  <when test="reportCode == 'project-ledger'">
    SELECT project.public_id AS row_id, project.business_no, project.name AS project_name,
           company.public_id AS company_public_id, company.name AS company_name,
           customer.public_id AS counterparty_public_id, project.public_id AS project_public_id,
           project.stage, project.finance_status, project.archive_status,
           CASE WHEN EXISTS (SELECT 1 FROM md_contract contract
                             WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'
                               AND contract.currency &lt;&gt; project.currency)
                     OR EXISTS (SELECT 1 FROM fin_receipt receipt
                                WHERE receipt.project_id = project.id
                                  AND receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')
                                  AND receipt.currency &lt;&gt; project.currency)
                     OR EXISTS (SELECT 1 FROM fin_payment_request payment
                                WHERE payment.project_id = project.id AND payment.status &lt;&gt; 'VOID'
                                  AND payment.currency &lt;&gt; project.currency)
                THEN 'MIXED' ELSE project.currency END AS currency, project.status,
           COALESCE((SELECT SUM(contract.original_amount + contract.approved_change_amount)
                     FROM md_contract contract
                     WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'), 0) AS contract_amount,
           COALESCE((SELECT SUM(receipt.amount) FROM fin_receipt receipt
                     WHERE receipt.project_id = project.id
                       AND receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0) AS receipt_amount,
           COALESCE((SELECT SUM(payable.amount) FROM fin_payable payable
                     WHERE payable.project_id = project.id
                       AND payable.status IN ('CONFIRMED','PART_PAID','PAID')), 0) AS cost_amount,
           COALESCE((SELECT SUM(CASE WHEN result.result_type = 'REFUND' THEN -result.amount
                                     WHEN result.result_type = 'SUCCESS' THEN result.amount ELSE 0 END)
                     FROM fin_payment_result result
                     JOIN fin_payment_request payment ON payment.id = result.payment_id
                     WHERE payment.project_id = project.id AND result.status = 'VERIFIED'), 0) AS payment_amount,
           COALESCE((SELECT COUNT(*) FROM acc_voucher voucher
                     WHERE voucher.project_id = project.id AND voucher.status = 'COMPLETED'), 0) AS completed_voucher_count,
           COALESCE((SELECT COUNT(*) FROM acc_event event
                     WHERE event.project_id = project.id AND event.status IN ('PENDING','DRAFTED')), 0) AS pending_accounting_count,
           COALESCE((SELECT COUNT(*) FROM file_link link
                     WHERE link.project_public_id = project.public_id
                       AND link.archive_status IN ('ACTIVE','ARCHIVED','FROZEN')), 0) AS file_count,
           COALESCE((SELECT package.completeness FROM arc_package package
                     WHERE package.project_id = project.id
                     ORDER BY package.package_version DESC LIMIT 1), 0) AS completeness,
           COALESCE((SELECT package.status FROM arc_package package
                     WHERE package.project_id = project.id
                     ORDER BY package.package_version DESC LIMIT 1), 'NOT_CREATED') AS latest_package_status,
           DATE(GREATEST(project.updated_at,
               COALESCE((SELECT MAX(contract.updated_at) FROM md_contract contract
                         WHERE contract.project_id = project.id), project.updated_at),
               COALESCE((SELECT MAX(receipt.updated_at) FROM fin_receipt receipt
                         WHERE receipt.project_id = project.id), project.updated_at),
               COALESCE((SELECT MAX(payment.updated_at) FROM fin_payment_request payment
                         WHERE payment.project_id = project.id), project.updated_at),
               COALESCE((SELECT MAX(package.updated_at) FROM arc_package package
                         WHERE package.project_id = project.id), project.updated_at))) AS business_date,
           project.updated_at AS updated_at,
           COALESCE((SELECT SUM(contract.original_amount + contract.approved_change_amount)
                     FROM md_contract contract
                     WHERE contract.project_id = project.id AND contract.status &lt;&gt; 'VOID'), 0) AS metric_amount
    FROM md_project project
    JOIN md_company company ON company.id = project.company_id
    LEFT JOIN md_counterparty customer ON customer.id = project.customer_id
    WHERE EXISTS (
      SELECT 1 FROM iam_scope scope
      JOIN iam_role role ON role.id = scope.role_id
      JOIN iam_permission permission ON permission.id = scope.permission_id
      WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
        AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
        AND scope.valid_from &lt;= #{scopeAsOf}
        AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
        AND (scope.scope_type = 'GLOBAL'
             OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
             OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                 AND (scope.company_public_id IS NULL
                      OR scope.company_public_id = company.public_id)))
    )
  </when>
  <when test="reportCode == 'contract-execution'">
    SELECT contract.public_id AS row_id, contract.business_no, project.name AS project_name,
           company.public_id AS company_public_id, company.name AS company_name,
           counterparty.public_id AS counterparty_public_id, project.public_id AS project_public_id,
           contract.name, contract.original_amount, contract.approved_change_amount,
           contract.settlement_amount, contract.currency, contract.status,
           COALESCE((SELECT SUM(CASE WHEN invoice.invoice_type = 'RED_LETTER'
                                    THEN -invoice.amount ELSE invoice.amount END)
                     FROM fin_invoice invoice
                     WHERE invoice.contract_id = contract.id
                       AND invoice.status IN ('ISSUED','RED_LETTERED')), 0) AS invoiced_amount,
           COALESCE((SELECT SUM(payable.amount) FROM fin_payable payable
                     WHERE payable.contract_id = contract.id
                       AND payable.status = 'PENDING'), 0) AS pending_payable_amount,
           COALESCE((SELECT SUM(payable.amount) FROM fin_payable payable
                     WHERE payable.contract_id = contract.id
                       AND payable.status IN ('CONFIRMED','PART_PAID','PAID')), 0) AS payable_amount,
           COALESCE((SELECT SUM(payable.paid_amount) FROM fin_payable payable
                     WHERE payable.contract_id = contract.id AND payable.status &lt;&gt; 'VOID'), 0) AS paid_amount,
           GREATEST(COALESCE(contract.settlement_amount,
                             contract.original_amount + contract.approved_change_amount)
                    - COALESCE((SELECT SUM(payable.paid_amount) FROM fin_payable payable
                                WHERE payable.contract_id = contract.id AND payable.status &lt;&gt; 'VOID'), 0), 0)
               AS available_amount,
           DATE(GREATEST(contract.updated_at,
               COALESCE((SELECT MAX(invoice.updated_at) FROM fin_invoice invoice
                         WHERE invoice.contract_id = contract.id), contract.updated_at),
               COALESCE((SELECT MAX(payable.updated_at) FROM fin_payable payable
                         WHERE payable.contract_id = contract.id), contract.updated_at),
               COALESCE((SELECT MAX(payment.updated_at) FROM fin_payment_request payment
                         WHERE payment.contract_id = contract.id), contract.updated_at))) AS business_date,
           contract.updated_at AS updated_at,
           COALESCE(contract.settlement_amount,
                    contract.original_amount + contract.approved_change_amount) AS metric_amount
    FROM md_contract contract
    JOIN md_company company ON company.id = contract.company_id
    JOIN md_project project ON project.id = contract.project_id
    JOIN md_counterparty counterparty ON counterparty.id = contract.counterparty_id
    WHERE EXISTS (
      SELECT 1 FROM iam_scope scope
      JOIN iam_role role ON role.id = scope.role_id
      JOIN iam_permission permission ON permission.id = scope.permission_id
      WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
        AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
        AND scope.valid_from &lt;= #{scopeAsOf}
        AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
        AND (scope.scope_type = 'GLOBAL'
             OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
             OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                 AND (scope.company_public_id IS NULL
                      OR scope.company_public_id = company.public_id)))
    )
  </when>
  <when test="reportCode == 'receipt-invoice'">
    SELECT receipt.public_id AS row_id, receipt.business_no, project.name AS project_name,
           company.public_id AS company_public_id, company.name AS company_name,
           customer.public_id AS counterparty_public_id, project.public_id AS project_public_id,
           'RECEIPT' AS record_type, receipt.receipt_date AS business_date, receipt.amount, receipt.currency,
           receipt.allocated_amount, NULL AS invoice_no, NULL AS invoice_type,
           COALESCE((SELECT SUM(prior.amount) FROM fin_receipt prior
                     WHERE prior.project_id = receipt.project_id
                       AND prior.receipt_date &lt;= receipt.receipt_date
                       AND prior.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0)
               AS cumulative_receipt_amount,
           COALESCE((SELECT SUM(CASE WHEN prior.invoice_type = 'RED_LETTER'
                                    THEN -prior.amount ELSE prior.amount END)
                     FROM fin_invoice prior
                     WHERE prior.project_id = receipt.project_id
                       AND COALESCE(prior.issued_date, prior.requested_date) &lt;= receipt.receipt_date
                       AND prior.status IN ('ISSUED','RED_LETTERED')), 0) AS cumulative_invoice_amount,
           COALESCE((SELECT SUM(receivable.outstanding_amount) FROM fin_receivable receivable
                     WHERE receivable.project_id = receipt.project_id
                       AND receivable.status &lt;&gt; 'VOID'), 0) AS outstanding_amount,
           (SELECT source.public_id FROM src_source_document source
            WHERE source.id = receipt.source_document_id) AS source_document_id,
           receipt.status, receipt.updated_at AS updated_at, receipt.amount AS metric_amount
    FROM fin_receipt receipt
    JOIN md_company company ON company.id = receipt.company_id
    LEFT JOIN md_project project ON project.id = receipt.project_id
    LEFT JOIN md_counterparty customer ON customer.id = receipt.customer_id
    WHERE receipt.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')
      AND EXISTS (
        SELECT 1 FROM iam_scope scope
        JOIN iam_role role ON role.id = scope.role_id
        JOIN iam_permission permission ON permission.id = scope.permission_id
        WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
          AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
          AND scope.valid_from &lt;= #{scopeAsOf}
          AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
          AND (scope.scope_type = 'GLOBAL'
               OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
               OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                   AND (scope.company_public_id IS NULL
                        OR scope.company_public_id = company.public_id)))
      )
    UNION ALL
    SELECT invoice.public_id AS row_id, invoice.business_no, project.name AS project_name,
           company.public_id AS company_public_id, company.name AS company_name,
           customer.public_id AS counterparty_public_id, project.public_id AS project_public_id,
           'INVOICE' AS record_type, COALESCE(invoice.issued_date, invoice.requested_date) AS business_date,
           CASE WHEN invoice.invoice_type = 'RED_LETTER' THEN -invoice.amount ELSE invoice.amount END AS amount,
           COALESCE(contract.currency, project.currency) AS currency,
           NULL AS allocated_amount, invoice.invoice_no, invoice.invoice_type,
           COALESCE((SELECT SUM(prior.amount) FROM fin_receipt prior
                     WHERE prior.project_id = invoice.project_id
                       AND prior.receipt_date &lt;= COALESCE(invoice.issued_date, invoice.requested_date)
                       AND prior.status IN ('CONFIRMED','PARTIALLY_ALLOCATED','ALLOCATED')), 0)
               AS cumulative_receipt_amount,
           COALESCE((SELECT SUM(CASE WHEN prior.invoice_type = 'RED_LETTER'
                                    THEN -prior.amount ELSE prior.amount END)
                     FROM fin_invoice prior
                     WHERE prior.project_id = invoice.project_id
                       AND COALESCE(prior.issued_date, prior.requested_date)
                           &lt;= COALESCE(invoice.issued_date, invoice.requested_date)
                       AND prior.status IN ('ISSUED','RED_LETTERED')), 0) AS cumulative_invoice_amount,
           COALESCE((SELECT SUM(receivable.outstanding_amount) FROM fin_receivable receivable
                     WHERE receivable.project_id = invoice.project_id
                       AND receivable.status &lt;&gt; 'VOID'), 0) AS outstanding_amount,
           (SELECT source.public_id FROM src_source_document source
            WHERE source.id = invoice.source_document_id) AS source_document_id,
           invoice.status, invoice.updated_at AS updated_at,
           CASE WHEN invoice.invoice_type = 'RED_LETTER' THEN -invoice.amount ELSE invoice.amount END
               AS metric_amount
    FROM fin_invoice invoice
    JOIN md_company company ON company.id = invoice.company_id
    JOIN md_project project ON project.id = invoice.project_id
    LEFT JOIN md_contract contract ON contract.id = invoice.contract_id
    JOIN md_counterparty customer ON customer.id = invoice.counterparty_id
    WHERE invoice.status IN ('ISSUED','RED_LETTERED')
      AND EXISTS (
        SELECT 1 FROM iam_scope scope
        JOIN iam_role role ON role.id = scope.role_id
        JOIN iam_permission permission ON permission.id = scope.permission_id
        WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
          AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
          AND scope.valid_from &lt;= #{scopeAsOf}
          AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
          AND (scope.scope_type = 'GLOBAL'
               OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
               OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                   AND (scope.company_public_id IS NULL
                        OR scope.company_public_id = company.public_id)))
      )
  </when>
  <when test="reportCode == 'payment-progress'">
    SELECT payment.public_id AS row_id, payment.business_no, project.name AS project_name,
           company.public_id AS company_public_id, company.name AS company_name,
           supplier.public_id AS counterparty_public_id, project.public_id AS project_public_id,
           payment.requested_date, payment.requested_amount, payment.approved_amount,
           payment.submitted_at, payment.checked_at, payment.approved_at, payment.status,
           payment.requested_date AS business_date, payment.currency,
           COALESCE(result.result_type, '') AS offline_result,
           payment.paid_amount AS result_amount,
           result.public_id AS result_id, result.paid_date, result.transaction_no,
           COALESCE((SELECT COUNT(DISTINCT result_file.file_id)
                     FROM fin_payment_result_file result_file
                     JOIN fin_payment_result verified_result
                       ON verified_result.id = result_file.payment_result_id
                     WHERE verified_result.payment_id = payment.id
                       AND verified_result.status = 'VERIFIED'), 0)
               + COALESCE((SELECT COUNT(DISTINCT direct_result.receipt_file_id)
                           FROM fin_payment_result direct_result
                           WHERE direct_result.payment_id = payment.id
                             AND direct_result.status = 'VERIFIED'
                             AND direct_result.receipt_file_id IS NOT NULL
                             AND NOT EXISTS (
                               SELECT 1 FROM fin_payment_result_file linked_receipt
                               JOIN fin_payment_result linked_result
                                 ON linked_result.id = linked_receipt.payment_result_id
                               WHERE linked_result.payment_id = payment.id
                                 AND linked_receipt.file_id = direct_result.receipt_file_id
                             )), 0) AS receipt_file_count,
           COALESCE((SELECT voucher.status FROM acc_event event
                     LEFT JOIN acc_voucher voucher ON voucher.id = event.voucher_id
                     WHERE event.source_type IN ('PAYMENT', 'PAYMENT_REFUND')
                       AND EXISTS (
                         SELECT 1 FROM fin_payment_result event_result
                         WHERE event_result.payment_id = payment.id
                           AND event_result.public_id = event.source_public_id
                           AND event_result.status = 'VERIFIED'
                       )
                     ORDER BY event.id DESC LIMIT 1), 'NOT_CREATED') AS accounting_status,
           (SELECT source.public_id FROM src_source_document source
            WHERE source.id = payment.source_document_id) AS source_document_id,
           payment.updated_at AS updated_at, payment.requested_amount AS metric_amount
    FROM fin_payment_request payment
    JOIN md_company company ON company.id = payment.company_id
    JOIN md_project project ON project.id = payment.project_id
    JOIN md_counterparty supplier ON supplier.id = payment.supplier_id
    LEFT JOIN fin_payment_result result ON result.id = (
      SELECT candidate.id FROM fin_payment_result candidate
      WHERE candidate.payment_id = payment.id AND candidate.status = 'VERIFIED'
      ORDER BY candidate.verified_at DESC, candidate.id DESC LIMIT 1
    )
    WHERE payment.status &lt;&gt; 'VOID'
      AND EXISTS (
        SELECT 1 FROM iam_scope scope
        JOIN iam_role role ON role.id = scope.role_id
        JOIN iam_permission permission ON permission.id = scope.permission_id
        WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
          AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
          AND scope.valid_from &lt;= #{scopeAsOf}
          AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
          AND (scope.scope_type = 'GLOBAL'
               OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
               OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                   AND (scope.company_public_id IS NULL
                        OR scope.company_public_id = company.public_id)))
      )
  </when>
  <when test="reportCode == 'workflow-duration'">
    SELECT task.public_id AS row_id, document.business_no, project.name AS project_name,
           company.public_id AS company_public_id, company.name AS company_name,
           NULL AS counterparty_public_id, project.public_id AS project_public_id, NULL AS currency,
           document.form_type, document.public_id AS source_document_id,
           document_version.public_id AS source_version_id, instance.public_id AS workflow_instance_id,
           task.node_code, task.status, task.created_at AS arrived_at,
           CASE WHEN task.status = 'PENDING' THEN NULL ELSE task.updated_at END AS completed_at,
           TIMESTAMPDIFF(SECOND, task.created_at,
               CASE WHEN task.status = 'PENDING' THEN UTC_TIMESTAMP(3) ELSE task.updated_at END)
               AS duration_seconds,
           (SELECT COUNT(*) FROM wf_action action
            WHERE action.task_id = task.id AND action.action = 'RETURN') AS return_count,
           CASE WHEN task.status = 'PENDING' THEN 1 ELSE 0 END AS pending_task_count,
           DATE(task.created_at) AS business_date, task.updated_at AS updated_at,
           TIMESTAMPDIFF(SECOND, task.created_at,
               CASE WHEN task.status = 'PENDING' THEN UTC_TIMESTAMP(3) ELSE task.updated_at END)
               AS metric_amount
    FROM wf_task task
    JOIN wf_instance instance ON instance.id = task.instance_id
    JOIN src_document_version document_version ON document_version.id = instance.source_version_id
    JOIN src_source_document document ON document.id = document_version.source_document_id
    LEFT JOIN md_project project ON project.id = document.project_id
    JOIN md_company company ON company.id = document.company_id
    WHERE EXISTS (
      SELECT 1 FROM iam_scope scope
      JOIN iam_role role ON role.id = scope.role_id
      JOIN iam_permission permission ON permission.id = scope.permission_id
      WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
        AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
        AND scope.valid_from &lt;= #{scopeAsOf}
        AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
        AND (scope.scope_type = 'GLOBAL'
             OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
             OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                 AND (scope.company_public_id IS NULL
                      OR scope.company_public_id = company.public_id)))
    )
  </when>
  <when test="reportCode == 'archive-completeness'">
    SELECT COALESCE(package.public_id, project.public_id) AS row_id,
           COALESCE(package.business_no, project.business_no) AS business_no,
           project.name AS project_name, company.public_id AS company_public_id,
           company.name AS company_name, NULL AS counterparty_public_id,
           project.public_id AS project_public_id, NULL AS currency, package.public_id AS package_id,
           COALESCE(package.package_version, 0) AS package_version,
           COALESCE(package.completeness, 0) AS completeness,
           COALESCE((SELECT COUNT(*) FROM arc_package_item item
                     WHERE item.package_id = package.id AND item.status = 'MISSING'), 0) AS missing_count,
           CASE WHEN package.status IN ('PREPARING','CHECKED','REVIEWING','RETURNED')
                THEN COALESCE((SELECT COUNT(*) FROM arc_package_item item
                              WHERE item.package_id = package.id AND item.status = 'MISSING'), 0)
                ELSE 0 END AS pending_count,
           COALESCE((SELECT COUNT(*) FROM arc_package_item item
                     WHERE item.package_id = package.id AND item.status = 'NOT_APPLICABLE'), 0)
               AS not_applicable_count,
           COALESCE((SELECT COUNT(*) FROM arc_package_item item
                     WHERE item.package_id = package.id AND item.status = 'PRESENT'), 0) AS present_count,
           COALESCE((SELECT COUNT(*) FROM arc_package_item item
                     WHERE item.package_id = package.id), 0) AS total_item_count,
           COALESCE(package.frozen, FALSE) AS frozen,
           COALESCE(package.status, 'NOT_CREATED') AS status,
           DATE(COALESCE(package.updated_at, project.updated_at)) AS business_date,
           COALESCE(package.updated_at, project.updated_at) AS updated_at,
           COALESCE(package.completeness, 0) AS metric_amount
    FROM md_project project
    JOIN md_company company ON company.id = project.company_id
    LEFT JOIN arc_package package ON package.id = (
      SELECT latest.id FROM arc_package latest
      WHERE latest.project_id = project.id
      ORDER BY latest.package_version DESC LIMIT 1
    )
    WHERE EXISTS (
      SELECT 1 FROM iam_scope scope
      JOIN iam_role role ON role.id = scope.role_id
      JOIN iam_permission permission ON permission.id = scope.permission_id
      WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
        AND permission.code = #{permissionCode} AND scope.status = 'ACTIVE'
        AND scope.valid_from &lt;= #{scopeAsOf}
        AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
        AND (scope.scope_type = 'GLOBAL'
             OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
             OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id
                 AND (scope.company_public_id IS NULL
                      OR scope.company_public_id = company.public_id)))
    )
  </when>
</choose>
) report WHERE report.row_id = #{rowId} AND 1=1 <if test="companyId != null">AND report.company_public_id = #{companyId}</if>
<if test="projectId != null">AND report.project_public_id = #{projectId}</if>
<if test="counterpartyId != null">AND report.counterparty_public_id = #{counterpartyId}</if>
<if test="status != null">AND report.status = #{status}</if>
<if test="keyword != null">AND (report.business_no LIKE CONCAT('%', #{keyword}, '%')
     OR COALESCE(report.project_name, '') LIKE CONCAT('%', #{keyword}, '%')
     OR COALESCE(report.company_name, '') LIKE CONCAT('%', #{keyword}, '%'))</if>
<if test="dateFrom != null">AND report.business_date &gt;= #{dateFrom}</if>
<if test="dateTo != null">AND report.business_date &lt;= #{dateTo}</if>
)ORDER BY attachment.display_name, attachment.file_id
LIMIT 200
</script>
""")
    List<Map<String, Object>> listAttachments(@Param("reportCode") String reportCode, @Param("permissionCode") String permissionCode,
            @Param("attachmentPermissionCode") String attachmentPermissionCode, @Param("rowId") String rowId, @Param("userId") long userId,
            @Param("roleCode") String roleCode, @Param("scopeAsOf") LocalDateTime scopeAsOf, @Param("companyId") String companyId,
            @Param("projectId") String projectId, @Param("counterpartyId") String counterpartyId, @Param("keyword") String keyword,
            @Param("status") String status, @Param("dateFrom") LocalDate dateFrom, @Param("dateTo") LocalDate dateTo);

    /**
     * filterJson and columnsJson must be valid JSON text, or the CAST fails the insert.
     */
    @Insert("""
            INSERT INTO export_log (public_id, request_id, actor_public_id, identity_code, resource_type,
                                    filter_json, columns_json, row_count, sha256)
            VALUES (#{publicId}, #{requestId}, #{actorPublicId}, #{identityCode}, #{resourceType},
                    CAST(#{filterJson} AS JSON), CAST(#{columnsJson} AS JSON), #{rowCount}, #{sha256})
            """)
    int insertExportLog(
            @Param("publicId") String publicId,
            @Param("requestId") String requestId,
            @Param("actorPublicId") String actorPublicId,
            @Param("identityCode") String identityCode,
            @Param("resourceType") String resourceType,
            @Param("filterJson") String filterJson,
            @Param("columnsJson") String columnsJson,
            @Param("rowCount") int rowCount,
            @Param("sha256") String sha256);

    /**
     * Every request starts as PREPARED. filterJson and columnsJson must be valid JSON text, or the
     * CAST fails the insert.
     */
    @Insert("""
            INSERT INTO report_export_request (
                public_id, actor_public_id, identity_code, scope_fingerprint, view_scope_fingerprint, report_code,
                definition_version, filter_hash, filter_json, columns_json, sort_code,
                estimated_rows, status, expires_at
            ) VALUES (
                #{publicId}, #{actorPublicId}, #{identityCode}, #{scopeFingerprint}, #{viewScopeFingerprint}, #{reportCode},
                #{definitionVersion}, #{filterHash}, CAST(#{filterJson} AS JSON),
                CAST(#{columnsJson} AS JSON), #{sortCode}, #{estimatedRows}, 'PREPARED',
                #{expiresAt}
            )
            """)
    int insertExportRequest(
            @Param("publicId") String publicId,
            @Param("actorPublicId") String actorPublicId,
            @Param("identityCode") String identityCode,
            @Param("scopeFingerprint") String scopeFingerprint,
            @Param("viewScopeFingerprint") String viewScopeFingerprint,
            @Param("reportCode") String reportCode,
            @Param("definitionVersion") String definitionVersion,
            @Param("filterHash") String filterHash,
            @Param("filterJson") String filterJson,
            @Param("columnsJson") String columnsJson,
            @Param("sortCode") String sortCode,
            @Param("estimatedRows") int estimatedRows,
            @Param("expiresAt") java.time.LocalDateTime expiresAt);

    /**
     * Takes a row lock that lasts until the surrounding transaction ends, so call it inside one;
     * with autocommit the lock is released at once. The JSON columns are cast to CHAR so they read
     * back as String.
     */
    @Select("""
            SELECT id, public_id, actor_public_id, identity_code, scope_fingerprint, view_scope_fingerprint, report_code,
                   definition_version, filter_hash, CAST(filter_json AS CHAR) AS filter_json,
                   CAST(columns_json AS CHAR) AS columns_json, sort_code, estimated_rows, status,
                   expires_at, export_log_public_id
            FROM report_export_request
            WHERE public_id = #{publicId}
            FOR UPDATE
            """)
    ExportRequestRow lockExportRequest(String publicId);

    /**
     * The PREPARED guard makes completion a one-way step: a second call, or one on an expired
     * request, updates nothing and returns 0.
     */
    @Update("""
            UPDATE report_export_request
            SET status = 'COMPLETED', export_log_public_id = #{exportLogPublicId},
                completed_at = UTC_TIMESTAMP(3), updated_at = UTC_TIMESTAMP(3)
            WHERE id = #{id} AND status = 'PREPARED'
            """)
    int completeExportRequest(@Param("id") long id, @Param("exportLogPublicId") String exportLogPublicId);

    /**
     * Returns 0 when the request belongs to another actor, identity or report, is no longer
     * PREPARED, or has not yet passed expires_at. The deadline is compared with UTC_TIMESTAMP, so
     * expiresAt must be stored in UTC.
     */
    @Update("""
            UPDATE report_export_request
            SET status = 'EXPIRED', updated_at = UTC_TIMESTAMP(3)
            WHERE public_id = #{publicId}
              AND actor_public_id = #{actorPublicId}
              AND identity_code = #{identityCode}
              AND report_code = #{reportCode}
              AND status = 'PREPARED' AND expires_at < UTC_TIMESTAMP(3)
            """)
    int expireExportRequest(
            @Param("publicId") String publicId,
            @Param("actorPublicId") String actorPublicId,
            @Param("identityCode") String identityCode,
            @Param("reportCode") String reportCode);

    /**
     * Keep these components aligned with the columns selected by lockExportRequest. The id is the
     * key that completeExportRequest matches on.
     */
    record ExportRequestRow(
            long id,
            String publicId,
            String actorPublicId,
            String identityCode,
            String scopeFingerprint,
            String viewScopeFingerprint,
            String reportCode,
            String definitionVersion,
            String filterHash,
            String filterJson,
            String columnsJson,
            String sortCode,
            int estimatedRows,
            String status,
            java.time.LocalDateTime expiresAt,
            String exportLogPublicId) {

    }

}
