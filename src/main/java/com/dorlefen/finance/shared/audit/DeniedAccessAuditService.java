/*
 * Audits 401 and 403 responses at most once per request and skips failed logins on the login
 * endpoint. The write goes to DeniedAccessAuditWriter, and any write failure is logged rather than
 * propagated.
 */
package com.dorlefen.finance.shared.audit;

import com.dorlefen.finance.shared.infrastructure.RequestContext;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class DeniedAccessAuditService {

  private static final Logger log = LoggerFactory.getLogger(DeniedAccessAuditService.class);
  /**
   * Request attribute marking this request as handled; later calls for the same request return
   * early.
   */
  private static final String RECORDED_ATTRIBUTE =
      DeniedAccessAuditService.class.getName() + ".RECORDED";
  private static final Set<String> LOGIN_FAILURE_CODES =
      Set.of(
          "AUTH_BAD_CREDENTIALS",
          "AUTH_ACCOUNT_DISABLED",
          "AUTH_ACCOUNT_LOCKED",
          "ACCESS_DENIED");

  private final DeniedAccessAuditWriter writer;

  public DeniedAccessAuditService(DeniedAccessAuditWriter writer) {
    this.writer = writer;
  }

  public void record(HttpServletRequest request, HttpStatus status, String errorCode) {
    if ((status != HttpStatus.UNAUTHORIZED && status != HttpStatus.FORBIDDEN)
        || request.getAttribute(RECORDED_ATTRIBUTE) != null) {
      return;
    }
    // Set before the login check, so a skipped login failure also blocks later calls.
    request.setAttribute(RECORDED_ATTRIBUTE, Boolean.TRUE);
    if (isExistingLoginFailureAudit(request, errorCode)) {
      return;
    }
    String method = truncate(request.getMethod(), 16);
    // getRequestURI excludes the query string.
    String uri = truncate(request.getRequestURI(), 1000);
    try {
      writer.record(method, uri, status.value(), errorCode);
    } catch (RuntimeException exception) {
      log.error(
          "Denied access audit failed requestId={} method={} uri={} code={}",
          RequestContext.requestId(),
          method,
          uri,
          errorCode,
          exception);
    }
  }

  private boolean isExistingLoginFailureAudit(HttpServletRequest request, String errorCode) {
    // Exact path match only, so a trailing slash or another path with the same error code is still
    // audited.
    return "/api/v1/auth/login".equals(request.getRequestURI())
        && LOGIN_FAILURE_CODES.contains(errorCode);
  }

  private String truncate(String value, int maxLength) {
    if (value != null && value.length() > maxLength) {
      return value.substring(0, maxLength);
    }
    return value;
  }
}
