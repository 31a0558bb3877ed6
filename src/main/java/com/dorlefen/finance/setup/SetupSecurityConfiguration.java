/*
 * Supplies the request security and error handling used only when finance.setup.enabled is true. A
 * single filter chain lets every request through with CSRF, basic and form login switched off. A
 * nested advice limited to SetupController turns its business and validation exceptions into
 * responses built by GlobalExceptionHandler.response.
 */
package com.dorlefen.finance.setup;

import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.api.GlobalExceptionHandler;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.http.ResponseEntity;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Setup mode has no users and no sessions: the setup endpoints are open and the setup code in
 * each request is their only protection, so there is no CSRF token either. Errors come back in
 * the main program's problem shape, validation failures as 422 with per-field errors.
 */
@Configuration
@EnableMethodSecurity
@ConditionalOnProperty(name = "finance.setup.enabled", havingValue = "true")
public class SetupSecurityConfiguration {

  @Bean
  SecurityFilterChain setupSecurity(HttpSecurity http) throws Exception {
    // Every request is permitted, so any check on a setup call has to happen in the called code,
    // such as the setup code test in SetupService.
    return http.csrf(AbstractHttpConfigurer::disable)
        .httpBasic(AbstractHttpConfigurer::disable)
        .formLogin(AbstractHttpConfigurer::disable)
        .authorizeHttpRequests(requests -> requests.anyRequest().permitAll())
        .build();
  }

  /**
   * Scoped with assignableTypes, so only exceptions from SetupController reach these handlers.
   */
  @RestControllerAdvice(assignableTypes = SetupController.class)
  static class SetupExceptionHandler {

    @ExceptionHandler(BusinessException.class)
    ResponseEntity<ProblemDetail> business(BusinessException exception, HttpServletRequest request) {
      // Passes the exception's own status, code name, message and field errors through unchanged.
      return GlobalExceptionHandler.response(exception.status(), exception.code().name(),
          exception.getMessage(), exception.fieldErrors(), request);
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    ResponseEntity<ProblemDetail> validation(MethodArgumentNotValidException exception, HttpServletRequest request) {
      // LinkedHashMap keeps the fields in the order the binding result lists them.
      Map<String, String> errors = new LinkedHashMap<>();
      for (FieldError fieldError : exception.getBindingResult().getFieldErrors()) {
        // putIfAbsent keeps only the first message for each field, so a field that fails two
        // constraints reports only the first one listed.
        errors.putIfAbsent(fieldError.getField(), fieldError.getDefaultMessage());
      }
      return GlobalExceptionHandler.response(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED.name(),
          "提交内容校验失败", errors, request);
    }
  }
}
