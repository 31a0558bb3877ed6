package com.dorlefen.finance.reporting.infrastructure;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface ReportMapper {

    /**
     * filterJson and columnsJson must be valid JSON text, or the CAST fails the insert.
     */
    @Insert("""
            INSERT INTO export_log (public_id, request_id, actor_public_id, identity_code, resource_type,
                                    filter_json, columns_json, row_count, sha256)
            VALUES (#{publicId}, #{requestId}, #{actorPublicId}, #{identityCode}, #{resourceType},
                    CAST(#{filterJson} AS JSON), CAST(#{columnsJson} AS JSON), #{rowCount}, #{sha256})
            """)
    int insertExportLog(
            @Param("publicId") String publicId,
            @Param("requestId") String requestId,
            @Param("actorPublicId") String actorPublicId,
            @Param("identityCode") String identityCode,
            @Param("resourceType") String resourceType,
            @Param("filterJson") String filterJson,
            @Param("columnsJson") String columnsJson,
            @Param("rowCount") int rowCount,
            @Param("sha256") String sha256);

    /**
     * Every request starts as PREPARED. filterJson and columnsJson must be valid JSON text, or the
     * CAST fails the insert.
     */
    @Insert("""
            INSERT INTO report_export_request (
                public_id, actor_public_id, identity_code, scope_fingerprint, view_scope_fingerprint, report_code,
                definition_version, filter_hash, filter_json, columns_json, sort_code,
                estimated_rows, status, expires_at
            ) VALUES (
                #{publicId}, #{actorPublicId}, #{identityCode}, #{scopeFingerprint}, #{viewScopeFingerprint}, #{reportCode},
                #{definitionVersion}, #{filterHash}, CAST(#{filterJson} AS JSON),
                CAST(#{columnsJson} AS JSON), #{sortCode}, #{estimatedRows}, 'PREPARED',
                #{expiresAt}
            )
            """)
    int insertExportRequest(
            @Param("publicId") String publicId,
            @Param("actorPublicId") String actorPublicId,
            @Param("identityCode") String identityCode,
            @Param("scopeFingerprint") String scopeFingerprint,
            @Param("viewScopeFingerprint") String viewScopeFingerprint,
            @Param("reportCode") String reportCode,
            @Param("definitionVersion") String definitionVersion,
            @Param("filterHash") String filterHash,
            @Param("filterJson") String filterJson,
            @Param("columnsJson") String columnsJson,
            @Param("sortCode") String sortCode,
            @Param("estimatedRows") int estimatedRows,
            @Param("expiresAt") java.time.LocalDateTime expiresAt);

    /**
     * Takes a row lock that lasts until the surrounding transaction ends, so call it inside one;
     * with autocommit the lock is released at once. The JSON columns are cast to CHAR so they read
     * back as String.
     */
    @Select("""
            SELECT id, public_id, actor_public_id, identity_code, scope_fingerprint, view_scope_fingerprint, report_code,
                   definition_version, filter_hash, CAST(filter_json AS CHAR) AS filter_json,
                   CAST(columns_json AS CHAR) AS columns_json, sort_code, estimated_rows, status,
                   expires_at, export_log_public_id
            FROM report_export_request
            WHERE public_id = #{publicId}
            FOR UPDATE
            """)
    ExportRequestRow lockExportRequest(String publicId);

    /**
     * The PREPARED guard makes completion a one-way step: a second call, or one on an expired
     * request, updates nothing and returns 0.
     */
    @Update("""
            UPDATE report_export_request
            SET status = 'COMPLETED', export_log_public_id = #{exportLogPublicId},
                completed_at = UTC_TIMESTAMP(3), updated_at = UTC_TIMESTAMP(3)
            WHERE id = #{id} AND status = 'PREPARED'
            """)
    int completeExportRequest(@Param("id") long id, @Param("exportLogPublicId") String exportLogPublicId);

    /**
     * Returns 0 when the request belongs to another actor, identity or report, is no longer
     * PREPARED, or has not yet passed expires_at. The deadline is compared with UTC_TIMESTAMP, so
     * expiresAt must be stored in UTC.
     */
    @Update("""
            UPDATE report_export_request
            SET status = 'EXPIRED', updated_at = UTC_TIMESTAMP(3)
            WHERE public_id = #{publicId}
              AND actor_public_id = #{actorPublicId}
              AND identity_code = #{identityCode}
              AND report_code = #{reportCode}
              AND status = 'PREPARED' AND expires_at < UTC_TIMESTAMP(3)
            """)
    int expireExportRequest(
            @Param("publicId") String publicId,
            @Param("actorPublicId") String actorPublicId,
            @Param("identityCode") String identityCode,
            @Param("reportCode") String reportCode);

    record SummaryRow(
            BigDecimal metricTotal,
            long totalElements,
            long currencyCount,
            String currencies) {

    }

    /**
     * Keep these components aligned with the columns selected by lockExportRequest. The id is the
     * key that completeExportRequest matches on.
     */
    record ExportRequestRow(
            long id,
            String publicId,
            String actorPublicId,
            String identityCode,
            String scopeFingerprint,
            String viewScopeFingerprint,
            String reportCode,
            String definitionVersion,
            String filterHash,
            String filterJson,
            String columnsJson,
            String sortCode,
            int estimatedRows,
            String status,
            java.time.LocalDateTime expiresAt,
            String exportLogPublicId) {

    }

}
