/*
 * Startup seeding settings under finance.bootstrap: on/off switch, seed password and a demo-data
 * switch.
 */
package com.dorlefen.finance.iam.application;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "finance.bootstrap")
public record BootstrapProperties(boolean enabled, String password, boolean demoData) {
}
