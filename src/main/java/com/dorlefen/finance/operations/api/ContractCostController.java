/*
 * REST endpoints for the contract cost ledger, guarded per method by permission checks on the
 * authorizationService bean. Read endpoints call ContractCostApplicationService directly and wrap
 * the result in ApiResponse. Every write endpoint routes its service call through the private
 * command helper, which hands it to IdempotencyApplicationService together with the optional
 * Idempotency-Key header, the HTTP method, the URI and the validated body. Each write returns the
 * refreshed ContractLedgerDetailView. The export endpoint returns raw CSV bytes rather than an
 * ApiResponse.
 */
package com.dorlefen.finance.operations.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dorlefen.finance.operations.api.ContractCostContracts.ContractChangeCreateRequest;
import com.dorlefen.finance.operations.api.ContractCostContracts.ContractSettlementCreateRequest;
import com.dorlefen.finance.operations.api.ContractCostContracts.PayableCreateRequest;
import com.dorlefen.finance.operations.api.ContractCostContracts.VersionCommandRequest;
import com.dorlefen.finance.operations.api.ContractCostContracts.VersionReasonCommandRequest;
import com.dorlefen.finance.operations.api.ContractCostViews.ContractLedgerDetailView;
import com.dorlefen.finance.operations.api.ContractCostViews.ContractLedgerPageView;
import com.dorlefen.finance.operations.api.ContractCostViews.FilterOptionsView;
import com.dorlefen.finance.operations.application.ContractCostApplicationService;
import com.dorlefen.finance.shared.api.ApiResponse;
import com.dorlefen.finance.shared.idempotency.IdempotencyApplicationService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.function.Supplier;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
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
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/contract-costs")
public class ContractCostController {

  /**
   * Owns all ledger reads and writes; this controller does no business logic itself.
   */
  private final ContractCostApplicationService service;
  /**
   * Wraps every write so that it runs through execute with the request's key, method, URI and
   * body.
   */
  private final IdempotencyApplicationService idempotencyService;

  public ContractCostController(
      ContractCostApplicationService service, IdempotencyApplicationService idempotencyService) {
    this.service = service;
    this.idempotencyService = idempotencyService;
  }

  /**
   * All filters are optional and passed through unchanged. With no parameters, page defaults to 1,
   * size to 20 and sort to the single value "updatedAt,desc".
   */
  @GetMapping("/contracts")
  @PreAuthorize("@authorizationService.hasPermission('contractcost:ledger:view')")
  public ApiResponse<ContractLedgerPageView> list(
      @RequestParam(required = false) String companyId,
      @RequestParam(required = false) String projectId,
      @RequestParam(required = false) String counterpartyId,
      @RequestParam(required = false) String keyword,
      @RequestParam(required = false) String status,
      @RequestParam(required = false) String costCategoryId,
      @RequestParam(required = false)
          @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
          LocalDate businessDateFrom,
      @RequestParam(required = false)
          @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
          LocalDate businessDateTo,
      @RequestParam(defaultValue = "updatedAt,desc") String sort,
      @RequestParam(defaultValue = "1") int page,
      @RequestParam(defaultValue = "20") int size) {
    // The service returns both a page of items and a summary computed for the same filters.
    var result =
        service.list(
            companyId,
            projectId,
            counterpartyId,
            keyword,
            status,
            costCategoryId,
            businessDateFrom,
            businessDateTo,
            sort,
            page,
            size);
    // Items and summary are combined into one view, while paging metadata goes to ApiResponse
    // separately.
    return ApiResponse.ok(
        new ContractLedgerPageView(result.page().items(), result.summary()), result.page().meta());
  }

  @GetMapping("/contracts/{publicId}")
  @PreAuthorize("@authorizationService.hasPermission('contractcost:ledger:view')")
  public ApiResponse<ContractLedgerDetailView> detail(@PathVariable String publicId) {
    return ApiResponse.ok(service.detail(publicId));
  }

  /**
   * Supplies the company, project, counterparty and cost-category lists used to fill the ledger
   * filters.
   */
  @GetMapping("/references")
  @PreAuthorize("@authorizationService.hasPermission('contractcost:ledger:view')")
  public ApiResponse<FilterOptionsView> references() {
    return ApiResponse.ok(service.references());
  }

  /**
   * The Idempotency-Key header is optional, so a null key reaches command when the client omits
   * it.
   */
  @PostMapping("/contracts/{contractId}/changes")
  @PreAuthorize("@authorizationService.hasPermission('contractcost:contract:maintain')")
  public ApiResponse<ContractLedgerDetailView> createChange(
      @PathVariable String contractId,
      @Valid @RequestBody ContractChangeCreateRequest request,
      @RequestHeader(value = "Idempotency-Key", required = false) String key,
      HttpServletRequest httpRequest) {
    // The service call is deferred in a Supplier so the idempotency service decides whether and
    // when it runs.
    return ApiResponse.ok(
        command(
            key,
            httpRequest,
            request,
            () -> service.createChange(contractId, request)));
  }

  /**
   * Voiding takes the entity's version and a reason, both checked by VersionReasonCommandRequest
   * before the action is built.
   */
  @PostMapping("/changes/{changeId}/void")
  @PreAuthorize("@authorizationService.hasPermission('contractcost:contract:maintain')")
  public ApiResponse<ContractLedgerDetailView> voidChange(
      @PathVariable String changeId,
      @Valid @RequestBody VersionReasonCommandRequest request,
      @RequestHeader(value = "Idempotency-Key", required = false) String key,
      HttpServletRequest httpRequest) {
    return ApiResponse.ok(
        command(
            key,
            httpRequest,
            request,
            () -> service.voidChange(changeId, request.version(), request.reason())));
  }

  /**
   * Same flow as createChange, guarded by the same maintain permission.
   */
  @PostMapping("/contracts/{contractId}/settlements")
  @PreAuthorize("@authorizationService.hasPermission('contractcost:contract:maintain')")
  public ApiResponse<ContractLedgerDetailView> createSettlement(
      @PathVariable String contractId,
      @Valid @RequestBody ContractSettlementCreateRequest request,
      @RequestHeader(value = "Idempotency-Key", required = false) String key,
      HttpServletRequest httpRequest) {
    return ApiResponse.ok(
        command(
            key,
            httpRequest,
            request,
            () -> service.createSettlement(contractId, request)));
  }

  @PostMapping("/settlements/{settlementId}/void")
  @PreAuthorize("@authorizationService.hasPermission('contractcost:contract:maintain')")
  public ApiResponse<ContractLedgerDetailView> voidSettlement(
      @PathVariable String settlementId,
      @Valid @RequestBody VersionReasonCommandRequest request,
      @RequestHeader(value = "Idempotency-Key", required = false) String key,
      HttpServletRequest httpRequest) {
    return ApiResponse.ok(
        command(
            key,
            httpRequest,
            request,
            () -> service.voidSettlement(settlementId, request.version(), request.reason())));
  }

  /**
   * Creating a payable needs its own permission, separate from contract maintenance.
   */
  @PostMapping("/contracts/{contractId}/payables")
  @PreAuthorize("@authorizationService.hasPermission('contractcost:payable:create')")
  public ApiResponse<ContractLedgerDetailView> createPayable(
      @PathVariable String contractId,
      @Valid @RequestBody PayableCreateRequest request,
      @RequestHeader(value = "Idempotency-Key", required = false) String key,
      HttpServletRequest httpRequest) {
    return ApiResponse.ok(
        command(key, httpRequest, request, () -> service.createPayable(contractId, request)));
  }

  /**
   * Confirmation sends only the version, with no reason.
   */
  @PostMapping("/payables/{payableId}/confirm")
  @PreAuthorize("@authorizationService.hasPermission('contractcost:payable:confirm')")
  public ApiResponse<ContractLedgerDetailView> confirmPayable(
      @PathVariable String payableId,
      @Valid @RequestBody VersionCommandRequest request,
      @RequestHeader(value = "Idempotency-Key", required = false) String key,
      HttpServletRequest httpRequest) {
    return ApiResponse.ok(
        command(
            key, httpRequest, request, () -> service.confirmPayable(payableId, request.version())));
  }

  /**
   * Voiding a payable is guarded by the confirm permission, not the create permission.
   */
  @PostMapping("/payables/{payableId}/void")
  @PreAuthorize("@authorizationService.hasPermission('contractcost:payable:confirm')")
  public ApiResponse<ContractLedgerDetailView> voidPayable(
      @PathVariable String payableId,
      @Valid @RequestBody VersionReasonCommandRequest request,
      @RequestHeader(value = "Idempotency-Key", required = false) String key,
      HttpServletRequest httpRequest) {
    return ApiResponse.ok(
        command(
            key,
            httpRequest,
            request,
            () -> service.voidPayable(payableId, request.version(), request.reason())));
  }

  /**
   * Accepts the same filters and sort as list but no page or size, so the service builds the CSV
   * from all matching rows.
   */
  @GetMapping(value = "/contracts/export", produces = "text/csv")
  @PreAuthorize("@authorizationService.hasPermission('contractcost:ledger:export')")
  public ResponseEntity<byte[]> export(
      @RequestParam(required = false) String companyId,
      @RequestParam(required = false) String projectId,
      @RequestParam(required = false) String counterpartyId,
      @RequestParam(required = false) String keyword,
      @RequestParam(required = false) String status,
      @RequestParam(required = false) String costCategoryId,
      @RequestParam(required = false)
          @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
          LocalDate businessDateFrom,
      @RequestParam(required = false)
          @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
          LocalDate businessDateTo,
      @RequestParam(defaultValue = "updatedAt,desc") String sort) {
    byte[] data =
        service.export(
            companyId,
            projectId,
            counterpartyId,
            keyword,
            status,
            costCategoryId,
            businessDateFrom,
            businessDateTo,
            sort);
    // The content type declares UTF-8, and the attachment disposition makes browsers download the
    // bytes as contract-cost-ledger.csv.
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(new MediaType("text", "csv", StandardCharsets.UTF_8));
    headers.setContentDisposition(
        ContentDisposition.attachment().filename("contract-cost-ledger.csv").build());
    return ResponseEntity.ok().headers(headers).body(data);
  }

  /**
   * Shared path for all write endpoints. It passes the key, the HTTP method and the request URI,
   * which includes the path id, together with the body and the deferred action. The anonymous
   * TypeReference keeps the generic result type at runtime, so Jackson can rebuild a
   * ContractLedgerDetailView.
   */
  private ContractLedgerDetailView command(
      String key,
      HttpServletRequest request,
      Object body,
      Supplier<ContractLedgerDetailView> action) {
    return idempotencyService.execute(
        key,
        request.getMethod(),
        request.getRequestURI(),
        body,
        new TypeReference<ContractLedgerDetailView>() {},
        action);
  }
}
