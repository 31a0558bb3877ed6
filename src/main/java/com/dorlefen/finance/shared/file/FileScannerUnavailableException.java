/*
 * Signals a 503 for a file that was stored and quarantined, and carries the persisted view along.
 * FileController uses that view as the idempotent result and raises this exception again during
 * rescan.
 */
package com.dorlefen.finance.shared.file;

import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;

import org.springframework.http.HttpStatus;

// 文件已经安全落盘并在独立事务中持久化隔离结果，但客户端尚不能把它当作可信附件使用。
public final class FileScannerUnavailableException extends BusinessException {

    private final FileView persistedFile;

    public FileScannerUnavailableException(FileView persistedFile) {
        super(
            HttpStatus.SERVICE_UNAVAILABLE,
            ErrorCode.FILE_SCANNER_UNAVAILABLE,
            "文件安全检查暂不可用，文件已隔离，请稍后重试"
        );
        this.persistedFile = persistedFile;
    }

    public FileView persistedFile() {
        return persistedFile;
    }
}
