/*
 * Serves read-only GET listings scoped to one project under /api/v1/projects/{projectPublicId},
 * handing each request to the service that owns that data. Nine of the eleven endpoints first pass
 * the path value and a permission code to readableProjectId. That method asks the project service
 * for a readable project and returns its public ID, and only that resolved ID goes on to the other
 * services. The timeline and risk-flag endpoints instead give the raw path value to the project
 * service. Endpoints with a view parameter normalize it, reject unknown values with a 400
 * BusinessException, and use it to choose both the permission and the service call.
 */
package com.dorlefen.finance.project.api;

import com.dorlefen.finance.accounting.application.AccountingApplicationService;
import com.dorlefen.finance.archive.application.ArchiveApplicationService;
import com.dorlefen.finance.operations.api.ContractCostViews;
import com.dorlefen.finance.operations.application.ContractCostApplicationService;
import com.dorlefen.finance.payment.api.PaymentViews;
import com.dorlefen.finance.payment.application.PaymentApplicationService;
import com.dorlefen.finance.project.application.ProjectApplicationService;
import com.dorlefen.finance.receivable.api.ReceivableViews;
import com.dorlefen.finance.receivable.application.ReceivableApplicationService;
import com.dorlefen.finance.shared.api.ApiResponse;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.api.PageResult;
import com.dorlefen.finance.source.api.SourceContracts;
import com.dorlefen.finance.source.application.SourceFormApplicationService;

import io.swagger.v3.oas.annotations.Operation;

import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/projects/{projectPublicId}")
public class ProjectSubresourceController {
  /**
   * Resolves and checks the project for the scoped endpoints, and also lists the timeline and risk
   * flags.
   */
  private final ProjectApplicationService projectService;
  /**
   * Backs the forms, progress and people endpoints, all of which call listForms.
   */
  private final SourceFormApplicationService sourceService;
  private final ContractCostApplicationService contractService;
  /**
   * Backs both the receipts endpoint, for all three of its views, and the invoices endpoint.
   */
  private final ReceivableApplicationService receivableService;
  private final PaymentApplicationService paymentService;
  private final AccountingApplicationService accountingService;
  private final ArchiveApplicationService archiveService;

  /**
   * Every collaborator arrives through this single constructor, so the fields can stay final and
   * the controller holds no other state.
   */
  public ProjectSubresourceController(
      ProjectApplicationService projectService,
      SourceFormApplicationService sourceService,
      ContractCostApplicationService contractService,
      ReceivableApplicationService receivableService,
      PaymentApplicationService paymentService,
      AccountingApplicationService accountingService,
      ArchiveApplicationService archiveService) {
    this.projectService = projectService;
    this.sourceService = sourceService;
    this.contractService = contractService;
    this.receivableService = receivableService;
    this.paymentService = paymentService;
    this.accountingService = accountingService;
    this.archiveService = archiveService;
  }

  /**
   * Passes every filter through unchanged; only the project filter is replaced by the resolved
   * project ID.
   */
  @GetMapping("/forms")
  @Operation(operationId = "getProjectForms", summary = "查询项目来源表单")
  @PreAuthorize("@authorizationService.hasPermission('source:form:view')")
  public ApiResponse<List<SourceContracts.SourceFormSummaryView>> forms(
      @PathVariable("projectPublicId") String projectPublicId,
      @RequestParam(required = false) String formType,
      @RequestParam(required = false) String status,
      @RequestParam(required = false) String sourceSystem,
      @RequestParam(required = false) Boolean createdByMe,
      @RequestParam(required = false) String keyword,
      @RequestParam(defaultValue = "1") int page,
      @RequestParam(defaultValue = "20") int size) {
    // Uses the same permission code as @PreAuthorize, so the project-level check matches the
    // global one.
    String projectId = readableProjectId(projectPublicId, "source:form:view");
    return page(
        sourceService.listForms(
            formType, projectId, status, sourceSystem, createdByMe, keyword, page, size));
  }

  @GetMapping("/contracts")
  @Operation(operationId = "getProjectContracts", summary = "查询项目合同与成本")
  @PreAuthorize("@authorizationService.hasPermission('contractcost:ledger:view')")
  public ApiResponse<ContractCostViews.ContractLedgerPageView> contracts(
      @PathVariable("projectPublicId") String projectPublicId,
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
    String projectId = readableProjectId(projectPublicId, "contractcost:ledger:view");
    // The first argument is left null, the resolved project ID goes second, and the remaining
    // filters and the sort pass straight through.
    ContractCostApplicationService.LedgerPage result =
        contractService.list(
            null,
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
    // Built directly instead of through page, because the ledger view keeps the service's summary
    // next to the items while the page metadata travels separately.
    return ApiResponse.ok(
        new ContractCostViews.ContractLedgerPageView(result.page().items(), result.summary()),
        result.page().meta());
  }

  @GetMapping("/receipts")
  @Operation(operationId = "getProjectReceipts", summary = "查询项目应收、收款与发票")
  @PreAuthorize(
      "@authorizationService.hasPermission('receivable:receipt:view')"
          + " or @authorizationService.hasPermission('receivable:invoice:view')")
  public ApiResponse<?> receipts(
      @PathVariable("projectPublicId") String projectPublicId,
      @RequestParam(defaultValue = "receipts") String view,
      @RequestParam(required = false) String counterpartyId,
      @RequestParam(required = false) String keyword,
      @RequestParam(required = false) String status,
      @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate dateFrom,
      @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate dateTo,
      @RequestParam(defaultValue = "updatedAt,desc") String sort,
      @RequestParam(defaultValue = "1") int page,
      @RequestParam(defaultValue = "20") int size) {
    // Trimming and lowercasing let a value such as " Invoices " match "invoices".
    String normalizedView = normalized(view);
    // Checked before the project lookup, so a bad view returns 400 without calling the project
    // service.
    if (!Set.of("receipts", "receivables", "invoices").contains(normalizedView)) {
      throw invalidView("view 参数必须是 receipts、receivables 或 invoices");
    }
    // Example: a caller holding only receivable:invoice:view passes @PreAuthorize with
    // view=receivables, but the project check here is then made with receivable:receipt:view.
    String projectId =
        readableProjectId(
            projectPublicId,
            "invoices".equals(normalizedView) ? "receivable:invoice:view" : "receivable:receipt:view");
    return switch (normalizedView) {
      case "receivables" ->
          page(
              receivableService.listReceivables(
                  null, projectId, counterpartyId, keyword, status, dateFrom, dateTo, sort, page, size));
      case "invoices" ->
          page(
              receivableService.listInvoices(
                  null, projectId, counterpartyId, keyword, status, dateFrom, dateTo, sort, page, size));
      case "receipts" ->
          page(
              receivableService.listReceipts(
                  null, projectId, counterpartyId, keyword, status, dateFrom, dateTo, sort, page, size));
      // Unreachable after the Set check above, but a switch expression over a String needs a
      // default branch.
      default -> throw new IllegalStateException("validated receipt view");
    };
  }

  @GetMapping("/invoices")
  @Operation(operationId = "getProjectInvoices", summary = "查询项目发票")
  @PreAuthorize("@authorizationService.hasPermission('receivable:invoice:view')")
  public ApiResponse<List<ReceivableViews.InvoiceView>> invoices(
      @PathVariable("projectPublicId") String projectPublicId,
      @RequestParam(required = false) String counterpartyId,
      @RequestParam(required = false) String keyword,
      @RequestParam(required = false) String status,
      @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate dateFrom,
      @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate dateTo,
      @RequestParam(defaultValue = "updatedAt,desc") String sort,
      @RequestParam(defaultValue = "1") int page,
      @RequestParam(defaultValue = "20") int size) {
    String projectId = readableProjectId(projectPublicId, "receivable:invoice:view");
    return page(
        receivableService.listInvoices(
            null, projectId, counterpartyId, keyword, status, dateFrom, dateTo, sort, page, size));
  }

  @GetMapping("/payments")
  @Operation(operationId = "getProjectPayments", summary = "查询项目付款")
  @PreAuthorize("@authorizationService.hasPermission('payment:request:view')")
  public ApiResponse<List<PaymentViews.PaymentView>> payments(
      @PathVariable("projectPublicId") String projectPublicId,
      @RequestParam(required = false) String tab,
      @RequestParam(required = false) String supplierId,
      @RequestParam(required = false) String status,
      @RequestParam(required = false) String keyword,
      @RequestParam(required = false) String riskCode,
      @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate dateFrom,
      @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate dateTo,
      @RequestParam(defaultValue = "updatedAt,desc") String sort,
      @RequestParam(defaultValue = "1") int page,
      @RequestParam(defaultValue = "20") int size) {
    // tab and riskCode are passed to the payment service unchanged, and the resolved project ID
    // goes in third position after a null.
    String projectId = readableProjectId(projectPublicId, "payment:request:view");
    return page(
        paymentService.listPayments(
            tab, null, projectId, supplierId, status, keyword, riskCode, dateFrom, dateTo, sort, page,
            size));
  }

  @GetMapping("/progress")
  @Operation(operationId = "getProjectProgress", summary = "查询项目履约与验收进度")
  @PreAuthorize("@authorizationService.hasPermission('source:form:view')")
  public ApiResponse<List<SourceContracts.SourceFormSummaryView>> progress(
      @PathVariable("projectPublicId") String projectPublicId,
      @RequestParam(required = false) String view,
      @RequestParam(required = false) String formType,
      @RequestParam(required = false) String status,
      @RequestParam(required = false) String keyword,
      @RequestParam(defaultValue = "1") int page,
      @RequestParam(defaultValue = "20") int size) {
    String projectId = readableProjectId(projectPublicId, "source:form:view");
    // Runs after the project check, so an unknown view is rejected only once the project has been
    // resolved. The source system and created-by-me filters are fixed to null for this listing.
    String effectiveFormType = progressFormType(view, formType);
    return page(
        sourceService.listForms(
            effectiveFormType, projectId, status, null, null, keyword, page, size));
  }

  @GetMapping("/people")
  @Operation(operationId = "getProjectPeople", summary = "查询项目人员")
  @PreAuthorize("@authorizationService.hasPermission('source:form:view')")
  public ApiResponse<List<SourceContracts.SourceFormSummaryView>> people(
      @PathVariable("projectPublicId") String projectPublicId,
      @RequestParam(required = false) String view,
      @RequestParam(required = false) String formType,
      @RequestParam(required = false) String status,
      @RequestParam(required = false) String keyword,
      @RequestParam(defaultValue = "1") int page,
      @RequestParam(defaultValue = "20") int size) {
    String projectId = readableProjectId(projectPublicId, "source:form:view");
    // Shares its permission and service call with progress and forms; only the form type chosen
    // from view or formType differs.
    String effectiveFormType = peopleFormType(view, formType);
    return page(
        sourceService.listForms(
            effectiveFormType, projectId, status, null, null, keyword, page, size));
  }

  /**
   * events is the default view. vouchers needs the voucher permission and is the only view that
   * uses tab, status and externalVoucherNo, which the events listing does not receive.
   */
  @GetMapping("/accounting")
  @Operation(operationId = "getProjectAccounting", summary = "查询项目记账准备")
  @PreAuthorize(
      "@authorizationService.hasPermission('accounting:event:view')"
          + " or @authorizationService.hasPermission('accounting:voucher:view')")
  public ApiResponse<?> accounting(
      @PathVariable("projectPublicId") String projectPublicId,
      @RequestParam(defaultValue = "events") String view,
      @RequestParam(required = false) String period,
      @RequestParam(required = false) String eventType,
      @RequestParam(required = false) String status,
      @RequestParam(required = false) String externalVoucherNo,
      @RequestParam(required = false) String keyword,
      @RequestParam(required = false) String tab,
      @RequestParam(defaultValue = "updatedAt,desc") String sort,
      @RequestParam(defaultValue = "1") int page,
      @RequestParam(defaultValue = "20") int size) {
    String normalizedView = normalized(view);
    if (!Set.of("events", "vouchers").contains(normalizedView)) {
      throw invalidView("view 参数必须是 events 或 vouchers");
    }
    // The permission is derived from the already validated view, so only the two known values
    // reach this choice.
    String projectId =
        readableProjectId(
            projectPublicId,
            "vouchers".equals(normalizedView) ? "accounting:voucher:view" : "accounting:event:view");
    if ("vouchers".equals(normalizedView)) {
      return page(
          accountingService.listProjectLifecycleVouchers(
              tab, period, projectId, eventType, status, externalVoucherNo, keyword, sort, page, size));
    }
    return page(
        accountingService.listProjectLifecycleEvents(period, projectId, eventType, keyword, sort, page, size));
  }

  /**
   * sort has no parameter default because each view supplies its own when sort is missing or
   * blank: uploadedAt,desc for files and updatedAt,desc for packages.
   */
  @GetMapping("/archives")
  @Operation(operationId = "getProjectArchives", summary = "查询项目资料与档案")
  @PreAuthorize(
      "@authorizationService.hasPermission('archive:package:view')"
          + " or @authorizationService.hasPermission('archive:file:view')")
  public ApiResponse<?> archives(
      @PathVariable("projectPublicId") String projectPublicId,
      @RequestParam(defaultValue = "packages") String view,
      @RequestParam(required = false) String status,
      @RequestParam(required = false) String completeness,
      @RequestParam(required = false) Boolean frozen,
      @RequestParam(required = false) String keyword,
      @RequestParam(required = false) String formType,
      @RequestParam(required = false) String fileName,
      @RequestParam(required = false) String originalType,
      @RequestParam(required = false) String sort,
      @RequestParam(defaultValue = "1") int page,
      @RequestParam(defaultValue = "20") int size) {
    String normalizedView = normalized(view);
    if (!Set.of("packages", "files").contains(normalizedView)) {
      throw invalidView("view 参数必须是 packages 或 files");
    }
    String projectId =
        readableProjectId(
            projectPublicId,
            "files".equals(normalizedView) ? "archive:file:view" : "archive:package:view");
    if ("files".equals(normalizedView)) {
      // The files listing uses formType, fileName, originalType, status and sort, and fills every
      // other filter slot with null. completeness, frozen and keyword are ignored in this view.
      return page(
          archiveService.listFiles(
              null, projectId, null, null, formType, fileName, null, null, null, originalType, status,
              null,
              sort == null || sort.isBlank() ? "uploadedAt,desc" : sort, page, size));
    }
    // Passes "all" as the first argument and the resolved project ID third. formType, fileName and
    // originalType are ignored in this view.
    return page(
        archiveService.listPackages(
            "all", null, projectId, status, completeness, frozen, keyword,
            sort == null || sort.isBlank() ? "updatedAt,desc" : sort, page, size));
  }

  @GetMapping("/timeline")
  @Operation(operationId = "getProjectTimeline", summary = "查询项目操作时间线")
  @PreAuthorize("@authorizationService.hasPermission('project:project:view')")
  public ApiResponse<List<ProjectTimelineView>> timeline(
      @PathVariable("projectPublicId") String projectPublicId,
      @RequestParam(defaultValue = "1") int page,
      @RequestParam(defaultValue = "20") int size) {
    // Unlike the scoped endpoints, the raw path value goes straight to projectService.timeline
    // with no readableProjectId call here.
    return page(projectService.timeline(projectPublicId, page, size));
  }

  @GetMapping("/risk-flags")
  @Operation(operationId = "getProjectRiskFlags", summary = "查询项目风险标记")
  @PreAuthorize("@authorizationService.hasPermission('project:risk-flag:view')")
  public ApiResponse<List<ProjectRiskFlagView>> riskFlags(
      @PathVariable("projectPublicId") String projectPublicId,
      @RequestParam(defaultValue = "1") int page,
      @RequestParam(defaultValue = "20") int size) {
    // As with timeline, the raw path value goes straight to the project service.
    return page(projectService.riskFlags(projectPublicId, page, size));
  }

  /**
   * A non-blank formType wins outright, and the view is then not validated at all. Otherwise a
   * missing or empty view means progress. Example: view=ACCEPTANCE with no formType gives OA-12,
   * while view=bogus with formType=X gives X and no error.
   */
  private String progressFormType(String view, String formType) {
    if (formType != null && !formType.isBlank()) {
      return formType;
    }
    return switch (normalized(view)) {
      case "", "progress" -> "OA-10";
      case "acceptance" -> "OA-12";
      default -> throw invalidView("进度 view 参数必须是 progress 或 acceptance");
    };
  }

  /**
   * Uses the same precedence as progressFormType. people and changes map to the same form type, so
   * they return identical lists. For example, view=" Team " normalizes to team and selects OA-09.
   */
  private String peopleFormType(String view, String formType) {
    if (formType != null && !formType.isBlank()) {
      return formType;
    }
    return switch (normalized(view)) {
      case "", "people", "changes" -> "OA-14";
      case "team" -> "OA-09";
      case "certificate-fees" -> "OA-13";
      default -> throw invalidView("人员 view 参数必须是 people、team、changes 或 certificate-fees");
    };
  }

  /**
   * Returns the public ID of the project that requireReadableFor hands back rather than the raw
   * input, so the services downstream receive that returned value.
   */
  private String readableProjectId(String rawProjectId, String permissionCode) {
    return projectService.requireReadableFor(rawProjectId, permissionCode).getPublicId();
  }

  /**
   * null becomes an empty string, so callers can test and switch on the result without a null
   * check. Locale.ROOT keeps the lowercasing independent of the server's default locale.
   */
  private String normalized(String value) {
    return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
  }

  /**
   * Returns the exception instead of throwing it, so callers can write throw invalidView(...)
   * inside switch expressions. Each invalid view yields HTTP 400 with QUERY_PARAMETER_INVALID.
   */
  private BusinessException invalidView(String message) {
    return new BusinessException(HttpStatus.BAD_REQUEST, ErrorCode.QUERY_PARAMETER_INVALID, message);
  }

  /**
   * Splits a PageResult into the list body and its page metadata, and is used by every endpoint
   * except contracts.
   */
  private <T> ApiResponse<List<T>> page(PageResult<T> result) {
    return ApiResponse.ok(result.items(), result.meta());
  }
}
