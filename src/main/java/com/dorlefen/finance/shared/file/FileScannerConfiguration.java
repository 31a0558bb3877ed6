/*
 * Chooses the FileScanner bean from the scanner enabled flag and the active profile. With
 * enabled=true, the ClamAV scanner is used. Under the local profile with the flag false or absent,
 * every file gets the CLEAN status. Outside local with no other scanner bean, every file gets the
 * UNAVAILABLE status.
 */
package com.dorlefen.finance.shared.file;

import java.nio.file.Path;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration(proxyBeanMethods = false)
class FileScannerConfiguration {

    @Bean
    @ConditionalOnProperty(
        prefix = "finance.storage.scanner",
        name = "enabled",
        havingValue = "true"
    )
    FileScanner clamAvFileScanner(FileScannerProperties properties) {
        return new ClamAvFileScanner(properties);
    }

    @Bean
    @Profile("local")
    @ConditionalOnProperty(
        prefix = "finance.storage.scanner",
        name = "enabled",
        havingValue = "false",
        matchIfMissing = true
    )
    FileScanner trustedLocalFileScanner() {
        return file -> FileScanner.ScanResult.clean("本地开发模式：外部病毒扫描未启用");
    }

    /**
     * ConditionalOnMissingBean lets this bean give way when the ClamAV bean is already registered.
     */
    @Bean
    @Profile("!local")
    @ConditionalOnMissingBean(FileScanner.class)
    FileScanner unavailableFileScanner() {
        return file -> FileScanner.ScanResult.unavailable("本地病毒扫描服务未配置");
    }
}
