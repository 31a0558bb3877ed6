package com.dorlefen.finance.project.api;

import java.util.List;

/**
 * Export result: row count, SHA-256 and filter hash strings, the chosen columns, the file name and
 * the content as one string.
 */
public record ProjectExportView(String exportId, int rowCount, String sha256, String filterHash,
                                List<String> columns, String fileName, String content) {
}
