package com.dorlefen.finance.shared.api;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/**
 * Success envelope: the payload under data, and paging or report details under meta when given.
 * Errors are answered as ProblemDetail instead.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ApiResponse<T>(T data, Map<String, Object> meta) {

  public static <T> ApiResponse<T> ok(T data) {
    return new ApiResponse<>(data, null);
  }

  public static <T> ApiResponse<T> ok(T data, Map<String, Object> meta) {
    return new ApiResponse<>(data, meta);
  }
}
