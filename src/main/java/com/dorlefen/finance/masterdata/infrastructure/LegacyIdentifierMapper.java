/*
 * MyBatis mapper for md_legacy_identifier_mapping, which links a code from an external source
 * system to a master-data record's public id. list and count page the mappings of one target with
 * the same optional filters, and insert always creates a mapping as ACTIVE at version 0. resolve
 * finds the active mapping for a normalized code. disable retires a mapping only when the caller's
 * version still matches, so rows move from ACTIVE to DISABLED and their version rises with each
 * change. Every query maps rows into LegacyIdentifierRow.
 */
package com.dorlefen.finance.masterdata.infrastructure;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface LegacyIdentifierMapper {

    /**
     * A null status or keyword drops that filter. The keyword is a substring match on
     * source_system or on the raw legacy_code, not the normalized one. Sorting by updated_at and
     * then id keeps rows with equal timestamps in a fixed order from page to page.
     */
    @Select("""
            <script>SELECT id, public_id, resource_type, source_system, legacy_code,
                   target_public_id, status, version, created_at, updated_at
            FROM md_legacy_identifier_mapping
            WHERE resource_type = #{resourceType}
              AND target_public_id = #{targetPublicId}
              <if test="status != null">AND status = #{status}</if>
              <if test="keyword != null">
                AND (source_system LIKE CONCAT('%', #{keyword}, '%')
                     OR legacy_code LIKE CONCAT('%', #{keyword}, '%'))
              </if>
             ORDER BY updated_at DESC, id DESC
            LIMIT #{limit} OFFSET #{offset}</script>
            """)
    List<LegacyIdentifierRow> list(@Param("resourceType") String resourceType,
                                   @Param("targetPublicId") String targetPublicId,
                                   @Param("status") String status,
                                   @Param("keyword") String keyword,
                                   @Param("limit") int limit,
                                   @Param("offset") int offset);

    /**
     * Its WHERE clause must stay the same as in list so that the total matches the rows being
     * paged.
     */
    @Select("""
            <script>SELECT COUNT(*)
            FROM md_legacy_identifier_mapping
            WHERE resource_type = #{resourceType}
              AND target_public_id = #{targetPublicId}
              <if test="status != null">AND status = #{status}</if>
              <if test="keyword != null">
                AND (source_system LIKE CONCAT('%', #{keyword}, '%')
                     OR legacy_code LIKE CONCAT('%', #{keyword}, '%'))
              </if></script>
            """)
    long count(@Param("resourceType") String resourceType,
               @Param("targetPublicId") String targetPublicId,
               @Param("status") String status,
               @Param("keyword") String keyword);

    /**
     * Status and version are fixed by the statement, and actorId fills both created_by and
     * updated_by. The normalized code comes from the caller, and the statement supplies no
     * created_at or updated_at. The return value is the number of inserted rows.
     */
    @Insert("""
            INSERT INTO md_legacy_identifier_mapping (
                public_id, resource_type, source_system, legacy_code, normalized_legacy_code,
                target_public_id, status, version, created_by, updated_by
            ) VALUES (
                #{publicId}, #{resourceType}, #{sourceSystem}, #{legacyCode}, #{normalizedLegacyCode},
                #{targetPublicId}, 'ACTIVE', 0, #{actorId}, #{actorId}
            )
            """)
    int insert(@Param("publicId") String publicId,
               @Param("resourceType") String resourceType,
               @Param("sourceSystem") String sourceSystem,
               @Param("legacyCode") String legacyCode,
               @Param("normalizedLegacyCode") String normalizedLegacyCode,
               @Param("targetPublicId") String targetPublicId,
               @Param("actorId") long actorId);

    @Select("""
            SELECT id, public_id, resource_type, source_system, legacy_code, target_public_id, status,
                   version, created_at, updated_at
            FROM md_legacy_identifier_mapping
            WHERE public_id = #{publicId}
            """)
    LegacyIdentifierRow findByPublicId(String publicId);

    /**
     * Also matches the resource type and target, so a mapping that belongs to another record gives
     * null instead of being returned.
     */
    @Select("""
            SELECT id, public_id, resource_type, source_system, legacy_code, target_public_id, status,
                   version, created_at, updated_at
            FROM md_legacy_identifier_mapping
            WHERE public_id = #{publicId} AND resource_type = #{resourceType}
              AND target_public_id = #{targetPublicId}
            """)
    LegacyIdentifierRow findForTarget(@Param("publicId") String publicId,
                                      @Param("resourceType") String resourceType,
                                      @Param("targetPublicId") String targetPublicId);

    /**
     * Matches on the normalized code, and only ACTIVE rows count, so a disabled mapping no longer
     * resolves.
     */
    @Select("""
            SELECT id, public_id, resource_type, source_system, legacy_code, target_public_id, status,
                   version, created_at, updated_at
            FROM md_legacy_identifier_mapping
            WHERE resource_type = #{resourceType} AND source_system = #{sourceSystem}
              AND normalized_legacy_code = #{normalizedLegacyCode} AND status = 'ACTIVE'
            """)
    LegacyIdentifierRow resolve(@Param("resourceType") String resourceType,
                                @Param("sourceSystem") String sourceSystem,
                                @Param("normalizedLegacyCode") String normalizedLegacyCode);

    /**
     * Optimistic check: the result is 1 when the id, version and ACTIVE status all match, and 0
     * otherwise. For example, a row at version 2 disabled with version 2 becomes DISABLED at
     * version 3, and a second call that passes 2 returns 0.
     */
    @Update("""
            UPDATE md_legacy_identifier_mapping
            SET status = 'DISABLED', version = version + 1, updated_by = #{actorId}
            WHERE id = #{id} AND version = #{version} AND status = 'ACTIVE'
            """)
    int disable(@Param("id") long id,
                @Param("version") long version,
                @Param("actorId") long actorId);

    /**
     * Holds the same filter clauses as list and count; its <if> tags only take effect when the
     * text runs inside a MyBatis <script> block.
     */
    String TARGET_FILTERS = """
            resource_type = #{resourceType}
            AND target_public_id = #{targetPublicId}
            <if test="status != null">AND status = #{status}</if>
            <if test="keyword != null">
              AND (source_system LIKE CONCAT('%', #{keyword}, '%')
                   OR legacy_code LIKE CONCAT('%', #{keyword}, '%'))
            </if>
            """;

    /**
     * The SELECT lists in this mapper name the same ten columns in the same order as these
     * components.
     */
    record LegacyIdentifierRow(long id,
                               String publicId,
                               String resourceType,
                               String sourceSystem,
                               String legacyCode,
                               String targetPublicId,
                               String status,
                               long version,
                               LocalDateTime createdAt,
                               LocalDateTime updatedAt) {
    }
}
