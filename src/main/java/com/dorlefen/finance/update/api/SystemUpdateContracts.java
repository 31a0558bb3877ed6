package com.dorlefen.finance.update.api;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/**
 * Request bodies of the system update commands. Each names the version it acts on, so a command
 * meant for one release cannot act on another that appeared in between.
 */
public final class SystemUpdateContracts {

    private SystemUpdateContracts() {
    }

    public record DownloadUpdateRequest(@NotBlank @Size(max = 64) String version) {
    }

    public record InstallUpdateRequest(@NotBlank @Size(max = 64) String version) {
    }
}
