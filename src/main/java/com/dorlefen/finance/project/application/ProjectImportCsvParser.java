/*
 * Turns the bytes of an uploaded CSV into import rows. parse decodes strictly as UTF-8, drops a
 * byte order mark, splits the text into records, maps header names to positions and checks
 * required columns and the row limit. It then builds one ParsedRow per remaining record through
 * cell and date. A problem with the whole file ends the parse with a CsvException, while a bad
 * rowNo or date only adds a ParseIssue to its row, which is still returned.
 */
package com.dorlefen.finance.project.application;

import com.dorlefen.finance.project.api.ProjectImportContracts;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a UTF-8 project import CSV (a leading byte order mark is allowed). The header row names
 * the columns after the import row fields: businessNo, name, companyId, ownerId and currency are
 * required, rowNo, description, customerId, startDate and endDate optional. Without a rowNo column
 * a row's number is its position among the data rows; so it is, with an issue of the row, where a
 * rowNo cell is blank or not a number. Dates are yyyy-MM-dd; a bad date is reported
 * as an issue of its row and left empty.
 */
class ProjectImportCsvParser {

    /**
     * Counts data records after blank lines are dropped, header excluded: 10,000 pass, 10,001
     * fail.
     */
    private static final int MAX_ROWS = 10_000;
    /**
     * Only the presence of these headers is checked; a blank cell under one still yields null.
     */
    private static final List<String> REQUIRED = List.of("businessNo", "name", "companyId", "ownerId", "currency");

    record ParsedCsv(List<ParsedRow> rows) {
    }

    record ParsedRow(Integer rowNo, ProjectImportContracts.ProjectImportRowRequest request, List<ParseIssue> issues) {
    }

    record ParseIssue(String fieldCode, String message) {
    }

    static class CsvException extends Exception {
        CsvException(String message) {
            super(message);
        }
    }

    ParsedCsv parse(byte[] bytes) throws CsvException {
        String text;
        try {
            // REPORT makes invalid UTF-8, such as a file saved in another encoding, throw instead
            // of turning into replacement characters.
            text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException exception) {
            throw new CsvException("导入文件必须为 UTF-8 编码的 CSV");
        }
        // Must run before splitting: trim does not remove U+FEFF, so a kept mark would turn the
        // first header into a name that matches no column.
        if (text.startsWith("\ufeff")) {
            text = text.substring(1);
        }
        List<List<String>> records = records(text);
        if (records.isEmpty()) {
            throw new CsvException("导入文件没有表头");
        }
        Map<String, Integer> columns = new HashMap<>();
        List<String> header = records.get(0);
        for (int index = 0; index < header.size(); index++) {
            // Header names are trimmed and matched case-sensitively; for a repeated name the first
            // column wins.
            columns.putIfAbsent(header.get(index).trim(), index);
        }
        for (String required : REQUIRED) {
            if (!columns.containsKey(required)) {
                throw new CsvException("导入文件缺少列: " + required);
            }
        }
        if (records.size() - 1 > MAX_ROWS) {
            throw new CsvException("导入文件不能超过 " + MAX_ROWS + " 行");
        }
        List<ParsedRow> rows = new ArrayList<>();
        for (int index = 1; index < records.size(); index++) {
            List<String> record = records.get(index);
            List<ParseIssue> issues = new ArrayList<>();
            // Without a rowNo column the number is the record's position after the header,
            // counting only kept records, so the first data row is 1 even after blank lines.
            Integer rowNo = columns.containsKey("rowNo")
                    ? integer(cell(record, columns, "rowNo")) : Integer.valueOf(index);
            // A blank rowNo cell, or one like abc or 7.0, falls back to the position and is
            // recorded as an issue.
            if (rowNo == null) {
                issues.add(new ParseIssue("rowNo", "行号必须为整数"));
                rowNo = index;
            }
            // rowNo goes into both the ParsedRow and the request; missing columns, short records
            // and blank cells all become null.
            rows.add(new ParsedRow(rowNo, new ProjectImportContracts.ProjectImportRowRequest(rowNo,
                    cell(record, columns, "businessNo"), cell(record, columns, "name"),
                    cell(record, columns, "description"), cell(record, columns, "companyId"),
                    cell(record, columns, "customerId"), cell(record, columns, "ownerId"),
                    date(record, columns, "startDate", issues), date(record, columns, "endDate", issues),
                    cell(record, columns, "currency")), List.copyOf(issues)));
        }
        return new ParsedCsv(List.copyOf(rows));
    }

    /** RFC 4180 records: quoted fields may hold commas, line breaks and doubled quotes; blank lines are skipped. */
    private static List<List<String>> records(String text) throws CsvException {
        List<List<String>> records = new ArrayList<>();
        List<String> record = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int index = 0; index < text.length(); index++) {
            char current = text.charAt(index);
            if (quoted) {
                // Inside quotes a doubled quote yields one quote and skips the second, so "a""b"
                // reads as a"b.
                if (current == '"' && index + 1 < text.length() && text.charAt(index + 1) == '"') {
                    field.append('"');
                    index++;
                } else if (current == '"') {
                    quoted = false;
                } else {
                    field.append(current);
                }
            } else if (current == '"') {
                quoted = true;
            } else if (current == ',') {
                record.add(field.toString());
                field.setLength(0);
            } else if (current == '\n' || current == '\r') {
                if (current == '\r' && index + 1 < text.length() && text.charAt(index + 1) == '\n') {
                    index++;
                }
                record.add(field.toString());
                field.setLength(0);
                addRecord(records, record);
                record = new ArrayList<>();
            } else {
                field.append(current);
            }
        }
        // A quote still open at the end fails the whole file.
        if (quoted) {
            throw new CsvException("导入文件的引号没有闭合");
        }
        // Adds the final record; after a trailing line break this is a single empty field, which
        // addRecord drops.
        record.add(field.toString());
        addRecord(records, record);
        return records;
    }

    private static void addRecord(List<List<String>> records, List<String> record) {
        // Only a lone blank field counts as a blank line; a line of just commas is kept as a data
        // record.
        if (!(record.size() == 1 && record.get(0).isBlank())) {
            records.add(record);
        }
    }

    private static String cell(List<String> record, Map<String, Integer> columns, String name) {
        Integer index = columns.get(name);
        if (index == null || index >= record.size() || record.get(index).isBlank()) {
            return null;
        }
        return record.get(index).trim();
    }

    /**
     * Accepts a leading sign; values outside the int range throw and become null like any other
     * bad number.
     */
    private static Integer integer(String value) {
        try {
            return value == null ? null : Integer.valueOf(value);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private static LocalDate date(List<String> record, Map<String, Integer> columns, String name,
                                  List<ParseIssue> issues) {
        String value = cell(record, columns, name);
        try {
            return value == null ? null : LocalDate.parse(value);
        } catch (DateTimeParseException exception) {
            // The issue names the column, and the row is still built with that date left null; a
            // month or day without its leading zero fails ISO parsing.
            issues.add(new ParseIssue(name, "日期格式必须为 yyyy-MM-dd"));
            return null;
        }
    }
}
