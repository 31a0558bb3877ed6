/*
 * Exposes REST endpoints for uploading files, reading file metadata, rescanning quarantined files
 * and downloading file content. Upload and rescan go through the idempotency service, which
 * receives the request identity, a status-code mapper and the work to run. The real outcome is
 * decided afterwards from the returned view's scanStatus. A QUARANTINED upload or rescan therefore
 * yields the same 503 error whether the work ran now or its stored result was replayed.
 */
package com.dorlefen.finance.shared.file;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dorlefen.finance.shared.api.ApiResponse;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.idempotency.IdempotencyApplicationService;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.Map;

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
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/v1/files")
public class FileController {

    private final FileApplicationService fileService;
    private final IdempotencyApplicationService idempotencyService;

    public FileController(
        FileApplicationService fileService,
        IdempotencyApplicationService idempotencyService
    ) {
        this.fileService = fileService;
        this.idempotencyService = idempotencyService;
    }

    @PostMapping(consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @PreAuthorize("@authorizationService.hasPermission('file:upload')")
    public ApiResponse<FileView> upload(
        @RequestParam("file") MultipartFile file,
        @RequestHeader(value = "Idempotency-Key", required = false) String key,
        HttpServletRequest request
    ) {
        // The mapper tells the idempotency service which status code goes with a result. For
        // upload, only QUARANTINED is special-cased (503); any other status, including REJECTED,
        // maps to 200.
        FileView result = idempotencyService.executeMultipart(
            key,
            request.getMethod(),
            request.getRequestURI(),
            Map.of(),
            file,
            new TypeReference<>() {},
            view -> "QUARANTINED".equals(view.scanStatus()) ? 503 : 200,
            () -> uploadPersisted(file)
        );
        // This check runs after executeMultipart returns, so a replayed quarantined result also
        // produces the 503 error.
        if ("QUARANTINED".equals(result.scanStatus())) {
            throw new BusinessException(
                HttpStatus.SERVICE_UNAVAILABLE,
                ErrorCode.FILE_SCANNER_UNAVAILABLE,
                "文件安全检查暂不可用，文件已隔离，请稍后重试"
            );
        }
        return ApiResponse.ok(result);
    }

    /**
     * Turns the scanner-unavailable exception back into a normal return value so that the
     * quarantined record can be handed back as the result.
     */
    private FileView uploadPersisted(MultipartFile file) {
        try {
            return fileService.upload(file);
        } catch (FileScannerUnavailableException exception) {
            // 返回已隔离的文件记录作为幂等结果，503 由调用方随后报告。
            return exception.persistedFile();
        }
    }

    @GetMapping("/{publicId}")
    @PreAuthorize("@authorizationService.hasPermission('file:download')")
    public ApiResponse<FileView> metadata(@PathVariable String publicId) {
        return ApiResponse.ok(fileService.metadata(publicId));
    }

    @PostMapping("/{publicId}/rescan")
    @Operation(operationId = "rescanOwnedFile", summary = "重新扫描本人上传的隔离文件")
    @PreAuthorize("@authorizationService.hasPermission('file:upload')")
    public ApiResponse<FileView> rescan(
        @PathVariable String publicId,
        @RequestHeader(value = "Idempotency-Key", required = false) String key,
        HttpServletRequest request
    ) {
        // The file's publicId is passed in the map so that the same key reused for a different
        // file can be told apart.
        FileView result = idempotencyService.execute(
            key,
            request.getMethod(),
            request.getRequestURI(),
            Map.of("filePublicId", publicId),
            new TypeReference<>() {},
            FileController::scanStatus,
            () -> fileService.rescanOwned(publicId)
        );
        // Throws only after the idempotent execution has finished, so the quarantined or rejected
        // result is returned by execute before the request fails.
        requireAcceptedScan(result);
        return ApiResponse.ok(result);
    }

    @GetMapping("/{publicId}/content")
    @PreAuthorize("@authorizationService.hasPermission('file:download')")
    public ResponseEntity<Resource> download(@PathVariable String publicId) {
        // The Content-Type and Content-Length headers come from stored metadata, not from the
        // resource itself.
        var download = fileService.download(publicId);
        var file = download.metadata();
        // Supplying the filename with a UTF-8 charset lets names outside ASCII, such as Chinese
        // names, survive in the encoded filename* form.
        ContentDisposition disposition = ContentDisposition.attachment()
            .filename(file.getOriginalName(), StandardCharsets.UTF_8)
            .build();
        // parseMediaType throws if the stored media type is not a valid type string.
        return ResponseEntity.ok()
            .contentType(MediaType.parseMediaType(file.getMediaType()))
            .contentLength(file.getSizeBytes())
            .header(HttpHeaders.CONTENT_DISPOSITION, disposition.toString())
            .header("X-Content-Type-Options", "nosniff")
            .body(download.resource());
    }

    /**
     * Raises the same exception types that scanStatus maps to codes: QUARANTINED gives 503 and
     * REJECTED gives 422.
     */
    private static void requireAcceptedScan(FileView result) {
        if ("QUARANTINED".equals(result.scanStatus())) {
            throw new FileScannerUnavailableException(result);
        }
        if ("REJECTED".equals(result.scanStatus())) {
            throw new BusinessException(
                HttpStatus.UNPROCESSABLE_ENTITY,
                ErrorCode.FILE_REJECTED,
                "文件未通过安全检查，已拒绝接收"
            );
        }
    }

    private static int scanStatus(FileView result) {
        if ("QUARANTINED".equals(result.scanStatus())) {
            return 503;
        }
        if ("REJECTED".equals(result.scanStatus())) {
            return 422;
        }
        return 200;
    }
}
