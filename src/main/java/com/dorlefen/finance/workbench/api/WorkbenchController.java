/*
 * Exposes the three workbench dashboards as GET endpoints under /api/v1/workbenches: project,
 * finance and archive. Each handler takes no parameters, calls the matching
 * WorkbenchApplicationService method and wraps the resulting WorkbenchView with ApiResponse.ok.
 * Role and permission checks happen inside the service, not in this class.
 */
package com.dorlefen.finance.workbench.api;

import com.dorlefen.finance.shared.api.ApiResponse;
import com.dorlefen.finance.workbench.application.WorkbenchApplicationService;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/workbenches")
public class WorkbenchController {

    private final WorkbenchApplicationService workbenchService;

    public WorkbenchController(WorkbenchApplicationService workbenchService) {
        this.workbenchService = workbenchService;
    }

    @GetMapping("/project")
    public ApiResponse<WorkbenchView> project() {
        return ApiResponse.ok(workbenchService.project());
    }

    @GetMapping("/finance")
    public ApiResponse<WorkbenchView> finance() {
        return ApiResponse.ok(workbenchService.finance());
    }

    @GetMapping("/archive")
    public ApiResponse<WorkbenchView> archive() {
        return ApiResponse.ok(workbenchService.archive());
    }
}
