/*
 * Reads successful audit_log entries for one master-data object as a newest-first, paged change
 * history, plus a total count, both filtered by one shared condition.
 */
package com.dorlefen.finance.masterdata.infrastructure;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface MasterDataVersionMapper {

    /**
     * Shared WHERE text joined into both queries at compile time, so list and count select the
     * same rows; action_code matches by prefix.
     */
    String FILTER = """
            object_type = #{objectType}
            AND object_public_id = #{objectPublicId}
            AND result_code = 'SUCCESS'
            AND action_code LIKE CONCAT(#{actionPrefix}, '%')
            """;

    /**
     * JSON columns are cast to text for the String fields; ordering by created_at then id gives
     * ties a fixed order for paging.
     */
    @Select("SELECT public_id AS audit_id, action_code, username AS actor_name, CAST(before_json AS CHAR) AS before_json, CAST(after_json AS CHAR) AS after_json, created_at AS changed_at FROM audit_log WHERE " + FILTER
            + " ORDER BY created_at DESC, id DESC LIMIT #{limit} OFFSET #{offset}")
    List<VersionRow> list(@Param("objectType") String objectType,
                          @Param("objectPublicId") String objectPublicId,
                          @Param("actionPrefix") String actionPrefix,
                          @Param("limit") int limit,
                          @Param("offset") int offset);

    @Select("SELECT COUNT(*) FROM audit_log WHERE " + FILTER)
    long count(@Param("objectType") String objectType,
               @Param("objectPublicId") String objectPublicId,
               @Param("actionPrefix") String actionPrefix);

    /**
     * One history entry.
     */
    record VersionRow(String auditId, String actionCode, String actorName, String beforeJson, String afterJson,
                      LocalDateTime changedAt) {}
}
