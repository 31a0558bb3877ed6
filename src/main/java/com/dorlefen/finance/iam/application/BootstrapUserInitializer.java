/*
 * Seeds identity data with plain SQL when the application starts. On every start it first repairs
 * the system-administrator grants. Only when bootstrap is enabled does it create any missing seed
 * users, link them to their roles and give them each role's permissions as global scopes. With
 * demo data on, it adds four more users and a fixed set of accounts and tax rates. Each step
 * inserts only what is missing or updates only rows that differ, so repeated starts converge on
 * the same data.
 */
package com.dorlefen.finance.iam.application;

import com.dorlefen.finance.shared.id.UlidGenerator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class BootstrapUserInitializer implements ApplicationRunner {

    private final BootstrapProperties properties;
    private final JdbcTemplate jdbcTemplate;
    private final PasswordEncoder passwordEncoder;
    private final UlidGenerator ulidGenerator;

    public BootstrapUserInitializer(BootstrapProperties properties, JdbcTemplate jdbcTemplate,
                                    PasswordEncoder passwordEncoder, UlidGenerator ulidGenerator) {
        this.properties = properties;
        this.jdbcTemplate = jdbcTemplate;
        this.passwordEncoder = passwordEncoder;
        this.ulidGenerator = ulidGenerator;
    }

    @Override
    @Transactional
    public void run(ApplicationArguments args) {
        ensureSystemAdministratorGrants();
        if (!properties.enabled()) {
            return;
        }
        // A null or short password, for example one of 11 characters, throws and stops seeding.
        // The 12-character minimum matches the login and password-change requests.
        if (properties.password() == null || properties.password().length() < 12) {
            throw new IllegalStateException("Bootstrap password must contain at least 12 characters");
        }
        // LinkedHashMap keeps insertion order, so admin is created first and the demo users follow
        // in the order listed.
        Map<String, SeedUser> users = new LinkedHashMap<>();
        users.put("admin", new SeedUser("系统管理员", "信息中心", List.of("SYSTEM_ADMIN")));
        if (properties.demoData()) {
            users.put("project", new SeedUser("项目经办员", "项目管理部", List.of("PROJECT_MANAGER")));
            users.put("finance", new SeedUser("财务审核员", "财务部", List.of("FINANCE_MANAGER")));
            users.put("archive", new SeedUser("资料管理员", "资料管理部", List.of("ARCHIVE_MANAGER")));
            users.put("demo", new SeedUser("多岗位演示用户", "项目财务中心",
                    List.of("PROJECT_MANAGER", "FINANCE_MANAGER", "ARCHIVE_MANAGER")));
        }
        // The password is encoded once and reused, so every user inserted in this run gets the
        // same password and the same hash.
        String encodedPassword = passwordEncoder.encode(properties.password());
        // Newly inserted users must change their password only when demo data is off; with demo
        // data on, the flag is false, and users that already exist keep their flag.
        users.forEach((username, seed) -> ensureUser(username, seed, encodedPassword, !properties.demoData()));
        if (properties.demoData()) {
            // Runs after the user loop because it needs the finance user's id to record as
            // creator.
            ensureFinanceReferenceData();
        }
    }

    /**
     * The three statements must run in this order: grant every permission to the role, repair its
     * holders' existing GLOBAL scopes, then insert any missing ones. The grant must come first so
     * that permissions added since the last start also get scope rows. If the role is missing or
     * disabled, none of the statements matches any rows.
     */
    @Transactional
    public void ensureSystemAdministratorGrants() {
        // Grants every permission to SYSTEM_ADMIN and resets its holders' global
        // scopes to active and unrestricted. Safe to run repeatedly.
        jdbcTemplate.update("""
                INSERT IGNORE INTO iam_role_permission (role_id, permission_id)
                SELECT role.id, permission.id
                FROM iam_role role
                CROSS JOIN iam_permission permission
                WHERE role.code = 'SYSTEM_ADMIN' AND role.enabled = TRUE
                """);
        // Touches only GLOBAL scopes that deviate, so unchanged rows keep their version. LEAST
        // keeps an earlier valid_from but pulls a future one back to now: a grant starting
        // tomorrow takes effect at once, while one from last year keeps its date. The version
        // increment marks each repaired row.
        jdbcTemplate.update("""
                UPDATE iam_scope scope_grant
                JOIN iam_user_role user_role
                  ON user_role.user_id = scope_grant.user_id
                 AND user_role.role_id = scope_grant.role_id
                JOIN iam_role role ON role.id = user_role.role_id
                SET scope_grant.status = 'ACTIVE',
                    scope_grant.amount_limit = NULL,
                    scope_grant.valid_from = LEAST(scope_grant.valid_from, UTC_TIMESTAMP(3)),
                    scope_grant.valid_to = NULL,
                    scope_grant.version = scope_grant.version + 1
                WHERE role.code = 'SYSTEM_ADMIN' AND role.enabled = TRUE
                  AND scope_grant.scope_type = 'GLOBAL'
                  AND (
                    scope_grant.status <> 'ACTIVE'
                    OR scope_grant.amount_limit IS NOT NULL
                    OR scope_grant.valid_from > UTC_TIMESTAMP(3)
                    OR scope_grant.valid_to IS NOT NULL
                  )
                """);
        // Inserts one scope row per holder per permission. With two administrators and 40
        // permissions that is 80 rows, and INSERT IGNORE skips rows that collide with a unique
        // key.
        jdbcTemplate.update("""
                INSERT IGNORE INTO iam_scope (
                    user_id, role_id, permission_id, scope_type, company_public_id, project_public_id,
                    amount_limit, status
                )
                SELECT user_role.user_id, user_role.role_id, role_permission.permission_id,
                       'GLOBAL', NULL, NULL, NULL, 'ACTIVE'
                FROM iam_user_role user_role
                JOIN iam_role role ON role.id = user_role.role_id
                JOIN iam_role_permission role_permission ON role_permission.role_id = role.id
                WHERE role.code = 'SYSTEM_ADMIN' AND role.enabled = TRUE
                """);
    }

    /**
     * Creates the user only when the username is absent; an existing user keeps its password,
     * names and flag. Roles and scopes are applied on every call, so a role added to a seed
     * reaches existing users on the next start.
     */
    private void ensureUser(String username, SeedUser seed, String encodedPassword, boolean mustChangePassword) {
        Integer count = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM iam_user WHERE username = ?", Integer.class, username);
        if (count == null || count == 0) {
            jdbcTemplate.update("""
                    INSERT INTO iam_user (public_id, username, display_name, department_name, password_hash,
                                          enabled, must_change_password)
                    VALUES (?, ?, ?, ?, ?, TRUE, ?)
                    """, ulidGenerator.next(), username, seed.displayName(), seed.departmentName(),
                    encodedPassword, mustChangePassword);
        }
        // Read back by username so the id is known whether the row was just inserted or already
        // existed.
        Long userId = jdbcTemplate.queryForObject("SELECT id FROM iam_user WHERE username = ?", Long.class, username);
        for (String roleCode : seed.roles()) {
            // A role code that is unknown or disabled selects no row, so nothing is linked and the
            // scope call below inserts nothing either.
            jdbcTemplate.update("""
                    INSERT IGNORE INTO iam_user_role (user_id, role_id)
                    SELECT ?, id FROM iam_role WHERE code = ? AND enabled = TRUE
                    """, userId, roleCode);
            ensureGlobalScopes(userId, roleCode);
        }
    }

    /**
     * Gives the user one ACTIVE, unlimited GLOBAL scope per permission of the enabled role; a role
     * with 5 permissions yields 5 rows. It does not check that the user holds the role, and INSERT
     * IGNORE skips duplicate-key rows.
     */
    public void ensureGlobalScopes(long userId, String roleCode) {
        jdbcTemplate.update("""
                INSERT IGNORE INTO iam_scope (
                    user_id, role_id, permission_id, scope_type, company_public_id, project_public_id,
                    amount_limit, status
                )
                SELECT ?, role.id, role_permission.permission_id, 'GLOBAL', NULL, NULL, NULL, 'ACTIVE'
                FROM iam_role role
                JOIN iam_role_permission role_permission ON role_permission.role_id = role.id
                WHERE role.code = ? AND role.enabled = TRUE
                """, userId, roleCode);
    }

    private void ensureFinanceReferenceData() {
        // The finance demo user is recorded as creator and updater of every row below. It exists
        // here because run seeds it before calling this method.
        Long ownerId = jdbcTemplate.queryForObject("SELECT id FROM iam_user WHERE username = 'finance' LIMIT 1", Long.class);
        if (ownerId == null) {
            return;
        }
        // Each insert is guarded by NOT EXISTS on the code, so a row with that code is left as it
        // is even if its name or type differs. Of the five accounts, only 1002 has
        // auxiliary_required set to false.
        jdbcTemplate.update("""
                INSERT INTO md_account (public_id, code, name, account_type, auxiliary_required, status, created_by, updated_by)
                SELECT ?, ?, ?, ?, ?, 'ACTIVE', ?, ?
                WHERE NOT EXISTS (SELECT 1 FROM md_account WHERE code = ?)
                """, "00000000000000000000000311", "1002", "银行存款", "ASSET", false, ownerId, ownerId, "1002");
        jdbcTemplate.update("""
                INSERT INTO md_account (public_id, code, name, account_type, auxiliary_required, status, created_by, updated_by)
                SELECT ?, ?, ?, ?, ?, 'ACTIVE', ?, ?
                WHERE NOT EXISTS (SELECT 1 FROM md_account WHERE code = ?)
                """, "00000000000000000000000312", "1122", "应收账款", "ASSET", true, ownerId, ownerId, "1122");
        jdbcTemplate.update("""
                INSERT INTO md_account (public_id, code, name, account_type, auxiliary_required, status, created_by, updated_by)
                SELECT ?, ?, ?, ?, ?, 'ACTIVE', ?, ?
                WHERE NOT EXISTS (SELECT 1 FROM md_account WHERE code = ?)
                """, "00000000000000000000000313", "2202", "应付账款", "LIABILITY", true, ownerId, ownerId, "2202");
        jdbcTemplate.update("""
                INSERT INTO md_account (public_id, code, name, account_type, auxiliary_required, status, created_by, updated_by)
                SELECT ?, ?, ?, ?, ?, 'ACTIVE', ?, ?
                WHERE NOT EXISTS (SELECT 1 FROM md_account WHERE code = ?)
                """, "00000000000000000000000314", "5401", "工程施工成本", "COST", true, ownerId, ownerId, "5401");
        jdbcTemplate.update("""
                INSERT INTO md_account (public_id, code, name, account_type, auxiliary_required, status, created_by, updated_by)
                SELECT ?, ?, ?, ?, ?, 'ACTIVE', ?, ?
                WHERE NOT EXISTS (SELECT 1 FROM md_account WHERE code = ?)
                """, "00000000000000000000000315", "6001", "主营业务收入", "INCOME", true, ownerId, ownerId, "6001");
        // Rates are stored as fractions: 0.03 means 3% and 0.13 means 13%, and VAT-0 carries a
        // zero rate.
        jdbcTemplate.update("""
                INSERT INTO md_tax_rate (public_id, code, name, rate, status, created_by, updated_by)
                SELECT ?, ?, ?, ?, 'ACTIVE', ?, ?
                WHERE NOT EXISTS (SELECT 1 FROM md_tax_rate WHERE code = ?)
                """, "00000000000000000000000321", "VAT-0", "免税/零税率", 0.0, ownerId, ownerId, "VAT-0");
        jdbcTemplate.update("""
                INSERT INTO md_tax_rate (public_id, code, name, rate, status, created_by, updated_by)
                SELECT ?, ?, ?, ?, 'ACTIVE', ?, ?
                WHERE NOT EXISTS (SELECT 1 FROM md_tax_rate WHERE code = ?)
                """, "00000000000000000000000322", "VAT-3", "增值税 3%", 0.03, ownerId, ownerId, "VAT-3");
        jdbcTemplate.update("""
                INSERT INTO md_tax_rate (public_id, code, name, rate, status, created_by, updated_by)
                SELECT ?, ?, ?, ?, 'ACTIVE', ?, ?
                WHERE NOT EXISTS (SELECT 1 FROM md_tax_rate WHERE code = ?)
                """, "00000000000000000000000323", "VAT-6", "增值税 6%", 0.06, ownerId, ownerId, "VAT-6");
        jdbcTemplate.update("""
                INSERT INTO md_tax_rate (public_id, code, name, rate, status, created_by, updated_by)
                SELECT ?, ?, ?, ?, 'ACTIVE', ?, ?
                WHERE NOT EXISTS (SELECT 1 FROM md_tax_rate WHERE code = ?)
                """, "00000000000000000000000324", "VAT-9", "增值税 9%", 0.09, ownerId, ownerId, "VAT-9");
        jdbcTemplate.update("""
                INSERT INTO md_tax_rate (public_id, code, name, rate, status, created_by, updated_by)
                SELECT ?, ?, ?, ?, 'ACTIVE', ?, ?
                WHERE NOT EXISTS (SELECT 1 FROM md_tax_rate WHERE code = ?)
                """, "00000000000000000000000325", "VAT-13", "增值税 13%", 0.13, ownerId, ownerId, "VAT-13");
    }

    /**
     * Seed data for one user: display name, department, and the role codes to link, each of which
     * also gets its global scopes.
     */
    private record SeedUser(String displayName, String departmentName, List<String> roles) {
    }
}
