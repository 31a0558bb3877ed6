/*
 * Lists the audited change history of one master-data record, one page at a time. A resource key
 * such as "companies" selects an entry in a fixed table that gives the audit object type, the
 * action code prefix and the view permission. listVersions first checks the key, then loads the
 * record through its owning service, and only then counts and pages audit rows from the mapper.
 * Each row's before and after JSON is parsed, stripped of allowedActions and masked, and the
 * version and status come from the newer snapshot. canView only checks the permission for a key
 * and reads no data.
 */
package com.dorlefen.finance.masterdata.application;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dorlefen.finance.masterdata.api.MasterDataVersionView;
import com.dorlefen.finance.masterdata.infrastructure.MasterDataVersionMapper;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.api.PageResult;
import com.dorlefen.finance.shared.security.AuthorizationService;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MasterDataVersionApplicationService {

    /**
     * Several keys share the MASTERDATA_DICTIONARY_ prefix and the dictionary view permission, so
     * the object type is what tells their histories apart. A key absent here gives null, which
     * definition turns into a bad request and canView turns into false.
     */
    private static final Map<String, ResourceDefinition> RESOURCES = Map.of(
            "companies", new ResourceDefinition(
                    "COMPANY", "MASTERDATA_COMPANY_", "masterdata:company:view"),
            "departments", new ResourceDefinition(
                    "DEPARTMENT", "MASTERDATA_DICTIONARY_", "masterdata:dictionary:view"),
            "counterparties", new ResourceDefinition(
                    "COUNTERPARTY", "MASTERDATA_COUNTERPARTY_", "masterdata:counterparty:view"),
            "bank-accounts", new ResourceDefinition(
                    "BANK_ACCOUNT", "MASTERDATA_BANK_ACCOUNT_", "masterdata:bank-account:view"),
            "contracts", new ResourceDefinition(
                    "CONTRACT", "MASTERDATA_CONTRACT_", "masterdata:contract:view"),
            "cost-categories", new ResourceDefinition(
                    "COST_CATEGORY", "MASTERDATA_DICTIONARY_", "masterdata:dictionary:view"),
            "accounts", new ResourceDefinition(
                    "ACCOUNT", "MASTERDATA_DICTIONARY_", "masterdata:dictionary:view"),
            "tax-rates", new ResourceDefinition(
                    "TAX_RATE", "MASTERDATA_DICTIONARY_", "masterdata:dictionary:view")
    );

    private final MasterDataVersionMapper mapper;
    /**
     * These two services are used only to look up the record before its history is read; their
     * return values are discarded.
     */
    private final MasterDataApplicationService masterDataService;
    private final CatalogMasterDataApplicationService catalogService;
    private final AuthorizationService authorizationService;
    private final ObjectMapper objectMapper;

    public MasterDataVersionApplicationService(
            MasterDataVersionMapper mapper,
            MasterDataApplicationService masterDataService,
            CatalogMasterDataApplicationService catalogService,
            AuthorizationService authorizationService,
            ObjectMapper objectMapper
    ) {
        this.mapper = mapper;
        this.masterDataService = masterDataService;
        this.catalogService = catalogService;
        this.authorizationService = authorizationService;
        this.objectMapper = objectMapper;
    }

    /**
     * Unlike listVersions, an unknown key gives false here instead of an exception.
     */
    public boolean canView(String resource) {
        ResourceDefinition definition = RESOURCES.get(resource);
        return definition != null && authorizationService.hasPermission(definition.viewPermission());
    }

    /**
     * Order matters: the key is checked before the record lookup, and the lookup runs before any
     * audit query, so an exception from either stops the request before history is read. Count and
     * list get the same three filters, so total describes the same row set that is paged.
     */
    @Transactional(readOnly = true)
    public PageResult<MasterDataVersionView> listVersions(
            String resource,
            String publicId,
            int page,
            int size
    ) {
        ResourceDefinition definition = definition(resource);
        requireResourceAccess(resource, publicId);
        Page request = page(page, size);
        long total = mapper.count(definition.objectType(), publicId, definition.actionPrefix());
        List<MasterDataVersionView> items = mapper.list(
                definition.objectType(),
                publicId,
                definition.actionPrefix(),
                request.size(),
                request.offset()
        ).stream().map(this::view).toList();
        return new PageResult<>(items, total, request.page(), request.size());
    }

    /**
     * Every key in RESOURCES needs a case here; a key added only to the table would reach the
     * default branch and every request for it would fail as a bad request.
     */
    private void requireResourceAccess(String resource, String publicId) {
        switch (resource) {
            case "companies" -> masterDataService.getCompany(publicId);
            case "counterparties" -> masterDataService.getCounterparty(publicId);
            case "bank-accounts" -> catalogService.getBankAccount(publicId);
            case "contracts" -> catalogService.getContract(publicId);
            case "departments", "cost-categories", "accounts", "tax-rates" ->
                    catalogService.getDictionary(resource, publicId);
            default -> throw queryInvalid("不支持的主数据资源");
        }
    }

    /**
     * The after snapshot is preferred and before is the fallback, so a row with no after JSON
     * still shows its last state; for example before {"version":3,"status":"ACTIVE"} with after
     * null gives version 3 and status ACTIVE. A missing version field reads as 0, and a missing
     * status field gives null.
     */
    private MasterDataVersionView view(MasterDataVersionMapper.VersionRow row) {
        JsonNode before = snapshot(row.beforeJson());
        JsonNode after = snapshot(row.afterJson());
        JsonNode current = after != null && !after.isNull() ? after : before;
        long version = current == null ? 0 : current.path("version").asLong();
        String status = current == null || current.path("status").isMissingNode()
                ? null : current.path("status").asText();
        return new MasterDataVersionView(
                row.auditId(),
                version,
                status,
                row.actionCode(),
                row.actorName(),
                row.changedAt(),
                before,
                after
        );
    }

    /**
     * A null column gives null. Text that is not a JSON object, or that fails to parse, throws
     * IllegalStateException, which is a server error and not a bad request. allowedActions is
     * removed before masking.
     */
    private JsonNode snapshot(String json) {
        if (json == null) {
            return null;
        }
        try {
            JsonNode node = objectMapper.readTree(json);
            if (!(node instanceof ObjectNode)) {
                throw new IllegalStateException("主数据历史快照必须是 JSON 对象");
            }
            removeAllowedActions(node);
            maskSensitiveFields(node);
            return node;
        } catch (JsonProcessingException exception) {
            throw new IllegalStateException("主数据历史快照解析失败", exception);
        }
    }

    /**
     * Recurses through nested objects and arrays, so allowedActions is removed at every depth and
     * not only at the top level.
     */
    private void removeAllowedActions(JsonNode node) {
        if (node instanceof ObjectNode object) {
            object.remove("allowedActions");
            object.elements().forEachRemaining(this::removeAllowedActions);
        } else if (node instanceof ArrayNode array) {
            array.elements().forEachRemaining(this::removeAllowedActions);
        }
    }

    /**
     * A sensitive key has its whole value replaced with "***", whatever its type, so nothing
     * beneath that key is visited. Any other value is searched further, including objects inside
     * arrays.
     */
    private void maskSensitiveFields(JsonNode node) {
        if (node instanceof ObjectNode object) {
            object.properties().forEach(entry -> {
                if (isSensitiveField(entry.getKey())) {
                    object.put(entry.getKey(), "***");
                } else {
                    maskSensitiveFields(entry.getValue());
                }
            });
        } else if (node instanceof ArrayNode array) {
            array.elements().forEachRemaining(this::maskSensitiveFields);
        }
    }

    /**
     * Removing non-alphanumerics and lowercasing makes "bank_account_no", "Bank-Account-No" and
     * "bankAccountNo" all become "bankaccountno", which ends with "accountno" and is masked. The
     * endsWith rules are narrower than contains: "contactPhone" is masked, but "phoneType" is not.
     */
    private boolean isSensitiveField(String fieldName) {
        String normalized = fieldName.replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
        return normalized.contains("password")
                || normalized.contains("token")
                || normalized.contains("secret")
                || normalized.contains("privatekey")
                || normalized.contains("encryptionkey")
                || normalized.endsWith("accountno")
                || normalized.endsWith("accountnumber")
                || normalized.endsWith("routingnumber")
                || normalized.contains("idcard")
                || normalized.contains("identitynumber")
                || normalized.endsWith("phone")
                || normalized.endsWith("mobile")
                || normalized.contains("salary");
    }

    private ResourceDefinition definition(String resource) {
        ResourceDefinition definition = RESOURCES.get(resource);
        if (definition == null) {
            throw queryInvalid("不支持的主数据资源");
        }
        return definition;
    }

    /**
     * The page must be 1 or more and the size exactly 20, 50 or 100. The offset is (page - 1) *
     * size, worked out in long; for example page 3 with size 50 gives 100. A result above the int
     * range throws: page 50,000,000 with size 100 gives 4,999,999,900, and toIntExact rejects it
     * as a bad request.
     */
    private Page page(int page, int size) {
        if (page < 1 || !Set.of(20, 50, 100).contains(size)) {
            throw queryInvalid("分页参数不符合要求");
        }
        try {
            return new Page(page, size, Math.toIntExact(Math.multiplyExact((long) page - 1, size)));
        } catch (ArithmeticException exception) {
            throw queryInvalid("分页参数超出允许范围");
        }
    }

    /**
     * Every input check in this class reports HTTP 400 with QUERY_PARAMETER_INVALID and varies
     * only the message.
     */
    private BusinessException queryInvalid(String message) {
        return new BusinessException(HttpStatus.BAD_REQUEST, ErrorCode.QUERY_PARAMETER_INVALID, message);
    }

    /**
     * objectType and actionPrefix filter the audit rows in the mapper; viewPermission is used only
     * by canView.
     */
    private record ResourceDefinition(
            String objectType,
            String actionPrefix,
            String viewPermission
    ) {
    }

    /**
     * page and size are passed back in the PageResult, and offset goes to the mapper query.
     */
    private record Page(int page, int size, int offset) {
    }
}
