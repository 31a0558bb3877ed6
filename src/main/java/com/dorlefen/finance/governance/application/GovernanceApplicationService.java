/*
 * Validates and applies system-administrator changes to five kinds of configuration: users, roles,
 * data scopes, form templates and parameter versions. Each result is returned as a generic
 * resource view. Every public entry point first requires an isolated SYSTEM_ADMIN principal and
 * normalizes the resource name. Create, detail, update and command also check an
 * "admin:<group>:<action>" permission, dispatch to a per-resource helper that writes through the
 * mapper, then reread the row and, for writes, record an audit entry with before and after
 * snapshots. Updates and commands compare the caller's version with the stored one and require
 * each mapper update to touch exactly one row. Templates and parameters are versioned: only drafts
 * are edited, and publishing or restoring one first retires the others of its form type or group.
 */
package com.dorlefen.finance.governance.application;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorlefen.finance.governance.api.GovernanceContracts;
import com.dorlefen.finance.governance.api.GovernanceViews;
import com.dorlefen.finance.governance.infrastructure.GovernanceMapper;
import com.dorlefen.finance.iam.domain.FinancePrincipal;
import com.dorlefen.finance.operations.application.FinanceOperationsApplicationService;
import com.dorlefen.finance.payment.domain.PaymentAttachmentMatrix;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.api.PageResult;
import com.dorlefen.finance.shared.audit.AuditService;
import com.dorlefen.finance.shared.id.UlidGenerator;
import com.dorlefen.finance.shared.security.AuthorizationService;
import com.dorlefen.finance.shared.security.IdentityContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Privileged configuration commands for the system-administrator role. */
@Service
public class GovernanceApplicationService {

  /**
   * Lower-case resource names accepted by resource(); any other name is rejected before a helper
   * runs.
   */
  private static final Set<String> RESOURCES =
      Set.of("users", "roles", "scopes", "templates", "parameters");
  /**
   * Built-in identity role codes that validateRoleCode refuses, so createRole cannot recreate
   * them.
   */
  private static final Set<String> IDENTITY_ROLES =
      Set.of("PROJECT_MANAGER", "FINANCE_MANAGER", "ARCHIVE_MANAGER", "SYSTEM_ADMIN");
  /**
   * A lower-case letter followed by 2 to 63 lower-case letters, digits, dots, underscores or
   * hyphens, giving 3 to 64 characters in all. This matches the 64-character cap that createUser
   * passes to required().
   */
  private static final Pattern USERNAME = Pattern.compile("[a-z][a-z0-9._-]{2,63}");
  /**
   * An upper-case letter followed by 2 to 39 upper-case letters, digits, underscores or hyphens,
   * giving 3 to 40 characters, in line with the 40-character role-code cap.
   */
  private static final Pattern CODE = Pattern.compile("[A-Z][A-Z0-9_-]{2,39}");
  /**
   * Exactly 26 characters from the Crockford Base32 alphabet used by ULIDs: digits and upper-case
   * letters without I, L, O and U. publicId() upper-cases its input before matching.
   */
  private static final Pattern PUBLIC_ID = Pattern.compile("[0-9A-HJKMNP-TV-Z]{26}");
  /**
   * Parameter group whose JSON value must pass validateAccountingRuleTemplate on create, edit,
   * publish and restore.
   */
  private static final String ACCOUNTING_RULE_TEMPLATE_GROUP = "ACCOUNTING_RULE_TEMPLATE";
  /**
   * An accounting rule template must give a non-blank debitAccount and creditAccount for each of
   * these event types.
   */
  private static final Set<String> ACCOUNTING_EVENT_TYPES =
      Set.of("RECEIPT", "INVOICE", "PAYABLE", "PAYMENT", "PAYMENT_REFUND");

  private final GovernanceMapper mapper;
  /**
   * Used here only by list(), which takes its paged rows from listAdmin as plain maps.
   */
  private final FinanceOperationsApplicationService operationsService;
  private final AuthorizationService authorizationService;
  /**
   * Supplies the current principal and its active role to requireSystemAdministrator.
   */
  private final IdentityContext identityContext;
  private final AuditService auditService;
  private final UlidGenerator ulidGenerator;
  /**
   * createUser passes only the encoded form of the initial password to the mapper.
   */
  private final PasswordEncoder passwordEncoder;
  private final ObjectMapper objectMapper;

  public GovernanceApplicationService(
      GovernanceMapper mapper,
      FinanceOperationsApplicationService operationsService,
      AuthorizationService authorizationService,
      IdentityContext identityContext,
      AuditService auditService,
      UlidGenerator ulidGenerator,
      PasswordEncoder passwordEncoder,
      ObjectMapper objectMapper) {
    this.mapper = mapper;
    this.operationsService = operationsService;
    this.authorizationService = authorizationService;
    this.identityContext = identityContext;
    this.auditService = auditService;
    this.ulidGenerator = ulidGenerator;
    this.passwordEncoder = passwordEncoder;
    this.objectMapper = objectMapper;
  }

  /**
   * Requires the isolated administrator, then asks listAdmin for the normalized resource and
   * projects each map row through listView. The total, page and size of the source page are copied
   * unchanged, so only the item type differs.
   */
  @Transactional(readOnly = true)
  public PageResult<GovernanceViews.ResourceListView> list(
      String rawResource, String keyword, int page, int size) {
    requireSystemAdministrator();
    String resource = resource(rawResource);
    PageResult<Map<String, Object>> rows =
        operationsService.listAdmin(resource, keyword, page, size);
    List<GovernanceViews.ResourceListView> items =
        rows.items().stream().map(row -> listView(resource, row)).toList();
    return new PageResult<>(items, rows.totalElements(), rows.page(), rows.size());
  }

  /**
   * After the administrator check, requires admin:<group>:view for the resource. read() then
   * returns 404 if the id does not resolve.
   */
  @Transactional(readOnly = true)
  public GovernanceViews.ResourceView detail(String rawResource, String id) {
    requireSystemAdministrator();
    String resource = resource(rawResource);
    authorizationService.requirePermission(permission(resource, "view"));
    return read(resource, id);
  }

  /**
   * Dispatches to the per-resource creator, which returns the key read() expects. For users,
   * templates and parameters that key is the new public id; for roles it is the upper-cased code;
   * for scopes it is the numeric scope id as text.
   */
  @Transactional
  public GovernanceViews.ResourceView create(
      String rawResource, GovernanceContracts.ResourceCreateRequest r) {
    FinancePrincipal actor = requireSystemAdministrator();
    String resource = resource(rawResource);
    authorizationService.requirePermission(permission(resource, "create"));

    String businessCode;
    try {
      businessCode =
          switch (resource) {
            case "users" -> createUser(r);
            case "roles" -> createRole(r);
            case "scopes" -> createScope(r);
            case "templates" -> createTemplate(r, actor);
            case "parameters" -> createParameter(r, actor);
            default -> throw invalidResource();
          };
    } catch (DuplicateKeyException ex) {
      throw duplicate(resource);
    }

    // The view is reread from storage, so both the response and the audit snapshot show what was
    // stored rather than what was requested. The audit record has no before value because nothing
    // existed.
    GovernanceViews.ResourceView result = read(resource, businessCode);
    auditService.record(
        action(resource, "CREATE"),
        objectType(resource),
        businessCode,
        "SUCCESS",
        null,
        null,
        auditValue(result));
    return result;
  }

  /**
   * The before view is read first, so a missing resource fails with 404 before any write. The
   * helper checks the caller's version and performs the write. Afterwards the row is reread for
   * the response and the after snapshot.
   */
  @Transactional
  public GovernanceViews.ResourceView update(
      String rawResource, String businessCode, GovernanceContracts.ResourceUpdateRequest r) {
    FinancePrincipal actor = requireSystemAdministrator();
    String resource = resource(rawResource);
    authorizationService.requirePermission(permission(resource, "edit"));
    GovernanceViews.ResourceView before = read(resource, businessCode);

    try {
      switch (resource) {
        case "users" -> updateUser(businessCode, r);
        case "roles" -> updateRole(businessCode, r, actor);
        case "scopes" -> updateScope(businessCode, r);
        case "templates" -> updateTemplate(businessCode, r, actor);
        case "parameters" -> updateParameter(businessCode, r, actor);
        default -> throw invalidResource();
      }
    } catch (DuplicateKeyException ex) {
      throw duplicate(resource);
    }

    GovernanceViews.ResourceView result = read(resource, businessCode);
    auditService.record(
        action(resource, "UPDATE"),
        objectType(resource),
        businessCode,
        "SUCCESS",
        null,
        auditValue(before),
        auditValue(result));
    return result;
  }

  /**
   * Normalizes the action and checks which actions fit which resources before any permission check
   * or read. Example: ("roles", "publish") is rejected as a version operation, ("templates",
   * "enable") must go through publish or restore, and ("users", "disable") passes on to
   * commandUser. Because of these checks, users, roles and scopes reach their helpers only with
   * enable or disable.
   */
  @Transactional
  public GovernanceViews.ResourceView command(
      String rawResource,
      String businessCode,
      String rawAction,
      GovernanceContracts.ResourceCommandRequest r) {
    FinancePrincipal actor = requireSystemAdministrator();
    String resource = resource(rawResource);
    // A null action becomes "", which fails the supported-action check below.
    String action = rawAction == null ? "" : rawAction.trim().toLowerCase(Locale.ROOT);
    if (!Set.of("enable", "disable", "publish", "restore").contains(action)) {
      throw validation("不支持的配置操作");
    }
    if (Set.of("publish", "restore").contains(action)
        && !Set.of("templates", "parameters").contains(resource)) {
      throw validation("当前配置不支持该版本操作");
    }
    if (Set.of("templates", "parameters").contains(resource) && "enable".equals(action)) {
      throw validation("版本配置必须通过发布或恢复命令生效");
    }
    // The required permission is built from resource and action, for example templates + publish
    // becomes admin:template:publish.
    authorizationService.requirePermission(permission(resource, action));
    GovernanceViews.ResourceView before = read(resource, businessCode);
    long version = r.version();

    switch (resource) {
      case "users" -> commandUser(businessCode, version, action);
      case "roles" -> commandRole(businessCode, version, action, actor);
      case "scopes" -> commandScope(businessCode, version, action);
      case "templates" -> commandTemplate(businessCode, version, action, actor);
      case "parameters" -> commandParameter(businessCode, version, action, actor);
      default -> throw invalidResource();
    }

    GovernanceViews.ResourceView result = read(resource, businessCode);
    // The audit action becomes, for example, ADMIN_TEMPLATE_PUBLISH. The reason is trimmed and
    // capped at 1000 characters, and a blank reason is stored as null.
    auditService.record(
        action(resource, action.toUpperCase(Locale.ROOT)),
        objectType(resource),
        businessCode,
        "SUCCESS",
        clean(r.reason(), 1000),
        auditValue(before),
        auditValue(result));
    return result;
  }

  /**
   * Validates username, name and password, and resolves the requested business roles. All of this
   * happens before the insert, so a bad role code fails before any row is written. The user row is
   * then reloaded by its new public id to get the internal id that the role links need.
   */
  private String createUser(GovernanceContracts.ResourceCreateRequest r) {
    // The 64-character cap and lower-casing happen before the pattern check, so "John.Doe" is
    // stored as "john.doe".
    String username = required(r.username(), "username", 64).toLowerCase(Locale.ROOT);
    if (!USERNAME.matcher(username).matches()) {
      throw validation("账号只能使用小写字母、数字、点、下划线和连字符，且至少 3 位");
    }
    // "admin" matches the username pattern, so it is refused separately here.
    if ("admin".equals(username)) {
      throw validation("系统内置管理员账号不可重复创建");
    }
    String name = required(r.displayName(), "displayName", 128);
    String password = required(r.password(), "password", 64);
    validatePassword(password);
    List<GovernanceMapper.RoleRow> roles = businessRoles(r.roleCode(), r.roleCodes());
    String publicId = ulidGenerator.next();
    mapper.insertUser(
        publicId, username, name, clean(r.departmentName(), 128), passwordEncoder.encode(password));
    GovernanceMapper.UserRow user = requireUser(publicId);
    roles.forEach(role -> mapper.insertUserRole(user.id(), role.id()));
    return publicId;
  }

  /**
   * Upper-cases and validates the code, inserts the role, reloads it for its internal id, then
   * attaches the requested permissions. A null permission list leaves the new role with none.
   */
  private String createRole(GovernanceContracts.ResourceCreateRequest r) {
    String code = required(r.code(), "code", 40).toUpperCase(Locale.ROOT);
    validateRoleCode(code);
    mapper.insertRole(code, required(r.name(), "name", 128), clean(r.description(), 255));
    GovernanceMapper.RoleRow role = requireRole(code);
    replaceRolePermissions(role, r.permissionCodes());
    return code;
  }

  /**
   * Builds one grant tying a user, a business role and one permission of that role to a data
   * scope. The user must already hold the role, and the role must already include the permission.
   */
  private String createScope(GovernanceContracts.ResourceCreateRequest r) {
    String userId = publicId(required(r.userId(), "userId", 26));
    GovernanceMapper.UserRow user = requireUser(userId);
    GovernanceMapper.RoleRow role =
        requireBusinessRole(required(r.roleCode(), "roleCode", 40));
    if (mapper.userHasRole(user.id(), role.id()) == 0) {
      throw validation("该用户尚未被授予所选业务身份");
    }
    String permissionCode = required(r.permissionCode(), "permissionCode", 100);
    Long permissionId = mapper.permissionId(permissionCode);
    // An unknown permission code yields a null id and is rejected with the same message as a
    // permission the role lacks.
    if (permissionId == null || mapper.roleHasPermission(role.id(), permissionId) == 0) {
      throw validation("所选权限不属于该业务身份");
    }
    ScopeValues values =
        scopeValues(r.scopeType(), r.companyId(), r.projectId(), r.amountLimit());
    mapper.insertScope(
        user.id(),
        role.id(),
        permissionId,
        values.type(),
        values.companyId(),
        values.projectId(),
        values.amountLimit());
    // The new scope id is looked up by the grant's user, role, permission, type, company and
    // project; the amount limit is not part of the lookup.
    Long scopeId =
        mapper.scopeIdForGrant(
            user.id(),
            role.id(),
            permissionId,
            values.type(),
            values.companyId(),
            values.projectId());
    if (scopeId == null) {
      throw new IllegalStateException("Created governance scope cannot be reloaded");
    }
    // Sessions of the granted user are invalidated once the scope exists.
    mapper.invalidateSessions(user.username());
    return Long.toString(scopeId);
  }

  /**
   * Creates a new template version for a form type by copying the fields of that form type's
   * current active template into a new row. A form type with no active template cannot get a new
   * version this way.
   */
  private String createTemplate(
      GovernanceContracts.ResourceCreateRequest r, FinancePrincipal actor) {
    String formType = required(r.formType(), "formType", 32).toUpperCase(Locale.ROOT);
    int version = positive(r.templateVersion(), "templateVersion");
    int schemaVersion = positive(r.schemaVersion(), "schemaVersion");
    // The version lock is taken before the active template is looked up, the same order
    // commandTemplate uses before it reads status.
    mapper.lockTemplateVersions(formType);
    GovernanceMapper.TemplateRow source = mapper.findActiveTemplateByFormType(formType);
    if (source == null) {
      throw validation("新模板版本必须基于当前生效模板");
    }
    String publicId = ulidGenerator.next();
    ensureCreated(
        mapper.insertTemplate(
            publicId,
            formType,
            version,
            required(r.name(), "name", 128),
            schemaVersion,
            actor.userId()));
    // The new row is reloaded by its public id to get the internal id that copyTemplateFields
    // needs as the target.
    mapper.copyTemplateFields(source.id(), requireTemplate(publicId).id());
    return publicId;
  }

  /**
   * Normalizes and validates the JSON value first. It then takes the group lock, numbers the new
   * version from nextParameterVersion and inserts it. The group lock is released in the finally
   * block on both success and failure.
   */
  private String createParameter(
      GovernanceContracts.ResourceCreateRequest r, FinancePrincipal actor) {
    String group = required(r.parameterGroup(), "parameterGroup", 80).toUpperCase(Locale.ROOT);
    String value = validJson(required(r.valueJson(), "valueJson", 10000));
    validateParameter(group, value);
    Integer lockedVersion = mapper.lockParameterVersionGroup(group);
    // Only a lock result of exactly 1 counts as acquired. Null or any other number ends with a
    // version conflict, and no unlock is attempted because the try block was not entered.
    if (lockedVersion == null || lockedVersion != 1) {
      throw conflict();
    }
    try {
      mapper.lockParameterVersions(group);
      int next = mapper.nextParameterVersion(group);
      // The caller may omit versionNo. If given, it must equal the computed number: for example,
      // if nextParameterVersion returns 4, a request for 5 fails and a request without a number
      // gets 4.
      if (r.versionNo() != null && r.versionNo() != next) {
        throw validation("参数版本号必须连续，下一版本应为 " + next);
      }
      String publicId = ulidGenerator.next();
      mapper.insertParameter(publicId, group, next, value, actor.publicId());
      return publicId;
    } finally {
      mapper.unlockParameterVersionGroup(group);
    }
  }

  /**
   * Updates display and department names under the caller's version. When roleCodes is present, it
   * also replaces the user's role set. Holders of SYSTEM_ADMIN may have their names edited, but
   * not their roles.
   */
  private void updateUser(String id, GovernanceContracts.ResourceUpdateRequest r) {
    GovernanceMapper.UserRow before = requireUser(id);
    checkVersion(before.version(), r.version());
    List<String> currentRoles = mapper.listRoleCodes(before.id());
    boolean systemAdmin = currentRoles.contains("SYSTEM_ADMIN");
    // A null roleCodes means the roles are left alone. Any non-null list, even an empty one,
    // counts as a change request; businessRoles rejects an empty list.
    if (systemAdmin && r.roleCodes() != null) {
      throw validation("内置系统管理员身份不可变更");
    }
    ensureUpdated(
        mapper.updateUser(
            before.id(),
            before.version(),
            clean(r.displayName(), 128),
            clean(r.departmentName(), 128),
            null));
    if (r.roleCodes() != null) {
      // New roles are resolved before anything is deleted, so an invalid code leaves the existing
      // roles and scopes untouched.
      List<GovernanceMapper.RoleRow> roles =
          businessRoles(null, r.roleCodes());
      // All of the user's scopes are deleted together with the roles, because each scope names a
      // role. No grant survives a role change.
      mapper.deleteUserScopes(before.id());
      mapper.deleteUserRoles(before.id());
      roles.forEach(role -> mapper.insertUserRole(before.id(), role.id()));
    }
    // Runs on every successful update, including one that changes only names.
    mapper.invalidateSessions(before.username());
  }

  /**
   * The SYSTEM_ADMIN role is refused before the version check. A null permission list keeps the
   * current permissions, and any list replaces them. Afterwards every user holding the role has
   * their sessions invalidated.
   */
  private void updateRole(
      String code, GovernanceContracts.ResourceUpdateRequest r, FinancePrincipal actor) {
    GovernanceMapper.RoleRow before = requireRole(code);
    protectSystemRole(before);
    checkVersion(before.version(), r.version());
    ensureUpdated(
        mapper.updateRole(
            before.id(),
            before.version(),
            clean(r.name(), 128),
            clean(r.description(), 255),
            null,
            actor.userId()));
    if (r.permissionCodes() != null) {
      replaceRolePermissions(before, r.permissionCodes());
    }
    invalidateRoleSessions(before);
  }

  /**
   * Merges the request with the stored scope and re-runs scopeValues on the result. Setting
   * scopeType switches to the request's own company and project. Example: a COMPANY scope for C1
   * updated with scopeType GLOBAL and no ids becomes GLOBAL with no company. Without scopeType,
   * each id falls back to the stored one.
   */
  private void updateScope(String id, GovernanceContracts.ResourceUpdateRequest r) {
    GovernanceMapper.ScopeRow before = requireScope(id);
    checkVersion(before.version(), r.version());
    String type = r.scopeType() == null ? before.scopeType() : r.scopeType();
    String company = r.scopeType() == null && r.companyId() == null
        ? before.companyPublicId() : r.companyId();
    String project = r.scopeType() == null && r.projectId() == null
        ? before.projectPublicId() : r.projectId();
    // A null amount keeps the stored limit, so this path cannot clear a limit once it is set.
    BigDecimal amount = r.amountLimit() == null ? before.amountLimit() : r.amountLimit();
    ScopeValues values = scopeValues(type, company, project, amount);
    ensureUpdated(
        mapper.updateScope(
            before.id(),
            before.version(),
            values.type(),
            values.companyId(),
            values.projectId(),
            values.amountLimit(),
            null));
    mapper.invalidateSessions(before.username());
  }

  /**
   * Only a DRAFT template can be edited, and only its name goes to the mapper here. The status
   * check follows the version check, so a stale version is reported as a conflict first.
   */
  private void updateTemplate(
      String id, GovernanceContracts.ResourceUpdateRequest r, FinancePrincipal actor) {
    GovernanceMapper.TemplateRow before = requireTemplate(id);
    checkVersion(before.version(), r.version());
    if (!"DRAFT".equals(before.status())) {
      throw invalidState("只有草稿模板可以编辑");
    }
    ensureUpdated(
        mapper.updateTemplate(
            before.id(), before.version(), clean(r.name(), 128), null, actor.userId()));
  }

  /**
   * Only a DRAFT parameter version can be edited. A supplied value is normalized and checked
   * against the group's rules, while a null value is passed to the mapper as null.
   */
  private void updateParameter(
      String id, GovernanceContracts.ResourceUpdateRequest r, FinancePrincipal actor) {
    GovernanceMapper.ParameterRow before = requireParameter(id);
    checkVersion(before.version(), r.version());
    if (!"DRAFT".equals(before.status())) {
      throw invalidState("只有草稿参数版本可以编辑");
    }
    String value = r.valueJson() == null ? null : validJson(r.valueJson());
    if (value != null) {
      validateParameter(before.parameterGroup(), value);
    }
    ensureUpdated(
        mapper.updateParameter(before.id(), before.version(), value, null, actor.publicId()));
  }

  /**
   * Toggles a user's enabled flag and then invalidates that user's sessions. The built-in admin
   * account cannot be disabled, and this check runs before the version check, so a stale version
   * still gets the state error.
   */
  private void commandUser(String id, long version, String action) {
    if ("publish".equals(action)) {
      throw validation("用户配置不支持发布");
    }
    GovernanceMapper.UserRow before = requireUser(id);
    if ("admin".equals(before.username()) && "disable".equals(action)) {
      throw invalidState("内置系统管理员账号不可停用");
    }
    checkVersion(before.version(), version);
    requireToggleTransition(before.enabled(), action, "用户");
    ensureUpdated(mapper.setUserEnabled(before.id(), before.version(), "enable".equals(action)));
    mapper.invalidateSessions(before.username());
  }

  /**
   * Toggles a role after refusing the SYSTEM_ADMIN role. The sessions of every user holding the
   * role are then invalidated.
   */
  private void commandRole(
      String code, long version, String action, FinancePrincipal actor) {
    if ("publish".equals(action)) {
      throw validation("角色配置不支持发布");
    }
    GovernanceMapper.RoleRow before = requireRole(code);
    protectSystemRole(before);
    checkVersion(before.version(), version);
    requireToggleTransition(before.enabled(), action, "角色");
    ensureUpdated(
        mapper.setRoleEnabled(before.id(), before.version(), "enable".equals(action), actor.userId()));
    invalidateRoleSessions(before);
  }

  /**
   * Enabling sets status ACTIVE and disabling sets DISABLED. For the transition check, any status
   * other than ACTIVE counts as disabled.
   */
  private void commandScope(String id, long version, String action) {
    if ("publish".equals(action)) {
      throw validation("数据范围不支持发布");
    }
    GovernanceMapper.ScopeRow before = requireScope(id);
    checkVersion(before.version(), version);
    requireToggleTransition("ACTIVE".equals(before.status()), action, "数据范围");
    ensureUpdated(
        mapper.setScopeStatus(
            before.id(), before.version(), "enable".equals(action) ? "ACTIVE" : "DISABLED"));
    mapper.invalidateSessions(before.username());
  }

  /**
   * The template is read once to learn its form type, then read again after the form type's
   * versions are locked. The version and status checks therefore use the row as read after the
   * lock was taken. disable moves ACTIVE to RETIRED; publish moves DRAFT to ACTIVE; restore moves
   * RETIRED to ACTIVE.
   */
  private void commandTemplate(
      String id, long version, String action, FinancePrincipal actor) {
    GovernanceMapper.TemplateRow before = requireTemplate(id);
    mapper.lockTemplateVersions(before.formType());
    before = requireTemplate(id);
    checkVersion(before.version(), version);
    if ("disable".equals(action)) {
      if (!"ACTIVE".equals(before.status())) {
        throw invalidState("只有生效模板可以停用");
      }
      ensureUpdated(
          mapper.setTemplateStatus(before.id(), before.version(), "RETIRED", actor.userId()));
    } else {
      if ("publish".equals(action) && !"DRAFT".equals(before.status())) {
        throw invalidState("只有草稿模板可以发布");
      }
      if ("restore".equals(action) && !"RETIRED".equals(before.status())) {
        throw invalidState("只有已停用模板可以恢复");
      }
      // A template with no fields cannot be made active by publish or restore.
      if (mapper.countTemplateFields(before.id()) == 0) {
        throw invalidState("模板必须包含至少一个字段才可以生效");
      }
      // Other templates of the same form type are retired before this row is set ACTIVE.
      // createTemplate later copies its fields from the active template of the form type.
      mapper.retireOtherTemplates(before.formType(), before.id(), actor.userId());
      ensureUpdated(
          mapper.setTemplateStatus(before.id(), before.version(), "ACTIVE", actor.userId()));
    }
  }

  /**
   * Follows the same lock, reread and status steps as commandTemplate, scoped to the parameter
   * group. Before a version becomes ACTIVE, its stored value is checked again under the group's
   * rules. In validateParameter, a matrix parse failure becomes a 422; in
   * validateParameterForPublish, the parse is not wrapped.
   */
  private void commandParameter(
      String id, long version, String action, FinancePrincipal actor) {
    GovernanceMapper.ParameterRow before = requireParameter(id);
    mapper.lockParameterVersions(before.parameterGroup());
    before = requireParameter(id);
    checkVersion(before.version(), version);
    if ("disable".equals(action)) {
      if (!"ACTIVE".equals(before.status())) {
        throw invalidState("只有生效参数版本可以停用");
      }
      ensureUpdated(
          mapper.setParameterStatus(
              before.id(), before.version(), "RETIRED", actor.publicId()));
    } else {
      if ("publish".equals(action) && !"DRAFT".equals(before.status())) {
        throw invalidState("只有草稿参数版本可以发布");
      }
      if ("restore".equals(action) && !"RETIRED".equals(before.status())) {
        throw invalidState("只有已停用参数版本可以恢复");
      }
      validateParameter(before.parameterGroup(), before.valueJson());
      validateParameterForPublish(before.parameterGroup(), before.valueJson());
      mapper.retireOtherParameters(before.parameterGroup(), before.id(), actor.publicId());
      ensureUpdated(
          mapper.setParameterStatus(
              before.id(), before.version(), "ACTIVE", actor.publicId()));
    }
  }

  /**
   * Projects a loosely keyed row map into the flat list view and leaves fields a resource lacks as
   * null. When a row has no status but has an enabled flag, status is derived from it. Example:
   * enabled = 1 with no status gives ACTIVE. Role codes are read only for users.
   */
  private GovernanceViews.ResourceListView listView(
      String resource, Map<String, Object> row) {
    Boolean enabled = bool(row, "enabled");
    String status = text(row, "status");
    if (status == null && enabled != null) {
      status = enabled ? "ACTIVE" : "DISABLED";
    }
    return new GovernanceViews.ResourceListView(
        resource,
        text(row, "publicId"),
        text(row, "username"),
        text(row, "displayName"),
        text(row, "departmentName"),
        enabled,
        bool(row, "mustChangePassword"),
        "users".equals(resource) ? strings(row, "roleCodes") : null,
        text(row, "code"),
        text(row, "name"),
        text(row, "description"),
        integer(row, "sortOrder"),
        longValue(row, "memberCount"),
        text(row, "userPublicId"),
        text(row, "roleCode"),
        text(row, "permissionCode"),
        text(row, "scopeType"),
        text(row, "companyPublicId"),
        text(row, "projectPublicId"),
        decimal(row, "amountLimit"),
        status,
        text(row, "formType"),
        integer(row, "templateVersion"),
        integer(row, "schemaVersion"),
        text(row, "parameterGroup"),
        integer(row, "versionNo"),
        longValue(row, "version"),
        instant(row, "publishedAt"),
        instant(row, "effectiveAt"),
        instant(row, "createdAt"),
        instant(row, "updatedAt"));
  }

  /**
   * Finds a column value by trying the exact camelCase key, then its snake_case form, then either
   * form ignoring case. Example: "mustChangePassword" becomes "must_Change_Password" and then
   * "must_change_password", and the scan would also match "MUSTCHANGEPASSWORD". Absent keys and
   * null values both return null.
   */
  private static Object rowValue(Map<String, Object> row, String camelName) {
    if (row.containsKey(camelName)) {
      return row.get(camelName);
    }
    String snake = camelName.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    if (row.containsKey(snake)) {
      return row.get(snake);
    }
    // The scan returns the first match in the map's iteration order.
    for (Map.Entry<String, Object> entry : row.entrySet()) {
      if (camelName.equalsIgnoreCase(entry.getKey()) || snake.equalsIgnoreCase(entry.getKey())) {
        return entry.getValue();
      }
    }
    return null;
  }

  private static String text(Map<String, Object> row, String key) {
    Object value = rowValue(row, key);
    return value == null ? null : value.toString();
  }

  /**
   * Booleans pass through and any non-zero number is true. Anything else goes through
   * Boolean.parseBoolean, so only a case-insensitive "true" gives true.
   */
  private static Boolean bool(Map<String, Object> row, String key) {
    Object value = rowValue(row, key);
    if (value == null) {
      return null;
    }
    if (value instanceof Boolean b) {
      return b;
    }
    if (value instanceof Number n) {
      return n.intValue() != 0;
    }
    return Boolean.parseBoolean(value.toString());
  }

  /**
   * Numbers are narrowed with intValue. Text is parsed, so non-numeric text throws
   * NumberFormatException.
   */
  private static Integer integer(Map<String, Object> row, String key) {
    Object value = rowValue(row, key);
    if (value == null) {
      return null;
    }
    if (value instanceof Number number) {
      return number.intValue();
    }
    return Integer.valueOf(value.toString());
  }

  private static Long longValue(Map<String, Object> row, String key) {
    Object value = rowValue(row, key);
    if (value == null) {
      return null;
    }
    if (value instanceof Number number) {
      return number.longValue();
    }
    return Long.valueOf(value.toString());
  }

  /**
   * Returns the value as text with exactly two decimals, rounding half up and with no exponent.
   * Example: 12.345 becomes "12.35", 5 becomes "5.00", and 1E+3 becomes "1000.00".
   */
  private static String decimal(Map<String, Object> row, String key) {
    Object value = rowValue(row, key);
    if (value == null) {
      return null;
    }
    BigDecimal number = value instanceof BigDecimal bigDecimal ? bigDecimal : new BigDecimal(value.toString());
    return number.setScale(2, RoundingMode.HALF_UP).toPlainString();
  }

  /**
   * Accepts the common JDBC and java.time types. A LocalDateTime is read as UTC, and any other
   * value is parsed as an ISO-8601 instant string.
   */
  private static Instant instant(Map<String, Object> row, String key) {
    Object value = rowValue(row, key);
    if (value == null) {
      return null;
    }
    if (value instanceof Instant instant) {
      return instant;
    }
    if (value instanceof Timestamp timestamp) {
      return timestamp.toInstant();
    }
    if (value instanceof OffsetDateTime offsetDateTime) {
      return offsetDateTime.toInstant();
    }
    if (value instanceof LocalDateTime localDateTime) {
      return localDateTime.toInstant(ZoneOffset.UTC);
    }
    return Instant.parse(value.toString());
  }

  /**
   * Accepts either a collection or comma-separated text. Example: "A, B,,C" gives [A, B, C]. An
   * absent value gives an empty list rather than null.
   */
  private static List<String> strings(Map<String, Object> row, String key) {
    Object value = rowValue(row, key);
    if (value == null) {
      return List.of();
    }
    if (value instanceof Collection<?> collection) {
      return collection.stream().filter(Objects::nonNull).map(Object::toString).toList();
    }
    return Arrays.stream(value.toString().split(","))
        .map(String::trim)
        .filter(item -> !item.isEmpty())
        .toList();
  }

  /**
   * The id is read as a public id for users, templates and parameters, as a role code for roles,
   * and as a numeric id for scopes. Each require method returns 404 when nothing matches.
   */
  private GovernanceViews.ResourceView read(String resource, String id) {
    return switch (resource) {
      case "users" -> userView(requireUser(id));
      case "roles" -> roleView(requireRole(id));
      case "scopes" -> scopeView(requireScope(id));
      case "templates" -> templateView(requireTemplate(id));
      case "parameters" -> parameterView(requireParameter(id));
      default -> throw invalidResource();
    };
  }

  /**
   * The action list reflects the current administrator's permissions, and the built-in admin
   * account never offers an enable or disable action. Status is derived from the enabled flag.
   */
  private GovernanceViews.ResourceView userView(GovernanceMapper.UserRow row) {
    Map<String, Object> values = values();
    values.put("publicId", row.publicId());
    values.put("username", row.username());
    values.put("displayName", row.displayName());
    values.put("departmentName", row.departmentName());
    values.put("enabled", row.enabled());
    values.put("roleCodes", mapper.listRoleCodes(row.id()));
    List<String> actions = new ArrayList<>();
    if (authorizationService.hasPermission("admin:user:edit")) {
      actions.add("EDIT");
    }
    if (!"admin".equals(row.username())) {
      addToggle(actions, "admin:user", row.enabled());
    }
    return new GovernanceViews.ResourceView(
        "users", row.publicId(), row.username(), row.enabled() ? "ACTIVE" : "DISABLED",
        row.version(), values, actions);
  }

  /**
   * The SYSTEM_ADMIN role gets an empty action list, matching protectSystemRole in updateRole and
   * commandRole.
   */
  private GovernanceViews.ResourceView roleView(GovernanceMapper.RoleRow row) {
    Map<String, Object> values = values();
    values.put("code", row.code());
    values.put("name", row.name());
    values.put("description", row.description());
    values.put("enabled", row.enabled());
    values.put("permissionCodes", mapper.listPermissionCodes(row.id()));
    List<String> actions = new ArrayList<>();
    if (!"SYSTEM_ADMIN".equals(row.code())) {
      if (authorizationService.hasPermission("admin:role:edit")) {
        actions.add("EDIT");
      }
      addToggle(actions, "admin:role", row.enabled());
    }
    return new GovernanceViews.ResourceView(
        "roles", row.code(), row.code(), row.enabled() ? "ACTIVE" : "DISABLED",
        row.version(), values, actions);
  }

  /**
   * The business code is the numeric scope id as text, and the username serves as the display
   * label.
   */
  private GovernanceViews.ResourceView scopeView(GovernanceMapper.ScopeRow row) {
    Map<String, Object> values = values();
    values.put("id", row.id());
    values.put("userId", row.userPublicId());
    values.put("username", row.username());
    values.put("roleCode", row.roleCode());
    values.put("permissionCode", row.permissionCode());
    values.put("scopeType", row.scopeType());
    values.put("companyId", row.companyPublicId());
    values.put("projectId", row.projectPublicId());
    values.put("amountLimit", row.amountLimit());
    List<String> actions = new ArrayList<>();
    if (authorizationService.hasPermission("admin:scope:edit")) {
      actions.add("EDIT");
    }
    addToggle(actions, "admin:scope", "ACTIVE".equals(row.status()));
    return new GovernanceViews.ResourceView(
        "scopes", Long.toString(row.id()), row.username(), row.status(), row.version(), values,
        actions);
  }

  /**
   * The actions offered follow commandTemplate's status rules. DRAFT offers EDIT and PUBLISH,
   * RETIRED offers RESTORE and ACTIVE offers DISABLE, each only when the administrator holds the
   * matching permission.
   */
  private GovernanceViews.ResourceView templateView(GovernanceMapper.TemplateRow row) {
    Map<String, Object> values = values();
    values.put("publicId", row.publicId());
    values.put("formType", row.formType());
    values.put("templateVersion", row.templateVersion());
    values.put("name", row.name());
    values.put("schemaVersion", row.schemaVersion());
    values.put("publishedAt", row.publishedAt());
    List<String> actions = new ArrayList<>();
    if ("DRAFT".equals(row.status())
        && authorizationService.hasPermission("admin:template:edit")) {
      actions.add("EDIT");
    }
    if ("DRAFT".equals(row.status())
        && authorizationService.hasPermission("admin:template:publish")) {
      actions.add("PUBLISH");
    }
    if ("RETIRED".equals(row.status())
        && authorizationService.hasPermission("admin:template:restore")) {
      actions.add("RESTORE");
    }
    if ("ACTIVE".equals(row.status())
        && authorizationService.hasPermission("admin:template:disable")) {
      actions.add("DISABLE");
    }
    return new GovernanceViews.ResourceView(
        "templates", row.publicId(), row.formType(), row.status(), row.version(), values, actions);
  }

  private GovernanceViews.ResourceView parameterView(GovernanceMapper.ParameterRow row) {
    Map<String, Object> values = values();
    values.put("publicId", row.publicId());
    values.put("parameterGroup", row.parameterGroup());
    values.put("versionNo", row.versionNo());
    // The stored JSON text is parsed back into a tree, so callers and audit snapshots get
    // structured JSON rather than a quoted string.
    values.put("value", jsonNode(row.valueJson()));
    values.put("effectiveAt", row.effectiveAt());
    List<String> actions = new ArrayList<>();
    if ("DRAFT".equals(row.status())
        && authorizationService.hasPermission("admin:parameter:edit")) {
      actions.add("EDIT");
    }
    if ("DRAFT".equals(row.status())
        && authorizationService.hasPermission("admin:parameter:publish")) {
      actions.add("PUBLISH");
    }
    if ("RETIRED".equals(row.status())
        && authorizationService.hasPermission("admin:parameter:restore")) {
      actions.add("RESTORE");
    }
    if ("ACTIVE".equals(row.status())
        && authorizationService.hasPermission("admin:parameter:disable")) {
      actions.add("DISABLE");
    }
    return new GovernanceViews.ResourceView(
        "parameters", row.publicId(), row.parameterGroup(), row.status(), row.version(), values,
        actions);
  }

  /**
   * A null list leaves the role's permissions untouched, while an empty list removes them all.
   * Every code is checked before the delete, so a rejected code leaves the existing set in place.
   * Repeated codes collapse to one link, in first-seen order.
   */
  private void replaceRolePermissions(GovernanceMapper.RoleRow role, List<String> rawPermissions) {
    if (rawPermissions == null) {
      return;
    }
    List<Long> permissionIds = new ArrayList<>();
    for (String raw : rawPermissions) {
      String permission = required(raw, "permissionCodes", 100);
      // Codes starting with "admin:" or "audit:log:" cannot be given to a business role.
      if (permission.startsWith("admin:") || permission.startsWith("audit:log:")) {
        throw validation("业务角色不能获得系统治理或审计权限");
      }
      Long id = mapper.permissionId(permission);
      if (id == null) {
        throw validation("权限码不存在：" + permission);
      }
      if (!permissionIds.contains(id)) {
        permissionIds.add(id);
      }
    }
    mapper.deleteRolePermissions(role.id());
    for (Long permissionId : permissionIds) {
      mapper.insertRolePermission(role.id(), permissionId);
    }
  }

  /**
   * Merges the single role code and the list into one ordered set of trimmed, upper-cased codes,
   * skipping blanks and duplicates. Example: "pm" with [" PM", "finance_manager"] gives PM then
   * FINANCE_MANAGER. Each code must then resolve to an enabled role other than SYSTEM_ADMIN.
   */
  private List<GovernanceMapper.RoleRow> businessRoles(
      String singleRoleCode, List<String> requestedRoles) {
    LinkedHashSet<String> codes = new LinkedHashSet<>();
    if (singleRoleCode != null && !singleRoleCode.isBlank()) {
      codes.add(singleRoleCode.trim().toUpperCase(Locale.ROOT));
    }
    if (requestedRoles != null) {
      requestedRoles.stream()
          .filter(value -> value != null && !value.isBlank())
          .map(value -> value.trim().toUpperCase(Locale.ROOT))
          .forEach(codes::add);
    }
    if (codes.isEmpty()) {
      throw validation("至少选择一个业务身份");
    }
    if (codes.contains("SYSTEM_ADMIN")) {
      throw validation("系统管理员身份只允许内置隔离账号使用");
    }
    List<GovernanceMapper.RoleRow> roles = new ArrayList<>();
    for (String code : codes) {
      roles.add(requireBusinessRole(code));
    }
    return roles;
  }

  /**
   * Trims and upper-cases again for callers that pass raw input. The disabled check comes before
   * the SYSTEM_ADMIN check.
   */
  private GovernanceMapper.RoleRow requireBusinessRole(String code) {
    GovernanceMapper.RoleRow role = requireRole(code.trim().toUpperCase(Locale.ROOT));
    if (!role.enabled()) {
      throw validation("所选业务身份已停用");
    }
    if ("SYSTEM_ADMIN".equals(role.code())) {
      throw validation("系统管理员身份必须与业务账号隔离");
    }
    return role;
  }

  /**
   * GLOBAL allows neither id, COMPANY needs a company and no project, and PROJECT needs a project
   * with the company optional. A null amount limit is allowed, and zero is allowed too because
   * only a negative sign is rejected. Ids are normalized through publicId.
   */
  private ScopeValues scopeValues(
      String rawType, String rawCompanyId, String rawProjectId, BigDecimal amountLimit) {
    String type = required(rawType, "scopeType", 16).toUpperCase(Locale.ROOT);
    if (!Set.of("GLOBAL", "COMPANY", "PROJECT").contains(type)) {
      throw validation("数据范围类型无效");
    }
    String company = optionalPublicId(rawCompanyId);
    String project = optionalPublicId(rawProjectId);
    if ("GLOBAL".equals(type) && (company != null || project != null)) {
      throw validation("全局范围不能指定公司或项目");
    }
    if ("COMPANY".equals(type) && (company == null || project != null)) {
      throw validation("公司范围必须且只能指定公司");
    }
    if ("PROJECT".equals(type) && project == null) {
      throw validation("项目范围必须指定项目");
    }
    if (amountLimit != null && amountLimit.signum() < 0) {
      throw validation("金额阈值不能为负数");
    }
    return new ScopeValues(type, company, project, amountLimit);
  }

  /**
   * The id is upper-cased and format-checked before the lookup, so a malformed id fails with 422
   * rather than 404.
   */
  private GovernanceMapper.UserRow requireUser(String id) {
    GovernanceMapper.UserRow row = mapper.findUser(publicId(id));
    if (row == null) {
      throw notFound("用户不存在");
    }
    return row;
  }

  /**
   * The code is trimmed, capped at 40 characters and upper-cased, so "finance_manager" finds
   * FINANCE_MANAGER.
   */
  private GovernanceMapper.RoleRow requireRole(String code) {
    GovernanceMapper.RoleRow row = mapper.findRole(required(code, "roleCode", 40).toUpperCase(Locale.ROOT));
    if (row == null) {
      throw notFound("角色不存在");
    }
    return row;
  }

  private GovernanceMapper.ScopeRow requireScope(String id) {
    long scopeId;
    try {
      // Long.parseLong also throws NumberFormatException for null, so a null id gets the same 422.
      scopeId = Long.parseLong(id);
    } catch (NumberFormatException ex) {
      throw validation("数据范围编号格式无效");
    }
    GovernanceMapper.ScopeRow row = mapper.findScope(scopeId);
    if (row == null) {
      throw notFound("数据范围不存在");
    }
    return row;
  }

  private GovernanceMapper.TemplateRow requireTemplate(String id) {
    GovernanceMapper.TemplateRow row = mapper.findTemplate(publicId(id));
    if (row == null) {
      throw notFound("表单模板不存在");
    }
    return row;
  }

  private GovernanceMapper.ParameterRow requireParameter(String id) {
    GovernanceMapper.ParameterRow row = mapper.findParameter(publicId(id));
    if (row == null) {
      throw notFound("参数版本不存在");
    }
    return row;
  }

  /**
   * The active role must be SYSTEM_ADMIN, and the principal must hold exactly one role,
   * SYSTEM_ADMIN. Example: a principal holding SYSTEM_ADMIN and FINANCE_MANAGER is denied even
   * while SYSTEM_ADMIN is active.
   */
  private FinancePrincipal requireSystemAdministrator() {
    FinancePrincipal principal = identityContext.requirePrincipal();
    String activeRole = identityContext.requireActiveRole();
    boolean isolated =
        principal.roles().size() == 1
            && "SYSTEM_ADMIN".equals(principal.roles().get(0).code());
    if (!"SYSTEM_ADMIN".equals(activeRole) || !isolated) {
      throw new BusinessException(
          HttpStatus.FORBIDDEN,
          ErrorCode.PERMISSION_DENIED,
          "系统配置仅允许隔离的系统管理员账号访问");
    }
    return principal;
  }

  /**
   * Offers only the transition away from the current state. Example: an enabled user needs
   * admin:user:disable and gets DISABLE.
   */
  private void addToggle(List<String> actions, String scope, boolean enabled) {
    String action = enabled ? "disable" : "enable";
    if (authorizationService.hasPermission(scope + ":" + action)) {
      actions.add(action.toUpperCase(Locale.ROOT));
    }
  }

  /**
   * Rejects enabling something already enabled, or disabling something already disabled, as an
   * invalid state.
   */
  private static void requireToggleTransition(boolean enabled, String action, String label) {
    if ((enabled && "enable".equals(action)) || (!enabled && "disable".equals(action))) {
      throw invalidState(enabled ? label + "当前已启用" : label + "当前已停用");
    }
  }

  /**
   * Ends the sessions of every username the mapper lists for the role.
   */
  private void invalidateRoleSessions(GovernanceMapper.RoleRow role) {
    mapper.listUsernamesByRole(role.id()).forEach(mapper::invalidateSessions);
  }

  private static void protectSystemRole(GovernanceMapper.RoleRow role) {
    if ("SYSTEM_ADMIN".equals(role.code())) {
      throw invalidState("内置系统管理员角色不可变更");
    }
  }

  private void validateRoleCode(String code) {
    if (!CODE.matcher(code).matches()) {
      throw validation("角色代码格式无效");
    }
    if (IDENTITY_ROLES.contains(code)) {
      throw validation("内置身份角色不可重复创建");
    }
  }

  /**
   * A valid password has at least 12 characters, with an upper-case letter, a lower-case letter, a
   * digit and a character that is neither letter nor digit. Example: "Abcdefghij12" is rejected
   * for lacking the last. required() has already capped the length at 64.
   */
  private static void validatePassword(String password) {
    boolean valid =
        password.length() >= 12
            && password.chars().anyMatch(Character::isUpperCase)
            && password.chars().anyMatch(Character::isLowerCase)
            && password.chars().anyMatch(Character::isDigit)
            && password.chars().anyMatch(value -> !Character.isLetterOrDigit(value));
    if (!valid) {
      throw validation("初始密码至少 12 位，并包含大小写字母、数字和特殊字符");
    }
  }

  /**
   * Parses the text and accepts only an object or an array, then re-serializes it compactly.
   * Example: '{ "a" : 1 }' is stored as '{"a":1}', while a bare 5 is rejected.
   */
  private String validJson(String raw) {
    try {
      JsonNode node = objectMapper.readTree(raw);
      if (node == null || (!node.isObject() && !node.isArray())) {
        throw validation("参数值必须是 JSON 对象或数组");
      }
      return objectMapper.writeValueAsString(node);
    } catch (JsonProcessingException ex) {
      throw validation("参数值不是合法 JSON");
    }
  }

  /**
   * Only the accounting rule template and payment attachment matrix groups have content rules. Any
   * other group accepts any JSON object or array.
   */
  private void validateParameter(String group, String valueJson) {
    if (ACCOUNTING_RULE_TEMPLATE_GROUP.equals(group)) {
      validateAccountingRuleTemplate(valueJson);
      return;
    }
    if (!"PAYMENT_ATTACHMENT_MATRIX".equals(group)) {
      return;
    }
    try {
      // A parse failure's message is passed through as the 422 message.
      PaymentAttachmentMatrix.parse(objectMapper, valueJson);
    } catch (IllegalArgumentException ex) {
      throw validation(ex.getMessage());
    }
  }

  private void validateParameterForPublish(String group, String valueJson) {
    if (ACCOUNTING_RULE_TEMPLATE_GROUP.equals(group)) {
      validateAccountingRuleTemplate(valueJson);
      return;
    }
    if (!"PAYMENT_ATTACHMENT_MATRIX".equals(group)) {
      return;
    }
    PaymentAttachmentMatrix.parse(objectMapper, valueJson);
  }

  /**
   * The root must be an object with a schemaVersion of at least 1, a non-blank ruleVersion and an
   * eventTypes object. Missing or non-numeric schemaVersion reads as 0 and fails. Each listed
   * event type then needs both accounts, for example eventTypes.PAYMENT.debitAccount.
   */
  private void validateAccountingRuleTemplate(String valueJson) {
    try {
      JsonNode root = objectMapper.readTree(valueJson);
      if (root == null || !root.isObject()
          || root.path("schemaVersion").asInt(0) < 1
          || root.path("ruleVersion").asText("").isBlank()
          || !root.path("eventTypes").isObject()) {
        throw validation("凭证规则模板必须包含 schemaVersion、ruleVersion 和 eventTypes");
      }
      for (String eventType : ACCOUNTING_EVENT_TYPES) {
        JsonNode eventNode = root.path("eventTypes").path(eventType);
        if (eventNode.path("debitAccount").asText("").isBlank()
            || eventNode.path("creditAccount").asText("").isBlank()) {
          throw validation("凭证规则模板缺少 " + eventType + " 借贷科目");
        }
      }
    } catch (JsonProcessingException ex) {
      throw validation("凭证规则模板不是有效 JSON");
    }
  }

  /**
   * Stored text that is not valid JSON is returned as a plain string, so a view can still be built
   * for it.
   */
  private Object jsonNode(String raw) {
    if (raw == null) {
      return null;
    }
    try {
      return objectMapper.readTree(raw);
    } catch (JsonProcessingException ex) {
      return raw;
    }
  }

  /**
   * Trims and lower-cases the name, so " Users " is accepted as "users".
   */
  private static String resource(String raw) {
    String resource = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
    if (!RESOURCES.contains(resource)) {
      throw invalidResource();
    }
    return resource;
  }

  /**
   * Maps the plural resource to its singular permission group. Example: ("scopes", "edit") gives
   * admin:scope:edit.
   */
  private static String permission(String resource, String action) {
    String group = switch (resource) {
      case "users" -> "user";
      case "roles" -> "role";
      case "scopes" -> "scope";
      case "templates" -> "template";
      case "parameters" -> "parameter";
      default -> throw invalidResource();
    };
    return "admin:" + group + ":" + action;
  }

  /**
   * Drops the last character and upper-cases the rest, so "templates" becomes ADMIN_TEMPLATE.
   * Every name in RESOURCES ends in "s".
   */
  private static String objectType(String resource) {
    return "ADMIN_" + resource.substring(0, resource.length() - 1).toUpperCase(Locale.ROOT);
  }

  private static String action(String resource, String operation) {
    return objectType(resource) + "_" + operation;
  }

  /**
   * Audit snapshot made of the view's resource, business code, status, version and values map; the
   * offered actions are left out.
   */
  private static Map<String, Object> auditValue(GovernanceViews.ResourceView view) {
    Map<String, Object> value = values();
    value.put("resource", view.resource());
    value.put("businessCode", view.businessCode());
    value.put("status", view.status());
    value.put("version", view.version());
    value.put("values", view.values());
    return value;
  }

  private static Map<String, Object> values() {
    return new LinkedHashMap<>();
  }

  /**
   * A missing or blank value gives a 422 whose details name the field. An over-long value fails
   * inside clean with a length message instead.
   */
  private static String required(String raw, String field, int max) {
    String value = clean(raw, max);
    if (value == null) {
      throw new BusinessException(
          HttpStatus.UNPROCESSABLE_ENTITY,
          ErrorCode.VALIDATION_FAILED,
          "请填写必填字段",
          Map.of(field, "此项不能为空"));
    }
    return value;
  }

  /**
   * Null and blank input both give null. Length is checked after trimming, so "  ab  " passes a
   * 2-character cap as "ab".
   */
  private static String clean(String raw, int max) {
    if (raw == null || raw.isBlank()) {
      return null;
    }
    String value = raw.trim();
    if (value.length() > max) {
      throw validation("字段长度不能超过 " + max + " 个字符");
    }
    return value;
  }

  /**
   * Lower-case input is accepted because it is upper-cased before the pattern check.
   */
  private static String publicId(String raw) {
    String value = required(raw, "publicId", 26).toUpperCase(Locale.ROOT);
    if (!PUBLIC_ID.matcher(value).matches()) {
      throw validation("公开编号格式无效");
    }
    return value;
  }

  /**
   * Blank input becomes null and is not an error. Anything else must be a well-formed public id.
   */
  private static String optionalPublicId(String raw) {
    String value = clean(raw, 26);
    return value == null ? null : publicId(value);
  }

  /**
   * Rejects null, zero and negative version numbers with a 422 naming the field.
   */
  private static int positive(Integer value, String field) {
    if (value == null || value < 1) {
      throw new BusinessException(
          HttpStatus.UNPROCESSABLE_ENTITY,
          ErrorCode.VALIDATION_FAILED,
          "版本号必须大于零",
          Map.of(field, "必须大于零"));
    }
    return value;
  }

  /**
   * A missing expected version is treated as a conflict, the same as a mismatch.
   */
  private static void checkVersion(long current, Long expected) {
    if (expected == null || current != expected) {
      throw conflict();
    }
  }

  /**
   * Any row count other than exactly one becomes a version conflict.
   */
  private static void ensureUpdated(int rows) {
    if (rows != 1) {
      throw conflict();
    }
  }

  private static void ensureCreated(int rows) {
    if (rows != 1) {
      throw validation("新模板版本必须基于当前生效模板");
    }
  }

  /**
   * These factories return the exception rather than throwing it, so callers write "throw
   * validation(...)", including from switch default branches.
   */
  private static BusinessException invalidResource() {
    return new BusinessException(
        HttpStatus.BAD_REQUEST, ErrorCode.QUERY_PARAMETER_INVALID, "不支持的系统配置资源");
  }

  private static BusinessException validation(String message) {
    return new BusinessException(
        HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED, message);
  }

  private static BusinessException notFound(String message) {
    return new BusinessException(HttpStatus.NOT_FOUND, ErrorCode.RESOURCE_NOT_FOUND, message);
  }

  private static BusinessException duplicate(String resource) {
    return new BusinessException(
        HttpStatus.CONFLICT, ErrorCode.DUPLICATE_RESOURCE, resource + " 配置已存在");
  }

  private static BusinessException conflict() {
    return new BusinessException(
        HttpStatus.CONFLICT, ErrorCode.VERSION_CONFLICT, "配置已被其他用户更新，请刷新后重试");
  }

  private static BusinessException invalidState(String message) {
    return new BusinessException(
        HttpStatus.CONFLICT, ErrorCode.INVALID_STATE_TRANSITION, message);
  }

  /**
   * Output of scopeValues: the upper-cased type, normalized company and project ids or null, and
   * the amount limit, which is never negative.
   */
  private record ScopeValues(
      String type, String companyId, String projectId, BigDecimal amountLimit) {}
}
