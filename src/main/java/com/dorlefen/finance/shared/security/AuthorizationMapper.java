/*
 * MyBatis queries that read a user's permission scopes for one role. Each query joins the role,
 * permission and user-role tables, so it returns only scopes of a role the user still holds, whose
 * role is enabled and whose status is ACTIVE. findMatchingScopes answers a single access check,
 * findActiveScopes feeds a fingerprint taken at a caller-chosen instant, and findProfileScopes
 * summarises scopes per role and binding for display. The first and last compare validity against
 * the database's UTC clock, the second against the passed time; each treats valid_to as inclusive
 * and a null valid_to as open-ended.
 */
package com.dorlefen.finance.shared.security;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface AuthorizationMapper {

    /**
     * A GLOBAL scope matches any target. A COMPANY scope needs a non-null company id equal to its
     * own. A PROJECT scope needs an equal project id and either no company binding or one equal to
     * the passed company. Example: with both ids null only GLOBAL rows can match, which is how a
     * global-only check is made. Rows come back most specific first: PROJECT, then COMPANY, then
     * GLOBAL.
     */
    @Select("""
            SELECT scope.scope_type, scope.company_public_id, scope.project_public_id, scope.amount_limit
            FROM iam_scope scope
            JOIN iam_role role ON role.id = scope.role_id
            JOIN iam_permission permission ON permission.id = scope.permission_id
            JOIN iam_user_role user_role ON user_role.user_id = scope.user_id AND user_role.role_id = scope.role_id
            WHERE scope.user_id = #{userId}
              AND role.code = #{roleCode}
              AND role.enabled = TRUE
              AND permission.code = #{permissionCode}
              AND scope.status = 'ACTIVE'
              AND scope.valid_from <= UTC_TIMESTAMP(3)
              AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
              AND (
                  scope.scope_type = 'GLOBAL'
                  OR (scope.scope_type = 'COMPANY'
                      AND #{companyPublicId} IS NOT NULL
                      AND scope.company_public_id = #{companyPublicId})
                  OR (scope.scope_type = 'PROJECT'
                      AND #{projectPublicId} IS NOT NULL
                      AND scope.project_public_id = #{projectPublicId}
                      AND (scope.company_public_id IS NULL OR scope.company_public_id = #{companyPublicId}))
              )
            ORDER BY CASE scope.scope_type WHEN 'PROJECT' THEN 1 WHEN 'COMPANY' THEN 2 ELSE 3 END
            """)
    List<ScopeGrant> findMatchingScopes(@Param("userId") long userId,
                                        @Param("roleCode") String roleCode,
                                        @Param("permissionCode") String permissionCode,
                                        @Param("companyPublicId") String companyPublicId,
                                        @Param("projectPublicId") String projectPublicId);

    /**
     * Every selected column appears in the ORDER BY, so the same set of scopes always comes back
     * in the same sequence, which keeps a hash over the rows stable between calls.
     */
    @Select("""
            SELECT permission.code AS permission_code, scope.scope_type,
                   scope.company_public_id, scope.project_public_id, scope.amount_limit,
                   scope.valid_from, scope.valid_to
            FROM iam_scope scope
            JOIN iam_role role ON role.id = scope.role_id
            JOIN iam_permission permission ON permission.id = scope.permission_id
            JOIN iam_user_role user_role ON user_role.user_id = scope.user_id
                                        AND user_role.role_id = scope.role_id
            WHERE scope.user_id = #{userId}
              AND role.code = #{roleCode}
              AND role.enabled = TRUE
              AND scope.status = 'ACTIVE'
              AND scope.valid_from <= #{scopeAsOf}
              AND (scope.valid_to IS NULL OR scope.valid_to >= #{scopeAsOf})
            ORDER BY permission.code, scope.scope_type, scope.company_public_id,
                     scope.project_public_id, scope.amount_limit, scope.valid_from, scope.valid_to
            """)
    List<ScopeFingerprintRow> findActiveScopes(@Param("userId") long userId,
                                               @Param("roleCode") String roleCode,
                                               @Param("scopeAsOf") LocalDateTime scopeAsOf);

    /**
     * A null roleCode lists scopes of all enabled roles. Rows are grouped per role and binding,
     * counting distinct permissions and taking the highest amount limit. MAX skips nulls, so a
     * group reports a null limit only when all its rows have none. The left joins leave names and
     * codes null where no company or project row matches, as for GLOBAL scopes.
     */
    @Select("""
            SELECT role.code AS role_code, role.name AS role_name, scope.scope_type,
                   scope.company_public_id, company.business_no AS company_code, company.name AS company_name,
                   scope.project_public_id, project.business_no AS project_code, project.name AS project_name,
                   COUNT(DISTINCT permission.code) AS permission_count,
                   MAX(scope.amount_limit) AS amount_limit
            FROM iam_scope scope
            JOIN iam_role role ON role.id = scope.role_id
            JOIN iam_permission permission ON permission.id = scope.permission_id
            JOIN iam_user_role user_role ON user_role.user_id = scope.user_id
                                        AND user_role.role_id = scope.role_id
            LEFT JOIN md_company company ON company.public_id = scope.company_public_id
            LEFT JOIN md_project project ON project.public_id = scope.project_public_id
            WHERE scope.user_id = #{userId}
              AND (#{roleCode} IS NULL OR role.code = #{roleCode})
              AND role.enabled = TRUE
              AND scope.status = 'ACTIVE'
              AND scope.valid_from <= UTC_TIMESTAMP(3)
              AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
            GROUP BY role.code, role.name, role.sort_order, scope.scope_type,
                     scope.company_public_id, company.business_no, company.name,
                     scope.project_public_id, project.business_no, project.name
            ORDER BY role.sort_order, role.code, scope.scope_type,
                     company.business_no, project.business_no
            """)
    List<ProfileScopeRow> findProfileScopes(@Param("userId") long userId,
                                            @Param("roleCode") String roleCode);

    /**
     * One line of the profile summary, carrying business numbers and display names beside the
     * public ids.
     */
    record ProfileScopeRow(String roleCode, String roleName, String scopeType,
                           String companyPublicId, String companyCode, String companyName,
                           String projectPublicId, String projectCode, String projectName,
                           long permissionCount, BigDecimal amountLimit) {
    }

    /**
     * One scope row together with its permission code and validity window, as used for
     * fingerprinting.
     */
    record ScopeFingerprintRow(String permissionCode, String scopeType,
                               String companyPublicId, String projectPublicId,
                               BigDecimal amountLimit, LocalDateTime validFrom,
                               LocalDateTime validTo) {
    }
}
