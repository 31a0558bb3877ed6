/*
 * Turns exceptions raised while handling controller requests into ProblemDetail responses, each
 * built by the shared response method. That method adds the error code, a type URN, the request
 * path and the request id from RequestContext. Business failures and access denials are also
 * reported to DeniedAccessAuditService before the reply is built. Validation problems map to 422,
 * malformed input to 400, missing routes to 404, oversized uploads to 413, and concurrency or lock
 * failures to 409. Any other exception becomes a logged 500, and unsupported methods or content
 * types keep the framework's own reply.
 */
package com.dorlefen.finance.shared.api;

import com.dorlefen.finance.shared.audit.DeniedAccessAuditService;
import com.dorlefen.finance.shared.infrastructure.RequestContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.ConstraintViolationException;

import java.net.URI;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.ConcurrencyFailureException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.validation.FieldError;
import org.springframework.web.ErrorResponse;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.HandlerMethodValidationException;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.multipart.support.MissingServletRequestPartException;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.resource.NoResourceFoundException;

@RestControllerAdvice
public class GlobalExceptionHandler {

  private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);
  /**
   * Called only by handleBusiness and handleAccessDenied; other failures are not audited.
   */
  private final DeniedAccessAuditService deniedAccessAuditService;

  public GlobalExceptionHandler(DeniedAccessAuditService deniedAccessAuditService) {
    this.deniedAccessAuditService = deniedAccessAuditService;
  }

  /**
   * Every business exception is audited, whatever its status, and then answered with the
   * exception's own status, code name, message and field errors.
   */
  @ExceptionHandler(BusinessException.class)
  public ResponseEntity<ProblemDetail> handleBusiness(
      BusinessException exception, HttpServletRequest request) {
    deniedAccessAuditService.record(request, exception.status(), exception.code().name());
    return response(
        exception.status(),
        exception.code().name(),
        exception.getMessage(),
        exception.fieldErrors(),
        request);
  }

  @ExceptionHandler(MethodArgumentNotValidException.class)
  public ResponseEntity<ProblemDetail> handleValidation(
      MethodArgumentNotValidException exception, HttpServletRequest request) {
    // putIfAbsent keeps the first message reported for each field, so a field that breaks both
    // @NotBlank and @Size shows a single message; LinkedHashMap keeps fields in binding-result
    // order.
    Map<String, String> errors = new LinkedHashMap<>();
    for (FieldError fieldError : exception.getBindingResult().getFieldErrors()) {
      errors.putIfAbsent(fieldError.getField(), fieldError.getDefaultMessage());
    }
    return response(
        HttpStatus.UNPROCESSABLE_ENTITY,
        ErrorCode.VALIDATION_FAILED.name(),
        "提交内容校验失败",
        errors,
        request);
  }

  /**
   * These three share one 422 reply with a fixed message about query parameters and an empty
   * fieldErrors map, so the body never names the failing parameter.
   */
  @ExceptionHandler({
    HandlerMethodValidationException.class,
    ConstraintViolationException.class,
    MethodArgumentTypeMismatchException.class
  })
  public ResponseEntity<ProblemDetail> handleRequestParameterValidation(
      Exception exception, HttpServletRequest request) {
    return response(
        HttpStatus.UNPROCESSABLE_ENTITY,
        ErrorCode.VALIDATION_FAILED.name(),
        "查询参数校验失败",
        Map.of(),
        request);
  }

  /** A body that cannot be read, or a missing parameter, header or part, is the client's 400. */
  @ExceptionHandler({
    HttpMessageNotReadableException.class,
    ServletRequestBindingException.class,
    MissingServletRequestPartException.class
  })
  public ResponseEntity<ProblemDetail> handleMalformedRequest(
      Exception exception, HttpServletRequest request) {
    // Only an unreadable body gets the body-specific message; a missing parameter, header or part
    // gets the generic parameter message, and both use QUERY_PARAMETER_INVALID.
    return response(
        HttpStatus.BAD_REQUEST,
        ErrorCode.QUERY_PARAMETER_INVALID.name(),
        exception instanceof HttpMessageNotReadableException ? "请求体格式无效" : "请求参数格式无效",
        Map.of(),
        request);
  }

  @ExceptionHandler(AccessDeniedException.class)
  public ResponseEntity<ProblemDetail> handleAccessDenied(
      AccessDeniedException exception, HttpServletRequest request) {
    // The denial is audited with the same status and code that the response then carries.
    deniedAccessAuditService.record(request, HttpStatus.FORBIDDEN, ErrorCode.PERMISSION_DENIED.name());
    return response(
        HttpStatus.FORBIDDEN,
        ErrorCode.PERMISSION_DENIED.name(),
        "当前身份没有执行该操作的权限",
        Map.of(),
        request);
  }

  /**
   * Spring's concurrency failures, such as optimistic or pessimistic locking exceptions, become
   * 409 without any log line; lock errors in other wrappers reach the same reply through
   * handleUnexpected.
   */
  @ExceptionHandler(ConcurrencyFailureException.class)
  public ResponseEntity<ProblemDetail> handleConcurrentModification(
      ConcurrencyFailureException exception, HttpServletRequest request) {
    return concurrentModification(request);
  }

  @ExceptionHandler({NoResourceFoundException.class, NoHandlerFoundException.class})
  public ResponseEntity<ProblemDetail> handleNotFound(Exception exception, HttpServletRequest request) {
    return response(
        HttpStatus.NOT_FOUND,
        ErrorCode.RESOURCE_NOT_FOUND.name(),
        "请求的资源不存在",
        Map.of(),
        request);
  }

  /** An upload past the multipart limit gets the same answer as one past finance.storage.max-bytes. */
  @ExceptionHandler(MaxUploadSizeExceededException.class)
  public ResponseEntity<ProblemDetail> handleUploadTooLarge(
      MaxUploadSizeExceededException exception, HttpServletRequest request) {
    return response(
        HttpStatus.PAYLOAD_TOO_LARGE,
        ErrorCode.FILE_TOO_LARGE.name(),
        "上传文件超过大小限制",
        Map.of(),
        request);
  }

  /** An unsupported method or content type keeps the framework's own status, headers and body. */
  @ExceptionHandler({
    HttpRequestMethodNotSupportedException.class,
    HttpMediaTypeNotSupportedException.class
  })
  public ResponseEntity<ProblemDetail> handleUnsupportedRequest(ErrorResponse exception) {
    // Unlike the other handlers, this one adds no code or requestId property and calls no audit.
    return ResponseEntity.status(exception.getStatusCode())
        .headers(exception.getHeaders())
        .body(exception.getBody());
  }

  @ExceptionHandler(Exception.class)
  public ResponseEntity<ProblemDetail> handleUnexpected(
      Exception exception, HttpServletRequest request) {
    // Checked before the generic 500, so a lock error wrapped in any other exception type still
    // gives 409 and is logged at warn rather than error.
    if (isLockFailure(exception)) {
      log.warn("Concurrent database modification requestId={}", RequestContext.requestId(), exception);
      return concurrentModification(request);
    }
    log.error("Unhandled request failure requestId={}", RequestContext.requestId(), exception);
    // The body carries a fixed message asking the user to contact an administrator with the
    // request id; the exception text goes only to the log.
    return response(
        HttpStatus.INTERNAL_SERVER_ERROR,
        ErrorCode.INTERNAL_ERROR.name(),
        "系统处理失败，请使用请求编号联系管理员",
        Map.of(),
        request);
  }

  private ResponseEntity<ProblemDetail> concurrentModification(HttpServletRequest request) {
    return response(
        HttpStatus.CONFLICT,
        ErrorCode.CONCURRENT_MODIFICATION.name(),
        "数据正在被其他操作更新，请重新加载后重试",
        Map.of(),
        request);
  }

  private boolean isLockFailure(Throwable exception) {
    // Walks from the exception down its cause chain and stops at null or at an exception that
    // names itself as cause.
    for (Throwable current = exception; current != null && current.getCause() != current; current = current.getCause()) {
      // Matches any of the three vendor error codes or SQLState 40001. For example, a SQLException
      // with code 1213 nested two levels inside a wrapper is found on the third step and returns
      // true.
      if (current instanceof SQLException sqlException
          && (sqlException.getErrorCode() == 1205
              || sqlException.getErrorCode() == 1213
              || sqlException.getErrorCode() == 3572
              || "40001".equals(sqlException.getSQLState()))) {
        return true;
      }
    }
    return false;
  }

  public static ResponseEntity<ProblemDetail> response(
      HttpStatus status,
      String code,
      String detail,
      Map<String, String> fieldErrors,
      HttpServletRequest request) {
    // Builds the single body shape shared by all handlers. For example, code VERSION_CONFLICT
    // gives type urn:dorlefen:problem:version_conflict.
    ProblemDetail problem = ProblemDetail.forStatusAndDetail(status, detail);
    // The title is the standard reason phrase, for example Conflict for 409.
    problem.setTitle(status.getReasonPhrase());
    problem.setType(URI.create("urn:dorlefen:problem:" + code.toLowerCase()));
    // getRequestURI gives the path without the query string, so instance never carries query
    // parameters.
    problem.setInstance(URI.create(request.getRequestURI()));
    problem.setProperty("code", code);
    // The same RequestContext value appears in the log lines of handleUnexpected, which lets a
    // reported id be matched to its stack trace.
    problem.setProperty("requestId", RequestContext.requestId());
    // The property is left out when empty, so clients see fieldErrors only for bean validation
    // failures or business exceptions that carry field errors.
    if (!fieldErrors.isEmpty()) {
      problem.setProperty("fieldErrors", fieldErrors);
    }
    return ResponseEntity.status(status).body(problem);
  }
}
