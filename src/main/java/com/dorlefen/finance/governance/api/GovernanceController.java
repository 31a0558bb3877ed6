/*
 * Exposes one generic set of admin endpoints whose first path segment names the governance
 * resource. Each endpoint hands its path values and body to GovernanceApplicationService and wraps
 * the result in ApiResponse. Bodies are bean-validated before the service runs. list also rejects
 * query parameters outside a fixed set, and the command route accepts only four verbs through its
 * path pattern.
 */
package com.dorlefen.finance.governance.api;

import com.dorlefen.finance.governance.application.GovernanceApplicationService;
import com.dorlefen.finance.shared.api.ApiResponse;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.api.PageResult;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/v1/admin", produces = MediaType.APPLICATION_JSON_VALUE)
public class GovernanceController {

    /**
     * The only query parameter names list accepts. Matching is case-sensitive, and a listed name
     * with an empty value still passes.
     */
    private static final Set<String> LIST_QUERY_PARAMS = Set.of("keyword", "page", "size");

    private final GovernanceApplicationService service;

    public GovernanceController(GovernanceApplicationService service) { this.service = service; }

    /**
     * The allowableValues on resource only document the OpenAPI schema and do not restrict the
     * path at runtime. page and size default to 1 and 20 and are not range-checked here. The
     * hidden map receives the whole query string, including keyword, page and size, so
     * validateQuery can see names that no parameter binds.
     */
    @GetMapping("/{resource}")
    @Operation(operationId = "listGovernanceResources", summary = "查询系统治理资源")
    public ApiResponse<List<GovernanceViews.ResourceListView>> list(
            @Parameter(schema = @Schema(allowableValues = {
                    "users", "roles", "scopes", "templates", "parameters"
            })) @PathVariable String resource,
            @RequestParam(required = false) String keyword,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int size,
            @Parameter(hidden = true) @RequestParam MultiValueMap<String, String> query) {
        // Runs before the service call, so a request with an unknown parameter fails without
        // touching data.
        validateQuery(query);
        // The service returns both the items and the paging metadata, and the response carries
        // them separately.
        PageResult<GovernanceViews.ResourceListView> result = service.list(resource, keyword, page, size);
        return ApiResponse.ok(result.items(), result.meta());
    }

    @GetMapping("/{resource}/{publicId}")
    @Operation(operationId = "getGovernanceResource", summary = "读取系统治理资源详情")
    public ApiResponse<GovernanceViews.ResourceView> detail(
            @PathVariable String resource, @PathVariable String publicId) {
        return ApiResponse.ok(service.detail(resource, publicId));
    }

    @PostMapping("/{resource}")
    @Operation(operationId = "createGovernanceResource", summary = "创建系统治理资源")
    public ApiResponse<GovernanceViews.ResourceView> create(
            @PathVariable String resource, @Valid @RequestBody GovernanceContracts.ResourceCreateRequest request) {
        return ApiResponse.ok(service.create(resource, request));
    }

    @PatchMapping("/{resource}/{publicId}")
    @Operation(operationId = "updateGovernanceResource", summary = "更新系统治理资源")
    public ApiResponse<GovernanceViews.ResourceView> update(
            @PathVariable String resource, @PathVariable String publicId,
            @Valid @RequestBody GovernanceContracts.ResourceUpdateRequest request) {
        return ApiResponse.ok(service.update(resource, publicId, request));
    }

    /**
     * The regex on command means a path such as /users/X/delete matches no handler here, instead
     * of reaching the service with an unsupported verb.
     */
    @PostMapping("/{resource}/{publicId}/{command:enable|disable|publish|restore}")
    @Operation(operationId = "commandGovernanceResource", summary = "执行系统治理资源命令")
    public ApiResponse<GovernanceViews.ResourceView> command(
            @PathVariable String resource, @PathVariable String publicId, @PathVariable String command,
            @Valid @RequestBody GovernanceContracts.ResourceCommandRequest request) {
        return ApiResponse.ok(service.command(resource, publicId, command, request));
    }

    /**
     * Any name outside LIST_QUERY_PARAMS raises a 400 with QUERY_PARAMETER_INVALID whose message
     * names the parameter. For example, ?keyword=a&sort=name fails on sort. It stops at the first
     * such name it meets.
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
