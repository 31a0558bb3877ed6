-- Project CSV imports: one batch per uploaded file, one row per CSV record.
CREATE TABLE project_import_batch (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  public_id CHAR(26) NOT NULL,
  batch_no VARCHAR(64) NOT NULL,
  source_file_id BIGINT NOT NULL,
  file_sha256 CHAR(64) NOT NULL,
  total_rows INT NOT NULL DEFAULT 0,
  valid_rows INT NOT NULL DEFAULT 0,
  error_rows INT NOT NULL DEFAULT 0,
  validation_json JSON NULL,
  status VARCHAR(32) NOT NULL,
  version BIGINT NOT NULL DEFAULT 0,
  created_by BIGINT NOT NULL,
  updated_by BIGINT NOT NULL,
  created_at DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
  updated_at DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3),
  CONSTRAINT uk_project_import_batch_public_id UNIQUE (public_id),
  CONSTRAINT uk_project_import_batch_source_file UNIQUE (source_file_id),
  CONSTRAINT fk_project_import_batch_file FOREIGN KEY (source_file_id) REFERENCES file_object (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE project_import_row (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  batch_id BIGINT NOT NULL,
  row_no INT NOT NULL,
  payload_json JSON NOT NULL,
  validation_json JSON NULL,
  status VARCHAR(32) NOT NULL,
  INDEX ix_project_import_row (batch_id, row_no),
  CONSTRAINT fk_project_import_row_batch FOREIGN KEY (batch_id) REFERENCES project_import_batch (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
