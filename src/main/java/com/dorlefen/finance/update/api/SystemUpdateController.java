/*
 * Admin REST endpoints under /api/v1/admin/system-update that pass each request to
 * SystemUpdateApplicationService and wrap its result in ApiResponse.ok. Reading the status and
 * checking for a release need admin:update:view, while download and install need
 * admin:update:execute and take a validated JSON body. All four return the same SystemUpdateView,
 * so a client can refresh its screen from any response.
 */
package com.dorlefen.finance.update.api;

import com.dorlefen.finance.shared.api.ApiResponse;
import com.dorlefen.finance.update.application.SystemUpdateApplicationService;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.validation.Valid;

import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/v1/admin/system-update", produces = MediaType.APPLICATION_JSON_VALUE)
public class SystemUpdateController {
    private final SystemUpdateApplicationService service;

    public SystemUpdateController(SystemUpdateApplicationService service) {
        this.service = service;
    }

    /** 读取当前系统版本与更新状态。 */
    @GetMapping
    @PreAuthorize("@authorizationService.hasPermission('admin:update:view')")
    @Operation(operationId = "getSystemUpdateStatus", summary = "读取系统版本与更新状态")
    public ApiResponse<SystemUpdateView> status() {
        // Returns the stored state without a release check.
        return ApiResponse.ok(service.status());
    }

    /** 检查最新发布版本。 */
    @PostMapping("/check")
    @PreAuthorize("@authorizationService.hasPermission('admin:update:view')")
    @Operation(operationId = "checkSystemUpdate", summary = "检查最新签名发布版本")
    public ApiResponse<SystemUpdateView> check() {
        // Mapped as POST, not GET, and needs only view permission.
        return ApiResponse.ok(service.check());
    }

    /** 下载并校验最新发布包。 */
    @PostMapping(value = "/download", consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("@authorizationService.hasPermission('admin:update:execute')")
    @Operation(operationId = "downloadSystemUpdate", summary = "下载并校验最新签名发布版本")
    public ApiResponse<SystemUpdateView> download(@Valid @RequestBody SystemUpdateContracts.DownloadUpdateRequest request) {
        // @Valid makes Spring reject an invalid body before the service is called.
        return ApiResponse.ok(service.download(request));
    }

    /** 排队安装已下载的更新。 */
    @PostMapping(value = "/install", consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("@authorizationService.hasPermission('admin:update:execute')")
    @Operation(operationId = "installSystemUpdate", summary = "排队安装最新签名发布版本")
    public ApiResponse<SystemUpdateView> install(@Valid @RequestBody SystemUpdateContracts.InstallUpdateRequest request) {
        // Returns as soon as the service replies, which follows the method's own note that install
        // is queued.
        return ApiResponse.ok(service.install(request));
    }
}
