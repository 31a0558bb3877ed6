/*
 * Exposes the setup endpoints under /api/v1/setup, and registers them only when
 * finance.setup.enabled is exactly true; in every other case SetupLockedController answers status
 * instead. Each handler delegates to SetupService and wraps the result in ApiResponse.ok. A
 * request body that fails its SetupContracts constraints never reaches the service:
 * GlobalExceptionHandler turns it into a 422.
 */
package com.dorlefen.finance.setup;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.dorlefen.finance.shared.api.ApiResponse;

import jakarta.validation.Valid;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/v1/setup", produces = APPLICATION_JSON_VALUE)
@ConditionalOnProperty(name = "finance.setup.enabled", havingValue = "true")
public class SetupController {

  private final SetupService service;

  public SetupController(SetupService service) {
    this.service = service;
  }

  /**
   * The expression "true" always passes, so method security asks for no role on any of these three
   * endpoints.
   */
  @GetMapping("/status")
  @PreAuthorize("true")
  public ApiResponse<SetupViews.Status> status() {
    return ApiResponse.ok(service.status());
  }

  @PostMapping(value = "/test-connection", consumes = APPLICATION_JSON_VALUE)
  @PreAuthorize("true")
  public ApiResponse<SetupViews.Connection> test(
      @Valid @RequestBody SetupContracts.DatabaseRequest request) {
    return ApiResponse.ok(service.test(request));
  }

  @PostMapping(value = "/complete", consumes = APPLICATION_JSON_VALUE)
  @PreAuthorize("true")
  public ApiResponse<SetupViews.Completed> complete(
      @Valid @RequestBody SetupContracts.CompleteRequest request) {
    return ApiResponse.ok(service.complete(request));
  }
}
