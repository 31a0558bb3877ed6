/*
 * Turns an approved version of a source form into downstream finance data, choosing the handling
 * by the form type. projectApproved first checks that the approved version is still the form's
 * current version, then hands the JSON form values to one per-type method. The supplier, contract
 * and company bank account forms are written here through the mapper and recorded in the audit
 * log. A repeat call for the same source version returns without writing. The payable, receipt,
 * payment, invoice and settlement forms are checked and packed into command records for their own
 * projection services. Shared helpers normalize text, check public-id format and parse money to
 * two decimals, failing with a business exception that names the offending field.
 */
package com.dorlefen.finance.source.application;

import com.fasterxml.jackson.databind.JsonNode;
import com.dorlefen.finance.masterdata.application.BankAccountProtector;
import com.dorlefen.finance.masterdata.application.BankAccountProtector.ProtectedAccount;
import com.dorlefen.finance.operations.application.ApprovedPayableProjectionService;
import com.dorlefen.finance.operations.application.ApprovedSettlementProjectionService;
import com.dorlefen.finance.payment.application.PaymentApplicationService;
import com.dorlefen.finance.receivable.application.ApprovedInvoiceProjectionService;
import com.dorlefen.finance.receivable.application.ApprovedReceiptProjectionService;
import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.audit.AuditService;
import com.dorlefen.finance.shared.id.UlidGenerator;
import com.dorlefen.finance.source.domain.SourceRecords.DocumentRecord;
import com.dorlefen.finance.source.infrastructure.ApprovedSourceProjectionMapper;
import com.dorlefen.finance.source.infrastructure.ApprovedSourceProjectionMapper.ProjectionIdentity;
import com.dorlefen.finance.source.infrastructure.ApprovedSourceProjectionMapper.SupplierAccountIdentity;
import com.dorlefen.finance.source.infrastructure.ApprovedSourceProjectionMapper.SupplierIdentity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service with no mutable state of its own; every write goes through the mapper or the
 * delegated services, inside the caller's transaction.
 */
@Service
public class ApprovedSourceProjectionService {

    /**
     * Accepts exactly 26 characters from the Crockford base-32 alphabet: digits and uppercase
     * letters without I, L, O and U. Lowercase input fails, so callers must pass text already in
     * uppercase.
     */
    private static final Pattern PUBLIC_ID = Pattern.compile("[0-9A-HJKMNP-TV-Z]{26}");
    /**
     * Allowed account categories for both company accounts and supplier account rows; inputs are
     * uppercased before the lookup, so "basic" passes.
     */
    private static final Set<String> ACCOUNT_CATEGORIES =
            Set.of("BASIC", "GENERAL", "SPECIAL", "PROJECT", "OTHER");
    /**
     * Contract currencies accepted by projectContract, compared after uppercasing.
     */
    private static final Set<String> CURRENCIES = Set.of("CNY", "USD", "EUR", "HKD");
    /**
     * Invoice types accepted by projectInvoice, compared after uppercasing.
     */
    private static final Set<String> INVOICE_TYPES = Set.of("SPECIAL", "NORMAL", "RECEIPT");
    private final ApprovedSourceProjectionMapper mapper;
    private final BankAccountProtector accountProtector;
    private final ApprovedPayableProjectionService payableProjectionService;
    private final ApprovedSettlementProjectionService settlementProjectionService;
    private final ApprovedInvoiceProjectionService invoiceProjectionService;
    private final ApprovedReceiptProjectionService receiptProjectionService;
    private final PaymentApplicationService paymentService;
    private final UlidGenerator ulidGenerator;
    private final AuditService auditService;

    public ApprovedSourceProjectionService(
            ApprovedSourceProjectionMapper mapper,
            BankAccountProtector accountProtector,
            ApprovedPayableProjectionService payableProjectionService,
            ApprovedSettlementProjectionService settlementProjectionService,
            ApprovedInvoiceProjectionService invoiceProjectionService,
            ApprovedReceiptProjectionService receiptProjectionService,
            PaymentApplicationService paymentService,
            UlidGenerator ulidGenerator, AuditService auditService) {
        this.mapper = mapper;
        this.accountProtector = accountProtector;
        this.payableProjectionService = payableProjectionService;
        this.settlementProjectionService = settlementProjectionService;
        this.invoiceProjectionService = invoiceProjectionService;
        this.receiptProjectionService = receiptProjectionService;
        this.paymentService = paymentService;
        this.ulidGenerator = ulidGenerator;
        this.auditService = auditService;
    }

    /**
     * Propagation MANDATORY makes Spring throw if no transaction is already active, so the
     * approval step that calls this must open the transaction. Unknown form types fall through the
     * switch and project nothing.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public void projectApproved(DocumentRecord document, long sourceVersionId, JsonNode values,
                                long reviewerId, String opinion) {
        // Compares the boxed current version with the primitive argument by unboxing. The null
        // check comes first because unboxing null would throw. A mismatch means the form was
        // edited after this version was approved.
        if (document.currentVersionId() == null || document.currentVersionId() != sourceVersionId) {
            throw invalidState("审批来源版本与表单当前版本不一致");
        }
        // Upper-casing with the root locale lets "oa-02" and "OA-02" match the same case in any
        // JVM locale.
        switch (document.formType().toUpperCase(Locale.ROOT)) {
            case "OA-02" -> projectSupplier(document, sourceVersionId, values, reviewerId, opinion);
            case "OA-03" -> projectContract(document, sourceVersionId, values, reviewerId, opinion);
            case "OA-07" -> projectCompanyBankAccount(document, sourceVersionId, values, reviewerId, opinion);
            case "OA-04" -> projectPayable(document, sourceVersionId, values, reviewerId, opinion);
            case "OA-05" -> projectReceipt(document, sourceVersionId, values, reviewerId, opinion);
            case "OA-06" -> projectPayment(document, sourceVersionId, values, reviewerId, opinion);
            case "OA-08" -> projectInvoice(document, sourceVersionId, values, reviewerId, opinion);
            case "OA-11" -> projectSettlement(document, sourceVersionId, values, reviewerId, opinion);
            // Form types with no downstream data are accepted silently rather than rejected.
            default -> {
            }
        }
    }

    /**
     * Settlement form: needs a project and exactly one "amounts" row. The four amounts may be zero
     * but not negative, and they are passed unchanged to the settlement service.
     */
    private void projectSettlement(DocumentRecord document, long sourceVersionId, JsonNode values,
                                   long reviewerId, String opinion) {
        requireProjectionTemplate(document);
        if (document.projectId() == null) {
            throw validation("projectId", "OA-11 必须关联生效项目");
        }
        JsonNode amounts = singleRow(values, "amounts");
        settlementProjectionService.project(new ApprovedSettlementProjectionService.ApprovedSettlementCommand(
                document.companyId(), document.projectId(), document.id(), document.publicId(),
                sourceVersionId,
                requiredText(values, "costContractNo", 64),
                requiredText(values, "supplierName", 200),
                amount(amounts.get("contractAmount"), "amounts", "合同金额"),
                amount(amounts.get("settlementAmount"), "amounts", "结算金额"),
                amount(amounts.get("invoicedAmount"), "amounts", "累计已开票金额"),
                amount(amounts.get("paidAmount"), "amounts", "累计已付款金额"),
                document.businessNo(), document.businessDate(), reviewerId, opinion));
    }

    /**
     * Payable form: sums the tax-inclusive amount of every invoice row into invoicedAmount and
     * sends it with the requested payable amount. The invoice list must be non-empty and every row
     * must be positive.
     */
    private void projectPayable(DocumentRecord document, long sourceVersionId, JsonNode values,
                                long reviewerId, String opinion) {
        requireProjectionTemplate(document);
        if (document.projectId() == null) {
            throw validation("projectId", "OA-04 必须关联生效项目");
        }
        JsonNode invoiceDetails = requiredArray(values, "invoiceDetails");
        // Starting at scale 2 keeps the sum at two decimals even if there were no rows. For
        // example, rows 100.00 and 50.5 give 150.50.
        BigDecimal invoicedAmount = BigDecimal.ZERO.setScale(2);
        int rowNo = 0;
        for (JsonNode row : invoiceDetails) {
            rowNo++;
            if (!row.isObject()) {
                throw validation("invoiceDetails", "发票明细第 " + rowNo + " 行格式无效");
            }
            // Each row goes through positiveAmount, so a zero, negative or three-decimal row fails
            // the whole form. The error message carries the 1-based row number.
            invoicedAmount = invoicedAmount.add(positiveAmount(row.get("taxInclusiveAmount"),
                    "invoiceDetails", "发票明细第 " + rowNo + " 行含税金额"));
        }
        payableProjectionService.project(new ApprovedPayableProjectionService.ApprovedPayableCommand(
                document.companyId(), document.projectId(), document.id(), document.publicId(),
                sourceVersionId,
                requiredPublicId(values, "contractId"),
                requiredPublicId(values, "supplierId"),
                requiredPublicId(values, "costCategoryId"),
                requiredText(values, "costContractNo", 64),
                requiredText(values, "supplierName", 200),
                requiredText(values, "costType", 64),
                document.businessDate(),
                positiveAmount(values.get("payableAmount"), "payableAmount", "本次应付金额"),
                invoicedAmount, document.createdBy(), reviewerId, opinion));
    }

    /**
     * Payment form: ties the payment to one active supplier and one active supplier account. The
     * supplier name in the payment details row and the payee in the account snapshot must both
     * match the supplier record. The account is found by the hash of its number, and its name and
     * bank must match the snapshot.
     */
    private void projectPayment(DocumentRecord document, long sourceVersionId, JsonNode values,
                                long reviewerId, String opinion) {
        requireProjectionTemplate(document);
        // The payment command uses the project's public id, so both the internal and public
        // project ids must be present.
        if (document.projectId() == null || document.projectPublicId() == null) {
            throw validation("projectId", "OA-06 必须关联生效项目");
        }
        // A malformed id fails here, before the mapper lookup.
        String supplierPublicId = requiredPublicId(values, "supplierId");
        SupplierIdentity supplier = mapper.findActiveSupplier(supplierPublicId);
        if (supplier == null) {
            throw validation("supplierId", "供应商不存在、未生效或类型不符");
        }
        JsonNode details = singleRow(values, "paymentDetails");
        String supplierName = requiredRowText(details, "supplier", "paymentDetails", 200);
        // normalizedText compares after NFKC, strip and uppercase, so full-width letters, extra
        // outer spaces and case differences do not cause a mismatch.
        if (!normalizedText(supplierName).equals(normalizedText(supplier.name()))) {
            throw validation("paymentDetails", "支付明细供应商与所选生效供应商不一致");
        }
        BigDecimal requestedAmount = positiveAmount(values.get("requestedAmount"),
                "requestedAmount", "本次申请金额");
        BigDecimal detailRequestedAmount = positiveAmount(details.get("requestAmount"),
                "paymentDetails", "支付明细本次申请金额");
        // compareTo ignores scale. Both sides are already at scale 2, so only real value
        // differences fail.
        if (requestedAmount.compareTo(detailRequestedAmount) != 0) {
            throw validation("paymentDetails", "支付明细本次申请金额与表单申请金额不一致");
        }
        // "payeeAccount" must be exactly one object row holding payee, accountName, bankName and
        // accountNo.
        JsonNode accountSnapshot = singleRow(values, "payeeAccount");
        if (!normalizedText(requiredRowText(accountSnapshot, "payee", "payeeAccount", 200))
                .equals(normalizedText(supplier.name()))) {
            throw validation("payeeAccount", "收款对象与所选生效供应商不一致");
        }
        String accountName = requiredRowText(accountSnapshot, "accountName", "payeeAccount", 200);
        String bankName = requiredRowText(accountSnapshot, "bankName", "payeeAccount", 200);
        // A number the protector rejects with IllegalArgumentException is reported as a validation
        // error on payeeAccount.
        ProtectedAccount protectedAccount = protect(requiredRowText(
                accountSnapshot, "accountNo", "payeeAccount", 64), "payeeAccount");
        // The supplier account is found by the account-number hash within this supplier, not by
        // the plain number.
        SupplierAccountIdentity account = mapper.findActiveSupplierAccount(
                supplier.id(), protectedAccount.hash());
        // A missing account, or a name or bank that differs after normalization, is rejected with
        // one shared message.
        if (account == null || !normalizedText(accountName).equals(normalizedText(account.accountName()))
                || !normalizedText(bankName).equals(normalizedText(account.bankName()))) {
            throw validation("payeeAccount", "供应商账户不存在、未生效、已过期或快照信息不一致");
        }
        // The command carries the resolved account public id rather than the snapshot text. The
        // paid amount may be zero, while the contract amount, payable amount and requested amount
        // must be positive.
        paymentService.projectApprovedOa06(new PaymentApplicationService.ApprovedOa06PaymentCommand(
                document.id(), document.publicId(), sourceVersionId, document.companyPublicId(),
                document.projectPublicId(), requiredPublicId(values, "contractId"),
                requiredPublicId(values, "payableId"), supplierPublicId, account.publicId(),
                positiveAmount(values.get("contractAmount"), "contractAmount", "合同金额"),
                positiveAmount(details.get("payableAmount"), "paymentDetails", "累计应付金额"),
                amount(details.get("paidAmount"), "paymentDetails", "累计已付金额"),
                requestedAmount, document.businessDate(),
                requiredRowText(details, "costContractNo", "paymentDetails", 64), supplierName,
                requiredRowText(details, "subject", "paymentDetails", 200),
                paymentAttachmentFileIds(values), document.createdBy(), reviewerId, opinion));
    }

    /**
     * Supplier form: creates a counterparty and its bank accounts. If a counterparty already
     * exists for this source document, the call only checks that it came from the same version.
     * All input is validated before the first insert, so a bad row fails before anything is
     * written.
     */
    private void projectSupplier(DocumentRecord document, long sourceVersionId, JsonNode values,
                                 long reviewerId, String opinion) {
        requireProjectionTemplate(document);
        // The source document id is the idempotency key: an approval replayed with the same
        // version returns without a second insert.
        ProjectionIdentity existing = mapper.findCounterpartyBySourceDocument(document.id());
        if (existing != null) {
            requireSameProjectionVersion(existing, sourceVersionId);
            return;
        }
        if (!mapper.isActiveCompany(document.companyId())) {
            throw validation("companyId", "公司不存在或已停用，不能生成供应商主数据");
        }
        String supplierName = requiredText(values, "supplierName", 200);
        // The tax number is stored NFKC-normalized, stripped and uppercased.
        String taxNo = normalizeCode(requiredText(values, "taxNo", 64), 64, "taxNo");
        JsonNode contact = singleRow(values, "contact");
        String contactName = requiredRowText(contact, "name", "contact", 100);
        String contactPhone = requiredRowText(contact, "phone", "contact", 32);
        // Every bank account row is parsed and checked here, before any insert happens.
        List<ProjectedAccount> accounts = projectedAccounts(values);
        // The counterparty's public id is generated here, but its internal id is only known after
        // the insert.
        String counterpartyPublicId = ulidGenerator.next();
        try {
            // The business code is "SUP-" plus the form's business number, uppercased and limited
            // to 64 characters. A clash on the code, the tax number or the source link surfaces as
            // DuplicateKeyException.
            mapper.insertProjectedCounterparty(counterpartyPublicId,
                    normalizeCode("SUP-" + document.businessNo(), 64, "businessNo"),
                    supplierName, taxNo, contactName, contactPhone,
                    document.createdBy(), reviewerId, document.id(), sourceVersionId);
            // The insert returns no key, so the row is read back by source document to get the
            // internal id the account inserts need.
            ProjectionIdentity counterparty = mapper.findCounterpartyBySourceDocument(document.id());
            if (counterparty == null) {
                throw new IllegalStateException("OA-02 counterparty projection was not persisted");
            }
            List<String> accountPublicIds = new ArrayList<>();
            // sourceRowNo is the 1-based position of the account in the form; it is stored with
            // each account to link back to its source row.
            int sourceRowNo = 0;
            for (ProjectedAccount account : accounts) {
                sourceRowNo++;
                String accountPublicId = ulidGenerator.next();
                // The version number is requested inside the loop before each insert, so every
                // account asks for the version after the one just inserted. Dates become midnight
                // LocalDateTime values, and an open-ended validTo stays null.
                mapper.insertProjectedBankAccount(accountPublicId, counterparty.id(),
                        account.category(), account.accountName(), account.bankName(),
                        account.protectedAccount().ciphertext(),
                        account.protectedAccount().hash(),
                        account.protectedAccount().masked(),
                        mapper.nextCounterpartyBankAccountVersion(counterparty.id()),
                        account.validFrom().atStartOfDay(), account.validTo() == null
                                ? null
                                : account.validTo().atStartOfDay(),
                        document.createdBy(), reviewerId, document.id(), sourceVersionId, sourceRowNo);
                accountPublicIds.add(accountPublicId);
                // Each account gets its own audit entry in REVIEWING status. It is scoped to the
                // company only, since counterparties are not tied to a project.
                auditService.recordScoped(document.companyPublicId(), null,
                        "SOURCE_OA02_BANK_ACCOUNT_PROJECT", "BANK_ACCOUNT", accountPublicId,
                        "SUCCESS", opinion, null,
                        Map.of("sourceDocumentId", document.publicId(), "status", "REVIEWING"));
            }
            // The counterparty audit entry lists every account id created in this call.
            auditService.recordScoped(document.companyPublicId(), null,
                    "SOURCE_OA02_COUNTERPARTY_PROJECT", "COUNTERPARTY", counterparty.publicId(),
                    "SUCCESS", opinion, null,
                    Map.of("sourceDocumentId", document.publicId(), "status", "REVIEWING",
                            "bankAccountIds", accountPublicIds));
        } catch (DuplicateKeyException exception) {
            // Any unique-key clash in the block is mapped to a single 409 conflict, because the
            // exception does not show which key was hit.
            throw duplicate("供应商税号、业务编号或来源投影已存在");
        }
    }

    /**
     * Contract form: idempotent per source document like the supplier form. It requires an active
     * company and an active project belonging to that company. It checks the supplier snapshot
     * against an active supplier account, then inserts the contract in ACTIVE status.
     */
    private void projectContract(DocumentRecord document, long sourceVersionId, JsonNode values,
                                 long reviewerId, String opinion) {
        requireProjectionTemplate(document);
        ProjectionIdentity existing = mapper.findContractBySourceDocument(document.id());
        if (existing != null) {
            requireSameProjectionVersion(existing, sourceVersionId);
            return;
        }
        // A null project id short-circuits before the mapper checks, so isActiveProject is never
        // given a null project.
        if (document.projectId() == null || !mapper.isActiveCompany(document.companyId())
                || !mapper.isActiveProject(document.projectId(), document.companyId())) {
            throw validation("projectId", "公司或项目不存在、未生效或归属关系已变化");
        }
        // This is the same check as requiredPublicId but with its own error message. The
        // 26-character limit applies after NFKC and strip.
        String supplierPublicId = requiredText(values, "supplierId", 26);
        if (!PUBLIC_ID.matcher(supplierPublicId).matches()) {
            throw validation("supplierId", "供应商标识格式无效");
        }
        SupplierIdentity supplier = mapper.findActiveSupplier(supplierPublicId);
        if (supplier == null) {
            throw validation("supplierId", "供应商不存在、未生效或不是供应商类型");
        }
        // Throws unless the snapshot row's supplier name and account details match an active
        // account of this supplier.
        validateSupplierSnapshot(values, supplier);
        // Uppercased, so "cny" is accepted and stored as "CNY". Input longer than three characters
        // fails in requiredText.
        String currency = requiredText(values, "currency", 3).toUpperCase(Locale.ROOT);
        if (!CURRENCIES.contains(currency)) {
            throw validation("currency", "币种必须是 CNY、USD、EUR 或 HKD");
        }
        // The public id is generated before the insert so the audit entry can refer to it without
        // reading the row back.
        String contractPublicId = ulidGenerator.next();
        try {
            mapper.insertProjectedContract(contractPublicId, document.companyId(),
                    document.projectId(), supplier.id(),
                    normalizeCode(requiredText(values, "contractNo", 64), 64, "contractNo"),
                    requiredText(values, "contractName", 200),
                    amount(values.get("contractAmount")), currency, document.createdBy(),
                    reviewerId, opinion, document.id(), sourceVersionId);
            // Unlike the other direct writes, this audit entry is scoped to the project as well as
            // the company.
            auditService.recordScoped(document.companyPublicId(), document.projectPublicId(),
                    "SOURCE_OA03_CONTRACT_PROJECT", "CONTRACT", contractPublicId, "SUCCESS",
                    opinion, null, Map.of("sourceDocumentId", document.publicId(),
                            "status", "ACTIVE", "supplierId", supplier.publicId()));
        } catch (DuplicateKeyException exception) {
            throw duplicate("同一公司下合同编号或来源投影已存在");
        }
    }

    /**
     * Company bank account form: adds one account version for the company, valid from the form's
     * business date. It refuses a number that is already active for that company, comparing by
     * hash.
     */
    private void projectCompanyBankAccount(DocumentRecord document, long sourceVersionId,
                                           JsonNode values, long reviewerId, String opinion) {
        requireProjectionTemplate(document);
        // Idempotency key for this form: a bank account already linked to this source document.
        ProjectionIdentity existing = mapper.findBankAccountBySourceDocument(document.id());
        if (existing != null) {
            requireSameProjectionVersion(existing, sourceVersionId);
            return;
        }
        if (!mapper.isActiveCompany(document.companyId())) {
            throw validation("companyId", "公司不存在或已停用，不能生成银行账户版本");
        }
        // Checked against ACCOUNT_CATEGORIES after uppercasing.
        String category = requiredText(values, "accountCategory", 32).toUpperCase(Locale.ROOT);
        if (!ACCOUNT_CATEGORIES.contains(category)) {
            throw validation("accountCategory", "账户类别必须是 BASIC、GENERAL、SPECIAL、PROJECT 或 OTHER");
        }
        // protect yields the ciphertext, lookup hash and masked form of the number. The plain
        // number itself is never passed to the mapper.
        ProtectedAccount protectedAccount = protect(requiredText(values, "accountNo", 64), "accountNo");
        // The pre-check gives a clear conflict for an active duplicate; clashes it misses are
        // still caught by the DuplicateKeyException handler below.
        if (mapper.countActiveCompanyBankAccount(document.companyId(), protectedAccount.hash()) > 0L) {
            throw duplicate("该公司已存在相同的有效银行账号");
        }
        // The account's public id, used both for the insert and for the audit entry.
        String accountPublicId = ulidGenerator.next();
        try {
            // The version number is the company's next bank account version. The account starts at
            // midnight of the business date and has no end date.
            mapper.insertProjectedCompanyBankAccount(accountPublicId, document.companyId(),
                    category, requiredText(values, "accountName", 200),
                    requiredText(values, "bankName", 200), protectedAccount.ciphertext(),
                    protectedAccount.hash(), protectedAccount.masked(),
                    mapper.nextCompanyBankAccountVersion(document.companyId()),
                    document.businessDate().atStartOfDay(), document.createdBy(), reviewerId,
                    document.id(), sourceVersionId);
            auditService.recordScoped(document.companyPublicId(), null,
                    "SOURCE_OA07_BANK_ACCOUNT_PROJECT", "BANK_ACCOUNT", accountPublicId,
                    "SUCCESS", opinion, null,
                    Map.of("sourceDocumentId", document.publicId(), "status", "REVIEWING"));
        } catch (DuplicateKeyException exception) {
            throw duplicate("银行账号、账户版本或来源投影已存在");
        }
    }

    /**
     * Receipt form: needs a project and a positive receipt amount; the owner unit is limited to
     * 200 characters.
     */
    private void projectReceipt(DocumentRecord document, long sourceVersionId, JsonNode values,
                                long reviewerId, String opinion) {
        requireProjectionTemplate(document);
        if (document.projectId() == null) {
            throw validation("projectId", "OA-05 必须关联生效项目");
        }
        // The receipt service receives internal company and project ids plus the source document
        // references.
        receiptProjectionService.project(new ApprovedReceiptProjectionService.ApprovedReceiptCommand(
                document.companyId(), document.projectId(), document.id(), document.publicId(),
                sourceVersionId, document.businessDate(), positiveAmount(values.get("receiptAmount"),
                "receiptAmount", "收款金额"), requiredText(values, "ownerUnit", 200),
                document.createdBy(), reviewerId, opinion));
    }

    /**
     * Invoice form: checks the counterparty and contract ids, the running amounts, the invoice
     * type, a single header row and the tax rate, then hands them to the invoice service.
     */
    private void projectInvoice(DocumentRecord document, long sourceVersionId, JsonNode values,
                                long reviewerId, String opinion) {
        requireProjectionTemplate(document);
        if (document.projectId() == null) {
            throw validation("projectId", "OA-08 必须关联生效项目");
        }
        // Only the format of these ids is checked here; whether they exist is left to the invoice
        // service.
        String counterpartyId = requiredPublicId(values, "counterpartyId");
        String contractId = requiredPublicId(values, "contractId");
        // Contract amount and invoiced amount may be zero, while the invoice amount must be
        // positive.
        BigDecimal contractAmount = amount(values.get("contractAmount"), "contractAmount", "合同金额");
        BigDecimal invoicedAmount = amount(values.get("invoicedAmount"), "invoicedAmount", "已开票金额");
        // Stored uppercased, for example "special" becomes "SPECIAL".
        String invoiceType = requiredText(values, "invoiceType", 32).toUpperCase(Locale.ROOT);
        if (!INVOICE_TYPES.contains(invoiceType)) {
            throw validation("invoiceType", "发票类型必须是 SPECIAL、NORMAL 或 RECEIPT");
        }
        // The header must be exactly one object row with a title and a tax number.
        JsonNode invoiceHeader = singleRow(values, "invoiceHeader");
        invoiceProjectionService.project(new ApprovedInvoiceProjectionService.ApprovedInvoiceCommand(
                document.companyId(), document.projectId(), document.id(), document.publicId(),
                sourceVersionId, counterpartyId, contractId, contractAmount, invoicedAmount,
                requiredText(values, "customerName", 200),
                requiredRowText(invoiceHeader, "title", "invoiceHeader", 200),
                requiredRowText(invoiceHeader, "taxNo", "invoiceHeader", 64), invoiceType,
                positiveAmount(values.get("invoiceAmount"), "invoiceAmount", "本次开票金额"),
                rate(values.get("taxRate")), document.businessDate(), document.createdBy(),
                reviewerId, opinion));
    }

    /**
     * Parses the supplier form's "bankAccounts" array into validated accounts. Rows are rejected
     * if they are not objects, have an unknown category, repeat an account number, or end before
     * they start. The returned list is unmodifiable and in row order.
     */
    private List<ProjectedAccount> projectedAccounts(JsonNode values) {
        JsonNode rows = requiredArray(values, "bankAccounts");
        List<ProjectedAccount> accounts = new ArrayList<>();
        // Duplicates are found by protected hash, so two numbers count as the same when the
        // protector hashes them alike.
        Set<String> accountHashes = new HashSet<>();
        int rowNo = 0;
        for (JsonNode row : rows) {
            rowNo++;
            if (!row.isObject()) {
                throw validation("bankAccounts", "账户明细第 " + rowNo + " 行格式无效");
            }
            String category = requiredRowText(row, "accountCategory", "bankAccounts", 32)
                    .toUpperCase(Locale.ROOT);
            if (!ACCOUNT_CATEGORIES.contains(category)) {
                throw validation("bankAccounts", "账户明细第 " + rowNo + " 行账户类别无效");
            }
            ProtectedAccount protectedAccount = protect(requiredRowText(
                    row, "accountNo", "bankAccounts", 64), "bankAccounts");
            // Set.add returns false for a hash already seen; that marks the second copy as a
            // duplicate.
            if (!accountHashes.add(protectedAccount.hash())) {
                throw validation("bankAccounts", "账户明细存在重复账号");
            }
            // validFrom is required; validTo may be absent, JSON null or blank, which means the
            // account has no end.
            LocalDate validFrom = date(row.get("validFrom"), "bankAccounts", "生效日期");
            LocalDate validTo = optionalDate(row.get("validTo"), "bankAccounts", "失效日期");
            // A validTo equal to validFrom is allowed; only an earlier end date fails.
            if (validTo != null && validTo.isBefore(validFrom)) {
                throw validation("bankAccounts", "账户失效日期不能早于生效日期");
            }
            accounts.add(new ProjectedAccount(requiredRowText(row, "accountName", "bankAccounts", 200),
                    requiredRowText(row, "bankName", "bankAccounts", 200), category,
                    protectedAccount, validFrom, validTo));
        }
        // The copy is unmodifiable, so the caller cannot change the validated list.
        return List.copyOf(accounts);
    }

    /**
     * Checks the contract form's single "supplierSnapshot" row against the database. The supplier
     * name must match after normalization. The account number must hash to an active account of
     * this supplier with the same account name and bank name.
     */
    private void validateSupplierSnapshot(JsonNode values, SupplierIdentity supplier) {
        JsonNode snapshot = singleRow(values, "supplierSnapshot");
        String snapshotSupplier = requiredRowText(snapshot, "supplier", "supplierSnapshot", 200);
        if (!normalizedText(snapshotSupplier).equals(normalizedText(supplier.name()))) {
            throw validation("supplierSnapshot", "供应商快照名称与所选生效供应商不一致");
        }
        String accountName = requiredRowText(snapshot, "accountName", "supplierSnapshot", 200);
        String bankName = requiredRowText(snapshot, "bankName", "supplierSnapshot", 200);
        ProtectedAccount protectedAccount = protect(requiredRowText(
                snapshot, "accountNo", "supplierSnapshot", 64), "supplierSnapshot");
        // The lookup is by hash within the supplier, so an account of another supplier with the
        // same number does not match.
        SupplierAccountIdentity account = mapper.findActiveSupplierAccount(supplier.id(), protectedAccount.hash());
        if (account == null || !normalizedText(accountName).equals(normalizedText(account.accountName()))
                || !normalizedText(bankName).equals(normalizedText(account.bankName()))) {
            throw validation("supplierSnapshot", "供应商账户不存在、未生效、已过期或快照信息不一致");
        }
    }

    /**
     * Forms on template version 0 or 1 are refused; every projection method calls this first.
     */
    private void requireProjectionTemplate(DocumentRecord document) {
        if (document.templateVersion() < 2) {
            throw validation("templateVersion", "该表单使用旧模板，需按最新模板重新发起后才能生成下游数据");
        }
    }

    /**
     * Allows a replay of the same approved version but refuses a second version. The downstream
     * data already made belongs to the version that first produced it.
     */
    private void requireSameProjectionVersion(ProjectionIdentity existing, long sourceVersionId) {
        if (existing.sourceVersionId() != sourceVersionId) {
            throw invalidState("来源单据已有其他版本生成的下游数据");
        }
    }

    /**
     * Fails when values is null, the field is missing, the value is not an array, or the array is
     * empty.
     */
    private JsonNode requiredArray(JsonNode values, String field) {
        JsonNode value = values == null ? null : values.get(field);
        if (value == null || !value.isArray() || value.isEmpty()) {
            throw validation(field, "明细不能为空");
        }
        return value;
    }

    /**
     * Collects the distinct file ids from the payment form's "attachmentMatrix". The array must be
     * non-empty, but rows whose fileId is missing, null or blank are skipped, so the result can be
     * empty. Order of first appearance is kept.
     */
    private List<String> paymentAttachmentFileIds(JsonNode values) {
        JsonNode rows = requiredArray(values, "attachmentMatrix");
        Set<String> unique = new HashSet<>();
        List<String> result = new ArrayList<>();
        int rowNo = 0;
        for (JsonNode row : rows) {
            rowNo++;
            if (!row.isObject()) {
                throw validation("attachmentMatrix", "付款附件第 " + rowNo + " 行格式无效");
            }
            // A missing or JSON-null fileId, or one whose text is blank, is treated as an empty
            // attachment slot rather than an error.
            JsonNode fileValue = row.get("fileId");
            if (fileValue == null || fileValue.isNull() || fileValue.asText().isBlank()) {
                continue;
            }
            // A non-blank value must be a JSON string of public-id form; a bare number such as 5
            // fails here.
            if (!fileValue.isTextual() || !PUBLIC_ID.matcher(fileValue.asText()).matches()) {
                throw validation("attachmentMatrix", "付款附件第 " + rowNo + " 行文件标识无效");
            }
            // A repeated file id is kept once, at its first position.
            if (unique.add(fileValue.asText())) {
                result.add(fileValue.asText());
            }
        }
        // Returns an unmodifiable copy.
        return List.copyOf(result);
    }

    /**
     * Returns the only element of a one-row array. An array of two or more rows, or a first row
     * that is not an object, fails with the same message.
     */
    private JsonNode singleRow(JsonNode values, String field) {
        JsonNode rows = requiredArray(values, field);
        if (rows.size() != 1 || !rows.get(0).isObject()) {
            throw validation(field, "该明细必须且只能填写一行");
        }
        return rows.get(0);
    }

    /**
     * Reads a top-level string field, applies NFKC normalization and strips outer whitespace, then
     * checks length. Numbers, booleans and nulls are rejected rather than converted to text.
     */
    private String requiredText(JsonNode values, String field, int maxLength) {
        JsonNode value = values == null ? null : values.get(field);
        if (value == null || !value.isTextual()) {
            throw validation(field, "字段不能为空或格式无效");
        }
        // Length is measured after normalization, so a full-width "ＡＢ" counts as "AB". An
        // all-space value becomes empty and fails.
        String normalized = Normalizer.normalize(value.asText(), Normalizer.Form.NFKC).strip();
        if (normalized.isEmpty() || normalized.length() > maxLength) {
            throw validation(field, "字段不能为空或超过长度限制");
        }
        return normalized;
    }

    /**
     * Text field that must also match PUBLIC_ID after normalization.
     */
    private String requiredPublicId(JsonNode values, String field) {
        String publicId = requiredText(values, field, 26);
        if (!PUBLIC_ID.matcher(publicId).matches()) {
            throw validation(field, "公开标识格式无效");
        }
        return publicId;
    }

    /**
     * Same rules as requiredText, but reads a column of a detail row. Errors are reported under
     * the parent field, with the column name in the message.
     */
    private String requiredRowText(JsonNode row, String column, String field, int maxLength) {
        JsonNode value = row.get(column);
        if (value == null || !value.isTextual()) {
            throw validation(field, column + " 不能为空或格式无效");
        }
        String normalized = Normalizer.normalize(value.asText(), Normalizer.Form.NFKC).strip();
        if (normalized.isEmpty() || normalized.length() > maxLength) {
            throw validation(field, column + " 不能为空或超过长度限制");
        }
        return normalized;
    }

    /**
     * Normalizes like normalizedText but also checks length. For example, "SUP-" plus business
     * number "ab12" gives "SUP-AB12".
     */
    private String normalizeCode(String value, int maxLength, String field) {
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFKC)
                .strip().toUpperCase(Locale.ROOT);
        if (normalized.isEmpty() || normalized.length() > maxLength) {
            throw validation(field, "业务编码为空或超过长度限制");
        }
        return normalized;
    }

    /**
     * Comparison key for names: NFKC, strip and uppercase, with no length check. For example,
     * full-width "ａｂｃ" and "ABC " both become "ABC".
     */
    private String normalizedText(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFKC).strip().toUpperCase(Locale.ROOT);
    }

    /**
     * Turns the protector's IllegalArgumentException into a 422 validation error under the given
     * field, keeping the protector's message.
     */
    private ProtectedAccount protect(String accountNo, String field) {
        try {
            return accountProtector.protect(accountNo);
        } catch (IllegalArgumentException exception) {
            throw validation(field, exception.getMessage());
        }
    }

    /**
     * Requires a non-blank JSON string in ISO year-month-day form. Unparseable text fails with the
     * label's format message.
     */
    private LocalDate date(JsonNode value, String field, String label) {
        if (value == null || !value.isTextual() || value.asText().isBlank()) {
            throw validation(field, label + "不能为空");
        }
        try {
            return LocalDate.parse(value.asText());
        } catch (DateTimeParseException exception) {
            throw validation(field, label + "格式无效");
        }
    }

    /**
     * Missing, JSON null or blank means no date. Any other value goes through date, so a
     * non-string value fails there.
     */
    private LocalDate optionalDate(JsonNode value, String field, String label) {
        if (value == null || value.isNull() || value.asText().isBlank()) {
            return null;
        }
        return date(value, field, label);
    }

    /**
     * Shorthand that reports errors under "contractAmount".
     */
    private BigDecimal amount(JsonNode value) {
        return amount(value, "contractAmount", "合同金额");
    }

    /**
     * Non-negative money with at most two decimals and at most 20 significant digits after
     * scaling. A JSON number or a numeric string is accepted. For example, "12.3" becomes 12.30,
     * while "12.345" fails.
     */
    private BigDecimal amount(JsonNode value, String field, String label) {
        if (value == null || (!value.isNumber() && !value.isTextual())) {
            throw validation(field, label + "格式无效");
        }
        try {
            // RoundingMode.UNNECESSARY throws ArithmeticException whenever scaling would drop a
            // non-zero digit, so "12.340" passes and "12.341" does not.
            BigDecimal amount = new BigDecimal(value.asText()).setScale(2, RoundingMode.UNNECESSARY);
            // The range failure is thrown as ArithmeticException so it shares the catch below.
            // precision 20 at scale 2 allows up to 18 integer digits.
            if (amount.signum() < 0 || amount.precision() > 20) {
                throw new ArithmeticException();
            }
            return amount;
        } catch (NumberFormatException | ArithmeticException exception) {
            throw validation(field, label + "必须为非负数且最多保留两位小数");
        }
    }

    /**
     * Same parsing as amount, but zero is rejected too. For example, "0.00" fails and "0.01"
     * passes.
     */
    private BigDecimal positiveAmount(JsonNode value, String field, String label) {
        if (value == null || (!value.isNumber() && !value.isTextual())) {
            throw validation(field, label + "格式无效");
        }
        try {
            BigDecimal parsed = new BigDecimal(value.asText()).setScale(2, RoundingMode.UNNECESSARY);
            // signum 0 or -1 both fail, so only strictly positive values pass.
            if (parsed.signum() <= 0 || parsed.precision() > 20) {
                throw new ArithmeticException();
            }
            return parsed;
        } catch (NumberFormatException | ArithmeticException exception) {
            throw validation(field, label + "必须大于零且最多保留两位小数");
        }
    }

    /**
     * Tax rate between 0 and 1 inclusive, at most six decimals, returned at scale 6. For example,
     * "0.13" becomes 0.130000, and 1 becomes 1.000000 with precision 7.
     */
    private BigDecimal rate(JsonNode value) {
        if (value == null || (!value.isNumber() && !value.isTextual())) {
            throw validation("taxRate", "税率格式无效");
        }
        try {
            BigDecimal parsed = new BigDecimal(value.asText())
                    .setScale(6, RoundingMode.UNNECESSARY);
            // The upper bound of 1 already keeps precision at most 7 at scale 6, so the precision
            // limit of 10 is never the deciding test.
            if (parsed.signum() < 0 || parsed.compareTo(BigDecimal.ONE) > 0 || parsed.precision() > 10) {
                throw new ArithmeticException();
            }
            return parsed;
        } catch (NumberFormatException | ArithmeticException exception) {
            throw validation("taxRate", "税率必须在 0 至 1 之间且最多保留六位小数");
        }
    }

    /**
     * HTTP 422 with a fixed summary message and a one-entry map from the field to the detail
     * message.
     */
    private BusinessException validation(String field, String message) {
        return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY, ErrorCode.VALIDATION_FAILED,
                "审批来源不能生成下游数据", Map.of(field, message));
    }

    /**
     * HTTP 409 for unique-key clashes and for an already active duplicate account.
     */
    private BusinessException duplicate(String message) {
        return new BusinessException(HttpStatus.CONFLICT, ErrorCode.DUPLICATE_RESOURCE, message);
    }

    /**
     * HTTP 409 for a stale source version or a projection made from another version.
     */
    private BusinessException invalidState(String message) {
        return new BusinessException(HttpStatus.CONFLICT, ErrorCode.INVALID_STATE_TRANSITION, message);
    }

    /**
     * One validated supplier bank account row held between parsing and insert. validTo is null
     * when the account has no end date.
     */
    private record ProjectedAccount(
            String accountName, String bankName, String category,
            ProtectedAccount protectedAccount, LocalDate validFrom, LocalDate validTo) {
    }

}
