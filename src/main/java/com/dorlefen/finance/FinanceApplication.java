/*
 * Starts the service, choosing at launch between a separate setup application and the normal
 * Spring Boot context. main checks setup mode first; if it is on, it hands the same arguments to
 * SetupApplication and returns without starting this context. Otherwise it boots this context with
 * MyBatis mapper scanning, four bound property classes and scheduling enabled.
 */
package com.dorlefen.finance;

import com.dorlefen.finance.iam.application.BootstrapProperties;
import com.dorlefen.finance.shared.file.FileScannerProperties;
import com.dorlefen.finance.shared.file.FileStorageProperties;
import com.dorlefen.finance.update.application.SystemUpdateProperties;
import com.dorlefen.setup.SetupApplication;

import java.util.Arrays;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Spring Boot's default user-details auto-configuration is excluded.
 */
@SpringBootApplication(exclude = UserDetailsServiceAutoConfiguration.class)
@MapperScan(basePackages = "com.dorlefen.finance", annotationClass = Mapper.class)
@EnableConfigurationProperties({
    BootstrapProperties.class,
    FileStorageProperties.class,
    FileScannerProperties.class,
    SystemUpdateProperties.class
})
@EnableScheduling
public class FinanceApplication {

  public static void main(String[] args) {
    if (setupModeEnabled(args)) {
      SetupApplication.main(args);
      return;
    }
    SpringApplication.run(FinanceApplication.class, args);
  }

  // Setup mode is on when FINANCE_SETUP_ENABLED in the environment parses as true, ignoring case
  // as Boolean.parseBoolean does. It is also on when an argument equals one of the two literals
  // exactly. "--finance.setup.enabled=TRUE" therefore does not match, while the variable set to
  // "TRUE" does.
  private static boolean setupModeEnabled(String[] args) {
    if (Boolean.parseBoolean(System.getenv().getOrDefault("FINANCE_SETUP_ENABLED", "false"))) {
      return true;
    }
    return Arrays.stream(args)
        .anyMatch(
            argument ->
                "--finance.setup.enabled=true".equals(argument)
                    || "--FINANCE_SETUP_ENABLED=true".equals(argument));
  }
}
