/*
 * MyBatis mapper over MySQL tables for identity and access data (users, roles, permissions,
 * per-user scopes) and for versioned form templates and parameter sets. Lookups by public id or
 * code return the internal numeric ids that the insert, delete and update statements take.
 * Single-row updates compare a version column, so a stale or missing row gives an affected count
 * of 0. Parameter drafts are numbered under a named lock, and templates and parameters are
 * activated by setting one row ACTIVE and retiring the other active rows in the same group.
 */
package com.dorlefen.finance.governance.infrastructure;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * Each select list keeps the column order of the row record it fills, so adding or moving a column
 * must be matched in that record.
 */
@Mapper
public interface GovernanceMapper {
    /**
     * Returns null when no user has this public id; MyBatis fails if more than one row matches.
     */
    @Select("""
            SELECT id, public_id, username, display_name, department_name, enabled, version
            FROM iam_user WHERE public_id = #{publicId}
            """)
    UserRow findUser(String publicId);

    @Select("""
            SELECT id, code, name, description, version, enabled
            FROM iam_role WHERE code = #{code}
            """)
    RoleRow findRole(String code);

    /**
     * Boxed Long so an unknown code comes back as null instead of failing on unboxing.
     */
    @Select("SELECT id FROM iam_permission WHERE code = #{code}")
    Long permissionId(String code);

    /**
     * Existence probe: returns the same id when the scope row exists and null otherwise.
     */
    @Select("SELECT id FROM iam_scope WHERE id = #{id}")
    Long scopeId(long id);

    /**
     * The null-safe <=> matches a null companyId or projectId against a NULL column, which plain =
     * never does. For example, companyId null and company_public_id NULL compare as true. More
     * than one matching grant makes this single-value select fail.
     */
    @Select("""
            SELECT id FROM iam_scope
            WHERE user_id = #{userId} AND role_id = #{roleId} AND permission_id = #{permissionId}
              AND scope_type = #{scopeType}
              AND (company_public_id <=> #{companyId}) AND (project_public_id <=> #{projectId})
            """)
    Long scopeIdForGrant(@Param("userId") long userId, @Param("roleId") long roleId,
            @Param("permissionId") long permissionId, @Param("scopeType") String scopeType,
            @Param("companyId") String companyId, @Param("projectId") String projectId);

    /**
     * Inner joins, so a scope whose user, role or permission row is absent reads as null, just
     * like an unknown id.
     */
    @Select("""
            SELECT scope.id, user_account.public_id AS user_public_id, user_account.username,
                   role.code AS role_code, permission.code AS permission_code, scope.scope_type,
                   scope.company_public_id, scope.project_public_id, scope.amount_limit,
                   scope.status, scope.version
            FROM iam_scope scope
            JOIN iam_user user_account ON user_account.id = scope.user_id
            JOIN iam_role role ON role.id = scope.role_id
            JOIN iam_permission permission ON permission.id = scope.permission_id
            WHERE scope.id = #{id}
            """)
    ScopeRow findScope(long id);

    @Select("""
            SELECT id, public_id, form_type, template_version, name, schema_version, status,
                   published_at, version
            FROM src_template WHERE public_id = #{publicId}
            """)
    TemplateRow findTemplate(String publicId);

    /**
     * CAST to CHAR hands the JSON column to Java as plain text for ParameterRow.valueJson.
     */
    @Select("""
            SELECT id, public_id, parameter_group, version_no, CAST(value_json AS CHAR) AS value_json,
                   status, effective_at, version
            FROM sys_parameter_version WHERE public_id = #{publicId}
            """)
    ParameterRow findParameter(String publicId);

    /**
     * COALESCE makes the first version in an empty group 1; with a current maximum of 3 it returns
     * 4. Two callers reading at once would get the same number, so this runs while holding
     * lockParameterVersionGroup for the group.
     */
    @Select("SELECT COALESCE(MAX(version_no), 0) + 1 FROM sys_parameter_version WHERE parameter_group = #{parameterGroup}")
    int nextParameterVersion(String parameterGroup);

    /**
     * MySQL GET_LOCK waits up to 10 seconds and returns 1 when acquired, 0 on timeout and NULL on
     * error; Integer keeps the NULL. The lock is named per group, so different groups do not block
     * each other, and it belongs to the connection, not the transaction.
     */
    @Select("SELECT GET_LOCK(CONCAT('dorlefen:governance:parameter:', #{parameterGroup}), 10)")
    Integer lockParameterVersionGroup(String parameterGroup);

    /**
     * Must run on the connection that took the lock; MySQL returns 0 when another session holds it
     * and NULL when no such lock exists.
     */
    @Select("SELECT RELEASE_LOCK(CONCAT('dorlefen:governance:parameter:', #{parameterGroup}))")
    Integer unlockParameterVersionGroup(String parameterGroup);

    /**
     * Ordered by sort_order and then code, so the list order is stable.
     */
    @Select("""
            SELECT role.code FROM iam_user_role assignment
            JOIN iam_role role ON role.id = assignment.role_id
            WHERE assignment.user_id = #{userId}
            ORDER BY role.sort_order, role.code
            """)
    List<String> listRoleCodes(long userId);

    @Select("""
            SELECT permission.code FROM iam_role_permission assignment
            JOIN iam_permission permission ON permission.id = assignment.permission_id
            WHERE assignment.role_id = #{roleId}
            ORDER BY permission.code
            """)
    List<String> listPermissionCodes(long roleId);

    /**
     * DISTINCT collapses repeated assignment rows; there is no ORDER BY, so the order of names is
     * not fixed.
     */
    @Select("""
            SELECT DISTINCT user_account.username
            FROM iam_user user_account
            JOIN iam_user_role assignment ON assignment.user_id = user_account.id
            WHERE assignment.role_id = #{roleId}
            """)
    List<String> listUsernamesByRole(long roleId);

    /**
     * A count above zero means the assignment exists.
     */
    @Select("SELECT COUNT(*) FROM iam_user_role WHERE user_id = #{userId} AND role_id = #{roleId}")
    int userHasRole(@Param("userId") long userId, @Param("roleId") long roleId);

    @Select("SELECT COUNT(*) FROM iam_role_permission WHERE role_id = #{roleId} AND permission_id = #{permissionId}")
    int roleHasPermission(@Param("roleId") long roleId, @Param("permissionId") long permissionId);

    /**
     * New users always start enabled and must change their password; passwordHash is stored
     * exactly as passed.
     */
    @Insert("""
            INSERT INTO iam_user (public_id, username, display_name, department_name, password_hash,
                                  enabled, must_change_password)
            VALUES (#{publicId}, #{username}, #{displayName}, #{departmentName}, #{passwordHash}, TRUE, TRUE)
            """)
    int insertUser(@Param("publicId") String publicId, @Param("username") String username,
            @Param("displayName") String displayName, @Param("departmentName") String departmentName,
            @Param("passwordHash") String passwordHash);

    @Insert("INSERT INTO iam_user_role (user_id, role_id) VALUES (#{userId}, #{roleId})")
    int insertUserRole(@Param("userId") long userId, @Param("roleId") long roleId);

    @Insert("INSERT INTO iam_role_permission (role_id, permission_id) VALUES (#{roleId}, #{permissionId})")
    int insertRolePermission(@Param("roleId") long roleId, @Param("permissionId") long permissionId);

    @Insert("INSERT INTO iam_role (code, name, description, enabled) VALUES (#{code}, #{name}, #{description}, TRUE)")
    int insertRole(@Param("code") String code, @Param("name") String name, @Param("description") String description);

    /**
     * New scopes always start ACTIVE; companyId, projectId and amountLimit are stored as given,
     * nulls included.
     */
    @Insert("""
            INSERT INTO iam_scope (user_id, role_id, permission_id, scope_type, company_public_id,
                                   project_public_id, amount_limit, status)
            VALUES (#{userId}, #{roleId}, #{permissionId}, #{scopeType}, #{companyId}, #{projectId}, #{amountLimit}, 'ACTIVE')
            """)
    int insertScope(@Param("userId") long userId, @Param("roleId") long roleId,
            @Param("permissionId") long permissionId, @Param("scopeType") String scopeType,
            @Param("companyId") String companyId, @Param("projectId") String projectId,
            @Param("amountLimit") BigDecimal amountLimit);

    /**
     * INSERT ... SELECT copies group_code, purpose and initiator_roles from the highest-version
     * ACTIVE template of the same form type. When none is active the select yields no row and
     * nothing is inserted, so a return of 0 must be checked. The new row starts as DRAFT with
     * actorId as both creator and updater.
     */
    @Insert("""
            INSERT INTO src_template (public_id, form_type, template_version, name, group_code, purpose,
                                      initiator_roles, schema_version, status, created_by, updated_by)
            SELECT #{publicId}, #{formType}, #{templateVersion}, #{name}, source.group_code, source.purpose,
                   source.initiator_roles, #{schemaVersion}, 'DRAFT', #{actorId}, #{actorId}
            FROM src_template source
            WHERE source.form_type = #{formType} AND source.status = 'ACTIVE'
            ORDER BY source.template_version DESC
            LIMIT 1
            """)
    int insertTemplate(@Param("publicId") String publicId, @Param("formType") String formType,
            @Param("templateVersion") int templateVersion, @Param("name") String name,
            @Param("schemaVersion") int schemaVersion, @Param("actorId") long actorId);

    /**
     * Copies every field row of the source template onto the target id and returns how many were
     * copied, 0 when the source has none. countTemplateFields can confirm the target count
     * afterwards.
     */
    @Insert("""
            INSERT INTO src_template_field (
                template_id, field_code, label, section_code, section_name, data_type, required_flag, repeatable,
                max_length, numeric_precision, numeric_scale, required_when_json, enum_code, options_json, unit,
                sensitivity, masking_rule, mapping_code, import_column, help_text, sort_order
            )
            SELECT #{targetTemplateId}, field_code, label, section_code, section_name, data_type, required_flag,
                   repeatable, max_length, numeric_precision, numeric_scale, required_when_json, enum_code,
                   options_json, unit, sensitivity, masking_rule, mapping_code, import_column, help_text, sort_order
            FROM src_template_field
            WHERE template_id = #{sourceTemplateId}
            """)
    int copyTemplateFields(@Param("sourceTemplateId") long sourceTemplateId,
            @Param("targetTemplateId") long targetTemplateId);

    /**
     * LIMIT 1 with version DESC picks the newest template even if more than one is ACTIVE.
     */
    @Select("""
            SELECT id, public_id, form_type, template_version, name, schema_version, status, published_at, version
            FROM src_template
            WHERE form_type = #{formType} AND status = 'ACTIVE'
            ORDER BY template_version DESC
            LIMIT 1
            """)
    TemplateRow findActiveTemplateByFormType(String formType);

    @Select("SELECT COUNT(*) FROM src_template_field WHERE template_id = #{templateId}")
    int countTemplateFields(long templateId);

    /**
     * FOR UPDATE locks all template rows of the form type in id order until the current
     * transaction ends. Outside a transaction the locks end with the statement. The returned ids
     * may be empty.
     */
    @Select("SELECT id FROM src_template WHERE form_type = #{formType} ORDER BY id FOR UPDATE")
    List<Long> lockTemplateVersions(String formType);

    /**
     * CAST to JSON makes MySQL reject text that is not valid JSON; versionNo is expected from
     * nextParameterVersion.
     */
    @Insert("""
            INSERT INTO sys_parameter_version (public_id, parameter_group, version_no, value_json, status, created_by)
            VALUES (#{publicId}, #{parameterGroup}, #{versionNo}, CAST(#{valueJson} AS JSON), 'DRAFT', #{actorPublicId})
            """)
    int insertParameter(@Param("publicId") String publicId, @Param("parameterGroup") String parameterGroup,
            @Param("versionNo") int versionNo, @Param("valueJson") String valueJson,
            @Param("actorPublicId") String actorPublicId);

    @Update("DELETE FROM iam_user_role WHERE user_id = #{userId}")
    int deleteUserRoles(long userId);

    @Update("DELETE FROM iam_scope WHERE user_id = #{userId}")
    int deleteUserScopes(long userId);

    @Update("DELETE FROM iam_role_permission WHERE role_id = #{roleId}")
    int deleteRolePermissions(long roleId);

    /**
     * COALESCE keeps the current value for any null argument, so this cannot set a column to NULL.
     * A caller holding version 5 moves the row to 6, and a second caller still holding 5 then gets
     * 0 rows.
     */
    @Update("""
            UPDATE iam_user SET display_name = COALESCE(#{displayName}, display_name),
                department_name = COALESCE(#{departmentName}, department_name),
                enabled = COALESCE(#{enabled}, enabled), version = version + 1
            WHERE id = #{id} AND version = #{version}
            """)
    int updateUser(@Param("id") long id, @Param("version") long version,
            @Param("displayName") String displayName, @Param("departmentName") String departmentName,
            @Param("enabled") Boolean enabled);

    @Update("""
            UPDATE iam_role SET name = COALESCE(#{name}, name), description = COALESCE(#{description}, description),
                enabled = COALESCE(#{enabled}, enabled), version = version + 1, updated_by = #{actorId}
            WHERE id = #{id} AND version = #{version}
            """)
    int updateRole(@Param("id") long id, @Param("version") long version, @Param("name") String name,
            @Param("description") String description, @Param("enabled") Boolean enabled,
            @Param("actorId") long actorId);

    /**
     * Unlike scopeType and status, the company, project and amount limit are assigned directly, so
     * passing null clears them.
     */
    @Update("""
            UPDATE iam_scope SET scope_type = COALESCE(#{scopeType}, scope_type), company_public_id = #{companyId},
                project_public_id = #{projectId}, amount_limit = #{amountLimit}, status = COALESCE(#{status}, status),
                version = version + 1, updated_at = UTC_TIMESTAMP(3)
            WHERE id = #{id} AND version = #{version}
            """)
    int updateScope(@Param("id") long id, @Param("version") long version, @Param("scopeType") String scopeType,
            @Param("companyId") String companyId, @Param("projectId") String projectId,
            @Param("amountLimit") BigDecimal amountLimit, @Param("status") String status);

    @Update("""
            UPDATE src_template SET name = COALESCE(#{name}, name), status = COALESCE(#{status}, status),
                updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version}
            """)
    int updateTemplate(@Param("id") long id, @Param("version") long version, @Param("name") String name,
            @Param("status") String status, @Param("actorId") long actorId);

    /**
     * CAST(NULL AS JSON) is NULL, so a null valueJson leaves the stored JSON unchanged.
     */
    @Update("""
            UPDATE sys_parameter_version
            SET value_json = COALESCE(CAST(#{valueJson} AS JSON), value_json),
                status = COALESCE(#{status}, status), updated_by = #{actorPublicId},
                version = version + 1, updated_at = UTC_TIMESTAMP(3)
            WHERE id = #{id} AND version = #{version}
            """)
    int updateParameter(@Param("id") long id, @Param("version") long version,
            @Param("valueJson") String valueJson, @Param("status") String status,
            @Param("actorPublicId") String actorPublicId);

    /**
     * Primitive boolean, so enabled is always written, unlike updateUser.
     */
    @Update("UPDATE iam_user SET enabled = #{enabled}, version = version + 1 WHERE id = #{id} AND version = #{version}")
    int setUserEnabled(@Param("id") long id, @Param("version") long version, @Param("enabled") boolean enabled);

    @Update("UPDATE iam_role SET enabled = #{enabled}, version = version + 1, updated_by = #{actorId} WHERE id = #{id} AND version = #{version}")
    int setRoleEnabled(@Param("id") long id, @Param("version") long version, @Param("enabled") boolean enabled,
            @Param("actorId") long actorId);

    @Update("UPDATE iam_scope SET status = #{status}, version = version + 1, updated_at = UTC_TIMESTAMP(3) WHERE id = #{id} AND version = #{version}")
    int setScopeStatus(@Param("id") long id, @Param("version") long version, @Param("status") String status);

    /**
     * published_at is set to the current UTC time only when the new status is ACTIVE and kept
     * otherwise; activating the same row again overwrites it.
     */
    @Update("UPDATE src_template SET status = #{status}, published_at = CASE WHEN #{status} = 'ACTIVE' THEN UTC_TIMESTAMP(3) ELSE published_at END, version = version + 1, updated_by = #{actorId} WHERE id = #{id} AND version = #{version}")
    int setTemplateStatus(@Param("id") long id, @Param("version") long version, @Param("status") String status,
            @Param("actorId") long actorId);

    /**
     * Retires every other ACTIVE template of the form type without a version check, bumping each
     * one's version. Together with setting one row ACTIVE, this leaves that row as the form type's
     * only active template.
     */
    @Update("UPDATE src_template SET status = 'RETIRED', updated_by = #{actorId}, version = version + 1 WHERE form_type = #{formType} AND status = 'ACTIVE' AND id <> #{id}")
    int retireOtherTemplates(@Param("formType") String formType, @Param("id") long id,
            @Param("actorId") long actorId);

    /**
     * Same pattern for parameter groups: every other ACTIVE version in the group becomes RETIRED
     * and is stamped with the actor and time.
     */
    @Update("UPDATE sys_parameter_version SET status = 'RETIRED', version = version + 1, updated_by = #{actorPublicId}, updated_at = UTC_TIMESTAMP(3) WHERE parameter_group = #{parameterGroup} AND status = 'ACTIVE' AND id <> #{id}")
    int retireOtherParameters(@Param("parameterGroup") String parameterGroup, @Param("id") long id,
            @Param("actorPublicId") String actorPublicId);

    /**
     * Locks every version row of the group in id order until the transaction ends, so concurrent
     * activations of the same group queue behind each other.
     */
    @Select("SELECT id FROM sys_parameter_version WHERE parameter_group = #{parameterGroup} ORDER BY id FOR UPDATE")
    List<Long> lockParameterVersions(String parameterGroup);

    /**
     * effective_at is stamped only when the status becomes ACTIVE; other status changes keep the
     * earlier value.
     */
    @Update("""
            UPDATE sys_parameter_version SET status = #{status},
                effective_at = CASE WHEN #{status} = 'ACTIVE' THEN UTC_TIMESTAMP(3) ELSE effective_at END,
                updated_by = #{actorPublicId}, version = version + 1, updated_at = UTC_TIMESTAMP(3)
            WHERE id = #{id} AND version = #{version}
            """)
    int setParameterStatus(@Param("id") long id, @Param("version") long version,
            @Param("status") String status, @Param("actorPublicId") String actorPublicId);

    /**
     * Removes the Spring Session JDBC rows whose principal is this username, ending that user's
     * stored sessions; it is keyed by username, not public id.
     */
    @Update("DELETE FROM SPRING_SESSION WHERE PRINCIPAL_NAME = #{username}")
    int invalidateSessions(String username);

    /**
     * version is the value the update statements expect back in their version argument.
     */
    record UserRow(long id, String publicId, String username, String displayName, String departmentName,
                   boolean enabled, long version) {}

    record RoleRow(long id, String code, String name, String description, long version, boolean enabled) {}

    /**
     * Carries the user, role and permission as public id and codes from the joins, not as internal
     * ids.
     */
    record ScopeRow(long id, String userPublicId, String username, String roleCode, String permissionCode,
                    String scopeType, String companyPublicId, String projectPublicId, BigDecimal amountLimit,
                    String status, long version) {}

    record TemplateRow(long id, String publicId, String formType, int templateVersion, String name,
                       int schemaVersion, String status, LocalDateTime publishedAt, long version) {}

    /**
     * valueJson holds the JSON as text because of the CAST in findParameter.
     */
    record ParameterRow(long id, String publicId, String parameterGroup, int versionNo, String valueJson,
                        String status, LocalDateTime effectiveAt, long version) {}
}
