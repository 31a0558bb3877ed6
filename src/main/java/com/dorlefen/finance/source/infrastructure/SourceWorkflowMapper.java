/*
 * Maps the source-form module's SQL onto MySQL through MyBatis annotations. It covers active
 * templates and their fields, and reference lists filtered by the caller's iam_scope grants. It
 * also covers source documents with their versions and field values, approval snapshots, review
 * workflow instances, tasks and actions, and import batches with their rows. A document is built
 * in a fixed order: insertDocument yields the document id, insertDocumentVersion yields the
 * version id, and attachInitialVersion links the two while the document's version column is still
 * 0. Submission then adds a wf_instance and wf_task rows and moves the document to PROJECT_REVIEW,
 * after which task completion, instance moves or finishes, and document status updates follow.
 * Most updates match an expected version and a required status, bump version by one and return the
 * affected row count, and each paged list has a count twin with the same filters.
 */
package com.dorlefen.finance.source.infrastructure;

import com.dorlefen.finance.source.api.SourceContracts;
import com.dorlefen.finance.source.domain.SourceRecords;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * MyBatis builds the implementation of this interface from the annotations, so every method is one
 * SQL statement bound by #{name} placeholders. Insert and update methods return the affected row
 * count. Because the updates put their preconditions into the WHERE clause (status, expected
 * version, assignee), a count of 0 is how the caller learns that the row was missing or had
 * changed. The mapper itself never raises an error for that case. Fields declared here are
 * implicitly public static final, and nested records are implicitly static.
 */
@Mapper
public interface SourceWorkflowMapper {

    /**
     * Select list for one DocumentRecord row, with the same columns, aliases and order that
     * findDocument and listDocuments write out inline. It expects the aliases document, template,
     * company, project, creator, document_version and workflow from DOCUMENT_JOINS. COALESCE turns
     * a missing current version into document_version 0, as between insertDocument and
     * attachInitialVersion; snapshot_sha256 and payload_json are then NULL.
     */
    String DOCUMENT_COLUMNS = """
            document.id AS id,
            document.public_id AS public_id,
            document.business_no AS business_no,
            document.form_type AS form_type,
            template.name AS form_name,
            template.id AS template_id,
            template.template_version AS template_version,
            document.source_system AS source_system,
            document.source_no AS source_no,
            document.normalized_source_no AS normalized_source_no,
            document.source_version AS source_version,
            document.normalized_source_version AS normalized_source_version,
            document.company_id AS company_id,
            company.public_id AS company_public_id,
            company.name AS company_name,
            document.project_id AS project_id,
            project.public_id AS project_public_id,
            project.name AS project_name,
            document.applicant_name AS applicant_name,
            document.business_date AS business_date,
            document.current_version_id AS current_version_id,
            COALESCE(document_version.version_no, 0) AS document_version,
            document_version.snapshot_sha256 AS snapshot_sha256,
            document_version.payload_json AS payload_json,
            document.status AS status,
            workflow.current_node_code AS current_node_code,
            workflow.public_id AS instance_public_id,
            document.version AS version,
            document.created_by AS created_by,
            creator.display_name AS created_by_name,
            document.updated_by AS updated_by,
            document.created_at AS created_at,
            document.updated_at AS updated_at
            """;

    /**
     * Joins behind DOCUMENT_COLUMNS; they start from src_source_document aliased as document.
     * Template, company and creator are inner joins, so a document lacking any of them yields no
     * row at all, while project, current version and workflow are left joins. The workflow row is
     * the instance with the highest id across every version of the document, whatever its status.
     * Example: instance 12 on version 1 and instance 15 on version 2 select 15. Once that instance
     * is finished or withdrawn, current_node_code reads NULL.
     */
    String DOCUMENT_JOINS = """
            JOIN src_template template ON template.id = document.template_id
            JOIN md_company company ON company.id = document.company_id
            LEFT JOIN md_project project ON project.id = document.project_id
            JOIN iam_user creator ON creator.id = document.created_by
            LEFT JOIN src_document_version document_version ON document_version.id = document.current_version_id
            LEFT JOIN wf_instance workflow ON workflow.id = (
                SELECT MAX(candidate.id)
                FROM wf_instance candidate
                JOIN src_document_version candidate_version ON candidate_version.id = candidate.source_version_id
                WHERE candidate_version.source_document_id = document.id
            )
            """;

    /**
     * Lists every ACTIVE template with two counters for one user. my_draft_count is that user's
     * documents on the template still in DRAFT or RETURNED. my_pending_count is PENDING tasks
     * assigned to the user whose instance's source version belongs to a document of this template.
     * FIELD() orders the five named group codes first in the given order, and any other group code
     * returns 0, so it sorts ahead of them. Within a group, rows sort by form type, then by newest
     * template version.
     */
    @Select("""
            SELECT template.id, template.public_id, template.form_type, template.template_version,
                   template.name, template.group_code, template.purpose, template.initiator_roles,
                   template.status, template.published_at,
                   (SELECT COUNT(*) FROM src_source_document draft
                    WHERE draft.template_id = template.id AND draft.created_by = #{userId}
                      AND draft.status IN ('DRAFT', 'RETURNED')) AS my_draft_count,
                   (SELECT COUNT(*)
                    FROM wf_task task
                    JOIN wf_instance instance ON instance.id = task.instance_id
                    JOIN src_document_version version ON version.id = instance.source_version_id
                    JOIN src_source_document source ON source.id = version.source_document_id
                    WHERE source.template_id = template.id AND task.assignee_id = #{userId}
                      AND task.status = 'PENDING') AS my_pending_count
            FROM src_template template
            WHERE template.status = 'ACTIVE'
            ORDER BY FIELD(template.group_code, 'PROJECT_PREPARATION', 'INCOME_EXPENSE',
                           'PROJECT_PROCESS', 'CLOSING_ARCHIVE', 'BANK_INFORMATION'),
                     template.form_type, template.template_version DESC
            """)
    List<SourceRecords.TemplateRecord> listActiveTemplates(long userId);

    /**
     * Resolves one ACTIVE template of a form type. A null version falls back through COALESCE to
     * the highest ACTIVE template_version of that type. Example: active versions 1, 2 and 3 with
     * version null select 3, and version 2 selects 2. When no active version exists, the subquery
     * is NULL, the equality is never true, and the method returns null. The two counters are fixed
     * at 0 here so the row still fits TemplateRecord.
     */
    @Select("""
            SELECT template.id, template.public_id, template.form_type, template.template_version,
                   template.name, template.group_code, template.purpose, template.initiator_roles,
                   template.status, template.published_at, 0 AS my_draft_count, 0 AS my_pending_count
            FROM src_template template
            WHERE template.form_type = #{formType}
              AND template.template_version = COALESCE(#{version}, (
                  SELECT MAX(active.template_version) FROM src_template active
                  WHERE active.form_type = #{formType} AND active.status = 'ACTIVE'
              ))
              AND template.status = 'ACTIVE'
            """)
    SourceRecords.TemplateRecord findActiveTemplate(
            @Param("formType") String formType,
            @Param("version") Integer version
    );

    /**
     * Field definitions of one template in display order. id breaks ties between equal sort_order
     * values, which keeps the order stable from call to call. options_json is cast to CHAR so the
     * JSON column arrives as plain text for the String component of FieldRecord. An unknown
     * templateId gives an empty list.
     */
    @Select("""
            SELECT id, template_id, field_code, label, section_code, section_name, data_type,
                   required_flag, repeatable, max_length, numeric_precision, numeric_scale,
                   CAST(options_json AS CHAR) AS options_json, unit, sensitivity, masking_rule,
                   help_text, sort_order
            FROM src_template_field
            WHERE template_id = #{templateId}
            ORDER BY sort_order, id
            """)
    List<SourceRecords.FieldRecord> listTemplateFields(long templateId);

    /**
     * Companies the user may see under the given role. The grant must be on the permission
     * source:form:view, be ACTIVE, and be valid now in UTC to the millisecond; both ends of the
     * window are inclusive, and a NULL valid_to means open-ended. Only GLOBAL grants and COMPANY
     * grants naming this company count here, so a user who holds PROJECT grants alone gets no
     * company from this list. Aliases publicId and name feed ReferenceView.
     */
    @Select("""
            SELECT company.public_id AS publicId, company.name AS name
            FROM md_company company
            WHERE company.status = 'ACTIVE'
              AND EXISTS (
                  SELECT 1 FROM iam_scope scope
                  JOIN iam_role role ON role.id = scope.role_id
                  JOIN iam_permission permission ON permission.id = scope.permission_id
                  WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                    AND permission.code = 'source:form:view' AND scope.status = 'ACTIVE'
                    AND scope.valid_from <= UTC_TIMESTAMP(3)
                    AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
                    AND (scope.scope_type = 'GLOBAL'
                         OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id))
              )
            ORDER BY company.business_no, company.public_id
            """)
    List<SourceContracts.ReferenceView> listVisibleCompanies(
            @Param("userId") long userId,
            @Param("roleCode") String roleCode
    );

    /**
     * Projects the user may see, with the same grant test as listVisibleCompanies plus a PROJECT
     * grant naming this project. A COMPANY grant exposes every active project of that company.
     * Both the project and its company must be ACTIVE; a project under an inactive company is left
     * out even when a GLOBAL grant exists.
     */
    @Select("""
            SELECT project.public_id AS publicId, project.name AS name
            FROM md_project project
            JOIN md_company company ON company.id = project.company_id
            WHERE project.status = 'ACTIVE' AND company.status = 'ACTIVE'
              AND EXISTS (
                  SELECT 1 FROM iam_scope scope
                  JOIN iam_role role ON role.id = scope.role_id
                  JOIN iam_permission permission ON permission.id = scope.permission_id
                  WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                    AND permission.code = 'source:form:view' AND scope.status = 'ACTIVE'
                    AND scope.valid_from <= UTC_TIMESTAMP(3)
                    AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
                    AND (scope.scope_type = 'GLOBAL'
                         OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                         OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id))
              )
            ORDER BY project.business_no, project.public_id
            """)
    List<SourceContracts.ReferenceView> listVisibleProjects(@Param("userId") long userId,
                                                            @Param("roleCode") String roleCode);

    /**
     * Active counterparties usable as suppliers. Type BOTH appears here and in
     * listActiveCustomerReferences, while CUSTOMER appears only there. No scope check applies, so
     * every caller gets the same list, ordered by business number with the public id as
     * tie-breaker.
     */
    @Select("""
            SELECT counterparty.public_id AS publicId, counterparty.name AS name
            FROM md_counterparty counterparty
            WHERE counterparty.status = 'ACTIVE'
              AND counterparty.counterparty_type IN ('SUPPLIER', 'BOTH')
            ORDER BY counterparty.business_no, counterparty.public_id
            """)
    List<SourceContracts.ReferenceView> listActiveSupplierReferences();

    /**
     * Active counterparties usable as customers: types CUSTOMER and BOTH. It is the mirror of
     * listActiveSupplierReferences and has no scope filter.
     */
    @Select("""
            SELECT counterparty.public_id AS publicId, counterparty.name AS name
            FROM md_counterparty counterparty
            WHERE counterparty.status = 'ACTIVE'
              AND counterparty.counterparty_type IN ('CUSTOMER', 'BOTH')
            ORDER BY counterparty.business_no, counterparty.public_id
            """)
    List<SourceContracts.ReferenceView> listActiveCustomerReferences();

    /**
     * Contracts the user may see, carrying company, project and counterparty details so the caller
     * can cross-check a chosen contract against the rest of a form without further queries. The
     * contract, its company, project and counterparty must all be ACTIVE. Since the project join
     * is inner, a contract with no project never appears. The grant test matches
     * listVisibleProjects, so a PROJECT grant exposes that project's contracts.
     */
    @Select("""
            SELECT contract.public_id AS publicId, contract.name AS name,
                   contract.business_no AS businessNo,
                   company.public_id AS companyId, project.public_id AS projectId,
                   counterparty.public_id AS counterpartyId,
                   counterparty.name AS counterpartyName,
                   counterparty.counterparty_type AS counterpartyType
            FROM md_contract contract
            JOIN md_company company ON company.id = contract.company_id
            JOIN md_project project ON project.id = contract.project_id
            JOIN md_counterparty counterparty ON counterparty.id = contract.counterparty_id
            WHERE contract.status = 'ACTIVE'
              AND company.status = 'ACTIVE'
              AND project.status = 'ACTIVE'
              AND counterparty.status = 'ACTIVE'
              AND counterparty.counterparty_type IN ('CUSTOMER', 'SUPPLIER', 'BOTH')
              AND EXISTS (
                  SELECT 1 FROM iam_scope scope
                  JOIN iam_role role ON role.id = scope.role_id
                  JOIN iam_permission permission ON permission.id = scope.permission_id
                  WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                    AND permission.code = 'source:form:view' AND scope.status = 'ACTIVE'
                    AND scope.valid_from <= UTC_TIMESTAMP(3)
                    AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
                    AND (scope.scope_type = 'GLOBAL'
                         OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                         OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id))
              )
            ORDER BY contract.business_no, contract.public_id
            """)
    List<SourceContracts.ContractReferenceView> listVisibleContracts(
            @Param("userId") long userId,
            @Param("roleCode") String roleCode
    );

    /**
     * Open payables the user may see: status CONFIRMED or PART_PAID and amount still above
     * paid_amount, so remainingAmount is always positive. Amounts are cast to CHAR so the exact
     * decimal text reaches the caller without a floating-point step. Example: amount 1000.00 with
     * paid 250.00 gives remainingAmount "750.00". The company, project, contract and supplier must
     * be ACTIVE. Newest business date comes first, then business number and public id.
     */
    @Select("""
            SELECT payable.public_id AS publicId, payable.business_no AS businessNo,
                   project.public_id AS projectId, contract.public_id AS contractId,
                   supplier.public_id AS supplierId,
                   CAST(payable.amount AS CHAR) AS amount,
                   CAST(payable.paid_amount AS CHAR) AS paidAmount,
                   CAST(payable.amount - payable.paid_amount AS CHAR) AS remainingAmount
            FROM fin_payable payable
            JOIN md_company company ON company.id = payable.company_id
            JOIN md_project project ON project.id = payable.project_id
            JOIN md_contract contract ON contract.id = payable.contract_id
            JOIN md_counterparty supplier ON supplier.id = payable.counterparty_id
            WHERE payable.status IN ('CONFIRMED', 'PART_PAID')
              AND payable.amount > payable.paid_amount
              AND company.status = 'ACTIVE'
              AND project.status = 'ACTIVE'
              AND contract.status = 'ACTIVE'
              AND supplier.status = 'ACTIVE'
              AND EXISTS (
                  SELECT 1 FROM iam_scope scope
                  JOIN iam_role role ON role.id = scope.role_id
                  JOIN iam_permission permission ON permission.id = scope.permission_id
                  WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                    AND permission.code = 'source:form:view' AND scope.status = 'ACTIVE'
                    AND scope.valid_from <= UTC_TIMESTAMP(3)
                    AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
                    AND (scope.scope_type = 'GLOBAL'
                         OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                         OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id))
              )
            ORDER BY payable.business_date DESC, payable.business_no, payable.public_id
            """)
    List<SourceContracts.PayableReferenceView> listVisiblePayables(
            @Param("userId") long userId,
            @Param("roleCode") String roleCode
    );

    /**
     * Active cost categories for selection lists, ordered by code. No scope filter applies.
     */
    @Select("""
            SELECT category.public_id AS publicId, category.name AS name
            FROM md_cost_category category
            WHERE category.status = 'ACTIVE'
            ORDER BY category.code, category.public_id
            """)
    List<SourceContracts.ReferenceView> listActiveCostCategoryReferences();

    /**
     * Turns a supplier's public id into its internal id, returning null unless the counterparty is
     * ACTIVE and of type SUPPLIER or BOTH. A CUSTOMER-only counterparty therefore resolves to null
     * even though it exists.
     */
    @Select("""
            SELECT id
            FROM md_counterparty
            WHERE public_id = #{publicId}
              AND status = 'ACTIVE'
              AND counterparty_type IN ('SUPPLIER', 'BOTH')
            """)
    Long findActiveSupplierId(String publicId);

    /**
     * Internal id of an ACTIVE cost category, or null when the public id is unknown or the
     * category is not ACTIVE.
     */
    @Select("SELECT id FROM md_cost_category WHERE public_id = #{publicId} AND status = 'ACTIVE'")
    Long findActiveCostCategoryId(String publicId);

    /**
     * Internal id of an ACTIVE contract, or null. Only the contract row is checked: its company,
     * project, counterparty and the caller's scope are not part of this query, unlike
     * listVisibleContracts.
     */
    @Select("SELECT id FROM md_contract WHERE public_id = #{publicId} AND status = 'ACTIVE'")
    Long findActiveContractId(String publicId);

    /**
     * Internal id of a payable that can still be paid: CONFIRMED or PART_PAID with amount above
     * paid_amount, else null. A fully paid payable resolves to null. This query tests the payable
     * row only; the scope and status checks that listVisiblePayables adds through joins are not
     * part of it.
     */
    @Select("""
            SELECT id FROM fin_payable
            WHERE public_id = #{publicId} AND status IN ('CONFIRMED', 'PART_PAID')
              AND amount > paid_amount
            """)
    Long findActivePayableId(String publicId);

    /**
     * Internal id of an ACTIVE company, or null when the public id is unknown or the company is
     * not ACTIVE.
     */
    @Select("SELECT id FROM md_company WHERE public_id = #{publicId} AND status = 'ACTIVE'")
    Long findActiveCompanyId(String publicId);

    /**
     * Tells whether a document already exists for the same form type, source system, normalized
     * source number and normalized source version. It compares the normalized columns, so the
     * caller must pass already-normalized values; raw input that differs only in the way the
     * normalization removes would slip past. COUNT(*) > 0 yields 1 or 0, which maps to the
     * boolean.
     */
    @Select("""
            SELECT COUNT(*) > 0
            FROM src_source_document
            WHERE form_type = #{formType} AND source_system = #{sourceSystem}
              AND normalized_source_no = #{sourceNo} AND normalized_source_version = #{sourceVersion}
            """)
    boolean existsDocumentSource(
            @Param("formType") String formType,
            @Param("sourceSystem") String sourceSystem,
            @Param("sourceNo") String sourceNo,
            @Param("sourceVersion") String sourceVersion
    );

    /**
     * Internal id of an ACTIVE project, but only when it belongs to the given company and that
     * company is ACTIVE. Matching a project to the wrong company's public id returns null, which
     * lets the caller reject a mismatched pair in one call.
     */
    @Select("""
            SELECT project.id
            FROM md_project project
            JOIN md_company company ON company.id = project.company_id
            WHERE project.public_id = #{projectPublicId} AND company.public_id = #{companyPublicId}
              AND project.status = 'ACTIVE' AND company.status = 'ACTIVE'
            """)
    Long findProjectId(
            @Param("projectPublicId") String projectPublicId,
            @Param("companyPublicId") String companyPublicId
    );

    /**
     * The project an OA-01 form starts: still DRAFT, of the given ACTIVE company.
     */
    @Select("""
            SELECT project.id
            FROM md_project project
            JOIN md_company company ON company.id = project.company_id
            WHERE project.public_id = #{projectPublicId} AND company.public_id = #{companyPublicId}
              AND project.status = 'DRAFT' AND company.status = 'ACTIVE'
            """)
    Long findDraftProjectId(
            @Param("projectPublicId") String projectPublicId,
            @Param("companyPublicId") String companyPublicId
    );

    /**
     * Creates the document row, always in DRAFT, with the actor as both creator and last updater.
     * current_version_id is not set here, which is the state attachInitialVersion requires. The
     * generated key is written back into the id property of the passed DocumentWrite, so the
     * caller reads document.id after the call to insert the first version. projectId may be null
     * for a form without a project.
     */
    @Insert("""
            INSERT INTO src_source_document (
                public_id, business_no, form_type, source_system, source_no, normalized_source_no,
                source_version, normalized_source_version, template_id, company_id, project_id,
                applicant_name, business_date, status, created_by, updated_by
            ) VALUES (
                #{publicId}, #{businessNo}, #{formType}, #{sourceSystem}, #{sourceNo}, #{normalizedSourceNo},
                #{sourceVersion}, #{normalizedSourceVersion}, #{templateId}, #{companyId}, #{projectId},
                #{applicantName}, #{businessDate}, 'DRAFT', #{actorId}, #{actorId}
            )
            """)
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insertDocument(SourceRecords.DocumentWrite document);

    /**
     * Stores one version of a document. documentId must come from insertDocument, and
     * previousVersionId links to the earlier version (null for the first). The generated id goes
     * back into the VersionWrite's id property. payloadJson is cast to JSON by MySQL, so text that
     * is not valid JSON makes the whole insert fail rather than storing a string.
     */
    @Insert("""
            INSERT INTO src_document_version (
                public_id, source_document_id, version_no, previous_version_id, template_id,
                snapshot_sha256, payload_json, created_by
            ) VALUES (
                #{publicId}, #{documentId}, #{versionNo}, #{previousVersionId}, #{templateId},
                #{snapshotSha256}, CAST(#{payloadJson} AS JSON), #{actorId}
            )
            """)
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insertDocumentVersion(SourceRecords.VersionWrite version);

    /**
     * Writes one field value of a version. row_no is fixed at 0 and schema_version at 1, so
     * repeating rows cannot be stored through this method. valueJson must be JSON text: a string
     * value needs its own quotes, as "\"abc\"", while a number can be passed as 12.5.
     */
    @Insert("""
            INSERT INTO src_field_value (document_version_id, field_code, row_no, typed_value_json, schema_version)
            VALUES (#{versionId}, #{fieldCode}, 0, CAST(#{valueJson} AS JSON), 1)
            """)
    int insertFieldValue(
            @Param("versionId") long versionId,
            @Param("fieldCode") String fieldCode,
            @Param("valueJson") String valueJson
    );

    /**
     * Links a freshly inserted version to its document as the current one. The WHERE clause allows
     * this only once: current_version_id must still be NULL and version 0, so a second call, or a
     * call after any edit, returns 0. version is deliberately not incremented, which keeps the
     * document at 0 for the first optimistic update that follows.
     */
    @Update("""
            UPDATE src_source_document
            SET current_version_id = #{versionId}, updated_by = #{actorId}
            WHERE id = #{documentId} AND current_version_id IS NULL AND version = 0
            """)
    int attachInitialVersion(
            @Param("documentId") long documentId,
            @Param("versionId") long versionId,
            @Param("actorId") long actorId
    );

    /**
     * Saves an edited draft: rewrites the source identifiers, company, project, applicant,
     * business date and current version pointer, and forces status back to DRAFT. It applies only
     * while the row still has expectedVersion and is DRAFT or RETURNED, so a RETURNED document
     * edited here becomes DRAFT. Example: expectedVersion 3 on a row at 3 updates it to 4 and
     * returns 1. A row already at 4 returns 0. projectId may be null to clear the project.
     */
    @Update("""
            UPDATE src_source_document
            SET source_no = #{sourceNo}, normalized_source_no = #{normalizedSourceNo},
                source_version = #{sourceVersion}, normalized_source_version = #{normalizedSourceVersion},
                company_id = #{companyId}, project_id = #{projectId}, applicant_name = #{applicantName},
                business_date = #{businessDate}, current_version_id = #{currentVersionId},
                status = 'DRAFT', updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{expectedVersion} AND status IN ('DRAFT', 'RETURNED')
            """)
    int updateDocumentDraft(
            @Param("id") long id,
            @Param("sourceNo") String sourceNo,
            @Param("normalizedSourceNo") String normalizedSourceNo,
            @Param("sourceVersion") String sourceVersion,
            @Param("normalizedSourceVersion") String normalizedSourceVersion,
            @Param("companyId") long companyId,
            @Param("projectId") Long projectId,
            @Param("applicantName") String applicantName,
            @Param("businessDate") LocalDate businessDate,
            @Param("currentVersionId") long currentVersionId,
            @Param("actorId") long actorId,
            @Param("expectedVersion") long expectedVersion
    );

    /**
     * Loads one document by public id through the DOCUMENT_COLUMNS select list and DOCUMENT_JOINS,
     * written inline. It returns null when no row matches, including when the template, company or
     * creator row is gone, because those joins are inner. No scope check is made here, so
     * visibility has to be settled by the caller.
     */
    @Select("""
            SELECT
            document.id AS id,
            document.public_id AS public_id,
            document.business_no AS business_no,
            document.form_type AS form_type,
            template.name AS form_name,
            template.id AS template_id,
            template.template_version AS template_version,
            document.source_system AS source_system,
            document.source_no AS source_no,
            document.normalized_source_no AS normalized_source_no,
            document.source_version AS source_version,
            document.normalized_source_version AS normalized_source_version,
            document.company_id AS company_id,
            company.public_id AS company_public_id,
            company.name AS company_name,
            document.project_id AS project_id,
            project.public_id AS project_public_id,
            project.name AS project_name,
            document.applicant_name AS applicant_name,
            document.business_date AS business_date,
            document.current_version_id AS current_version_id,
            COALESCE(document_version.version_no, 0) AS document_version,
            document_version.snapshot_sha256 AS snapshot_sha256,
            document_version.payload_json AS payload_json,
            document.status AS status,
            workflow.current_node_code AS current_node_code,
            workflow.public_id AS instance_public_id,
            document.version AS version,
            document.created_by AS created_by,
            creator.display_name AS created_by_name,
            document.updated_by AS updated_by,
            document.created_at AS created_at,
            document.updated_at AS updated_at
            FROM src_source_document document
            JOIN src_template template ON template.id = document.template_id
            JOIN md_company company ON company.id = document.company_id
            LEFT JOIN md_project project ON project.id = document.project_id
            JOIN iam_user creator ON creator.id = document.created_by
            LEFT JOIN src_document_version document_version ON document_version.id = document.current_version_id
            LEFT JOIN wf_instance workflow ON workflow.id = (
                SELECT MAX(candidate.id)
                FROM wf_instance candidate
                JOIN src_document_version candidate_version ON candidate_version.id = candidate.source_version_id
                WHERE candidate_version.source_document_id = document.id
            )
            WHERE document.public_id = #{publicId}
            """)
    SourceRecords.DocumentRecord findDocument(String publicId);

    /**
     * Reads and row-locks one document before a downstream correction. FOR UPDATE holds the lock
     * only until the surrounding transaction ends, so this must run inside the transaction that
     * later calls returnApprovedDocumentForCorrection; otherwise the version read here can be
     * stale by the time the update runs. The result maps onto DownstreamCorrectionRecord, and
     * project_public_id is NULL for a document without a project.
     */
    @Select("""
            SELECT document.id, document.public_id, document.form_type, document.template_id,
                   document.current_version_id, document.status, document.version, document.created_by,
                   company.public_id AS company_public_id, project.public_id AS project_public_id
            FROM src_source_document document
            JOIN md_company company ON company.id = document.company_id
            LEFT JOIN md_project project ON project.id = document.project_id
            WHERE document.id = #{documentId}
            FOR UPDATE
            """)
    DownstreamCorrectionRecord lockDocumentForDownstreamCorrection(long documentId);

    /**
     * Moves an APPROVED document back to RETURNED and bumps its version. It succeeds only while
     * the version still equals expectedVersion and current_version_id still equals
     * sourceVersionId; either mismatch returns 0. wf_instance and wf_task rows are not changed by
     * this statement.
     */
    @Update("""
            UPDATE src_source_document
            SET status = 'RETURNED', updated_by = #{actorId}, version = version + 1
            WHERE id = #{documentId} AND version = #{expectedVersion}
              AND status = 'APPROVED' AND current_version_id = #{sourceVersionId}
            """)
    int returnApprovedDocumentForCorrection(
            @Param("documentId") long documentId,
            @Param("sourceVersionId") long sourceVersionId,
            @Param("expectedVersion") long expectedVersion,
            @Param("actorId") long actorId
    );

    /**
     * Both the filters and the scope check here must stay identical to countDocuments, or the page
     * total will not match the rows. orderBy is substituted with ${} as raw SQL text, not bound as
     * a parameter, so it must be a complete ORDER BY expression; limit and offset are bound
     * normally. Inside <script> the comparison signs have to be written as &lt; and &gt;. Keyword
     * matching wraps the value in %, so any % or _ the user types also acts as a wildcard. The
     * createdAt bounds form a half-open range [createdAtFrom, createdAtToExclusive). createdByMe
     * narrows only when it is non-null and true. A document with no project gets NULL project
     * columns, so a PROJECT scope or a projectPublicId filter never matches it.
     */
    @Select("""
            <script>
            SELECT
            document.id AS id,
            document.public_id AS public_id,
            document.business_no AS business_no,
            document.form_type AS form_type,
            template.name AS form_name,
            template.id AS template_id,
            template.template_version AS template_version,
            document.source_system AS source_system,
            document.source_no AS source_no,
            document.normalized_source_no AS normalized_source_no,
            document.source_version AS source_version,
            document.normalized_source_version AS normalized_source_version,
            document.company_id AS company_id,
            company.public_id AS company_public_id,
            company.name AS company_name,
            document.project_id AS project_id,
            project.public_id AS project_public_id,
            project.name AS project_name,
            document.applicant_name AS applicant_name,
            document.business_date AS business_date,
            document.current_version_id AS current_version_id,
            COALESCE(document_version.version_no, 0) AS document_version,
            document_version.snapshot_sha256 AS snapshot_sha256,
            document_version.payload_json AS payload_json,
            document.status AS status,
            workflow.current_node_code AS current_node_code,
            workflow.public_id AS instance_public_id,
            document.version AS version,
            document.created_by AS created_by,
            creator.display_name AS created_by_name,
            document.updated_by AS updated_by,
            document.created_at AS created_at,
            document.updated_at AS updated_at
            FROM src_source_document document
            JOIN src_template template ON template.id = document.template_id
            JOIN md_company company ON company.id = document.company_id
            LEFT JOIN md_project project ON project.id = document.project_id
            JOIN iam_user creator ON creator.id = document.created_by
            LEFT JOIN src_document_version document_version ON document_version.id = document.current_version_id
            LEFT JOIN wf_instance workflow ON workflow.id = (
                SELECT MAX(candidate.id)
                FROM wf_instance candidate
                JOIN src_document_version candidate_version ON candidate_version.id = candidate.source_version_id
                WHERE candidate_version.source_document_id = document.id
            )
            WHERE EXISTS (
                SELECT 1 FROM iam_scope scope
                JOIN iam_role role ON role.id = scope.role_id
                JOIN iam_permission permission ON permission.id = scope.permission_id
                WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                  AND permission.code = 'source:form:view' AND scope.status = 'ACTIVE'
                  AND scope.valid_from &lt;= UTC_TIMESTAMP(3)
                  AND (scope.valid_to IS NULL OR scope.valid_to &gt;= UTC_TIMESTAMP(3))
                  AND (scope.scope_type = 'GLOBAL'
                       OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                       OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id))
            )
            <if test="groupCode != null">AND template.group_code = #{groupCode}</if>
            <if test="formType != null">AND document.form_type = #{formType}</if>
            <if test="templateVersion != null">AND template.template_version = #{templateVersion}</if>
            <if test="projectPublicId != null">AND project.public_id = #{projectPublicId}</if>
            <if test="status != null">AND document.status = #{status}</if>
            <if test="sourceSystem != null">AND document.source_system = #{sourceSystem}</if>
            <if test="createdByMe != null and createdByMe">AND document.created_by = #{userId}</if>
            <if test="keyword != null">
                AND (document.business_no LIKE CONCAT('%', #{keyword}, '%')
                     OR document.source_no LIKE CONCAT('%', #{keyword}, '%')
                     OR template.name LIKE CONCAT('%', #{keyword}, '%')
                     OR project.name LIKE CONCAT('%', #{keyword}, '%'))
            </if>
            <if test="createdAtFrom != null">AND document.created_at &gt;= #{createdAtFrom}</if>
            <if test="createdAtToExclusive != null">AND document.created_at &lt; #{createdAtToExclusive}</if>
            ORDER BY ${orderBy}
            LIMIT #{limit} OFFSET #{offset}
            </script>
            """)
    List<SourceRecords.DocumentRecord> listDocuments(
            @Param("userId") long userId,
            @Param("roleCode") String roleCode,
            @Param("groupCode") String groupCode,
            @Param("formType") String formType,
            @Param("templateVersion") Integer templateVersion,
            @Param("projectPublicId") String projectPublicId,
            @Param("status") String status,
            @Param("sourceSystem") String sourceSystem,
            @Param("createdByMe") Boolean createdByMe,
            @Param("keyword") String keyword,
            @Param("createdAtFrom") LocalDateTime createdAtFrom,
            @Param("createdAtToExclusive") LocalDateTime createdAtToExclusive,
            @Param("orderBy") String orderBy,
            @Param("limit") int limit,
            @Param("offset") int offset
    );

    /**
     * Total for the listDocuments filters, without orderBy, limit and offset and without the
     * creator, version and workflow joins. A pager divides this by the page size. Example: 45
     * matches at limit 20 give pages at offsets 0, 20 and 40, the last with 5 rows. COUNT(*)
     * always yields a row, so the result is 0 rather than null when nothing matches.
     */
    @Select("""
            <script>
            SELECT COUNT(*)
            FROM src_source_document document
            JOIN src_template template ON template.id = document.template_id
            JOIN md_company company ON company.id = document.company_id
            LEFT JOIN md_project project ON project.id = document.project_id
            WHERE EXISTS (
                SELECT 1 FROM iam_scope scope
                JOIN iam_role role ON role.id = scope.role_id
                JOIN iam_permission permission ON permission.id = scope.permission_id
                WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                  AND permission.code = 'source:form:view' AND scope.status = 'ACTIVE'
                  AND scope.valid_from &lt;= UTC_TIMESTAMP(3)
                  AND (scope.valid_to IS NULL OR scope.valid_to &gt;= UTC_TIMESTAMP(3))
                  AND (scope.scope_type = 'GLOBAL'
                       OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                       OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id))
            )
            <if test="groupCode != null">AND template.group_code = #{groupCode}</if>
            <if test="formType != null">AND document.form_type = #{formType}</if>
            <if test="templateVersion != null">AND template.template_version = #{templateVersion}</if>
            <if test="projectPublicId != null">AND project.public_id = #{projectPublicId}</if>
            <if test="status != null">AND document.status = #{status}</if>
            <if test="sourceSystem != null">AND document.source_system = #{sourceSystem}</if>
            <if test="createdByMe != null and createdByMe">AND document.created_by = #{userId}</if>
            <if test="keyword != null">
                AND (document.business_no LIKE CONCAT('%', #{keyword}, '%')
                     OR document.source_no LIKE CONCAT('%', #{keyword}, '%')
                     OR template.name LIKE CONCAT('%', #{keyword}, '%')
                     OR project.name LIKE CONCAT('%', #{keyword}, '%'))
            </if>
            <if test="createdAtFrom != null">AND document.created_at &gt;= #{createdAtFrom}</if>
            <if test="createdAtToExclusive != null">AND document.created_at &lt; #{createdAtToExclusive}</if>
            </script>
            """)
    long countDocuments(
            @Param("userId") long userId,
            @Param("roleCode") String roleCode,
            @Param("groupCode") String groupCode,
            @Param("formType") String formType,
            @Param("templateVersion") Integer templateVersion,
            @Param("projectPublicId") String projectPublicId,
            @Param("status") String status,
            @Param("sourceSystem") String sourceSystem,
            @Param("createdByMe") Boolean createdByMe,
            @Param("keyword") String keyword,
            @Param("createdAtFrom") LocalDateTime createdAtFrom,
            @Param("createdAtToExclusive") LocalDateTime createdAtToExclusive
    );

    /**
     * Approval history across every version of one document, not only the current one. acted_at
     * orders the rows and id breaks ties between snapshots stamped in the same millisecond. The
     * argument is the internal document id, not the public id.
     */
    @Select("""
            SELECT public_id, node_code, actor_name, action, opinion, acted_at
            FROM src_approval_snapshot
            WHERE document_version_id IN (
                SELECT version.id FROM src_document_version version
                WHERE version.source_document_id = #{documentId}
            )
            ORDER BY acted_at, id
            """)
    List<SourceRecords.ApprovalRecord> listApprovals(long documentId);

    /**
     * Records one approval step against a document version. acted_at is taken from the database
     * clock in UTC with millisecond precision, so the caller cannot back-date it. actorName is
     * stored as given next to actorId, which keeps the name shown later even if the user record
     * changes. snapshotJson goes in without a CAST.
     */
    @Insert("""
            INSERT INTO src_approval_snapshot (
                public_id, document_version_id, node_code, actor_name, actor_id,
                action, opinion, acted_at, source_snapshot_json
            ) VALUES (
                #{publicId}, #{documentVersionId}, #{nodeCode}, #{actorName}, #{actorId},
                #{action}, #{opinion}, UTC_TIMESTAMP(3), #{snapshotJson}
            )
            """)
    int insertApproval(
            @Param("publicId") String publicId,
            @Param("documentVersionId") long documentVersionId,
            @Param("nodeCode") String nodeCode,
            @Param("actorName") String actorName,
            @Param("actorId") long actorId,
            @Param("action") String action,
            @Param("opinion") String opinion,
            @Param("snapshotJson") String snapshotJson
    );

    /**
     * Internal id of the newest ACTIVE version of the SOURCE_STANDARD_REVIEW workflow definition.
     * Both the definition and the version must be ACTIVE, and the highest version_no wins.
     * Example: active versions 2 and 4 select 4. It returns null when none qualifies, which the
     * caller must handle before insertWorkflowInstance.
     */
    @Select("""
            SELECT version.id
            FROM wf_definition_version version
            JOIN wf_definition definition ON definition.id = version.definition_id
            WHERE definition.code = 'SOURCE_STANDARD_REVIEW'
              AND definition.status = 'ACTIVE' AND version.status = 'ACTIVE'
            ORDER BY version.version_no DESC LIMIT 1
            """)
    Long findActiveWorkflowDefinitionVersionId();

    /**
     * Picks one enabled user holding roleCode to review, excluding the initiator and the adjacent
     * approver, so neither can review the document. A user whose username is demo is preferred;
     * otherwise the lowest id wins. Example: candidates 5, 7 and 9 with initiator 5 and adjacent
     * approver 7 select 9. It returns null when no one is left.
     */
    @Select("""
            SELECT user_account.id
            FROM iam_user user_account
            JOIN iam_user_role assignment ON assignment.user_id = user_account.id
            JOIN iam_role role ON role.id = assignment.role_id
            WHERE role.code = #{roleCode} AND user_account.enabled = TRUE
              AND user_account.id NOT IN (#{initiatorId}, #{adjacentApproverId})
            ORDER BY CASE user_account.username WHEN 'demo' THEN 0 ELSE 1 END,
                     user_account.id
            LIMIT 1
            """)
    Long findReviewer(
            @Param("roleCode") String roleCode,
            @Param("initiatorId") long initiatorId,
            @Param("adjacentApproverId") long adjacentApproverId
    );

    /**
     * Loads a file by public id together with two flags for attaching it to a document.
     * uploaded_by_actor compares file.uploaded_by with the actor's public id, not the internal id.
     * linked_to_document_scope is true when any active link, with archive status ACTIVE, ARCHIVED
     * or FROZEN, names the document's company or project. A null projectPublicId never matches, so
     * only the company can count then. It returns null for an unknown file.
     */
    @Select("""
            SELECT file.id, file.public_id, file.scan_status,
                   (file.uploaded_by = #{actorPublicId}) AS uploaded_by_actor,
                   EXISTS (
                       SELECT 1 FROM file_link link
                       WHERE link.file_id = file.id AND link.active = TRUE
                         AND link.archive_status IN ('ACTIVE', 'ARCHIVED', 'FROZEN')
                         AND (link.company_public_id = #{companyPublicId}
                              OR link.project_public_id = #{projectPublicId})
                   ) AS linked_to_document_scope
            FROM file_object file
            WHERE file.public_id = #{publicId}
            """)
    SourceFileRef findFileForSource(
            @Param("publicId") String publicId,
            @Param("actorPublicId") String actorPublicId,
            @Param("companyPublicId") String companyPublicId,
            @Param("projectPublicId") String projectPublicId
    );

    /**
     * Starts a review instance for one document version, always as RUNNING with the actor as
     * creator and updater. currentNodeCode sets the first node. The generated key is written into
     * the WorkflowWrite's id property for the task insert that follows.
     */
    @Insert("""
            INSERT INTO wf_instance (
                public_id, definition_version_id, source_version_id, current_node_code,
                status, created_by, updated_by
            ) VALUES (
                #{publicId}, #{definitionVersionId}, #{sourceVersionId}, #{currentNodeCode},
                'RUNNING', #{actorId}, #{actorId}
            )
            """)
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insertWorkflowInstance(SourceRecords.WorkflowWrite workflow);

    /**
     * Creates one PENDING task on an instance; the generated key is written into the TaskWrite's
     * id. dueAt may be null, and such a task never counts as overdue in listTasks.
     */
    @Insert("""
            INSERT INTO wf_task (public_id, instance_id, node_code, sequence_no, assignee_id, due_at, status)
            VALUES (#{publicId}, #{instanceId}, #{nodeCode}, #{sequenceNo}, #{assigneeId}, #{dueAt}, 'PENDING')
            """)
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insertWorkflowTask(SourceRecords.TaskWrite task);

    /**
     * Stamps a version's submission time once. The IS NULL guard keeps the first timestamp: a
     * repeated submit of the same version returns 0 and leaves the original time in place.
     */
    @Update("UPDATE src_document_version SET submitted_at = UTC_TIMESTAMP(3) WHERE id = #{versionId} AND submitted_at IS NULL")
    int markVersionSubmitted(long versionId);

    /**
     * Submits a document: DRAFT or RETURNED moves to PROJECT_REVIEW with an optimistic version
     * check and a version bump. It returns 0 if the row changed since it was read or is already
     * under review.
     */
    @Update("""
            UPDATE src_source_document
            SET status = 'PROJECT_REVIEW', updated_by = #{actorId}, version = version + 1
            WHERE id = #{documentId} AND version = #{expectedVersion} AND status IN ('DRAFT', 'RETURNED')
            """)
    int markDocumentSubmitted(
            @Param("documentId") long documentId,
            @Param("expectedVersion") long expectedVersion,
            @Param("actorId") long actorId
    );

    /**
     * The latest open review instance of a document, RUNNING or RETURNED, taken as the highest
     * instance id across all of its versions. It returns null when every instance is finished,
     * withdrawn or void. This differs from the workflow row in findDocument, which ignores status
     * and may point at a closed instance.
     */
    @Select("""
            SELECT instance.id, instance.public_id, instance.source_version_id, instance.current_node_code,
                   instance.status, instance.version, instance.created_by
            FROM wf_instance instance
            JOIN src_document_version version ON version.id = instance.source_version_id
            WHERE version.source_document_id = #{documentId}
              AND instance.status IN ('RUNNING', 'RETURNED')
            ORDER BY instance.id DESC LIMIT 1
            """)
    SourceRecords.InstanceRecord findActiveInstance(long documentId);

    /**
     * Withdraws a RUNNING instance: status becomes WITHDRAWN, the current node is cleared and the
     * version bumped. A RETURNED instance is not matched here; closeReturnedInstance handles that
     * case. Pending tasks stay open until cancelPendingTasks runs.
     */
    @Update("""
            UPDATE wf_instance
            SET status = 'WITHDRAWN', current_node_code = NULL, updated_by = #{actorId}, version = version + 1
            WHERE id = #{instanceId} AND version = #{expectedVersion} AND status = 'RUNNING'
            """)
    int withdrawInstance(
            @Param("instanceId") long instanceId,
            @Param("expectedVersion") long expectedVersion,
            @Param("actorId") long actorId
    );

    /**
     * Voids an instance that is RUNNING or RETURNED, clearing its node and bumping its version
     * under the usual expected-version check. It returns 0 for an instance already closed or
     * changed since it was read.
     */
    @Update("""
            UPDATE wf_instance
            SET status = 'VOID', current_node_code = NULL, updated_by = #{actorId}, version = version + 1
            WHERE id = #{instanceId} AND version = #{expectedVersion} AND status IN ('RUNNING', 'RETURNED')
            """)
    int voidInstance(
            @Param("instanceId") long instanceId,
            @Param("expectedVersion") long expectedVersion,
            @Param("actorId") long actorId
    );

    /**
     * Closes a RETURNED instance as WITHDRAWN. It is the RETURNED counterpart of withdrawInstance,
     * with the same target status and the same version check.
     */
    @Update("""
            UPDATE wf_instance
            SET status = 'WITHDRAWN', current_node_code = NULL, updated_by = #{actorId}, version = version + 1
            WHERE id = #{instanceId} AND version = #{expectedVersion} AND status = 'RETURNED'
            """)
    int closeReturnedInstance(
            @Param("instanceId") long instanceId,
            @Param("expectedVersion") long expectedVersion,
            @Param("actorId") long actorId
    );

    /**
     * Cancels every PENDING task of an instance at once and returns how many it changed, 0 when
     * none were pending. No expected version is checked, but each cancelled task's version is
     * still bumped. An optimistic completeTask that read the old version will therefore fail
     * afterwards.
     */
    @Update("UPDATE wf_task SET status = 'CANCELLED', version = version + 1 WHERE instance_id = #{instanceId} AND status = 'PENDING'")
    int cancelPendingTasks(long instanceId);

    /**
     * Sets a document to any target status, but only from DRAFT, PROJECT_REVIEW, FINANCE_REVIEW or
     * RETURNED and only at expectedVersion. A document already APPROVED, REJECTED or in another
     * final state returns 0 and stays as it is.
     */
    @Update("""
            UPDATE src_source_document
            SET status = #{targetStatus}, updated_by = #{actorId}, version = version + 1
            WHERE id = #{documentId} AND version = #{expectedVersion}
              AND status IN ('DRAFT', 'PROJECT_REVIEW', 'FINANCE_REVIEW', 'RETURNED')
            """)
    int updateDocumentState(
            @Param("documentId") long documentId,
            @Param("expectedVersion") long expectedVersion,
            @Param("targetStatus") String targetStatus,
            @Param("actorId") long actorId
    );

    /**
     * Pages tasks for one user and role. A PROJECT_MANAGER sees only PROJECT_REVIEW tasks, a
     * FINANCE_MANAGER only FINANCE_REVIEW tasks and SYSTEM_ADMIN all of them; any other role code
     * gets nothing. Visibility also needs a workflow:task:view grant. view selects PROCESSED,
     * CREATED, RETURNED or COMPLETED, and a null or unrecognized view falls to the pending inbox,
     * where a status filter other than PENDING leaves nothing. ${orderBy} is raw SQL text;
     * task.public_id is appended so pages stay stable when the sort key ties.
     */
    @Select("""
            <script>
            SELECT task.id, task.public_id, task.instance_id, instance.public_id AS instance_public_id,
                   task.node_code, task.sequence_no, task.assignee_id, assignee.display_name AS assignee_name,
                   instance.version AS instance_version, instance.source_version_id,
                   task.due_at, task.status, task.version, task.created_at, task.updated_at,
                   document.public_id AS document_public_id
            FROM wf_task task
            JOIN wf_instance instance ON instance.id = task.instance_id
            JOIN src_document_version document_version ON document_version.id = instance.source_version_id
            JOIN src_source_document document ON document.id = document_version.source_document_id
            JOIN md_company company ON company.id = document.company_id
            LEFT JOIN md_project project ON project.id = document.project_id
            JOIN iam_user assignee ON assignee.id = task.assignee_id
            WHERE 1 = 1
              AND ((#{roleCode} = 'PROJECT_MANAGER' AND task.node_code = 'PROJECT_REVIEW')
                   OR (#{roleCode} = 'FINANCE_MANAGER' AND task.node_code = 'FINANCE_REVIEW')
                   OR #{roleCode} = 'SYSTEM_ADMIN')
              AND EXISTS (
                  SELECT 1 FROM iam_scope scope
                  JOIN iam_role role ON role.id = scope.role_id
                  JOIN iam_permission permission ON permission.id = scope.permission_id
                  WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                    AND permission.code = 'workflow:task:view' AND scope.status = 'ACTIVE'
                    AND scope.valid_from &lt;= UTC_TIMESTAMP(3)
                    AND (scope.valid_to IS NULL OR scope.valid_to &gt;= UTC_TIMESTAMP(3))
                    AND (scope.scope_type = 'GLOBAL'
                         OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                         OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id))
              )
            <choose>
              <when test="view == 'PROCESSED'">
                AND EXISTS (
                    SELECT 1 FROM wf_action action
                    WHERE action.task_id = task.id
                      AND (#{roleCode} = 'SYSTEM_ADMIN' OR action.actor_id = #{userId})
                )
              </when>
              <when test="view == 'CREATED'">AND (#{roleCode} = 'SYSTEM_ADMIN' OR document.created_by = #{userId})</when>
              <when test="view == 'RETURNED'">
                AND (#{roleCode} = 'SYSTEM_ADMIN' OR document.created_by = #{userId})
                AND document.status = 'RETURNED'
              </when>
              <when test="view == 'COMPLETED'">
                AND document.status IN ('APPROVED', 'REJECTED', 'VOID', 'ARCHIVE_PENDING', 'ARCHIVED')
                AND (#{roleCode} = 'SYSTEM_ADMIN' OR document.created_by = #{userId} OR task.assignee_id = #{userId})
              </when>
              <otherwise>
                AND (#{roleCode} = 'SYSTEM_ADMIN' OR task.assignee_id = #{userId})
                AND task.status = 'PENDING'
              </otherwise>
            </choose>
            <if test="formType != null">AND document.form_type = #{formType}</if>
            <if test="status != null">AND task.status = #{status}</if>
            <if test="projectPublicId != null">AND project.public_id = #{projectPublicId}</if>
            <if test="arrivedAtFrom != null">AND task.created_at &gt;= #{arrivedAtFrom}</if>
            <if test="arrivedAtToExclusive != null">AND task.created_at &lt; #{arrivedAtToExclusive}</if>
            <if test="overdue != null and overdue">
              AND task.status = 'PENDING' AND task.due_at IS NOT NULL AND task.due_at &lt; UTC_TIMESTAMP(3)
            </if>
            <if test="keyword != null">
              AND (document.business_no LIKE CONCAT('%', #{keyword}, '%')
                   OR document.source_no LIKE CONCAT('%', #{keyword}, '%'))
            </if>
            ORDER BY ${orderBy}, task.public_id ASC
            LIMIT #{limit} OFFSET #{offset}
            </script>
            """)
    List<SourceRecords.TaskRecord> listTasks(
            @Param("userId") long userId,
            @Param("roleCode") String roleCode,
            @Param("view") String view,
            @Param("formType") String formType,
            @Param("status") String status,
            @Param("keyword") String keyword,
            @Param("projectPublicId") String projectPublicId,
            @Param("arrivedAtFrom") LocalDateTime arrivedAtFrom,
            @Param("arrivedAtToExclusive") LocalDateTime arrivedAtToExclusive,
            @Param("overdue") Boolean overdue,
            @Param("orderBy") String orderBy,
            @Param("limit") int limit,
            @Param("offset") int offset
    );

    /**
     * Total for listTasks with the same role gate, scope test, view branch and filters, without
     * paging and without the assignee join. Keep both statements in step, or the page count will
     * disagree with the rows. Like countDocuments, it yields 0 rather than null when nothing
     * matches.
     */
    @Select("""
            <script>
            SELECT COUNT(*)
            FROM wf_task task
            JOIN wf_instance instance ON instance.id = task.instance_id
            JOIN src_document_version document_version ON document_version.id = instance.source_version_id
            JOIN src_source_document document ON document.id = document_version.source_document_id
            JOIN md_company company ON company.id = document.company_id
            LEFT JOIN md_project project ON project.id = document.project_id
            WHERE 1 = 1
              AND ((#{roleCode} = 'PROJECT_MANAGER' AND task.node_code = 'PROJECT_REVIEW')
                   OR (#{roleCode} = 'FINANCE_MANAGER' AND task.node_code = 'FINANCE_REVIEW')
                   OR #{roleCode} = 'SYSTEM_ADMIN')
              AND EXISTS (
                  SELECT 1 FROM iam_scope scope
                  JOIN iam_role role ON role.id = scope.role_id
                  JOIN iam_permission permission ON permission.id = scope.permission_id
                  WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
                    AND permission.code = 'workflow:task:view' AND scope.status = 'ACTIVE'
                    AND scope.valid_from &lt;= UTC_TIMESTAMP(3)
                    AND (scope.valid_to IS NULL OR scope.valid_to &gt;= UTC_TIMESTAMP(3))
                    AND (scope.scope_type = 'GLOBAL'
                         OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                         OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id))
              )
            <choose>
              <when test="view == 'PROCESSED'">
                AND EXISTS (
                    SELECT 1 FROM wf_action action
                    WHERE action.task_id = task.id
                      AND (#{roleCode} = 'SYSTEM_ADMIN' OR action.actor_id = #{userId})
                )
              </when>
              <when test="view == 'CREATED'">AND (#{roleCode} = 'SYSTEM_ADMIN' OR document.created_by = #{userId})</when>
              <when test="view == 'RETURNED'">
                AND (#{roleCode} = 'SYSTEM_ADMIN' OR document.created_by = #{userId})
                AND document.status = 'RETURNED'
              </when>
              <when test="view == 'COMPLETED'">
                AND document.status IN ('APPROVED', 'REJECTED', 'VOID', 'ARCHIVE_PENDING', 'ARCHIVED')
                AND (#{roleCode} = 'SYSTEM_ADMIN' OR document.created_by = #{userId} OR task.assignee_id = #{userId})
              </when>
              <otherwise>
                AND (#{roleCode} = 'SYSTEM_ADMIN' OR task.assignee_id = #{userId})
                AND task.status = 'PENDING'
              </otherwise>
            </choose>
            <if test="formType != null">AND document.form_type = #{formType}</if>
            <if test="status != null">AND task.status = #{status}</if>
            <if test="projectPublicId != null">AND project.public_id = #{projectPublicId}</if>
            <if test="arrivedAtFrom != null">AND task.created_at &gt;= #{arrivedAtFrom}</if>
            <if test="arrivedAtToExclusive != null">AND task.created_at &lt; #{arrivedAtToExclusive}</if>
            <if test="overdue != null and overdue">
              AND task.status = 'PENDING' AND task.due_at IS NOT NULL AND task.due_at &lt; UTC_TIMESTAMP(3)
            </if>
            <if test="keyword != null">
              AND (document.business_no LIKE CONCAT('%', #{keyword}, '%')
                   OR document.source_no LIKE CONCAT('%', #{keyword}, '%'))
            </if>
            </script>
            """)
    long countTasks(
            @Param("userId") long userId,
            @Param("roleCode") String roleCode,
            @Param("view") String view,
            @Param("formType") String formType,
            @Param("status") String status,
            @Param("keyword") String keyword,
            @Param("projectPublicId") String projectPublicId,
            @Param("arrivedAtFrom") LocalDateTime arrivedAtFrom,
            @Param("arrivedAtToExclusive") LocalDateTime arrivedAtToExclusive,
            @Param("overdue") Boolean overdue
    );

    /**
     * Loads one task by public id with the same role-to-node gate as listTasks. No iam_scope grant
     * and no assignee match is part of this query. A FINANCE_MANAGER asking for a PROJECT_REVIEW
     * task gets null, the same as for an unknown id.
     */
    @Select("""
            SELECT task.id, task.public_id, task.instance_id, instance.public_id AS instance_public_id,
                   task.node_code, task.sequence_no, task.assignee_id, assignee.display_name AS assignee_name,
                   instance.version AS instance_version, instance.source_version_id,
                   task.due_at, task.status, task.version, task.created_at, task.updated_at,
                   document.public_id AS document_public_id
            FROM wf_task task
            JOIN wf_instance instance ON instance.id = task.instance_id
            JOIN src_document_version document_version ON document_version.id = instance.source_version_id
            JOIN src_source_document document ON document.id = document_version.source_document_id
            JOIN iam_user assignee ON assignee.id = task.assignee_id
            WHERE task.public_id = #{publicId}
              AND ((#{roleCode} = 'PROJECT_MANAGER' AND task.node_code = 'PROJECT_REVIEW')
                   OR (#{roleCode} = 'FINANCE_MANAGER' AND task.node_code = 'FINANCE_REVIEW')
                   OR #{roleCode} = 'SYSTEM_ADMIN')
            """)
    SourceRecords.TaskRecord findTask(
            @Param("publicId") String publicId,
            @Param("roleCode") String roleCode
    );

    /**
     * Public id of the document behind a workflow instance, following the instance's source
     * version. It returns null for an unknown instance.
     */
    @Select("""
            SELECT document.public_id
            FROM wf_instance instance
            JOIN src_document_version version ON version.id = instance.source_version_id
            JOIN src_source_document document ON document.id = version.source_document_id
            WHERE instance.public_id = #{instancePublicId}
            """)
    String findDocumentPublicIdByInstance(String instancePublicId);

    /**
     * Closes a task with targetStatus. The task must still be PENDING, at expectedVersion,
     * assigned to the actor and on nodeCode. Any mismatch, such as another user completing it
     * first, returns 0, so one task can only be completed once.
     */
    @Update("""
            UPDATE wf_task SET status = #{targetStatus}, version = version + 1
            WHERE id = #{taskId} AND version = #{expectedVersion} AND status = 'PENDING'
              AND assignee_id = #{actorId} AND node_code = #{nodeCode}
            """)
    int completeTask(
            @Param("taskId") long taskId,
            @Param("nodeCode") String nodeCode,
            @Param("expectedVersion") long expectedVersion,
            @Param("actorId") long actorId,
            @Param("targetStatus") String targetStatus
    );

    /**
     * Records one action on a task. returnPointsJson is cast to JSON, so it must be valid JSON
     * text; a null value stores NULL. sequenceNo and requestId are stored as given.
     */
    @Insert("""
            INSERT INTO wf_action (
                public_id, task_id, sequence_no, action, opinion, return_points_json,
                actor_id, request_id
            ) VALUES (
                #{publicId}, #{taskId}, #{sequenceNo}, #{action}, #{opinion},
                CAST(#{returnPointsJson} AS JSON), #{actorId}, #{requestId}
            )
            """)
    int insertWorkflowAction(
            @Param("publicId") String publicId,
            @Param("taskId") long taskId,
            @Param("sequenceNo") int sequenceNo,
            @Param("action") String action,
            @Param("opinion") String opinion,
            @Param("returnPointsJson") String returnPointsJson,
            @Param("actorId") long actorId,
            @Param("requestId") String requestId
    );

    /**
     * Advances a RUNNING instance to the next node under the expected-version check, bumping its
     * version. It returns 0 once the instance is no longer RUNNING or was changed since it was
     * read.
     */
    @Update("""
            UPDATE wf_instance
            SET current_node_code = #{nodeCode}, updated_by = #{actorId}, version = version + 1
            WHERE id = #{instanceId} AND version = #{expectedVersion} AND status = 'RUNNING'
            """)
    int moveInstance(
            @Param("instanceId") long instanceId,
            @Param("expectedVersion") long expectedVersion,
            @Param("nodeCode") String nodeCode,
            @Param("actorId") long actorId
    );

    /**
     * Ends a RUNNING instance with targetStatus, clearing the current node and bumping the
     * version. After this, findDocument reports a NULL current_node_code for the document.
     */
    @Update("""
            UPDATE wf_instance
            SET status = #{targetStatus}, current_node_code = NULL, updated_by = #{actorId}, version = version + 1
            WHERE id = #{instanceId} AND version = #{expectedVersion} AND status = 'RUNNING'
            """)
    int finishInstance(
            @Param("instanceId") long instanceId,
            @Param("expectedVersion") long expectedVersion,
            @Param("targetStatus") String targetStatus,
            @Param("actorId") long actorId
    );

    /**
     * Sets the status of the document that owns sourceVersionId, joining the version to its
     * document in one multi-table UPDATE. Only a document in PROJECT_REVIEW or FINANCE_REVIEW
     * changes. There is no expected-version check, but the version is still bumped, so a caller
     * holding the old version will see its next optimistic update fail.
     */
    @Update("""
            UPDATE src_source_document document
            JOIN src_document_version version ON version.source_document_id = document.id
            SET document.status = #{targetStatus}, document.updated_by = #{actorId},
                document.version = document.version + 1
            WHERE version.id = #{sourceVersionId}
              AND document.status IN ('PROJECT_REVIEW', 'FINANCE_REVIEW')
            """)
    int updateDocumentStateBySourceVersion(
            @Param("sourceVersionId") long sourceVersionId,
            @Param("targetStatus") String targetStatus,
            @Param("actorId") long actorId
    );

    /**
     * Creates an import batch with its row counts, validation result and status taken as given.
     * validationJson is cast to JSON. The generated key is written into the ImportBatchWrite's id
     * for insertImportRow.
     */
    @Insert("""
            INSERT INTO src_import_batch (
                public_id, batch_no, form_type, source_system, source_file_id, file_sha256,
                total_rows, valid_rows, error_rows, validation_json, status, created_by, updated_by
            ) VALUES (
                #{publicId}, #{batchNo}, #{formType}, #{sourceSystem}, #{sourceFileId}, #{fileSha256},
                #{totalRows}, #{validRows}, #{errorRows}, CAST(#{validationJson} AS JSON), #{status}, #{actorId}, #{actorId}
            )
            """)
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insertImportBatch(SourceRecords.ImportBatchWrite batch);

    /**
     * Stores one parsed import row under its batch. Both payloadJson and validationJson must be
     * valid JSON text or the insert fails. No generated key is read back.
     */
    @Insert("""
            INSERT INTO src_import_row (
                batch_id, row_no, source_no, source_version, payload_json, validation_json, status
            ) VALUES (
                #{batchId}, #{rowNo}, #{sourceNo}, #{sourceVersion}, CAST(#{payloadJson} AS JSON),
                CAST(#{validationJson} AS JSON), #{status}
            )
            """)
    int insertImportRow(SourceRecords.ImportRowWrite row);

    /**
     * Loads a batch by public id with its source file's public id and creator name. Both joins are
     * inner, so a batch whose file or creator row is missing reads as null. validation_json is
     * cast to CHAR to arrive as text.
     */
    @Select("""
            SELECT batch.id, batch.public_id, batch.batch_no, batch.form_type, batch.source_system,
                   batch.source_file_id, file.public_id AS source_file_public_id, batch.file_sha256,
                   batch.total_rows, batch.valid_rows, batch.error_rows,
                   CAST(batch.validation_json AS CHAR) AS validation_json, batch.status, batch.version,
                   batch.created_by, creator.display_name AS created_by_name, batch.created_at, batch.updated_at
            FROM src_import_batch batch
            JOIN file_object file ON file.id = batch.source_file_id
            JOIN iam_user creator ON creator.id = batch.created_by
            WHERE batch.public_id = #{publicId}
            """)
    SourceRecords.ImportBatchRecord findImportBatch(String publicId);

    /**
     * Same row as findImportBatch, but read with FOR UPDATE so the rows read stay locked until the
     * surrounding transaction ends. This lets a confirm step read the version and pass it to
     * markImportBatchConfirmed without another transaction changing it in between.
     */
    @Select("""
            SELECT batch.id, batch.public_id, batch.batch_no, batch.form_type, batch.source_system,
                   batch.source_file_id, file.public_id AS source_file_public_id, batch.file_sha256,
                   batch.total_rows, batch.valid_rows, batch.error_rows,
                   CAST(batch.validation_json AS CHAR) AS validation_json, batch.status, batch.version,
                   batch.created_by, creator.display_name AS created_by_name, batch.created_at, batch.updated_at
            FROM src_import_batch batch
            JOIN file_object file ON file.id = batch.source_file_id
            JOIN iam_user creator ON creator.id = batch.created_by
            WHERE batch.public_id = #{publicId}
            FOR UPDATE
            """)
    SourceRecords.ImportBatchRecord findImportBatchForUpdate(String publicId);

    /**
     * All rows of a batch in row_no order, with both JSON columns cast to CHAR for the String
     * components. An unknown batch gives an empty list.
     */
    @Select("""
            SELECT id, batch_id, row_no, source_no, source_version,
                   CAST(payload_json AS CHAR) AS payload_json,
                   CAST(validation_json AS CHAR) AS validation_json, status
            FROM src_import_row
            WHERE batch_id = #{batchId}
            ORDER BY row_no
            """)
    List<SourceRecords.ImportRowRecord> listImportRows(long batchId);

    /**
     * Confirms a READY batch under the expected-version check, bumping its version. A second
     * confirm returns 0 because the status is no longer READY.
     */
    @Update("""
            UPDATE src_import_batch
            SET status = 'CONFIRMED', version = version + 1, updated_by = #{actorId}
            WHERE id = #{id} AND version = #{expectedVersion} AND status = 'READY'
            """)
    int markImportBatchConfirmed(
            @Param("id") long id,
            @Param("expectedVersion") long expectedVersion,
            @Param("actorId") long actorId
    );

    /**
     * Marks every VALID row of a batch CONFIRMED and returns how many changed. Rows in any other
     * status, such as rows that failed validation, keep their status. No version check applies.
     */
    @Update("UPDATE src_import_row SET status = 'CONFIRMED' WHERE batch_id = #{batchId} AND status = 'VALID'")
    int markImportRowsConfirmed(long batchId);

    /**
     * Deletes every field value of one version and returns how many were removed. Paired with
     * insertFieldValue, this replaces a version's values as a whole.
     */
    @Delete("DELETE FROM src_field_value WHERE document_version_id = #{versionId}")
    int deleteVersionValues(long versionId);

    /**
     * Result of findFileForSource, with its five columns in the same order as these components.
     * uploadedByActor and linkedToDocumentScope are the two computed flags.
     */
    record SourceFileRef(
            long id,
            String publicId,
            String scanStatus,
            boolean uploadedByActor,
            boolean linkedToDocumentScope
    ) {
    }

    /**
     * Locked view of one document from lockDocumentForDownstreamCorrection. currentVersionId is
     * boxed because current_version_id is NULL before attachInitialVersion runs. projectPublicId
     * is null for a document without a project.
     */
    record DownstreamCorrectionRecord(
            long id,
            String publicId,
            String formType,
            long templateId,
            Long currentVersionId,
            String status,
            long version,
            long createdBy,
            String companyPublicId,
            String projectPublicId
    ) {
    }
}
