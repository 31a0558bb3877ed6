/*
 * Exposes receivable, receipt and invoice operations under /api/v1, each guarded by @PreAuthorize
 * calling hasPermission on the authorizationService bean. Read endpoints call the service directly
 * and wrap the result in ApiResponse; list endpoints unpack the service result into items plus
 * meta. Every state-changing endpoint routes through command(), which hands the optional
 * Idempotency-Key, HTTP method, request URI, body, result type and a deferred service call to
 * IdempotencyApplicationService.execute. The export endpoints turn the service's bytes into a CSV
 * download via csv().
 */
package com.dorlefen.finance.receivable.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dorlefen.finance.receivable.application.ReceivableApplicationService;
import com.dorlefen.finance.shared.api.ApiResponse;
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

@RestController
@RequestMapping("/api/v1")
public class ReceivableController {
    /**
     * Performs all receivable, receipt and invoice reads, writes and exports.
     */
    private final ReceivableApplicationService service;
    /**
     * Wraps every mutating call; see command().
     */
    private final IdempotencyApplicationService idempotencyService;

    /**
     * Constructor injection, so both collaborators are required and fixed for the controller's
     * lifetime.
     */
    public ReceivableController(ReceivableApplicationService service, IdempotencyApplicationService idempotencyService) {
        this.service = service;
        this.idempotencyService = idempotencyService;
    }

    /**
     * Guarded by the receipt view permission, not a separate receivable permission.
     */
    @GetMapping("/receivables/references")
    @PreAuthorize("@authorizationService.hasPermission('receivable:receipt:view')")
    public ApiResponse<ReceivableViews.ReferenceOptionsView> references() {
        return ApiResponse.ok(service.references());
    }

    /**
     * Receivable listing also uses the receipt view permission. Every filter is optional and
     * reaches the service as null when absent; dates must be ISO year-month-day. page defaults to
     * 1, size to 20 and sort to "updatedAt,desc", and none of these is range-checked here.
     */
    @GetMapping("/receivables")
    @PreAuthorize("@authorizationService.hasPermission('receivable:receipt:view')")
    public ApiResponse<List<ReceivableViews.ReceivableView>> receivables(
            @RequestParam(required = false) String companyId,
            @RequestParam(required = false) String projectId,
            @RequestParam(required = false) String counterpartyId,
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) String status,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate dateFrom,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate dateTo,
            @RequestParam(defaultValue = "updatedAt,desc") String sort,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int size) {
        // The service returns items and paging meta together; ApiResponse.ok takes them as
        // separate arguments.
        var result = service.listReceivables(companyId, projectId, counterpartyId, keyword, status, dateFrom, dateTo, sort, page, size);
        return ApiResponse.ok(result.items(), result.meta());
    }

    /**
     * Same filter, sort and paging parameters as the receivable list.
     */
    @GetMapping("/receipts")
    @PreAuthorize("@authorizationService.hasPermission('receivable:receipt:view')")
    public ApiResponse<List<ReceivableViews.ReceiptView>> receipts(
            @RequestParam(required = false) String companyId,
            @RequestParam(required = false) String projectId,
            @RequestParam(required = false) String counterpartyId,
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) String status,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate dateFrom,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate dateTo,
            @RequestParam(defaultValue = "updatedAt,desc") String sort,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int size) {
        var result = service.listReceipts(companyId, projectId, counterpartyId, keyword, status, dateFrom, dateTo, sort, page, size);
        return ApiResponse.ok(result.items(), result.meta());
    }

    @PostMapping("/receipts")
    @PreAuthorize("@authorizationService.hasPermission('receivable:receipt:create')")
    public ApiResponse<ReceivableViews.ReceiptView> createReceipt(
            @Valid @RequestBody ReceivableContracts.ReceiptCreateRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key, HttpServletRequest httpRequest) {
        // The anonymous TypeReference subclass keeps the generic result type available at runtime
        // for the idempotency service. The lambda defers createReceipt, so the service call
        // happens only when execute invokes the supplier.
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<ReceivableViews.ReceiptView>() {}, () -> service.createReceipt(request)));
    }

    /**
     * Plain read with no idempotency wrapper; returns the detail view.
     */
    @GetMapping("/receipts/{publicId}")
    @PreAuthorize("@authorizationService.hasPermission('receivable:receipt:view')")
    public ApiResponse<ReceivableViews.ReceiptDetailView> receipt(@PathVariable String publicId) {
        return ApiResponse.ok(service.getReceipt(publicId));
    }

    /**
     * publicId comes from the path and is captured by the lambda rather than sent in the body, but
     * it still reaches the idempotency service as part of the request URI.
     */
    @PatchMapping("/receipts/{publicId}")
    @PreAuthorize("@authorizationService.hasPermission('receivable:receipt:edit')")
    public ApiResponse<ReceivableViews.ReceiptView> updateReceipt(
            @PathVariable String publicId,
            @Valid @RequestBody ReceivableContracts.ReceiptUpdateRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key, HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<ReceivableViews.ReceiptView>() {}, () -> service.updateReceipt(publicId, request)));
    }

    /**
     * Only the version from the body is forwarded to the service.
     */
    @PostMapping("/receipts/{publicId}/confirm")
    @PreAuthorize("@authorizationService.hasPermission('receivable:receipt:confirm')")
    public ApiResponse<ReceivableViews.ReceiptView> confirmReceipt(
            @PathVariable String publicId, @Valid @RequestBody ReceivableContracts.VersionCommandRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key, HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<ReceivableViews.ReceiptView>() {}, () -> service.confirmReceipt(publicId, request.version())));
    }

    /**
     * Returns the receipt detail view rather than the summary view, unlike the other receipt
     * commands.
     */
    @PostMapping("/receipts/{publicId}/allocations")
    @PreAuthorize("@authorizationService.hasPermission('receivable:receipt:allocate')")
    public ApiResponse<ReceivableViews.ReceiptDetailView> allocateReceipt(
            @PathVariable String publicId, @Valid @RequestBody ReceivableContracts.ReceiptAllocationRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key, HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<ReceivableViews.ReceiptDetailView>() {}, () -> service.allocateReceipt(publicId, request)));
    }

    /**
     * Passes the whole request, so the service receives both the version and the reason.
     */
    @PostMapping("/receipts/{publicId}/void")
    @PreAuthorize("@authorizationService.hasPermission('receivable:receipt:void')")
    public ApiResponse<ReceivableViews.ReceiptView> voidReceipt(
            @PathVariable String publicId, @Valid @RequestBody ReceivableContracts.ReasonCommandRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key, HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<ReceivableViews.ReceiptView>() {}, () -> service.voidReceipt(publicId, request)));
    }

    /**
     * Takes the same filters and sort as the receipt list but has no page or size parameters.
     */
    @GetMapping(value = "/receipts/export", produces = "text/csv")
    @PreAuthorize("@authorizationService.hasPermission('receivable:receipt:export')")
    public ResponseEntity<byte[]> exportReceipts(
            @RequestParam(required = false) String companyId,
            @RequestParam(required = false) String projectId,
            @RequestParam(required = false) String counterpartyId,
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) String status,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate dateFrom,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate dateTo,
            @RequestParam(defaultValue = "updatedAt,desc") String sort) {
        // The service supplies the file content; csv() only adds the download headers.
        return csv("receipts.csv", service.exportReceipts(companyId, projectId, counterpartyId, keyword, status, dateFrom, dateTo, sort));
    }

    /**
     * Invoice listing, guarded by the invoice view permission and using the same query parameters
     * as the receipt list.
     */
    @GetMapping("/invoices")
    @PreAuthorize("@authorizationService.hasPermission('receivable:invoice:view')")
    public ApiResponse<List<ReceivableViews.InvoiceView>> invoices(
            @RequestParam(required = false) String companyId,
            @RequestParam(required = false) String projectId,
            @RequestParam(required = false) String counterpartyId,
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) String status,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate dateFrom,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate dateTo,
            @RequestParam(defaultValue = "updatedAt,desc") String sort,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int size) {
        var result = service.listInvoices(companyId, projectId, counterpartyId, keyword, status, dateFrom, dateTo, sort, page, size);
        return ApiResponse.ok(result.items(), result.meta());
    }

    /**
     * Same idempotent command flow as receipt creation, but the result is deserialized as
     * InvoiceView.
     */
    @PostMapping("/invoices")
    @PreAuthorize("@authorizationService.hasPermission('receivable:invoice:create')")
    public ApiResponse<ReceivableViews.InvoiceView> createInvoice(
            @Valid @RequestBody ReceivableContracts.InvoiceCreateRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key, HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<ReceivableViews.InvoiceView>() {}, () -> service.createInvoice(request)));
    }

    /**
     * Single-invoice read returns the same InvoiceView type as the list entries.
     */
    @GetMapping("/invoices/{publicId}")
    @PreAuthorize("@authorizationService.hasPermission('receivable:invoice:view')")
    public ApiResponse<ReceivableViews.InvoiceView> invoice(@PathVariable String publicId) {
        return ApiResponse.ok(service.getInvoice(publicId));
    }

    /**
     * publicId is taken from the path; the version and every other field come from the validated
     * body.
     */
    @PatchMapping("/invoices/{publicId}")
    @PreAuthorize("@authorizationService.hasPermission('receivable:invoice:edit')")
    public ApiResponse<ReceivableViews.InvoiceView> updateInvoice(
            @PathVariable String publicId, @Valid @RequestBody ReceivableContracts.InvoiceUpdateRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key, HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<ReceivableViews.InvoiceView>() {}, () -> service.updateInvoice(publicId, request)));
    }

    /**
     * Submission needs only the version, mirroring receipt confirmation.
     */
    @PostMapping("/invoices/{publicId}/submit")
    @PreAuthorize("@authorizationService.hasPermission('receivable:invoice:submit')")
    public ApiResponse<ReceivableViews.InvoiceView> submitInvoice(
            @PathVariable String publicId, @Valid @RequestBody ReceivableContracts.VersionCommandRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key, HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<ReceivableViews.InvoiceView>() {}, () -> service.submitInvoice(publicId, request.version())));
    }

    /**
     * The whole review request, including the optional returnPoints list, reaches the service
     * unchanged.
     */
    @PostMapping("/invoices/{publicId}/review")
    @PreAuthorize("@authorizationService.hasPermission('receivable:invoice:review')")
    public ApiResponse<ReceivableViews.InvoiceView> reviewInvoice(
            @PathVariable String publicId, @Valid @RequestBody ReceivableContracts.InvoiceReviewRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key, HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<ReceivableViews.InvoiceView>() {}, () -> service.reviewInvoice(publicId, request)));
    }

    /**
     * Needs its own record-result permission, separate from invoice edit.
     */
    @PostMapping("/invoices/{publicId}/record-result")
    @PreAuthorize("@authorizationService.hasPermission('receivable:invoice:record-result')")
    public ApiResponse<ReceivableViews.InvoiceView> recordInvoiceResult(
            @PathVariable String publicId, @Valid @RequestBody ReceivableContracts.InvoiceResultRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key, HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<ReceivableViews.InvoiceView>() {}, () -> service.recordInvoiceResult(publicId, request)));
    }

    /**
     * Uses the same ReasonCommandRequest as receipt voiding but the invoice void permission.
     */
    @PostMapping("/invoices/{publicId}/void")
    @PreAuthorize("@authorizationService.hasPermission('receivable:invoice:void')")
    public ApiResponse<ReceivableViews.InvoiceView> voidInvoice(
            @PathVariable String publicId, @Valid @RequestBody ReceivableContracts.ReasonCommandRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key, HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<ReceivableViews.InvoiceView>() {}, () -> service.voidInvoice(publicId, request)));
    }

    /**
     * The body carries both the new invoice number and issue date and the reason in one request.
     */
    @PostMapping("/invoices/{publicId}/red-letter")
    @PreAuthorize("@authorizationService.hasPermission('receivable:invoice:red-letter')")
    public ApiResponse<ReceivableViews.InvoiceView> redLetterInvoice(
            @PathVariable String publicId, @Valid @RequestBody ReceivableContracts.RedLetterRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key, HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request, new TypeReference<ReceivableViews.InvoiceView>() {}, () -> service.redLetterInvoice(publicId, request)));
    }

    /**
     * Invoice counterpart of the receipt export, with the same filters and no paging.
     */
    @GetMapping(value = "/invoices/export", produces = "text/csv")
    @PreAuthorize("@authorizationService.hasPermission('receivable:invoice:export')")
    public ResponseEntity<byte[]> exportInvoices(
            @RequestParam(required = false) String companyId,
            @RequestParam(required = false) String projectId,
            @RequestParam(required = false) String counterpartyId,
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) String status,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate dateFrom,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate dateTo,
            @RequestParam(defaultValue = "updatedAt,desc") String sort) {
        return csv("invoices.csv", service.exportInvoices(companyId, projectId, counterpartyId, keyword, status, dateFrom, dateTo, sort));
    }

    /**
     * Builds a download response: the content type is text/csv with a UTF-8 charset parameter, and
     * the attachment disposition with the given filename makes clients save the file rather than
     * display it. The bytes are sent as given, not re-encoded.
     */
    private static ResponseEntity<byte[]> csv(String filename, byte[] data) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(new MediaType("text", "csv", StandardCharsets.UTF_8));
        headers.setContentDisposition(ContentDisposition.attachment().filename(filename).build());
        return ResponseEntity.ok().headers(headers).body(data);
    }

    /**
     * Single path for every mutating endpoint, so all of them pass the same inputs to the
     * idempotency service. For a receipt update, the method is "PATCH" and the URI is the receipts
     * path ending in that receipt's publicId.
     */
    private <T> T command(
            String key,
            HttpServletRequest request,
            Object body,
            TypeReference<T> type,
            Supplier<T> action
    ) {
        // getRequestURI returns the path without the query string. The result type and the
        // supplier are passed unchanged, so whatever execute returns becomes the ApiResponse
        // payload.
        return idempotencyService.execute(
                key,
                request.getMethod(),
                request.getRequestURI(),
                body,
                type,
                action
        );
    }
}
