/*
 * Runs the create, list, read, edit, submit, review and disable operations for company and
 * counterparty master data, each guarded by permission checks and recorded in the audit log. Each
 * changing method follows the same order: load the record by its public id, check authorization,
 * compare the caller's version with the stored one, check the current status, write through the
 * mapper, reload the row, then record an audit entry with before and after views. Companies are
 * authorized against their own public id, while counterparties are authorized by global scope.
 * Every returned view carries the actions the current user may take on the record in its present
 * status. Private helpers at the end normalize and validate input and build the typed
 * BusinessException variants that callers receive.
 */
package com.dorlefen.finance.masterdata.application;

import com.dorlefen.finance.iam.domain.FinancePrincipal;
import com.dorlefen.finance.masterdata.api.CompanyCreateRequest;
import com.dorlefen.finance.masterdata.api.CompanyUpdateRequest;
import com.dorlefen.finance.masterdata.api.CompanyView;
import com.dorlefen.finance.masterdata.api.CounterpartyCreateRequest;
import com.dorlefen.finance.masterdata.api.CounterpartyUpdateRequest;
import com.dorlefen.finance.masterdata.api.CounterpartyView;
import com.dorlefen.finance.masterdata.api.ReviewRequest;
import com.dorlefen.finance.masterdata.domain.CompanyRecord;
import com.dorlefen.finance.masterdata.domain.CounterpartyRecord;
import com.dorlefen.finance.masterdata.infrastructure.MasterDataMapper;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.api.PageResult;
import com.dorlefen.finance.shared.audit.AuditService;
import com.dorlefen.finance.shared.id.UlidGenerator;
import com.dorlefen.finance.shared.security.AuthorizationService;
import com.dorlefen.finance.shared.security.IdentityContext;

import java.text.Normalizer;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MasterDataApplicationService {

    /**
     * Status filter vocabulary. listCounterparties validates its status filter against this same
     * set through status(), so both lists accept the same values. Allowed transitions are checked
     * separately by requireState, with a set given in each method.
     */
    private static final Set<String> COMPANY_STATUSES = Set.of("DRAFT", "REVIEWING", "RETURNED", "ACTIVE", "DISABLED");
    /**
     * Accepted counterparty types. type() upper-cases its input before the lookup, so "supplier"
     * is accepted and stored as "SUPPLIER".
     */
    private static final Set<String> COUNTERPARTY_TYPES = Set.of("CUSTOMER", "SUPPLIER", "BOTH");
    // 26-character ULID in Crockford base32 (no I, L, O, U)
    private static final String ULID_PATTERN = "[0-9A-HJKMNP-TV-Z]{26}";

    private final MasterDataMapper mapper;
    private final IdentityContext identityContext;
    private final AuthorizationService authorizationService;
    private final AuditService auditService;
    private final UlidGenerator ulidGenerator;

    public MasterDataApplicationService(
            MasterDataMapper mapper,
            IdentityContext identityContext,
            AuthorizationService authorizationService,
            AuditService auditService,
            UlidGenerator ulidGenerator
    ) {
        this.mapper = mapper;
        this.identityContext = identityContext;
        this.authorizationService = authorizationService;
        this.auditService = auditService;
        this.ulidGenerator = ulidGenerator;
    }

    /**
     * Authorization comes first because no record exists yet to scope against. The business number
     * always goes through normalizeCode, while a blank tax number is stored as null. A unique-key
     * violation on insert becomes a 409 duplicate error instead of letting the Spring exception
     * escape.
     */
    @Transactional
    public CompanyView createCompany(CompanyCreateRequest request) {
        authorizationService.requireGlobalScope("masterdata:company:create");
        FinancePrincipal actor = identityContext.requirePrincipal();
        CompanyRecord company = new CompanyRecord();
        company.setPublicId(ulidGenerator.next());
        company.setBusinessNo(normalizeCode(request.businessNo()));
        company.setName(request.name().trim());
        company.setNormalizedTaxNo(normalizeNullableCode(request.taxNo()));
        company.setCreatedBy(actor.userId());
        company.setUpdatedBy(actor.userId());
        try {
            mapper.insertCompany(company);
        } catch (DuplicateKeyException exception) {
            throw duplicate("公司编号或税号已存在");
        }
        // Reads the row back by its generated public id, so the returned view and the audit entry
        // carry what the database stored, including any columns filled there.
        CompanyRecord stored = mapper.findCompany(company.getPublicId());
        CompanyView view = companyView(stored);
        auditService.record("MASTERDATA_COMPANY_CREATE", "COMPANY", stored.getPublicId(), "SUCCESS", null, null, view);
        return view;
    }

    /**
     * Page and status are validated before any query runs, so a bad size or an unknown status
     * fails with 400 without reaching the mapper. The count query and the page query get the same
     * user id, active role, keyword and status, so the total describes the same rows being paged.
     */
    @Transactional(readOnly = true)
    public PageResult<CompanyView> listCompanies(String keyword, String status, int page, int size) {
        authorizationService.requirePermission("masterdata:company:view");
        Page pageRequest = page(page, size);
        String normalizedStatus = status(status);
        FinancePrincipal actor = identityContext.requirePrincipal();
        String role = identityContext.requireActiveRole();
        // A blank keyword becomes null, meaning no keyword filter. A keyword longer than 100
        // characters after trimming is rejected with 422.
        String safeKeyword = nullableTrim(keyword, 100);
        long total = mapper.countCompanies(actor.userId(), role, safeKeyword, normalizedStatus);
        List<CompanyView> items = mapper.listCompanies(actor.userId(), role, safeKeyword, normalizedStatus, pageRequest.size(), pageRequest.offset())
                .stream()
                .map(this::companyView)
                .toList();
        return new PageResult<>(items, total, pageRequest.page(), pageRequest.size());
    }

    /**
     * The record is loaded first because the scope check needs the company's own public id. A
     * malformed or unknown id therefore yields 404 before authorization is consulted.
     */
    @Transactional(readOnly = true)
    public CompanyView getCompany(String publicId) {
        CompanyRecord company = requireCompany(publicId);
        authorizationService.requireScope("masterdata:company:view", company.getPublicId(), null);
        return companyView(company);
    }

    /**
     * Only the name and tax number can change here; the business number keeps its value from
     * creation. The version check against the loaded row rejects stale editors early, and the
     * mapper's row count catches a write that lands between the read and the update.
     */
    @Transactional
    public CompanyView updateCompany(String publicId, CompanyUpdateRequest request) {
        CompanyRecord current = requireCompany(publicId);
        authorizationService.requireScope("masterdata:company:edit", current.getPublicId(), null);
        requireVersion(current.getVersion(), request.version());
        requireState(current.getStatus(), Set.of("DRAFT", "RETURNED"));
        // Built before the setters run, so the audit keeps the old name and tax number.
        CompanyView before = companyView(current);
        current.setName(request.name().trim());
        current.setNormalizedTaxNo(normalizeNullableCode(request.taxNo()));
        current.setUpdatedBy(identityContext.requirePrincipal().userId());
        try {
            // The conflict thrown here is a BusinessException, not a DuplicateKeyException, so it
            // passes through the catch unchanged.
            if (mapper.updateCompany(current) != 1) {
                throw conflict();
            }
        } catch (DuplicateKeyException exception) {
            throw duplicate("公司税号已存在");
        }
        // Reloaded so the after view reflects the stored row once the update has been applied.
        CompanyView after = companyView(mapper.findCompany(publicId));
        auditService.record("MASTERDATA_COMPANY_UPDATE", "COMPANY", publicId, "SUCCESS", null, before, after);
        return after;
    }

    /**
     * The expected version comes as a parameter rather than in a request body. The actor id passed
     * to mapper.submitCompany is the value reviewCompany later compares against submittedBy.
     */
    @Transactional
    public CompanyView submitCompany(String publicId, long version) {
        CompanyRecord current = requireCompany(publicId);
        authorizationService.requireScope("masterdata:company:submit", current.getPublicId(), null);
        requireVersion(current.getVersion(), version);
        requireState(current.getStatus(), Set.of("DRAFT", "RETURNED"));
        CompanyView before = companyView(current);
        long actorId = identityContext.requirePrincipal().userId();
        if (mapper.submitCompany(current.getId(), version, actorId) != 1) {
            throw conflict();
        }
        CompanyView after = companyView(mapper.findCompany(publicId));
        auditService.record("MASTERDATA_COMPANY_SUBMIT", "COMPANY", publicId, "SUCCESS", null, before, after);
        return after;
    }

    /**
     * Allowed only while the company is REVIEWING. reviewTarget maps the decision to the new
     * status. The trimmed opinion is stored through the mapper and also passed to the audit entry.
     */
    @Transactional
    public CompanyView reviewCompany(String publicId, ReviewRequest request) {
        CompanyRecord current = requireCompany(publicId);
        authorizationService.requireScope("masterdata:company:review", current.getPublicId(), null);
        requireVersion(current.getVersion(), request.version());
        requireState(current.getStatus(), Set.of("REVIEWING"));
        long actorId = identityContext.requirePrincipal().userId();
        // Separation of duties: the submitter may not review their own submission
        if (current.getSubmittedBy() != null && current.getSubmittedBy() == actorId) {
            throw sod();
        }
        // The decision is parsed only after the separation check. So a submitter who sends an
        // invalid decision still gets the SOD violation rather than a validation error.
        String target = reviewTarget(request.decision());
        CompanyView before = companyView(current);
        if (mapper.reviewCompany(current.getId(), request.version(), actorId, target, request.opinion().trim()) != 1) {
            throw conflict();
        }
        CompanyView after = companyView(mapper.findCompany(publicId));
        auditService.record("MASTERDATA_COMPANY_REVIEW", "COMPANY", publicId, "SUCCESS", request.opinion().trim(), before, after);
        return after;
    }

    /**
     * Only ACTIVE companies can be disabled. The same version precheck and single-row write check
     * apply as in the other transitions.
     */
    @Transactional
    public CompanyView disableCompany(String publicId, long version) {
        CompanyRecord current = requireCompany(publicId);
        authorizationService.requireScope("masterdata:company:disable", current.getPublicId(), null);
        requireVersion(current.getVersion(), version);
        requireState(current.getStatus(), Set.of("ACTIVE"));
        CompanyView before = companyView(current);
        if (mapper.disableCompany(current.getId(), version, identityContext.requirePrincipal().userId()) != 1) {
            throw conflict();
        }
        CompanyView after = companyView(mapper.findCompany(publicId));
        auditService.record("MASTERDATA_COMPANY_DISABLE", "COMPANY", publicId, "SUCCESS", null, before, after);
        return after;
    }

    /**
     * Works like createCompany, but also validates the type and the contact fields. A contact name
     * may hold up to 100 characters and a phone up to 32, both after trimming. Blank values are
     * stored as null.
     */
    @Transactional
    public CounterpartyView createCounterparty(CounterpartyCreateRequest request) {
        authorizationService.requireGlobalScope("masterdata:counterparty:create");
        FinancePrincipal actor = identityContext.requirePrincipal();
        CounterpartyRecord counterparty = new CounterpartyRecord();
        counterparty.setPublicId(ulidGenerator.next());
        counterparty.setBusinessNo(normalizeCode(request.businessNo()));
        counterparty.setCounterpartyType(type(request.type()));
        counterparty.setName(request.name().trim());
        counterparty.setNormalizedTaxNo(normalizeNullableCode(request.taxNo()));
        counterparty.setContactName(nullableTrim(request.contactName(), 100));
        counterparty.setContactPhone(nullableTrim(request.contactPhone(), 32));
        counterparty.setCreatedBy(actor.userId());
        counterparty.setUpdatedBy(actor.userId());
        try {
            mapper.insertCounterparty(counterparty);
        } catch (DuplicateKeyException exception) {
            throw duplicate("往来单位编号或税号已存在");
        }
        CounterpartyRecord stored = mapper.findCounterparty(counterparty.getPublicId());
        CounterpartyView view = counterpartyView(stored);
        auditService.record("MASTERDATA_COUNTERPARTY_CREATE", "COUNTERPARTY", stored.getPublicId(), "SUCCESS", null, null, view);
        return view;
    }

    /**
     * The type filter is optional. An invalid type fails with 422 from type(), whereas an invalid
     * status fails with 400.
     */
    @Transactional(readOnly = true)
    public PageResult<CounterpartyView> listCounterparties(String keyword, String status, String type, int page, int size) {
        authorizationService.requirePermission("masterdata:counterparty:view");
        Page pageRequest = page(page, size);
        String normalizedStatus = status(status);
        // This guard is needed because type() trims without checking for null.
        String normalizedType = type == null || type.isBlank() ? null : type(type);
        FinancePrincipal actor = identityContext.requirePrincipal();
        String role = identityContext.requireActiveRole();
        String safeKeyword = nullableTrim(keyword, 100);
        long total = mapper.countCounterparties(actor.userId(), role, safeKeyword, normalizedStatus, normalizedType);
        List<CounterpartyView> items = mapper.listCounterparties(actor.userId(), role, safeKeyword, normalizedStatus, normalizedType, pageRequest.size(), pageRequest.offset())
                .stream()
                .map(this::counterpartyView)
                .toList();
        return new PageResult<>(items, total, pageRequest.page(), pageRequest.size());
    }

    /**
     * Authorization runs before the lookup here, because the global counterparty scope does not
     * depend on the record.
     */
    @Transactional(readOnly = true)
    public CounterpartyView getCounterparty(String publicId) {
        authorizationService.requireGlobalScope("masterdata:counterparty:view");
        return counterpartyView(requireCounterparty(publicId));
    }

    /**
     * The type, name, tax number and contact fields may change, but the business number stays
     * fixed. The same version, state and row-count guards apply as in updateCompany.
     */
    @Transactional
    public CounterpartyView updateCounterparty(String publicId, CounterpartyUpdateRequest request) {
        CounterpartyRecord current = requireCounterparty(publicId);
        authorizationService.requireGlobalScope("masterdata:counterparty:edit");
        requireVersion(current.getVersion(), request.version());
        requireState(current.getStatus(), Set.of("DRAFT", "RETURNED"));
        CounterpartyView before = counterpartyView(current);
        current.setCounterpartyType(type(request.type()));
        current.setName(request.name().trim());
        current.setNormalizedTaxNo(normalizeNullableCode(request.taxNo()));
        current.setContactName(nullableTrim(request.contactName(), 100));
        current.setContactPhone(nullableTrim(request.contactPhone(), 32));
        current.setUpdatedBy(identityContext.requirePrincipal().userId());
        try {
            if (mapper.updateCounterparty(current) != 1) {
                throw conflict();
            }
        } catch (DuplicateKeyException exception) {
            throw duplicate("往来单位税号已存在");
        }
        CounterpartyView after = counterpartyView(mapper.findCounterparty(publicId));
        auditService.record("MASTERDATA_COUNTERPARTY_UPDATE", "COUNTERPARTY", publicId, "SUCCESS", null, before, after);
        return after;
    }

    /**
     * Same flow as submitCompany, but authorized by global scope. The recorded actor later feeds
     * the separation check in reviewCounterparty.
     */
    @Transactional
    public CounterpartyView submitCounterparty(String publicId, long version) {
        CounterpartyRecord current = requireCounterparty(publicId);
        authorizationService.requireGlobalScope("masterdata:counterparty:submit");
        requireVersion(current.getVersion(), version);
        requireState(current.getStatus(), Set.of("DRAFT", "RETURNED"));
        CounterpartyView before = counterpartyView(current);
        long actorId = identityContext.requirePrincipal().userId();
        if (mapper.submitCounterparty(current.getId(), version, actorId) != 1) {
            throw conflict();
        }
        CounterpartyView after = counterpartyView(mapper.findCounterparty(publicId));
        auditService.record("MASTERDATA_COUNTERPARTY_SUBMIT", "COUNTERPARTY", publicId, "SUCCESS", null, before, after);
        return after;
    }

    @Transactional
    public CounterpartyView reviewCounterparty(String publicId, ReviewRequest request) {
        CounterpartyRecord current = requireCounterparty(publicId);
        authorizationService.requireGlobalScope("masterdata:counterparty:review");
        requireVersion(current.getVersion(), request.version());
        requireState(current.getStatus(), Set.of("REVIEWING"));
        long actorId = identityContext.requirePrincipal().userId();
        // Separation of duties: neither the creator nor the submitter may review
        if (current.getCreatedBy() == actorId || current.getSubmittedBy() != null && current.getSubmittedBy() == actorId) {
            throw sod();
        }
        String target = reviewTarget(request.decision());
        CounterpartyView before = counterpartyView(current);
        if (mapper.reviewCounterparty(current.getId(), request.version(), actorId, target, request.opinion().trim()) != 1) {
            throw conflict();
        }
        CounterpartyView after = counterpartyView(mapper.findCounterparty(publicId));
        auditService.record("MASTERDATA_COUNTERPARTY_REVIEW", "COUNTERPARTY", publicId, "SUCCESS", request.opinion().trim(), before, after);
        return after;
    }

    /**
     * Only ACTIVE counterparties can be disabled, with the same version and row-count guards.
     */
    @Transactional
    public CounterpartyView disableCounterparty(String publicId, long version) {
        CounterpartyRecord current = requireCounterparty(publicId);
        authorizationService.requireGlobalScope("masterdata:counterparty:disable");
        requireVersion(current.getVersion(), version);
        requireState(current.getStatus(), Set.of("ACTIVE"));
        CounterpartyView before = counterpartyView(current);
        if (mapper.disableCounterparty(current.getId(), version, identityContext.requirePrincipal().userId()) != 1) {
            throw conflict();
        }
        CounterpartyView after = counterpartyView(mapper.findCounterparty(publicId));
        auditService.record("MASTERDATA_COUNTERPARTY_DISABLE", "COUNTERPARTY", publicId, "SUCCESS", null, before, after);
        return after;
    }

    /**
     * The format is validated first, so malformed ids never reach the mapper. A malformed id and a
     * missing record both end in 404.
     */
    private CompanyRecord requireCompany(String publicId) {
        validatePublicId(publicId);
        CompanyRecord company = mapper.findCompany(publicId);
        if (company == null) {
            throw notFound("公司不存在或已不可用");
        }
        return company;
    }

    private CounterpartyRecord requireCounterparty(String publicId) {
        validatePublicId(publicId);
        CounterpartyRecord counterparty = mapper.findCounterparty(publicId);
        if (counterparty == null) {
            throw notFound("往来单位不存在或已不可用");
        }
        return counterparty;
    }

    /**
     * Computes the actions available to the current user. EDIT and SUBMIT need DRAFT or RETURNED,
     * REVIEW needs REVIEWING and DISABLE needs ACTIVE, and each also needs the matching
     * per-company scope. For example, a REVIEWING company viewed by a user with review scope
     * yields {REVIEW}. The separation check is not applied here, so the submitter may still see
     * REVIEW and is refused only by reviewCompany.
     */
    private CompanyView companyView(CompanyRecord company) {
        Set<String> actions = new LinkedHashSet<>();
        if (Set.of("DRAFT", "RETURNED").contains(company.getStatus())
                && authorizationService.hasScope("masterdata:company:edit", company.getPublicId(), null)) {
            actions.add("EDIT");
        }
        if (Set.of("DRAFT", "RETURNED").contains(company.getStatus())
                && authorizationService.hasScope("masterdata:company:submit", company.getPublicId(), null)) {
            actions.add("SUBMIT");
        }
        if ("REVIEWING".equals(company.getStatus())
                && authorizationService.hasScope("masterdata:company:review", company.getPublicId(), null)) {
            actions.add("REVIEW");
        }
        if ("ACTIVE".equals(company.getStatus())
                && authorizationService.hasScope("masterdata:company:disable", company.getPublicId(), null)) {
            actions.add("DISABLE");
        }
        // Set.copyOf returns an unmodifiable set with unspecified iteration order, so callers
        // cannot rely on the insertion order of the LinkedHashSet.
        return new CompanyView(
                company.getPublicId(), company.getBusinessNo(), company.getName(), company.getNormalizedTaxNo(),
                company.getStatus(), company.getVersion(), company.getCreatedAt(), company.getUpdatedAt(),
                Set.copyOf(actions));
    }

    /**
     * Uses the same status rules as companyView, but scopes are checked with no record id. So
     * every counterparty in the same status gets the same actions for a given user.
     */
    private CounterpartyView counterpartyView(CounterpartyRecord counterparty) {
        Set<String> actions = new LinkedHashSet<>();
        if (Set.of("DRAFT", "RETURNED").contains(counterparty.getStatus())
                && authorizationService.hasScope("masterdata:counterparty:edit", null, null)) {
            actions.add("EDIT");
        }
        if (Set.of("DRAFT", "RETURNED").contains(counterparty.getStatus())
                && authorizationService.hasScope("masterdata:counterparty:submit", null, null)) {
            actions.add("SUBMIT");
        }
        if ("REVIEWING".equals(counterparty.getStatus())
                && authorizationService.hasScope("masterdata:counterparty:review", null, null)) {
            actions.add("REVIEW");
        }
        if ("ACTIVE".equals(counterparty.getStatus())
                && authorizationService.hasScope("masterdata:counterparty:disable", null, null)) {
            actions.add("DISABLE");
        }
        return new CounterpartyView(
                counterparty.getPublicId(), counterparty.getBusinessNo(), counterparty.getCounterpartyType(),
                counterparty.getName(), counterparty.getNormalizedTaxNo(), counterparty.getContactName(),
                counterparty.getContactPhone(), counterparty.getStatus(), counterparty.getVersion(),
                counterparty.getCreatedAt(), counterparty.getUpdatedAt(), Set.copyOf(actions));
    }

    /**
     * The page number must be at least 1 and the size must be 20, 50 or 100; anything else gives
     * 400. The offset is (page - 1) * size, so page 3 with size 50 gives offset 100. multiplyExact
     * throws ArithmeticException instead of wrapping when the product exceeds int range, for
     * example page 50,000,000 with size 50.
     */
    private Page page(int page, int size) {
        if (page < 1 || !Set.of(20, 50, 100).contains(size)) {
            throw new BusinessException(HttpStatus.BAD_REQUEST, ErrorCode.QUERY_PARAMETER_INVALID, "分页参数不符合要求");
        }
        return new Page(page, size, Math.multiplyExact(page - 1, size));
    }

    /**
     * Null or blank means no status filter. Otherwise the value is trimmed and upper-cased, so "
     * active " becomes "ACTIVE". A value outside COMPANY_STATUSES gives 400.
     */
    private String status(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        if (!COMPANY_STATUSES.contains(normalized)) {
            throw new BusinessException(HttpStatus.BAD_REQUEST, ErrorCode.QUERY_PARAMETER_INVALID, "状态筛选值不存在");
        }
        return normalized;
    }

    /**
     * There is no null handling, so callers must pass a non-null value. A value outside
     * COUNTERPARTY_TYPES gives 422.
     */
    private String type(String value) {
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        if (!COUNTERPARTY_TYPES.contains(normalized)) {
            throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED, "往来单位类型必须是 CUSTOMER、SUPPLIER 或 BOTH");
        }
        return normalized;
    }

    /**
     * Matching ignores case and surrounding spaces: "approve" leads to ACTIVE and " Return " to
     * RETURNED. Any other decision gives 422.
     */
    private String reviewTarget(String decision) {
        return switch (decision.trim().toUpperCase(Locale.ROOT)) {
            case "APPROVE" -> "ACTIVE";
            case "RETURN" -> "RETURNED";
            default -> throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED, "复核决定必须是 APPROVE 或 RETURN");
        };
    }

    /**
     * Trims the value, applies NFKC to fold compatibility forms such as full-width letters and
     * digits, then upper-cases with Locale.ROOT so the user's locale cannot change the letters.
     * For example, "ａｂ-01 " becomes "AB-01".
     */
    private String normalizeCode(String value) {
        return Normalizer.normalize(value.trim(), Normalizer.Form.NFKC).toUpperCase(Locale.ROOT);
    }

    /**
     * Missing tax numbers are stored as null rather than as empty strings.
     */
    private String normalizeNullableCode(String value) {
        return value == null || value.isBlank() ? null : normalizeCode(value);
    }

    /**
     * Length is counted in UTF-16 units after trimming, and a value of exactly maxLength is
     * accepted.
     */
    private String nullableTrim(String value, int maxLength) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.length() > maxLength) {
            throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED, "查询或字段内容超过长度限制");
        }
        return trimmed;
    }

    /**
     * matches() must cover the whole string, so only exactly 26 upper-case characters from the
     * pattern's alphabet pass. Lower-case ids fail. A malformed id is reported as not found, so it
     * looks the same as a missing record.
     */
    private void validatePublicId(String publicId) {
        if (publicId == null || !publicId.matches(ULID_PATTERN)) {
            throw notFound("业务对象不存在或已不可用");
        }
    }

    /**
     * This precheck compares the stored version with the one the caller last saw. A mismatch gives
     * 409 VERSION_CONFLICT.
     */
    private void requireVersion(long current, long requested) {
        if (current != requested) {
            throw conflict();
        }
    }

    /**
     * A disallowed current status gives 422 INVALID_STATE_TRANSITION.
     */
    private void requireState(String current, Set<String> allowed) {
        if (!allowed.contains(current)) {
            throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.INVALID_STATE_TRANSITION, "当前状态不允许执行该操作");
        }
    }

    /**
     * A unique-key clash maps to 409 with DUPLICATE_RESOURCE and the caller's message. conflict()
     * also uses 409 but a distinct error code.
     */
    private BusinessException duplicate(String message) {
        return new BusinessException(HttpStatus.CONFLICT, ErrorCode.DUPLICATE_RESOURCE, message);
    }

    private BusinessException conflict() {
        return new BusinessException(HttpStatus.CONFLICT, ErrorCode.VERSION_CONFLICT, "数据已被其他人更新，请重新加载后再操作");
    }

    private BusinessException notFound(String message) {
        return new BusinessException(HttpStatus.NOT_FOUND, ErrorCode.RESOURCE_NOT_FOUND, message);
    }

    /**
     * Used by both review methods when the reviewer matches a barred participant. It reports 422
     * with SOD_VIOLATION.
     */
    private BusinessException sod() {
        return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.SOD_VIOLATION, "经办人与复核人必须是不同人员");
    }

    /**
     * Holds the validated page number, size and derived offset from page(). The size and offset go
     * to the mapper's list queries, and the page and size go back in PageResult.
     */
    private record Page(int page, int size, int offset) {}
}
