package com.dorlefen.finance.shared.infrastructure;

import com.dorlefen.finance.shared.id.UlidGenerator;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * The id of the current request, a ULID as the audit filters take it, made on first use and kept
 * on the request, so problem answers, audit rows and log lines of one request share it. Outside a
 * request every call gives a new id.
 */
public final class RequestContext {

  private static final String ATTRIBUTE = RequestContext.class.getName() + ".REQUEST_ID";
  private static final UlidGenerator IDS = new UlidGenerator();

  private RequestContext() {
  }

  public static String requestId() {
    RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
    if (attributes == null) {
      return IDS.next();
    }
    Object value = attributes.getAttribute(ATTRIBUTE, RequestAttributes.SCOPE_REQUEST);
    if (value instanceof String id) {
      return id;
    }
    String id = IDS.next();
    attributes.setAttribute(ATTRIBUTE, id, RequestAttributes.SCOPE_REQUEST);
    return id;
  }
}
