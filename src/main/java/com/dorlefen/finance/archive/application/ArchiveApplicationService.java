/*
 * Runs the archive workflow over ArchiveMapper: package commands, file links and borrows, each
 * inside one transaction. A package command loads the row and checks permission and scope, then
 * re-reads it through lockPackage to match the caller's version and an allowed status. It then
 * recomputes the manifest from the items, applies a conditional update whose row count must be 1,
 * appends a numbered action, sets the project's archive status and audits the before and after
 * views. Uploaded files join a series whose versions replace one another, and every read goes out
 * watermarked and audited. Borrows allow one open borrow per series and need a second user to
 * approve or reject.
 */
package com.dorlefen.finance.archive.application;

import com.dorlefen.finance.archive.api.ArchiveContracts;
import com.dorlefen.finance.archive.api.ArchiveViews;
import com.dorlefen.finance.archive.infrastructure.ArchiveMapper;
import com.dorlefen.finance.iam.domain.FinancePrincipal;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.api.PageResult;
import com.dorlefen.finance.shared.audit.AuditService;
import com.dorlefen.finance.shared.file.FileApplicationService;
import com.dorlefen.finance.shared.file.FileScannerUnavailableException;
import com.dorlefen.finance.shared.file.FileView;
import com.dorlefen.finance.shared.id.UlidGenerator;
import com.dorlefen.finance.shared.infrastructure.RequestContext;
import com.dorlefen.finance.shared.security.AuthorizationService;
import com.dorlefen.finance.shared.security.IdentityContext;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Archive packages of a project (a checklist of the records and files its archive needs, checked,
 * reviewed by a second user and archived, frozen and revised), the archive files linked to a
 * project, read only with a watermark, and their borrows. Rows are loaded unscoped, so each
 * command checks the data scope of its permission after loading.
 */
@Service
public class ArchiveApplicationService {

    /**
     * ULID text: 26 characters of Crockford base32 in upper case, which leaves out I, L, O and U.
     * Lower-case ids fail the match and are rejected as malformed rather than looked up.
     */
    private static final Pattern PUBLIC_ID = Pattern.compile("[0-9A-HJKMNP-TV-Z]{26}");
    /**
     * Stored on every new package and copied unchanged into a revision, so a revision keeps the
     * rule version of the package it replaces.
     */
    private static final String RULE_VERSION = "ARCHIVE-CHECKLIST-V1";
    /**
     * Used only when a create request gives no retention; packageView adds these years to the
     * archive date to get the expiry.
     */
    private static final int DEFAULT_RETENTION_YEARS = 30;
    /**
     * Allowed values of the status filter in listPackages; option() upper-cases the input before
     * checking it against this set.
     */
    private static final Set<String> PACKAGE_STATUSES = Set.of("PREPARING", "CHECKED", "REVIEWING", "RETURNED",
            "ARCHIVED", "FROZEN");
    /**
     * Filter values for listFiles. fileView offers no preview, download or borrow for a SUPERSEDED
     * link, and only an ACTIVE link can be replaced.
     */
    private static final Set<String> FILE_ARCHIVE_STATUSES = Set.of("ACTIVE", "ARCHIVED", "FROZEN", "SUPERSEDED");
    /**
     * Scan result filter for listFiles. Only AVAILABLE lets a file be attached to a package item
     * or borrowed, and only then are preview and download offered; QUARANTINED offers a rescan.
     */
    private static final Set<String> SCAN_STATUSES = Set.of("AVAILABLE", "QUARANTINED", "REJECTED");
    /**
     * Borrow status filter for listBorrows. borrowView offers approve and reject on APPLIED, and
     * return on BORROWED and OVERDUE.
     */
    private static final Set<String> BORROW_STATUSES = Set.of("APPLIED", "APPROVED", "BORROWED", "OVERDUE",
            "RETURNED", "REJECTED");
    /**
     * The checklist of a package. Source forms are matched by the form type that starts their item
     * name; a project file item counts the project's files of its document type.
     */
    private static final List<ItemSpec> CHECKLIST = List.of(
            new ItemSpec("SOURCE_FORM", "OA-01 项目立项审批", "SOURCE_FORM", true),
            new ItemSpec("SOURCE_FORM", "OA-12 项目验收审批", "SOURCE_FORM", false),
            new ItemSpec("CONTRACT", "合同资料", "CONTRACT", true),
            new ItemSpec("RECEIPT", "收款资料", "RECEIPT", false),
            new ItemSpec("INVOICE", "开票资料", "INVOICE", false),
            new ItemSpec("PAYMENT", "付款资料", "PAYMENT", false),
            new ItemSpec("ACCOUNTING", "记账准备结果", "ACCOUNTING_VOUCHER", true),
            new ItemSpec("PROJECT_FILE", "ACCEPTANCE_REPORT 竣工验收报告", "FILE", true));

    /**
     * Every read and write of packages, items, snapshots, actions, file links and borrows goes
     * through this mapper. The status updates of packages and borrows take the id and the version
     * checked before them, and their row count is tested.
     */
    private final ArchiveMapper mapper;
    /**
     * Draws the watermark text into file content for downloadFile and reports the hash of the
     * derived content.
     */
    private final ArchiveWatermarkService watermarkService;
    /**
     * Stores, scans and returns uploaded content by public id; archive rows refer to its files by
     * the internal id that fileId looks up.
     */
    private final FileApplicationService fileService;
    /**
     * Gives both the hard permission and scope checks that throw and the hasScope test that only
     * decides which actions a view offers.
     */
    private final AuthorizationService authorizationService;
    /**
     * Source of the current principal and active role; actor() reads both on each call, so this
     * singleton keeps no user state.
     */
    private final IdentityContext identityContext;
    /**
     * Every successful command records a scoped audit entry with the company and project of the
     * row it touched.
     */
    private final AuditService auditService;
    /**
     * Makes the public ids of packages, items, snapshots, actions, borrows and file series;
     * business numbers reuse the same id after a prefix.
     */
    private final UlidGenerator ulidGenerator;
    /**
     * Serializes snapshot rows and manifests. Its output is the exact text that sha256() hashes,
     * so the stored hashes depend on how it writes JSON.
     */
    private final ObjectMapper objectMapper;

    public ArchiveApplicationService(ArchiveMapper mapper, ArchiveWatermarkService watermarkService,
                                     FileApplicationService fileService, AuthorizationService authorizationService,
                                     IdentityContext identityContext, AuditService auditService,
                                     UlidGenerator ulidGenerator, ObjectMapper objectMapper) {
        this.mapper = mapper;
        this.watermarkService = watermarkService;
        this.fileService = fileService;
        this.authorizationService = authorizationService;
        this.identityContext = identityContext;
        this.auditService = auditService;
        this.ulidGenerator = ulidGenerator;
        this.objectMapper = objectMapper;
    }

    /** File content with the watermark it carries; preview decides inline or attachment. */
    public record ControlledContent(ArchiveWatermarkService.WatermarkedContent content, String watermark,
                                    boolean preview) {
    }

    /**
     * One checklist entry. The type picks the count and snapshot source, the name is stored as the
     * item name and matched in checkPackage, objectType labels the item, and required decides
     * whether the item counts toward completeness.
     */
    private record ItemSpec(String type, String name, String objectType, boolean required) {
    }

    /**
     * Lists packages visible to the actor. The user id and role go to both queries, which do the
     * row filtering; count and page take the same filters, so the total matches the pages. Rows
     * are mapped without details, so no items, snapshots or actions are loaded per row.
     */
    @Transactional(readOnly = true)
    public PageResult<ArchiveViews.PackageView> listPackages(String view, String companyId, String projectId,
            String status, String completeness, Boolean frozen, String keyword, String sort, int page, int size) {
        authorizationService.requirePermission("archive:package:view");
        // Validated first, so a bad page or size fails before any query runs.
        Page request = page(page, size);
        String safeStatus = option(status, PACKAGE_STATUSES, "归档包状态");
        String safeCompleteness = option(completeness, Set.of("COMPLETE", "INCOMPLETE"), "完整性");
        // View is trimmed and lower-cased but not checked against a set; the queries decide what
        // it selects.
        String safeView = view == null || view.isBlank() ? null : view.trim().toLowerCase(Locale.ROOT);
        Actor actor = actor();
        long total = mapper.countPackages(actor.userId(), actor.roleCode(), safeView, optionalId(companyId),
                optionalId(projectId), safeStatus, safeCompleteness, frozen, keyword(keyword));
        List<ArchiveViews.PackageView> items = mapper.listPackages(actor.userId(), actor.roleCode(), safeView,
                optionalId(companyId), optionalId(projectId), safeStatus, safeCompleteness, frozen, keyword(keyword),
                sort, request.size(), request.offset()).stream().map(row -> packageView(row, false)).toList();
        return new PageResult<>(items, total, request.page(), request.size());
    }

    /**
     * Full view of one package, with its items, snapshots and action log and the actions the actor
     * may take.
     */
    @Transactional(readOnly = true)
    public ArchiveViews.PackageView getPackage(String publicId) {
        return packageView(pkg(publicId, "archive:package:view"), true);
    }

    /**
     * Opens a package for a project. Only one package per project may be open: while
     * activePackageCount reports one, a second create is rejected as a duplicate.
     */
    @Transactional
    public ArchiveViews.PackageView createPackage(ArchiveContracts.PackageCreateRequest request) {
        String permission = "archive:package:create";
        authorizationService.requirePermission(permission);
        ArchiveMapper.ProjectRow project = mapper.findProject(requiredId(request.projectId()));
        if (project == null) {
            throw notFound("项目不存在");
        }
        // Scope is checked against the project, since no package exists yet to check.
        authorizationService.requireScope(permission, project.companyPublicId(), project.publicId());
        if (mapper.activePackageCount(project.id()) > 0) {
            throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.DUPLICATE_RESOURCE, "该项目已有未结束的归档包");
        }
        Actor actor = actor();
        String publicId = ulidGenerator.next();
        // Only a null retention falls back to thirty years; any given value is stored as sent.
        int retentionYears = request.retentionYears() == null ? DEFAULT_RETENTION_YEARS : request.retentionYears();
        // The business number is the ULID after an ARC- prefix. The three nulls are the root, the
        // superseded package and the revision reason, which revisePackage fills instead.
        mapper.insertPackage(publicId, "ARC-" + publicId, project.companyId(), project.id(), null, null, null,
                mapper.nextPackageVersion(project.id()), RULE_VERSION, retentionYears,
                blankToNull(request.physicalLocation()), actor.userId());
        // Called right after the insert to get the new package's internal id; every following
        // write is keyed by it.
        long packageId = mapper.lastInsertId();
        // Run only when a new package chain starts; revisePackage passes rootPackageId to
        // insertPackage instead.
        mapper.initializePackageRoot(packageId);
        // Each checklist entry becomes an item: PRESENT when its count is above zero, else MISSING
        // with the reason 缺少 plus its name. checkPackage later recognises that exact reason text.
        for (ItemSpec item : CHECKLIST) {
            boolean present = count(item, project.publicId()) > 0;
            mapper.insertItem(ulidGenerator.next(), packageId, item.type(), item.name(), item.objectType(), null,
                    null, null, null, item.required(), present ? "PRESENT" : "MISSING",
                    present ? null : "缺少" + item.name(), null);
        }
        // Snapshots come after the items because each snapshot is filed under the item of its
        // type.
        writeSnapshots(packageId, project.id(), project.publicId());
        // Computed once the items exist. Example: with the four required entries and only the
        // contract missing, completeness is 3 × 100 / 4 = 75.00 and the missing count is 1.
        Manifest manifest = manifest(packageId);
        // The final flag is false for a new package; itemChanged passes true, and there the
        // returned count must be 1.
        mapper.initializePackageManifest(packageId, manifest.completeness(), manifest.missingCount(), manifest.json(),
                manifest.sha256(), actor.userId(), false);
        action(packageId, "CREATE", null, "PREPARING", null, manifest);
        mapper.markProjectArchiveStatus(project.id(), "PREPARING", actor.userId());
        // Reloaded by public id, so the returned view carries the values the database filled in.
        ArchiveViews.PackageView result = packageView(mapper.findPackage(publicId), true);
        auditPackage(result, "ARCHIVE_PACKAGE_CREATE", null, null);
        return result;
    }

    /** Refreshes the checklist from the project's records and rebuilds the snapshots. */
    @Transactional
    public ArchiveViews.PackageView checkPackage(String publicId, ArchiveContracts.PackageCommandRequest request) {
        // Needs the submit permission and a package in PREPARING or CHECKED that is not frozen;
        // running it again on CHECKED refreshes the check.
        ArchiveMapper.PackageRow before = pkg(publicId, "archive:package:submit");
        ArchiveMapper.PackageRow lock = lock(before, request.version(), Set.of("PREPARING", "CHECKED"));
        // The accounting item is brought up to date here; the loop below skips ACCOUNTING items,
        // so this call is the only change made to them.
        mapper.syncAccountingItem(lock.id(), lock.projectId());
        // Items are matched to the checklist by name, and an item whose name no entry has is left
        // alone. Items with an attached file keep their status either way.
        for (ArchiveMapper.PackageItemRow item : mapper.listItems(lock.id())) {
            ItemSpec spec = CHECKLIST.stream().filter(candidate -> candidate.name().equals(item.itemName()))
                    .findFirst().orElse(null);
            // A PRESENT item whose records have all gone becomes MISSING with the standard reason.
            if (spec != null && !"ACCOUNTING".equals(spec.type()) && "PRESENT".equals(item.status())
                    && item.fileId() == null && count(spec, lock.projectPublicId()) == 0) {
                mapper.markItemMissing(item.id(), lock.id(), "缺少" + item.itemName());
            } else if (spec != null && !"ACCOUNTING".equals(spec.type()) && "MISSING".equals(item.status())
                    && item.fileId() == null && ("缺少" + item.itemName()).equals(item.missingReason())
                    && count(spec, lock.projectPublicId()) > 0) {
                // Only an item the checklist itself found missing is raised; one returned by review
                // carries the review's reason and waits for a new file.
                mapper.markItemPresent(item.id(), lock.id());
            }
        }
        // Old snapshots are removed first; without this every record captured before would be
        // captured twice.
        mapper.deleteObjectSnapshots(lock.id());
        writeSnapshots(lock.id(), lock.projectId(), lock.projectPublicId());
        Manifest manifest = manifest(lock.id());
        Actor actor = actor();
        // Stores the new manifest and sets CHECKED. A count other than 1 means the row no longer
        // matches the locked id and version.
        if (mapper.markChecked(lock.id(), lock.version(), manifest.completeness(), manifest.missingCount(),
                manifest.json(), manifest.sha256(), actor.userId()) != 1) {
            throw conflict();
        }
        action(lock.id(), "CHECK", lock.status(), "CHECKED", blankToNull(request.opinion()), manifest);
        // The project shows CHECKING from the first check until the package is returned, archived
        // or frozen.
        mapper.markProjectArchiveStatus(lock.projectId(), "CHECKING", actor.userId());
        return afterUpdate(before, "ARCHIVE_PACKAGE_CHECK", blankToNull(request.opinion()));
    }

    /**
     * Sends a checked package to review. It uses the missing count stored on the row, not a fresh
     * count; the manifest is recomputed only to be stored with the REVIEWING status.
     */
    @Transactional
    public ArchiveViews.PackageView submitPackage(String publicId, ArchiveContracts.PackageCommandRequest request) {
        ArchiveMapper.PackageRow before = pkg(publicId, "archive:package:submit");
        ArchiveMapper.PackageRow lock = lock(before, request.version(), Set.of("CHECKED"));
        // Any missing required item blocks the submit. An approved not-applicable request, which
        // itemChanged writes into the stored count, or a new check after the record is added
        // clears it.
        if (lock.missingCount() > 0) {
            throw transition("归档包仍有缺失资料，请补齐或申请不涉及后重新检查");
        }
        Manifest manifest = manifest(lock.id());
        Actor actor = actor();
        if (mapper.submitPackage(lock.id(), lock.version(), manifest.completeness(), manifest.missingCount(),
                manifest.json(), manifest.sha256(), actor.userId()) != 1) {
            throw conflict();
        }
        action(lock.id(), "SUBMIT", "CHECKED", "REVIEWING", blankToNull(request.opinion()), manifest);
        mapper.markProjectArchiveStatus(lock.projectId(), "CHECKING", actor.userId());
        return afterUpdate(before, "ARCHIVE_PACKAGE_SUBMIT", blankToNull(request.opinion()));
    }

    /**
     * Sends a package under review back, with an opinion that must not be blank and optionally the
     * items to redo. The submitter cannot return their own package.
     */
    @Transactional
    public ArchiveViews.PackageView returnPackage(String publicId, ArchiveContracts.PackageCommandRequest request) {
        ArchiveMapper.PackageRow before = pkg(publicId, "archive:package:review");
        ArchiveMapper.PackageRow lock = lock(before, request.version(), Set.of("REVIEWING"));
        requireOtherThan(lock.submittedBy(), "归档包提交人与审核人必须为不同人员");
        String opinion = blankToNull(request.opinion());
        if (opinion == null) {
            throw validation("退回必须填写意见");
        }
        Actor actor = actor();
        // A null list returns the package without marking items; each given id must be an item of
        // this package, or the call fails with not found.
        for (String itemPublicId : request.returnItemIds() == null ? List.<String>of() : request.returnItemIds()) {
            Long itemId = mapper.itemId(itemPublicId, lock.id());
            if (itemId == null) {
                throw notFound("归档包资料项不存在");
            }
            // Each named item is recorded as returned with the opinion; revisePackage later reads
            // these ids for the new version.
            mapper.insertReturnedItem(lock.id(), itemId, opinion, actor.userId());
        }
        Manifest manifest = manifest(lock.id());
        // The manifest is stored with the RETURNED status and the opinion.
        if (mapper.returnPackage(lock.id(), lock.version(), manifest.completeness(), manifest.missingCount(),
                manifest.json(), manifest.sha256(), opinion, actor.userId()) != 1) {
            throw conflict();
        }
        action(lock.id(), "RETURN", "REVIEWING", "RETURNED", opinion, manifest);
        mapper.markProjectArchiveStatus(lock.projectId(), "RETURNED", actor.userId());
        return afterUpdate(before, "ARCHIVE_PACKAGE_RETURN", opinion);
    }

    /** A returned package is revised once: a new package version with its items and snapshots copied. */
    @Transactional
    public ArchiveViews.PackageView revisePackage(String publicId, ArchiveContracts.PackageRevisionRequest request) {
        // Needs the submit permission and a RETURNED package at the caller's version.
        ArchiveMapper.PackageRow source = pkg(publicId, "archive:package:submit");
        ArchiveMapper.PackageRow lock = lock(source, request.version(), Set.of("RETURNED"));
        // Only one revision may follow a returned package; a second attempt is reported as a
        // duplicate.
        if (mapper.revisionCount(lock.id()) > 0) {
            throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.DUPLICATE_RESOURCE, "该归档包已经生成补件版本");
        }
        Actor actor = actor();
        // The reason must be non-null: it is trimmed with no null check.
        String reason = request.reason().trim();
        String newPublicId = ulidGenerator.next();
        // The new package joins the chain: it takes the source's root, supersedes the source, and
        // copies its rule version, retention and physical location. Its version number comes from
        // the project, not from the source.
        mapper.insertPackage(newPublicId, "ARC-" + newPublicId, lock.companyId(), lock.projectId(),
                mapper.rootPackageId(lock.id()), lock.id(), reason, mapper.nextPackageVersion(lock.projectId()),
                lock.ruleVersion(), lock.retentionYears(), lock.physicalLocation(), actor.userId());
        long newId = mapper.lastInsertId();
        List<String> returned = new ArrayList<>(mapper.returnedItemPublicIds(lock.id()));
        if (returned.isEmpty()) {
            // The copy statement needs at least one id; an id no item has returns nothing.
            returned.add("-");
        }
        // Maps each source item id to the id of its copy, so snapshots can be filed under the new
        // items.
        Map<Long, Long> itemIds = new HashMap<>();
        for (ArchiveMapper.PackageItemRow item : mapper.listItems(lock.id())) {
            String itemPublicId = ulidGenerator.next();
            // Each copy is given the source item id, the full returned-id list and the reason.
            mapper.copyRevisionItem(itemPublicId, newId, item.id(), returned, reason);
            // The copy's internal id is found through the public id just made for it.
            itemIds.put(item.id(), mapper.itemId(itemPublicId, newId));
        }
        // Snapshots are copied, not taken again, so the revision starts from the records captured
        // for the returned package.
        for (ArchiveMapper.ObjectSnapshotRow snapshot : mapper.listObjectSnapshots(lock.id())) {
            mapper.copyObjectSnapshot(ulidGenerator.next(), newId, itemIds.get(snapshot.itemId()), snapshot.id());
        }
        Manifest manifest = manifest(newId);
        mapper.initializePackageManifest(newId, manifest.completeness(), manifest.missingCount(), manifest.json(),
                manifest.sha256(), actor.userId(), false);
        action(newId, "REVISE", null, "PREPARING", reason, manifest);
        mapper.markProjectArchiveStatus(lock.projectId(), "PREPARING", actor.userId());
        // The audit entry is keyed to the new package, with the source package's view as the
        // before state.
        ArchiveViews.PackageView result = packageView(mapper.findPackage(newPublicId), true);
        auditPackage(result, "ARCHIVE_PACKAGE_REVISE", reason, packageView(source, true));
        return result;
    }

    /**
     * Confirms a package under review. The confirmer must differ from the submitter, and the
     * stored missing count must be zero.
     */
    @Transactional
    public ArchiveViews.PackageView archivePackage(String publicId, ArchiveContracts.PackageCommandRequest request) {
        ArchiveMapper.PackageRow before = pkg(publicId, "archive:package:archive");
        ArchiveMapper.PackageRow lock = lock(before, request.version(), Set.of("REVIEWING"));
        requireOtherThan(lock.submittedBy(), "归档包提交人与归档确认人必须为不同人员");
        if (lock.missingCount() > 0) {
            throw transition("归档包仍有缺失资料");
        }
        Manifest manifest = manifest(lock.id());
        Actor actor = actor();
        if (mapper.archivePackage(lock.id(), lock.version(), manifest.completeness(), manifest.missingCount(),
                manifest.json(), manifest.sha256(), blankToNull(request.opinion()), actor.userId()) != 1) {
            throw conflict();
        }
        // Files and project are marked archived only after the conditional update succeeds, so a
        // stale version changes neither.
        mapper.markPackageFiles(lock.id(), "ARCHIVED");
        mapper.markProjectArchived(lock.projectId(), actor.userId());
        action(lock.id(), "ARCHIVE", "REVIEWING", "ARCHIVED", blankToNull(request.opinion()), manifest);
        return afterUpdate(before, "ARCHIVE_PACKAGE_ARCHIVE", blankToNull(request.opinion()));
    }

    /**
     * Freezes an ARCHIVED, CHECKED or REVIEWING package. A package whose frozen flag is set fails
     * in lock, because FROZEN is not among these states. The reason must be non-null and is
     * trimmed each time it is used.
     */
    @Transactional
    public ArchiveViews.PackageView freezePackage(String publicId, ArchiveContracts.FreezeRequest request) {
        ArchiveMapper.PackageRow before = pkg(publicId, "archive:package:freeze");
        ArchiveMapper.PackageRow lock = lock(before, request.version(), Set.of("ARCHIVED", "CHECKED", "REVIEWING"));
        Actor actor = actor();
        if (mapper.freezePackage(lock.id(), lock.version(), request.reason().trim(), actor.userId()) != 1) {
            throw conflict();
        }
        // The package's files become FROZEN too; createBorrow still accepts FROZEN files.
        mapper.markPackageFiles(lock.id(), "FROZEN");
        mapper.markProjectArchiveStatus(lock.projectId(), "FROZEN", actor.userId());
        // The action keeps the status the package had before the freeze as its from-status.
        action(lock.id(), "FREEZE", lock.status(), "FROZEN", request.reason().trim(), manifest(lock.id()));
        return afterUpdate(before, "ARCHIVE_PACKAGE_FREEZE", request.reason().trim());
    }

    /**
     * Lifts a freeze. Only a FROZEN package passes lock, and the frozen flag is allowed because
     * FROZEN is in the set.
     */
    @Transactional
    public ArchiveViews.PackageView unfreezePackage(String publicId, ArchiveContracts.PackageCommandRequest request) {
        ArchiveMapper.PackageRow before = pkg(publicId, "archive:package:unfreeze");
        ArchiveMapper.PackageRow lock = lock(before, request.version(), Set.of("FROZEN"));
        Actor actor = actor();
        if (mapper.unfreezePackage(lock.id(), lock.version(), actor.userId()) != 1) {
            throw conflict();
        }
        // The status after the update is read back rather than assumed. ARCHIVED returns the files
        // and the project to ARCHIVED; any other status sets the files ACTIVE and the project
        // CHECKING.
        String restored = mapper.findPackage(publicId).status();
        mapper.markPackageFiles(lock.id(), "ARCHIVED".equals(restored) ? "ARCHIVED" : "ACTIVE");
        mapper.restoreProjectArchiveStatus(lock.projectId(), "ARCHIVED".equals(restored) ? "ARCHIVED" : "CHECKING",
                actor.userId());
        action(lock.id(), "UNFREEZE", "FROZEN", restored, blankToNull(request.opinion()), manifest(lock.id()));
        return afterUpdate(before, "ARCHIVE_PACKAGE_UNFREEZE", blankToNull(request.opinion()));
    }

    /** Moves borrows past their due time to OVERDUE, every finance.archive.overdue-sweep-ms (a minute). */
    @Scheduled(fixedDelayString = "${finance.archive.overdue-sweep-ms:60000}")
    @Transactional
    public void markOverdueBorrows() {
        // Runs outside any request: no permission or scope is checked and no audit entry is
        // written, and the mapper statement decides which borrows change.
        mapper.markOverdueBorrows();
    }

    /**
     * Asks for a missing item to be waived. The package must be PREPARING or CHECKED at the
     * caller's version, and the item must belong to it.
     */
    @Transactional
    public ArchiveViews.PackageView markNotApplicable(String packagePublicId, String itemPublicId,
                                                      ArchiveContracts.NotApplicableRequest request) {
        ArchiveMapper.PackageRow before = pkg(packagePublicId, "archive:package:submit");
        ArchiveMapper.PackageRow lock = lock(before, request.version(), Set.of("PREPARING", "CHECKED"));
        ArchiveMapper.PackageItemTargetRow item = item(itemPublicId, lock.id());
        // Zero rows changed means the item is in no status the statement accepts, so it is
        // reported as a state error rather than a version conflict. The reason must be non-null.
        if (mapper.markNotApplicable(item.id(), lock.id(), request.reason().trim(), actor().userId()) != 1) {
            throw transition("只有缺失或不涉及被驳回的资料项可以申请不涉及");
        }
        return itemChanged(before, lock, "NA_REQUEST", request.reason().trim(), "ARCHIVE_ITEM_NA_REQUEST");
    }

    /**
     * Approves or rejects a waiver request. The reviewer must not be the requester; when no
     * requester is recorded the check passes and the update decides.
     */
    @Transactional
    public ArchiveViews.PackageView reviewNotApplicable(String packagePublicId, String itemPublicId,
                                                        ArchiveContracts.NotApplicableReviewRequest request) {
        ArchiveMapper.PackageRow before = pkg(packagePublicId, "archive:package:na-review");
        ArchiveMapper.PackageRow lock = lock(before, request.version(), Set.of("PREPARING", "CHECKED"));
        ArchiveMapper.PackageItemTargetRow item = item(itemPublicId, lock.id());
        requireOtherThan(mapper.notApplicableRequester(item.id(), lock.id()), "不涉及申请人与审核人必须为不同人员");
        // The opinion must be non-null, since it is trimmed with no null check; approved is passed
        // through as given.
        if (mapper.reviewNotApplicable(item.id(), lock.id(), request.approved(), request.opinion().trim(),
                actor().userId()) != 1) {
            throw transition("只有待审核的不涉及申请可以审核");
        }
        return itemChanged(before, lock, "NA_REVIEW", request.opinion().trim(), "ARCHIVE_ITEM_NA_REVIEW");
    }

    /**
     * Stores a file and links it to a project or contract, optionally to a package item,
     * optionally replacing an earlier version. Every validation below runs before
     * fileService.upload.
     */
    @Transactional
    public ArchiveViews.ArchiveFileView uploadFile(ArchiveContracts.FileLinkMetadata metadata, MultipartFile file) {
        String permission = "archive:file:upload";
        authorizationService.requirePermission(permission);
        ArchiveMapper.ProjectRow project = mapper.findProject(requiredId(metadata.projectId()));
        if (project == null) {
            throw notFound("项目不存在");
        }
        authorizationService.requireScope(permission, project.companyPublicId(), project.publicId());
        String contractId = optionalId(metadata.contractId());
        String counterpartyId = optionalId(metadata.counterpartyId());
        // With a contract, the contract must be in this project, a given counterparty must equal
        // the contract's, and the contract's counterparty is then used even when none was sent.
        // Without a contract, a given counterparty must be active.
        if (contractId != null) {
            ArchiveMapper.FileDimensionRow contract = mapper.findFileContract(contractId);
            if (contract == null || !project.publicId().equals(contract.projectPublicId())) {
                throw validation("合同不存在或不属于该项目");
            }
            if (counterpartyId != null && !counterpartyId.equals(contract.counterpartyPublicId())) {
                throw validation("相对方与合同不一致");
            }
            counterpartyId = contract.counterpartyPublicId();
        } else if (counterpartyId != null && mapper.activeCounterpartyCount(counterpartyId) == 0) {
            throw validation("相对方不存在或未生效");
        }
        Long packageId = null;
        ArchiveMapper.PackageItemTargetRow target = null;
        // Naming a package makes the package item id required. The package must be this project's,
        // compared by internal id, and still PREPARING or CHECKED.
        if (optionalId(metadata.packageId()) != null) {
            ArchiveMapper.PackageRow pkg = mapper.findPackage(metadata.packageId());
            if (pkg == null || pkg.projectId() != project.id()) {
                throw notFound("归档包不存在");
            }
            if (!Set.of("PREPARING", "CHECKED").contains(pkg.status())) {
                throw transition("只有整理中的归档包可以补充文件");
            }
            packageId = pkg.id();
            target = item(requiredId(metadata.packageItemId()), pkg.id());
        }
        ArchiveMapper.FileLinkRow replaced = null;
        // A replacement needs an ACTIVE link in the same project and a reason.
        if (optionalId(metadata.replacesFileId()) != null) {
            replaced = mapper.fileLinkForReplacement(metadata.replacesFileId());
            if (replaced == null || !project.publicId().equals(replaced.projectPublicId())
                    || !"ACTIVE".equals(replaced.archiveStatus())) {
                throw validation("被替换的文件不存在或不可替换");
            }
            if (blankToNull(metadata.replacementReason()) == null) {
                throw validation("替换文件必须填写原因");
            }
            // The series lock is taken before the borrow count, the same order createBorrow uses,
            // so the check and the supersede that follow run under that lock.
            mapper.lockFileSeries(replaced.seriesPublicId());
            if (mapper.activeBorrowCountBySeries(replaced.seriesPublicId()) > 0) {
                throw transition("文件借阅中，不能替换");
            }
            // The old link is superseded before the new one is inserted; a count other than 1 is a
            // conflict.
            if (mapper.supersedeFileLink(replaced.id()) != 1) {
                throw conflict();
            }
        }
        FileView uploaded;
        // When the scanner cannot be reached the file is still kept: the exception carries the
        // stored file, whose scan status then decides whether it joins a package item.
        try {
            uploaded = fileService.upload(file);
        } catch (FileScannerUnavailableException exception) {
            uploaded = exception.persistedFile();
        }
        long fileId = mapper.fileId(uploaded.publicId());
        // A first upload starts a new series at version 1. A replacement keeps the old series,
        // takes the next version number and records the link it replaces.
        String series = replaced == null ? ulidGenerator.next() : replaced.seriesPublicId();
        // The link's owner is the contract when one was given, else the project.
        mapper.insertFileLink(fileId, contractId == null ? "PROJECT" : "CONTRACT",
                contractId == null ? project.publicId() : contractId, series, project.companyPublicId(),
                project.publicId(), contractId, counterpartyId, blankToNull(metadata.formType()), metadata.fileType().trim(),
                blankToNull(metadata.originalType()), replaced == null ? 1 : mapper.nextFileVersion(series),
                replaced == null ? null : replaced.id(), blankToNull(metadata.notApplicableReason()), actor().publicId());
        long linkId = mapper.lastInsertId();
        // Only a file that passed the scan is attached to the item; otherwise the link is saved
        // and the item is not changed.
        if (target != null && "AVAILABLE".equals(uploaded.scanStatus())) {
            mapper.attachItemFile(target.id(), packageId, fileId, linkId, uploaded.sha256());
        }
        ArchiveViews.ArchiveFileView result = fileView(mapper.findFileByLinkId(linkId));
        // The replacement reason, or null, is the audit reason; there is no before state.
        auditService.recordScoped(project.companyPublicId(), project.publicId(), "ARCHIVE_FILE_UPLOAD", "ARCHIVE_FILE",
                result.publicId(), "SUCCESS", blankToNull(metadata.replacementReason()), null, result);
        return result;
    }

    /**
     * Lists file links visible to the actor, filtered and paged; fileName is a keyword of at most
     * 100 characters.
     */
    @Transactional(readOnly = true)
    public PageResult<ArchiveViews.ArchiveFileView> listFiles(String companyId, String projectId, String contractId,
            String counterpartyId, String formType, String fileName, String uploadedBy, LocalDate uploadedDateFrom,
            LocalDate uploadedDateTo, String originalType, String archiveStatus, String scanStatus, String sort,
            int page, int size) {
        authorizationService.requirePermission("archive:file:view");
        Page request = page(page, size);
        // A range ending before it starts is rejected; an equal start and end covers one day.
        if (uploadedDateFrom != null && uploadedDateTo != null && uploadedDateTo.isBefore(uploadedDateFrom)) {
            throw validation("上传日期范围无效");
        }
        LocalDateTime from = uploadedDateFrom == null ? null : uploadedDateFrom.atStartOfDay();
        // The end date becomes the next midnight: dates D to E give D 00:00 up to E+1 00:00, which
        // covers all of day E.
        LocalDateTime to = uploadedDateTo == null ? null : uploadedDateTo.plusDays(1).atStartOfDay();
        String safeArchive = option(archiveStatus, FILE_ARCHIVE_STATUSES, "归档状态");
        String safeScan = option(scanStatus, SCAN_STATUSES, "扫描状态");
        Actor actor = actor();
        long total = mapper.countFiles(actor.userId(), actor.roleCode(), optionalId(companyId), optionalId(projectId),
                optionalId(contractId), optionalId(counterpartyId), blankToNull(formType), blankToNull(originalType),
                safeArchive, safeScan, optionalId(uploadedBy), keyword(fileName), from, to);
        List<ArchiveViews.ArchiveFileView> items = mapper.listFiles(actor.userId(), actor.roleCode(),
                optionalId(companyId), optionalId(projectId), optionalId(contractId), optionalId(counterpartyId),
                blankToNull(formType), blankToNull(originalType), safeArchive, safeScan, optionalId(uploadedBy),
                keyword(fileName), from, to, sort, request.size(), request.offset()).stream().map(this::fileView).toList();
        return new PageResult<>(items, total, request.page(), request.size());
    }

    /**
     * Returns the file with the versions and borrows of its series, both filtered by the actor's
     * id and role.
     */
    @Transactional(readOnly = true)
    public ArchiveViews.ArchiveFileDetailView getFile(String publicId) {
        ArchiveMapper.FileRow file = file(publicId, "archive:file:view");
        Actor actor = actor();
        return new ArchiveViews.ArchiveFileDetailView(fileView(file),
                mapper.fileVersions(file.seriesPublicId(), actor.userId(), actor.roleCode()).stream()
                        .map(this::fileView).toList(),
                mapper.listBorrowsBySeries(file.seriesPublicId(), actor.userId(), actor.roleCode()).stream()
                        .map(this::borrowView).toList());
    }

    /**
     * Rescans a file under the upload permission. The audit result is SUCCESS only when the new
     * status is AVAILABLE, else REJECTED with the scanner detail.
     */
    @Transactional
    public ArchiveViews.ArchiveFileView rescanFile(String publicId) {
        ArchiveMapper.FileRow file = file(publicId, "archive:file:upload");
        FileView scanned = fileService.rescan(publicId);
        // Reloaded by link id, so the view shows the new scan status.
        ArchiveViews.ArchiveFileView result = fileView(mapper.findFileByLinkId(file.linkId()));
        auditService.recordScoped(file.companyPublicId(), file.projectPublicId(), "ARCHIVE_FILE_RESCAN",
                "ARCHIVE_FILE", publicId, "AVAILABLE".equals(scanned.scanStatus()) ? "SUCCESS" : "REJECTED",
                scanned.scanDetail(), fileView(file), result);
        return result;
    }

    /** Not read-only: every read of archive content is audited. */
    @Transactional
    public ControlledContent downloadFile(String publicId, boolean preview) {
        // Preview and download need separate permissions; preview changes only the permission, the
        // audit action and the flag returned, not the content.
        String permission = preview ? "archive:file:preview" : "archive:file:download";
        ArchiveMapper.FileRow file = file(publicId, permission);
        FinancePrincipal principal = identityContext.requirePrincipal();
        // The watermark names the reader, the UTC time and the request id. With nanos cleared,
        // LocalDateTime prints seconds unless they are zero, when only hours and minutes come
        // before the Z.
        String watermark = principal.displayName() + " " + principal.username() + " "
                + LocalDateTime.now(ZoneOffset.UTC).withNano(0) + "Z " + RequestContext.requestId();
        ArchiveWatermarkService.WatermarkedContent content = watermarkService.render(fileService.require(publicId),
                watermark);
        // The audit stores the watermark and the hash of the watermarked output, so the delivered
        // content can be tied back to this read.
        auditService.recordScoped(file.companyPublicId(), file.projectPublicId(),
                preview ? "ARCHIVE_FILE_PREVIEW" : "ARCHIVE_FILE_DOWNLOAD", "ARCHIVE_FILE", publicId, "SUCCESS",
                null, null, Map.of("watermark", watermark, "derivedSha256", content.derivedSha256()));
        return new ControlledContent(content, watermark, preview);
    }

    /**
     * Lists borrows with the file view permission; the status must be a known borrow status and
     * the keyword at most 100 characters.
     */
    @Transactional(readOnly = true)
    public PageResult<ArchiveViews.BorrowView> listBorrows(String status, String keyword, int page, int size) {
        authorizationService.requirePermission("archive:file:view");
        Page request = page(page, size);
        String safeStatus = option(status, BORROW_STATUSES, "借阅状态");
        Actor actor = actor();
        long total = mapper.countBorrows(actor.userId(), actor.roleCode(), safeStatus, keyword(keyword));
        List<ArchiveViews.BorrowView> items = mapper.listBorrows(actor.userId(), actor.roleCode(), safeStatus,
                keyword(keyword), request.size(), request.offset()).stream().map(this::borrowView).toList();
        return new PageResult<>(items, total, request.page(), request.size());
    }

    /**
     * Applies to borrow a file. The row is loaded, the series locked, then the row loaded again,
     * so the checks run on data read after the lock.
     */
    @Transactional
    public ArchiveViews.BorrowView createBorrow(ArchiveContracts.BorrowCreateRequest request) {
        ArchiveMapper.FileRow file = file(request.fileId(), "archive:borrow:apply");
        mapper.lockFileSeries(file.seriesPublicId());
        file = file(request.fileId(), "archive:borrow:apply");
        // Only archived or frozen files that passed the scan can be borrowed; ACTIVE and
        // SUPERSEDED links are refused.
        if (!Set.of("ARCHIVED", "FROZEN").contains(file.archiveStatus()) || !"AVAILABLE".equals(file.scanStatus())) {
            throw transition("只有已归档且通过安全检查的文件可以借阅");
        }
        // One open borrow per series: applying again while one still counts as active is a
        // duplicate.
        if (mapper.activeBorrowCountBySeries(file.seriesPublicId()) > 0) {
            throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.DUPLICATE_RESOURCE, "该文件已有未归还的借阅");
        }
        String publicId = ulidGenerator.next();
        // The borrow number is the ULID after a BRW- prefix. The package of the file link is
        // recorded, and purpose is trimmed, so it must be non-null.
        mapper.insertBorrow(publicId, "BRW-" + publicId, file.id(), file.linkId(), file.seriesPublicId(),
                mapper.packageIdForFileLink(file.linkId()), actor().userId(), request.purpose().trim(), request.dueAt());
        ArchiveViews.BorrowView result = borrowView(mapper.findBorrowView(publicId));
        auditService.recordScoped(file.companyPublicId(), file.projectPublicId(), "ARCHIVE_BORROW_APPLY",
                "ARCHIVE_BORROW", publicId, "SUCCESS", request.purpose().trim(), null, result);
        return result;
    }

    /**
     * The applicant may not approve their own borrow; the opinion is optional.
     */
    @Transactional
    public ArchiveViews.BorrowView approveBorrow(String publicId, ArchiveContracts.BorrowCommandRequest request) {
        ArchiveMapper.BorrowLock borrow = borrow(publicId, "archive:borrow:approve", request.version());
        requireOtherThan(borrow.applicantId(), "借阅申请人与审批人必须为不同人员");
        return borrowUpdated(publicId, mapper.approveBorrow(borrow.id(), borrow.version(),
                blankToNull(request.opinion()), actor().userId()), "ARCHIVE_BORROW_APPROVE", request.opinion());
    }

    /**
     * A rejection needs an opinion and, like approval, a user other than the applicant.
     */
    @Transactional
    public ArchiveViews.BorrowView rejectBorrow(String publicId, ArchiveContracts.BorrowCommandRequest request) {
        ArchiveMapper.BorrowLock borrow = borrow(publicId, "archive:borrow:reject", request.version());
        requireOtherThan(borrow.applicantId(), "借阅申请人与审批人必须为不同人员");
        if (blankToNull(request.opinion()) == null) {
            throw validation("驳回借阅必须填写意见");
        }
        return borrowUpdated(publicId, mapper.rejectBorrow(borrow.id(), borrow.version(), request.opinion().trim(),
                actor().userId()), "ARCHIVE_BORROW_REJECT", request.opinion());
    }

    /**
     * Records the return with an optional condition note; no second-user rule applies.
     */
    @Transactional
    public ArchiveViews.BorrowView returnBorrow(String publicId, ArchiveContracts.BorrowCommandRequest request) {
        ArchiveMapper.BorrowLock borrow = borrow(publicId, "archive:borrow:return", request.version());
        return borrowUpdated(publicId, mapper.returnBorrow(borrow.id(), borrow.version(),
                blankToNull(request.returnCondition()), actor().userId()), "ARCHIVE_BORROW_RETURN",
                request.returnCondition());
    }

    /**
     * Loads the borrow twice: the view row gives company and project for the scope check, the lock
     * row gives id, version and applicant. Either row absent is not found; a stale version is a
     * conflict.
     */
    private ArchiveMapper.BorrowLock borrow(String publicId, String permission, Long version) {
        authorizationService.requirePermission(permission);
        ArchiveMapper.BorrowRow view = mapper.findBorrowView(requiredId(publicId));
        ArchiveMapper.BorrowLock borrow = mapper.findBorrow(publicId);
        if (view == null || borrow == null) {
            throw notFound("借阅记录不存在");
        }
        authorizationService.requireScope(permission, view.companyPublicId(), view.projectPublicId());
        requireVersion(borrow.version(), version);
        return borrow;
    }

    /**
     * The version was checked before the update, so a count other than 1 here means the status did
     * not allow the command and is reported as a state error.
     */
    private ArchiveViews.BorrowView borrowUpdated(String publicId, int updated, String action, String reason) {
        if (updated != 1) {
            throw transition("当前借阅状态不允许该操作");
        }
        ArchiveMapper.BorrowRow row = mapper.findBorrowView(publicId);
        ArchiveViews.BorrowView result = borrowView(row);
        auditService.recordScoped(row.companyPublicId(), row.projectPublicId(), action, "ARCHIVE_BORROW", publicId,
                "SUCCESS", blankToNull(reason), null, result);
        return result;
    }

    /**
     * Permission first, then the id format, the current link of the file and the scope of its
     * company and project.
     */
    private ArchiveMapper.FileRow file(String publicId, String permission) {
        authorizationService.requirePermission(permission);
        ArchiveMapper.FileRow file = mapper.findCurrentFile(requiredId(publicId));
        if (file == null) {
            throw notFound("档案文件不存在");
        }
        authorizationService.requireScope(permission, file.companyPublicId(), file.projectPublicId());
        return file;
    }

    /**
     * Loads a package for a command: permission, id format, existence, then scope. The row is not
     * locked; lock() re-reads it.
     */
    private ArchiveMapper.PackageRow pkg(String publicId, String permission) {
        authorizationService.requirePermission(permission);
        ArchiveMapper.PackageRow pkg = mapper.findPackage(requiredId(publicId));
        if (pkg == null) {
            throw notFound("归档包不存在");
        }
        authorizationService.requireScope(permission, pkg.companyPublicId(), pkg.projectPublicId());
        return pkg;
    }

    /**
     * Re-reads the package through lockPackage and checks that row, not the earlier one. The
     * version must equal the caller's and the status must be in states. A frozen package passes
     * only when FROZEN is listed: a CHECKED row with the flag set fails when states hold PREPARING
     * and CHECKED.
     */
    private ArchiveMapper.PackageRow lock(ArchiveMapper.PackageRow pkg, Long version, Set<String> states) {
        ArchiveMapper.PackageRow lock = mapper.lockPackage(pkg.id());
        requireVersion(lock.version(), version);
        if (!states.contains(lock.status()) || (lock.frozen() && !states.contains("FROZEN"))) {
            throw transition("当前归档包状态不允许该操作");
        }
        return lock;
    }

    /**
     * Looks the item up within the given package only, so an item id from another package is not
     * found.
     */
    private ArchiveMapper.PackageItemTargetRow item(String itemPublicId, long packageId) {
        ArchiveMapper.PackageItemTargetRow item = mapper.findPackageItemTarget(requiredId(itemPublicId), packageId);
        if (item == null) {
            throw notFound("归档包资料项不存在");
        }
        return item;
    }

    /** A not-applicable request or review changes the completeness, so the manifest is rewritten and the version bumped. */
    private ArchiveViews.PackageView itemChanged(ArchiveMapper.PackageRow before, ArchiveMapper.PackageRow lock,
                                                 String actionCode, String opinion, String auditAction) {
        // Recomputes the manifest after the item change and writes it with the flag true; the
        // action records no change of status.
        Manifest manifest = manifest(lock.id());
        if (mapper.initializePackageManifest(lock.id(), manifest.completeness(), manifest.missingCount(),
                manifest.json(), manifest.sha256(), actor().userId(), true) != 1) {
            throw conflict();
        }
        action(lock.id(), actionCode, lock.status(), lock.status(), opinion, manifest);
        return afterUpdate(before, auditAction, opinion);
    }

    /**
     * Reloads the package for the after view. The before view is built from the row read before
     * the lock, but its items, snapshots and actions are read now, so only its row fields show the
     * earlier state.
     */
    private ArchiveViews.PackageView afterUpdate(ArchiveMapper.PackageRow before, String action, String reason) {
        ArchiveViews.PackageView after = packageView(mapper.findPackage(before.publicId()), true);
        auditPackage(after, action, reason, packageView(before, true));
        return after;
    }

    /**
     * Audit entries are scoped to the company and project taken from the view.
     */
    private void auditPackage(ArchiveViews.PackageView view, String action, String reason, Object before) {
        auditService.recordScoped(view.company().publicId(), view.project().publicId(), action, "ARCHIVE_PACKAGE",
                view.publicId(), "SUCCESS", reason, before, view);
    }

    /**
     * Appends to the package's action log with the next sequence number, the missing names as JSON
     * (null when none) and the manifest hash.
     */
    private void action(long packageId, String actionCode, String fromStatus, String toStatus, String opinion,
                        Manifest manifest) {
        mapper.insertAction(ulidGenerator.next(), packageId, mapper.nextActionSequence(packageId), actionCode,
                fromStatus, toStatus, opinion, manifest.missingJson(), manifest.sha256(), actor().userId());
    }

    /**
     * Counts the records that make an item present. Source forms and project files pass the text
     * before the first space of the name: OA-01 项目立项审批 gives OA-01, ACCEPTANCE_REPORT 竣工验收报告 gives
     * ACCEPTANCE_REPORT. A name with no space makes substring throw.
     */
    private int count(ItemSpec item, String projectPublicId) {
        return switch (item.type()) {
            case "SOURCE_FORM" -> mapper.countSource(projectPublicId, item.name().substring(0, item.name().indexOf(' ')));
            case "CONTRACT" -> mapper.countContracts(projectPublicId);
            case "RECEIPT" -> mapper.countReceipts(projectPublicId);
            case "INVOICE" -> mapper.countInvoices(projectPublicId);
            case "PAYMENT" -> mapper.countPayments(projectPublicId);
            case "ACCOUNTING" -> mapper.countCompletedVouchers(projectPublicId);
            default -> mapper.countProjectFiles(projectPublicId, item.name().substring(0, item.name().indexOf(' ')));
        };
    }

    /** Captures the project and every record of it that the checklist covers, each under its item. */
    private void writeSnapshots(long packageId, long projectId, String projectPublicId) {
        // The project snapshot goes under the first listed item; with no items it is skipped.
        List<ArchiveMapper.PackageItemRow> items = mapper.listItems(packageId);
        Map<String, Object> project = mapper.projectSnapshot(projectId);
        if (project != null && !items.isEmpty()) {
            snapshot(packageId, items.get(0).id(), "PROJECT", project);
        }
        // Each source document is filed under the item for its form type; a form type with no item
        // is not captured.
        for (Map<String, Object> document : mapper.sourceDocumentSnapshots(projectId)) {
            Long itemId = mapper.packageSourceItemId(packageId, String.valueOf(document.get("formType")));
            if (itemId != null) {
                snapshot(packageId, itemId, "SOURCE_FORM", document);
            }
        }
        // Other records are filed under the single item of their type; a type with no item
        // captures nothing.
        snapshots(packageId, "CONTRACT", "CONTRACT", mapper.contractSnapshots(projectId));
        snapshots(packageId, "RECEIPT", "RECEIPT", mapper.receiptSnapshots(projectId));
        snapshots(packageId, "INVOICE", "INVOICE", mapper.invoiceSnapshots(projectId));
        snapshots(packageId, "PAYMENT", "PAYMENT", mapper.paymentSnapshots(projectId));
        snapshots(packageId, "ACCOUNTING", "ACCOUNTING_VOUCHER", mapper.voucherSnapshots(projectId));
        snapshots(packageId, "PROJECT_FILE", "FILE", mapper.projectFileSnapshots(projectPublicId));
    }

    private void snapshots(long packageId, String itemType, String objectType, List<Map<String, Object>> rows) {
        Long itemId = mapper.packageItemIdByType(packageId, itemType);
        if (itemId != null) {
            rows.forEach(row -> snapshot(packageId, itemId, objectType, row));
        }
    }

    /**
     * Snapshots one record: the whole row as JSON with its SHA-256, plus indexed fields. The name
     * falls back to formType when the row has no name key, and version is kept only when it is a
     * number.
     */
    private void snapshot(long packageId, long itemId, String objectType, Map<String, Object> row) {
        String json = json(row);
        Object version = row.get("version");
        Object name = row.containsKey("name") ? row.get("name") : row.get("formType");
        mapper.insertObjectSnapshot(ulidGenerator.next(), packageId, itemId, objectType, text(row.get("publicId")),
                text(row.get("businessNo")), text(name), text(row.get("status")),
                version instanceof Number number ? number.longValue() : null, text(row.get("sourceVersionPublicId")),
                json, sha256(json));
    }

    /** Completeness is the share of required items present or not applicable; the rest are missing. */
    private Manifest manifest(long packageId) {
        List<ArchiveMapper.PackageItemRow> items = mapper.listItems(packageId);
        List<Map<String, Object>> manifestItems = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        int required = 0;
        for (ArchiveMapper.PackageItemRow item : items) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("itemType", item.itemType());
            entry.put("itemName", item.itemName());
            entry.put("required", item.requiredFlag());
            entry.put("status", item.status());
            entry.put("fileSha256", item.fileSha256());
            manifestItems.add(entry);
            // Optional and superseded items are left out of the count; optional items still appear
            // in the manifest.
            if (item.requiredFlag() && !"SUPERSEDED".equals(item.status())) {
                required++;
                // A required item counts as missing in any status but PRESENT or NOT_APPLICABLE,
                // such as MISSING, NA_REVIEWING or NA_REJECTED.
                if (!Set.of("PRESENT", "NOT_APPLICABLE").contains(item.status())) {
                    missing.add(item.itemName());
                }
            }
        }
        // Two decimals, half up: three required with one missing gives 200 / 3 = 66.67. No
        // required items gives 100.00 rather than a division by zero.
        BigDecimal completeness = required == 0 ? new BigDecimal("100.00")
                : BigDecimal.valueOf(required - missing.size()).multiply(BigDecimal.valueOf(100))
                        .divide(BigDecimal.valueOf(required), 2, RoundingMode.HALF_UP);
        // The manifest hash is taken over this exact JSON, so a change of any item status or file
        // hash changes it.
        String json = json(Map.of("items", manifestItems, "completeness", completeness, "missingCount", missing.size()));
        // missingJson is null when nothing is missing.
        return new Manifest(completeness, missing.size(), json, sha256(json), missing.isEmpty() ? null : json(missing));
    }

    /**
     * Result of manifest(): completeness percent, missing count, manifest JSON with its hash, and
     * the missing names as JSON or null.
     */
    private record Manifest(BigDecimal completeness, int missingCount, String json, String sha256, String missingJson) {
    }

    private ArchiveViews.PackageView packageView(ArchiveMapper.PackageRow row, boolean withDetails) {
        // Retention starts at archiving: the expiry is the archive date plus the retention years,
        // and before archiving there is none.
        LocalDate expires = row.archivedAt() == null ? null
                : row.archivedAt().toLocalDate().plusYears(row.retentionYears());
        // EXPIRED only once today in UTC is past the expiry day; on that day it is still
        // IN_RETENTION. plusYears moves 29 February to 28 February when the target year has no
        // such day.
        String retentionStatus = expires == null ? "NOT_STARTED"
                : expires.isBefore(LocalDate.now(ZoneOffset.UTC)) ? "EXPIRED" : "IN_RETENTION";
        // Details cost three extra queries, so lists pass false and get empty lists.
        List<ArchiveViews.PackageItemView> items = withDetails
                ? mapper.listItems(row.id()).stream().map(item -> itemView(row, item)).toList() : List.of();
        List<ArchiveViews.PackageObjectSnapshotView> snapshots = withDetails
                ? mapper.listObjectSnapshots(row.id()).stream().map(snapshot -> new ArchiveViews.PackageObjectSnapshotView(
                        snapshot.publicId(), snapshot.itemType(), snapshot.objectType(), snapshot.objectPublicId(),
                        snapshot.objectBusinessNo(), snapshot.objectName(), snapshot.objectStatus(),
                        snapshot.objectVersion(), snapshot.objectFormType(), snapshot.sourceVersionPublicId(),
                        snapshot.snapshotSha256(), snapshot.createdAt())).toList()
                : List.of();
        List<ArchiveViews.PackageActionView> actions = withDetails
                ? mapper.listActions(row.id()).stream().map(action -> new ArchiveViews.PackageActionView(
                        action.sequenceNo(), action.actionCode(), action.fromStatus(), action.toStatus(),
                        action.opinion(), action.actorName(), action.occurredAt(), action.manifestSha256())).toList()
                : List.of();
        return new ArchiveViews.PackageView(row.publicId(), row.businessNo(),
                new ArchiveViews.ReferenceView(row.companyPublicId(), row.companyBusinessNo(), row.companyName()),
                new ArchiveViews.ReferenceView(row.projectPublicId(), row.projectBusinessNo(), row.projectName()),
                row.packageVersion(), row.rootPackagePublicId(), row.supersedesPackagePublicId(), row.revisionReason(),
                row.ruleVersion(), row.completeness() == null ? null : row.completeness().toPlainString(),
                row.missingCount(), row.retentionYears(), expires, retentionStatus, row.physicalLocation(),
                row.frozen(), row.status(), row.manifestSha256(), row.submittedByName(), row.reviewedByName(),
                row.submittedAt(), row.archivedAt(), row.updatedAt(), row.version(), packageActions(row), items,
                snapshots, actions);
    }

    /**
     * Offers only the actions whose status rule and scope hold; each command checks again when it
     * runs.
     */
    private List<String> packageActions(ArchiveMapper.PackageRow row) {
        List<String> actions = new ArrayList<>();
        // A package never submitted has no submitter, so the review actions are shown to anyone
        // with scope.
        boolean submitter = row.submittedBy() != null && row.submittedBy() == actor().userId();
        switch (row.status()) {
            case "PREPARING", "CHECKED" -> {
                addIfScoped(actions, row, "archive:package:submit", "CHECK");
                // SUBMIT is offered only after a check has left no missing items.
                if ("CHECKED".equals(row.status()) && row.missingCount() == 0) {
                    addIfScoped(actions, row, "archive:package:submit", "SUBMIT");
                }
            }
            case "REVIEWING" -> {
                if (!submitter) {
                    addIfScoped(actions, row, "archive:package:review", "RETURN");
                    addIfScoped(actions, row, "archive:package:archive", "ARCHIVE");
                }
            }
            case "RETURNED" -> addIfScoped(actions, row, "archive:package:submit", "REVISE");
            case "FROZEN" -> addIfScoped(actions, row, "archive:package:unfreeze", "UNFREEZE");
            default -> {
            }
        }
        // FREEZE is offered on top of the status actions for an unfrozen ARCHIVED, CHECKED or
        // REVIEWING package.
        if (!row.frozen() && Set.of("ARCHIVED", "CHECKED", "REVIEWING").contains(row.status())) {
            addIfScoped(actions, row, "archive:package:freeze", "FREEZE");
        }
        return actions;
    }

    /**
     * Adds the action only when the actor holds the permission in the package's company and
     * project.
     */
    private void addIfScoped(List<String> actions, ArchiveMapper.PackageRow row, String permission, String action) {
        if (authorizationService.hasScope(permission, row.companyPublicId(), row.projectPublicId())) {
            actions.add(action);
        }
    }

    private ArchiveViews.PackageItemView itemView(ArchiveMapper.PackageRow pkg, ArchiveMapper.PackageItemRow item) {
        List<String> actions = new ArrayList<>();
        // Item actions exist only while the package is PREPARING or CHECKED.
        boolean open = Set.of("PREPARING", "CHECKED").contains(pkg.status());
        if (open && Set.of("MISSING", "NA_REJECTED").contains(item.status())
                && authorizationService.hasScope("archive:package:submit", pkg.companyPublicId(), pkg.projectPublicId())) {
            actions.add("NA_REQUEST");
        }
        if (open && "NA_REVIEWING".equals(item.status())
                && authorizationService.hasScope("archive:package:na-review", pkg.companyPublicId(), pkg.projectPublicId())) {
            Long requester = mapper.notApplicableRequester(item.id(), pkg.id());
            // The requester does not see NA_REVIEW on their own request; with no recorded
            // requester it is shown.
            if (requester == null || requester != actor().userId()) {
                actions.add("NA_REVIEW");
            }
        }
        return new ArchiveViews.PackageItemView(item.publicId(), item.itemType(), item.itemName(), item.objectType(),
                item.objectPublicId(), item.filePublicId(), item.fileName(), item.fileSha256(), item.requiredFlag(),
                item.status(), item.missingReason(), item.returnReason(), item.notApplicableReason(),
                item.notApplicableRequestedByName(), item.notApplicableRequestedAt(), item.notApplicableReviewedByName(),
                item.notApplicableReviewedAt(), item.notApplicableReviewOpinion(), actions);
    }

    private ArchiveViews.ArchiveFileView fileView(ArchiveMapper.FileRow row) {
        List<String> actions = new ArrayList<>();
        // Preview, download and borrow are offered only for links that passed the scan and are not
        // superseded; borrow also needs an archived or frozen link with no borrow status.
        if ("AVAILABLE".equals(row.scanStatus()) && !"SUPERSEDED".equals(row.archiveStatus())) {
            addIfScoped(actions, row, "archive:file:preview", "PREVIEW");
            addIfScoped(actions, row, "archive:file:download", "DOWNLOAD");
            if (Set.of("ARCHIVED", "FROZEN").contains(row.archiveStatus()) && row.borrowStatus() == null) {
                addIfScoped(actions, row, "archive:borrow:apply", "BORROW");
            }
        }
        // A quarantined file can be rescanned, and an ACTIVE link can be replaced.
        if ("QUARANTINED".equals(row.scanStatus())) {
            addIfScoped(actions, row, "archive:file:upload", "RESCAN");
        }
        if ("ACTIVE".equals(row.archiveStatus())) {
            addIfScoped(actions, row, "archive:file:upload", "REPLACE");
        }
        return new ArchiveViews.ArchiveFileView(row.publicId(), row.originalName(), row.mediaType(), row.originalType(),
                row.sizeBytes(), row.sha256(), row.scanStatus(), row.companyPublicId(), row.companyName(),
                row.projectPublicId(), row.projectBusinessNo(), row.projectName(), row.contractPublicId(),
                row.counterpartyPublicId(), row.formType(), row.documentType(), row.seriesPublicId(), row.versionNo(),
                row.archiveStatus(), row.borrowStatus(), row.packagePublicId(), row.packageStatus(), row.uploadedBy(),
                row.createdAt(), false, actions);
    }

    private void addIfScoped(List<String> actions, ArchiveMapper.FileRow row, String permission, String action) {
        if (authorizationService.hasScope(permission, row.companyPublicId(), row.projectPublicId())) {
            actions.add(action);
        }
    }

    private ArchiveViews.BorrowView borrowView(ArchiveMapper.BorrowRow row) {
        List<String> actions = new ArrayList<>();
        long actorId = actor().userId();
        // The applicant is not offered approve or reject on their own borrow.
        if ("APPLIED".equals(row.status()) && row.applicantId() != actorId) {
            if (authorizationService.hasScope("archive:borrow:approve", row.companyPublicId(), row.projectPublicId())) {
                actions.add("APPROVE");
            }
            if (authorizationService.hasScope("archive:borrow:reject", row.companyPublicId(), row.projectPublicId())) {
                actions.add("REJECT");
            }
        }
        if (Set.of("BORROWED", "OVERDUE").contains(row.status())
                && authorizationService.hasScope("archive:borrow:return", row.companyPublicId(), row.projectPublicId())) {
            actions.add("RETURN");
        }
        return new ArchiveViews.BorrowView(row.publicId(), row.businessNo(), row.filePublicId(), row.fileName(),
                row.projectPublicId(), row.projectName(), row.purpose(), row.dueAt(), row.status(), row.applicantName(),
                row.approvedByName(), row.approvedAt(), row.reviewOpinion(), row.returnCondition(),
                row.returnedByName(), row.returnedAt(), row.version(), actions);
    }

    /**
     * Separation of duties: fails when the recorded user is the actor. A null user id, such as a
     * package never submitted, passes.
     */
    private void requireOtherThan(Long userId, String message) {
        if (userId != null && userId == actor().userId()) {
            throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.SOD_VIOLATION, message);
        }
    }

    /**
     * Blank means no filter. Values are trimmed and upper-cased before the check, so " reviewing "
     * becomes REVIEWING; anything outside the set is a validation error naming the field.
     */
    private String option(String value, Set<String> allowed, String label) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        if (!allowed.contains(normalized)) {
            throw validation(label + "无效");
        }
        return normalized;
    }

    /**
     * Blank means no filter; the trimmed text may be at most 100 characters.
     */
    private String keyword(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        if (value.trim().length() > 100) {
            throw validation("查询关键字过长");
        }
        return value.trim();
    }

    /**
     * Blank ids mean no filter; any other value must be a well-formed id.
     */
    private String optionalId(String value) {
        return value == null || value.isBlank() ? null : requiredId(value);
    }

    private String requiredId(String value) {
        if (value == null || !PUBLIC_ID.matcher(value).matches()) {
            throw validation("业务标识格式无效");
        }
        return value;
    }

    /**
     * A missing version counts as a conflict, so every command must send the version it read.
     */
    private static void requireVersion(long actual, Long expected) {
        if (expected == null || actual != expected) {
            throw conflict();
        }
    }

    /**
     * Built fresh on each call from the current principal and active role.
     */
    private Actor actor() {
        FinancePrincipal principal = identityContext.requirePrincipal();
        return new Actor(principal.userId(), principal.publicId(), identityContext.requireActiveRole());
    }

    /**
     * Page numbers start at 1, and the size must be 20, 50 or 100.
     */
    private static Page page(int page, int size) {
        if (page < 1 || !Set.of(20, 50, 100).contains(size)) {
            throw validation("分页参数无效");
        }
        return new Page(page, size);
    }

    /**
     * Null stays null; other values use toString.
     */
    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * Blank becomes null; anything else is trimmed.
     */
    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * Serialization failures become an unchecked exception.
     */
    private String json(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException exception) {
            throw new IllegalStateException("归档数据无法序列化", exception);
        }
    }

    /**
     * Lower-case hex of the UTF-8 bytes, 64 characters long.
     */
    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Invalid input: 422 with VALIDATION_FAILED.
     */
    private static BusinessException validation(String message) {
        return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED, message);
    }

    /**
     * Absent row: 404 with RESOURCE_NOT_FOUND.
     */
    private static BusinessException notFound(String message) {
        return new BusinessException(HttpStatus.NOT_FOUND, ErrorCode.RESOURCE_NOT_FOUND, message);
    }

    /**
     * Used for stale versions and for conditional updates that change no row, with a fixed message
     * asking to refresh.
     */
    private static BusinessException conflict() {
        return new BusinessException(HttpStatus.CONFLICT, ErrorCode.VERSION_CONFLICT, "数据已被更新，请刷新后重试");
    }

    /**
     * A command the current status does not allow: 422 with INVALID_STATE_TRANSITION.
     */
    private static BusinessException transition(String message) {
        return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.INVALID_STATE_TRANSITION, message);
    }

    /**
     * Internal user id, public id and active role code of the caller.
     */
    private record Actor(long userId, String publicId, String roleCode) {
    }

    /**
     * Page number and size that page() has already validated.
     */
    private record Page(int page, int size) {
        int offset() {
            // The offset is (page - 1) × size in long arithmetic, capped at Integer.MAX_VALUE so
            // toIntExact never throws: page 3 of size 50 starts at 100.
            return Math.toIntExact(Math.min((long) (page - 1) * size, Integer.MAX_VALUE));
        }
    }
}
