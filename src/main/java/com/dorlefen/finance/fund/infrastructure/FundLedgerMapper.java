/*
 * Reads project scope and fund control balances, keeps an append-only fund ledger keyed by source
 * event, and serves filtered ledger pages, all through MyBatis annotations. Each balance lives in
 * one project_fund_control row per project and currency. The read queries have FOR UPDATE twins
 * that lock the row they return until the surrounding transaction ends, so they only order
 * concurrent writers when called inside a transaction. insertEntry writes a ledger row with deltas
 * and after-snapshots supplied by the caller, and listEntries and countEntries share one filter
 * set to give a page and its total.
 */
package com.dorlefen.finance.fund.infrastructure;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface FundLedgerMapper {

    /**
     * Returns the internal id, public codes and owning company's public id of an ACTIVE project.
     * Unknown ids, non-active projects and projects whose company row is missing all give null,
     * because of the status filter and the inner join.
     */
    @Select("""
            SELECT project.id, project.public_id, project.business_no, project.name,
                   company.public_id AS company_public_id
            FROM md_project project
            JOIN md_company company ON company.id = project.company_id
            WHERE project.public_id = #{publicId} AND project.status = 'ACTIVE'
            """)
    ProjectScope findProject(String publicId);

    /**
     * Reads the control row for one project and currency, or null if there is none.
     * available_balance is worked out here rather than stored: receipt 1000, deduction 100,
     * adjustment 50, frozen 200, unpaid 300 and paid 250 give 1000 - 100 + 50 - 200 - 300 - 250 =
     * 200. Under SQL arithmetic a NULL in any of these columns makes the balance NULL.
     */
    @Select("""
            SELECT control.id, company.public_id AS company_public_id,
                   project.public_id AS project_public_id,
                   project.business_no AS project_code, project.name AS project_name,
                   control.currency, control.confirmed_receipt, control.confirmed_deduction,
                   control.approved_adjustment, control.frozen_amount, control.approved_unpaid,
                   control.paid_amount,
                   control.confirmed_receipt - control.confirmed_deduction + control.approved_adjustment
                       - control.frozen_amount - control.approved_unpaid - control.paid_amount AS available_balance,
                   control.version
            FROM project_fund_control control
            JOIN md_project project ON project.id = control.project_id
            JOIN md_company company ON company.id = project.company_id
            WHERE control.project_id = #{projectId} AND control.currency = #{currency}
            """)
    FundControlRow findControl(@Param("projectId") long projectId, @Param("currency") String currency);

    /**
     * Same projection as findControl, but FOR UPDATE holds the control row locked until commit or
     * rollback. Other writers locking the same project and currency then wait, so the balances and
     * version read here stay current while the caller builds its ledger entry.
     */
    @Select("""
            SELECT control.id, company.public_id AS company_public_id,
                   project.public_id AS project_public_id,
                   project.business_no AS project_code, project.name AS project_name,
                   control.currency, control.confirmed_receipt, control.confirmed_deduction,
                   control.approved_adjustment, control.frozen_amount, control.approved_unpaid,
                   control.paid_amount,
                   control.confirmed_receipt - control.confirmed_deduction + control.approved_adjustment
                       - control.frozen_amount - control.approved_unpaid - control.paid_amount AS available_balance,
                   control.version
            FROM project_fund_control control
            JOIN md_project project ON project.id = control.project_id
            JOIN md_company company ON company.id = project.company_id
            WHERE control.project_id = #{projectId} AND control.currency = #{currency}
            FOR UPDATE
            """)
    FundControlRow lockControl(@Param("projectId") long projectId, @Param("currency") String currency);

    /**
     * Looks up the ledger entry recorded for a source event key and returns its event fields and
     * per-column deltas without after-snapshots. Null means no entry has that key yet.
     */
    @Select("""
            SELECT project_id, currency, entry_type, source_type, source_public_id,
                   source_business_no, description,
                   event_amount, delta_amount, confirmed_receipt_delta, confirmed_deduction_delta,
                   approved_adjustment_delta, frozen_amount_delta, approved_unpaid_delta, paid_amount_delta
            FROM fund_ledger
            WHERE source_event_key = #{sourceEventKey}
            """)
    ExistingEntry findBySourceEventKey(@Param("sourceEventKey") String sourceEventKey);

    /**
     * Locking twin of findBySourceEventKey. The matching ledger row stays locked until the
     * transaction ends, so two callers handling the same key do not both read it as unchanged.
     */
    @Select("""
            SELECT project_id, currency, entry_type, source_type, source_public_id,
                   source_business_no, description,
                   event_amount, delta_amount, confirmed_receipt_delta, confirmed_deduction_delta,
                   approved_adjustment_delta, frozen_amount_delta, approved_unpaid_delta, paid_amount_delta
            FROM fund_ledger
            WHERE source_event_key = #{sourceEventKey}
            FOR UPDATE
            """)
    ExistingEntry lockBySourceEventKey(@Param("sourceEventKey") String sourceEventKey);

    /**
     * INSERT ... SELECT takes company_id from the project and project_id and currency from the
     * control row. If no control row exists for projectId and currency, nothing is inserted and
     * the method returns 0, so the row count is the only sign of that case. Deltas, after-values,
     * balanceAfter and controlVersionAfter are stored exactly as passed and are not checked
     * against the control row. occurred_at comes from the database clock in UTC with millisecond
     * precision, not from the caller.
     */
    @Insert("""
            INSERT INTO fund_ledger (
              public_id, company_id, project_id, currency, source_event_key, entry_type,
              source_type, source_public_id, source_business_no, description, event_amount,
              delta_amount, confirmed_receipt_delta, confirmed_deduction_delta,
              approved_adjustment_delta, frozen_amount_delta, approved_unpaid_delta, paid_amount_delta,
              confirmed_receipt_after, confirmed_deduction_after, approved_adjustment_after,
              frozen_amount_after, approved_unpaid_after, paid_amount_after, balance_after,
              control_version_after, occurred_at, created_by
            )
            SELECT
              #{publicId}, project.company_id, control.project_id, control.currency,
              #{sourceEventKey}, #{entryType}, #{sourceType}, #{sourcePublicId},
              #{sourceBusinessNo}, #{description}, #{eventAmount}, #{deltaAmount},
              #{confirmedReceiptDelta}, #{confirmedDeductionDelta}, #{approvedAdjustmentDelta},
              #{frozenAmountDelta}, #{approvedUnpaidDelta}, #{paidAmountDelta},
              #{confirmedReceiptAfter}, #{confirmedDeductionAfter}, #{approvedAdjustmentAfter},
              #{frozenAmountAfter}, #{approvedUnpaidAfter}, #{paidAmountAfter}, #{balanceAfter},
              #{controlVersionAfter}, UTC_TIMESTAMP(3), #{actorId}
            FROM project_fund_control control
            JOIN md_project project ON project.id = control.project_id
            WHERE control.project_id = #{projectId} AND control.currency = #{currency}
            """)
    int insertEntry(
            @Param("publicId") String publicId,
            @Param("projectId") long projectId,
            @Param("currency") String currency,
            @Param("sourceEventKey") String sourceEventKey,
            @Param("entryType") String entryType,
            @Param("sourceType") String sourceType,
            @Param("sourcePublicId") String sourcePublicId,
            @Param("sourceBusinessNo") String sourceBusinessNo,
            @Param("description") String description,
            @Param("eventAmount") BigDecimal eventAmount,
            @Param("deltaAmount") BigDecimal deltaAmount,
            @Param("confirmedReceiptDelta") BigDecimal confirmedReceiptDelta,
            @Param("confirmedDeductionDelta") BigDecimal confirmedDeductionDelta,
            @Param("approvedAdjustmentDelta") BigDecimal approvedAdjustmentDelta,
            @Param("frozenAmountDelta") BigDecimal frozenAmountDelta,
            @Param("approvedUnpaidDelta") BigDecimal approvedUnpaidDelta,
            @Param("paidAmountDelta") BigDecimal paidAmountDelta,
            @Param("confirmedReceiptAfter") BigDecimal confirmedReceiptAfter,
            @Param("confirmedDeductionAfter") BigDecimal confirmedDeductionAfter,
            @Param("approvedAdjustmentAfter") BigDecimal approvedAdjustmentAfter,
            @Param("frozenAmountAfter") BigDecimal frozenAmountAfter,
            @Param("approvedUnpaidAfter") BigDecimal approvedUnpaidAfter,
            @Param("paidAmountAfter") BigDecimal paidAmountAfter,
            @Param("balanceAfter") BigDecimal balanceAfter,
            @Param("controlVersionAfter") long controlVersionAfter,
            @Param("actorId") long actorId);

    /**
     * Returns one page of ledger rows for a project and currency. A null entryType, dateFrom or
     * dateToExclusive drops that filter, and the date range is half-open: from 1 March to 1 April
     * keeps March and excludes 1 April 00:00. sortBy picks its column only from three fixed
     * values, with occurred_at otherwise, and any direction other than 'asc', null included, sorts
     * DESC. The trailing ledger.id DESC breaks ties so equal sort keys keep a stable order across
     * pages. The LEFT JOIN keeps entries whose creator is missing, with a null created_by_name.
     */
    @Select("""
            <script>
            SELECT ledger.public_id, ledger.entry_type, ledger.source_type, ledger.source_public_id,
                   ledger.source_business_no, ledger.description, ledger.currency,
                   ledger.event_amount, ledger.delta_amount, ledger.confirmed_receipt_delta,
                   ledger.confirmed_deduction_delta, ledger.approved_adjustment_delta,
                   ledger.frozen_amount_delta, ledger.approved_unpaid_delta, ledger.paid_amount_delta,
                   ledger.confirmed_receipt_after, ledger.confirmed_deduction_after,
                   ledger.approved_adjustment_after, ledger.frozen_amount_after,
                   ledger.approved_unpaid_after, ledger.paid_amount_after, ledger.balance_after,
                   ledger.control_version_after, creator.display_name AS created_by_name,
                   ledger.occurred_at
            FROM fund_ledger ledger
            LEFT JOIN iam_user creator ON creator.id = ledger.created_by
            WHERE ledger.project_id = #{projectId} AND ledger.currency = #{currency}
            <if test="entryType != null">AND ledger.entry_type = #{entryType}</if>
            <if test="dateFrom != null">AND ledger.occurred_at &gt;= #{dateFrom}</if>
            <if test="dateToExclusive != null">AND ledger.occurred_at &lt; #{dateToExclusive}</if>
            ORDER BY
              <choose>
                <when test="sortBy == 'eventAmount'">ledger.event_amount</when>
                <when test="sortBy == 'entryType'">ledger.entry_type</when>
                <when test="sortBy == 'sourceBusinessNo'">ledger.source_business_no</when>
                <otherwise>ledger.occurred_at</otherwise>
              </choose>
              <choose><when test="sortDirection == 'asc'">ASC</when><otherwise>DESC</otherwise></choose>, ledger.id DESC
            LIMIT #{limit} OFFSET #{offset}
            </script>
            """)
    List<FundLedgerRow> listEntries(
            @Param("projectId") long projectId,
            @Param("currency") String currency,
            @Param("entryType") String entryType,
            @Param("dateFrom") LocalDateTime dateFrom,
            @Param("dateToExclusive") LocalDateTime dateToExclusive,
            @Param("limit") int limit,
            @Param("offset") int offset,
            @Param("sortBy") String sortBy,
            @Param("sortDirection") String sortDirection);

    /**
     * Counts the rows listEntries filters on, without ordering or paging, so it gives the total
     * behind a page. Its three conditional filters must stay identical to those in listEntries, or
     * the total and the pages will disagree.
     */
    @Select("""
            <script>
            SELECT COUNT(*) FROM fund_ledger ledger
            WHERE ledger.project_id = #{projectId} AND ledger.currency = #{currency}
            <if test="entryType != null">AND ledger.entry_type = #{entryType}</if>
            <if test="dateFrom != null">AND ledger.occurred_at &gt;= #{dateFrom}</if>
            <if test="dateToExclusive != null">AND ledger.occurred_at &lt; #{dateToExclusive}</if>
            </script>
            """)
    long countEntries(
            @Param("projectId") long projectId,
            @Param("currency") String currency,
            @Param("entryType") String entryType,
            @Param("dateFrom") LocalDateTime dateFrom,
            @Param("dateToExclusive") LocalDateTime dateToExclusive);

    /**
     * id is the internal key that the other queries take as projectId. The public ids and
     * businessNo are the values shown outside.
     */
    record ProjectScope(long id, String publicId, String businessNo, String name, String companyPublicId) {
    }

    /**
     * availableBalance is the value computed in the control queries, not a stored column. version
     * is the control row's version as read.
     */
    record FundControlRow(
            long id,
            String companyPublicId,
            String projectPublicId,
            String projectCode,
            String projectName,
            String currency,
            BigDecimal confirmedReceipt,
            BigDecimal confirmedDeduction,
            BigDecimal approvedAdjustment,
            BigDecimal frozenAmount,
            BigDecimal approvedUnpaid,
            BigDecimal paidAmount,
            BigDecimal availableBalance,
            long version) {
    }

    /**
     * Holds the event identity and deltas of a stored entry, without the after-snapshots, for
     * comparison with a repeated event that has the same key.
     */
    record ExistingEntry(
            long projectId,
            String currency,
            String entryType,
            String sourceType,
            String sourcePublicId,
            String sourceBusinessNo,
            String description,
            BigDecimal eventAmount,
            BigDecimal deltaAmount,
            BigDecimal confirmedReceiptDelta,
            BigDecimal confirmedDeductionDelta,
            BigDecimal approvedAdjustmentDelta,
            BigDecimal frozenAmountDelta,
            BigDecimal approvedUnpaidDelta,
            BigDecimal paidAmountDelta) {
    }

    /**
     * Full listing row with deltas and after-snapshots. createdByName is null when the creator is
     * not found through the left join.
     */
    record FundLedgerRow(
            String publicId,
            String entryType,
            String sourceType,
            String sourcePublicId,
            String sourceBusinessNo,
            String description,
            String currency,
            BigDecimal eventAmount,
            BigDecimal deltaAmount,
            BigDecimal confirmedReceiptDelta,
            BigDecimal confirmedDeductionDelta,
            BigDecimal approvedAdjustmentDelta,
            BigDecimal frozenAmountDelta,
            BigDecimal approvedUnpaidDelta,
            BigDecimal paidAmountDelta,
            BigDecimal confirmedReceiptAfter,
            BigDecimal confirmedDeductionAfter,
            BigDecimal approvedAdjustmentAfter,
            BigDecimal frozenAmountAfter,
            BigDecimal approvedUnpaidAfter,
            BigDecimal paidAmountAfter,
            BigDecimal balanceAfter,
            long controlVersionAfter,
            String createdByName,
            LocalDateTime occurredAt) {
    }
}
