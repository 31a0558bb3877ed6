/*
 * Defines the API-facing projection of a file record. It copies the descriptive and scan fields,
 * and leaves out the database id, the storage keys and the uploader.
 */
package com.dorlefen.finance.shared.file;

import java.time.LocalDateTime;

public record FileView(
    String publicId,
    String originalName,
    String mediaType,
    String extension,
    long sizeBytes,
    String sha256,
    String scanStatus,
    String scanDetail,
    LocalDateTime scannedAt,
    LocalDateTime createdAt
) {

    static FileView from(FileObjectRecord file) {
        return new FileView(
            file.getPublicId(),
            file.getOriginalName(),
            file.getMediaType(),
            file.getExtension(),
            file.getSizeBytes(),
            file.getSha256(),
            file.getScanStatus(),
            file.getScanDetail(),
            file.getScannedAt(),
            file.getCreatedAt()
        );
    }
}
