/*
 * Read-only list endpoints for the contract, cost and payable operations ledgers, delegating to
 * FinanceOperationsApplicationService. Each handler binds keyword, status, page and size
 * individually but also receives the full query map. It first rejects any parameter name outside a
 * fixed set, then reads the possibly repeated sort values from that map. The Swagger annotations
 * only document the status values and the sort format, and nothing here checks them. Results are
 * unwrapped from PageResult into an ApiResponse carrying items and paging metadata.
 */
package com.dorlefen.finance.operations.api;

import com.dorlefen.finance.operations.application.FinanceOperationsApplicationService;
import com.dorlefen.finance.shared.api.ApiResponse;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.api.PageResult;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1")
public class FinanceOperationsController {
  /**
   * Only these five names are accepted on any list URL. A misspelled name such as "sorts" or an
   * extra filter yields a 400 error rather than being ignored.
   */
  private static final Set<String> LIST_QUERY_PARAMS =
      Set.of("keyword", "status", "sort", "page", "size");

  private final FinanceOperationsApplicationService service;

  public FinanceOperationsController(FinanceOperationsApplicationService service) {
    this.service = service;
  }

  /**
   * The hidden query map collects every query parameter, including repeats, so sort can be given
   * several times, as in sort=status,asc&sort=updatedAt,desc.
   */
  @GetMapping("/contracts")
  @Operation(operationId = "listFinanceContracts", summary = "查询合同运营台账")
  @Parameter(
      name = "sort",
      in = ParameterIn.QUERY,
      description = "可重复；格式 field,asc|desc",
      array =
          @ArraySchema(
              schema =
                  @Schema(
                      type = "string",
                      pattern =
                          "^(updatedAt|businessNo|name|status|contractAmount|settlementAmount),(asc|desc)$")))
  public ApiResponse<List<FinanceOperationsViews.ContractListView>> contracts(
      @RequestParam(required = false) String keyword,
      @Parameter(
              schema =
                  @Schema(
                      allowableValues = {
                        "DRAFT",
                        "REVIEWING",
                        "RETURNED",
                        "ACTIVE",
                        "SETTLED",
                        "DISABLED",
                        "VOID"
                      }))
          @RequestParam(required = false)
          String status,
      @RequestParam(defaultValue = "1") int page,
      @RequestParam(defaultValue = "20") int size,
      @Parameter(hidden = true) @RequestParam MultiValueMap<String, String> query) {
    // Runs before the service call, so an unknown parameter fails before any query is made. A
    // non-numeric page or size fails earlier still, during Spring's argument binding.
    validateQuery(query);
    // query.get("sort") returns every sort value in request order, or null when no sort was sent;
    // the service receives either.
    return page(service.listContracts(keyword, status, query.get("sort"), page, size));
  }

  /**
   * Shares its status values and sort pattern with the payables endpoint but calls listCosts.
   */
  @GetMapping("/costs")
  @Operation(operationId = "listFinanceCosts", summary = "查询成本运营台账")
  @Parameter(
      name = "sort",
      in = ParameterIn.QUERY,
      description = "可重复；格式 field,asc|desc",
      array =
          @ArraySchema(
              schema =
                  @Schema(
                      type = "string",
                      pattern =
                          "^(updatedAt|businessNo|businessDate|amount|status|projectName|counterpartyName),(asc|desc)$")))
  public ApiResponse<List<FinanceOperationsViews.PayableListView>> costs(
      @RequestParam(required = false) String keyword,
      @Parameter(
              schema =
                  @Schema(
                      allowableValues = {
                        "PENDING",
                        "CONFIRMED",
                        "PART_PAID",
                        "PAID",
                        "VOID"
                      }))
          @RequestParam(required = false)
          String status,
      @RequestParam(defaultValue = "1") int page,
      @RequestParam(defaultValue = "20") int size,
      @Parameter(hidden = true) @RequestParam MultiValueMap<String, String> query) {
    validateQuery(query);
    return page(service.listCosts(keyword, status, query.get("sort"), page, size));
  }

  /**
   * Same parameters as costs, routed to listPayables.
   */
  @GetMapping("/payables")
  @Operation(operationId = "listFinancePayables", summary = "查询应付运营台账")
  @Parameter(
      name = "sort",
      in = ParameterIn.QUERY,
      description = "可重复；格式 field,asc|desc",
      array =
          @ArraySchema(
              schema =
                  @Schema(
                      type = "string",
                      pattern =
                          "^(updatedAt|businessNo|businessDate|amount|status|projectName|counterpartyName),(asc|desc)$")))
  public ApiResponse<List<FinanceOperationsViews.PayableListView>> payables(
      @RequestParam(required = false) String keyword,
      @Parameter(
              schema =
                  @Schema(
                      allowableValues = {
                        "PENDING",
                        "CONFIRMED",
                        "PART_PAID",
                        "PAID",
                        "VOID"
                      }))
          @RequestParam(required = false)
          String status,
      @RequestParam(defaultValue = "1") int page,
      @RequestParam(defaultValue = "20") int size,
      @Parameter(hidden = true) @RequestParam MultiValueMap<String, String> query) {
    validateQuery(query);
    return page(service.listPayables(keyword, status, query.get("sort"), page, size));
  }

  /**
   * Checks parameter names only, never values. For example, ?page=2&size=50 passes, while
   * ?page=2&companyId=x throws on companyId with QUERY_PARAMETER_UNKNOWN and the name in the
   * message.
   */
  private static void validateQuery(Map<String, ?> query) {
    for (String name : query.keySet()) {
      if (!LIST_QUERY_PARAMS.contains(name)) {
        throw new BusinessException(
            HttpStatus.BAD_REQUEST, ErrorCode.QUERY_PARAMETER_UNKNOWN, "不支持的查询参数: " + name);
      }
    }
  }

  /**
   * Splits a PageResult into its items and meta so that all three list endpoints return the same
   * response shape.
   */
  private static <T> ApiResponse<List<T>> page(PageResult<T> result) {
    return ApiResponse.ok(result.items(), result.meta());
  }
}
