/*
 * Holds the plain data for project import batches and their rows in two shapes: immutable records
 * that reads fill, and mutable write objects that inserts take. A write object carries only the
 * columns an insert sets. A read record adds the database id, version, timestamps and the joined
 * file public id and creator name. An ImportBatchWrite is inserted first and gets its id back, and
 * that id is the batchId each ImportRowWrite then takes.
 */
package com.dorlefen.finance.project.domain;

import java.time.LocalDateTime;

/**
 * Rows of project_import_batch and project_import_row: what an import writes, and what it reads
 * back (in the column order of ProjectImportMapper's selects).
 */
public final class ProjectImportRecords {

    /**
     * The class only groups the nested types and has no instances.
     */
    private ProjectImportRecords() {
    }

    /**
     * Status is text, and the mapper's updates move a batch from READY to CONFIRMED.
     * validationJson arrives as text because the select casts the JSON column to CHAR.
     */
    public record ImportBatchRecord(long id, String publicId, String batchNo, long sourceFileId,
            String sourceFilePublicId, String fileSha256, int totalRows, int validRows, int errorRows,
            String validationJson, String status, long version, long createdBy, String createdByName,
            LocalDateTime createdAt, LocalDateTime updatedAt) {
    }

    public record ImportRowRecord(long id, long batchId, int rowNo, String payloadJson, String validationJson,
            String status) {
    }

    public static final class ImportBatchWrite {
        /**
         * Boxed so it starts null; the insert writes the generated key back here, and that value
         * is the batch id the rows must reference.
         */
        private Long id;
        private String publicId;
        private String batchNo;
        private long sourceFileId;
        private String fileSha256;
        private int totalRows;
        private int validRows;
        private int errorRows;
        private String validationJson;
        private String status;
        /**
         * The insert writes this one value into both created_by and updated_by.
         */
        private long actorId;
        public Long getId() { return id; } public void setId(Long id) { this.id = id; }
        public String getPublicId() { return publicId; } public void setPublicId(String v) { this.publicId = v; }
        public String getBatchNo() { return batchNo; } public void setBatchNo(String v) { this.batchNo = v; }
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
     * There is no id field, so the database key of an inserted row is not read back.
     */
    public static final class ImportRowWrite {
        private long batchId;
        private int rowNo;
        private String payloadJson;
        private String validationJson;
        private String status;
        public long getBatchId() { return batchId; } public void setBatchId(long v) { this.batchId = v; }
        public int getRowNo() { return rowNo; } public void setRowNo(int v) { this.rowNo = v; }
        public String getPayloadJson() { return payloadJson; } public void setPayloadJson(String v) { this.payloadJson = v; }
        public String getValidationJson() { return validationJson; } public void setValidationJson(String v) { this.validationJson = v; }
        public String getStatus() { return status; } public void setStatus(String v) { this.status = v; }
    }
}
