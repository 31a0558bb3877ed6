/*
 * Serves GET /api/v1/fund-ledger: Spring binds the optional filters, the page settings and the
 * sort pair from query parameters, and the PreAuthorize expression is checked before the method
 * runs. The one handler then passes everything in a fixed order to
 * FundLedgerApplicationService.ledger and wraps the page view in ApiResponse.ok.
 */
package com.dorlefen.finance.fund.api;

import com.dorlefen.finance.fund.application.FundLedgerApplicationService;
import com.dorlefen.finance.shared.api.ApiResponse;

import java.time.LocalDate;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The fund ledger of one project, opened from the project's payments screen. The page view
 * carries its paging inside the body, and sorting comes as sortBy and sortDirection.
 */
@RestController
@RequestMapping("/api/v1/fund-ledger")
public class FundLedgerController {

    private final FundLedgerApplicationService service;

    public FundLedgerController(FundLedgerApplicationService service) {
        this.service = service;
    }

    /**
     * Absent filters arrive as null, while page and size fall back to 1 and 20. No range check
     * happens here, so zero or negative values reach the service unchanged. Dates must be ISO
     * yyyy-MM-dd or binding fails.
     */
    @GetMapping
    @PreAuthorize("@authorizationService.hasPermission('payment:request:view')")
    public ApiResponse<FundLedgerViews.FundLedgerPageView> ledger(
            @RequestParam(required = false) String projectId,
            @RequestParam(required = false) String currency,
            @RequestParam(required = false) String entryType,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate dateFrom,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate dateTo,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) String sortDirection) {
        // The service takes these by position, so two String filters swapped here would still
        // compile but filter on the wrong field.
        return ApiResponse.ok(service.ledger(projectId, currency, entryType, dateFrom, dateTo, page, size,
                sortBy, sortDirection));
    }
}
