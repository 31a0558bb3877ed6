/*
 * A role the user can pick, with the route of its workbench.
 */
package com.dorlefen.finance.iam.api;

public record RoleView(String code, String name, String description, String workbenchRoute) {
}
