/*
 * Takes outside uploads and program-made bytes, writes them under the storage root and keeps one
 * file_object row per file; later it rescans quarantined files and hands back only the files that
 * passed. upload and store both build the row in record(), which stamps the caller's public id and
 * a UTC scan time, and save it through FileRecordService. rescan reads the row with lockByPublicId
 * inside a transaction, scans again, and for a clean file moves it from quarantine/ to available/
 * between two mapper updates, then audits the before and after views. Every disk path goes through
 * resolve, and both download and readAvailable go through requireAvailable.
 */
package com.dorlefen.finance.shared.file;

import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.audit.AuditService;
import com.dorlefen.finance.shared.id.UlidGenerator;
import com.dorlefen.finance.shared.security.IdentityContext;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HexFormat;
import java.util.Locale;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Uploaded files: streamed to the temp folder while their SHA-256 is taken, scanned, then kept
 * under the storage root, in quarantine/ until the scanner has passed them and in available/
 * after. Only AVAILABLE files are handed out.
 */
@Service
public class FileApplicationService {

    /**
     * Reads rows and runs the rescan updates; new rows are written through fileRecordService
     * instead.
     */
    private final FileMapper fileMapper;
    private final FileRecordService fileRecordService;
    private final FileScanner fileScanner;
    /**
     * Supplies the size limit, the temp folder and the root that every storage key is resolved
     * against.
     */
    private final FileStorageProperties storage;
    /**
     * requirePrincipal gives the public id stored as uploadedBy and compared in rescanOwned.
     */
    private final IdentityContext identityContext;
    private final AuditService auditService;
    private final UlidGenerator ulidGenerator;

    public FileApplicationService(FileMapper fileMapper, FileRecordService fileRecordService, FileScanner fileScanner,
                                  FileStorageProperties storage, IdentityContext identityContext,
                                  AuditService auditService, UlidGenerator ulidGenerator) {
        this.fileMapper = fileMapper;
        this.fileRecordService = fileRecordService;
        this.fileScanner = fileScanner;
        this.storage = storage;
        this.identityContext = identityContext;
        this.auditService = auditService;
        this.ulidGenerator = ulidGenerator;
    }

    /**
     * The resource only points at the resolved path; the file is opened when the caller reads it.
     */
    public record FileDownload(FileObjectRecord metadata, Resource resource) {
    }

    /**
     * A clean file is AVAILABLE; an infected one is kept as REJECTED and refused with 422; one the
     * scanner could not reach is kept QUARANTINED and answered with FileScannerUnavailableException.
     */
    public FileView upload(MultipartFile file) {
        // Checked before an id is made or a folder is touched, so a refused upload leaves nothing
        // on disk.
        if (file == null || file.isEmpty()) {
            throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.FILE_EMPTY, "上传文件不能为空");
        }
        // Compares the size the multipart part reports with maxBytes; a file of exactly maxBytes
        // is accepted.
        if (file.getSize() > storage.maxBytes()) {
            throw tooLarge();
        }
        // One ULID serves as the row's public id and as the last segment of its storage key.
        String publicId = ulidGenerator.next();
        Path temp = null;
        try {
            Files.createDirectories(storage.tempPath());
            // createTempFile already makes the empty file, which is why the copy below needs
            // REPLACE_EXISTING; without it Files.copy throws FileAlreadyExistsException.
            temp = Files.createTempFile(storage.tempPath(), "upload-", ".part");
            String sha256;
            // The digest is updated as the copy reads each byte, so the hash is had without
            // reading the upload a second time.
            try (InputStream input = new DigestInputStream(file.getInputStream(), sha256Digest())) {
                Files.copy(input, temp, StandardCopyOption.REPLACE_EXISTING);
                // HexFormat.of() gives lower-case hex, so the stored hash is 64 lower-case
                // characters.
                sha256 = HexFormat.of().formatHex(((DigestInputStream) input).getMessageDigest().digest());
            }
            // The scan reads the temp copy, so a file reaches the storage root only once it has a
            // verdict.
            FileScanner.ScanResult scan = fileScanner.scan(temp);
            String status = switch (scan.status()) {
                case CLEAN -> "AVAILABLE";
                case INFECTED -> "REJECTED";
                case UNAVAILABLE -> "QUARANTINED";
            };
            // Infected and unscanned files share quarantine/; only a CLEAN verdict goes to
            // available/, e.g. an INFECTED id X is kept as quarantine/X.
            String storageKey = ("AVAILABLE".equals(status) ? "available/" : "quarantine/") + publicId;
            move(temp, storageKey);
            // The size is read from the moved file on disk rather than taken from the part's
            // reported size.
            FileObjectRecord record = record(publicId, originalName(file.getOriginalFilename()), storageKey,
                    mediaType(file.getContentType()), Files.size(resolve(storageKey)), sha256, status, scan.detail());
            // The row is saved before the two checks below, so a quarantined or rejected upload
            // keeps its row and its file, and the scanner exception carries the saved view.
            FileView view = fileRecordService.persist(record);
            if ("QUARANTINED".equals(status)) {
                throw new FileScannerUnavailableException(view);
            }
            if ("REJECTED".equals(status)) {
                throw rejected();
            }
            return view;
        } catch (IOException exception) {
            // Any I/O step above, from creating folders to reading the final size, ends as the
            // same 500 storage error.
            throw storageError();
        } finally {
            // After a successful move the temp path no longer exists and deleteIfExists does
            // nothing; temp is still null if createTempFile failed.
            deleteQuietly(temp);
        }
    }

    /**
     * Keeps a file the program made itself, such as an export: it never came from outside, so it
     * is AVAILABLE without a scan.
     */
    public FileView store(String originalName, String mediaType, byte[] content) {
        // The content is already in memory, so there is no temp file, no scan and no maxBytes
        // check.
        String publicId = ulidGenerator.next();
        String storageKey = "available/" + publicId;
        try {
            Path target = resolve(storageKey);
            Files.createDirectories(target.getParent());
            // Files.write creates or overwrites the target; the ULID key keeps each target
            // distinct.
            Files.write(target, content);
        } catch (IOException exception) {
            throw storageError();
        }
        // The hash comes from the same byte array that was written, and content.length is stored
        // as the size.
        String sha256 = HexFormat.of().formatHex(sha256Digest().digest(content));
        // The row is saved only after the write succeeded, so a failed write leaves no row behind.
        return fileRecordService.persist(record(publicId, originalName, storageKey, mediaType, content.length, sha256,
                "AVAILABLE", "系统生成文件"));
    }

    /**
     * The extension is taken from the name passed in, and scannedAt is set even for store's
     * unscanned files.
     */
    private FileObjectRecord record(String publicId, String originalName, String storageKey, String mediaType,
                                    long sizeBytes, String sha256, String scanStatus, String scanDetail) {
        FileObjectRecord record = new FileObjectRecord();
        record.setPublicId(publicId);
        record.setOriginalName(originalName);
        record.setStorageKey(storageKey);
        record.setMediaType(mediaType);
        record.setExtension(extension(originalName));
        record.setSizeBytes(sizeBytes);
        record.setSha256(sha256);
        record.setScanStatus(scanStatus);
        record.setScanDetail(scanDetail);
        record.setScannedAt(LocalDateTime.now(ZoneOffset.UTC));
        // Both upload and store therefore need a signed-in principal to save anything.
        record.setUploadedBy(identityContext.requirePrincipal().publicId());
        return record;
    }

    /**
     * Returns the row whatever its scan status, unlike download and readAvailable.
     */
    @Transactional(readOnly = true)
    public FileView metadata(String publicId) {
        return FileView.from(require(publicId));
    }

    /**
     * Scans again a file the caller uploaded that is still QUARANTINED; any other file is
     * answered as it stands.
     */
    @Transactional
    public FileView rescanOwned(String publicId) {
        FileObjectRecord file = fileMapper.lockByPublicId(publicId);
        // A file uploaded by someone else answers 404 exactly like a missing one, so its existence
        // is not revealed.
        if (file == null || !file.getUploadedBy().equals(identityContext.requirePrincipal().publicId())) {
            throw notFound();
        }
        return rescan(file);
    }

    /**
     * The same scan for any uploader's file; the caller has checked that the file lies within its
     * business scope.
     */
    @Transactional
    public FileView rescan(String publicId) {
        FileObjectRecord file = fileMapper.lockByPublicId(publicId);
        if (file == null) {
            throw notFound();
        }
        return rescan(file);
    }

    /**
     * Shared by both public rescans once the row has been read; it runs inside their transaction.
     */
    private FileView rescan(FileObjectRecord file) {
        String publicId = file.getPublicId();
        // AVAILABLE and REJECTED files come back unchanged and without an audit row.
        if (!"QUARANTINED".equals(file.getScanStatus())) {
            return FileView.from(file);
        }
        // Captured before scanDetail and scannedAt are changed, so the audit shows the state the
        // caller saw.
        FileView before = FileView.from(file);
        FileScanner.ScanResult scan = fileScanner.scan(resolve(file.getStorageKey()));
        file.setScanDetail(scan.detail());
        file.setScannedAt(LocalDateTime.now(ZoneOffset.UTC));
        int updated;
        if (scan.status() == FileScanner.Status.CLEAN) {
            // A clean file moves in three steps: preparePromotion records the target key, the file
            // is moved, and completePromotion updates the row.
            file.setPromotionStorageKey("available/" + file.getPublicId());
            updated = fileMapper.preparePromotion(file);
            // The file is moved only when exactly one row was prepared; any other count falls
            // through to the conflict below.
            if (updated == 1) {
                try {
                    Files.createDirectories(resolve(file.getPromotionStorageKey()).getParent());
                    Files.move(resolve(file.getStorageKey()), resolve(file.getPromotionStorageKey()),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException exception) {
                    // BusinessException is unchecked, so this rolls back the prepared row.
                    throw storageError();
                }
                updated = fileMapper.completePromotion(file);
            }
        } else {
            // INFECTED becomes REJECTED and UNAVAILABLE stays QUARANTINED; in both cases the file
            // stays under quarantine/.
            file.setScanStatus(scan.status() == FileScanner.Status.INFECTED ? "REJECTED" : "QUARANTINED");
            updated = fileMapper.updateRescanResult(file);
        }
        // A count other than one answers 409, and the exception rolls back the row updates made
        // above.
        if (updated != 1) {
            throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.CONCURRENT_MODIFICATION,
                    "文件状态已被其他操作更新，请重新加载后重试");
        }
        // Read again after the update so the audit and the answer show what the mapper actually
        // stored.
        FileView after = FileView.from(fileMapper.findByPublicId(publicId));
        // Only a file that ended AVAILABLE is audited as SUCCESS; one still quarantined is audited
        // as REJECTED as well.
        auditService.record("FILE_RESCAN", "FILE", publicId,
                "AVAILABLE".equals(after.scanStatus()) ? "SUCCESS" : "REJECTED", scan.detail(), before, after);
        return after;
    }

    @Transactional(readOnly = true)
    public FileDownload download(String publicId) {
        FileObjectRecord file = requireAvailable(publicId);
        return new FileDownload(file, new FileSystemResource(resolve(file.getStorageKey())));
    }

    /**
     * Public and status-blind: callers that will use the content should go through
     * requireAvailable instead.
     */
    public FileObjectRecord require(String publicId) {
        FileObjectRecord file = fileMapper.findByPublicId(publicId);
        if (file == null) {
            throw notFound();
        }
        return file;
    }

    /**
     * Reads the whole file into memory, and only for AVAILABLE rows.
     */
    public byte[] readAvailable(String publicId) {
        try {
            return Files.readAllBytes(resolve(requireAvailable(publicId).getStorageKey()));
        } catch (IOException exception) {
            throw storageError();
        }
    }

    private FileObjectRecord requireAvailable(String publicId) {
        FileObjectRecord file = require(publicId);
        // REJECTED is tested first so it answers 422; any other status that is not AVAILABLE, such
        // as QUARANTINED, answers 503.
        if ("REJECTED".equals(file.getScanStatus())) {
            throw rejected();
        }
        if (!"AVAILABLE".equals(file.getScanStatus())) {
            throw new BusinessException(HttpStatus.SERVICE_UNAVAILABLE, ErrorCode.FILE_SCANNER_UNAVAILABLE,
                    "文件尚未通过安全检查，暂不能使用");
        }
        return file;
    }

    private void move(Path source, String storageKey) throws IOException {
        Path target = resolve(storageKey);
        Files.createDirectories(target.getParent());
        // REPLACE_EXISTING lets a move succeed even when a file already sits at the target key.
        Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Storage keys are made here and never come from a request; the check keeps a key from
     * leaving the root all the same.
     */
    private Path resolve(String storageKey) {
        // normalize collapses ".." first, so a key like "../x" resolves outside the root and fails
        // startsWith, which compares whole path elements.
        Path path = storage.rootPath().resolve(storageKey).normalize();
        if (!path.startsWith(storage.rootPath())) {
            throw storageError();
        }
        return path;
    }

    /**
     * Keeps only the last path segment of either slash style, e.g. "C:\docs\report.pdf" becomes
     * "report.pdf"; a blank name becomes "file".
     */
    private static String originalName(String name) {
        String base = name == null ? "" : name.replace('\\', '/');
        base = base.substring(base.lastIndexOf('/') + 1).trim();
        base = base.isEmpty() ? "file" : base;
        // Cuts from the front, so a name over 255 characters keeps its last 255 and with them its
        // extension.
        return base.length() > 255 ? base.substring(base.length() - 255) : base;
    }

    /**
     * "Report.PDF" gives "pdf"; "notes." and "README" give null; ".env" gives "env" because the
     * dot sits at index 0.
     */
    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 || dot == name.length() - 1 ? null : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Parsing rewrites the header in the library's form; a missing or unparseable type becomes
     * application/octet-stream.
     */
    private static String mediaType(String contentType) {
        try {
            return contentType == null ? MediaType.APPLICATION_OCTET_STREAM_VALUE
                    : MediaType.parseMediaType(contentType).toString();
        } catch (InvalidMediaTypeException exception) {
            return MediaType.APPLICATION_OCTET_STREAM_VALUE;
        }
    }

    private static MessageDigest sha256Digest() {
        try {
            // Every Java platform must provide SHA-256, so the catch only wraps a case that should
            // not occur.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static void deleteQuietly(Path path) {
        try {
            if (path != null) {
                Files.deleteIfExists(path);
            }
        } catch (IOException ignored) {
            // A leftover temp file is harmless.
        }
    }

    /**
     * These factories return rather than throw, so callers write throw and the compiler sees the
     * branch end.
     */
    private static BusinessException tooLarge() {
        return new BusinessException(HttpStatus.PAYLOAD_TOO_LARGE, ErrorCode.FILE_TOO_LARGE, "上传文件超过大小限制");
    }

    private static BusinessException rejected() {
        return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.FILE_REJECTED, "文件未通过安全检查，已拒绝接收");
    }

    private static BusinessException notFound() {
        return new BusinessException(HttpStatus.NOT_FOUND, ErrorCode.RESOURCE_NOT_FOUND, "文件不存在");
    }

    private static BusinessException storageError() {
        return new BusinessException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.FILE_STORAGE_ERROR, "文件存储失败，请稍后重试");
    }
}
