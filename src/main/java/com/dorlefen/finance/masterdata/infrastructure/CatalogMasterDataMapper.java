/*
 * Declares MyBatis SQL for master data: lookups of active companies, projects, counterparties and
 * cost categories, plus create, read, page, edit, review and disable for bank accounts, contracts
 * and four dictionary tables. Scoped lists only return rows that an active, currently valid
 * iam_scope grants to the given user and role code, at global, company or project level. Every
 * update matches both the row id and the caller's version, then increments version, so a stale or
 * wrongly-statused row affects zero rows and the caller must treat a return of 0 as a conflict.
 * Records move from DRAFT or RETURNED to REVIEWING on submit, then to the status the reviewer
 * passes, and from ACTIVE to DISABLED. Each paged list has a matching count query with identical
 * filters, so totals agree with the pages.
 */
package com.dorlefen.finance.masterdata.infrastructure;

import com.dorlefen.finance.masterdata.domain.BankAccountRecord;
import com.dorlefen.finance.masterdata.domain.ContractMasterRecord;
import com.dorlefen.finance.masterdata.domain.DictionaryRecord;
import com.dorlefen.finance.masterdata.domain.MasterDataReferenceRecord;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/** Database access for master data references, bank accounts, contracts and dictionaries. */
@Mapper
public interface CatalogMasterDataMapper {

  /**
   * Returns null when no ACTIVE company has this public id, as MyBatis does for an empty
   * single-row select. The company's own public_id is also returned as company_public_id, so
   * company references carry an owning company in the same column as projects do.
   */
  @Select("""
      SELECT company.id, company.public_id, company.business_no AS code, company.name,
             company.public_id AS company_public_id, 'COMPANY' AS type
      FROM md_company company
      WHERE company.public_id = #{publicId} AND company.status = 'ACTIVE'
      """)
  MasterDataReferenceRecord findCompanyReference(String publicId);

  /**
   * A project is found only when both it and its owning company are ACTIVE, so disabling a company
   * hides all of its projects from this lookup. company_public_id comes from the joined company
   * row.
   */
  @Select("""
      SELECT project.id, project.public_id, project.business_no AS code, project.name,
             company.public_id AS company_public_id, 'PROJECT' AS type
      FROM md_project project
      JOIN md_company company ON company.id = project.company_id
      WHERE project.public_id = #{publicId} AND project.status = 'ACTIVE' AND company.status = 'ACTIVE'
      """)
  MasterDataReferenceRecord findProjectReference(String publicId);

  /**
   * Counterparties belong to no company, so company_public_id is NULL and type takes the stored
   * counterparty_type instead of a fixed label.
   */
  @Select("""
      SELECT counterparty.id, counterparty.public_id, counterparty.business_no AS code, counterparty.name,
             NULL AS company_public_id, counterparty.counterparty_type AS type
      FROM md_counterparty counterparty
      WHERE counterparty.public_id = #{publicId} AND counterparty.status = 'ACTIVE'
      """)
  MasterDataReferenceRecord findCounterpartyReference(String publicId);

  /**
   * Cost categories also carry no company, and unlike the other references the code column is read
   * directly rather than from business_no.
   */
  @Select("""
      SELECT category.id, category.public_id, category.code, category.name,
             NULL AS company_public_id, 'COST_CATEGORY' AS type
      FROM md_cost_category category
      WHERE category.public_id = #{publicId} AND category.status = 'ACTIVE'
      """)
  MasterDataReferenceRecord findCostCategoryReference(String publicId);

  /**
   * Lists ACTIVE companies for which the user holds an active scope on the company view permission
   * under the given role. The scope must be in force at the current UTC time to the millisecond,
   * and a NULL valid_to counts as open-ended. A GLOBAL scope admits every company and a COMPANY
   * scope admits only its own. No PROJECT branch exists here, so a user who holds only project
   * scopes gets an empty list. Because this is not a script block, <= and >= are written
   * unescaped.
   */
  @Select("""
      SELECT company.id, company.public_id, company.business_no AS code, company.name,
             company.public_id AS company_public_id, 'COMPANY' AS type
      FROM md_company company
      WHERE company.status = 'ACTIVE'
        AND EXISTS (
          SELECT 1 FROM iam_scope scope
          JOIN iam_role role ON role.id = scope.role_id
          JOIN iam_permission permission ON permission.id = scope.permission_id
          WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
            AND permission.code = 'masterdata:company:view'
            AND scope.status = 'ACTIVE'
            AND scope.valid_from <= UTC_TIMESTAMP(3)
            AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
            AND (scope.scope_type = 'GLOBAL'
                 OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id))
        )
      ORDER BY company.business_no
      """)
  List<MasterDataReferenceRecord> listCompanyReferences(
      @Param("userId") long userId, @Param("roleCode") String roleCode);

  /**
   * Same scope check as the company list but on the project view permission, and with a third
   * branch. A PROJECT scope admits only the matching project, while a COMPANY scope admits every
   * project of that company. Both the project and its company must be ACTIVE, and results are
   * ordered by project business number.
   */
  @Select("""
      SELECT project.id, project.public_id, project.business_no AS code, project.name,
             company.public_id AS company_public_id, 'PROJECT' AS type
      FROM md_project project
      JOIN md_company company ON company.id = project.company_id
      WHERE project.status = 'ACTIVE' AND company.status = 'ACTIVE'
        AND EXISTS (
          SELECT 1 FROM iam_scope scope
          JOIN iam_role role ON role.id = scope.role_id
          JOIN iam_permission permission ON permission.id = scope.permission_id
          WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
            AND permission.code = 'project:project:view'
            AND scope.status = 'ACTIVE'
            AND scope.valid_from <= UTC_TIMESTAMP(3)
            AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
            AND (scope.scope_type = 'GLOBAL'
                 OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                 OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id))
        )
      ORDER BY project.business_no
      """)
  List<MasterDataReferenceRecord> listProjectReferences(
      @Param("userId") long userId, @Param("roleCode") String roleCode);

  /**
   * Unlike companies and projects, counterparties are listed with no scope check: every ACTIVE
   * counterparty is returned for any caller.
   */
  @Select("""
      SELECT counterparty.id, counterparty.public_id, counterparty.business_no AS code, counterparty.name,
             NULL AS company_public_id, counterparty.counterparty_type AS type
      FROM md_counterparty counterparty
      WHERE counterparty.status = 'ACTIVE'
      ORDER BY counterparty.business_no
      """)
  List<MasterDataReferenceRecord> listCounterpartyReferences();

  /**
   * Also unscoped; every ACTIVE cost category is returned, ordered by its code.
   */
  @Select("""
      SELECT category.id, category.public_id, category.code, category.name,
             NULL AS company_public_id, 'COST_CATEGORY' AS type
      FROM md_cost_category category
      WHERE category.status = 'ACTIVE'
      ORDER BY category.code
      """)
  List<MasterDataReferenceRecord> listCostCategoryReferences();

  /**
   * Returns the inserted row count. Columns not listed, such as status and the optimistic-lock
   * version, take whatever defaults the table defines. version_no is a per-owner sequence number
   * separate from version, and callers can obtain it from nextBankAccountVersion. Normally only
   * one of companyId and counterpartyId is set, since the owner joins in the read queries treat
   * them as alternatives.
   */
  @Insert("""
      INSERT INTO md_bank_account_version (
          public_id, owner_type, company_id, counterparty_id, account_category,
          account_name, bank_name, account_no_ciphertext, account_no_hash, masked_account_no,
          version_no, valid_from, valid_to, created_by, updated_by
      ) VALUES (
          #{publicId}, #{ownerType}, #{companyId}, #{counterpartyId}, #{accountCategory},
          #{accountName}, #{bankName}, #{accountNoCiphertext}, #{accountNoHash}, #{maskedAccountNo},
          #{versionNo}, #{validFrom}, #{validTo}, #{createdBy}, #{updatedBy}
      )
      """)
  int insertBankAccount(BankAccountRecord bankAccount);

  /**
   * The LEFT JOINs keep the account whichever owner type it has: for a company-owned account the
   * counterparty columns come back NULL, and the reverse for a counterparty-owned one. No status
   * filter is applied, so DISABLED accounts are also found. Returns null when the public id is
   * unknown.
   */
  @Select("""
      SELECT account.*, company.public_id AS company_public_id, company.name AS company_name,
             counterparty.public_id AS counterparty_public_id, counterparty.name AS counterparty_name
      FROM md_bank_account_version account
      LEFT JOIN md_company company ON company.id = account.company_id
      LEFT JOIN md_counterparty counterparty ON counterparty.id = account.counterparty_id
      WHERE account.public_id = #{publicId}
      """)
  BankAccountRecord findBankAccount(String publicId);

  /**
   * Escaped &lt;= and &gt;= are required because the script body is XML. A COMPANY scope only
   * reaches company-owned accounts, so counterparty-owned accounts appear only under a GLOBAL
   * scope. Sorting by public_id after updated_at breaks ties, which keeps LIMIT/OFFSET pages from
   * overlapping.
   */
  @Select("""
      <script>
      SELECT account.*, company.public_id AS company_public_id, company.name AS company_name,
             counterparty.public_id AS counterparty_public_id, counterparty.name AS counterparty_name
      FROM md_bank_account_version account
      LEFT JOIN md_company company ON company.id = account.company_id
      LEFT JOIN md_counterparty counterparty ON counterparty.id = account.counterparty_id
      WHERE EXISTS (
          SELECT 1 FROM iam_scope scope
          JOIN iam_role role ON role.id = scope.role_id
          JOIN iam_permission permission ON permission.id = scope.permission_id
          WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
            AND permission.code = 'masterdata:bank-account:view'
            AND scope.status = 'ACTIVE'
            AND scope.valid_from &lt;= UTC_TIMESTAMP(3)
            AND (scope.valid_to IS NULL OR scope.valid_to &gt;= UTC_TIMESTAMP(3))
            AND (scope.scope_type = 'GLOBAL'
                 OR (scope.scope_type = 'COMPANY' AND account.company_id IS NOT NULL
                     AND scope.company_public_id = company.public_id))
      )
      <if test="keyword != null">AND (account.account_name LIKE CONCAT('%', #{keyword}, '%')
          OR account.bank_name LIKE CONCAT('%', #{keyword}, '%')
          OR account.masked_account_no LIKE CONCAT('%', #{keyword}, '%'))</if>
      <if test="status != null">AND account.status = #{status}</if>
      ORDER BY account.updated_at DESC, account.public_id ASC
      LIMIT #{limit} OFFSET #{offset}
      </script>
      """)
  List<BankAccountRecord> listBankAccounts(@Param("userId") long userId,
      @Param("roleCode") String roleCode, @Param("keyword") String keyword,
      @Param("status") String status, @Param("limit") int limit, @Param("offset") int offset);

  /**
   * Must keep the same scope, keyword and status conditions as listBankAccounts so that the total
   * matches the pages. The counterparty join is omitted because no condition here reads it, and a
   * LEFT JOIN cannot change the row count. The company join stays because the COMPANY scope branch
   * compares company.public_id.
   */
  @Select("""
      <script>
      SELECT COUNT(*)
      FROM md_bank_account_version account
      LEFT JOIN md_company company ON company.id = account.company_id
      WHERE EXISTS (
          SELECT 1 FROM iam_scope scope
          JOIN iam_role role ON role.id = scope.role_id
          JOIN iam_permission permission ON permission.id = scope.permission_id
          WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
            AND permission.code = 'masterdata:bank-account:view'
            AND scope.status = 'ACTIVE'
            AND scope.valid_from &lt;= UTC_TIMESTAMP(3)
            AND (scope.valid_to IS NULL OR scope.valid_to &gt;= UTC_TIMESTAMP(3))
            AND (scope.scope_type = 'GLOBAL'
                 OR (scope.scope_type = 'COMPANY' AND account.company_id IS NOT NULL
                     AND scope.company_public_id = company.public_id))
      )
      <if test="keyword != null">AND (account.account_name LIKE CONCAT('%', #{keyword}, '%')
          OR account.bank_name LIKE CONCAT('%', #{keyword}, '%')
          OR account.masked_account_no LIKE CONCAT('%', #{keyword}, '%'))</if>
      <if test="status != null">AND account.status = #{status}</if>
      </script>
      """)
  long countBankAccounts(@Param("userId") long userId, @Param("roleCode") String roleCode,
      @Param("keyword") String keyword, @Param("status") String status);

  /**
   * Computes the next version_no for an owner as the highest existing one plus one. For example,
   * versions 1 and 2 give 3, and no rows give COALESCE(NULL, 0) + 1 = 1. A null id makes its
   * branch false through the IS NOT NULL guard, so passing only companyId searches that company
   * alone. If both ids are null, no row matches and the result is 1.
   */
  @Select("""
      SELECT COALESCE(MAX(version_no), 0) + 1
      FROM md_bank_account_version
      WHERE (#{companyId} IS NOT NULL AND company_id = #{companyId})
         OR (#{counterpartyId} IS NOT NULL AND counterparty_id = #{counterpartyId})
      """)
  int nextBankAccountVersion(@Param("companyId") Long companyId,
      @Param("counterpartyId") Long counterpartyId);

  /**
   * Counts other non-DISABLED accounts of the same owner that have the same account number hash,
   * so the plaintext number never needs comparing. On create excludeId is null and every matching
   * row counts. On edit the account's own id is passed so it does not count as its own duplicate.
   * For example, editing account 7 whose hash matches only itself yields 0. The owner is matched
   * with the same null-guarded OR as nextBankAccountVersion.
   */
  @Select("""
      SELECT COUNT(*) FROM md_bank_account_version
      WHERE account_no_hash = #{hash} AND status <> 'DISABLED'
        AND (#{excludeId} IS NULL OR id <> #{excludeId})
        AND ((#{companyId} IS NOT NULL AND company_id = #{companyId})
          OR (#{counterpartyId} IS NOT NULL AND counterparty_id = #{counterpartyId}))
      """)
  long countDuplicateBankAccount(@Param("companyId") Long companyId,
      @Param("counterpartyId") Long counterpartyId, @Param("hash") String hash,
      @Param("excludeId") Long excludeId);

  /**
   * Only rows still in DRAFT or RETURNED can be edited. A zero result means the version was stale,
   * the status no longer allows edits, or the id is unknown. The owner ids, public_id and
   * version_no are never changed here, so moving an account to another owner needs a new row.
   */
  @Update("""
      UPDATE md_bank_account_version
      SET account_category = #{accountCategory}, account_name = #{accountName}, bank_name = #{bankName},
          account_no_ciphertext = #{accountNoCiphertext}, account_no_hash = #{accountNoHash},
          masked_account_no = #{maskedAccountNo}, valid_from = #{validFrom}, valid_to = #{validTo},
          updated_by = #{updatedBy}, version = version + 1
      WHERE id = #{id} AND version = #{version} AND status IN ('DRAFT', 'RETURNED')
      """)
  int updateBankAccount(BankAccountRecord bankAccount);

  /**
   * Clears the previous reviewer, time and opinion, so a resubmitted RETURNED account does not
   * show the last review while it is back in REVIEWING. submitted_by is recorded here because
   * reviewBankAccount compares against it.
   */
  @Update("""
      UPDATE md_bank_account_version
      SET status = 'REVIEWING', submitted_by = #{actorId}, submitted_at = UTC_TIMESTAMP(3),
          reviewed_by = NULL, reviewed_at = NULL, review_opinion = NULL,
          updated_by = #{actorId}, version = version + 1
      WHERE id = #{id} AND version = #{version} AND status IN ('DRAFT', 'RETURNED')
      """)
  int submitBankAccount(@Param("id") long id,
      @Param("version") long version, @Param("actorId") long actorId);

  /**
   * The submitted_by <> actorId condition keeps anyone from reviewing their own submission; such a
   * call updates zero rows, just like a stale version. The resulting status is whatever
   * targetStatus the caller passes, since this SQL does not restrict it. Because this is not a
   * script block, <> is written literally.
   */
  @Update("""
      UPDATE md_bank_account_version
      SET status = #{targetStatus}, reviewed_by = #{actorId}, reviewed_at = UTC_TIMESTAMP(3),
          review_opinion = #{opinion}, updated_by = #{actorId}, version = version + 1
      WHERE id = #{id} AND version = #{version} AND status = 'REVIEWING'
        AND submitted_by <> #{actorId}
      """)
  int reviewBankAccount(@Param("id") long id, @Param("version") long version,
      @Param("actorId") long actorId, @Param("targetStatus") String targetStatus,
      @Param("opinion") String opinion);

  /**
   * Returns the status of whichever party owns the account: the company when company_id is set,
   * otherwise the counterparty. It returns null when the account id does not exist or the owner
   * row is missing, because MyBatis returns null for no row and the LEFT JOIN yields NULL columns.
   */
  @Select("""
      SELECT CASE
          WHEN account.company_id IS NOT NULL THEN company.status
          ELSE counterparty.status
      END
      FROM md_bank_account_version account
      LEFT JOIN md_company company ON company.id = account.company_id
      LEFT JOIN md_counterparty counterparty ON counterparty.id = account.counterparty_id
      WHERE account.id = #{accountId}
      """)
  String findBankAccountOwnerStatus(long accountId);

  /**
   * Only an ACTIVE account can be disabled. COALESCE closes the validity window at the current UTC
   * time but keeps any end date already set, so an earlier planned valid_to is preserved.
   */
  @Update("""
      UPDATE md_bank_account_version
      SET status = 'DISABLED', valid_to = COALESCE(valid_to, UTC_TIMESTAMP(3)),
          updated_by = #{actorId}, version = version + 1
      WHERE id = #{id} AND version = #{version} AND status = 'ACTIVE'
      """)
  int disableBankAccount(@Param("id") long id,
      @Param("version") long version, @Param("actorId") long actorId);

  /**
   * approved_change_amount always starts at 0, whatever the record holds. Status and version are
   * left to the table defaults, as with bank accounts.
   */
  @Insert("""
      INSERT INTO md_contract (
          public_id, company_id, project_id, counterparty_id, business_no, name,
          original_amount, approved_change_amount, currency, created_by, updated_by
      ) VALUES (
          #{publicId}, #{companyId}, #{projectId}, #{counterpartyId}, #{businessNo}, #{name},
          #{originalAmount}, 0, #{currency}, #{createdBy}, #{updatedBy}
      )
      """)
  int insertContract(ContractMasterRecord contract);

  /**
   * Uses inner joins, so a contract is returned only when its company, project and counterparty
   * rows all exist. Statuses are not checked, so a contract is still found after any of them is
   * disabled.
   */
  @Select("""
      SELECT contract.*, company.public_id AS company_public_id, company.name AS company_name,
             project.public_id AS project_public_id, project.name AS project_name,
             counterparty.public_id AS counterparty_public_id, counterparty.name AS counterparty_name
      FROM md_contract contract
      JOIN md_company company ON company.id = contract.company_id
      JOIN md_project project ON project.id = contract.project_id
      JOIN md_counterparty counterparty ON counterparty.id = contract.counterparty_id
      WHERE contract.public_id = #{publicId}
      """)
  ContractMasterRecord findContract(String publicId);

  /**
   * Adds a PROJECT scope branch that the bank account list lacks, so a project-scoped user sees
   * only that project's contracts. The keyword is matched against the contract number and name and
   * also the joined project and counterparty names. Ordering is by updated_at and then public_id,
   * which keeps OFFSET pages stable.
   */
  @Select("""
      <script>
      SELECT contract.*, company.public_id AS company_public_id, company.name AS company_name,
             project.public_id AS project_public_id, project.name AS project_name,
             counterparty.public_id AS counterparty_public_id, counterparty.name AS counterparty_name
      FROM md_contract contract
      JOIN md_company company ON company.id = contract.company_id
      JOIN md_project project ON project.id = contract.project_id
      JOIN md_counterparty counterparty ON counterparty.id = contract.counterparty_id
      WHERE EXISTS (
          SELECT 1 FROM iam_scope scope
          JOIN iam_role role ON role.id = scope.role_id
          JOIN iam_permission permission ON permission.id = scope.permission_id
          WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
            AND permission.code = 'masterdata:contract:view'
            AND scope.status = 'ACTIVE'
            AND scope.valid_from &lt;= UTC_TIMESTAMP(3)
            AND (scope.valid_to IS NULL OR scope.valid_to &gt;= UTC_TIMESTAMP(3))
            AND (scope.scope_type = 'GLOBAL'
                 OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                 OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id))
      )
      <if test="keyword != null">AND (contract.business_no LIKE CONCAT('%', #{keyword}, '%')
          OR contract.name LIKE CONCAT('%', #{keyword}, '%')
          OR project.name LIKE CONCAT('%', #{keyword}, '%')
          OR counterparty.name LIKE CONCAT('%', #{keyword}, '%'))</if>
      <if test="status != null">AND contract.status = #{status}</if>
      ORDER BY contract.updated_at DESC, contract.public_id ASC
      LIMIT #{limit} OFFSET #{offset}
      </script>
      """)
  List<ContractMasterRecord> listContracts(@Param("userId") long userId,
      @Param("roleCode") String roleCode, @Param("keyword") String keyword,
      @Param("status") String status, @Param("limit") int limit, @Param("offset") int offset);

  /**
   * Keeps all three inner joins and the same filters as listContracts. The joins can drop rows and
   * the keyword reads project and counterparty names, so removing any of them would make the total
   * disagree with the pages.
   */
  @Select("""
      <script>
      SELECT COUNT(*)
      FROM md_contract contract
      JOIN md_company company ON company.id = contract.company_id
      JOIN md_project project ON project.id = contract.project_id
      JOIN md_counterparty counterparty ON counterparty.id = contract.counterparty_id
      WHERE EXISTS (
          SELECT 1 FROM iam_scope scope
          JOIN iam_role role ON role.id = scope.role_id
          JOIN iam_permission permission ON permission.id = scope.permission_id
          WHERE scope.user_id = #{userId} AND role.code = #{roleCode}
            AND permission.code = 'masterdata:contract:view'
            AND scope.status = 'ACTIVE'
            AND scope.valid_from &lt;= UTC_TIMESTAMP(3)
            AND (scope.valid_to IS NULL OR scope.valid_to &gt;= UTC_TIMESTAMP(3))
            AND (scope.scope_type = 'GLOBAL'
                 OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                 OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id))
      )
      <if test="keyword != null">AND (contract.business_no LIKE CONCAT('%', #{keyword}, '%')
          OR contract.name LIKE CONCAT('%', #{keyword}, '%')
          OR project.name LIKE CONCAT('%', #{keyword}, '%')
          OR counterparty.name LIKE CONCAT('%', #{keyword}, '%'))</if>
      <if test="status != null">AND contract.status = #{status}</if>
      </script>
      """)
  long countContracts(@Param("userId") long userId, @Param("roleCode") String roleCode,
      @Param("keyword") String keyword, @Param("status") String status);

  /**
   * The owners, name, amount and currency can change only in DRAFT or RETURNED. business_no,
   * public_id and approved_change_amount are never touched by this statement. A zero result
   * signals a stale version or a status that does not allow edits.
   */
  @Update("""
      UPDATE md_contract
      SET company_id = #{companyId}, project_id = #{projectId}, counterparty_id = #{counterpartyId},
          name = #{name}, original_amount = #{originalAmount}, currency = #{currency},
          updated_by = #{updatedBy}, version = version + 1
      WHERE id = #{id} AND version = #{version} AND status IN ('DRAFT', 'RETURNED')
      """)
  int updateContract(ContractMasterRecord contract);

  /**
   * Mirrors submitBankAccount: it clears the old review fields and records the submitter for the
   * four-eyes check in reviewContract.
   */
  @Update("""
      UPDATE md_contract
      SET status = 'REVIEWING', submitted_by = #{actorId}, submitted_at = UTC_TIMESTAMP(3),
          reviewed_by = NULL, reviewed_at = NULL, review_opinion = NULL,
          updated_by = #{actorId}, version = version + 1
      WHERE id = #{id} AND version = #{version} AND status IN ('DRAFT', 'RETURNED')
      """)
  int submitContract(@Param("id") long id, @Param("version") long version,
      @Param("actorId") long actorId);

  /**
   * As with bank accounts, a reviewer whose id equals submitted_by updates no row. The caller
   * chooses targetStatus freely.
   */
  @Update("""
      UPDATE md_contract
      SET status = #{targetStatus}, reviewed_by = #{actorId}, reviewed_at = UTC_TIMESTAMP(3),
          review_opinion = #{opinion}, updated_by = #{actorId}, version = version + 1
      WHERE id = #{id} AND version = #{version} AND status = 'REVIEWING'
        AND submitted_by <> #{actorId}
      """)
  int reviewContract(@Param("id") long id, @Param("version") long version,
      @Param("actorId") long actorId, @Param("targetStatus") String targetStatus,
      @Param("opinion") String opinion);

  /**
   * Unlike disableBankAccount, no validity date is closed, because this table's statement only
   * changes status, updated_by and version. Only ACTIVE contracts qualify.
   */
  @Update("""
      UPDATE md_contract
      SET status = 'DISABLED', updated_by = #{actorId}, version = version + 1
      WHERE id = #{id} AND version = #{version} AND status = 'ACTIVE'
      """)
  int disableContract(@Param("id") long id,
      @Param("version") long version, @Param("actorId") long actorId);

  /**
   * resource picks the target table. Any value other than departments, cost-categories or accounts
   * falls through to md_tax_rate, so an unexpected name inserts a tax rate rather than failing.
   * Only the cost-category branch sets status to DRAFT explicitly. The others leave status to the
   * table defaults, and each branch writes only its own extra columns: parent_id, account_type and
   * auxiliary_required, or rate.
   */
  @Insert("""
      <script>
      <choose>
        <when test="resource == 'departments'">
          INSERT INTO md_department (public_id, code, name, created_by, updated_by)
          VALUES (#{record.publicId}, #{record.code}, #{record.name}, #{record.createdBy}, #{record.updatedBy})
        </when>
        <when test="resource == 'cost-categories'">
          INSERT INTO md_cost_category (public_id, code, name, parent_id, status, created_by, updated_by)
          VALUES (#{record.publicId}, #{record.code}, #{record.name}, #{record.parentId}, 'DRAFT', #{record.createdBy}, #{record.updatedBy})
        </when>
        <when test="resource == 'accounts'">
          INSERT INTO md_account (public_id, code, name, account_type, auxiliary_required, created_by, updated_by)
          VALUES (#{record.publicId}, #{record.code}, #{record.name}, #{record.accountType}, #{record.auxiliaryRequired}, #{record.createdBy}, #{record.updatedBy})
        </when>
        <otherwise>
          INSERT INTO md_tax_rate (public_id, code, name, rate, created_by, updated_by)
          VALUES (#{record.publicId}, #{record.code}, #{record.name}, #{record.rate}, #{record.createdBy}, #{record.updatedBy})
        </otherwise>
      </choose>
      </script>
      """)
  int insertDictionary(@Param("resource") String resource, @Param("record") DictionaryRecord record);

  /**
   * Every branch projects the same column list in the same order, filling columns its table lacks
   * with NULL. This lets one DictionaryRecord mapping serve all four tables and lets the outer
   * query filter on result.public_id. Cost categories self-join to fetch the parent's public id
   * and name, and a LEFT JOIN keeps top-level categories, whose parent columns come back NULL. No
   * status filter is applied.
   */
  @Select("""
      <script>
      SELECT * FROM (
        <choose>
          <when test="resource == 'departments'">
            SELECT item.id, item.public_id, item.code, item.name, NULL AS parent_id,
                   NULL AS parent_public_id, NULL AS parent_name,
                   NULL AS account_type, NULL AS auxiliary_required, NULL AS rate,
                   item.status, item.version, item.created_by, item.updated_by,
                   item.submitted_by, item.submitted_at, item.reviewed_by, item.reviewed_at,
                   item.review_opinion, item.created_at, item.updated_at
            FROM md_department item
          </when>
          <when test="resource == 'cost-categories'">
            SELECT item.id, item.public_id, item.code, item.name, item.parent_id,
                   parent.public_id AS parent_public_id, parent.name AS parent_name,
                   NULL AS account_type, NULL AS auxiliary_required, NULL AS rate,
                   item.status, item.version, item.created_by, item.updated_by,
                   item.submitted_by, item.submitted_at, item.reviewed_by, item.reviewed_at,
                   item.review_opinion, item.created_at, item.updated_at
            FROM md_cost_category item LEFT JOIN md_cost_category parent ON parent.id = item.parent_id
          </when>
          <when test="resource == 'accounts'">
            SELECT item.id, item.public_id, item.code, item.name, NULL AS parent_id,
                   NULL AS parent_public_id, NULL AS parent_name,
                   item.account_type, item.auxiliary_required, NULL AS rate,
                   item.status, item.version, item.created_by, item.updated_by,
                   item.submitted_by, item.submitted_at, item.reviewed_by, item.reviewed_at,
                   item.review_opinion, item.created_at, item.updated_at
            FROM md_account item
          </when>
          <otherwise>
            SELECT item.id, item.public_id, item.code, item.name, NULL AS parent_id,
                   NULL AS parent_public_id, NULL AS parent_name,
                   NULL AS account_type, NULL AS auxiliary_required, item.rate,
                   item.status, item.version, item.created_by, item.updated_by,
                   item.submitted_by, item.submitted_at, item.reviewed_by, item.reviewed_at,
                   item.review_opinion, item.created_at, item.updated_at
            FROM md_tax_rate item
          </otherwise>
        </choose>
      ) result
      WHERE result.public_id = #{publicId}
      </script>
      """)
  DictionaryRecord findDictionary(@Param("resource") String resource,
      @Param("publicId") String publicId);

  /**
   * Reuses the same unified projection as findDictionary. The keyword and status filters are
   * written as SQL null checks on the bound values rather than <if> blocks, so a null keyword or
   * status disables that filter inside the database. The keyword matches either code or name. The
   * updated_at then public_id ordering gives repeatable pages.
   */
  @Select("""
      <script>
      SELECT * FROM (
        <choose>
          <when test="resource == 'departments'">
            SELECT item.id, item.public_id, item.code, item.name, NULL AS parent_id,
                   NULL AS parent_public_id, NULL AS parent_name,
                   NULL AS account_type, NULL AS auxiliary_required, NULL AS rate,
                   item.status, item.version, item.created_by, item.updated_by,
                   item.submitted_by, item.submitted_at, item.reviewed_by, item.reviewed_at,
                   item.review_opinion, item.created_at, item.updated_at
            FROM md_department item
          </when>
          <when test="resource == 'cost-categories'">
            SELECT item.id, item.public_id, item.code, item.name, item.parent_id,
                   parent.public_id AS parent_public_id, parent.name AS parent_name,
                   NULL AS account_type, NULL AS auxiliary_required, NULL AS rate,
                   item.status, item.version, item.created_by, item.updated_by,
                   item.submitted_by, item.submitted_at, item.reviewed_by, item.reviewed_at,
                   item.review_opinion, item.created_at, item.updated_at
            FROM md_cost_category item LEFT JOIN md_cost_category parent ON parent.id = item.parent_id
          </when>
          <when test="resource == 'accounts'">
            SELECT item.id, item.public_id, item.code, item.name, NULL AS parent_id,
                   NULL AS parent_public_id, NULL AS parent_name,
                   item.account_type, item.auxiliary_required, NULL AS rate,
                   item.status, item.version, item.created_by, item.updated_by,
                   item.submitted_by, item.submitted_at, item.reviewed_by, item.reviewed_at,
                   item.review_opinion, item.created_at, item.updated_at
            FROM md_account item
          </when>
          <otherwise>
            SELECT item.id, item.public_id, item.code, item.name, NULL AS parent_id,
                   NULL AS parent_public_id, NULL AS parent_name,
                   NULL AS account_type, NULL AS auxiliary_required, item.rate,
                   item.status, item.version, item.created_by, item.updated_by,
                   item.submitted_by, item.submitted_at, item.reviewed_by, item.reviewed_at,
                   item.review_opinion, item.created_at, item.updated_at
            FROM md_tax_rate item
          </otherwise>
        </choose>
      ) result
      WHERE (#{keyword} IS NULL OR result.code LIKE CONCAT('%', #{keyword}, '%') OR result.name LIKE CONCAT('%', #{keyword}, '%'))
        AND (#{status} IS NULL OR result.status = #{status})
      ORDER BY result.updated_at DESC, result.public_id ASC
      LIMIT #{limit} OFFSET #{offset}
      </script>
      """)
  List<DictionaryRecord> listDictionaries(@Param("resource") String resource,
      @Param("keyword") String keyword, @Param("status") String status,
      @Param("limit") int limit, @Param("offset") int offset);

  /**
   * Selects only code, name and status, because those are the only columns the filters read. The
   * parent join is left out since a LEFT JOIN cannot change the count. The filters must stay
   * identical to listDictionaries for totals to match.
   */
  @Select("""
      <script>
      SELECT COUNT(*) FROM (
        <choose>
          <when test="resource == 'departments'">SELECT code, name, status FROM md_department</when>
          <when test="resource == 'cost-categories'">SELECT code, name, status FROM md_cost_category</when>
          <when test="resource == 'accounts'">SELECT code, name, status FROM md_account</when>
          <otherwise>SELECT code, name, status FROM md_tax_rate</otherwise>
        </choose>
      ) result
      WHERE (#{keyword} IS NULL OR result.code LIKE CONCAT('%', #{keyword}, '%') OR result.name LIKE CONCAT('%', #{keyword}, '%'))
        AND (#{status} IS NULL OR result.status = #{status})
      </script>
      """)
  long countDictionaries(@Param("resource") String resource,
      @Param("keyword") String keyword, @Param("status") String status);

  /**
   * code is never updated, so a dictionary entry keeps its code once created. Each branch changes
   * only the columns its table owns, and all four share the DRAFT or RETURNED guard and the
   * version check. As in the insert, an unknown resource reaches md_tax_rate.
   */
  @Update("""
      <script>
      <choose>
        <when test="resource == 'departments'">
          UPDATE md_department SET name = #{record.name}, updated_by = #{record.updatedBy}, version = version + 1
          WHERE id = #{record.id} AND version = #{record.version} AND status IN ('DRAFT', 'RETURNED')
        </when>
        <when test="resource == 'cost-categories'">
          UPDATE md_cost_category SET name = #{record.name}, parent_id = #{record.parentId},
            updated_by = #{record.updatedBy}, version = version + 1
          WHERE id = #{record.id} AND version = #{record.version} AND status IN ('DRAFT', 'RETURNED')
        </when>
        <when test="resource == 'accounts'">
          UPDATE md_account SET name = #{record.name}, account_type = #{record.accountType},
            auxiliary_required = #{record.auxiliaryRequired}, updated_by = #{record.updatedBy}, version = version + 1
          WHERE id = #{record.id} AND version = #{record.version} AND status IN ('DRAFT', 'RETURNED')
        </when>
        <otherwise>
          UPDATE md_tax_rate SET name = #{record.name}, rate = #{record.rate},
            updated_by = #{record.updatedBy}, version = version + 1
          WHERE id = #{record.id} AND version = #{record.version} AND status IN ('DRAFT', 'RETURNED')
        </otherwise>
      </choose>
      </script>
      """)
  int updateDictionary(@Param("resource") String resource, @Param("record") DictionaryRecord record);

  /**
   * Only the UPDATE target comes from the choose block; the SET and WHERE clauses are shared, so
   * each of the four tables must have the same workflow columns. The old review fields are cleared
   * exactly as in submitBankAccount.
   */
  @Update("""
      <script>
      <choose>
        <when test="resource == 'departments'">UPDATE md_department</when>
        <when test="resource == 'cost-categories'">UPDATE md_cost_category</when>
        <when test="resource == 'accounts'">UPDATE md_account</when>
        <otherwise>UPDATE md_tax_rate</otherwise>
      </choose>
      SET status = 'REVIEWING', submitted_by = #{actorId}, submitted_at = UTC_TIMESTAMP(3),
          reviewed_by = NULL, reviewed_at = NULL, review_opinion = NULL,
          updated_by = #{actorId}, version = version + 1
      WHERE id = #{id} AND version = #{version} AND status IN ('DRAFT', 'RETURNED')
      </script>
      """)
  int submitDictionary(@Param("resource") String resource, @Param("id") long id,
      @Param("version") long version, @Param("actorId") long actorId);

  /**
   * Same four-eyes rule as bank accounts and contracts. Inside a script block, the not-equal
   * operator must be written as &lt;&gt; because the text is parsed as XML.
   */
  @Update("""
      <script>
      <choose>
        <when test="resource == 'departments'">UPDATE md_department</when>
        <when test="resource == 'cost-categories'">UPDATE md_cost_category</when>
        <when test="resource == 'accounts'">UPDATE md_account</when>
        <otherwise>UPDATE md_tax_rate</otherwise>
      </choose>
      SET status = #{targetStatus}, reviewed_by = #{actorId}, reviewed_at = UTC_TIMESTAMP(3),
          review_opinion = #{opinion}, updated_by = #{actorId}, version = version + 1
      WHERE id = #{id} AND version = #{version} AND status = 'REVIEWING'
        AND submitted_by &lt;&gt; #{actorId}
      </script>
      """)
  int reviewDictionary(@Param("resource") String resource, @Param("id") long id,
      @Param("version") long version, @Param("actorId") long actorId,
      @Param("targetStatus") String targetStatus, @Param("opinion") String opinion);

  /**
   * Shares one SET and WHERE across the four tables. Only ACTIVE entries can be disabled, and
   * nothing else about the entry changes apart from updated_by and version.
   */
  @Update("""
      <script>
      <choose>
        <when test="resource == 'departments'">UPDATE md_department</when>
        <when test="resource == 'cost-categories'">UPDATE md_cost_category</when>
        <when test="resource == 'accounts'">UPDATE md_account</when>
        <otherwise>UPDATE md_tax_rate</otherwise>
      </choose>
      SET status = 'DISABLED', updated_by = #{actorId}, version = version + 1
      WHERE id = #{id} AND version = #{version} AND status = 'ACTIVE'
      </script>
      """)
  int disableDictionary(@Param("resource") String resource, @Param("id") long id,
      @Param("version") long version, @Param("actorId") long actorId);
}
