/*
 * Defines the scanning contract: a file path goes in, and a ScanResult comes out with one of three
 * statuses plus a human-readable detail.
 */
package com.dorlefen.finance.shared.file;

import java.nio.file.Path;

public interface FileScanner {

    ScanResult scan(Path file);

    enum Status {
        CLEAN,
        INFECTED,
        UNAVAILABLE
    }

    record ScanResult(Status status, String detail) {

        public static ScanResult clean(String detail) {
            return new ScanResult(Status.CLEAN, detail);
        }

        public static ScanResult infected(String detail) {
            return new ScanResult(Status.INFECTED, detail);
        }

        public static ScanResult unavailable(String detail) {
            return new ScanResult(Status.UNAVAILABLE, detail);
        }
    }
}
