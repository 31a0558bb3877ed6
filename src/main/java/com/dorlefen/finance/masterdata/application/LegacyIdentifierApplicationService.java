/*
 * Manages mappings from codes used in external source systems to master-data records such as
 * companies, projects, counterparties, bank accounts, contracts and dictionary entries, and lets
 * callers list, create, resolve and disable them. Each public operation first turns the resource
 * path segment into a ResourceDefinition. It then loads the target record through its owning
 * service in requireTarget, which proves the target exists and yields the company, project and
 * amount scope used for edit checks. Writes go through LegacyIdentifierMapper, are re-read by
 * public id and recorded with AuditService. Disable uses the row version for optimistic locking.
 */
package com.dorlefen.finance.masterdata.application;

import com.dorlefen.finance.masterdata.api.BankAccountView;
import com.dorlefen.finance.masterdata.api.ContractView;
import com.dorlefen.finance.masterdata.api.LegacyIdentifierCreateRequest;
import com.dorlefen.finance.masterdata.api.LegacyIdentifierResolutionView;
import com.dorlefen.finance.masterdata.api.LegacyIdentifierView;
import com.dorlefen.finance.masterdata.infrastructure.LegacyIdentifierMapper;
import com.dorlefen.finance.project.api.ProjectDetailView;
import com.dorlefen.finance.project.application.ProjectApplicationService;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.api.PageResult;
import com.dorlefen.finance.shared.audit.AuditService;
import com.dorlefen.finance.shared.id.UlidGenerator;
import com.dorlefen.finance.shared.security.AuthorizationService;
import com.dorlefen.finance.shared.security.IdentityContext;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LegacyIdentifierApplicationService {
  /**
   * Crockford base32 ULID: 26 upper-case characters, excluding I, L, O and U. It is used only to
   * reject malformed mapping ids before querying.
   */
  private static final String ULID_PATTERN = "[0-9A-HJKMNP-TV-Z]{26}";
  /**
   * Accepted list filter values, compared after trimming and upper-casing.
   */
  private static final Set<String> STATUSES = Set.of("ACTIVE", "DISABLED");
  /**
   * Keys are the resource path segments; each maps to the stored resource type and its view and
   * edit permission codes. Departments, cost categories, accounts and tax rates share the
   * dictionary permissions.
   */
  private static final Map<String, ResourceDefinition> RESOURCES = Map.of(
      "companies", new ResourceDefinition("COMPANY", "masterdata:company:view", "masterdata:company:edit"),
      "departments", new ResourceDefinition("DEPARTMENT", "masterdata:dictionary:view", "masterdata:dictionary:edit"),
      "projects", new ResourceDefinition("PROJECT", "project:project:view", "project:project:edit"),
      "counterparties", new ResourceDefinition("COUNTERPARTY", "masterdata:counterparty:view", "masterdata:counterparty:edit"),
      "bank-accounts", new ResourceDefinition("BANK_ACCOUNT", "masterdata:bank-account:view", "masterdata:bank-account:edit"),
      "contracts", new ResourceDefinition("CONTRACT", "masterdata:contract:view", "masterdata:contract:edit"),
      "cost-categories", new ResourceDefinition("COST_CATEGORY", "masterdata:dictionary:view", "masterdata:dictionary:edit"),
      "accounts", new ResourceDefinition("ACCOUNT", "masterdata:dictionary:view", "masterdata:dictionary:edit"),
      "tax-rates", new ResourceDefinition("TAX_RATE", "masterdata:dictionary:view", "masterdata:dictionary:edit"));
  private final LegacyIdentifierMapper mapper;
  private final MasterDataApplicationService masterDataService;
  private final CatalogMasterDataApplicationService catalogService;
  private final ProjectApplicationService projectService;
  private final AuthorizationService authorizationService;
  private final IdentityContext identityContext;
  private final AuditService auditService;
  private final UlidGenerator ulidGenerator;

  public LegacyIdentifierApplicationService(LegacyIdentifierMapper mapper,
      MasterDataApplicationService masterDataService, CatalogMasterDataApplicationService catalogService,
      ProjectApplicationService projectService, AuthorizationService authorizationService,
      IdentityContext identityContext, AuditService auditService, UlidGenerator ulidGenerator) {
    this.mapper = mapper;
    this.masterDataService = masterDataService;
    this.catalogService = catalogService;
    this.projectService = projectService;
    this.authorizationService = authorizationService;
    this.identityContext = identityContext;
    this.auditService = auditService;
    this.ulidGenerator = ulidGenerator;
  }

  /**
   * Returns false for an unknown resource instead of throwing, and checks only the permission
   * code, not any company or project scope.
   */
  public boolean canView(String resource) {
    ResourceDefinition definition = RESOURCES.get(resource);
    return definition != null && authorizationService.hasPermission(definition.viewPermission());
  }

  /**
   * A true result does not guarantee that create or disable succeeds, since those also check scope
   * against the specific target.
   */
  public boolean canEdit(String resource) {
    ResourceDefinition definition = RESOURCES.get(resource);
    return definition != null && authorizationService.hasPermission(definition.editPermission());
  }

  /**
   * Validates every input before querying, and applies the same filters to count and list so the
   * total matches the rows paged through. The edit scope is computed once for the target and
   * reused for every row.
   */
  @Transactional(readOnly = true)
  public MappingPage list(String resource, String targetPublicId, String status, String keyword, int page, int size) {
    ResourceDefinition definition = definition(resource);
    TargetAccess target = requireTarget(resource, targetPublicId);
    // For example, page 3 with size 50 gives offset 100.
    Page request = page(page, size);
    String safeStatus = status(status);
    String safeKeyword = nullableTrim(keyword, 128);
    // Uses the non-throwing check, so a caller without edit rights still gets the list, only
    // without actions.
    boolean editable = hasEditScope(definition, target);
    long total = mapper.count(definition.resourceType(), targetPublicId, safeStatus, safeKeyword);
    List<LegacyIdentifierView> items = mapper.list(definition.resourceType(), targetPublicId, safeStatus,
        safeKeyword, request.size(), request.offset()).stream()
        .map(row -> view(resource, row, editable)).toList();
    Set<String> allowedActions = editable ? Set.of("CREATE") : Set.of();
    return new MappingPage(new PageResult<>(items, total, request.page(), request.size()), allowedActions);
  }

  /**
   * Order matters: the target must exist and the caller must hold edit scope before any input is
   * normalized or stored. The trimmed code is kept for display, while the normalized form is what
   * resolve looks up.
   */
  @Transactional
  public LegacyIdentifierView create(String resource, String targetPublicId, LegacyIdentifierCreateRequest request) {
    ResourceDefinition definition = definition(resource);
    TargetAccess target = requireTarget(resource, targetPublicId);
    requireEditScope(definition, target);
    String sourceSystem = sourceSystem(request.sourceSystem());
    String legacyCode = request.legacyCode().trim();
    String normalizedLegacyCode = normalizeLegacyCode(legacyCode);
    String publicId = ulidGenerator.next();
    long actorId = identityContext.requirePrincipal().userId();
    // Uniqueness is left to the database, and the resulting duplicate key becomes a 409
    // DUPLICATE_RESOURCE.
    try {
      mapper.insert(publicId, definition.resourceType(), sourceSystem, legacyCode, normalizedLegacyCode,
          targetPublicId, actorId);
    } catch (DuplicateKeyException exception) {
      throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.DUPLICATE_RESOURCE,
          "该来源系统的旧编号已存在有效映射");
    }
    // Re-reads the row so the view carries the stored status, version and timestamps; editable is
    // true because scope was just checked.
    LegacyIdentifierView after = view(resource, mapper.findByPublicId(publicId), true);
    // The audit entry has no before state. The company and project are null for targets that carry
    // no scope.
    auditService.recordScoped(target.companyPublicId(), target.projectPublicId(),
        "MASTERDATA_LEGACY_IDENTIFIER_CREATE", "MASTERDATA_LEGACY_IDENTIFIER", publicId, "SUCCESS",
        null, null, after);
    return after;
  }

  /**
   * Looks up an active mapping by resource type plus the normalized source system and code, so
   * input that differs only in case or Unicode width still matches.
   */
  @Transactional(readOnly = true)
  public LegacyIdentifierResolutionView resolve(String resource, String sourceSystem, String legacyCode) {
    ResourceDefinition definition = definition(resource);
    String safeSourceSystem = sourceSystem(sourceSystem);
    String safeLegacyCode = normalizeLegacyCode(legacyCode);
    LegacyIdentifierMapper.LegacyIdentifierRow row =
        mapper.resolve(definition.resourceType(), safeSourceSystem, safeLegacyCode);
    if (row == null) {
      throw notFound("未找到有效的旧编号映射");
    }
    // Loads the mapped target through its owning service before answering, so any failure there
    // ends the call instead of returning the mapping.
    requireTarget(resource, row.targetPublicId());
    return new LegacyIdentifierResolutionView(row.publicId(), resource, row.sourceSystem(), row.legacyCode(),
        row.targetPublicId());
  }

  /**
   * Checks run in order: target and edit scope, id format, mapping belongs to this target and
   * type, version matches, status is active. Only then is the row updated.
   */
  @Transactional
  public LegacyIdentifierView disable(String resource, String targetPublicId, String mappingPublicId, long version) {
    ResourceDefinition definition = definition(resource);
    TargetAccess target = requireTarget(resource, targetPublicId);
    requireEditScope(definition, target);
    validateMappingPublicId(mappingPublicId);
    LegacyIdentifierMapper.LegacyIdentifierRow current =
        mapper.findForTarget(mappingPublicId, definition.resourceType(), targetPublicId);
    if (current == null) {
      throw notFound("旧编号映射不存在或不属于当前主数据");
    }
    // For example, a client that read version 3 while the row is now at version 4 gets 409.
    if (current.version() != version) {
      throw conflict();
    }
    if (!"ACTIVE".equals(current.status())) {
      throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.INVALID_STATE_TRANSITION, "当前映射已经停用");
    }
    // Captured before the update so the audit entry holds both states.
    LegacyIdentifierView before = view(resource, current, true);
    // The version is passed again so a change between the read and the update matches no row. Any
    // count other than exactly 1 is treated as a version conflict.
    if (mapper.disable(current.id(), version, identityContext.requirePrincipal().userId()) != 1) {
      throw conflict();
    }
    LegacyIdentifierView after = view(resource, mapper.findByPublicId(mappingPublicId), true);
    auditService.recordScoped(target.companyPublicId(), target.projectPublicId(),
        "MASTERDATA_LEGACY_IDENTIFIER_DISABLE", "MASTERDATA_LEGACY_IDENTIFIER", mappingPublicId,
        "SUCCESS", null, before, after);
    return after;
  }

  /**
   * Each branch calls the owning service's getter to confirm the record exists, then returns the
   * scope. A project gives its company and itself. A bank account gives a company only when owned
   * by one. A contract gives company, project and original amount. Counterparties and dictionary
   * entries carry no scope. The default branch is normally reached only for keys that definition()
   * would already reject.
   */
  private TargetAccess requireTarget(String resource, String publicId) {
    return switch (resource) {
      case "companies" -> {
        masterDataService.getCompany(publicId);
        yield new TargetAccess(publicId, null, null);
      }
      case "projects" -> {
        ProjectDetailView project = projectService.get(publicId);
        yield new TargetAccess(project.company().publicId(), project.publicId(), null);
      }
      case "counterparties" -> {
        masterDataService.getCounterparty(publicId);
        yield new TargetAccess(null, null, null);
      }
      case "departments", "cost-categories", "accounts", "tax-rates" -> {
        catalogService.getDictionary(resource, publicId);
        yield new TargetAccess(null, null, null);
      }
      case "bank-accounts" -> {
        BankAccountView bankAccount = catalogService.getBankAccount(publicId);
        // Owner types other than COMPANY leave the company scope null.
        String companyPublicId = "COMPANY".equals(bankAccount.ownerType())
            ? bankAccount.owner().publicId()
            : null;
        yield new TargetAccess(companyPublicId, null, null);
      }
      case "contracts" -> {
        ContractView contract = catalogService.getContract(publicId);
        // The original amount is converted to BigDecimal so amount-limited edit scopes can be
        // applied to contracts.
        yield new TargetAccess(contract.company().publicId(), contract.project().publicId(),
            new BigDecimal(contract.originalAmount()));
      }
      default -> throw queryInvalid("不支持的主数据资源");
    };
  }

  /**
   * Boolean form used for list; requireEditScope below is the throwing form used before writes.
   */
  private boolean hasEditScope(ResourceDefinition definition, TargetAccess target) {
    return authorizationService.hasScope(definition.editPermission(), target.companyPublicId(),
        target.projectPublicId(), target.amount());
  }

  private void requireEditScope(ResourceDefinition definition, TargetAccess target) {
    authorizationService.requireScope(definition.editPermission(), target.companyPublicId(),
        target.projectPublicId(), target.amount());
  }

  /**
   * DISABLE is offered only when the caller may edit and the row is ACTIVE. The actions are copied
   * with Set.copyOf into an unmodifiable set.
   */
  private LegacyIdentifierView view(String resource, LegacyIdentifierMapper.LegacyIdentifierRow row,
      boolean editable) {
    Set<String> actions = new LinkedHashSet<>();
    if (editable && "ACTIVE".equals(row.status())) {
      actions.add("DISABLE");
    }
    return new LegacyIdentifierView(row.publicId(), resource, row.sourceSystem(), row.legacyCode(),
        row.targetPublicId(), row.status(), row.version(), row.createdAt(), row.updatedAt(), Set.copyOf(actions));
  }

  private ResourceDefinition definition(String resource) {
    ResourceDefinition definition = RESOURCES.get(resource);
    if (definition == null) {
      throw queryInvalid("不支持的主数据资源");
    }
    return definition;
  }

  /**
   * Only sizes 20, 50 and 100 are accepted. The offset is computed in long and narrowed exactly:
   * page 30,000,000 with size 100 gives 2,999,999,900, above Integer.MAX_VALUE, so toIntExact
   * throws and the request fails with 400.
   */
  private Page page(int page, int size) {
    if (page < 1 || !Set.of(20, 50, 100).contains(size)) {
      throw queryInvalid("分页参数不符合要求");
    }
    try {
      return new Page(page, size, Math.toIntExact(Math.multiplyExact((long) page - 1, size)));
    } catch (ArithmeticException exception) {
      throw queryInvalid("分页参数超出允许范围");
    }
  }

  /**
   * Null or blank means no status filter; for example " active " becomes "ACTIVE", and any other
   * value is a 400.
   */
  private String status(String value) {
    if (value == null || value.isBlank()) {
      return null;
    }
    String normalized = value.trim().toUpperCase(Locale.ROOT);
    if (!STATUSES.contains(normalized)) {
      throw queryInvalid("映射状态不存在");
    }
    return normalized;
  }

  /**
   * Checked after normalization: the first character must be a letter or digit, with at most 64
   * characters in total. For example " erp-1 " becomes "ERP-1".
   */
  private String sourceSystem(String value) {
    String normalized = Normalizer.normalize(value.trim(), Normalizer.Form.NFKC)
        .toUpperCase(Locale.ROOT);
    if (!normalized.matches("[A-Z0-9][A-Z0-9._-]{0,63}")) {
      throw validation("来源系统只能使用字母、数字、点、下划线和短横线");
    }
    return normalized;
  }

  /**
   * Length is checked after NFKC because normalization can change the character count; blank or
   * over 128 characters gives 422.
   */
  private String normalizeLegacyCode(String value) {
    String normalized = Normalizer.normalize(value.trim(), Normalizer.Form.NFKC)
        .toUpperCase(Locale.ROOT);
    if (normalized.isBlank() || normalized.length() > 128) {
      throw validation("旧编号不能为空且长度不得超过 128 个字符");
    }
    return normalized;
  }

  /**
   * Unlike source systems and codes, the keyword is only trimmed, not normalized or upper-cased.
   */
  private String nullableTrim(String value, int maxLength) {
    if (value == null || value.isBlank()) {
      return null;
    }
    String result = value.trim();
    if (result.length() > maxLength) {
      throw queryInvalid("查询条件过长");
    }
    return result;
  }

  /**
   * A malformed id is reported as 404, the same as a missing mapping.
   */
  private void validateMappingPublicId(String publicId) {
    if (publicId == null || !publicId.matches(ULID_PATTERN)) {
      throw notFound("旧编号映射不存在或已不可用");
    }
  }

  /**
   * 422 is used for body validation errors, while queryInvalid gives 400 for path and query
   * parameters.
   */
  private BusinessException validation(String message) {
    return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED, message);
  }

  private BusinessException queryInvalid(String message) {
    return new BusinessException(HttpStatus.BAD_REQUEST, ErrorCode.QUERY_PARAMETER_INVALID, message);
  }

  private BusinessException notFound(String message) {
    return new BusinessException(HttpStatus.NOT_FOUND, ErrorCode.RESOURCE_NOT_FOUND, message);
  }

  /**
   * Used both for a stale client version and for an update that matched no row.
   */
  private BusinessException conflict() {
    return new BusinessException(HttpStatus.CONFLICT, ErrorCode.VERSION_CONFLICT,
        "数据已被其他人更新，请重新加载后再操作");
  }

  /**
   * Pairs the page of mappings with actions allowed for the whole list, currently only CREATE.
   */
  public record MappingPage(PageResult<LegacyIdentifierView> page, Set<String> allowedActions) {
  }

  private record ResourceDefinition(String resourceType, String viewPermission, String editPermission) {
  }

  /**
   * A null field means that dimension is not constrained when edit scope is checked.
   */
  private record TargetAccess(String companyPublicId, String projectPublicId, BigDecimal amount) {
  }

  /**
   * Page is 1-based; offset equals (page - 1) * size.
   */
  private record Page(int page, int size, int offset) {
  }
}
