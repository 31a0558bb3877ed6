package com.dorlefen.finance.reporting.infrastructure;

import org.apache.ibatis.annotations.Mapper;

/**
 * Each constant is a MyBatis dynamic SQL fragment, so it is parsed as XML; that is why "not equal"
 * is written as &lt;&gt;, and a raw less-than sign in a new condition would break parsing.
 */
@Mapper
public interface ReportMapper {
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
}
