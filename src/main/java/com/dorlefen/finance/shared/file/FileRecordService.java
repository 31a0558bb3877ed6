/*
 * Stores a new file record and its FILE_UPLOAD audit entry in a transaction of their own. The
 * record is written first and then read back, so the view and the audit reflect what the database
 * actually holds.
 */
package com.dorlefen.finance.shared.file;

import com.dorlefen.finance.shared.audit.AuditService;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
class FileRecordService {

    private final FileMapper fileMapper;
    private final AuditService auditService;

    FileRecordService(FileMapper fileMapper, AuditService auditService) {
        this.fileMapper = fileMapper;
        this.auditService = auditService;
    }

    // 独立事务可保留病毒已隔离的元数据和 FILE_UPLOAD 审计，即使后续请求异常也不能回滚。
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    FileView persist(FileObjectRecord file) {
        fileMapper.insert(file);
        // Reading the row back picks up columns the insert does not set, such as id and
        // created_at.
        FileObjectRecord stored = fileMapper.findByPublicId(file.getPublicId());
        FileView view = FileView.from(stored);
        // Any status other than AVAILABLE, including QUARANTINED, is audited as REJECTED.
        String result = "AVAILABLE".equals(stored.getScanStatus()) ? "SUCCESS" : "REJECTED";
        auditService.record(
            "FILE_UPLOAD",
            "FILE",
            stored.getPublicId(),
            result,
            stored.getScanDetail(),
            null,
            view
        );
        return view;
    }
}
