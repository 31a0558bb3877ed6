/*
 * Serves the source-form REST endpoints under /api/v1/source. These cover template and reference
 * lookups, form listing and detail, form create, update, validate, submit, withdraw and void, and
 * import batch creation, lookup and confirmation. Every endpoint is guarded by a @PreAuthorize
 * permission check on the authorizationService bean. Read endpoints call the application services
 * directly. Each POST or PATCH endpoint instead routes its service call through command, which
 * hands the Idempotency-Key header, HTTP method, URI and body to the idempotency service together
 * with a deferred action. Every result is wrapped by ApiResponse.ok.
 */
package com.dorlefen.finance.source.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dorlefen.finance.shared.api.ApiResponse;
import com.dorlefen.finance.shared.api.PageResult;
import com.dorlefen.finance.shared.idempotency.IdempotencyApplicationService;
import com.dorlefen.finance.source.application.SourceFormApplicationService;
import com.dorlefen.finance.source.application.SourceImportApplicationService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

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
@RequestMapping("/api/v1/source")
public class SourceFormController {

    private final SourceFormApplicationService service;
    private final SourceImportApplicationService importService;
    /**
     * Used only through command, which every state-changing endpoint calls.
     */
    private final IdempotencyApplicationService idempotencyService;

    public SourceFormController(
            SourceFormApplicationService service,
            SourceImportApplicationService importService,
            IdempotencyApplicationService idempotencyService) {
        this.service = service;
        this.importService = importService;
        this.idempotencyService = idempotencyService;
    }

    @GetMapping("/templates")
    @PreAuthorize("@authorizationService.hasPermission('source:template:view')")
    public ApiResponse<List<SourceContracts.TemplateView>> templates() {
        return ApiResponse.ok(service.listTemplates());
    }

    /**
     * version binds to a primitive int, so a non-numeric path segment fails binding before the
     * service is reached.
     */
    @GetMapping("/templates/{formType}/versions/{version}")
    @PreAuthorize("@authorizationService.hasPermission('source:template:view')")
    public ApiResponse<SourceContracts.TemplateView> template(
            @PathVariable String formType, @PathVariable int version) {
        return ApiResponse.ok(service.getTemplate(formType, version));
    }

    /**
     * The same options are served at two paths, and both require source:form:view rather than the
     * template permission.
     */
    @GetMapping({"/references", "/forms/references"})
    @PreAuthorize("@authorizationService.hasPermission('source:form:view')")
    public ApiResponse<SourceContracts.FormReferenceOptionsView> references() {
        return ApiResponse.ok(service.references());
    }

    @GetMapping("/forms")
    @Operation(operationId = "listSourceForms", summary = "查询来源表单")
    @PreAuthorize("@authorizationService.hasPermission('source:form:view')")
    public ApiResponse<List<SourceContracts.SourceFormSummaryView>> forms(
            @Parameter(schema = @Schema(allowableValues = {
                    "PROJECT_PREPARATION",
                    "INCOME_EXPENSE",
                    "PROJECT_PROCESS",
                    "CLOSING_ARCHIVE",
                    "BANK_INFORMATION"
            }))
            @RequestParam(required = false) String groupCode,
            @Parameter(schema = @Schema(pattern = "^OA-(0[1-9]|1[0-4])$"))
            @RequestParam(required = false) String formType,
            @Parameter(schema = @Schema(minimum = "1"))
            @RequestParam(required = false) Integer templateVersion,
            @Parameter(schema = @Schema(pattern = "^[0-9A-HJKMNP-TV-Z]{26}$"))
            @RequestParam(required = false) String projectId,
            @RequestParam(required = false) String status,
            @RequestParam(required = false) String sourceSystem,
            @RequestParam(required = false) Boolean createdByMe,
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate createdDateFrom,
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate createdDateTo,
            @Parameter(schema = @Schema(allowableValues = {
                    "updatedAt,asc", "updatedAt,desc",
                    "createdAt,asc", "createdAt,desc",
                    "businessNo,asc", "businessNo,desc",
                    "status,asc", "status,desc"
            }))
            @RequestParam(defaultValue = "updatedAt,desc") String sort,
            @RequestParam(defaultValue = "1") int page,
            @Parameter(schema = @Schema(type = "integer", format = "int32", allowableValues = {"20", "50", "100"}))
            @RequestParam(defaultValue = "20") int size) {
        // Argument order must match listForms exactly. Several adjacent parameters are Strings, so
        // a swapped pair would still compile.
        PageResult<SourceContracts.SourceFormSummaryView> result = service.listForms(
                groupCode, formType, templateVersion, projectId, status, sourceSystem, createdByMe,
                keyword, createdDateFrom, createdDateTo, sort, page, size);
        // Items and paging metadata go into the response as separate arguments rather than as one
        // page object.
        return ApiResponse.ok(result.items(), result.meta());
    }

    @GetMapping("/forms/{publicId}")
    @PreAuthorize("@authorizationService.hasPermission('source:form:view')")
    public ApiResponse<SourceContracts.SourceFormDetailView> form(@PathVariable String publicId) {
        return ApiResponse.ok(service.getForm(publicId));
    }

    /**
     * The body is bean-validated before this method runs. The Idempotency-Key header is optional
     * and is passed on as null when absent.
     */
    @PostMapping("/forms")
    @PreAuthorize("@authorizationService.hasPermission('source:form:create')")
    public ApiResponse<SourceContracts.SourceFormDetailView> create(
            @Valid @RequestBody SourceContracts.SourceFormCreateRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest) {
        // The anonymous TypeReference subclass keeps the generic result type available at runtime.
        // The lambda delays service.create until execute invokes it.
        return ApiResponse.ok(command(key, httpRequest, request,
                new TypeReference<SourceContracts.SourceFormDetailView>() {},
                () -> service.create(request)));
    }

    /**
     * publicId comes from the path and is not part of the body given to command, so it reaches the
     * idempotency service only through the request URI.
     */
    @PatchMapping("/forms/{publicId}")
    @PreAuthorize("@authorizationService.hasPermission('source:form:edit')")
    public ApiResponse<SourceContracts.SourceFormDetailView> update(
            @PathVariable String publicId,
            @Valid @RequestBody SourceContracts.SourceFormUpdateRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request,
                new TypeReference<SourceContracts.SourceFormDetailView>() {},
                () -> service.update(publicId, request)));
    }

    @PostMapping("/forms/{publicId}/validate")
    @PreAuthorize("@authorizationService.hasPermission('source:form:validate')")
    public ApiResponse<SourceContracts.ValidationView> validate(
            @PathVariable String publicId,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest) {
        // This endpoint takes no request body, so an empty immutable map is passed as the body.
        return ApiResponse.ok(command(key, httpRequest, Map.of(),
                new TypeReference<SourceContracts.ValidationView>() {},
                () -> service.validate(publicId)));
    }

    @PostMapping("/forms/{publicId}/submit")
    @PreAuthorize("@authorizationService.hasPermission('source:form:submit')")
    public ApiResponse<SourceContracts.SourceFormDetailView> submit(
            @PathVariable String publicId,
            @Valid @RequestBody SourceContracts.VersionCommandRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest) {
        // Only the version reaches service.submit, while command receives the whole body.
        return ApiResponse.ok(command(key, httpRequest, request,
                new TypeReference<SourceContracts.SourceFormDetailView>() {},
                () -> service.submit(publicId, request.version())));
    }

    /**
     * Shares ReasonCommandRequest with void, so both require a version and a non-blank opinion.
     */
    @PostMapping("/forms/{publicId}/withdraw")
    @PreAuthorize("@authorizationService.hasPermission('source:form:withdraw')")
    public ApiResponse<SourceContracts.SourceFormDetailView> withdraw(
            @PathVariable String publicId,
            @Valid @RequestBody SourceContracts.ReasonCommandRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request,
                new TypeReference<SourceContracts.SourceFormDetailView>() {},
                () -> service.withdraw(publicId, request.version(), request.opinion())));
    }

    @PostMapping("/forms/{publicId}/void")
    @PreAuthorize("@authorizationService.hasPermission('source:form:void')")
    public ApiResponse<SourceContracts.SourceFormDetailView> voidForm(
            @PathVariable String publicId,
            @Valid @RequestBody SourceContracts.ReasonCommandRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request,
                new TypeReference<SourceContracts.SourceFormDetailView>() {},
                () -> service.voidForm(publicId, request.version(), request.opinion())));
    }

    /**
     * Receives rows that arrive already split into fields. The source file is only referenced,
     * through sourceFileId and fileSha256.
     */
    @PostMapping("/imports")
    @PreAuthorize("@authorizationService.hasPermission('source:form:import')")
    public ApiResponse<SourceContracts.SourceImportSummaryView> createImport(
            @Valid @RequestBody SourceContracts.SourceImportRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request,
                new TypeReference<SourceContracts.SourceImportSummaryView>() {},
                () -> importService.create(request)));
    }

    @GetMapping("/imports/{publicId}")
    @PreAuthorize("@authorizationService.hasPermission('source:form:import')")
    public ApiResponse<SourceContracts.SourceImportSummaryView> importBatch(@PathVariable String publicId) {
        return ApiResponse.ok(importService.get(publicId));
    }

    @PostMapping("/imports/{publicId}/confirm")
    @PreAuthorize("@authorizationService.hasPermission('source:form:import')")
    public ApiResponse<List<SourceContracts.SourceFormDetailView>> confirmImport(
            @PathVariable String publicId,
            @Valid @RequestBody SourceContracts.VersionCommandRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest) {
        // The result is a list, whose element type a Class object could not express. The
        // TypeReference carries List<SourceFormDetailView> in full.
        return ApiResponse.ok(command(key, httpRequest, request,
                new TypeReference<List<SourceContracts.SourceFormDetailView>>() {},
                () -> importService.confirm(publicId, request.version())));
    }

    /**
     * Sends the key, HTTP method, request URI, body, result type and deferred action to
     * idempotencyService.execute. Whatever execute returns becomes the endpoint's data.
     */
    private <T> T command(
            String key,
            HttpServletRequest request,
            Object body,
            TypeReference<T> type,
            Supplier<T> action) {
        // getRequestURI includes path segments such as publicId but not the query string, so calls
        // on different forms differ in URI even with equal bodies.
        return idempotencyService.execute(key, request.getMethod(), request.getRequestURI(), body, type, action);
    }
}
