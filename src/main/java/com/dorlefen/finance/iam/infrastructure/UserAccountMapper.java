/*
 * MyBatis statements for login accounts. They load a user by username, read enabled roles and
 * permissions, count failed logins toward a timed lock, change a password under a version check,
 * and create users who must change their password. Every update bumps version, so a caller holding
 * an older version fails updatePassword after any other change to the row.
 */
package com.dorlefen.finance.iam.infrastructure;

import com.dorlefen.finance.iam.domain.RoleAssignment;
import com.dorlefen.finance.iam.domain.UserAccount;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface UserAccountMapper {
    /**
     * MyBatis returns null when no row matches the username.
     */
    @Select("""
        SELECT id, public_id, username, display_name, department_name, password_hash, enabled,
               must_change_password, failed_login_count, locked_until, version
        FROM iam_user WHERE username = #{username}
        """)
    UserAccount findByUsername(String username);

    /**
     * Only enabled roles come back, ordered by sort_order then id, so authority order stays
     * stable.
     */
    @Select("""
        SELECT r.id, r.code, r.name, r.description
        FROM iam_role r
        JOIN iam_user_role ur ON ur.role_id = r.id
        WHERE ur.user_id = #{userId} AND r.enabled = TRUE
        ORDER BY r.sort_order, r.id
        """)
    List<RoleAssignment> findRoles(long userId);

    /**
     * Lists permission codes the user gets through one named role. It yields an empty list if the
     * user lacks that role or the role is disabled.
     */
    @Select("""
        SELECT p.code
        FROM iam_permission p
        JOIN iam_role_permission rp ON rp.permission_id = p.id
        JOIN iam_role r ON r.id = rp.role_id
        JOIN iam_user_role ur ON ur.role_id = r.id
        WHERE ur.user_id = #{userId} AND r.code = #{roleCode} AND r.enabled = TRUE
        ORDER BY p.code
        """)
    List<String> findPermissions(@Param("userId") long userId, @Param("roleCode") String roleCode);

    /**
     * A result above zero means the permission is granted through that role. Zero covers an
     * unknown user, role or permission, or a disabled role.
     */
    @Select("""
        SELECT COUNT(*)
        FROM iam_permission p
        JOIN iam_role_permission rp ON rp.permission_id = p.id
        JOIN iam_role r ON r.id = rp.role_id
        JOIN iam_user_role ur ON ur.role_id = r.id
        WHERE ur.user_id = #{userId} AND r.code = #{roleCode} AND p.code = #{permissionCode}
          AND r.enabled = TRUE
        """)
    int countPermission(@Param("userId") long userId, @Param("roleCode") String roleCode, @Param("permissionCode") String permissionCode);

    /**
     * MySQL applies single-table SET clauses left to right, so the CASE sees the incremented
     * count. Going from 4 to 5 failures sets a 15-minute UTC lock, and each later failure moves it
     * to 15 minutes from now. Reordering the SET clauses shifts this threshold.
     */
    @Update("""
        UPDATE iam_user
        SET failed_login_count = failed_login_count + 1,
            locked_until = CASE WHEN failed_login_count >= 5
                THEN DATE_ADD(UTC_TIMESTAMP(3), INTERVAL 15 MINUTE) ELSE locked_until END,
            version = version + 1
        WHERE id = #{userId}
        """)
    int recordFailedLogin(long userId);

    /**
     * Resets the counter and lifts any lock, so counting starts from zero again.
     */
    @Update("""
        UPDATE iam_user
        SET failed_login_count = 0, locked_until = NULL, version = version + 1
        WHERE id = #{userId}
        """)
    int clearFailedLogins(long userId);

    /**
     * Returns 0 and leaves the row unchanged when the stored version differs from the one passed,
     * so the caller must check the count.
     */
    @Update("""
        UPDATE iam_user
        SET password_hash = #{passwordHash}, must_change_password = FALSE, version = version + 1
        WHERE id = #{userId} AND version = #{version}
        """)
    int updatePassword(@Param("userId") long userId, @Param("version") long version, @Param("passwordHash") String passwordHash);

    /**
     * failed_login_count, locked_until and version are not set by this insert.
     */
    @Insert("""
        INSERT INTO iam_user (public_id, username, display_name, department_name, password_hash,
                              enabled, must_change_password)
        VALUES (#{publicId}, #{username}, #{displayName}, #{departmentName}, #{passwordHash}, TRUE, TRUE)
        """)
    int insertUser(@Param("publicId") String publicId, @Param("username") String username,
                   @Param("displayName") String displayName, @Param("departmentName") String departmentName,
                   @Param("passwordHash") String passwordHash);
}
