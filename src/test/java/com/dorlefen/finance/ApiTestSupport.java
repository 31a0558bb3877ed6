package com.dorlefen.finance;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The running program on a random port, over the finance_test database of the MySQL 8 stand-in,
 * which stubs/mysql8/start.sh makes anew before every test run.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
    "FINANCE_DB_NAME=finance_test",
    "finance.bootstrap.enabled=true",
    "finance.bootstrap.password=" + ApiTestSupport.PASSWORD,
    "finance.bootstrap.demo-data=true",
    "finance.crypto.field-key=" + ApiTestSupport.FIELD_KEY,
    "finance.storage.scanner.enabled=true",
    "finance.storage.root=target/test-storage/files",
    "finance.storage.temp=target/test-storage/tmp"
})
public abstract class ApiTestSupport {

    public static final String PASSWORD = "Bootstrap#2026";
    /** A key for the tests alone. */
    public static final String FIELD_KEY = "Hk661RqYxRiYQiiK3Du0GImQUOZsOKlLlZ6hx9+q20E=";

    @LocalServerPort
    protected int port;

    @Autowired
    protected JdbcTemplate jdbc;

    public JdbcTemplate jdbcTemplate() {
        return jdbc;
    }

    protected ApiClient client() {
        return new ApiClient(port);
    }
}
