package com.dorlefen.finance.project.api;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

/**
 * Full read model for a single project: references as publicId/name pairs, stage and status
 * strings, an optimistic version number, timestamps, a nested overview of counts and amounts, risk
 * flags, a timeline, and a set of allowed action strings.
 */
public record ProjectDetailView(String publicId, String businessNo, String name, String description,
                                ProjectReferenceView company, ProjectReferenceView customer, ProjectReferenceView owner,
                                LocalDate startDate, LocalDate endDate, String currency,
                                String stage, String financeStatus, String archiveStatus, String status,
                                long version, LocalDateTime createdAt, LocalDateTime updatedAt,
                                ProjectOverviewView overview, List<ProjectRiskFlagView> riskFlags,
                                List<ProjectTimelineView> timeline, Set<String> allowedActions) {
}
