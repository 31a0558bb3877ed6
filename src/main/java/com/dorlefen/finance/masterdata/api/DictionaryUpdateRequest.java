/*
 * Validated input for changing a dictionary entry. Code is absent from it, rate has a length cap
 * but no format check, and version must be zero or more.
 */
package com.dorlefen.finance.masterdata.api;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.validation.constraints.Size;

public record DictionaryUpdateRequest(@NotBlank @Size(max = 128) String name,
                                      String parentId, String accountType, Boolean auxiliaryRequired,
                                      @Size(max = 16) String rate, @NotNull @PositiveOrZero Long version) {
}
