/*
 * Binds the scanner settings and replaces missing or non-positive values with defaults in the
 * compact constructor.
 */
package com.dorlefen.finance.shared.file;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "finance.storage.scanner")
public record FileScannerProperties(
    boolean enabled,
    String host,
    int port,
    int connectTimeoutMillis,
    int readTimeoutMillis,
    int chunkBytes
) {

    public FileScannerProperties {
        // The host is trimmed, and a null or blank host falls back to the loopback address.
        host = host == null || host.isBlank() ? "127.0.0.1" : host.trim();
        port = port <= 0 ? 3310 : port;
        connectTimeoutMillis = connectTimeoutMillis <= 0 ? 2000 : connectTimeoutMillis;
        readTimeoutMillis = readTimeoutMillis <= 0 ? 30000 : readTimeoutMillis;
        // For example, 0 becomes 65536 and 2000000 is capped at 1048576, so the transfer buffer
        // stays between 1 byte and 1 MiB.
        chunkBytes = chunkBytes <= 0 ? 64 * 1024 : Math.min(chunkBytes, 1024 * 1024);
    }
}
