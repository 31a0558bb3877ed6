/*
 * Binds the storage root, the temp directory and the size limit, and resolves the directories to
 * absolute, normalized paths.
 */
package com.dorlefen.finance.shared.file;

import java.nio.file.Path;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "finance.storage")
public record FileStorageProperties(
    String root,
    String temp,
    long maxBytes
) {

    public Path rootPath() {
        // A relative value such as "data/../files" is resolved against the working directory and
        // then normalized to that directory's "files" subfolder.
        return Path.of(root).toAbsolutePath().normalize();
    }

    public Path tempPath() {
        return Path.of(temp).toAbsolutePath().normalize();
    }
}
