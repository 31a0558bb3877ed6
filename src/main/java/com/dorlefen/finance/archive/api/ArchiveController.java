/*
 * Exposes the archive module over HTTP: project archive packages and their review lifecycle,
 * archive file upload, scanning and download, and borrow requests. Read endpoints pass their
 * filters and paging straight to ArchiveApplicationService and wrap the result in ApiResponse.
 * Each state-changing endpoint runs its service call through IdempotencyApplicationService, keyed
 * by the optional Idempotency-Key header together with the HTTP method, request URI and request
 * body. File endpoints also turn a quarantined or rejected scan result into an error after that
 * idempotent call returns. Every handler is guarded by a permission check evaluated through the
 * authorizationService bean before the method body runs.
 */
package com.dorlefen.finance.archive.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dorlefen.finance.archive.application.ArchiveApplicationService;
import com.dorlefen.finance.shared.api.ApiResponse;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.idempotency.IdempotencyApplicationService;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.UriUtils;

/**
 * Both base paths map to the same handlers, so every endpoint below answers under the singular and
 * the plural prefix alike.
 */
@RestController
@RequestMapping({"/api/v1/archive", "/api/v1/archives"})
public class ArchiveController {
    // Owns all archive business logic; the controller only adapts HTTP parameters to its calls and
    // shapes the responses.
    private final ArchiveApplicationService service;
    // Wraps each mutating call so that a request repeated with the same key can be answered from
    // the stored outcome.
    private final IdempotencyApplicationService idempotencyService;

    public ArchiveController(ArchiveApplicationService service, IdempotencyApplicationService idempotencyService) {
        this.service = service;
        this.idempotencyService = idempotencyService;
    }

    // Paging is one-based here, with page 1 and size 20 when omitted; sort is one string of field
    // and direction, "updatedAt,desc" by default. Each other filter is optional and arrives as
    // null when absent.
    @GetMapping("/packages")
    @Operation(operationId = "listArchivePackages", summary = "查询项目档案包")
    @PreAuthorize("@authorizationService.hasPermission('archive:package:view')")
    public ApiResponse<List<ArchiveViews.PackageView>> packages(
            @RequestParam(required = false) String view,
            @RequestParam(required = false) String companyId,
            @RequestParam(required = false) String projectId,
            @RequestParam(required = false) String status,
            @RequestParam(required = false) String completeness,
            @RequestParam(required = false) Boolean frozen,
            @RequestParam(required = false) String keyword,
            @RequestParam(defaultValue = "updatedAt,desc") String sort,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int size
    ) {
        // The result carries both the page of items and its paging metadata, and both are
        // forwarded so the response envelope can report totals.
        var result = service.listPackages(view, companyId, projectId, status, completeness, frozen, keyword, sort, page, size);
        return ApiResponse.ok(result.items(), result.meta());
    }

    @GetMapping("/packages/{publicId}")
    @Operation(operationId = "getArchivePackage", summary = "查询档案包详情")
    @PreAuthorize("@authorizationService.hasPermission('archive:package:view')")
    public ApiResponse<ArchiveViews.PackageView> packageDetail(@PathVariable String publicId) {
        return ApiResponse.ok(service.getPackage(publicId));
    }

    // Needs the create permission, while check, submit, revise and the not-applicable request
    // share the submit permission.
    @PostMapping("/packages")
    @Operation(operationId = "createArchivePackage", summary = "生成档案包")
    @PreAuthorize("@authorizationService.hasPermission('archive:package:create')")
    public ApiResponse<ArchiveViews.PackageView> createPackage(
            @Valid @RequestBody ArchiveContracts.PackageCreateRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest
    ) {
        // The empty anonymous subclass is how Jackson's TypeReference keeps a generic type at
        // runtime; here it is inferred as PackageView from the return type, and the supplier runs
        // the service call itself.
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<>() {
        }, () -> service.createPackage(request)));
    }

    // The path id selects the package, while the body is what gets validated and passed to the
    // idempotency service as the request payload.
    @PostMapping("/packages/{publicId}/check")
    @Operation(operationId = "checkArchivePackage", summary = "检查档案包完整性")
    @PreAuthorize("@authorizationService.hasPermission('archive:package:submit')")
    public ApiResponse<ArchiveViews.PackageView> checkPackage(
            @PathVariable String publicId,
            @Valid @RequestBody ArchiveContracts.PackageCommandRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest
    ) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<>() {
        }, () -> service.checkPackage(publicId, request)));
    }

    @PostMapping("/packages/{publicId}/submit")
    @Operation(operationId = "submitArchivePackage", summary = "提交档案包审核")
    @PreAuthorize("@authorizationService.hasPermission('archive:package:submit')")
    public ApiResponse<ArchiveViews.PackageView> submitPackage(
            @PathVariable String publicId,
            @Valid @RequestBody ArchiveContracts.PackageCommandRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest
    ) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<>() {
        }, () -> service.submitPackage(publicId, request)));
    }

    // Sending a package back needs the review permission, unlike submit and revise, so the same
    // user may be allowed to submit but not to return.
    @PostMapping("/packages/{publicId}/return")
    @Operation(operationId = "returnArchivePackage", summary = "退回档案包")
    @PreAuthorize("@authorizationService.hasPermission('archive:package:review')")
    public ApiResponse<ArchiveViews.PackageView> returnPackage(
            @PathVariable String publicId,
            @Valid @RequestBody ArchiveContracts.PackageCommandRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest
    ) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<>() {
        }, () -> service.returnPackage(publicId, request)));
    }

    // Takes a PackageRevisionRequest rather than the plain command body used by check, submit and
    // archive.
    @PostMapping("/packages/{publicId}/revise")
    @Operation(operationId = "reviseArchivePackage", summary = "生成档案包补件版本")
    @PreAuthorize("@authorizationService.hasPermission('archive:package:submit')")
    public ApiResponse<ArchiveViews.PackageView> revisePackage(
            @PathVariable String publicId,
            @Valid @RequestBody ArchiveContracts.PackageRevisionRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest
    ) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<>() {
        }, () -> service.revisePackage(publicId, request)));
    }

    @PostMapping("/packages/{publicId}/archive")
    @Operation(operationId = "archivePackage", summary = "确认归档")
    @PreAuthorize("@authorizationService.hasPermission('archive:package:archive')")
    public ApiResponse<ArchiveViews.PackageView> archivePackage(
            @PathVariable String publicId,
            @Valid @RequestBody ArchiveContracts.PackageCommandRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest
    ) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<>() {
        }, () -> service.archivePackage(publicId, request)));
    }

    // Freezing takes its own FreezeRequest body, while unfreezing uses the plain command body, and
    // each has its own permission.
    @PostMapping("/packages/{publicId}/freeze")
    @Operation(operationId = "freezeArchivePackage", summary = "冻结档案包")
    @PreAuthorize("@authorizationService.hasPermission('archive:package:freeze')")
    public ApiResponse<ArchiveViews.PackageView> freezePackage(
            @PathVariable String publicId,
            @Valid @RequestBody ArchiveContracts.FreezeRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest
    ) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<>() {
        }, () -> service.freezePackage(publicId, request)));
    }

    @PostMapping("/packages/{publicId}/unfreeze")
    @Operation(operationId = "unfreezeArchivePackage", summary = "解冻档案包")
    @PreAuthorize("@authorizationService.hasPermission('archive:package:unfreeze')")
    public ApiResponse<ArchiveViews.PackageView> unfreezePackage(
            @PathVariable String publicId,
            @Valid @RequestBody ArchiveContracts.PackageCommandRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest
    ) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<>() {
        }, () -> service.unfreezePackage(publicId, request)));
    }

    // Both ids come from the path; the item is addressed inside the package named by packageId.
    @PostMapping("/packages/{packageId}/items/{itemId}/not-applicable")
    @Operation(operationId = "markArchiveItemNotApplicable", summary = "申请档案项不涉及")
    @PreAuthorize("@authorizationService.hasPermission('archive:package:submit')")
    public ApiResponse<ArchiveViews.PackageView> notApplicable(
            @PathVariable String packageId,
            @PathVariable String itemId,
            @Valid @RequestBody ArchiveContracts.NotApplicableRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest
    ) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<>() {
        }, () -> service.markNotApplicable(packageId, itemId, request)));
    }

    // Reviewing a not-applicable request has its own na-review permission, separate from the
    // submit permission needed to raise one.
    @PostMapping("/packages/{packageId}/items/{itemId}/not-applicable/review")
    @Operation(operationId = "reviewArchiveItemNotApplicable", summary = "复核档案项不涉及")
    @PreAuthorize("@authorizationService.hasPermission('archive:package:na-review')")
    public ApiResponse<ArchiveViews.PackageView> reviewNotApplicable(
            @PathVariable String packageId,
            @PathVariable String itemId,
            @Valid @RequestBody ArchiveContracts.NotApplicableReviewRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest
    ) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<>() {
        }, () -> service.reviewNotApplicable(packageId, itemId, request)));
    }

    // Expects a multipart request with a JSON "metadata" part and a binary "file" part. Only the
    // metadata is bean-validated; the file part reaches the service unchecked at this layer.
    @PostMapping(value = "/files", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @Operation(operationId = "uploadArchiveFile", summary = "上传档案文件")
    @PreAuthorize("@authorizationService.hasPermission('archive:file:upload')")
    public ApiResponse<ArchiveViews.ArchiveFileView> uploadFile(
            @Valid @RequestPart("metadata") ArchiveContracts.FileLinkMetadata metadata,
            @RequestPart("file") MultipartFile file,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest
    ) {
        // The multipart variant takes the metadata and the file in place of one body. The status
        // function maps a QUARANTINED result to 503 and any other result to 200, giving the
        // idempotency service a status to go with the view it returns.
        var result = idempotencyService.executeMultipart(key, httpRequest.getMethod(), httpRequest.getRequestURI(),
                metadata, file, new TypeReference<ArchiveViews.ArchiveFileView>() {
                },
                view -> "QUARANTINED".equals(view.scanStatus()) ? 503 : 200,
                () -> service.uploadFile(metadata, file));
        // The check runs on whatever came back, fresh or replayed. So a retry with the same key
        // after a quarantine still yields the 503 FILE_SCANNER_UNAVAILABLE error rather than a
        // success body.
        if ("QUARANTINED".equals(result.scanStatus())) {
            throw new BusinessException(HttpStatus.SERVICE_UNAVAILABLE, ErrorCode.FILE_SCANNER_UNAVAILABLE,
                    "文件安全检查暂不可用，文件已隔离，请稍后重试");
        }
        return ApiResponse.ok(result);
    }

    // Upload dates bind from ISO text such as 2024-03-01 into LocalDate. The default order is
    // newest upload first.
    @GetMapping("/files")
    @Operation(operationId = "listArchiveFiles", summary = "查询档案文件")
    @PreAuthorize("@authorizationService.hasPermission('archive:file:view')")
    public ApiResponse<List<ArchiveViews.ArchiveFileView>> files(
            @RequestParam(required = false) String companyId,
            @RequestParam(required = false) String projectId,
            @RequestParam(required = false) String contractId,
            @RequestParam(required = false) String counterpartyId,
            @RequestParam(required = false) String formType,
            @RequestParam(required = false) String fileName,
            @RequestParam(required = false) String uploadedBy,
            @RequestParam(required = false) LocalDate uploadedDateFrom,
            @RequestParam(required = false) LocalDate uploadedDateTo,
            @RequestParam(required = false) String originalType,
            @RequestParam(required = false) String archiveStatus,
            @RequestParam(required = false) String scanStatus,
            @RequestParam(defaultValue = "uploadedAt,desc") String sort,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int size
    ) {
        // All fifteen parameters are passed in declaration order, so adding a filter means
        // changing this call and the service signature together.
        var result = service.listFiles(companyId, projectId, contractId, counterpartyId, formType, fileName,
                uploadedBy, uploadedDateFrom, uploadedDateTo, originalType, archiveStatus, scanStatus, sort, page, size);
        return ApiResponse.ok(result.items(), result.meta());
    }

    @GetMapping("/files/{publicId}")
    @Operation(operationId = "getArchiveFile", summary = "查询档案文件详情")
    @PreAuthorize("@authorizationService.hasPermission('archive:file:view')")
    public ApiResponse<ArchiveViews.ArchiveFileDetailView> fileDetail(@PathVariable String publicId) {
        return ApiResponse.ok(service.getFile(publicId));
    }

    // Uses the upload permission rather than a dedicated rescan permission.
    @PostMapping("/files/{publicId}/rescan")
    @Operation(operationId = "rescanArchiveFile", summary = "重新扫描业务范围内的隔离档案")
    @PreAuthorize("@authorizationService.hasPermission('archive:file:upload')")
    public ApiResponse<ArchiveViews.ArchiveFileView> rescanFile(
            @PathVariable String publicId,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest
    ) {
        // With no request body, a one-entry map holding the file id stands in as the payload given
        // to the idempotency service. The status function adds a third outcome: QUARANTINED gives
        // 503, REJECTED gives 422 and any other scan status gives 200.
        var result = idempotencyService.execute(key, httpRequest.getMethod(), httpRequest.getRequestURI(),
                Map.of("filePublicId", publicId), new TypeReference<>() {
                },
                view -> "QUARANTINED".equals(view.scanStatus())
                        ? 503
                        : "REJECTED".equals(view.scanStatus())
                        ? 422
                        : 200,
                () -> service.rescanFile(publicId));
        // Scanner still unavailable: the file stays quarantined and the caller gets 503 so it can
        // try again later.
        if ("QUARANTINED".equals(result.scanStatus())) {
            throw new BusinessException(HttpStatus.SERVICE_UNAVAILABLE, ErrorCode.FILE_SCANNER_UNAVAILABLE,
                    "文件安全检查暂不可用，文件仍处于隔离状态");
        }
        // The scan finished and refused the file, so this is reported as 422 FILE_REJECTED, a
        // result that waiting will not change.
        if ("REJECTED".equals(result.scanStatus())) {
            throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.FILE_REJECTED,
                    "文件未通过安全检查，已拒绝接收");
        }
        return ApiResponse.ok(result);
    }

    // The SpEL guard reads the preview request parameter: true requires the preview permission,
    // false requires the download permission.
    @GetMapping("/files/{publicId}/content")
    @Operation(operationId = "getArchiveFileContent", summary = "读取档案文件内容")
    @PreAuthorize("#preview ? @authorizationService.hasPermission('archive:file:preview') : @authorizationService.hasPermission('archive:file:download')")
    public ResponseEntity<Resource> fileContent(
            @PathVariable String publicId,
            @RequestParam(defaultValue = "false") boolean preview
    ) {
        // The service gets the requested mode, but the headers below follow controlled.preview(),
        // so the returned object, not the query flag, decides inline versus attachment.
        var controlled = service.downloadFile(publicId, preview);
        var content = controlled.content();
        // Inline lets a browser render the content in place, attachment prompts a save. Passing
        // UTF-8 makes Spring emit an encoded filename* parameter so non-ASCII file names survive
        // in the header.
        var disposition = (controlled.preview() ? ContentDisposition.inline() : ContentDisposition.attachment())
                .filename(content.fileName(), StandardCharsets.UTF_8)
                .build();
        // The length comes from the byte array actually sent; the media type string from the
        // content record is parsed and throws if it is malformed.
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType(content.mediaType()))
                .contentLength(content.bytes().length)
                .header(HttpHeaders.CONTENT_DISPOSITION, disposition.toString())
                .header("X-Archive-Watermark", UriUtils.encode(controlled.watermark(), StandardCharsets.UTF_8))
                .header("X-Archive-Watermark-Encoding", "uri-component")
                .header("X-File-SHA256", content.sourceSha256())
                .header("X-Derived-File-SHA256", content.derivedSha256())
                .header("X-Content-Type-Options", "nosniff")
                .body(new ByteArrayResource(content.bytes()));
    }

    // Listing borrows reuses the file view permission. Unlike the package and file lists, this
    // endpoint takes no sort parameter.
    @GetMapping("/borrows")
    @Operation(operationId = "listBorrows", summary = "查询档案借阅")
    @PreAuthorize("@authorizationService.hasPermission('archive:file:view')")
    public ApiResponse<List<ArchiveViews.BorrowView>> borrows(
            @RequestParam(required = false) String status,
            @RequestParam(required = false) String keyword,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int size
    ) {
        var result = service.listBorrows(status, keyword, page, size);
        return ApiResponse.ok(result.items(), result.meta());
    }

    // Borrow creation and each transition go through the same idempotent command helper as the
    // package commands.
    @PostMapping("/borrows")
    @Operation(operationId = "createBorrow", summary = "申请档案借阅")
    @PreAuthorize("@authorizationService.hasPermission('archive:borrow:apply')")
    public ApiResponse<ArchiveViews.BorrowView> createBorrow(
            @Valid @RequestBody ArchiveContracts.BorrowCreateRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest
    ) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<>() {
        }, () -> service.createBorrow(request)));
    }

    // Approve, reject and return each carry a separate permission, so one role can approve without
    // being able to register a return.
    @PostMapping("/borrows/{publicId}/approve")
    @Operation(operationId = "approveBorrow", summary = "批准档案借阅")
    @PreAuthorize("@authorizationService.hasPermission('archive:borrow:approve')")
    public ApiResponse<ArchiveViews.BorrowView> approveBorrow(
            @PathVariable String publicId,
            @Valid @RequestBody ArchiveContracts.BorrowCommandRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest
    ) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<>() {
        }, () -> service.approveBorrow(publicId, request)));
    }

    @PostMapping("/borrows/{publicId}/reject")
    @Operation(operationId = "rejectBorrow", summary = "驳回档案借阅")
    @PreAuthorize("@authorizationService.hasPermission('archive:borrow:reject')")
    public ApiResponse<ArchiveViews.BorrowView> rejectBorrow(
            @PathVariable String publicId,
            @Valid @RequestBody ArchiveContracts.BorrowCommandRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest
    ) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<>() {
        }, () -> service.rejectBorrow(publicId, request)));
    }

    @PostMapping("/borrows/{publicId}/return")
    @Operation(operationId = "returnBorrow", summary = "登记档案归还")
    @PreAuthorize("@authorizationService.hasPermission('archive:borrow:return')")
    public ApiResponse<ArchiveViews.BorrowView> returnBorrow(
            @PathVariable String publicId,
            @Valid @RequestBody ArchiveContracts.BorrowCommandRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest
    ) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<>() {
        }, () -> service.returnBorrow(publicId, request)));
    }

    // Runs the action through the idempotency service with the key, HTTP method, request URI and
    // body; the key may be null because every calling endpoint declares the header optional. The
    // TypeReference and the supplier share one type, which is the type this method returns.
    private <T> T command(String key, HttpServletRequest request, Object body, TypeReference<T> type, Supplier<T> action) {
        return idempotencyService.execute(key, request.getMethod(), request.getRequestURI(), body, type, action);
    }
}
