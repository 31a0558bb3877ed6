/*
 * One recent activity entry on a workbench; the service derives targetRoute from objectType and
 * objectPublicId.
 */
package com.dorlefen.finance.workbench.api;

import java.time.Instant;

public record WorkbenchActivityView(
        String publicId,
        String actionCode,
        String objectType,
        String objectPublicId,
        String title,
        String resultCode,
        Instant occurredAt,
        String targetRoute
) {
}
