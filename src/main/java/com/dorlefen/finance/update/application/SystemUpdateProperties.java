/*
 * Settings bound from the finance.update prefix, covering the on/off switch, current version,
 * release endpoints, the request and status files, and HTTP timeouts.
 */
package com.dorlefen.finance.update.application;

import java.nio.file.Path;
import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "finance.update")
public record SystemUpdateProperties(
        boolean enabled,
        String currentVersion,
        Path currentVersionFile,
        String releaseBaseUrl,
        String releaseApiUrl,
        String releaseToken,
        Path requestFile,
        Path statusFile,
        Duration connectTimeout,
        Duration readTimeout,
        boolean allowInsecureUrl
) {
}
