/*
 * Starts the standalone setup application in Spring Boot with the "setup" profile always added. It
 * binds SetupProperties from configuration and registers SpaForwardFilter as a bean through
 * @Import, since scanning does not reach its package.
 */
package com.dorlefen.setup;

import com.dorlefen.finance.setup.SetupProperties;
import com.dorlefen.finance.shared.web.SpaForwardFilter;

import org.mybatis.spring.boot.autoconfigure.MybatisAutoConfiguration;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.flyway.FlywayAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.JdbcTemplateAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Import;

/**
 * Only com.dorlefen.finance.setup is scanned, not this class's own package. Database, Flyway, MyBatis
 * and default-user auto-configuration are off, so startup needs no DataSource and generates no
 * password.
 */
@SpringBootApplication(
    scanBasePackages = "com.dorlefen.finance.setup",
    exclude = {
      DataSourceAutoConfiguration.class,
      DataSourceTransactionManagerAutoConfiguration.class,
      JdbcTemplateAutoConfiguration.class,
      FlywayAutoConfiguration.class,
      MybatisAutoConfiguration.class,
      UserDetailsServiceAutoConfiguration.class
    })
@EnableConfigurationProperties(SetupProperties.class)
@Import(SpaForwardFilter.class)
public class SetupApplication {

  public static void main(String[] args) {
    // Building the SpringApplication explicitly, instead of calling the static run, allows the
    // profile to be configured before startup.
    final SpringApplication application = new SpringApplication(SetupApplication.class);
    // Added profiles stack on any profiles activated by arguments or the environment, so
    // setup-specific properties and beans load. This must precede run to take effect.
    application.setAdditionalProfiles("setup");
    // Passing args lets command-line properties override configuration.
    application.run(args);
  }
}
