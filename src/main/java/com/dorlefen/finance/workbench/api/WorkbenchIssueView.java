/*
 * A counted problem on a workbench, with its severity and navigation route.
 */
package com.dorlefen.finance.workbench.api;

public record WorkbenchIssueView(
        String code,
        String label,
        String severity,
        long count,
        String detail,
        String targetRoute
) {
}
