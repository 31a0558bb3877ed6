/*
 * Result of looking up a legacy code: the mapping's id and the target record's public id.
 */
package com.dorlefen.finance.masterdata.api;

public record LegacyIdentifierResolutionView(String mappingPublicId, String resource, String sourceSystem,
                                             String legacyCode, String targetPublicId) {
}
