/*
 * Holds session attribute names, such as the absolute-expiry key that IdentityContext reads, and a
 * per-user session count of three.
 */
package com.dorlefen.finance.shared.security;

public final class SessionLifecycle {

    public static final String ABSOLUTE_EXPIRES_AT = "DORLEFEN_SESSION_ABSOLUTE_EXPIRES_AT";
    public static final String DEVICE_SUMMARY = "DORLEFEN_SESSION_DEVICE_SUMMARY";
    public static final String MASKED_IP = "DORLEFEN_SESSION_MASKED_IP";
    public static final int MAX_SESSIONS_PER_USER = 3;

    private SessionLifecycle() {
    }
}
