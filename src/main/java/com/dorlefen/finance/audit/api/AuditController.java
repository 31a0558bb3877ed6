/*
 * Exposes the audit log over REST as a paged and filtered list, a single record by public id, and
 * a CSV export returned inside the JSON response. Each endpoint is gated by a permission
 * expression and then passes its inputs to AuditApplicationService. The service checks the
 * permission again, normalizes the filters and runs the queries. The list endpoint also receives
 * every raw request parameter, so unknown names are rejected before the service is called.
 */
package com.dorlefen.finance.audit.api;

import com.dorlefen.finance.audit.application.AuditApplicationService;
import com.dorlefen.finance.shared.api.ApiResponse;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.api.PageResult;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/v1/audit", produces = MediaType.APPLICATION_JSON_VALUE)
public class AuditController {
    private static final Set<String> LIST_QUERY_PARAMS = Set.of(
            "occurredFrom", "occurredTo", "actorId", "identityCode", "objectType", "objectId",
            "action", "requestId", "result", "keyword", "sort", "page", "size"
    );
    private final AuditApplicationService service;

    public AuditController(AuditApplicationService service) {
        this.service = service;
    }

    /**
     * Returns one page of logs with paging meta. Sort defaults to newest first, page to 1 and size
     * to 20. The service rejects a page below 1 and any size other than 20, 50 or 100.
     */
    @GetMapping("/logs")
    @Operation(operationId = "listAuditLogs", summary = "查询审计日志")
    @PreAuthorize("@authorizationService.hasPermission('audit:log:view')")
    public ApiResponse<List<AuditViews.AuditLogView>> logs(
            @RequestParam(required = false) Instant occurredFrom,
            @RequestParam(required = false) Instant occurredTo,
            @RequestParam(required = false) @Size(max = 26) String actorId,
            @RequestParam(required = false) @Size(max = 40) String identityCode,
            @RequestParam(required = false) @Size(max = 80) String objectType,
            @RequestParam(required = false) @Size(max = 26) String objectId,
            @RequestParam(required = false) @Size(max = 100) String action,
            @RequestParam(required = false) @Size(max = 26) String requestId,
            @Parameter(schema = @Schema(allowableValues = {"SUCCESS", "FAILED", "DENIED", "BLOCKED"}))
            @RequestParam(required = false) @Size(max = 40) String result,
            @RequestParam(required = false) @Size(max = 100) String keyword,
            @Parameter(schema = @Schema(allowableValues = {
                    "occurredAt,asc", "occurredAt,desc", "eventSequence,asc", "eventSequence,desc"
            })) @RequestParam(defaultValue = "occurredAt,desc")
            @Pattern(regexp = "(occurredAt|eventSequence),(asc|desc)") String sort,
            @RequestParam(defaultValue = "1") int page,
            @Parameter(schema = @Schema(type = "integer", format = "int32", allowableValues = {"20", "50", "100"}))
            @RequestParam(defaultValue = "20") int size,
            @Parameter(hidden = true) @RequestParam MultiValueMap<String, String> query) {
        // Runs before the service so that a misspelled filter such as actorID fails with 400,
        // instead of being ignored and widening the result.
        validateQuery(query);
        PageResult<AuditViews.AuditLogView> resultPage = service.list(occurredFrom, occurredTo, actorId, identityCode,
                objectType, objectId, action, requestId, result, keyword, sort, page, size);
        return ApiResponse.ok(resultPage.items(), resultPage.meta());
    }

    @GetMapping("/logs/{publicId}")
    @Operation(operationId = "getAuditLog", summary = "读取审计日志详情")
    @PreAuthorize("@authorizationService.hasPermission('audit:log:view')")
    public ApiResponse<AuditViews.AuditLogView> detail(@PathVariable String publicId) {
        // The service answers 404 when no record has this public id, and it checks the caller's
        // company and project scope on the row it finds.
        return ApiResponse.ok(service.detail(publicId));
    }

    @PostMapping("/exports")
    @Operation(operationId = "exportAuditLogs", summary = "导出审计日志")
    @PreAuthorize("@authorizationService.hasPermission('audit:log:export')")
    public ApiResponse<AuditViews.AuditExportView> export(
            @Valid @RequestBody(required = false) AuditContracts.AuditExportRequest request) {
        return ApiResponse.ok(service.export(request));
    }

    /**
     * Checks only parameter names, not values. A repeated name is one map key, so it passes;
     * values are checked by binding and by the service.
     */
    private static void validateQuery(Map<String, ?> query) {
        for (String name : query.keySet()) {
            if (!LIST_QUERY_PARAMS.contains(name)) {
                throw new BusinessException(HttpStatus.BAD_REQUEST, ErrorCode.QUERY_PARAMETER_INVALID,
                        "不支持的查询参数: " + name);
            }
        }
    }
}
