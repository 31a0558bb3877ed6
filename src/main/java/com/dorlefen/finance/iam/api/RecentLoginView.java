/*
 * One past login: when it happened, a device summary and the IP in masked form.
 */
package com.dorlefen.finance.iam.api;

import java.time.Instant;

public record RecentLoginView(Instant occurredAt, String deviceSummary, String maskedIp) {
}
