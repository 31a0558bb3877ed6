package com.dorlefen.finance.update.application;

import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.audit.AuditService;
import com.dorlefen.finance.shared.security.IdentityContext;
import com.dorlefen.finance.update.api.SystemUpdateContracts;
import com.dorlefen.finance.update.api.SystemUpdateEventView;
import com.dorlefen.finance.update.api.SystemUpdateView;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Updates from the release source named by finance.update.*: check reads the latest release's
 * description (version, publishedAt, notes, packageName, sha256, size) from release-api-url,
 * download fetches the package from release-base-url and keeps it only when its SHA-256 matches,
 * and install hands the kept package to the external updater through request-file. The state
 * lives in status-file, which the updater also writes while it installs, and the running version
 * in current-version-file once an install has written it.
 */
@Service
public class SystemUpdateApplicationService {

    private static final List<String> INSTALLING = List.of("INSTALL_QUEUED", "INSTALLING");

    private final SystemUpdateProperties properties;
    private final ObjectMapper objectMapper;
    private final AuditService auditService;
    private final IdentityContext identityContext;

    public SystemUpdateApplicationService(SystemUpdateProperties properties, ObjectMapper objectMapper,
                                          AuditService auditService, IdentityContext identityContext) {
        this.properties = properties;
        this.objectMapper = objectMapper;
        this.auditService = auditService;
        this.identityContext = identityContext;
    }

    public SystemUpdateView status() {
        return view(readStatus());
    }

    public synchronized SystemUpdateView check() {
        requireEnabled();
        ObjectNode status = readStatus();
        requireNotInstalling(status);
        JsonNode release;
        try {
            release = objectMapper.readTree(fetch(properties.releaseApiUrl()));
        } catch (IOException exception) {
            throw unavailable("发布信息无法读取：" + exception.getMessage());
        }
        String latest = release.path("version").asText("");
        if (latest.isBlank() || release.path("packageName").asText("").isBlank()
                || !release.path("sha256").asText("").matches("[0-9a-fA-F]{64}")) {
            throw unavailable("发布信息缺少版本、发布包或校验值");
        }
        boolean newer = compareVersions(latest, currentVersion()) > 0;
        status.put("latestVersion", latest);
        status.put("releaseNotes", release.path("notes").asText(null));
        status.put("publishedAt", release.path("publishedAt").asText(null));
        status.put("packageName", release.path("packageName").asText());
        status.put("sha256", release.path("sha256").asText().toLowerCase());
        status.put("totalBytes", release.path("size").asLong());
        status.put("checkedAt", Instant.now().toString());
        boolean downloaded = latest.equals(status.path("downloadedVersion").asText(null));
        if (!downloaded) {
            status.remove("downloadedBytes");
        }
        status.put("state", !newer ? "UP_TO_DATE" : downloaded ? "DOWNLOADED" : "AVAILABLE");
        event(status, "INFO", "CHECK", newer ? "发现新版本 " + latest : "当前已是最新版本");
        return view(writeStatus(status));
    }

    public synchronized SystemUpdateView download(SystemUpdateContracts.DownloadUpdateRequest request) {
        requireEnabled();
        ObjectNode status = readStatus();
        requireNotInstalling(status);
        requireState(status, "AVAILABLE", "DOWNLOADED");
        requireLatest(status, request.version());
        String packageName = Path.of(status.path("packageName").asText()).getFileName().toString();
        byte[] content;
        try {
            content = fetchBytes(base(properties.releaseBaseUrl()) + packageName);
        } catch (IOException exception) {
            throw unavailable("发布包无法下载：" + exception.getMessage());
        }
        String sha256 = sha256(content);
        if (!sha256.equals(status.path("sha256").asText())) {
            event(status, "ERROR", "VERIFY", "发布包校验值不一致，已丢弃");
            writeStatus(status);
            audit("SYSTEM_UPDATE_DOWNLOAD", request.version(), "REJECTED", "checksum mismatch");
            throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED,
                    "发布包校验值与发布信息不一致，已拒绝");
        }
        Path target = packagesDirectory().resolve(packageName);
        try {
            Files.createDirectories(target.getParent());
            Path temp = Files.createTempFile(target.getParent(), "download-", ".part");
            Files.write(temp, content);
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException exception) {
            throw new BusinessException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.FILE_STORAGE_ERROR,
                    "发布包保存失败：" + exception.getMessage());
        }
        status.put("state", "DOWNLOADED");
        status.put("downloadedVersion", request.version());
        status.put("packageFile", target.toString());
        status.put("downloadedBytes", content.length);
        status.put("totalBytes", content.length);
        event(status, "INFO", "DOWNLOAD", "发布包 " + packageName + " 已下载并校验");
        audit("SYSTEM_UPDATE_DOWNLOAD", request.version(), "SUCCESS", sha256);
        return view(writeStatus(status));
    }

    public synchronized SystemUpdateView install(SystemUpdateContracts.InstallUpdateRequest request) {
        requireEnabled();
        ObjectNode status = readStatus();
        requireState(status, "DOWNLOADED");
        if (!request.version().equals(status.path("downloadedVersion").asText(null))) {
            throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.VERSION_CONFLICT, "请求安装的版本不是已下载的版本");
        }
        try {
            Path packageFile = Path.of(status.path("packageFile").asText());
            if (!sha256(Files.readAllBytes(packageFile)).equals(status.path("sha256").asText())) {
                throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED,
                        "已下载的发布包校验失败，请重新下载");
            }
            ObjectNode installRequest = objectMapper.createObjectNode();
            installRequest.put("version", request.version());
            installRequest.put("packageFile", packageFile.toString());
            installRequest.put("sha256", status.path("sha256").asText());
            installRequest.put("statusFile", properties.statusFile().toString());
            installRequest.put("currentVersionFile", properties.currentVersionFile().toString());
            installRequest.put("requestedBy", identityContext.requirePrincipal().username());
            installRequest.put("requestedAt", Instant.now().toString());
            write(properties.requestFile(), objectMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(installRequest));
        } catch (IOException exception) {
            throw new BusinessException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.FILE_STORAGE_ERROR,
                    "安装请求写入失败：" + exception.getMessage());
        }
        status.put("state", "INSTALL_QUEUED");
        event(status, "INFO", "INSTALL", "安装请求已交给更新程序");
        audit("SYSTEM_UPDATE_INSTALL", request.version(), "SUCCESS", null);
        return view(writeStatus(status));
    }

    private SystemUpdateView view(ObjectNode status) {
        String current = currentVersion();
        String latest = status.path("latestVersion").asText(null);
        String state = status.path("state").asText(properties.enabled() ? "IDLE" : "DISABLED");
        boolean available = latest != null && compareVersions(latest, current) > 0;
        List<String> actions = new ArrayList<>();
        if (properties.enabled() && !INSTALLING.contains(state)) {
            actions.add("CHECK");
            if (available && "AVAILABLE".equals(state)) {
                actions.add("DOWNLOAD");
            }
            if (available && "DOWNLOADED".equals(state)) {
                actions.add("INSTALL");
            }
        }
        List<SystemUpdateEventView> events = new ArrayList<>();
        status.path("events").forEach(event -> events.add(new SystemUpdateEventView(
                instant(event.path("occurredAt").asText(null)), event.path("level").asText(null),
                event.path("stage").asText(null), event.path("message").asText(null))));
        Long total = status.hasNonNull("totalBytes") ? status.path("totalBytes").asLong() : null;
        Long downloaded = status.hasNonNull("downloadedBytes") ? status.path("downloadedBytes").asLong() : null;
        Integer percent = total == null || downloaded == null || total == 0 ? null : (int) (downloaded * 100 / total);
        return new SystemUpdateView(properties.enabled(), current, latest, available, state,
                events.isEmpty() ? null : events.get(events.size() - 1).message(),
                status.path("releaseNotes").asText(null), instant(status.path("publishedAt").asText(null)),
                instant(status.path("checkedAt").asText(null)), instant(status.path("updatedAt").asText(null)),
                downloaded, total, null, percent,
                status.hasNonNull("restartExpectedSeconds") ? status.path("restartExpectedSeconds").asInt() : null,
                events, actions);
    }

    /** The version an install wrote last, or else the configured one. */
    private String currentVersion() {
        try {
            Path file = properties.currentVersionFile();
            if (file != null && Files.exists(file)) {
                String written = Files.readString(file, StandardCharsets.UTF_8).trim();
                if (!written.isEmpty()) {
                    return written;
                }
            }
        } catch (IOException ignored) {
            // An unreadable version file falls back to the configured version.
        }
        return properties.currentVersion();
    }

    private Path packagesDirectory() {
        return properties.statusFile().toAbsolutePath().getParent().resolve("packages");
    }

    private String fetch(String url) throws IOException {
        return new String(fetchBytes(url), StandardCharsets.UTF_8);
    }

    private byte[] fetchBytes(String url) throws IOException {
        URI uri = releaseUri(url);
        HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER)
                .connectTimeout(properties.connectTimeout() == null ? Duration.ofSeconds(5) : properties.connectTimeout())
                .build();
        HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                .timeout(properties.readTimeout() == null ? Duration.ofSeconds(30) : properties.readTimeout()).GET();
        if (properties.releaseToken() != null && !properties.releaseToken().isBlank()) {
            request.header("Authorization", "Bearer " + properties.releaseToken().trim());
        }
        try {
            HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() != 200) {
                throw new IOException("HTTP " + response.statusCode());
            }
            return response.body();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", exception);
        }
    }

    /** Release addresses must be https unless allow-insecure-url is set. */
    private URI releaseUri(String url) {
        if (url == null || url.isBlank()) {
            throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.INVALID_STATE_TRANSITION, "发布地址未配置");
        }
        URI uri = URI.create(url.trim());
        boolean https = "https".equalsIgnoreCase(uri.getScheme());
        boolean http = "http".equalsIgnoreCase(uri.getScheme());
        if (!https && !(http && properties.allowInsecureUrl())) {
            throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED,
                    "发布地址必须使用 HTTPS");
        }
        return uri;
    }

    private static String base(String url) {
        return url == null || url.endsWith("/") ? url : url + "/";
    }

    private ObjectNode readStatus() {
        try {
            Path file = properties.statusFile();
            if (file != null && Files.exists(file)) {
                JsonNode node = objectMapper.readTree(file.toFile());
                if (node instanceof ObjectNode object) {
                    return object;
                }
            }
        } catch (IOException ignored) {
            // A missing or half-written status file reads as a fresh state.
        }
        return objectMapper.createObjectNode();
    }

    private ObjectNode writeStatus(ObjectNode status) {
        status.put("updatedAt", Instant.now().toString());
        try {
            write(properties.statusFile(), objectMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(status));
        } catch (IOException exception) {
            throw new BusinessException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.FILE_STORAGE_ERROR,
                    "更新状态写入失败：" + exception.getMessage());
        }
        return status;
    }

    /** Written beside the target and moved over it, so a reader never sees half a file. */
    private static void write(Path target, byte[] content) throws IOException {
        Path absolute = target.toAbsolutePath();
        Files.createDirectories(absolute.getParent());
        Path temp = Files.createTempFile(absolute.getParent(), "update-", ".tmp");
        Files.write(temp, content);
        Files.move(temp, absolute, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private void event(ObjectNode status, String level, String stage, String message) {
        ArrayNode events = status.has("events") && status.get("events").isArray()
                ? (ArrayNode) status.get("events") : status.putArray("events");
        ObjectNode event = events.addObject();
        event.put("occurredAt", Instant.now().toString());
        event.put("level", level);
        event.put("stage", stage);
        event.put("message", message);
        while (events.size() > 50) {
            events.remove(0);
        }
    }

    private void audit(String action, String version, String result, String reason) {
        auditService.record(action, "SYSTEM_UPDATE", version, result, reason, null, Map.of("version", version));
    }

    private void requireEnabled() {
        if (!properties.enabled()) {
            throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.INVALID_STATE_TRANSITION, "系统更新未启用");
        }
    }

    private static void requireNotInstalling(ObjectNode status) {
        if (INSTALLING.contains(status.path("state").asText())) {
            throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.INVALID_STATE_TRANSITION, "更新正在安装中");
        }
    }

    private static void requireState(ObjectNode status, String... states) {
        if (!List.of(states).contains(status.path("state").asText())) {
            throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.INVALID_STATE_TRANSITION, "当前更新状态不允许该操作");
        }
    }

    private static void requireLatest(ObjectNode status, String version) {
        if (!version.equals(status.path("latestVersion").asText(null))) {
            throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.VERSION_CONFLICT, "请求的版本不是最新发布版本");
        }
    }

    private static BusinessException unavailable(String message) {
        return new BusinessException(HttpStatus.BAD_GATEWAY, ErrorCode.INTERNAL_ERROR, message);
    }

    /** Compares dotted numeric versions; 1.10.0 is newer than 1.9.3. */
    private static int compareVersions(String left, String right) {
        String[] a = (left == null ? "0" : left).split("[.-]");
        String[] b = (right == null ? "0" : right).split("[.-]");
        for (int index = 0; index < Math.max(a.length, b.length); index++) {
            int x = index < a.length ? number(a[index]) : 0;
            int y = index < b.length ? number(b[index]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private static int number(String part) {
        try {
            return Integer.parseInt(part);
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    private static Instant instant(String value) {
        try {
            return value == null ? null : Instant.parse(value);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    private static String sha256(byte[] content) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
