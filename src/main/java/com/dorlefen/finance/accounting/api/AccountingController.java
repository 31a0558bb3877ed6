/*
 * HTTP surface for accounting under /api/v1/accounting, covering accounts, events and vouchers.
 * Read endpoints hand their query parameters straight to AccountingApplicationService and wrap the
 * result in ApiResponse. Every state-changing endpoint goes through command(), which passes the
 * service call to IdempotencyApplicationService together with the Idempotency-Key header, HTTP
 * method, request URI and body. Both file endpoints share downloadResponse to build an attachment
 * response from stored file metadata. Each endpoint names its own permission string, checked by
 * the authorizationService bean before the method runs.
 */
package com.dorlefen.finance.accounting.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dorlefen.finance.accounting.application.AccountingApplicationService;
import com.dorlefen.finance.shared.api.ApiResponse;
import com.dorlefen.finance.shared.file.FileApplicationService;
import com.dorlefen.finance.shared.idempotency.IdempotencyApplicationService;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Supplier;

import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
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
@RequestMapping("/api/v1/accounting")
public class AccountingController {
    /**
     * Performs the accounting reads and commands; the controller holds no state of its own.
     */
    private final AccountingApplicationService service;
    /**
     * Wraps each command so a repeated request can be handled by the idempotency service instead
     * of calling the action directly.
     */
    private final IdempotencyApplicationService idempotencyService;

    public AccountingController(
            AccountingApplicationService service,
            IdempotencyApplicationService idempotencyService
    ) {
        this.service = service;
        this.idempotencyService = idempotencyService;
    }

    /**
     * Returns the account list with no filters or paging. It requires the voucher-view permission,
     * not a separate account permission.
     */
    @GetMapping("/accounts")
    @Operation(operationId = "listAccountingAccounts", summary = "查询会计科目")
    @PreAuthorize("@authorizationService.hasPermission('accounting:voucher:view')")
    public ApiResponse<List<AccountingViews.AccountView>> accounts() {
        return ApiResponse.ok(service.accounts());
    }

    /**
     * Filters are optional and passed as given, null when absent. sort is a "field,direction"
     * string that defaults to businessDate ascending. page defaults to 1, which suggests paging
     * starts at one, and size defaults to 20.
     */
    @GetMapping("/events")
    @Operation(operationId = "listAccountingEvents", summary = "查询财务事件")
    @PreAuthorize("@authorizationService.hasPermission('accounting:event:view')")
    public ApiResponse<List<AccountingViews.AccountingEventView>> events(
            @RequestParam(required = false) String period,
            @RequestParam(required = false) String projectId,
            @RequestParam(required = false) String eventType,
            @RequestParam(required = false) String keyword,
            @RequestParam(defaultValue = "businessDate,asc") String sort,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int size
    ) {
        // The service result carries both the page items and paging metadata, which the
        // two-argument ApiResponse.ok places side by side in the response.
        var result = service.listEvents(period, projectId, eventType, keyword, sort, page, size);
        return ApiResponse.ok(result.items(), result.meta());
    }

    /**
     * tab, status and the other filters are optional and forwarded unchanged. Sorting defaults to
     * updatedAt descending, so the most recently changed vouchers come first under the service's
     * paging.
     */
    @GetMapping("/vouchers")
    @Operation(operationId = "listVouchers", summary = "查询凭证草稿")
    @PreAuthorize("@authorizationService.hasPermission('accounting:voucher:view')")
    public ApiResponse<List<AccountingViews.VoucherView>> vouchers(
            @RequestParam(required = false) String tab,
            @RequestParam(required = false) String period,
            @RequestParam(required = false) String projectId,
            @RequestParam(required = false) String eventType,
            @RequestParam(required = false) String status,
            @RequestParam(required = false) String externalVoucherNo,
            @RequestParam(required = false) String keyword,
            @RequestParam(defaultValue = "updatedAt,desc") String sort,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int size
    ) {
        var result = service.listVouchers(tab, period, projectId, eventType, status, externalVoucherNo, keyword, sort, page, size);
        return ApiResponse.ok(result.items(), result.meta());
    }

    /**
     * publicId is the externally exposed identifier, used in every voucher path.
     */
    @GetMapping("/vouchers/{publicId}")
    @Operation(operationId = "getVoucher", summary = "查询凭证详情")
    @PreAuthorize("@authorizationService.hasPermission('accounting:voucher:view')")
    public ApiResponse<AccountingViews.VoucherDetailView> detail(@PathVariable String publicId) {
        return ApiResponse.ok(service.getVoucher(publicId));
    }

    /**
     * The path id names the accounting event, not a voucher. The response is the detail of the
     * draft voucher that the service generates from it.
     */
    @PostMapping("/events/{publicId}/generate-draft")
    @Operation(operationId = "generateVoucherDraft", summary = "生成凭证草稿")
    @PreAuthorize("@authorizationService.hasPermission('accounting:event:generate')")
    public ApiResponse<AccountingViews.VoucherDetailView> generateDraft(
            @PathVariable String publicId,
            @Valid @RequestBody AccountingContracts.GenerateDraftRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest
    ) {
        // The empty anonymous TypeReference subclass captures the full generic result type T for
        // execute, which a plain Class object cannot express. The lambda defers the service call
        // so the idempotency service decides whether and when it runs.
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<>() {
        }, () -> service.generateDraft(publicId, request)));
    }

    /**
     * A PATCH that carries the whole entry list together with a mandatory change reason. The
     * request version goes to the service inside the request object.
     */
    @PatchMapping("/vouchers/{publicId}")
    @Operation(operationId = "updateVoucher", summary = "修改凭证草稿")
    @PreAuthorize("@authorizationService.hasPermission('accounting:voucher:edit')")
    public ApiResponse<AccountingViews.VoucherDetailView> update(
            @PathVariable String publicId,
            @Valid @RequestBody AccountingContracts.VoucherUpdateRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest
    ) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<>() {
        }, () -> service.updateVoucher(publicId, request)));
    }

    /**
     * Only the version leaves the request here, because VersionCommandRequest carries nothing
     * else.
     */
    @PostMapping("/vouchers/{publicId}/submit")
    @Operation(operationId = "submitVoucher", summary = "提交凭证复核")
    @PreAuthorize("@authorizationService.hasPermission('accounting:voucher:edit')")
    public ApiResponse<AccountingViews.VoucherDetailView> submit(
            @PathVariable String publicId,
            @Valid @RequestBody AccountingContracts.VersionCommandRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest
    ) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<>() {
        }, () -> service.submitVoucher(publicId, request.version())));
    }

    /**
     * Needs the review permission, unlike submit, which needs only edit.
     */
    @PostMapping("/vouchers/{publicId}/approve")
    @Operation(operationId = "approveVoucher", summary = "复核通过凭证")
    @PreAuthorize("@authorizationService.hasPermission('accounting:voucher:review')")
    public ApiResponse<AccountingViews.VoucherDetailView> approve(
            @PathVariable String publicId,
            @Valid @RequestBody AccountingContracts.VersionCommandRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest
    ) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<>() {
        }, () -> service.approveVoucher(publicId, request.version())));
    }

    /**
     * Needs the same review permission as approve. The opinion travels to the service inside the
     * request.
     */
    @PostMapping("/vouchers/{publicId}/return")
    @Operation(operationId = "returnVoucher", summary = "退回凭证")
    @PreAuthorize("@authorizationService.hasPermission('accounting:voucher:review')")
    public ApiResponse<AccountingViews.VoucherDetailView> returnVoucher(
            @PathVariable String publicId,
            @Valid @RequestBody AccountingContracts.ReturnRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest
    ) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<>() {
        }, () -> service.returnVoucher(publicId, request)));
    }

    /**
     * Returns an export view rather than the voucher detail. The file itself is fetched separately
     * through export-file.
     */
    @PostMapping("/vouchers/{publicId}/export")
    @Operation(operationId = "exportVoucher", summary = "导出凭证")
    @PreAuthorize("@authorizationService.hasPermission('accounting:voucher:export')")
    public ApiResponse<AccountingViews.VoucherExportView> export(
            @PathVariable String publicId,
            @Valid @RequestBody AccountingContracts.VersionCommandRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest
    ) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<>() {
        }, () -> service.exportVoucher(publicId, request.version())));
    }

    /**
     * A plain GET outside command(), so repeated downloads have no idempotency handling. The
     * service resolves the stored export for this voucher.
     */
    @GetMapping("/vouchers/{publicId}/export-file")
    @Operation(operationId = "downloadVoucherExport", summary = "下载凭证导出文件")
    @PreAuthorize("@authorizationService.hasPermission('accounting:voucher:export')")
    public ResponseEntity<Resource> exportFile(@PathVariable String publicId) {
        var download = service.downloadExport(publicId);
        return downloadResponse(download);
    }

    /**
     * Both ids go to the service, which resolves the evidence file in the context of that voucher.
     * The route is guarded only by the voucher-view permission.
     */
    @GetMapping("/vouchers/{voucherPublicId}/result-files/{filePublicId}/content")
    @Operation(operationId = "downloadVoucherResultEvidence", summary = "下载凭证结果附件")
    @PreAuthorize("@authorizationService.hasPermission('accounting:voucher:view')")
    public ResponseEntity<Resource> resultEvidenceFile(
            @PathVariable String voucherPublicId,
            @PathVariable String filePublicId
    ) {
        var download = service.downloadResultEvidence(voucherPublicId, filePublicId);
        return downloadResponse(download);
    }

    /**
     * Builds a download response entirely from stored metadata. Content type and length are taken
     * as recorded, and parseMediaType throws if the stored media type string is malformed.
     */
    private ResponseEntity<Resource> downloadResponse(FileApplicationService.FileDownload download) {
        var metadata = download.metadata();
        // Passing UTF-8 makes Spring emit an encoded filename* parameter, so non-ASCII original
        // names reach the browser intact.
        ContentDisposition disposition = ContentDisposition.attachment()
                .filename(metadata.getOriginalName(), StandardCharsets.UTF_8)
                .build();
        // no-store keeps caches from holding the file. nosniff stops browsers from guessing a
        // different content type. The SHA-256 header lets a client check the downloaded bytes
        // against the stored digest.
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType(metadata.getMediaType()))
                .contentLength(metadata.getSizeBytes())
                .header(HttpHeaders.CONTENT_DISPOSITION, disposition.toString())
                .header(HttpHeaders.CACHE_CONTROL, "private, no-store")
                .header("X-File-SHA256", metadata.getSha256())
                .header("X-Content-Type-Options", "nosniff")
                .body(download.resource());
    }

    /**
     * Records the external voucher number, the result date and the evidence file ids supplied in
     * ResultRequest.
     */
    @PostMapping("/vouchers/{publicId}/record-result")
    @Operation(operationId = "recordVoucherResult", summary = "登记人工记账结果")
    @PreAuthorize("@authorizationService.hasPermission('accounting:voucher:record-result')")
    public ApiResponse<AccountingViews.VoucherDetailView> recordResult(
            @PathVariable String publicId,
            @Valid @RequestBody AccountingContracts.ResultRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest
    ) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<>() {
        }, () -> service.recordResult(publicId, request)));
    }

    /**
     * The opinion must contain at least two non-whitespace characters, as enforced by
     * VerifyResultRequest.
     */
    @PostMapping("/vouchers/{publicId}/verify-result")
    @Operation(operationId = "verifyVoucherResult", summary = "复核人工记账结果")
    @PreAuthorize("@authorizationService.hasPermission('accounting:voucher:verify-result')")
    public ApiResponse<AccountingViews.VoucherDetailView> verifyResult(
            @PathVariable String publicId,
            @Valid @RequestBody AccountingContracts.VerifyResultRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest
    ) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<>() {
        }, () -> service.verifyResult(publicId, request)));
    }

    /**
     * Has its own reverse-result permission, separate from the one for verifying.
     */
    @PostMapping("/vouchers/{publicId}/reverse-result")
    @Operation(operationId = "reverseVoucherResult", summary = "冲销已复核人工记账结果")
    @PreAuthorize("@authorizationService.hasPermission('accounting:voucher:reverse-result')")
    public ApiResponse<AccountingViews.VoucherDetailView> reverseResult(
            @PathVariable String publicId,
            @Valid @RequestBody AccountingContracts.ReverseResultRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest
    ) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<>() {
        }, () -> service.reverseResult(publicId, request)));
    }

    /**
     * Guarded by a permission distinct from reversal, so reversing and reopening can be granted to
     * different roles.
     */
    @PostMapping("/vouchers/{publicId}/reopen-result")
    @Operation(operationId = "reopenVoucherResult", summary = "重开已冲销人工记账结果")
    @PreAuthorize("@authorizationService.hasPermission('accounting:voucher:reopen-result')")
    public ApiResponse<AccountingViews.VoucherDetailView> reopenResult(
            @PathVariable String publicId,
            @Valid @RequestBody AccountingContracts.ReopenResultRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest
    ) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<>() {
        }, () -> service.reopenResult(publicId, request)));
    }

    /**
     * The reason only needs to be non-blank here, a looser rule than for reverse or reopen.
     */
    @PostMapping("/vouchers/{publicId}/void")
    @Operation(operationId = "voidVoucher", summary = "作废凭证")
    @PreAuthorize("@authorizationService.hasPermission('accounting:voucher:void')")
    public ApiResponse<AccountingViews.VoucherDetailView> voidVoucher(
            @PathVariable String publicId,
            @Valid @RequestBody AccountingContracts.VoidRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest
    ) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<>() {
        }, () -> service.voidVoucher(publicId, request)));
    }

    /**
     * The shared path for every mutating endpoint. key may be null because the header is optional,
     * and whatever execute returns becomes the endpoint's result.
     */
    private <T> T command(String key, HttpServletRequest request, Object body, TypeReference<T> type, Supplier<T> action) {
        // getRequestURI excludes the query string, so the method, path and body identify the
        // operation alongside the key.
        return idempotencyService.execute(key, request.getMethod(), request.getRequestURI(), body, type, action);
    }
}
