/*
 * MyBatis mapper for archive packages, their checklist items, object snapshots, file version links
 * and borrow records, all written as SQL in annotations. A package is inserted in PREPARING, gets
 * its root and items, then moves through CHECKED, REVIEWING, RETURNED, ARCHIVED and FROZEN by
 * guarded updates that return 0 when the expected status or version no longer holds. The snapshot
 * queries read a project's source documents, contracts, receipts, invoices, payments, vouchers and
 * files as column maps with camelCase keys. File versions are file_link rows sharing a
 * series_public_id: a new link takes the next version and the older ACTIVE one is superseded. The
 * list and count queries filter by the caller's role scope through an EXISTS on iam_scope, while
 * single-row lookups apply no scope.
 */
package com.dorlefen.finance.archive.infrastructure;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * Every method is a single SQL statement bound by MyBatis; rows come back as the nested records,
 * as scalar ids and counts, or as column maps keyed by alias. Updates report affected rows, and
 * callers must read 0 as a failed precondition such as a wrong status, a stale version or a
 * missing row. Methods with one unannotated parameter bind it to whatever placeholder name the
 * statement uses.
 */
@Mapper
public interface ArchiveMapper {
  /**
   * Shared select list and joins for the package queries; it ends before WHERE, so each user
   * appends its own " WHERE ..." clause. Company and project are inner joins, so a package whose
   * company or project row is absent is never returned, while root, superseded package, submitter
   * and reviewer are left joins whose columns come back null when unset. It holds no < or &
   * characters, so it can sit both in plain annotations and inside the <script> of listPackages.
   * The column order follows the components of PackageRow.
   */
  String PACKAGE_SELECT = """
      SELECT package_record.id, package_record.public_id, package_record.business_no,
             package_record.company_id, company.public_id AS company_public_id,
             company.business_no AS company_business_no, company.name AS company_name,
             package_record.project_id, project.public_id AS project_public_id,
             project.business_no AS project_business_no, project.name AS project_name,
             package_record.package_version,
             root_package.public_id AS root_package_public_id,
             superseded_package.public_id AS supersedes_package_public_id,
             package_record.revision_reason, package_record.rule_version,
             package_record.completeness, package_record.missing_count,
             package_record.retention_years, package_record.physical_location,
             package_record.frozen, package_record.status, package_record.manifest_sha256,
             package_record.submitted_by, submitter.display_name AS submitted_by_name,
             package_record.reviewed_by, reviewer.display_name AS reviewed_by_name,
             package_record.submitted_at, package_record.archived_at,
             package_record.updated_at, package_record.version
      FROM arc_package package_record
      JOIN md_company company ON company.id = package_record.company_id
      JOIN md_project project ON project.id = package_record.project_id
      LEFT JOIN arc_package root_package ON root_package.id = package_record.root_package_id
      LEFT JOIN arc_package superseded_package ON superseded_package.id = package_record.supersedes_package_id
      LEFT JOIN iam_user submitter ON submitter.id = package_record.submitted_by
      LEFT JOIN iam_user reviewer ON reviewer.id = package_record.reviewed_by
      """;
  // XML-escaped because it is embedded in MyBatis <script> blocks.
  String PACKAGE_SCOPE = """
      EXISTS (
        SELECT 1 FROM iam_scope scope
        JOIN iam_role role ON role.id = scope.role_id
        JOIN iam_permission permission ON permission.id = scope.permission_id
        JOIN iam_user_role user_role ON user_role.user_id = scope.user_id
                                   AND user_role.role_id = scope.role_id
        WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
          AND role.enabled = TRUE
          AND permission.code = 'archive:package:view' AND scope.status = 'ACTIVE'
          AND scope.valid_from &lt;= UTC_TIMESTAMP(3)
          AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
          AND (scope.scope_type = 'GLOBAL'
               OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
               OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id))
      )
      """;

  /**
   * Pages through packages visible to the user under the given role. The view picks a status set:
   * 'prepare' gives PREPARING and CHECKED, 'check' gives CHECKED and REVIEWING, so a CHECKED
   * package shows in both views; a null or unknown view adds no status filter at all. Completeness
   * only filters on 'COMPLETE' (missing_count 0) or 'INCOMPLETE' (above 0); other values are
   * ignored. Sort accepts only the listed literal keys and falls back to updated_at DESC, and the
   * trailing public_id tie-breaker keeps page boundaries stable when sort values repeat. Example:
   * limit 20, offset 40 returns the third page.
   */
  @Select("""
      <script>
      """ + PACKAGE_SELECT + " WHERE\n" + PACKAGE_SCOPE + """
        <choose>
          <when test="view == 'prepare'">AND package_record.status IN ('PREPARING','CHECKED')</when>
          <when test="view == 'check'">AND package_record.status IN ('CHECKED','REVIEWING')</when>
          <when test="view == 'returned'">AND package_record.status = 'RETURNED'</when>
          <when test="view == 'archived'">AND package_record.status IN ('ARCHIVED','FROZEN')</when>
          <when test="view == 'all'">AND package_record.status IN ('PREPARING','CHECKED','REVIEWING','RETURNED','ARCHIVED','FROZEN')</when>
        </choose>
        <if test="companyId != null">AND company.public_id = #{companyId}</if>
        <if test="projectId != null">AND project.public_id = #{projectId}</if>
        <if test="status != null">AND package_record.status = #{status}</if>
        <if test="completeness == 'COMPLETE'">AND package_record.missing_count = 0</if>
        <if test="completeness == 'INCOMPLETE'">AND package_record.missing_count > 0</if>
        <if test="frozen != null">AND package_record.frozen = #{frozen}</if>
        <if test="keyword != null">
          AND (package_record.business_no LIKE CONCAT('%', #{keyword}, '%')
               OR project.business_no LIKE CONCAT('%', #{keyword}, '%')
               OR project.name LIKE CONCAT('%', #{keyword}, '%'))
        </if>
      <choose>
        <when test="sort == 'updatedAt,asc'">ORDER BY package_record.updated_at ASC</when>
        <when test="sort == 'completeness,asc'">ORDER BY package_record.completeness ASC</when>
        <when test="sort == 'completeness,desc'">ORDER BY package_record.completeness DESC</when>
        <when test="sort == 'archivedAt,asc'">ORDER BY package_record.archived_at ASC</when>
        <when test="sort == 'archivedAt,desc'">ORDER BY package_record.archived_at DESC</when>
        <otherwise>ORDER BY package_record.updated_at DESC</otherwise>
      </choose>
      , package_record.public_id ASC
      LIMIT #{limit} OFFSET #{offset}
      </script>
      """)
  List<PackageRow> listPackages(
      @Param("userId") long userId,
      @Param("roleCode") String roleCode,
      @Param("view") String view,
      @Param("companyId") String companyId,
      @Param("projectId") String projectId,
      @Param("status") String status,
      @Param("completeness") String completeness,
      @Param("frozen") Boolean frozen,
      @Param("keyword") String keyword,
      @Param("sort") String sort,
      @Param("limit") int limit,
      @Param("offset") int offset);

  /**
   * Counts the rows listPackages would return for the same arguments, without sort or paging, so a
   * page total matches the list. It joins only company and project because every filter and the
   * scope check use no other table. Any change to the view, completeness, keyword or other filter
   * blocks in listPackages has to be copied here, or totals and pages drift apart.
   */
  @Select("""
      <script>
      SELECT COUNT(*) FROM arc_package package_record
      JOIN md_company company ON company.id = package_record.company_id
      JOIN md_project project ON project.id = package_record.project_id
      WHERE
      """ + PACKAGE_SCOPE + """
        <choose>
          <when test="view == 'prepare'">AND package_record.status IN ('PREPARING','CHECKED')</when>
          <when test="view == 'check'">AND package_record.status IN ('CHECKED','REVIEWING')</when>
          <when test="view == 'returned'">AND package_record.status = 'RETURNED'</when>
          <when test="view == 'archived'">AND package_record.status IN ('ARCHIVED','FROZEN')</when>
          <when test="view == 'all'">AND package_record.status IN ('PREPARING','CHECKED','REVIEWING','RETURNED','ARCHIVED','FROZEN')</when>
        </choose>
        <if test="companyId != null">AND company.public_id = #{companyId}</if>
        <if test="projectId != null">AND project.public_id = #{projectId}</if>
        <if test="status != null">AND package_record.status = #{status}</if>
        <if test="completeness == 'COMPLETE'">AND package_record.missing_count = 0</if>
        <if test="completeness == 'INCOMPLETE'">AND package_record.missing_count > 0</if>
        <if test="frozen != null">AND package_record.frozen = #{frozen}</if>
        <if test="keyword != null">
          AND (package_record.business_no LIKE CONCAT('%', #{keyword}, '%')
               OR project.business_no LIKE CONCAT('%', #{keyword}, '%')
               OR project.name LIKE CONCAT('%', #{keyword}, '%'))
        </if>
      </script>
      """)
  long countPackages(
      @Param("userId") long userId,
      @Param("roleCode") String roleCode,
      @Param("view") String view,
      @Param("companyId") String companyId,
      @Param("projectId") String projectId,
      @Param("status") String status,
      @Param("completeness") String completeness,
      @Param("frozen") Boolean frozen,
      @Param("keyword") String keyword);

  /**
   * Loads one package by its public id with the shared columns and no scope check; returns null
   * when no package has that id.
   */
  @Select(PACKAGE_SELECT + " WHERE package_record.public_id = #{publicId}")
  PackageRow findPackage(String publicId);

  /**
   * Reads the package by internal id with FOR UPDATE, so the row stays locked until the
   * surrounding transaction ends and a second transaction calling this waits instead of reading
   * the same version. The lock only lasts as long as there is an open transaction, so it must run
   * inside one to serialize the status changes that follow.
   */
  @Select(PACKAGE_SELECT + " WHERE package_record.id = #{id} FOR UPDATE")
  PackageRow lockPackage(long id);

  /**
   * Counts packages whose supersedes_package_id points at this one, which is the number of direct
   * revisions made from it; 0 means none.
   */
  @Select("SELECT COUNT(*) FROM arc_package WHERE supersedes_package_id = #{packageId}")
  int revisionCount(long packageId);

  /**
   * Loads a project with its company's public id and name; the inner join means a project without
   * a company row yields null, as does an unknown public id.
   */
  @Select("""
      SELECT project.id, project.public_id, project.business_no, project.name,
             project.company_id, company.public_id AS company_public_id, company.name AS company_name,
             project.archive_status, project.status, project.finance_status
      FROM md_project project JOIN md_company company ON company.id = project.company_id
      WHERE project.public_id = #{publicId}
      """)
  ProjectRow findProject(String publicId);

  /**
   * Derives the next package version of a project as the highest existing one plus 1. Example:
   * versions 1 and 2 exist, so it returns 3; a project with no packages gets COALESCE(NULL, 0) + 1
   * = 1. It returns the same number until a package carrying it is inserted.
   */
  @Select("SELECT COALESCE(MAX(package_version), 0) + 1 FROM arc_package WHERE project_id = #{projectId}")
  int nextPackageVersion(long projectId);

  /**
   * Returns the package's root_package_id, which is null both when the package is unknown and when
   * its root has not been set yet by initializePackageRoot.
   */
  @Select("SELECT root_package_id FROM arc_package WHERE id = #{id}")
  Long rootPackageId(long id);

  /**
   * Counts a project's packages still open: those in PREPARING, CHECKED, REVIEWING or RETURNED,
   * plus FROZEN ones whose status before freezing was one of those. Example: one ARCHIVED package
   * and one FROZEN package frozen from ARCHIVED give 0, while a FROZEN package frozen from
   * REVIEWING counts 1.
   */
  @Select("""
      SELECT COUNT(*) FROM arc_package
      WHERE project_id = #{projectId}
        AND (status IN ('PREPARING','CHECKED','REVIEWING','RETURNED')
             OR (status = 'FROZEN' AND freeze_status_before IN ('PREPARING','CHECKED','REVIEWING','RETURNED')))
      """)
  int activePackageCount(long projectId);

  /**
   * Inserts a package always in PREPARING, with created_by and updated_by both set to the actor.
   * Root and superseded ids may be null; a first package gets its root afterwards through
   * initializePackageRoot, once its own id exists.
   */
  @Insert("""
      INSERT INTO arc_package (
        public_id, business_no, company_id, project_id, root_package_id, supersedes_package_id,
        revision_reason, package_version, rule_version, retention_years, physical_location,
        status, created_by, updated_by
      ) VALUES (
        #{publicId}, #{businessNo}, #{companyId}, #{projectId}, #{rootPackageId}, #{supersedesPackageId},
        #{revisionReason}, #{packageVersion}, #{ruleVersion}, #{retentionYears}, #{physicalLocation},
        'PREPARING', #{actorId}, #{actorId}
      )
      """)
  int insertPackage(
      @Param("publicId") String publicId,
      @Param("businessNo") String businessNo,
      @Param("companyId") long companyId,
      @Param("projectId") long projectId,
      @Param("rootPackageId") Long rootPackageId,
      @Param("supersedesPackageId") Long supersedesPackageId,
      @Param("revisionReason") String revisionReason,
      @Param("packageVersion") int packageVersion,
      @Param("ruleVersion") String ruleVersion,
      @Param("retentionYears") int retentionYears,
      @Param("physicalLocation") String physicalLocation,
      @Param("actorId") long actorId);

  /**
   * Points a package's root at itself. The IS NULL guard makes it run at most once per package: a
   * revision inserted with an inherited root, or a second call, changes nothing and returns 0.
   */
  @Update("UPDATE arc_package SET root_package_id = id WHERE id = #{id} AND root_package_id IS NULL")
  int initializePackageRoot(long id);

  /**
   * Stores the computed completeness, missing count and manifest while the package is PREPARING or
   * CHECKED, and returns 0 in any other status. It checks no version. A null actorId keeps the
   * current updated_by through COALESCE, and version is bumped only when incrementVersion is true.
   * The manifest text is cast to JSON, so text that is not valid JSON makes the statement fail.
   */
  @Update("""
      UPDATE arc_package
      SET completeness = #{completeness}, missing_count = #{missingCount},
          manifest_json = CAST(#{manifestJson} AS JSON), manifest_sha256 = #{manifestSha256},
          updated_by = COALESCE(#{actorId}, updated_by),
          version = CASE WHEN #{incrementVersion} THEN version + 1 ELSE version END
      WHERE id = #{id} AND status IN ('PREPARING','CHECKED')
      """)
  int initializePackageManifest(
      @Param("id") long id,
      @Param("completeness") BigDecimal completeness,
      @Param("missingCount") int missingCount,
      @Param("manifestJson") String manifestJson,
      @Param("manifestSha256") String manifestSha256,
      @Param("actorId") Long actorId,
      @Param("incrementVersion") boolean incrementVersion);

  /**
   * Copies one item row into the target package under a new public id, used to carry items from a
   * returned package into its revision. An item whose public id is in returnItemIds comes over as
   * MISSING with the given reason and all not-applicable request and review fields cleared; every
   * other item keeps its status and fields. The same IN list is rendered once per CASE, eight
   * times, and it must hold at least one id because an empty foreach leaves IN (), which MySQL
   * rejects. An unknown sourceItemId inserts nothing and returns 0.
   */
  @Insert("""
      <script>
      INSERT INTO arc_package_item (
        public_id, package_id, item_type, item_name, object_type, object_public_id,
        file_id, file_link_id, file_sha256, required_flag, status, missing_reason, not_applicable_reason,
        not_applicable_requested_by, not_applicable_requested_at,
        not_applicable_reviewed_by, not_applicable_reviewed_at, not_applicable_review_opinion
      )
      SELECT #{publicId}, #{targetPackageId}, item_type, item_name, object_type, object_public_id,
             file_id, file_link_id, file_sha256, required_flag,
             CASE WHEN public_id IN
               <foreach collection="returnItemIds" item="itemId" open="(" separator="," close=")">
                 #{itemId}
               </foreach>
               THEN 'MISSING' ELSE status END,
             CASE WHEN public_id IN
               <foreach collection="returnItemIds" item="itemId" open="(" separator="," close=")">
                 #{itemId}
               </foreach>
               THEN #{reason} ELSE missing_reason END,
             CASE WHEN public_id IN
               <foreach collection="returnItemIds" item="itemId" open="(" separator="," close=")">
                 #{itemId}
               </foreach>
               THEN NULL ELSE not_applicable_reason END,
             CASE WHEN public_id IN
               <foreach collection="returnItemIds" item="itemId" open="(" separator="," close=")">
                 #{itemId}
               </foreach>
               THEN NULL ELSE not_applicable_requested_by END,
             CASE WHEN public_id IN
               <foreach collection="returnItemIds" item="itemId" open="(" separator="," close=")">
                 #{itemId}
               </foreach>
               THEN NULL ELSE not_applicable_requested_at END,
             CASE WHEN public_id IN
               <foreach collection="returnItemIds" item="itemId" open="(" separator="," close=")">
                 #{itemId}
               </foreach>
               THEN NULL ELSE not_applicable_reviewed_by END,
             CASE WHEN public_id IN
               <foreach collection="returnItemIds" item="itemId" open="(" separator="," close=")">
                 #{itemId}
               </foreach>
               THEN NULL ELSE not_applicable_reviewed_at END,
             CASE WHEN public_id IN
               <foreach collection="returnItemIds" item="itemId" open="(" separator="," close=")">
                 #{itemId}
               </foreach>
               THEN NULL ELSE not_applicable_review_opinion END
      FROM arc_package_item WHERE id = #{sourceItemId}
      </script>
      """)
  int copyRevisionItem(
      @Param("publicId") String publicId,
      @Param("targetPackageId") long targetPackageId,
      @Param("sourceItemId") long sourceItemId,
      @Param("returnItemIds") List<String> returnItemIds,
      @Param("reason") String reason);

  /**
   * Inserts one frozen copy of a business object for a package item, including its JSON and its
   * sha256; the JSON text is cast, so invalid JSON fails the insert.
   */
  @Insert("""
      INSERT INTO arc_package_object_snapshot (
        public_id, package_id, item_id, object_type, object_public_id,
        object_business_no, object_name, object_status, object_version,
        source_version_public_id, snapshot_json, snapshot_sha256
      ) VALUES (
        #{publicId}, #{packageId}, #{itemId}, #{objectType}, #{objectPublicId},
        #{objectBusinessNo}, #{objectName}, #{objectStatus}, #{objectVersion},
        #{sourceVersionPublicId}, CAST(#{snapshotJson} AS JSON), #{snapshotSha256}
      )
      """)
  int insertObjectSnapshot(
      @Param("publicId") String publicId,
      @Param("packageId") long packageId,
      @Param("itemId") long itemId,
      @Param("objectType") String objectType,
      @Param("objectPublicId") String objectPublicId,
      @Param("objectBusinessNo") String objectBusinessNo,
      @Param("objectName") String objectName,
      @Param("objectStatus") String objectStatus,
      @Param("objectVersion") Long objectVersion,
      @Param("sourceVersionPublicId") String sourceVersionPublicId,
      @Param("snapshotJson") String snapshotJson,
      @Param("snapshotSha256") String snapshotSha256);

  /**
   * Copies a stored snapshot row into another package and item under a new public id, keeping
   * object fields, JSON and sha256 unchanged so the hash still matches the copied content. An
   * unknown sourceSnapshotId inserts nothing and returns 0.
   */
  @Insert("""
      INSERT INTO arc_package_object_snapshot (
        public_id, package_id, item_id, object_type, object_public_id,
        object_business_no, object_name, object_status, object_version,
        source_version_public_id, snapshot_json, snapshot_sha256
      )
      SELECT #{publicId}, #{targetPackageId}, #{targetItemId}, object_type, object_public_id,
             object_business_no, object_name, object_status, object_version,
             source_version_public_id, snapshot_json, snapshot_sha256
      FROM arc_package_object_snapshot WHERE id = #{sourceSnapshotId}
      """)
  int copyObjectSnapshot(
      @Param("publicId") String publicId,
      @Param("targetPackageId") long targetPackageId,
      @Param("targetItemId") long targetItemId,
      @Param("sourceSnapshotId") long sourceSnapshotId);

  /**
   * Lists a package's snapshots with the type of the item each belongs to. objectFormType is read
   * from the formType key of the stored JSON and is null when the key is absent. Rows come grouped
   * by item type, then object type, then object public id.
   */
  @Select("""
      SELECT snapshot.id, snapshot.public_id, snapshot.item_id, item.item_type,
             snapshot.object_type, snapshot.object_public_id, snapshot.object_business_no,
             snapshot.object_name, snapshot.object_status, snapshot.object_version,
             JSON_UNQUOTE(JSON_EXTRACT(snapshot.snapshot_json, '$.formType')) AS object_form_type,
             snapshot.source_version_public_id, snapshot.snapshot_sha256, snapshot.created_at
      FROM arc_package_object_snapshot snapshot
      JOIN arc_package_item item ON item.id = snapshot.item_id
      WHERE snapshot.package_id = #{packageId}
      ORDER BY item.item_type, snapshot.object_type, snapshot.object_public_id
      """)
  List<ObjectSnapshotRow> listObjectSnapshots(long packageId);

  /**
   * Returns the lowest item id of the given type in the package, or null when the package has no
   * such item.
   */
  @Select("""
      SELECT id FROM arc_package_item
      WHERE package_id = #{packageId} AND item_type = #{itemType}
      ORDER BY id LIMIT 1
      """)
  Long packageItemIdByType(@Param("packageId") long packageId, @Param("itemType") String itemType);

  /**
   * Finds the first SOURCE_FORM item whose name starts with the form type followed by a space.
   * Example: formType "A1" matches an item named "A1 something" but not "A10 something", because
   * the pattern is "A1 %".
   */
  @Select("""
      SELECT id FROM arc_package_item
      WHERE package_id = #{packageId} AND item_type = 'SOURCE_FORM'
        AND item_name LIKE CONCAT(#{formType}, ' %')
      ORDER BY id LIMIT 1
      """)
  Long packageSourceItemId(@Param("packageId") long packageId, @Param("formType") String formType);

  /**
   * Removes all snapshots of a package, returning how many rows went; used before a package's
   * snapshots are written afresh.
   */
  @Delete("DELETE FROM arc_package_object_snapshot WHERE package_id = #{packageId}")
  int deleteObjectSnapshots(long packageId);

  /**
   * Reads the project fields stored in a project snapshot as one map keyed by the camelCase
   * aliases. The owner is an inner join, so a project whose owner row is absent gives null, while
   * a missing customer only leaves the customer keys null.
   */
  @Select("""
      SELECT project.public_id AS publicId, project.business_no AS businessNo,
             project.name AS name, project.status AS status, project.version AS version,
             project.description AS description, project.start_date AS startDate,
             project.end_date AS endDate, project.currency AS currency,
             project.stage AS stage, project.finance_status AS financeStatus,
             project.archive_status AS archiveStatus,
             company.public_id AS companyPublicId, company.business_no AS companyBusinessNo,
             company.name AS companyName,
             customer.public_id AS customerPublicId, customer.name AS customerName,
             owner.public_id AS ownerPublicId, owner.display_name AS ownerName
      FROM md_project project
      JOIN md_company company ON company.id = project.company_id
      JOIN iam_user owner ON owner.id = project.owner_user_id
      LEFT JOIN md_counterparty customer ON customer.id = project.customer_id
      WHERE project.id = #{projectId}
      """)
  Map<String, Object> projectSnapshot(long projectId);

  /**
   * Reads each source document of the project that reached APPROVED or a later listed status,
   * together with its current version and template. approvalTimelineJson is a JSON array built
   * from that version's approval records, and it is null rather than an empty array when there are
   * none. Rows come grouped by form type, then by public id.
   */
  @Select("""
      SELECT document.public_id AS publicId, document.business_no AS businessNo,
             document.form_type AS formType, document.source_system AS sourceSystem,
             document.source_no AS sourceNo, document.source_version AS sourceVersion,
             document.applicant_name AS applicantName, document.business_date AS businessDate,
             document.status AS status, document.version AS version,
             version.public_id AS sourceVersionPublicId, version.version_no AS versionNo,
             version.snapshot_sha256 AS sourceSnapshotSha256,
             version.payload_json AS payloadJson, version.submitted_at AS submittedAt,
             template.public_id AS templatePublicId, template.template_version AS templateVersion,
             (SELECT JSON_ARRAYAGG(JSON_OBJECT(
                  'publicId', approval.public_id, 'nodeCode', approval.node_code,
                  'actorName', approval.actor_name, 'action', approval.action,
                  'opinion', approval.opinion, 'actedAt', approval.acted_at,
                  'sourceSnapshot', approval.source_snapshot_json
              )) FROM src_approval_snapshot approval
              WHERE approval.document_version_id = version.id) AS approvalTimelineJson
      FROM src_source_document document
      JOIN src_document_version version ON version.id = document.current_version_id
      JOIN src_template template ON template.id = version.template_id
      WHERE document.project_id = #{projectId}
        AND document.status IN ('APPROVED','RESULT_PENDING','ARCHIVE_PENDING','ARCHIVED')
      ORDER BY document.form_type, document.public_id
      """)
  List<Map<String, Object>> sourceDocumentSnapshots(long projectId);

  /**
   * Reads the project's ACTIVE and SETTLED contracts with their counterparty. changesJson and
   * settlementsJson aggregate the contract's change and settlement records into JSON arrays and
   * are null when there are none.
   */
  @Select("""
      SELECT contract.public_id AS publicId, contract.business_no AS businessNo,
             contract.name AS name, contract.original_amount AS originalAmount,
             contract.approved_change_amount AS approvedChangeAmount,
             contract.settlement_amount AS settlementAmount, contract.currency AS currency,
             contract.status AS status, contract.version AS version,
             contract.submitted_at AS submittedAt, contract.reviewed_at AS reviewedAt,
             contract.review_opinion AS reviewOpinion,
             counterparty.public_id AS counterpartyPublicId,
             counterparty.name AS counterpartyName,
             (SELECT JSON_ARRAYAGG(JSON_OBJECT(
                  'publicId', change_record.public_id, 'changeNo', change_record.change_no,
                  'amount', change_record.change_amount, 'effectiveDate', change_record.effective_date,
                  'reason', change_record.reason, 'status', change_record.status,
                  'version', change_record.version
              )) FROM fin_contract_change change_record
              WHERE change_record.contract_id = contract.id) AS changesJson,
             (SELECT JSON_ARRAYAGG(JSON_OBJECT(
                  'publicId', settlement.public_id, 'settlementNo', settlement.settlement_no,
                  'amount', settlement.settlement_amount, 'settlementDate', settlement.settlement_date,
                  'status', settlement.status, 'version', settlement.version
              )) FROM fin_contract_settlement settlement
              WHERE settlement.contract_id = contract.id) AS settlementsJson
      FROM md_contract contract
      JOIN md_counterparty counterparty ON counterparty.id = contract.counterparty_id
      WHERE contract.project_id = #{projectId} AND contract.status IN ('ACTIVE','SETTLED')
      ORDER BY contract.public_id
      """)
  List<Map<String, Object>> contractSnapshots(long projectId);

  /**
   * Reads every receipt of the project except DRAFT, so VOID receipts are included. The linked
   * source document is optional; allocationsJson lists each allocation with its contract and
   * receivable public ids, which are null when the allocation has neither.
   */
  @Select("""
      SELECT receipt.public_id AS publicId, receipt.business_no AS businessNo,
             receipt.receipt_date AS receiptDate, receipt.amount AS amount,
             receipt.allocated_amount AS allocatedAmount, receipt.currency AS currency,
             receipt.payer_name AS payerName, receipt.reference_no AS referenceNo,
             receipt.status AS status, receipt.version AS version,
             receipt.confirmed_at AS confirmedAt, receipt.void_reason AS voidReason,
             source.public_id AS sourceDocumentPublicId,
             (SELECT JSON_ARRAYAGG(JSON_OBJECT(
                  'publicId', allocation.public_id, 'sequenceNo', allocation.sequence_no,
                  'amount', allocation.amount, 'note', allocation.note,
                  'contractPublicId', contract.public_id,
                  'receivablePublicId', receivable.public_id
              )) FROM fin_receipt_allocation allocation
              LEFT JOIN md_contract contract ON contract.id = allocation.contract_id
              LEFT JOIN fin_receivable receivable ON receivable.id = allocation.receivable_id
              WHERE allocation.receipt_id = receipt.id) AS allocationsJson
      FROM fin_receipt receipt
      LEFT JOIN src_source_document source ON source.id = receipt.source_document_id
      WHERE receipt.project_id = #{projectId} AND receipt.status <> 'DRAFT'
      ORDER BY receipt.public_id
      """)
  List<Map<String, Object>> receiptSnapshots(long projectId);

  /**
   * Reads every non-DRAFT invoice of the project. Contract, source document, original invoice and
   * result file are left joins whose columns come back null when unset, while the counterparty is
   * an inner join, so an invoice without one is left out.
   */
  @Select("""
      SELECT invoice.public_id AS publicId, invoice.business_no AS businessNo,
             invoice.invoice_type AS invoiceType, invoice.amount AS amount,
             invoice.tax_rate AS taxRate, invoice.requested_date AS requestedDate,
             invoice.invoice_no AS invoiceNo, invoice.issued_date AS issuedDate,
             invoice.status AS status, invoice.version AS version,
             invoice.review_opinion AS reviewOpinion,
             invoice.termination_reason AS terminationReason,
             contract.public_id AS contractPublicId,
             counterparty.public_id AS counterpartyPublicId,
             source.public_id AS sourceDocumentPublicId,
             original.public_id AS originalInvoicePublicId,
             file.public_id AS resultFilePublicId, file.original_name AS resultFileName,
             file.sha256 AS resultFileSha256
      FROM fin_invoice invoice
      LEFT JOIN md_contract contract ON contract.id = invoice.contract_id
      JOIN md_counterparty counterparty ON counterparty.id = invoice.counterparty_id
      LEFT JOIN src_source_document source ON source.id = invoice.source_document_id
      LEFT JOIN fin_invoice original ON original.id = invoice.original_invoice_id
      LEFT JOIN file_object file ON file.id = invoice.result_file_id
      WHERE invoice.project_id = #{projectId} AND invoice.status <> 'DRAFT'
      ORDER BY invoice.public_id
      """)
  List<Map<String, Object>> invoiceSnapshots(long projectId);

  /**
   * Reads every non-DRAFT payment request of the project with its contract and supplier, which are
   * required joins. Three JSON arrays are built per payment: checks, results with receipt file
   * hash, and attachments with file data; each is null when the payment has no such records.
   */
  @Select("""
      SELECT payment.public_id AS publicId, payment.business_no AS businessNo,
             payment.requested_amount AS requestedAmount,
             payment.approved_amount AS approvedAmount, payment.frozen_amount AS frozenAmount,
             payment.paid_amount AS paidAmount, payment.currency AS currency,
             payment.requested_date AS requestedDate, payment.purpose AS purpose,
             payment.status AS status, payment.version AS version,
             payment.check_snapshot_json AS checkSnapshotJson,
             payment.check_rule_version AS checkRuleVersion,
             payment.return_reason AS returnReason,
             contract.public_id AS contractPublicId, supplier.public_id AS supplierPublicId,
             supplier.name AS supplierName, source.public_id AS sourceDocumentPublicId,
             original.public_id AS originalPaymentPublicId,
             payment.repayment_sequence AS repaymentSequence,
             (SELECT JSON_ARRAYAGG(JSON_OBJECT(
                  'publicId', check_record.public_id, 'code', check_record.check_code,
                  'result', check_record.result, 'message', check_record.message,
                  'checkedAt', check_record.checked_at
              )) FROM fin_payment_check check_record
              WHERE check_record.payment_id = payment.id) AS checksJson,
             (SELECT JSON_ARRAYAGG(JSON_OBJECT(
                  'publicId', result.public_id, 'resultNo', result.result_no,
                  'type', result.result_type, 'paidDate', result.paid_date,
                  'amount', result.amount, 'transactionNo', result.transaction_no,
                  'status', result.status, 'version', result.version,
                  'receiptFilePublicId', receipt_file.public_id,
                  'receiptFileSha256', receipt_file.sha256
              )) FROM fin_payment_result result
              LEFT JOIN file_object receipt_file ON receipt_file.id = result.receipt_file_id
              WHERE result.payment_id = payment.id) AS resultsJson,
             (SELECT JSON_ARRAYAGG(JSON_OBJECT(
                  'publicId', attachment.public_id, 'documentType', attachment.document_type,
                  'active', attachment.active, 'filePublicId', file.public_id,
                  'fileName', file.original_name, 'fileSha256', file.sha256
              )) FROM fin_payment_attachment attachment
              JOIN file_object file ON file.id = attachment.file_id
              WHERE attachment.payment_id = payment.id) AS attachmentsJson
      FROM fin_payment_request payment
      JOIN md_contract contract ON contract.id = payment.contract_id
      JOIN md_counterparty supplier ON supplier.id = payment.supplier_id
      LEFT JOIN src_source_document source ON source.id = payment.source_document_id
      LEFT JOIN fin_payment_request original ON original.id = payment.original_payment_id
      WHERE payment.project_id = #{projectId} AND payment.status <> 'DRAFT'
      ORDER BY payment.public_id
      """)
  List<Map<String, Object>> paymentSnapshots(long projectId);

  /**
   * Reads each COMPLETED voucher belonging to the project directly or through its accounting
   * event. submittedAt and reviewedAt are not voucher columns but the latest SUCCESS audit log
   * time for the submit and approve actions. The summary column feeds both name and summary. The
   * export batch is a left join on voucher_id, so a voucher with several batches appears once per
   * batch. Entries, changes and result files are aggregated into JSON arrays that are null when
   * empty.
   */
  @Select("""
      SELECT voucher.public_id AS publicId, voucher.business_no AS businessNo,
             voucher.summary AS name, voucher.period AS period,
             voucher.business_date AS businessDate, voucher.summary AS summary,
             voucher.debit_total AS debitTotal, voucher.credit_total AS creditTotal,
             voucher.status AS status, voucher.version AS version,
             creator.public_id AS createdByPublicId,
             creator.display_name AS createdByName,
             voucher.created_at AS createdAt,
             submitter.public_id AS submittedByPublicId,
             submitter.display_name AS submittedByName,
             (SELECT MAX(submit_log.created_at) FROM audit_log submit_log
              WHERE submit_log.object_type = 'ACCOUNTING_VOUCHER'
                AND submit_log.object_public_id = voucher.public_id
                AND submit_log.action_code = 'ACCOUNTING_VOUCHER_SUBMIT'
                AND submit_log.result_code = 'SUCCESS') AS submittedAt,
             reviewer.public_id AS reviewedByPublicId,
             reviewer.display_name AS reviewedByName,
             (SELECT MAX(review_log.created_at) FROM audit_log review_log
              WHERE review_log.object_type = 'ACCOUNTING_VOUCHER'
                AND review_log.object_public_id = voucher.public_id
                AND review_log.action_code = 'ACCOUNTING_VOUCHER_APPROVE'
                AND review_log.result_code = 'SUCCESS') AS reviewedAt,
             voucher.rule_version AS ruleVersion,
             CAST(voucher.rule_snapshot_json AS CHAR) AS ruleSnapshotJson,
             voucher.export_batch_no AS exportBatchNo,
             voucher.export_sha256 AS exportSha256,
             export_actor.public_id AS exportedByPublicId,
             export_actor.display_name AS exportedByName,
             export_batch.exported_at AS exportedAt,
             export_file.public_id AS exportFilePublicId,
             export_file.original_name AS exportFileName,
             export_file.media_type AS exportFileMediaType,
             export_file.size_bytes AS exportFileSizeBytes,
             export_file.sha256 AS exportFileSha256,
             voucher.external_voucher_no AS externalVoucherNo,
             voucher.result_at AS resultAt,
             recorder.public_id AS resultRecordedByPublicId,
             recorder.display_name AS resultRecordedByName,
             voucher.result_recorded_at AS resultRecordedAt,
             verifier.public_id AS resultVerifiedByPublicId,
             verifier.display_name AS resultVerifiedByName,
             voucher.result_verified_at AS resultVerifiedAt,
             voucher.result_record_remark AS resultRecordRemark,
             voucher.result_verify_opinion AS resultVerifyOpinion,
             event.public_id AS eventPublicId, event.event_type AS eventType,
             event.source_type AS sourceType, event.source_public_id AS sourcePublicId,
             event.source_version AS sourceVersion, event.event_sequence AS eventSequence,
             event.source_event_key AS sourceEventKey,
             event.amount AS eventAmount, event.currency AS eventCurrency,
             (SELECT JSON_ARRAYAGG(JSON_OBJECT(
                  'publicId', entry.public_id, 'lineNo', entry.line_no,
                  'direction', entry.direction, 'amount', entry.amount,
                  'summary', entry.summary, 'auxiliary', entry.auxiliary_json
              )) FROM acc_voucher_entry entry
              WHERE entry.voucher_id = voucher.id) AS entriesJson,
             (SELECT JSON_ARRAYAGG(JSON_OBJECT(
                  'publicId', change_record.public_id, 'reason', change_record.reason,
                  'before', change_record.before_json, 'after', change_record.after_json,
                  'changedAt', change_record.changed_at
              )) FROM acc_voucher_change change_record
              WHERE change_record.voucher_id = voucher.id) AS changesJson,
             (SELECT JSON_ARRAYAGG(JSON_OBJECT(
                  'publicId', result_file.public_id, 'filePublicId', file.public_id,
                  'fileName', file.original_name, 'fileSha256', file.sha256,
                  'fileMediaType', file.media_type, 'fileExtension', file.extension,
                  'fileSizeBytes', file.size_bytes, 'fileScanStatus', file.scan_status,
                  'createdByPublicId', result_actor.public_id,
                  'createdByName', result_actor.display_name,
                  'createdAt', result_file.created_at
              )) FROM acc_voucher_result_file result_file
              JOIN file_object file ON file.id = result_file.file_id
              JOIN iam_user result_actor ON result_actor.id = result_file.created_by
              WHERE result_file.voucher_id = voucher.id) AS resultFilesJson
      FROM acc_voucher voucher
      JOIN acc_event event ON event.id = voucher.event_id
      JOIN iam_user creator ON creator.id = voucher.created_by
      LEFT JOIN iam_user submitter ON submitter.id = voucher.submitted_by
      LEFT JOIN iam_user reviewer ON reviewer.id = voucher.reviewed_by
      LEFT JOIN acc_export_batch export_batch ON export_batch.voucher_id = voucher.id
      LEFT JOIN file_object export_file ON export_file.id = export_batch.file_id
      LEFT JOIN iam_user export_actor ON export_actor.id = export_batch.exported_by
      LEFT JOIN iam_user recorder ON recorder.id = voucher.result_recorded_by
      LEFT JOIN iam_user verifier ON verifier.id = voucher.result_verified_by
      WHERE (voucher.project_id = #{projectId} OR event.project_id = #{projectId})
        AND voucher.status = 'COMPLETED'
      ORDER BY voucher.public_id
      """)
  List<Map<String, Object>> voucherSnapshots(long projectId);

  /**
   * Reads the project's file links whose archive status is ACTIVE, ARCHIVED or FROZEN, keyed by
   * project public id, which file_link stores directly. The row's status key carries the file's
   * scan status and version carries the link's version number.
   */
  @Select("""
      SELECT file.public_id AS publicId, file.original_name AS name,
             file.scan_status AS status, link.version_no AS version,
             file.sha256 AS fileSha256, file.media_type AS mediaType,
             file.extension AS extension, file.size_bytes AS sizeBytes,
             link.object_type AS ownerType, link.object_public_id AS ownerPublicId,
             link.document_type AS documentType, link.original_type AS originalType,
             link.archive_status AS archiveStatus, link.form_type AS formType,
             link.contract_public_id AS contractPublicId,
             link.counterparty_public_id AS counterpartyPublicId
      FROM file_link link
      JOIN file_object file ON file.id = link.file_id
      WHERE link.project_public_id = #{projectPublicId}
        AND link.archive_status IN ('ACTIVE','ARCHIVED','FROZEN')
      ORDER BY link.version_no, file.public_id
      """)
  List<Map<String, Object>> projectFileSnapshots(String projectPublicId);

  /**
   * Records that an item was sent back with a package, with the reason and actor.
   */
  @Insert("""
      INSERT INTO arc_package_return_item (package_id, item_id, reason, created_by)
      VALUES (#{packageId}, #{itemId}, #{reason}, #{actorId})
      """)
  int insertReturnedItem(
      @Param("packageId") long packageId, @Param("itemId") long itemId,
      @Param("reason") String reason, @Param("actorId") long actorId);

  /**
   * Lists the public ids of the items recorded as returned for a package, in item id order; this
   * is the list passed as returnItemIds to copyRevisionItem.
   */
  @Select("""
      SELECT item.public_id
      FROM arc_package_return_item returned
      JOIN arc_package_item item ON item.id = returned.item_id
      WHERE returned.package_id = #{packageId}
      ORDER BY item.id
      """)
  List<String> returnedItemPublicIds(long packageId);

  /**
   * Inserts a checklist item with the status and reasons chosen by the caller; the not-applicable
   * request and review fields are left unset.
   */
  @Insert("""
      INSERT INTO arc_package_item (
        public_id, package_id, item_type, item_name, object_type, object_public_id,
        file_id, file_link_id, file_sha256, required_flag, status, missing_reason, not_applicable_reason
      ) VALUES (
        #{publicId}, #{packageId}, #{itemType}, #{itemName}, #{objectType}, #{objectPublicId},
        #{fileId}, #{fileLinkId}, #{fileSha256}, #{required}, #{status}, #{missingReason}, #{notApplicableReason}
      )
      """)
  int insertItem(
      @Param("publicId") String publicId,
      @Param("packageId") long packageId,
      @Param("itemType") String itemType,
      @Param("itemName") String itemName,
      @Param("objectType") String objectType,
      @Param("objectPublicId") String objectPublicId,
      @Param("fileId") Long fileId,
      @Param("fileLinkId") Long fileLinkId,
      @Param("fileSha256") String fileSha256,
      @Param("required") boolean required,
      @Param("status") String status,
      @Param("missingReason") String missingReason,
      @Param("notApplicableReason") String notApplicableReason);

  /**
   * Removes all items of a package, returning the number removed.
   */
  @Delete("DELETE FROM arc_package_item WHERE package_id = #{packageId}")
  int deleteItems(long packageId);

  /**
   * Resolves a package public id to its internal id, or null when unknown.
   */
  @Select("SELECT id FROM arc_package WHERE public_id = #{publicId}")
  Long packageId(String publicId);

  /**
   * Resolves an item public id only within the given package, so the id of an item in another
   * package returns null.
   */
  @Select("SELECT id FROM arc_package_item WHERE public_id = #{publicId} AND package_id = #{packageId}")
  Long itemId(@Param("publicId") String publicId, @Param("packageId") long packageId);

  /**
   * Like itemId, scoped to the package, but also returns the item type so the caller can choose
   * how to treat the item.
   */
  @Select("""
      SELECT id, item_type
      FROM arc_package_item
      WHERE public_id = #{publicId} AND package_id = #{packageId}
      """)
  PackageItemTargetRow findPackageItemTarget(
      @Param("publicId") String publicId, @Param("packageId") long packageId);

  /**
   * Lists a package's items with the return reason, requester and reviewer names and the attached
   * file's public id and name, all null when unset. required_flag DESC puts required items first,
   * then items are grouped by type and ordered by id.
   */
  @Select("""
      SELECT item.id, item.public_id, item.item_type, item.item_name, item.object_type,
             item.object_public_id, item.file_id, item.file_link_id, item.file_sha256,
             item.required_flag, item.status, item.missing_reason, item.not_applicable_reason,
             returned.reason AS return_reason,
             requester.display_name AS not_applicable_requested_by_name,
             item.not_applicable_requested_at,
             reviewer.display_name AS not_applicable_reviewed_by_name,
             item.not_applicable_reviewed_at, item.not_applicable_review_opinion,
             file.public_id AS file_public_id, file.original_name AS file_name
      FROM arc_package_item item
      LEFT JOIN arc_package_return_item returned
        ON returned.package_id = item.package_id AND returned.item_id = item.id
      LEFT JOIN file_object file ON file.id = item.file_id
      LEFT JOIN iam_user requester ON requester.id = item.not_applicable_requested_by
      LEFT JOIN iam_user reviewer ON reviewer.id = item.not_applicable_reviewed_by
      WHERE item.package_id = #{packageId}
      ORDER BY item.required_flag DESC, item.item_type, item.id
      """)
  List<PackageItemRow> listItems(long packageId);

  /**
   * Lists a package's action history in sequence order; the actor is an inner join, so an action
   * whose actor row is absent is left out.
   */
  @Select("""
      SELECT action.sequence_no, action.action_code, action.from_status, action.to_status,
             action.opinion, user_account.display_name AS actor_name, action.occurred_at,
             action.manifest_sha256
      FROM arc_package_action action JOIN iam_user user_account ON user_account.id = action.actor_id
      WHERE action.package_id = #{packageId}
      ORDER BY action.sequence_no
      """)
  List<PackageActionRow> listActions(long packageId);

  /**
   * Next action number of a package: the highest sequence_no plus 1, or 1 when the package has no
   * actions. It returns the same number until an action with it is inserted.
   */
  @Select("SELECT COALESCE(MAX(sequence_no), 0) + 1 FROM arc_package_action WHERE package_id = #{packageId}")
  int nextActionSequence(long packageId);

  /**
   * Appends one action to a package history. A null missingJson stays SQL NULL, any other text is
   * cast to JSON and must be valid. The sequence number usually comes from nextActionSequence.
   */
  @Insert("""
      INSERT INTO arc_package_action (
        public_id, package_id, sequence_no, action_code, from_status, to_status,
        opinion, missing_json, manifest_sha256, actor_id
      ) VALUES (
        #{publicId}, #{packageId}, #{sequenceNo}, #{actionCode}, #{fromStatus}, #{toStatus},
        CASE WHEN #{opinion} IS NULL THEN NULL ELSE #{opinion} END,
        CASE WHEN #{missingJson} IS NULL THEN NULL ELSE CAST(#{missingJson} AS JSON) END,
        #{manifestSha256}, #{actorId}
      )
      """)
  int insertAction(
      @Param("publicId") String publicId,
      @Param("packageId") long packageId,
      @Param("sequenceNo") int sequenceNo,
      @Param("actionCode") String actionCode,
      @Param("fromStatus") String fromStatus,
      @Param("toStatus") String toStatus,
      @Param("opinion") String opinion,
      @Param("missingJson") String missingJson,
      @Param("manifestSha256") String manifestSha256,
      @Param("actorId") long actorId);

  /**
   * Records a check result and moves the package to CHECKED from PREPARING or CHECKED. The version
   * acts as an optimistic lock: a caller that read version 7 sets it to 8, and a second caller
   * still holding 7 then updates nothing and gets 0. A stale version and a wrong status both
   * return 0, so the caller has to reload to tell them apart.
   */
  @Update("""
      UPDATE arc_package
      SET completeness = #{completeness}, missing_count = #{missingCount},
          manifest_json = CASE WHEN #{manifestJson} IS NULL THEN NULL ELSE CAST(#{manifestJson} AS JSON) END,
          manifest_sha256 = #{manifestSha256}, status = 'CHECKED', updated_by = #{actorId}, version = version + 1
      WHERE id = #{id} AND version = #{version} AND status IN ('PREPARING','CHECKED')
      """)
  int markChecked(
      @Param("id") long id,
      @Param("version") long version,
      @Param("completeness") BigDecimal completeness,
      @Param("missingCount") int missingCount,
      @Param("manifestJson") String manifestJson,
      @Param("manifestSha256") String manifestSha256,
      @Param("actorId") long actorId);

  /**
   * Submits a checked package for review: it goes to REVIEWING, records submitter and time and
   * clears the earlier review opinion. The WHERE conditions read the stored row, so missing_count
   * = 0 tests the value saved before this update, not the missingCount passed in. Frozen packages,
   * other statuses and stale versions return 0.
   */
  @Update("""
      UPDATE arc_package
      SET completeness = #{completeness}, missing_count = #{missingCount},
          manifest_json = CASE WHEN #{manifestJson} IS NULL THEN NULL ELSE CAST(#{manifestJson} AS JSON) END,
          manifest_sha256 = #{manifestSha256},
          status = 'REVIEWING', submitted_by = #{actorId}, submitted_at = UTC_TIMESTAMP(3),
          review_opinion = NULL, updated_by = #{actorId}, version = version + 1
      WHERE id = #{id} AND version = #{version} AND status = 'CHECKED' AND missing_count = 0 AND frozen = FALSE
      """)
  int submitPackage(
      @Param("id") long id,
      @Param("version") long version,
      @Param("completeness") BigDecimal completeness,
      @Param("missingCount") int missingCount,
      @Param("manifestJson") String manifestJson,
      @Param("manifestSha256") String manifestSha256,
      @Param("actorId") long actorId);

  /**
   * Sends a package under review back: REVIEWING becomes RETURNED with the reviewer and opinion
   * stored, and the version check works as in markChecked.
   */
  @Update("""
      UPDATE arc_package
      SET completeness = #{completeness}, missing_count = #{missingCount},
          manifest_json = CASE WHEN #{manifestJson} IS NULL THEN NULL ELSE CAST(#{manifestJson} AS JSON) END,
          manifest_sha256 = #{manifestSha256}, status = 'RETURNED',
          reviewed_by = #{actorId}, review_opinion = #{opinion},
          updated_by = #{actorId}, version = version + 1
      WHERE id = #{id} AND version = #{version} AND status = 'REVIEWING'
      """)
  int returnPackage(
      @Param("id") long id,
      @Param("version") long version,
      @Param("completeness") BigDecimal completeness,
      @Param("missingCount") int missingCount,
      @Param("manifestJson") String manifestJson,
      @Param("manifestSha256") String manifestSha256,
      @Param("opinion") String opinion,
      @Param("actorId") long actorId);

  /**
   * Sets a project's archive status unless it is FROZEN; for a frozen project nothing changes and
   * 0 is returned, which restoreProjectArchiveStatus handles from the other side.
   */
  @Update("UPDATE md_project SET archive_status = #{archiveStatus}, updated_by = #{actorId}, version = version + 1 WHERE id = #{projectId} AND archive_status <> 'FROZEN'")
  int markProjectArchiveStatus(@Param("projectId") long projectId, @Param("archiveStatus") String archiveStatus, @Param("actorId") long actorId);

  /** Gives a FROZEN project back the archive status of the package that is unfrozen. */
  @Update("UPDATE md_project SET archive_status = #{archiveStatus}, updated_by = #{actorId}, version = version + 1 WHERE id = #{projectId} AND archive_status = 'FROZEN'")
  int restoreProjectArchiveStatus(@Param("projectId") long projectId, @Param("archiveStatus") String archiveStatus, @Param("actorId") long actorId);

  /**
   * Archives a package under review: REVIEWING becomes ARCHIVED, with reviewer, opinion and
   * archive time stored. As in submitPackage, the missing_count and frozen guards test the stored
   * row before the update, and a stale version returns 0.
   */
  @Update("""
      UPDATE arc_package
      SET completeness = #{completeness}, missing_count = #{missingCount},
          manifest_json = CASE WHEN #{manifestJson} IS NULL THEN NULL ELSE CAST(#{manifestJson} AS JSON) END,
          manifest_sha256 = #{manifestSha256}, status = 'ARCHIVED',
          reviewed_by = #{actorId}, review_opinion = #{opinion},
          archived_at = UTC_TIMESTAMP(3), updated_by = #{actorId}, version = version + 1
      WHERE id = #{id} AND version = #{version} AND status = 'REVIEWING'
        AND missing_count = 0 AND frozen = FALSE
      """)
  int archivePackage(@Param("id") long id, @Param("version") long version,
                     @Param("completeness") BigDecimal completeness, @Param("missingCount") int missingCount,
                     @Param("manifestJson") String manifestJson,
                     @Param("manifestSha256") String manifestSha256,
                     @Param("opinion") String opinion, @Param("actorId") long actorId);

  /**
   * Freezes an ARCHIVED, CHECKED or REVIEWING package. MySQL evaluates single-table UPDATE
   * assignments left to right, so freeze_status_before = status saves the old status before status
   * is set to FROZEN; reversing the two would save FROZEN. unfreezePackage and activePackageCount
   * read that saved status.
   */
  @Update("""
      UPDATE arc_package
      SET frozen = TRUE, freeze_status_before = status, freeze_reason = #{reason}, status = 'FROZEN',
          updated_by = #{actorId}, version = version + 1
      WHERE id = #{id} AND version = #{version} AND status IN ('ARCHIVED','CHECKED','REVIEWING') AND frozen = FALSE
      """)
  int freezePackage(@Param("id") long id, @Param("version") long version, @Param("reason") String reason, @Param("actorId") long actorId);

  /**
   * Unfreezes a frozen package back to the status saved by freezePackage, or ARCHIVED when none
   * was saved. The status assignment runs before freeze_status_before is cleared, so it still sees
   * the saved value; moving the clearing first would always restore ARCHIVED.
   */
  @Update("""
      UPDATE arc_package
      SET frozen = FALSE, status = COALESCE(freeze_status_before, 'ARCHIVED'), freeze_reason = NULL,
          freeze_status_before = NULL, updated_by = #{actorId}, version = version + 1
      WHERE id = #{id} AND version = #{version} AND status = 'FROZEN' AND frozen = TRUE
      """)
  int unfreezePackage(@Param("id") long id, @Param("version") long version, @Param("actorId") long actorId);

  /**
   * Multi-table update that sets the archive status of every file link referenced by the package's
   * items, leaving SUPERSEDED links as they are. The returned count is of links changed, and a
   * link whose status already equals the target may not count.
   */
  @Update("""
      UPDATE file_link link
      JOIN arc_package_item item ON item.file_link_id = link.id
      SET link.archive_status = #{archiveStatus}
      WHERE item.package_id = #{packageId} AND link.archive_status <> 'SUPERSEDED'
      """)
  int markPackageFiles(@Param("packageId") long packageId, @Param("archiveStatus") String archiveStatus);

  /**
   * Closes a project: archive status and status become ARCHIVED and the stage CLOSED. It has no
   * status or version guard, so it returns 1 for any existing project.
   */
  @Update("""
      UPDATE md_project
      SET archive_status = 'ARCHIVED', status = 'ARCHIVED', stage = 'CLOSED',
          updated_by = #{actorId}, version = version + 1
      WHERE id = #{projectId}
      """)
  int markProjectArchived(@Param("projectId") long projectId, @Param("actorId") long actorId);

  /**
   * Starts a not-applicable request on an item that is MISSING or NA_REJECTED: status
   * NA_REVIEWING, reason and requester stored, missing reason and any earlier review cleared. Any
   * other status returns 0.
   */
  @Update("""
      UPDATE arc_package_item
      SET status = 'NA_REVIEWING', not_applicable_reason = #{reason}, missing_reason = NULL,
          not_applicable_requested_by = #{actorId}, not_applicable_requested_at = UTC_TIMESTAMP(3),
          not_applicable_reviewed_by = NULL, not_applicable_reviewed_at = NULL,
          not_applicable_review_opinion = NULL
      WHERE id = #{id} AND package_id = #{packageId} AND status IN ('MISSING','NA_REJECTED')
      """)
  int markNotApplicable(@Param("id") long id, @Param("packageId") long packageId, @Param("reason") String reason, @Param("actorId") long actorId);

  /**
   * Returns who requested the item's not-applicable status, or null when there is no request or no
   * such item in the package.
   */
  @Select("SELECT not_applicable_requested_by FROM arc_package_item WHERE id = #{id} AND package_id = #{packageId}")
  Long notApplicableRequester(@Param("id") long id, @Param("packageId") long packageId);

  /**
   * Reviews a pending not-applicable request. Approval sets NOT_APPLICABLE and clears the missing
   * reason; rejection sets NA_REJECTED with a fixed missing reason text. Either way the reviewer,
   * time and opinion are stored, and only an item in NA_REVIEWING changes.
   */
  @Update("""
      UPDATE arc_package_item
      SET status = CASE WHEN #{approved} THEN 'NOT_APPLICABLE' ELSE 'NA_REJECTED' END,
          missing_reason = CASE WHEN #{approved} THEN NULL ELSE '不涉及申请已被财务退回' END,
          not_applicable_reviewed_by = #{actorId}, not_applicable_reviewed_at = UTC_TIMESTAMP(3),
          not_applicable_review_opinion = #{opinion}
      WHERE id = #{id} AND package_id = #{packageId} AND status = 'NA_REVIEWING'
      """)
  int reviewNotApplicable(@Param("id") long id, @Param("packageId") long packageId, @Param("approved") boolean approved,
                          @Param("opinion") String opinion, @Param("actorId") long actorId);

  /**
   * Resets an item to MISSING with the given reason and clears every not-applicable field, from
   * any status except SUPERSEDED.
   */
  @Update("""
      UPDATE arc_package_item
      SET status = 'MISSING', missing_reason = #{reason}, not_applicable_reason = NULL,
          not_applicable_requested_by = NULL, not_applicable_requested_at = NULL,
          not_applicable_reviewed_by = NULL, not_applicable_reviewed_at = NULL,
          not_applicable_review_opinion = NULL
      WHERE id = #{id} AND package_id = #{packageId} AND status <> 'SUPERSEDED'
      """)
  int markItemMissing(@Param("id") long id, @Param("packageId") long packageId, @Param("reason") String reason);

  /** A MISSING item whose records now exist becomes PRESENT, its missing reason cleared. */
  @Update("""
      UPDATE arc_package_item SET status = 'PRESENT', missing_reason = NULL
      WHERE id = #{id} AND package_id = #{packageId} AND status = 'MISSING'
      """)
  int markItemPresent(@Param("id") long id, @Param("packageId") long packageId);

  /**
   * Attaches a file to an item and marks it PRESENT, clearing the missing and not-applicable
   * reasons. It has no status guard, and the not-applicable request and review fields are left as
   * they were.
   */
  @Update("""
      UPDATE arc_package_item
      SET file_id = #{fileId}, file_link_id = #{fileLinkId}, file_sha256 = #{sha256},
          status = 'PRESENT', missing_reason = NULL, not_applicable_reason = NULL
      WHERE id = #{itemId} AND package_id = #{packageId}
      """)
  int attachItemFile(@Param("itemId") long itemId, @Param("packageId") long packageId, @Param("fileId") long fileId,
                     @Param("fileLinkId") long fileLinkId, @Param("sha256") String sha256);

  /**
   * Sets the package's ACCOUNTING items from the voucher state: PRESENT when any COMPLETED voucher
   * belongs to the project directly or through its event, otherwise MISSING with a fixed reason.
   * The same EXISTS test drives both status and reason so the two always agree. Items in
   * NA_REVIEWING or NOT_APPLICABLE are not touched, so a pending or approved not-applicable
   * request survives the sync.
   */
  @Update("""
      UPDATE arc_package_item item
      SET status = CASE WHEN EXISTS (
            SELECT 1 FROM acc_voucher voucher
            JOIN acc_event event ON event.id = voucher.event_id
            WHERE (voucher.project_id = #{projectId} OR event.project_id = #{projectId})
              AND voucher.status = 'COMPLETED'
          ) THEN 'PRESENT' ELSE 'MISSING' END,
          missing_reason = CASE WHEN EXISTS (
            SELECT 1 FROM acc_voucher voucher
            JOIN acc_event event ON event.id = voucher.event_id
            WHERE (voucher.project_id = #{projectId} OR event.project_id = #{projectId})
              AND voucher.status = 'COMPLETED'
          ) THEN NULL ELSE '缺少已完成记账准备结果' END
      WHERE item.package_id = #{packageId}
        AND item.item_type = 'ACCOUNTING'
        AND item.status IN ('PRESENT', 'MISSING', 'NA_REJECTED')
      """)
  int syncAccountingItem(@Param("packageId") long packageId, @Param("projectId") long projectId);

  /**
   * Counts the project's source documents of one form type in APPROVED or later statuses, the same
   * set sourceDocumentSnapshots reads. An unknown project public id makes the subquery null, and
   * the count is 0.
   */
  @Select("""
      SELECT COUNT(*) FROM src_source_document document
      WHERE document.project_id = (SELECT id FROM md_project WHERE public_id = #{projectPublicId})
        AND document.form_type = #{formType}
        AND document.status IN ('APPROVED','RESULT_PENDING','ARCHIVE_PENDING','ARCHIVED')
      """)
  int countSource(@Param("projectPublicId") String projectPublicId, @Param("formType") String formType);

  /**
   * Counts the project's contracts in ACTIVE status only; SETTLED contracts are not counted here.
   */
  @Select("""
      SELECT COUNT(*) FROM md_contract contract
      JOIN md_project project ON project.id = contract.project_id
      WHERE project.public_id = #{projectPublicId} AND contract.status = 'ACTIVE'
      """)
  int countContracts(String projectPublicId);

  /**
   * Counts the project's receipts excluding DRAFT and VOID.
   */
  @Select("SELECT COUNT(*) FROM fin_receipt receipt JOIN md_project project ON project.id = receipt.project_id WHERE project.public_id = #{projectPublicId} AND receipt.status NOT IN ('DRAFT','VOID')")
  int countReceipts(String projectPublicId);

  /**
   * Counts the project's invoices excluding DRAFT and VOID.
   */
  @Select("SELECT COUNT(*) FROM fin_invoice invoice JOIN md_project project ON project.id = invoice.project_id WHERE project.public_id = #{projectPublicId} AND invoice.status NOT IN ('DRAFT','VOID')")
  int countInvoices(String projectPublicId);

  /**
   * Counts the project's payment requests excluding DRAFT and VOID.
   */
  @Select("SELECT COUNT(*) FROM fin_payment_request payment JOIN md_project project ON project.id = payment.project_id WHERE project.public_id = #{projectPublicId} AND payment.status NOT IN ('DRAFT','VOID')")
  int countPayments(String projectPublicId);

  /**
   * Counts COMPLETED vouchers tied to the project directly or through their event, with the same
   * rule as syncAccountingItem. The project is joined by public id, so an unknown id joins nothing
   * and gives 0.
   */
  @Select("""
      SELECT COUNT(*)
      FROM acc_voucher voucher
      JOIN acc_event event ON event.id = voucher.event_id
      JOIN md_project project ON project.public_id = #{projectPublicId}
      WHERE (voucher.project_id = project.id OR event.project_id = project.id)
        AND voucher.status = 'COMPLETED'
      """)
  int countCompletedVouchers(String projectPublicId);

  /**
   * Resolves a contract to the project and counterparty public ids that file links store, only for
   * ACTIVE or SETTLED contracts; any other status or id gives null.
   */
  @Select("""
      SELECT contract.public_id AS contract_public_id, project.public_id AS project_public_id,
             counterparty.public_id AS counterparty_public_id
      FROM md_contract contract
      JOIN md_project project ON project.id = contract.project_id
      JOIN md_counterparty counterparty ON counterparty.id = contract.counterparty_id
      WHERE contract.public_id = #{publicId} AND contract.status IN ('ACTIVE','SETTLED')
      """)
  FileDimensionRow findFileContract(String publicId);

  /**
   * Counts ACTIVE counterparties with the public id; 0 means it is unknown or not active.
   */
  @Select("SELECT COUNT(*) FROM md_counterparty WHERE public_id = #{publicId} AND status = 'ACTIVE'")
  int activeCounterpartyCount(String publicId);

  /**
   * Counts the project's file links of one document type whose archive status is ACTIVE, ARCHIVED
   * or FROZEN.
   */
  @Select("""
      SELECT COUNT(*) FROM file_link link
      WHERE link.project_public_id = #{projectPublicId}
        AND link.archive_status IN ('ACTIVE','ARCHIVED','FROZEN')
        AND link.document_type = #{fileType}
      """)
  int countProjectFiles(@Param("projectPublicId") String projectPublicId, @Param("fileType") String fileType);

  /**
   * Picks the newest link of a file, highest version first and highest id on ties, as the base for
   * a replacement; null when the file has no link.
   */
  @Select("""
      SELECT link.id, link.file_id, link.series_public_id, link.version_no, link.document_type,
             link.original_type, link.project_public_id, link.contract_public_id,
             link.counterparty_public_id, link.form_type, link.archive_status, link.supersedes_link_id
      FROM file_link link JOIN file_object file ON file.id = link.file_id
      WHERE file.public_id = #{filePublicId}
      ORDER BY link.version_no DESC, link.id DESC LIMIT 1
      """)
  FileLinkRow fileLinkForReplacement(String filePublicId);

  /**
   * Next version number of a file series: the highest version_no plus 1, so a series with no links
   * yet starts at 1. It returns the same number until a link with it is inserted, which
   * lockFileSeries can serialize.
   */
  @Select("""
      SELECT COALESCE(MAX(version_no), 0) + 1
      FROM file_link
      WHERE series_public_id = #{seriesPublicId}
      """)
  int nextFileVersion(String seriesPublicId);

  /**
   * Retires a link: only an ACTIVE link becomes inactive and SUPERSEDED, so a link already
   * superseded, archived or frozen returns 0.
   */
  @Update("""
      UPDATE file_link
      SET active = FALSE, archive_status = 'SUPERSEDED'
      WHERE id = #{id} AND archive_status = 'ACTIVE'
      """)
  int supersedeFileLink(long id);

  /**
   * Loads one file view through a link id. borrow_status is the newest open borrow (APPLIED,
   * APPROVED, BORROWED or OVERDUE) of the same series whose link has the same company and project;
   * COALESCE to '' lets two nulls count as equal. The package shown is the one with the highest
   * package version that has an item on this link, and it is null when none does.
   */
  @Select("""
      SELECT file.id, file.public_id, file.original_name, file.media_type, file.size_bytes,
             file.sha256, file.scan_status, file.uploaded_by, file.created_at,
             (SELECT borrow.status FROM arc_borrow borrow
              JOIN file_link borrow_link ON borrow_link.id = borrow.file_link_id
              WHERE borrow.series_public_id = link.series_public_id
              AND COALESCE(borrow_link.company_public_id, '') = COALESCE(link.company_public_id, '')
              AND COALESCE(borrow_link.project_public_id, '') = COALESCE(link.project_public_id, '')
              AND borrow.status IN ('APPLIED','APPROVED','BORROWED','OVERDUE')
              ORDER BY borrow.id DESC LIMIT 1) AS borrow_status,
             link.id AS link_id, link.series_public_id, link.version_no, link.document_type, link.original_type, link.archive_status,
             link.company_public_id, company.name AS company_name,
             link.project_public_id, project.business_no AS project_business_no, project.name AS project_name,
             link.contract_public_id, link.counterparty_public_id, link.form_type,
             package_record.public_id AS package_public_id, package_record.status AS package_status
      FROM file_link link JOIN file_object file ON file.id = link.file_id
      LEFT JOIN md_company company ON company.public_id = link.company_public_id
      LEFT JOIN md_project project ON project.public_id = link.project_public_id
      LEFT JOIN arc_package package_record ON package_record.id = (
          SELECT candidate_item.package_id
          FROM arc_package_item candidate_item
          JOIN arc_package candidate_package ON candidate_package.id = candidate_item.package_id
          WHERE candidate_item.file_link_id = link.id
          ORDER BY candidate_package.package_version DESC, candidate_item.id DESC
          LIMIT 1
      )
      WHERE link.id = #{linkId}
      """)
  FileRow findFileByLinkId(long linkId);

  /**
   * Pages through file links visible under the role's archive:file:view scope, checked against the
   * link's own company and project. Without an archiveStatus filter only ACTIVE, ARCHIVED and
   * FROZEN links are listed. The upload range includes uploadedFrom and excludes uploadedTo, so
   * from one midnight to the next covers exactly one day; &lt; is the escaped < that <script>
   * needs. Sort takes only the listed keys and defaults to newest upload, with file public id as
   * the tie-breaker.
   */
  @Select("""
      <script>
      SELECT DISTINCT file.id, file.public_id, file.original_name, file.media_type, file.size_bytes,
             file.sha256, file.scan_status, file.uploaded_by, file.created_at,
             (SELECT borrow.status FROM arc_borrow borrow
              JOIN file_link borrow_link ON borrow_link.id = borrow.file_link_id
              WHERE borrow.series_public_id = link.series_public_id
              AND COALESCE(borrow_link.company_public_id, '') = COALESCE(link.company_public_id, '')
              AND COALESCE(borrow_link.project_public_id, '') = COALESCE(link.project_public_id, '')
              AND borrow.status IN ('APPLIED','APPROVED','BORROWED','OVERDUE')
              ORDER BY borrow.id DESC LIMIT 1) AS borrow_status,
             link.id AS link_id, link.series_public_id, link.version_no, link.document_type, link.original_type, link.archive_status,
             link.company_public_id, company.name AS company_name,
             link.project_public_id, project.business_no AS project_business_no, project.name AS project_name,
             link.contract_public_id, link.counterparty_public_id, link.form_type,
             package_record.public_id AS package_public_id, package_record.status AS package_status
      FROM file_link link JOIN file_object file ON file.id = link.file_id
      LEFT JOIN md_company company ON company.public_id = link.company_public_id
      LEFT JOIN md_project project ON project.public_id = link.project_public_id
      LEFT JOIN arc_package package_record ON package_record.id = (
          SELECT candidate_item.package_id
          FROM arc_package_item candidate_item
          JOIN arc_package candidate_package ON candidate_package.id = candidate_item.package_id
          WHERE candidate_item.file_link_id = link.id
          ORDER BY candidate_package.package_version DESC, candidate_item.id DESC
          LIMIT 1
      )
      WHERE EXISTS (
        SELECT 1 FROM iam_scope scope JOIN iam_role role ON role.id = scope.role_id
        JOIN iam_permission permission ON permission.id = scope.permission_id
        JOIN iam_user_role user_role ON user_role.user_id = scope.user_id
                                   AND user_role.role_id = scope.role_id
        WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
          AND role.enabled = TRUE
          AND permission.code = 'archive:file:view' AND scope.status = 'ACTIVE'
          AND scope.valid_from &lt;= UTC_TIMESTAMP(3)
          AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
          AND (scope.scope_type = 'GLOBAL'
               OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = link.company_public_id)
               OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = link.project_public_id))
      )
        <if test="companyId != null">AND link.company_public_id = #{companyId}</if>
        <if test="projectId != null">AND link.project_public_id = #{projectId}</if>
        <if test="contractId != null">AND link.contract_public_id = #{contractId}</if>
        <if test="counterpartyId != null">AND link.counterparty_public_id = #{counterpartyId}</if>
        <if test="formType != null">AND link.form_type = #{formType}</if>
        <if test="originalType != null">AND link.original_type = #{originalType}</if>
        <choose>
          <when test="archiveStatus != null">AND link.archive_status = #{archiveStatus}</when>
          <otherwise>AND link.archive_status IN ('ACTIVE','ARCHIVED','FROZEN')</otherwise>
        </choose>
        <if test="scanStatus != null">AND file.scan_status = #{scanStatus}</if>
        <if test="uploadedBy != null">AND file.uploaded_by = #{uploadedBy}</if>
        <if test="fileName != null">AND file.original_name LIKE CONCAT('%', #{fileName}, '%')</if>
        <if test="uploadedFrom != null">AND file.created_at >= #{uploadedFrom}</if>
        <if test="uploadedTo != null">AND file.created_at &lt; #{uploadedTo}</if>
      <choose>
        <when test="sort == 'uploadedAt,asc'">ORDER BY file.created_at ASC</when>
        <when test="sort == 'displayName,asc'">ORDER BY file.original_name ASC</when>
        <when test="sort == 'displayName,desc'">ORDER BY file.original_name DESC</when>
        <when test="sort == 'sizeBytes,asc'">ORDER BY file.size_bytes ASC</when>
        <when test="sort == 'sizeBytes,desc'">ORDER BY file.size_bytes DESC</when>
        <otherwise>ORDER BY file.created_at DESC</otherwise>
      </choose>
      , file.public_id ASC
      LIMIT #{limit} OFFSET #{offset}
      </script>
      """)
  List<FileRow> listFiles(@Param("userId") long userId, @Param("roleCode") String roleCode,
                          @Param("companyId") String companyId, @Param("projectId") String projectId, @Param("contractId") String contractId,
                          @Param("counterpartyId") String counterpartyId, @Param("formType") String formType,
                          @Param("originalType") String originalType, @Param("archiveStatus") String archiveStatus,
                          @Param("scanStatus") String scanStatus, @Param("uploadedBy") String uploadedBy,
                          @Param("fileName") String fileName, @Param("uploadedFrom") LocalDateTime uploadedFrom,
                          @Param("uploadedTo") LocalDateTime uploadedTo, @Param("sort") String sort,
                          @Param("limit") int limit, @Param("offset") int offset);

  /**
   * Counts distinct links matching the same scope and filters as listFiles, without sort or
   * paging; a change to either statement's filters must be made in both.
   */
  @Select("""
      <script>
      SELECT COUNT(DISTINCT link.id) FROM file_link link JOIN file_object file ON file.id = link.file_id
      WHERE EXISTS (
        SELECT 1 FROM iam_scope scope JOIN iam_role role ON role.id = scope.role_id
        JOIN iam_permission permission ON permission.id = scope.permission_id
        JOIN iam_user_role user_role ON user_role.user_id = scope.user_id
                                   AND user_role.role_id = scope.role_id
        WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
          AND role.enabled = TRUE
          AND permission.code = 'archive:file:view' AND scope.status = 'ACTIVE'
          AND scope.valid_from &lt;= UTC_TIMESTAMP(3)
          AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
          AND (scope.scope_type = 'GLOBAL'
               OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = link.company_public_id)
               OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = link.project_public_id))
      )
        <if test="companyId != null">AND link.company_public_id = #{companyId}</if>
        <if test="projectId != null">AND link.project_public_id = #{projectId}</if>
        <if test="contractId != null">AND link.contract_public_id = #{contractId}</if>
        <if test="counterpartyId != null">AND link.counterparty_public_id = #{counterpartyId}</if>
        <if test="formType != null">AND link.form_type = #{formType}</if>
        <if test="originalType != null">AND link.original_type = #{originalType}</if>
        <choose>
          <when test="archiveStatus != null">AND link.archive_status = #{archiveStatus}</when>
          <otherwise>AND link.archive_status IN ('ACTIVE','ARCHIVED','FROZEN')</otherwise>
        </choose>
        <if test="scanStatus != null">AND file.scan_status = #{scanStatus}</if>
        <if test="uploadedBy != null">AND file.uploaded_by = #{uploadedBy}</if>
        <if test="fileName != null">AND file.original_name LIKE CONCAT('%', #{fileName}, '%')</if>
        <if test="uploadedFrom != null">AND file.created_at >= #{uploadedFrom}</if>
        <if test="uploadedTo != null">AND file.created_at &lt; #{uploadedTo}</if>
      </script>
      """)
  long countFiles(@Param("userId") long userId, @Param("roleCode") String roleCode,
                  @Param("companyId") String companyId, @Param("projectId") String projectId, @Param("contractId") String contractId,
                  @Param("counterpartyId") String counterpartyId, @Param("formType") String formType,
                  @Param("originalType") String originalType, @Param("archiveStatus") String archiveStatus,
                  @Param("scanStatus") String scanStatus, @Param("uploadedBy") String uploadedBy,
                  @Param("fileName") String fileName, @Param("uploadedFrom") LocalDateTime uploadedFrom,
                  @Param("uploadedTo") LocalDateTime uploadedTo);

  /**
   * Loads a file by public id through its newest link, by version then id, with the same derived
   * borrow and package columns as findFileByLinkId; it applies no scope.
   */
  @Select("""
      SELECT file.id, file.public_id, file.original_name, file.media_type, file.size_bytes,
             file.sha256, file.scan_status, file.uploaded_by, file.created_at,
             (SELECT borrow.status FROM arc_borrow borrow
              JOIN file_link borrow_link ON borrow_link.id = borrow.file_link_id
              WHERE borrow.series_public_id = link.series_public_id
              AND COALESCE(borrow_link.company_public_id, '') = COALESCE(link.company_public_id, '')
              AND COALESCE(borrow_link.project_public_id, '') = COALESCE(link.project_public_id, '')
              AND borrow.status IN ('APPLIED','APPROVED','BORROWED','OVERDUE')
              ORDER BY borrow.id DESC LIMIT 1) AS borrow_status,
             link.id AS link_id, link.series_public_id, link.version_no, link.document_type, link.original_type, link.archive_status,
             link.company_public_id, company.name AS company_name,
             link.project_public_id, project.business_no AS project_business_no, project.name AS project_name,
             link.contract_public_id, link.counterparty_public_id, link.form_type,
             package_record.public_id AS package_public_id, package_record.status AS package_status
      FROM file_link link JOIN file_object file ON file.id = link.file_id
      LEFT JOIN md_company company ON company.public_id = link.company_public_id
      LEFT JOIN md_project project ON project.public_id = link.project_public_id
      LEFT JOIN arc_package package_record ON package_record.id = (
          SELECT candidate_item.package_id
          FROM arc_package_item candidate_item
          JOIN arc_package candidate_package ON candidate_package.id = candidate_item.package_id
          WHERE candidate_item.file_link_id = link.id
          ORDER BY candidate_package.package_version DESC, candidate_item.id DESC
          LIMIT 1
      )
      WHERE file.public_id = #{filePublicId}
      ORDER BY link.version_no DESC, link.id DESC LIMIT 1
      """)
  FileRow findFile(String filePublicId);

  /**
   * Returns the same newest link as findFile, but chooses its id in a subquery first, so the outer
   * query joins exactly one link row before the borrow and package columns are computed.
   */
  @Select("""
      SELECT file.id, file.public_id, file.original_name, file.media_type, file.size_bytes,
             file.sha256, file.scan_status, file.uploaded_by, file.created_at,
             (SELECT borrow.status FROM arc_borrow borrow
              JOIN file_link borrow_link ON borrow_link.id = borrow.file_link_id
              WHERE borrow.series_public_id = link.series_public_id
              AND COALESCE(borrow_link.company_public_id, '') = COALESCE(link.company_public_id, '')
              AND COALESCE(borrow_link.project_public_id, '') = COALESCE(link.project_public_id, '')
              AND borrow.status IN ('APPLIED','APPROVED','BORROWED','OVERDUE')
              ORDER BY borrow.id DESC LIMIT 1) AS borrow_status,
             link.id AS link_id, link.series_public_id, link.version_no, link.document_type, link.original_type, link.archive_status,
             link.company_public_id, company.name AS company_name,
             link.project_public_id, project.business_no AS project_business_no, project.name AS project_name,
             link.contract_public_id, link.counterparty_public_id, link.form_type,
             package_record.public_id AS package_public_id, package_record.status AS package_status
      FROM file_link link JOIN file_object file ON file.id = link.file_id
      LEFT JOIN md_company company ON company.public_id = link.company_public_id
      LEFT JOIN md_project project ON project.public_id = link.project_public_id
      LEFT JOIN arc_package package_record ON package_record.id = (
          SELECT candidate_item.package_id
          FROM arc_package_item candidate_item
          JOIN arc_package candidate_package ON candidate_package.id = candidate_item.package_id
          WHERE candidate_item.file_link_id = link.id
          ORDER BY candidate_package.package_version DESC, candidate_item.id DESC
          LIMIT 1
      )
      WHERE link.id = (SELECT link2.id FROM file_link link2 JOIN file_object file2 ON file2.id = link2.file_id
                       WHERE file2.public_id = #{filePublicId} ORDER BY link2.version_no DESC, link2.id DESC LIMIT 1)
      """)
  FileRow findCurrentFile(String filePublicId);

  /**
   * Lists every link of the series, newest version first, and checks the scope per link, so
   * versions outside the caller's company or project scope are simply left out. This statement is
   * not wrapped in <script>, so <= is written plainly; wrapping it would require &lt;.
   */
  @Select("""
      SELECT file.id, file.public_id, file.original_name, file.media_type, file.size_bytes,
             file.sha256, file.scan_status, file.uploaded_by, file.created_at,
             (SELECT borrow.status FROM arc_borrow borrow
              JOIN file_link borrow_link ON borrow_link.id = borrow.file_link_id
              WHERE borrow.series_public_id = link.series_public_id
              AND COALESCE(borrow_link.company_public_id, '') = COALESCE(link.company_public_id, '')
              AND COALESCE(borrow_link.project_public_id, '') = COALESCE(link.project_public_id, '')
              AND borrow.status IN ('APPLIED','APPROVED','BORROWED','OVERDUE')
              ORDER BY borrow.id DESC LIMIT 1) AS borrow_status,
             link.id AS link_id, link.series_public_id, link.version_no, link.document_type, link.original_type, link.archive_status,
             link.company_public_id, company.name AS company_name,
             link.project_public_id, project.business_no AS project_business_no, project.name AS project_name,
             link.contract_public_id, link.counterparty_public_id, link.form_type,
             package_record.public_id AS package_public_id, package_record.status AS package_status
      FROM file_link link JOIN file_object file ON file.id = link.file_id
      LEFT JOIN md_company company ON company.public_id = link.company_public_id
      LEFT JOIN md_project project ON project.public_id = link.project_public_id
      LEFT JOIN arc_package package_record ON package_record.id = (
          SELECT candidate_item.package_id
          FROM arc_package_item candidate_item
          JOIN arc_package candidate_package ON candidate_package.id = candidate_item.package_id
          WHERE candidate_item.file_link_id = link.id
          ORDER BY candidate_package.package_version DESC, candidate_item.id DESC
          LIMIT 1
      )
      WHERE link.series_public_id = #{seriesPublicId}
        AND EXISTS (
          SELECT 1 FROM iam_scope scope
          JOIN iam_role role ON role.id = scope.role_id
          JOIN iam_permission permission ON permission.id = scope.permission_id
          JOIN iam_user_role user_role ON user_role.user_id = scope.user_id
                                     AND user_role.role_id = scope.role_id
          WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
            AND role.enabled = TRUE
            AND permission.code = 'archive:file:view' AND scope.status = 'ACTIVE'
            AND scope.valid_from <= UTC_TIMESTAMP(3)
            AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
            AND (scope.scope_type = 'GLOBAL'
                 OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = link.company_public_id)
                 OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = link.project_public_id))
        )
      ORDER BY link.version_no DESC, link.id DESC
      """)
  List<FileRow> fileVersions(@Param("seriesPublicId") String seriesPublicId, @Param("userId") long userId,
                             @Param("roleCode") String roleCode);

  /**
   * Inserts a new link that is always active and ACTIVE; versionNo usually comes from
   * nextFileVersion, and supersedesLinkId points at the link it replaces, or is null for a first
   * version.
   */
  @Insert("""
      INSERT INTO file_link (
        file_id, object_type, object_public_id, series_public_id, company_public_id, project_public_id,
        contract_public_id, counterparty_public_id, form_type, document_type, original_type,
        version_no, active, archive_status, supersedes_link_id, not_applicable_reason, linked_by
      ) VALUES (
        #{fileId}, #{objectType}, #{objectPublicId}, #{seriesPublicId}, #{companyPublicId}, #{projectPublicId},
        #{contractPublicId}, #{counterpartyPublicId}, #{formType}, #{documentType}, #{originalType},
        #{versionNo}, TRUE, 'ACTIVE', #{supersedesLinkId}, #{notApplicableReason}, #{linkedBy}
      )
      """)
  int insertFileLink(@Param("fileId") long fileId, @Param("objectType") String objectType,
                     @Param("objectPublicId") String objectPublicId, @Param("seriesPublicId") String seriesPublicId,
                     @Param("companyPublicId") String companyPublicId, @Param("projectPublicId") String projectPublicId,
                     @Param("contractPublicId") String contractPublicId, @Param("counterpartyPublicId") String counterpartyPublicId,
                     @Param("formType") String formType, @Param("documentType") String documentType,
                     @Param("originalType") String originalType, @Param("versionNo") int versionNo,
                     @Param("supersedesLinkId") Long supersedesLinkId,
                     @Param("notApplicableReason") String notApplicableReason, @Param("linkedBy") String linkedBy);

  /**
   * Returns the first auto-increment id generated by the most recent insert on the same database
   * connection, so it must run on that connection right after insertFileLink or another insert.
   */
  @Select("SELECT LAST_INSERT_ID()")
  long lastInsertId();

  /**
   * Loads a link by internal id with the fields a replacement needs; null when unknown.
   */
  @Select("SELECT id, file_id, series_public_id, version_no, document_type, original_type, project_public_id, contract_public_id, counterparty_public_id, form_type, archive_status, supersedes_link_id FROM file_link WHERE id = #{id}")
  FileLinkRow findFileLink(long id);

  /**
   * Resolves a file public id to its internal id, or null when unknown.
   */
  @Select("SELECT id FROM file_object WHERE public_id = #{publicId}")
  Long fileId(String publicId);

  /**
   * Locks the series' lowest-id link with FOR UPDATE as a lock for the whole series, until the
   * transaction ends. A series with no links returns null and locks no row, so a first version is
   * not serialized by it.
   */
  @Select("SELECT id FROM file_link WHERE series_public_id = #{seriesPublicId} ORDER BY id LIMIT 1 FOR UPDATE")
  Long lockFileSeries(String seriesPublicId);

  /**
   * Loads a file by internal id through its newest link, with the same derived columns as the
   * other file lookups; null when the file has no link.
   */
  @Select("""
      SELECT file.id, file.public_id, file.original_name, file.media_type, file.size_bytes,
             file.sha256, file.scan_status, file.uploaded_by, file.created_at,
             (SELECT borrow.status FROM arc_borrow borrow
              JOIN file_link borrow_link ON borrow_link.id = borrow.file_link_id
              WHERE borrow.series_public_id = link.series_public_id
              AND COALESCE(borrow_link.company_public_id, '') = COALESCE(link.company_public_id, '')
              AND COALESCE(borrow_link.project_public_id, '') = COALESCE(link.project_public_id, '')
              AND borrow.status IN ('APPLIED','APPROVED','BORROWED','OVERDUE')
              ORDER BY borrow.id DESC LIMIT 1) AS borrow_status,
             link.id AS link_id, link.series_public_id, link.version_no, link.document_type, link.original_type, link.archive_status,
             link.company_public_id, company.name AS company_name,
             link.project_public_id, project.business_no AS project_business_no, project.name AS project_name,
             link.contract_public_id, link.counterparty_public_id, link.form_type,
             package_record.public_id AS package_public_id, package_record.status AS package_status
      FROM file_object file
      JOIN file_link link ON link.file_id = file.id
      LEFT JOIN md_company company ON company.public_id = link.company_public_id
      LEFT JOIN md_project project ON project.public_id = link.project_public_id
      LEFT JOIN arc_package package_record ON package_record.id = (
          SELECT candidate_item.package_id
          FROM arc_package_item candidate_item
          JOIN arc_package candidate_package ON candidate_package.id = candidate_item.package_id
          WHERE candidate_item.file_link_id = link.id
          ORDER BY candidate_package.package_version DESC, candidate_item.id DESC
          LIMIT 1
      )
      WHERE file.id = #{fileId}
      ORDER BY link.version_no DESC, link.id DESC LIMIT 1
      """)
  FileRow findFileById(long fileId);

  /**
   * Returns the package that holds this link in its highest package version, the same choice the
   * file views make, or null when no item uses the link.
   */
  @Select("SELECT item.package_id FROM arc_package_item item\nJOIN arc_package package_record ON package_record.id = item.package_id\nWHERE item.file_link_id = #{fileLinkId}\nORDER BY package_record.package_version DESC, item.id DESC LIMIT 1")
  Long packageIdForFileLink(long fileLinkId);

  /**
   * Returns the file id a link points to, or null for an unknown link.
   */
  @Select("SELECT file_id FROM file_link WHERE id = #{id}")
  Long linkedFileId(long id);

  /**
   * Marks BORROWED borrows past their due time as OVERDUE, bumping version and updated_at. Borrows
   * whose package is FROZEN are skipped. A borrow with no package has nothing for NOT EXISTS to
   * find, so it is marked like any other. Returns the number marked.
   */
  @Update("""
      UPDATE arc_borrow borrow
      SET borrow.status = 'OVERDUE', borrow.version = borrow.version + 1,
          borrow.updated_at = UTC_TIMESTAMP(3)
      WHERE borrow.status = 'BORROWED' AND borrow.due_at < UTC_TIMESTAMP(3)
        AND NOT EXISTS (
          SELECT 1 FROM arc_package package_record
          WHERE package_record.id = borrow.package_id
            AND package_record.status = 'FROZEN' AND package_record.frozen = TRUE
        )
      """)
  int markOverdueBorrows();

  /**
   * Loads a borrow by public id with FOR UPDATE, holding its row locked until the transaction
   * ends, for the approve, reject and return updates that follow.
   */
  @Select("SELECT id, public_id, package_id, file_id, file_link_id, series_public_id, applicant_id, purpose, due_at, status, approved_by, approved_at, review_opinion, returned_by, returned_at, return_condition, version FROM arc_borrow WHERE public_id = #{publicId} FOR UPDATE")
  BorrowLock findBorrow(String publicId);

  /**
   * Loads one borrow view by public id with file, project and user names; it applies no scope. The
   * project comes from the borrowed link's project public id, so it is null for a link without
   * one.
   */
  @Select("""
      SELECT borrow.id, borrow.public_id, borrow.business_no, borrow.file_id, file.public_id AS file_public_id,
             file.original_name AS file_name, borrowed_link.company_public_id AS company_public_id,
             project.public_id AS project_public_id, project.name AS project_name,
             borrow.purpose, borrow.due_at, borrow.status, borrow.applicant_id,
             applicant.display_name AS applicant_name,
             approver.display_name AS approved_by_name, borrow.approved_at, borrow.review_opinion,
             borrow.return_condition, returner.display_name AS returned_by_name, borrow.returned_at,
             borrow.version, borrow.updated_at
      FROM arc_borrow borrow JOIN file_object file ON file.id = borrow.file_id
      JOIN file_link borrowed_link ON borrowed_link.id = borrow.file_link_id
      LEFT JOIN arc_package package_record ON package_record.id = borrow.package_id
      LEFT JOIN md_project project ON project.public_id = borrowed_link.project_public_id
      JOIN iam_user applicant ON applicant.id = borrow.applicant_id
      LEFT JOIN iam_user approver ON approver.id = borrow.approved_by
      LEFT JOIN iam_user returner ON returner.id = borrow.returned_by
      WHERE borrow.public_id = #{publicId}
      """)
  BorrowRow findBorrowView(String publicId);

  /**
   * Pages through borrows in the listed statuses whose borrowed link falls in the role's
   * archive:file:view scope. Not being a <script>, it filters with #{status} IS NULL and
   * #{keyword} IS NULL instead of <if>, so a null argument turns that filter off. Rows are newest
   * update first, public id breaking ties.
   */
  @Select("""
      SELECT borrow.id, borrow.public_id, borrow.business_no, borrow.file_id, file.public_id AS file_public_id,
             file.original_name AS file_name, borrowed_link.company_public_id AS company_public_id,
             project.public_id AS project_public_id, project.name AS project_name,
             borrow.purpose, borrow.due_at, borrow.status, borrow.applicant_id,
             applicant.display_name AS applicant_name,
             approver.display_name AS approved_by_name, borrow.approved_at, borrow.review_opinion,
             borrow.return_condition, returner.display_name AS returned_by_name, borrow.returned_at,
             borrow.version, borrow.updated_at
      FROM arc_borrow borrow JOIN file_object file ON file.id = borrow.file_id
      JOIN file_link borrowed_link ON borrowed_link.id = borrow.file_link_id
      LEFT JOIN arc_package package_record ON package_record.id = borrow.package_id
      LEFT JOIN md_project project ON project.public_id = borrowed_link.project_public_id
      JOIN iam_user applicant ON applicant.id = borrow.applicant_id
      LEFT JOIN iam_user approver ON approver.id = borrow.approved_by
      LEFT JOIN iam_user returner ON returner.id = borrow.returned_by
      WHERE borrow.status IN ('APPLIED','APPROVED','BORROWED','OVERDUE','RETURNED','REJECTED')
        AND EXISTS (
          SELECT 1 FROM file_link scoped_link
          JOIN iam_scope scope ON scope.user_id = #{userId}
          JOIN iam_role role ON role.id = scope.role_id
          JOIN iam_permission permission ON permission.id = scope.permission_id
          JOIN iam_user_role user_role ON user_role.user_id = scope.user_id
                                     AND user_role.role_id = scope.role_id
          WHERE scoped_link.id = borrow.file_link_id AND role.code = #{roleCode}
            AND role.enabled = TRUE
            AND permission.code = 'archive:file:view' AND scope.status = 'ACTIVE'
            AND scope.valid_from <= UTC_TIMESTAMP(3)
            AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
            AND (scope.scope_type = 'GLOBAL'
                 OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = scoped_link.company_public_id)
                 OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = scoped_link.project_public_id))
        )
        AND (#{status} IS NULL OR borrow.status = #{status})
        AND (#{keyword} IS NULL OR borrow.business_no LIKE CONCAT('%',#{keyword},'%')
             OR file.original_name LIKE CONCAT('%',#{keyword},'%'))
      ORDER BY borrow.updated_at DESC, borrow.public_id ASC
      LIMIT #{limit} OFFSET #{offset}
      """)
  List<BorrowRow> listBorrows(@Param("userId") long userId, @Param("roleCode") String roleCode,
                              @Param("status") String status, @Param("keyword") String keyword,
                              @Param("limit") int limit, @Param("offset") int offset);

  /**
   * Lists every borrow of a file series in any status, newest first, keeping those whose borrowed
   * link is in the role's scope; it has no paging.
   */
  @Select("""
      SELECT borrow.id, borrow.public_id, borrow.business_no, borrow.file_id, file.public_id AS file_public_id,
             file.original_name AS file_name, borrowed_link.company_public_id AS company_public_id,
             project.public_id AS project_public_id, project.name AS project_name,
             borrow.purpose, borrow.due_at, borrow.status, borrow.applicant_id,
             applicant.display_name AS applicant_name,
             approver.display_name AS approved_by_name, borrow.approved_at, borrow.review_opinion,
             borrow.return_condition, returner.display_name AS returned_by_name, borrow.returned_at,
             borrow.version, borrow.updated_at
      FROM arc_borrow borrow
      JOIN file_object file ON file.id = borrow.file_id
      JOIN file_link borrowed_link ON borrowed_link.id = borrow.file_link_id
      LEFT JOIN md_project project ON project.public_id = borrowed_link.project_public_id
      JOIN iam_user applicant ON applicant.id = borrow.applicant_id
      LEFT JOIN iam_user approver ON approver.id = borrow.approved_by
      LEFT JOIN iam_user returner ON returner.id = borrow.returned_by
      WHERE borrow.series_public_id = #{seriesPublicId}
        AND EXISTS (
          SELECT 1 FROM iam_scope scope
          JOIN iam_role role ON role.id = scope.role_id
          JOIN iam_permission permission ON permission.id = scope.permission_id
          JOIN iam_user_role user_role ON user_role.user_id = scope.user_id
                                     AND user_role.role_id = scope.role_id
          WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
            AND role.enabled = TRUE
            AND permission.code = 'archive:file:view' AND scope.status = 'ACTIVE'
            AND scope.valid_from <= UTC_TIMESTAMP(3)
            AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
            AND (scope.scope_type = 'GLOBAL'
                 OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = borrowed_link.company_public_id)
                 OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = borrowed_link.project_public_id))
        )
      ORDER BY borrow.created_at DESC, borrow.public_id ASC
      """)
  List<BorrowRow> listBorrowsBySeries(@Param("seriesPublicId") String seriesPublicId,
                                      @Param("userId") long userId, @Param("roleCode") String roleCode);

  /**
   * Counts borrows with the same scope, status and keyword filters as listBorrows, but without
   * listBorrows' fixed set of statuses.
   */
  @Select("""
      SELECT COUNT(*) FROM arc_borrow borrow JOIN file_object file ON file.id = borrow.file_id
      WHERE EXISTS (
          SELECT 1 FROM file_link scoped_link
          JOIN iam_scope scope ON scope.user_id = #{userId}
          JOIN iam_role role ON role.id = scope.role_id
          JOIN iam_permission permission ON permission.id = scope.permission_id
          JOIN iam_user_role user_role ON user_role.user_id = scope.user_id
                                     AND user_role.role_id = scope.role_id
          WHERE scoped_link.id = borrow.file_link_id AND role.code = #{roleCode}
            AND role.enabled = TRUE
            AND permission.code = 'archive:file:view' AND scope.status = 'ACTIVE'
            AND scope.valid_from <= UTC_TIMESTAMP(3)
            AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
            AND (scope.scope_type = 'GLOBAL'
                 OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = scoped_link.company_public_id)
                 OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = scoped_link.project_public_id))
      )
        AND (#{status} IS NULL OR borrow.status = #{status})
        AND (#{keyword} IS NULL OR borrow.business_no LIKE CONCAT('%',#{keyword},'%')
             OR file.original_name LIKE CONCAT('%',#{keyword},'%'))
      """)
  long countBorrows(@Param("userId") long userId, @Param("roleCode") String roleCode,
                    @Param("status") String status, @Param("keyword") String keyword);

  /**
   * Creates a borrow request in APPLIED; packageId may be null when the file is in no package.
   */
  @Insert("""
      INSERT INTO arc_borrow (
        public_id, business_no, file_id, file_link_id, series_public_id, package_id,
        applicant_id, purpose, due_at, status
      ) VALUES (
        #{publicId}, #{businessNo}, #{fileId}, #{fileLinkId}, #{seriesPublicId}, #{packageId},
        #{applicantId}, #{purpose}, #{dueAt}, 'APPLIED'
      )
      """)
  int insertBorrow(@Param("publicId") String publicId, @Param("businessNo") String businessNo,
                   @Param("fileId") long fileId, @Param("fileLinkId") long fileLinkId, @Param("seriesPublicId") String seriesPublicId,
                   @Param("packageId") Long packageId,
                   @Param("applicantId") long applicantId,
                   @Param("purpose") String purpose, @Param("dueAt") LocalDateTime dueAt);

  /**
   * Approves an APPLIED borrow straight into BORROWED, storing approver, time and opinion. A stale
   * version or other status returns 0.
   */
  @Update("""
      UPDATE arc_borrow SET status = 'BORROWED', approved_by = #{actorId}, approved_at = UTC_TIMESTAMP(3),
             review_opinion = #{opinion}, version = version + 1, updated_at = UTC_TIMESTAMP(3)
      WHERE id = #{id} AND version = #{version} AND status = 'APPLIED'
      """)
  int approveBorrow(@Param("id") long id, @Param("version") long version,
                    @Param("opinion") String opinion, @Param("actorId") long actorId);

  /**
   * Rejects an APPLIED borrow, storing the reviewer in the approved_by and approved_at fields.
   */
  @Update("""
      UPDATE arc_borrow SET status = 'REJECTED', approved_by = #{actorId}, approved_at = UTC_TIMESTAMP(3),
             review_opinion = #{opinion}, version = version + 1, updated_at = UTC_TIMESTAMP(3)
      WHERE id = #{id} AND version = #{version} AND status = 'APPLIED'
      """)
  int rejectBorrow(@Param("id") long id, @Param("version") long version,
                   @Param("opinion") String opinion, @Param("actorId") long actorId);

  /**
   * Records the return of a BORROWED or OVERDUE borrow with its condition; other statuses or a
   * stale version return 0.
   */
  @Update("""
      UPDATE arc_borrow SET status = 'RETURNED', returned_by = #{actorId}, returned_at = UTC_TIMESTAMP(3),
             return_condition = #{returnCondition}, version = version + 1, updated_at = UTC_TIMESTAMP(3)
      WHERE id = #{id} AND version = #{version} AND status IN ('BORROWED','OVERDUE')
      """)
  int returnBorrow(@Param("id") long id, @Param("version") long version,
                   @Param("returnCondition") String returnCondition,
                   @Param("actorId") long actorId);

  /**
   * Counts the series' borrows that are still open: APPLIED, APPROVED, BORROWED or OVERDUE.
   */
  @Select("SELECT COUNT(*) FROM arc_borrow WHERE series_public_id = #{seriesPublicId} AND status IN ('APPLIED','APPROVED','BORROWED','OVERDUE')")
  int activeBorrowCountBySeries(String seriesPublicId);

  /**
   * Row read by findProject, including the internal project and company ids.
   */
  record ProjectRow(long id, String publicId, String businessNo, String name, long companyId,
                    String companyPublicId, String companyName, String archiveStatus, String status,
                    String financeStatus) {}
  /**
   * Row read through PACKAGE_SELECT; completeness stays a BigDecimal, and version is the value to
   * pass back to the optimistic status updates.
   */
  record PackageRow(long id, String publicId, String businessNo, long companyId, String companyPublicId,
                    String companyBusinessNo, String companyName, long projectId, String projectPublicId,
                    String projectBusinessNo, String projectName, int packageVersion,
                    String rootPackagePublicId, String supersedesPackagePublicId,
                    String revisionReason, String ruleVersion,
                    BigDecimal completeness, int missingCount,
                    int retentionYears, String physicalLocation, boolean frozen, String status,
                    String manifestSha256, Long submittedBy, String submittedByName,
                    Long reviewedBy, String reviewedByName, LocalDateTime submittedAt,
                    LocalDateTime archivedAt, LocalDateTime updatedAt, long version) {}
  /**
   * Row read by listItems; the boxed file ids and the name and time fields are null when unset.
   */
  record PackageItemRow(long id, String publicId, String itemType, String itemName,
                        String objectType, String objectPublicId, Long fileId, Long fileLinkId,
                        String fileSha256, boolean requiredFlag, String status, String missingReason, String notApplicableReason,
                        String returnReason, String notApplicableRequestedByName,
                        LocalDateTime notApplicableRequestedAt, String notApplicableReviewedByName,
                        LocalDateTime notApplicableReviewedAt, String notApplicableReviewOpinion,
                        String filePublicId, String fileName) {}

  /**
   * Row read by findPackageItemTarget.
   */
  record PackageItemTargetRow(long id, String itemType) {
  }

  /**
   * Row read by listActions.
   */
  record PackageActionRow(int sequenceNo, String actionCode, String fromStatus, String toStatus,
                          String opinion, String actorName, LocalDateTime occurredAt,
                          String manifestSha256) {}
  /**
   * Row read by listObjectSnapshots; objectFormType comes from the snapshot JSON.
   */
  record ObjectSnapshotRow(long id, String publicId, long itemId, String itemType,
                           String objectType, String objectPublicId,
                           String objectBusinessNo, String objectName, String objectStatus,
                           Long objectVersion, String objectFormType, String sourceVersionPublicId,
                           String snapshotSha256, LocalDateTime createdAt) {}
  /**
   * Row read by fileLinkForReplacement and findFileLink; supersedesLinkId is null for a first
   * version.
   */
  record FileLinkRow(long id, long fileId, String seriesPublicId, int versionNo,
                     String documentType, String originalType, String projectPublicId,
                     String contractPublicId, String counterpartyPublicId, String formType,
                     String archiveStatus, Long supersedesLinkId) {}
  /**
   * Row read by findFileContract.
   */
  record FileDimensionRow(String contractPublicId, String projectPublicId, String counterpartyPublicId) {}
  /**
   * Row shared by every file lookup and listFiles; borrowStatus, packagePublicId and packageStatus
   * are derived per link and null when none applies.
   */
  record FileRow(long id, String publicId, String originalName, String mediaType, long sizeBytes,
                 String sha256, String scanStatus, String uploadedBy, LocalDateTime createdAt,
                 String borrowStatus, long linkId, String seriesPublicId, int versionNo,
                 String documentType, String originalType, String archiveStatus, String companyPublicId,
                 String companyName, String projectPublicId,
                 String projectBusinessNo, String projectName, String contractPublicId,
                 String counterpartyPublicId, String formType,
                 String packagePublicId, String packageStatus) {}
  /**
   * Locked borrow row read by findBorrow; version is the value the approve, reject and return
   * updates require.
   */
  record BorrowLock(long id, String publicId, Long packageId, long fileId, long fileLinkId, String seriesPublicId,
                    long applicantId, String purpose, LocalDateTime dueAt, String status, Long approvedBy,
                    LocalDateTime approvedAt, String reviewOpinion, Long returnedBy, LocalDateTime returnedAt,
                    String returnCondition, long version) {}
  /**
   * Row shared by findBorrowView, listBorrows and listBorrowsBySeries.
   */
  record BorrowRow(long id, String publicId, String businessNo, long fileId, String filePublicId,
                   String fileName, String companyPublicId, String projectPublicId, String projectName, String purpose,
                   LocalDateTime dueAt, String status, long applicantId, String applicantName,
                   String approvedByName, LocalDateTime approvedAt, String reviewOpinion,
                   String returnCondition, String returnedByName, LocalDateTime returnedAt,
                   long version, LocalDateTime updatedAt) {}
}
