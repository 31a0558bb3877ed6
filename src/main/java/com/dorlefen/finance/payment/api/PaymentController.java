/*
 * Exposes payment requests over REST under /api/v1/payments. Each endpoint calls one
 * PaymentApplicationService method, guarded by a @PreAuthorize permission check. Read endpoints
 * (references, list, detail, checks) call the service directly and wrap the result in
 * ApiResponse.ok. Create, update and workflow endpoints wrap their service call in a Supplier and
 * route it through command or approveCommand. Those helpers pass the optional Idempotency-Key
 * header, HTTP method, request URI, body and that Supplier to IdempotencyApplicationService. The
 * two export endpoints, GET with query parameters and POST with an optional JSON body, both end in
 * exportResponse, which returns the service's bytes as a CSV download.
 */
package com.dorlefen.finance.payment.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dorlefen.finance.payment.application.PaymentApplicationService;
import com.dorlefen.finance.shared.api.ApiResponse;
import com.dorlefen.finance.shared.api.PageResult;
import com.dorlefen.finance.shared.idempotency.IdempotencyApplicationService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.function.Supplier;

import org.springframework.format.annotation.DateTimeFormat;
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

/**
 * Permission checks are Spring Security SpEL expressions evaluated against a bean named
 * authorizationService, each naming one permission string. Several endpoints share a permission:
 * update, submit, void, control-exception requests and repayments all require
 * payment:request:create.
 */
@RestController
@RequestMapping("/api/v1/payments")
public class PaymentController {

    /**
     * Holds all payment business logic; every endpoint in this controller delegates its actual
     * work here.
     */
    private final PaymentApplicationService service;
    /**
     * Used only by command and approveCommand; read and export endpoints bypass it.
     */
    private final IdempotencyApplicationService idempotencyService;

    public PaymentController(PaymentApplicationService service,
                             IdempotencyApplicationService idempotencyService) {
        this.service = service;
        this.idempotencyService = idempotencyService;
    }

    /**
     * Returns every lookup list in one ReferenceOptionsView and takes no filter parameters, so the
     * whole reference set is requested at once.
     */
    @GetMapping("/references")
    @PreAuthorize("@authorizationService.hasPermission('payment:request:view')")
    public ApiResponse<PaymentViews.ReferenceOptionsView> references() {
        return ApiResponse.ok(service.references());
    }

    /**
     * Every filter is optional and reaches the service unchanged, null included. Dates bind as ISO
     * yyyy-MM-dd, so a malformed value fails binding before the method body runs. sort defaults to
     * the text updatedAt,desc, page to 1 and size to 20, and neither page nor size is
     * range-checked at this layer.
     */
    @GetMapping
    @PreAuthorize("@authorizationService.hasPermission('payment:request:view')")
    public ApiResponse<List<PaymentViews.PaymentView>> payments(
            @RequestParam(required = false) String tab,
            @RequestParam(required = false) String companyId,
            @RequestParam(required = false) String projectId,
            @RequestParam(required = false) String supplierId,
            @RequestParam(required = false) String status,
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) String riskCode,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate submittedDateFrom,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate submittedDateTo,
            @RequestParam(defaultValue = "updatedAt,desc") String sort,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int size) {
        PageResult<PaymentViews.PaymentView> result = service.listPayments(tab, companyId, projectId, supplierId,
                status, keyword, riskCode, submittedDateFrom, submittedDateTo, sort, page, size);
        // Items and pagination meta are split out of the PageResult so ApiResponse can carry the
        // meta next to the list instead of nesting it.
        return ApiResponse.ok(result.items(), result.meta());
    }

    /**
     * The body is bean-validated before the method runs, so an invalid request never reaches
     * command. The Idempotency-Key header is optional, so key may be null; the idempotency service
     * decides how a null key is treated.
     */
    @PostMapping
    @PreAuthorize("@authorizationService.hasPermission('payment:request:create')")
    public ApiResponse<PaymentViews.PaymentView> create(@Valid @RequestBody PaymentContracts.PaymentCreateRequest request,
                                                        @RequestHeader(value = "Idempotency-Key", required = false) String key,
                                                        HttpServletRequest httpRequest) {
        // The service call is deferred in a lambda, so it runs only if and when the idempotency
        // service invokes the Supplier.
        return ApiResponse.ok(command(key, httpRequest, request, () -> service.createPayment(request)));
    }

    @GetMapping("/{publicId}")
    @PreAuthorize("@authorizationService.hasPermission('payment:request:view')")
    public ApiResponse<PaymentViews.PaymentDetailView> detail(@PathVariable String publicId) {
        // Returns the full PaymentDetailView: the payment plus its checks, results, attachments
        // and both kinds of exception records.
        return ApiResponse.ok(service.getPayment(publicId));
    }

    @GetMapping("/{publicId}/checks")
    @PreAuthorize("@authorizationService.hasPermission('payment:request:view')")
    public ApiResponse<List<PaymentViews.PaymentCheckView>> checks(@PathVariable String publicId) {
        // Returns only the check list, the same element type as PaymentDetailView.checks.
        return ApiResponse.ok(service.getChecks(publicId));
    }

    /**
     * PATCH uses the create permission rather than a separate edit permission. publicId comes from
     * the path, the changes from the body.
     */
    @PatchMapping("/{publicId}")
    @PreAuthorize("@authorizationService.hasPermission('payment:request:create')")
    public ApiResponse<PaymentViews.PaymentView> update(@PathVariable String publicId,
                                                        @Valid @RequestBody PaymentContracts.PaymentUpdateRequest request,
                                                        @RequestHeader(value = "Idempotency-Key", required = false) String key,
                                                        HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request, () -> service.updatePayment(publicId, request)));
    }

    @PostMapping("/{publicId}/submit")
    @PreAuthorize("@authorizationService.hasPermission('payment:request:create')")
    public ApiResponse<PaymentViews.PaymentView> submit(@PathVariable String publicId,
                                                        @Valid @RequestBody PaymentContracts.VersionCommandRequest request,
                                                        @RequestHeader(value = "Idempotency-Key", required = false) String key,
                                                        HttpServletRequest httpRequest) {
        // Only request.version() reaches the service, while the whole body still goes to the
        // idempotency layer as part of the request identity.
        return ApiResponse.ok(command(key, httpRequest, request, () -> service.submitPayment(publicId, request.version())));
    }

    /**
     * Approve has its own permission and is the only endpoint routed through approveCommand
     * instead of command.
     */
    @PostMapping("/{publicId}/approve")
    @PreAuthorize("@authorizationService.hasPermission('payment:request:approve')")
    public ApiResponse<PaymentViews.PaymentView> approve(@PathVariable String publicId,
                                                         @Valid @RequestBody PaymentContracts.VersionCommandRequest request,
                                                         @RequestHeader(value = "Idempotency-Key", required = false) String key,
                                                         HttpServletRequest httpRequest) {
        return ApiResponse.ok(approveCommand(key, httpRequest, request, () -> service.approvePayment(publicId, request.version())));
    }

    /**
     * Return and void both bind ReturnRequest but need different permissions: review here, create
     * for void.
     */
    @PostMapping("/{publicId}/return")
    @PreAuthorize("@authorizationService.hasPermission('payment:request:review')")
    public ApiResponse<PaymentViews.PaymentView> returnPayment(@PathVariable String publicId,
                                                               @Valid @RequestBody PaymentContracts.ReturnRequest request,
                                                               @RequestHeader(value = "Idempotency-Key", required = false) String key,
                                                               HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request, () -> service.returnPayment(publicId, request)));
    }

    /**
     * Both identifiers come from the path, so the request URI handed to idempotency handling
     * differs for each exception reviewed, even under the same payment.
     */
    @PostMapping("/{publicId}/attachment-exceptions/{exceptionPublicId}/review")
    @PreAuthorize("@authorizationService.hasPermission('payment:request:review')")
    public ApiResponse<PaymentViews.PaymentView> reviewAttachmentException(@PathVariable String publicId,
                                                                           @PathVariable String exceptionPublicId,
                                                                           @Valid @RequestBody PaymentContracts.PaymentAttachmentExceptionReviewRequest request,
                                                                           @RequestHeader(value = "Idempotency-Key", required = false) String key,
                                                                           HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request,
                () -> service.reviewAttachmentException(publicId, exceptionPublicId, request)));
    }

    /**
     * Requesting a control exception needs create, while reviewing one (next endpoint) needs
     * review, so requesting and reviewing are governed by separate permissions.
     */
    @PostMapping("/{publicId}/control-exceptions")
    @PreAuthorize("@authorizationService.hasPermission('payment:request:create')")
    public ApiResponse<PaymentViews.PaymentView> requestControlException(@PathVariable String publicId,
                                                                         @Valid @RequestBody PaymentContracts.PaymentControlExceptionRequest request,
                                                                         @RequestHeader(value = "Idempotency-Key", required = false) String key,
                                                                         HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request,
                () -> service.requestControlException(publicId, request)));
    }

    @PostMapping("/{publicId}/control-exceptions/{exceptionPublicId}/review")
    @PreAuthorize("@authorizationService.hasPermission('payment:request:review')")
    public ApiResponse<PaymentViews.PaymentView> reviewControlException(@PathVariable String publicId,
                                                                        @PathVariable String exceptionPublicId,
                                                                        @Valid @RequestBody PaymentContracts.PaymentControlExceptionReviewRequest request,
                                                                        @RequestHeader(value = "Idempotency-Key", required = false) String key,
                                                                        HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request,
                () -> service.reviewControlException(publicId, exceptionPublicId, request)));
    }

    /**
     * Voiding reuses ReturnRequest as its body type and needs only the create permission.
     */
    @PostMapping("/{publicId}/void")
    @PreAuthorize("@authorizationService.hasPermission('payment:request:create')")
    public ApiResponse<PaymentViews.PaymentView> voidPayment(@PathVariable String publicId,
                                                             @Valid @RequestBody PaymentContracts.ReturnRequest request,
                                                             @RequestHeader(value = "Idempotency-Key", required = false) String key,
                                                             HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request, () -> service.voidPayment(publicId, request)));
    }

    /**
     * Confirming an offline result and recording a failure share the record-result permission;
     * recording a refund needs the separate refund permission.
     */
    @PostMapping("/{publicId}/confirm-offline-result")
    @PreAuthorize("@authorizationService.hasPermission('payment:request:record-result')")
    public ApiResponse<PaymentViews.PaymentView> confirmOfflineResult(@PathVariable String publicId,
                                                                      @Valid @RequestBody PaymentContracts.OfflineResultRequest request,
                                                                      @RequestHeader(value = "Idempotency-Key", required = false) String key,
                                                                      HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request, () -> service.confirmOfflineResult(publicId, request)));
    }

    @PostMapping("/{publicId}/record-failure")
    @PreAuthorize("@authorizationService.hasPermission('payment:request:record-result')")
    public ApiResponse<PaymentViews.PaymentView> recordFailure(@PathVariable String publicId,
                                                               @Valid @RequestBody PaymentContracts.FailureResultRequest request,
                                                               @RequestHeader(value = "Idempotency-Key", required = false) String key,
                                                               HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request, () -> service.recordFailure(publicId, request)));
    }

    @PostMapping("/{publicId}/record-refund")
    @PreAuthorize("@authorizationService.hasPermission('payment:request:refund')")
    public ApiResponse<PaymentViews.PaymentView> recordRefund(@PathVariable String publicId,
                                                              @Valid @RequestBody PaymentContracts.RefundResultRequest request,
                                                              @RequestHeader(value = "Idempotency-Key", required = false) String key,
                                                              HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request, () -> service.recordRefund(publicId, request)));
    }

    /**
     * verify-result and return-result both require the same verify-result permission.
     */
    @PostMapping("/{publicId}/verify-result")
    @PreAuthorize("@authorizationService.hasPermission('payment:request:verify-result')")
    public ApiResponse<PaymentViews.PaymentView> verifyResult(@PathVariable String publicId,
                                                              @Valid @RequestBody PaymentContracts.VerifyResultRequest request,
                                                              @RequestHeader(value = "Idempotency-Key", required = false) String key,
                                                              HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request, () -> service.verifyResult(publicId, request)));
    }

    @PostMapping("/{publicId}/return-result")
    @PreAuthorize("@authorizationService.hasPermission('payment:request:verify-result')")
    public ApiResponse<PaymentViews.PaymentView> returnResult(@PathVariable String publicId,
                                                              @Valid @RequestBody PaymentContracts.ReturnResultRequest request,
                                                              @RequestHeader(value = "Idempotency-Key", required = false) String key,
                                                              HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request, () -> service.returnResult(publicId, request)));
    }

    /**
     * The repayment is addressed by the existing payment's publicId in the path, and the body
     * describes the new repayment.
     */
    @PostMapping("/{publicId}/create-repayment")
    @PreAuthorize("@authorizationService.hasPermission('payment:request:create')")
    public ApiResponse<PaymentViews.PaymentView> createRepayment(@PathVariable String publicId,
                                                                 @Valid @RequestBody PaymentContracts.RepaymentRequest request,
                                                                 @RequestHeader(value = "Idempotency-Key", required = false) String key,
                                                                 HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request, () -> service.createRepayment(publicId, request)));
    }

    /**
     * POST variant of export, bound to /exports (plural) while the GET variant uses /export.
     * Filters come from an optional validated JSON body instead of query parameters, and the call
     * is not routed through idempotency handling.
     */
    @PostMapping(value = "/exports", produces = "text/csv")
    @PreAuthorize("@authorizationService.hasPermission('payment:request:export')")
    public ResponseEntity<byte[]> export(
            @Valid @RequestBody(required = false) PaymentContracts.PaymentExportRequest request) {
        // A missing body becomes a request with all ten fields null, so every filter is unset.
        // sort is then null too, unlike the GET variant where it defaults to updatedAt,desc; the
        // service receives that null as is.
        PaymentContracts.PaymentExportRequest filter = request == null
                ? new PaymentContracts.PaymentExportRequest(null, null, null, null, null,
                null, null, null, null, null)
                : request;
        return exportResponse(filter.tab(), filter.companyId(), filter.projectId(), filter.supplierId(),
                filter.status(), filter.keyword(), filter.riskCode(), filter.submittedDateFrom(),
                filter.submittedDateTo(), filter.sort());
    }

    /**
     * Takes the same filters as the list endpoint but no page or size, so paging is not requested
     * from this layer.
     */
    @GetMapping(value = "/export", produces = "text/csv")
    @PreAuthorize("@authorizationService.hasPermission('payment:request:export')")
    public ResponseEntity<byte[]> export(@RequestParam(required = false) String tab,
                                  @RequestParam(required = false) String companyId,
                                  @RequestParam(required = false) String projectId,
                                  @RequestParam(required = false) String supplierId,
                                  @RequestParam(required = false) String status,
                                  @RequestParam(required = false) String keyword,
                                  @RequestParam(required = false) String riskCode,
                                  @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate submittedDateFrom,
                                  @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate submittedDateTo,
                                  @RequestParam(defaultValue = "updatedAt,desc") String sort) {
        return exportResponse(tab, companyId, projectId, supplierId, status, keyword, riskCode,
                submittedDateFrom, submittedDateTo, sort);
    }

    /**
     * Shared by both export endpoints. The service returns the whole CSV as one byte array, so the
     * response body is held in memory rather than streamed.
     */
    private ResponseEntity<byte[]> exportResponse(String tab, String companyId, String projectId,
                                                  String supplierId, String status, String keyword,
                                                  String riskCode, LocalDate submittedDateFrom,
                                                  LocalDate submittedDateTo, String sort) {
        byte[] data = service.exportPayments(tab, companyId, projectId, supplierId, status, keyword,
                riskCode, submittedDateFrom, submittedDateTo, sort);
        HttpHeaders headers = new HttpHeaders();
        // Declares text/csv with a UTF-8 charset; the bytes from the service are passed through
        // unchanged.
        headers.setContentType(new MediaType("text", "csv", StandardCharsets.UTF_8));
        // Marks the body as a download named payments.csv, whatever filters were used.
        headers.setContentDisposition(ContentDisposition.attachment().filename("payments.csv").build());
        return ResponseEntity.ok().headers(headers).body(data);
    }

    /**
     * Passes a mutating call to the idempotency service: key, HTTP method, request URI (the
     * servlet path without query string), the body and the deferred action. Whatever execute
     * returns becomes the response payload.
     */
    private PaymentViews.PaymentView command(String key, HttpServletRequest httpRequest, Object body,
                                             Supplier<PaymentViews.PaymentView> action) {
        // The anonymous TypeReference subclass carries the PaymentView type into the Jackson-aware
        // idempotency call.
        return idempotencyService.execute(key, httpRequest.getMethod(), httpRequest.getRequestURI(), body,
                new TypeReference<PaymentViews.PaymentView>() {}, action);
    }

    /**
     * Identical to command except that it calls executeAllowingBusinessException; only the approve
     * endpoint uses it.
     */
    private PaymentViews.PaymentView approveCommand(String key, HttpServletRequest httpRequest, Object body,
                                                    Supplier<PaymentViews.PaymentView> action) {
        return idempotencyService.executeAllowingBusinessException(key, httpRequest.getMethod(),
                httpRequest.getRequestURI(), body, new TypeReference<PaymentViews.PaymentView>() {}, action);
    }
}
