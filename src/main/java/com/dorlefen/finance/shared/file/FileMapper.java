/*
 * Maps the file_object table for inserting, reading and rescanning uploaded files through MyBatis
 * annotations. The rescan updates form a guarded state machine: every one only matches a row whose
 * scan_status is QUARANTINED. A promotion is first claimed through preparePromotion, which records
 * promotion_storage_key. It is then either completed into AVAILABLE or rejected into REJECTED, and
 * both of these require the same key. Each update returns the affected-row count, so 0 means the
 * guard did not match.
 */
package com.dorlefen.finance.shared.file;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface FileMapper {

    /**
     * The insert leaves promotion_storage_key, id and created_at unset; findByPublicId reads them
     * back afterwards.
     */
    @Insert("""
        INSERT INTO file_object (public_id, original_name, storage_key, media_type, extension, size_bytes,
                                 sha256, scan_status, scan_detail, scanned_at, uploaded_by)
        VALUES (#{publicId}, #{originalName}, #{storageKey}, #{mediaType}, #{extension}, #{sizeBytes},
                #{sha256}, #{scanStatus}, #{scanDetail}, #{scannedAt}, #{uploadedBy})
        """)
    int insert(FileObjectRecord file);

    @Select("""
        SELECT id, public_id, original_name, storage_key, promotion_storage_key, media_type, extension, size_bytes, sha256,
               scan_status, scan_detail, scanned_at, uploaded_by, created_at
        FROM file_object WHERE public_id = #{publicId}
        """)
    FileObjectRecord findByPublicId(String publicId);

    /**
     * The row lock is held only until the surrounding transaction ends, so the caller must run
     * inside one.
     */
    @Select("""
        SELECT id, public_id, original_name, storage_key, promotion_storage_key, media_type, extension, size_bytes, sha256,
               scan_status, scan_detail, scanned_at, uploaded_by, created_at
        FROM file_object WHERE public_id = #{publicId}
        FOR UPDATE
        """)
    FileObjectRecord lockByPublicId(String publicId);

    /**
     * This update ignores promotion_storage_key, so it also clears any claim a pending promotion
     * has made.
     */
    @Update("""
        UPDATE file_object
        SET storage_key = #{storageKey},
            promotion_storage_key = NULL,
            scan_status = #{scanStatus},
            scan_detail = #{scanDetail},
            scanned_at = #{scannedAt}
        WHERE id = #{id} AND scan_status = 'QUARANTINED'
        """)
    int updateRescanResult(FileObjectRecord file);

    /**
     * Because the IS NULL guard lets only one caller claim a quarantined row, a second concurrent
     * claim updates 0 rows.
     */
    @Update("""
        UPDATE file_object
        SET promotion_storage_key = #{promotionStorageKey},
            scan_detail = #{scanDetail},
            scanned_at = #{scannedAt}
        WHERE id = #{id}
          AND scan_status = 'QUARANTINED'
          AND promotion_storage_key IS NULL
        """)
    int preparePromotion(FileObjectRecord file);

    /**
     * Moving promotion_storage_key into storage_key both finishes the promotion and clears the
     * claim in one statement.
     */
    @Update("""
        UPDATE file_object
        SET storage_key = #{promotionStorageKey},
            promotion_storage_key = NULL,
            scan_status = 'AVAILABLE',
            scan_detail = #{scanDetail},
            scanned_at = #{scannedAt}
        WHERE id = #{id}
          AND scan_status = 'QUARANTINED'
          AND promotion_storage_key = #{promotionStorageKey}
        """)
    int completePromotion(FileObjectRecord file);

    @Update("""
        UPDATE file_object
        SET promotion_storage_key = NULL,
            scan_status = 'REJECTED',
            scan_detail = #{scanDetail},
            scanned_at = #{scannedAt}
        WHERE id = #{id}
          AND scan_status = 'QUARANTINED'
          AND promotion_storage_key = #{promotionStorageKey}
        """)
    int rejectPromotion(FileObjectRecord file);
}
