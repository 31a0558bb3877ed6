/*
 * Serves the project module's use cases: creating, editing, listing, exporting and changing the
 * state of projects, and creating and resolving their risk flags. Each public method loads or
 * validates its input, checks permissions through the authorization service, writes through
 * ProjectMapper, then re-reads the row and builds a view. Writes are audited with before and after
 * views. Every view hides figures the caller has no scope for and lists only the actions the
 * caller may take. Shared helpers normalize ULID public ids, enum filters, paging and sort keys,
 * and map failures to BusinessException with 400, 404, 409 or 422 statuses.
 */
package com.dorlefen.finance.project.application;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorlefen.finance.iam.domain.FinancePrincipal;
import com.dorlefen.finance.project.api.ProjectCreateRequest;
import com.dorlefen.finance.project.api.ProjectDetailView;
import com.dorlefen.finance.project.api.ProjectExportRequest;
import com.dorlefen.finance.project.api.ProjectExportView;
import com.dorlefen.finance.project.api.ProjectImportContracts;
import com.dorlefen.finance.project.api.ProjectListItemView;
import com.dorlefen.finance.project.api.ProjectOverviewView;
import com.dorlefen.finance.project.api.ProjectReferenceOptionsView;
import com.dorlefen.finance.project.api.ProjectReferenceView;
import com.dorlefen.finance.project.api.ProjectRiskFlagCreateRequest;
import com.dorlefen.finance.project.api.ProjectRiskFlagResolveRequest;
import com.dorlefen.finance.project.api.ProjectRiskFlagView;
import com.dorlefen.finance.project.api.ProjectTimelineView;
import com.dorlefen.finance.project.api.ProjectUpdateRequest;
import com.dorlefen.finance.project.domain.ProjectRecord;
import com.dorlefen.finance.project.domain.ProjectRiskFlagRecord;
import com.dorlefen.finance.project.infrastructure.ProjectMapper;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.api.PageResult;
import com.dorlefen.finance.shared.audit.AuditService;
import com.dorlefen.finance.shared.id.UlidGenerator;
import com.dorlefen.finance.shared.infrastructure.RequestContext;
import com.dorlefen.finance.shared.security.AuthorizationService;
import com.dorlefen.finance.shared.security.IdentityContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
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
public class ProjectApplicationService {
  /**
   * Matches 26 characters drawn from the digits and upper-case letters other than I, L, O and U.
   * Ids are upper-cased before matching, so lower-case input is accepted.
   */
  private static final String ULID_PATTERN = "[0-9A-HJKMNP-TV-Z]{26}";
  /**
   * Upper bound on the total rows an export may match, checked against the count reported by the
   * first list page before any CSV is built.
   */
  private static final int EXPORT_ROW_LIMIT = 50_000;
  /**
   * Used when an export request names no columns; the header follows this order.
   */
  private static final List<String> DEFAULT_EXPORT_COLUMNS = List.of(
      "businessNo",
      "name",
      "company",
      "owner",
      "contractAmount",
      "receivedAmount",
      "paidAmount",
      "stage",
      "pendingTaskCount",
      "documentCompleteness",
      "status");
  /**
   * Every column name a client may request for export; projectColumn has a case for each.
   */
  private static final Set<String> EXPORT_COLUMNS = Set.of(
      "publicId",
      "businessNo",
      "name",
      "company",
      "customer",
      "owner",
      "contractAmount",
      "receivedAmount",
      "paidAmount",
      "currency",
      "stage",
      "financeStatus",
      "archiveStatus",
      "status",
      "pendingTaskCount",
      "documentCompleteness",
      "startDate",
      "endDate",
      "version",
      "updatedAt");
  /**
   * Accepted values for the project status filter in list.
   */
  private static final Set<String> PROJECT_STATUSES =
      Set.of("DRAFT", "ACTIVE", "SUSPENDED", "CLOSED", "ARCHIVED");
  /**
   * Project statuses in which finance may be confirmed; ARCHIVED is left out, and both
   * completeFinance and projectActions check this set.
   */
  private static final Set<String> FINANCE_CONFIRMABLE_PROJECT_STATUSES =
      Set.of("DRAFT", "ACTIVE", "SUSPENDED", "CLOSED");
  private static final Set<String> PROJECT_STAGES = Set.of("INITIATION", "CONTRACTING", "EXECUTION",
      "ACCEPTANCE", "SETTLEMENT", "CLOSED");
  private static final Set<String> FINANCE_STATUSES =
      Set.of("PENDING", "IN_PROGRESS", "COMPLETED", "BLOCKED");
  private static final Set<String> ARCHIVE_STATUSES =
      Set.of("NOT_READY", "PREPARING", "CHECKING", "ARCHIVED", "RETURNED", "FROZEN");
  private static final Set<String> RISK_TYPES = Set.of("LITIGATION", "PENALTY", "COMPLIANCE", "OTHER");
  /**
   * Maps client sort keys to the ORDER BY expressions passed to the mapper. Only these values,
   * plus ASC or DESC, reach the query.
   */
  private static final Map<String, String> SORT_COLUMNS = Map.of("updatedAt", "project.updated_at",
      "businessNo", "project.business_no", "name", "project.name", "contractAmount",
      "contract_amount", "status", "project.status");

  private final ProjectMapper mapper;
  private final IdentityContext identityContext;
  private final AuthorizationService authorizationService;
  private final AuditService auditService;
  private final UlidGenerator ulidGenerator;
  private final ObjectMapper objectMapper;

  public ProjectApplicationService(ProjectMapper mapper, IdentityContext identityContext,
      AuthorizationService authorizationService, AuditService auditService,
      UlidGenerator ulidGenerator, ObjectMapper objectMapper) {
    this.mapper = mapper;
    this.identityContext = identityContext;
    this.authorizationService = authorizationService;
    this.auditService = auditService;
    this.ulidGenerator = ulidGenerator;
    this.objectMapper = objectMapper;
  }

  /**
   * Validates the request, inserts the project and its fund-control row in one transaction, then
   * returns and audits the stored detail view.
   */
  @Transactional
  public ProjectDetailView create(ProjectCreateRequest request) {
    // The company id is normalized first because the scope check below needs it; a malformed id is
    // reported as 404 with this message.
    String companyPublicId = normalizePublicId(request.companyId(), "所属公司不存在或未生效");
    // The scope check runs before any database lookup, so an unauthorized caller learns nothing
    // about whether the company exists.
    authorizationService.requireScope("project:project:create", companyPublicId, null);
    validateDates(request.startDate(), request.endDate());
    // A well-formed id with no active company yields 422 rather than 404.
    Long companyId = mapper.findActiveCompanyId(companyPublicId);
    if (companyId == null) {
      throw validation("所属公司不存在或未生效");
    }
    // A blank customer id is allowed and stores no customer; the owner is required.
    Long customerId = resolveCustomerId(request.customerId());
    Long ownerId = resolveOwnerId(request.ownerId());
    FinancePrincipal actor = identityContext.requirePrincipal();
    ProjectRecord project = new ProjectRecord();
    project.setPublicId(ulidGenerator.next());
    project.setCompanyId(companyId);
    // The business number is NFKC-normalized and upper-cased, so full-width and lower-case
    // variants of a code map to the same stored value.
    project.setBusinessNo(normalizeCode(request.businessNo()));
    project.setName(request.name().trim());
    project.setDescription(nullableTrim(request.description(), 1_000));
    project.setCustomerId(customerId);
    project.setOwnerUserId(ownerId);
    project.setStartDate(request.startDate());
    project.setEndDate(request.endDate());
    // The currency is stored upper-cased, for example " cny " becomes "CNY", and the fund-control
    // row takes it from the record.
    project.setCurrency(request.currency().trim().toUpperCase(Locale.ROOT));
    project.setCreatedBy(actor.userId());
    project.setUpdatedBy(actor.userId());
    // A duplicate key from either insert is reported as a business-number clash; insertFundControl
    // relies on insertProject having set the generated id on the record.
    try {
      mapper.insertProject(project);
      mapper.insertFundControl(project.getId(), project.getCurrency());
    } catch (DuplicateKeyException exception) {
      throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.DUPLICATE_RESOURCE, "同一公司下的项目编号已存在");
    }
    // Re-reads the row because the inserted record lacks joined fields such as the company public
    // id and names that the view and audit need.
    ProjectRecord stored = requireProject(project.getPublicId());
    ProjectDetailView view = detailView(stored);
    auditService.recordScoped(stored.getCompanyPublicId(), stored.getPublicId(), "PROJECT_CREATE",
        "PROJECT", stored.getPublicId(), "SUCCESS", null, null, view);
    return view;
  }

  /**
   * Read-only paged search. Row visibility is decided by the mapper from the actor's user id and
   * active role, and both queries get the same filters so total matches the items.
   */
  @Transactional(readOnly = true)
  public PageResult<ProjectListItemView> list(String companyId, String keyword, String ownerId,
      String customerId, String stage, String financeStatus, String archiveStatus, String status,
      LocalDate startDateFrom, LocalDate startDateTo, LocalDate endDateFrom, LocalDate endDateTo,
      String sort, int page, int size) {
    authorizationService.requirePermission("project:project:view");
    // Paging is validated before the filters, so a bad page or size is rejected first.
    Page pageRequest = page(page, size);
    // Blank id filters mean no filter; malformed ones are 400 errors, unlike the 404 that
    // normalizePublicId gives.
    String safeCompany = nullablePublicId(companyId);
    String safeOwner = nullablePublicId(ownerId);
    String safeCustomer = nullablePublicId(customerId);
    String safeKeyword = nullableTrim(keyword, 100);
    // Enum filters are trimmed and upper-cased, so "execution" matches EXECUTION.
    String safeStage = optionalEnum(stage, PROJECT_STAGES, "项目阶段");
    String safeFinanceStatus = optionalEnum(financeStatus, FINANCE_STATUSES, "财务状态");
    String safeArchiveStatus = optionalEnum(archiveStatus, ARCHIVE_STATUSES, "归档状态");
    String safeStatus = optionalEnum(status, PROJECT_STATUSES, "项目状态");
    validateRange(startDateFrom, startDateTo, "开始日期");
    validateRange(endDateFrom, endDateTo, "结束日期");
    // Only whitelisted sort keys reach the query; see orderBy.
    String orderBy = orderBy(sort);
    FinancePrincipal actor = identityContext.requirePrincipal();
    String roleCode = identityContext.requireActiveRole();
    long total = mapper.countProjects(actor.userId(), roleCode, safeCompany, safeKeyword, safeOwner,
        safeCustomer, safeStage, safeFinanceStatus, safeArchiveStatus, safeStatus, startDateFrom,
        startDateTo, endDateFrom, endDateTo);
    List<ProjectListItemView> items = mapper.listProjects(actor.userId(), roleCode, safeCompany,
        safeKeyword, safeOwner, safeCustomer, safeStage, safeFinanceStatus, safeArchiveStatus,
        safeStatus, startDateFrom, startDateTo, endDateFrom, endDateTo, orderBy,
        pageRequest.size(), pageRequest.offset()).stream().map(this::listView).toList();
    // The echoed page and size come from the validated Page.
    return new PageResult<>(items, total, pageRequest.page(), pageRequest.size());
  }

  /**
   * Builds the whole CSV in memory by paging through list with the export filters, keeps only rows
   * the caller may export, then logs and audits the result.
   */
  @Transactional
  public ProjectExportView export(ProjectExportRequest request) {
    authorizationService.requirePermission("project:project:export");
    // A null request is treated as one with every filter empty, giving the default columns and
    // sort.
    ProjectExportRequest safe = request == null ? new ProjectExportRequest(null, null, null, null,
        null, null, null, null, null, null, null, null, null, null) : request;
    List<String> columns = exportColumns(safe.columns());
    // The filter JSON is stored in the export log and its hash goes into the audit record.
    String filterJson = exportFilterJson(safe);
    String filterHash = sha256(filterJson);
    // Each page goes through list, so the same permission, filter validation and visibility rules
    // apply as for the screen; the page size is fixed at 100.
    PageResult<ProjectListItemView> first = list(safe.companyId(), safe.keyword(), safe.ownerId(),
        safe.customerId(), safe.stage(), safe.financeStatus(), safe.archiveStatus(), safe.status(),
        safe.startDateFrom(), safe.startDateTo(), safe.endDateFrom(), safe.endDateTo(), safe.sort(),
        1, 100);
    // Uses the unfiltered total, so a query matching 50,001 rows is refused even if fewer would
    // pass the per-row export scope check.
    if (first.totalElements() > EXPORT_ROW_LIMIT) {
      throw validation("导出结果超过 50000 行，请缩小筛选范围");
    }
    // Rows are filtered per page by export scope, so rows.size() can stay below totalElements; the
    // loop then stops only when a page comes back empty.
    List<ProjectListItemView> rows = new ArrayList<>(exportableRows(first.items()));
    // Page 1 was fetched above, so fetching continues from page 2.
    int page = 2;
    PageResult<ProjectListItemView> next = first;
    // Keep fetching pages until every matching row is collected or a page comes back empty
    while (!next.items().isEmpty() && rows.size() < next.totalElements()) {
      next = list(safe.companyId(), safe.keyword(), safe.ownerId(), safe.customerId(), safe.stage(),
          safe.financeStatus(), safe.archiveStatus(), safe.status(), safe.startDateFrom(),
          safe.startDateTo(), safe.endDateFrom(), safe.endDateTo(), safe.sort(), page++, 100);
      if (next.items().isEmpty()) {
        break;
      }
      rows.addAll(exportableRows(next.items()));
    }
    // The CSV is prefixed with a byte-order mark, and the content hash below is taken over the
    // text including that mark.
    String content = "\ufeff" + projectCsv(columns, rows);
    String contentSha256 = sha256(content);
    String exportId = ulidGenerator.next();
    FinancePrincipal actor = identityContext.requirePrincipal();
    String identityCode = identityContext.requireActiveRole();
    // The log stores the actor's public id and active role code together with the request id from
    // the current request context.
    mapper.insertExportLog(exportId, RequestContext.requestId(), actor.publicId(), identityCode,
        filterJson, json(columns), rows.size(), contentSha256);
    // The row count goes in the before slot and the export id and hash in the after slot, with the
    // filter hash as the reason.
    auditService.record("PROJECT_EXPORT", "PROJECT", null, "SUCCESS", filterHash,
        Map.of("rowCount", rows.size()), Map.of("exportId", exportId, "sha256", contentSha256));
    return new ProjectExportView(exportId, rows.size(), contentSha256, filterHash, columns,
        "projects.csv", content);
  }

  /**
   * Keeps only rows for which the caller holds the export scope on that row's company and project.
   */
  private List<ProjectListItemView> exportableRows(List<ProjectListItemView> rows) {
    return rows.stream()
        .filter(row -> authorizationService.hasScope("project:project:export",
            row.company().publicId(), row.publicId()))
        .toList();
  }

  /**
   * Returns the detail view once view scope on the project is confirmed.
   */
  @Transactional(readOnly = true)
  public ProjectDetailView get(String publicId) {
    ProjectRecord project = requireReadable(publicId);
    return detailView(project);
  }

  /**
   * Loads a project and requires view scope on it; a missing or malformed id is 404 before any
   * permission is checked.
   */
  @Transactional(readOnly = true)
  public ProjectRecord requireReadable(String publicId) {
    ProjectRecord project = requireProject(publicId);
    authorizationService.requireScope("project:project:view", project.getCompanyPublicId(),
        project.getPublicId());
    return project;
  }

  /**
   * Requires view scope first and then the given permission, so the caller needs both.
   */
  @Transactional(readOnly = true)
  public ProjectRecord requireReadableFor(String publicId, String permissionCode) {
    ProjectRecord project = requireReadable(publicId);
    authorizationService.requireScope(permissionCode, project.getCompanyPublicId(),
        project.getPublicId());
    return project;
  }

  /**
   * Pages the project's timeline, looked up by public id, after checking view scope.
   */
  @Transactional(readOnly = true)
  public PageResult<ProjectTimelineView> timeline(String publicId, int page, int size) {
    ProjectRecord project = requireReadable(publicId);
    Page request = page(page, size);
    long total = mapper.countTimeline(project.getPublicId());
    List<ProjectTimelineView> items = mapper
        .listTimelinePage(project.getPublicId(), request.size(), request.offset()).stream()
        .map(item -> new ProjectTimelineView(item.publicId(), item.actionCode(), item.resultCode(),
            item.reason(), item.username(), item.activeRole(), item.occurredAt()))
        .toList();
    return new PageResult<>(items, total, request.page(), request.size());
  }

  /**
   * Needs both project view scope and risk-flag view scope; flags are looked up by the internal
   * project id.
   */
  @Transactional(readOnly = true)
  public PageResult<ProjectRiskFlagView> riskFlags(String publicId, int page, int size) {
    ProjectRecord project = requireReadable(publicId);
    authorizationService.requireScope("project:risk-flag:view", project.getCompanyPublicId(),
        project.getPublicId());
    Page request = page(page, size);
    long total = mapper.countRiskFlags(project.getId());
    List<ProjectRiskFlagView> items = mapper
        .listRiskFlagsPage(project.getId(), request.size(), request.offset()).stream()
        .map(item -> riskView(item, project)).toList();
    return new PageResult<>(items, total, request.page(), request.size());
  }

  /**
   * Lists the companies, customers and owners the actor's role may pick from, for use in project
   * forms.
   */
  @Transactional(readOnly = true)
  public ProjectReferenceOptionsView references() {
    authorizationService.requirePermission("project:project:view");
    FinancePrincipal actor = identityContext.requirePrincipal();
    String roleCode = identityContext.requireActiveRole();
    return new ProjectReferenceOptionsView(
        mapper.listVisibleCompanies(actor.userId(), roleCode),
        mapper.listActiveCustomers(actor.userId(), roleCode),
        mapper.listEnabledOwners(actor.userId(), roleCode));
  }

  /**
   * Edits a DRAFT project under optimistic locking and audits the before and after detail views.
   */
  @Transactional
  public ProjectDetailView update(String publicId, ProjectUpdateRequest request) {
    ProjectRecord current = requireProject(publicId);
    authorizationService.requireScope("project:project:edit", current.getCompanyPublicId(),
        current.getPublicId());
    // The version check comes before the state check, so a stale client gets 409 even if the
    // project has since left DRAFT.
    requireVersion(current.getVersion(), request.version());
    requireState(current.getStatus(), Set.of("DRAFT"));
    validateDates(request.startDate(), request.endDate());
    // The before view is built before any setter runs, since detailView reads the record's fields.
    ProjectDetailView before = detailView(current);
    current.setName(request.name().trim());
    current.setDescription(nullableTrim(request.description(), 1_000));
    // A blank customer id clears the customer; the owner must resolve to an enabled owner or the
    // update fails.
    current.setCustomerId(resolveCustomerId(request.customerId()));
    current.setOwnerUserId(resolveOwnerId(request.ownerId()));
    current.setStartDate(request.startDate());
    current.setEndDate(request.endDate());
    current.setUpdatedBy(identityContext.requirePrincipal().userId());
    // An affected-row count other than 1 is reported as the same version conflict as the early
    // check.
    if (mapper.updateProject(current) != 1) {
      throw conflict();
    }
    // Re-reads so the after view reflects stored values, including the version and update time set
    // on write.
    ProjectRecord afterProject = requireProject(publicId);
    ProjectDetailView after = detailView(afterProject);
    auditService.recordScoped(afterProject.getCompanyPublicId(), afterProject.getPublicId(),
        "PROJECT_UPDATE", "PROJECT", afterProject.getPublicId(), "SUCCESS", null, before, after);
    return after;
  }

  /**
   * Marks a project's finance work as complete and audits it with a fixed reason.
   */
  @Transactional
  public ProjectDetailView completeFinance(String publicId,
      ProjectImportContracts.VersionCommandRequest request) {
    ProjectRecord current = requireProject(publicId);
    authorizationService.requireScope("project:project:finance-complete",
        current.getCompanyPublicId(), current.getPublicId());
    requireVersion(current.getVersion(), request.version());
    // ARCHIVED projects fail here with their own message before the finance status is checked.
    if (!FINANCE_CONFIRMABLE_PROJECT_STATUSES.contains(current.getStatus())) {
      throw state("当前项目状态不允许财务确认可归档");
    }
    // COMPLETED is not allowed, so confirming twice gives a state error.
    requireState(current.getFinanceStatus(), Set.of("PENDING", "IN_PROGRESS", "BLOCKED"));
    FinancePrincipal actor = identityContext.requirePrincipal();
    // The version from the request is passed to the update, and any count other than 1 is a
    // conflict.
    if (mapper.completeFinance(current.getId(), request.version(), actor.userId()) != 1) {
      throw conflict();
    }
    ProjectRecord afterProject = requireProject(publicId);
    ProjectDetailView after = detailView(afterProject);
    // The before view is built from the record loaded before the update.
    auditService.recordScoped(afterProject.getCompanyPublicId(), afterProject.getPublicId(),
        "PROJECT_FINANCE_CONFIRM", "PROJECT", afterProject.getPublicId(), "SUCCESS",
        "财务确认可归档", detailView(current), after);
    return after;
  }

  /**
   * Moves a DRAFT project to ACTIVE when a linked source is approved, recording the source public
   * id as the audit reason.
   */
  @Transactional
  public void activateFromApprovedSource(String projectPublicId, String sourcePublicId) {
    ProjectRecord current = requireProject(projectPublicId);
    // An already ACTIVE project returns without writing or auditing, so repeated calls do nothing.
    if ("ACTIVE".equals(current.getStatus())) {
      return;
    }
    // Any status other than DRAFT or ACTIVE raises a state error.
    requireState(current.getStatus(), Set.of("DRAFT"));
    long actorId = identityContext.requirePrincipal().userId();
    // Uses the version just read rather than one from a client; a concurrent change still yields
    // 409.
    if (mapper.activateProject(current.getId(), current.getVersion(), actorId) != 1) {
      throw conflict();
    }
    ProjectRecord activated = requireProject(projectPublicId);
    ProjectDetailView after = detailView(activated);
    auditService.recordScoped(activated.getCompanyPublicId(), activated.getPublicId(),
        "PROJECT_ACTIVATE_FROM_OA01", "PROJECT", activated.getPublicId(), "SUCCESS",
        sourcePublicId, detailView(current), after);
  }

  /**
   * Adds a risk flag to an open project after checking its type, effective window and overlap with
   * flags of the same type.
   */
  @Transactional
  public ProjectRiskFlagView createRiskFlag(String projectPublicId,
      ProjectRiskFlagCreateRequest request) {
    ProjectRecord project = requireProject(projectPublicId);
    authorizationService.requireScope("project:risk-flag:create",
        project.getCompanyPublicId(), project.getPublicId());
    // Closed or archived projects take no new flags, matching the CREATE_RISK_FLAG rule in
    // projectActions.
    if (Set.of("CLOSED", "ARCHIVED").contains(project.getStatus())) {
      throw state("已关闭或归档项目不能新增风险标记");
    }
    // A missing or unknown risk type is a 422 validation error, not the 400 used for query
    // filters.
    String riskType = requiredRequestEnum(request.riskType(), RISK_TYPES, "风险类型");
    // Times are converted to UTC wall-clock values; a missing start defaults to now in UTC. For
    // example 09:00+08:00 is stored as 01:00.
    LocalDateTime effectiveFrom = utc(request.effectiveFrom(), LocalDateTime.now(ZoneOffset.UTC));
    // A null end leaves the flag open-ended.
    LocalDateTime effectiveUntil =
        request.effectiveUntil() == null ? null : utc(request.effectiveUntil(), null);
    // An end equal to the start is allowed; only an end strictly before it is rejected.
    if (effectiveUntil != null && effectiveUntil.isBefore(effectiveFrom)) {
      throw validation("风险结束时间不能早于开始时间");
    }
    // The overlap check gets the project, type and UTC window, including a null end, and any count
    // above zero is a 409.
    if (mapper.countOverlappingRisk(project.getId(), riskType, effectiveFrom,
        effectiveUntil) > 0) {
      throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.DUPLICATE_RESOURCE,
          "该项目已存在同类型且生效期重叠的风险标记");
    }
    FinancePrincipal actor = identityContext.requirePrincipal();
    ProjectRiskFlagRecord risk = new ProjectRiskFlagRecord();
    risk.setPublicId(ulidGenerator.next());
    risk.setProjectId(project.getId());
    risk.setRiskType(riskType);
    risk.setReason(request.reason().trim());
    risk.setEffectiveFrom(effectiveFrom);
    risk.setEffectiveUntil(effectiveUntil);
    // Whether the flag is blocking is taken from the request as given.
    risk.setBlocking(request.blocking());
    risk.setCreatedBy(actor.userId());
    risk.setUpdatedBy(actor.userId());
    mapper.insertRiskFlag(risk);
    // Re-reads the flag so the view carries stored fields such as creator name and creation time.
    ProjectRiskFlagView view = riskView(requireRisk(risk.getPublicId()), project);
    auditService.recordScoped(project.getCompanyPublicId(), project.getPublicId(),
        "PROJECT_RISK_FLAG_CREATE", "PROJECT", project.getPublicId(), "SUCCESS",
        request.reason().trim(), null, view);
    return view;
  }

  /**
   * Resolves an ACTIVE risk flag of the given project under optimistic locking, with a trimmed
   * reason.
   */
  @Transactional
  public ProjectRiskFlagView resolveRiskFlag(String projectPublicId, String riskPublicId,
      ProjectRiskFlagResolveRequest request) {
    // Scope is checked on the project named in the path, and the flag must belong to that project.
    ProjectRecord project = requireProject(projectPublicId);
    authorizationService.requireScope("project:risk-flag:resolve",
        project.getCompanyPublicId(), project.getPublicId());
    ProjectRiskFlagRecord risk = requireRisk(riskPublicId);
    // A flag that belongs to another project gets the same 404 as a missing one.
    if (risk.getProjectId() != project.getId()) {
      throw notFound();
    }
    // A stale version gives 409, and a flag that is no longer ACTIVE gives a state error.
    requireVersion(risk.getVersion(), request.version());
    requireState(risk.getStatus(), Set.of("ACTIVE"));
    ProjectRiskFlagView before = riskView(risk, project);
    // The resolve write carries the request version and actor id, and any count other than 1 is a
    // conflict.
    if (mapper.resolveRiskFlag(risk.getId(), request.version(), request.reason().trim(),
        identityContext.requirePrincipal().userId()) != 1) {
      throw conflict();
    }
    ProjectRiskFlagView after = riskView(requireRisk(riskPublicId), project);
    auditService.recordScoped(project.getCompanyPublicId(), project.getPublicId(),
        "PROJECT_RISK_FLAG_RESOLVE", "PROJECT", project.getPublicId(), "SUCCESS",
        request.reason().trim(), before, after);
    return after;
  }

  /**
   * Builds the full project view, masking each overview figure by its own permission scope and
   * loading risk flags only when they may be seen.
   */
  private ProjectDetailView detailView(ProjectRecord project) {
    // Actions are computed from the record as given, so they reflect its status at the time it was
    // read.
    Set<String> actions = projectActions(project);
    boolean canViewRisks = authorizationService.hasScope("project:risk-flag:view",
        project.getCompanyPublicId(), project.getPublicId());
    // Without risk view scope the list is empty and the active risk count below is shown as 0.
    List<ProjectRiskFlagView> risks = canViewRisks
        ? mapper.listRiskFlags(project.getId()).stream().map(risk -> riskView(risk, project)).toList()
        : List.of();
    // The timeline is not paged here, unlike the timeline method.
    List<ProjectTimelineView> timeline = mapper.listTimeline(project.getPublicId()).stream()
        .map(item -> new ProjectTimelineView(item.publicId(), item.actionCode(), item.resultCode(),
            item.reason(), item.username(), item.activeRole(), item.occurredAt()))
        .toList();
    // Hidden money shows as "0.00" and hidden counts as 0, so a masked figure cannot be told apart
    // from a real zero.
    return new ProjectDetailView(project.getPublicId(), project.getBusinessNo(), project.getName(),
        project.getDescription(), reference(project.getCompanyPublicId(), project.getCompanyName()),
        reference(project.getCustomerPublicId(), project.getCustomerName()),
        reference(project.getOwnerPublicId(), project.getOwnerName()), project.getStartDate(),
        project.getEndDate(), project.getCurrency(), project.getStage(),
        project.getFinanceStatus(), project.getArchiveStatus(), project.getStatus(),
        project.getVersion(), project.getCreatedAt(), project.getUpdatedAt(),
        new ProjectOverviewView(
            visibleMoney("contractcost:ledger:view", project, project.getContractAmount()),
            visibleMoney("receivable:receipt:view", project, project.getConfirmedReceipt()),
            visibleMoney("payment:request:view", project, project.getPaidAmount()),
            visibleMoney("payment:request:view", project, project.getAvailableBalance()),
            visibleCount("source:form:view", project, project.getSourceFormCount()),
            visibleCount("contractcost:ledger:view", project, project.getContractCount()),
            visibleCount("receivable:receipt:view", project, project.getReceiptCount()),
            visibleCount("receivable:invoice:view", project, project.getInvoiceCount()),
            visibleCount("payment:request:view", project, project.getPaymentCount()),
            visibleCount("source:form:view", project, project.getProgressCount()),
            visibleCount("source:form:view", project, project.getPeopleCount()),
            visibleCount("accounting:event:view", project, project.getAccountingCount()),
            visibleCount("accounting:voucher:view", project, project.getVoucherCount()),
            visibleCount("source:form:view", project, project.getPendingTaskCount()),
            visibleCount("archive:file:view", project, project.getFileCount()),
            canViewRisks ? project.getActiveRiskCount() : 0,
            visibleCount("archive:package:view", project, project.getDocumentCompleteness()) == 0
                ? 0 : project.getDocumentCompleteness()),
        risks, timeline, actions);
  }

  /**
   * Returns the amount as a two-decimal string when the caller holds the permission on this
   * project, otherwise "0.00".
   */
  private String visibleMoney(String permission, ProjectRecord project, BigDecimal value) {
    return authorizationService.hasScope(permission, project.getCompanyPublicId(), project.getPublicId())
        ? money(value) : money(BigDecimal.ZERO);
  }

  /**
   * Returns the count when the caller holds the permission on this project, otherwise 0.
   */
  private int visibleCount(String permission, ProjectRecord project, int value) {
    return authorizationService.hasScope(permission, project.getCompanyPublicId(), project.getPublicId())
        ? value : 0;
  }

  /**
   * Builds a list row with the same masking as the detail view but only three amounts and two
   * counts; export reads its cells from this row.
   */
  private ProjectListItemView listView(ProjectRecord project) {
    return new ProjectListItemView(project.getPublicId(), project.getBusinessNo(), project.getName(),
        reference(project.getCompanyPublicId(), project.getCompanyName()),
        reference(project.getCustomerPublicId(), project.getCustomerName()),
        reference(project.getOwnerPublicId(), project.getOwnerName()),
        visibleMoney("contractcost:ledger:view", project, project.getContractAmount()),
        visibleMoney("receivable:receipt:view", project, project.getConfirmedReceipt()),
        visibleMoney("payment:request:view", project, project.getPaidAmount()),
        project.getCurrency(), project.getStage(), project.getFinanceStatus(), project.getArchiveStatus(), project.getStatus(),
        visibleCount("source:form:view", project, project.getPendingTaskCount()),
        visibleCount("archive:package:view", project, project.getDocumentCompleteness()),
        project.getStartDate(),
        project.getEndDate(), project.getVersion(), project.getUpdatedAt(), projectActions(project));
  }

  /**
   * Offers RESOLVE only for ACTIVE flags when the caller holds resolve scope on the owning
   * project.
   */
  private ProjectRiskFlagView riskView(ProjectRiskFlagRecord risk, ProjectRecord project) {
    Set<String> actions = new LinkedHashSet<>();
    if ("ACTIVE".equals(risk.getStatus()) && authorizationService.hasScope("project:risk-flag:resolve",
        project.getCompanyPublicId(), project.getPublicId())) {
      actions.add("RESOLVE");
    }
    return new ProjectRiskFlagView(risk.getPublicId(), risk.getRiskType(), risk.getReason(),
        risk.getEffectiveFrom(), risk.getEffectiveUntil(), risk.isBlocking(), risk.getStatus(),
        risk.getVersion(), risk.getCreatedByName(), risk.getCreatedAt(), risk.getResolvedReason(),
        risk.getResolvedByName(), risk.getResolvedAt(), Set.copyOf(actions));
  }

  /**
   * Each action mirrors the checks its command makes, so the client is shown only actions whose
   * status and scope rules currently pass.
   */
  private Set<String> projectActions(ProjectRecord project) {
    Set<String> actions = new LinkedHashSet<>();
    if ("DRAFT".equals(project.getStatus()) && authorizationService.hasScope("project:project:edit",
        project.getCompanyPublicId(), project.getPublicId())) {
      actions.add("EDIT");
    }
    // CONFIRM_FINANCE needs a confirmable project status, a finance status other than COMPLETED,
    // and the scope.
    if (FINANCE_CONFIRMABLE_PROJECT_STATUSES.contains(project.getStatus())
        && Set.of("PENDING", "IN_PROGRESS", "BLOCKED").contains(project.getFinanceStatus())
        && authorizationService.hasScope("project:project:finance-complete",
            project.getCompanyPublicId(), project.getPublicId())) {
      actions.add("CONFIRM_FINANCE");
    }
    if (!Set.of("CLOSED", "ARCHIVED").contains(project.getStatus()) && authorizationService
        .hasScope("project:risk-flag:create", project.getCompanyPublicId(), project.getPublicId())) {
      actions.add("CREATE_RISK_FLAG");
    }
    // EXPORT depends on scope alone, whatever the project's status.
    if (authorizationService.hasScope("project:project:export", project.getCompanyPublicId(),
        project.getPublicId())) {
      actions.add("EXPORT");
    }
    return Set.copyOf(actions);
  }

  /**
   * Validates the requested export columns and keeps their order. Duplicates collapse to the first
   * occurrence, for example ["name", " name", "status"] gives [name, status].
   */
  private List<String> exportColumns(String[] requested) {
    if (requested == null || requested.length == 0) {
      return DEFAULT_EXPORT_COLUMNS;
    }
    LinkedHashSet<String> selected = new LinkedHashSet<>();
    for (String value : requested) {
      // A null entry becomes "" and so fails the allow-list check.
      String column = value == null ? "" : value.trim();
      if (!EXPORT_COLUMNS.contains(column)) {
        throw query("导出列不在允许范围内");
      }
      selected.add(column);
    }
    if (selected.isEmpty()) {
      throw query("至少选择一列导出字段");
    }
    // Returns an unmodifiable list.
    return List.copyOf(selected);
  }

  /**
   * Serializes the raw export filters into JSON whose hash goes into the audit record and which is
   * stored in the export log.
   */
  private String exportFilterJson(ProjectExportRequest request) {
    // An insertion-ordered map keeps key order fixed, so identical filters always give identical
    // JSON and hash; values are not normalized, so "active" and "ACTIVE" hash differently.
    Map<String, Object> filter = new LinkedHashMap<>();
    filter.put("companyId", request.companyId());
    filter.put("keyword", request.keyword());
    filter.put("ownerId", request.ownerId());
    filter.put("customerId", request.customerId());
    filter.put("stage", request.stage());
    filter.put("financeStatus", request.financeStatus());
    filter.put("archiveStatus", request.archiveStatus());
    filter.put("status", request.status());
    filter.put("startDateFrom", request.startDateFrom());
    filter.put("startDateTo", request.startDateTo());
    filter.put("endDateFrom", request.endDateFrom());
    filter.put("endDateTo", request.endDateTo());
    // The blank-sort default matches the one orderBy applies, so the recorded sort is the one
    // actually used.
    filter.put("sort", request.sort() == null || request.sort().isBlank() ? "updatedAt,desc" : request.sort());
    return json(filter);
  }

  /**
   * Writes a header line of column keys, then one line per row, every cell quoted and each line
   * ending with a newline.
   */
  private String projectCsv(List<String> columns, List<ProjectListItemView> rows) {
    StringBuilder output = new StringBuilder();
    // The reduce joins cells with commas; an empty column list would give an empty line.
    output.append(columns.stream().map(ProjectApplicationService::csvCell)
        .reduce((left, right) -> left + "," + right).orElse("")).append('\n');
    for (ProjectListItemView row : rows) {
      List<String> values = columns.stream().map(column -> projectColumn(row, column)).toList();
      output.append(values.stream().map(ProjectApplicationService::csvCell)
          .reduce((left, right) -> left + "," + right).orElse("")).append('\n');
    }
    return output.toString();
  }

  /**
   * Maps an allowed column key to the row's text. Null dates and timestamps become "null" through
   * String.valueOf, which csvCell turns into an empty cell.
   */
  private String projectColumn(ProjectListItemView row, String column) {
    return switch (column) {
      case "publicId" -> row.publicId();
      case "businessNo" -> row.businessNo();
      case "name" -> row.name();
      case "company" -> referenceName(row.company());
      case "customer" -> referenceName(row.customer());
      case "owner" -> referenceName(row.owner());
      case "contractAmount" -> row.contractAmount();
      case "receivedAmount" -> row.receivedAmount();
      case "paidAmount" -> row.paidAmount();
      case "currency" -> row.currency();
      case "stage" -> row.stage();
      case "financeStatus" -> row.financeStatus();
      case "archiveStatus" -> row.archiveStatus();
      case "status" -> row.status();
      case "pendingTaskCount" -> Integer.toString(row.pendingTaskCount());
      case "documentCompleteness" -> Integer.toString(row.documentCompleteness());
      case "startDate" -> String.valueOf(row.startDate());
      case "endDate" -> String.valueOf(row.endDate());
      case "version" -> Long.toString(row.version());
      case "updatedAt" -> String.valueOf(row.updatedAt());
      default -> "";
    };
  }

  /**
   * A project without a customer or owner has a null reference, which exports as an empty cell.
   */
  private String referenceName(ProjectReferenceView reference) {
    return reference == null ? "" : reference.name();
  }

  /**
   * Null and the literal text "null" both become empty. Embedded quotes are doubled and the value
   * is wrapped in quotes, so commas and newlines stay inside one cell.
   */
  private static String csvCell(String value) {
    String safe = value == null || "null".equals(value) ? "" : value;
    // Prefix formula-like values so spreadsheet applications treat them as plain text
    if (isSpreadsheetFormula(safe)) {
      // Amount strings such as "-12.50" also start with a minus sign and are written as '-12.50.
      safe = "'" + safe;
    }
    return "\"" + safe.replace("\"", "\"\"") + "\"";
  }

  /**
   * Skips leading whitespace and then tests the first character against =, +, - and @; for example
   * "  =SUM(A1)" is a formula and "a=b" is not.
   */
  private static boolean isSpreadsheetFormula(String value) {
    int index = 0;
    while (index < value.length() && Character.isWhitespace(value.charAt(index))) {
      index++;
    }
    return index < value.length() && "=+-@".indexOf(value.charAt(index)) >= 0;
  }

  /**
   * Any serialization failure becomes an IllegalStateException.
   */
  private String json(Object value) {
    try {
      return objectMapper.writeValueAsString(value);
    } catch (JsonProcessingException exception) {
      throw new IllegalStateException("项目导出元数据无法序列化", exception);
    }
  }

  /**
   * Returns the SHA-256 of the UTF-8 bytes as 64 lower-case hex characters.
   */
  private static String sha256(String value) {
    try {
      return HexFormat.of().formatHex(
          MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException exception) {
      throw new IllegalStateException("SHA-256 is not available", exception);
    }
  }

  /**
   * Yields null when the public id is null, so absent links appear as null in views.
   */
  private ProjectReferenceView reference(String publicId, String name) {
    return publicId == null ? null : new ProjectReferenceView(publicId, name);
  }

  /**
   * Malformed ids and missing rows both give 404, the first with this specific message.
   */
  private ProjectRecord requireProject(String publicId) {
    String normalized = normalizePublicId(publicId, "项目不存在或已不可用");
    ProjectRecord project = mapper.findProject(normalized);
    if (project == null) {
      throw notFound();
    }
    return project;
  }

  private ProjectRiskFlagRecord requireRisk(String publicId) {
    String normalized = normalizePublicId(publicId, "风险标记不存在或已不可用");
    ProjectRiskFlagRecord risk = mapper.findRiskFlag(normalized);
    if (risk == null) {
      throw notFound();
    }
    return risk;
  }

  /**
   * Blank means no customer; a non-blank id must match the ULID format and name an active
   * customer.
   */
  private Long resolveCustomerId(String publicId) {
    if (publicId == null || publicId.isBlank()) {
      return null;
    }
    Long id = mapper.findActiveCustomerId(normalizePublicId(publicId, "客户不存在或未生效"));
    if (id == null) {
      throw validation("客户不存在、未生效或不是客户类型");
    }
    return id;
  }

  /**
   * The owner is mandatory: a null or malformed id gives 404 through normalizePublicId, and an
   * unknown or disabled owner gives 422.
   */
  private Long resolveOwnerId(String publicId) {
    Long id = mapper.findEnabledOwnerId(normalizePublicId(publicId, "项目负责人不存在或已停用"));
    if (id == null) {
      throw validation("项目负责人不存在、已停用或没有项目管理身份");
    }
    return id;
  }

  /**
   * NFKC folds compatibility forms before upper-casing, for example full-width "ｐｒｊ-００１" becomes
   * "PRJ-001".
   */
  private String normalizeCode(String value) {
    return Normalizer.normalize(value.trim(), Normalizer.Form.NFKC).toUpperCase(Locale.ROOT);
  }

  /**
   * Trims and upper-cases before matching, so " 01abc…" in lower case is accepted; null or
   * non-matching input is a 404 carrying the given message.
   */
  private String normalizePublicId(String value, String message) {
    String normalized = value == null ? null : value.trim().toUpperCase(Locale.ROOT);
    if (normalized == null || !normalized.matches(ULID_PATTERN)) {
      throw new BusinessException(HttpStatus.NOT_FOUND, ErrorCode.RESOURCE_NOT_FOUND, message);
    }
    return normalized;
  }

  /**
   * Filter variant: blank gives null (no filter), and a bad format gives a 400 query error instead
   * of 404.
   */
  private String nullablePublicId(String value) {
    if (value == null || value.isBlank()) {
      return null;
    }
    String normalized = value.trim().toUpperCase(Locale.ROOT);
    if (!normalized.matches(ULID_PATTERN)) {
      throw query("筛选条件中的业务 ID 格式不正确");
    }
    return normalized;
  }

  /**
   * Blank gives null; a trimmed value longer than maxLength is a 400 query error, including for
   * the description in create and update.
   */
  private String nullableTrim(String value, int maxLength) {
    if (value == null || value.isBlank()) {
      return null;
    }
    String trimmed = value.trim();
    if (trimmed.length() > maxLength) {
      throw query("查询或字段内容超过长度限制");
    }
    return trimmed;
  }

  /**
   * Blank means no filter; otherwise the value must be an allowed enum after trimming and
   * upper-casing.
   */
  private String optionalEnum(String value, Set<String> allowed, String label) {
    return value == null || value.isBlank() ? null : requiredQueryEnum(value, allowed, label);
  }

  /**
   * Query parameters that fail the check are 400 errors.
   */
  private String requiredQueryEnum(String value, Set<String> allowed, String label) {
    String normalized = value.trim().toUpperCase(Locale.ROOT);
    if (!allowed.contains(normalized)) {
      throw query(label + "不在允许范围内");
    }
    return normalized;
  }

  /**
   * Request-body variant: null becomes "", which no allowed set contains, and failures are 422
   * validation errors.
   */
  private String requiredRequestEnum(String value, Set<String> allowed, String label) {
    String normalized = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    if (!allowed.contains(normalized)) {
      throw validation(label + "不在允许范围内");
    }
    return normalized;
  }

  /**
   * Parses "key,direction" into an ORDER BY fragment, for example "businessNo,asc" becomes
   * "project.business_no ASC".
   */
  private String orderBy(String sort) {
    String value = sort == null || sort.isBlank() ? "updatedAt,desc" : sort.trim();
    // The limit of -1 keeps trailing empty parts, so "name," gives two parts and then fails the
    // direction check; "name" alone has one part and is rejected.
    String[] parts = value.split(",", -1);
    if (parts.length != 2 || !SORT_COLUMNS.containsKey(parts[0])) {
      throw query("排序字段不在允许范围内");
    }
    // Only the direction is case-insensitive; the key is matched exactly, and a space after the
    // comma fails the direction check.
    String direction = parts[1].toUpperCase(Locale.ROOT);
    if (!Set.of("ASC", "DESC").contains(direction)) {
      throw query("排序方向只允许 asc 或 desc");
    }
    return SORT_COLUMNS.get(parts[0]) + " " + direction;
  }

  /**
   * Page numbers start at 1 and size must be 20, 50 or 100; for example page 3 with size 50 gives
   * offset 100.
   */
  private Page page(int page, int size) {
    if (page < 1 || !Set.of(20, 50, 100).contains(size)) {
      throw query("页码从 1 开始，每页只允许 20、50 或 100 条");
    }
    // Computed in long so that page numbers near Integer.MAX_VALUE times 100 cannot overflow
    // before the range check.
    long offset = (long) (page - 1) * size;
    if (offset > Integer.MAX_VALUE) {
      throw query("页码超出允许范围");
    }
    return new Page(page, size, (int) offset);
  }

  /**
   * Either date may be absent; only an end strictly before the start is a 422 validation error.
   */
  private void validateDates(LocalDate startDate, LocalDate endDate) {
    if (startDate != null && endDate != null && endDate.isBefore(startDate)) {
      throw validation("项目结束日期不能早于开始日期");
    }
  }

  /**
   * Same rule for filter ranges, reported as a 400 query error labelled with the range name.
   */
  private void validateRange(LocalDate from, LocalDate to, String label) {
    if (from != null && to != null && to.isBefore(from)) {
      throw query(label + "范围的结束日期不能早于开始日期");
    }
  }

  /**
   * Converts to UTC and drops the offset; null returns the given default, which may itself be
   * null.
   */
  private LocalDateTime utc(OffsetDateTime value, LocalDateTime defaultValue) {
    return value == null ? defaultValue : value.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
  }

  /**
   * Formats with exactly two decimals, null counting as zero. RoundingMode.UNNECESSARY raises
   * ArithmeticException when rounding is needed, for example 1.5 gives "1.50" but 1.005 throws.
   */
  private String money(BigDecimal value) {
    return (value == null ? BigDecimal.ZERO : value).setScale(2, RoundingMode.UNNECESSARY).toPlainString();
  }

  /**
   * Optimistic-lock check before a write; a mismatch is a 409 conflict.
   */
  private void requireVersion(long current, long requested) {
    if (current != requested) {
      throw conflict();
    }
  }

  /**
   * Generic state guard used for project status, finance status and risk status.
   */
  private void requireState(String current, Set<String> allowed) {
    if (!allowed.contains(current)) {
      throw state("当前状态不允许执行该操作");
    }
  }

  /**
   * 400 for bad query parameters and export options.
   */
  private BusinessException query(String message) {
    return new BusinessException(HttpStatus.BAD_REQUEST, ErrorCode.QUERY_PARAMETER_INVALID, message);
  }

  /**
   * 422 for request bodies that fail business validation.
   */
  private BusinessException validation(String message) {
    return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED, message);
  }

  /**
   * 422 when the current status forbids the operation.
   */
  private BusinessException state(String message) {
    return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.INVALID_STATE_TRANSITION, message);
  }

  /**
   * 409 for version mismatches and for updates that touch a row count other than one.
   */
  private BusinessException conflict() {
    return new BusinessException(HttpStatus.CONFLICT, ErrorCode.VERSION_CONFLICT,
        "数据已被其他人更新，请重新加载后再操作");
  }

  /**
   * Shared 404 used for missing projects and for flags that are missing or belong to another
   * project.
   */
  private BusinessException notFound() {
    return new BusinessException(HttpStatus.NOT_FOUND, ErrorCode.RESOURCE_NOT_FOUND, "项目或风险标记不存在");
  }

  /**
   * Validated paging values; the offset fits in an int because page() checks it before building
   * this.
   */
  private record Page(int page, int size, int offset) {}
}
