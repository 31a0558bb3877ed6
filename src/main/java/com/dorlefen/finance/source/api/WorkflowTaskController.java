/*
 * Serves the review task list and detail and takes five decisions on source forms, each behind its
 * own permission checked through an authorizationService bean. Reads call
 * WorkflowApplicationService directly. Each decision wraps its service call in a Supplier and
 * passes it, with the Idempotency-Key header, the request method, the URI and the body, to
 * IdempotencyApplicationService.execute, which decides whether the supplier runs. The
 * TypeReference given with each call names the answer type, so the idempotency service can turn a
 * saved answer back into that view.
 */
package com.dorlefen.finance.source.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dorlefen.finance.shared.api.ApiResponse;
import com.dorlefen.finance.shared.api.PageResult;
import com.dorlefen.finance.shared.idempotency.IdempotencyApplicationService;
import com.dorlefen.finance.source.application.WorkflowApplicationService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.time.LocalDate;
import java.util.List;
import java.util.function.Supplier;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Review tasks of source forms (the front end's /tasks screen). Every decision routes through
 * command(), so a repeated request with the same Idempotency-Key is handled by the idempotency
 * service; final approval runs the approved-source projections in the same transaction.
 */
@RestController
@RequestMapping("/api/v1/workflow")
public class WorkflowTaskController {

    /**
     * Does all the business work; the controller only maps requests, permissions and idempotency
     * onto it.
     */
    private final WorkflowApplicationService service;
    private final IdempotencyApplicationService idempotencyService;

    public WorkflowTaskController(WorkflowApplicationService service,
                                  IdempotencyApplicationService idempotencyService) {
        this.service = service;
        this.idempotencyService = idempotencyService;
    }

    /**
     * A filter left out of the query reaches the service as null; overdue is a Boolean, so absent
     * means null rather than false.
     */
    @GetMapping("/tasks")
    @PreAuthorize("@authorizationService.hasPermission('workflow:task:view')")
    public ApiResponse<List<SourceContracts.WorkflowTaskSummaryView>> tasks(
            @RequestParam(required = false) String view,
            @RequestParam(required = false) String formType,
            @RequestParam(required = false) String status,
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) String projectId,
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate arrivedDateFrom,
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate arrivedDateTo,
            @RequestParam(required = false) Boolean overdue,
            @RequestParam(defaultValue = "arrivedAt,asc") String sort,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int size) {
        // The arguments are passed by position, so swapping two of the String filters would still
        // compile and silently filter on the wrong field.
        PageResult<SourceContracts.WorkflowTaskSummaryView> result = service.listTasks(view, formType, status,
                keyword, projectId, arrivedDateFrom, arrivedDateTo, overdue, sort, page, size);
        // The page's items go under data and its paging details under meta.
        return ApiResponse.ok(result.items(), result.meta());
    }

    @GetMapping("/tasks/{publicId}")
    @PreAuthorize("@authorizationService.hasPermission('workflow:task:view')")
    public ApiResponse<SourceContracts.WorkflowTaskDetailView> task(@PathVariable String publicId) {
        return ApiResponse.ok(service.getTask(publicId));
    }

    @PostMapping("/tasks/{publicId}/approve")
    @PreAuthorize("@authorizationService.hasPermission('workflow:task:approve')")
    public ApiResponse<SourceContracts.WorkflowTaskDetailView> approve(
            @PathVariable String publicId,
            @Valid @RequestBody SourceContracts.WorkflowActionRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest) {
        // The anonymous subclass keeps the generic view type at run time, which a plain class
        // literal cannot.
        return ApiResponse.ok(command(key, httpRequest, request,
                new TypeReference<SourceContracts.WorkflowTaskDetailView>() {},
                () -> service.approve(publicId, request)));
    }

    /**
     * The same wrapper as approve, guarded by its own return permission.
     */
    @PostMapping("/tasks/{publicId}/return")
    @PreAuthorize("@authorizationService.hasPermission('workflow:task:return')")
    public ApiResponse<SourceContracts.WorkflowTaskDetailView> returnForCorrection(
            @PathVariable String publicId,
            @Valid @RequestBody SourceContracts.WorkflowActionRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request,
                new TypeReference<SourceContracts.WorkflowTaskDetailView>() {},
                () -> service.returnForCorrection(publicId, request)));
    }

    /**
     * The same wrapper again, with the reject permission.
     */
    @PostMapping("/tasks/{publicId}/reject")
    @PreAuthorize("@authorizationService.hasPermission('workflow:task:reject')")
    public ApiResponse<SourceContracts.WorkflowTaskDetailView> reject(
            @PathVariable String publicId,
            @Valid @RequestBody SourceContracts.WorkflowActionRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request,
                new TypeReference<SourceContracts.WorkflowTaskDetailView>() {},
                () -> service.reject(publicId, request)));
    }

    /**
     * Addressed by the workflow instance's id rather than a task id, and answers with the source
     * form rather than a task.
     */
    @PostMapping("/instances/{instancePublicId}/withdraw")
    @PreAuthorize("@authorizationService.hasPermission('source:form:withdraw')")
    public ApiResponse<SourceContracts.SourceFormDetailView> withdraw(
            @PathVariable String instancePublicId,
            @Valid @RequestBody SourceContracts.ReasonCommandRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest) {
        // The version and the opinion both come from the request body.
        return ApiResponse.ok(command(key, httpRequest, request,
                new TypeReference<SourceContracts.SourceFormDetailView>() {},
                () -> service.withdrawInstance(instancePublicId, request.version(), request.opinion())));
    }

    /**
     * Named voidInstance because void is a Java keyword.
     */
    @PostMapping("/instances/{instancePublicId}/void")
    @PreAuthorize("@authorizationService.hasPermission('source:form:void')")
    public ApiResponse<SourceContracts.SourceFormDetailView> voidInstance(
            @PathVariable String instancePublicId,
            @Valid @RequestBody SourceContracts.ReasonCommandRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String key,
            HttpServletRequest httpRequest) {
        return ApiResponse.ok(command(key, httpRequest, request,
                new TypeReference<SourceContracts.SourceFormDetailView>() {},
                () -> service.voidInstance(instancePublicId, request.version(), request.opinion())));
    }

    /**
     * The key may be null because the header is optional; what a missing key means is up to the
     * idempotency service.
     */
    private <T> T command(String key, HttpServletRequest request, Object body, TypeReference<T> type,
                          Supplier<T> action) {
        // getRequestURI carries the path ids but not the query string, so one key sent for two
        // different tasks arrives with two different URIs.
        return idempotencyService.execute(key, request.getMethod(), request.getRequestURI(), body, type, action);
    }
}
