package com.dorlefen.finance.shared.api;

import java.util.Map;

import org.springframework.http.HttpStatus;

/**
 * Unchecked, so it rolls back a transaction unless the method names it in noRollbackFor.
 * GlobalExceptionHandler turns it into a problem answer with its status, code and field errors.
 */
public class BusinessException extends RuntimeException {

  private final HttpStatus status;
  private final ErrorCode code;
  private final Map<String, String> fieldErrors;

  public BusinessException(HttpStatus status, ErrorCode code, String message) {
    this(status, code, message, Map.of());
  }

  public BusinessException(
      HttpStatus status, ErrorCode code, String message, Map<String, String> fieldErrors) {
    super(message);
    this.status = status;
    this.code = code;
    this.fieldErrors = fieldErrors == null ? Map.of() : fieldErrors;
  }

  public HttpStatus status() {
    return status;
  }

  public ErrorCode code() {
    return code;
  }

  public Map<String, String> fieldErrors() {
    return fieldErrors;
  }
}
