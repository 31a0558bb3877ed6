package com.dorlefen.finance.workbench.api;

import java.time.Instant;

/**
 * arrivedAt and dueAt are null when the stored times are missing.
 */
public record WorkbenchTodoView(
        String publicId,
        String formType,
        String formName,
        String businessNo,
        String projectPublicId,
        String projectName,
        String nodeCode,
        String status,
        Instant arrivedAt,
        Instant dueAt,
        String targetRoute
) {
}
