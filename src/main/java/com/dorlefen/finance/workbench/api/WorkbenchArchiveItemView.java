/*
 * One row of the archive workbench list; kind is PACKAGE, MISSING, BORROW or DOWNLOAD, and only
 * borrows carry dueAt.
 */
package com.dorlefen.finance.workbench.api;

import java.time.Instant;

public record WorkbenchArchiveItemView(
        String kind,
        String publicId,
        String title,
        String subtitle,
        String status,
        String completeness,
        long missingCount,
        Instant dueAt,
        Instant updatedAt,
        String targetRoute
) {
}
