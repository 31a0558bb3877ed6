package com.dorlefen.finance.project.api;

import jakarta.validation.constraints.Size;

import java.time.LocalDate;

public record ProjectExportRequest(@Size(max = 26) String companyId,
                                   @Size(max = 100) String keyword,
                                   @Size(max = 26) String ownerId,
                                   @Size(max = 26) String customerId,
                                   @Size(max = 32) String stage,
                                   @Size(max = 32) String financeStatus,
                                   @Size(max = 32) String archiveStatus,
                                   @Size(max = 32) String status,
                                   LocalDate startDateFrom,
                                   LocalDate startDateTo,
                                   LocalDate endDateFrom,
                                   LocalDate endDateTo,
                                   @Size(max = 40) String sort,
                                   @Size(max = 20) String[] columns) {
}
