/*
 * Runs the source-form application layer: it lists published templates and picker options,
 * searches and shows form documents, and moves each document through create, edit, validate,
 * submit, withdraw, void and a downstream return for correction. Write methods share one order of
 * steps. They check the permission and principal, load the document, check owner, optimistic
 * version and status, resolve company and project references and scope, write through
 * SourceWorkflowMapper, then re-read the row to build the response and an audit record. Form
 * values are JSON objects. Fields whose sensitivity is SENSITIVE or RESTRICTED pass through
 * SensitiveValueCipher before storage and on read, while each version keeps a SHA-256 of the
 * key-sorted plain values. One validation routine checks values against the template's field
 * definitions and serves the detail view, validate, submit and the import check.
 */
package com.dorlefen.finance.source.application;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dorlefen.finance.iam.domain.FinancePrincipal;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.api.PageResult;
import com.dorlefen.finance.shared.audit.AuditService;
import com.dorlefen.finance.shared.id.UlidGenerator;
import com.dorlefen.finance.shared.security.AuthorizationService;
import com.dorlefen.finance.shared.security.IdentityContext;
import com.dorlefen.finance.source.api.SourceContracts;
import com.dorlefen.finance.source.domain.SourceRecords;
import com.dorlefen.finance.source.infrastructure.SourceWorkflowMapper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no mutable state of its own. Each call reads the current principal and active role from
 * IdentityContext, so results and allowed actions depend on who is calling.
 */
@Service
public class SourceFormApplicationService {

    /**
     * Matches a 26-character ULID in upper case: digits and letters without I, L, O and U. It
     * rejects malformed public IDs of documents, projects, references and files before any
     * database lookup, so lower-case IDs fail here too.
     */
    private static final Pattern PUBLIC_ID = Pattern.compile("[0-9A-HJKMNP-TV-Z]{26}");
    /**
     * Accepted source systems, checked after trimming and upper-casing, so "manual" is stored as
     * MANUAL and anything else is a 422.
     */
    private static final Set<String> SOURCE_SYSTEMS = Set.of("MANUAL", "OA_EXPORT", "EXCEL_IMPORT");
    /**
     * Whitelist for the status filter of listForms. A value outside it is a 400 query error, not
     * an empty result.
     */
    private static final Set<String> FILTER_STATUSES = Set.of(
            "DRAFT", "SUBMITTED", "PROJECT_REVIEW", "FINANCE_REVIEW", "RETURNED",
            "REJECTED", "APPROVED", "RESULT_PENDING", "ARCHIVE_PENDING", "ARCHIVED", "VOID");
    /**
     * Group codes accepted by the group filter, mapped to display names for templateView. A
     * template whose group code is missing here shows the code itself as its name.
     */
    private static final Map<String, String> GROUP_NAMES = Map.of(
            "PROJECT_PREPARATION", "项目准备",
            "INCOME_EXPENSE", "收支执行",
            "PROJECT_PROCESS", "项目过程",
            "CLOSING_ARCHIVE", "结束归档",
            "BANK_INFORMATION", "银行资料");
    /**
     * Display names for workflow node codes. nodeName returns the raw code for any other node.
     */
    private static final Map<String, String> NODE_NAMES = Map.of(
            "PROJECT_REVIEW", "项目复核",
            "FINANCE_REVIEW", "财务复核");
    /**
     * Maps public sort keys to SQL column expressions. formOrderBy builds ORDER BY text only from
     * these values plus ASC or DESC, so request text never appears in it.
     */
    private static final Map<String, String> FORM_SORT_COLUMNS = Map.of(
            "updatedAt", "document.updated_at",
            "createdAt", "document.created_at",
            "businessNo", "document.business_no",
            "status", "document.status");
    /**
     * Zone in which created-date filters are read. A date filter means one local calendar day
     * there, which businessDateStartUtc turns into a UTC range.
     */
    private static final ZoneId BUSINESS_ZONE = ZoneId.of("Asia/Shanghai");

    /**
     * Single data-access point for templates, documents, versions, field values, workflow
     * instances, tasks, approvals, reference lookups and file lookups.
     */
    private final SourceWorkflowMapper mapper;
    private final IdentityContext identityContext;
    private final AuthorizationService authorizationService;
    private final AuditService auditService;
    private final UlidGenerator ulidGenerator;
    private final ObjectMapper objectMapper;
    /**
     * Used only by protectSensitiveValues, which calls encrypt, and readPlainValues, which calls
     * decrypt, for fields that protectedField selects.
     */
    private final SensitiveValueCipher sensitiveValueCipher;

    public SourceFormApplicationService(SourceWorkflowMapper mapper,
                                        IdentityContext identityContext,
                                        AuthorizationService authorizationService,
                                        AuditService auditService,
                                        UlidGenerator ulidGenerator,
                                        ObjectMapper objectMapper,
                                        SensitiveValueCipher sensitiveValueCipher) {
        this.mapper = mapper;
        this.identityContext = identityContext;
        this.authorizationService = authorizationService;
        this.auditService = auditService;
        this.ulidGenerator = ulidGenerator;
        this.objectMapper = objectMapper;
        this.sensitiveValueCipher = sensitiveValueCipher;
    }

    @Transactional(readOnly = true)
    public List<SourceContracts.TemplateView> listTemplates() {
        authorizationService.requirePermission("source:template:view");
        FinancePrincipal actor = identityContext.requirePrincipal();
        return mapper.listActiveTemplates(actor.userId()).stream()
                .map(template -> templateView(template, mapper.listTemplateFields(template.id())))
                .toList();
    }

    @Transactional(readOnly = true)
    public SourceContracts.TemplateView getTemplate(String formType, Integer version) {
        authorizationService.requirePermission("source:template:view");
        SourceRecords.TemplateRecord template = requireTemplate(formType, version);
        return templateView(template, mapper.listTemplateFields(template.id()));
    }

    @Transactional(readOnly = true)
    public SourceContracts.FormReferenceOptionsView references() {
        authorizationService.requirePermission("source:form:view");
        FinancePrincipal actor = identityContext.requirePrincipal();
        String role = identityContext.requireActiveRole();
        return new SourceContracts.FormReferenceOptionsView(
                mapper.listVisibleCompanies(actor.userId(), role),
                mapper.listVisibleProjects(actor.userId(), role),
                mapper.listActiveSupplierReferences(),
                mapper.listActiveCustomerReferences(),
                mapper.listVisibleContracts(actor.userId(), role),
                mapper.listVisiblePayables(actor.userId(), role),
                mapper.listActiveCostCategoryReferences());
    }

    @Transactional(readOnly = true)
    public PageResult<SourceContracts.SourceFormSummaryView> listForms(String formType,
                                                                      String projectId,
                                                                      String status,
                                                                      String sourceSystem,
                                                                      Boolean createdByMe,
                                                                      String keyword,
                                                                      int page,
                                                                      int size) {
        return listForms(null, formType, null, projectId, status, sourceSystem,
                createdByMe, keyword, null, null, "updatedAt,desc", page, size);
    }

    @Transactional(readOnly = true)
    public PageResult<SourceContracts.SourceFormSummaryView> listForms(String groupCode,
                                                                      String formType,
                                                                      Integer templateVersion,
                                                                      String projectId,
                                                                      String status,
                                                                      String sourceSystem,
                                                                      Boolean createdByMe,
                                                                      String keyword,
                                                                      LocalDate createdDateFrom,
                                                                      LocalDate createdDateTo,
                                                                      String sort,
                                                                      int page,
                                                                      int size) {
        // Every filter is normalized before any query runs. Blank strings become null, which means
        // no filter, and invalid values throw 400 errors, so the mapper only ever sees well-formed
        // filter values.
        authorizationService.requirePermission("source:form:view");
        // Page number and size are checked first. Size must be 1 to 100, and the offset is
        // computed here.
        Page request = page(page, size);
        String safeGroupCode = optionalGroupCode(groupCode);
        String safeFormType = optionalFormType(formType);
        // A null template version means any version. Zero or a negative number is rejected.
        if (templateVersion != null && templateVersion < 1) {
            throw queryError("templateVersion 参数无效");
        }
        // projectId is trimmed, capped at 26 characters and then matched against the ULID pattern.
        String safeProjectId = trimToNull(projectId, 26);
        if (safeProjectId != null && !PUBLIC_ID.matcher(safeProjectId).matches()) {
            throw queryError("projectId 参数无效");
        }
        String safeStatus = optionalStatus(status);
        String safeSourceSystem = optionalSourceSystem(sourceSystem);
        String safeKeyword = trimToNull(keyword, 100);
        // Equal from and to dates are allowed and select that single local day.
        if (createdDateFrom != null && createdDateTo != null && createdDateFrom.isAfter(createdDateTo)) {
            throw queryError("createdDateFrom 不能晚于 createdDateTo");
        }
        // The dates become a half-open UTC range: from the start of the from-day up to the start
        // of the day after the to-day, both in the business zone. Example: createdDateTo = D gives
        // an exclusive bound at local midnight of D+1, which at UTC+8 is 16:00 UTC on D. Rows
        // created late on D local time are therefore still included.
        LocalDateTime createdAtFrom = businessDateStartUtc(createdDateFrom);
        LocalDateTime createdAtToExclusive = businessDateStartUtc(
                createdDateTo == null ? null : createdDateTo.plusDays(1));
        // Sort text is checked and turned into SQL only after the filters pass, so a bad sort
        // value and a bad filter both fail before any query.
        String orderBy = formOrderBy(sort);
        FinancePrincipal actor = identityContext.requirePrincipal();
        String role = identityContext.requireActiveRole();
        // The count and page queries get the same filters, so total matches the items. Only the
        // page query gets order, limit and offset.
        long total = mapper.countDocuments(actor.userId(), role, safeGroupCode, safeFormType,
                templateVersion, safeProjectId, safeStatus, safeSourceSystem, createdByMe, safeKeyword,
                createdAtFrom, createdAtToExclusive);
        List<SourceContracts.SourceFormSummaryView> items = mapper.listDocuments(
                        actor.userId(), role, safeGroupCode, safeFormType, templateVersion, safeProjectId, safeStatus,
                        safeSourceSystem, createdByMe, safeKeyword, createdAtFrom, createdAtToExclusive,
                        orderBy, request.size(), request.offset()).stream()
                .map(this::summaryView)
                .toList();
        // The returned page number and size are the validated ones held in the Page record.
        return new PageResult<>(items, total, request.page(), request.size());
    }

    @Transactional(readOnly = true)
    public SourceContracts.SourceFormDetailView getForm(String publicId) {
        SourceRecords.DocumentRecord document = requireDocument(publicId);
        requireViewScope(document);
        return detailView(document);
    }

    @Transactional
    public SourceContracts.SourceFormDetailView create(SourceContracts.SourceFormCreateRequest request) {
        authorizationService.requirePermission("source:form:create");
        FinancePrincipal actor = identityContext.requirePrincipal();
        SourceRecords.TemplateRecord template = requireTemplate(request.formType(), request.templateVersion());
        requireInitiator(template);
        ReferenceIds references = references(request.companyId(), request.projectId(), request.formType());
        authorizationService.requireScope("source:form:create", request.companyId(), blankToNull(request.projectId()));
        JsonNode plainValues = requireObjectValues(request.values());
        List<SourceRecords.FieldRecord> fields = mapper.listTemplateFields(template.id());
        JsonNode storedValues = protectSensitiveValues(plainValues, fields);
        // The document's public ID is generated first because the business number is derived from
        // it.
        String documentPublicId = ulidGenerator.next();

        SourceRecords.DocumentWrite document = new SourceRecords.DocumentWrite();
        document.setPublicId(documentPublicId);
        // Example: form type OA-03 gives "OA03-", then today's UTC date as yyyyMMdd, then the last
        // eight characters of the new public ID.
        document.setBusinessNo(businessNo(template.formType(), documentPublicId));
        document.setFormType(template.formType());
        document.setSourceSystem(sourceSystem(request.sourceSystem()));
        // sourceNo, sourceVersion and applicantName go through normalizeDisplay, so each one is
        // required: null or blank input fails with a 422. Key variants are stored alongside. For
        // example, " ab 12 " is shown as "ab 12" and keyed as "AB12".
        document.setSourceNo(normalizeDisplay(request.sourceNo(), 100));
        document.setNormalizedSourceNo(normalizeKey(request.sourceNo(), 100));
        document.setSourceVersion(normalizeDisplay(request.sourceVersion(), 32));
        document.setNormalizedSourceVersion(normalizeKey(request.sourceVersion(), 32));
        document.setTemplateId(template.id());
        document.setCompanyId(references.companyId());
        document.setProjectId(references.projectId());
        document.setApplicantName(normalizeDisplay(request.applicantName(), 100));
        document.setBusinessDate(request.businessDate());
        document.setActorId(actor.userId());

        try {
            // document.getId() is read right after this call, so the insert must fill in the
            // generated key.
            mapper.insertDocument(document);
            // Version 1 has no previous version. Its hash covers the plain values, while its
            // payload holds the stored form, where protected fields are encrypted.
            SourceRecords.VersionWrite version = version(document.getId(), 1, null, template.id(),
                    plainValues, storedValues, actor.userId());
            mapper.insertDocumentVersion(version);
            persistFieldValues(version.getId(), storedValues);
            // Links the new version as current. Any count other than exactly one row is treated as
            // a concurrent change, and the inserts roll back with the thrown exception.
            if (mapper.attachInitialVersion(document.getId(), version.getId(), actor.userId()) != 1) {
                throw conflict();
            }
        } catch (DuplicateKeyException exception) {
            throw duplicate();
        }
        // Re-reads the row so the response and the audit entry carry joined names and columns the
        // database generated.
        SourceRecords.DocumentRecord stored = requireDocument(documentPublicId);
        SourceContracts.SourceFormDetailView result = detailView(stored);
        auditService.recordScoped(stored.companyPublicId(), stored.projectPublicId(), "SOURCE_FORM_CREATE",
                "SOURCE_FORM", documentPublicId, "SUCCESS", null, null, result.summary());
        return result;
    }

    @Transactional
    public SourceContracts.SourceFormDetailView update(String publicId,
                                                       SourceContracts.SourceFormUpdateRequest request) {
        authorizationService.requirePermission("source:form:edit");
        FinancePrincipal actor = identityContext.requirePrincipal();
        SourceRecords.DocumentRecord current = requireDocument(publicId);
        requireOwner(current, actor);
        requireVersion(current.version(), request.version());
        // Only DRAFT and RETURNED documents can be edited. The form type cannot change, so
        // references are checked against the stored form type.
        requireState(current.status(), Set.of("DRAFT", "RETURNED"));
        ReferenceIds references = references(request.companyId(), request.projectId(), current.formType());
        authorizationService.requireScope("source:form:edit", request.companyId(), blankToNull(request.projectId()));
        // Fields come from the document's own template version, not from the latest published
        // template.
        List<SourceRecords.FieldRecord> fields = mapper.listTemplateFields(current.templateId());
        JsonNode plainValues = requireObjectValues(request.values());
        JsonNode storedValues = protectSensitiveValues(plainValues, fields);
        SourceRecords.VersionWrite version = version(current.id(), current.documentVersion() + 1,
                current.currentVersionId(), current.templateId(), plainValues, storedValues, actor.userId());
        // The audit before-image comes from the record read before any write.
        SourceContracts.SourceFormSummaryView before = summaryView(current);

        try {
            mapper.insertDocumentVersion(version);
            persistFieldValues(version.getId(), storedValues);
            // Passes the request's version for the optimistic check. Zero changed rows means
            // another write came first, and the inserted version and field values roll back with
            // the conflict.
            int changed = mapper.updateDocumentDraft(current.id(), normalizeDisplay(request.sourceNo(), 100),
                    normalizeKey(request.sourceNo(), 100), normalizeDisplay(request.sourceVersion(), 32),
                    normalizeKey(request.sourceVersion(), 32), references.companyId(), references.projectId(),
                    normalizeDisplay(request.applicantName(), 100), request.businessDate(), version.getId(),
                    actor.userId(), request.version());
            if (changed != 1) {
                throw conflict();
            }
        } catch (DuplicateKeyException exception) {
            throw duplicate();
        }
        SourceRecords.DocumentRecord stored = requireDocument(publicId);
        SourceContracts.SourceFormDetailView result = detailView(stored);
        auditService.recordScoped(stored.companyPublicId(), stored.projectPublicId(), "SOURCE_FORM_UPDATE",
                "SOURCE_FORM", publicId, "SUCCESS", null, before, result.summary());
        return result;
    }

    @Transactional(readOnly = true)
    public SourceContracts.ValidationView validate(String publicId) {
        authorizationService.requirePermission("source:form:validate");
        FinancePrincipal actor = identityContext.requirePrincipal();
        SourceRecords.DocumentRecord document = requireDocument(publicId);
        requireOwner(document, actor);
        requireViewScope(document);
        return validation(document, readPlainValues(document), true);
    }

    @Transactional
    public SourceContracts.SourceFormDetailView submit(String publicId, long expectedVersion) {
        authorizationService.requirePermission("source:form:submit");
        FinancePrincipal actor = identityContext.requirePrincipal();
        SourceRecords.DocumentRecord current = requireDocument(publicId);
        requireOwner(current, actor);
        requireVersion(current.version(), expectedVersion);
        requireState(current.status(), Set.of("DRAFT", "RETURNED"));
        // Re-resolves the stored company and project and throws if either no longer resolves. The
        // result itself is not needed.
        references(current.companyPublicId(), current.projectPublicId(), current.formType());
        authorizationService.requireScope("source:form:submit", current.companyPublicId(), current.projectPublicId());
        SourceContracts.ValidationView validation = validation(current, readPlainValues(current), true);
        if (!validation.valid()) {
            // Keeps only the first message per field code, so a field with several issues reports
            // one of them, and row-level table issues fold into their field.
            Map<String, String> fieldErrors = new LinkedHashMap<>();
            for (SourceContracts.ValidationIssueView issue : validation.errors()) {
                fieldErrors.putIfAbsent(issue.fieldCode(), issue.message());
            }
            throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY,
                    ErrorCode.VALIDATION_FAILED, "表单校验未通过，不能提交", fieldErrors);
        }

        // A RETURNED instance is closed under its own optimistic version before a new one starts.
        // An instance in any other status means review is still running.
        SourceRecords.InstanceRecord previous = mapper.findActiveInstance(current.id());
        if (previous != null && "RETURNED".equals(previous.status())) {
            if (mapper.closeReturnedInstance(previous.id(), previous.version(), actor.userId()) != 1) {
                throw conflict();
            }
        } else if (previous != null) {
            throw invalidState("该表单已有运行中的审批流程");
        }
        // Each new instance uses the currently active workflow definition version. If none is
        // published, the call fails with a 409.
        Long definitionVersionId = mapper.findActiveWorkflowDefinitionVersionId();
        if (definitionVersionId == null) {
            throw new BusinessException(HttpStatus.CONFLICT, ErrorCode.INVALID_STATE_TRANSITION,
                    "来源表单审批定义尚未发布");
        }
        // The lookup gets both the document creator and the acting user, which differ when a
        // system administrator submits someone else's form. No reviewer found is an invalid-state
        // error.
        long assigneeId = reviewer("PROJECT_MANAGER", current.createdBy(), actor.userId());
        SourceRecords.WorkflowWrite workflow = new SourceRecords.WorkflowWrite();
        workflow.setPublicId(ulidGenerator.next());
        workflow.setDefinitionVersionId(definitionVersionId);
        // The instance is bound to the document's current version, the one just validated.
        workflow.setSourceVersionId(current.currentVersionId());
        workflow.setCurrentNodeCode("PROJECT_REVIEW");
        workflow.setActorId(actor.userId());
        mapper.insertWorkflowInstance(workflow);

        SourceRecords.TaskWrite task = new SourceRecords.TaskWrite();
        task.setPublicId(ulidGenerator.next());
        task.setInstanceId(workflow.getId());
        task.setNodeCode("PROJECT_REVIEW");
        task.setSequenceNo(1);
        task.setAssigneeId(assigneeId);
        // The first task is due three days from now in UTC.
        task.setDueAt(LocalDateTime.now(ZoneOffset.UTC).plusDays(3));
        mapper.insertWorkflowTask(task);
        // The version is marked before the document. The document update carries the optimistic
        // check, and a failure there also undoes the instance, task and version changes.
        mapper.markVersionSubmitted(current.currentVersionId());
        if (mapper.markDocumentSubmitted(current.id(), expectedVersion, actor.userId()) != 1) {
            throw conflict();
        }
        // Adds the applicant's SUBMIT entry to the approval history of the submitted version.
        mapper.insertApproval(ulidGenerator.next(), current.currentVersionId(), "APPLICANT",
                actor.displayName(), actor.userId(), "SUBMIT", "提交审批", null);

        SourceRecords.DocumentRecord stored = requireDocument(publicId);
        SourceContracts.SourceFormDetailView result = detailView(stored);
        // The audit before-image is the summary from before submission, and the after-image comes
        // from the re-read row.
        auditService.recordScoped(current.companyPublicId(), current.projectPublicId(), "SOURCE_FORM_SUBMIT",
                "SOURCE_FORM", publicId, "SUCCESS", "提交审批", summaryView(current), result.summary());
        return result;
    }

    @Transactional(propagation = Propagation.MANDATORY)
    public void returnApprovedOa08ForCorrection(long documentId,
                                                long sourceVersionId,
                                                String invoicePublicId,
                                                List<String> returnPoints,
                                                String opinion) {
        FinancePrincipal actor = identityContext.requirePrincipal();
        SourceWorkflowMapper.DownstreamCorrectionRecord document =
                mapper.lockDocumentForDownstreamCorrection(documentId);
        // The form type is compared ignoring case. A missing row and a different form type give
        // the same error.
        if (document == null || !"OA-08".equalsIgnoreCase(document.formType())) {
            throw invalidState("开票候选未关联可更正的 OA-08 来源表单");
        }
        // The given version must still be the document's current one, and the document must still
        // be APPROVED. Otherwise the caller's data is stale.
        if (!"APPROVED".equals(document.status())
                || document.currentVersionId() == null
                || document.currentVersionId().longValue() != sourceVersionId) {
            throw invalidState("OA-08 来源状态或当前版本已变化，请刷新后重试");
        }
        // Return points are stripped, blanks and nulls dropped, and duplicates removed in
        // first-seen order. Example: [" amount ", "amount", "", null] becomes ["amount"].
        LinkedHashSet<String> normalizedPoints = new LinkedHashSet<>();
        if (returnPoints != null) {
            for (String point : returnPoints) {
                if (point != null && !point.isBlank()) {
                    normalizedPoints.add(point.strip());
                }
            }
        }
        if (normalizedPoints.isEmpty()) {
            throw validationError("returnPoints", "来源开票候选退回时必须选择需要更正的字段");
        }
        // Every return point must be a field code of the document's template. The first unknown
        // one is named in the error.
        Set<String> fieldCodes = mapper.listTemplateFields(document.templateId()).stream()
                .map(SourceRecords.FieldRecord::fieldCode)
                .collect(Collectors.toSet());
        String unknownPoint = normalizedPoints.stream()
                .filter(point -> !fieldCodes.contains(point))
                .findFirst()
                .orElse(null);
        if (unknownPoint != null) {
            throw validationError("returnPoints", "退回点不属于当前 OA-08 模板：" + unknownPoint);
        }
        // The opinion is required: normalizeDisplay rejects null, blank, and anything over 1000
        // characters.
        String normalizedOpinion = normalizeDisplay(opinion, 1000);
        // The document's row version guards the state change. Zero updated rows is a conflict.
        if (mapper.returnApprovedDocumentForCorrection(document.id(), sourceVersionId,
                document.version(), actor.userId()) != 1) {
            throw conflict();
        }
        // Map.of rejects null values, so invoicePublicId must be non-null here and in the audit
        // maps below. The snapshot stores the points in their first-seen order.
        String snapshot = objectMapper.valueToTree(Map.of(
                "returnPoints", List.copyOf(normalizedPoints),
                "invoicePublicId", invoicePublicId)).toString();
        // The RETURN entry is recorded under node FINANCE_REVIEW on the version being returned.
        mapper.insertApproval(ulidGenerator.next(), sourceVersionId, "FINANCE_REVIEW",
                actor.displayName(), actor.userId(), "RETURN", normalizedOpinion, snapshot);
        // The before-image records the status and version read before the change. The after-image
        // records RETURNED with the invoice and the points.
        auditService.recordScoped(document.companyPublicId(), document.projectPublicId(),
                "SOURCE_OA08_INVOICE_RETURN", "SOURCE_FORM", document.publicId(), "SUCCESS",
                normalizedOpinion,
                Map.of("status", document.status(), "sourceVersionId", sourceVersionId),
                Map.of("status", "RETURNED", "invoicePublicId", invoicePublicId,
                        "returnPoints", List.copyOf(normalizedPoints)));
    }

    @Transactional
    public SourceContracts.SourceFormDetailView withdraw(String publicId, long expectedVersion, String opinion) {
        authorizationService.requirePermission("source:form:withdraw");
        FinancePrincipal actor = identityContext.requirePrincipal();
        SourceRecords.DocumentRecord current = requireDocument(publicId);
        requireOwner(current, actor);
        requireVersion(current.version(), expectedVersion);
        requireState(current.status(), Set.of("PROJECT_REVIEW"));
        SourceRecords.InstanceRecord instance = mapper.findActiveInstance(current.id());
        // This second check uses the instance's node, so a form whose document status and instance
        // node disagree cannot be withdrawn.
        if (instance == null || !"PROJECT_REVIEW".equals(instance.currentNodeCode())) {
            throw invalidState("首个审批节点已处理，当前不能撤回");
        }
        if (mapper.withdrawInstance(instance.id(), instance.version(), actor.userId()) != 1) {
            throw conflict();
        }
        mapper.cancelPendingTasks(instance.id());
        if (mapper.updateDocumentState(current.id(), expectedVersion, "DRAFT", actor.userId()) != 1) {
            throw conflict();
        }
        // The opinion is required here too: normalizeDisplay throws for null or blank text, and at
        // that point the earlier writes roll back.
        String reason = normalizeDisplay(opinion, 1000);
        mapper.insertApproval(ulidGenerator.next(), current.currentVersionId(), "APPLICANT",
                actor.displayName(), actor.userId(), "WITHDRAW", reason, null);
        SourceRecords.DocumentRecord stored = requireDocument(publicId);
        auditService.recordScoped(current.companyPublicId(), current.projectPublicId(), "SOURCE_FORM_WITHDRAW",
                "SOURCE_FORM", publicId, "SUCCESS", reason, summaryView(current), summaryView(stored));
        return detailView(stored);
    }

    @Transactional
    public SourceContracts.SourceFormDetailView voidForm(String publicId, long expectedVersion, String opinion) {
        authorizationService.requirePermission("source:form:void");
        FinancePrincipal actor = identityContext.requirePrincipal();
        SourceRecords.DocumentRecord current = requireDocument(publicId);
        requireOwner(current, actor);
        requireVersion(current.version(), expectedVersion);
        requireState(current.status(), Set.of("DRAFT", "RETURNED", "PROJECT_REVIEW"));
        SourceRecords.InstanceRecord instance = mapper.findActiveInstance(current.id());
        if (instance != null) {
            if (mapper.voidInstance(instance.id(), instance.version(), actor.userId()) != 1) {
                throw conflict();
            }
            mapper.cancelPendingTasks(instance.id());
        }
        // No requireState set in this service includes VOID, so a voided document accepts no
        // further commands here.
        if (mapper.updateDocumentState(current.id(), expectedVersion, "VOID", actor.userId()) != 1) {
            throw conflict();
        }
        String reason = normalizeDisplay(opinion, 1000);
        mapper.insertApproval(ulidGenerator.next(), current.currentVersionId(), "APPLICANT",
                actor.displayName(), actor.userId(), "VOID", reason, null);
        SourceRecords.DocumentRecord stored = requireDocument(publicId);
        auditService.recordScoped(current.companyPublicId(), current.projectPublicId(), "SOURCE_FORM_VOID",
                "SOURCE_FORM", publicId, "SUCCESS", reason, summaryView(current), summaryView(stored));
        return detailView(stored);
    }

    @Transactional(readOnly = true)
    public SourceContracts.SourceFormDetailView detailForWorkflow(String publicId) {
        SourceRecords.DocumentRecord document = requireDocument(publicId);
        requireViewScope(document);
        return detailView(document);
    }

    @Transactional(readOnly = true)
    public SourceRecords.DocumentRecord documentRecord(String publicId) {
        SourceRecords.DocumentRecord document = requireDocument(publicId);
        requireViewScope(document);
        return document;
    }

    // The import catches this method's BusinessException per row, so it must not mark the shared
    // transaction for rollback.
    @Transactional(readOnly = true, noRollbackFor = BusinessException.class)
    public List<SourceContracts.ValidationIssueView> validateImportValues(String formType,
                                                                         Integer version,
                                                                         String companyPublicId,
                                                                         String projectPublicId,
                                                                         JsonNode values) {
        // Checks the permission, template and references as create does, but writes nothing. Any
        // failure throws a BusinessException for the caller's row.
        authorizationService.requirePermission("source:form:import");
        SourceRecords.TemplateRecord template = requireTemplate(formType, version);
        ReferenceIds references = references(companyPublicId, projectPublicId, template.formType());
        FinancePrincipal actor = identityContext.requirePrincipal();
        // One timestamp is used for both the created and updated times of the throwaway draft.
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        // Transient draft used only to run the regular validation rules against imported values.
        SourceRecords.DocumentRecord draft = new SourceRecords.DocumentRecord(
                0L, "IMPORT", "IMPORT", template.formType(), template.name(), template.id(),
                template.templateVersion(), "EXCEL_IMPORT", "IMPORT", "IMPORT", "1", "1",
                references.companyId(), companyPublicId, "", references.projectId(), projectPublicId, "",
                actor.displayName(), LocalDate.now(ZoneOffset.UTC), null, 0, "", "{}",
                "DRAFT", null, null, 0L, actor.userId(), actor.displayName(), actor.userId(), now, now);
        // The draft's creator is the caller and its status is DRAFT, so validation treats the
        // caller as owner. File references are checked against the given company and project
        // public IDs. Non-command mode means no state error is thrown, and only the error list is
        // returned.
        JsonNode objectValues = requireObjectValues(values);
        return validation(draft, objectValues, false).errors();
    }

    public SourceContracts.SourceFormSummaryView summaryForWorkflow(SourceRecords.DocumentRecord document) {
        // Exposes summaryView, including allowedActions worked out for the current principal.
        return summaryView(document);
    }

    JsonNode plainValuesForProjection(SourceRecords.DocumentRecord document) {
        // Package-private. Returns decrypted values without the masking that detailView applies.
        return readPlainValues(document);
    }

    public String nodeName(String code) {
        // Null stays null, and unknown codes are returned unchanged.
        return code == null ? null : NODE_NAMES.getOrDefault(code, code);
    }

    private SourceContracts.SourceFormDetailView detailView(SourceRecords.DocumentRecord document) {
        // Builds the detail view. Values are decrypted, then masked for callers who are neither
        // creator nor holders of source:sensitive:view. Validation runs on the unmasked values in
        // non-command mode, so it never throws for state. The template fields are loaded here and
        // again inside validation.
        List<SourceRecords.FieldRecord> fields = mapper.listTemplateFields(document.templateId());
        JsonNode plainValues = readPlainValues(document, fields);
        JsonNode visibleValues = visibleValues(document, plainValues, fields);
        SourceContracts.ValidationView validation = validation(document, plainValues, false);
        // Approval history in mapper order, each entry given its node's display name.
        List<SourceContracts.ApprovalView> approvals = mapper.listApprovals(document.id()).stream()
                .map(item -> new SourceContracts.ApprovalView(item.publicId(), item.nodeCode(),
                        nodeName(item.nodeCode()), item.actorName(), item.action(), item.opinion(),
                        item.actedAt()))
                .toList();
        return new SourceContracts.SourceFormDetailView(summaryView(document), document.documentVersion(),
                document.snapshotSha256(), visibleValues, fields.stream().map(this::fieldView).toList(),
                approvals, validation);
    }

    private SourceContracts.SourceFormSummaryView summaryView(SourceRecords.DocumentRecord document) {
        // Project is optional, so its reference is null when the document has no project public
        // ID. Company is always present.
        SourceContracts.ReferenceView project = document.projectPublicId() == null ? null
                : new SourceContracts.ReferenceView(document.projectPublicId(), document.projectName());
        return new SourceContracts.SourceFormSummaryView(document.publicId(), document.businessNo(),
                document.formType(), document.formName(), document.templateVersion(), document.sourceSystem(),
                document.sourceNo(), document.sourceVersion(),
                new SourceContracts.ReferenceView(document.companyPublicId(), document.companyName()), project,
                document.applicantName(), document.businessDate(), document.status(), document.currentNodeCode(),
                nodeName(document.currentNodeCode()), document.version(), document.createdByName(),
                document.createdAt(), document.updatedAt(), allowedActions(document));
    }

    private SourceContracts.TemplateView templateView(SourceRecords.TemplateRecord template,
                                                      List<SourceRecords.FieldRecord> fields) {
        // Initiator roles are the comma-split template string, compared exactly as split with no
        // trimming. The create flag is true when the active role is listed or the caller is a
        // system administrator, and the caller also holds source:form:create.
        List<String> roles = List.of(template.initiatorRoles().split(","));
        return new SourceContracts.TemplateView(template.publicId(), template.formType(),
                template.templateVersion(), template.name(), template.groupCode(),
                GROUP_NAMES.getOrDefault(template.groupCode(), template.groupCode()), template.purpose(),
                roles, template.status(), template.publishedAt(), template.myDraftCount(), template.myPendingCount(),
                (roles.contains(identityContext.requireActiveRole()) || identityContext.isSystemAdministrator())
                        && authorizationService.hasPermission("source:form:create"),
                fields.stream().map(this::fieldView).toList());
    }

    private SourceContracts.TemplateFieldView fieldView(SourceRecords.FieldRecord field) {
        // Options JSON that is blank becomes an empty array. Invalid stored JSON throws
        // IllegalStateException from readJson.
        return new SourceContracts.TemplateFieldView(field.fieldCode(), field.label(), field.sectionCode(),
                field.sectionName(), field.dataType(), field.requiredFlag(), field.repeatable(), field.maxLength(),
                field.numericPrecision(), field.numericScale(),
                readJson(field.optionsJson(), objectMapper.createArrayNode()), field.unit(), field.sensitivity(),
                field.maskingRule(), field.helpText(), field.sortOrder());
    }

    private SourceContracts.ValidationView validation(SourceRecords.DocumentRecord document,
                                                     JsonNode values,
                                                     boolean command) {
        List<SourceContracts.ValidationIssueView> errors = new ArrayList<>();
        List<SourceContracts.ValidationIssueView> warnings = new ArrayList<>();
        // Uses the document's project public ID, so a draft saved without a project fails here for
        // every form type except OA-02 and OA-07.
        if (requiresProject(document.formType()) && document.projectPublicId() == null) {
            errors.add(issue("COMMON", "projectId", "该类表单必须选择项目"));
        }
        List<SourceRecords.FieldRecord> fields = mapper.listTemplateFields(document.templateId());
        Set<String> known = new LinkedHashSet<>();
        for (SourceRecords.FieldRecord field : fields) {
            known.add(field.fieldCode());
            // values.get returns null for an absent key, and empty() treats that as missing, so
            // absent and blank required fields report the same error.
            JsonNode value = values.get(field.fieldCode());
            if (field.requiredFlag() && empty(value)) {
                errors.add(issue(field.sectionCode(), field.fieldCode(), field.label() + "为必填项"));
                continue;
            }
            // Empty optional values skip the type checks. For example, an empty string in a
            // DECIMAL field passes when the field is not required.
            if (empty(value)) {
                continue;
            }
            validateType(document, field, value, errors);
        }
        // Each top-level key that is not a field of this template version is an error in section
        // UNKNOWN.
        values.fieldNames().forEachRemaining(code -> {
            if (!known.contains(code)) {
                errors.add(issue("UNKNOWN", code, "字段不属于当前模板版本"));
            }
        });
        // Any array with fewer than four items fails, an empty one included. A missing value or a
        // value that is not an array is not checked here.
        if ("OA-10".equals(document.formType())) {
            JsonNode photos = values.get("sitePhotos");
            if (photos != null && photos.isArray() && photos.size() < 4) {
                errors.add(issue("ATTACHMENT", "sitePhotos", "项目形象照片至少上传 4 张"));
            }
        }
        // Example: available 1000 with requested 1000.01 fails, while equal amounts pass. If
        // either value is missing or not numeric, the check is skipped.
        if ("OA-06".equals(document.formType())) {
            BigDecimal available = decimal(values.get("availableFund"));
            BigDecimal requested = decimal(values.get("requestedAmount"));
            if (available != null && requested != null && requested.compareTo(available) > 0) {
                errors.add(issue("PAYMENT", "requestedAmount", "本次申请金额不能超过可用资金"));
            }
        }
        // Example: contract 100, already invoiced 60 and this invoice 50 gives 110 > 100 and
        // fails. 60 + 40 passes.
        if ("OA-08".equals(document.formType())) {
            BigDecimal contract = decimal(values.get("contractAmount"));
            BigDecimal invoiced = decimal(values.get("invoicedAmount"));
            BigDecimal current = decimal(values.get("invoiceAmount"));
            if (contract != null && invoiced != null && current != null
                    && invoiced.add(current).compareTo(contract) > 0) {
                errors.add(issue("INVOICE", "invoiceAmount", "累计开票金额不能超过合同金额"));
            }
        }
        // System administrators count as owner for canSubmit, matching requireOwner.
        boolean owner = document.createdBy() == identityContext.requirePrincipal().userId()
                || identityContext.isSystemAdministrator();
        boolean editable = Set.of("DRAFT", "RETURNED").contains(document.status());
        boolean canSubmit = errors.isEmpty() && owner && editable
                && authorizationService.hasPermission("source:form:submit");
        // The state check comes after all field checks, so command calls on non-editable documents
        // still query references and files before throwing.
        if (command && !editable) {
            throw invalidState("当前状态不允许校验或提交");
        }
        return new SourceContracts.ValidationView(document.publicId(), document.version(), errors.isEmpty(),
                canSubmit, List.copyOf(errors), List.copyOf(warnings), LocalDateTime.now(ZoneOffset.UTC));
    }

    private void validateType(SourceRecords.DocumentRecord document, SourceRecords.FieldRecord field,
                              JsonNode value, List<SourceContracts.ValidationIssueView> errors) {
        switch (field.dataType()) {
            case "TEXT", "LONG_TEXT" -> {
                if (!value.isTextual()) {
                    errors.add(issue(field.sectionCode(), field.fieldCode(), field.label() + "必须为文本"));
                } else if (field.maxLength() != null && value.asText().length() > field.maxLength()) {
                    errors.add(issue(field.sectionCode(), field.fieldCode(),
                            field.label() + "不能超过 " + field.maxLength() + " 个字符"));
                }
            }
            case "DECIMAL", "INTEGER" -> {
                // decimal() accepts JSON numbers and numeric text, so both 12.5 and "12.5" are
                // valid here, but true is not.
                if (decimal(value) == null) {
                    errors.add(issue(field.sectionCode(), field.fieldCode(), field.label() + "必须为有效数字"));
                } else if (decimal(value).signum() < 0) {
                    errors.add(issue(field.sectionCode(), field.fieldCode(), field.label() + "不能小于 0"));
                } else if ("INTEGER".equals(field.dataType()) && decimal(value).stripTrailingZeros().scale() > 0) {
                    errors.add(issue(field.sectionCode(), field.fieldCode(), field.label() + "必须为整数"));
                }
            }
            case "DATE" -> {
                try {
                    // Only ISO yyyy-MM-dd text parses. A number's text form fails here as well.
                    LocalDate.parse(value.asText());
                } catch (DateTimeParseException exception) {
                    errors.add(issue(field.sectionCode(), field.fieldCode(), field.label() + "日期格式无效"));
                }
            }
            case "BOOLEAN" -> {
                if (!value.isBoolean()) {
                    errors.add(issue(field.sectionCode(), field.fieldCode(), field.label() + "必须选择是或否"));
                }
            }
            case "TABLE" -> {
                // An array with too many rows gets the one-row error but is still checked column
                // by column. A value that is not an array gets only the first error.
                if (!value.isArray()) {
                    errors.add(issue(field.sectionCode(), field.fieldCode(), field.label() + "必须为明细行"));
                } else if (!field.repeatable() && value.size() > 1) {
                    errors.add(issue(field.sectionCode(), field.fieldCode(), field.label() + "只允许一行"));
                }
                if (value.isArray()) {
                    validateTableColumns(document, field, value, errors);
                }
                // Rows are numbered from 1. A row that requires an attachment needs either a
                // fileId or a notApplicableReason. Rows that are not objects, or whose required
                // flag is not a boolean, are skipped by this rule.
                if ("attachmentMatrix".equals(field.fieldCode()) && value.isArray()) {
                    int row = 0;
                    for (JsonNode item : value) {
                        row++;
                        if (item.isObject() && item.path("required").isBoolean()
                                && item.path("required").asBoolean()
                                && empty(item.get("fileId"))
                                && empty(item.get("notApplicableReason"))) {
                            errors.add(new SourceContracts.ValidationIssueView("ERROR", field.sectionCode(),
                                    field.fieldCode(), row, "必需附件必须上传文件或填写不涉及原因"));
                        }
                    }
                }
            }
            case "ENUM" -> {
                if (!value.isTextual()) {
                    errors.add(issue(field.sectionCode(), field.fieldCode(), field.label() + "必须选择有效选项"));
                    // Leaves the switch early for values that are not text, so no option
                    // comparison runs on them.
                    break;
                }
                JsonNode options = readJson(field.optionsJson(), objectMapper.createArrayNode());
                // A field with no configured options accepts any text value.
                if (options.isArray() && !options.isEmpty()) {
                    boolean matched = false;
                    for (JsonNode option : options) {
                        if (value.asText().equals(option.path("code").asText())) {
                            matched = true;
                            break;
                        }
                    }
                    if (!matched) {
                        errors.add(issue(field.sectionCode(), field.fieldCode(), field.label() + "选项无效"));
                    }
                }
            }
            case "REFERENCE" -> {
                // Every reference must look like a ULID. Only supplierId, contractId, payableId
                // and costCategoryId are also checked for existence; other reference fields are
                // checked for format only.
                if (!value.isTextual() || !PUBLIC_ID.matcher(value.asText()).matches()) {
                    errors.add(issue(field.sectionCode(), field.fieldCode(), field.label() + "引用标识无效"));
                } else if ("supplierId".equals(field.fieldCode())
                        && mapper.findActiveSupplierId(value.asText()) == null) {
                    errors.add(issue(field.sectionCode(), field.fieldCode(), "供应商不存在、未生效或类型不符"));
                } else if ("contractId".equals(field.fieldCode())
                        && mapper.findActiveContractId(value.asText()) == null) {
                    errors.add(issue(field.sectionCode(), field.fieldCode(), "合同不存在或未生效"));
                } else if ("payableId".equals(field.fieldCode())
                        && mapper.findActivePayableId(value.asText()) == null) {
                    errors.add(issue(field.sectionCode(), field.fieldCode(), "应付不存在、已失效或已付清"));
                } else if ("costCategoryId".equals(field.fieldCode())
                        && mapper.findActiveCostCategoryId(value.asText()) == null) {
                    errors.add(issue(field.sectionCode(), field.fieldCode(), "成本分类不存在或未生效"));
                }
            }
            case "FILE" -> {
                // A single file ID is reported without a row number. In an array, each element is
                // checked with its 1-based position as the row.
                if (!value.isTextual() && !value.isArray()) {
                    errors.add(issue(field.sectionCode(), field.fieldCode(), field.label() + "文件值格式无效"));
                } else if (value.isTextual()) {
                    validateFileReference(document, field, value, null, errors);
                } else {
                    int row = 0;
                    for (JsonNode fileId : value) {
                        row++;
                        validateFileReference(document, field, fileId, row, errors);
                    }
                }
            }
            default -> {
            }
        }
    }

    private void validateTableColumns(SourceRecords.DocumentRecord document,
                                      SourceRecords.FieldRecord field,
                                      JsonNode rows,
                                      List<SourceContracts.ValidationIssueView> errors) {
        JsonNode columns = readJson(field.optionsJson(), objectMapper.createArrayNode());
        if (!columns.isArray() || columns.isEmpty()) {
            return;
        }
        int rowNo = 0;
        for (JsonNode row : rows) {
            rowNo++;
            if (!row.isObject()) {
                errors.add(new SourceContracts.ValidationIssueView("ERROR", field.sectionCode(),
                        field.fieldCode(), rowNo, field.label() + "明细行格式无效"));
                continue;
            }
            for (JsonNode column : columns) {
                String code = column.path("code").asText();
                if (code.isBlank()) {
                    continue;
                }
                // The column label falls back to its code when the column has no label.
                String label = column.path("label").asText(code);
                JsonNode cell = row.get(code);
                // An empty required cell reports once and skips the type check. An empty optional
                // cell is skipped entirely.
                if (column.path("required").asBoolean(false) && empty(cell)) {
                    errors.add(new SourceContracts.ValidationIssueView("ERROR", field.sectionCode(),
                            field.fieldCode(), rowNo, label + "为必填项"));
                    continue;
                }
                if (empty(cell)) {
                    continue;
                }
                String dataType = column.path("dataType").asText();
                // Columns without a declared type but named like "...FileId" are treated as file references.
                if (dataType.isBlank() && fileColumn(code)) {
                    dataType = "FILE";
                }
                // Columns with no declared type that do not look like file columns are not
                // checked.
                if (dataType.isBlank()) {
                    continue;
                }
                validateTableCell(document, field, column, label, dataType, cell, rowNo, errors);
            }
        }
    }

    private void validateTableCell(SourceRecords.DocumentRecord document,
                                   SourceRecords.FieldRecord field,
                                   JsonNode column,
                                   String label,
                                   String dataType,
                                   JsonNode cell,
                                   int rowNo,
                                   List<SourceContracts.ValidationIssueView> errors) {
        switch (dataType) {
            case "TEXT", "LONG_TEXT" -> {
                if (!cell.isTextual()) {
                    errors.add(tableIssue(field, rowNo, label + "必须为文本"));
                } else if (column.has("maxLength") && cell.asText().length()
                        > column.path("maxLength").asInt()) {
                    errors.add(tableIssue(field, rowNo,
                            label + "不能超过 " + column.path("maxLength").asInt() + " 个字符"));
                }
            }
            case "DATE" -> {
                try {
                    LocalDate.parse(cell.asText());
                } catch (DateTimeParseException exception) {
                    errors.add(tableIssue(field, rowNo, label + "日期格式无效"));
                }
            }
            case "BOOLEAN" -> {
                if (!cell.isBoolean()) {
                    errors.add(tableIssue(field, rowNo, label + "必须选择是或否"));
                }
            }
            case "ENUM" -> {
                boolean matched = false;
                // Options come from the column's own "options" array. A column without options
                // matches nothing, so every value fails.
                for (JsonNode option : column.path("options")) {
                    if (cell.isTextual() && cell.asText().equals(option.path("code").asText())) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    errors.add(tableIssue(field, rowNo, label + "选项无效"));
                }
            }
            case "DECIMAL", "INTEGER" -> {
                // Number, sign and integer checks share one message here, unlike top-level fields.
                BigDecimal parsed = decimal(cell);
                if (parsed == null || parsed.signum() < 0
                        || ("INTEGER".equals(dataType) && parsed.stripTrailingZeros().scale() > 0)) {
                    errors.add(tableIssue(field, rowNo, label + "必须为有效非负数"));
                }
            }
            case "REFERENCE" -> {
                if (!cell.isTextual() || !PUBLIC_ID.matcher(cell.asText()).matches()) {
                    errors.add(tableIssue(field, rowNo, label + "引用标识无效"));
                }
            }
            case "FILE" -> {
                if (cell.isArray()) {
                    for (JsonNode fileId : cell) {
                        // The issue label joins the field label and the column label directly,
                        // with no separator. Each element of an array cell is checked against the
                        // same row number.
                        validateFileReference(document, field, fileId, rowNo,
                                field.label() + label, errors);
                    }
                } else {
                    validateFileReference(document, field, cell, rowNo, field.label() + label, errors);
                }
            }
            default -> errors.add(tableIssue(field, rowNo, label + "字段类型配置无效"));
        }
    }

    private boolean fileColumn(String code) {
        // Case-insensitive suffix test: "receiptFileId" and "RECEIPTFILEID" both match.
        return code.toLowerCase(Locale.ROOT).endsWith("fileid");
    }

    private SourceContracts.ValidationIssueView tableIssue(SourceRecords.FieldRecord field,
                                                           int row,
                                                           String message) {
        return new SourceContracts.ValidationIssueView("ERROR", field.sectionCode(),
                field.fieldCode(), row, message);
    }

    private void validateFileReference(SourceRecords.DocumentRecord document,
                                       SourceRecords.FieldRecord field,
                                       JsonNode value,
                                       Integer row,
                                       List<SourceContracts.ValidationIssueView> errors) {
        validateFileReference(document, field, value, row, field.label(), errors);
    }

    private void validateFileReference(SourceRecords.DocumentRecord document,
                                       SourceRecords.FieldRecord field,
                                       JsonNode value,
                                       Integer row,
                                       String label,
                                       List<SourceContracts.ValidationIssueView> errors) {
        if (!value.isTextual() || !PUBLIC_ID.matcher(value.asText()).matches()) {
            errors.add(fileIssue(field, row, label + "标识无效"));
            return;
        }
        FinancePrincipal actor = identityContext.requirePrincipal();
        SourceWorkflowMapper.SourceFileRef file = mapper.findFileForSource(value.asText(), actor.publicId(),
                document.companyPublicId(), document.projectPublicId());
        if (file == null) {
            errors.add(fileIssue(field, row, label + "引用的文件不存在"));
        } else if (!identityContext.isSystemAdministrator() && !file.uploadedByActor()
                && !file.linkedToDocumentScope()) {
            errors.add(fileIssue(field, row, label + "不属于当前账号或表单范围"));
        } else if (!"AVAILABLE".equals(file.scanStatus())) {
            errors.add(fileIssue(field, row, label + "尚未通过安全检查"));
        }
    }

    private SourceContracts.ValidationIssueView fileIssue(SourceRecords.FieldRecord field,
                                                         Integer row,
                                                         String message) {
        return row == null ? issue(field.sectionCode(), field.fieldCode(), message)
                : new SourceContracts.ValidationIssueView("ERROR", field.sectionCode(),
                field.fieldCode(), row, message);
    }

    private JsonNode readPlainValues(SourceRecords.DocumentRecord document) {
        // Loads the template fields and delegates to the two-argument version.
        return readPlainValues(document, mapper.listTemplateFields(document.templateId()));
    }

    private JsonNode readPlainValues(SourceRecords.DocumentRecord document,
                                     List<SourceRecords.FieldRecord> fields) {
        // A blank payload is read as an empty object. Keys not defined by the template are copied
        // as stored, without decryption. Collectors.toMap throws IllegalStateException if two
        // fields share a code. Every value is deep-copied, so the result shares no nodes with the
        // parsed payload.
        JsonNode stored = readJson(document.payloadJson(), objectMapper.createObjectNode());
        ObjectNode plain = objectMapper.createObjectNode();
        Map<String, SourceRecords.FieldRecord> definitions = fields.stream()
                .collect(Collectors.toMap(SourceRecords.FieldRecord::fieldCode, item -> item));
        stored.fields().forEachRemaining(entry -> {
            SourceRecords.FieldRecord field = definitions.get(entry.getKey());
            JsonNode value = field != null && protectedField(field)
                    ? sensitiveValueCipher.decrypt(entry.getValue())
                    : entry.getValue();
            plain.set(entry.getKey(), value.deepCopy());
        });
        return plain;
    }

    private JsonNode visibleValues(SourceRecords.DocumentRecord document,
                                   JsonNode plainValues,
                                   List<SourceRecords.FieldRecord> fields) {
        FinancePrincipal actor = identityContext.requirePrincipal();
        boolean canReadSensitive = document.createdBy() == actor.userId()
                || authorizationService.hasPermission("source:sensitive:view");
        if (canReadSensitive) {
            return plainValues;
        }
        // The cast holds because callers pass the object built by readPlainValues.
        ObjectNode masked = (ObjectNode) plainValues.deepCopy();
        for (SourceRecords.FieldRecord field : fields) {
            if (protectedField(field) && masked.has(field.fieldCode())) {
                masked.put(field.fieldCode(), "[受限字段]");
            }
        }
        return masked;
    }

    private JsonNode protectSensitiveValues(JsonNode plainValues,
                                            List<SourceRecords.FieldRecord> fields) {
        ObjectNode stored = objectMapper.createObjectNode();
        Map<String, SourceRecords.FieldRecord> definitions = fields.stream()
                .collect(Collectors.toMap(SourceRecords.FieldRecord::fieldCode, item -> item));
        plainValues.fields().forEachRemaining(entry -> {
            SourceRecords.FieldRecord field = definitions.get(entry.getKey());
            JsonNode value = field != null && protectedField(field)
                    ? sensitiveValueCipher.encrypt(entry.getValue())
                    : entry.getValue().deepCopy();
            stored.set(entry.getKey(), value);
        });
        return stored;
    }

    private boolean protectedField(SourceRecords.FieldRecord field) {
        // Sensitivity is compared exactly, so any other value, null included, leaves the field
        // unencrypted and unmasked.
        return Set.of("SENSITIVE", "RESTRICTED").contains(field.sensitivity());
    }

    private void persistFieldValues(long versionId, JsonNode storedValues) {
        // Writes one row per top-level key of the stored values, so protected fields land in their
        // encrypted form. A serialization failure throws IllegalStateException, which rolls back
        // the surrounding write.
        storedValues.fields().forEachRemaining(entry -> {
            try {
                mapper.insertFieldValue(versionId, entry.getKey(),
                        objectMapper.writeValueAsString(entry.getValue()));
            } catch (JsonProcessingException exception) {
                throw new IllegalStateException("Source field cannot be serialized", exception);
            }
        });
    }

    private SourceRecords.VersionWrite version(long documentId,
                                              int versionNo,
                                              Long previousVersionId,
                                              long templateId,
                                              JsonNode plainValues,
                                              JsonNode storedValues,
                                              long actorId) {
        SourceRecords.VersionWrite version = new SourceRecords.VersionWrite();
        version.setPublicId(ulidGenerator.next());
        version.setDocumentId(documentId);
        version.setVersionNo(versionNo);
        version.setPreviousVersionId(previousVersionId);
        version.setTemplateId(templateId);
        // The hash is taken over the key-sorted plain values, so it does not change with key order
        // or with the stored encrypted form.
        version.setSnapshotSha256(sha256(canonicalize(plainValues).toString()));
        version.setPayloadJson(storedValues.toString());
        version.setActorId(actorId);
        return version;
    }

    // Rebuilds the tree with object keys sorted so the snapshot hash does not depend on key order.
    private JsonNode canonicalize(JsonNode value) {
        // Example: {"b":1,"a":{"d":2,"c":3}} becomes {"a":{"c":3,"d":2},"b":1}. Arrays keep their
        // element order, and value nodes are returned as they are.
        if (value == null || value.isValueNode()) {
            return value;
        }
        if (value.isArray()) {
            ArrayNode array = objectMapper.createArrayNode();
            value.forEach(item -> array.add(canonicalize(item)));
            return array;
        }
        ObjectNode object = objectMapper.createObjectNode();
        Map<String, JsonNode> sorted = new TreeMap<>();
        value.fields().forEachRemaining(entry -> sorted.put(entry.getKey(), entry.getValue()));
        sorted.forEach((key, item) -> object.set(key, canonicalize(item)));
        return object;
    }

    private List<String> allowedActions(SourceRecords.DocumentRecord document) {
        // Everyone with a visible document gets VIEW. Only the creator or a system administrator
        // gets more. DRAFT and RETURNED add EDIT, VALIDATE, SUBMIT and VOID, and PROJECT_REVIEW
        // adds WITHDRAW and VOID, each only with its matching permission.
        FinancePrincipal actor = identityContext.requirePrincipal();
        List<String> actions = new ArrayList<>();
        actions.add("VIEW");
        if (document.createdBy() != actor.userId() && !identityContext.isSystemAdministrator()) {
            return actions;
        }
        if (Set.of("DRAFT", "RETURNED").contains(document.status())) {
            if (authorizationService.hasPermission("source:form:edit")) actions.add("EDIT");
            if (authorizationService.hasPermission("source:form:validate")) actions.add("VALIDATE");
            if (authorizationService.hasPermission("source:form:submit")) actions.add("SUBMIT");
            if (authorizationService.hasPermission("source:form:void")) actions.add("VOID");
        } else if ("PROJECT_REVIEW".equals(document.status())) {
            if (authorizationService.hasPermission("source:form:withdraw")) actions.add("WITHDRAW");
            if (authorizationService.hasPermission("source:form:void")) actions.add("VOID");
        }
        return List.copyOf(actions);
    }

    private void requireViewScope(SourceRecords.DocumentRecord document) {
        // Scope is checked with the view permission against the document's stored company and
        // project public IDs.
        authorizationService.requireScope("source:form:view",
                document.companyPublicId(), document.projectPublicId());
    }

    private void requireInitiator(SourceRecords.TemplateRecord template) {
        // System administrators may start any template. Everyone else needs an active role listed
        // in the template's comma-split initiator roles.
        String role = identityContext.requireActiveRole();
        if (!identityContext.isSystemAdministrator() && !List.of(template.initiatorRoles().split(",")).contains(role)) {
            throw new BusinessException(HttpStatus.FORBIDDEN, ErrorCode.PERMISSION_DENIED, "当前身份不能发起该类表单");
        }
    }

    private ReferenceIds references(String companyPublicId, String projectPublicId, String formType) {
        // Resolves public IDs to internal ones with 422 errors keyed by field. The company must
        // match the ULID pattern and be active. A blank project is allowed only for form types
        // that need none.
        if (!PUBLIC_ID.matcher(companyPublicId).matches()) {
            throw validationError("companyId", "公司标识格式无效");
        }
        Long companyId = mapper.findActiveCompanyId(companyPublicId);
        if (companyId == null) {
            throw validationError("companyId", "公司不存在或未生效");
        }
        String project = blankToNull(projectPublicId);
        if (project == null) {
            if (requiresProject(formType)) {
                throw validationError("projectId", "该类表单必须选择项目");
            }
            return new ReferenceIds(companyId, null);
        }
        if (!PUBLIC_ID.matcher(project).matches()) {
            throw validationError("projectId", "项目标识格式无效");
        }
        // The lookup takes both IDs, so a project that belongs to another company is not found.
        Long projectId = mapper.findProjectId(project, companyPublicId);
        // Approving an OA-01 form is what activates its project, so OA-01 names a DRAFT project.
        if (projectId == null && "OA-01".equals(formType)) {
            projectId = mapper.findDraftProjectId(project, companyPublicId);
        }
        if (projectId == null) {
            throw validationError("projectId", "项目不存在、未生效或不属于所选公司");
        }
        return new ReferenceIds(companyId, projectId);
    }

    private boolean requiresProject(String formType) {
        // Every form type needs a project except OA-02 and OA-07, compared ignoring case.
        return !Set.of("OA-02", "OA-07").contains(formType.toUpperCase(Locale.ROOT));
    }

    private SourceRecords.TemplateRecord requireTemplate(String formType, Integer version) {
        // The form type is normalized first. The version is passed to the mapper as given, null
        // included, and no published match gives a 404.
        String normalized = optionalFormType(formType);
        if (normalized == null) {
            throw validationError("formType", "表单类型不能为空");
        }
        SourceRecords.TemplateRecord template = mapper.findActiveTemplate(normalized, version);
        if (template == null) {
            throw new BusinessException(HttpStatus.NOT_FOUND, ErrorCode.RESOURCE_NOT_FOUND, "表单模板不存在或未发布");
        }
        return template;
    }

    private SourceRecords.DocumentRecord requireDocument(String publicId) {
        // A malformed ID returns the same 404 as a missing document, without querying the mapper.
        if (publicId == null || !PUBLIC_ID.matcher(publicId).matches()) {
            throw new BusinessException(HttpStatus.NOT_FOUND, ErrorCode.RESOURCE_NOT_FOUND, "来源表单不存在");
        }
        SourceRecords.DocumentRecord document = mapper.findDocument(publicId);
        if (document == null) {
            throw new BusinessException(HttpStatus.NOT_FOUND, ErrorCode.RESOURCE_NOT_FOUND, "来源表单不存在");
        }
        return document;
    }

    private JsonNode requireObjectValues(JsonNode values) {
        // Only JSON objects are accepted. The deep copy keeps later work from touching the
        // caller's tree.
        if (values == null || !values.isObject()) {
            throw validationError("values", "表单字段必须为对象结构");
        }
        return values.deepCopy();
    }

    private void requireOwner(SourceRecords.DocumentRecord document, FinancePrincipal actor) {
        // The creator or a system administrator may act. Anyone else gets a 403.
        if (document.createdBy() != actor.userId() && !identityContext.isSystemAdministrator()) {
            throw new BusinessException(HttpStatus.FORBIDDEN, ErrorCode.PERMISSION_DENIED, "只有表单发起人可以执行该操作");
        }
    }

    private void requireVersion(long current, long expected) {
        // The expected value is the row's optimistic-lock version. A mismatch is a 409 conflict
        // before any write.
        if (current != expected) {
            throw conflict();
        }
    }

    private void requireState(String current, Set<String> allowed) {
        // A status outside the allowed set is a 409 invalid-state error.
        if (!allowed.contains(current)) {
            throw invalidState("当前状态不允许执行该操作");
        }
    }

    private long reviewer(String role, long initiatorId, long adjacentApproverId) {
        // No matching reviewer for the role is a 409 invalid-state error instead of a task with no
        // assignee.
        Long reviewer = mapper.findReviewer(role, initiatorId, adjacentApproverId);
        if (reviewer == null) {
            throw invalidState("审批角色尚未配置可用人员");
        }
        return reviewer;
    }

    private String optionalFormType(String formType) {
        // Blank means no filter. Otherwise the trimmed, upper-cased value must be OA-01 through
        // OA-14, so " oa-03 " becomes "OA-03" while "OA-3" and "OA-15" are rejected.
        if (formType == null || formType.isBlank()) {
            return null;
        }
        String normalized = formType.trim().toUpperCase(Locale.ROOT);
        if (!normalized.matches("OA-(0[1-9]|1[0-4])")) {
            throw queryError("formType 参数无效");
        }
        return normalized;
    }

    private String optionalGroupCode(String groupCode) {
        // Accepted group codes are the keys of GROUP_NAMES, matched after trimming and
        // upper-casing.
        if (groupCode == null || groupCode.isBlank()) {
            return null;
        }
        String normalized = groupCode.trim().toUpperCase(Locale.ROOT);
        if (!GROUP_NAMES.containsKey(normalized)) {
            throw queryError("groupCode 参数无效");
        }
        return normalized;
    }

    private LocalDateTime businessDateStartUtc(LocalDate value) {
        // Local midnight of the date in the business zone, expressed as a UTC LocalDateTime.
        // Example: at UTC+8, the start of day D becomes 16:00 on D-1.
        if (value == null) {
            return null;
        }
        return value.atStartOfDay(BUSINESS_ZONE)
                .withZoneSameInstant(ZoneOffset.UTC)
                .toLocalDateTime();
    }

    private String formOrderBy(String value) {
        // The sort must be "key,direction". The -1 split limit keeps an empty direction, so
        // "updatedAt," fails instead of defaulting. Example: "createdAt,asc" gives
        // "document.created_at ASC, document.public_id ASC", and the public ID breaks ties so
        // paging stays stable.
        String normalized = value == null || value.isBlank() ? "updatedAt,desc" : value.trim();
        String[] parts = normalized.split(",", -1);
        if (parts.length != 2 || !FORM_SORT_COLUMNS.containsKey(parts[0])) {
            throw queryError("排序字段不在允许范围内");
        }
        String direction = parts[1].toUpperCase(Locale.ROOT);
        if (!Set.of("ASC", "DESC").contains(direction)) {
            throw queryError("排序方向只允许 asc 或 desc");
        }
        return FORM_SORT_COLUMNS.get(parts[0]) + " " + direction
                + ", document.public_id " + direction;
    }

    private String optionalStatus(String status) {
        // Blank means no filter. Other values are trimmed, upper-cased and must appear in
        // FILTER_STATUSES.
        if (status == null || status.isBlank()) {
            return null;
        }
        String normalized = status.trim().toUpperCase(Locale.ROOT);
        if (!FILTER_STATUSES.contains(normalized)) {
            throw queryError("status 参数无效");
        }
        return normalized;
    }

    private String optionalSourceSystem(String value) {
        // Blank means no filter. Other values use the same check as create, so a bad filter value
        // is a 422 validation error.
        if (value == null || value.isBlank()) {
            return null;
        }
        return sourceSystem(value);
    }

    private String sourceSystem(String value) {
        // A null value is not handled here. create and optionalSourceSystem pass their input
        // straight through.
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        if (!SOURCE_SYSTEMS.contains(normalized)) {
            throw validationError("sourceSystem", "来源系统必须为 MANUAL、OA_EXPORT 或 EXCEL_IMPORT");
        }
        return normalized;
    }

    private Page page(int page, int size) {
        // Pages start at 1 and the size is 1 to 100. The offset is computed in long so the
        // multiplication cannot overflow. Example: page 3, size 20 gives offset 40. An offset
        // above Integer.MAX_VALUE is rejected.
        if (page < 1 || size < 1 || size > 100) {
            throw queryError("分页参数无效");
        }
        long offset = (long) (page - 1) * size;
        if (offset > Integer.MAX_VALUE) {
            throw queryError("页码超出允许范围");
        }
        return new Page(page, size, (int) offset);
    }

    private String businessNo(String formType, String publicId) {
        // substring(18) keeps the last eight characters of a 26-character public ID. The date is
        // taken in UTC, not in the business zone.
        return formType.replace("-", "") + "-"
                + LocalDate.now(ZoneOffset.UTC).toString().replace("-", "") + "-"
                + publicId.substring(18);
    }

    private String normalizeDisplay(String value, int max) {
        // strip() removes Unicode whitespace. Null, blank, or text longer than max after stripping
        // is a 422, so every value passed here is effectively required.
        String normalized = value == null ? "" : value.strip();
        if (normalized.isEmpty() || normalized.length() > max) {
            throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED,
                    "文本内容为空或超过长度限制");
        }
        return normalized;
    }

    private String normalizeKey(String value, int max) {
        // Adds whitespace removal and upper-casing to the display form. Example: " ab 12 " becomes
        // "AB12".
        return normalizeDisplay(value, max).replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
    }

    private String trimToNull(String value, int max) {
        // Blank input means no filter. Trimmed text longer than max is a 400 whose message speaks
        // of the keyword even when the project ID is too long.
        if (value == null || value.isBlank()) {
            return null;
        }
        String normalized = value.trim();
        if (normalized.length() > max) {
            throw queryError("查询关键字过长");
        }
        return normalized;
    }

    private String blankToNull(String value) {
        // Trims non-blank text and returns null for null or blank, so an omitted project reaches
        // scope checks as null.
        return value == null || value.isBlank() ? null : value.trim();
    }

    private boolean empty(JsonNode value) {
        // Null, JSON null, blank text and empty arrays count as empty. An empty object does not.
        return value == null || value.isNull()
                || (value.isTextual() && value.asText().isBlank())
                || (value.isArray() && value.isEmpty());
    }

    private BigDecimal decimal(JsonNode value) {
        // Only numbers and text are parsed, so booleans, objects and arrays give null. Text that
        // is not a valid BigDecimal also gives null, for example "12,5".
        if (value == null || value.isNull() || (!value.isNumber() && !value.isTextual())) {
            return null;
        }
        try {
            return new BigDecimal(value.asText());
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private SourceContracts.ValidationIssueView issue(String section, String field, String message) {
        // A field-level error with no row number.
        return new SourceContracts.ValidationIssueView("ERROR", section, field, null, message);
    }

    private JsonNode readJson(String json, JsonNode fallback) {
        // Null or blank JSON returns the fallback. Malformed stored JSON throws
        // IllegalStateException rather than a BusinessException.
        if (json == null || json.isBlank()) {
            return fallback;
        }
        try {
            return objectMapper.readTree(json);
        } catch (JsonProcessingException exception) {
            throw new IllegalStateException("Stored source JSON is invalid", exception);
        }
    }

    private String sha256(String content) {
        // Hashes the UTF-8 bytes and returns 64 lower-case hex characters.
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(content.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is not available", exception);
        }
    }

    private BusinessException validationError(String field, String message) {
        // A 422 whose field map holds exactly one entry for the named field.
        return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED,
                "表单校验失败", Map.of(field, message));
    }

    private BusinessException queryError(String message) {
        // A 400 for invalid list or query parameters.
        return new BusinessException(HttpStatus.BAD_REQUEST, ErrorCode.QUERY_PARAMETER_INVALID, message);
    }

    private BusinessException conflict() {
        // A 409 used for every failed optimistic check and every update that did not touch exactly
        // one row.
        return new BusinessException(HttpStatus.CONFLICT, ErrorCode.VERSION_CONFLICT,
                "数据已被其他用户更新，请刷新后重试");
    }

    private BusinessException duplicate() {
        // A 409 used only when an insert raises DuplicateKeyException.
        return new BusinessException(HttpStatus.CONFLICT, ErrorCode.DUPLICATE_RESOURCE,
                "相同表单类型、来源系统、来源单号和来源版本已存在");
    }

    private BusinessException invalidState(String message) {
        // A 409 for actions the current status or workflow position does not allow.
        return new BusinessException(HttpStatus.CONFLICT, ErrorCode.INVALID_STATE_TRANSITION, message);
    }

    /**
     * The validated page request. offset is already checked to fit in an int.
     */
    private record Page(int page, int size, int offset) {
    }

    /**
     * Internal IDs resolved by references(). projectId is null when the form has no project.
     */
    private record ReferenceIds(long companyId, Long projectId) {
    }
}
