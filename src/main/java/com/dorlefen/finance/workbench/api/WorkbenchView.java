/*
 * Response body shared by every workbench: role code, title, refresh time, metrics and six item
 * lists. Each dashboard fills only the lists relevant to its role and leaves the others empty.
 */
package com.dorlefen.finance.workbench.api;

import java.time.Instant;
import java.util.List;

public record WorkbenchView(
        String roleCode,
        String title,
        Instant refreshedAt,
        List<WorkbenchMetricView> metrics,
        List<WorkbenchTodoView> todos,
        List<WorkbenchProjectView> projects,
        List<WorkbenchIssueView> issues,
        List<WorkbenchFundView> funds,
        List<WorkbenchArchiveItemView> archiveItems,
        List<WorkbenchActivityView> activities
) {

    /**
     * Convenience form that leaves all six item lists empty, using List.of().
     */
    public WorkbenchView(
            String roleCode,
            String title,
            Instant refreshedAt,
            List<WorkbenchMetricView> metrics
    ) {
        this(roleCode, title, refreshedAt, metrics, List.of(), List.of(), List.of(), List.of(), List.of(), List.of());
    }
}
