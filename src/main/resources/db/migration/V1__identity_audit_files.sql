-- Sign-in, permissions, scopes, idempotency, parameters, audit, exports, files and sessions.
-- Times are UTC: the program's database session runs in UTC, so CURRENT_TIMESTAMP is UTC.

CREATE TABLE iam_user (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  public_id CHAR(26) NOT NULL,
  username VARCHAR(64) NOT NULL,
  display_name VARCHAR(128) NOT NULL,
  department_name VARCHAR(128) NULL,
  password_hash VARCHAR(255) NOT NULL,
  enabled BOOLEAN NOT NULL DEFAULT TRUE,
  must_change_password BOOLEAN NOT NULL DEFAULT TRUE,
  failed_login_count INT NOT NULL DEFAULT 0,
  locked_until DATETIME(3) NULL,
  version BIGINT NOT NULL DEFAULT 0,
  created_at DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
  updated_at DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3),
  CONSTRAINT uk_iam_user_public_id UNIQUE (public_id),
  CONSTRAINT uk_iam_user_username UNIQUE (username)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE iam_role (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  code VARCHAR(40) NOT NULL,
  name VARCHAR(100) NOT NULL,
  description VARCHAR(500) NULL,
  enabled BOOLEAN NOT NULL DEFAULT TRUE,
  sort_order INT NOT NULL DEFAULT 100,
  version BIGINT NOT NULL DEFAULT 0,
  updated_by BIGINT NULL,
  created_at DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
  updated_at DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3),
  CONSTRAINT uk_iam_role_code UNIQUE (code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE iam_permission (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  code VARCHAR(100) NOT NULL,
  CONSTRAINT uk_iam_permission_code UNIQUE (code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE iam_role_permission (
  role_id BIGINT NOT NULL,
  permission_id BIGINT NOT NULL,
  PRIMARY KEY (role_id, permission_id),
  CONSTRAINT fk_iam_role_permission_role FOREIGN KEY (role_id) REFERENCES iam_role (id),
  CONSTRAINT fk_iam_role_permission_permission FOREIGN KEY (permission_id) REFERENCES iam_permission (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE iam_user_role (
  user_id BIGINT NOT NULL,
  role_id BIGINT NOT NULL,
  PRIMARY KEY (user_id, role_id),
  CONSTRAINT fk_iam_user_role_user FOREIGN KEY (user_id) REFERENCES iam_user (id),
  CONSTRAINT fk_iam_user_role_role FOREIGN KEY (role_id) REFERENCES iam_role (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The generated key columns make the unique key hold for NULL company and project too, so the
-- GLOBAL grants that start-up inserts with INSERT IGNORE are never duplicated.
CREATE TABLE iam_scope (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  user_id BIGINT NOT NULL,
  role_id BIGINT NOT NULL,
  permission_id BIGINT NOT NULL,
  scope_type VARCHAR(20) NOT NULL,
  company_public_id VARCHAR(26) NULL,
  project_public_id VARCHAR(26) NULL,
  company_key VARCHAR(26) AS (COALESCE(company_public_id, '')) STORED,
  project_key VARCHAR(26) AS (COALESCE(project_public_id, '')) STORED,
  amount_limit DECIMAL(18, 2) NULL,
  status VARCHAR(20) NOT NULL DEFAULT 'ACTIVE',
  valid_from DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
  valid_to DATETIME(3) NULL,
  version BIGINT NOT NULL DEFAULT 0,
  created_at DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
  updated_at DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3),
  CONSTRAINT uk_iam_scope_grant UNIQUE (user_id, role_id, permission_id, scope_type, company_key, project_key),
  CONSTRAINT fk_iam_scope_user FOREIGN KEY (user_id) REFERENCES iam_user (id),
  CONSTRAINT fk_iam_scope_role FOREIGN KEY (role_id) REFERENCES iam_role (id),
  CONSTRAINT fk_iam_scope_permission FOREIGN KEY (permission_id) REFERENCES iam_permission (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sys_idempotency_record (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  idempotency_key VARCHAR(64) NOT NULL,
  user_public_id CHAR(26) NOT NULL,
  command_name VARCHAR(200) NOT NULL,
  request_hash CHAR(64) NOT NULL,
  response_status INT NULL,
  response_json JSON NULL,
  state VARCHAR(20) NOT NULL,
  expires_at DATETIME(3) NOT NULL,
  created_at DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
  updated_at DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
  CONSTRAINT uk_sys_idempotency UNIQUE (idempotency_key, user_public_id, command_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sys_parameter_version (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  public_id CHAR(26) NOT NULL,
  parameter_group VARCHAR(100) NOT NULL,
  version_no INT NOT NULL,
  value_json JSON NOT NULL,
  status VARCHAR(20) NOT NULL DEFAULT 'DRAFT',
  effective_at DATETIME(3) NULL,
  created_by VARCHAR(26) NULL,
  updated_by VARCHAR(26) NULL,
  version BIGINT NOT NULL DEFAULT 0,
  created_at DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
  updated_at DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
  CONSTRAINT uk_sys_parameter_public_id UNIQUE (public_id),
  CONSTRAINT uk_sys_parameter_group_version UNIQUE (parameter_group, version_no)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE audit_log (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  public_id CHAR(26) NOT NULL,
  request_id VARCHAR(64) NULL,
  user_public_id CHAR(26) NULL,
  username VARCHAR(64) NULL,
  active_role VARCHAR(40) NULL,
  company_public_id CHAR(26) NULL,
  project_public_id CHAR(26) NULL,
  action_code VARCHAR(100) NOT NULL,
  object_type VARCHAR(64) NULL,
  object_public_id VARCHAR(128) NULL,
  result_code VARCHAR(20) NOT NULL,
  reason VARCHAR(1000) NULL,
  before_json JSON NULL,
  after_json JSON NULL,
  ip_address VARCHAR(64) NULL,
  user_agent VARCHAR(500) NULL,
  created_at DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
  CONSTRAINT uk_audit_log_public_id UNIQUE (public_id),
  INDEX ix_audit_log_user_action (user_public_id, action_code, result_code, created_at),
  INDEX ix_audit_log_object (object_type, object_public_id),
  INDEX ix_audit_log_project (project_public_id, created_at),
  INDEX ix_audit_log_created (created_at)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE export_log (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  public_id CHAR(26) NOT NULL,
  request_id VARCHAR(64) NULL,
  actor_public_id CHAR(26) NULL,
  identity_code VARCHAR(40) NULL,
  resource_type VARCHAR(64) NOT NULL,
  filter_json JSON NULL,
  columns_json JSON NULL,
  row_count INT NOT NULL DEFAULT 0,
  sha256 CHAR(64) NULL,
  created_at DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
  CONSTRAINT uk_export_log_public_id UNIQUE (public_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE file_object (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  public_id CHAR(26) NOT NULL,
  original_name VARCHAR(255) NOT NULL,
  storage_key VARCHAR(500) NOT NULL,
  promotion_storage_key VARCHAR(500) NULL,
  media_type VARCHAR(255) NOT NULL,
  extension VARCHAR(32) NULL,
  size_bytes BIGINT NOT NULL,
  sha256 CHAR(64) NOT NULL,
  scan_status VARCHAR(20) NOT NULL,
  scan_detail VARCHAR(500) NULL,
  scanned_at DATETIME(3) NULL,
  uploaded_by CHAR(26) NOT NULL,
  created_at DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
  CONSTRAINT uk_file_object_public_id UNIQUE (public_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE file_link (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  file_id BIGINT NOT NULL,
  object_type VARCHAR(64) NOT NULL,
  object_public_id VARCHAR(64) NULL,
  series_public_id CHAR(26) NULL,
  company_public_id CHAR(26) NULL,
  project_public_id CHAR(26) NULL,
  contract_public_id CHAR(26) NULL,
  counterparty_public_id CHAR(26) NULL,
  form_type VARCHAR(32) NULL,
  document_type VARCHAR(64) NULL,
  original_type VARCHAR(64) NULL,
  version_no INT NOT NULL DEFAULT 1,
  active BOOLEAN NOT NULL DEFAULT TRUE,
  archive_status VARCHAR(20) NOT NULL DEFAULT 'ACTIVE',
  supersedes_link_id BIGINT NULL,
  not_applicable_reason VARCHAR(500) NULL,
  linked_by VARCHAR(26) NULL,
  created_at DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
  updated_at DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3),
  CONSTRAINT uk_file_link_series_version UNIQUE (series_public_id, version_no),
  CONSTRAINT fk_file_link_file FOREIGN KEY (file_id) REFERENCES file_object (id),
  INDEX ix_file_link_object (object_type, object_public_id),
  INDEX ix_file_link_project (project_public_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Spring Session JDBC (its MySQL schema).
CREATE TABLE SPRING_SESSION (
  PRIMARY_ID CHAR(36) NOT NULL,
  SESSION_ID CHAR(36) NOT NULL,
  CREATION_TIME BIGINT NOT NULL,
  LAST_ACCESS_TIME BIGINT NOT NULL,
  MAX_INACTIVE_INTERVAL INT NOT NULL,
  EXPIRY_TIME BIGINT NOT NULL,
  PRINCIPAL_NAME VARCHAR(100),
  CONSTRAINT SPRING_SESSION_PK PRIMARY KEY (PRIMARY_ID)
) ENGINE=InnoDB ROW_FORMAT=DYNAMIC;

CREATE UNIQUE INDEX SPRING_SESSION_IX1 ON SPRING_SESSION (SESSION_ID);
CREATE INDEX SPRING_SESSION_IX2 ON SPRING_SESSION (EXPIRY_TIME);
CREATE INDEX SPRING_SESSION_IX3 ON SPRING_SESSION (PRINCIPAL_NAME);

CREATE TABLE SPRING_SESSION_ATTRIBUTES (
  SESSION_PRIMARY_ID CHAR(36) NOT NULL,
  ATTRIBUTE_NAME VARCHAR(200) NOT NULL,
  ATTRIBUTE_BYTES BLOB NOT NULL,
  CONSTRAINT SPRING_SESSION_ATTRIBUTES_PK PRIMARY KEY (SESSION_PRIMARY_ID, ATTRIBUTE_NAME),
  CONSTRAINT SPRING_SESSION_ATTRIBUTES_FK FOREIGN KEY (SESSION_PRIMARY_ID) REFERENCES SPRING_SESSION (PRIMARY_ID) ON DELETE CASCADE
) ENGINE=InnoDB ROW_FORMAT=DYNAMIC;

-- Roles and every permission code that the code checks.
INSERT INTO iam_role (code, name, description, sort_order) VALUES
  ('SYSTEM_ADMIN', '系统管理员', '用户、身份、范围、模板与参数的治理', 10),
  ('PROJECT_MANAGER', '项目经办', '项目、来源单据与付款申请的经办', 20),
  ('FINANCE_MANAGER', '财务审核', '主数据、收付款、记账与报表', 30),
  ('ARCHIVE_MANAGER', '资料管理', '归档、文件与借阅', 40);

INSERT INTO iam_permission (code) VALUES
  ('accounting:event:generate'), ('accounting:event:view'),
  ('accounting:voucher:edit'), ('accounting:voucher:export'), ('accounting:voucher:record-result'),
  ('accounting:voucher:reopen-result'), ('accounting:voucher:reverse-result'), ('accounting:voucher:review'),
  ('accounting:voucher:verify-result'), ('accounting:voucher:view'), ('accounting:voucher:void'),
  ('admin:user:view'), ('admin:user:create'), ('admin:user:edit'), ('admin:user:enable'), ('admin:user:disable'),
  ('admin:role:view'), ('admin:role:create'), ('admin:role:edit'), ('admin:role:enable'), ('admin:role:disable'),
  ('admin:scope:view'), ('admin:scope:create'), ('admin:scope:edit'), ('admin:scope:enable'), ('admin:scope:disable'),
  ('admin:template:view'), ('admin:template:create'), ('admin:template:edit'), ('admin:template:publish'),
  ('admin:template:restore'), ('admin:template:disable'),
  ('admin:parameter:view'), ('admin:parameter:create'), ('admin:parameter:edit'), ('admin:parameter:publish'),
  ('admin:parameter:restore'), ('admin:parameter:disable'),
  ('admin:update:view'), ('admin:update:execute'),
  ('archive:borrow:apply'), ('archive:borrow:approve'), ('archive:borrow:reject'), ('archive:borrow:return'),
  ('archive:file:download'), ('archive:file:preview'), ('archive:file:upload'), ('archive:file:view'),
  ('archive:package:archive'), ('archive:package:create'), ('archive:package:freeze'), ('archive:package:na-review'),
  ('archive:package:review'), ('archive:package:submit'), ('archive:package:unfreeze'), ('archive:package:view'),
  ('audit:log:export'), ('audit:log:view'),
  ('contractcost:contract:maintain'), ('contractcost:ledger:export'), ('contractcost:ledger:view'),
  ('contractcost:payable:confirm'), ('contractcost:payable:create'), ('contractcost:payable:view'),
  ('file:upload'), ('file:download'),
  ('masterdata:bank-account:create'), ('masterdata:bank-account:disable'), ('masterdata:bank-account:edit'),
  ('masterdata:bank-account:review'), ('masterdata:bank-account:submit'), ('masterdata:bank-account:view'),
  ('masterdata:company:create'), ('masterdata:company:disable'), ('masterdata:company:edit'),
  ('masterdata:company:review'), ('masterdata:company:submit'), ('masterdata:company:view'),
  ('masterdata:contract:create'), ('masterdata:contract:disable'), ('masterdata:contract:edit'),
  ('masterdata:contract:review'), ('masterdata:contract:submit'), ('masterdata:contract:view'),
  ('masterdata:counterparty:create'), ('masterdata:counterparty:disable'), ('masterdata:counterparty:edit'),
  ('masterdata:counterparty:review'), ('masterdata:counterparty:submit'), ('masterdata:counterparty:view'),
  ('masterdata:dictionary:create'), ('masterdata:dictionary:disable'), ('masterdata:dictionary:edit'),
  ('masterdata:dictionary:review'), ('masterdata:dictionary:submit'), ('masterdata:dictionary:view'),
  ('payment:request:approve'), ('payment:request:create'), ('payment:request:export'),
  ('payment:request:record-result'), ('payment:request:refund'), ('payment:request:review'),
  ('payment:request:verify-result'), ('payment:request:view'),
  ('project:project:create'), ('project:project:edit'), ('project:project:export'),
  ('project:project:finance-complete'), ('project:project:view'),
  ('project:risk-flag:create'), ('project:risk-flag:resolve'), ('project:risk-flag:view'),
  ('receivable:invoice:create'), ('receivable:invoice:edit'), ('receivable:invoice:export'),
  ('receivable:invoice:record-result'), ('receivable:invoice:red-letter'), ('receivable:invoice:review'),
  ('receivable:invoice:submit'), ('receivable:invoice:view'), ('receivable:invoice:void'),
  ('receivable:receipt:allocate'), ('receivable:receipt:confirm'), ('receivable:receipt:create'),
  ('receivable:receipt:edit'), ('receivable:receipt:export'), ('receivable:receipt:view'), ('receivable:receipt:void'),
  ('report:finance:export'), ('report:finance:view'),
  ('source:form:create'), ('source:form:edit'), ('source:form:import'), ('source:form:submit'),
  ('source:form:validate'), ('source:form:view'), ('source:form:void'), ('source:form:withdraw'),
  ('source:sensitive:view'), ('source:template:view'),
  ('workflow:task:approve'), ('workflow:task:reject'), ('workflow:task:return'), ('workflow:task:view');

-- SYSTEM_ADMIN gets every permission at each start (BootstrapUserInitializer). The business roles:
-- project work starts projects, source forms and payment requests and reviews PROJECT_REVIEW tasks;
-- finance keeps master data, receipts, invoices, payments, contract costs, accounting and reports,
-- starts the finance forms (bank accounts, receipts) and reviews FINANCE_REVIEW tasks; archive keeps packages, archive files and borrows. All three
-- upload and read files, and read the projects and forms their work refers to.
INSERT INTO iam_role_permission (role_id, permission_id)
SELECT role.id, permission.id FROM iam_role role JOIN iam_permission permission
WHERE role.code = 'PROJECT_MANAGER'
  AND (permission.code LIKE 'project:%' OR permission.code LIKE 'source:form:%'
       OR permission.code LIKE 'workflow:task:%' OR permission.code LIKE 'file:%'
       OR permission.code LIKE 'masterdata:%:view'
       OR permission.code IN ('source:template:view', 'payment:request:view', 'payment:request:create',
                              'contractcost:ledger:view', 'contractcost:payable:view',
                              'receivable:receipt:view', 'receivable:invoice:view',
                              'archive:package:view', 'archive:file:view', 'archive:borrow:apply'));

INSERT INTO iam_role_permission (role_id, permission_id)
SELECT role.id, permission.id FROM iam_role role JOIN iam_permission permission
WHERE role.code = 'FINANCE_MANAGER'
  AND (permission.code LIKE 'masterdata:%' OR permission.code LIKE 'receivable:%'
       OR permission.code LIKE 'payment:%' OR permission.code LIKE 'contractcost:%'
       OR permission.code LIKE 'accounting:%' OR permission.code LIKE 'report:%'
       OR permission.code LIKE 'workflow:task:%' OR permission.code LIKE 'file:%'
       OR permission.code LIKE 'project:risk-flag:%' OR permission.code LIKE 'source:form:%'
       OR permission.code IN ('project:project:view', 'project:project:export', 'project:project:finance-complete',
                              'source:template:view', 'source:sensitive:view',
                              'archive:package:view', 'archive:file:view', 'archive:borrow:apply'));

INSERT INTO iam_role_permission (role_id, permission_id)
SELECT role.id, permission.id FROM iam_role role JOIN iam_permission permission
WHERE role.code = 'ARCHIVE_MANAGER'
  AND (permission.code LIKE 'archive:%' OR permission.code LIKE 'file:%'
       OR permission.code IN ('project:project:view', 'source:form:view', 'source:template:view',
                              'accounting:event:view', 'accounting:voucher:view', 'payment:request:view',
                              'masterdata:company:view', 'masterdata:counterparty:view'));
