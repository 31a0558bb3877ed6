package com.dorlefen.finance.project.api;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.time.LocalDate;
import java.util.List;

/**
 * Groups the request bodies for the project import flow and for version-only commands, and its
 * private constructor keeps the class from being instantiated.
 */
public final class ProjectImportContracts {

    private ProjectImportContracts() {
    }

    /**
     * One import row: rowNo must be a positive integer, but its uniqueness is not checked here,
     * and ids are only length-limited, unlike the strict pattern on ProjectCreateRequest.
     */
    public record ProjectImportRowRequest(@NotNull @Positive Integer rowNo,
                                          @NotBlank @Size(max = 64) String businessNo,
                                          @NotBlank @Size(max = 200) String name,
                                          @Size(max = 1000) String description,
                                          @NotBlank @Size(max = 26) String companyId,
                                          @Size(max = 26) String customerId,
                                          @NotBlank @Size(max = 26) String ownerId,
                                          LocalDate startDate,
                                          LocalDate endDate,
                                          @NotBlank @Pattern(regexp = "[A-Za-z]{3}") String currency) {
    }

    public record ProjectImportRequest(@NotBlank @Size(max = 26) String sourceFileId,
                                       @NotBlank @Pattern(regexp = "[0-9a-fA-F]{64}") String fileSha256,
                                       @Size(max = 10_000) List<@Valid ProjectImportRowRequest> rows) {
    }

    public record VersionCommandRequest(@NotNull Long version) {
    }
}
