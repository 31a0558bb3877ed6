/*
 * Groups the records the setup endpoints return inside ApiResponse: Status for both controllers'
 * status call, Connection for test-connection, Completed for complete.
 */
package com.dorlefen.finance.setup;

import java.util.List;

public final class SetupViews {

  private SetupViews() {}

  public record Status(
      boolean required,
      boolean locked,
      boolean ready,
      List<String> supportedDatabaseTypes,
      String message) {}

  public record Connection(
      boolean successful,
      String databaseType,
      String serverVersion,
      boolean schemaReady,
      String message) {}

  public record Completed(
      boolean completed, String username, String message, int restartAfterSeconds) {}
}
