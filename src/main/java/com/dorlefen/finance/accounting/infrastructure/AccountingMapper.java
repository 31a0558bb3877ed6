/*
 * Gives the accounting module its database access through MyBatis annotations. It covers scoped,
 * paged lists of accounting events and vouchers, detail lookups, row locks, and the status steps
 * that move a voucher from draft through approval, export, result recording and verification.
 * Events and vouchers point at each other (acc_event.voucher_id and acc_voucher.event_id), so a
 * voucher change is usually paired with an event change, such as markEventDrafted after
 * insertVoucher or releaseVoidedEvent after voidVoucher. Most updates succeed only while the row
 * still has the expected version and status, bump version by one and return the affected-row
 * count. Lock methods use FOR UPDATE and hold their lock only inside an open transaction.
 */
package com.dorlefen.finance.accounting.infrastructure;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * MyBatis builds the implementation at runtime from the SQL in each annotation. The shared
 * text-block constants below are concatenated into several statements, so editing a constant
 * changes every query that uses it.
 */
@Mapper
public interface AccountingMapper {

    /**
     * Column list and joins shared by every event read; EventRow takes these columns in exactly
     * this order. Each of the four source joins is gated on event.source_type, so only the table
     * matching the type can contribute, and COALESCE picks that source's business number. For a
     * source_type outside RECEIPT, INVOICE, PAYABLE, PAYMENT and PAYMENT_REFUND,
     * source_business_no is NULL. The block ends with a newline and an escaped space, which keeps
     * an appended WHERE apart from the last join.
     */
    String EVENT_SELECT = """
            SELECT event.id, event.public_id, event.business_no, event.event_type, event.source_type,
                   event.source_public_id,
                   COALESCE(source_receipt.business_no, source_invoice.business_no,
                            source_payable.business_no, source_payment.business_no) AS source_business_no,
                   event.source_version, event.event_sequence,
                   event.source_event_key, event.company_id, company.public_id AS company_public_id,
                   company.business_no AS company_code, company.name AS company_name,
                   event.project_id, project.public_id AS project_public_id,
                   project.business_no AS project_code, project.name AS project_name,
                   event.counterparty_id, counterparty.public_id AS counterparty_public_id,
                   counterparty.business_no AS counterparty_code, counterparty.name AS counterparty_name,
                   event.business_date, event.period, event.amount, event.currency, event.status,
                   event.voucher_id, voucher.public_id AS voucher_public_id, voucher.status AS voucher_status,
                   event.version, event.created_at
            FROM acc_event event
            JOIN md_company company ON company.id = event.company_id
            LEFT JOIN md_project project ON project.id = event.project_id
            LEFT JOIN md_counterparty counterparty ON counterparty.id = event.counterparty_id
            LEFT JOIN acc_voucher voucher ON voucher.id = event.voucher_id
            LEFT JOIN fin_receipt source_receipt
              ON event.source_type = 'RECEIPT' AND source_receipt.public_id = event.source_public_id
            LEFT JOIN fin_invoice source_invoice
              ON event.source_type = 'INVOICE' AND source_invoice.public_id = event.source_public_id
            LEFT JOIN fin_payable source_payable
              ON event.source_type = 'PAYABLE' AND source_payable.public_id = event.source_public_id
            LEFT JOIN fin_payment_request source_payment
              ON event.source_type IN ('PAYMENT', 'PAYMENT_REFUND')
             AND source_payment.public_id = event.source_public_id
            \s""";

    /**
     * Column list and joins for voucher reads, mapped by position onto VoucherRow. The inner join
     * to acc_event supplies event_amount and the event numbers, so a voucher whose event row is
     * missing is not returned. The four iam_user joins turn user ids into display names; they are
     * LEFT joins because those ids stay null until the matching step happens. export_file_id comes
     * through the export batch and is null before export.
     */
    String VOUCHER_SELECT = """
            SELECT voucher.id, voucher.public_id, voucher.business_no, voucher.event_id,
                   event.public_id AS event_public_id, event.business_no AS event_business_no,
                   voucher.company_id, company.public_id AS company_public_id,
                   company.business_no AS company_code, company.name AS company_name,
                   voucher.project_id, project.public_id AS project_public_id,
                   project.business_no AS project_code, project.name AS project_name,
                   voucher.rule_version, CAST(voucher.rule_snapshot_json AS CHAR) AS rule_snapshot_json,
                   voucher.period, voucher.business_date, voucher.summary, event.amount AS event_amount,
                   voucher.debit_total, voucher.credit_total, voucher.status,
                   voucher.submitted_by, submitter.display_name AS submitted_by_name,
                   voucher.reviewed_by, reviewer.display_name AS reviewed_by_name,
                   voucher.exported_at, voucher.export_sha256, voucher.export_batch_no,
                   export_file.public_id AS export_file_id,
                   voucher.external_voucher_no, voucher.result_at, voucher.result_recorded_by,
                   recorder.display_name AS result_recorded_by_name, voucher.result_recorded_at,
                   voucher.result_record_remark,
                   voucher.result_verified_by, verifier.display_name AS result_verified_by_name,
                   voucher.result_verified_at, voucher.result_verify_opinion, voucher.result_cycle_no,
                   voucher.void_reason,
                   voucher.last_change_reason, voucher.created_by, voucher.updated_by,
                   voucher.version, voucher.created_at, voucher.updated_at
            FROM acc_voucher voucher
            JOIN acc_event event ON event.id = voucher.event_id
            JOIN md_company company ON company.id = voucher.company_id
            LEFT JOIN md_project project ON project.id = voucher.project_id
            LEFT JOIN iam_user submitter ON submitter.id = voucher.submitted_by
            LEFT JOIN iam_user reviewer ON reviewer.id = voucher.reviewed_by
            LEFT JOIN iam_user recorder ON recorder.id = voucher.result_recorded_by
            LEFT JOIN iam_user verifier ON verifier.id = voucher.result_verified_by
            LEFT JOIN acc_export_batch export_batch ON export_batch.voucher_id = voucher.id
            LEFT JOIN file_object export_file ON export_file.id = export_batch.file_id
            \s""";

    /**
     * Permission test placed after WHERE in the event list and count queries. A row passes if the
     * user holds an active, currently valid 'accounting:event:view' scope under the given role
     * that is global or matches the event's company or project, with no amount limit or one at
     * least the event amount. It refers to the aliases event, company and project, and it uses
     * &lt; escapes that only become < inside a <script> statement. Example: a PROJECT scope with
     * amount_limit 5000 shows an event of 4999.99 but not one of 5000.01.
     */
    String EVENT_SCOPE = """
             EXISTS (
              SELECT 1
              FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId}
                AND role.code = #{roleCode}
                AND permission.code = 'accounting:event:view'
                AND scope.status = 'ACTIVE'
                AND scope.valid_from &lt;= UTC_TIMESTAMP(3)
                AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
                AND (
                  scope.scope_type = 'GLOBAL'
                  OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                  OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id)
                )
                AND (scope.amount_limit IS NULL OR event.amount &lt;= scope.amount_limit)
            )
            \s""";

    /**
     * Same test as EVENT_SCOPE, but for the 'accounting:voucher:view' permission. The amount
     * checked is still the event amount, so every query using this fragment must join acc_event as
     * event. A change to one scope fragment is not carried into the other.
     */
    String VOUCHER_SCOPE = """
             EXISTS (
              SELECT 1
              FROM iam_scope scope
              JOIN iam_role role ON role.id = scope.role_id
              JOIN iam_permission permission ON permission.id = scope.permission_id
              WHERE scope.user_id = #{userId}
                AND role.code = #{roleCode}
                AND permission.code = 'accounting:voucher:view'
                AND scope.status = 'ACTIVE'
                AND scope.valid_from &lt;= UTC_TIMESTAMP(3)
                AND (scope.valid_to IS NULL OR scope.valid_to >= UTC_TIMESTAMP(3))
                AND (
                  scope.scope_type = 'GLOBAL'
                  OR (scope.scope_type = 'COMPANY' AND scope.company_public_id = company.public_id)
                  OR (scope.scope_type = 'PROJECT' AND scope.project_public_id = project.public_id)
                )
                AND (scope.amount_limit IS NULL OR event.amount &lt;= scope.amount_limit)
            )
            \s""";

    /**
     * Returns active accounts only, sorted by code. findAccount reads a single account whatever
     * its status.
     */
    @Select("""
            SELECT account.id, account.public_id, account.code, account.name,
                   account.account_type, account.auxiliary_required, account.status
            FROM md_account account
            WHERE account.status = 'ACTIVE'
            ORDER BY account.code
            """)
    List<AccountRow> listAccounts();

    /**
     * Returns one page of events the user may see. Each optional filter is added only when its
     * parameter is non-null. With no status, VOID events are hidden, but passing 'VOID' explicitly
     * shows them. keyword matches any substring of the event number, the source public id or the
     * project name. orderBy is spliced in as raw SQL text through ${}, not bound like the #{}
     * parameters. event.public_id is appended as a tiebreaker so rows with equal sort keys keep a
     * fixed order across pages. Example: a third page of 20 rows uses limit 20, offset 40.
     */
    @Select("<script>\n" + EVENT_SELECT + "WHERE" + EVENT_SCOPE + """
              <if test="status != null">AND event.status = #{status}</if>
              <if test="status == null">AND event.status &lt;&gt; 'VOID'</if>
              <if test="period != null">AND event.period = #{period}</if>
              <if test="projectId != null">AND project.public_id = #{projectId}</if>
              <if test="eventType != null">AND event.event_type = #{eventType}</if>
              <if test="keyword != null">
                AND (event.business_no LIKE CONCAT('%', #{keyword}, '%')
                     OR event.source_public_id LIKE CONCAT('%', #{keyword}, '%')
                     OR project.name LIKE CONCAT('%', #{keyword}, '%'))
              </if>
            ORDER BY ${orderBy}, event.public_id ASC
            LIMIT #{limit} OFFSET #{offset}
            </script>
            """)
    List<EventRow> listEvents(@Param("userId") long userId, @Param("roleCode") String roleCode,
                              @Param("status") String status, @Param("period") String period,
                              @Param("projectId") String projectId, @Param("eventType") String eventType,
                              @Param("keyword") String keyword, @Param("orderBy") String orderBy,
                              @Param("limit") int limit, @Param("offset") int offset);

    /**
     * Counts rows for the same filters as listEvents, so its WHERE clause has to stay in step with
     * listEvents or the count and the pages disagree. It drops the voucher and source joins
     * because neither the filters nor the scope test read them. It keeps company and project,
     * which the scope test needs.
     */
    @Select("""
            <script>
            SELECT COUNT(*)
            FROM acc_event event
            JOIN md_company company ON company.id = event.company_id
            LEFT JOIN md_project project ON project.id = event.project_id
            WHERE""" + EVENT_SCOPE + """
              <if test="status != null">AND event.status = #{status}</if>
              <if test="status == null">AND event.status &lt;&gt; 'VOID'</if>
              <if test="period != null">AND event.period = #{period}</if>
              <if test="projectId != null">AND project.public_id = #{projectId}</if>
              <if test="eventType != null">AND event.event_type = #{eventType}</if>
              <if test="keyword != null">
                AND (event.business_no LIKE CONCAT('%', #{keyword}, '%')
                     OR event.source_public_id LIKE CONCAT('%', #{keyword}, '%')
                     OR project.name LIKE CONCAT('%', #{keyword}, '%'))
              </if>
            </script>
            """)
    long countEvents(@Param("userId") long userId, @Param("roleCode") String roleCode,
                     @Param("status") String status, @Param("period") String period,
                     @Param("projectId") String projectId, @Param("eventType") String eventType,
                     @Param("keyword") String keyword);

    /**
     * Returns one page of vouchers. The tab value picks a status group through <choose>: 'all'
     * hides VOID, 'draft' covers DRAFT and RETURNED, 'exported' covers APPROVED and EXPORTED. A
     * null or unknown tab adds no status condition, so VOID rows then appear. The status filter is
     * ANDed on top of the tab, so tab 'draft' with status 'REVIEWING' returns nothing.
     * externalVoucherNo is a substring match. orderBy is raw SQL text via ${}, with
     * voucher.public_id as the tiebreaker.
     */
    @Select("<script>\n" + VOUCHER_SELECT + "WHERE" + VOUCHER_SCOPE + """
              <choose>
                <when test="tab == 'all'">AND voucher.status &lt;&gt; 'VOID'</when>
                <when test="tab == 'draft'">AND voucher.status IN ('DRAFT', 'RETURNED')</when>
                <when test="tab == 'review'">AND voucher.status = 'REVIEWING'</when>
                <when test="tab == 'exported'">AND voucher.status IN ('APPROVED', 'EXPORTED')</when>
                <when test="tab == 'result'">AND voucher.status = 'RESULT_RECORDED'</when>
                <when test="tab == 'completed'">AND voucher.status = 'COMPLETED'</when>
                <when test="tab == 'reversed'">AND voucher.status = 'RESULT_REVERSED'</when>
                <when test="tab == 'void'">AND voucher.status = 'VOID'</when>
              </choose>
              <if test="period != null">AND voucher.period = #{period}</if>
              <if test="projectId != null">AND project.public_id = #{projectId}</if>
              <if test="eventType != null">AND event.event_type = #{eventType}</if>
              <if test="status != null">AND voucher.status = #{status}</if>
              <if test="externalVoucherNo != null">AND voucher.external_voucher_no LIKE CONCAT('%', #{externalVoucherNo}, '%')</if>
              <if test="keyword != null">
                AND (voucher.business_no LIKE CONCAT('%', #{keyword}, '%')
                     OR event.business_no LIKE CONCAT('%', #{keyword}, '%')
                     OR voucher.summary LIKE CONCAT('%', #{keyword}, '%')
                     OR project.name LIKE CONCAT('%', #{keyword}, '%'))
              </if>
            ORDER BY ${orderBy}, voucher.public_id ASC
            LIMIT #{limit} OFFSET #{offset}
            </script>
            """)
    List<VoucherRow> listVouchers(@Param("userId") long userId, @Param("roleCode") String roleCode,
                                  @Param("tab") String tab, @Param("period") String period,
                                  @Param("projectId") String projectId, @Param("eventType") String eventType,
                                  @Param("status") String status, @Param("externalVoucherNo") String externalVoucherNo,
                                  @Param("keyword") String keyword, @Param("orderBy") String orderBy,
                                  @Param("limit") int limit, @Param("offset") int offset);

    /**
     * Counts rows for listVouchers using the same tab and filter logic. It keeps the acc_event
     * join because the scope test and the eventType and keyword filters all read event columns.
     */
    @Select("""
            <script>
            SELECT COUNT(*)
            FROM acc_voucher voucher
            JOIN acc_event event ON event.id = voucher.event_id
            JOIN md_company company ON company.id = voucher.company_id
            LEFT JOIN md_project project ON project.id = voucher.project_id
            WHERE""" + VOUCHER_SCOPE + """
              <choose>
                <when test="tab == 'all'">AND voucher.status &lt;&gt; 'VOID'</when>
                <when test="tab == 'draft'">AND voucher.status IN ('DRAFT', 'RETURNED')</when>
                <when test="tab == 'review'">AND voucher.status = 'REVIEWING'</when>
                <when test="tab == 'exported'">AND voucher.status IN ('APPROVED', 'EXPORTED')</when>
                <when test="tab == 'result'">AND voucher.status = 'RESULT_RECORDED'</when>
                <when test="tab == 'completed'">AND voucher.status = 'COMPLETED'</when>
                <when test="tab == 'reversed'">AND voucher.status = 'RESULT_REVERSED'</when>
                <when test="tab == 'void'">AND voucher.status = 'VOID'</when>
              </choose>
              <if test="period != null">AND voucher.period = #{period}</if>
              <if test="projectId != null">AND project.public_id = #{projectId}</if>
              <if test="eventType != null">AND event.event_type = #{eventType}</if>
              <if test="status != null">AND voucher.status = #{status}</if>
              <if test="externalVoucherNo != null">AND voucher.external_voucher_no LIKE CONCAT('%', #{externalVoucherNo}, '%')</if>
              <if test="keyword != null">
                AND (voucher.business_no LIKE CONCAT('%', #{keyword}, '%')
                     OR event.business_no LIKE CONCAT('%', #{keyword}, '%')
                     OR voucher.summary LIKE CONCAT('%', #{keyword}, '%')
                     OR project.name LIKE CONCAT('%', #{keyword}, '%'))
              </if>
            </script>
            """)
    long countVouchers(@Param("userId") long userId, @Param("roleCode") String roleCode,
                       @Param("tab") String tab, @Param("period") String period,
                       @Param("projectId") String projectId, @Param("eventType") String eventType,
                       @Param("status") String status, @Param("externalVoucherNo") String externalVoucherNo,
                       @Param("keyword") String keyword);

    /**
     * Looks up an event by public id without applying any permission scope, and returns null when
     * nothing matches. This is plain SQL rather than a <script>, so ' WHERE' is appended directly.
     */
    @Select(EVENT_SELECT + " WHERE event.public_id = #{publicId}")
    EventRow findEvent(String publicId);

    /**
     * Returns the same row as findEvent, addressed by internal id.
     */
    @Select(EVENT_SELECT + " WHERE event.id = #{id}")
    EventRow findEventById(long id);

    /**
     * Reads an event and locks the rows it reads until the surrounding transaction ends, so two
     * writers that both lock first cannot interleave their status changes. The version returned
     * here is the one markEventDrafted compares against.
     */
    @Select(EVENT_SELECT + " WHERE event.id = #{id} FOR UPDATE")
    EventRow lockEvent(long id);

    /**
     * Returns voucher detail by public id without scope filtering, or null if there is no match.
     */
    @Select(VOUCHER_SELECT + " WHERE voucher.public_id = #{publicId}")
    VoucherRow findVoucher(String publicId);

    /**
     * Same as findVoucher, keyed by internal id.
     */
    @Select(VOUCHER_SELECT + " WHERE voucher.id = #{id}")
    VoucherRow findVoucherById(long id);

    /**
     * Locks the bare voucher row with no joins. It returns only what the state steps read: status,
     * the actor columns, result_cycle_no and version. Each guarded UPDATE compares against this
     * version and raises it by one on success. Example: lock at version 7, and approveVoucher(id,
     * 7, actor) sets 8; a second call with 7 then returns 0.
     */
    @Select("""
            SELECT id, public_id, event_id, company_id, project_id, period, business_date,
                   summary, debit_total, credit_total, status, submitted_by, reviewed_by,
                   result_recorded_by, result_verified_by, result_cycle_no, version, created_by
            FROM acc_voucher WHERE id = #{id} FOR UPDATE
            """)
    VoucherLock lockVoucher(long id);

    /**
     * Returns the journal lines of one voucher in line_no order. The account join brings each
     * line's account code, name, auxiliary flag and current status. auxiliary_json is cast to text
     * and is null when the line was stored without one.
     */
    @Select("""
            SELECT entry.id, entry.public_id, entry.line_no, entry.direction, entry.account_id,
                   account.public_id AS account_public_id, account.code AS account_code,
                   account.name AS account_name, account.auxiliary_required,
                   account.status AS account_status,
                   entry.amount, entry.summary, CAST(entry.auxiliary_json AS CHAR) AS auxiliary_json
            FROM acc_voucher_entry entry
            JOIN md_account account ON account.id = entry.account_id
            WHERE entry.voucher_id = #{voucherId}
            ORDER BY entry.line_no
            """)
    List<EntryRow> listEntries(long voucherId);

    /**
     * Returns one account by public id in any status, or null if absent. The status column lets a
     * caller tell an inactive account apart.
     */
    @Select("""
            SELECT account.id, account.public_id, account.code, account.name,
                   account.account_type, account.auxiliary_required, account.status
            FROM md_account account WHERE account.public_id = #{publicId}
            """)
    AccountRow findAccount(String publicId);

    /**
     * Returns the internal id of the active account with this code. It is null when no such
     * account exists or it is inactive; the boxed Long lets a missing row map to null.
     */
    @Select("SELECT id FROM md_account WHERE code = #{code} AND status = 'ACTIVE'")
    Long activeAccountId(String code);

    /**
     * Chooses the accounting rule template for a rule version. Among active parameter versions
     * that are already effective and whose JSON field ruleVersion equals the argument, the highest
     * version_no wins. Example: effective rows with version_no 3 and 5 give 5, and a version_no 6
     * whose effective_at is in the future is ignored. Returns null when no row qualifies. Plain
     * SQL, so <= is written literally here.
     */
    @Select("""
            SELECT id, public_id, version_no, CAST(value_json AS CHAR) AS value_json, status
            FROM sys_parameter_version
            WHERE parameter_group = 'ACCOUNTING_RULE_TEMPLATE'
              AND status = 'ACTIVE' AND effective_at IS NOT NULL
              AND effective_at <= UTC_TIMESTAMP(3)
              AND JSON_UNQUOTE(JSON_EXTRACT(value_json, '$.ruleVersion')) = #{ruleVersion}
            ORDER BY version_no DESC
            LIMIT 1
            """)
    RuleParameterRow findAccountingRuleTemplate(String ruleVersion);

    /**
     * Creates a voucher in DRAFT with debit_total and credit_total both taken from the single
     * amount, so a new voucher starts balanced. created_by and updated_by are the same actor.
     * ruleSnapshotJson must be valid JSON or the CAST fails the insert. projectId may be null. The
     * generated key is not returned; voucherId finds the new row by the public id passed here.
     */
    @Insert("""
            INSERT INTO acc_voucher (
              public_id, business_no, event_id, company_id, project_id, rule_version, rule_snapshot_json,
              period, business_date,
              summary, debit_total, credit_total, status, created_by, updated_by
            ) VALUES (
              #{publicId}, #{businessNo}, #{eventId}, #{companyId}, #{projectId}, #{ruleVersion},
              CAST(#{ruleSnapshotJson} AS JSON), #{period}, #{businessDate},
              #{summary}, #{amount}, #{amount}, 'DRAFT', #{actorId}, #{actorId}
            )
            """)
    int insertVoucher(@Param("publicId") String publicId, @Param("businessNo") String businessNo,
                      @Param("eventId") long eventId, @Param("companyId") long companyId,
                      @Param("projectId") Long projectId, @Param("ruleVersion") String ruleVersion,
                      @Param("ruleSnapshotJson") String ruleSnapshotJson,
                      @Param("period") String period, @Param("businessDate") LocalDate businessDate,
                      @Param("summary") String summary, @Param("amount") BigDecimal amount,
                      @Param("actorId") long actorId);

    /**
     * Returns the internal id for a voucher public id, or null when there is none. It pairs with
     * insertVoucher, which does not return its key.
     */
    @Select("SELECT id FROM acc_voucher WHERE public_id = #{publicId}")
    Long voucherId(String publicId);

    /**
     * Adds one journal line. Through the CASE, a null auxiliaryJson is stored as SQL NULL; any
     * other value is cast to JSON and must parse. lineNo comes from the caller, and listEntries
     * sorts on it.
     */
    @Insert("""
            INSERT INTO acc_voucher_entry
              (public_id, voucher_id, line_no, direction, account_id, amount, summary, auxiliary_json)
            VALUES
              (#{publicId}, #{voucherId}, #{lineNo}, #{direction}, #{accountId}, #{amount}, #{summary},
               CASE WHEN #{auxiliaryJson} IS NULL THEN NULL ELSE CAST(#{auxiliaryJson} AS JSON) END)
            """)
    int insertEntry(@Param("publicId") String publicId, @Param("voucherId") long voucherId,
                    @Param("lineNo") int lineNo, @Param("direction") String direction,
                    @Param("accountId") long accountId, @Param("amount") BigDecimal amount,
                    @Param("summary") String summary, @Param("auxiliaryJson") String auxiliaryJson);

    /**
     * Links a pending event to its new voucher by setting DRAFTED and voucher_id. It applies only
     * while the event is still PENDING at the version read earlier, for example through lockEvent.
     * A return of 0 means the event was already drafted or otherwise changed, and no link was
     * written.
     */
    @Update("""
            UPDATE acc_event
            SET status = 'DRAFTED', voucher_id = #{voucherId}, version = version + 1
            WHERE id = #{eventId} AND version = #{version} AND status = 'PENDING'
            """)
    int markEventDrafted(@Param("eventId") long eventId, @Param("voucherId") long voucherId,
                         @Param("version") long version);

    /**
     * Edits a voucher's header and totals only while it is DRAFT or RETURNED at the expected
     * version. The reason goes into last_change_reason. Entries are not touched here;
     * deleteEntries and insertEntry replace them separately.
     */
    @Update("""
            UPDATE acc_voucher
            SET period = #{period}, business_date = #{businessDate}, summary = #{summary},
                debit_total = #{debitTotal}, credit_total = #{creditTotal},
                last_change_reason = #{changeReason}, updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status IN ('DRAFT', 'RETURNED')
            """)
    int updateVoucher(@Param("id") long id, @Param("version") long version,
                      @Param("period") String period, @Param("businessDate") LocalDate businessDate,
                      @Param("summary") String summary, @Param("debitTotal") BigDecimal debitTotal,
                      @Param("creditTotal") BigDecimal creditTotal, @Param("changeReason") String changeReason,
                      @Param("actorId") long actorId);

    /**
     * Removes every line of a voucher, with no status or version condition, and returns how many
     * were removed. New lines are then added through insertEntry.
     */
    @Delete("DELETE FROM acc_voucher_entry WHERE voucher_id = #{voucherId}")
    int deleteEntries(long voucherId);

    /**
     * Writes an audit row for a voucher edit, holding the reason and before and after snapshots.
     * Both snapshot strings are cast to JSON, so malformed text fails the insert.
     */
    @Insert("""
            INSERT INTO acc_voucher_change
              (public_id, voucher_id, reason, before_json, after_json, changed_by)
            VALUES
              (#{publicId}, #{voucherId}, #{reason}, CAST(#{beforeJson} AS JSON), CAST(#{afterJson} AS JSON), #{actorId})
            """)
    int insertChange(@Param("publicId") String publicId, @Param("voucherId") long voucherId,
                     @Param("reason") String reason, @Param("beforeJson") String beforeJson,
                     @Param("afterJson") String afterJson, @Param("actorId") long actorId);

    /**
     * Moves a voucher from DRAFT or RETURNED to REVIEWING and records the submitter. reviewed_by
     * is cleared so a resubmitted voucher does not still show the reviewer who sent it back.
     */
    @Update("""
            UPDATE acc_voucher
            SET status = 'REVIEWING', submitted_by = #{actorId}, reviewed_by = NULL,
                updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status IN ('DRAFT', 'RETURNED')
            """)
    int submitVoucher(@Param("id") long id, @Param("version") long version, @Param("actorId") long actorId);

    /**
     * Moves a voucher from REVIEWING to RETURNED. The reviewer's opinion is stored in
     * last_change_reason, the same column updateVoucher uses for edit reasons, so whichever ran
     * last wins.
     */
    @Update("""
            UPDATE acc_voucher
            SET status = 'RETURNED', reviewed_by = #{actorId}, last_change_reason = #{opinion},
                updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status = 'REVIEWING'
            """)
    int returnVoucher(@Param("id") long id, @Param("version") long version,
                      @Param("opinion") String opinion, @Param("actorId") long actorId);

    /**
     * Moves a voucher from REVIEWING to APPROVED and records the reviewer; like the other steps,
     * it needs the expected version.
     */
    @Update("""
            UPDATE acc_voucher
            SET status = 'APPROVED', reviewed_by = #{actorId}, updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status = 'REVIEWING'
            """)
    int approveVoucher(@Param("id") long id, @Param("version") long version, @Param("actorId") long actorId);

    /**
     * Moves a voucher from APPROVED to EXPORTED. It stamps exported_at with the database's UTC
     * clock and stores the export hash and batch number on the voucher. The batch row itself is
     * written by insertExportBatch.
     */
    @Update("""
            UPDATE acc_voucher
            SET status = 'EXPORTED', exported_at = UTC_TIMESTAMP(3), export_sha256 = #{sha256},
                export_batch_no = #{batchNo}, updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status = 'APPROVED'
            """)
    int markExported(@Param("id") long id, @Param("version") long version,
                     @Param("sha256") String sha256, @Param("batchNo") String batchNo,
                     @Param("actorId") long actorId);

    /**
     * Moves a voucher from EXPORTED to RESULT_RECORDED, storing the external voucher number,
     * result date and remark. The verification fields are cleared so a result recorded after
     * reopenResult carries no earlier verdict.
     */
    @Update("""
            UPDATE acc_voucher
            SET status = 'RESULT_RECORDED', external_voucher_no = #{externalVoucherNo},
                result_at = #{resultAt}, result_record_remark = #{remark}, result_recorded_by = #{actorId},
                result_recorded_at = UTC_TIMESTAMP(3), result_verified_by = NULL,
                result_verified_at = NULL, result_verify_opinion = NULL,
                updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status = 'EXPORTED'
            """)
    int recordResult(@Param("id") long id, @Param("version") long version,
                     @Param("externalVoucherNo") String externalVoucherNo,
                     @Param("resultAt") LocalDate resultAt, @Param("remark") String remark,
                     @Param("actorId") long actorId);

    /**
     * Moves a voucher from RESULT_RECORDED to COMPLETED, recording who verified it, when (database
     * UTC time) and with what opinion.
     */
    @Update("""
            UPDATE acc_voucher
            SET status = 'COMPLETED', result_verified_by = #{actorId},
                result_verified_at = UTC_TIMESTAMP(3), result_verify_opinion = #{opinion},
                updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status = 'RESULT_RECORDED'
            """)
    int verifyResult(@Param("id") long id, @Param("version") long version,
                     @Param("opinion") String opinion, @Param("actorId") long actorId);

    /**
     * Moves a voucher from COMPLETED to RESULT_REVERSED. Only status, actor and version change, so
     * the recorded and verified result fields stay readable until reopenResult clears them.
     */
    @Update("""
            UPDATE acc_voucher
            SET status = 'RESULT_REVERSED', updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status = 'COMPLETED'
            """)
    int reverseResult(@Param("id") long id, @Param("version") long version, @Param("actorId") long actorId);

    /**
     * Moves the event from COMPLETED back to DRAFTED, but only while it still points at this
     * voucher. There is no version check. A 0 return means the event was not completed or is
     * linked to another voucher.
     */
    @Update("""
            UPDATE acc_event
            SET status = 'DRAFTED', version = version + 1
            WHERE id = #{eventId} AND voucher_id = #{voucherId} AND status = 'COMPLETED'
            """)
    int reopenCompletedEvent(@Param("eventId") long eventId, @Param("voucherId") long voucherId);

    /**
     * Moves a voucher from RESULT_REVERSED back to EXPORTED. It wipes every result and
     * verification field and raises result_cycle_no by one. The cycle number scopes result files:
     * once the cycle goes from 1 to 2, files attached under cycle 1 drop out of listResultFiles.
     */
    @Update("""
            UPDATE acc_voucher
            SET status = 'EXPORTED', external_voucher_no = NULL, result_at = NULL,
                result_recorded_by = NULL, result_recorded_at = NULL, result_record_remark = NULL,
                result_verified_by = NULL, result_verified_at = NULL, result_verify_opinion = NULL,
                result_cycle_no = result_cycle_no + 1,
                updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status = 'RESULT_REVERSED'
            """)
    int reopenResult(@Param("id") long id, @Param("version") long version,
                     @Param("actorId") long actorId);

    /**
     * Moves a voucher from DRAFT or RETURNED to VOID with a reason; no later status can be voided
     * through this statement. releaseVoidedEvent then frees the linked event.
     */
    @Update("""
            UPDATE acc_voucher
            SET status = 'VOID', void_reason = #{reason}, updated_by = #{actorId}, version = version + 1
            WHERE id = #{id} AND version = #{version} AND status IN ('DRAFT', 'RETURNED')
            """)
    int voidVoucher(@Param("id") long id, @Param("version") long version,
                    @Param("reason") String reason, @Param("actorId") long actorId);

    /**
     * Sets a DRAFTED event to the status the caller passes, with no version check; events in any
     * other status are left unchanged and the method returns 0.
     */
    @Update("""
            UPDATE acc_event SET status = #{status}, version = version + 1
            WHERE id = #{eventId} AND status = 'DRAFTED'
            """)
    int completeEvent(@Param("eventId") long eventId, @Param("status") String status);

    /**
     * Counts earlier result actions in the same company and period that recorded this external
     * voucher number; a non-zero count means the number was used before. It reads only the action
     * history, not the current voucher rows.
     */
    @Select("""
            SELECT COUNT(*)
            FROM acc_voucher_result_action
            WHERE company_id = #{companyId} AND period = #{period}
              AND historical_external_voucher_no = #{externalVoucherNo}
            """)
    int historicalExternalVoucherNoExists(@Param("companyId") long companyId, @Param("period") String period,
                                          @Param("externalVoucherNo") String externalVoucherNo);

    /**
     * Returns the next result-action sequence for a voucher: the highest so far plus one, or 1
     * through COALESCE when there are none yet. Example: with actions 1, 2 and 3 present it
     * returns 4.
     */
    @Select("""
            SELECT COALESCE(MAX(sequence_no), 0) + 1
            FROM acc_voucher_result_action
            WHERE voucher_id = #{voucherId}
            """)
    int nextResultActionSequence(long voucherId);

    /**
     * Appends one entry to a voucher's result history. It stores the sequence from
     * nextResultActionSequence, the result cycle, action type, reason, a JSON snapshot that must
     * parse, and the voucher versions before and after the step.
     */
    @Insert("""
            INSERT INTO acc_voucher_result_action (
              public_id, voucher_id, company_id, period, sequence_no, result_cycle_no, action_type,
              reason, historical_external_voucher_no, result_snapshot_json, operated_by,
              version_before, version_after
            ) VALUES (
              #{publicId}, #{voucherId}, #{companyId}, #{period}, #{sequenceNo}, #{resultCycleNo}, #{actionType},
              #{reason}, #{historicalExternalVoucherNo}, CAST(#{resultSnapshotJson} AS JSON), #{actorId},
              #{versionBefore}, #{versionAfter}
            )
            """)
    int insertResultAction(@Param("publicId") String publicId, @Param("voucherId") long voucherId,
                           @Param("companyId") long companyId, @Param("period") String period,
                           @Param("sequenceNo") int sequenceNo, @Param("resultCycleNo") int resultCycleNo,
                           @Param("actionType") String actionType, @Param("reason") String reason,
                           @Param("historicalExternalVoucherNo") String historicalExternalVoucherNo,
                           @Param("resultSnapshotJson") String resultSnapshotJson, @Param("actorId") long actorId,
                           @Param("versionBefore") long versionBefore, @Param("versionAfter") long versionAfter);

    /**
     * Returns a voucher's full result history, highest sequence first. Because of the inner join
     * on the operator, an action whose operated_by has no iam_user row is left out.
     */
    @Select("""
            SELECT action.id, action.public_id, action.voucher_id, action.sequence_no,
                   action.result_cycle_no, action.action_type, action.reason,
                   CAST(action.result_snapshot_json AS CHAR) AS result_snapshot_json,
                   action.operated_by, operator.display_name AS operated_by_name,
                   action.operated_at, action.version_before, action.version_after
            FROM acc_voucher_result_action action
            JOIN iam_user operator ON operator.id = action.operated_by
            WHERE action.voucher_id = #{voucherId}
            ORDER BY action.sequence_no DESC
            """)
    List<ResultActionRow> listResultActions(long voucherId);

    /**
     * Same query limited to the newest action; returns null when the voucher has no actions.
     */
    @Select("""
            SELECT action.id, action.public_id, action.voucher_id, action.sequence_no,
                   action.result_cycle_no, action.action_type, action.reason,
                   CAST(action.result_snapshot_json AS CHAR) AS result_snapshot_json,
                   action.operated_by, operator.display_name AS operated_by_name,
                   action.operated_at, action.version_before, action.version_after
            FROM acc_voucher_result_action action
            JOIN iam_user operator ON operator.id = action.operated_by
            WHERE action.voucher_id = #{voucherId}
            ORDER BY action.sequence_no DESC
            LIMIT 1
            """)
    ResultActionRow latestResultAction(long voucherId);

    /**
     * Undoes markEventDrafted after a void by putting the event back to PENDING and clearing
     * voucher_id. It applies only while the event is DRAFTED and still linked to this voucher.
     * Because markEventDrafted needs PENDING, this is what lets the event be drafted again.
     */
    @Update("""
            UPDATE acc_event
            SET status = 'PENDING', voucher_id = NULL, version = version + 1
            WHERE id = #{eventId} AND status = 'DRAFTED' AND voucher_id = #{voucherId}
            """)
    int releaseVoidedEvent(@Param("eventId") long eventId, @Param("voucherId") long voucherId);

    /**
     * Returns a voucher's export batch with its file's public id; the inner join drops a batch
     * whose file row is gone. The method returns a single row, so more than one batch for a
     * voucher makes MyBatis throw.
     */
    @Select("""
            SELECT batch.id, batch.public_id, batch.batch_no, batch.voucher_id, batch.rule_version,
                   CAST(batch.range_json AS CHAR) AS range_json, file.public_id AS file_public_id,
                   batch.sha256, batch.row_count, batch.exported_by, batch.exported_at
            FROM acc_export_batch batch
            JOIN file_object file ON file.id = batch.file_id
            WHERE batch.voucher_id = #{voucherId}
            """)
    ExportBatchRow findExportBatch(long voucherId);

    /**
     * INSERT ... SELECT that writes the batch only when a file with that public id exists and has
     * scan_status AVAILABLE. Otherwise no row is selected and the method returns 0 rather than
     * throwing, so the count must be checked. rangeJson must be valid JSON.
     */
    @Insert("""
            INSERT INTO acc_export_batch
              (public_id, batch_no, voucher_id, rule_version, range_json, file_id, sha256, row_count,
               exported_by)
            SELECT #{publicId}, #{batchNo}, #{voucherId}, #{ruleVersion}, CAST(#{rangeJson} AS JSON), file.id,
                   #{sha256}, #{rowCount}, #{actorId}
            FROM file_object file
            WHERE file.public_id = #{filePublicId} AND file.scan_status = 'AVAILABLE'
            """)
    int insertExportBatch(@Param("publicId") String publicId, @Param("batchNo") String batchNo,
                          @Param("voucherId") long voucherId, @Param("ruleVersion") String ruleVersion,
                          @Param("rangeJson") String rangeJson, @Param("filePublicId") String filePublicId,
                          @Param("sha256") String sha256, @Param("rowCount") int rowCount,
                          @Param("actorId") long actorId);

    /**
     * Looks up a file and works out three flags in one query. uploaded_by_actor compares
     * uploaded_by with the actor's public id. attached_to_voucher checks attachment to this
     * voucher in any cycle. linked_to_target checks for an active link in an accepted archive
     * status to the company or project. With a null projectPublicId the project comparison is
     * never true, so only a company link counts. Returns null if the file does not exist.
     */
    @Select("""
            SELECT file.id, file.public_id, file.original_name, file.scan_status,
                   (file.uploaded_by = #{actorPublicId}) AS uploaded_by_actor,
                   EXISTS (
                     SELECT 1
                     FROM acc_voucher_result_file result_file
                     WHERE result_file.voucher_id = #{voucherId} AND result_file.file_id = file.id
                   ) AS attached_to_voucher,
                   EXISTS (
                     SELECT 1
                     FROM file_link link
                     WHERE link.file_id = file.id AND link.active = TRUE
                       AND link.archive_status IN ('ACTIVE', 'ARCHIVED', 'FROZEN')
                       AND (link.company_public_id = #{companyPublicId}
                            OR link.project_public_id = #{projectPublicId})
                   ) AS linked_to_target
            FROM file_object file
            WHERE file.public_id = #{publicId}
            """)
    EvidenceFileRow findEvidenceFile(@Param("publicId") String publicId, @Param("actorPublicId") String actorPublicId,
                                     @Param("voucherId") long voucherId,
                                     @Param("companyPublicId") String companyPublicId,
                                     @Param("projectPublicId") String projectPublicId);

    /**
     * Attaches a file to a voucher under the given result cycle; that cycle decides whether
     * listResultFiles shows it.
     */
    @Insert("""
            INSERT INTO acc_voucher_result_file
              (public_id, voucher_id, result_cycle_no, file_id, created_by)
            VALUES (#{publicId}, #{voucherId}, #{resultCycleNo}, #{fileId}, #{actorId})
            """)
    int insertResultFile(@Param("publicId") String publicId, @Param("voucherId") long voucherId,
                         @Param("resultCycleNo") int resultCycleNo,
                         @Param("fileId") long fileId, @Param("actorId") long actorId);

    /**
     * Returns only the current cycle's result files, matching each attachment's cycle with the
     * voucher's result_cycle_no. Rows come in attachment order, with public id breaking ties.
     */
    @Select("""
            SELECT file.public_id, file.original_name, file.media_type, file.size_bytes,
                   file.sha256, file.scan_status
            FROM acc_voucher_result_file result_file
            JOIN acc_voucher voucher ON voucher.id = result_file.voucher_id
            JOIN file_object file ON file.id = result_file.file_id
            WHERE result_file.voucher_id = #{voucherId}
              AND result_file.result_cycle_no = voucher.result_cycle_no
            ORDER BY result_file.created_at, result_file.public_id
            """)
    List<ResultFileRow> listResultFiles(long voucherId);

    /**
     * Finds a file attached to the voucher in any cycle; if it was attached in several cycles, the
     * row from the highest one is returned. Because there is no current-cycle filter, files from
     * earlier cycles stay reachable by id after reopenResult.
     */
    @Select("""
            SELECT file.public_id, file.original_name, file.media_type, file.size_bytes,
                   file.sha256, file.scan_status
            FROM acc_voucher_result_file result_file
            JOIN file_object file ON file.id = result_file.file_id
            WHERE result_file.voucher_id = #{voucherId} AND file.public_id = #{filePublicId}
            ORDER BY result_file.result_cycle_no DESC
            LIMIT 1
            """)
    ResultFileRow findResultFile(@Param("voucherId") long voucherId,
                                 @Param("filePublicId") String filePublicId);

    /**
     * Account as read by listAccounts and findAccount, with components in the same order as the
     * selected columns.
     */
    record AccountRow(long id, String publicId, String code, String name, String accountType,
                      boolean auxiliaryRequired, String status) {
    }

    /**
     * Parameter version row returned by findAccountingRuleTemplate; valueJson holds the template
     * JSON as text.
     */
    record RuleParameterRow(long id, String publicId, int versionNo, String valueJson, String status) {
    }

    /**
     * Event read model filled by position from EVENT_SELECT, so a new column there needs a
     * component at the same place here. Boxed Long ids (project, counterparty, voucher) come from
     * LEFT joins or nullable columns and map NULL to null. Primitive components cannot take NULL,
     * so the columns behind them must never be null.
     */
    record EventRow(long id, String publicId, String businessNo, String eventType, String sourceType,
                    String sourcePublicId, String sourceBusinessNo, String sourceVersion, int eventSequence,
                    String sourceEventKey, long companyId, String companyPublicId, String companyCode,
                    String companyName, Long projectId, String projectPublicId, String projectCode,
                    String projectName, Long counterpartyId, String counterpartyPublicId,
                    String counterpartyCode, String counterpartyName, LocalDate businessDate,
                    String period, BigDecimal amount, String currency, String status, Long voucherId,
                    String voucherPublicId, String voucherStatus, long version, LocalDateTime createdAt) {
    }

    /**
     * Voucher read model matching VOUCHER_SELECT column by column. eventAmount is the event's
     * amount, kept separate from the voucher's own debit and credit totals. Actor ids and
     * timestamps are object types because they stay null until the step that sets them has run.
     */
    record VoucherRow(long id, String publicId, String businessNo, long eventId, String eventPublicId,
                      String eventBusinessNo, long companyId, String companyPublicId, String companyCode,
                      String companyName, Long projectId, String projectPublicId, String projectCode,
                      String projectName, String ruleVersion, String ruleSnapshotJson, String period, LocalDate businessDate,
                      String summary, BigDecimal eventAmount, BigDecimal debitTotal, BigDecimal creditTotal,
                      String status, Long submittedBy, String submittedByName, Long reviewedBy,
                      String reviewedByName, LocalDateTime exportedAt, String exportSha256, String exportBatchNo,
                      String exportFileId, String externalVoucherNo, LocalDate resultAt,
                      Long resultRecordedBy, String resultRecordedByName, LocalDateTime resultRecordedAt,
                      String resultRecordRemark, Long resultVerifiedBy, String resultVerifiedByName,
                      LocalDateTime resultVerifiedAt, String resultVerifyOpinion, int resultCycleNo,
                      String voidReason, String lastChangeReason,
                      long createdBy, long updatedBy, long version, LocalDateTime createdAt,
                      LocalDateTime updatedAt) {
    }

    /**
     * Voucher state returned by lockVoucher: version for the guarded updates, plus resultCycleNo,
     * the current cycle that insertResultFile and insertResultAction take as a parameter.
     */
    record VoucherLock(long id, String publicId, long eventId, long companyId, Long projectId,
                       String period, LocalDate businessDate, String summary, BigDecimal debitTotal,
                       BigDecimal creditTotal, String status, Long submittedBy, Long reviewedBy,
                       Long resultRecordedBy, Long resultVerifiedBy,
                       int resultCycleNo, long version, long createdBy) {
    }

    /**
     * Journal line joined with its account, as read by listEntries; accountStatus shows when a
     * line's account has since become inactive.
     */
    record EntryRow(long id, String publicId, int lineNo, String direction, long accountId,
                    String accountPublicId, String accountCode, String accountName,
                    boolean auxiliaryRequired, String accountStatus, BigDecimal amount, String summary,
                    String auxiliaryJson) {
    }

    /**
     * Export batch as read by findExportBatch, with the file's public id in place of its internal
     * id.
     */
    record ExportBatchRow(long id, String publicId, String batchNo, long voucherId,
                          String ruleVersion, String rangeJson, String filePublicId, String sha256,
                          int rowCount, long exportedBy, LocalDateTime exportedAt) {
    }

    /**
     * File row from findEvidenceFile, carrying the three flags that query computes.
     */
    record EvidenceFileRow(long id, String publicId, String originalName, String scanStatus,
                           boolean uploadedByActor, boolean attachedToVoucher, boolean linkedToTarget) {
    }

    /**
     * File metadata shared by listResultFiles and findResultFile; sizeBytes is a primitive, so
     * size_bytes must not be NULL.
     */
    record ResultFileRow(String publicId, String originalName, String mediaType, long sizeBytes,
                         String sha256, String scanStatus) {
    }

    /**
     * One result history entry with the operator's display name; versionBefore and versionAfter
     * hold the voucher version on either side of the step.
     */
    record ResultActionRow(long id, String publicId, long voucherId, int sequenceNo, int resultCycleNo,
                           String actionType, String reason, String resultSnapshotJson, long operatedBy, String operatedByName,
                           LocalDateTime operatedAt, long versionBefore, long versionAfter) {
    }
}
