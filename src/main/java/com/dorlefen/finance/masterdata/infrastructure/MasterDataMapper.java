/*
 * Maps the company and counterparty master-data tables to MyBatis statements that create, read,
 * page, edit and move rows through a review workflow. Inserts always write DRAFT, edits and
 * submission are allowed only from DRAFT or RETURNED, submission moves a row to REVIEWING, a
 * review by someone other than the submitter sets whatever status the caller passes, and only
 * ACTIVE rows can be disabled. Every state-changing update also requires the caller's version and
 * increments it, so it returns the affected row count and 0 means a stale version, an unknown id
 * or a disallowed status. For each table, the list and count queries share one WHERE clause that
 * keeps only rows the user's active, currently valid iam_scope grants allow.
 */
package com.dorlefen.finance.masterdata.infrastructure;

import com.dorlefen.finance.masterdata.domain.CompanyRecord;
import com.dorlefen.finance.masterdata.domain.CounterpartyRecord;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface MasterDataMapper {

    /**
     * Inserts a new company with status fixed to DRAFT whatever the record holds; id, version, the
     * review fields and the timestamp columns are not in the column list. Returns the number of
     * inserted rows.
     */
    @Insert("""
            INSERT INTO md_company (
                public_id, business_no, name, normalized_tax_no, status, created_by, updated_by
            ) VALUES (
                #{publicId}, #{businessNo}, #{name}, #{normalizedTaxNo}, 'DRAFT', #{createdBy}, #{updatedBy}
            )
            """)
    int insertCompany(CompanyRecord company);

    /**
     * Fetches one company by public_id with no iam_scope condition, unlike listCompanies; MyBatis
     * returns null when no row matches and fails if more than one does.
     */
    @Select("""
            SELECT
            company.id, company.public_id, company.business_no, company.name, company.normalized_tax_no,
            company.status, company.version, company.created_by, company.updated_by,
            company.submitted_by, company.submitted_at, company.reviewed_by, company.reviewed_at,
            company.review_opinion, company.created_at, company.updated_at
            FROM md_company company WHERE company.public_id = #{publicId}
            """)
    CompanyRecord findCompany(String publicId);

    /**
     * Returns one page of companies the user may view under the given role. The EXISTS subquery
     * passes a company when the user holds an ACTIVE scope for that role with permission
     * masterdata:company:view, valid from now or earlier and not yet ended (a NULL valid_to never
     * ends), that is either GLOBAL or COMPANY-typed for this company's public_id; EXISTS keeps
     * each company once even when several scopes match. Keyword and status are added only when
     * non-null, so an empty keyword still yields LIKE '%%'. Sorting by updated_at then public_id
     * fixes the order of ties, so limit 20 with offset 40 reliably gives the third page.
     */
    @Select("""
            <script>
            SELECT
            company.id, company.public_id, company.business_no, company.name, company.normalized_tax_no,
            company.status, company.version, company.created_by, company.updated_by,
            company.submitted_by, company.submitted_at, company.reviewed_by, company.reviewed_at,
            company.review_opinion, company.created_at, company.updated_at
            FROM md_company company
            WHERE EXISTS (
                SELECT 1
                FROM iam_scope scope
                JOIN iam_role role ON role.id = scope.role_id
                JOIN iam_permission permission ON permission.id = scope.permission_id
                WHERE scope.user_id = #{userId}
                  AND role.code = #{roleCode}
                  AND permission.code = 'masterdata:company:view'
                  AND scope.status = 'ACTIVE'
                  AND scope.valid_from <![CDATA[<=]]> UTC_TIMESTAMP(3)
                  AND (scope.valid_to IS NULL OR scope.valid_to <![CDATA[>=]]> UTC_TIMESTAMP(3))
                  AND (scope.scope_type = 'GLOBAL'
                       OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id))
            )
            <if test="keyword != null">AND (company.business_no LIKE CONCAT('%', #{keyword}, '%') OR company.name LIKE CONCAT('%', #{keyword}, '%'))</if>
            <if test="status != null">AND company.status = #{status}</if>
            ORDER BY company.updated_at DESC, company.public_id ASC
            LIMIT #{limit} OFFSET #{offset}
            </script>
            """)
    @Results(id = "companyColumns", value = {
            @Result(column = "id", property = "id"), @Result(column = "public_id", property = "publicId"),
            @Result(column = "business_no", property = "businessNo"), @Result(column = "name", property = "name"),
            @Result(column = "normalized_tax_no", property = "normalizedTaxNo"), @Result(column = "status", property = "status"),
            @Result(column = "version", property = "version"), @Result(column = "created_by", property = "createdBy"),
            @Result(column = "updated_by", property = "updatedBy"), @Result(column = "submitted_by", property = "submittedBy"),
            @Result(column = "submitted_at", property = "submittedAt"), @Result(column = "reviewed_by", property = "reviewedBy"),
            @Result(column = "reviewed_at", property = "reviewedAt"), @Result(column = "review_opinion", property = "reviewOpinion"),
            @Result(column = "created_at", property = "createdAt"), @Result(column = "updated_at", property = "updatedAt")})
    List<CompanyRecord> listCompanies(@Param("userId") long userId, @Param("roleCode") String roleCode,
                                      @Param("keyword") String keyword, @Param("status") String status,
                                      @Param("limit") int limit, @Param("offset") int offset);

    /**
     * Counts exactly the rows listCompanies pages over, with the same scope subquery and optional
     * filters but no ORDER BY or LIMIT; if the two WHERE clauses drift apart, totals will disagree
     * with the pages returned.
     */
    @Select("""
            <script>
            SELECT COUNT(*)
            FROM md_company company
            WHERE EXISTS (
                SELECT 1
                FROM iam_scope scope
                JOIN iam_role role ON role.id = scope.role_id
                JOIN iam_permission permission ON permission.id = scope.permission_id
                WHERE scope.user_id = #{userId}
                  AND role.code = #{roleCode}
                  AND permission.code = 'masterdata:company:view'
                  AND scope.status = 'ACTIVE'
                  AND scope.valid_from <![CDATA[<=]]> UTC_TIMESTAMP(3)
                  AND (scope.valid_to IS NULL OR scope.valid_to <![CDATA[>=]]> UTC_TIMESTAMP(3))
                  AND (scope.scope_type = 'GLOBAL'
                       OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id))
            )
            <if test="keyword != null">AND (company.business_no LIKE CONCAT('%', #{keyword}, '%') OR company.name LIKE CONCAT('%', #{keyword}, '%'))</if>
            <if test="status != null">AND company.status = #{status}</if>
            </script>
            """)
    long countCompanies(@Param("userId") long userId, @Param("roleCode") String roleCode,
                        @Param("keyword") String keyword, @Param("status") String status);

    /**
     * Edits name and tax number under an optimistic-lock check: the row must still have the
     * version the caller read and be DRAFT or RETURNED, and version is then incremented. For
     * example, two editors both read version 3; the first update sets it to 4 and returns 1, the
     * second finds no row at version 3 and returns 0. business_no, status and the review fields
     * are not in the SET list.
     */
    @Update("""
            UPDATE md_company
            SET name = #{name}, normalized_tax_no = #{normalizedTaxNo}, updated_by = #{updatedBy},
                version = version + 1
            WHERE id = #{id} AND version = #{version} AND status IN ('DRAFT', 'RETURNED')
            """)
    int updateCompany(CompanyRecord company);

    /**
     * Moves a DRAFT or RETURNED company to REVIEWING under the same version check, recording
     * actorId and the current UTC time as submitter. Clearing reviewed_by, reviewed_at and
     * review_opinion stops a resubmitted RETURNED row from showing its previous review, and
     * submitted_by is the value reviewCompany compares to bar self-review.
     */
    @Update("""
            UPDATE md_company
            SET status = 'REVIEWING', submitted_by = #{actorId}, submitted_at = UTC_TIMESTAMP(3),
                reviewed_by = NULL, reviewed_at = NULL, review_opinion = NULL,
                updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status IN ('DRAFT', 'RETURNED')
            """)
    int submitCompany(@Param("id") long id, @Param("version") long version, @Param("actorId") long actorId);

    // The reviewer must not be the submitter.
    @Update("""
            UPDATE md_company
            SET status = #{targetStatus}, reviewed_by = #{actorId}, reviewed_at = UTC_TIMESTAMP(3),
                review_opinion = #{opinion}, updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status = 'REVIEWING' AND submitted_by <> #{actorId}
            """)
    int reviewCompany(@Param("id") long id, @Param("version") long version,
                      @Param("actorId") long actorId, @Param("targetStatus") String targetStatus,
                      @Param("opinion") String opinion);

    /**
     * Disables only an ACTIVE company at the expected version and returns 0 for any other status.
     * No statement here writes ACTIVE literally, so among these a row reaches ACTIVE only through
     * the targetStatus passed to reviewCompany.
     */
    @Update("""
            UPDATE md_company
            SET status = 'DISABLED', updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status = 'ACTIVE'
            """)
    int disableCompany(@Param("id") long id, @Param("version") long version, @Param("actorId") long actorId);

    /**
     * Inserts a counterparty as DRAFT like insertCompany, additionally writing type and contact
     * fields; any status in the record is ignored.
     */
    @Insert("""
            INSERT INTO md_counterparty (
                public_id, business_no, counterparty_type, name, normalized_tax_no, contact_name,
                contact_phone, status, created_by, updated_by
            ) VALUES (
                #{publicId}, #{businessNo}, #{counterpartyType}, #{name}, #{normalizedTaxNo}, #{contactName},
                #{contactPhone}, 'DRAFT', #{createdBy}, #{updatedBy}
            )
            """)
    int insertCounterparty(CounterpartyRecord counterparty);

    /**
     * Fetches one counterparty by public_id without any scope condition; MyBatis returns null when
     * nothing matches.
     */
    @Select("""
            SELECT counterparty.id, counterparty.public_id, counterparty.business_no, counterparty.counterparty_type,
            counterparty.name, counterparty.normalized_tax_no, counterparty.contact_name,
            counterparty.contact_phone, counterparty.status, counterparty.version,
            counterparty.created_by, counterparty.updated_by, counterparty.submitted_by,
            counterparty.submitted_at, counterparty.reviewed_by, counterparty.reviewed_at,
            counterparty.review_opinion, counterparty.created_at, counterparty.updated_at
            FROM md_counterparty counterparty WHERE counterparty.public_id = #{publicId}
            """)
    CounterpartyRecord findCounterparty(String publicId);

    /**
     * Pages counterparties with the same role, permission, ACTIVE and validity-window test as
     * listCompanies, but for masterdata:counterparty:view and with GLOBAL as the only accepted
     * scope type, so a user whose matching scopes are all COMPANY-typed gets an empty list. The
     * optional type filter sits beside keyword and status; ordering and LIMIT/OFFSET paging behave
     * as in listCompanies.
     */
    @Select("""
            <script>
            SELECT
            counterparty.id, counterparty.public_id, counterparty.business_no, counterparty.counterparty_type,
            counterparty.name, counterparty.normalized_tax_no, counterparty.contact_name,
            counterparty.contact_phone, counterparty.status, counterparty.version,
            counterparty.created_by, counterparty.updated_by, counterparty.submitted_by,
            counterparty.submitted_at, counterparty.reviewed_by, counterparty.reviewed_at,
            counterparty.review_opinion, counterparty.created_at, counterparty.updated_at
            FROM md_counterparty counterparty
            WHERE EXISTS (
                SELECT 1
                FROM iam_scope scope
                JOIN iam_role role ON role.id = scope.role_id
                JOIN iam_permission permission ON permission.id = scope.permission_id
                WHERE scope.user_id = #{userId}
                  AND role.code = #{roleCode}
                  AND permission.code = 'masterdata:counterparty:view'
                  AND scope.scope_type = 'GLOBAL'
                  AND scope.status = 'ACTIVE'
                  AND scope.valid_from <![CDATA[<=]]> UTC_TIMESTAMP(3)
                  AND (scope.valid_to IS NULL OR scope.valid_to <![CDATA[>=]]> UTC_TIMESTAMP(3))
            )
            <if test="keyword != null">AND (counterparty.business_no LIKE CONCAT('%', #{keyword}, '%') OR counterparty.name LIKE CONCAT('%', #{keyword}, '%'))</if>
            <if test="status != null">AND counterparty.status = #{status}</if>
            <if test="type != null">AND counterparty.counterparty_type = #{type}</if>
            ORDER BY counterparty.updated_at DESC, counterparty.public_id ASC
            LIMIT #{limit} OFFSET #{offset}
            </script>
            """)
    @Results(id = "counterpartyColumns", value = {
            @Result(column = "id", property = "id"), @Result(column = "public_id", property = "publicId"),
            @Result(column = "business_no", property = "businessNo"), @Result(column = "counterparty_type", property = "counterpartyType"),
            @Result(column = "name", property = "name"), @Result(column = "normalized_tax_no", property = "normalizedTaxNo"),
            @Result(column = "contact_name", property = "contactName"), @Result(column = "contact_phone", property = "contactPhone"),
            @Result(column = "status", property = "status"), @Result(column = "version", property = "version"),
            @Result(column = "created_by", property = "createdBy"), @Result(column = "updated_by", property = "updatedBy"),
            @Result(column = "submitted_by", property = "submittedBy"), @Result(column = "submitted_at", property = "submittedAt"),
            @Result(column = "reviewed_by", property = "reviewedBy"), @Result(column = "reviewed_at", property = "reviewedAt"),
            @Result(column = "review_opinion", property = "reviewOpinion"), @Result(column = "created_at", property = "createdAt"),
            @Result(column = "updated_at", property = "updatedAt")})
    List<CounterpartyRecord> listCounterparties(@Param("userId") long userId, @Param("roleCode") String roleCode,
                                                @Param("keyword") String keyword, @Param("status") String status,
                                                @Param("type") String type, @Param("limit") int limit, @Param("offset") int offset);

    /**
     * Counts what listCounterparties pages over, using the identical scope subquery and keyword,
     * status and type filters; the two must change together.
     */
    @Select("""
            <script>
            SELECT COUNT(*)
            FROM md_counterparty counterparty
            WHERE EXISTS (
                SELECT 1
                FROM iam_scope scope
                JOIN iam_role role ON role.id = scope.role_id
                JOIN iam_permission permission ON permission.id = scope.permission_id
                WHERE scope.user_id = #{userId}
                  AND role.code = #{roleCode}
                  AND permission.code = 'masterdata:counterparty:view'
                  AND scope.scope_type = 'GLOBAL'
                  AND scope.status = 'ACTIVE'
                  AND scope.valid_from <![CDATA[<=]]> UTC_TIMESTAMP(3)
                  AND (scope.valid_to IS NULL OR scope.valid_to <![CDATA[>=]]> UTC_TIMESTAMP(3))
            )
            <if test="keyword != null">AND (counterparty.business_no LIKE CONCAT('%', #{keyword}, '%') OR counterparty.name LIKE CONCAT('%', #{keyword}, '%'))</if>
            <if test="status != null">AND counterparty.status = #{status}</if>
            <if test="type != null">AND counterparty.counterparty_type = #{type}</if>
            </script>
            """)
    long countCounterparties(@Param("userId") long userId, @Param("roleCode") String roleCode,
                             @Param("keyword") String keyword, @Param("status") String status,
                             @Param("type") String type);

    /**
     * Edits a DRAFT or RETURNED counterparty under the version check and increments version;
     * unlike updateCompany it also sets counterparty_type and the contact fields, while
     * business_no is not in the SET list.
     */
    @Update("""
            UPDATE md_counterparty
            SET counterparty_type = #{counterpartyType}, name = #{name},
                normalized_tax_no = #{normalizedTaxNo}, contact_name = #{contactName},
                contact_phone = #{contactPhone}, updated_by = #{updatedBy}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status IN ('DRAFT', 'RETURNED')
            """)
    int updateCounterparty(CounterpartyRecord counterparty);

    /**
     * Same submission step as submitCompany for counterparties: REVIEWING, submitter and UTC time
     * recorded, old review fields cleared, version bumped, 0 when version or status do not match.
     */
    @Update("""
            UPDATE md_counterparty
            SET status = 'REVIEWING', submitted_by = #{actorId}, submitted_at = UTC_TIMESTAMP(3),
                reviewed_by = NULL, reviewed_at = NULL, review_opinion = NULL,
                updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status IN ('DRAFT', 'RETURNED')
            """)
    int submitCounterparty(@Param("id") long id, @Param("version") long version, @Param("actorId") long actorId);

    // The reviewer must not be the submitter.
    @Update("""
            UPDATE md_counterparty
            SET status = #{targetStatus}, reviewed_by = #{actorId}, reviewed_at = UTC_TIMESTAMP(3),
                review_opinion = #{opinion}, updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status = 'REVIEWING' AND submitted_by <> #{actorId}
            """)
    int reviewCounterparty(@Param("id") long id, @Param("version") long version,
                           @Param("actorId") long actorId, @Param("targetStatus") String targetStatus,
                           @Param("opinion") String opinion);

    /**
     * Disables only an ACTIVE counterparty at the expected version; as with companies, among these
     * statements ACTIVE can come only from the targetStatus given to reviewCounterparty.
     */
    @Update("""
            UPDATE md_counterparty
            SET status = 'DISABLED', updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status = 'ACTIVE'
            """)
    int disableCounterparty(@Param("id") long id, @Param("version") long version, @Param("actorId") long actorId);

    /**
     * Holds the sixteen company columns, qualified by the alias company, in the same order the
     * company selects list them; a query built from it must alias md_company as company. As an
     * interface field it is implicitly public static final.
     */
    String COMPANY_COLUMNS = """
            company.id, company.public_id, company.business_no, company.name, company.normalized_tax_no,
            company.status, company.version, company.created_by, company.updated_by,
            company.submitted_by, company.submitted_at, company.reviewed_by, company.reviewed_at,
            company.review_opinion, company.created_at, company.updated_at
            """;

    /**
     * Counterparty version of COMPANY_COLUMNS, qualified by the alias counterparty and naming the
     * nineteen columns that counterpartyColumns maps.
     */
    String COUNTERPARTY_COLUMNS = """
            counterparty.id, counterparty.public_id, counterparty.business_no, counterparty.counterparty_type,
            counterparty.name, counterparty.normalized_tax_no, counterparty.contact_name,
            counterparty.contact_phone, counterparty.status, counterparty.version,
            counterparty.created_by, counterparty.updated_by, counterparty.submitted_by,
            counterparty.submitted_at, counterparty.reviewed_by, counterparty.reviewed_at,
            counterparty.review_opinion, counterparty.created_at, counterparty.updated_at
            """;
}
