package com.dorlefen.finance.project.application;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dorlefen.finance.iam.domain.FinancePrincipal;
import com.dorlefen.finance.project.api.ProjectCreateRequest;
import com.dorlefen.finance.project.api.ProjectDetailView;
import com.dorlefen.finance.project.api.ProjectImportContracts;
import com.dorlefen.finance.project.api.ProjectImportViews;
import com.dorlefen.finance.project.api.ProjectReferenceView;
import com.dorlefen.finance.project.domain.ProjectImportRecords;
import com.dorlefen.finance.project.infrastructure.ProjectImportMapper;
import com.dorlefen.finance.project.infrastructure.ProjectMapper;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.audit.AuditService;
import com.dorlefen.finance.shared.file.FileApplicationService;
import com.dorlefen.finance.shared.file.FileObjectRecord;
import com.dorlefen.finance.shared.id.UlidGenerator;
import com.dorlefen.finance.shared.security.AuthorizationService;
import com.dorlefen.finance.shared.security.IdentityContext;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProjectImportApplicationService {

    private static final long MAX_IMPORT_FILE_BYTES = 50L * 1024 * 1024;
    private static final Pattern PUBLIC_ID = Pattern.compile("[0-9A-HJKMNP-TV-Z]{26}");
    private static final Pattern CURRENCY = Pattern.compile("[A-Z]{3}");

    private final ProjectImportMapper mapper;
    private final ProjectMapper projectMapper;
    private final ProjectApplicationService projectService;
    private final FileApplicationService fileService;
    private final IdentityContext identityContext;
    private final AuthorizationService authorizationService;
    private final AuditService auditService;
    private final UlidGenerator ulidGenerator;
    private final ObjectMapper objectMapper;
    private final ProjectImportCsvParser csvParser = new ProjectImportCsvParser();

    public ProjectImportApplicationService(ProjectImportMapper mapper,
                                           ProjectMapper projectMapper,
                                           ProjectApplicationService projectService,
                                           FileApplicationService fileService,
                                           IdentityContext identityContext,
                                           AuthorizationService authorizationService,
                                           AuditService auditService,
                                           UlidGenerator ulidGenerator,
                                           ObjectMapper objectMapper) {
        this.mapper = mapper;
        this.projectMapper = projectMapper;
        this.projectService = projectService;
        this.fileService = fileService;
        this.identityContext = identityContext;
        this.authorizationService = authorizationService;
        this.auditService = auditService;
        this.ulidGenerator = ulidGenerator;
        this.objectMapper = objectMapper;
    }

    @Transactional
    public ProjectImportViews.ProjectImportSummaryView create(ProjectImportContracts.ProjectImportRequest request) {
        authorizationService.requirePermission("project:project:create");
        FinancePrincipal actor = identityContext.requirePrincipal();
        FileObjectRecord file = requireFile(request.sourceFileId(), request.fileSha256(), actor);
        if (mapper.findActiveBatchBySourceFileId(file.getId()) != null) {
            throw duplicate("同一导入文件已经创建过有效批次");
        }
        byte[] fileBytes = fileService.readAvailable(file.getPublicId());
        verifyContentHash(file, fileBytes);
        ProjectImportCsvParser.ParsedCsv parsed;
        try {
            parsed = csvParser.parse(fileBytes);
        } catch (ProjectImportCsvParser.CsvException exception) {
            throw validation(exception.getMessage());
        }
        List<ProjectImportViews.ProjectImportIssueView> allIssues = new ArrayList<>();
        Set<Integer> rowNumbers = new HashSet<>();
        Set<String> businessKeys = new HashSet<>();
        List<RowValidation> validations = new ArrayList<>();
        for (ProjectImportCsvParser.ParsedRow parsedRow : parsed.rows()) {
            ProjectImportContracts.ProjectImportRowRequest sourceRow = parsedRow.request();
            List<ProjectImportViews.ProjectImportIssueView> issues = new ArrayList<>();
            for (ProjectImportCsvParser.ParseIssue parseIssue : parsedRow.issues()) {
                issues.add(issue(parsedRow.rowNo(), parseIssue.fieldCode(), parseIssue.message()));
            }
            if (sourceRow.rowNo() == null || sourceRow.rowNo() < 1 || !rowNumbers.add(sourceRow.rowNo())) {
                issues.add(issue(sourceRow.rowNo() == null ? 0 : sourceRow.rowNo(), null, "行号必须为大于 0 的唯一整数"));
            }
            String companyId = canonicalReference(
                    sourceRow.companyId(), ReferenceKind.COMPANY, sourceRow.rowNo(), true, issues);
            String customerId = canonicalReference(
                    sourceRow.customerId(), ReferenceKind.CUSTOMER, sourceRow.rowNo(), false, issues);
            String ownerId = canonicalReference(
                    sourceRow.ownerId(), ReferenceKind.OWNER, sourceRow.rowNo(), true, issues);
            ProjectImportContracts.ProjectImportRowRequest row = new ProjectImportContracts.ProjectImportRowRequest(
                    sourceRow.rowNo(), sourceRow.businessNo(), sourceRow.name(), sourceRow.description(),
                    companyId, customerId, ownerId, sourceRow.startDate(), sourceRow.endDate(), sourceRow.currency());
            String businessNo = normalizeCode(row.businessNo());
            if (companyId == null) {
                issues.add(issue(row.rowNo(), "companyId", "公司标识格式无效"));
            }
            if (businessNo.isBlank()) {
                issues.add(issue(row.rowNo(), "businessNo", "项目编号不能为空"));
            }
            if (companyId != null && !businessKeys.add(companyId + "\u0000" + businessNo)) {
                issues.add(issue(row.rowNo(), "businessNo", "导入文件内存在相同公司和项目编号"));
            }
            NormalizedRow normalized = normalizeRow(row, companyId, businessNo, issues);
            if (issues.isEmpty()) {
                validateReferences(normalized, row.rowNo(), issues);
            }
            allIssues.addAll(issues);
            validations.add(new RowValidation(normalized, issues));
        }
        int validRows = (int) validations.stream().filter(item -> item.issues().isEmpty()).count();
        int errorRows = validations.size() - validRows;
        String publicId = ulidGenerator.next();
        ProjectImportRecords.ImportBatchWrite batch = new ProjectImportRecords.ImportBatchWrite();
        batch.setPublicId(publicId);
        batch.setBatchNo("PIMP-" + LocalDate.now(ZoneOffset.UTC).toString().replace("-", "")
                + "-" + publicId.substring(18));
        batch.setSourceFileId(file.getId());
        batch.setFileSha256(file.getSha256());
        batch.setTotalRows(validations.size());
        batch.setValidRows(validRows);
        batch.setErrorRows(errorRows);
        batch.setValidationJson(json(allIssues));
        batch.setStatus(errorRows == 0 ? "READY" : "INVALID");
        batch.setActorId(actor.userId());
        try {
            mapper.insertBatch(batch);
        } catch (DuplicateKeyException exception) {
            throw duplicate("同一导入文件已经创建过有效批次");
        }
        for (RowValidation validation : validations) {
            ProjectImportRecords.ImportRowWrite row = new ProjectImportRecords.ImportRowWrite();
            row.setBatchId(batch.getId());
            row.setRowNo(validation.row().rowNo());
            row.setPayloadJson(json(payload(validation.row())));
            row.setValidationJson(json(validation.issues()));
            row.setStatus(validation.issues().isEmpty() ? "VALID" : "INVALID");
            mapper.insertRow(row);
        }
        ProjectImportViews.ProjectImportSummaryView result = summary(mapper.findBatch(publicId));
        auditService.record("PROJECT_IMPORT_CREATE", "PROJECT_IMPORT", publicId, "SUCCESS",
                null, null, result);
        return result;
    }

    @Transactional(readOnly = true)
    public ProjectImportViews.ProjectImportSummaryView get(String publicId) {
        authorizationService.requirePermission("project:project:create");
        ProjectImportRecords.ImportBatchRecord batch = requireBatch(publicId);
        requireOwner(batch);
        return summary(batch);
    }

    @Transactional
    public List<ProjectDetailView> confirm(String publicId, long expectedVersion) {
        authorizationService.requirePermission("project:project:create");
        FinancePrincipal actor = identityContext.requirePrincipal();
        ProjectImportRecords.ImportBatchRecord batch = mapper.findBatchForUpdate(publicId);
        if (batch == null) {
            throw notFound();
        }
        requireOwner(batch);
        if (batch.version() != expectedVersion) {
            throw conflict();
        }
        if (!"READY".equals(batch.status())) {
            throw invalidState("只有校验通过的导入批次可以确认");
        }
        FileObjectRecord sourceFile = requireFile(batch.sourceFilePublicId(), batch.fileSha256(), actor);
        verifyContentHash(sourceFile, fileService.readAvailable(sourceFile.getPublicId()));
        List<ProjectImportRecords.ImportRowRecord> rows = mapper.listRows(batch.id());
        if (rows.isEmpty() || rows.stream().anyMatch(row -> !"VALID".equals(row.status()))) {
            throw invalidState("导入批次包含未通过校验的行");
        }
        Set<String> businessKeys = new LinkedHashSet<>();
        List<ProjectDetailView> created = new ArrayList<>();
        try {
            for (ProjectImportRecords.ImportRowRecord row : rows) {
                NormalizedRow normalized = fromPayload(readJson(row.payloadJson()));
                List<ProjectImportViews.ProjectImportIssueView> issues = new ArrayList<>();
                validateReferences(normalized, row.rowNo(), issues);
                if (!issues.isEmpty()) {
                    throw validation(issues.get(0).message());
                }
                String key = normalized.companyId() + "\u0000" + normalized.businessNo();
                if (!businessKeys.add(key)) {
                    throw duplicate("导入批次中存在重复项目编号");
                }
                Long companyId = projectMapper.findActiveCompanyId(normalized.companyId());
                if (companyId == null || mapper.countExistingBusinessNo(companyId, normalized.businessNo()) > 0) {
                    throw duplicate("同一公司下的项目编号已存在: " + normalized.businessNo());
                }
                created.add(projectService.create(new ProjectCreateRequest(
                        normalized.businessNo(), normalized.name(), normalized.description(), normalized.companyId(),
                        normalized.customerId(), normalized.ownerId(), normalized.startDate(), normalized.endDate(),
                        normalized.currency())));
            }
        } catch (DuplicateKeyException exception) {
            throw duplicate("同一公司下的项目编号已存在");
        }
        if (mapper.markRowsConfirmed(batch.id()) != rows.size()
                || mapper.markBatchConfirmed(batch.id(), expectedVersion, actor.userId()) != 1) {
            throw conflict();
        }
        ProjectImportRecords.ImportBatchRecord confirmedBatch = mapper.findBatch(publicId);
        auditService.record("PROJECT_IMPORT_CONFIRM", "PROJECT_IMPORT", publicId, "SUCCESS", null, null,
                Map.of("batch", summary(confirmedBatch), "projectIds",
                        created.stream().map(ProjectDetailView::publicId).toList()));
        return created;
    }

    private void validateReferences(NormalizedRow row, int rowNo,
                                    List<ProjectImportViews.ProjectImportIssueView> issues) {
        if (row.companyId() == null) {
            return;
        }
        if (!authorizationService.hasScope("project:project:create", row.companyId(), null)) {
            issues.add(issue(rowNo, "companyId", "当前身份无权在该公司创建项目"));
        }
        Long companyId = projectMapper.findActiveCompanyId(row.companyId());
        if (companyId == null) {
            issues.add(issue(rowNo, "companyId", "公司不存在、未生效或不在当前范围"));
            return;
        }
        if (row.customerId() != null && projectMapper.findActiveCustomerId(row.customerId()) == null) {
            issues.add(issue(rowNo, "customerId", "客户不存在、未生效或不是客户类型"));
        }
        if (projectMapper.findEnabledOwnerId(row.ownerId()) == null) {
            issues.add(issue(rowNo, "ownerId", "项目负责人不存在、已停用或没有项目管理身份"));
        }
        if (mapper.countExistingBusinessNo(companyId, row.businessNo()) > 0) {
            issues.add(issue(rowNo, "businessNo", "同一公司下的项目编号已存在"));
        }
    }

    private NormalizedRow normalizeRow(ProjectImportContracts.ProjectImportRowRequest row,
                                       String companyId, String businessNo,
                                       List<ProjectImportViews.ProjectImportIssueView> issues) {
        String name = row.name() == null ? "" : row.name().trim();
        if (name.isBlank()) {
            issues.add(issue(row.rowNo(), "name", "项目名称不能为空"));
        }
        String description = row.description() == null || row.description().isBlank()
                ? null : row.description().trim();
        if (businessNo.length() > 64) {
            issues.add(issue(row.rowNo(), "businessNo", "项目编号最多 64 个字符"));
        }
        if (name.length() > 200) {
            issues.add(issue(row.rowNo(), "name", "项目名称最多 200 个字符"));
        }
        if (description != null && description.length() > 1000) {
            issues.add(issue(row.rowNo(), "description", "项目说明最多 1000 个字符"));
        }
        if (row.startDate() != null && row.endDate() != null && row.endDate().isBefore(row.startDate())) {
            issues.add(issue(row.rowNo(), "endDate", "项目结束日期不能早于开始日期"));
        }
        String currency = row.currency() == null ? "" : row.currency().trim().toUpperCase(Locale.ROOT);
        if (!CURRENCY.matcher(currency).matches()) {
            issues.add(issue(row.rowNo(), "currency", "币种必须为 3 位字母"));
        }
        String customerId = normalizeId(row.customerId());
        String ownerId = normalizeId(row.ownerId());
        if (row.customerId() != null && customerId == null) {
            issues.add(issue(row.rowNo(), "customerId", "客户标识格式无效"));
        }
        if (ownerId == null) {
            issues.add(issue(row.rowNo(), "ownerId", "负责人标识格式无效"));
        }
        return new NormalizedRow(row.rowNo() == null ? 0 : row.rowNo(), businessNo, name, description, companyId,
                customerId, ownerId, row.startDate(), row.endDate(), currency);
    }

    private ObjectNode payload(NormalizedRow row) {
        ObjectNode payload = objectMapper.createObjectNode();
        payload.put("rowNo", row.rowNo());
        payload.put("businessNo", row.businessNo());
        payload.put("name", row.name());
        if (row.description() == null) {
            payload.putNull("description");
        } else {
            payload.put("description", row.description());
        }
        payload.put("companyId", row.companyId());
        if (row.customerId() == null) {
            payload.putNull("customerId");
        } else {
            payload.put("customerId", row.customerId());
        }
        payload.put("ownerId", row.ownerId());
        if (row.startDate() == null) {
            payload.putNull("startDate");
        } else {
            payload.put("startDate", row.startDate().toString());
        }
        if (row.endDate() == null) {
            payload.putNull("endDate");
        } else {
            payload.put("endDate", row.endDate().toString());
        }
        payload.put("currency", row.currency());
        return payload;
    }

    private NormalizedRow fromPayload(JsonNode payload) {
        return new NormalizedRow(
                payload.path("rowNo").asInt(), payload.path("businessNo").asText(),
                payload.path("name").asText(), nullableText(payload, "description"),
                payload.path("companyId").asText(), nullableText(payload, "customerId"),
                payload.path("ownerId").asText(), nullableDate(payload, "startDate"),
                nullableDate(payload, "endDate"), payload.path("currency").asText().toUpperCase(Locale.ROOT));
    }

    private LocalDate nullableDate(JsonNode node, String field) {
        String value = nullableText(node, field);
        return value == null ? null : LocalDate.parse(value);
    }

    private String nullableText(JsonNode node, String field) {
        return node.hasNonNull(field) && !node.path(field).asText().isBlank()
                ? node.path(field).asText() : null;
    }

    private FileObjectRecord requireFile(String publicId, String sha256, FinancePrincipal actor) {
        if (publicId == null || !PUBLIC_ID.matcher(publicId.trim().toUpperCase(Locale.ROOT)).matches()) {
            throw validation("导入文件标识格式无效");
        }
        FileObjectRecord file = fileService.require(publicId.trim().toUpperCase(Locale.ROOT));
        if (!"csv".equalsIgnoreCase(file.getExtension())) {
            throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY,
                    ErrorCode.FILE_TYPE_NOT_ALLOWED, "项目导入目前只支持 CSV 文件");
        }
        if (file.getSizeBytes() > MAX_IMPORT_FILE_BYTES) {
            throw validation("项目导入文件不得超过 50MB");
        }
        if (!actor.publicId().equals(file.getUploadedBy()) && !identityContext.isSystemAdministrator()) {
            throw new BusinessException(HttpStatus.FORBIDDEN, ErrorCode.PERMISSION_DENIED,
                    "只能使用当前账号上传的导入文件");
        }
        if (!"AVAILABLE".equals(file.getScanStatus())) {
            throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY,
                    ErrorCode.FILE_REJECTED, "导入文件未通过安全检查");
        }
        if (sha256 == null || !file.getSha256().equalsIgnoreCase(sha256.trim())) {
            throw validation("文件摘要与服务端记录不一致");
        }
        return file;
    }

    private void verifyContentHash(FileObjectRecord file, byte[] bytes) {
        String actual = sha256(bytes);
        if (file.getSha256() == null || !file.getSha256().equalsIgnoreCase(actual)) {
            throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED,
                    "文件内容摘要与存储记录不一致，文件可能已被替换");
        }
    }

    private String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is not available", exception);
        }
    }

    private String canonicalReference(String value, ReferenceKind kind, Integer rowNo,
                                      boolean required,
                                      List<ProjectImportViews.ProjectImportIssueView> issues) {
        if (value == null || value.isBlank()) {
            if (required) {
                issues.add(issue(rowNo, kind.fieldCode, kind.label + "不能为空"));
            }
            return null;
        }
        String text = value.trim();
        String directId = normalizeId(text);
        if (directId != null) {
            return directId;
        }
        List<ProjectReferenceView> matches = switch (kind) {
            case COMPANY -> projectMapper.findActiveCompaniesByName(text);
            case CUSTOMER -> projectMapper.findActiveCustomersByName(text);
            case OWNER -> projectMapper.findEnabledOwnersByName(text);
        };
        if (matches.size() == 1) {
            return matches.get(0).publicId();
        }
        if (matches.isEmpty()) {
            issues.add(issue(rowNo, kind.fieldCode, kind.label + "不存在，请填写公共 ID 或唯一名称"));
        } else {
            issues.add(issue(rowNo, kind.fieldCode, kind.label + "存在重名，请填写 26 位公共 ID"));
        }
        return null;
    }

    private enum ReferenceKind {
        COMPANY("companyId", "公司"),
        CUSTOMER("customerId", "客户"),
        OWNER("ownerId", "负责人");

        private final String fieldCode;
        private final String label;

        ReferenceKind(String fieldCode, String label) {
            this.fieldCode = fieldCode;
            this.label = label;
        }
    }

    private ProjectImportRecords.ImportBatchRecord requireBatch(String publicId) {
        ProjectImportRecords.ImportBatchRecord batch = mapper.findBatch(publicId);
        if (batch == null) {
            throw notFound();
        }
        return batch;
    }

    private void requireOwner(ProjectImportRecords.ImportBatchRecord batch) {
        if (batch.createdBy() != identityContext.requirePrincipal().userId()
                && !identityContext.isSystemAdministrator()) {
            throw new BusinessException(HttpStatus.FORBIDDEN, ErrorCode.PERMISSION_DENIED,
                    "只能查看当前账号创建的导入批次");
        }
    }

    private ProjectImportViews.ProjectImportSummaryView summary(ProjectImportRecords.ImportBatchRecord batch) {
        return new ProjectImportViews.ProjectImportSummaryView(
                batch.publicId(), batch.batchNo(), batch.sourceFilePublicId(), batch.fileSha256(),
                batch.totalRows(), batch.validRows(), batch.errorRows(), batch.status(), batch.version(),
                batch.createdAt(), batch.updatedAt(), issues(batch.validationJson()));
    }

    private List<ProjectImportViews.ProjectImportIssueView> issues(String value) {
        if (value == null || value.isBlank()) {
            return List.of();
        }
        try {
            return objectMapper.readerForListOf(ProjectImportViews.ProjectImportIssueView.class).readValue(value);
        } catch (JsonProcessingException exception) {
            return List.of(new ProjectImportViews.ProjectImportIssueView(0, null, "导入批次校验摘要损坏"));
        }
    }

    private JsonNode readJson(String value) {
        try {
            return objectMapper.readTree(value);
        } catch (JsonProcessingException exception) {
            throw new IllegalStateException("导入批次数据损坏", exception);
        }
    }

    private String json(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException exception) {
            throw new IllegalStateException("导入数据无法序列化", exception);
        }
    }

    private String normalizeId(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String id = value.trim().toUpperCase(Locale.ROOT);
        return PUBLIC_ID.matcher(id).matches() ? id : null;
    }

    private String normalizeCode(String value) {
        return value == null ? "" : Normalizer.normalize(value.trim(), Normalizer.Form.NFKC)
                .toUpperCase(Locale.ROOT);
    }

    private ProjectImportViews.ProjectImportIssueView issue(Integer rowNo, String fieldCode, String message) {
        return new ProjectImportViews.ProjectImportIssueView(rowNo == null ? 0 : rowNo, fieldCode, message);
    }

    private BusinessException validation(String message) {
        return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED, message);
    }

    private BusinessException duplicate(String message) {
        return new BusinessException(HttpStatus.CONFLICT, ErrorCode.DUPLICATE_RESOURCE, message);
    }

    private BusinessException conflict() {
        return new BusinessException(HttpStatus.CONFLICT, ErrorCode.VERSION_CONFLICT,
                "导入批次已被其他人处理，请重新加载");
    }

    private BusinessException invalidState(String message) {
        return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY,
                ErrorCode.INVALID_STATE_TRANSITION, message);
    }

    private BusinessException notFound() {
        return new BusinessException(HttpStatus.NOT_FOUND, ErrorCode.RESOURCE_NOT_FOUND, "导入批次不存在或已失效");
    }

    private record NormalizedRow(int rowNo, String businessNo, String name, String description,
                                 String companyId, String customerId, String ownerId,
                                 LocalDate startDate, LocalDate endDate, String currency) {
    }

    private record RowValidation(NormalizedRow row,
                                 List<ProjectImportViews.ProjectImportIssueView> issues) {
    }
}
