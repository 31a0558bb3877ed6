/*
 * Runs a first install through complete. It checks the setup code against a stored SHA-256 hash,
 * connects to the database and lets Flyway migrate it. It then creates the administrator in one
 * transaction, writes the env file and the marker file, and may schedule a restart. The marker
 * file is the shared state: once it exists, status reports the install as locked, and both test
 * and complete refuse with a conflict. test runs only the code check and the connection, so it can
 * be called any number of times before complete.
 */
package com.dorlefen.finance.setup;

import com.dorlefen.finance.iam.application.BootstrapProperties;
import com.dorlefen.finance.iam.application.BootstrapUserInitializer;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.id.UlidGenerator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import org.flywaydb.core.Flyway;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * First install: checks the one-time setup code, tests the database, brings its schema up to date
 * with the program's own migrations, creates the administrator, and writes the env file the main
 * program then starts from and the marker file that locks setup. Setup mode has no DataSource or
 * encoder beans, so the connection and the encoder are made here.
 */
@Service
@ConditionalOnProperty(name = "finance.setup.enabled", havingValue = "true")
public class SetupService {

  /**
   * Seconds the restart thread waits before exiting; used only when restart after complete is
   * switched on.
   */
  private static final int RESTART_AFTER_SECONDS = 3;

  private final SetupProperties properties;
  private final ApplicationContext context;

  public SetupService(SetupProperties properties, ApplicationContext context) {
    this.properties = properties;
    this.context = context;
  }

  public SetupViews.Status status() {
    boolean locked = locked();
    // Ready needs an unlocked install and a non-blank configured hash. With a blank hash
    // requireOpen rejects every code.
    boolean ready = !locked && properties.tokenSha256() != null && !properties.tokenSha256().isBlank();
    String message = locked ? "系统已完成安装" : ready ? "可以开始安装" : "安装码尚未配置";
    return new SetupViews.Status(!locked, locked, ready, List.of(DatabaseType.MYSQL.name()), message);
  }

  public SetupViews.Connection test(SetupContracts.DatabaseRequest request) {
    // The code check comes first, so a locked install or a wrong code never reaches the database.
    requireOpen(request.setupCode());
    return connect(request.databaseType(), url(request.host(), request.port(), request.database()),
        request.username(), request.password());
  }

  public SetupViews.Completed complete(SetupContracts.CompleteRequest request) {
    requireOpen(request.setupCode());
    String url = url(request.host(), request.port(), request.database());
    SetupViews.Connection connection =
        connect(request.databaseType(), url, request.username(), request.password());
    // connect reports failure as a value rather than throwing, so a failure is turned into a 422
    // here before any schema change.
    if (!connection.successful()) {
      throw new BusinessException(
          HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED, connection.message());
    }
    // Migrates with the same url and credentials that were just tested.
    Flyway.configure().dataSource(url, request.username(), request.password()).load().migrate();
    // Trimmed and lowercased with the root locale, so " Admin " becomes "admin". This form is used
    // for the duplicate check, the insert and the marker file.
    String username = request.adminUsername().trim().toLowerCase(Locale.ROOT);
    createAdministrator(url, request, username);
    try {
      // The env file is written before the marker. If either write fails the marker is not left in
      // place and setup stays open, but the administrator already exists, so a retry with the same
      // name stops at the duplicate check.
      writeFile(properties.envFile(), String.join("\n",
          "FINANCE_DB_HOST=" + request.host(),
          "FINANCE_DB_PORT=" + request.port(),
          "FINANCE_DB_NAME=" + request.database(),
          "FINANCE_DB_USER=" + request.username(),
          "FINANCE_DB_PASSWORD=" + request.password(),
          "FINANCE_SETUP_ENABLED=false", ""));
      // Once this file exists, locked() returns true and every later test or complete call is
      // refused.
      writeFile(properties.markerFile(), "completed-at=" + Instant.now() + "\nadmin=" + username + "\n");
    } catch (IOException exception) {
      throw new BusinessException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.INTERNAL_ERROR,
          "安装配置文件写入失败：" + exception.getMessage());
    }
    // Either 3 or 0; the same value is returned so the caller knows whether a restart follows.
    int restartAfter = properties.restartAfterComplete() ? RESTART_AFTER_SECONDS : 0;
    if (restartAfter > 0) {
      // The exit runs on its own thread after the pause, so this method still returns its response
      // first.
      Thread exit = new Thread(() -> {
        try {
          Thread.sleep(restartAfter * 1000L);
        } catch (InterruptedException exception) {
          Thread.currentThread().interrupt();
        }
        // SpringApplication.exit closes the context and gives back the exit code passed to
        // System.exit.
        System.exit(SpringApplication.exit(context));
      }, "setup-restart");
      // A non-daemon thread keeps the JVM running until it reaches the exit call.
      exit.setDaemon(false);
      exit.start();
    }
    return new SetupViews.Completed(true, username,
        restartAfter > 0 ? "安装完成，系统即将重启" : "安装完成，请以正常模式重新启动系统", restartAfter);
  }

  private void createAdministrator(String url, SetupContracts.CompleteRequest request, String username) {
    // The JdbcTemplate and the transaction manager share this one DataSource, so every statement
    // below, including the grant calls through jdbc, runs in the same transaction.
    DriverManagerDataSource dataSource = new DriverManagerDataSource(url, request.username(), request.password());
    JdbcTemplate jdbc = new JdbcTemplate(dataSource);
    UlidGenerator ulidGenerator = new UlidGenerator();
    BCryptPasswordEncoder encoder = new BCryptPasswordEncoder();
    BootstrapUserInitializer grants = new BootstrapUserInitializer(
        new BootstrapProperties(false, null, false), jdbc, encoder, ulidGenerator);
    // Any exception inside, including the duplicate conflict, rolls back every insert and grant
    // made so far.
    new TransactionTemplate(new DataSourceTransactionManager(dataSource)).executeWithoutResult(status -> {
      Integer existing = jdbc.queryForObject(
          "SELECT COUNT(*) FROM iam_user WHERE username = ?", Integer.class, username);
      // A count above zero means the name is taken; the 409 stops before any row is written.
      if (existing != null && existing > 0) {
        throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.DUPLICATE_RESOURCE, "管理员账号已存在");
      }
      jdbc.update("""
          INSERT INTO iam_user (public_id, username, display_name, department_name, password_hash,
                                enabled, must_change_password)
          VALUES (?, ?, ?, NULL, ?, TRUE, FALSE)
          """, ulidGenerator.next(), username, request.adminDisplayName().trim(),
          encoder.encode(request.adminPassword()));
      // The new id is read back by username because the insert returns no generated key.
      Long userId = jdbc.queryForObject("SELECT id FROM iam_user WHERE username = ?", Long.class, username);
      // INSERT IGNORE with a select inserts nothing if no enabled SYSTEM_ADMIN role exists, and
      // skips a pair that is already present.
      jdbc.update("""
          INSERT IGNORE INTO iam_user_role (user_id, role_id)
          SELECT ?, id FROM iam_role WHERE code = 'SYSTEM_ADMIN' AND enabled = TRUE
          """, userId);
      grants.ensureSystemAdministratorGrants();
      grants.ensureGlobalScopes(userId, "SYSTEM_ADMIN");
    });
  }

  private SetupViews.Connection connect(DatabaseType type, String url, String username, String password) {
    // Only MySQL is accepted; any other type returns a failed result without opening a connection.
    if (type != DatabaseType.MYSQL) {
      return new SetupViews.Connection(false, type.name(), null, false, "当前版本仅支持 MySQL 数据库");
    }
    try (Connection connection = DriverManager.getConnection(url, username, password);
         ResultSet tables = connection.getMetaData()
             .getTables(connection.getCatalog(), null, "flyway_schema_history", null)) {
      // The schema counts as ready when the current catalog already has a flyway_schema_history
      // table.
      boolean schemaReady = tables.next();
      return new SetupViews.Connection(true, type.name(), connection.getMetaData().getDatabaseProductVersion(),
          schemaReady, schemaReady ? "连接成功，数据库已有表结构" : "连接成功，安装时将创建表结构");
    } catch (SQLException exception) {
      // SQL errors come back as an unsuccessful result carrying their message rather than being
      // thrown.
      return new SetupViews.Connection(false, type.name(), null, false, "数据库连接失败：" + exception.getMessage());
    }
  }

  private static String url(String host, int port, String database) {
    return "jdbc:mysql://" + host + ":" + port + "/" + database
        + "?sslMode=DISABLED&allowPublicKeyRetrieval=true&connectionTimeZone=UTC"
        + "&forceConnectionTimeZoneToSession=true&characterEncoding=UTF-8&connectTimeout=5000";
  }

  private void requireOpen(String setupCode) {
    if (locked()) {
      throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.INVALID_STATE_TRANSITION, "系统已完成安装");
    }
    // The configured hash is trimmed and lowercased because sha256 returns lowercase hex; a null
    // or blank value becomes empty and fails every code.
    String expected = properties.tokenSha256() == null ? "" : properties.tokenSha256().trim().toLowerCase(Locale.ROOT);
    // Compares the configured hash and the hash of the given code as ASCII bytes, so a configured
    // value that is not the 64-character hex of the right code never matches.
    if (expected.isEmpty() || !MessageDigest.isEqual(
        expected.getBytes(StandardCharsets.US_ASCII), sha256(setupCode).getBytes(StandardCharsets.US_ASCII))) {
      throw new BusinessException(HttpStatus.FORBIDDEN, ErrorCode.ACCESS_DENIED, "安装码不正确");
    }
  }

  private boolean locked() {
    // With no marker path configured, setup never locks.
    return properties.markerFile() != null && Files.exists(Path.of(properties.markerFile()));
  }

  private static String sha256(String text) {
    try {
      // HexFormat.of() gives lowercase hex, 64 characters for the 32-byte digest.
      return HexFormat.of().formatHex(
          MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException exception) {
      // SHA-256 is required on every Java platform, so this only satisfies the checked exception.
      throw new IllegalStateException(exception);
    }
  }

  private static void writeFile(String file, String content) throws IOException {
    // Made absolute so getParent is non-null even for a bare file name. createDirectories then
    // makes any missing folders, and writeString replaces any existing content.
    Path path = Path.of(file).toAbsolutePath();
    Files.createDirectories(path.getParent());
    Files.writeString(path, content, StandardCharsets.UTF_8);
  }
}
