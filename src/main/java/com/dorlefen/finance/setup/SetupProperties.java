package com.dorlefen.finance.setup;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** Configuration required for initial installation. */
@ConfigurationProperties(prefix = "finance.setup")
public record SetupProperties(
    boolean enabled, String tokenSha256, String envFile, String markerFile, boolean restartAfterComplete) {}
