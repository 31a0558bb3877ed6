/*
 * MyBatis mapper over sys_idempotency_record. find reads a row by key, user and command name.
 * claim inserts a STARTED row with no response, and complete moves it to COMPLETED only while the
 * request hash still matches. deleteIfExpired and deleteStarted remove a row only under their
 * conditions. Each write returns the affected row count, which the service compares with 1.
 */
package com.dorlefen.finance.shared.idempotency;

import java.time.LocalDateTime;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface IdempotencyMapper {
    /**
     * response_json is cast to CHAR so it maps onto the String field; no matching row yields null.
     */
    @Select("""
            SELECT id, idempotency_key, user_public_id, command_name, request_hash,
                   response_status, CAST(response_json AS CHAR) AS response_json,
                   state, expires_at
            FROM sys_idempotency_record
            WHERE idempotency_key = #{key} AND user_public_id = #{userPublicId}
              AND command_name = #{commandName}
            """)
    IdempotencyRecord find(@Param("key") String key, @Param("userPublicId") String userPublicId,
                           @Param("commandName") String commandName);
    /**
     * With INSERT IGNORE, an insert that would duplicate an existing row returns 0 instead of
     * raising an error.
     */
    @Insert("""
            INSERT IGNORE INTO sys_idempotency_record (
                idempotency_key, user_public_id, command_name, request_hash,
                response_status, response_json, state, expires_at
            ) VALUES (
                #{key}, #{userPublicId}, #{commandName}, #{requestHash},
                NULL, NULL, 'STARTED', #{expiresAt}
            )
            """)
    int claim(@Param("key") String key, @Param("userPublicId") String userPublicId,
              @Param("commandName") String commandName, @Param("requestHash") String requestHash,
              @Param("expiresAt") LocalDateTime expiresAt);
    /**
     * The state and hash conditions make this update succeed at most once per row, and only for
     * the request that claimed it.
     */
    @Update("""
            UPDATE sys_idempotency_record
            SET state = 'COMPLETED', response_status = #{responseStatus},
                response_json = CAST(#{responseJson} AS JSON), updated_at = UTC_TIMESTAMP(3)
            WHERE id = #{id} AND state = 'STARTED' AND request_hash = #{requestHash}
            """)
    int complete(@Param("id") long id, @Param("requestHash") String requestHash,
                 @Param("responseStatus") int responseStatus,
                 @Param("responseJson") String responseJson);
    /**
     * expires_at is compared with UTC_TIMESTAMP(3), so it must be written in UTC, as the service
     * does.
     */
    @Delete("DELETE FROM sys_idempotency_record WHERE id = #{id} AND expires_at <= UTC_TIMESTAMP(3)")
    int deleteIfExpired(long id);
    /**
     * A row that has already been completed matches nothing and stays in place.
     */
    @Delete("DELETE FROM sys_idempotency_record WHERE id = #{id} AND state = 'STARTED' AND request_hash = #{requestHash}")
    int deleteStarted(@Param("id") long id, @Param("requestHash") String requestHash);
}
