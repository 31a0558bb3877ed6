/*
 * Exposes finance reports over HTTP under /api/v1/reports, passing each request straight to
 * ReportApplicationService and wrapping its result in ApiResponse.ok. Listing a page of rows and
 * drilling into one row need the view permission, while preparing and confirming an export need
 * the separate export permission. The listing endpoint splits the service's ReportView into a rows
 * payload plus a meta map. Exporting takes two calls: prepare returns a preview that carries an
 * exportId, and confirm submits an exportId with the masking confirmation.
 */
package com.dorlefen.finance.reporting.api;

import com.dorlefen.finance.reporting.application.ReportApplicationService;
import com.dorlefen.finance.shared.api.ApiResponse;

import jakarta.validation.Valid;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/reports")
public class ReportController {

    private final ReportApplicationService service;

    public ReportController(ReportApplicationService service) {
        this.service = service;
    }

    /**
     * Every filter is optional and is forwarded unchanged, as null when absent; page and size
     * default to 1 and 20, and reportCode from the path is forwarded as is.
     */
    @GetMapping("/{reportCode}")
    @PreAuthorize("@authorizationService.hasPermission('report:finance:view')")
    public ApiResponse<List<ReportViews.ReportRow>> report(
            @PathVariable String reportCode,
            @RequestParam(required = false) String companyId,
            @RequestParam(required = false) String projectId,
            @RequestParam(required = false) String counterpartyId,
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) String status,
            @RequestParam(required = false) LocalDate dateFrom,
            @RequestParam(required = false) LocalDate dateTo,
            @RequestParam(required = false) String sort,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int size
    ) {
        ReportViews.ReportView report = service.list(
                reportCode,
                companyId,
                projectId,
                counterpartyId,
                keyword,
                status,
                dateFrom,
                dateTo,
                sort,
                page,
                size
        );
        // LinkedHashMap keeps the keys in insertion order, so serializers that follow map
        // iteration order emit them in this sequence; the map carries every ReportView component
        // except rows, which become the response data.
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("page", report.page());
        meta.put("size", report.size());
        meta.put("totalElements", report.totalElements());
        meta.put("totalPages", report.totalPages());
        meta.put("reportCode", report.reportCode());
        meta.put("definitionVersion", report.definitionVersion());
        meta.put("filterHash", report.filterHash());
        meta.put("columns", report.columns());
        meta.put("sort", report.sort());
        meta.put("summary", report.summary());
        meta.put("allowedActions", report.allowedActions());
        return ApiResponse.ok(report.rows(), meta);
    }

    /**
     * Takes the same filters as the listing but no sort or paging, so the service receives the row
     * id together with the current filter values.
     */
    @GetMapping("/{reportCode}/{rowId}/drilldown")
    @PreAuthorize("@authorizationService.hasPermission('report:finance:view')")
    public ApiResponse<ReportViews.ReportDrilldownView> drilldown(
            @PathVariable String reportCode,
            @PathVariable String rowId,
            @RequestParam(required = false) String companyId,
            @RequestParam(required = false) String projectId,
            @RequestParam(required = false) String counterpartyId,
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) String status,
            @RequestParam(required = false) LocalDate dateFrom,
            @RequestParam(required = false) LocalDate dateTo
    ) {
        return ApiResponse.ok(service.drilldown(
                reportCode,
                rowId,
                companyId,
                projectId,
                counterpartyId,
                keyword,
                status,
                dateFrom,
                dateTo
        ));
    }

    @PostMapping(value = "/{reportCode}/exports/prepare", consumes = "application/json")
    @PreAuthorize("@authorizationService.hasPermission('report:finance:export')")
    public ApiResponse<ReportViews.ReportExportPreviewView> prepareExport(
            @PathVariable String reportCode,
            @Valid @RequestBody(required = false) ReportContracts.ReportExportPrepareRequest request
    ) {
        return ApiResponse.ok(service.prepareExport(reportCode, request));
    }

    /**
     * Guarded by the same export permission as prepare; the exportId in this body is a field that
     * also appears in the preview returned by prepare.
     */
    @PostMapping(value = "/{reportCode}/exports/confirm", consumes = "application/json")
    @PreAuthorize("@authorizationService.hasPermission('report:finance:export')")
    public ApiResponse<ReportViews.ReportExportView> confirmExport(
            @PathVariable String reportCode,
            @Valid @RequestBody(required = false) ReportContracts.ReportExportConfirmRequest request
    ) {
        return ApiResponse.ok(service.confirmExport(reportCode, request));
    }
}
