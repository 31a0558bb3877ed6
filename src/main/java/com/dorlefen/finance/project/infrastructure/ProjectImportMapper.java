/*
 * MyBatis mapper for import batches and their rows. It inserts a batch and its rows, reads a batch
 * by its source file or public id, and lists its rows. It also counts business numbers already
 * used in a company and confirms a batch. Confirming takes two updates: one moves VALID rows to
 * CONFIRMED, and one moves the batch from READY to CONFIRMED only if its version is still the one
 * read. A caller can read the batch FOR UPDATE inside a transaction and then run both.
 */
package com.dorlefen.finance.project.infrastructure;

import com.dorlefen.finance.project.domain.ProjectImportRecords;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * Project CSV import batches and their rows. source_file_id is unique, so one file makes one batch.
 */
@Mapper
public interface ProjectImportMapper {

    /**
     * Shared select; its trailing newline lets each method append a WHERE clause. The inner join
     * to file_object drops any batch whose file row is missing. The left join to iam_user leaves
     * created_by_name null when no such user exists. JSON columns are cast to CHAR so they map
     * onto String fields.
     */
    String BATCH_SELECT = """
            SELECT batch.id, batch.public_id, batch.batch_no, batch.source_file_id,
                   file.public_id AS source_file_public_id, batch.file_sha256, batch.total_rows,
                   batch.valid_rows, batch.error_rows, CAST(batch.validation_json AS CHAR) AS validation_json,
                   batch.status, batch.version, batch.created_by, creator.display_name AS created_by_name,
                   batch.created_at, batch.updated_at
            FROM project_import_batch batch
            JOIN file_object file ON file.id = batch.source_file_id
            LEFT JOIN iam_user creator ON creator.id = batch.created_by
            """;

    /**
     * Matches on source_file_id alone, with no status filter; returns null when no batch exists
     * for the file.
     */
    @Select(BATCH_SELECT + "WHERE batch.source_file_id = #{sourceFileId}")
    ProjectImportRecords.ImportBatchRecord findActiveBatchBySourceFileId(long sourceFileId);

    /**
     * The generated key is written into the write object's id, and actorId fills both created_by
     * and updated_by.
     */
    @Insert("""
            INSERT INTO project_import_batch (public_id, batch_no, source_file_id, file_sha256, total_rows,
                                              valid_rows, error_rows, validation_json, status, created_by, updated_by)
            VALUES (#{publicId}, #{batchNo}, #{sourceFileId}, #{fileSha256}, #{totalRows}, #{validRows},
                    #{errorRows}, CAST(#{validationJson} AS JSON), #{status}, #{actorId}, #{actorId})
            """)
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insertBatch(ProjectImportRecords.ImportBatchWrite batch);

    /**
     * Both JSON strings are cast to JSON, so text that does not parse as JSON makes the insert
     * fail.
     */
    @Insert("""
            INSERT INTO project_import_row (batch_id, row_no, payload_json, validation_json, status)
            VALUES (#{batchId}, #{rowNo}, CAST(#{payloadJson} AS JSON), CAST(#{validationJson} AS JSON), #{status})
            """)
    int insertRow(ProjectImportRecords.ImportRowWrite row);

    @Select(BATCH_SELECT + "WHERE batch.public_id = #{publicId}")
    ProjectImportRecords.ImportBatchRecord findBatch(String publicId);

    /**
     * FOR UPDATE holds a row lock on the batch until the caller's transaction ends.
     */
    @Select(BATCH_SELECT + "WHERE batch.public_id = #{publicId} FOR UPDATE")
    ProjectImportRecords.ImportBatchRecord findBatchForUpdate(String publicId);

    /**
     * Rows come back ordered by row_no, not by insert order.
     */
    @Select("""
            SELECT id, batch_id, row_no, CAST(payload_json AS CHAR) AS payload_json,
                   CAST(validation_json AS CHAR) AS validation_json, status
            FROM project_import_row WHERE batch_id = #{batchId} ORDER BY row_no
            """)
    List<ProjectImportRecords.ImportRowRecord> listRows(long batchId);

    @Select("SELECT COUNT(*) FROM md_project WHERE company_id = #{companyId} AND business_no = #{businessNo}")
    long countExistingBusinessNo(@Param("companyId") long companyId, @Param("businessNo") String businessNo);

    /**
     * Only VALID rows move to CONFIRMED and rows with any other status are left unchanged; the
     * return value is the number changed.
     */
    @Update("UPDATE project_import_row SET status = 'CONFIRMED' WHERE batch_id = #{batchId} AND status = 'VALID'")
    int markRowsConfirmed(long batchId);

    /**
     * Optimistic check: returns 0 when the version has moved on or the batch is no longer READY,
     * for example expectedVersion 3 against a stored 4. On success the stored version becomes
     * expectedVersion + 1.
     */
    @Update("""
            UPDATE project_import_batch
            SET status = 'CONFIRMED', updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{expectedVersion} AND status = 'READY'
            """)
    int markBatchConfirmed(@Param("id") long id, @Param("expectedVersion") long expectedVersion,
                           @Param("actorId") long actorId);
}
