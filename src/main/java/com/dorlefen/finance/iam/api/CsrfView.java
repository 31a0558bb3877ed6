/*
 * Carries the CSRF token together with the header and parameter names that accept it.
 */
package com.dorlefen.finance.iam.api;

public record CsrfView(String headerName, String parameterName, String token) {
}
