/*
 * Groups the company, project, counterparty and cost category option lists returned by the
 * references endpoint.
 */
package com.dorlefen.finance.masterdata.api;

import java.util.List;

public record MasterDataReferenceOptionsView(
        List<MasterDataReferenceView> companies,
        List<MasterDataReferenceView> projects,
        List<MasterDataReferenceView> counterparties,
        List<MasterDataReferenceView> costCategories) {
}
