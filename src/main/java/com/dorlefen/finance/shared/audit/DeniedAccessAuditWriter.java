/*
 * Writes one HTTP_ACCESS_DENIED row, with the method, URI, status and error code as the JSON after
 * value and the error code as the reason.
 */
package com.dorlefen.finance.shared.audit;

import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DeniedAccessAuditWriter {

  private final AuditService auditService;

  public DeniedAccessAuditWriter(AuditService auditService) {
    this.auditService = auditService;
  }

  /**
   * REQUIRES_NEW runs the insert in its own transaction, so it commits even if a surrounding
   * transaction rolls back.
   */
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  public void record(String method, String uri, int status, String errorCode) {
    auditService.record(
        "HTTP_ACCESS_DENIED",
        "HTTP_ENDPOINT",
        null,
        "DENIED",
        errorCode,
        null,
        Map.of("method", method, "uri", uri, "status", status, "errorCode", errorCode));
  }
}
