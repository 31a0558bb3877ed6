/*
 * Body for submit and disable commands, holding a version that must be present and not negative.
 */
package com.dorlefen.finance.masterdata.api;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.PositiveOrZero;

public record VersionCommandRequest(@NotNull @PositiveOrZero Long version) {
}
