/*
 * Exposes project endpoints under /api/v1/projects, and each one is guarded by a @PreAuthorize
 * permission check on the authorizationService bean. Each handler forwards to
 * ProjectApplicationService or ProjectImportApplicationService and wraps the result in
 * ApiResponse.ok. Import creation, import confirmation and finance completion go through
 * IdempotencyApplicationService.execute with a key, HTTP method, request URI, request body, result
 * TypeReference and a supplier that does the real work. Imports run in steps: POST /imports
 * returns a batch summary, GET /imports/{publicId} reads it back, and POST
 * /imports/{publicId}/confirm with a version returns the resulting project details.
 */
package com.dorlefen.finance.project.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dorlefen.finance.project.application.ProjectApplicationService;
import com.dorlefen.finance.project.application.ProjectImportApplicationService;
import com.dorlefen.finance.shared.api.ApiResponse;
import com.dorlefen.finance.shared.api.PageResult;
import com.dorlefen.finance.shared.idempotency.IdempotencyApplicationService;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.time.LocalDate;
import java.util.List;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/projects")
public class ProjectController {

    private final ProjectApplicationService service;
    private final ProjectImportApplicationService importService;
    private final IdempotencyApplicationService idempotencyService;

    public ProjectController(ProjectApplicationService service,
                             ProjectImportApplicationService importService,
            IdempotencyApplicationService idempotencyService) {
        this.service = service;
        this.importService = importService;
        this.idempotencyService = idempotencyService;
    }

    @PostMapping
    @PreAuthorize("@authorizationService.hasPermission('project:project:create')")
    public ApiResponse<ProjectDetailView> create(@Valid @RequestBody ProjectCreateRequest request) {
        return ApiResponse.ok(service.create(request));
    }

    /**
     * Every filter is optional and reaches the service as null when omitted; dates must be ISO
     * yyyy-MM-dd, and sort, page and size fall back to "updatedAt,desc", 1 and 20, with no range
     * checks in this method.
     */
    @GetMapping
    @PreAuthorize("@authorizationService.hasPermission('project:project:view')")
    public ApiResponse<List<ProjectListItemView>> list(@RequestParam(required = false) String companyId,
                                                       @RequestParam(required = false) String keyword,
                                                       @RequestParam(required = false) String ownerId,
                                                       @RequestParam(required = false) String customerId,
                                                       @RequestParam(required = false) String stage,
                                                       @RequestParam(required = false) String financeStatus,
                                                       @RequestParam(required = false) String archiveStatus,
                                                       @RequestParam(required = false) String status,
                                                       @RequestParam(required = false)
                                                       @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate startDateFrom,
                                                       @RequestParam(required = false)
                                                       @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate startDateTo,
                                                       @RequestParam(required = false)
                                                       @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate endDateFrom,
                                                       @RequestParam(required = false)
                                                       @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate endDateTo,
                                                       @RequestParam(defaultValue = "updatedAt,desc") String sort,
                                                       @RequestParam(defaultValue = "1") int page,
                                                       @RequestParam(defaultValue = "20") int size) {
        // Most of these parameters are Strings, so reordering them would still compile but would
        // silently send values to the wrong filters; the order must match service.list exactly.
        PageResult<ProjectListItemView> result = service.list(companyId, keyword, ownerId, customerId, stage,
            financeStatus, archiveStatus, status, startDateFrom, startDateTo, endDateFrom, endDateTo,
                sort, page, size);
        // The page items and the paging metadata are passed to ApiResponse separately.
        return ApiResponse.ok(result.items(), result.meta());
    }

    @PostMapping("/exports")
    @PreAuthorize("@authorizationService.hasPermission('project:project:export')")
    public ApiResponse<ProjectExportView> export(@Valid @RequestBody(required = false) ProjectExportRequest request) {
        return ApiResponse.ok(service.export(request));
    }

    /**
     * The Idempotency-Key header is required here, so a request without it fails before the
     * handler runs.
     */
    @PostMapping("/imports")
    @PreAuthorize("@authorizationService.hasPermission('project:project:create')")
    public ApiResponse<ProjectImportViews.ProjectImportSummaryView> importProjects(
            @RequestHeader("Idempotency-Key") String idempotencyKey,
            @Valid @RequestBody ProjectImportContracts.ProjectImportRequest request,
            HttpServletRequest httpRequest) {
        // The method is the literal "POST" and the URI is taken from the request;
        // importService.create runs only inside the supplier that execute receives, and the
        // TypeReference gives execute the generic result type.
        return ApiResponse.ok(idempotencyService.execute(idempotencyKey, "POST", httpRequest.getRequestURI(),
                request, new TypeReference<ProjectImportViews.ProjectImportSummaryView>() {},
                () -> importService.create(request)));
    }

    /**
     * Reading an import batch requires the create permission rather than view, the same permission
     * as every other import endpoint.
     */
    @GetMapping("/imports/{publicId}")
    @PreAuthorize("@authorizationService.hasPermission('project:project:create')")
    public ApiResponse<ProjectImportViews.ProjectImportSummaryView> getImport(@PathVariable String publicId) {
        return ApiResponse.ok(importService.get(publicId));
    }

    @PostMapping("/imports/{publicId}/confirm")
    @PreAuthorize("@authorizationService.hasPermission('project:project:create')")
    public ApiResponse<List<ProjectDetailView>> confirmImport(
            @PathVariable String publicId,
            @RequestHeader("Idempotency-Key") String idempotencyKey,
            @Valid @RequestBody ProjectImportContracts.VersionCommandRequest request,
            HttpServletRequest httpRequest) {
        // The version from the body is the only command data passed to importService.confirm, and
        // the TypeReference carries List<ProjectDetailView> as the result type.
        return ApiResponse.ok(idempotencyService.execute(idempotencyKey, "POST", httpRequest.getRequestURI(),
                request, new TypeReference<List<ProjectDetailView>>() {},
                () -> importService.confirm(publicId, request.version())));
    }

    /**
     * Spring prefers literal segments over patterns, so GET /references and GET
     * /imports/{publicId} reach their own handlers instead of this one.
     */
    @GetMapping("/{publicId}")
    @PreAuthorize("@authorizationService.hasPermission('project:project:view')")
    public ApiResponse<ProjectDetailView> get(@PathVariable String publicId) {
        return ApiResponse.ok(service.get(publicId));
    }

    @GetMapping("/references")
    @PreAuthorize("@authorizationService.hasPermission('project:project:view')")
    public ApiResponse<ProjectReferenceOptionsView> references() {
        return ApiResponse.ok(service.references());
    }

    /**
     * PATCH with a validated ProjectUpdateRequest; the service receives the path id and the body
     * unchanged.
     */
    @PatchMapping("/{publicId}")
    @PreAuthorize("@authorizationService.hasPermission('project:project:edit')")
    public ApiResponse<ProjectDetailView> update(@PathVariable String publicId,
                                                 @Valid @RequestBody ProjectUpdateRequest request) {
        return ApiResponse.ok(service.update(publicId, request));
    }

    @PostMapping("/{publicId}/finance-complete")
    @Operation(operationId = "completeProjectFinance", summary = "确认项目财务资料完整")
    @PreAuthorize("@authorizationService.hasPermission('project:project:finance-complete')")
    public ApiResponse<ProjectDetailView> completeFinance(
            @PathVariable String publicId,
            @Valid @RequestBody ProjectImportContracts.VersionCommandRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest) {
        return ApiResponse.ok(idempotencyService.execute(key, httpRequest.getMethod(),
                httpRequest.getRequestURI(), request, new TypeReference<ProjectDetailView>() {},
                () -> service.completeFinance(publicId, request)));
    }

    /**
     * Creating and resolving risk flags each require their own risk-flag permission and call the
     * service directly, with no idempotency wrapper.
     */
    @PostMapping("/{publicId}/risk-flags")
    @PreAuthorize("@authorizationService.hasPermission('project:risk-flag:create')")
    public ApiResponse<ProjectRiskFlagView> createRiskFlag(@PathVariable String publicId,
                                                           @Valid @RequestBody ProjectRiskFlagCreateRequest request) {
        return ApiResponse.ok(service.createRiskFlag(publicId, request));
    }

    @PostMapping("/{publicId}/risk-flags/{riskPublicId}/resolve")
    @PreAuthorize("@authorizationService.hasPermission('project:risk-flag:resolve')")
    public ApiResponse<ProjectRiskFlagView> resolveRiskFlag(@PathVariable String publicId,
                                                            @PathVariable String riskPublicId,
                                                            @Valid @RequestBody ProjectRiskFlagResolveRequest request) {
        // Both the project id and the risk flag id from the path are passed, together with the
        // validated body carrying version and reason.
        return ApiResponse.ok(service.resolveRiskFlag(publicId, riskPublicId, request));
    }
}
