package com.dorlefen.finance.source.application;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dorlefen.finance.iam.domain.FinancePrincipal;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.audit.AuditService;
import com.dorlefen.finance.shared.file.FileApplicationService;
import com.dorlefen.finance.shared.file.FileObjectRecord;
import com.dorlefen.finance.shared.id.UlidGenerator;
import com.dorlefen.finance.shared.security.AuthorizationService;
import com.dorlefen.finance.shared.security.IdentityContext;
import com.dorlefen.finance.source.api.SourceContracts;
import com.dorlefen.finance.source.domain.SourceRecords;
import com.dorlefen.finance.source.infrastructure.SourceWorkflowMapper;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SourceImportApplicationService {
    private static final Pattern PUBLIC_ID = Pattern.compile("[0-9A-HJKMNP-TV-Z]{26}");

    private final SourceWorkflowMapper mapper;
    private final SourceFormApplicationService sourceService;
    private final FileApplicationService fileService;
    private final IdentityContext identityContext;
    private final AuthorizationService authorizationService;
    private final AuditService auditService;
    private final UlidGenerator ulidGenerator;
    private final ObjectMapper objectMapper;

    public SourceImportApplicationService(
            SourceWorkflowMapper mapper,
            SourceFormApplicationService sourceService,
            FileApplicationService fileService,
            IdentityContext identityContext,
            AuthorizationService authorizationService,
            AuditService auditService,
            UlidGenerator ulidGenerator,
            ObjectMapper objectMapper) {
        this.mapper = mapper;
        this.sourceService = sourceService;
        this.fileService = fileService;
        this.identityContext = identityContext;
        this.authorizationService = authorizationService;
        this.auditService = auditService;
        this.ulidGenerator = ulidGenerator;
        this.objectMapper = objectMapper;
    }

    @Transactional
    public SourceContracts.SourceImportSummaryView create(
            SourceContracts.SourceImportRequest request) {
        authorizationService.requirePermission("source:form:import");
        FinancePrincipal actor = identityContext.requirePrincipal();
        String formType = request.formType().trim().toUpperCase(Locale.ROOT);
        String sourceSystem = request.sourceSystem().trim().toUpperCase(Locale.ROOT);
        SourceContracts.TemplateView template =
                sourceService.getTemplate(formType, request.templateVersion());
        if (!template.canCreate()) {
            throw new BusinessException(
                    HttpStatus.FORBIDDEN, ErrorCode.PERMISSION_DENIED, "当前身份不能导入该类表单");
        }
        FileObjectRecord file = requireSourceFile(request, actor);
        List<SourceContracts.SourceImportIssueView> allIssues = new ArrayList<>();
        Set<Integer> rowNumbers = new HashSet<>();
        Set<String> sourceKeys = new HashSet<>();
        List<RowValidation> validations = new ArrayList<>();
        for (SourceContracts.SourceImportRowRequest row : request.rows()) {
            List<SourceContracts.SourceImportIssueView> issues = new ArrayList<>();
            if (!rowNumbers.add(row.rowNo())) {
                issues.add(issue(row.rowNo(), null, "行号重复"));
            }
            if (row.rowNo() < 1) {
                issues.add(issue(row.rowNo(), null, "行号必须大于 0"));
            }
            String sourceKey = normalizeKey(row.sourceNo()) + "\u0000"
                    + normalizeKey(row.sourceVersion());
            if (!sourceKeys.add(sourceKey)) {
                issues.add(issue(row.rowNo(), "sourceNo", "导入文件内存在重复的来源单号和版本"));
            }
            if (!PUBLIC_ID.matcher(row.companyId()).matches()) {
                issues.add(issue(row.rowNo(), "companyId", "公司标识格式无效"));
            }
            if (row.projectId() != null && !row.projectId().isBlank() && !PUBLIC_ID.matcher(row.projectId())
                    .matches()) {
                issues.add(issue(row.rowNo(), "projectId", "项目标识格式无效"));
            }
            if (mapper.existsDocumentSource(
                    formType, sourceSystem, normalizeKey(row.sourceNo()), normalizeKey(row.sourceVersion()))) {
                issues.add(issue(row.rowNo(), "sourceNo", "相同表单类型、来源系统、来源单号和版本已存在"));
            }
            if (issues.isEmpty()) {
                try {
                    for (SourceContracts.ValidationIssueView validation : sourceService.validateImportValues(
                            formType,
                            request.templateVersion(),
                            row.companyId(),
                            row.projectId(),
                            row.values())) {
                        issues.add(issue(row.rowNo(), validation.fieldCode(), validation.message()));
                    }
                } catch (BusinessException exception) {
                    String field = exception.fieldErrors().keySet().stream().findFirst().orElse(null);
                    String message = exception.fieldErrors().values().stream().findFirst()
                            .orElse(exception.getMessage());
                    issues.add(issue(row.rowNo(), field, message));
                }
            }
            allIssues.addAll(issues);
            validations.add(new RowValidation(row, issues));
        }
        int validRows = (int) validations.stream().filter(item -> item.issues().isEmpty()).count();
        int errorRows = validations.size() - validRows;
        String publicId = ulidGenerator.next();
        SourceRecords.ImportBatchWrite batch = new SourceRecords.ImportBatchWrite();
        batch.setPublicId(publicId);
        batch.setBatchNo(
                "IMP-"
                        + LocalDate.now(ZoneOffset.UTC).toString().replace("-", "")
                        + "-"
                        + publicId.substring(18));
        batch.setFormType(formType);
        batch.setSourceSystem(sourceSystem);
        batch.setSourceFileId(file.getId());
        batch.setFileSha256(file.getSha256());
        batch.setTotalRows(validations.size());
        batch.setValidRows(validRows);
        batch.setErrorRows(errorRows);
        batch.setValidationJson(json(allIssues));
        batch.setStatus(errorRows == 0 ? "READY" : "INVALID");
        batch.setActorId(actor.userId());
        mapper.insertImportBatch(batch);
        for (RowValidation validation : validations) {
            SourceRecords.ImportRowWrite stored = new SourceRecords.ImportRowWrite();
            stored.setBatchId(batch.getId());
            stored.setRowNo(validation.row().rowNo());
            stored.setSourceNo(validation.row().sourceNo().trim());
            stored.setSourceVersion(validation.row().sourceVersion().trim());
            stored.setPayloadJson(json(payload(validation.row(), request.templateVersion())));
            stored.setValidationJson(json(validation.issues()));
            stored.setStatus(validation.issues().isEmpty() ? "VALID" : "INVALID");
            mapper.insertImportRow(stored);
        }
        SourceContracts.SourceImportSummaryView result = summary(mapper.findImportBatch(publicId));
        auditService.record("SOURCE_IMPORT_CREATE", "SOURCE_IMPORT", publicId, "SUCCESS", null, null, result);
        return result;
    }

    @Transactional(readOnly = true)
    public SourceContracts.SourceImportSummaryView get(String publicId) {
        authorizationService.requirePermission("source:form:import");
        SourceRecords.ImportBatchRecord batch = requireBatch(publicId);
        requireOwner(batch);
        return summary(batch);
    }

    @Transactional
    public List<SourceContracts.SourceFormDetailView> confirm(String publicId, long expectedVersion) {
        authorizationService.requirePermission("source:form:import");
        FinancePrincipal actor = identityContext.requirePrincipal();
        SourceRecords.ImportBatchRecord batch = mapper.findImportBatchForUpdate(publicId);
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
        List<SourceRecords.ImportRowRecord> rows = mapper.listImportRows(batch.id());
        List<SourceContracts.SourceFormDetailView> created = new ArrayList<>();
        for (SourceRecords.ImportRowRecord row : rows) {
            if (!"VALID".equals(row.status())) {
                throw invalidState("导入批次包含未通过校验的行");
            }
            JsonNode payload = readJson(row.payloadJson());
            created.add(sourceService.create(new SourceContracts.SourceFormCreateRequest(
                    batch.formType(),
                    templateVersion(payload),
                    batch.sourceSystem(),
                    payload.path("sourceNo").asText(),
                    payload.path("sourceVersion").asText(),
                    payload.path("companyId").asText(),
                    nullableText(payload, "projectId"),
                    payload.path("applicantName").asText(),
                    LocalDate.parse(payload.path("businessDate").asText()),
                    payload.path("values"))));
        }
        if (mapper.markImportRowsConfirmed(batch.id()) != rows.size()
                || mapper.markImportBatchConfirmed(batch.id(), expectedVersion, actor.userId()) != 1) {
            throw conflict();
        }
        auditService.record("SOURCE_IMPORT_CONFIRM", "SOURCE_IMPORT", publicId, "SUCCESS", null, batch, created.size());
        return created;
    }

    private FileObjectRecord requireSourceFile(SourceContracts.SourceImportRequest request,
            FinancePrincipal actor) {
        if (!PUBLIC_ID.matcher(request.sourceFileId()).matches()) {
            throw validation("sourceFileId", "文件标识格式无效");
        }
        FileObjectRecord file = fileService.require(request.sourceFileId());
        if (!actor.publicId().equals(file.getUploadedBy()) && !identityContext.isSystemAdministrator()) {
            throw new BusinessException(
                    HttpStatus.FORBIDDEN, ErrorCode.PERMISSION_DENIED, "只能使用当前账号上传的导入文件");
        }
        if (!"AVAILABLE".equals(file.getScanStatus())) {
            throw new BusinessException(
                    HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.FILE_REJECTED, "导入文件未通过安全检查");
        }
        if (!file.getSha256().equalsIgnoreCase(request.fileSha256())) {
            throw validation("fileSha256", "文件摘要与服务端记录不一致");
        }
        return file;
    }

    private ObjectNode payload(SourceContracts.SourceImportRowRequest row, int templateVersion) {
        ObjectNode payload = objectMapper.createObjectNode();
        payload.put("templateVersion", templateVersion);
        payload.put("sourceNo", row.sourceNo().trim());
        payload.put("sourceVersion", row.sourceVersion().trim());
        payload.put("companyId", row.companyId());
        if (row.projectId() != null && !row.projectId().isBlank()) {
            payload.put("projectId", row.projectId());
        } else {
            payload.putNull("projectId");
        }
        payload.put("applicantName", row.applicantName().trim());
        payload.put("businessDate", row.businessDate().toString());
        payload.set("values", row.values().deepCopy());
        return payload;
    }

    private int templateVersion(JsonNode payload) {
        return payload.path("templateVersion").asInt(1);
    }

    private SourceContracts.SourceImportSummaryView summary(SourceRecords.ImportBatchRecord batch) {
        return new SourceContracts.SourceImportSummaryView(
                batch.publicId(),
                batch.batchNo(),
                batch.formType(),
                batch.sourceSystem(),
                batch.sourceFilePublicId(),
                batch.fileSha256(),
                batch.totalRows(),
                batch.validRows(),
                batch.errorRows(),
                batch.status(),
                batch.version(),
                batch.createdAt(),
                batch.updatedAt(),
                issues(batch.validationJson()));
    }

    private List<SourceContracts.SourceImportIssueView> issues(String json) {
        if (json == null || json.isBlank()) {
            return List.of();
        }
        try {
            return objectMapper.readerForListOf(SourceContracts.SourceImportIssueView.class)
                    .readValue(json);
        } catch (JsonProcessingException exception) {
            return List.of(new SourceContracts.SourceImportIssueView(0, null, "导入批次校验摘要损坏"));
        }
    }

    private JsonNode readJson(String json) {
        try {
            return objectMapper.readTree(json);
        } catch (JsonProcessingException exception) {
            throw new IllegalStateException("导入批次数据损坏", exception);
        }
    }

    private String nullableText(JsonNode node, String field) {
        return node.hasNonNull(field) ? node.path(field).asText() : null;
    }

    private String normalizeKey(String value) {
        return value == null ? "" : value.trim().replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
    }

    private SourceContracts.SourceImportIssueView issue(int rowNo, String field, String message) {
        return new SourceContracts.SourceImportIssueView(
                rowNo, field, message == null ? "校验失败" : message);
    }

    private String json(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException exception) {
            throw new IllegalStateException("导入数据无法序列化", exception);
        }
    }

    private SourceRecords.ImportBatchRecord requireBatch(String publicId) {
        SourceRecords.ImportBatchRecord batch = mapper.findImportBatch(publicId);
        if (batch == null) {
            throw notFound();
        }
        return batch;
    }

    private void requireOwner(SourceRecords.ImportBatchRecord batch) {
        if (batch.createdBy() != identityContext.requirePrincipal().userId()
                && !identityContext.isSystemAdministrator()) {
            throw new BusinessException(
                    HttpStatus.FORBIDDEN, ErrorCode.PERMISSION_DENIED, "只有导入发起人或超级管理员可以查看或确认批次");
        }
    }

    private BusinessException notFound() {
        return new BusinessException(
                HttpStatus.NOT_FOUND, ErrorCode.RESOURCE_NOT_FOUND, "导入批次不存在");
    }

    private BusinessException conflict() {
        return new BusinessException(
                HttpStatus.CONFLICT, ErrorCode.VERSION_CONFLICT, "导入批次已被其他操作更新，请刷新后重试");
    }

    private BusinessException invalidState(String message) {
        return new BusinessException(HttpStatus.CONFLICT, ErrorCode.INVALID_STATE_TRANSITION, message);
    }

    private BusinessException validation(String field, String message) {
        return new BusinessException(
                HttpStatus.UNPROCESSABLE_ENTITY,
                ErrorCode.VALIDATION_FAILED,
                "导入校验失败",
                Map.of(field, message));
    }

    private record RowValidation(
            SourceContracts.SourceImportRowRequest row, List<SourceContracts.SourceImportIssueView> issues) {
    }
}
