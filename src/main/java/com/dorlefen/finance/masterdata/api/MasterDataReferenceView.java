/*
 * One selectable option, identified by publicId and shown with its code and name.
 */
package com.dorlefen.finance.masterdata.api;

public record MasterDataReferenceView(String publicId, String code, String name) {
}
