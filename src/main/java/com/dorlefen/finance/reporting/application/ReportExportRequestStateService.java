/*
 * Marks one report export request as expired through ReportMapper, in a transaction of its own.
 */
package com.dorlefen.finance.reporting.application;

import com.dorlefen.finance.reporting.infrastructure.ReportMapper;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ReportExportRequestStateService {

    private final ReportMapper mapper;

    public ReportExportRequestStateService(ReportMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * REQUIRES_NEW commits the expiry apart from any caller transaction, so a later caller
     * rollback keeps it; any updated-row count other than 1 returns false.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public boolean expireIfNeeded(
            String publicId,
            String actorPublicId,
            String identityCode,
            String reportCode
    ) {
        return mapper.expireExportRequest(publicId, actorPublicId, identityCode, reportCode) == 1;
    }
}
