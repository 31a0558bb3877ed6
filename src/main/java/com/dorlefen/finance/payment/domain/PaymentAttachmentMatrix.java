/*
 * Validates a JSON document of payment attachment rules and turns it into immutable records, and
 * also writes one category to JSON and reads it back. parse reads the tree and requires an object
 * whose schemaVersion is 1 and whose categories array holds 1 to 100 entries. It builds each entry
 * through category() and rejects duplicate category codes. category() enforces the per-category
 * rules, and parseCategorySnapshot applies those same rules to a standalone category JSON. Every
 * validation or parse failure surfaces as an IllegalArgumentException.
 */
package com.dorlefen.finance.payment.domain;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 解释动态 JSON 规则并生成冻结快照。
 */
public final class PaymentAttachmentMatrix {

    public static final String PARAMETER_GROUP = "PAYMENT_ATTACHMENT_MATRIX";

    /**
     * Whole-string match: one uppercase letter, then 1 to 63 uppercase letters, digits or
     * underscores, so a code is 2 to 64 characters long; "TRAVEL_2" passes, while "A" and "travel"
     * fail.
     */
    private static final Pattern CODE = Pattern.compile("[A-Z][A-Z0-9_]{1,63}");

    /**
     * Built by parse with schemaVersion fixed at 1 and an unmodifiable category list.
     */
    public record Matrix(int schemaVersion, List<Category> categories) {

        /**
         * Linear scan that returns the first category whose code equals the argument, or null when
         * the argument is null or nothing matches; parse rejects duplicate codes, so at most one
         * entry can match.
         */
        public Category category(String costCategoryCode) {
            if (costCategoryCode == null) {
                return null;
            }
            return categories.stream()
                    .filter(item -> costCategoryCode.equals(item.costCategoryCode()))
                    .findFirst()
                    .orElse(null);
        }
    }

    public record Category(String costCategoryCode, String costCategoryName,
            List<Requirement> requirements) {
    }

    /**
     * Both flags come from explicit JSON booleans; category() has no default when either is
     * absent.
     */
    public record Requirement(String documentType, String name, boolean required,
            boolean allowNotApplicable) {
    }

    private PaymentAttachmentMatrix() {
    }

    public static Matrix parse(ObjectMapper mapper, String rulesJson) {
        JsonNode root = read(mapper, rulesJson);
        // asInt(-1) makes a missing schemaVersion read as -1, so it fails the check; an array or
        // scalar root fails isObject first.
        if (!root.isObject() || root.path("schemaVersion").asInt(-1) != 1) {
            throw invalid("schemaVersion 必须为 1");
        }
        JsonNode categoryNodes = root.path("categories");
        // path() returns a missing node for an absent field, and that node is not an array, so an
        // absent categories field fails here just like an empty or oversized one.
        if (!categoryNodes.isArray() || categoryNodes.isEmpty() || categoryNodes.size() > 100) {
            throw invalid("categories 必须包含 1 至 100 个成本分类");
        }
        List<Category> categories = new ArrayList<>();
        Set<String> categoryCodes = new HashSet<>();
        for (JsonNode node : categoryNodes) {
            Category category = category(node);
            // Set.add returns false on a repeated code, which rejects the whole document instead
            // of letting a later entry shadow an earlier one in Matrix.category.
            if (!categoryCodes.add(category.costCategoryCode())) {
                throw invalid("成本分类代码重复: " + category.costCategoryCode());
            }
            categories.add(category);
        }
        // The version is written as the literal 1 because the check above has already accepted
        // nothing else.
        return new Matrix(1, List.copyOf(categories));
    }

    /**
     * Takes the category object itself, with no schemaVersion wrapper, and applies the same rules
     * that parse applies to each array entry.
     */
    public static Category parseCategorySnapshot(ObjectMapper mapper, String snapshotJson) {
        return category(read(mapper, snapshotJson));
    }

    /**
     * Serializes through the caller's mapper and rethrows Jackson's checked exception as
     * IllegalArgumentException, matching the exception type the parsing methods throw.
     */
    public static String categoryJson(ObjectMapper mapper, Category category) {
        try {
            return mapper.writeValueAsString(category);
        } catch (JsonProcessingException ex) {
            throw new IllegalArgumentException("付款附件规则快照无法序列化", ex);
        }
    }

    private static Category category(JsonNode node) {
        if (!node.isObject()) {
            throw invalid("成本分类规则必须是 JSON 对象");
        }
        String costCategoryCode = code(node, "costCategoryCode");
        String costCategoryName = text(node, "costCategoryName", 128);
        JsonNode requirementNodes = node.path("requirements");
        // The 1 to 100 bound applies to each category separately, so a full document can hold up
        // to 100 × 100 requirements.
        if (!requirementNodes.isArray() || requirementNodes.isEmpty() || requirementNodes.size() > 100) {
            throw invalid(costCategoryCode + " 的 requirements 必须包含 1 至 100 项");
        }
        List<Requirement> requirements = new ArrayList<>();
        Set<String> documentTypes = new HashSet<>();
        for (JsonNode requirementNode : requirementNodes) {
            if (!requirementNode.isObject()) {
                throw invalid(costCategoryCode + " 的附件要求必须是 JSON 对象");
            }
            String documentType = code(requirementNode, "documentType");
            // Duplicate document types are rejected only within one category; two categories may
            // both list the same type.
            if (!documentTypes.add(documentType)) {
                throw invalid(costCategoryCode + " 的资料类型重复: " + documentType);
            }
            // get() rather than path(): a missing field yields null, which the next check rejects,
            // and isBoolean also rejects "true" strings and 0/1 numbers.
            JsonNode required = requirementNode.get("required");
            JsonNode allowNotApplicable = requirementNode.get("allowNotApplicable");
            if (required == null || !required.isBoolean()
                    || allowNotApplicable == null || !allowNotApplicable.isBoolean()) {
                throw invalid(costCategoryCode + "/" + documentType + " 的 required 和 allowNotApplicable 必须为布尔值");
            }
            requirements.add(new Requirement(
                    documentType,
                    text(requirementNode, "name", 128),
                    required.booleanValue(),
                    allowNotApplicable.booleanValue()));
        }
        // List.copyOf makes the requirement list unmodifiable.
        return new Category(costCategoryCode, costCategoryName, List.copyOf(requirements));
    }

    /**
     * A null tree is rejected here, and any non-object root fails the caller's isObject check;
     * JSON syntax errors are rethrown as IllegalArgumentException with the parser exception as the
     * cause.
     */
    private static JsonNode read(ObjectMapper mapper, String json) {
        try {
            JsonNode node = mapper.readTree(json);
            if (node == null) {
                throw invalid("规则 JSON 不能为空");
            }
            return node;
        } catch (JsonProcessingException ex) {
            throw new IllegalArgumentException("付款附件矩阵不是合法 JSON", ex);
        }
    }

    private static String code(JsonNode node, String field) {
        // text() checks type, trims and limits the value to 64 characters before the pattern runs,
        // so " ABC " is accepted and stored as "ABC".
        String value = text(node, field, 64);
        if (!CODE.matcher(value).matches()) {
            throw invalid(field + " 格式无效: " + value);
        }
        return value;
    }

    /**
     * A JSON null or a number fails isTextual just as a missing field does; the value is trimmed
     * and then measured in UTF-16 units, so "  Travel  " is returned as "Travel" with length 6.
     */
    private static String text(JsonNode node, String field, int maxLength) {
        JsonNode value = node.get(field);
        if (value == null || !value.isTextual()) {
            throw invalid(field + " 必须是字符串");
        }
        String text = value.textValue().trim();
        if (text.isEmpty() || text.length() > maxLength) {
            throw invalid(field + " 长度必须为 1 至 " + maxLength);
        }
        return text;
    }

    /**
     * Adds a common prefix so every rule violation carries the same leading text.
     */
    private static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException("付款附件矩阵无效: " + message);
    }
}
