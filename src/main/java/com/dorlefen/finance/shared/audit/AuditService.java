/*
 * Writes audit rows for the current HTTP request. The public record methods find the acting user,
 * either from the Spring Security context or from explicit arguments, and all funnel into one
 * private insert. That insert adds a fresh ULID, the request id, the client address and the
 * User-Agent, masks long digit runs in the reason, serializes the before and after values to JSON
 * and hands the AuditEntry to the mapper. Each call writes one row.
 */
package com.dorlefen.finance.shared.audit;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorlefen.finance.iam.domain.FinancePrincipal;
import com.dorlefen.finance.shared.id.UlidGenerator;
import com.dorlefen.finance.shared.infrastructure.RequestContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class AuditService {

  /**
   * currentActor reads the active role from this session attribute and casts it, so whatever sets
   * it must store a String.
   */
  public static final String ACTIVE_ROLE_SESSION_KEY = "DORLEFEN_ACTIVE_ROLE";

  private final AuditMapper auditMapper;
  private final UlidGenerator ulidGenerator;
  private final ObjectMapper objectMapper;
  /**
   * Read on every insert for headers, remote address and session, so calls need a current request.
   */
  private final HttpServletRequest request;

  public AuditService(
      AuditMapper auditMapper,
      UlidGenerator ulidGenerator,
      ObjectMapper objectMapper,
      HttpServletRequest request) {
    this.auditMapper = auditMapper;
    this.ulidGenerator = ulidGenerator;
    this.objectMapper = objectMapper;
    this.request = request;
  }

  /**
   * Unscoped variant in which company and project stay null.
   */
  public void record(
      String action,
      String objectType,
      String objectPublicId,
      String result,
      String reason,
      Object before,
      Object after) {
    recordScoped(null, null, action, objectType, objectPublicId, result, reason, before, after);
  }

  public void recordScoped(
      String companyPublicId,
      String projectPublicId,
      String action,
      String objectType,
      String objectPublicId,
      String result,
      String reason,
      Object before,
      Object after) {
    Actor actor = currentActor();
    insert(
        actor,
        companyPublicId,
        projectPublicId,
        action,
        objectType,
        objectPublicId,
        result,
        reason,
        before,
        after);
  }

  /**
   * Takes the identity from its arguments instead of the security context; the row has no active
   * role and records the user's own id as a SESSION object.
   */
  public void recordForUser(
      String userPublicId, String username, String action, String result, String reason) {
    insert(
        new Actor(userPublicId, username, null),
        null,
        null,
        action,
        "SESSION",
        userPublicId,
        result,
        reason,
        null,
        null);
  }

  private void insert(
      Actor actor,
      String companyPublicId,
      String projectPublicId,
      String action,
      String objectType,
      String objectPublicId,
      String result,
      String reason,
      Object before,
      Object after) {
    // The address is capped at 64 characters and the User-Agent at 500, while other fields are
    // stored as given apart from the masked reason.
    AuditEntry entry =
        new AuditEntry(
            ulidGenerator.next(),
            RequestContext.requestId(),
            actor.publicId(),
            actor.username(),
            actor.activeRole(),
            companyPublicId,
            projectPublicId,
            action,
            objectType,
            objectPublicId,
            result,
            sanitizeReason(reason),
            json(before),
            json(after),
            clientIp(),
            truncate(request.getHeader("User-Agent"), 500));
    auditMapper.insert(entry);
  }

  private Actor currentActor() {
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    // Only a FinancePrincipal yields an identity; anonymous or other principals produce an actor
    // with all three fields null.
    if (authentication != null && authentication.getPrincipal() instanceof FinancePrincipal principal) {
      // Passing false keeps this lookup from creating a session when none exists.
      HttpSession session = request.getSession(false);
      String activeRole =
          session == null ? null : (String) session.getAttribute(ACTIVE_ROLE_SESSION_KEY);
      return new Actor(principal.publicId(), principal.username(), activeRole);
    }
    return new Actor(null, null, null);
  }

  private String json(Object value) {
    if (value == null) {
      return null;
    }
    try {
      return objectMapper.writeValueAsString(value);
    } catch (JsonProcessingException exception) {
      // A serialization failure throws, so no row is inserted and the caller sees the exception.
      throw new IllegalStateException("Audit value cannot be serialized", exception);
    }
  }

  private String clientIp() {
    // The connection's own address: a forwarded-for header is the caller's word, not a proof.
    return truncate(request.getRemoteAddr(), 64);
  }

  private String truncate(String value, int max) {
    return value != null && value.length() > max ? value.substring(0, max) : value;
  }

  private String sanitizeReason(String reason) {
    if (reason == null || reason.isBlank()) {
      return reason;
    }
    // Masks runs of 11 to 19 digits that touch no other digit and keeps their last four: "card
    // 12345678901234" becomes "card ***1234", while a 10-digit run stays as it is.
    return reason.replaceAll("(?<!\\d)\\d{7,15}(\\d{4})(?!\\d)", "***$1");
  }

  private record Actor(String publicId, String username, String activeRole) {}
}
