/*
 * MyBatis mapper over the audit_log table: one statement writes an AuditEntry, the other reads
 * back a user's latest successful logins as LoginAuditRow values.
 */
package com.dorlefen.finance.shared.audit;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface AuditMapper {

  /**
   * Each #{...} placeholder binds by name to the AuditEntry component of the same name; id and
   * created_at are not written here, so the table fills them.
   */
  @Insert(
      """
      INSERT INTO audit_log (
          public_id, request_id, user_public_id, username, active_role, company_public_id,
          project_public_id, action_code, object_type, object_public_id, result_code, reason,
          before_json, after_json, ip_address, user_agent
      ) VALUES (
          #{publicId}, #{requestId}, #{userPublicId}, #{username}, #{activeRole}, #{companyPublicId},
          #{projectPublicId}, #{actionCode}, #{objectType}, #{objectPublicId}, #{resultCode}, #{reason},
          #{beforeJson}, #{afterJson}, #{ipAddress}, #{userAgent}
      )
      """)
  int insert(AuditEntry entry);

  /**
   * Rows come newest first, id breaks ties between equal created_at values, and limit caps the
   * count, e.g. 5 returns at most five rows.
   */
  @Select(
      """
      SELECT created_at, ip_address, user_agent
      FROM audit_log
      WHERE user_public_id = #{userPublicId}
        AND action_code = 'AUTH_LOGIN'
        AND result_code = 'SUCCESS'
      ORDER BY created_at DESC, id DESC
      LIMIT #{limit}
      """)
  List<LoginAuditRow> listRecentSuccessfulLogins(
      @Param("userPublicId") String userPublicId, @Param("limit") int limit);

  record LoginAuditRow(LocalDateTime occurredAt, String ipAddress, String userAgent) {}
}
