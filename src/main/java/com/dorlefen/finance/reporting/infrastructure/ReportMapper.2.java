package com.dorlefen.finance.reporting.infrastructure;
import org.apache.ibatis.annotations.Mapper;

/**
 * The string is a MyBatis dynamic SQL fragment, so it only works when spliced inside a script
 * block that parses <choose>, <when> and <if>. That is also why comparisons are written as &lt;
 * and &gt;: the fragment is read as XML, and a raw angle bracket would break parsing.
 */
@Mapper
public interface ReportMapper {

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

}
