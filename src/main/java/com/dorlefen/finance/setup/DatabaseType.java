/*
 * Names the two database kinds that a setup request can choose between.
 */
package com.dorlefen.finance.setup;

public enum DatabaseType {
    MYSQL,
    POSTGRESQL
}
