/*
 * Serves a fixed status under the same path when finance.setup.enabled is false or unset, so
 * clients can still learn that installation is over. It maps only status.
 */
package com.dorlefen.finance.setup;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.dorlefen.finance.shared.api.ApiResponse;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/v1/setup", produces = APPLICATION_JSON_VALUE)
@ConditionalOnProperty(name = "finance.setup.enabled", havingValue = "false", matchIfMissing = true)
public class SetupLockedController {

  @GetMapping("/status")
  @PreAuthorize("true")
  public ApiResponse<SetupViews.Status> status() {
    // Reports setup as not required, locked and ready, lists only MYSQL as supported, and gives a
    // message saying installation is complete.
    return ApiResponse.ok(
        new SetupViews.Status(
            false, true, true, List.of(DatabaseType.MYSQL.name()), "系统已完成安装"));
  }
}
