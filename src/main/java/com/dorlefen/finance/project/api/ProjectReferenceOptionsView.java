package com.dorlefen.finance.project.api;

import java.util.List;

/**
 * Selectable companies, customers and owners, each given as publicId/name pairs.
 */
public record ProjectReferenceOptionsView(List<ProjectReferenceView> companies,
                                          List<ProjectReferenceView> customers,
                                          List<ProjectReferenceView> owners) {
}
