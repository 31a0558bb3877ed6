/*
 * Session state sent to the client: whether signed in, the user, available and active roles,
 * permission codes with their version, and both expiry times.
 */
package com.dorlefen.finance.iam.api;

import java.time.Instant;
import java.util.List;
import java.util.Set;

public record SessionView(boolean authenticated, UserView user, List<RoleView> roles, String activeRole,
                          Set<String> permissions, String permissionVersion, Instant sessionExpiresAt,
                          Instant absoluteSessionExpiresAt) {
}
