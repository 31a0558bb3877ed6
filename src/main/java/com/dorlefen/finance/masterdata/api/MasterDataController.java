/*
 * Exposes master data under /api/v1/masterdata as REST endpoints and hands each request to one of
 * four application services, wrapping the result with ApiResponse.ok. Companies and counterparties
 * go to the main service; reference options, bank accounts, contracts and the four dictionary
 * kinds go to the catalog service; version history and legacy identifiers each have their own
 * service. Companies, counterparties, bank accounts, contracts and dictionaries share one
 * lifecycle of create, list, get, patch, submit, review and disable, and the last three take a
 * version from the request body. Every endpoint carries a @PreAuthorize guard, which Spring
 * Security evaluates before the method body runs. List endpoints split a PageResult into items and
 * meta.
 */
package com.dorlefen.finance.masterdata.api;

import com.dorlefen.finance.masterdata.application.CatalogMasterDataApplicationService;
import com.dorlefen.finance.masterdata.application.LegacyIdentifierApplicationService;
import com.dorlefen.finance.masterdata.application.MasterDataApplicationService;
import com.dorlefen.finance.masterdata.application.MasterDataVersionApplicationService;
import com.dorlefen.finance.shared.api.ApiResponse;
import com.dorlefen.finance.shared.api.PageResult;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/masterdata")
public class MasterDataController {

    /**
     * Handles companies and counterparties, including their submit, review and disable steps.
     */
    private final MasterDataApplicationService service;

    /**
     * Serves the reference option lists and the bank account, contract and dictionary endpoints.
     */
    private final CatalogMasterDataApplicationService catalogService;

    /**
     * Used only by the version history endpoint, whose guard separately calls canView on a bean
     * named masterDataVersionApplicationService.
     */
    private final MasterDataVersionApplicationService versionService;

    /**
     * Backs the four legacy identifier endpoints: list, create, resolve and disable.
     */
    private final LegacyIdentifierApplicationService legacyIdentifierService;

    /**
     * Spring injects all four services through the constructor, so each must exist as a bean
     * before the controller can be created.
     */
    public MasterDataController(
            MasterDataApplicationService service,
            CatalogMasterDataApplicationService catalogService,
            MasterDataVersionApplicationService versionService,
            LegacyIdentifierApplicationService legacyIdentifierService) {
        this.service = service;
        this.catalogService = catalogService;
        this.versionService = versionService;
        this.legacyIdentifierService = legacyIdentifierService;
    }

    @PostMapping("/companies")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:company:create')")
    public ApiResponse<CompanyView> createCompany(@Valid @RequestBody CompanyCreateRequest request) {
        return ApiResponse.ok(service.createCompany(request));
    }

    /**
     * keyword and status are optional and reach the service as null when absent. page defaults to
     * 1 and size to 20, and a value that is not an integer fails binding before the method runs.
     */
    @GetMapping("/companies")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:company:view')")
    public ApiResponse<List<CompanyView>> listCompanies(
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) String status,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int size) {
        // The page's items become the response data and its meta is passed alongside, so paging
        // details stay out of the list itself.
        PageResult<CompanyView> result = service.listCompanies(keyword, status, page, size);
        return ApiResponse.ok(result.items(), result.meta());
    }

    /**
     * The controller does no lookup of its own; the path's publicId goes straight to the service.
     */
    @GetMapping("/companies/{publicId}")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:company:view')")
    public ApiResponse<CompanyView> getCompany(@PathVariable String publicId) {
        return ApiResponse.ok(service.getCompany(publicId));
    }

    /**
     * Bound to PATCH with a CompanyUpdateRequest body: the path's publicId selects the record, and
     * the body is validated before the service applies it.
     */
    @PatchMapping("/companies/{publicId}")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:company:edit')")
    public ApiResponse<CompanyView> updateCompany(
            @PathVariable String publicId,
            @Valid @RequestBody CompanyUpdateRequest request) {
        return ApiResponse.ok(service.updateCompany(publicId, request));
    }

    /**
     * Only the body's version reaches the service, but the whole body must still be present and
     * valid, so a missing or negative version is rejected by VersionCommandRequest's constraints
     * first.
     */
    @PostMapping("/companies/{publicId}/submit")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:company:submit')")
    public ApiResponse<CompanyView> submitCompany(
            @PathVariable String publicId,
            @Valid @RequestBody VersionCommandRequest request) {
        return ApiResponse.ok(service.submitCompany(publicId, request.version()));
    }

    /**
     * Unlike submit and disable, the whole ReviewRequest is forwarded, so the service receives the
     * decision and opinion along with the version.
     */
    @PostMapping("/companies/{publicId}/review")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:company:review')")
    public ApiResponse<CompanyView> reviewCompany(
            @PathVariable String publicId,
            @Valid @RequestBody ReviewRequest request) {
        return ApiResponse.ok(service.reviewCompany(publicId, request));
    }

    /**
     * Same shape as submit: it needs its own disable permission, and only the body's version is
     * forwarded.
     */
    @PostMapping("/companies/{publicId}/disable")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:company:disable')")
    public ApiResponse<CompanyView> disableCompany(
            @PathVariable String publicId,
            @Valid @RequestBody VersionCommandRequest request) {
        return ApiResponse.ok(service.disableCompany(publicId, request.version()));
    }

    /**
     * Counterparty endpoints mirror the company ones on the main service, each checked against its
     * own masterdata:counterparty permission.
     */
    @PostMapping("/counterparties")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:counterparty:create')")
    public ApiResponse<CounterpartyView> createCounterparty(
            @Valid @RequestBody CounterpartyCreateRequest request) {
        return ApiResponse.ok(service.createCounterparty(request));
    }

    /**
     * Adds an optional type filter next to keyword and status; each of the three is passed as null
     * when omitted.
     */
    @GetMapping("/counterparties")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:counterparty:view')")
    public ApiResponse<List<CounterpartyView>> listCounterparties(
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) String status,
            @RequestParam(required = false) String type,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int size) {
        PageResult<CounterpartyView> result = service.listCounterparties(keyword, status, type, page, size);
        return ApiResponse.ok(result.items(), result.meta());
    }

    @GetMapping("/counterparties/{publicId}")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:counterparty:view')")
    public ApiResponse<CounterpartyView> getCounterparty(@PathVariable String publicId) {
        return ApiResponse.ok(service.getCounterparty(publicId));
    }

    @PatchMapping("/counterparties/{publicId}")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:counterparty:edit')")
    public ApiResponse<CounterpartyView> updateCounterparty(
            @PathVariable String publicId,
            @Valid @RequestBody CounterpartyUpdateRequest request) {
        return ApiResponse.ok(service.updateCounterparty(publicId, request));
    }

    /**
     * Submit, review and disable for counterparties follow the company rules: submit and disable
     * forward only the version, while review forwards the full ReviewRequest.
     */
    @PostMapping("/counterparties/{publicId}/submit")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:counterparty:submit')")
    public ApiResponse<CounterpartyView> submitCounterparty(
            @PathVariable String publicId,
            @Valid @RequestBody VersionCommandRequest request) {
        return ApiResponse.ok(service.submitCounterparty(publicId, request.version()));
    }

    @PostMapping("/counterparties/{publicId}/review")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:counterparty:review')")
    public ApiResponse<CounterpartyView> reviewCounterparty(
            @PathVariable String publicId,
            @Valid @RequestBody ReviewRequest request) {
        return ApiResponse.ok(service.reviewCounterparty(publicId, request));
    }

    @PostMapping("/counterparties/{publicId}/disable")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:counterparty:disable')")
    public ApiResponse<CounterpartyView> disableCounterparty(
            @PathVariable String publicId,
            @Valid @RequestBody VersionCommandRequest request) {
        return ApiResponse.ok(service.disableCounterparty(publicId, request.version()));
    }

    /**
     * Guarded by the company view permission rather than one of its own, so any caller allowed to
     * view companies can read the company, project, counterparty and cost category option lists.
     */
    @GetMapping("/references")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:company:view')")
    public ApiResponse<MasterDataReferenceOptionsView> references() {
        return ApiResponse.ok(catalogService.references());
    }

    /**
     * Bank account endpoints follow the company lifecycle but go to the catalog service and are
     * checked against masterdata:bank-account permissions.
     */
    @PostMapping("/bank-accounts")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:bank-account:create')")
    public ApiResponse<BankAccountView> createBankAccount(@Valid @RequestBody BankAccountCreateRequest request) {
        return ApiResponse.ok(catalogService.createBankAccount(request));
    }

    /**
     * Same paging defaults as the other lists: page 1 and size 20 when the parameters are absent.
     */
    @GetMapping("/bank-accounts")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:bank-account:view')")
    public ApiResponse<List<BankAccountView>> listBankAccounts(
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) String status,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int size) {
        PageResult<BankAccountView> result = catalogService.listBankAccounts(keyword, status, page, size);
        return ApiResponse.ok(result.items(), result.meta());
    }

    @GetMapping("/bank-accounts/{publicId}")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:bank-account:view')")
    public ApiResponse<BankAccountView> getBankAccount(@PathVariable String publicId) {
        return ApiResponse.ok(catalogService.getBankAccount(publicId));
    }

    @PatchMapping("/bank-accounts/{publicId}")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:bank-account:edit')")
    public ApiResponse<BankAccountView> updateBankAccount(@PathVariable String publicId,
            @Valid @RequestBody BankAccountUpdateRequest request) {
        return ApiResponse.ok(catalogService.updateBankAccount(publicId, request));
    }

    /**
     * As for companies, submit and disable send only the version to the catalog service, and
     * review sends the full ReviewRequest.
     */
    @PostMapping("/bank-accounts/{publicId}/submit")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:bank-account:submit')")
    public ApiResponse<BankAccountView> submitBankAccount(@PathVariable String publicId,
            @Valid @RequestBody VersionCommandRequest request) {
        return ApiResponse.ok(catalogService.submitBankAccount(publicId, request.version()));
    }

    @PostMapping("/bank-accounts/{publicId}/review")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:bank-account:review')")
    public ApiResponse<BankAccountView> reviewBankAccount(@PathVariable String publicId,
            @Valid @RequestBody ReviewRequest request) {
        return ApiResponse.ok(catalogService.reviewBankAccount(publicId, request));
    }

    @PostMapping("/bank-accounts/{publicId}/disable")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:bank-account:disable')")
    public ApiResponse<BankAccountView> disableBankAccount(@PathVariable String publicId,
            @Valid @RequestBody VersionCommandRequest request) {
        return ApiResponse.ok(catalogService.disableBankAccount(publicId, request.version()));
    }

    /**
     * Contract endpoints repeat the bank account pattern on the catalog service under
     * masterdata:contract permissions.
     */
    @PostMapping("/contracts")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:contract:create')")
    public ApiResponse<ContractView> createContract(@Valid @RequestBody ContractCreateRequest request) {
        return ApiResponse.ok(catalogService.createContract(request));
    }

    @GetMapping("/contracts")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:contract:view')")
    public ApiResponse<List<ContractView>> listContracts(@RequestParam(required = false) String keyword,
            @RequestParam(required = false) String status, @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int size) {
        PageResult<ContractView> result = catalogService.listContracts(keyword, status, page, size);
        return ApiResponse.ok(result.items(), result.meta());
    }

    @GetMapping("/contracts/{publicId}")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:contract:view')")
    public ApiResponse<ContractView> getContract(@PathVariable String publicId) {
        return ApiResponse.ok(catalogService.getContract(publicId));
    }

    @PatchMapping("/contracts/{publicId}")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:contract:edit')")
    public ApiResponse<ContractView> updateContract(@PathVariable String publicId,
            @Valid @RequestBody ContractUpdateRequest request) {
        return ApiResponse.ok(catalogService.updateContract(publicId, request));
    }

    /**
     * Contract submit, review and disable keep the same version handling as the other resources.
     */
    @PostMapping("/contracts/{publicId}/submit")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:contract:submit')")
    public ApiResponse<ContractView> submitContract(@PathVariable String publicId,
            @Valid @RequestBody VersionCommandRequest request) {
        return ApiResponse.ok(catalogService.submitContract(publicId, request.version()));
    }

    @PostMapping("/contracts/{publicId}/review")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:contract:review')")
    public ApiResponse<ContractView> reviewContract(@PathVariable String publicId,
            @Valid @RequestBody ReviewRequest request) {
        return ApiResponse.ok(catalogService.reviewContract(publicId, request));
    }

    @PostMapping("/contracts/{publicId}/disable")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:contract:disable')")
    public ApiResponse<ContractView> disableContract(@PathVariable String publicId,
            @Valid @RequestBody VersionCommandRequest request) {
        return ApiResponse.ok(catalogService.disableContract(publicId, request.version()));
    }

    /**
     * The regex on the path variable limits resource to departments, cost-categories, accounts or
     * tax-rates, so these mappings never capture the companies, counterparties, bank-accounts or
     * contracts routes. The matched text itself is passed on; for example, POST
     * /api/v1/masterdata/tax-rates gives resource = "tax-rates". One masterdata:dictionary:create
     * permission covers all four kinds.
     */
    @PostMapping("/{resource:departments|cost-categories|accounts|tax-rates}")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:dictionary:create')")
    public ApiResponse<DictionaryView> createDictionary(@PathVariable String resource,
            @Valid @RequestBody DictionaryCreateRequest request) {
        return ApiResponse.ok(catalogService.createDictionary(resource, request));
    }

    /**
     * A single dictionary view permission covers every kind; resource alone tells the catalog
     * service which kind to list.
     */
    @GetMapping("/{resource:departments|cost-categories|accounts|tax-rates}")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:dictionary:view')")
    public ApiResponse<List<DictionaryView>> listDictionaries(@PathVariable String resource,
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) String status,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int size) {
        PageResult<DictionaryView> result = catalogService.listDictionaries(resource, keyword, status, page, size);
        return ApiResponse.ok(result.items(), result.meta());
    }

    /**
     * Both resource and publicId are forwarded, so the service receives the dictionary kind
     * together with the record id.
     */
    @GetMapping("/{resource:departments|cost-categories|accounts|tax-rates}/{publicId}")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:dictionary:view')")
    public ApiResponse<DictionaryView> getDictionary(@PathVariable String resource,
            @PathVariable String publicId) {
        return ApiResponse.ok(catalogService.getDictionary(resource, publicId));
    }

    @PatchMapping("/{resource:departments|cost-categories|accounts|tax-rates}/{publicId}")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:dictionary:edit')")
    public ApiResponse<DictionaryView> updateDictionary(@PathVariable String resource,
            @PathVariable String publicId,
            @Valid @RequestBody DictionaryUpdateRequest request) {
        return ApiResponse.ok(catalogService.updateDictionary(resource, publicId, request));
    }

    /**
     * Dictionary submit, review and disable pass resource and publicId plus the version, and
     * review also passes the decision and opinion.
     */
    @PostMapping("/{resource:departments|cost-categories|accounts|tax-rates}/{publicId}/submit")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:dictionary:submit')")
    public ApiResponse<DictionaryView> submitDictionary(@PathVariable String resource,
            @PathVariable String publicId,
            @Valid @RequestBody VersionCommandRequest request) {
        return ApiResponse.ok(catalogService.submitDictionary(resource, publicId, request.version()));
    }

    @PostMapping("/{resource:departments|cost-categories|accounts|tax-rates}/{publicId}/review")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:dictionary:review')")
    public ApiResponse<DictionaryView> reviewDictionary(@PathVariable String resource,
            @PathVariable String publicId,
            @Valid @RequestBody ReviewRequest request) {
        return ApiResponse.ok(catalogService.reviewDictionary(resource, publicId, request));
    }

    @PostMapping("/{resource:departments|cost-categories|accounts|tax-rates}/{publicId}/disable")
    @PreAuthorize("@authorizationService.hasPermission('masterdata:dictionary:disable')")
    public ApiResponse<DictionaryView> disableDictionary(@PathVariable String resource,
            @PathVariable String publicId,
            @Valid @RequestBody VersionCommandRequest request) {
        return ApiResponse.ok(catalogService.disableDictionary(resource, publicId, request.version()));
    }

    /**
     * Accepts eight resource kinds, including companies and counterparties but not projects.
     * Instead of a fixed permission, the guard calls canView on the
     * masterDataVersionApplicationService bean with #resource bound to the path text, for example
     * "contracts".
     */
    @GetMapping("/{resource:companies|departments|counterparties|bank-accounts|contracts|cost-categories|accounts|tax-rates}/{publicId}/versions")
    @Operation(operationId = "listMasterDataVersions", summary = "查询主数据版本记录")
    @PreAuthorize("@masterDataVersionApplicationService.canView(#resource)")
    public ApiResponse<List<MasterDataVersionView>> listMasterDataVersions(@PathVariable String resource,
            @PathVariable String publicId,
            @RequestParam(defaultValue = "1") int page,
            @Parameter(schema = @Schema(type = "integer", format = "int32", allowableValues = {"20", "50", "100"}))
            @RequestParam(defaultValue = "20") int size) {
        PageResult<MasterDataVersionView> result = versionService.listVersions(resource, publicId, page, size);
        return ApiResponse.ok(result.items(), result.meta());
    }

    /**
     * Unlike the versions route, this one also accepts projects, giving nine resource kinds.
     * status and keyword are optional filters passed as null when absent, and canView on the
     * legacyIdentifierApplicationService bean decides access from the resource text.
     */
    @GetMapping("/{resource:companies|departments|projects|counterparties|bank-accounts|contracts|cost-categories|accounts|tax-rates}/{publicId}/legacy-identifiers")
    @PreAuthorize("@legacyIdentifierApplicationService.canView(#resource)")
    public ApiResponse<List<LegacyIdentifierView>> listLegacyIdentifiers(
            @PathVariable String resource,
            @PathVariable String publicId,
            @RequestParam(required = false) String status,
            @RequestParam(required = false) String keyword,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int size) {
        // The service returns a MappingPage that pairs a PageResult with an allowedActions value.
        LegacyIdentifierApplicationService.MappingPage result = legacyIdentifierService.list(
                resource, publicId, status, keyword, page, size);
        // Copying the page's meta into a new LinkedHashMap leaves the page's own map untouched and
        // keeps its key order, with allowedActions appended last. If meta already holds that key,
        // put overwrites the value and keeps the key's earlier position.
        Map<String, Object> meta = new LinkedHashMap<>(result.page().meta());
        meta.put("allowedActions", result.allowedActions());
        return ApiResponse.ok(result.page().items(), meta);
    }

    /**
     * Creation is guarded by canEdit rather than canView, and the new mapping is tied to the
     * record named by resource and publicId.
     */
    @PostMapping("/{resource:companies|departments|projects|counterparties|bank-accounts|contracts|cost-categories|accounts|tax-rates}/{publicId}/legacy-identifiers")
    @PreAuthorize("@legacyIdentifierApplicationService.canEdit(#resource)")
    public ApiResponse<LegacyIdentifierView> createLegacyIdentifier(
            @PathVariable String resource,
            @PathVariable String publicId,
            @Valid @RequestBody LegacyIdentifierCreateRequest request) {
        return ApiResponse.ok(legacyIdentifierService.create(resource, publicId, request));
    }

    /**
     * Looks up by sourceSystem and legacyCode instead of a publicId. Both request parameters are
     * required, so leaving out either one fails before the method runs. The fixed resolve segment
     * keeps this path apart from the per-record routes, for example GET
     * /api/v1/masterdata/companies/legacy-identifiers/resolve?sourceSystem=...&legacyCode=...
     */
    @GetMapping("/{resource:companies|departments|projects|counterparties|bank-accounts|contracts|cost-categories|accounts|tax-rates}/legacy-identifiers/resolve")
    @PreAuthorize("@legacyIdentifierApplicationService.canView(#resource)")
    public ApiResponse<LegacyIdentifierResolutionView> resolveLegacyIdentifier(
            @PathVariable String resource,
            @RequestParam String sourceSystem,
            @RequestParam String legacyCode) {
        return ApiResponse.ok(legacyIdentifierService.resolve(resource, sourceSystem, legacyCode));
    }

    /**
     * Needs both the owning record's publicId and the mapping's own mappingPublicId, plus the
     * version from the body. Like create, it requires canEdit.
     */
    @PostMapping("/{resource:companies|departments|projects|counterparties|bank-accounts|contracts|cost-categories|accounts|tax-rates}/{publicId}/legacy-identifiers/{mappingPublicId}/disable")
    @PreAuthorize("@legacyIdentifierApplicationService.canEdit(#resource)")
    public ApiResponse<LegacyIdentifierView> disableLegacyIdentifier(
            @PathVariable String resource,
            @PathVariable String publicId,
            @PathVariable String mappingPublicId,
            @Valid @RequestBody VersionCommandRequest request) {
        return ApiResponse.ok(legacyIdentifierService.disable(
                resource, publicId, mappingPublicId, request.version()));
    }
}
