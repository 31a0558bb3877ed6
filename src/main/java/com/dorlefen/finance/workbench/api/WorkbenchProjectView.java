/*
 * Project summary on the project workbench; contractAmount is a string copied from the row, and
 * targetRoute points to the project's page.
 */
package com.dorlefen.finance.workbench.api;

import java.time.Instant;

public record WorkbenchProjectView(
        String publicId,
        String businessNo,
        String name,
        String companyName,
        String stage,
        String status,
        String contractAmount,
        Instant updatedAt,
        String targetRoute
) {
}
