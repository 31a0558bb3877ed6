/*
 * Wraps a state-changing command so that repeating it with the same key replays the stored
 * response instead of running the action again. Each call checks the key, builds a command name
 * from the caller's active role, HTTP method, normalized path and scope fingerprint, and hashes
 * the request body, or the multipart metadata plus file bytes. It then looks up or claims a row
 * through IdempotencyMapper. An expired row is deleted first, and a COMPLETED row with a matching
 * hash is replayed. Only the call whose own insert succeeded runs the action and stores its JSON
 * result and status. Rows are matched on key, user public id and command name, so one key used by
 * another user or on another command is a separate row.
 */
package com.dorlefen.finance.shared.idempotency;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorlefen.finance.iam.domain.FinancePrincipal;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.security.AuthorizationService;
import com.dorlefen.finance.shared.security.IdentityContext;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HexFormat;
import java.util.Locale;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.regex.Pattern;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
public class IdempotencyApplicationService {
    /**
     * Accepts 16 to 64 characters, each from space through tilde; a 36-character UUID matches,
     * while a 15-character key or one containing a tab does not.
     */
    private static final Pattern KEY = Pattern.compile("[\\x20-\\x7E]{16,64}");
    private final IdempotencyMapper mapper;
    private final IdentityContext identityContext;
    private final AuthorizationService authorizationService;
    private final ObjectMapper objectMapper;
    public IdempotencyApplicationService(IdempotencyMapper mapper, IdentityContext identityContext,
            AuthorizationService authorizationService, ObjectMapper objectMapper) {
        this.mapper = mapper;
        this.identityContext = identityContext;
        this.authorizationService = authorizationService;
        this.objectMapper = objectMapper;
    }
    /**
     * Stores status 200 for every result.
     */
    @Transactional
    public <T> T execute(String key, String method, String path, Object requestBody,
            TypeReference<T> responseType, Supplier<T> action) {
        return executeWithHash(key, method, path, hash(requestBody), responseType, ignored -> 200, action);
    }
    /**
     * The responseStatus function derives the stored status from the result, for example 201 for a
     * creation.
     */
    @Transactional
    public <T> T execute(String key, String method, String path, Object requestBody,
            TypeReference<T> responseType, ToIntFunction<T> responseStatus, Supplier<T> action) {
        return executeWithHash(key, method, path, hash(requestBody), responseType, responseStatus, action);
    }
    @Transactional
    public <T> T executeMultipart(String key, String method, String path, Object metadata,
            MultipartFile file, TypeReference<T> responseType, Supplier<T> action) {
        return executeMultipart(key, method, path, metadata, file, responseType, ignored -> 200, action);
    }
    /**
     * Identical to execute except that the request hash covers the metadata and the uploaded file,
     * not a JSON body.
     */
    @Transactional
    public <T> T executeMultipart(String key, String method, String path, Object metadata,
            MultipartFile file, TypeReference<T> responseType, ToIntFunction<T> responseStatus, Supplier<T> action) {
        return executeWithHash(key, method, path, multipartHash(metadata, file), responseType, responseStatus, action);
    }
    /**
     * The key is checked before any database access, and the principal and active role must be
     * present before a row is looked up.
     */
    private <T> T executeWithHash(String key, String method, String path, String hash,
            TypeReference<T> responseType, ToIntFunction<T> responseStatus, Supplier<T> action) {
        validateKey(key);
        FinancePrincipal actor = identityContext.requirePrincipal();
        String role = identityContext.requireActiveRole();
        String command = normalizeCommand(role, method, path, authorizationService.activeScopeFingerprint());
        // Looks for an existing row first, so a retry of a finished command reaches replay without
        // trying to insert.
        IdempotencyRecord record = mapper.find(key, actor.publicId(), command);
        int claimed = 0;
        // deleteIfExpired returns 1 only when this row's expires_at has passed; the row is then
        // treated as absent so a fresh claim can be made.
        if (record != null && mapper.deleteIfExpired(record.id()) == 1) {
            record = null;
        }
        if (record == null) {
            // claim returns 1 only when this call's insert took effect; it returns 0 when the
            // insert was ignored because a row already exists. The expiry is 24 hours ahead in
            // UTC, matching the UTC_TIMESTAMP comparison in deleteIfExpired.
            claimed = mapper.claim(key, actor.publicId(), command, hash,
                    LocalDateTime.now(ZoneOffset.UTC).plusHours(24));
            // Re-reads the row to get its id and state, whichever request inserted it.
            record = mapper.find(key, actor.publicId(), command);
        }
        if (record == null) {
            throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.COMMAND_IN_PROGRESS, "命令正在处理中，请稍后重试");
        }
        // The same key sent with a different body is rejected here, before the replay, so one
        // request never receives another request's stored response.
        if (!hash.equalsIgnoreCase(record.requestHash())) {
            throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.IDEMPOTENCY_KEY_REUSED, "Idempotency-Key 已用于不同请求");
        }
        if ("COMPLETED".equals(record.state())) {
            return replay(record, responseType);
        }
        // Only the request that inserted the STARTED row may run the action
        if (claimed != 1 || !"STARTED".equals(record.state())) {
            throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.COMMAND_IN_PROGRESS, "命令正在处理中，请稍后重试");
        }
        // Under Spring's default rollback for unchecked exceptions, a failure here also undoes the
        // claim insert made in this transaction.
        T result = action.get();
        String responseJson;
        try {
            // The result is serialized before the status is computed, so a serialization failure
            // aborts without marking the row completed.
            responseJson = objectMapper.writeValueAsString(result);
        } catch (JsonProcessingException exception) {
            throw new IllegalStateException("幂等结果无法序列化", exception);
        }
        int status = responseStatus.applyAsInt(result);
        // Rejects values such as 42 or 600 that are not HTTP statuses.
        if (status < 100 || status > 599) {
            throw new IllegalArgumentException("幂等响应状态必须在 100 至 599 之间");
        }
        // complete matches id, STARTED state and hash, so 0 updated rows means another request
        // changed or removed the row after the claim.
        if (mapper.complete(record.id(), hash, status, responseJson) != 1) {
            throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.COMMAND_IN_PROGRESS, "命令状态已被其他请求更新，请稍后重试");
        }
        return result;
    }
    /**
     * Follows the same claim, hash and replay steps but always stores status 200. With
     * noRollbackFor, a BusinessException from the action does not roll the transaction back, so
     * the deleteStarted below is committed.
     */
    @Transactional(noRollbackFor = BusinessException.class)
    public <T> T executeAllowingBusinessException(String key, String method, String path, Object requestBody,
            TypeReference<T> responseType, Supplier<T> action) {
        validateKey(key);
        FinancePrincipal actor = identityContext.requirePrincipal();
        String role = identityContext.requireActiveRole();
        String command = normalizeCommand(role, method, path, authorizationService.activeScopeFingerprint());
        String hash = hash(requestBody);
        IdempotencyRecord record = mapper.find(key, actor.publicId(), command);
        int claimed = 0;
        if (record != null && mapper.deleteIfExpired(record.id()) == 1) {
            record = null;
        }
        if (record == null) {
            claimed = mapper.claim(key, actor.publicId(), command, hash,
                    LocalDateTime.now(ZoneOffset.UTC).plusHours(24));
            record = mapper.find(key, actor.publicId(), command);
        }
        if (record == null) {
            throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.COMMAND_IN_PROGRESS, "命令正在处理中，请稍后重试");
        }
        if (!hash.equalsIgnoreCase(record.requestHash())) {
            throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.IDEMPOTENCY_KEY_REUSED, "Idempotency-Key 已用于不同请求");
        }
        if ("COMPLETED".equals(record.state())) {
            return replay(record, responseType);
        }
        if (claimed != 1 || !"STARTED".equals(record.state())) {
            throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.COMMAND_IN_PROGRESS, "命令正在处理中，请稍后重试");
        }
        try {
            T result = action.get();
            String responseJson;
            try {
                responseJson = objectMapper.writeValueAsString(result);
            } catch (JsonProcessingException exception) {
                throw new IllegalStateException("幂等结果无法序列化", exception);
            }
            if (mapper.complete(record.id(), hash, 200, responseJson) != 1) {
                throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.COMMAND_IN_PROGRESS, "命令状态已被其他请求更新，请稍后重试");
            }
            return result;
        } catch (BusinessException exception) {
            // Release the claim so the same key can be retried after a business failure
            mapper.deleteStarted(record.id(), hash);
            throw exception;
        }
    }
    /**
     * A row with no stored JSON is reported as still in progress; otherwise the JSON is read back
     * into the caller's response type.
     */
    private <T> T replay(IdempotencyRecord record, TypeReference<T> responseType) {
        if (record.responseJson() == null) {
            throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.COMMAND_IN_PROGRESS, "命令正在处理中，请稍后重试");
        }
        try {
            return objectMapper.readValue(record.responseJson(), responseType);
        } catch (JsonProcessingException exception) {
            throw new BusinessException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.INTERNAL_ERROR, "幂等结果无法恢复，请使用请求编号联系管理员");
        }
    }
    /**
     * Example: role ADMIN, method post and path "/api/v1/archives//items/?x=1" yield the prefix
     * "ADMIN|POST|/api/v1/archive/items". The suffix is "|C" plus 24 hex characters of the prefix
     * hash, and "|S" plus up to 24 scope characters, so it is at most 52 characters long.
     */
    private String normalizeCommand(String role, String method, String path, String scopeFingerprint) {
        // A null path counts as "/"; the query string is dropped and repeated slashes are
        // collapsed to one.
        String safePath = path == null ? "/" : path.split("\\?", 2)[0].replaceAll("/{2,}", "/");
        // Trailing slashes are stripped, but a bare "/" is kept.
        while (safePath.length() > 1 && safePath.endsWith("/")) {
            safePath = safePath.substring(0, safePath.length() - 1);
        }
        // The lookahead rewrites only a whole "archives" segment, so both spellings map to the
        // same command, while a path like "/api/v1/archivesX" is left alone.
        safePath = safePath.replaceFirst("^/api/v1/archives(?=/|$)", "/api/v1/archive");
        String prefix = role + "|" + method.toUpperCase(Locale.ROOT) + "|" + safePath;
        // Hashed from the untruncated prefix, so two long paths cut to the same prefix still
        // produce different names.
        String commandFingerprint = hash(prefix).substring(0, 24);
        // Without a scope fingerprint, a fixed value taken from the hash of the empty string is
        // used.
        String scopeKey = scopeFingerprint == null
                ? hash("").substring(0, 24)
                : scopeFingerprint.substring(0, Math.min(24, scopeFingerprint.length()));
        String suffix = "|C" + commandFingerprint + "|S" + scopeKey;
        // Keep the command name within 100 characters while preserving the fingerprint suffix
        int prefixLimit = Math.max(1, 100 - suffix.length());
        if (prefix.length() > prefixLimit) {
            prefix = prefix.substring(0, prefixLimit);
        }
        return prefix + suffix;
    }
    /**
     * Returns 64 lowercase hex characters of SHA-256 over the JSON bytes; a null body is hashed as
     * the bytes "{}", the same as an empty JSON object.
     */
    private String hash(Object body) {
        try {
            byte[] bytes = body == null ? "{}".getBytes(StandardCharsets.UTF_8) : objectMapper.writeValueAsBytes(body);
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (JsonProcessingException | NoSuchAlgorithmException exception) {
            throw new IllegalStateException("无法计算幂等请求摘要", exception);
        }
    }
    /**
     * Feeds length-prefixed parts into one digest: metadata JSON, original filename, content type,
     * size, and finally the SHA-256 of the file content. A null file contributes empty parts and
     * the digest of zero bytes.
     */
    private String multipartHash(Object metadata, MultipartFile file) {
        try {
            MessageDigest requestDigest = MessageDigest.getInstance("SHA-256");
            updatePart(requestDigest, objectMapper.writeValueAsBytes(metadata));
            updatePart(requestDigest, utf8(file == null ? null : file.getOriginalFilename()));
            updatePart(requestDigest, utf8(file == null ? null : file.getContentType()));
            updatePart(requestDigest, utf8(file == null ? null : Long.toString(file.getSize())));
            MessageDigest fileDigest = MessageDigest.getInstance("SHA-256");
            if (file != null) {
                // Reads in 8 KB chunks so the whole file never has to be held in memory.
                try (InputStream input = file.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        fileDigest.update(buffer, 0, read);
                    }
                }
            }
            updatePart(requestDigest, fileDigest.digest());
            return HexFormat.of().formatHex(requestDigest.digest());
        } catch (JsonProcessingException | NoSuchAlgorithmException exception) {
            throw new IllegalStateException("无法计算 multipart 幂等请求摘要", exception);
        } catch (IOException exception) {
            throw new BusinessException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.FILE_STORAGE_ERROR, "文件读取失败，请稍后重试");
        }
    }
    private void validateKey(String key) {
        if (key == null || !KEY.matcher(key).matches()) {
            throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED,
                    "Idempotency-Key 必须为 16 至 64 位可打印 ASCII 字符");
        }
    }
    private byte[] utf8(String value) {
        // A null value becomes empty bytes, so a missing filename and an empty filename hash
        // alike.
        return (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
    }
    // Length-prefixes each part so concatenated parts cannot collide
    private void updatePart(MessageDigest digest, byte[] part) {
        // Writes a 4-byte big-endian length; "ab" followed by "c" and "a" followed by "bc" thus
        // produce different byte streams.
        digest.update(ByteBuffer.allocate(4).putInt(part.length).array());
        digest.update(part);
    }
}
