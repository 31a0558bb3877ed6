/*
 * Validated input for creating a counterparty. Business number, type and name are required, while
 * tax number, contact name and contact phone are optional with length caps.
 */
package com.dorlefen.finance.masterdata.api;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public record CounterpartyCreateRequest(@NotBlank @Size(max = 64) String businessNo,
                                        @NotBlank String type,
                                        @NotBlank @Size(max = 200) String name, @Size(max = 64) String taxNo,
                                        @Size(max = 100) String contactName, @Size(max = 32) String contactPhone) {
}
