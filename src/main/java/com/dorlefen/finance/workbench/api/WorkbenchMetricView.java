/*
 * A single labelled count on a workbench, linked to a route.
 */
package com.dorlefen.finance.workbench.api;

public record WorkbenchMetricView(
        String code,
        String label,
        long value,
        String targetRoute
) {
}
