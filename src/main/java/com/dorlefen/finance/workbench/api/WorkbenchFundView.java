/*
 * Per-project fund summary on the finance workbench; the amounts arrive as strings from mapper
 * rows and are passed through unchanged.
 */
package com.dorlefen.finance.workbench.api;

public record WorkbenchFundView(
        String projectPublicId,
        String projectName,
        String currency,
        String confirmedReceipt,
        String approvedUnpaid,
        String paidAmount,
        String frozenAmount,
        String availableAmount,
        String targetRoute
) {
}
