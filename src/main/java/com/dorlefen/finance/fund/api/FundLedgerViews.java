/*
 * Immutable response shapes for a project's fund control figures and its ledger history. Amounts
 * are carried as strings. A page pairs the current control totals with a list of ledger entries
 * and a free-form meta map.
 */
package com.dorlefen.finance.fund.api;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

public final class FundLedgerViews {

    /**
     * Private so the class is used only as a holder of the nested records.
     */
    private FundLedgerViews() {
    }

    /**
     * The current totals per fund bucket for one project, with the available balance. version
     * identifies the control state these figures come from.
     */
    public record FundControlView(String projectId, String projectCode, String projectName, String currency,
                                  String confirmedReceipt, String confirmedDeduction,
                                  String approvedAdjustment, String frozenAmount,
                                  String approvedUnpaid, String paidAmount,
                                  String availableBalance, long version) {
    }

    /**
     * One ledger movement: per bucket it gives the change and the resulting value, plus the
     * balance after. controlVersionAfter ties the entry to the control version it produced.
     */
    public record FundLedgerEntryView(String publicId, String entryType, String sourceType,
                                      String sourcePublicId, String sourceBusinessNo, String description,
                                      String currency, String eventAmount, String deltaAmount,
                                      String confirmedReceiptDelta, String confirmedDeductionDelta,
                                      String approvedAdjustmentDelta, String frozenAmountDelta,
                                      String approvedUnpaidDelta, String paidAmountDelta,
                                      String confirmedReceiptAfter, String confirmedDeductionAfter,
                                      String approvedAdjustmentAfter, String frozenAmountAfter,
                                      String approvedUnpaidAfter, String paidAmountAfter,
                                      String balanceAfter, long controlVersionAfter,
                                      String createdByName, LocalDateTime occurredAt) {
    }

    /**
     * The meta map is untyped, so its keys and values depend on whoever builds the page.
     */
    public record FundLedgerPageView(FundControlView control, List<FundLedgerEntryView> items,
                                     Map<String, Object> meta) {
    }
}
