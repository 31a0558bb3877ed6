/*
 * Serves the approval-task side of source forms: listing and reading the tasks the caller's active
 * role can see, acting on a pending task by approving, returning or rejecting it, and withdrawing
 * or voiding a form through its workflow instance id. Query entry points normalize and validate
 * every filter before any lookup, then run a count and a page query with identical filters. The
 * private act method runs one fixed chain: permission, role, assignee, status and version checks;
 * then it completes the task, logs the action, moves or finishes the instance, sets the document
 * state, triggers project activation or projection on final approval, and writes an approval row
 * and two audit entries. Each guarded write must change exactly one row, otherwise a version
 * conflict is raised.
 */
package com.dorlefen.finance.source.application;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorlefen.finance.iam.domain.FinancePrincipal;
import com.dorlefen.finance.project.application.ProjectApplicationService;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.api.PageResult;
import com.dorlefen.finance.shared.audit.AuditService;
import com.dorlefen.finance.shared.id.UlidGenerator;
import com.dorlefen.finance.shared.infrastructure.RequestContext;
import com.dorlefen.finance.shared.security.AuthorizationService;
import com.dorlefen.finance.shared.security.IdentityContext;
import com.dorlefen.finance.source.api.SourceContracts.SourceFormDetailView;
import com.dorlefen.finance.source.api.SourceContracts.SourceFormSummaryView;
import com.dorlefen.finance.source.api.SourceContracts.WorkflowActionRequest;
import com.dorlefen.finance.source.api.SourceContracts.WorkflowTaskDetailView;
import com.dorlefen.finance.source.api.SourceContracts.WorkflowTaskSummaryView;
import com.dorlefen.finance.source.domain.SourceRecords.DocumentRecord;
import com.dorlefen.finance.source.domain.SourceRecords.TaskRecord;
import com.dorlefen.finance.source.domain.SourceRecords.TaskWrite;
import com.dorlefen.finance.source.infrastructure.SourceWorkflowMapper;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WorkflowApplicationService {
    /**
     * Twenty-six characters drawn from digits and uppercase letters other than I, L, O and U. Ids
     * that fail this are rejected before any query runs.
     */
    private static final Pattern PUBLIC_ID = Pattern.compile("[0-9A-HJKMNP-TV-Z]{26}");
    private static final Set<String> VIEWS = Set.of("TODO", "PROCESSED", "CREATED", "RETURNED", "COMPLETED");
    private static final Set<String> ACTIONS = Set.of("APPROVE", "RETURN", "REJECT");
    private static final Set<String> TASK_STATUSES = Set.of("PENDING", "APPROVED", "RETURNED", "REJECTED", "CANCELLED");
    /**
     * Maps API sort keys to SQL column expressions. Only these values and ASC or DESC reach the
     * ordering text that orderBy builds, so raw client input never lands in it.
     */
    private static final Map<String, String> SORT_COLUMNS = Map.of(
            "arrivedAt", "task.created_at",
            "dueAt", "task.due_at",
            "updatedAt", "task.updated_at"
    );
    /**
     * Names the payload field that holds the headline amount for each form type; a form type
     * missing here yields a null key amount.
     */
    private static final Map<String, String> KEY_AMOUNT_FIELDS = Map.of(
            "OA-01", "awardAmount",
            "OA-02", "purchaseAmount",
            "OA-03", "contractAmount",
            "OA-04", "payableAmount",
            "OA-05", "receiptAmount",
            "OA-06", "requestedAmount",
            "OA-08", "invoiceAmount",
            "OA-10", "contractAmount",
            "OA-13", "monthlyReceivable"
    );
    /**
     * Persistence for tasks, instances, workflow actions, approvals and the document state tied to
     * a source version.
     */
    private final SourceWorkflowMapper mapper;
    private final SourceFormApplicationService sourceService;
    private final ProjectApplicationService projectService;
    private final ApprovedSourceProjectionService projectionService;
    private final IdentityContext identityContext;
    private final AuthorizationService authorizationService;
    private final AuditService auditService;
    private final UlidGenerator ulidGenerator;
    private final ObjectMapper objectMapper;

    public WorkflowApplicationService(SourceWorkflowMapper mapper,
                                      SourceFormApplicationService sourceService,
                                      ProjectApplicationService projectService,
                                      ApprovedSourceProjectionService projectionService,
                                      IdentityContext identityContext,
                                      AuthorizationService authorizationService,
                                      AuditService auditService,
                                      UlidGenerator ulidGenerator,
                                      ObjectMapper objectMapper) {
        this.mapper = mapper;
        this.sourceService = sourceService;
        this.projectService = projectService;
        this.projectionService = projectionService;
        this.identityContext = identityContext;
        this.authorizationService = authorizationService;
        this.auditService = auditService;
        this.ulidGenerator = ulidGenerator;
        this.objectMapper = objectMapper;
    }

    /**
     * Validation runs before the principal is resolved, so a bad filter fails with a 400 query
     * error whatever the caller's identity. The count and the page query receive the same filters,
     * so total matches the rows that paging walks through.
     */
    @Transactional(readOnly = true)
    public PageResult<WorkflowTaskSummaryView> listTasks(String view, String formType, String status, String keyword,
                                                         String projectId, LocalDate arrivedDateFrom,
                                                         LocalDate arrivedDateTo, Boolean overdue, String sort,
                                                         int page, int size) {
        authorizationService.requirePermission("workflow:task:view");
        Page request = page(page, size);
        String safeView = view(view);
        String safeFormType = formType(formType);
        String safeStatus = taskStatus(status);
        String safeKeyword = trimToNull(keyword, 100);
        String safeProjectId = publicIdFilter(projectId);
        if (arrivedDateFrom != null && arrivedDateTo != null && arrivedDateTo.isBefore(arrivedDateFrom)) {
            throw queryError("到达日期结束值不能早于开始值");
        }
        // Dates become a half-open range. A to-date of day D becomes the start of day D+1, so a
        // task arriving late on D still matches while nothing from D+1 does.
        LocalDateTime arrivedAtFrom = arrivedDateFrom == null ? null : arrivedDateFrom.atStartOfDay();
        LocalDateTime arrivedAtToExclusive = arrivedDateTo == null ? null : arrivedDateTo.plusDays(1).atStartOfDay();
        String orderBy = orderBy(sort);
        FinancePrincipal actor = identityContext.requirePrincipal();
        String roleCode = identityContext.requireActiveRole();
        // Both queries are scoped by the caller's user id and active role, so switching role
        // changes which tasks are listed.
        long total = mapper.countTasks(actor.userId(), roleCode, safeView, safeFormType, safeStatus, safeKeyword,
                safeProjectId, arrivedAtFrom, arrivedAtToExclusive, overdue);
        // Each row is expanded through summary(TaskRecord), which loads the task's document and
        // parses its payload once per row.
        List<WorkflowTaskSummaryView> items = mapper.listTasks(actor.userId(), roleCode, safeView, safeFormType,
                safeStatus, safeKeyword, safeProjectId, arrivedAtFrom, arrivedAtToExclusive, overdue, orderBy,
                request.size(), request.offset()).stream().map(this::summary).toList();
        return new PageResult<>(items, total, request.page(), request.size());
    }

    @Transactional(readOnly = true)
    public WorkflowTaskDetailView getTask(String publicId) {
        authorizationService.requirePermission("workflow:task:view");
        // The lookup is scoped by active role, so a task outside the role reads as not found.
        TaskRecord task = requireTask(publicId, identityContext.requireActiveRole());
        SourceFormDetailView form = sourceService.detailForWorkflow(task.documentPublicId());
        // Here the key amount comes from the already parsed form values, not from the stored
        // payload JSON that list rows use.
        return new WorkflowTaskDetailView(summary(task, form.summary(),
                keyAmount(form.summary().formType(), form.values())), form, form.approvals());
    }

    /**
     * The three action endpoints differ only in the action code handed to act, which also selects
     * the required permission.
     */
    @Transactional
    public WorkflowTaskDetailView approve(String publicId, WorkflowActionRequest request) {
        return act(publicId, "APPROVE", request);
    }

    @Transactional
    public WorkflowTaskDetailView returnForCorrection(String publicId, WorkflowActionRequest request) {
        return act(publicId, "RETURN", request);
    }

    @Transactional
    public WorkflowTaskDetailView reject(String publicId, WorkflowActionRequest request) {
        return act(publicId, "REJECT", request);
    }

    /**
     * The instance id is resolved to its document, and the form service then handles the
     * withdrawal with the caller's version and opinion.
     */
    @Transactional
    public SourceFormDetailView withdrawInstance(String instancePublicId, long version, String opinion) {
        String documentPublicId = documentForInstance(instancePublicId);
        return sourceService.withdraw(documentPublicId, version, opinion);
    }

    @Transactional
    public SourceFormDetailView voidInstance(String instancePublicId, long version, String opinion) {
        String documentPublicId = documentForInstance(instancePublicId);
        return sourceService.voidForm(documentPublicId, version, opinion);
    }

    /**
     * Check order matters: permission, then task existence under the role, node role, assignee,
     * PENDING status and client version. Only then is the document loaded and compared, so a stale
     * or foreign request fails before any write.
     */
    private WorkflowTaskDetailView act(String publicId, String action, WorkflowActionRequest request) {
        if (!ACTIONS.contains(action)) {
            throw new IllegalArgumentException("Unsupported workflow action");
        }
        authorizationService.requirePermission(permission(action));
        FinancePrincipal actor = identityContext.requirePrincipal();
        String roleCode = identityContext.requireActiveRole();
        TaskRecord current = requireTask(publicId, roleCode);
        requireNodeRole(current, roleCode);
        // Holding the right role is not enough; only the user the task is assigned to may act on
        // it.
        if (current.assigneeId() != actor.userId()) {
            throw new BusinessException(HttpStatus.FORBIDDEN, ErrorCode.PERMISSION_DENIED,
                    "只有当前节点处理人可以执行审批动作");
        }
        if (!"PENDING".equals(current.status())) {
            throw invalidState("审批任务已处理");
        }
        // Optimistic concurrency: the client must send the task version it last saw, so a second
        // approver working from an old view gets a conflict.
        if (current.version() != request.version().longValue()) {
            throw conflict();
        }
        if ("RETURN".equals(action) && (request.returnPoints() == null || request.returnPoints().isEmpty())) {
            throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED,
                    "退回补件必须选择需要修改的字段或附件",
                    Map.of("returnPoints", "至少选择一项退回点"));
        }
        // For RETURN, each selected point is checked against the fields of the document's own
        // template.
        DocumentRecord document = sourceService.documentRecord(current.documentPublicId());
        if ("RETURN".equals(action)) {
            requireReturnPoints(document, request.returnPoints());
        }
        // The node code doubles as the expected document status. A PROJECT_REVIEW task only
        // proceeds while the document is in PROJECT_REVIEW, which catches a form that was
        // withdrawn or changed after the task was created.
        String expectedDocumentState = current.nodeCode();
        if (!expectedDocumentState.equals(document.status())) {
            throw invalidState("任务节点与表单状态不一致，请刷新后重试");
        }
        String taskStatus = switch (action) {
            case "APPROVE" -> "APPROVED";
            case "RETURN" -> "RETURNED";
            case "REJECT" -> "REJECTED";
            default -> throw new IllegalStateException();
        };
        // The update is conditioned on task id, node and version. Zero rows means another request
        // finished or changed the task between the read and this write.
        if (mapper.completeTask(current.id(), current.nodeCode(), request.version().longValue(), actor.userId(),
                taskStatus) != 1) {
            throw conflict();
        }
        // Approve and reject store an empty JSON array here, so the action row always carries a
        // JSON value.
        String returnPointsJson = json(request.returnPoints() == null ? List.of() : request.returnPoints());
        mapper.insertWorkflowAction(ulidGenerator.next(), current.id(), current.sequenceNo(), action,
                request.opinion().trim(), returnPointsJson, actor.userId(), RequestContext.requestId());
        // Transitions: RETURN and REJECT end the instance with the same status as the document.
        // Approval at PROJECT_REVIEW opens a finance task and moves the document to
        // FINANCE_REVIEW. Approval at FINANCE_REVIEW ends the instance as APPROVED, and the
        // document becomes APPROVED, or ARCHIVE_PENDING for OA-12.
        String targetDocumentState;
        if ("RETURN".equals(action)) {
            finish(current, actor.userId(), "RETURNED");
            targetDocumentState = "RETURNED";
        } else if ("REJECT".equals(action)) {
            finish(current, actor.userId(), "REJECTED");
            targetDocumentState = "REJECTED";
        } else if ("PROJECT_REVIEW".equals(current.nodeCode())) {
            advanceToFinance(current, document.createdBy(), actor.userId());
            targetDocumentState = "FINANCE_REVIEW";
        } else if ("FINANCE_REVIEW".equals(current.nodeCode())) {
            finish(current, actor.userId(), "APPROVED");
            targetDocumentState = "OA-12".equalsIgnoreCase(document.formType())
                    ? "ARCHIVE_PENDING" : "APPROVED";
        } else {
            throw invalidState("审批节点配置无效");
        }
        // The document row is found by the task's source version. Anything other than exactly one
        // updated row is treated as a concurrent change.
        if (mapper.updateDocumentStateBySourceVersion(current.sourceVersionId(), targetDocumentState,
                actor.userId()) != 1) {
            throw conflict();
        }
        // Downstream effects run only on the final approval. An OA-01 form linked to a project
        // activates that project; the listed form types are projected from their plain values,
        // carrying the trimmed opinion along.
        if ("APPROVE".equals(action) && "FINANCE_REVIEW".equals(current.nodeCode())) {
            if ("OA-01".equalsIgnoreCase(document.formType()) && document.projectPublicId() != null) {
                projectService.activateFromApprovedSource(document.projectPublicId(), document.publicId());
            } else if (Set.of("OA-02", "OA-03", "OA-04", "OA-05", "OA-06", "OA-07", "OA-08", "OA-11")
                    .contains(document.formType().toUpperCase(Locale.ROOT))) {
                projectionService.projectApproved(document, current.sourceVersionId(),
                        sourceService.plainValuesForProjection(document), actor.userId(),
                        request.opinion().trim());
            }
        }
        // Return points are kept on the approval record only for RETURN, wrapped under a
        // returnPoints key; other actions store null.
        mapper.insertApproval(ulidGenerator.next(), current.sourceVersionId(), current.nodeCode(),
                actor.displayName(), actor.userId(), action, request.opinion().trim(),
                "RETURN".equals(action) ? json(Map.of("returnPoints", request.returnPoints())) : null);
        // Two audit entries are written: one for the task, from its PENDING status and node to the
        // new task status and source status, and one for the form, from its previous status to the
        // target state.
        auditService.recordScoped(document.companyPublicId(), document.projectPublicId(), "WORKFLOW_TASK_" + action,
                "WORKFLOW_TASK", publicId, "SUCCESS", request.opinion().trim(),
                Map.of("status", current.status(), "node", current.nodeCode()),
                Map.of("status", taskStatus, "sourceStatus", targetDocumentState));
        auditService.recordScoped(document.companyPublicId(), document.projectPublicId(), "SOURCE_FORM_" + action,
                "SOURCE_FORM", document.publicId(), "SUCCESS", request.opinion().trim(),
                Map.of("status", document.status()), Map.of("status", targetDocumentState));
        // The response is read back through getTask, so it shows the stored outcome. Because the
        // task is no longer PENDING, the allowed actions come back empty.
        return getTask(publicId);
    }

    /**
     * Moves the instance to FINANCE_REVIEW under its current instance version, then adds the next
     * task with the sequence number raised by one, for example from 1 to 2. The form creator and
     * the approving user are passed to the reviewer lookup. The new task is due two days after the
     * current UTC time.
     */
    private void advanceToFinance(TaskRecord current, long initiatorId, long actorId) {
        if (mapper.moveInstance(current.instanceId(), current.instanceVersion(), "FINANCE_REVIEW", actorId)
                != 1) {
            throw conflict();
        }
        TaskWrite next = new TaskWrite();
        next.setPublicId(ulidGenerator.next());
        next.setInstanceId(current.instanceId());
        next.setNodeCode("FINANCE_REVIEW");
        next.setSequenceNo(current.sequenceNo() + 1);
        next.setAssigneeId(reviewer("FINANCE_MANAGER", initiatorId, actorId));
        next.setDueAt(LocalDateTime.now(ZoneOffset.UTC).plusDays(2));
        mapper.insertWorkflowTask(next);
    }

    /**
     * Ends the instance with the given status. A changed instance version leaves zero rows
     * updated, which raises a conflict.
     */
    private void finish(TaskRecord current, long actorId, String status) {
        if (mapper.finishInstance(current.instanceId(), current.instanceVersion(), status, actorId) != 1) {
            throw conflict();
        }
    }

    /**
     * Used for list rows; each call loads the document and derives the key amount from its stored
     * payload JSON.
     */
    private WorkflowTaskSummaryView summary(TaskRecord task) {
        DocumentRecord document = sourceService.documentRecord(task.documentPublicId());
        return summary(task, sourceService.summaryForWorkflow(document),
                keyAmount(document.formType(), document.payloadJson()));
    }

    private WorkflowTaskSummaryView summary(TaskRecord task, SourceFormSummaryView form, String keyAmount) {
        return new WorkflowTaskSummaryView(task.publicId(), task.instancePublicId(), task.nodeCode(),
                sourceService.nodeName(task.nodeCode()), task.sequenceNo(), task.status(), task.version(),
                task.assigneeName(), task.createdAt(), task.dueAt(), task.updatedAt(), keyAmount, form,
                allowedActions(task));
    }

    /**
     * A blank or missing payload gives no amount. Unparseable stored JSON is raised as an
     * IllegalStateException rather than a business error.
     */
    private String keyAmount(String formType, String payloadJson) {
        if (payloadJson == null || payloadJson.isBlank()) {
            return null;
        }
        try {
            return keyAmount(formType, objectMapper.readTree(payloadJson));
        } catch (JsonProcessingException exception) {
            throw new IllegalStateException("Stored source JSON is invalid", exception);
        }
    }

    /**
     * Numbers and numeric text are both accepted and normalized with toPlainString. Text "1.5E+3"
     * becomes "1500", while text such as "12,000" fails to parse and gives null instead of an
     * error.
     */
    private String keyAmount(String formType, JsonNode values) {
        String field = KEY_AMOUNT_FIELDS.get(formType);
        if (field == null || values == null || !values.isObject()) {
            return null;
        }
        JsonNode amount = values.get(field);
        if (amount == null || (!amount.isNumber() && !amount.isTextual()) || amount.asText().isBlank()) {
            return null;
        }
        try {
            return new BigDecimal(amount.asText()).toPlainString();
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Repeats act's gate checks (PENDING status, assignee, node role) without the version check.
     * Each action is offered only when the matching permission is held, in the order APPROVE,
     * RETURN, REJECT, and the result is an unmodifiable list.
     */
    private List<String> allowedActions(TaskRecord task) {
        FinancePrincipal actor = identityContext.requirePrincipal();
        String roleCode = identityContext.requireActiveRole();
        if (!"PENDING".equals(task.status()) || task.assigneeId() != actor.userId()
                || !roleCode.equals(nodeRole(task.nodeCode()))) {
            return List.of();
        }
        List<String> actions = new ArrayList<>();
        if (authorizationService.hasPermission("workflow:task:approve")) {
            actions.add("APPROVE");
        }
        if (authorizationService.hasPermission("workflow:task:return")) {
            actions.add("RETURN");
        }
        if (authorizationService.hasPermission("workflow:task:reject")) {
            actions.add("REJECT");
        }
        return List.copyOf(actions);
    }

    /**
     * A malformed id and an unknown id both answer 404 with the same message, so the two cases
     * look alike to the caller.
     */
    private String documentForInstance(String instancePublicId) {
        if (instancePublicId == null || !PUBLIC_ID.matcher(instancePublicId).matches()) {
            throw new BusinessException(HttpStatus.NOT_FOUND, ErrorCode.RESOURCE_NOT_FOUND, "审批流程不存在");
        }
        String document = mapper.findDocumentPublicIdByInstance(instancePublicId);
        if (document == null) {
            throw new BusinessException(HttpStatus.NOT_FOUND, ErrorCode.RESOURCE_NOT_FOUND, "审批流程不存在");
        }
        return document;
    }

    /**
     * Same treatment for task ids; the role code takes part in the lookup, so a task hidden from
     * the role also reads as not found.
     */
    private TaskRecord requireTask(String publicId, String roleCode) {
        if (publicId == null || !PUBLIC_ID.matcher(publicId).matches()) {
            throw new BusinessException(HttpStatus.NOT_FOUND, ErrorCode.RESOURCE_NOT_FOUND, "审批任务不存在");
        }
        TaskRecord task = mapper.findTask(publicId, roleCode);
        if (task == null) {
            throw new BusinessException(HttpStatus.NOT_FOUND, ErrorCode.RESOURCE_NOT_FOUND, "审批任务不存在");
        }
        return task;
    }

    private void requireNodeRole(TaskRecord task, String roleCode) {
        if (!roleCode.equals(nodeRole(task.nodeCode()))) {
            throw new BusinessException(HttpStatus.FORBIDDEN, ErrorCode.PERMISSION_DENIED,
                    "当前工作身份不能处理该审批节点");
        }
    }

    /**
     * Only the two review nodes map to a role; any other node maps to an empty string, which fails
     * the role comparisons in requireNodeRole and allowedActions.
     */
    private String nodeRole(String nodeCode) {
        return switch (nodeCode) {
            case "PROJECT_REVIEW" -> "PROJECT_MANAGER";
            case "FINANCE_REVIEW" -> "FINANCE_MANAGER";
            default -> "";
        };
    }

    private String permission(String action) {
        return switch (action) {
            case "APPROVE" -> "workflow:task:approve";
            case "RETURN" -> "workflow:task:return";
            case "REJECT" -> "workflow:task:reject";
            default -> throw new IllegalArgumentException("Unsupported workflow action");
        };
    }

    /**
     * Every point must be a field code of the document's template. The first invalid point is
     * reported by name, and repeated valid points pass.
     */
    private void requireReturnPoints(DocumentRecord document, List<String> returnPoints) {
        Set<String> validPoints = mapper.listTemplateFields(document.templateId()).stream()
                .map(field -> field.fieldCode()).collect(Collectors.toSet());
        for (String returnPoint : returnPoints) {
            if (!validPoints.contains(returnPoint)) {
                throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED,
                        "退回点不属于当前模板字段或附件",
                        Map.of("returnPoints", "包含无效退回点: " + returnPoint));
            }
        }
    }

    /**
     * Fails as an invalid state transition when no user is available for the role, which stops the
     * approval before the next task is created.
     */
    private long reviewer(String role, long initiatorId, long adjacentApproverId) {
        Long reviewer = mapper.findReviewer(role, initiatorId, adjacentApproverId);
        if (reviewer == null) {
            throw invalidState("审批角色尚未配置可用人员");
        }
        return reviewer;
    }

    private String view(String value) {
        String normalized = value == null || value.isBlank() ? "TODO" : value.trim().toUpperCase(Locale.ROOT);
        if (!VIEWS.contains(normalized)) {
            throw queryError("view 参数无效");
        }
        return normalized;
    }

    /**
     * Accepts OA-01 through OA-14 with two digits after any case change. "oa-7", "OA-00" and
     * "OA-15" are all rejected.
     */
    private String formType(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        if (!normalized.matches("OA-(0[1-9]|1[0-4])")) {
            throw queryError("formType 参数无效");
        }
        return normalized;
    }

    /**
     * A blank value means no status filter; anything outside TASK_STATUSES is a query error.
     */
    private String taskStatus(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        if (!TASK_STATUSES.contains(normalized)) {
            throw queryError("status 参数无效");
        }
        return normalized;
    }

    /**
     * Values longer than 26 characters fail as too long before the pattern check. There is no
     * uppercasing, so lowercase ids are rejected.
     */
    private String publicIdFilter(String value) {
        String normalized = trimToNull(value, 26);
        if (normalized != null && !PUBLIC_ID.matcher(normalized).matches()) {
            throw queryError("projectId 参数无效");
        }
        return normalized;
    }

    /**
     * Expects "key,direction", defaulting to arrivedAt ascending. "dueAt,desc" becomes
     * "task.due_at DESC". The -1 split limit keeps empty parts, so "dueAt," fails on the empty
     * direction and "dueAt,desc,x" fails with three parts. The key is case-sensitive; the
     * direction is not.
     */
    private String orderBy(String value) {
        String normalized = value == null || value.isBlank() ? "arrivedAt,asc" : value.trim();
        String[] parts = normalized.split(",", -1);
        if (parts.length != 2 || !SORT_COLUMNS.containsKey(parts[0])) {
            throw queryError("排序字段不在允许范围内");
        }
        String direction = parts[1].toUpperCase(Locale.ROOT);
        if (!Set.of("ASC", "DESC").contains(direction)) {
            throw queryError("排序方向只允许 asc 或 desc");
        }
        return SORT_COLUMNS.get(parts[0]) + " " + direction;
    }

    /**
     * Length is checked after trimming, so surrounding spaces do not count against the limit.
     */
    private String trimToNull(String value, int max) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String normalized = value.trim();
        if (normalized.length() > max) {
            throw queryError("查询参数过长");
        }
        return normalized;
    }

    /**
     * Only page sizes 20, 50 and 100 are allowed. The offset skips the earlier pages: page 3 with
     * size 50 gives offset 100.
     */
    private Page page(int page, int size) {
        if (page < 1 || !Set.of(20, 50, 100).contains(size)) {
            throw queryError("分页参数只能使用 page>=1 且 size 为 20、50 或 100");
        }
        return new Page(page, size, (page - 1) * size);
    }

    /**
     * A serialization failure is raised as an IllegalStateException, not a client error.
     */
    private String json(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException exception) {
            throw new IllegalStateException("Workflow value cannot be serialized", exception);
        }
    }

    private BusinessException queryError(String message) {
        return new BusinessException(HttpStatus.BAD_REQUEST, ErrorCode.QUERY_PARAMETER_INVALID, message);
    }

    /**
     * Shared by every guarded write that does not change exactly one row, so all lost races reach
     * the client as the same 409 version conflict.
     */
    private BusinessException conflict() {
        return new BusinessException(HttpStatus.CONFLICT, ErrorCode.VERSION_CONFLICT,
                "任务已被其他用户处理，请刷新后重试");
    }

    /**
     * Also a 409, but with a distinct error code for states that a retry with fresh data would not
     * clear.
     */
    private BusinessException invalidState(String message) {
        return new BusinessException(HttpStatus.CONFLICT, ErrorCode.INVALID_STATE_TRANSITION, message);
    }

    /**
     * Validated paging values together with the derived row offset handed to the list query.
     */
    private record Page(int page, int size, int offset) {
    }
}
