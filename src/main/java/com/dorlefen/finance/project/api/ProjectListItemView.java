package com.dorlefen.finance.project.api;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Set;

/**
 * One row in the paged project list, with monetary amounts carried as strings, counts for pending
 * tasks and document completeness, the optimistic version, and the set of allowed action strings.
 */
public record ProjectListItemView(String publicId, String businessNo, String name,
                                  ProjectReferenceView company, ProjectReferenceView customer, ProjectReferenceView owner,
                                  String contractAmount, String receivedAmount, String paidAmount, String currency,
                                  String stage, String financeStatus, String archiveStatus, String status,
                                  int pendingTaskCount, int documentCompleteness,
                                  LocalDate startDate, LocalDate endDate, long version,
                                  LocalDateTime updatedAt, Set<String> allowedActions) {
}
