/*
 * Holds the read-only JSON shapes returned for contract and payable list rows. A holder class that
 * cannot be instantiated groups two records. Jackson writes their components under snake_case
 * names where @JsonProperty is given, and under the component name otherwise.
 */
package com.dorlefen.finance.operations.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.LocalDate;

public final class FinanceOperationsViews {
    private FinanceOperationsViews() {
    }

    /**
     * One contract list row. Every money figure is carried as a String rather than a number, so
     * the JSON holds it as a string value, not a JSON number.
     */
    public record ContractListView(
            @JsonProperty("public_id") String publicId,
            @JsonProperty("business_no") String businessNo,
            String name,
            @JsonProperty("contract_amount") String contractAmount,
            @JsonProperty("change_amount") String changeAmount,
            @JsonProperty("settlement_amount") String settlementAmount,
            String currency,
            String status,
            @JsonProperty("project_business_no") String projectBusinessNo,
            @JsonProperty("project_name") String projectName,
            @JsonProperty("company_name") String companyName,
            @JsonProperty("counterparty_name") String counterpartyName,
            @JsonProperty("updated_at") Instant updatedAt) {
    }

    /**
     * One payable list row. Its amount, invoiced and paid totals are strings, as in the contract
     * view; businessDate is a calendar date while updatedAt is an instant.
     */
    public record PayableListView(
            @JsonProperty("public_id") String publicId,
            @JsonProperty("business_no") String businessNo,
            @JsonProperty("business_date") LocalDate businessDate,
            String amount,
            @JsonProperty("invoiced_amount") String invoicedAmount,
            @JsonProperty("paid_amount") String paidAmount,
            String status,
            @JsonProperty("project_business_no") String projectBusinessNo,
            @JsonProperty("project_name") String projectName,
            @JsonProperty("counterparty_name") String counterpartyName,
            @JsonProperty("cost_category_name") String costCategoryName,
            @JsonProperty("updated_at") Instant updatedAt) {
    }
}
