package com.dorlefen.finance.project.api;

/**
 * Minimal reference to another record: its public id and display name.
 */
public record ProjectReferenceView(String publicId, String name) {
}
