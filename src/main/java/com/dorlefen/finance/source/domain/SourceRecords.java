/*
 * Holds the row shapes for a source-document domain: immutable records for reading templates,
 * template fields, documents, approvals, workflow instances, tasks, import batches and import
 * rows, and mutable holders for writing them. The records carry joined display data (names, public
 * ids, per-user counts) next to their numeric keys. The write holders carry only the columns a
 * caller sets, plus an actor id where the row needs one. Five of the six holders have a boxed id
 * that stays null until a caller sets it. No type here validates, derives or converts any value;
 * each accessor only returns or stores its field.
 */
package com.dorlefen.finance.source.domain;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Serves only as a namespace for the nested types, so the class is final and has no instance
 * members.
 */
public final class SourceRecords {

    /**
     * Private, so no SourceRecords instance can be created; callers use the nested types directly.
     */
    private SourceRecords() {
    }

    /**
     * myDraftCount and myPendingCount are primitive longs, so they can never be null and a missing
     * count must be passed as 0; publishedAt is an object type and, unlike the counts, can hold
     * null.
     */
    public record TemplateRecord(long id, String publicId, String formType, int templateVersion, String name,
            String groupCode, String purpose, String initiatorRoles, String status, LocalDateTime publishedAt,
            long myDraftCount, long myPendingCount) {
    }

    /**
     * The size limits maxLength, numericPrecision and numericScale are boxed Integers, so null can
     * stand for "no limit", while requiredFlag and repeatable are primitives and must always be
     * given. optionsJson is kept as an unparsed string.
     */
    public record FieldRecord(long id, long templateId, String fieldCode, String label, String sectionCode,
            String sectionName, String dataType, boolean requiredFlag, boolean repeatable, Integer maxLength,
            Integer numericPrecision, Integer numericScale, String optionsJson, String unit, String sensitivity,
            String maskingRule, String helpText, int sortOrder) {
    }

    /**
     * Raw and normalized forms of sourceNo and sourceVersion sit side by side, and the record
     * never derives one from the other. projectId and currentVersionId are boxed and may be null;
     * companyId may not. documentVersion and version are separate counters of different types.
     * updatedBy has no matching name field, unlike createdBy.
     */
    public record DocumentRecord(long id, String publicId, String businessNo, String formType, String formName,
            long templateId, int templateVersion, String sourceSystem, String sourceNo, String normalizedSourceNo,
            String sourceVersion, String normalizedSourceVersion, long companyId, String companyPublicId,
            String companyName, Long projectId, String projectPublicId, String projectName, String applicantName,
            LocalDate businessDate, Long currentVersionId, int documentVersion, String snapshotSha256,
            String payloadJson, String status, String currentNodeCode, String instancePublicId,
            long version, long createdBy, String createdByName, long updatedBy, LocalDateTime createdAt,
            LocalDateTime updatedAt) {
    }

    /**
     * Unlike the other records, this one has no numeric id, only publicId; opinion and actedAt are
     * object types and may be null.
     */
    public record ApprovalRecord(String publicId, String nodeCode, String actorName, String action, String opinion,
            LocalDateTime actedAt) {
    }

    /**
     * Three version-like values sit here: instanceVersion, sourceVersionId and the task's own
     * version. Callers must not treat them as interchangeable. documentPublicId lets a task be
     * linked to its document without a second lookup.
     */
    public record TaskRecord(long id, String publicId, long instanceId, String instancePublicId, String nodeCode,
            int sequenceNo, long assigneeId, String assigneeName, long instanceVersion, long sourceVersionId,
            LocalDateTime dueAt, String status, long version,
            LocalDateTime createdAt, LocalDateTime updatedAt, String documentPublicId) {
    }

    /**
     * Holds only keys, state and creator, with no display names, so any names must be looked up
     * separately.
     */
    public record InstanceRecord(long id, String publicId, long sourceVersionId, String currentNodeCode,
            String status, long version, long createdBy) {
    }
    /**
     * totalRows, validRows and errorRows are independent ints; none is computed from the others
     * here. validationJson is an unparsed string.
     */
    public record ImportBatchRecord(long id, String publicId, String batchNo, String formType, String sourceSystem,
            long sourceFileId, String sourceFilePublicId, String fileSha256, int totalRows, int validRows,
            int errorRows, String validationJson, String status, long version, long createdBy, String createdByName,
            LocalDateTime createdAt, LocalDateTime updatedAt) {
    }
    /**
     * Only the raw sourceNo and sourceVersion are kept. DocumentRecord also keeps normalized forms
     * of these, so any normalization happens outside this type.
     */
    public record ImportRowRecord(long id, long batchId, int rowNo, String sourceNo, String sourceVersion,
            String payloadJson, String validationJson, String status) {
    }

    /**
     * Mutable counterpart of ImportBatchRecord. It has no version, sourceFilePublicId,
     * createdByName or timestamps, so those columns come from somewhere other than this holder.
     */
    public static final class ImportBatchWrite {
        /**
         * Boxed, so it stays null until set; this null is how a caller can tell an unsaved holder
         * from one that has an id.
         */
        private Long id;
        private String publicId;
        private String batchNo;
        private String formType;
        private String sourceSystem;
        private long sourceFileId;
        private String fileSha256;
        private int totalRows;
        private int validRows;
        private int errorRows;
        private String validationJson;
        private String status;
        /**
         * Primitive, so it reads 0 if never set rather than failing.
         */
        private long actorId;
        public Long getId() { return id; } public void setId(Long id) { this.id = id; }
        public String getPublicId() { return publicId; } public void setPublicId(String v) { this.publicId = v; }
        public String getBatchNo() { return batchNo; } public void setBatchNo(String v) { this.batchNo = v; }
        public String getFormType() { return formType; } public void setFormType(String v) { this.formType = v; }
        public String getSourceSystem() { return sourceSystem; } public void setSourceSystem(String v) { this.sourceSystem = v; }
        public long getSourceFileId() { return sourceFileId; } public void setSourceFileId(long v) { this.sourceFileId = v; }
        public String getFileSha256() { return fileSha256; } public void setFileSha256(String v) { this.fileSha256 = v; }
        public int getTotalRows() { return totalRows; } public void setTotalRows(int v) { this.totalRows = v; }
        public int getValidRows() { return validRows; } public void setValidRows(int v) { this.validRows = v; }
        public int getErrorRows() { return errorRows; } public void setErrorRows(int v) { this.errorRows = v; }
        public String getValidationJson() { return validationJson; } public void setValidationJson(String v) { this.validationJson = v; }
        public String getStatus() { return status; } public void setStatus(String v) { this.status = v; }
        public long getActorId() { return actorId; } public void setActorId(long v) { this.actorId = v; }
    }
    /**
     * Has no id field at all. batchId is a primitive and reads 0 if never set, so it must be
     * filled from the parent batch before the row is used.
     */
    public static final class ImportRowWrite {
        private long batchId;
        private int rowNo;
        private String sourceNo;
        private String sourceVersion;
        private String payloadJson;
        private String validationJson;
        private String status;
        public long getBatchId() { return batchId; } public void setBatchId(long v) { this.batchId = v; }
        public int getRowNo() { return rowNo; } public void setRowNo(int v) { this.rowNo = v; }
        public String getSourceNo() { return sourceNo; } public void setSourceNo(String v) { this.sourceNo = v; }
        public String getSourceVersion() { return sourceVersion; } public void setSourceVersion(String v) { this.sourceVersion = v; }
        public String getPayloadJson() { return payloadJson; } public void setPayloadJson(String v) { this.payloadJson = v; }
        public String getValidationJson() { return validationJson; } public void setValidationJson(String v) { this.validationJson = v; }
        public String getStatus() { return status; } public void setStatus(String v) { this.status = v; }
    }

    /**
     * Holds the document header only; templateVersion, payload, snapshot hash and status are not
     * here. VersionWrite carries the payload and hash.
     */
    public static final class DocumentWrite {
        private Long id;
        private String publicId;
        private String businessNo;
        private String formType;
        private String sourceSystem;
        private String sourceNo;
        /**
         * Set independently of sourceNo; nothing in this class computes it, so a caller that
         * changes sourceNo must also set this field.
         */
        private String normalizedSourceNo;
        private String sourceVersion;
        private String normalizedSourceVersion;
        private long templateId;
        private long companyId;
        /**
         * Boxed so a document can have no project, whereas companyId is primitive and reads 0 when
         * unset.
         */
        private Long projectId;
        private String applicantName;
        private LocalDate businessDate;
        /**
         * Primitive; left unset it reads 0, not null.
         */
        private long actorId;
        public Long getId() { return id; } public void setId(Long id) { this.id = id; }
        public String getPublicId() { return publicId; } public void setPublicId(String publicId) { this.publicId = publicId; }
        public String getBusinessNo() { return businessNo; } public void setBusinessNo(String businessNo) { this.businessNo = businessNo; }
        public String getFormType() { return formType; } public void setFormType(String formType) { this.formType = formType; }
        public String getSourceSystem() { return sourceSystem; } public void setSourceSystem(String sourceSystem) { this.sourceSystem = sourceSystem; }
        public String getSourceNo() { return sourceNo; } public void setSourceNo(String sourceNo) { this.sourceNo = sourceNo; }
        public String getNormalizedSourceNo() { return normalizedSourceNo; } public void setNormalizedSourceNo(String normalizedSourceNo) { this.normalizedSourceNo = normalizedSourceNo; }
        public String getSourceVersion() { return sourceVersion; } public void setSourceVersion(String sourceVersion) { this.sourceVersion = sourceVersion; }
        public String getNormalizedSourceVersion() { return normalizedSourceVersion; } public void setNormalizedSourceVersion(String normalizedSourceVersion) { this.normalizedSourceVersion = normalizedSourceVersion; }
        public long getTemplateId() { return templateId; } public void setTemplateId(long templateId) { this.templateId = templateId; }
        public long getCompanyId() { return companyId; } public void setCompanyId(long companyId) { this.companyId = companyId; }
        public Long getProjectId() { return projectId; } public void setProjectId(Long projectId) { this.projectId = projectId; }
        public String getApplicantName() { return applicantName; } public void setApplicantName(String applicantName) { this.applicantName = applicantName; }
        public LocalDate getBusinessDate() { return businessDate; } public void setBusinessDate(LocalDate businessDate) { this.businessDate = businessDate; }
        public long getActorId() { return actorId; } public void setActorId(long actorId) { this.actorId = actorId; }
    }

    /**
     * Describes one payload version of a document, linked by documentId and chained through
     * previousVersionId.
     */
    public static final class VersionWrite {
        private Long id;
        private String publicId;
        private long documentId;
        private int versionNo;
        /**
         * Boxed, so the first version can leave it null.
         */
        private Long previousVersionId;
        private long templateId;
        /**
         * Stored as given; no hash of payloadJson is computed here, so a caller that changes the
         * payload must set this too.
         */
        private String snapshotSha256;
        private String payloadJson;
        private long actorId;
        public Long getId() { return id; } public void setId(Long id) { this.id = id; }
        public String getPublicId() { return publicId; } public void setPublicId(String publicId) { this.publicId = publicId; }
        public long getDocumentId() { return documentId; } public void setDocumentId(long documentId) { this.documentId = documentId; }
        public int getVersionNo() { return versionNo; } public void setVersionNo(int versionNo) { this.versionNo = versionNo; }
        public Long getPreviousVersionId() { return previousVersionId; } public void setPreviousVersionId(Long previousVersionId) { this.previousVersionId = previousVersionId; }
        public long getTemplateId() { return templateId; } public void setTemplateId(long templateId) { this.templateId = templateId; }
        public String getSnapshotSha256() { return snapshotSha256; } public void setSnapshotSha256(String snapshotSha256) { this.snapshotSha256 = snapshotSha256; }
        public String getPayloadJson() { return payloadJson; } public void setPayloadJson(String payloadJson) { this.payloadJson = payloadJson; }
        public long getActorId() { return actorId; } public void setActorId(long actorId) { this.actorId = actorId; }
    }

    /**
     * Holds no status or version. A new instance is described only by its definition version,
     * source version and starting node.
     */
    public static final class WorkflowWrite {
        private Long id;
        private String publicId;
        private long definitionVersionId;
        /**
         * Plays the same role as sourceVersionId in InstanceRecord and TaskRecord.
         */
        private long sourceVersionId;
        private String currentNodeCode;
        private long actorId;
        public Long getId() { return id; } public void setId(Long id) { this.id = id; }
        public String getPublicId() { return publicId; } public void setPublicId(String publicId) { this.publicId = publicId; }
        public long getDefinitionVersionId() { return definitionVersionId; } public void setDefinitionVersionId(long definitionVersionId) { this.definitionVersionId = definitionVersionId; }
        public long getSourceVersionId() { return sourceVersionId; } public void setSourceVersionId(long sourceVersionId) { this.sourceVersionId = sourceVersionId; }
        public String getCurrentNodeCode() { return currentNodeCode; } public void setCurrentNodeCode(String currentNodeCode) { this.currentNodeCode = currentNodeCode; }
        public long getActorId() { return actorId; } public void setActorId(long actorId) { this.actorId = actorId; }
    }

    /**
     * Unlike the other holders with an id, it has no actorId and no status; the assignee is the
     * only person field.
     */
    public static final class TaskWrite {
        private Long id;
        private String publicId;
        private long instanceId;
        private String nodeCode;
        /**
         * Primitive int; left unset it reads 0.
         */
        private int sequenceNo;
        private long assigneeId;
        /**
         * Object type, so it may be left null when a task has no due time.
         */
        private LocalDateTime dueAt;
        public Long getId() { return id; } public void setId(Long id) { this.id = id; }
        public String getPublicId() { return publicId; } public void setPublicId(String publicId) { this.publicId = publicId; }
        public long getInstanceId() { return instanceId; } public void setInstanceId(long instanceId) { this.instanceId = instanceId; }
        public String getNodeCode() { return nodeCode; } public void setNodeCode(String nodeCode) { this.nodeCode = nodeCode; }
        public int getSequenceNo() { return sequenceNo; } public void setSequenceNo(int sequenceNo) { this.sequenceNo = sequenceNo; }
        public long getAssigneeId() { return assigneeId; } public void setAssigneeId(long assigneeId) { this.assigneeId = assigneeId; }
        public LocalDateTime getDueAt() { return dueAt; } public void setDueAt(LocalDateTime dueAt) { this.dueAt = dueAt; }
    }
}
