/*
 * MyBatis mapper that reads audit log rows a user may see and records audit exports. The list and
 * count queries are built from the same three text fragments. SCOPE limits rows to those the
 * caller's active role and permission cover. FILTERS narrows by time window and optional fields.
 * ORDERING picks the sort order. Because both queries share SCOPE and FILTERS, a count call made
 * with the same arguments gives the total behind the pages that list returns.
 */
package com.dorlefen.finance.audit.infrastructure;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface AuditQueryMapper {

    /**
     * Row-level access check used as the first WHERE term. A row passes when at least one ACTIVE
     * scope for this user, role code and permission code is valid at scopeAsOf (valid_to NULL
     * means open-ended) and is GLOBAL, or matches the row's company or project. The comparison
     * signs are written as XML entities because the text is placed inside a script block, where a
     * raw less-than would break parsing.
     */
    String SCOPE = """
            EXISTS (
              SELECT 1 FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                AND permission.code = #{scopePermission} AND scope.status = 'ACTIVE'
                AND scope.valid_from &lt;= #{scopeAsOf}
                AND (scope.valid_to IS NULL OR scope.valid_to &gt;= #{scopeAsOf})
                AND (scope.scope_type = 'GLOBAL'
                     OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = audit.company_public_id)
                     OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = audit.project_public_id))
            )
            """;

    /**
     * The time window includes occurredFrom and excludes occurredTo, so back-to-back windows never
     * count a row twice. Every other condition is added only when its parameter is non-null. The
     * keyword is matched as a substring against username, action code, object id and request id,
     * so any one of them matching keeps the row.
     */
    String FILTERS = """
            AND audit.created_at &gt;= #{occurredFrom}
            AND audit.created_at &lt; #{occurredTo}
            <if test="actorId != null">AND audit.user_public_id = #{actorId}</if>
            <if test="identityCode != null">AND audit.active_role = #{identityCode}</if>
            <if test="objectType != null">AND audit.object_type = #{objectType}</if>
            <if test="objectId != null">AND audit.object_public_id = #{objectId}</if>
            <if test="action != null">AND audit.action_code = #{action}</if>
            <if test="requestId != null">AND audit.request_id = #{requestId}</if>
            <if test="result != null">AND audit.result_code = #{result}</if>
            <if test="keyword != null">AND (audit.username LIKE CONCAT('%', #{keyword}, '%')
                 OR audit.action_code LIKE CONCAT('%', #{keyword}, '%')
                 OR audit.object_public_id LIKE CONCAT('%', #{keyword}, '%')
                 OR audit.request_id LIKE CONCAT('%', #{keyword}, '%'))</if>
            """;

    /**
     * The sort must equal one of the listed strings exactly. Anything else, null included, falls
     * through to newest first. The id tie-breaker gives rows with the same created_at a fixed
     * order, so rows don't shift between pages.
     */
    String ORDERING = """
            <choose>
              <when test="sort == 'occurredAt,asc'">ORDER BY audit.created_at ASC, audit.id ASC</when>
              <when test="sort == 'eventSequence,asc'">ORDER BY audit.id ASC</when>
              <when test="sort == 'eventSequence,desc'">ORDER BY audit.id DESC</when>
              <otherwise>ORDER BY audit.created_at DESC, audit.id DESC</otherwise>
            </choose>
            """;

    /**
     * The JSON columns are cast to CHAR so they arrive as plain strings. The escaped space after
     * WHERE survives text-block trailing-space stripping, so WHERE does not run into EXISTS.
     * Paging works by offset: limit 20 with offset 40 returns rows 41 to 60 of the sorted result.
     */
    @Select("""
            <script>
            SELECT audit.id AS event_sequence, audit.public_id, audit.request_id, audit.user_public_id,
                   audit.username, audit.active_role, audit.company_public_id, audit.project_public_id,
                   audit.action_code, audit.object_type, audit.object_public_id, audit.result_code,
                   audit.reason, CAST(audit.before_json AS CHAR) AS before_json, CAST(audit.after_json AS CHAR) AS after_json,
                   audit.created_at
            FROM audit_log audit
            WHERE\s""" + SCOPE + FILTERS + ORDERING
            + """
             LIMIT #{limit} OFFSET #{offset}</script>
            """)
    List<AuditRow> list(@Param("userId") long userId, @Param("roleCode") String roleCode,
                        @Param("scopePermission") String scopePermission, @Param("scopeAsOf") LocalDateTime scopeAsOf,
                        @Param("occurredFrom") LocalDateTime occurredFrom, @Param("occurredTo") LocalDateTime occurredTo,
                        @Param("actorId") String actorId, @Param("identityCode") String identityCode,
                        @Param("objectType") String objectType, @Param("objectId") String objectId,
                        @Param("action") String action, @Param("requestId") String requestId,
                        @Param("result") String result, @Param("keyword") String keyword,
                        @Param("sort") String sort, @Param("limit") int limit, @Param("offset") int offset);

    /**
     * Takes the same scope and filter arguments as list but no sort or paging, because ORDER BY
     * and LIMIT do not change a count.
     */
    @Select("""
            <script>
            SELECT COUNT(*) FROM audit_log audit WHERE\s""" + SCOPE + FILTERS + """
            </script>
            """)
    long count(@Param("userId") long userId, @Param("roleCode") String roleCode,
               @Param("scopePermission") String scopePermission, @Param("scopeAsOf") LocalDateTime scopeAsOf,
               @Param("occurredFrom") LocalDateTime occurredFrom, @Param("occurredTo") LocalDateTime occurredTo,
               @Param("actorId") String actorId, @Param("identityCode") String identityCode,
               @Param("objectType") String objectType, @Param("objectId") String objectId,
               @Param("action") String action, @Param("requestId") String requestId,
               @Param("result") String result, @Param("keyword") String keyword);

    /**
     * Fetches one row by its public id with the same column set as list. MyBatis returns null when
     * no row matches.
     */
    @Select("""
            SELECT audit.id AS event_sequence, audit.public_id, audit.request_id, audit.user_public_id, audit.username, audit.active_role,
                   audit.company_public_id, audit.project_public_id, audit.action_code, audit.object_type,
                   audit.object_public_id, audit.result_code, audit.reason, CAST(audit.before_json AS CHAR) AS before_json,
                   CAST(audit.after_json AS CHAR) AS after_json, audit.created_at
            FROM audit_log audit WHERE audit.public_id = #{publicId}
            """)
    AuditRow findByPublicId(String publicId);

    /**
     * Records one export of audit data, with resource_type fixed to AUDIT_LOG. filterJson and
     * columnsJson are cast to JSON by the database, so they must hold valid JSON text. The return
     * value is the number of rows inserted.
     */
    @Insert("""
            INSERT INTO export_log (public_id, request_id, actor_public_id, identity_code, resource_type,
                                    filter_json, columns_json, row_count, sha256)
            VALUES (#{publicId}, #{requestId}, #{actorPublicId}, #{identityCode}, 'AUDIT_LOG',
                    CAST(#{filterJson} AS JSON), CAST(#{columnsJson} AS JSON), #{rowCount}, #{sha256})
            """)
    int insertExportLog(@Param("publicId") String publicId, @Param("requestId") String requestId,
                        @Param("actorPublicId") String actorPublicId, @Param("identityCode") String identityCode,
                        @Param("filterJson") String filterJson, @Param("columnsJson") String columnsJson,
                        @Param("rowCount") int rowCount, @Param("sha256") String sha256);

    /**
     * eventSequence carries the table's auto id, so it orders events the same way the
     * eventSequence sort options do.
     */
    record AuditRow(long eventSequence, String publicId, String requestId, String userPublicId,
                    String username, String activeRole, String companyPublicId, String projectPublicId,
                    String actionCode, String objectType, String objectPublicId, String resultCode,
                    String reason, String beforeJson, String afterJson, LocalDateTime occurredAt) {
    }
}
