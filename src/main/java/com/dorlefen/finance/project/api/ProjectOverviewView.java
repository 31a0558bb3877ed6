package com.dorlefen.finance.project.api;

/**
 * Aggregated project figures: contract, received, paid and available amounts as strings, plus
 * integer counts for each kind of related record and for risks.
 */
public record ProjectOverviewView(String contractAmount, String receivedAmount, String paidAmount,
                                  String availableBalance, int sourceFormCount, int contractCount, int receiptCount,
                                  int invoiceCount, int paymentCount, int progressCount, int peopleCount,
                                  int accountingCount, int voucherCount, int pendingTaskCount, int fileCount,
                                  int activeRiskCount, int documentCompleteness) {
}
