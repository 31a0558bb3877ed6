package com.dorlefen.finance.shared.web;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Browser routes of the single-page front end (a GET outside /api, /v3 and /swagger-ui whose last
 * segment has no dot) are forwarded to static/index.html when the build ships one.
 */
@Component
public class SpaForwardFilter extends OncePerRequestFilter {

  private final boolean indexPresent = new ClassPathResource("static/index.html").exists();

  @Override
  protected void doFilterInternal(
      HttpServletRequest request, HttpServletResponse response, FilterChain chain)
      throws ServletException, IOException {
    String path = request.getRequestURI().substring(request.getContextPath().length());
    if (indexPresent
        && "GET".equals(request.getMethod())
        && !path.startsWith("/api/")
        && !path.startsWith("/v3/")
        && !path.startsWith("/swagger-ui")
        && !path.substring(path.lastIndexOf('/') + 1).contains(".")
        && !"/".equals(path)) {
      request.getRequestDispatcher("/index.html").forward(request, response);
      return;
    }
    chain.doFilter(request, response);
  }
}
