/*
 * Runs the maintenance lifecycle for bank accounts, contracts and four kinds of financial
 * dictionary entries: records are created as drafts, submitted, reviewed into an active or
 * returned state, and disabled. Each write follows the same order: resolve the record, check
 * permission or scope, compare the caller's version with the stored one, check the current status,
 * change fields, persist through the mapper expecting exactly one affected row, re-read the row,
 * and write an audit entry with before and after views. Every view carries the lifecycle actions
 * the current user may take next. List queries run a count and a limited page query with the same
 * normalized filters.
 */
package com.dorlefen.finance.masterdata.application;

import com.dorlefen.finance.iam.domain.FinancePrincipal;
import com.dorlefen.finance.masterdata.api.BankAccountCreateRequest;
import com.dorlefen.finance.masterdata.api.BankAccountUpdateRequest;
import com.dorlefen.finance.masterdata.api.BankAccountView;
import com.dorlefen.finance.masterdata.api.ContractCreateRequest;
import com.dorlefen.finance.masterdata.api.ContractUpdateRequest;
import com.dorlefen.finance.masterdata.api.ContractView;
import com.dorlefen.finance.masterdata.api.DictionaryCreateRequest;
import com.dorlefen.finance.masterdata.api.DictionaryUpdateRequest;
import com.dorlefen.finance.masterdata.api.DictionaryView;
import com.dorlefen.finance.masterdata.api.MasterDataReferenceOptionsView;
import com.dorlefen.finance.masterdata.api.MasterDataReferenceView;
import com.dorlefen.finance.masterdata.api.ReviewRequest;
import com.dorlefen.finance.masterdata.domain.BankAccountRecord;
import com.dorlefen.finance.masterdata.domain.ContractMasterRecord;
import com.dorlefen.finance.masterdata.domain.DictionaryRecord;
import com.dorlefen.finance.masterdata.domain.MasterDataReferenceRecord;
import com.dorlefen.finance.masterdata.infrastructure.CatalogMasterDataMapper;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.api.PageResult;
import com.dorlefen.finance.shared.audit.AuditService;
import com.dorlefen.finance.shared.id.UlidGenerator;
import com.dorlefen.finance.shared.security.AuthorizationService;
import com.dorlefen.finance.shared.security.IdentityContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Normalizer;
import java.time.LocalDate;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean whose public methods each run in their own transaction, read-only for
 * queries. Every rejection is a BusinessException thrown without a throws clause, so it is
 * unchecked, and by Spring's default rule it rolls back any writes made earlier in the same call.
 */
@Service
public class CatalogMasterDataApplicationService {

    /**
     * Accepted dictionary resource names, matched exactly and case-sensitively.
     * applyDictionaryFields and dictionaryObjectType switch on the same four strings, so a new
     * resource must be added in all three places.
     */
    private static final Set<String> DICTIONARY_RESOURCES = Set.of(
            "departments", "cost-categories", "accounts", "tax-rates");
    /**
     * Values accepted by the list status filter. SETTLED and VOID pass as filters, but no method
     * here requires them as a current state.
     */
    private static final Set<String> STATUSES = Set.of(
            "DRAFT", "REVIEWING", "RETURNED", "ACTIVE", "SETTLED", "DISABLED", "VOID");
    /**
     * Allowed bank account categories; input is trimmed and upper-cased before the lookup, so "
     * basic " is stored as BASIC.
     */
    private static final Set<String> ACCOUNT_CATEGORIES = Set.of(
            "BASIC", "GENERAL", "SPECIAL", "PROJECT", "OTHER");
    /**
     * Allowed types for entries of the accounts dictionary, checked after the same trim and
     * upper-case normalization.
     */
    private static final Set<String> ACCOUNT_TYPES = Set.of(
            "ASSET", "LIABILITY", "EQUITY", "INCOME", "COST", "EXPENSE");
    /**
     * A 26-character uppercase ULID in Crockford base32, which leaves out I, L, O and U; ids are
     * not upper-cased first, so a lowercase id is rejected.
     */
    private static final String ULID_PATTERN = "[0-9A-HJKMNP-TV-Z]{26}";

    private final CatalogMasterDataMapper mapper;
    private final IdentityContext identityContext;
    private final AuthorizationService authorizationService;
    private final AuditService auditService;
    private final UlidGenerator ulidGenerator;
    /**
     * Turns a raw account number into ciphertext, a hash and a masked form. Only these three are
     * written to the record, and duplicate detection compares the hash.
     */
    private final BankAccountProtector accountProtector;

    public CatalogMasterDataApplicationService(
            CatalogMasterDataMapper mapper,
            IdentityContext identityContext,
            AuthorizationService authorizationService,
            AuditService auditService,
            UlidGenerator ulidGenerator,
            BankAccountProtector accountProtector) {
        this.mapper = mapper;
        this.identityContext = identityContext;
        this.authorizationService = authorizationService;
        this.auditService = auditService;
        this.ulidGenerator = ulidGenerator;
        this.accountProtector = accountProtector;
    }

    /**
     * Builds the four pick lists used by master-data forms, and fails unless the caller holds all
     * four permissions. Company and project lists are filtered by the user id and active role.
     * Counterparty and cost category lists take no user argument.
     */
    @Transactional(readOnly = true)
    public MasterDataReferenceOptionsView references() {
        authorizationService.requirePermission("masterdata:company:view");
        authorizationService.requirePermission("project:project:view");
        authorizationService.requireGlobalScope("masterdata:counterparty:view");
        authorizationService.requireGlobalScope("masterdata:dictionary:view");
        FinancePrincipal actor = identityContext.requirePrincipal();
        String roleCode = identityContext.requireActiveRole();
        return new MasterDataReferenceOptionsView(
                referenceViews(mapper.listCompanyReferences(actor.userId(), roleCode)),
                referenceViews(mapper.listProjectReferences(actor.userId(), roleCode)),
                referenceViews(mapper.listCounterpartyReferences()),
                referenceViews(mapper.listCostCategoryReferences()));
    }

    /**
     * Pages bank accounts visible to the current user and role. A blank keyword or status means no
     * filter, while an unknown status is a 400 error.
     */
    @Transactional(readOnly = true)
    public PageResult<BankAccountView> listBankAccounts(
            String keyword, String status, int page, int size) {
        authorizationService.requirePermission("masterdata:bank-account:view");
        // Paging is validated before any lookup, so a bad page or size fails fast with a query
        // error.
        Page request = page(page, size);
        FinancePrincipal actor = identityContext.requirePrincipal();
        String roleCode = identityContext.requireActiveRole();
        String safeKeyword = nullableTrim(keyword, 100);
        String safeStatus = status(status);
        // The total comes from a separate count query with the same filters as the page query, so
        // the page metadata reflects every match and not just the returned slice.
        long total = mapper.countBankAccounts(
                actor.userId(), roleCode, safeKeyword, safeStatus);
        List<BankAccountView> items = mapper.listBankAccounts(
                        actor.userId(), roleCode, safeKeyword, safeStatus,
                        request.size(), request.offset()).stream()
                .map(this::bankAccountView).toList();
        return new PageResult<>(items, total, request.page(), request.size());
    }

    /**
     * Loads the account before checking scope, because the scope check needs the owning company. A
     * malformed id gives 400 and a missing account gives 404, both before the permission check
     * runs.
     */
    @Transactional(readOnly = true)
    public BankAccountView getBankAccount(String accountId) {
        BankAccountRecord account = requireBankAccount(accountId);
        requireBankScope("masterdata:bank-account:view", account);
        return bankAccountView(account);
    }

    /**
     * Creates a draft bank account for a company or counterparty owner. The owner is resolved
     * first so its company can drive the scope check, then dates are validated, and then the
     * account number is protected and checked for duplicates.
     */
    @Transactional
    public BankAccountView createBankAccount(BankAccountCreateRequest request) {
        Owner owner = owner(request.ownerType(), request.ownerId());
        requireOwnerScope("masterdata:bank-account:create", owner);
        validateValidity(request.validFrom(), request.validTo());
        BankAccountProtector.ProtectedAccount protectedAccount = protect(request.accountNo());
        // Passing null as the excluded id means every existing account of this owner with the same
        // number hash counts as a duplicate.
        if (mapper.countDuplicateBankAccount(
                owner.companyId(), owner.counterpartyId(),
                protectedAccount.hash(), null) > 0) {
            throw duplicate("该主体已存在相同的有效银行账号");
        }
        FinancePrincipal principal = identityContext.requirePrincipal();
        BankAccountRecord account = new BankAccountRecord();
        account.setPublicId(ulidGenerator.next());
        account.setOwnerType(owner.type());
        account.setCompanyId(owner.companyId());
        account.setCounterpartyId(owner.counterpartyId());
        account.setAccountCategory(accountCategory(request.accountCategory()));
        account.setAccountName(request.accountName().trim());
        account.setBankName(request.bankName().trim());
        applyProtectedAccount(account, protectedAccount);
        // The per-owner version number comes from the mapper before insert. A unique-key violation
        // during insert, for example from a concurrent create for the same owner, is reported
        // below as a duplicate version.
        account.setVersionNo(mapper.nextBankAccountVersion(
                owner.companyId(), owner.counterpartyId()));
        // Dates are stored as the start of that day, and bankAccountView converts them back with
        // toLocalDate. A null validTo means no end date.
        account.setValidFrom(request.validFrom().atStartOfDay());
        account.setValidTo(request.validTo() == null ? null : request.validTo().atStartOfDay());
        account.setCreatedBy(principal.userId());
        account.setUpdatedBy(principal.userId());
        try {
            mapper.insertBankAccount(account);
        } catch (DuplicateKeyException exception) {
            throw duplicate("银行账户版本已存在");
        }
        // Re-reads the stored row so the response and the audit snapshot come from the database
        // rather than the in-memory record. The create audit has no before state.
        BankAccountView response = bankAccountView(mapper.findBankAccount(account.getPublicId()));
        auditService.record("MASTERDATA_BANK_ACCOUNT_CREATE", "BANK_ACCOUNT", account.getPublicId(),
                "SUCCESS", null, null, response);
        return response;
    }

    /**
     * Edits a draft or returned account. The owner cannot be changed here; only category, names,
     * number and validity dates can.
     */
    @Transactional
    public BankAccountView updateBankAccount(String accountId, BankAccountUpdateRequest request) {
        BankAccountRecord account = requireBankAccount(accountId);
        requireBankScope("masterdata:bank-account:edit", account);
        requireVersion(account.getVersion(), request.version());
        requireState(account.getStatus(), Set.of("DRAFT", "RETURNED"));
        validateValidity(request.validFrom(), request.validTo());
        // The before snapshot is taken before any setter runs, so the audit shows the stored
        // state.
        BankAccountView before = bankAccountView(account);
        account.setAccountCategory(accountCategory(request.accountCategory()));
        account.setAccountName(request.accountName().trim());
        account.setBankName(request.bankName().trim());
        // A null or blank account number keeps the existing ciphertext, hash and mask; only a new
        // number is protected and checked for duplicates.
        if (request.accountNo() != null && !request.accountNo().isBlank()) {
            BankAccountProtector.ProtectedAccount protectedAccount = protect(request.accountNo());
            // Excludes this account's own id, so re-sending the unchanged number does not count as
            // a duplicate of itself.
            if (mapper.countDuplicateBankAccount(
                    account.getCompanyId(), account.getCounterpartyId(),
                    protectedAccount.hash(), account.getId()) > 0) {
                throw duplicate("该主体已存在相同的有效银行账号");
            }
            applyProtectedAccount(account, protectedAccount);
        }
        account.setValidFrom(request.validFrom().atStartOfDay());
        account.setValidTo(request.validTo() == null ? null : request.validTo().atStartOfDay());
        account.setUpdatedBy(identityContext.requirePrincipal().userId());
        // Any row count other than one is treated as a concurrent change between the read above
        // and this write, and it is reported like a stale version.
        if (mapper.updateBankAccount(account) != 1) {
            throw conflict();
        }
        BankAccountView response = bankAccountView(mapper.findBankAccount(accountId));
        auditService.record("MASTERDATA_BANK_ACCOUNT_UPDATE", "BANK_ACCOUNT", accountId, "SUCCESS",
                null, before, response);
        return response;
    }

    /**
     * Moves a draft or returned account into review. The mapper receives the caller's version and
     * user id, and the result is re-read for the response and the audit.
     */
    @Transactional
    public BankAccountView submitBankAccount(String accountId, long version) {
        BankAccountRecord account = requireBankAccount(accountId);
        requireBankScope("masterdata:bank-account:submit", account);
        requireVersion(account.getVersion(), version);
        requireState(account.getStatus(), Set.of("DRAFT", "RETURNED"));
        BankAccountView before = bankAccountView(account);
        long userId = identityContext.requirePrincipal().userId();
        if (mapper.submitBankAccount(account.getId(), version, userId) != 1) {
            throw conflict();
        }
        BankAccountView response = bankAccountView(mapper.findBankAccount(accountId));
        auditService.record("MASTERDATA_BANK_ACCOUNT_SUBMIT", "BANK_ACCOUNT", accountId, "SUCCESS",
                null, before, response);
        return response;
    }

    /**
     * Approves or returns an account under review. The reviewer must be neither the creator nor
     * the submitter of the account.
     */
    @Transactional
    public BankAccountView reviewBankAccount(String accountId, ReviewRequest request) {
        BankAccountRecord account = requireBankAccount(accountId);
        requireBankScope("masterdata:bank-account:review", account);
        requireVersion(account.getVersion(), request.version());
        requireState(account.getStatus(), Set.of("REVIEWING"));
        long userId = identityContext.requirePrincipal().userId();
        requireDifferentReviewer(account.getCreatedBy(), account.getSubmittedBy(), userId);
        // The decision is mapped before the owner check, so an unknown decision fails with a
        // validation error even when the owner is inactive.
        String targetStatus = reviewTarget(request.decision());
        // Only approval requires the owning company or counterparty to be ACTIVE. A return is
        // allowed whatever the owner's status is.
        if ("ACTIVE".equals(targetStatus)
                && !"ACTIVE".equals(mapper.findBankAccountOwnerStatus(account.getId()))) {
            throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY,
                    ErrorCode.INVALID_STATE_TRANSITION, "账户所属公司或供应商尚未生效");
        }
        BankAccountView before = bankAccountView(account);
        // The trimmed opinion is stored with the review and is also passed to the audit entry as
        // its remark.
        if (mapper.reviewBankAccount(account.getId(), request.version().longValue(),
                userId, targetStatus, request.opinion().trim()) != 1) {
            throw conflict();
        }
        BankAccountView response = bankAccountView(mapper.findBankAccount(accountId));
        auditService.record("MASTERDATA_BANK_ACCOUNT_REVIEW", "BANK_ACCOUNT", accountId, "SUCCESS",
                request.opinion().trim(), before, response);
        return response;
    }

    /**
     * Disables an ACTIVE account, using the same version check and one-row update check as the
     * other transitions.
     */
    @Transactional
    public BankAccountView disableBankAccount(String accountId, long version) {
        BankAccountRecord account = requireBankAccount(accountId);
        requireBankScope("masterdata:bank-account:disable", account);
        requireVersion(account.getVersion(), version);
        requireState(account.getStatus(), Set.of("ACTIVE"));
        BankAccountView before = bankAccountView(account);
        if (mapper.disableBankAccount(account.getId(), version,
                identityContext.requirePrincipal().userId()) != 1) {
            throw conflict();
        }
        BankAccountView response = bankAccountView(mapper.findBankAccount(accountId));
        auditService.record("MASTERDATA_BANK_ACCOUNT_DISABLE", "BANK_ACCOUNT", accountId,
                "SUCCESS", null, before, response);
        return response;
    }

    /**
     * Pages contracts visible to the current user and role, normalizing filters in the same way as
     * listBankAccounts.
     */
    @Transactional(readOnly = true)
    public PageResult<ContractView> listContracts(
            String keyword, String status, int page, int size) {
        authorizationService.requirePermission("masterdata:contract:view");
        Page request = page(page, size);
        FinancePrincipal actor = identityContext.requirePrincipal();
        String roleCode = identityContext.requireActiveRole();
        String safeKeyword = nullableTrim(keyword, 100);
        String safeStatus = status(status);
        long total = mapper.countContracts(actor.userId(), roleCode, safeKeyword, safeStatus);
        List<ContractView> items = mapper.listContracts(
                        actor.userId(), roleCode, safeKeyword, safeStatus,
                        request.size(), request.offset()).stream()
                .map(this::contractView).toList();
        return new PageResult<>(items, total, request.page(), request.size());
    }

    /**
     * Scope is checked against the contract's company and project after loading it, so a missing
     * contract gives 404 before any permission failure.
     */
    @Transactional(readOnly = true)
    public ContractView getContract(String contractId) {
        ContractMasterRecord contract = requireContract(contractId);
        authorizationService.requireScope("masterdata:contract:view",
                contract.getCompanyPublicId(), contract.getProjectPublicId());
        return contractView(contract);
    }

    /**
     * References and amount are resolved before the scope check, because the create scope depends
     * on the company, the project and the contract amount.
     */
    @Transactional
    public ContractView createContract(ContractCreateRequest request) {
        ContractReferences references = contractReferences(
                request.companyId(), request.projectId(), request.counterpartyId());
        BigDecimal amount = amount(request.originalAmount());
        authorizationService.requireScope("masterdata:contract:create",
                references.company().publicId(), references.project().publicId(), amount);
        FinancePrincipal principal = identityContext.requirePrincipal();
        ContractMasterRecord contract = new ContractMasterRecord();
        contract.setPublicId(ulidGenerator.next());
        applyContractReferences(contract, references);
        // The business number is set only on create, because updateContract leaves it unchanged.
        // Uniqueness is left to the database, which raises DuplicateKeyException, handled below.
        contract.setBusinessNo(normalizeCode(request.businessNo()));
        contract.setName(request.name().trim());
        contract.setOriginalAmount(amount);
        contract.setCurrency(currency(request.currency()));
        contract.setCreatedBy(principal.userId());
        contract.setUpdatedBy(principal.userId());
        try {
            mapper.insertContract(contract);
        } catch (DuplicateKeyException exception) {
            throw duplicate("同一公司下合同编号已存在");
        }
        ContractView response = contractView(mapper.findContract(contract.getPublicId()));
        // Contract audits are written with their company and project, unlike bank account and
        // dictionary audits.
        auditService.recordScoped(contract.getCompanyPublicId(), contract.getProjectPublicId(),
                "MASTERDATA_CONTRACT_CREATE", "CONTRACT", contract.getPublicId(), "SUCCESS",
                null, null, response);
        return response;
    }

    /**
     * Scope is checked twice: first against the stored company, project and amount, then against
     * the requested ones. For example, moving a contract from company A to company B and raising
     * its amount needs edit scope on A at the old amount and on B at the new amount.
     */
    @Transactional
    public ContractView updateContract(String contractId, ContractUpdateRequest request) {
        ContractMasterRecord contract = requireContract(contractId);
        authorizationService.requireScope("masterdata:contract:edit",
                contract.getCompanyPublicId(), contract.getProjectPublicId(),
                contract.getOriginalAmount());
        requireVersion(contract.getVersion(), request.version());
        requireState(contract.getStatus(), Set.of("DRAFT", "RETURNED"));
        ContractReferences references = contractReferences(
                request.companyId(), request.projectId(), request.counterpartyId());
        BigDecimal amount = amount(request.originalAmount());
        authorizationService.requireScope("masterdata:contract:edit",
                references.company().publicId(), references.project().publicId(), amount);
        ContractView before = contractView(contract);
        applyContractReferences(contract, references);
        contract.setName(request.name().trim());
        contract.setOriginalAmount(amount);
        contract.setCurrency(currency(request.currency()));
        contract.setUpdatedBy(identityContext.requirePrincipal().userId());
        if (mapper.updateContract(contract) != 1) {
            throw conflict();
        }
        ContractView response = contractView(mapper.findContract(contractId));
        // A second read supplies the post-update company and project for the audit scope, since
        // the view does not expose internal fields.
        ContractMasterRecord changed = mapper.findContract(contractId);
        auditService.recordScoped(changed.getCompanyPublicId(), changed.getProjectPublicId(),
                "MASTERDATA_CONTRACT_UPDATE", "CONTRACT", contractId, "SUCCESS",
                null, before, response);
        return response;
    }

    /**
     * Submits a draft or returned contract, with scope checked against the stored company, project
     * and amount.
     */
    @Transactional
    public ContractView submitContract(String contractId, long version) {
        ContractMasterRecord contract = requireContract(contractId);
        authorizationService.requireScope("masterdata:contract:submit",
                contract.getCompanyPublicId(), contract.getProjectPublicId(),
                contract.getOriginalAmount());
        requireVersion(contract.getVersion(), version);
        requireState(contract.getStatus(), Set.of("DRAFT", "RETURNED"));
        ContractView before = contractView(contract);
        long userId = identityContext.requirePrincipal().userId();
        if (mapper.submitContract(contract.getId(), version, userId) != 1) {
            throw conflict();
        }
        ContractView response = contractView(mapper.findContract(contractId));
        ContractMasterRecord changed = mapper.findContract(contractId);
        auditService.recordScoped(changed.getCompanyPublicId(), changed.getProjectPublicId(),
                "MASTERDATA_CONTRACT_SUBMIT", "CONTRACT", contractId, "SUCCESS",
                null, before, response);
        return response;
    }

    /**
     * Reviews a contract. Unlike bank accounts, only the submitter is excluded as reviewer here
     * and the creator is not, and approval does not check the counterparty's status.
     */
    @Transactional
    public ContractView reviewContract(String contractId, ReviewRequest request) {
        ContractMasterRecord contract = requireContract(contractId);
        authorizationService.requireScope("masterdata:contract:review",
                contract.getCompanyPublicId(), contract.getProjectPublicId(),
                contract.getOriginalAmount());
        requireVersion(contract.getVersion(), request.version());
        requireState(contract.getStatus(), Set.of("REVIEWING"));
        long userId = identityContext.requirePrincipal().userId();
        requireDifferentReviewer(contract.getSubmittedBy(), userId);
        ContractView before = contractView(contract);
        if (mapper.reviewContract(contract.getId(), request.version().longValue(), userId,
                reviewTarget(request.decision()), request.opinion().trim()) != 1) {
            throw conflict();
        }
        ContractView response = contractView(mapper.findContract(contractId));
        ContractMasterRecord changed = mapper.findContract(contractId);
        auditService.recordScoped(changed.getCompanyPublicId(), changed.getProjectPublicId(),
                "MASTERDATA_CONTRACT_REVIEW", "CONTRACT", contractId, "SUCCESS",
                request.opinion().trim(), before, response);
        return response;
    }

    /**
     * Disables an ACTIVE contract under the same scope, version and row-count rules.
     */
    @Transactional
    public ContractView disableContract(String contractId, long version) {
        ContractMasterRecord contract = requireContract(contractId);
        authorizationService.requireScope("masterdata:contract:disable",
                contract.getCompanyPublicId(), contract.getProjectPublicId(),
                contract.getOriginalAmount());
        requireVersion(contract.getVersion(), version);
        requireState(contract.getStatus(), Set.of("ACTIVE"));
        ContractView before = contractView(contract);
        if (mapper.disableContract(contract.getId(), version,
                identityContext.requirePrincipal().userId()) != 1) {
            throw conflict();
        }
        ContractView response = contractView(mapper.findContract(contractId));
        ContractMasterRecord changed = mapper.findContract(contractId);
        auditService.recordScoped(changed.getCompanyPublicId(), changed.getProjectPublicId(),
                "MASTERDATA_CONTRACT_DISABLE", "CONTRACT", contractId, "SUCCESS",
                null, before, response);
        return response;
    }

    /**
     * The resource name is validated before the permission check, so an unknown resource is always
     * a 400 error. Dictionary queries take no user or role, so every caller with global scope sees
     * the same rows.
     */
    @Transactional(readOnly = true)
    public PageResult<DictionaryView> listDictionaries(
            String resource, String keyword, String status, int page, int size) {
        String safeResource = dictionaryResource(resource);
        authorizationService.requireGlobalScope("masterdata:dictionary:view");
        Page request = page(page, size);
        String safeKeyword = nullableTrim(keyword, 100);
        String safeStatus = status(status);
        long total = mapper.countDictionaries(safeResource, safeKeyword, safeStatus);
        List<DictionaryView> items = mapper.listDictionaries(safeResource, safeKeyword, safeStatus,
                        request.size(), request.offset()).stream()
                .map(record -> dictionaryView(safeResource, record)).toList();
        return new PageResult<>(items, total, request.page(), request.size());
    }

    /**
     * Returns one dictionary entry of the given resource. Looking up an id that belongs to another
     * resource goes to the mapper with this resource name.
     */
    @Transactional(readOnly = true)
    public DictionaryView getDictionary(String resource, String dictionaryId) {
        String safeResource = dictionaryResource(resource);
        authorizationService.requireGlobalScope("masterdata:dictionary:view");
        return dictionaryView(safeResource, requireDictionary(safeResource, dictionaryId));
    }

    /**
     * Creates a draft dictionary entry. The code is normalized, and uniqueness is enforced by the
     * database through DuplicateKeyException.
     */
    @Transactional
    public DictionaryView createDictionary(String resource, DictionaryCreateRequest request) {
        String safeResource = dictionaryResource(resource);
        authorizationService.requireGlobalScope("masterdata:dictionary:create");
        FinancePrincipal principal = identityContext.requirePrincipal();
        DictionaryRecord record = new DictionaryRecord();
        record.setPublicId(ulidGenerator.next());
        record.setCode(normalizeCode(request.code()));
        record.setName(request.name().trim());
        // No current id is passed, because a new entry cannot already be named as its own parent.
        applyDictionaryFields(safeResource, record, request.parentId(), request.accountType(),
                request.auxiliaryRequired(), request.rate(), null);
        record.setCreatedBy(principal.userId());
        record.setUpdatedBy(principal.userId());
        try {
            mapper.insertDictionary(safeResource, record);
        } catch (DuplicateKeyException exception) {
            throw duplicate("字典编码已存在");
        }
        DictionaryView response = dictionaryView(
                safeResource, mapper.findDictionary(safeResource, record.getPublicId()));
        auditService.record("MASTERDATA_DICTIONARY_CREATE", dictionaryObjectType(safeResource),
                record.getPublicId(), "SUCCESS", null, null, response);
        return response;
    }

    /**
     * Updates name and resource-specific fields of a draft or returned entry; the code cannot
     * change after creation.
     */
    @Transactional
    public DictionaryView updateDictionary(
            String resource, String dictionaryId, DictionaryUpdateRequest request) {
        String safeResource = dictionaryResource(resource);
        authorizationService.requireGlobalScope("masterdata:dictionary:edit");
        DictionaryRecord record = requireDictionary(safeResource, dictionaryId);
        requireVersion(record.getVersion(), request.version());
        requireState(record.getStatus(), Set.of("DRAFT", "RETURNED"));
        DictionaryView before = dictionaryView(safeResource, record);
        record.setName(request.name().trim());
        applyDictionaryFields(safeResource, record, request.parentId(), request.accountType(),
                request.auxiliaryRequired(), request.rate(), dictionaryId);
        record.setUpdatedBy(identityContext.requirePrincipal().userId());
        if (mapper.updateDictionary(safeResource, record) != 1) {
            throw conflict();
        }
        DictionaryView response = dictionaryView(
                safeResource, mapper.findDictionary(safeResource, dictionaryId));
        auditService.record("MASTERDATA_DICTIONARY_UPDATE", dictionaryObjectType(safeResource),
                dictionaryId, "SUCCESS", null, before, response);
        return response;
    }

    /**
     * Submits a draft or returned dictionary entry for review under global submit scope.
     */
    @Transactional
    public DictionaryView submitDictionary(String resource, String dictionaryId, long version) {
        String safeResource = dictionaryResource(resource);
        authorizationService.requireGlobalScope("masterdata:dictionary:submit");
        DictionaryRecord record = requireDictionary(safeResource, dictionaryId);
        requireVersion(record.getVersion(), version);
        requireState(record.getStatus(), Set.of("DRAFT", "RETURNED"));
        DictionaryView before = dictionaryView(safeResource, record);
        long userId = identityContext.requirePrincipal().userId();
        if (mapper.submitDictionary(safeResource, record.getId(), version, userId) != 1) {
            throw conflict();
        }
        DictionaryView response = dictionaryView(
                safeResource, mapper.findDictionary(safeResource, dictionaryId));
        auditService.record("MASTERDATA_DICTIONARY_SUBMIT", dictionaryObjectType(safeResource),
                dictionaryId, "SUCCESS", null, before, response);
        return response;
    }

    /**
     * Reviews a dictionary entry; only the submitter is barred from reviewing it.
     */
    @Transactional
    public DictionaryView reviewDictionary(
            String resource, String dictionaryId, ReviewRequest request) {
        String safeResource = dictionaryResource(resource);
        authorizationService.requireGlobalScope("masterdata:dictionary:review");
        DictionaryRecord record = requireDictionary(safeResource, dictionaryId);
        requireVersion(record.getVersion(), request.version());
        requireState(record.getStatus(), Set.of("REVIEWING"));
        long userId = identityContext.requirePrincipal().userId();
        requireDifferentReviewer(record.getSubmittedBy(), userId);
        DictionaryView before = dictionaryView(safeResource, record);
        if (mapper.reviewDictionary(safeResource, record.getId(), request.version().longValue(),
                userId, reviewTarget(request.decision()), request.opinion().trim()) != 1) {
            throw conflict();
        }
        DictionaryView response = dictionaryView(
                safeResource, mapper.findDictionary(safeResource, dictionaryId));
        auditService.record("MASTERDATA_DICTIONARY_REVIEW", dictionaryObjectType(safeResource),
                dictionaryId, "SUCCESS", request.opinion().trim(), before, response);
        return response;
    }

    /**
     * Disables an ACTIVE dictionary entry under global disable scope.
     */
    @Transactional
    public DictionaryView disableDictionary(String resource, String dictionaryId, long version) {
        String safeResource = dictionaryResource(resource);
        authorizationService.requireGlobalScope("masterdata:dictionary:disable");
        DictionaryRecord record = requireDictionary(safeResource, dictionaryId);
        requireVersion(record.getVersion(), version);
        requireState(record.getStatus(), Set.of("ACTIVE"));
        DictionaryView before = dictionaryView(safeResource, record);
        if (mapper.disableDictionary(safeResource, record.getId(), version,
                identityContext.requirePrincipal().userId()) != 1) {
            throw conflict();
        }
        DictionaryView response = dictionaryView(
                safeResource, mapper.findDictionary(safeResource, dictionaryId));
        auditService.record("MASTERDATA_DICTIONARY_DISABLE", dictionaryObjectType(safeResource),
                dictionaryId, "SUCCESS", null, before, response);
        return response;
    }

    /**
     * Resolves a bank account owner. The id format is checked first, so a malformed id gives 400
     * even if the type is also wrong. A null type becomes the empty string and is rejected as a
     * validation error.
     */
    private Owner owner(String type, String ownerId) {
        validatePublicId(ownerId);
        String normalized = type == null ? "" : type.trim().toUpperCase(Locale.ROOT);
        if ("COMPANY".equals(normalized)) {
            MasterDataReferenceRecord company = mapper.findCompanyReference(ownerId);
            if (company == null) {
                throw notFound("所属公司不存在或未生效");
            }
            // A company owner fills the internal and public company ids. A counterparty owner
            // fills only counterpartyId, so requireOwnerScope then checks create permission with a
            // null company.
            return new Owner(normalized, company.id(), null, company.publicId(), company);
        }
        if ("COUNTERPARTY".equals(normalized)) {
            MasterDataReferenceRecord counterparty = mapper.findCounterpartyReference(ownerId);
            if (counterparty == null) {
                throw notFound("所属往来单位不存在或未生效");
            }
            return new Owner(normalized, null, counterparty.id(), null, counterparty);
        }
        throw validation("账户主体类型必须是 COMPANY 或 COUNTERPARTY");
    }

    /**
     * Validates all three id formats before any lookup, then performs all three lookups before any
     * null check, so missing references are reported in the order company, project, counterparty.
     */
    private ContractReferences contractReferences(String companyId, String projectId,
            String counterpartyId) {
        validatePublicId(companyId);
        validatePublicId(projectId);
        validatePublicId(counterpartyId);
        MasterDataReferenceRecord company = mapper.findCompanyReference(companyId);
        MasterDataReferenceRecord project = mapper.findProjectReference(projectId);
        MasterDataReferenceRecord counterparty = mapper.findCounterpartyReference(counterpartyId);
        if (company == null) {
            throw notFound("合同所属公司不存在或未生效");
        }
        if (project == null) {
            throw notFound("合同所属项目不存在或未生效");
        }
        if (counterparty == null) {
            throw notFound("合同相对方不存在或未生效");
        }
        // The project must belong to the chosen company; the check compares the company's public
        // id with the project's company public id.
        if (!company.publicId().equals(project.companyPublicId())) {
            throw validation("所选项目不属于合同公司");
        }
        // Only counterparties typed CUSTOMER, SUPPLIER or BOTH can be a contract party.
        if (!Set.of("CUSTOMER", "SUPPLIER", "BOTH").contains(counterparty.type())) {
            throw validation("合同相对方类型无效");
        }
        return new ContractReferences(company, project, counterparty);
    }

    /**
     * Copies internal id, public id and name of each reference onto the contract. The public ids
     * are what later scope checks and audits read from the record.
     */
    private void applyContractReferences(ContractMasterRecord target,
            ContractReferences references) {
        target.setCompanyId(references.company().id());
        target.setCompanyPublicId(references.company().publicId());
        target.setCompanyName(references.company().name());
        target.setProjectId(references.project().id());
        target.setProjectPublicId(references.project().publicId());
        target.setProjectName(references.project().name());
        target.setCounterpartyId(references.counterparty().id());
        target.setCounterpartyPublicId(references.counterparty().publicId());
        target.setCounterpartyName(references.counterparty().name());
    }

    /**
     * Clears all four resource-specific fields first, so values never carry over between
     * resources. On update, a blank parent id therefore removes an existing parent from a cost
     * category.
     */
    private void applyDictionaryFields(String resource, DictionaryRecord record, String parentId,
            String accountType, Boolean auxiliaryRequired, String rate,
            String currentPublicId) {
        record.setParentId(null);
        record.setAccountType(null);
        record.setAuxiliaryRequired(null);
        record.setRate(null);
        switch (resource) {
            case "departments" -> {
            }
            case "cost-categories" -> {
                if (parentId != null && !parentId.isBlank()) {
                    validatePublicId(parentId);
                    // Compares public ids, so only an entry naming itself directly as parent is
                    // caught here.
                    if (parentId.equals(currentPublicId)) {
                        throw validation("成本类别不能把自己设为上级");
                    }
                    // The parent must be found as a cost category reference, otherwise the request
                    // fails with 404. Its internal id, not the public id, is stored.
                    MasterDataReferenceRecord parent = mapper.findCostCategoryReference(parentId);
                    if (parent == null) {
                        throw notFound("上级成本类别不存在或未生效");
                    }
                    record.setParentId(parent.id());
                }
            }
            case "accounts" -> {
                // A null account type becomes the empty string and fails the membership check, so
                // the accounts resource always requires a type.
                String normalized = accountType == null ? "" : accountType.trim().toUpperCase(Locale.ROOT);
                if (!ACCOUNT_TYPES.contains(normalized)) {
                    throw validation("会计科目类型不符合要求");
                }
                record.setAccountType(normalized);
                // A null auxiliaryRequired flag is stored as false instead of null.
                record.setAuxiliaryRequired(Boolean.TRUE.equals(auxiliaryRequired));
            }
            // The tax-rates resource always requires a rate; rate() rejects a blank one.
            case "tax-rates" -> record.setRate(rate(rate));
            // Callers always pass a name already accepted by dictionaryResource, so this branch is
            // reached only if the set and this switch drift apart.
            default -> throw queryInvalid("不支持的财务字典资源");
        }
    }

    /**
     * Shared lookup for bank accounts: a bad id format gives 400 and an unknown id gives 404.
     */
    private BankAccountRecord requireBankAccount(String accountId) {
        validatePublicId(accountId);
        BankAccountRecord account = mapper.findBankAccount(accountId);
        if (account == null) {
            throw notFound("银行账户不存在");
        }
        return account;
    }

    /**
     * Same format-then-existence lookup for contracts.
     */
    private ContractMasterRecord requireContract(String contractId) {
        validatePublicId(contractId);
        ContractMasterRecord contract = mapper.findContract(contractId);
        if (contract == null) {
            throw notFound("合同不存在");
        }
        return contract;
    }

    /**
     * Same lookup for dictionary entries, restricted to the given resource.
     */
    private DictionaryRecord requireDictionary(String resource, String dictionaryId) {
        validatePublicId(dictionaryId);
        DictionaryRecord record = mapper.findDictionary(resource, dictionaryId);
        if (record == null) {
            throw notFound("财务字典记录不存在");
        }
        return record;
    }

    /**
     * Builds the response view. Actions are scoped by the account's company public id with no
     * project, which is null for counterparty-owned accounts.
     */
    private BankAccountView bankAccountView(BankAccountRecord account) {
        Set<String> actions = lifecycleActions(
                "masterdata:bank-account", account.getStatus(),
                account.getCompanyPublicId(), null, account.getSubmittedBy());
        // A null internal company id marks a counterparty owner, so both the owner id and the
        // owner name are taken from the counterparty fields.
        String ownerId = account.getCompanyId() == null ? account.getCounterpartyPublicId()
                : account.getCompanyPublicId();
        String ownerName = account.getCompanyId() == null ? account.getCounterpartyName()
                : account.getCompanyName();
        return new BankAccountView(
                account.getPublicId(), account.getOwnerType(),
                new MasterDataReferenceView(ownerId, null, ownerName),
                account.getAccountCategory(), account.getAccountName(), account.getBankName(),
                account.getMaskedAccountNo(), account.getVersionNo(), account.getValidFrom().toLocalDate(),
                account.getValidTo() == null ? null : account.getValidTo().toLocalDate(),
                account.getStatus(), account.getVersion(), account.getCreatedAt(), account.getUpdatedAt(),
                actions);
    }

    /**
     * Builds the contract view. Amounts go through decimal() so they are returned as plain
     * strings, and missing change or settlement amounts stay null.
     */
    private ContractView contractView(ContractMasterRecord contract) {
        Set<String> actions = lifecycleActions(
                "masterdata:contract", contract.getStatus(),
                contract.getCompanyPublicId(), contract.getProjectPublicId(), contract.getSubmittedBy());
        return new ContractView(
                contract.getPublicId(),
                new MasterDataReferenceView(contract.getCompanyPublicId(), null, contract.getCompanyName()),
                new MasterDataReferenceView(contract.getProjectPublicId(), null, contract.getProjectName()),
                new MasterDataReferenceView(
                        contract.getCounterpartyPublicId(), null, contract.getCounterpartyName()),
                contract.getBusinessNo(), contract.getName(), decimal(contract.getOriginalAmount()),
                decimal(contract.getApprovedChangeAmount()), decimal(contract.getSettlementAmount()),
                contract.getCurrency(), contract.getStatus(), contract.getVersion(),
                contract.getCreatedAt(), contract.getUpdatedAt(), actions);
    }

    /**
     * Dictionary actions are computed with null company and project, and a parent reference is
     * included only when the record has a parent public id.
     */
    private DictionaryView dictionaryView(String resource, DictionaryRecord record) {
        Set<String> actions = lifecycleActions(
                "masterdata:dictionary", record.getStatus(), null, null, record.getSubmittedBy());
        MasterDataReferenceView parent = record.getParentPublicId() == null ? null
                : new MasterDataReferenceView(record.getParentPublicId(), null, record.getParentName());
        return new DictionaryView(
                record.getPublicId(), resource, record.getCode(), record.getName(), parent,
                record.getAccountType(), record.getAuxiliaryRequired(), decimal(record.getRate()),
                record.getStatus(), record.getVersion(), record.getCreatedAt(), record.getUpdatedAt(),
                actions);
    }

    /**
     * Lists the next actions the current user may take: EDIT and SUBMIT for DRAFT or RETURNED,
     * REVIEW for REVIEWING, and DISABLE for ACTIVE, each only if hasScope grants permissionPrefix
     * plus the action suffix. The result is an unmodifiable copy.
     */
    private Set<String> lifecycleActions(String permissionPrefix, String status,
            String companyPublicId, String projectPublicId, Long submittedBy) {
        Set<String> actions = new LinkedHashSet<>();
        if (Set.of("DRAFT", "RETURNED").contains(status)
                && authorizationService.hasScope(permissionPrefix + ":edit",
                companyPublicId, projectPublicId)) {
            actions.add("EDIT");
        }
        if (Set.of("DRAFT", "RETURNED").contains(status)
                && authorizationService.hasScope(permissionPrefix + ":submit",
                companyPublicId, projectPublicId)) {
            actions.add("SUBMIT");
        }
        // REVIEW is hidden from the submitter. For example, a record submitted by user 7 and
        // viewed by user 7 shows no REVIEW action even with review scope; a null submitter does
        // not hide it. The boxed Long is unboxed for the comparison.
        if ("REVIEWING".equals(status)
                && (submittedBy == null || submittedBy != identityContext.requirePrincipal().userId())
                && authorizationService.hasScope(permissionPrefix + ":review",
                companyPublicId, projectPublicId)) {
            actions.add("REVIEW");
        }
        if ("ACTIVE".equals(status)
                && authorizationService.hasScope(permissionPrefix + ":disable",
                companyPublicId, projectPublicId)) {
            actions.add("DISABLE");
        }
        return Set.copyOf(actions);
    }

    /**
     * Maps reference rows to id, code and name views, keeping the order of the mapper's list.
     */
    private List<MasterDataReferenceView> referenceViews(List<MasterDataReferenceRecord> records) {
        return records.stream().map(record -> new MasterDataReferenceView(
                record.publicId(), record.code(), record.name())).toList();
    }

    /**
     * Bank accounts are scoped only by company, with no project.
     */
    private void requireBankScope(String permissionCode, BankAccountRecord account) {
        authorizationService.requireScope(permissionCode, account.getCompanyPublicId(), null);
    }

    private void requireOwnerScope(String permissionCode, Owner owner) {
        authorizationService.requireScope(permissionCode, owner.companyPublicId(), null);
    }

    /**
     * Writes all three protected forms together, so the ciphertext, the hash and the mask always
     * describe the same number.
     */
    private void applyProtectedAccount(
            BankAccountRecord account,
            BankAccountProtector.ProtectedAccount protectedAccount) {
        account.setAccountNoCiphertext(protectedAccount.ciphertext());
        account.setAccountNoHash(protectedAccount.hash());
        account.setMaskedAccountNo(protectedAccount.masked());
    }

    /**
     * Turns an IllegalArgumentException from the protector into a 422 validation error that
     * carries the protector's message.
     */
    private BankAccountProtector.ProtectedAccount protect(String accountNo) {
        try {
            return accountProtector.protect(accountNo);
        } catch (IllegalArgumentException exception) {
            throw validation(exception.getMessage());
        }
    }

    /**
     * An end date equal to the start date is allowed, and a null end date means open-ended.
     */
    private void validateValidity(LocalDate validFrom, LocalDate validTo) {
        if (validTo != null && validTo.isBefore(validFrom)) {
            throw validation("失效日期不能早于生效日期");
        }
    }

    /**
     * Normalizes and checks the category against ACCOUNT_CATEGORIES.
     */
    private String accountCategory(String value) {
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        if (!ACCOUNT_CATEGORIES.contains(normalized)) {
            throw validation("账户类别必须是 BASIC、GENERAL、SPECIAL、PROJECT 或 OTHER");
        }
        return normalized;
    }

    /**
     * Parses a contract amount to exactly two decimals. RoundingMode.UNNECESSARY throws when
     * digits would be lost, so "12.3" becomes 12.30 but "12.345" is rejected.
     */
    private BigDecimal amount(String value) {
        try {
            BigDecimal amount = new BigDecimal(value).setScale(2, RoundingMode.UNNECESSARY);
            // Precision counts the two decimals, so at most 18 integer digits pass. Negative
            // values such as "-0.01" are pushed into the same catch block and rejected there.
            if (amount.signum() < 0 || amount.precision() > 20) {
                throw new ArithmeticException();
            }
            return amount;
        } catch (NumberFormatException | ArithmeticException exception) {
            throw validation("合同金额必须是非负数且最多保留两位小数");
        }
    }

    /**
     * Parses a tax rate to six decimals within 0 to 1 inclusive. For example, "0.13" becomes
     * 0.130000, while "1.5" and "0.1234567" are rejected.
     */
    private BigDecimal rate(String value) {
        if (value == null || value.isBlank()) {
            throw validation("税率不能为空");
        }
        try {
            BigDecimal rate = new BigDecimal(value).setScale(6, RoundingMode.UNNECESSARY);
            if (rate.compareTo(BigDecimal.ZERO) < 0 || rate.compareTo(BigDecimal.ONE) > 0) {
                throw new ArithmeticException();
            }
            return rate;
        } catch (NumberFormatException | ArithmeticException exception) {
            throw validation("税率必须在 0 到 1 之间且最多保留六位小数");
        }
    }

    /**
     * Only the shape is checked: " cny " becomes CNY, and any three letters pass whether or not
     * they are a real currency code.
     */
    private String currency(String value) {
        String currency = value.trim().toUpperCase(Locale.ROOT);
        if (!currency.matches("[A-Z]{3}")) {
            throw validation("币种必须使用三位 ISO 代码");
        }
        return currency;
    }

    /**
     * Exact match with no trimming or case change, so "Accounts" or " accounts" is a 400 error.
     */
    private String dictionaryResource(String resource) {
        if (resource == null || !DICTIONARY_RESOURCES.contains(resource)) {
            throw queryInvalid("不支持的财务字典资源");
        }
        return resource;
    }

    /**
     * Maps a resource name to the object type written in audit entries.
     */
    private String dictionaryObjectType(String resource) {
        return switch (resource) {
            case "departments" -> "DEPARTMENT";
            case "cost-categories" -> "COST_CATEGORY";
            case "accounts" -> "ACCOUNT";
            case "tax-rates" -> "TAX_RATE";
            default -> throw queryInvalid("不支持的财务字典资源");
        };
    }

    /**
     * Maps a review decision to the target status after trimming and upper-casing: APPROVE gives
     * ACTIVE and RETURN gives RETURNED.
     */
    private String reviewTarget(String decision) {
        return switch (decision.trim().toUpperCase(Locale.ROOT)) {
            case "APPROVE" -> "ACTIVE";
            case "RETURN" -> "RETURNED";
            default -> throw validation("复核结论必须是 APPROVE 或 RETURN");
        };
    }

    /**
     * Null or blank means no status filter; other input is upper-cased and must be in STATUSES.
     */
    private String status(String status) {
        if (status == null || status.isBlank()) {
            return null;
        }
        String normalized = status.trim().toUpperCase(Locale.ROOT);
        if (!STATUSES.contains(normalized)) {
            throw queryInvalid("状态筛选值不存在");
        }
        return normalized;
    }

    /**
     * Pages start at 1, and size must be 20, 50 or 100. The offset is (page - 1) * size, so page 3
     * with size 50 gives offset 100. multiplyExact throws ArithmeticException if that product
     * overflows an int.
     */
    private Page page(int page, int size) {
        if (page < 1 || !Set.of(20, 50, 100).contains(size)) {
            throw queryInvalid("分页参数不符合要求");
        }
        return new Page(page, size, Math.multiplyExact(page - 1, size));
    }

    /**
     * NFKC folds compatibility characters such as full-width letters to their plain forms before
     * trimming and upper-casing, so the same code typed differently stores one value. The result
     * must be 1 to 64 characters.
     */
    private String normalizeCode(String value) {
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFKC)
                .trim().toUpperCase(Locale.ROOT);
        if (normalized.isBlank() || normalized.length() > 64) {
            throw validation("业务编码格式不符合要求");
        }
        return normalized;
    }

    /**
     * Null or blank becomes null, meaning no filter. A trimmed value longer than maxLength is a
     * 400 error rather than being cut.
     */
    private String nullableTrim(String value, int maxLength) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.length() > maxLength) {
            throw queryInvalid("查询条件过长");
        }
        return trimmed;
    }

    /**
     * Used for path ids and body ids alike, so a malformed owner, company or parent id in a
     * request body is also reported as a query parameter error.
     */
    private void validatePublicId(String value) {
        if (value == null || !value.matches(ULID_PATTERN)) {
            throw new BusinessException(HttpStatus.BAD_REQUEST,
                    ErrorCode.QUERY_PARAMETER_INVALID, "公开编号格式不正确");
        }
    }

    /**
     * A stale version gives the same 409 VERSION_CONFLICT as a failed one-row update.
     */
    private void requireVersion(long current, long requested) {
        if (current != requested) {
            throw conflict();
        }
    }

    /**
     * A disallowed current status gives 409 with INVALID_STATE_TRANSITION, checked after the
     * version, so a stale request reports the version conflict first.
     */
    private void requireState(String current, Set<String> allowed) {
        if (!allowed.contains(current)) {
            throw new BusinessException(HttpStatus.CONFLICT,
                    ErrorCode.INVALID_STATE_TRANSITION, "当前状态不允许执行该操作");
        }
    }

    /**
     * Blocks review only by the submitter; a null submitter never blocks.
     */
    private void requireDifferentReviewer(Long submittedBy, long userId) {
        if (submittedBy != null && submittedBy == userId) {
            throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY,
                    ErrorCode.SOD_VIOLATION, "提交人与复核人不能是同一人");
        }
    }

    /**
     * Blocks review by the creator or by the submitter, for records that track both.
     */
    private void requireDifferentReviewer(long maker, Long submittedBy, long userId) {
        if (maker == userId || (submittedBy != null && submittedBy == userId)) {
            throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY,
                    ErrorCode.SOD_VIOLATION, "经办人与复核人不能是同一人");
        }
    }

    /**
     * toPlainString avoids exponent notation, so a value such as 1E+3 is returned as "1000".
     */
    private String decimal(BigDecimal value) {
        return value == null ? null : value.toPlainString();
    }

    /**
     * 409 with DUPLICATE_RESOURCE for uniqueness failures found by pre-checks or by
     * DuplicateKeyException.
     */
    private BusinessException duplicate(String message) {
        return new BusinessException(HttpStatus.CONFLICT, ErrorCode.DUPLICATE_RESOURCE, message);
    }

    private BusinessException conflict() {
        return new BusinessException(
                HttpStatus.CONFLICT, ErrorCode.VERSION_CONFLICT, "数据已被其他用户更新，请刷新后重试");
    }

    /**
     * 422 for bad field values in a request body, as opposed to queryInvalid's 400 for bad query
     * input.
     */
    private BusinessException validation(String message) {
        return new BusinessException(
                HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED, message);
    }

    /**
     * 404 for missing records and for references that are missing or not yet in effect.
     */
    private BusinessException notFound(String message) {
        return new BusinessException(HttpStatus.NOT_FOUND, ErrorCode.RESOURCE_NOT_FOUND, message);
    }

    private BusinessException queryInvalid(String message) {
        return new BusinessException(
                HttpStatus.BAD_REQUEST, ErrorCode.QUERY_PARAMETER_INVALID, message);
    }

    /**
     * Validated paging, with the offset worked out once in page().
     */
    private record Page(int page, int size, int offset) {
    }

    /**
     * Resolved bank account owner. Exactly one of companyId and counterpartyId is set, and
     * companyPublicId is set only for company owners.
     */
    private record Owner(
            String type,
            Long companyId,
            Long counterpartyId,
            String companyPublicId,
            MasterDataReferenceRecord record) {
    }

    /**
     * The three resolved contract references, already checked for existence, company-project match
     * and counterparty type.
     */
    private record ContractReferences(
            MasterDataReferenceRecord company,
            MasterDataReferenceRecord project,
            MasterDataReferenceRecord counterparty) {
    }
}
