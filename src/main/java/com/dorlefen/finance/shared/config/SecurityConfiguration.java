package com.dorlefen.finance.shared.config;

import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.web.servlet.HandlerExceptionResolver;

/**
 * Session sign-in as AuthApplicationService does it by hand: no form or basic login, the context
 * kept in the (JDBC-backed) session, the CSRF token kept in the session and sent back in a header.
 * A refused request is answered by GlobalExceptionHandler, so 401 and 403 carry the same problem
 * JSON and audit as the controllers' own refusals.
 */
@Configuration
@EnableMethodSecurity
public class SecurityConfiguration {

  @Bean
  SecurityFilterChain financeSecurity(
      HttpSecurity http,
      @Qualifier("handlerExceptionResolver") HandlerExceptionResolver resolver)
      throws Exception {
    http.httpBasic(AbstractHttpConfigurer::disable)
        .formLogin(AbstractHttpConfigurer::disable)
        .logout(AbstractHttpConfigurer::disable)
        .authorizeHttpRequests(
            requests ->
                requests
                    .requestMatchers(
                        "/api/v1/auth/login", "/api/v1/auth/csrf", "/api/v1/setup/status")
                    .permitAll()
                    .requestMatchers("/api/**")
                    .authenticated()
                    .anyRequest()
                    .permitAll())
        .exceptionHandling(
            handling ->
                handling
                    .authenticationEntryPoint(
                        (request, response, exception) ->
                            resolver.resolveException(
                                request,
                                response,
                                null,
                                new BusinessException(
                                    HttpStatus.UNAUTHORIZED,
                                    ErrorCode.AUTH_SESSION_REQUIRED,
                                    "登录会话已失效")))
                    .accessDeniedHandler(
                        (request, response, exception) ->
                            resolver.resolveException(request, response, null, exception)));
    return http.build();
  }

  @Bean
  PasswordEncoder passwordEncoder() {
    return new BCryptPasswordEncoder();
  }
}
