/*
 * Validated input for a dictionary entry. Only code and name are required, while parentId,
 * accountType, auxiliaryRequired and a rate of up to 16 characters may be null.
 */
package com.dorlefen.finance.masterdata.api;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public record DictionaryCreateRequest(@NotBlank @Size(max = 64) String code,
                                      @NotBlank @Size(max = 128) String name,
                                      String parentId, String accountType,
                                      Boolean auxiliaryRequired, @Size(max = 16) String rate) {
}
