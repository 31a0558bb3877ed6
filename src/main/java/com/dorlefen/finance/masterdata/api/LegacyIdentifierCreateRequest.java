/*
 * Validated input mapping a code from another source system, up to 128 characters, onto a record.
 */
package com.dorlefen.finance.masterdata.api;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public record LegacyIdentifierCreateRequest(@NotBlank @Size(max = 64) String sourceSystem,
                                            @NotBlank @Size(max = 128) String legacyCode) {
}
