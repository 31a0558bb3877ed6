-- Seed data the code looks up and no job creates: the active source templates OA-01 to OA-14,
-- at template version 2, with the field codes the services and projections read, and the
-- workflow definition SOURCE_STANDARD_REVIEW (project review, then finance review).

INSERT INTO src_template (public_id, form_type, template_version, name, group_code, purpose, initiator_roles,
                          schema_version, status, published_at) VALUES
  ('0000000000000000000000TM01', 'OA-01', 2, '项目立项申请', 'PROJECT_PREPARATION', '项目中标后发起立项，审批通过后项目生效', 'PROJECT_MANAGER', 1, 'ACTIVE', CURRENT_TIMESTAMP(3)),
  ('0000000000000000000000TM02', 'OA-02', 2, '供应商入库申请', 'PROJECT_PREPARATION', '新供应商及其银行账户入库', 'PROJECT_MANAGER,FINANCE_MANAGER', 1, 'ACTIVE', CURRENT_TIMESTAMP(3)),
  ('0000000000000000000000TM03', 'OA-03', 2, '合同签订申请', 'INCOME_EXPENSE', '签订成本合同', 'PROJECT_MANAGER', 1, 'ACTIVE', CURRENT_TIMESTAMP(3)),
  ('0000000000000000000000TM04', 'OA-04', 2, '应付确认申请', 'INCOME_EXPENSE', '确认合同应付成本', 'PROJECT_MANAGER', 1, 'ACTIVE', CURRENT_TIMESTAMP(3)),
  ('0000000000000000000000TM05', 'OA-05', 2, '收款登记申请', 'INCOME_EXPENSE', '登记业主回款', 'PROJECT_MANAGER,FINANCE_MANAGER', 1, 'ACTIVE', CURRENT_TIMESTAMP(3)),
  ('0000000000000000000000TM06', 'OA-06', 2, '付款申请', 'INCOME_EXPENSE', '向供应商付款', 'PROJECT_MANAGER', 1, 'ACTIVE', CURRENT_TIMESTAMP(3)),
  ('0000000000000000000000TM07', 'OA-07', 2, '公司银行账户申请', 'BANK_INFORMATION', '登记公司银行账户', 'FINANCE_MANAGER', 1, 'ACTIVE', CURRENT_TIMESTAMP(3)),
  ('0000000000000000000000TM08', 'OA-08', 2, '开票申请', 'INCOME_EXPENSE', '向客户开具发票', 'PROJECT_MANAGER', 1, 'ACTIVE', CURRENT_TIMESTAMP(3)),
  ('0000000000000000000000TM09', 'OA-09', 2, '项目团队申请', 'PROJECT_PROCESS', '登记项目团队成员', 'PROJECT_MANAGER', 1, 'ACTIVE', CURRENT_TIMESTAMP(3)),
  ('0000000000000000000000TM10', 'OA-10', 2, '项目进度申报', 'PROJECT_PROCESS', '申报项目形象进度', 'PROJECT_MANAGER', 1, 'ACTIVE', CURRENT_TIMESTAMP(3)),
  ('0000000000000000000000TM11', 'OA-11', 2, '合同结算申请', 'CLOSING_ARCHIVE', '成本合同结算', 'PROJECT_MANAGER', 1, 'ACTIVE', CURRENT_TIMESTAMP(3)),
  ('0000000000000000000000TM12', 'OA-12', 2, '项目验收申请', 'CLOSING_ARCHIVE', '项目竣工验收', 'PROJECT_MANAGER', 1, 'ACTIVE', CURRENT_TIMESTAMP(3)),
  ('0000000000000000000000TM13', 'OA-13', 2, '证书费用申请', 'PROJECT_PROCESS', '证书及挂靠费用', 'PROJECT_MANAGER', 1, 'ACTIVE', CURRENT_TIMESTAMP(3)),
  ('0000000000000000000000TM14', 'OA-14', 2, '人员变更申请', 'PROJECT_PROCESS', '项目人员变更', 'PROJECT_MANAGER', 1, 'ACTIVE', CURRENT_TIMESTAMP(3));

INSERT INTO src_template_field (template_id, field_code, label, section_code, section_name, data_type,
                                required_flag, repeatable, max_length, options_json, sensitivity, sort_order)
SELECT template.id, field.field_code, field.label, field.section_code, field.section_name, field.data_type,
       field.required_flag, field.repeatable, field.max_length, field.options_json, field.sensitivity, field.sort_order
FROM src_template template
JOIN (
  SELECT 'OA-01' AS form_type, 'awardAmount' AS field_code, '中标金额' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'DECIMAL' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 10 AS sort_order
  UNION ALL
  SELECT 'OA-01' AS form_type, 'projectSummary' AS field_code, '立项说明' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'LONG_TEXT' AS data_type, FALSE AS required_flag, FALSE AS repeatable, 2000 AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 20 AS sort_order
  UNION ALL
  SELECT 'OA-02' AS form_type, 'supplierName' AS field_code, '供应商名称' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'TEXT' AS data_type, TRUE AS required_flag, FALSE AS repeatable, 200 AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 10 AS sort_order
  UNION ALL
  SELECT 'OA-02' AS form_type, 'taxNo' AS field_code, '统一社会信用代码' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'TEXT' AS data_type, TRUE AS required_flag, FALSE AS repeatable, 64 AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 20 AS sort_order
  UNION ALL
  SELECT 'OA-02' AS form_type, 'contact' AS field_code, '联系人' AS label, 'DETAIL' AS section_code, '明细' AS section_name, 'TABLE' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, '[{"code":"name","label":"姓名","dataType":"TEXT","required":true,"maxLength":100},{"code":"phone","label":"电话","dataType":"TEXT","required":true,"maxLength":32}]' AS options_json, 'NORMAL' AS sensitivity, 30 AS sort_order
  UNION ALL
  SELECT 'OA-02' AS form_type, 'bankAccounts' AS field_code, '银行账户' AS label, 'DETAIL' AS section_code, '明细' AS section_name, 'TABLE' AS data_type, TRUE AS required_flag, TRUE AS repeatable, NULL AS max_length, '[{"code":"accountCategory","label":"账户类别","dataType":"ENUM","required":true,"options":[{"code":"BASIC","label":"基本户"},{"code":"GENERAL","label":"一般户"},{"code":"SPECIAL","label":"专用户"},{"code":"PROJECT","label":"项目户"},{"code":"OTHER","label":"其他"}]},{"code":"accountNo","label":"账号","dataType":"TEXT","required":true,"maxLength":64},{"code":"accountName","label":"户名","dataType":"TEXT","required":true,"maxLength":200},{"code":"bankName","label":"开户行","dataType":"TEXT","required":true,"maxLength":200},{"code":"validFrom","label":"生效日期","dataType":"DATE","required":true},{"code":"validTo","label":"失效日期","dataType":"DATE","required":false}]' AS options_json, 'SENSITIVE' AS sensitivity, 40 AS sort_order
  UNION ALL
  SELECT 'OA-02' AS form_type, 'purchaseAmount' AS field_code, '预计采购金额' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'DECIMAL' AS data_type, FALSE AS required_flag, FALSE AS repeatable, NULL AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 50 AS sort_order
  UNION ALL
  SELECT 'OA-03' AS form_type, 'supplierId' AS field_code, '供应商' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'REFERENCE' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 10 AS sort_order
  UNION ALL
  SELECT 'OA-03' AS form_type, 'supplierSnapshot' AS field_code, '供应商收款信息' AS label, 'DETAIL' AS section_code, '明细' AS section_name, 'TABLE' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, '[{"code":"supplier","label":"供应商","dataType":"TEXT","required":true},{"code":"accountName","label":"户名","dataType":"TEXT","required":true},{"code":"bankName","label":"开户行","dataType":"TEXT","required":true},{"code":"accountNo","label":"账号","dataType":"TEXT","required":false}]' AS options_json, 'SENSITIVE' AS sensitivity, 20 AS sort_order
  UNION ALL
  SELECT 'OA-03' AS form_type, 'currency' AS field_code, '币种' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'ENUM' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, '[{"code":"CNY","label":"CNY"},{"code":"USD","label":"USD"},{"code":"EUR","label":"EUR"},{"code":"HKD","label":"HKD"}]' AS options_json, 'NORMAL' AS sensitivity, 30 AS sort_order
  UNION ALL
  SELECT 'OA-03' AS form_type, 'contractNo' AS field_code, '合同编号' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'TEXT' AS data_type, TRUE AS required_flag, FALSE AS repeatable, 64 AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 40 AS sort_order
  UNION ALL
  SELECT 'OA-03' AS form_type, 'contractName' AS field_code, '合同名称' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'TEXT' AS data_type, TRUE AS required_flag, FALSE AS repeatable, 200 AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 50 AS sort_order
  UNION ALL
  SELECT 'OA-03' AS form_type, 'contractAmount' AS field_code, '合同金额' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'DECIMAL' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 60 AS sort_order
  UNION ALL
  SELECT 'OA-04' AS form_type, 'contractId' AS field_code, '合同' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'REFERENCE' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 10 AS sort_order
  UNION ALL
  SELECT 'OA-04' AS form_type, 'supplierId' AS field_code, '供应商' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'REFERENCE' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 20 AS sort_order
  UNION ALL
  SELECT 'OA-04' AS form_type, 'costCategoryId' AS field_code, '成本分类' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'REFERENCE' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 30 AS sort_order
  UNION ALL
  SELECT 'OA-04' AS form_type, 'costContractNo' AS field_code, '成本合同编号' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'TEXT' AS data_type, TRUE AS required_flag, FALSE AS repeatable, 64 AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 40 AS sort_order
  UNION ALL
  SELECT 'OA-04' AS form_type, 'supplierName' AS field_code, '供应商名称' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'TEXT' AS data_type, TRUE AS required_flag, FALSE AS repeatable, 200 AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 50 AS sort_order
  UNION ALL
  SELECT 'OA-04' AS form_type, 'costType' AS field_code, '成本类型' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'TEXT' AS data_type, TRUE AS required_flag, FALSE AS repeatable, 100 AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 60 AS sort_order
  UNION ALL
  SELECT 'OA-04' AS form_type, 'payableAmount' AS field_code, '应付金额' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'DECIMAL' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 70 AS sort_order
  UNION ALL
  SELECT 'OA-04' AS form_type, 'invoiceDetails' AS field_code, '发票明细' AS label, 'DETAIL' AS section_code, '明细' AS section_name, 'TABLE' AS data_type, TRUE AS required_flag, TRUE AS repeatable, NULL AS max_length, '[{"code":"invoiceNo","label":"发票号码","dataType":"TEXT","required":false},{"code":"taxInclusiveAmount","label":"含税金额","dataType":"DECIMAL","required":true}]' AS options_json, 'NORMAL' AS sensitivity, 80 AS sort_order
  UNION ALL
  SELECT 'OA-05' AS form_type, 'receiptAmount' AS field_code, '收款金额' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'DECIMAL' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 10 AS sort_order
  UNION ALL
  SELECT 'OA-05' AS form_type, 'ownerUnit' AS field_code, '付款单位' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'TEXT' AS data_type, TRUE AS required_flag, FALSE AS repeatable, 200 AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 20 AS sort_order
  UNION ALL
  SELECT 'OA-06' AS form_type, 'supplierId' AS field_code, '供应商' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'REFERENCE' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 10 AS sort_order
  UNION ALL
  SELECT 'OA-06' AS form_type, 'contractId' AS field_code, '合同' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'REFERENCE' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 20 AS sort_order
  UNION ALL
  SELECT 'OA-06' AS form_type, 'payableId' AS field_code, '应付' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'REFERENCE' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 30 AS sort_order
  UNION ALL
  SELECT 'OA-06' AS form_type, 'contractAmount' AS field_code, '合同金额' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'DECIMAL' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 40 AS sort_order
  UNION ALL
  SELECT 'OA-06' AS form_type, 'requestedAmount' AS field_code, '本次申请金额' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'DECIMAL' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 50 AS sort_order
  UNION ALL
  SELECT 'OA-06' AS form_type, 'availableFund' AS field_code, '可用资金' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'DECIMAL' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 60 AS sort_order
  UNION ALL
  SELECT 'OA-06' AS form_type, 'paymentDetails' AS field_code, '付款明细' AS label, 'DETAIL' AS section_code, '明细' AS section_name, 'TABLE' AS data_type, TRUE AS required_flag, TRUE AS repeatable, NULL AS max_length, '[{"code":"supplier","label":"供应商","dataType":"TEXT","required":true},{"code":"requestAmount","label":"申请金额","dataType":"DECIMAL","required":true},{"code":"payableAmount","label":"应付金额","dataType":"DECIMAL","required":false},{"code":"paidAmount","label":"已付金额","dataType":"DECIMAL","required":false},{"code":"costContractNo","label":"成本合同编号","dataType":"TEXT","required":false},{"code":"subject","label":"付款事项","dataType":"TEXT","required":false}]' AS options_json, 'NORMAL' AS sensitivity, 70 AS sort_order
  UNION ALL
  SELECT 'OA-06' AS form_type, 'payeeAccount' AS field_code, '收款账户' AS label, 'DETAIL' AS section_code, '明细' AS section_name, 'TABLE' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, '[{"code":"payee","label":"收款人","dataType":"TEXT","required":true},{"code":"accountName","label":"户名","dataType":"TEXT","required":true},{"code":"bankName","label":"开户行","dataType":"TEXT","required":true},{"code":"accountNo","label":"账号","dataType":"TEXT","required":true}]' AS options_json, 'SENSITIVE' AS sensitivity, 80 AS sort_order
  UNION ALL
  SELECT 'OA-06' AS form_type, 'attachmentMatrix' AS field_code, '附件清单' AS label, 'DETAIL' AS section_code, '明细' AS section_name, 'TABLE' AS data_type, TRUE AS required_flag, TRUE AS repeatable, NULL AS max_length, '[{"code":"documentType","label":"资料类型","dataType":"TEXT","required":false},{"code":"required","label":"是否必需","dataType":"BOOLEAN","required":false},{"code":"fileId","label":"文件","dataType":"FILE","required":false},{"code":"notApplicableReason","label":"不涉及原因","dataType":"TEXT","required":false}]' AS options_json, 'NORMAL' AS sensitivity, 90 AS sort_order
  UNION ALL
  SELECT 'OA-07' AS form_type, 'accountCategory' AS field_code, '账户类别' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'ENUM' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, '[{"code":"BASIC","label":"基本户"},{"code":"GENERAL","label":"一般户"},{"code":"SPECIAL","label":"专用户"},{"code":"PROJECT","label":"项目户"},{"code":"OTHER","label":"其他"}]' AS options_json, 'NORMAL' AS sensitivity, 10 AS sort_order
  UNION ALL
  SELECT 'OA-07' AS form_type, 'accountNo' AS field_code, '账号' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'TEXT' AS data_type, TRUE AS required_flag, FALSE AS repeatable, 64 AS max_length, NULL AS options_json, 'SENSITIVE' AS sensitivity, 20 AS sort_order
  UNION ALL
  SELECT 'OA-07' AS form_type, 'accountName' AS field_code, '户名' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'TEXT' AS data_type, TRUE AS required_flag, FALSE AS repeatable, 200 AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 30 AS sort_order
  UNION ALL
  SELECT 'OA-07' AS form_type, 'bankName' AS field_code, '开户行' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'TEXT' AS data_type, TRUE AS required_flag, FALSE AS repeatable, 200 AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 40 AS sort_order
  UNION ALL
  SELECT 'OA-08' AS form_type, 'counterpartyId' AS field_code, '客户' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'REFERENCE' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 10 AS sort_order
  UNION ALL
  SELECT 'OA-08' AS form_type, 'contractId' AS field_code, '合同' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'REFERENCE' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 20 AS sort_order
  UNION ALL
  SELECT 'OA-08' AS form_type, 'contractAmount' AS field_code, '合同金额' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'DECIMAL' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 30 AS sort_order
  UNION ALL
  SELECT 'OA-08' AS form_type, 'invoicedAmount' AS field_code, '已开票金额' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'DECIMAL' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 40 AS sort_order
  UNION ALL
  SELECT 'OA-08' AS form_type, 'invoiceAmount' AS field_code, '本次开票金额' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'DECIMAL' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 50 AS sort_order
  UNION ALL
  SELECT 'OA-08' AS form_type, 'invoiceType' AS field_code, '发票类型' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'ENUM' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, '[{"code":"SPECIAL","label":"增值税专用发票"},{"code":"NORMAL","label":"增值税普通发票"},{"code":"RECEIPT","label":"收据"}]' AS options_json, 'NORMAL' AS sensitivity, 60 AS sort_order
  UNION ALL
  SELECT 'OA-08' AS form_type, 'taxRate' AS field_code, '税率' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'DECIMAL' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 70 AS sort_order
  UNION ALL
  SELECT 'OA-08' AS form_type, 'customerName' AS field_code, '客户名称' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'TEXT' AS data_type, TRUE AS required_flag, FALSE AS repeatable, 200 AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 80 AS sort_order
  UNION ALL
  SELECT 'OA-08' AS form_type, 'invoiceHeader' AS field_code, '开票抬头' AS label, 'DETAIL' AS section_code, '明细' AS section_name, 'TABLE' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, '[{"code":"title","label":"抬头","dataType":"TEXT","required":true},{"code":"taxNo","label":"税号","dataType":"TEXT","required":true}]' AS options_json, 'NORMAL' AS sensitivity, 90 AS sort_order
  UNION ALL
  SELECT 'OA-09' AS form_type, 'members' AS field_code, '团队成员' AS label, 'DETAIL' AS section_code, '明细' AS section_name, 'TABLE' AS data_type, TRUE AS required_flag, TRUE AS repeatable, NULL AS max_length, '[{"code":"name","label":"姓名","dataType":"TEXT","required":true},{"code":"role","label":"岗位","dataType":"TEXT","required":true},{"code":"phone","label":"电话","dataType":"TEXT","required":false}]' AS options_json, 'NORMAL' AS sensitivity, 10 AS sort_order
  UNION ALL
  SELECT 'OA-10' AS form_type, 'progressNote' AS field_code, '进度说明' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'LONG_TEXT' AS data_type, TRUE AS required_flag, FALSE AS repeatable, 2000 AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 10 AS sort_order
  UNION ALL
  SELECT 'OA-10' AS form_type, 'contractAmount' AS field_code, '合同金额' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'DECIMAL' AS data_type, FALSE AS required_flag, FALSE AS repeatable, NULL AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 20 AS sort_order
  UNION ALL
  SELECT 'OA-10' AS form_type, 'sitePhotos' AS field_code, '项目形象照片' AS label, 'DETAIL' AS section_code, '明细' AS section_name, 'FILE' AS data_type, TRUE AS required_flag, TRUE AS repeatable, NULL AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 30 AS sort_order
  UNION ALL
  SELECT 'OA-11' AS form_type, 'costContractNo' AS field_code, '成本合同编号' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'TEXT' AS data_type, TRUE AS required_flag, FALSE AS repeatable, 64 AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 10 AS sort_order
  UNION ALL
  SELECT 'OA-11' AS form_type, 'supplierName' AS field_code, '供应商名称' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'TEXT' AS data_type, TRUE AS required_flag, FALSE AS repeatable, 200 AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 20 AS sort_order
  UNION ALL
  SELECT 'OA-11' AS form_type, 'amounts' AS field_code, '结算金额' AS label, 'DETAIL' AS section_code, '明细' AS section_name, 'TABLE' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, '[{"code":"contractAmount","label":"合同金额","dataType":"DECIMAL","required":true},{"code":"settlementAmount","label":"结算金额","dataType":"DECIMAL","required":true},{"code":"invoicedAmount","label":"已收票金额","dataType":"DECIMAL","required":false},{"code":"paidAmount","label":"已付金额","dataType":"DECIMAL","required":false}]' AS options_json, 'NORMAL' AS sensitivity, 30 AS sort_order
  UNION ALL
  SELECT 'OA-12' AS form_type, 'acceptanceDate' AS field_code, '验收日期' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'DATE' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 10 AS sort_order
  UNION ALL
  SELECT 'OA-12' AS form_type, 'conclusion' AS field_code, '验收结论' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'LONG_TEXT' AS data_type, TRUE AS required_flag, FALSE AS repeatable, 2000 AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 20 AS sort_order
  UNION ALL
  SELECT 'OA-13' AS form_type, 'monthlyReceivable' AS field_code, '月度应收' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'DECIMAL' AS data_type, TRUE AS required_flag, FALSE AS repeatable, NULL AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 10 AS sort_order
  UNION ALL
  SELECT 'OA-13' AS form_type, 'certificateName' AS field_code, '证书名称' AS label, 'BASIC' AS section_code, '基本信息' AS section_name, 'TEXT' AS data_type, TRUE AS required_flag, FALSE AS repeatable, 200 AS max_length, NULL AS options_json, 'NORMAL' AS sensitivity, 20 AS sort_order
  UNION ALL
  SELECT 'OA-14' AS form_type, 'changes' AS field_code, '变更明细' AS label, 'DETAIL' AS section_code, '明细' AS section_name, 'TABLE' AS data_type, TRUE AS required_flag, TRUE AS repeatable, NULL AS max_length, '[{"code":"name","label":"姓名","dataType":"TEXT","required":true},{"code":"change","label":"变更内容","dataType":"TEXT","required":true},{"code":"effectiveDate","label":"生效日期","dataType":"DATE","required":false}]' AS options_json, 'NORMAL' AS sensitivity, 10 AS sort_order
) field ON field.form_type = template.form_type
WHERE template.template_version = 2;

INSERT INTO wf_definition (code, status) VALUES ('SOURCE_STANDARD_REVIEW', 'ACTIVE');
INSERT INTO wf_definition_version (definition_id, version_no, status)
SELECT id, 1, 'ACTIVE' FROM wf_definition WHERE code = 'SOURCE_STANDARD_REVIEW';
